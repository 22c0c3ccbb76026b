/*
 * Receives the row position of a clicked download button.
 */
package com.lanbera.interfaces;

/**
 * 获取云端已下载、云端可下载列表点击事件
 */
public interface ClickCallBack {
	public void setIndex(int index);
}
