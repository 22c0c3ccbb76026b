package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lanbera.sis_20.application.MyApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Properties;

import stubs.cloud.CloudServer;

/** Shared steps of the cloud tests: the stand-in server on port 80 (UrlCfg's port) and what the app waits for. */
final class CloudTests {

    static final String USER = "tester";
    static final String PASSWORD = "secret123";
    static final String TOKEN = "token0123456789";

    private CloudTests() {
    }

    /**
     * Starts the server (waiting, bounded, while another test run still holds port 80) and grants
     * the permissions the screens ask for.
     */
    static CloudServer start(File dir, File apk) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        MyApplication.toast = null;
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            CloudServer server = new CloudServer(80, dir, apk);
            try {
                server.start();
                return server;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Server data for a user who owns, has bound and is logged in with sn (token TOKEN). */
    static void loggedIn(File dir, String sn) throws IOException {
        write(dir, "devices.properties", sn, USER);
        write(dir, "passwords.properties", USER, PASSWORD);
        write(dir, "bound.properties", sn, "");
        write(dir, "tokens.properties", TOKEN, USER);
        MyApplication.token = TOKEN;
        MyApplication.isBound = true;
        MyApplication.userLogin = true;
        MyApplication.userName = USER;
        MyApplication.sn = new ArrayList<String>();
        MyApplication.sn.add(sn);
    }

    static void write(File dir, String file, String key, String value) throws IOException {
        dir.mkdirs();
        Properties p = new Properties();
        p.setProperty(key, value);
        FileOutputStream out = new FileOutputStream(new File(dir, file));
        try {
            p.store(out, null);
        } finally {
            out.close();
        }
    }

    /** The next activity that activity starts, waiting for the worker thread that starts it. */
    static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("a started activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The screen the launcher opens after its splash, as the stored binding and login send it. */
    static String launcherOpens() throws Exception {
        Activity start = Robolectric.buildActivity(StartMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return nextStarted(start).getComponent().getClassName();
    }

    static void waitForToast(final String text) throws Exception {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
