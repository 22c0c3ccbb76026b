package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.tool.BaseTools;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;

import stubs.meter.SimMeter;

/** Shared steps of the tests with the simulated meter behind the BLE stand-in. */
final class MeterTests {
    private MeterTests() {
    }

    /** A 16-character SN new for each run of a test class: other runs (CI, other builds) may share /sdcard/MeterFiles. */
    static String newSn(String tag) {
        return String.format("SPIC_%s%09d", tag, new Random().nextInt(1000000000));
    }

    /** Where the app keeps the meter's files. */
    static File folder(String sn) {
        return new File("/sdcard/MeterFiles/" + sn);
    }

    /** The meter's own calibration files (the app's bundled ones) in folder cal; the meter runs 100 times faster. */
    static void unitFiles(File cal) throws Exception {
        for (String f : new String[] {"wavecor_high.dat", "high.cal", "ModePhe_High.dat", "E.dat", "FluxK.dat"}) {
            Files.copy(RuntimeEnvironment.getApplication().getAssets().open(f), new File(cal, f).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("meter.calibration", cal.getPath());
        System.setProperty("meter.timescale", "0.01");
    }

    /** Starts the meter (of type A or B, looking at a 2856 K lamp) where the BLE stand-in finds it. */
    static SimMeter meter(String sn, String type) throws Exception {
        SimMeter meter = SimMeter.start(0, sn, type, 2856);
        System.setProperty("ble.meter.port", "" + meter.getPort());
        return meter;
    }

    static ActivityController<MainActivity> mainScreen() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
    }

    /** Instrument list, refresh, choose the meter; waits until it reports its battery. */
    static void connect(final MainActivity main, final String sn) throws Exception {
        waitFor("server ready", () -> MyApplication.is_connect);
        main.findViewById(R.id.equipment_connect).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.refurbish).performClick();
        final ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        waitFor("meter listed", () -> list.getAdapter().getCount() == 1 && sn.equals(list.getAdapter().getItem(0)));
        shadowOf(list).performItemClick(0);
        waitFor("connected", () -> main.findViewById(R.id.electricity_image).getVisibility() == View.VISIBLE);
    }

    /** Dark frames with the probe covered, as the zero screen takes them (CheckFile needs them). */
    static void zero(SimMeter meter, String sn) throws Exception {
        meter.setCovered(true);
        MyApplication.server.sendMsgLine(BaseTools.sendMessg("ZeroAll", "OK", new String[] {"BT", sn, "DC", "High", "1"}));
        final File dark = new File(folder(sn), "high.dark");
        waitFor("dark file", dark::isFile);
        Thread.sleep(200);
        meter.setCovered(false);
    }

    /** Closes the main screen, stops the meter and removes the meter's folder. */
    static void stop(ActivityController<MainActivity> controller, SimMeter meter, String sn) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (meter != null) {
            meter.stop();
        }
        File[] files = folder(sn).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        folder(sn).delete();
    }
}
