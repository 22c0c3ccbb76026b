/*
 * Installs one process-wide handler for uncaught exceptions. The constructor picks external
 * storage if it is mounted and app-private files otherwise, then creates the log directory. init
 * makes this handler the default and keeps any earlier one. On a crash it writes the stack trace
 * to the log file, then passes the crash to the earlier handler or ends the process.
 */
package cn.lanbera.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class myCrashHandler implements Thread.UncaughtExceptionHandler{
	private static myCrashHandler crashHandler = null;
	Context context = null;
	private String PATH_LOGCAT = "";
	private Thread.UncaughtExceptionHandler defaultHandler = null;
	
	private myCrashHandler(Context c){
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			PATH_LOGCAT = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/MeterFiles//SPIC120ServerLog";
		} else {
			// 获得应用内部的目录
			PATH_LOGCAT = c.getFilesDir().getAbsolutePath()
					+ "/MeterFiles//SPIC120ServerLog";
		}
		// 没有目录，创建
				File file = new File(PATH_LOGCAT);
				if (!file.exists()) {
					file.mkdirs();
		}
		// The path is fixed here; the date comes from MyDate.getDateCN().
		PATH_LOGCAT = PATH_LOGCAT + "/120Server-" + MyDate.getDateCN() + ".log";
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		if (crashHandler != null) {
			FileOutputStream fou = null;
			try {
				// Opening without append overwrites the file, so a later crash with the same path
				// replaces the earlier trace.
				fou = new FileOutputStream(PATH_LOGCAT);
				PrintStream print = new PrintStream(fou);
				throwable.printStackTrace(print);
				print.flush();
				print.close();
				fou.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e){
				e.printStackTrace();
			}
		}
		// Passing the crash on keeps the earlier handler's behaviour; with none, the process is
		// killed and the JVM exits with status 1.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, throwable);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}
	
	public void init(){
		Thread.UncaughtExceptionHandler current = java.lang.Thread.getDefaultUncaughtExceptionHandler();
		// Skipping itself keeps a repeated init from chaining the handler to itself, which would
		// recurse without end.
		if (current != this) {
			defaultHandler = current;
		}
		java.lang.Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	public static myCrashHandler instance(Context c){
		if(crashHandler == null){
			crashHandler = new myCrashHandler(c);
		}
		return crashHandler;
	}

}
