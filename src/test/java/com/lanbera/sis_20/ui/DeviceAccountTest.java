package com.lanbera.sis_20.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.SettingAdapter;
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
import java.time.Duration;
import java.util.Properties;

import stubs.cloud.CloudServer;

/** Job 4: Settings row 11, device and account: unbind the bound device, exit login. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAccountTest {
    private static final String SN = "DEVACC0000000001";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        CloudTests.loggedIn(tmp.getRoot(), SN);
        server = CloudTests.start(tmp.getRoot(), null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void clickRow(Activity activity, int id, int row) {
        ListView list = (ListView) activity.findViewById(id);
        list.performItemClick(null, row, row);
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void unbindDeviceAndExitLogin() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView menu = (ListView) settings.findViewById(R.id.list);
        int row = 0;
        while (((SettingAdapter) menu.getAdapter()).getPosition(row) != 11) {
            row++;
        }
        clickRow(settings, R.id.list, row);
        Intent next = shadowOf(settings).getNextStartedActivity();
        Activity account = Robolectric.buildActivity(DeviceAccountActivity.class, next).setup().get();

        clickRow(account, R.id.lv_device, 2);
        next = shadowOf(account).getNextStartedActivity();
        Activity manager = Robolectric.buildActivity(ManagerDeviceActivity.class, next).setup().get();
        assertEquals(1, ((ListView) manager.findViewById(R.id.lv_device)).getAdapter().getCount());
        manager.findViewById(R.id.btn_cancel_bind).performClick();
        confirm();
        CloudTests.waitFor("the unbind", () -> MyApplication.sn.isEmpty());
        assertFalse(MyApplication.isBound);
        Properties bound = new Properties();
        FileInputStream in = new FileInputStream(new File(tmp.getRoot(), "bound.properties"));
        bound.load(in);
        in.close();
        assertNull(bound.getProperty(SN));

        clickRow(account, R.id.lv_device, 3);
        confirm();
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean(MyApplication.USER_LOGIN, true));
        assertFalse(prefs.getBoolean(MyApplication.IS_BOUND, true));
        assertTrue(account.isFinishing());
        assertEquals("com.lanbera.finish", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .get(0).getAction());

        // with neither binding nor login the launcher opens the bind screen
        Activity start = Robolectric.buildActivity(StartMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(BindActivity.class.getName(),
                CloudTests.nextStarted(start).getComponent().getClassName());
    }
}
