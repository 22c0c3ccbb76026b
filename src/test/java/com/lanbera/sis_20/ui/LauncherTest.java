/*
 * These tests drive the launcher from a fresh start. The splash screen hands over to the bind
 * screen and then closes. The bind screen's demo button opens the main screen, where a measurement
 * is made from the bundled record. Its result is read back from the status line and the data page,
 * and the last settings row closes the main screen.
 */
package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbera.sis_20.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

/** The launcher on a fresh install, and a demo measurement started from the bind screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** the splash waits on the UI thread for its loader: a loader that never ends would hang */
    @Test(timeout = 120000)
    public void freshInstallOpensBindScreenAfterSplash() {
        StartMainActivity start = Robolectric.buildActivity(StartMainActivity.class).setup().get();
        // Moves the paused main looper's clock on by 3 s, so any handler post the splash queued
        // with a delay up to that length runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // This is the intent the splash started last. It is null if nothing was started, and then
        // the next line fails with a NullPointerException rather than an assertion.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(BindActivity.class.getName(), next.getComponent().getClassName());
        // The splash must also finish itself; being replaced is not enough.
        assertTrue(start.isFinishing());
    }

    @Test
    public void demoMeasurementShowsBundledRecordAndExitsThroughSettings() throws Exception {
        BindActivity bind = Robolectric.buildActivity(BindActivity.class).setup().get();
        bind.findViewById(R.id.btn_demo).performClick();
        // The bind screen's own intent is reused to build the main screen, so every extra it set
        // reaches MainActivity as it would on a device.
        Intent demo = shadowOf(bind).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, demo).setup().get();
        final TextView state = (TextView) main.findViewById(R.id.connect_state);
        main.findViewById(R.id.start).performClick();
        // The demo runs off the UI thread. waitFor keeps running the main looper, for up to 30 s,
        // until the status text is the demo-mode label followed by the record's name in brackets.
        waitFor("demo result",
                () -> state.getText().toString().equals(main.getString(R.string.demo_mode) + "(LED-3000K)"));
        // the data page lists the record's values (test1: LED-3000K, 500 lx)
        ((ViewGroup) main.findViewById(R.id.mRadioGroup_content)).getChildAt(1).performClick();
        // Runs the queued work so the pager has built the data page's fragment before dataPage
        // looks it up by key 1.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> shown = SettingsScreens.dataPage(main);
        assertEquals("3000K", shown.get("CCT"));
        assertEquals("0.4362,0.4025", shown.get("x,y"));

        // The settings button starts SettingActivity, which is then built from the intent the main
        // screen recorded.
        SettingActivity settings = SettingsScreens.settings(main).get();
        ListView rows = (ListView) settings.findViewById(R.id.list);
        // The last row of the settings list is clicked by its index, count minus one, so the test
        // does not depend on how many rows are shown.
        shadowOf(rows).performItemClick(rows.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
