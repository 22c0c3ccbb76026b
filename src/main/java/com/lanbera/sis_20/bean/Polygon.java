package com.lanbera.sis_20.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon area of the cloud report. Gson writes the field names as JSON keys. paras holds one
 * {x, y} per vertex and starts empty, so callers can add to it.
 */
public class Polygon {
	
	private String name;
	
	private String open;
	
	private List<float[]> paras = new ArrayList<float[]>();

	public void setName(String name) {
		this.name = name;
	}

	public void setOpen(String open) {
		this.open = open;
	}

	public List<float[]> getParas() {
		return paras;
	}
	
}
