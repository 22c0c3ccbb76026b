/*
 * Holds a spectrometer configuration, with defaults of a 380–780 wavelength range and an
 * integration time range of 0.1–5000.
 */
package cn.lanbera.common;

/**
 * the spectrometer's configuration saved
 * 
 * 
 */
public class ConfigClass
{
	public String Type;
	public String SN;
	public float MinWL;
	public float MaxWL;
	public float IntTimeMin;
	public float IntTimeMax;
	public float MaxSampleTime;
	public String IsLinear;
	public String IsObnoFen;
	public int Time;

	public ConfigClass(){
		Type="A";
		SN = "SPIC";
		MinWL = 380;
		MaxWL = 780;
		IntTimeMin = 0.1f;
		IntTimeMax = 5000;
		MaxSampleTime = 200;
		// The switches are stored as the string "ON" rather than as booleans, so callers must
		// compare strings.
		IsLinear = "ON";
		IsObnoFen = "ON";
		Time = 0;
	}
}
