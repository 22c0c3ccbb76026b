/*
 * Serves a fixed String array to a wheel: the count is the array length, an index outside it gives
 * null, and the longest non-null entry sets the maximum length.
 */
package com.lanbera.widget;

/**
 * 字符串数组的滚轮适配器
 *
 */
public class StrericWheelAdapter implements WheelAdapter {

	private String[] strContents;

	public StrericWheelAdapter(String[] strContents) {
		this.strContents = strContents;
	}

	@Override
	public int getItemsCount() {
		return strContents.length;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < strContents.length) {
			return strContents[index];
		}
		return null;
	}

	@Override
	public int getMaximumLength() {
		int maxLength = 0;
		for (String str : strContents) {
			if (str != null && str.length() > maxLength) {
				maxLength = str.length();
			}
		}
		return maxLength;
	}
}
