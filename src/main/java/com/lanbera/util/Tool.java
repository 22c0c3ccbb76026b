package com.lanbera.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanbera.frame.tool.ManageDate;
import com.lanbera.sis_20.tool.BaseTools;

import java.text.DecimalFormat;

/**
 * Number formats, the current date and a toast that any thread may call.
 */
public class Tool {

    public static DecimalFormat df0 = new DecimalFormat("0");
    public static DecimalFormat df1 = new DecimalFormat("0.0");
    public static DecimalFormat df4 = new DecimalFormat("0.0000");
    public static DecimalFormat df5 = new DecimalFormat("0.00000");

    public static String getDate(String format) {
        return ManageDate.getDate(format);
    }

    /**
     * Callers include network callbacks, so the toast is posted to the main thread.
     */
    public static void showToast(final String text, final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BaseTools.showTextToast(context, text);
            }
        });
    }
}
