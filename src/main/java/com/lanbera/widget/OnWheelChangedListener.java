package com.lanbera.widget;

/**
 * 滚轮的 变化监听
 *
 */
public interface OnWheelChangedListener {
	/**
	 * 旧元素和新元素
	 */
	void onChanged(WheelView5 wheel, int oldValue, int newValue);
}
