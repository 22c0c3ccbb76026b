/*
 * A name and a data string, set here and never read back.
 */
package com.lanbera.sis_20.bean;

public class DataList {
	
	private String name;
	
	private String data;

	public void setName(String name) {
		this.name = name;
	}

	public void setData(String data) {
		this.data = data;
	}
	
}
