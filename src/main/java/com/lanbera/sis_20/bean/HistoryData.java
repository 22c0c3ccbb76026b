/*
 * One saved measurement record: its name, date and path, the rows to show, the full Data result, a
 * spectrum, a place array and five list flags, all behind plain getters and setters. Each setter
 * stores the reference it is given, so the caller's lists and arrays are shared, not copied. A
 * change made through one reference shows through the other.
 */
package com.lanbera.sis_20.bean;

import android.graphics.Bitmap;

import java.util.List;

/**
 * One saved record. XStream writes the field names into <name>_Data.xml, so they must not change.
 * bitmap is only the thumbnail in memory; BaseTools sets it to null before saving.
 */
public class HistoryData {
	
	private String name;
	
	private String date;
	
	private String path;
	
	/**
	 * The rows this record shows, as OneData.
	 */
	private List<OneData> list;
	
	/**
	 * The full measurement result the rows were formatted from.
	 */
	private Data data;
	
	private int[] place;
	
	private float[] spectrum_num;
	
	private Bitmap bitmap;
	
	/**
	 * Each flag starts false on a new record. Its getter uses the isIs_ form that follows from the
	 * field name.
	 */
	private boolean is_standard = false;
	
	private boolean is_standard_select = false;
	
	private boolean is_select = false;
	
	private boolean is_auto = false;
	
	private boolean is_lum = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public List<OneData> getList() {
		return list;
	}

	public void setList(List<OneData> list) {
		this.list = list;
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public int[] getPlace() {
		return place;
	}

	public void setPlace(int[] place) {
		this.place = place;
	}

	public float[] getSpectrum_num() {
		return spectrum_num;
	}

	public void setSpectrum_num(float[] spectrum_num) {
		this.spectrum_num = spectrum_num;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isIs_standard() {
		return is_standard;
	}

	public void setIs_standard(boolean is_standard) {
		this.is_standard = is_standard;
	}

	public boolean isIs_standard_select() {
		return is_standard_select;
	}

	public void setIs_standard_select(boolean is_standard_select) {
		this.is_standard_select = is_standard_select;
	}

	public boolean isIs_select() {
		return is_select;
	}

	public void setIs_select(boolean is_select) {
		this.is_select = is_select;
	}

	public boolean isIs_auto() {
		return is_auto;
	}

	public void setIs_auto(boolean is_auto) {
		this.is_auto = is_auto;
	}

	public boolean isIs_lum() {
		return is_lum;
	}

	public void setIs_lum(boolean is_lum) {
		this.is_lum = is_lum;
	}
	
}
