/*
 * Checks that records saved from the main screen reach storage and the history lists, using the
 * HistoryTestBase steps. The first test saves one demo measurement, checks its three files,
 * reloads through the start-up scan and rebuilds the history screen as after a rotation. The
 * second saves under a name already in use and confirms the overwrite prompt, moving that record
 * to the standard list. The third drives a simulated meter through MeterTests, turns on automatic
 * saving in the test settings, and checks the generated name, the stored flag and that the record
 * survives a rescan.
 */
package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.idle;
import static com.lanbera.sis_20.ui.SettingsScreens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.meter.SimMeter;

/** Job 1: a measurement saved from the main screen lands on storage and in the history lists. */
@RunWith(RobolectricTestRunner.class)
public class HistorySaveTest extends HistoryTestBase {
    /**
     * Built once per class by MeterTests.newSn from HS; the auto-save test deletes
     * MeterTests.folder(SN) at its end.
     */
    private static final String SN = MeterTests.newSn("HS");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedRecordIsInHistoryAfterRestart() throws Exception {
        openDemoMain();
        measure();
        // Cloned so later changes to MyApplication.data cannot alter the expected values.
        String[] measured = MyApplication.data.getData().clone();
        save("lamp1", false);
        assertTrue(file("lamp1", "Data.xml").isFile());
        assertTrue(file("lamp1", "Spectrum.xml").isFile());
        assertTrue(file("lamp1", "PC.txt").isFile());

        // Nulling historyDatas makes the check below depend on the scan rebuilding the list from
        // storage.
        MyApplication.historyDatas = null;
        startUpScan();
        HistoryActivity h = openHistory();
        assertEquals("lamp1", rowName(list(h, 0), 0));
        assertArrayEquals(measured, MyApplication.historyDatas.get(0).getData().getData());

        // turning the phone builds the screen and its pages again
        ActivityController<HistoryActivity> turned = Robolectric.buildActivity(HistoryActivity.class, h.getIntent()).setup();
        turned.recreate();
        idle();
        assertEquals("lamp1", rowName(list(turned.get(), 0), 0));
    }

    @Test
    public void overwritingMovesTheRecordToTheChosenList() throws Exception {
        openDemoMain();
        measure();
        save("a", false);
        save("dup", false);
        save("std", true);
        // dup is saved first as a normal record, then again as standard under the same name, which
        // raises the overwrite prompt.
        save("dup", true);
        confirm(); // overwrite prompt
        assertTrue(stored("dup").isIs_standard());
        assertFalse(named(MyApplication.historyDatas, "dup"));
        assertTrue(named(MyApplication.historyDatas, "a"));
        // The overwritten dup comes before std in the standard list.
        assertEquals("dup", MyApplication.historyDatas_standard.get(0).getName());
        assertEquals("std", MyApplication.historyDatas_standard.get(1).getName());
    }

    @Test
    public void autoSaveNamesEachMeasurementWithThePrefix() throws Exception {
        // The unit files go into a fresh temporary folder before the meter is created.
        MeterTests.unitFiles(tmp.newFolder("cal"));
        SimMeter meter = MeterTests.meter(SN, "A");
        try {
            startUpScan();
            mainController = MeterTests.mainScreen();
            main = mainController.get();
            MeterTests.connect(main, SN);
            MeterTests.zero(meter, SN);
            MyApplication.is_integral_auto = false;
            // Integration time is fixed at 10 instead of being chosen automatically.
            MyApplication.integral_time = 10;

            TestSettingActivity t = Robolectric.buildActivity(TestSettingActivity.class).setup().get();
            ((ListView) t.findViewById(R.id.test_set_list)).performItemClick(null, 0, 0); // save mode
            idle();
            ListView modes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
            modes.performItemClick(null, 1, 1); // auto
            idle();
            t.findViewById(R.id.back).performClick();
            assertTrue(MyApplication.is_save_auto);

            main.findViewById(R.id.start).performClick(); // asks for the prefix first
            idle();
            Dialog prefix = ShadowDialog.getLatestDialog();
            ((EditText) prefix.findViewById(R.id.editText)).setText("auto");
            // In this dialog the cancel id acts as OK, as in save.
            prefix.findViewById(R.id.cancel).performClick();
            // Waits for the record and for the start button to be enabled again, so the
            // measurement cycle is over before the name is read.
            waitFor("saved measurement", () -> MyApplication.historyDatas.size() == 1
                    && main.findViewById(R.id.start).isEnabled());
            String name = MyApplication.historyDatas.get(0).getName();
            // The name must be the prefix auto followed by a four-digit group, five two-digit
            // groups and a three-digit group, each joined with an underscore.
            assertTrue(name, name.matches("auto_\\d{4}(_\\d\\d){5}_\\d{3}"));
            assertTrue(stored(name).isIs_auto());
            assertTrue(file(name, "Spectrum.xml").isFile());

            MyApplication.historyDatas = null;
            startUpScan();
            assertTrue(named(MyApplication.historyDatas, name));
        } finally {
            // Stops the meter and removes its folder even when an assertion fails.
            meter.stop();
            delete(MeterTests.folder(SN));
        }
    }
}
