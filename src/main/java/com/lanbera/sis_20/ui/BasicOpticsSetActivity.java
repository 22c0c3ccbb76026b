/*
 * Lets the user view and edit a meter's basic optics settings, which are a wavelength range,
 * integral time limits and four on/off options, and save them back to the shared values in
 * MyApplication. Init_Data copies the shared values into this class's static working fields and
 * builds eight ListSet rows, and Init_View shows those rows through a ListSetAdapter and routes
 * row clicks. Leaving through the back icon or the Back key compares the working fields with
 * MyApplication. Changed meter values go out as a "ConfigMeter" JSON order through
 * MyApplication.server. The reply reaches the Handler registered in MyApplication.hList under the
 * tag "BasicOpticsSet", and that Handler saves the values only on an "OK" state.
 */
package com.lanbera.sis_20.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.ListSetAdapter;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HandlerList;
import com.lanbera.sis_20.bean.ListSet;
import com.lanbera.sis_20.bean.Order;
import com.lanbera.sis_20.dialog.InputDialog;
import com.lanbera.sis_20.dialog.SelectDialog;
import com.lanbera.sis_20.tool.BaseTools;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class BasicOpticsSetActivity extends Activity implements View.OnClickListener {
    /**
     * Working copies that stand until the screen is left; Init_Data overwrites these defaults with
     * MyApplication's values on every create. Because they are public static, the values persist
     * after the screen closes. The next create replaces them again, so unsaved edits are dropped.
     */
    public static float start_wavelengh = 380f;
    public static float stop_wavelengh = 780f;
    public static float min_integral_time = 3f;
    public static float max_integral_time = 5000f;

    /**
     * The first two flags are sent to the meter in the ConfigMeter order. is_eve_emes and is_E are
     * only compared and saved locally.
     */
    public static boolean is_mixed_light_revise = true;
    public static boolean is_linetype_revise = true;
    public static boolean is_eve_emes = false;
    public static boolean is_E = false;
    private ImageView back;
    private ListView test_set_list;

    /**
     * Row order matters: positions 0 to 3 hold the numeric values and 4 to 7 hold the four flags.
     * Both the click switch and the toggle handling index this list by that position.
     */
    public static List<ListSet> list;
    private ListSetAdapter adapter;
    private SelectDialog dialog;
    private InputDialog dialog2;
    private Resources resources;

    private MyApplication myApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_optics_set);
        Init_Data();
        Init_View();
    }

    /**
     * Unregisters this screen's Handler so a late meter reply cannot reach an Activity that has
     * been destroyed.
     */
    @Override
    protected void onDestroy() {
        MyApplication.removeHandler(handler);
        super.onDestroy();
    }

    /**
     * Must run before Init_View, because the adapter is built from the list filled here and the
     * Handler must be registered before any order can be sent.
     */
    private void Init_Data() {
        myApplication = (MyApplication) getApplication();
        resources = getResources();
        start_wavelengh = MyApplication.start_wavelengh;
        stop_wavelengh = MyApplication.stop_wavelengh;
        min_integral_time = MyApplication.min_integral_time;
        max_integral_time = MyApplication.max_integral_time;
        is_mixed_light_revise = MyApplication.is_mixed_light_revise;
        is_linetype_revise = MyApplication.is_linetype_revise;
        is_eve_emes = MyApplication.is_eve_emes;
        is_E = MyApplication.is_E;

        // Each create builds a fresh list. Rows are never added to an earlier list.
        list = new ArrayList<ListSet>();

        // Any existing hList entry tagged "BasicOpticsSet", from an earlier instance of this
        // screen, is pointed at this instance's handler. A new entry is added only when none
        // exists, so repeated opens do not keep adding entries.
        boolean is_handler = false;
        for (int i = 0; i < MyApplication.hList.size(); i++) {
            if (MyApplication.hList.get(i).getTag().equals("BasicOpticsSet")) {
                MyApplication.hList.get(i).setHandler(handler);
                is_handler = true;
            }
        }

        if (!is_handler) {
            HandlerList handlerList = new HandlerList();
            handlerList.setTag("BasicOpticsSet");
            handlerList.setHandler(handler);
            MyApplication.hList.add(handlerList);
        }

        ListSet set = new ListSet();
        set.setName(resources.getString(R.string.start_wavelengh));
        List<String> values = new ArrayList<String>();
        // Float concatenation keeps the decimal, so the default 380f shows as "380.0nm" and 3f
        // shows as "3.0ms".
        values.add(start_wavelengh + "nm");
        set.setList(values);

        list.add(set);

        set = new ListSet();
        set.setName(resources.getString(R.string.stop_wavelengh));
        values = new ArrayList<String>();
        values.add(stop_wavelengh + "nm");
        set.setList(values);

        list.add(set);

        set = new ListSet();
        set.setName(resources.getString(R.string.min_integral_time));
        values = new ArrayList<String>();
        values.add(min_integral_time + "ms");
        set.setList(values);
        list.add(set);

        set = new ListSet();
        set.setName(resources.getString(R.string.max_integral_time));
        values = new ArrayList<String>();
        values.add(max_integral_time + "ms");
        set.setList(values);
        list.add(set);

        // Switch rows carry no value strings. Their state is held only in the Is_two flag that
        // setIs_two sets.
        set = new ListSet();
        set.setName(resources.getString(R.string.mixed_light_revise));
        set.setIs_two(is_mixed_light_revise);
        list.add(set);

        set = new ListSet();
        set.setName(resources.getString(R.string.line_revise));
        set.setIs_two(is_linetype_revise);
        list.add(set);

        set = new ListSet();
        set.setName(resources.getString(R.string.is_eve_emes));
        set.setIs_two(is_eve_emes);
        list.add(set);

        set = new ListSet();
        set.setName(resources.getString(R.string.is_e));
        set.setIs_two(is_E);
        list.add(set);
    }

    private void Init_View() {
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);

        test_set_list = (ListView) findViewById(R.id.test_set_list);
        // The adapter holds a reference to the same list object, so changes to a row's ListSet
        // appear once the ListView is rebound.
        adapter = new ListSetAdapter(BasicOpticsSetActivity.this, list, 8);
        test_set_list.setAdapter(adapter);
        test_set_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions 0 to 3 open an input dialog on that row's ListSet. Positions 4 to 7
                // flip the matching static flag and the row's Is_two together, so the two never
                // disagree.
                switch (position) {
                    case 0:
                        Input_Dialog(position, 0);
                        break;

                    case 1:
                        Input_Dialog(position, 0);

                        break;

                    case 2:
                        Input_Dialog(position, 0);

                        break;

                    case 3:
                        Input_Dialog(position, 0);

                        break;

                    case 4:
                        if (is_mixed_light_revise) {
                            is_mixed_light_revise = false;
                            list.get(position).setIs_two(false);
                        } else {
                            is_mixed_light_revise = true;
                            list.get(position).setIs_two(true);

                        }
                        // Builds a new adapter and sets it again instead of only notifying, so
                        // every visible row is rebuilt from the updated list.
                        adapter = new ListSetAdapter(
                                BasicOpticsSetActivity.this, list, 8);
                        test_set_list.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        break;

                    case 5:
                        if (is_linetype_revise) {
                            is_linetype_revise = false;
                            list.get(position).setIs_two(false);
                        } else {
                            is_linetype_revise = true;
                            list.get(position).setIs_two(true);

                        }

                        adapter = new ListSetAdapter(
                                BasicOpticsSetActivity.this, list, 8);
                        test_set_list.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        break;
                    case 6:
                        if (is_eve_emes) {
                            is_eve_emes = false;
                            list.get(position).setIs_two(false);
                        } else {
                            is_eve_emes = true;
                            list.get(position).setIs_two(true);

                        }

                        adapter = new ListSetAdapter(
                                BasicOpticsSetActivity.this, list, 8);
                        test_set_list.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        break;
                    case 7:
                        if (is_E) {
                            is_E = false;
                            list.get(position).setIs_two(false);
                        } else {
                            is_E = true;
                            list.get(position).setIs_two(true);

                        }

                        adapter = new ListSetAdapter(
                                BasicOpticsSetActivity.this, list, 8);
                        test_set_list.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        });
    }

    /**
     * Opens a SelectDialog for the row at index what and rebinds the list when the dialog is
     * cancelled. Here the rebinding adapter is built with 2 rather than the 8 passed everywhere
     * else.
     */
    private void Select_Dialog(int what) {
        dialog = new SelectDialog(BasicOpticsSetActivity.this,
                R.style.save_DialogTheme, list.get(what), what, 2);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        dialogWindow.setAttributes(p);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                adapter = new ListSetAdapter(BasicOpticsSetActivity.this, list,
                        2);
                test_set_list.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });
        dialog.show();
    }

    /**
     * Opens an InputDialog on the ListSet at list index what. When that dialog is cancelled, the
     * ListView gets a new adapter so it shows whatever the dialog left in the row.
     */
    private void Input_Dialog(int what, int TapNumber) {
        dialog2 = new InputDialog(BasicOpticsSetActivity.this,
                R.style.save_DialogTheme, list.get(what), what, TapNumber, 8);
        // Reads the window's layout attributes and writes them straight back unchanged.
        Window dialogWindow = dialog2.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        dialogWindow.setAttributes(p);
        dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                adapter = new ListSetAdapter(BasicOpticsSetActivity.this, list,
                        8);
                test_set_list.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });
        dialog2.show();
    }

    /**
     * Only the back icon is handled here. The logic matches onKeyDown, so both ways of leaving
     * behave the same.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Floats are compared with ==, so any edit to the four numeric values counts as a
                // change. For example, 380.0 against 380.5 fails and leads to the meter path.
                if (MyApplication.start_wavelengh == start_wavelengh
                        && MyApplication.stop_wavelengh == stop_wavelengh
                        && MyApplication.min_integral_time == min_integral_time
                        && MyApplication.max_integral_time == max_integral_time
                        && MyApplication.is_mixed_light_revise == is_mixed_light_revise
                        && MyApplication.is_linetype_revise == is_linetype_revise) {
                    // The meter values are unchanged here, so nothing needs sending to the meter.
                    if (MyApplication.is_eve_emes == is_eve_emes
                            && MyApplication.is_E == is_E) {
                        finish();
                    } else {
                        // only options not sent to the meter changed: save them locally
                        save_data();
                        finish();
                    }
                } else if (max_integral_time < min_integral_time) {
                    // This check runs only when a meter value changed. For example, min 3.0 with
                    // max 2.0 shows a toast and keeps the screen open so the values can be
                    // corrected. Equal values such as 5.0 and 5.0 pass.
                    Toast.makeText(BasicOpticsSetActivity.this,
                            resources.getString(R.string.basic_max_min),
                            Toast.LENGTH_SHORT).show();
                } else {

                    // If sending is not possible right now, the screen closes. MyApplication keeps
                    // its old values, and the edits are lost at the next create.
                    if (BaseTools.SendMsg_IsOk(this)) {
                        Is_Save();
                    } else
                        finish();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Asks whether to save the settings to the meter. Cancel closes the screen without saving
     * anything.
     */
    @SuppressLint("NewApi")
    private void Is_Save() {
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(R.string.save)
                .setMessage(R.string.is_save_apparatus_setting)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Checked again because the connection can change while the dialog
                                // is open.
                                if (BaseTools.SendMsg_IsOk(BasicOpticsSetActivity.this)) {

                                    Gson gson = new Gson();
                                    Order order = MyApplication.order;
                                    Order order1 = new Order();
                                    // Starts from the nine parameters of the current
                                    // MyApplication.order. The slots this method does not
                                    // overwrite (0, 1 and 6) keep the meter's current values.
                                    String[] parameters = new String[9];
                                    for (int i = 0; i < parameters.length; i++) {
                                        parameters[i] = order.getParameters()[i];
                                    }

                                    order1.setCMD("ConfigMeter");
                                    // Values are written as float strings. For example,
                                    // start_wavelengh 380f becomes "380.0".
                                    parameters[2] = start_wavelengh + "";
                                    parameters[3] = stop_wavelengh + "";
                                    parameters[4] = min_integral_time + "";
                                    parameters[5] = max_integral_time + "";
                                    // Slot 7 carries the line revise flag and slot 8 the mixed
                                    // light flag, each as "ON" or "OFF".
                                    if (is_linetype_revise) {
                                        parameters[7] = "ON";
                                    } else {
                                        parameters[7] = "OFF";
                                    }

                                    if (is_mixed_light_revise) {
                                        parameters[8] = "ON";
                                    } else {
                                        parameters[8] = "OFF";
                                    }

                                    // P2 shifts the parameters right by one so that S_Connect
                                    // comes first. For example, parameters[2], the start
                                    // wavelength, ends up in P2[3], and parameters[8] ends up in
                                    // P2[9].
                                    String[] P2 = new String[10];
                                    P2[0] = MyApplication.S_Connect;
                                    for (int i = 1; i < P2.length; i++) {
                                        P2[i] = parameters[i - 1];
                                    }

                                    order1.setParameters(P2);
                                    order1.setEND("NED");
                                    order1.setState("OK");

                                    // When the send succeeds, the screen waits for the reply in
                                    // handler, which saves the values only on "OK". When it
                                    // fails, the screen closes without saving.
                                    if (!MyApplication.server.sendMsgLine(gson.toJson(order1))) {
                                        finish();
                                    }
                                } else
                                    finish();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
    }

    /**
     * Commits every working value, including the two local-only flags, to MyApplication's shared
     * fields and then persists them through save_basic_optics_set. Callers finish the screen right
     * after.
     */
    private void save_data() {
        MyApplication.start_wavelengh = start_wavelengh;
        MyApplication.stop_wavelengh = stop_wavelengh;
        MyApplication.min_integral_time = min_integral_time;
        MyApplication.max_integral_time = max_integral_time;
        MyApplication.is_mixed_light_revise = is_mixed_light_revise;
        MyApplication.is_linetype_revise = is_linetype_revise;
        MyApplication.is_eve_emes = is_eve_emes;
        MyApplication.is_E = is_E;

        myApplication.save_basic_optics_set();
    }

    /**
     * Runs the same save decision as the back icon, but only on the first Back press and not on
     * key repeats, so holding Back cannot open several save dialogs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Same test as in onClick: only the six fields sent to the meter decide whether a
            // ConfigMeter order is needed.
            if (MyApplication.start_wavelengh == start_wavelengh
                    && MyApplication.stop_wavelengh == stop_wavelengh
                    && MyApplication.min_integral_time == min_integral_time
                    && MyApplication.max_integral_time == max_integral_time
                    && MyApplication.is_mixed_light_revise == is_mixed_light_revise
                    && MyApplication.is_linetype_revise == is_linetype_revise) {
                if (MyApplication.is_eve_emes == is_eve_emes
                        && MyApplication.is_E == is_E) {
                    finish();
                } else {
                    // only options not sent to the meter changed: save them locally
                    save_data();
                    finish();
                }
            } else if (max_integral_time < min_integral_time) {
                Toast.makeText(BasicOpticsSetActivity.this,
                        resources.getString(R.string.basic_max_min),
                        Toast.LENGTH_SHORT).show();
            } else {

                // On success, the dialog started by Is_Save decides between sending and finishing.
                if (BaseTools.SendMsg_IsOk(BasicOpticsSetActivity.this)) {
                    Is_Save();
                } else
                    finish();
            }

        }
        // Back is consumed, so the system's default back handling never closes this screen.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Delivered through MyApplication.hList and created on the thread that builds the Activity, so
     * the toasts and finish run on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Only message 1000 is handled, and it carries the meter's answer to the ConfigMeter
            // order in a "state" string. Any other what value is ignored.
            if (msg.what == 1000) {
                Bundle bundle = msg.getData();
                // Saves only when the meter confirms with "OK", then asks MyApplication to refresh
                // its UI so other screens show the new values.
                if (bundle.getString("state").equals("OK")) {
                    Toast.makeText(BasicOpticsSetActivity.this,
                                    resources.getString(R.string.basic_optics_set_true),
                                    Toast.LENGTH_SHORT).show();
                    save_data();
                    MyApplication.refurbish_UI_s();
                    finish();
                } else {
                    // Any other state leaves MyApplication unchanged. The screen closes and the
                    // edits are dropped at the next create.
                    Toast.makeText(
                                    BasicOpticsSetActivity.this,
                                    resources.getString(R.string.basic_optics_set_false),
                                    Toast.LENGTH_SHORT).show();
                    finish();
                }

            }

        }
    };
}
