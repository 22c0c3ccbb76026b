package com.lanbera.sis_20.bean;

/**
 * One row of the data list: tag is the fixed row id, data the formatted value, units is "" until
 * set because the list shows data+units.
 */
public class OneData {
	
	private int tag;
	
	private String name;
	
	private String data;
	
	private String units = "";
	
	private String error;
	
	private String explain;
	
	private boolean is_show_explain = false;

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setExplain(String explain) {
		this.explain = explain;
	}

	public boolean isIs_show_explain() {
		return is_show_explain;
	}

	public void setIs_show_explain(boolean is_show_explain) {
		this.is_show_explain = is_show_explain;
	}
	
}
