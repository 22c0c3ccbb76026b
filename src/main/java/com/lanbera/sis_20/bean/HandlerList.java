package com.lanbera.sis_20.bean;

import android.os.Handler;

/**
 * A screen's handler with the tag that messages are addressed to.
 */
public class HandlerList {
	
	private String tag;
	
	private Handler handler;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
}
