/*
 * Tests settings row 2, SystemSettingActivity, reached from a demo main screen through
 * SettingActivity. Setup resets the statics these tests change, so each test starts from the
 * defaults, including the password "1234". The tests drive rows by tapping and answer dialogs
 * through SettingsScreens helpers, then check toasts, statics and stored preferences.
 * switchLanguage runs the whole restart chain: the screens finish, main starts the splash screen,
 * the application rereads its preferences, and new main and settings screens are built.
 */
package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.enter;
import static com.lanbera.sis_20.ui.SettingsScreens.menu;
import static com.lanbera.sis_20.ui.SettingsScreens.menuShows;
import static com.lanbera.sis_20.ui.SettingsScreens.pick;
import static com.lanbera.sis_20.ui.SettingsScreens.prefs;
import static com.lanbera.sis_20.ui.SettingsScreens.rowText;
import static com.lanbera.sis_20.ui.SettingsScreens.settings;
import static com.lanbera.sis_20.ui.SettingsScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings row 2: language, the advanced-mode password gate and the password itself. */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingActivityTest {
    /**
     * Controllers rather than activities are kept so the tests can pause and resume the screens
     * and run their lifecycle code.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<SettingActivity> settings;
    private MyApplication app;

    @Before
    public void openSettings() {
        // A fresh process: the fields these tests change start from their defaults.
        MyApplication.hList.clear();
        MyApplication.Language = 0;
        // The default password that the gate and the reset tests rely on.
        MyApplication.Pass = "1234";
        MyApplication.is_advanced = false;
        MyApplication.advanced = false;
        app = (MyApplication) RuntimeEnvironment.getApplication();
        main = SettingsScreens.demoMain();
        settings = settings(main.get());
    }

    private SystemSettingActivity open() {
        return menu(settings.get(), 2, SystemSettingActivity.class).get();
    }

    private static void confirm() {
        // Idling after the click lets work posted by the dialog, such as finishing the screen or
        // showing a toast, run before anything is asserted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsScreens.idle();
    }

    /** Picks a language, lets the screens close and the app restart, and returns the new settings screen. */
    private SettingActivity switchLanguage(int choice) {
        SystemSettingActivity system = open();
        // Row 0 opens the language list; pick chooses entry choice and confirm accepts it.
        tap(system, R.id.test_set_list, 0);
        pick(choice);
        confirm();
        assertTrue(system.isFinishing());
        assertEquals(choice, prefs().getInt("language", -1));

        // The settings screen is expected to finish only once it resumes, and main to start
        // StartMainActivity only on its own resume; without these calls neither would happen.
        settings.pause().resume();
        assertTrue(settings.get().isFinishing());
        main.pause().resume();
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(StartMainActivity.class.getName(), restart.getComponent().getClassName());

        // The new process reads the stored language and the splash screen applies it.
        MyApplication.Language = 0;
        app.onCreate();
        // Building the splash screen with the restart intent is the step that applies the stored
        // language; the screen itself is not used afterwards.
        Robolectric.buildActivity(StartMainActivity.class, restart).setup();
        main = SettingsScreens.demoMain();
        settings = settings(main.get());
        return settings.get();
    }

    @Test
    public void theAppRestartsInTheChosenLanguage() {
        // Choice 1 must show the first settings row in Chinese; switching again from there to 2
        // shows that a second switch also works.
        SettingActivity chinese = switchLanguage(1);
        assertEquals("测试设置", rowText(chinese, R.id.list, 0, R.id.name));
        SettingActivity english = switchLanguage(2);
        assertEquals("Test settings", rowText(english, R.id.list, 0, R.id.name));
    }

    @Test
    public void advancedModeOpensOnlyWithThePassword() {
        SystemSettingActivity system = open();
        // Row 1 toggles advanced mode; switching it on asks for the password that enter types.
        tap(system, R.id.test_set_list, 1);
        enter("4321");
        // A wrong password shows the refusal toast and leaves the mode off.
        assertEquals(system.getString(R.string.high_mode_pass_no), ShadowToast.getTextOfLatestToast());
        assertFalse(MyApplication.is_advanced);

        tap(system, R.id.test_set_list, 1);
        enter("1234");
        assertTrue(MyApplication.is_advanced);
        // The right password sets is_advanced only; the separate advanced flag stays false.
        assertFalse(MyApplication.advanced);
        system.findViewById(R.id.back).performClick();
        // Resuming the settings menu makes it refresh its rows: row 6 appears in advanced mode
        // while row 8 stays hidden.
        settings.pause().resume();
        assertTrue(menuShows(settings.get(), 6));
        assertFalse(menuShows(settings.get(), 8));

        system = open();
        tap(system, R.id.test_set_list, 1);        // switching it off needs nothing
        assertFalse(MyApplication.is_advanced);
    }

    @Test
    public void passwordCanBeResetAndChanged() {
        SystemSettingActivity system = open();
        // Row 3 opens the change dialog with the old password and two copies of the new one.
        tap(system, R.id.test_set_list, 3);
        EditText old = ShadowDialog.getLatestDialog().findViewById(R.id.amend_pass_old);
        EditText one = ShadowDialog.getLatestDialog().findViewById(R.id.amend_pass_new_one);
        EditText two = ShadowDialog.getLatestDialog().findViewById(R.id.amend_pass_new_two);
        old.setText("9999");
        one.setText("5678");
        two.setText("5678");
        // The dialog stays open after a refused attempt, so the same fields are edited and
        // submitted again below.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(system.getString(R.string.amend_pass_old_false), ShadowToast.getTextOfLatestToast());
        old.setText("1234");
        // Now the old password is right but the two copies differ, 5678 against 5679.
        two.setText("5679");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(system.getString(R.string.amend_pass_new_false), ShadowToast.getTextOfLatestToast());
        two.setText("5678");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Only the accepted change is followed by idling, so its posted work runs before the toast
        // and the stored password are checked.
        SettingsScreens.idle();
        assertEquals(system.getString(R.string.amend_pass_new_true), ShadowToast.getTextOfLatestToast());
        assertEquals("5678", prefs().getString("pass", null));

        tap(system, R.id.test_set_list, 1);
        enter("1234");                             // the old password no longer opens the gate
        assertFalse(MyApplication.is_advanced);

        // Row 2 resets the password after a confirmation, which brings back "1234".
        tap(system, R.id.test_set_list, 2);
        confirm();
        assertEquals(system.getString(R.string.agin_pass_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", prefs().getString("pass", null));
    }
}
