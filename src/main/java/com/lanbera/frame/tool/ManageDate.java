/*
 * Formats the current time with a caller-supplied SimpleDateFormat pattern; an invalid pattern
 * makes the SimpleDateFormat constructor throw IllegalArgumentException.
 */
package com.lanbera.frame.tool;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class ManageDate {

	public static String getDate(String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(new Date());
	}
	
}
