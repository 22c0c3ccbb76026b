/*
 * Tests settings row 0, TestSettingActivity, opened from a demo main screen. Setup resets every
 * static these tests change, so each test starts in manual save and integral mode, with an average
 * of 2, a 5000 auto limit, device type "A" and no standard. The tests change rows through dialogs
 * and check three things: the stored preferences, the values shown after the application's
 * onCreate rereads them, and the refusal toast for values out of range. Some rows depend on other
 * state: row 4 on the integral mode, row 6 on the device type, and row 7 on a selected standard.
 */
package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.dialog;
import static com.lanbera.sis_20.ui.SettingsScreens.enter;
import static com.lanbera.sis_20.ui.SettingsScreens.menu;
import static com.lanbera.sis_20.ui.SettingsScreens.pick;
import static com.lanbera.sis_20.ui.SettingsScreens.rowText;
import static com.lanbera.sis_20.ui.SettingsScreens.settings;
import static com.lanbera.sis_20.ui.SettingsScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HistoryData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/** Settings row 0: the test settings, kept when leaving and read back at the next start. */
@RunWith(RobolectricTestRunner.class)
public class TestSettingActivityTest {
    private MainActivity main;
    private SettingActivity settings;

    @Before
    public void openSettings() {
        // A fresh process: the fields these tests change start from their defaults.
        MyApplication.hList.clear();
        // Type "A" is the case in which row 6 offers a single option.
        MyApplication.dev_type = "A";
        // With no standard list, row 7 cannot turn contrast mode on until one is supplied.
        MyApplication.historyDatas_standard = null;
        MyApplication.is_save_auto = false;
        MyApplication.is_integral_auto = false;
        MyApplication.average_number = 2;
        MyApplication.integral_time_hight = 5000;
        MyApplication.isOnlyETestMode = false;
        MyApplication.is_contrast_mode = false;
        main = SettingsScreens.demoMain().get();
        settings = settings(main).get();
    }

    private TestSettingActivity open() {
        return menu(settings, 0, TestSettingActivity.class).get();
    }

    private static String value(TestSettingActivity screen, int row) {
        // Reads the value shown in a row's text view, such as "123.4ms" for row 3.
        return rowText(screen, R.id.test_set_list, row, R.id.text);
    }

    @Test
    public void settingsAreKeptAfterLeavingAndAfterARestart() {
        TestSettingActivity screen = open();
        tap(screen, R.id.test_set_list, 0);
        pick(1);                                   // save mode: auto
        tap(screen, R.id.test_set_list, 3);
        // 123.45 is stored as 123.4: the extra digit is cut, since rounding would give 123.5.
        enter("123.45");                           // manual time, cut to one decimal
        tap(screen, R.id.test_set_list, 1);
        pick(0);                                   // integral mode: auto
        // Row 4 is set only after row 1 has switched to auto, because in manual mode it opens no
        // dialog.
        tap(screen, R.id.test_set_list, 4);
        enter("3000");                             // auto limit
        tap(screen, R.id.test_set_list, 5);
        enter("7");                                // average count
        tap(screen, R.id.test_set_list, 8);
        // Entry 2 is stored as "60" in DC and shown as "60Hz".
        pick(2);                                   // power: 60Hz
        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());

        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = SettingsScreens.prefs();
        assertTrue(sp.getBoolean("is_save_auto", false));
        assertTrue(sp.getBoolean("is_integral_auto", false));
        // A delta of 0 is possible because the stored float must be exactly 123.4f.
        assertEquals(123.4f, sp.getFloat("integral_time", 0), 0);
        assertEquals(3000, sp.getInt("integral_time_hight", 0));
        assertEquals(7, sp.getInt("average_number", 0));
        assertEquals("60", sp.getString("DC", null));

        // A restart: the fields fall back to their defaults and the application reads the
        // preferences again, as it does when the process starts.
        MyApplication.is_save_auto = false;
        MyApplication.is_integral_auto = false;
        MyApplication.integral_time = 100;
        MyApplication.integral_time_hight = 5000;
        MyApplication.average_number = 2;
        MyApplication.DC = "DC";
        ((MyApplication) app).onCreate();

        screen = open();
        // The auto save mode shows its label followed by is_save_auto_name in brackets.
        assertEquals(app.getString(R.string.save_mode_2) + "(" + MyApplication.is_save_auto_name + ")",
                value(screen, 0));
        // Entry 0 of the integral modes, chosen above, is shown with the integral_mode_1 label.
        assertEquals(app.getString(R.string.integral_mode_1), value(screen, 1));
        assertEquals("123.4ms", value(screen, 3));
        assertEquals("3000ms", value(screen, 4));
        assertEquals("7", value(screen, 5));
        assertEquals("60Hz", value(screen, 8));
    }

    @Test
    public void valuesOutsideTheirRangeAreRefused() {
        TestSettingActivity screen = open();
        // Every refused value shows this same message, whichever row it was typed into.
        String exceed = screen.getString(R.string.auto_integral_time_exceed);

        tap(screen, R.id.test_set_list, 3);        // manual mode is the default
        enter(String.valueOf(MyApplication.max_integral_time + 1));
        assertEquals(exceed, ShadowToast.getTextOfLatestToast());
        // A refused value keeps the dialog open, so it is dismissed before the next row is tapped.
        assertTrue(dialog().isShowing());
        dialog().dismiss();
        tap(screen, R.id.test_set_list, 3);        // the field takes decimals, and "." alone is no number
        enter(".");
        assertEquals(exceed, ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        dialog().dismiss();

        tap(screen, R.id.test_set_list, 5);
        // 11 is refused as the average count, while 7 was accepted in the first test.
        enter("11");
        assertEquals(exceed, ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        dialog().dismiss();

        tap(screen, R.id.test_set_list, 4);        // the auto limit is closed in manual mode
        assertFalse(dialog().isShowing());
        tap(screen, R.id.test_set_list, 1);
        pick(0);
        tap(screen, R.id.test_set_list, 4);
        // 199 is refused as the auto limit, while 3000 was accepted in the first test.
        enter("199");
        assertEquals(exceed, ShadowToast.getTextOfLatestToast());
        dialog().dismiss();

        screen.findViewById(R.id.back).performClick();
        // The refused entries leave the setup's values of 5000 and 2 in place after leaving.
        assertEquals(5000, MyApplication.integral_time_hight);
        assertEquals(2, MyApplication.average_number);
    }

    @Test
    public void onlyLumModeIsOfferedOnTypeBOnly() {
        TestSettingActivity screen = open();
        tap(screen, R.id.test_set_list, 6);
        // On type "A" the only-lum choice is absent and just one entry remains.
        assertEquals(1, ((ListView) dialog().findViewById(R.id.listview)).getAdapter().getCount());
        dialog().dismiss();
        screen.findViewById(R.id.back).performClick();

        // The device type is changed between screens, so the newly opened one offers both entries.
        MyApplication.dev_type = "B";
        screen = open();
        tap(screen, R.id.test_set_list, 6);
        pick(1);
        assertEquals(screen.getString(R.string.only_test_lum), value(screen, 6));
        screen.findViewById(R.id.back).performClick();
        // Choosing only-lum must set the static flag once the screen is left.
        assertTrue(MyApplication.isOnlyETestMode);
    }

    @Test
    public void contrastModeNeedsASelectedStandard() {
        TestSettingActivity screen = open();
        MainActivity.is_prepare = true;
        // With no standard selected, the tap shows a toast and opens HistoryActivity with key 0
        // instead of turning the mode on.
        tap(screen, R.id.test_set_list, 7);
        assertEquals(screen.getString(R.string.no_contrast_data), ShadowToast.getTextOfLatestToast());
        Intent history = shadowOf(screen).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(0, history.getIntExtra("key", -1));
        assertFalse(MyApplication.is_contrast_mode);

        HistoryData standard = new HistoryData();
        // A single standard marked as selected is enough for the same tap to turn contrast mode
        // on.
        standard.setIs_standard_select(true);
        MyApplication.historyDatas_standard = new ArrayList<HistoryData>(Collections.singletonList(standard));
        tap(screen, R.id.test_set_list, 7);
        screen.findViewById(R.id.back).performClick();
        // The mode is expected in the preferences once the screen is left.
        assertTrue(SettingsScreens.prefs().getBoolean("is_contrast_mode", false));
    }
}
