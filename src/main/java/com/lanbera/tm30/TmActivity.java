/*
 * Static native calculation entry points; the static block loads the ADD and then the Tm30 library
 * when the class is first initialised.
 */
package com.lanbera.tm30;

public class TmActivity {

	static
	{
		System.loadLibrary("ADD");
		System.loadLibrary("Tm30");
	}
	public static native int InputCCT(float cct);
	public static native int ObserverDeg(int deg);
	public static native int SetTestLamp(float[] w,float[] s,int num);
	public static native int CalcInit();
	public static native int calpara();
	public static native int write(TM tm);	
	 
	
}
