package com.lanbera.sis_20.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.SettingAdapter;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.Data;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test helper: reaches the settings screens the way a user does and works their rows and dialogs; the
 * bounded wait for the app's threads that every screen test uses.
 */
final class SettingsScreens {
    private SettingsScreens() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen in demo mode, so no meter is needed. */
    static ActivityController<MainActivity> demoMain() {
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("demo", true)).setup();
    }

    /** The splash screen as the app starts; it prepares the user habits (rows of the spectrum page). */
    static void launch() throws Exception {
        MyApplication.habit = null;
        MyApplication.datas_position = null;
        Robolectric.buildActivity(StartMainActivity.class).setup();
        waitFor("user habits", () -> MyApplication.habit != null && MyApplication.datas_position != null);
    }

    /** A demo measurement from the main screen's start button. */
    static void demoResult(final MainActivity main) throws Exception {
        main.findViewById(R.id.start).performClick();
        waitFor("demo result", () -> MyApplication.data.iDataState == Data.DATA_ALL_DATA && main.findViewById(R.id.start).isEnabled());
    }

    /** The result page with this key (0 spectrum, 1 data, ...), once the pager has made it. */
    static NewsFragment page(MainActivity main, int key) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewsFragment && ((NewsFragment) f).key == key) {
                return (NewsFragment) f;
            }
        }
        fail("no page " + key);
        return null;
    }

    /** Name to shown value of each row of a result list, as its adapter draws them. */
    static Map<String, String> rows(ListView list, int nameId, int dataId) {
        Map<String, String> rows = new LinkedHashMap<String, String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.put(((TextView) row.findViewById(nameId)).getText().toString(),
                    ((TextView) row.findViewById(dataId)).getText().toString());
        }
        return rows;
    }

    /** The rows of the data page. */
    static Map<String, String> dataPage(MainActivity main) {
        return rows((ListView) page(main, 1).getView().findViewById(R.id.dragView), R.id.headtext, R.id.data);
    }

    /** Starts the screen that {@code from} asked for last, after checking it is a {@code cls}. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The main screen's settings button. */
    static ActivityController<SettingActivity> settings(Activity main) {
        main.findViewById(R.id.set).performClick();
        return next(main, SettingActivity.class);
    }

    /** Taps the settings menu row built from menu index {@code index}, then starts what it opens. */
    static <T extends Activity> ActivityController<T> menu(Activity settings, int index, Class<T> cls) {
        ListView list = settings.findViewById(R.id.list);
        SettingAdapter adapter = (SettingAdapter) list.getAdapter();
        for (int row = 0; row < adapter.getCount(); row++) {
            if (adapter.getPosition(row) == index) {
                list.performItemClick(null, row, row);
                return next(settings, cls);
            }
        }
        fail("settings row " + index + " is not shown");
        return null;
    }

    static boolean menuShows(Activity settings, int index) {
        SettingAdapter adapter = (SettingAdapter) ((ListView) settings.findViewById(R.id.list)).getAdapter();
        for (int row = 0; row < adapter.getCount(); row++) {
            if (adapter.getPosition(row) == index) {
                return true;
            }
        }
        return false;
    }

    static void tap(Activity activity, int listId, int row) {
        ListView list = activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    /** The text of view {@code textId} in row {@code row} of a list, as the adapter draws it. */
    static String rowText(Activity activity, int listId, int row, int textId) {
        ListView list = activity.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        return ((TextView) adapter.getView(row, null, list).findViewById(textId)).getText().toString();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Picks item {@code item} in the open choice dialog. */
    static void pick(int item) {
        ListView list = dialog().findViewById(R.id.listview);
        list.performItemClick(null, item, item);
        idle();
    }

    /** Types into the open input dialog's visible field and presses its confirm button. */
    static void enter(String text) {
        Dialog d = dialog();
        EditText field = d.findViewById(R.id.editText);
        if (field.getVisibility() != View.VISIBLE) {
            field = d.findViewById(R.id.editTexts);
        }
        field.setText(text);
        d.findViewById(R.id.cancel).performClick();
        idle();
    }

    /** The app's own settings file. */
    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Waits up to 30 s for a background thread of the app, running the main looper meanwhile. */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (done.call()) {
                idle();
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
