package com.lanbera.widget;

/**
 * 滚轮滚动监听
 *
 */
public interface OnWheelScrollListener {
	/**
	 * 滚动开始时的
	 */
	void onScrollingStarted(WheelView5 wheel);

	/**
	 * 滚动结束时间的
	 */
	void onScrollingFinished(WheelView5 wheel);
}
