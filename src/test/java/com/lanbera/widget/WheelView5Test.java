package com.lanbera.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lanbera.http.function.FunctionAchieve;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HistoryData;
import com.lanbera.sis_20.ui.HistoryActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import stubs.cloud.CloudServer;

import static org.robolectric.Shadows.shadowOf;

/** The cloud search by time: the dates turned to on the wheels are the dates the cloud query uses. */
@RunWith(RobolectricTestRunner.class)
public class WheelView5Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void datesTurnedToReachTheCloudQuery() throws Exception {
        File data = tmp.newFolder("cloud");
        write(new File(data, "tokens.properties"), "wheeltoken=wheeluser\n");
        File files = new File(data, "files/wheeluser");
        upload(files, "early.zip", 2020, 3, 9);
        upload(files, "inside.zip", 2020, 3, 11);
        upload(files, "late.zip", 2020, 3, 13);
        server = startOnPort80(data);
        MyApplication.token = "wheeltoken";
        MyApplication.historyDatas = new ArrayList<HistoryData>();
        MyApplication.historyDatas_standard = new ArrayList<HistoryData>();

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class,
                new Intent().putExtra("key", 0)).setup().get();
        activity.findViewById(R.id.cloud).performClick();
        ArrayList<String> shown = FunctionAchieve.downloadName;
        waitFor(shown, 3);

        activity.findViewById(R.id.search).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_query_time).performClick();
        Dialog times = ShadowDialog.getLatestDialog();
        TextView begin = (TextView) times.findViewById(R.id.tv_time_begin);
        TextView end = (TextView) times.findViewById(R.id.tv_time_end);
        begin.performClick();
        pick("2020", "03", "10");
        end.performClick();
        pick("2020", "03", "12");
        assertEquals("2020-03-10", begin.getText().toString());
        assertEquals("2020-03-12", end.getText().toString());

        times.findViewById(R.id.btn_finish).performClick();
        waitFor(shown, 1);
        assertEquals(Arrays.asList("inside.zip"), shown);
    }

    private void pick(String year, String month, String day) {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        turn((WheelView5) picker.findViewById(R.id.yearwheel), year);
        turn((WheelView5) picker.findViewById(R.id.monthwheel), month);
        turn((WheelView5) picker.findViewById(R.id.daywheel), day);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the wheel a few pixels at a time until the value sits in the centre, holds, lets go. */
    private void turn(WheelView5 wheel, String value) {
        int step = Integer.parseInt(value) < Integer.parseInt(wheel.getCurrentItemValue()) ? 4 : -4;
        long down = SystemClock.uptimeMillis();
        long t = down;
        float y = 300;
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int i = 0; i < 2000 && !value.equals(wheel.getCurrentItemValue()); i++) {
            y += step;
            t += 20;
            wheel.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        t += 300;
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, t + 50, MotionEvent.ACTION_UP, 50, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(value, wheel.getCurrentItemValue());
    }

    /** Polls, idling the main looper, until the cloud list holds count names (20 s at most). */
    private static void waitFor(ArrayList<String> shown, int count) throws InterruptedException {
        for (int i = 0; i < 200 && shown.size() != count; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, shown.size());
    }

    /** A file as the cloud keeps it: uploaded at noon, China time, of the given day. */
    private static void upload(File folder, String name, int year, int month, int day) throws Exception {
        File f = new File(folder, name);
        write(f, "PK");
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        c.clear();
        c.set(year, month - 1, day, 12, 0);
        assertTrue(f.setLastModified(c.getTimeInMillis()));
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** The app's cloud addresses name port 80; another test may hold it for a moment. */
    private static CloudServer startOnPort80(File data) throws Exception {
        for (int i = 0; ; i++) {
            CloudServer s = new CloudServer(80, data, null);
            try {
                s.start();
                return s;
            } catch (java.net.BindException e) {
                if (i >= 40) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }
}
