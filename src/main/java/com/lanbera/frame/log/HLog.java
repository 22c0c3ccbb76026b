/*
 * Wraps android.util.Log and System.out behind one static threshold, so each method prints only
 * when LOG_LEVEL is strictly greater than that method's level number.
 */
package com.lanbera.frame.log;

import android.util.Log;

public class HLog {
	// LOG_LEVEL 大于某一级别的数值时才输出该级别的日志
	private static int VERBOS = 5;// 可视级别
	private static int DEBUG = 4;// 调试级别
	private static int INFO = 3;// 一般信息
	private static int WARN = 2;// 警告
	private static int ERROR = 1;// 错误级别
	private static int SYSO = 6;// sysout

	/**
	 * The default 7 exceeds every level, so all six methods print. With 5, e, w, i and d print
	 * while v and s stay silent, and 1 or below silences everything.
	 */
	private static int LOG_LEVEL = 7;

	public static int getLOG_LEVEL() {
		return LOG_LEVEL;
	}

	public static void setLOG_LEVEL(int LogLevel) {
		LOG_LEVEL = LogLevel;
	}

	public static void e(String tag, String msg) { 
		if (LOG_LEVEL > ERROR) {
			Log.e(tag, msg);
		}
	}

	public static void w(String tag, String msg) { 
		if (LOG_LEVEL > WARN) {
			Log.w(tag, msg);
		}
	}

	public static void i(String tag, String msg) { 
		if (LOG_LEVEL > INFO) {
			Log.i(tag, msg);
		}
	}

	public static void d(String tag, String msg) { // 调试级别
		if (LOG_LEVEL > DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void v(String tag, String msg) { // 可视级别
		if (LOG_LEVEL > VERBOS) {
			Log.v(tag, msg);
		}
	}

	/**
	 * Writes to standard output instead of the Android log, joining tag and message with a marker.
	 */
	public static void s(String tag, String msg) { // sysout
		if (LOG_LEVEL > SYSO) {
			System.out.println(tag + ">>>>>>" + msg);
		}
	}
}
