package com.lanbera.sis_20;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ble.ble_sdk_demo.LeProxy;
import com.lanbera.sis_20.ui.StartMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import stubs.cloud.CloudServer;
import stubs.meter.SimMeter;

/**
 * The start command (README, "Start the app"); Robolectric is the host:
 * mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * <p>
 * It starts the stand-ins on 127.0.0.1: the simulated meter (type B, SN below, a 2856 K lamp) that
 * the BLE stand-in reaches and that dials the app's Wi-Fi meter port 7000, and the cloud server on
 * port 80 (data in the folder "cloud"), which knows the meter as a device. Then it runs the launcher,
 * lets its splash and gates route, opens the screen they start and shows it: its activity, its visible
 * texts and a screenshot, start-screen.png. Folders and the screenshot are in the working folder
 * (target/). It does nothing in the app beyond starting it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {
    private static final String SN = "SPIC_0000000001A";

    @Test
    public void start() throws Exception {
        File calibration = new File("meter");
        calibration.mkdirs();
        for (String f : new String[] {"wavecor_high.dat", "high.cal", "ModePhe_High.dat", "E.dat", "FluxK.dat"}) {
            copyAsset(f, new File(calibration, f));
        }
        System.setProperty(SimMeter.CALIBRATION_PROPERTY, calibration.getAbsolutePath());
        SimMeter meter = SimMeter.start(0, SN, "B", 2856);
        System.setProperty(LeProxy.PORT_PROPERTY, "" + meter.getPort());
        meter.dialWifi("127.0.0.1", 7000);
        System.out.println("Meter " + SN + " on 127.0.0.1:" + meter.getPort() + ", dialling 127.0.0.1:7000");
        CloudServer cloud = new CloudServer(80, new File("cloud"), null);
        try {
            cloud.start();
            cloud.addDevice(SN, "user");
            System.out.println("Cloud server on 127.0.0.1:80, knows device " + SN);
        } catch (IOException e) {
            System.out.println("Cloud server not started: " + e);
            cloud = null;
        }
        try {
            Activity screen = Robolectric.buildActivity(StartMainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next;
            // follow the screens that hand over to another one and close (the splash)
            while (screen.isFinishing() && (next = shadowOf(screen).getNextStartedActivity()) != null) {
                screen = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = screen.getWindow().getDecorView();
            System.out.println("Screen: " + screen.getClass().getName());
            printTexts(root);
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File png = new File("start-screen.png");
            OutputStream out = new FileOutputStream(png);
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            if (cloud != null) {
                cloud.stop();
            }
            meter.stop();
        }
    }

    private static void printTexts(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) {
                System.out.println("  " + t.getClass().getSimpleName() + ": " + t.getText());
            } else if (t.getHint() != null) {
                System.out.println("  " + t.getClass().getSimpleName() + " (hint): " + t.getHint());
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private static void copyAsset(String name, File to) throws IOException {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name);
        OutputStream out = new FileOutputStream(to);
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        out.close();
        in.close();
    }
}
