package com.lanbera.sis_20.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import stubs.cloud.CloudServer;

/** Job 5: About, update check against the server's APK, download with progress, install. */
@RunWith(RobolectricTestRunner.class)
public class AboutUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Shared start of both tests: it checks that the About screen shows MyApplication.version
     * before the click, the same string the version dialog is later compared against.
     */
    private Activity checkForUpdate(File apk) throws Exception {
        server = CloudTests.start(tmp.newFolder("cloud"), apk);
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(MyApplication.version, ((TextView) about.findViewById(R.id.versions)).getText().toString());
        about.findViewById(R.id.edition_updating).performClick();
        return about;
    }

    @Test
    public void newerApkIsShownDownloadedAndInstalled() throws Exception {
        // Random bytes seeded with 1 give the same payload on every run, so the byte-for-byte
        // compare of the download catches any truncated or altered copy.
        byte[] bytes = new byte[300000];
        new Random(1).nextBytes(bytes);
        File apk = new File(tmp.getRoot(), "SIS-20_1.1.apk");
        Files.write(apk.toPath(), bytes);
        Activity about = checkForUpdate(apk);
        // The check's answer arrives later, so the test polls until the latest dialog is the
        // version dialog, recognised by its tv_current_version view.
        SettingsScreens.waitFor("the version dialog",
                () -> ShadowDialog.getLatestDialog() != null
                        && ShadowDialog.getLatestDialog().findViewById(R.id.tv_current_version) != null);
        Dialog versions = ShadowDialog.getLatestDialog();
        assertEquals(MyApplication.version, ((TextView) versions.findViewById(R.id.tv_your_version)).getText().toString());
        // The expected version is the one written into the APK's file name, SIS-20_1.1.apk.
        assertEquals("1.1", ((TextView) versions.findViewById(R.id.tv_current_version)).getText().toString());

        versions.findViewById(R.id.btn_update).performClick();
        // The install intent's data must come from the app's own file provider authority, and the
        // APK must sit under Download on external storage.
        Intent install = CloudTests.nextStarted(about);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.lanbera.sis_20.fileProvider", install.getData().getAuthority());
        File downloaded = new File(Environment.getExternalStorageDirectory(), "Download/SIS-20_1.1.apk");
        assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(about.getString(R.string.download_progress)));
    }

    @Test
    public void noApkMeansNoUpdate() throws Exception {
        // A null APK gives the server nothing to offer, so the expected outcome is a toast and no
        // dialog at all.
        Activity about = checkForUpdate(null);
        CloudTests.waitForToast(about.getString(R.string.no_packages));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
