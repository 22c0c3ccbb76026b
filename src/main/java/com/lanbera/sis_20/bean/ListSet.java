/*
 * One settings row: a name, its choice strings, the index of the chosen string and two display
 * flags, all behind plain getters and setters.
 */
package com.lanbera.sis_20.bean;

import java.util.List;

/**
 * One row of a settings list: list holds the row's strings and position the selected one.
 */
public class ListSet {
	
	private String name;
	
	private List<String> list;
	
	/**
	 * Starts at 0, the first choice. setPosition accepts any int without checking it against the
	 * list size.
	 */
	private int position = 0;
	
	private boolean is_two = false;
	
	private boolean is_show = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getList() {
		return list;
	}

	public void setList(List<String> list) {
		this.list = list;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isIs_two() {
		return is_two;
	}

	public void setIs_two(boolean is_two) {
		this.is_two = is_two;
	}

	public boolean isIs_show() {
		return is_show;
	}

	public void setIs_show(boolean is_show) {
		this.is_show = is_show;
	}
	
}
