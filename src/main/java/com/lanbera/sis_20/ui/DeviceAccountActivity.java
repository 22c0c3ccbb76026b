/*
 * Shows the device and account menu and routes each row to its screen or to logging out. initData
 * builds the menu before initView hands it to SettingAdapter, so their order in onCreate matters.
 * Logging out clears and saves the login flag, sets the demo-exit flag and broadcasts the finish
 * action. The receiver for that action is registered on the first resume and removed in onDestroy.
 */
package com.lanbera.sis_20.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.SettingAdapter;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.SetMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Device and account menu. It closes itself on a "com.lanbera.finish" broadcast whose "finish"
 * extra is true.
 */
public class DeviceAccountActivity extends Activity {

    private ListView listView;
    private SettingAdapter adapter;
    List<SetMenu> listMenu;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_account);
        initData();
        initView();
    }

    /**
     *  所有的初始化在此处
     */
    private void initView() {
        ((ImageView) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.lv_device);
        adapter = new SettingAdapter(this, listMenu, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are list rows 0 to 3, which match names index 1 to 4 because initData
                // drops index 0; row 0 is therefore share_para.
                switch (position) {
                    //分享参数设置
                    case 0:
                        Intent shareIntent = new Intent(DeviceAccountActivity.this, SharedParaSetActivity.class);
                        startActivity(shareIntent);
                        break;
                    //绑定设备
                    case 1:
                        Intent intent = new Intent();
                        intent.setClass(DeviceAccountActivity.this, BindActivity.class);
                        startActivity(intent);
                        break;
                    //管理绑定设备
                    case 2:
                        Intent intent2 = new Intent();
                        intent2.setClass(DeviceAccountActivity.this, ManagerDeviceActivity.class);
                        startActivity(intent2);
                        break;
                    //退出登录
                    case 3:
                        exitLogin();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     *  初始化数据
     */
    private void initData() {
        // 标题
        String[] names = new String[]{getString(R.string.device_disconnect),getString(R.string.share_para), getString(R.string.bind_device),getString(R.string.manage_device),getString(R.string.exit_login)};
        
        // 说明
        String[] explain = new String[]{getString(R.string.disconnect),getString(R.string.share_para), getString(R.string.bind_device),getString(R.string.manage_device_bind),getString(R.string.exit_login)};

        // names and explain are read at the same index, so both arrays must keep the same length
        // and order.
        listMenu = new ArrayList<>();
        // 第一项不显示
        for (int i = 1; i < names.length; i++) {
            SetMenu setMenu = new SetMenu();
            setMenu.setName(names[i]);
            setMenu.setExplain(explain[i]);
            setMenu.setPosition(i);
            listMenu.add(setMenu);
        }

    }

    private void exitLogin() {
        // Builds a confirmation dialog from the subview layout; only the OK button changes any
        // state.
        final Dialog dialog = new Dialog(this, R.style.Holo_Light_Panel);
        LinearLayout layout = (LinearLayout) getLayoutInflater()
                .inflate(R.layout.subview, null);
        final TextView tvSubMsg = (TextView) layout.findViewById(R.id.tv_content);
        final Button btnSubOk = (Button) layout.findViewById(R.id.btn_ok);
        final Button btnSubCancel = (Button) layout.findViewById(R.id.btn_cancel);
        tvSubMsg.setText(getResources().getString(R.string.exit_login_warn));
        btnSubOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The login flag is cleared in memory and saved, so it stays cleared after a
                // restart.
                MyApplication.userLogin = false;
                MyApplication.saveBoolean(MyApplication.USER_LOGIN, MyApplication.userLogin, DeviceAccountActivity.this);
                dialog.dismiss();

                //finish mainActivity 页面
                Intent intentExit = new Intent();
                intentExit.putExtra("finish",true);
                intentExit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentExit.setAction("com.lanbera.finish");
                sendBroadcast(intentExit);
                // This activity also receives the broadcast through its own receiver, but it
                // finishes itself directly as well.
                MyApplication.bDemoModeExit = true;
                finish();
            }
        });
        btnSubCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogShow(dialog, layout);
    }

    /**
     * The dialog can be closed by back or by a touch outside, which leaves the login state
     * unchanged.
     */
    private void dialogShow(Dialog dialog, View layout) {
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.setCancelable(true);
    }

    /**
     * Set once the receiver is registered so later onResume calls do not register it again;
     * onDestroy unregisters only when it is true.
     */
    private boolean finishRegistered = false;// 关闭广播是否已注册

    @Override
    protected void onResume() {
        super.onResume();

        if (!finishRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lanbera.finish");
            registerReceiver(finishBroadcast, filter);
            finishRegistered = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (finishRegistered) {
            unregisterReceiver(finishBroadcast);
        }
    }

    /**
     * 注册BroadcastReceiver 来获取页面回调
     */
    private BroadcastReceiver finishBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to false, so a broadcast of this action without finish set to
            // true leaves the screen open.
            if (intent.getBooleanExtra("finish",false)){
                DeviceAccountActivity.this.finish();
            }
        }
    };
}
