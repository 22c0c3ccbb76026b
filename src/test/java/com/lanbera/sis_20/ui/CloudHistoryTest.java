/*
 * Tests the history screen's cloud features against a stub cloud server that keeps one folder of
 * zip files per user under a temporary root. setUp logs a user in, points userFiles at that user's
 * server folder, starts the server and clears the static history lists. The tests build
 * MainActivity or HistoryActivity with Robolectric, click through dialogs, and wait for toasts,
 * files or adapter row counts. Cloud records are made by writing one-byte zips whose modification
 * time stands for the record time. The cloud page lists these newest first, ten at a time, and
 * narrows them by name or by dates turned on wheel pickers.
 */
package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.waitFor;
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
import android.os.SystemClock;
import android.view.MotionEvent;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import stubs.cloud.CloudServer;

/**
 * Job 2: upload a history record, list and search the cloud records (by name, and by the dates turned to
 * on the time dialog's wheels), load more, download one.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudHistoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer server;
    /**
     * userFiles is the stub server's folder for the logged-in user, where uploads land and where
     * cloudFile plants records.
     */
    private File userFiles;

    @Before
    public void setUp() throws Exception {
        CloudTests.loggedIn(tmp.getRoot(), "CLOUD00000000001");
        userFiles = new File(tmp.getRoot(), "files/" + CloudTests.USER);
        server = CloudTests.start(tmp.getRoot(), null);
        // The history lists are static, so they are replaced here so that records from an earlier
        // test don't show up.
        MyApplication.historyDatas = new ArrayList<HistoryData>();
        MyApplication.historyDatas_standard = new ArrayList<HistoryData>();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void longPressFirstRow(Activity history) {
        ListView rows = (ListView) history.findViewById(R.id.history_data_list);
        // The long-click listener is called directly on position 0 with a null view, which opens
        // the row's action dialog.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
    }

    private static ListView cloudRows(Activity history) {
        return (ListView) history.findViewById(R.id.smlv_cloud_download);
    }

    private static String cloudRow(Activity history, int i, int id) {
        ListView rows = cloudRows(history);
        // A fresh row is built from the adapter, so it reflects the adapter's current data rather
        // than whatever is laid out on screen.
        View row = rows.getAdapter().getView(i, null, rows);
        TextView view = (TextView) row.findViewById(id);
        // Hidden text views give null, which lets the tests tell a shown local marker from an
        // absent one with assertNull or assertNotNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void waitForRows(final Activity history, final int n) throws Exception {
        // The wait polls the adapter's count, not the number of laid-out children.
        waitFor(n + " cloud rows", () -> cloudRows(history).getAdapter().getCount() == n);
    }

    @Test
    public void savedRecordUploadsListsAndDownloadsBack() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.save).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.editText)).setText("cloudrec");
        input.findViewById(R.id.cancel).performClick();
        main.findViewById(R.id.history_data).performClick();
        // The history screen is built from the intent MainActivity started, so it gets the same
        // extras a real launch would.
        Activity history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();

        longPressFirstRow(history);
        ShadowDialog.getLatestDialog().findViewById(R.id.upload).performClick();
        CloudTests.waitForToast(history.getString(R.string.upload_success));
        assertTrue(new File(userFiles, "cloudrec.zip").isFile());
        final File log = new File(tmp.getRoot(), "files/" + CloudTests.USER + ".log");
        // The server logs each upload as a tab-separated line, and the file name must appear as a
        // whole field.
        waitFor("the upload log", () -> log.isFile()
                && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("\tcloudrec.zip\t"));

        // remove it locally, then get it back from the cloud page
        longPressFirstRow(history);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_one).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted delete before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyApplication.historyDatas.isEmpty());
        history.findViewById(R.id.cloud).performClick();
        waitForRows(history, 1);
        assertEquals("cloudrec", cloudRow(history, 0, R.id.tvw_file_name));
        // The local marker is hidden because the record was just deleted on the phone.
        assertNull(cloudRow(history, 0, R.id.tvw_local_had));

        cloudRows(history).getAdapter().getView(0, null, cloudRows(history)).findViewById(R.id.btn_cloud_download)
                .performClick();
        CloudTests.waitForToast(history.getString(R.string.download_success));
        // A download unpacks under APP.DATA_PATH into <name>/<name>_Data.xml.
        assertTrue(new File(APP.DATA_PATH, "cloudrec/cloudrec_Data.xml").isFile());
        assertEquals("cloudrec", MyApplication.historyDatas.get(0).getName());
        assertEquals("cloudrec", HistoryFragment.historyDatas.get(0).getName());
        assertNotNull(cloudRow(history, 0, R.id.tvw_local_had));
        // the History page's rows show their columns again
        ListView rows = (ListView) history.findViewById(R.id.history_data_list);
        View row = rows.getAdapter().getView(0, null, rows);
        assertTrue(((TextView) row.findViewById(R.id.text_0_0)).getText().length() > 0);
        assertTrue(((TextView) row.findViewById(R.id.text_0_1)).getText().length() > 0);
    }

    private void cloudFile(String name, long time) throws Exception {
        File f = new File(userFiles, name + ".zip");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[] {1});
        // setLastModified can fail on some file systems, and the list order and the date search
        // depend on these times.
        assertTrue(f.setLastModified(time));
    }

    /** The history screen opened on its first page, then its cloud page. */
    private static Activity cloudPage() {
        // The extra "key" 0 opens the first page before switching to the cloud page.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra("key", 0);
        Activity history = Robolectric.buildActivity(HistoryActivity.class, open).setup().get();
        history.findViewById(R.id.cloud).performClick();
        return history;
    }

    @Test
    public void cloudPageLoadsMoreAndSearchesByName() throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 11; i++) {
            // rec01 to rec11 fall within the last minute one second apart, so rec11 is the newest
            // record.
            cloudFile(String.format("rec%02d", i), now - 60000 + i * 1000);
        }
        cloudFile("old2019", 1560600000000L); // 2019-06-15 12:00 UTC
        cloudFile("old2020", 1592222400000L); // 2020-06-15 12:00 UTC
        Activity history = cloudPage();
        // Only the first ten of the thirteen records appear until "more" is clicked.
        waitForRows(history, 10);
        assertEquals("rec11", cloudRow(history, 0, R.id.tvw_file_name));
        TextView more = (TextView) history.findViewById(R.id.tvw_add);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        waitForRows(history, 13);
        // old2019 has the earliest time, so it comes last.
        assertEquals("old2019", cloudRow(history, 12, R.id.tvw_file_name));
        // The "more" control hides once every record is listed.
        assertEquals(View.GONE, more.getVisibility());

        history.findViewById(R.id.search).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_query_filename).performClick();
        Dialog byName = ShadowDialog.getLatestDialog();
        ((EditText) byName.findViewById(R.id.et_input_filename)).setText("old");
        byName.findViewById(R.id.btn_finish).performClick();
        waitForRows(history, 2);
        // Both records contain "old", and the newer one comes first.
        assertEquals("old2020", cloudRow(history, 0, R.id.tvw_file_name));
    }

    @Test
    public void cloudSearchByDateTakesTheDatesTurnedOnTheWheels() throws Exception {
        // The search range below starts the day after "early" and ends the day before "late", so
        // only "inside" should match.
        cloudFile("early", chinaNoon(2020, 3, 9));
        cloudFile("inside", chinaNoon(2020, 3, 11));
        cloudFile("late", chinaNoon(2020, 3, 13));
        Activity history = cloudPage();
        waitForRows(history, 3);

        history.findViewById(R.id.search).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_query_time).performClick();
        Dialog times = ShadowDialog.getLatestDialog();
        TextView begin = (TextView) times.findViewById(R.id.tv_time_begin);
        TextView end = (TextView) times.findViewById(R.id.tv_time_end);
        begin.performClick();
        pick("2020", "03", "10");
        end.performClick();
        pick("2020", "03", "12");
        // The labels show the picked days as year, two-digit month and two-digit day.
        assertEquals("2020-03-10", begin.getText().toString());
        assertEquals("2020-03-12", end.getText().toString());

        times.findViewById(R.id.btn_finish).performClick();
        waitForRows(history, 1);
        assertEquals("inside", cloudRow(history, 0, R.id.tvw_file_name));
    }

    /** Noon, China time, of the given day. */
    private static long chinaNoon(int year, int month, int day) {
        // clear() zeroes the seconds and milliseconds that getInstance would keep from the current
        // time.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        c.clear();
        // Calendar months count from 0, so month 3 becomes index 2.
        c.set(year, month - 1, day, 12, 0);
        return c.getTimeInMillis();
    }

    /** Turns the open date picker's wheels to the given values and confirms. */
    private static void pick(String year, String month, String day) {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        turn((WheelView5) picker.findViewById(R.id.yearwheel), year);
        turn((WheelView5) picker.findViewById(R.id.monthwheel), month);
        turn((WheelView5) picker.findViewById(R.id.daywheel), day);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the wheel a few pixels at a time until the value sits in the centre, holds, lets go. */
    private static void turn(WheelView5 wheel, String value) {
        // The finger moves down (positive step) when the target is smaller than the current value,
        // and up otherwise.
        int step = Integer.parseInt(value) < Integer.parseInt(wheel.getCurrentItemValue()) ? 4 : -4;
        long down = SystemClock.uptimeMillis();
        long t = down;
        float y = 300;
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        // The drag stops as soon as the centre shows the value, or after 2000 moves, so the loop
        // cannot run forever.
        for (int i = 0; i < 2000 && !value.equals(wheel.getCurrentItemValue()); i++) {
            y += step;
            t += 20;
            wheel.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        // A last move at the same position 300 ms later, then the release 50 ms after it, ends the
        // drag without new movement.
        t += 300;
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, t + 50, MotionEvent.ACTION_UP, 50, y, 0));
        // Two seconds of idle time let any settling scroll finish before the value is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(value, wheel.getCurrentItemValue());
    }
}
