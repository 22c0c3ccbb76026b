package com.lanbera.sis_20.bean;

/**
 * An ellipse area of the cloud report. Gson writes the field names as JSON keys. paras holds
 * a11, a12, a22, x0, y0, SDCM.
 */
public class Ellipse {
	
	private String name;
	
	private String open;
	
	private float[] paras;

	public void setName(String name) {
		this.name = name;
	}

	public void setOpen(String open) {
		this.open = open;
	}

	public void setParas(float[] paras) {
		this.paras = paras;
	}
	
}
