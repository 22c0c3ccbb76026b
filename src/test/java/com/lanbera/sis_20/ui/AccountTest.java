package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.cloud.CloudServer;

/** Job 1: bind an SN, set the first password or log in, and the launcher's gates. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String SN = "ACCT000000000001";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        // No APK is needed here. The temporary root is also the folder where the second test later
        // writes passwords.properties for a restarted server.
        server = CloudTests.start(tmp.getRoot(), null);
        server.addDevice(SN, CloudTests.USER);
        MyApplication.token = null;
        MyApplication.isBound = false;
        MyApplication.userLogin = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Types the SN and presses bind. The answer arrives later, so callers wait through
     * CloudTests.nextStarted or waitForToast rather than asserting at once.
     */
    private Activity bind(String sn) {
        Activity bind = Robolectric.buildActivity(BindActivity.class).setup().get();
        ((EditText) bind.findViewById(R.id.edt_sn)).setText(sn);
        bind.findViewById(R.id.btn_bind).performClick();
        return bind;
    }

    @Test
    public void bindSetsFirstPasswordAndLauncherThenOpensMain() throws Exception {
        Intent next = CloudTests.nextStarted(bind(SN));
        assertEquals(InitLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(prefs().getBoolean(MyApplication.IS_BOUND, false));
        // contains, not equals: the stored SN value may hold more than this one SN.
        assertTrue(prefs().getString(MyApplication.DEVICE_SN, "").contains(SN));

        Activity init = Robolectric.buildActivity(InitLoginActivity.class, next).setup().get();
        assertEquals(CloudTests.USER, ((EditText) init.findViewById(R.id.edit_username_init)).getText().toString());
        ((EditText) init.findViewById(R.id.edit_init_password)).setText(CloudTests.PASSWORD);
        ((EditText) init.findViewById(R.id.edit_confirm_password)).setText(CloudTests.PASSWORD);
        init.findViewById(R.id.btn_Login_init).performClick();
        next = CloudTests.nextStarted(init);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(prefs().getBoolean(MyApplication.USER_LOGIN, false));
        // Only the token's length of 32 is checked; its content is not compared.
        assertEquals(32, prefs().getString(MyApplication.TOKEN, "").length());

        // launcherOpens runs the launcher on the saved preferences; once bound and logged in, its
        // gates route straight to the main screen.
        assertEquals(MainActivity.class.getName(), CloudTests.launcherOpens());
    }

    @Test
    public void unknownSnAndWrongPasswordAreRefusedThenLoginOpensMain() throws Exception {
        Activity refused = bind("ACCT000000000999");
        CloudTests.waitForToast("unknown SN");
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertFalse(MyApplication.isBound);

        // A password for the user plus a server restarted on the same folder means the account
        // already has a password, so this bind leads to LoginActivity instead of first-password
        // setup.
        CloudTests.write(tmp.getRoot(), "passwords.properties", CloudTests.USER, CloudTests.PASSWORD);
        server.stop();
        server = CloudTests.start(tmp.getRoot(), null);
        Intent next = CloudTests.nextStarted(bind(SN));
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        EditText password = (EditText) login.findViewById(R.id.edit_password);
        // The same login activity and EditText are reused after the refusal, so the second attempt
        // proves a wrong try does not block a right one.
        password.setText("wrongpass");
        login.findViewById(R.id.btn_Login).performClick();
        CloudTests.waitForToast("wrong password");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs().getBoolean(MyApplication.USER_LOGIN, false));

        password.setText(CloudTests.PASSWORD);
        login.findViewById(R.id.btn_Login).performClick();
        next = CloudTests.nextStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(prefs().getBoolean(MyApplication.USER_LOGIN, false));
    }
}
