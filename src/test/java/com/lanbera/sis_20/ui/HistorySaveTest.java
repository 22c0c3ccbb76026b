package com.lanbera.sis_20.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.tool.BaseTools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.meter.SimMeter;

/** Job 1: a measurement saved from the main screen lands on storage and in the history lists. */
@RunWith(RobolectricTestRunner.class)
public class HistorySaveTest extends HistoryTestBase {
    private static final String SN = "SPIC_0000000012A";
    private static final File METER_DIR = new File("/sdcard/MeterFiles/" + SN);
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedRecordIsInHistoryAfterRestart() throws Exception {
        openDemoMain();
        measure();
        String[] measured = MyApplication.data.getData().clone();
        save("lamp1", false);
        assertTrue(file("lamp1", "Data.xml").isFile());
        assertTrue(file("lamp1", "Spectrum.xml").isFile());
        assertTrue(file("lamp1", "PC.txt").isFile());

        MyApplication.historyDatas = null;
        startUpScan();
        HistoryActivity h = openHistory();
        assertEquals("lamp1", rowName(list(h, 0), 0));
        assertArrayEquals(measured, MyApplication.historyDatas.get(0).getData().getData());
    }

    @Test
    public void overwritingMovesTheRecordToTheChosenList() throws Exception {
        openDemoMain();
        measure();
        save("a", false);
        save("dup", false);
        save("std", true);
        save("dup", true);
        confirm(); // overwrite prompt
        assertTrue(stored("dup").isIs_standard());
        assertFalse(named(MyApplication.historyDatas, "dup"));
        assertTrue(named(MyApplication.historyDatas, "a"));
        assertEquals("dup", MyApplication.historyDatas_standard.get(0).getName());
        assertEquals("std", MyApplication.historyDatas_standard.get(1).getName());
    }

    @Test
    public void autoSaveNamesEachMeasurementWithThePrefix() throws Exception {
        File cal = tmp.newFolder("cal");
        for (String f : new String[] {"wavecor_high.dat", "high.cal", "ModePhe_High.dat", "E.dat", "FluxK.dat"}) {
            Files.copy(RuntimeEnvironment.getApplication().getAssets().open(f), new File(cal, f).toPath());
        }
        System.setProperty("meter.calibration", cal.getPath());
        System.setProperty("meter.timescale", "0.01");
        delete(METER_DIR);
        SimMeter meter = SimMeter.start(0, SN, "A", 2856);
        System.setProperty("ble.meter.port", "" + meter.getPort());
        try {
            startUpScan();
            mainController = Robolectric.buildActivity(MainActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
            main = mainController.get();
            connectAndZero(meter);
            MyApplication.is_integral_auto = false;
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
            prefix.findViewById(R.id.cancel).performClick();
            waitFor("saved measurement", () -> MyApplication.historyDatas.size() == 1
                    && main.findViewById(R.id.start).isEnabled());
            String name = MyApplication.historyDatas.get(0).getName();
            assertTrue(name, name.matches("auto_\\d{4}(_\\d\\d){5}_\\d{3}"));
            assertTrue(stored(name).isIs_auto());
            assertTrue(file(name, "Spectrum.xml").isFile());

            MyApplication.historyDatas = null;
            startUpScan();
            assertTrue(named(MyApplication.historyDatas, name));
        } finally {
            meter.stop();
        }
    }

    /** Instrument list, refresh, choose the meter; then the dark frames a measurement needs. */
    private void connectAndZero(SimMeter meter) throws Exception {
        waitFor("server ready", () -> MyApplication.is_connect);
        main.findViewById(R.id.equipment_connect).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.refurbish).performClick();
        ListView list = (ListView) dialog.findViewById(R.id.listview);
        waitFor("meter listed", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        waitFor("connected", () -> main.findViewById(R.id.electricity_image).getVisibility() == View.VISIBLE);
        meter.setCovered(true);
        MyApplication.server.sendMsgLine(BaseTools.sendMessg("ZeroAll", "OK", new String[] {"BT", SN, "DC", "High", "1"}));
        waitFor("dark file", () -> new File(METER_DIR, "high.dark").isFile());
        meter.setCovered(false);
    }
}
