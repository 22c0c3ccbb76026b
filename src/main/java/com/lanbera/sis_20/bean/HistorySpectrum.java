package com.lanbera.sis_20.bean;

/**
 * The spectrum of one saved record, written by XStream to <name>_Spectrum.xml.
 */
public class HistorySpectrum {
	
	private String name;
	
	private float[] spectrum_num;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float[] getSpectrum_num() {
		return spectrum_num;
	}

	public void setSpectrum_num(float[] spectrum_num) {
		this.spectrum_num = spectrum_num;
	}
	
}
