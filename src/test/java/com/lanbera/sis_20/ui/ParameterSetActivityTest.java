/*
 * This test changes the parameter settings reached through settings row 1 and checks their effect
 * on the data page. It first shows that row 1 is hidden while E(EVE) is off. It then takes a demo
 * result with E(EVE) on, so the page shows E(EVE) from the default E1 of 100 and the measured S/P.
 * Next it sets brightness, E1 and S/P through the row's dialogs and checks what is stored in the
 * shared preferences. Finally it returns to the main screen and checks that Emes and E(EVE) are
 * redrawn from the new values.
 */
package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.dataPage;
import static com.lanbera.sis_20.ui.SettingsScreens.demoResult;
import static com.lanbera.sis_20.ui.SettingsScreens.enter;
import static com.lanbera.sis_20.ui.SettingsScreens.launch;
import static com.lanbera.sis_20.ui.SettingsScreens.menu;
import static com.lanbera.sis_20.ui.SettingsScreens.menuShows;
import static com.lanbera.sis_20.ui.SettingsScreens.pick;
import static com.lanbera.sis_20.ui.SettingsScreens.prefs;
import static com.lanbera.sis_20.ui.SettingsScreens.settings;
import static com.lanbera.sis_20.ui.SettingsScreens.tap;
import static com.lanbera.sis_20.ui.SettingsScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Settings row 1 (with E(EVE) on): brightness, E1 and S/P, which give the data page's Emes and E(EVE). */
@RunWith(RobolectricTestRunner.class)
public class ParameterSetActivityTest {

    /**
     * Drops the last two characters, the unit, so "250.0lx" gives 250.0.
     */
    private static float lux(String shown) {
        return Float.parseFloat(shown.substring(0, shown.length() - 2));
    }

    @Test
    public void parametersChangeEmesAndEveOnTheDataPage() throws Exception {
        // Clears static state that another test in the same JVM may have left behind.
        MyApplication.hList.clear();
        MyApplication.is_eve_emes = false;
        launch();
        ActivityController<MainActivity> main = SettingsScreens.demoMain();
        ActivityController<SettingActivity> settings = settings(main.get());
        // With E(EVE) off the settings list must not offer row 1. The screen is then destroyed so
        // it can be reopened with the flag on.
        assertFalse(menuShows(settings.get(), 1));
        settings.pause().stop().destroy();

        MyApplication.is_eve_emes = true;
        demoResult(main.get());
        final String emes = dataPage(main.get()).get("Emes");
        float sp = Float.parseFloat(dataPage(main.get()).get("S/P"));
        // Expected E(EVE) is 100 × (1/S/P)^0.8. For example, a shown S/P of 1.2 gives 100 ×
        // 0.8333^0.8 ≈ 86.4 lx, and the check allows 0.1.
        assertEquals(100 * Math.pow(1 / sp, 0.8), lux(dataPage(main.get()).get("E(EVE)")), 0.1);

        settings = settings(main.get());
        ParameterSetActivity screen = menu(settings.get(), 1, ParameterSetActivity.class).get();
        // Rows 0, 2 and 3 of the list are brightness, E1 and S/P. Each tap opens a dialog that
        // pick or enter then answers.
        tap(screen, R.id.test_set_list, 0);
        pick(6);                                   // brightness 4.5 cd/m²
        tap(screen, R.id.test_set_list, 2);
        enter("250");                              // E1
        tap(screen, R.id.test_set_list, 3);
        enter("2");                                // S/P
        // Leaving the parameter screen is what stores the values; they are read from the
        // preferences afterwards.
        screen.findViewById(R.id.back).performClick();
        SharedPreferences sp1 = prefs();
        assertEquals(4.5f, sp1.getFloat("Parameter_setting_one", 0), 0);
        // The brightness is stored both as its value, 4.5, and as the picked dialog index, 6.
        assertEquals(6, sp1.getInt("Parameter_setting_one_int", 0));
        assertEquals(250f, sp1.getFloat("e1", 0), 0);
        assertEquals(2f, sp1.getFloat("s_p1", 0), 0);

        settings.get().findViewById(R.id.back).performClick();
        // Pausing and resuming the main screen makes its pages redraw with the new settings.
        main.pause().resume();                     // back on the main screen the pages redraw
        // The redraw happens asynchronously, so the test waits until Emes differs from the value
        // shown before.
        waitFor("the redrawn data page", () -> !emes.equals(dataPage(main.get()).get("Emes")));
        // With E1 250 and S/P 2: 250 × (2/S/P)^0.8. At a measured 1.2 that is 250 × 1.6667^0.8 ≈
        // 376.6 lx.
        assertEquals(250 * Math.pow(2 / sp, 0.8), lux(dataPage(main.get()).get("E(EVE)")), 0.1);
        // A delta of 1 means the new Emes must differ from the old one by more than 1 lx.
        assertNotEquals(lux(emes), lux(dataPage(main.get()).get("Emes")), 1);
    }
}
