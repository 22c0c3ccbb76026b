/*
 * Drives the settings screen's device-and-account row against a local CloudServer whose property
 * files make USER the logged-in owner of one bound device. Before each test CloudTests.loggedIn
 * writes that server data and sets the matching MyApplication fields, then the server starts on
 * the same temporary folder; it is stopped after each test. The main test goes from unbinding on
 * the device manager screen to logging out, then checks the app's static state, the server's
 * bound.properties, the stored preferences and the screen the launcher opens. The second test
 * checks that a full lifecycle of the account screen leaves the number of registered receivers
 * unchanged.
 */
package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.menu;
import static com.lanbera.sis_20.ui.SettingsScreens.next;
import static com.lanbera.sis_20.ui.SettingsScreens.prefs;
import static com.lanbera.sis_20.ui.SettingsScreens.tap;
import static com.lanbera.sis_20.ui.SettingsScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.ListView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import stubs.cloud.CloudServer;

/** Job 4: Settings row 11, device and account: unbind the bound device, exit login. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAccountTest {
    /**
     * The only device in the server data, owned by and bound to USER, so the manager list is
     * expected to show exactly this one row.
     */
    private static final String SN = "DEVACC0000000001";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        // The server data is written before the server starts on the same folder, and the
        // MyApplication fields set here make the app begin logged in and bound.
        CloudTests.loggedIn(tmp.getRoot(), SN);
        // No apk file is passed; start retries while port 80 is still held, for about 20 seconds
        // at most.
        server = CloudTests.start(tmp.getRoot(), null);
    }

    @After
    public void tearDown() {
        // Stopping after each test frees port 80 for the next test's start loop.
        server.stop();
    }

    /**
     * Clicks the btn_ok view of the newest dialog, unlike HistoryTestBase.confirm, which presses
     * an AlertDialog's positive button.
     */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void unbindDeviceAndExitLogin() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Activity account = menu(settings, 11, DeviceAccountActivity.class).get();

        // Row 2 of the account list leads to the device manager.
        tap(account, R.id.lv_device, 2);
        Activity manager = next(account, ManagerDeviceActivity.class).get();
        assertEquals(1, ((ListView) manager.findViewById(R.id.lv_device)).getAdapter().getCount());
        manager.findViewById(R.id.btn_cancel_bind).performClick();
        confirm();
        // The unbind is polled rather than checked at once: the test waits until MyApplication.sn
        // is empty before reading the binding flag.
        waitFor("the unbind", () -> MyApplication.sn.isEmpty());
        assertFalse(MyApplication.isBound);
        Properties bound = new Properties();
        FileInputStream in = new FileInputStream(new File(tmp.getRoot(), "bound.properties"));
        bound.load(in);
        in.close();
        // The server's own bound.properties must no longer hold the device as a key.
        assertNull(bound.getProperty(SN));

        // Row 3 is the logout, confirmed with the same dialog OK.
        tap(account, R.id.lv_device, 3);
        confirm();
        SharedPreferences prefs = prefs();
        // Defaults of true make these asserts fail if a key is missing, so both flags must really
        // be stored as false.
        assertFalse(prefs.getBoolean(MyApplication.USER_LOGIN, true));
        assertFalse(prefs.getBoolean(MyApplication.IS_BOUND, true));
        assertTrue(account.isFinishing());
        assertEquals("com.lanbera.finish", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .get(0).getAction());

        // with neither binding nor login the launcher opens the bind screen
        assertEquals(BindActivity.class.getName(), CloudTests.launcherOpens());
    }

    @Test
    public void theFinishReceiverGoesWithTheScreen() {
        // The count is taken before the screen exists, so any receiver the screen leaves
        // registered raises it.
        int before = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        Robolectric.buildActivity(DeviceAccountActivity.class).setup().pause().resume().pause().stop().destroy();
        assertEquals(before, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }
}
