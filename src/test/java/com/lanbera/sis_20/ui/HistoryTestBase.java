package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.idle;
import static com.lanbera.sis_20.ui.SettingsScreens.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.app.APP;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HistoryData;
import com.lanbera.sis_20.tool.BaseTools;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Drives the app as a user does: start-up scan, demo measurement, save, history screens. */
abstract class HistoryTestBase {
    MainActivity main;
    ActivityController<MainActivity> mainController;

    /** APP.PATH is fixed at class load, so records of an earlier test in the same JVM are removed. */
    @Before
    public void clearStorage() {
        delete(new File(APP.PATH));
        MyApplication.path = null;
        NewsFragment.path = null;
    }

    /** Stops the main screen's servers and threads. */
    @After
    public void closeMain() {
        if (mainController != null) mainController.pause().stop().destroy();
    }

    static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) delete(c);
        f.delete();
    }

    /** The launcher's start-up: loads UserHabit, contrast data and every record under DATA_PATH. */
    static void startUpScan() throws Exception {
        MainActivity.is_prepare = false;
        Robolectric.buildActivity(StartMainActivity.class).setup();
        waitFor("history scan", () -> MainActivity.is_prepare);
    }

    void openDemoMain() throws Exception {
        startUpScan();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("demo", true);
        mainController = Robolectric.buildActivity(MainActivity.class, i).setup();
        main = mainController.get();
        idle();
    }

    /** Start in demo mode: one sample of the bundled demo records. */
    void measure() throws Exception {
        main.findViewById(R.id.start).performClick(); // sets iNum to 0
        idle();
        waitFor("demo measurement", () -> MyApplication.iNum > 0 && main.findViewById(R.id.start).isEnabled());
    }

    /** Main "save": name and standard checkbox in the input dialog, then its confirm view. */
    void save(String name, boolean standard) {
        main.findViewById(R.id.save).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText)).setText(name);
        ((CheckBox) d.findViewById(R.id.standard_data)).setChecked(standard);
        d.findViewById(R.id.cancel).performClick();
        idle();
    }

    /** Follows the activity the given one started last (must be of the given class). */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no " + cls.getSimpleName() + " started", next != null
                && cls.getName().equals(next.getComponent().getClassName()));
        T a = Robolectric.buildActivity(cls, next).setup().get();
        idle();
        return a;
    }

    HistoryActivity openHistory() {
        main.findViewById(R.id.history_data).performClick();
        return follow(main, HistoryActivity.class);
    }

    static ListView list(HistoryActivity h, int page) {
        ViewPager pager = (ViewPager) h.findViewById(R.id.mViewPager);
        HistoryFragment f = (HistoryFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
        return (ListView) f.getView().findViewById(page == 0 ? R.id.history_data_list : R.id.history_data_list2);
    }

    static String rowName(ListView l, int row) {
        return ((HistoryData) l.getAdapter().getItem(row)).getName();
    }

    static void longPress(ListView l, int row) {
        l.getOnItemLongClickListener().onItemLongClick(l, null, row, row);
        idle();
    }

    static void tap(ListView l, int row) {
        l.performItemClick(null, row, row);
        idle();
    }

    /** Clicks a view of the dialog opened last (HistoryHandleDialog, CameraDialog, ...). */
    static void dialogClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    static void confirm() {
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        a.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static File file(String name, String kind) {
        return new File(APP.DATA_PATH + "/" + name + "/" + name + "_" + kind);
    }

    static HistoryData stored(String name) {
        return BaseTools.read_data(file(name, "Data.xml").getPath());
    }

    static HistoryData find(java.util.List<HistoryData> l, String name) {
        for (HistoryData d : l) if (d.getName().equals(name)) return d;
        return null;
    }

    static boolean named(java.util.List<HistoryData> l, String name) {
        return find(l, name) != null;
    }
}
