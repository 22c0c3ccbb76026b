package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.lanbera.MessgDeal;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.OneData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stubs.meter.SimMeter;

/**
 * Jobs on the main screen with the simulated meter behind the BLE stand-in: connect from the
 * instrument list, measure once and continuously, stop, and illuminance only.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureJobsTest {
    /**
     * Made once per class: "SPIC_" plus "7A" plus nine random digits, 16 characters, so folders of
     * concurrent runs do not clash.
     */
    private static final String SN = MeterTests.newSn("7A");
    /**
     * The folder the app fills for this meter, and which the connect test checks for installed
     * calibration files.
     */
    private static final File DIR = MeterTests.folder(SN);
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SimMeter meter;
    private ActivityController<MainActivity> controller;
    /**
     * All three are set by start(). They stay null if a test fails before it, which
     * MeterTests.stop tolerates.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Copies the five bundled calibration files into a fresh temporary folder. It also points
        // the simulated meter at that folder and at a 0.01 time scale.
        MeterTests.unitFiles(tmp.newFolder("cal"));
    }

    @After
    public void tearDown() {
        // Destroys the screen, stops the meter and empties the meter's folder, even when the test
        // failed, so the next test starts without them.
        MeterTests.stop(controller, meter, SN);
    }

    @Test
    public void connectInstallsDefaultsAndBatteryIconFollowsCharge() throws Exception {
        start("A");
        // Battery set before connecting; at 30 with a second value of 0 the expected icon is
        // electricity_2.
        meter.setBattery(30, 0);
        MeterTests.connect(main, SN);
        assertEquals(main.getString(R.string.equipment_connect), text(R.id.connect_state));
        assertTrue(new File(DIR, "high.cal").isFile() && new File(DIR, "wavecor_high.dat").isFile());
        assertEquals(R.drawable.electricity_2, batteryIcon());
        // With the second value 2 the icon should turn to the charging one. The change arrives
        // asynchronously, hence the wait instead of a direct assert.
        meter.setBattery(80, 2);
        waitFor("charging icon", () -> batteryIcon() == R.drawable.electricize);
    }

    @Test
    public void startMeasuresTheSourceWithAutomaticIntegrationTime() throws Exception {
        start("A");
        MeterTests.connect(main, SN);
        // Dark frames are taken with the probe covered before any measurement, because the app's
        // file check needs high.dark.
        MeterTests.zero(meter, SN);
        MyApplication.is_integral_auto = true;
        measureOnce();
        // The simulated meter looks at a 2856 K lamp. CCT must come out within 15 K of that, and
        // x,y within 0.002 of the lamp's chromaticity.
        assertEquals(2856, Float.parseFloat(row("CCT")), 15);
        String[] xy = row("x,y").split(",");
        assertEquals(0.4476, Float.parseFloat(xy[0]), 0.002);
        assertEquals(0.4074, Float.parseFloat(xy[1]), 0.002);
        float[] spectrum = MyApplication.spectrum_num;
        // The stored spectrum has 4001 points. The three comparisons only require it to rise from
        // the first sample to the middle one to the last.
        assertEquals(4001, spectrum.length);
        assertTrue(spectrum[0] < spectrum[2000] && spectrum[2000] < spectrum[4000]);
    }

    @Test
    public void continuousRunRepeatsUntilStopCancelsTheSample() throws Exception {
        start("A");
        MeterTests.connect(main, SN);
        MeterTests.zero(meter, SN);
        // Integration time fixed rather than automatic, so the sample length is known and stop
        // reliably lands inside a running sample.
        MyApplication.is_integral_auto = false;
        MyApplication.integral_time = 10;
        MyApplication.average_number = 10000;// one sample lasts about 1 s
        main.findViewById(R.id.run_start).performClick();
        final String measuring = main.getString(R.string.now_measure);
        // N=2 with the "measuring" text means two runs have completed and the third has begun.
        waitFor("third measurement running",
                () -> "N=2".equals(text(R.id.test_n)) && text(R.id.test_text).startsWith(measuring));
        Thread.sleep(300);// StartMeas has reached the meter, its sample runs
        // While a run is in progress the single-measurement button stays disabled.
        assertFalse(main.findViewById(R.id.start).isEnabled());
        main.findViewById(R.id.stop).performClick();
        // After stop, all three buttons must return to idle, and the new-version StartMeas command
        // state must read CMD_STATE_CANCEL. This shows the running sample was cancelled rather
        // than completed.
        waitFor("idle buttons and a cancelled sample", () -> main.findViewById(R.id.start).isEnabled()
                && main.findViewById(R.id.run_start).isEnabled() && !main.findViewById(R.id.stop).isEnabled()
                && MessgDeal.iCmdDoState_StartMeas_NewVer == MessgDeal.CMD_STATE_CANCEL);
        // The cancelled third sample is not counted, so the counter stays at 2.
        assertEquals("N=2", text(R.id.test_n));
    }

    @Test
    public void illuminanceOnlyModeShowsTheDetectorLux() throws Exception {
        // Meter type B with its detector set to 321 lx before connecting.
        start("B");
        meter.setIlluminance(321);
        MeterTests.connect(main, SN);
        MeterTests.zero(meter, SN);
        MyApplication.isOnlyETestMode = true;
        measureOnce();
        // In illuminance-only mode the E_lx row must show the detector's 321 lx, within 5.
        assertEquals(321, Float.parseFloat(row(main.getString(R.string.E_lx))), 5);
    }

    private void start(String type) throws Exception {
        // These statics outlive a test in the same JVM, so each test resets them before building
        // the screen.
        MyApplication.datas_position = new int[] {0};// the launcher's default parameter choice
        // the test settings at their defaults (a test JVM keeps them from the test before)
        MyApplication.isOnlyETestMode = false;
        MyApplication.is_integral_auto = false;
        MyApplication.average_number = 2;
        // The meter is started first and its port is published as ble.meter.port; only then is the
        // main screen built.
        meter = MeterTests.meter(SN, type);
        controller = MeterTests.mainScreen();
        main = controller.get();
    }

    /** Start, and the measurement it takes. */
    private void measureOnce() throws Exception {
        main.findViewById(R.id.start).performClick();
        // Waiting only for N=1 could return while the run is still closing. Requiring start to be
        // enabled again means the run has finished.
        waitFor("one measurement", () -> "N=1".equals(text(R.id.test_n)) && main.findViewById(R.id.start).isEnabled());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int batteryIcon() {
        // Robolectric's drawable shadow gives the resource id the drawable was loaded from, so the
        // icon can be compared with R.drawable ids.
        return shadowOf(((ImageView) main.findViewById(R.id.electricity_image)).getDrawable()).getCreatedFromResId();
    }

    /** The value of a row of the data page. */
    private static String row(String name) {
        // MyApplication.datas is the app's static result list. The first row whose name matches
        // wins.
        for (OneData d : MyApplication.datas) {
            if (name.equals(d.getName())) {
                return d.getData();
            }
        }
        // A missing row fails the test at once instead of returning null to a parse.
        throw new AssertionError("no row " + name);
    }
}
