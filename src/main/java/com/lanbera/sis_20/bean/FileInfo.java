/*
 * Plain holder pairing a file name with a long time value.
 */
package com.lanbera.sis_20.bean;

public class FileInfo {
	
	public String file_name;
	public long time;
}
