/*
 * Holds three int arrays through getters and setters. All three start null, so each getter returns
 * null until its setter has run.
 */
package com.lanbera.sis_20.bean;

public class UserHabit {
	
	private int[] datas_position;
	private int[] place = null;
	
	private int[] data_place = null;

	
	public int[] getData_place() {
		return data_place;
	}

	public void setData_place(int[] data_place) {
		this.data_place = data_place;
	}

	public int[] getDatas_position() {
		return datas_position;
	}

	public void setDatas_position(int[] datas_position) {
		this.datas_position = datas_position;
	}

	public int[] getPlace() {
		return place;
	}

	public void setPlace(int[] place) {
		this.place = place;
	}
	
}
