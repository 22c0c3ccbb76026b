/*
 * Builds the fixed list of ten NewsClassify entries shown by the app and keeps one device
 * identifier in a static field. Titles come partly from string resources and partly from literals.
 * setSerialPhone fills imei by trying Build.SERIAL, then the telephony device id, then the
 * ro.serialno system property. getSerialNumber only returns what setSerialPhone stored, so it
 * gives an empty string until that has run.
 */
package com.lanbera.sis_20.tool;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.bean.NewsClassify;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class Constants {

    /*
     * 初始化数据
     */
    public static ArrayList<NewsClassify> getData(Resources resources) {
        // Ids run 0 to 9 in insertion order, so each entry's id equals its list index; resource
        // titles follow the active locale while the CIE, CRI and tm30 titles stay literal.
        ArrayList<NewsClassify> dataList = new ArrayList<>();
        NewsClassify newsClassify = new NewsClassify();
        newsClassify.setId(0);
        newsClassify.setTitle(resources.getString(R.string.spectrum));
        dataList.add(newsClassify);
        // The variable is pointed at a fresh object before each add, so every list element is a
        // separate instance.
        newsClassify = new NewsClassify();
        newsClassify.setId(1);
        newsClassify.setTitle(resources.getString(R.string.data));
        dataList.add(newsClassify);


        newsClassify = new NewsClassify();
        newsClassify.setId(2);
        newsClassify.setTitle("CIE1931");
        dataList.add(newsClassify);

        newsClassify = new NewsClassify();
        newsClassify.setId(3);
        newsClassify.setTitle("CIE1960");
        dataList.add(newsClassify);

        newsClassify = new NewsClassify();
        newsClassify.setId(4);
        newsClassify.setTitle("CIE1976");
        dataList.add(newsClassify);


        newsClassify = new NewsClassify();
        newsClassify.setId(5);
        newsClassify.setTitle(resources.getString(R.string.white_grade));
        dataList.add(newsClassify);

        newsClassify = new NewsClassify();
        newsClassify.setId(6);
        newsClassify.setTitle("CRI1");
        dataList.add(newsClassify);

        newsClassify = new NewsClassify();
        newsClassify.setId(7);
        newsClassify.setTitle("CRI2");
        dataList.add(newsClassify);

        newsClassify = new NewsClassify();
        newsClassify.setId(8);
        newsClassify.setTitle("tm30");
        dataList.add(newsClassify);

        newsClassify = new NewsClassify();
        newsClassify.setId(9);
        newsClassify.setTitle(resources.getString(R.string.scene));
        dataList.add(newsClassify);
        return dataList;
    }

    /**
     * Shared static cache written only by setSerialPhone.
     */
    static String imei = "";    //序列号

    /*
     * 获取序列号
     */
    public static String getSerialNumber() {
        // Null and empty both come back as an empty string, so callers never receive null.
        if (imei != null && !imei.equals("")) {
            return imei;
        } else {
            return "";
        }
    }

    /*
     * 读取并保存序列号
     */
    public static void setSerialPhone(Activity activity) {
        imei = Build.SERIAL;
        // The telephony fallback runs only when Build.SERIAL gave nothing and READ_PHONE_STATE is
        // already granted; no permission request is made here.
        if (imei == null || TextUtils.isEmpty(imei)) {
            TelephonyManager telephonyManager = (TelephonyManager) activity
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                imei = telephonyManager.getDeviceId();
            }
        }
        // Last fallback reads the ro.serialno property by reflection on
        // android.os.SystemProperties.
        if (imei == null || TextUtils.isEmpty(imei)) {
            Class<?> c;
            try {
                c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                // For a static method, invoke ignores its receiver argument, so passing the Class
                // object works.
                imei = (String) get.invoke(c, "ro.serialno");
            } catch (Exception e) {
                // A reflection failure is only printed; imei keeps whatever the earlier steps
                // left, which may be null or empty.
                e.printStackTrace();
            }
        }
    }


}
