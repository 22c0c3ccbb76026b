package cn.lanbera.common;

import com.lanbera.frame.tool.ManageDate;

public class MyDate {

	/**
	 * Today's date as yyyy-MM-dd, used in log file names.
	 */
	public static String getDateCN() {
		return ManageDate.getDate("yyyy-MM-dd");
	}
}
