/*
 * Lists the serials held in MyApplication.sn and lets the user unbind the device. The cancel-bind
 * button opens a confirm dialog. Confirming calls FunctionAchieve.applayCancel. On success it
 * clears isBound, the sn list and the stored DEVICE_SN, then refreshes the list. On fail or except
 * it shows an unbind-failed toast.
 */
package com.lanbera.sis_20.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbera.http.function.FunctionAchieve;
import com.lanbera.interfaces.CloudResult;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.ListViewAdapter;
import com.lanbera.sis_20.application.MyApplication;

public class ManagerDeviceActivity extends Activity {

    /**
     * Kept as a field so the success callback can refresh the list.
     */
    ListViewAdapter listViewAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manager_device);

        initData();
        initView();
    }

    private void initData() {
    }

    private void initView() {
        ImageView back = (ImageView) findViewById(R.id.back);
        Button cancelBind = (Button) findViewById(R.id.btn_cancel_bind);
        // The adapter is built on MyApplication.sn itself, so clearing that list and notifying the
        // adapter empties the view.
        listViewAdapter = new ListViewAdapter(this, MyApplication.sn,false);
        ListView lv_device = (ListView) findViewById(R.id.lv_device);
        lv_device.setAdapter(listViewAdapter);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cancelBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageDevice();
            }
        });

    }

    private void manageDevice() {

        // The dialog's content comes from the subview layout, with a confirm question and
        // ok/cancel buttons.
        final Dialog dialog = new Dialog(ManagerDeviceActivity.this, R.style.Holo_Light_Panel);
        LinearLayout inflate = (LinearLayout) getLayoutInflater().inflate(R.layout.subview, null);
        TextView tv_content = (TextView) inflate.findViewById(R.id.tv_content);
        Button btn_ok = (Button) inflate.findViewById(R.id.btn_ok);
        Button btn_cancel = (Button) inflate.findViewById(R.id.btn_cancel);
        tv_content.setText("确定删除已绑定的设备?");
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // UI work in these callbacks is posted through runOnUiThread, so it runs on the
                // main thread whichever thread delivers the result.
                FunctionAchieve.applayCancel(new CloudResult() {
                    @Override
                    public void success(String msg) {
                        //解绑成功.重置
                        MyApplication.isBound = false;
                        // The unbound flag is persisted before any UI update is queued.
                        MyApplication.saveBoolean(MyApplication.IS_BOUND, MyApplication.isBound, ManagerDeviceActivity.this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ManagerDeviceActivity.this, "解绑成功.", Toast.LENGTH_SHORT).show();
                                MyApplication.sn.clear();
                                // Stores an empty serial and clears the in-memory list, so both
                                // agree that no device is bound.
                                MyApplication.saveString(MyApplication.DEVICE_SN, "", ManagerDeviceActivity.this);
                                listViewAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void fail() {
                        //解绑失败
                        System.out.println("解绑失败.");
                        // fail and except both end in the same failure toast and differ only in
                        // the console line.
                        showUnbindFailed();
                    }

                    @Override
                    public void except() {
                        System.out.println("解绑except.");
                        showUnbindFailed();
                    }
                });
                // Closes the confirm dialog as soon as the request is issued, without waiting for
                // the result.
                dialog.dismiss();

            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogShow(dialog, inflate);

    }

    /**
     * Posts the failure toast to the UI thread, since it is called from network callbacks.
     */
    private void showUnbindFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ManagerDeviceActivity.this, "解绑失败.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets the view and shows the dialog, which can be dismissed by an outside touch or by back.
     * setCancelable still takes effect after show.
     */
    private void dialogShow(Dialog dialog, View view) {
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.setCancelable(true);
    }
}
