package com.lanbera.sis_20.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.app.APP;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HistoryData;
import com.lanbera.widget.WheelView5;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TimeZone;

import stubs.cloud.CloudServer;

/** Job 2: upload a history record, list and search the cloud records, load more, download one. */
@RunWith(RobolectricTestRunner.class)
public class CloudHistoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer server;
    private TimeZone zone;
    private File userFiles;

    @Before
    public void setUp() throws Exception {
        // the phone's zone, as the app's date picker assumes
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        CloudTests.loggedIn(tmp.getRoot(), "CLOUD00000000001");
        userFiles = new File(tmp.getRoot(), "files/" + CloudTests.USER);
        server = CloudTests.start(tmp.getRoot(), null);
        MyApplication.historyDatas = new ArrayList<HistoryData>();
        MyApplication.historyDatas_standard = new ArrayList<HistoryData>();
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    private static void longPressFirstRow(Activity history) {
        ListView rows = (ListView) history.findViewById(R.id.history_data_list);
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
    }

    private static ListView cloudRows(Activity history) {
        return (ListView) history.findViewById(R.id.smlv_cloud_download);
    }

    private static String cloudRow(Activity history, int i, int id) {
        ListView rows = cloudRows(history);
        View row = rows.getAdapter().getView(i, null, rows);
        TextView view = (TextView) row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void waitForRows(final Activity history, final int n) throws Exception {
        CloudTests.waitFor(n + " cloud rows", () -> cloudRows(history).getAdapter().getCount() == n);
    }

    @Test
    public void savedRecordUploadsListsAndDownloadsBack() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.save).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.editText)).setText("cloudrec");
        input.findViewById(R.id.cancel).performClick();
        main.findViewById(R.id.history_data).performClick();
        Activity history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();

        longPressFirstRow(history);
        ShadowDialog.getLatestDialog().findViewById(R.id.upload).performClick();
        CloudTests.waitForToast(history.getString(R.string.upload_success));
        assertTrue(new File(userFiles, "cloudrec.zip").isFile());
        final File log = new File(tmp.getRoot(), "files/" + CloudTests.USER + ".log");
        CloudTests.waitFor("the upload log", () -> log.isFile()
                && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("\tcloudrec.zip\t"));

        // remove it locally, then get it back from the cloud page
        longPressFirstRow(history);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_one).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyApplication.historyDatas.isEmpty());
        history.findViewById(R.id.cloud).performClick();
        waitForRows(history, 1);
        assertEquals("cloudrec", cloudRow(history, 0, R.id.tvw_file_name));
        assertNull(cloudRow(history, 0, R.id.tvw_local_had));

        cloudRows(history).getAdapter().getView(0, null, cloudRows(history)).findViewById(R.id.btn_cloud_download)
                .performClick();
        CloudTests.waitForToast(history.getString(R.string.download_success));
        assertTrue(new File(APP.DATA_PATH, "cloudrec/cloudrec_Data.xml").isFile());
        assertEquals("cloudrec", MyApplication.historyDatas.get(0).getName());
        assertEquals("cloudrec", HistoryFragment.historyDatas.get(0).getName());
        assertNotNull(cloudRow(history, 0, R.id.tvw_local_had));
    }

    private void cloudFile(String name, long time) throws Exception {
        File f = new File(userFiles, name + ".zip");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[] {1});
        assertTrue(f.setLastModified(time));
    }

    /** Sets a date with the app's wheel picker opened from the given field of the time dialog. */
    private static void pick(TextView field, int year, int month, int day) {
        field.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((WheelView5) picker.findViewById(R.id.yearwheel)).setCurrentItem(year - 1970);
        ((WheelView5) picker.findViewById(R.id.monthwheel)).setCurrentItem(month - 1);
        ((WheelView5) picker.findViewById(R.id.daywheel)).setCurrentItem(day - 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cloudPageLoadsMoreAndSearchesByNameAndDate() throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 11; i++) {
            cloudFile(String.format("rec%02d", i), now - 60000 + i * 1000);
        }
        cloudFile("old2019", 1560600000000L); // 2019-06-15 12:00 UTC
        cloudFile("old2020", 1592222400000L); // 2020-06-15 12:00 UTC
        Intent open = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra("key", 0);
        Activity history = Robolectric.buildActivity(HistoryActivity.class, open).setup().get();
        history.findViewById(R.id.cloud).performClick();
        waitForRows(history, 10);
        assertEquals("rec11", cloudRow(history, 0, R.id.tvw_file_name));
        TextView more = (TextView) history.findViewById(R.id.tvw_add);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        waitForRows(history, 13);
        assertEquals("old2019", cloudRow(history, 12, R.id.tvw_file_name));
        assertEquals(View.GONE, more.getVisibility());

        history.findViewById(R.id.search).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_query_filename).performClick();
        Dialog byName = ShadowDialog.getLatestDialog();
        ((EditText) byName.findViewById(R.id.et_input_filename)).setText("old");
        byName.findViewById(R.id.btn_finish).performClick();
        waitForRows(history, 2);
        assertEquals("old2020", cloudRow(history, 0, R.id.tvw_file_name));

        history.findViewById(R.id.search).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_query_time).performClick();
        Dialog byDate = ShadowDialog.getLatestDialog();
        pick((TextView) byDate.findViewById(R.id.tv_time_begin), 2020, 6, 15);
        pick((TextView) byDate.findViewById(R.id.tv_time_end), 2020, 6, 15);
        assertEquals("2020-06-15", ((TextView) byDate.findViewById(R.id.tv_time_end)).getText().toString());
        byDate.findViewById(R.id.btn_finish).performClick();
        waitForRows(history, 1);
        assertEquals("old2020", cloudRow(history, 0, R.id.tvw_file_name));
    }
}
