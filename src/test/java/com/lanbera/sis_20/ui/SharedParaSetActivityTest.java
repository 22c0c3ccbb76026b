/*
 * Drives settings menu row 11 into DeviceAccountActivity, and its first row into
 * SharedParaSetActivity, whose list has 17 ticking rows. Each tap toggles a row. The test checks
 * the ticks in the "select_para" preference and their effect on a new DataForCloud. It then clears
 * MyApplication.selected and reruns the application's onCreate, as a restart would, to check that
 * the ticks are read back into the static array and into a newly built screen.
 */
package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.menu;
import static com.lanbera.sis_20.ui.SettingsScreens.next;
import static com.lanbera.sis_20.ui.SettingsScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.DataForCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Settings row 11, Device & account, first row: the parameter groups a shared report carries. */
@RunWith(RobolectricTestRunner.class)
public class SharedParaSetActivityTest {

    @Test
    public void tickedGroupsAreKeptAsJsonAndReadBackAtStart() {
        MyApplication.bDemoMode = false;           // the row is closed in demo mode
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class)).setup().get();
        DeviceAccountActivity account = menu(settings, 11, DeviceAccountActivity.class).get();
        tap(account, R.id.lv_device, 0);
        SharedParaSetActivity share = next(account, SharedParaSetActivity.class).get();
        // The list offers one row per parameter group, 17 in all, matching the length of the
        // boolean arrays below.
        assertEquals(17, ((ListView) share.findViewById(R.id.lv_device)).getAdapter().getCount());

        tap(share, R.id.lv_device, 0);
        tap(share, R.id.lv_device, 4);
        tap(share, R.id.lv_device, 16);
        // Row 4 is tapped twice, so it ends unticked and only rows 0 and 16 stay set.
        tap(share, R.id.lv_device, 4);
        boolean[] expected = new boolean[17];
        expected[0] = true;
        expected[16] = true;
        String json = SettingsScreens.prefs().getString("select_para", null);
        // The preference holds the array with no spaces, such as [true,false,...]; adding a space
        // after each comma gives the Arrays.toString form.
        assertEquals(Arrays.toString(expected), json.replace(",", ", "));
        // With row 0 ticked, a newly built DataForCloud is expected to carry 1 in its spectrum
        // flag.
        assertEquals(1, new DataForCloud().Spectrum_Model.spectrum);

        MyApplication.selected = new boolean[17];  // a restart reads them back
        app.onCreate();
        share = Robolectric.buildActivity(SharedParaSetActivity.class).setup().get();
        ListView list = share.findViewById(R.id.lv_device);
        // A row view built afresh must show row 16 selected, so the screen draws from the reloaded
        // array rather than from taps.
        assertTrue(list.getAdapter().getView(16, null, list).findViewById(R.id.iv_select_state).isSelected());
        assertTrue(Arrays.equals(expected, MyApplication.selected));
    }
}
