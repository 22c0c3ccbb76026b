/*
 * Exercises the history screen on records made from demo measurements, using the HistoryTestBase
 * steps: each test opens the demo main screen, measures, saves named records, then works the
 * history lists through long-press dialogs, taps and confirm prompts. Checks cover both the files
 * under APP.DATA_PATH, read back through stored and file, and the static lists on MyApplication
 * that the screens share; several tests run the start-up scan again to see that a change survives
 * a reload. Two helpers read the main screen's page-0 list and pick the record entry shown in its
 * first row by matching the tag in MyApplication.datas_position[0].
 */
package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.idle;
import static com.lanbera.sis_20.ui.SettingsScreens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.app.APP;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HistoryData;
import com.lanbera.sis_20.bean.OneData;
import com.lanbera.sis_20.draw.ChartSpectrum;
import com.lanbera.sis_20.tool.BaseTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Jobs 2-6 on the history screen: view, delete, standard and contrast, list columns, search. */
@RunWith(RobolectricTestRunner.class)
public class HistoryManageTest extends HistoryTestBase {

    /** Page-0 data list of the main screen. */
    private ListView mainList() {
        // The list lives in the fragment the pager's adapter returns for page 0, so that
        // fragment's view must already exist.
        ViewPager pager = (ViewPager) main.findViewById(R.id.mViewPager);
        return (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.listview);
    }

    /** The shown entry of the first main-screen row, as the record list holds it. */
    private OneData firstShown(java.util.List<OneData> l) {
        // Entries are matched by tag, not by their position in the record list.
        for (OneData d : l) if (d.getTag() == MyApplication.datas_position[0]) return d;
        throw new AssertionError("no entry for tag " + MyApplication.datas_position[0]);
    }

    @Test
    public void viewShowsTheRecordOnTheMainScreen() throws Exception {
        openDemoMain();
        measure();
        save("seen", false);
        // The saved spectrum is taken from the file, so the later checks compare against what was
        // stored rather than what the main screen shows now.
        float[] spectrum = BaseTools.read_spectrum(file("seen", "Spectrum.xml").getPath()).getSpectrum_num();
        measure(); // the next demo sample replaces what the main screen shows
        HistoryActivity h = openHistory();
        tap(list(h, 0), 0);
        confirm(); // see this record
        // The history screen finishes once the record is loaded, so the test polls isFinishing
        // instead of the data.
        waitFor("record loaded", h::isFinishing);
        HistoryData rec = stored("seen");
        assertArrayEquals(rec.getData().getData(), MyApplication.data.getData());
        assertArrayEquals(spectrum, MyApplication.spectrum_num, 0f);
        float peak = 0;
        for (float v : spectrum) peak = Math.max(peak, v);
        // The chart maximum must equal the largest saved sample; samples 0.2, 0.9 and 0.5 give
        // 0.9.
        assertEquals(peak, ChartSpectrum.getSpecMax(), 0f);
        OneData shown = firstShown(rec.getList());
        String row = ((TextView) mainList().getChildAt(0).findViewById(R.id.data)).getText().toString();
        // The row joins value and unit with nothing between: data 12.5 and unit lx give 12.5lx.
        assertEquals(shown.getData() + shown.getUnits(), row);
    }

    @Test
    public void deleteOneAndBatchDelete() throws Exception {
        openDemoMain();
        measure();
        for (String n : new String[] {"a", "b", "c"}) save(n, false);
        HistoryActivity h = openHistory();
        ListView l = list(h, 0);
        // delete mode, tick a row and leave it again: the page list stays separate from the app's
        longPress(l, 0);
        // R.id.camera in the long-press dialog is what puts the list into delete mode.
        dialogClick(R.id.camera);
        tap(l, 0);
        h.findViewById(R.id.cancel).performClick();
        idle();
        // Rows are newest first: with a, b, c saved, row 1 is b, and after its deletion a moves up
        // to row 1 of two.
        longPress(l, 1);
        dialogClick(R.id.delete_one);
        confirm();
        // Deleting one record removes its whole folder, not only its Data.xml.
        assertFalse(file("b", "Data.xml").getParentFile().exists());
        assertEquals(2, l.getAdapter().getCount());
        assertEquals("a", rowName(l, 1));
        assertEquals(2, MyApplication.historyDatas.size());

        // batch: delete mode, select all, delete
        longPress(l, 0);
        dialogClick(R.id.camera);
        h.findViewById(R.id.select).performClick();
        // Delete opens a prompt; nothing is removed until it is confirmed below.
        h.findViewById(R.id.delete).performClick();
        idle();
        confirm();
        // The test waits for the edit bar to be hidden, which marks the end of the batch.
        waitFor("batch delete", () -> h.findViewById(R.id.edit_mode).getVisibility() == View.GONE);
        assertEquals(0, l.getAdapter().getCount());
        assertEquals(0, MyApplication.historyDatas.size());
        assertFalse(file("a", "Data.xml").exists());
        assertFalse(file("c", "Data.xml").exists());
        // A fresh scan that finds nothing shows the records are gone from storage, not only from
        // the lists.
        startUpScan();
        assertEquals(0, MyApplication.historyDatas.size());
    }

    @Test
    public void standardAndContrastMode() throws Exception {
        openDemoMain();
        measure();
        save("ref", false);
        save("other", false);
        HistoryActivity h = openHistory();
        // Row 1 is ref, the older of the two records.
        longPress(list(h, 0), 1);
        dialogClick(R.id.album); // set standard
        assertTrue(stored("ref").isIs_standard());
        // A standard record moves from historyDatas to historyDatas_standard, and the flag in its
        // Data.xml is rewritten.
        assertEquals("ref", MyApplication.historyDatas_standard.get(0).getName());
        assertFalse(named(MyApplication.historyDatas, "ref"));
        h.findViewById(R.id.standard).performClick();
        idle();
        longPress(list(h, 1), 0);
        dialogClick(R.id.album); // cancel standard
        assertFalse(stored("ref").isIs_standard());
        assertTrue(named(MyApplication.historyDatas, "ref"));
        // Cancelling the only standard record empties page 1 and puts ref back in historyDatas.
        assertEquals(0, list(h, 1).getAdapter().getCount());
        longPress(list(h, 0), 0);
        // One record is made standard again so the contrast step below has a standard to pick.
        dialogClick(R.id.album);
        h.finish();

        // contrast mode with no standard chosen opens the standard page to choose one
        ActivityController<TestSettingActivity> tc = Robolectric.buildActivity(TestSettingActivity.class).setup();
        TestSettingActivity t = tc.get();
        ListView rows = (ListView) t.findViewById(R.id.test_set_list);
        // Position 7 of the test settings list is the contrast-mode row.
        rows.performItemClick(null, 7, 7);
        idle();
        HistoryActivity s = follow(t, HistoryActivity.class);
        // Page index 1 is the standard list.
        assertEquals(1, ((ViewPager) s.findViewById(R.id.mViewPager)).getCurrentItem());
        longPress(list(s, 1), 0);
        dialogClick(R.id.setContrast);
        File contrast = new File(APP.CONTRAST_DATA_PATH + "/contrast_data.xml");
        // The contrast file and then the loaded contrast_datas are polled for, in that order.
        waitFor("contrast file", contrast::isFile);
        waitFor("contrast data", () -> MyApplication.contrast_datas != null);
        s.finish();
        tc.pause().resume(); // back on the test settings with a chosen standard
        t.findViewById(R.id.back).performClick();
        // is_contrast_mode is checked only after back, the step that leaves the test settings.
        assertTrue(MyApplication.is_contrast_mode);

        measure();
        View row = mainList().getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.contrast_mode).getVisibility());
        OneData std = firstShown(stored("ref").getList());
        OneData now = firstShown(MyApplication.datas);
        // The first row shows the standard's value in contrast_1, the new measurement's in
        // contrast_2, and the new entry's error text as the difference.
        assertEquals(std.getData() + std.getUnits(), ((TextView) row.findViewById(R.id.contrast_1)).getText().toString());
        assertEquals(now.getData() + now.getUnits(), ((TextView) row.findViewById(R.id.contrast_2)).getText().toString());
        assertEquals(now.getError(), ((TextView) row.findViewById(R.id.difference_num)).getText().toString());
    }

    @Test
    public void chosenColumnsAreKeptInUserHabit() throws Exception {
        openDemoMain();
        measure();
        save("cols", false);
        HistoryActivity h = openHistory();
        longPress(list(h, 0), 0);
        dialogClick(R.id.show_data);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ListView tags = (ListView) d.findViewById(R.id.listview);
        int[] before = MyApplication.place.clone(); // the 6 default columns
        java.util.List<OneData> rows = stored("cols").getList(); // row i shows tag of entry i
        int drop = -1;
        java.util.List<Integer> free = new java.util.ArrayList<Integer>();
        // Only leading entries with a tag below 27 are candidates; the loop stops at the first tag
        // of 27 or more.
        for (int i = 0; i < rows.size() && rows.get(i).getTag() < 27; i++) {
            boolean shown = false;
            // shown becomes true when the entry's tag is one of the six current columns.
            for (int p : before) shown |= p == rows.get(i).getTag();
            // The entry carrying the first column's tag is the one to drop; entries not shown are
            // the ones that can be added.
            if (rows.get(i).getTag() == before[0]) drop = i;
            else if (!shown) free.add(i);
        }
        tags.performItemClick(null, drop, drop); // drop a column
        tags.performItemClick(null, free.get(0), free.get(0)); // add another: 6 again
        tags.performItemClick(null, free.get(1), free.get(1)); // a 7th is refused
        idle();
        d.findViewById(R.id.cancel).performClick(); // OK
        idle();
        // Expected order: the five kept columns shift left and the added tag comes last, so
        // {1,2,3,4,5,6} with tag 9 added gives {2,3,4,5,6,9}.
        int[] expected = new int[6];
        System.arraycopy(before, 1, expected, 0, 5);
        expected[5] = rows.get(free.get(0)).getTag();
        assertArrayEquals(expected, MyApplication.place);
        // Clearing place first means the next check can pass only if the scan reads the columns
        // back from storage.
        MyApplication.place = null;
        startUpScan(); // reads UserHabit.xml
        assertArrayEquals(expected, MyApplication.place);
    }

    @Test
    public void searchHitOpensTheListOnItsPage() throws Exception {
        openDemoMain();
        measure();
        // The Chinese name is saved as standard, so the later pinyin search must find it in the
        // standard list.
        save("测试灯", true);
        HistoryActivity h = openHistory();
        h.findViewById(R.id.search).performClick();
        // The first search screen is opened and closed before lamp2 exists.
        follow(h, HistorySearchActivity.class).finish();
        h.finish();
        save("lamp2", false); // after the first search: the next one must see it

        h = openHistory();
        h.findViewById(R.id.search).performClick();
        HistorySearchActivity s = follow(h, HistorySearchActivity.class);
        ((EditText) s.findViewById(R.id.search_name)).setText("mp2");
        ListView hits = (ListView) s.findViewById(R.id.listview);
        assertEquals(1, hits.getAdapter().getCount());
        tap(hits, 0);
        h = follow(h, HistoryActivity.class);
        // A normal record's hit reopens the history screen on page 0.
        assertEquals(0, ((ViewPager) h.findViewById(R.id.mViewPager)).getCurrentItem());

        h.findViewById(R.id.standard).performClick();
        idle();
        h.findViewById(R.id.search).performClick();
        s = follow(h, HistorySearchActivity.class);
        ((EditText) s.findViewById(R.id.search_name)).setText("ceshi");
        hits = (ListView) s.findViewById(R.id.listview);
        assertEquals("测试灯", rowName(hits, 0));
        tap(hits, 0);
        h = follow(h, HistoryActivity.class);
        // A standard hit opens page 1 with the standard_data tab selected and the record listed
        // first.
        assertEquals(1, ((ViewPager) h.findViewById(R.id.mViewPager)).getCurrentItem());
        assertTrue(h.findViewById(R.id.standard_data).isSelected());
        assertEquals("测试灯", rowName(list(h, 1), 0));
    }
}
