package com.lanbera.sis_20.bean;

/**
 * One tab of the main screen: id is the page key, title the tab text.
 */
public class NewsClassify {
	
	private int id;
	
	private String title;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
}
