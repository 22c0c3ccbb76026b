/*
 * Drives the app's settings screens under Robolectric against a simulated meter, and checks the
 * files and values each calibration leaves in the phone-side folder for one serial number. Each
 * test first calls connect, which starts the simulated meter and the main screen and waits until
 * the meter is set up. It then opens one settings sub-screen through menu, taps its list rows and
 * enters values. Afterwards it polls static state in MyApplication, the screen classes or the
 * communication thread until the job finishes. setUp gives the unit its own calibration files,
 * empties the phone folder and resets static settings, and tearDown stops the screen and the
 * meter. The helpers at the end parse XML tags, average arrays and read and write UTF-8 files.
 */
package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.enter;
import static com.lanbera.sis_20.ui.SettingsScreens.menu;
import static com.lanbera.sis_20.ui.SettingsScreens.tap;
import static com.lanbera.sis_20.ui.SettingsScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import cn.lanbera.lowerServer.BT_CommunicationThread;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.tool.BaseTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.meter.SimMeter;

/**
 * The settings screens that calibrate the meter and its flash, driven from the main screen's
 * settings button against the simulated meter. The simulated unit's own calibration (its true
 * detector factor 2.0 and spectral K 2.0E-5) differs from the defaults the app installs (1.0 and
 * 1.0E-5), so a calibration shows in the files it writes.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationJobsTest {
    /**
     * The serial number is static, so every test in the class talks to the same serial and shares
     * DIR as its phone-side folder.
     */
    private static final String SN = MeterTests.newSn("CA");
    private static final File DIR = MeterTests.folder(SN);
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SimMeter meter;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        File cal = tmp.newFolder("cal");
        MeterTests.unitFiles(cal);
        // E.dat holds the factor as "K:<value>", the same form the lux test later parses with
        // substring(2).
        write(new File(cal, "E.dat"), "K:2.0");
        // replace changes every 1.0E-5 in the asset text, so each K entry of the unit's high.cal
        // becomes 2.0E-5.
        write(new File(cal, "high.cal"), asset("high.cal").replace("1.0E-5", "2.0E-5"));
        DIR.mkdirs();
        // DIR is emptied so that files left by an earlier test cannot satisfy the isFile waits in
        // connect and darkTable before the app has written them again.
        for (File f : DIR.listFiles()) {
            f.delete();
        }
        // settings a test JVM keeps from the test before
        MyApplication.datas_position = new int[] {0};
        MyApplication.is_advanced = false;
        MyApplication.advanced = false;
        MyApplication.average_number = 2;
        MyApplication.integral_time = 10;
        MyApplication.max_integral_time = 5000;
    }

    @After
    public void tearDown() {
        MeterTests.stop(controller, meter, SN);
    }

    @Test
    public void zeroScreenStoresTheDarkTableAndAFixedDarkFrame() throws Exception {
        connect("A");
        // Row 4 of the menu is reachable without a password, so settings(null) skips the advanced
        // gate.
        ApparatusZeroActivity zero = menu(settings(null), 4, ApparatusZeroActivity.class).get();
        darkTable(zero);
        // each dark frame of the table: the offset plus the dark current over its integration time
        Matcher frame = Pattern.compile("inttime=\"([^\"]+)\">(.*?)</ad>").matcher(read(new File(DIR, "high.dark")));
        int frames = 0;
        for (; frame.find(); frames++) {
            float t = Float.parseFloat(frame.group(1));
            // For example, a frame at 1000 ms must average 200 + 0.01 * 1000 = 210, give or take
            // 3.
            assertEquals("dark at " + t + " ms", 200 + 0.01 * t, mean(values(frame.group(2), "pixel")), 3);
        }
        // The loop counts every dark frame the regex finds, and the table must hold exactly 38 of
        // them.
        assertEquals(38, frames);

        // With a 2000 ms integration time, the fixed dark frame should average 200 + 0.01 * 2000 =
        // 220, which is what the assertion below expects.
        MyApplication.integral_time = 2000;
        meter.setCovered(true);
        // Row 2 of the zero screen takes a single dark frame at the current integration time
        // instead of the whole table.
        tap(zero, R.id.test_set_list, 2);
        waitFor("fixed zero", () -> ApparatusZeroActivity.is_over);
        assertEquals(220, BT_CommunicationThread.spic_command.getZeroADAvg(), 2);
    }

    @Test
    public void luxCalibrationFindsTheDetectorFactorAndTheCheckShowsTheLux() throws Exception {
        // the phone has the meter's files from an earlier connect
        for (String f : new String[] {"Dmat_high.dat", "E.dat", "FluxK.dat", "high.cal", "ModePhe_High.dat", "wavecor_high.dat"}) {
            // Files.copy fails if the target already exists, which it cannot here because setUp
            // emptied DIR.
            Files.copy(RuntimeEnvironment.getApplication().getAssets().open(f), new File(DIR, f).toPath());
        }
        // The stored config is switched to type B so it agrees with the type-B meter that connect
        // starts.
        write(new File(DIR, "SIS-20Config.ini"), asset("SIS-20Config.ini").replace("Type:A", "Type:B"));
        connect("B");
        // Password "1234" opens the advanced settings, which makes row 5 (the lux calibration)
        // reachable.
        final LumDecideActivity lum = menu(settings("1234"), 5, LumDecideActivity.class).get();
        meter.setCovered(true);
        tap(lum, R.id.test_set_list, 0);
        // The zero is done once the second text of list row 0 reads the "zero done" string.
        waitFor("detector zero", () -> lum.getString(R.string.apparatus_zero_yes)
                .equals(LumDecideActivity.list.get(0).getList().get(1)));
        // the zero keeps the level ratios of the file
        assertTrue(read(new File(DIR, "FluxK.dat")), read(new File(DIR, "FluxK.dat")).contains("K12:10.0"));
        meter.setCovered(false);
        // The simulated light is set to the same 321 lx that is typed in as the reference on row
        // 1.
        meter.setIlluminance(321);
        tap(lum, R.id.test_set_list, 1);
        enter("321");
        tap(lum, R.id.test_set_list, 3);
        waitFor("calibrated", () -> lum.getString(R.string.decide_true).equals(ShadowToast.getTextOfLatestToast()));
        // substring(2) drops the "K:" prefix, and the factor found must come back to the unit's
        // own 2.0 within 0.02.
        assertEquals(2.0, Float.parseFloat(read(new File(DIR, "E.dat")).trim().substring(2)), 0.02);

        // Row 4 starts a live lux reading, and the second tap at the end stops it again.
        tap(lum, R.id.test_set_list, 4);
        final String prefix = lum.getString(R.string.lum_num);
        // The live text starts at prefix + "0.0lx", so a change means a measurement has arrived.
        waitFor("live lux", () -> !LumDecideActivity.list.get(1).getList().get(2).equals(prefix + "0.0lx"));
        String shown = LumDecideActivity.list.get(1).getList().get(2);
        // The number lies between the prefix and the two-character "lx" suffix, so
        // "<prefix>321.4lx" yields 321.4.
        assertEquals(321, Float.parseFloat(shown.substring(prefix.length(), shown.length() - 2)), 3);
        tap(lum, R.id.test_set_list, 4);
        lum.findViewById(R.id.back).performClick();
    }

    @Test
    public void spectralCalibrationDrawsTheCurveAndSavesTheK() throws Exception {
        connect("A");
        SettingActivity settings = settings("1234");
        // The dark table is taken first, at high gain, because the spectral calibration below uses
        // that gain.
        darkTable(menu(settings, 4, ApparatusZeroActivity.class).get());
        final SpectrumDecideActivity spectrum = menu(settings, 6, SpectrumDecideActivity.class).get();
        tap(spectrum, R.id.test_set_list, 0);
        // The 2856 entered here is the same colour temperature that planck uses for the expected
        // curve.
        enter("2856");
        tap(spectrum, R.id.test_set_list, 1);
        enter("500");
        tap(spectrum, R.id.test_set_list, 2);
        SettingsScreens.pick(0);// high gain, which the dark table is for
        spectrum.findViewById(R.id.decide).performClick();
        final View view = spectrum.findViewById(R.id.decideView);
        // Both checks compare references, not contents, so the wait ends only when the view is
        // drawing this very array.
        waitFor("K curve", () -> MyApplication.SpectrumDecide_num != null
                && ReflectionHelpers.getField(view, "spectrum_num") == MyApplication.SpectrumDecide_num);
        float[] ad = MyApplication.SpectrumDecide_num;// AD at 380, 381 ... 780 nm
        // 401 values are one per nanometre from 380 to 780 nm inclusive.
        assertEquals(401, ad.length);

        spectrum.findViewById(R.id.save).performClick();
        // Saving asks for confirmation, and the positive button accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("saved", () -> spectrum.getString(R.string.save_spectrumdecide_true)
                .equals(ShadowToast.getTextOfLatestToast()));
        float[] k = values(read(new File(DIR, "high.cal")), "k");// at 380.0, 380.1 ... 780.0 nm
        // 4001 values are 0.1 nm steps over 400 nm, counting both ends.
        assertEquals(4001, k.length);
        // the unit's own sensitivity, and K * AD follows the lamp's spectrum
        assertEquals(2.0e-5, k[1800], 0.04e-5);
        // k[700] and ad[70] both sit at 450 nm, and k[2700] and ad[270] both at 650 nm, so the
        // ratio of K·AD at the two wavelengths must match the ratio of the 2856 K blackbody to 0.1
        // percent.
        assertEquals(planck(450) / planck(650), (k[700] * ad[70]) / (k[2700] * ad[270]), 0.001);
    }

    @Test
    public void basicOpticsChangeIsSavedByTheMeterAndReadBack() throws Exception {
        connect("A");
        // Password "1993" opens a deeper menu, in which row 8 is the basic optics screen.
        BasicOpticsSetActivity optics = menu(settings("1993"), 8, BasicOpticsSetActivity.class).get();
        tap(optics, R.id.test_set_list, 3);
        enter("3000");
        optics.findViewById(R.id.back).performClick();
        // Leaving the screen with a changed value raises a save prompt, and accepting it sends the
        // change.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("config saved", () -> read(new File(DIR, "SIS-20Config.ini")).contains("MaxIntegTime(ms):3000.0"));

        // A ReadConfig? message built by BaseTools.sendMessg asks the meter for its configuration,
        // so the wait below checks the value the app parsed from the reply, not the phone file.
        MyApplication.server.sendMsgLine(BaseTools.sendMessg("ReadConfig?", "OK", "BT", SN));
        waitFor("config read back", () -> "3000.0".equals(MyApplication.order.getParameters()[5]));
    }

    @Test
    public void systemDebugSubtractsTheZeroReferenceFromTheAD() throws Exception {
        connect("A");
        final SystemDebugActivity debug = menu(settings("1993"), 9, SystemDebugActivity.class).get();
        final View view = debug.findViewById(R.id.debugView);
        meter.setCovered(true);
        debug.findViewById(R.id.zero).performClick();
        // Start is enabled again only after the zero pass ends, so both conditions together mark a
        // finished reference.
        waitFor("zero reference", () -> mean(MyApplication.sampleADZero) > 0
                && debug.findViewById(R.id.start).isEnabled());
        // 200.1 is the offset 200 plus 0.01 times the 10 ms integration time set in setUp.
        assertEquals(200.1, mean(MyApplication.sampleADZero), 1);
        // The reference array is kept so the wait below can tell a new frame from it by identity.
        final float[] reference = MyApplication.sampleAD;

        debug.findViewById(R.id.start).performClick();
        waitFor("dark frame", () -> MyApplication.sampleAD != reference
                && ReflectionHelpers.getField(view, "spectrum_num") == MyApplication.sampleAD);
        float[] dark = MyApplication.sampleAD;
        assertEquals(288, dark.length);
        // With the probe still covered, subtracting the zero reference leaves a mean near 0.
        assertEquals(0, mean(dark), 2);
        meter.setCovered(false);
        // The drawn array must differ from the dark frame and be the newest sample, so a frame
        // taken after uncovering is on screen.
        waitFor("lit frame", () -> ReflectionHelpers.getField(view, "spectrum_num") != dark
                && ReflectionHelpers.getField(view, "spectrum_num") == MyApplication.sampleAD);
        assertEquals(288, MyApplication.sampleAD.length);
        assertTrue(max(MyApplication.sampleAD) > 1000);

        debug.findViewById(R.id.stop).performClick();
        waitFor("stopped", () -> debug.findViewById(R.id.start).isEnabled() && !debug.findViewById(R.id.stop).isEnabled());
    }

    @Test
    public void flashWriteThenReadRestoresTheCalibrationSet() throws Exception {
        connect("A");
        // spectral K and stray-light matrix as measured ones are: noisy, so that packed they take more room
        // than plain (below 400 nm the app takes K at 400 nm)
        Random random = new Random(6);
        float[] k = new float[4001];
        for (int i = 0; i < k.length; i++) {
            // Each K value is 1.0E-5 with Gaussian noise of about 5 percent.
            k[i] = 1.0e-5f * (1 + 0.05f * (float) random.nextGaussian());
        }
        // Indices 0 to 199 cover 380.0 to 399.9 nm.
        Arrays.fill(k, 0, 200, k[200]);
        float[] stray = new float[288 * 288];
        for (int i = 0; i < stray.length; i++) {
            // In a row-major 288×288 matrix the diagonal entry (r, r) sits at r * 288 + r = r *
            // 289, so i % 289 == 0 picks the diagonal; for example, i = 289 is row 1, column 1.
            stray[i] = (i % 289 == 0 ? 1 : 0) + 1.0e-4f * (float) random.nextGaussian();
        }
        BT_CommunicationThread.spicMeter.mSpectrumCalKManager.FlashsaveKtoXml(k, 0);
        BT_CommunicationThread.spicMeter.mObnoFenCorrect.saveObnoFenData(stray, 0);
        String[] names = {"high.cal", "Dmat_high.dat", "E.dat", "FluxK.dat", "ModePhe_High.dat", "wavecor_high.dat"};
        String[] before = new String[names.length];
        // The texts are kept so that, after the flash round trip, each file can be compared
        // character for character.
        for (int i = 0; i < names.length; i++) {
            before[i] = read(new File(DIR, names[i]));
        }
        assertEquals(3, before[4].split("\r\n").length - 1);// linearity nodes at 0, 30000 and 65535

        final ApparatusSettingActivity flash = menu(settings("1993"), 3, ApparatusSettingActivity.class).get();
        // Row 2 writes the calibration set to the meter's flash.
        tap(flash, R.id.test_set_list, 2);
        waitFor("flash written", () -> flash.getString(R.string.flash_w_true).equals(ShadowToast.getTextOfLatestToast()));

        for (String name : names) {
            // The files are deleted so that the flash read must recreate every one of them.
            new File(DIR, name).delete();
        }
        // Row 1 reads the flash back after a confirmation dialog.
        tap(flash, R.id.test_set_list, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final String done = flash.getString(R.string.flash_r_true) + flash.getString(R.string.restart_instrument_warn);
        // The read ends with a dialog whose message is the success string followed by a restart
        // warning.
        waitFor("flash read", () -> done.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], before[i], read(new File(DIR, names[i])));
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the meter and the main screen, chooses the meter in the instrument list and waits until it is set up. */
    private void connect(final String type) throws Exception {
        meter = MeterTests.meter(SN, type);
        controller = MeterTests.mainScreen();
        main = controller.get();
        MeterTests.connect(main, SN);
        // The wait needs all four: the link status, a freshly written wavecor_high.dat in the
        // emptied DIR, the serial in the first parsed parameter, and the requested device type.
        waitFor("meter set up", () -> BT_CommunicationThread.BTDevStatus == 2 && new File(DIR, "wavecor_high.dat").isFile()
                && SN.equals(MyApplication.order.getParameters()[0]) && type.equals(MyApplication.dev_type));
    }

    /** The settings menu, after entering {@code password} (if any) at the advanced-mode gate of the system settings. */
    private SettingActivity settings(String password) {
        ActivityController<SettingActivity> settings = SettingsScreens.settings(main);
        if (password != null) {
            // Row 2 of the settings menu is the system settings, and its row 1 asks for the
            // password.
            SystemSettingActivity system = menu(settings.get(), 2, SystemSettingActivity.class).get();
            tap(system, R.id.test_set_list, 1);
            enter(password);
            // Pausing and resuming runs the settings screen's lifecycle again after the password
            // has been entered.
            settings.pause().resume();
        }
        return settings.get();
    }

    /** High zero with the probe covered. */
    private void darkTable(ApparatusZeroActivity zero) throws Exception {
        meter.setCovered(true);
        tap(zero, R.id.test_set_list, 0);
        waitFor("high zero", () -> ApparatusZeroActivity.is_over && new File(DIR, "high.dark").isFile());
        meter.setCovered(false);
    }

    private static double planck(double nm) {
        // Planck's law in nanometres, with 1.438833E7 nm·K as the second radiation constant; the
        // constant factor is dropped because the tests only use ratios.
        return 1 / Math.pow(nm, 5) / (Math.exp(1.438833E7 / (nm * 2856)) - 1);
    }

    private static float[] values(String xml, String tag) {
        List<Float> list = new ArrayList<Float>();
        // The pattern matches only bare tags without attributes, in document order, so
        // "<k>1.5</k><k>2</k>" gives [1.5, 2.0].
        Matcher m = Pattern.compile("<" + tag + ">([^<]+)</" + tag + ">").matcher(xml);
        while (m.find()) {
            list.add(Float.valueOf(m.group(1)));
        }
        float[] v = new float[list.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = list.get(i);
        }
        return v;
    }

    private static double mean(float[] v) {
        double sum = 0;
        for (float x : v) {
            sum += x;
        }
        // An empty array gives 0 rather than NaN.
        return v.length == 0 ? 0 : sum / v.length;
    }

    private static float max(float[] v) {
        // Because it starts at 0, an array of only negative values gives 0.
        float m = 0;
        for (float x : v) {
            m = Math.max(m, x);
        }
        return m;
    }

    private static String asset(String name) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name);
        // The buffer is sized from available(), and the loop reads until that many bytes have
        // arrived.
        byte[] b = new byte[in.available()];
        int n = 0;
        while (n < b.length) {
            n += in.read(b, n, b.length - n);
        }
        in.close();
        return new String(b, StandardCharsets.UTF_8);
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any read failure, such as a missing file, gives "", so waitFor conditions can poll
            // files that do not exist yet without throwing.
            return "";
        }
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
