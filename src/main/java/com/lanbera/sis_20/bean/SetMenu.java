package com.lanbera.sis_20.bean;

/**
 * One row of a settings menu; position is the row's index in the original array.
 */
public class SetMenu {
	
	private String name;
	
	private String explain;
	
	private int position;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExplain() {
		return explain;
	}

	public void setExplain(String explain) {
		this.explain = explain;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
}
