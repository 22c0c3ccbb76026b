/*
 * Holds public float fields and a 15-element float array fRi with no behavior; callers set and
 * read these fields directly.
 */
package com.lanbera.sis_20.tool;

public class COLOR_PARA {
	public float fRi[]= new float[15];
	public float fRa;
	public float fCCT;
	public float dC;
	public float fLp;
	public float fx;
	public float fy;
	public float fu;
	public float fv;
	public float fu_;
	public float fv_;
	public float fLd;
	public float fPur;
	public float fHW;
	public float fRR;
	public float fBR;
	public float fGR;
	public float fPh;
	public float fCDI;
	public float fLav;
	public float fPhE;
}
