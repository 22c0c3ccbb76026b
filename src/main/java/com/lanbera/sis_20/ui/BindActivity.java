/*
 * Lets the user bind a device by entering a 16-character serial number, and offers a demo entry
 * into MainActivity. Before that it asks for storage, phone-state and coarse-location permissions
 * one at a time. Binding goes through FunctionAchieve.bind. A reply with status 0 updates the
 * shared MyApplication fields and saves them. It then opens one of two login screens depending on
 * the user's state and broadcasts the finish action. Back asks before killing the process, a
 * rightward swipe closes the screen, and onResume restarts the app when MyApplication.app_name no
 * longer matches the app_name resource.
 */
package com.lanbera.sis_20.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbera.http.bean.UpdateResult;
import com.lanbera.http.function.FunctionAchieve;
import com.lanbera.interfaces.CloudResult;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.tool.Constants;
import com.lanbera.util.GsonUtil;
import com.lanbera.util.Tool;

/**
 * Screen for binding a device serial number. On success it saves the bound state, serial list and
 * user name, opens a login screen, and broadcasts "com.lanbera.finish" so other screens close.
 */
public class BindActivity extends Activity implements View.OnClickListener {
    private EditText edtSn;
    private Button btnBind;
    private MyApplication myApplication;
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult uses them to tell
     * which step of the permission chain has answered.
     */
    private static final int STORAGE = 1;//存储权限
    private static final int PHONE_STATE = 2;//电话权限
    private static final int LOCATION = 3;//位置权限
    private Button btn_demo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind);
		
		myApplication=(MyApplication) getApplication();
        
        init();  //初始化
        // Storage, phone state and coarse location are checked in turn. The first missing one is
        // requested here and the rest follow in onRequestPermissionsResult.
        if (checkUserPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE)
                && checkUserPermission(Manifest.permission.READ_PHONE_STATE, PHONE_STATE)
                && checkUserPermission(Manifest.permission.ACCESS_COARSE_LOCATION, LOCATION)) {
            // Reached only when all three permissions are already held, which is always true below
            // API 23 because checkUserPermission returns true there without asking.
            Constants.setSerialPhone(this);
        }
    }

    /**
     * 初始化
     */
    private void init() {
        btnBind = (Button) findViewById(R.id.btn_bind);
        btn_demo = (Button) findViewById(R.id.btn_demo);
        edtSn = (EditText) findViewById(R.id.edt_sn);
        btnBind.setOnClickListener(this);
        btn_demo.setOnClickListener(this);

        TextView tvPicture = (TextView) findViewById(R.id.tv_picture);
        // A long press copies the serial number from Constants to the clipboard; returning false
        // reports the long press as not consumed.
        tvPicture.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //获取剪贴板管理器：
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // 复制序列号到剪贴板
                cm.setText(Constants.getSerialNumber());
                System.out.println("获取序列号 = " + Constants.getSerialNumber());
                return false;
            }
        });

		// Runs on every creation whether or not any permission is held, and before the permission
		// checks in onCreate.
		Constants.setSerialPhone(this);

    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btn_bind:
                // Only a serial of exactly 16 characters is sent; a 15-character entry or an empty
                // field shows bind_false and makes no request.
                if (TextUtils.isEmpty(edtSn.getText().toString()) || edtSn.getText().toString().length() != 16) {
                    Toast.makeText(BindActivity.this, R.string.bind_false, Toast.LENGTH_SHORT).show();
                } else {
					FunctionAchieve.bind(edtSn.getText().toString(), new CloudResult() {
						@Override
						public void success(String jsonResult) {
							// The reply is parsed into UpdateResult; status 0 means success, and
							// any other status shows the error text from the reply.
							UpdateResult updateResult = GsonUtil.fromJson(jsonResult, UpdateResult.class);
							System.out.println("result = "+jsonResult);
							//绑定成功
							if (updateResult.getStatus() == 0) {
								Tool.showToast(getString(R.string.bind_success), BindActivity.this);
								//保存当前用户名
								MyApplication.userName = updateResult.user.getUserName();
								// These in-memory values are persisted just below, with the whole
								// serial list written as one JSON string under DEVICE_SN.
								MyApplication.isBound = true;
								// 增加序列号
								if (!MyApplication.sn.contains(edtSn.getText().toString()))
								{
									// The contains check keeps the serial list free of duplicates,
									// so binding the same serial twice leaves one entry.
									MyApplication.sn.add(edtSn.getText().toString());
								}
								MyApplication.saveBoolean(MyApplication.IS_BOUND,MyApplication.isBound, BindActivity.this);
								MyApplication.saveString(MyApplication.DEVICE_SN, GsonUtil.toJson(MyApplication.sn), BindActivity.this);
								MyApplication.saveString(MyApplication.USER_NAME, MyApplication.userName, BindActivity.this);
								// userstate 0 leads to LoginActivity; any other value leads to
								// InitLoginActivity.
								if(updateResult.user.userstate == 0)
								{
									Intent intent = new Intent();
									intent.setClass(BindActivity.this, LoginActivity.class);
									startActivity(intent);
									
								}
								else
								{
									Intent intent = new Intent();
									intent.setClass(BindActivity.this, InitLoginActivity.class);
									startActivity(intent);									
								}
								
                                //finish mainActivity 页面
                                Intent intentExit = new Intent();
                                // Receivers such as DeviceAccountActivity close only when this
                                // extra is true, so it must be set for the broadcast to have any
                                // effect.
                                intentExit.putExtra("finish",true);
                                intentExit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intentExit.setAction("com.lanbera.finish");
                                sendBroadcast(intentExit);
								// BindActivity registers no receiver for this action, so it closes
								// itself here.
								finish();
							} else {
								Tool.showToast(updateResult.getError(), BindActivity.this);
							}

						}

						@Override
						public void fail() {
							// fail and except only show a toast; the bound state and the saved
							// values stay as they were.
							Tool.showToast(getString(R.string.bind_faile), BindActivity.this);

						}

						@Override
						public void except() {
							Tool.showToast(getString(R.string.unknow_err), BindActivity.this);

						}
					});


                }
                break;
            case R.id.btn_demo:
                intent = new Intent();
                // Opens MainActivity with the demo extra set to true; no binding is made and this
                // screen is not finished.
                intent.putExtra("demo",true);
                intent.setClass(BindActivity.this,MainActivity.class);
                startActivity(intent);
                break;

        }

    }
	
	/** 重写 onTouchEvent 实现手指滑动效果 */
	/** 按下屏幕位置 */
	float downPosition ;
	/**
	 * A move whose x is more than 200 pixels to the right of the x recorded at ACTION_DOWN
	 * finishes the screen. Down at 100 and a move to 320 gives 220 and closes it; leftward moves
	 * never do.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downPosition = event.getX();
		}
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if(event.getX() - downPosition > 200)
			{
				finish();
			}
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        System.out.println("onKeyDown = " + keyCode);
        // Back is consumed by returning true, so only the dialog's OK ends the app; cancel leaves
        // everything as it is.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(BindActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage(getResources().getString(R.string.exit_app_warn)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 结束进程
                    android.os.Process.killProcess(android.os.Process.myPid());
                    finish();
                }
            }).setNegativeButton(getResources().getString(R.string.cancel), null).create().show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
     * 动态申请权限（6.0 以上）
     *
     * @param name 权限名称
     * @param permission 请求码
     * @return 已获得权限时为 true
     */
    private boolean checkUserPermission(String name, int permission) {
        // Below API 23 granted stays true and nothing is requested. Otherwise a missing permission
        // starts an asynchronous request and returns false, which stops the && chain in the caller
        // so only one request is open at a time.
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0（23）以上开始动态申请权限
                if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(name)) { //没有获取权限
                    ActivityCompat.requestPermissions(this, new String[]{name}, permission);
                    granted = false;
                }
        }
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each answer continues the chain with the next permission. The storage branch goes on
        // only when the grant result is 0, PERMISSION_GRANTED; the phone-state and location
        // branches go on whatever the result.
        if (requestCode==STORAGE)
        {

            if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == 0) {
                if (checkUserPermission(Manifest.permission.READ_PHONE_STATE,PHONE_STATE)
                        && checkUserPermission(Manifest.permission.ACCESS_COARSE_LOCATION,LOCATION)) {
                    Constants.setSerialPhone(this);
                }
            }
        }else if(requestCode==PHONE_STATE ){

            if (checkUserPermission(Manifest.permission.ACCESS_COARSE_LOCATION,LOCATION)) {
                Constants.setSerialPhone(this);
            }
        }else if (requestCode==LOCATION){

            Constants.setSerialPhone(this);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty app_name skips the check. When it differs from the current app_name resource,
        // the launch activity is started with CLEAR_TOP and the process is killed, so the app
        // starts over.
        if (!MyApplication.app_name.equals("") && !getResources().getString(R.string.app_name).equals(MyApplication.app_name))
        {
            Intent mStartActivity = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }


}
