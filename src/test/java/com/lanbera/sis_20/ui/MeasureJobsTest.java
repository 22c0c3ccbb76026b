package com.lanbera.sis_20.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbera.MessgDeal;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.OneData;
import com.lanbera.sis_20.tool.BaseTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.Callable;

import stubs.meter.SimMeter;

/**
 * Jobs on the main screen with the simulated meter behind the BLE stand-in: connect from the
 * instrument list, measure once and continuously, stop, and illuminance only.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureJobsTest {
    /** 16 characters, new for each run: other runs of this class may share the meter folder */
    private static final String SN = String.format("SPIC_7A%09d", new Random().nextInt(1000000000));
    private static final File DIR = new File("/sdcard/MeterFiles/" + SN);
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SimMeter meter;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        File cal = tmp.newFolder("cal");
        for (String f : new String[] {"wavecor_high.dat", "high.cal", "ModePhe_High.dat", "E.dat", "FluxK.dat"}) {
            copyAsset(f, new File(cal, f));
        }
        System.setProperty("meter.calibration", cal.getPath());
        System.setProperty("meter.timescale", "0.01");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
            // the app ends its process on exit; in one test JVM the client heartbeat of a
            // destroyed activity would go on asking for the instrument list
            main.uphearttimer.cancel();
        }
        if (meter != null) {
            meter.stop();
        }
        File[] files = DIR.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        DIR.delete();
    }

    @Test
    public void connectInstallsDefaultsAndBatteryIconFollowsCharge() throws Exception {
        start("A");
        meter.setBattery(30, 0);
        connect();
        assertEquals(main.getString(R.string.equipment_connect), text(R.id.connect_state));
        assertTrue(new File(DIR, "high.cal").isFile() && new File(DIR, "wavecor_high.dat").isFile());
        assertEquals(R.drawable.electricity_2, batteryIcon());
        meter.setBattery(80, 2);
        waitFor("charging icon", new Callable<Boolean>() {
            public Boolean call() {
                return batteryIcon() == R.drawable.electricize;
            }
        });
    }

    @Test
    public void startMeasuresTheSourceWithAutomaticIntegrationTime() throws Exception {
        start("A");
        connect();
        zero();
        MyApplication.is_integral_auto = true;
        main.findViewById(R.id.start).performClick();
        waitFor("one measurement", new Callable<Boolean>() {
            public Boolean call() {
                return "N=1".equals(text(R.id.test_n)) && main.findViewById(R.id.start).isEnabled();
            }
        });
        assertEquals(2856, Float.parseFloat(row("CCT")), 15);
        String[] xy = row("x,y").split(",");
        assertEquals(0.4476, Float.parseFloat(xy[0]), 0.002);
        assertEquals(0.4074, Float.parseFloat(xy[1]), 0.002);
        float[] spectrum = MyApplication.spectrum_num;
        assertEquals(4001, spectrum.length);
        assertTrue(spectrum[0] < spectrum[2000] && spectrum[2000] < spectrum[4000]);
    }

    @Test
    public void continuousRunRepeatsUntilStopCancelsTheSample() throws Exception {
        start("A");
        connect();
        zero();
        MyApplication.is_integral_auto = false;
        MyApplication.integral_time = 10;
        MyApplication.average_number = 10000;// one sample lasts about 1 s
        main.findViewById(R.id.run_start).performClick();
        final String measuring = main.getString(R.string.now_measure);
        waitFor("third measurement running", new Callable<Boolean>() {
            public Boolean call() {
                return "N=2".equals(text(R.id.test_n)) && text(R.id.test_text).startsWith(measuring);
            }
        });
        Thread.sleep(300);// StartMeas has reached the meter, its sample runs
        assertFalse(main.findViewById(R.id.start).isEnabled());
        main.findViewById(R.id.stop).performClick();
        waitFor("idle buttons and a cancelled sample", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.start).isEnabled() && main.findViewById(R.id.run_start).isEnabled()
                        && !main.findViewById(R.id.stop).isEnabled()
                        && MessgDeal.iCmdDoState_StartMeas_NewVer == MessgDeal.CMD_STATE_CANCEL;
            }
        });
        assertEquals("N=2", text(R.id.test_n));
    }

    @Test
    public void illuminanceOnlyModeShowsTheDetectorLux() throws Exception {
        start("B");
        meter.setIlluminance(321);
        connect();
        zero();
        MyApplication.isOnlyETestMode = true;
        main.findViewById(R.id.start).performClick();
        waitFor("one measurement", new Callable<Boolean>() {
            public Boolean call() {
                return "N=1".equals(text(R.id.test_n)) && main.findViewById(R.id.start).isEnabled();
            }
        });
        assertEquals(321, Float.parseFloat(row(main.getString(R.string.E_lx))), 5);
    }

    private void start(String type) throws Exception {
        MyApplication.datas_position = new int[] {0};// the launcher's default parameter choice
        // the test settings at their defaults (a test JVM keeps them from the test before)
        MyApplication.isOnlyETestMode = false;
        MyApplication.is_integral_auto = false;
        MyApplication.average_number = 2;
        meter = SimMeter.start(0, SN, type, 2856);
        System.setProperty("ble.meter.port", "" + meter.getPort());
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        main = controller.get();
    }

    /** Instrument list, refresh, choose the meter; waits until it reports its battery. */
    private void connect() throws Exception {
        waitFor("server ready", new Callable<Boolean>() {
            public Boolean call() {
                return MyApplication.is_connect;
            }
        });
        main.findViewById(R.id.equipment_connect).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.refurbish).performClick();
        final ListView list = (ListView) dialog.findViewById(R.id.listview);
        waitFor("meter listed", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1 && SN.equals(list.getAdapter().getItem(0));
            }
        });
        shadowOf(list).performItemClick(0);
        waitFor("connected", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.electricity_image).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Dark frames with the probe covered, as the zero screen takes them (CheckFile needs them). */
    private void zero() throws Exception {
        meter.setCovered(true);
        MyApplication.server.sendMsgLine(BaseTools.sendMessg("ZeroAll", "OK", new String[] {"BT", SN, "DC", "High", "1"}));
        waitFor("dark file", new Callable<Boolean>() {
            public Boolean call() {
                return new File(DIR, "high.dark").isFile();
            }
        });
        Thread.sleep(200);
        meter.setCovered(false);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int batteryIcon() {
        return shadowOf(((ImageView) main.findViewById(R.id.electricity_image)).getDrawable()).getCreatedFromResId();
    }

    /** The value of a row of the data page. */
    private static String row(String name) {
        for (OneData d : MyApplication.datas) {
            if (name.equals(d.getName())) {
                return d.getData();
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void copyAsset(String name, File to) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name);
        FileOutputStream out = new FileOutputStream(to);
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        out.close();
        in.close();
    }

    /** Idles the main looper until the condition holds; fails after 30 s. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
