package com.lanbera.widget;

/**
 * 滚轮的适配器接口。
 *
 */
public interface WheelAdapter {
	/**
	 * 返回当前的元素个数
	 */
	int getItemsCount();
	/**
	 * 返回当前项目的 index
	 */
	String getItem(int index);

	/**
	 * 返回文本的最大长度。
	 */
	int getMaximumLength();
}
