package com.lanbera.sis_20;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ble.ble_sdk_demo.LeProxy;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.ui.ScenePhotoTest;
import com.lanbera.sis_20.ui.StartMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Predicate;

import stubs.cloud.CloudServer;
import stubs.meter.SimMeter;

/**
 * The start command (README, "Start the app"); Robolectric is the host:
 * mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * <p>
 * It starts the stand-ins on 127.0.0.1: the simulated meter (type B, SN below, a 2856 K lamp of 100 lx)
 * that the BLE stand-in reaches and that dials the app's Wi-Fi meter port 7000, and the cloud server on
 * port 80 (data in the folder "cloud"), which knows the meter as a device. Then it runs the launcher,
 * lets its splash and gates route, opens the screen they start and shows it: its activity, its visible
 * texts and a screenshot, start-screen.png. Folders and the screenshot are in the working folder
 * (target/). It does nothing in the app beyond starting it.
 * <p>
 * The app's storage is kept between runs as a phone keeps it: at the end of a run its preference files
 * and its MeterFiles folder on external storage are copied to the folder "app-data", and the next run
 * puts them back before the app's Application reads them (-Dfresh=true forgets them first).
 * -Dactions="type:ID=TEXT;click:ID;tap:TEXT;pick:FILE;wait:SECONDS;cover:1|0;back" does a person's steps on
 * the screen shown, one after another, and shows the screen after each. ID is a view's id name, TEXT a
 * view's text; both look in a dialog first when one is open, and only at views that are shown. pick
 * answers the app's photo pick as the phone's gallery does; wait lets the app run (its servers stay open
 * meanwhile); cover puts the cap on the probe (1) or takes it off (0); back goes to the open dialog, else
 * to the screen. The started screens are kept as the system keeps them: when the top one finishes, the
 * one below it comes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", application = StartApp.KeptStorage.class)
public class StartApp {
    private static final String SN = "SPIC_0000000001A";
    private static final File KEPT = new File("app-data");
    /** lux of the lamp: the app's default test settings (High, 100 ms) measure it without saturating */
    private static final double LAMP_LUX = 100;
    private static Bitmap display;
    private static SimMeter meter;
    /** the started screens, the top one first */
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    /** The app's own Application, started on the storage that the last run kept. */
    public static class KeptStorage extends MyApplication {
        @Override
        public void onCreate() {
            try {
                if (Boolean.getBoolean("fresh")) {
                    delete(KEPT);
                }
                copy(new File(KEPT, "shared_prefs"), new File(getDataDir(), "shared_prefs"));
                copy(new File(KEPT, "MeterFiles"), new File(Environment.getExternalStorageDirectory(), "MeterFiles"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        File calibration = new File("meter");
        calibration.mkdirs();
        for (String f : new String[] {"wavecor_high.dat", "high.cal", "ModePhe_High.dat", "E.dat", "FluxK.dat"}) {
            copyAsset(f, new File(calibration, f));
        }
        System.setProperty(SimMeter.CALIBRATION_PROPERTY, calibration.getAbsolutePath());
        meter = SimMeter.start(0, SN, "B", 2856);
        meter.setIlluminance(LAMP_LUX);
        System.setProperty(LeProxy.PORT_PROPERTY, "" + meter.getPort());
        meter.dialWifi("127.0.0.1", 7000);
        System.out.println("Meter " + SN + " on 127.0.0.1:" + meter.getPort() + ", dialling 127.0.0.1:7000");
        CloudServer cloud = new CloudServer(80, new File("cloud"), null);
        // another run may still hold port 80 for a while
        for (long end = System.currentTimeMillis() + 20000; cloud != null;) {
            try {
                cloud.start();
                cloud.addDevice(SN, "user");
                System.out.println("Cloud server on 127.0.0.1:80, knows device " + SN);
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    System.out.println("Cloud server not started: " + e);
                    cloud = null;
                }
                Thread.sleep(200);
            }
        }
        try {
            screens.push(Robolectric.buildActivity(StartMainActivity.class).setup());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Activity screen = follow();
            show(screen);
            String actions = System.getProperty("actions", "").trim();
            for (String step : actions.isEmpty() ? new String[0] : actions.split(";")) {
                step = step.trim();
                System.out.println("> " + step);
                act(screen, step);
                screen = follow();
                show(screen);
            }
            Bitmap shot = draw(screen);
            File png = new File("start-screen.png");
            OutputStream out = new FileOutputStream(png);
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            Context app = RuntimeEnvironment.getApplication();
            delete(KEPT);
            copy(new File(app.getDataDir(), "shared_prefs"), new File(KEPT, "shared_prefs"));
            copy(new File(Environment.getExternalStorageDirectory(), "MeterFiles"), new File(KEPT, "MeterFiles"));
            System.out.println("App data kept in " + KEPT.getAbsolutePath());
            if (cloud != null) {
                cloud.stop();
            }
            meter.stop();
        }
    }

    /**
     * Does one step as a person would: type:ID=TEXT, click:ID, tap:TEXT, pick:FILE, wait:SECONDS, cover:1|0
     * or back.
     */
    private static void act(Activity screen, String step) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        if (step.equals("back")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            Window.Callback to = dialog != null && dialog.isShowing() ? dialog : screen;
            to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (step.startsWith("cover:")) {
            meter.setCovered(step.substring(6).equals("1"));
        } else if (step.startsWith("type:") && step.contains("=")) {
            String id = step.substring(5, step.indexOf('='));
            ((TextView) view(screen, id)).setText(step.substring(step.indexOf('=') + 1));
        } else if (step.startsWith("click:")) {
            view(screen, step.substring(6)).performClick();
        } else if (step.startsWith("tap:")) {
            final String text = step.substring(4);
            tap(shown(screen, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text), text));
        } else if (step.startsWith("pick:")) {
            IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
            if (pick == null || !Intent.ACTION_PICK.equals(pick.intent.getAction())) {
                throw new IllegalArgumentException("no photo pick open on " + screen.getClass().getSimpleName());
            }
            ScenePhotoTest.Gallery.file = new File(step.substring(5)).getAbsolutePath();
            Robolectric.setupContentProvider(ScenePhotoTest.Gallery.class, "media");
            shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        } else if (step.startsWith("wait:")) {
            for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(step.substring(5)) * 1000);
                    System.currentTimeMillis() < end;) {
                run(screen);
            }
        } else {
            throw new IllegalArgumentException(
                    "unknown step " + step + " (type:ID=TEXT, click:ID, tap:TEXT, pick:FILE, wait:SECONDS, cover:1|0, back)");
        }
        // wait (bounded) for what the step sets off: another screen, or a message shortly after a toast
        long end = System.currentTimeMillis() + (step.matches("(type|wait|cover):.*") ? 0 : 5000);
        do {
            run(screen);
            if (shadowOf(screen).peekNextStartedActivity() != null || screen.isFinishing()) {
                break;
            }
            if (ShadowToast.shownToastCount() > toasts) {
                end = Math.min(end, System.currentTimeMillis() + 1000);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.shownToastCount() > toasts) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The shown view with that id name. */
    private static View view(Activity screen, String name) {
        int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
        if (id == 0) {
            id = screen.getResources().getIdentifier(name, "id", "android");
        }
        final int wanted = id;
        return shown(screen, v -> wanted != 0 && v.getId() == wanted, name);
    }

    /** The first shown view that matches, in the open dialog first, else on the screen. */
    private static View shown(Activity screen, Predicate<View> match, String what) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), match) : null;
        if (v == null) {
            v = find(screen.getWindow().getDecorView(), match);
        }
        if (v == null) {
            throw new IllegalArgumentException("no shown view " + what + " on " + screen.getClass().getSimpleName());
        }
        return v;
    }

    /**
     * A view on screen: a person scrolls a strip or list to it, but does not see the pager's other pages,
     * which share one layout.
     */
    private static View find(View v, Predicate<View> match) {
        if (!v.isShown()) {
            return null;
        }
        if (match.test(v)) {
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            shadowOf(Looper.getMainLooper()).idle();
            if (v.getGlobalVisibleRect(new Rect())) {
                return v;
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger on the view: its list row, or the nearest view under it that takes clicks. */
    private static void tap(View v) {
        for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) at.getParent();
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                return;
            }
            if (at.isClickable()) {
                at.performClick();
                return;
            }
        }
    }

    /** Lets the app run for 50 ms: its main thread, one drawn frame, and its other threads. */
    private static void run(Activity screen) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        draw(screen);
        Thread.sleep(50);
    }

    /** Draws the screen, as the phone's display does each frame: a pager's scroll moves on only then. */
    private static Bitmap draw(Activity screen) {
        View root = screen.getWindow().getDecorView();
        if (display == null || display.getWidth() != root.getWidth() || display.getHeight() != root.getHeight()) {
            display = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        root.draw(new Canvas(display));
        return display;
    }

    /**
     * Keeps the started screens as the system does: a started screen opens on top of the others, and when
     * the top one finishes, the one below comes back. Returns the one on top.
     */
    private static Activity follow() throws Exception {
        Intent next;
        while (true) {
            // a screen that finished while it was not on top goes
            for (ActivityController<?> below : screens.toArray(new ActivityController<?>[0])) {
                if (below != screens.peek() && below.get().isFinishing()) {
                    screens.remove(below);
                    below.destroy();
                }
            }
            ActivityController<? extends Activity> top = screens.peek();
            Activity screen = top.get();
            if ((next = shadowOf(screen).getNextStartedActivity()) != null && next.getComponent() != null) {
                top.pause();
                screens.push(Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup());
                top.stop();
            } else if (screen.isFinishing() && screens.size() > 1) {
                screens.pop().pause();
                screens.peek().restart().resume();
                top.stop().destroy();
            } else {
                return screen;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void show(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(screen.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  Dialog:");
            printTexts(dialog.getWindow().getDecorView());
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

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, new File(to, f.getName()));
            }
        } else if (from.isFile()) {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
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
