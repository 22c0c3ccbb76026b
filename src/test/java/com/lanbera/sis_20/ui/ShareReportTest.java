/*
 * Robolectric tests of the main screen's share button, run against a stub cloud server whose files
 * live in a temporary folder. Setup records a login, starts the server, then builds MainActivity,
 * so the screen starts with both already in place; tearDown stops the server after each test. The
 * share helper opens the name dialog, types a name and clicks the dialog's button with id cancel.
 * The tests then read what followed from the next started intent and from the report files the
 * server left under the folder.
 */
package com.lanbera.sis_20.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.cloud.CloudServer;

/** Job 3: the main screen's share sends the measurement as a report and shares the report's URL. */
@RunWith(RobolectricTestRunner.class)
public class ShareReportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer server;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // Runs before the server and the activity are created, so both start with this login in
        // place.
        CloudTests.loggedIn(tmp.getRoot(), "SHARE00000000001");
        server = CloudTests.start(tmp.getRoot(), null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void share(String name) {
        main.findViewById(R.id.share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        // The name is submitted through the button with id cancel; both tests expect this click
        // alone to lead to an upload or to the login screen.
        dialog.findViewById(R.id.cancel).performClick();
    }

    @Test
    public void shareUploadsReportAndSendsItsUrlToChat() throws Exception {
        share("lamp 1");
        Intent sent = CloudTests.nextStarted(main);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getPackage());
        // One upload is expected to leave exactly one file named after the report's id under
        // reports.
        File[] reports = new File(tmp.getRoot(), "reports").listFiles();
        assertEquals(1, reports.length);
        String id = reports[0].getName().replace(".json", "");
        assertEquals("http://127.0.0.1/report/" + id, sent.getStringExtra(Intent.EXTRA_TEXT));
        String json = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
        // The whole report is passed as the failure message, so a missing key shows what was
        // actually sent.
        assertTrue(json, json.contains("\"E(fc)\"") && json.contains("\"S/P\"") && json.contains("\"E(EVE)\""));
        assertEquals("lamp 1", MyApplication.uploadDataName);
    }

    @Test
    public void staleLoginOpensLoginScreen() throws Exception {
        // Replacing the token set up as logged in makes the same share send the user to
        // LoginActivity instead of to chat.
        MyApplication.token = "expired";
        share("lamp 2");
        Intent next = CloudTests.nextStarted(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
