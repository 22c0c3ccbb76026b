package com.lanbera.sis_20.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbera.sis_20.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The launcher on a fresh install, and a demo measurement started from the bind screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** the splash waits on the UI thread for its loader: a loader that never ends would hang */
    @Test(timeout = 120000)
    public void freshInstallOpensBindScreenAfterSplash() {
        StartMainActivity start = Robolectric.buildActivity(StartMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(BindActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void demoMeasurementShowsBundledRecordAndExitsThroughSettings() throws Exception {
        BindActivity bind = Robolectric.buildActivity(BindActivity.class).setup().get();
        bind.findViewById(R.id.btn_demo).performClick();
        Intent demo = shadowOf(bind).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, demo).setup().get();
        final TextView state = (TextView) main.findViewById(R.id.connect_state);
        main.findViewById(R.id.start).performClick();
        waitFor("demo result", new Callable<Boolean>() {
            public Boolean call() {
                return state.getText().toString().equals(main.getString(R.string.demo_mode) + "(LED-3000K)");
            }
        });
        // the data page lists the record's values (test1: LED-3000K, 500 lx)
        ((ViewGroup) main.findViewById(R.id.mRadioGroup_content)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.mViewPager + ":1").getView().findViewById(R.id.dragView);
        assertEquals("3000K", shown(list, "CCT"));
        assertEquals("0.4362,0.4025", shown(list, "x,y"));

        main.findViewById(R.id.set).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = (ListView) settings.findViewById(R.id.list);
        shadowOf(rows).performItemClick(rows.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    /** the value a row of the data page shows, found by the row's name */
    private static String shown(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.headtext)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.data)).getText().toString();
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Idles the main looper until the condition holds; fails after 20 s. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
