/*
 * Builds the settings menu from up to fourteen resource strings and shows only the entries that
 * the application's flags allow, then opens the matching screen on a tap. Init_Data builds the
 * SetMenu list, and each entry keeps its array index as its position. onResume rebuilds that list
 * and its adapter each time the screen returns and dispatches taps by the stored index. It also
 * drops the connection according to the static Conn_type and registers a receiver that finishes
 * this screen on the "com.lanbera.finish" broadcast. is_out and Conn_type are public static flags
 * that onResume reads and then resets.
 */
package com.lanbera.sis_20.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanbera.frame.activity.BaseActivity;
import com.lanbera.frame.log.HLog;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.SettingAdapter;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.SetMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置主界面
 *
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "SettingActivity";
    private Intent intent;// 转向Intent
    private List<SetMenu> list; // 列表项
    public static boolean is_change = false;
    // 列表名称
    private String[] name;
    // 列表描述
    private String[] explain;
    private Resources resources;// 主资源文件
    private ListView listView;// 列表控件
    private SettingAdapter adapter;// 列表适配器
    private ImageView back;// 返回
    private MyApplication myApplication;// 系统信息类
    /**
     * Read in onResume: when set, it is cleared and the screen finishes.
     */
    public static boolean is_out = false;// 是否退出主界面
    /**
     * Reset to 0 at the end of each onResume; only 1 and 2 trigger a disconnect there.
     */
    public static int Conn_type = 0; // 连接类型，决定恢复时断开连接的方式；（1）、网络连接
    /**
     * onResume runs on every return to this screen, so this flag keeps finishBroadcast from being
     * registered more than once.
     */
    private boolean finishRegistered = false;// 关闭广播是否已注册

    /**
     * 创建
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        System.out.println("MyApplication.dev_type = " + MyApplication.dev_type);
        Init_Data();
        // Init_View must run here because onResume uses listView; the list built by Init_Data is
        // built again in onResume.
        Init_View();
    }

    /**
     * 初始化数据
     */
    private void Init_Data() {
        resources = getResources();
        myApplication = (MyApplication) getApplication();
        // 列表名称
        if (MyApplication.bDemoMode) {
            // Demo mode adds a fourteenth entry, exit login, at index 13. name and explain must
            // stay the same length because the loop below indexes both by i.
            name = new String[14];
        } else {
            name = new String[13];
        }
        name[0] = resources.getString(R.string.test_setting);
        name[1] = resources.getString(R.string.parameter_setting);
        name[2] = resources.getString(R.string.system_setting);
        name[3] = resources.getString(R.string.apparatus_setting);
        name[4] = resources.getString(R.string.apparatus_zero);
        name[5] = resources.getString(R.string.lum_decide);
        name[6] = resources.getString(R.string.spectrum_decide);
        name[7] = resources.getString(R.string.wave_decide_number);
        name[8] = resources.getString(R.string.basic_optics_set);
        name[9] = resources.getString(R.string.system_debug);
        name[10] = resources.getString(R.string.simple_order_debug);
        name[11] = getString(R.string.device_account);
        name[12] = resources.getString(R.string.about);
        if (MyApplication.bDemoMode) {
            name[13] = resources.getString(R.string.exit_login);
        }


        // 列表名称描述信息
        if (MyApplication.bDemoMode) {
            explain = new String[14];
        } else {
            explain = new String[13];
        }
        explain[0] = resources.getString(R.string.test_setting_show);
        explain[1] = resources.getString(R.string.parameter_setting_show);
        explain[2] = resources.getString(R.string.system_setting_show);
        explain[3] = resources.getString(R.string.apparatus_setting_show);
        explain[4] = resources.getString(R.string.apparatus_zero_show);
        explain[5] = resources.getString(R.string.lum_decide_show);
        explain[6] = resources.getString(R.string.spectrum_decide_show);
        explain[7] = resources.getString(R.string.wave_decide_number_show);
        explain[8] = resources.getString(R.string.basic_optics_set_show);
        explain[9] = resources.getString(R.string.system_debug_show);
        explain[10] = resources.getString(R.string.simple_order_debug_show);
        explain[11] = getString(R.string.device_account_set);
        explain[12] = resources.getString(R.string.about_show);
        if (MyApplication.bDemoMode) {
            explain[13] = resources.getString(R.string.exit_login);
        }


        // 列表项目添加
        list = new ArrayList<SetMenu>();
        // Each entry keeps i as its position even when earlier entries are filtered out, so
        // position values keep the name[] indices. The click handler switches on
        // adapter.getPosition(row), not on the raw row.
        for (int i = 0; i < name.length; i++) {
            SetMenu menu = new SetMenu();
            menu.setName(name[i]);
            menu.setExplain(explain[i]);
            menu.setPosition(i);
            if (i == 1) {
                if (myApplication.is_eve_emes)
                    list.add(menu);
            } else if (i == 3) {
                // The apparatus entry shows for either advanced flag, or whenever is_flash_readed
                // is false, even without advanced rights.
                if ((myApplication.is_advanced)
                        || (myApplication.advanced)
                        || (!myApplication.is_flash_readed))
                    list.add(menu);
            } else if (i == 5) {
                // is_advanced is tested first, so dev_type is only dereferenced when that flag is
                // set.
                if ((myApplication.is_advanced) && MyApplication.dev_type.equals("B")) {
                    list.add(menu);
                }
            } else if (i == 6) {
                if ((myApplication.is_advanced)) {
                    list.add(menu);
                }
            } else if (i == 7) {
                if ((myApplication.is_advanced) && (myApplication.advanced)) {
                }
            } else if (i == 8) {
                if ((myApplication.is_advanced) && (myApplication.advanced)) {
                    list.add(menu);
                }
            } else if (i == 9) {
                if ((myApplication.is_advanced) && (myApplication.advanced)) {
                    list.add(menu);
                }
            } else if (i == 10) {
                if ((myApplication.is_advanced) && (myApplication.advanced)) {
                }
            } else if (i == 11) {
                // Entries 11 and 12, and through the else branch 0, 2, 4 and the demo-only 13, are
                // added regardless of flags.
                list.add(menu);
            } else if (i == 12) {
                list.add(menu);
            } else {
                list.add(menu);
            }
        }

    }

    /**
     * 初始化视图
     */
    private void Init_View() {
        // 返回
        back = (ImageView) findViewById(R.id.back);
        // 监听器
        back.setOnClickListener(this);
        // The adapter and click listener are attached in onResume, not here.
        listView = (ListView) findViewById(R.id.list);
    }

    /**
     * 监听
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 返回
            case R.id.back:
                // Leaving by the back button saves nothing on this screen.
                finish();
                break;
        }
    }

    /**
     * 恢复显示
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (MyApplication.bDemoModeExit) {
            // finish() only requests closing; the rest of onResume still runs, so the list is
            // rebuilt and the receiver is registered anyway, and onDestroy later unregisters it.
            finish();
        }
        if (is_out) {
            HLog.s("SettingActivity", "退出");
            // Cleared before finishing so that a later instance of this screen is not closed on
            // its first resume.
            is_out = false;
            finish();
        }
        // Rebuilt on each resume so the visible entries follow the flag values as they stand when
        // the screen returns.
        Init_Data();
        adapter = new SettingAdapter(SettingActivity.this, list, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                HLog.s(TAG, adapter.getPosition(position) + "");
                // Case numbers are name[] indices, not rows on screen. In demo mode, cases 3 to 6,
                // 8, 9 and 11 only show a warning toast, while 0, 1, 2 and 12 open their screens
                // in either mode.
                switch (adapter.getPosition(position)) {
                    case 0:
                        intent = new Intent(SettingActivity.this,
                                TestSettingActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent(SettingActivity.this,
                                ParameterSetActivity.class);
                        startActivity(intent);
                        break;
                    case 2:

                        intent = new Intent(SettingActivity.this,
                                SystemSettingActivity.class);
                        startActivity(intent);
                        break;
                    case 3:
                        if (MyApplication.bDemoMode) {
                            Toast.makeText(SettingActivity.this, getResources().getString(R.string.demo_mode_warn), Toast.LENGTH_LONG).show();
                        } else {
                            intent = new Intent(SettingActivity.this,
                                    ApparatusSettingActivity.class);
                            startActivity(intent);
                        }
                        break;
                    case 4:
                        if (MyApplication.bDemoMode) {
                            Toast.makeText(SettingActivity.this, getResources().getString(R.string.demo_mode_warn), Toast.LENGTH_LONG).show();
                        } else {
                            intent = new Intent(SettingActivity.this,
                                    ApparatusZeroActivity.class);
                            startActivity(intent);
                        }
                        break;
                    case 5:
                        if (MyApplication.bDemoMode) {
                            Toast.makeText(SettingActivity.this, getResources().getString(R.string.demo_mode_warn), Toast.LENGTH_LONG).show();
                        } else {
                            intent = new Intent(SettingActivity.this,
                                    LumDecideActivity.class);
                            startActivity(intent);
                        }
                        break;
                    case 6:
                        if (MyApplication.bDemoMode) {
                            Toast.makeText(SettingActivity.this, getResources().getString(R.string.demo_mode_warn), Toast.LENGTH_LONG).show();
                        } else {
                            intent = new Intent(SettingActivity.this,
                                    SpectrumDecideActivity.class);
                            startActivity(intent);
                        }
                        break;
                    case 7:

                        break;
                    case 8:
                        if (MyApplication.bDemoMode) {
                            Toast.makeText(SettingActivity.this, getResources().getString(R.string.demo_mode_warn), Toast.LENGTH_LONG).show();
                        } else {
                            intent = new Intent(SettingActivity.this,
                                    BasicOpticsSetActivity.class);
                            startActivity(intent);
                        }
                        break;
                    case 9:
                        if (MyApplication.bDemoMode) {
                            Toast.makeText(SettingActivity.this, getResources().getString(R.string.demo_mode_warn), Toast.LENGTH_LONG).show();
                        } else {
                            intent = new Intent(SettingActivity.this,
                                    SystemDebugActivity.class);
                            startActivity(intent);
                        }
                        break;
                    case 10:
                        break;
                    case 11:
                        if (MyApplication.bDemoMode) {
                            Toast.makeText(SettingActivity.this, getResources().getString(R.string.demo_mode_warn), Toast.LENGTH_LONG).show();
                        } else {
                            intent = new Intent(SettingActivity.this, DeviceAccountActivity.class);
                            startActivity(intent);
                        }
                        break;
                    case 12:
                        intent = new Intent(SettingActivity.this,
                                AboutActivity.class);
                        startActivity(intent);
                        break;
                    case 13:

                        // Demo exit: the finish broadcast with finish=true also reaches this
                        // activity's own receiver, and bDemoModeExit makes onResume finish this
                        // screen at once if it comes back.
                        Intent intent = new Intent();
                        intent.putExtra("finish", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction("com.lanbera.finish");
                        sendBroadcast(intent);

                        myApplication.bDemoModeExit = true;
                        finish();
                        break;
                }
            }

        });
        // 根据连接类型断开退出
        if (Conn_type == 1) {
            // Conn_type 1 clears both connection flags and, when the server is running, calls
            // closeSocktServer on a new thread so the close does not run on the main thread.
            myApplication.is_connect = false;
            myApplication.instrument_isconnect = false;
            if (myApplication.server != null
                    && myApplication.server.isRun()) {
                new Thread() {
                    @Override
                    public void run() {
                        myApplication.server.closeSocktServer();
                    }
                }.start();
            }
        } else if (Conn_type == 2) {
            // Conn_type 2 clears the same flags without a server to stop and sets
            // MainActivity.position to -1.
            myApplication.is_connect = false;
            myApplication.instrument_isconnect = false;
            // 退出
            MainActivity.position = -1;
        }
        // Reset so the disconnect runs once for each time Conn_type is set, not on every later
        // resume.
        Conn_type = 0;

        if (!finishRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lanbera.finish");
            registerReceiver(finishBroadcast, intentFilter);
            finishRegistered = true;
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the one registration made in onResume, which finishRegistered limits to once
        // per instance.
        unregisterReceiver(finishBroadcast);
    }

    private BroadcastReceiver finishBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to false when missing, so only broadcasts that carry finish=true
            // close the screen.
            boolean finish = intent.getBooleanExtra("finish", false);
            if (finish) {
                finish();

            }
        }
    };

}
