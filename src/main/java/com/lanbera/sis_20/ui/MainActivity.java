/*
 * Drives the main measurement screen of a handheld meter app: it builds the tab strip and fragment
 * pager, sizes the control buttons, and runs single or continuous measurements on an instrument
 * reached through a local SocketServer, Bluetooth LE scanning and Wi-Fi server threads. The
 * Handler `handler` is the hub. Background threads (the socket reconnect loop, TestDataNewVer, the
 * progress pollers and the demo loaders) post numeric message codes to it, and it updates labels,
 * progress, the battery icon and the device lists on the main thread. Each measurement step sends
 * a JSON command line and then polls a status field in MessgDeal every 50 ms until it changes, the
 * user stops or a timeout passes. Much of the state is static and shared with MyApplication, so
 * onCreate must set instance, myApplication and the views before the worker threads can post
 * anything that touches them.
 */
package com.lanbera.sis_20.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanbera.common.CommonHandler;
import cn.lanbera.common.ConfigClass;
import cn.lanbera.common.JsonBean;
import cn.lanbera.core.LibCalcColor_Android;
import cn.lanbera.core.SPICMeterCalc;
import cn.lanbera.lowerServer.BT_CommunicationThread;
import cn.lanbera.lowerServer.BT_ConnectThread;
import cn.lanbera.lowerServer.WIFI_LowerServer;
import cn.lanbera.lowerServer.WIFI_LowerServerThread;
import cn.lanbera.upperServer.upperHandler;
import cn.lanbera.upperServer.upperServer;

import com.ble.ble.BleService;
import com.ble.ble_sdk_demo.LeProxy;
import com.lanbera.MessgDeal;
import com.lanbera.frame.file.ManageFile;
import com.lanbera.frame.log.HLog;
import com.lanbera.frame.socket.SocketServer;
import com.lanbera.frame.tool.ManageDate;
import com.lanbera.frame.tool.TANetWorkUtil;
import com.lanbera.http.bean.UpdateResult;
import com.lanbera.http.function.FunctionAchieve;
import com.lanbera.interfaces.CloudResult;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.NewsFragmentPagerAdapter;
import com.lanbera.sis_20.app.APP;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.DarwMode;
import com.lanbera.sis_20.bean.Data;
import com.lanbera.sis_20.bean.DataForCloud;
import com.lanbera.sis_20.bean.Ellipse;
import com.lanbera.sis_20.bean.HandlerList;
import com.lanbera.sis_20.bean.HistoryData;
import com.lanbera.sis_20.bean.HistorySpectrum;
import com.lanbera.sis_20.bean.NewsClassify;
import com.lanbera.sis_20.bean.OneData;
import com.lanbera.sis_20.bean.Order;
import com.lanbera.sis_20.bean.Polygon;
import com.lanbera.sis_20.dialog.InputDialog;
import com.lanbera.sis_20.dialog.InstrumentDialog;
import com.lanbera.sis_20.dialog.ProgressDialog;
import com.lanbera.sis_20.dialog.SelectDialog;
import com.lanbera.sis_20.draw.DragView;
import com.lanbera.sis_20.tool.BaseTools;
import com.lanbera.sis_20.tool.Constants;
import com.lanbera.sis_20.tool.DealAllData;
import com.lanbera.sis_20.view.ColumnHorizontalScrollView;
import com.lanbera.sis_20.view.NoScrollViewPager;
import com.lanbera.util.GsonUtil;
import com.lanbera.util.Tool;
import com.google.gson.Gson;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;

/**
 * Implements View.OnClickListener so one onClick switch serves every button by view id, and
 * LeProxy.OnScanListener so Bluetooth LE scan results flow into mNewBtDevicesArrayAdapter through
 * onLeScan and onScanStart.
 */
@SuppressLint({ "HandlerLeak", "ShowToast" })
public class MainActivity extends FragmentActivity implements View.OnClickListener, LeProxy.OnScanListener {

    // Index of the page shown in mViewPager; written by a tab click, by onPageSelected and by
    // CMD_INVALIDATE_IMAGE, so all three paths keep it in step with the pager.
    public static int position_ViewPager;
    // Static, so the handler, the tab click listeners and pageListener all reach the same pager;
    // it is assigned in initChangeView and is null until then.
    public static NoScrollViewPager mViewPager;
    // 分类项
    private ArrayList<NewsClassify> newsClassify = new ArrayList<NewsClassify>();
    // 当前列表选项
    private int columnSelectIndex = 0;
    // 屏幕宽度
    private int mScreenWidth = 0;
    // 左阴影部分
    public ImageView shade_left;
    // 右阴影部分
    public ImageView shade_right;
    // 自定义HorizontalScrollView
    private ColumnHorizontalScrollView mColumnHorizontalScrollView;
    private LinearLayout mRadioGroup_content;
    private LinearLayout ll_more_columns;
    private RelativeLayout rl_column;
    private ImageView button_more_columns;
    private String TAG = "MainActivity";
    private int mItemWidth = 0;
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private ImageView v_start, run_start, set, history_data, share, stop, save;
    private ImageView coonect_image, electricity_image;
    private TextView connect_state;
    private LinearLayout equipment_connect, spic_main;
    private TextView test_text;
    private TextView test_n;
    // Suffix counter for tabs added by the more-columns button. It starts at 1, so the first added
    // tab gets id 7 + 1 = 8 and a title ending in 1; each click then increments it.
    private int count = 1;
    private static final int BT_SEARCH = 9;
    // The CHANGE_* codes are posted only through the static update*_MSG helpers, which lets worker
    // threads change views indirectly while the handler does the real view work on the main
    // thread.
    public static final int CHANGE_BTN_STATE = 998;
    public static final int CHANGE_PROGRESS_STATE = 997;
    public static final int CHANGE_TEXT_ID = 996;
    public static final int CHANGE_TEXT_STRING = 995;
    public static final int CHANGE_TOAST_ID = 994;
    public static final int CHANGE_COUNT_TIME = 993;

    // testModeNewVer holds one of these two values; TestDataNewVer stops after one cycle in single
    // mode and keeps cycling in continuous mode until stopped.
    public static final int TEST_MODE_SINGLE = 0;// 单次测量模式
    public static final int TEST_MODE_CON = 1;  // 连续测量模式
    // Opens a fresh ProgressDialog of type 11 and cancels any dialog already showing first, so
    // only one connection progress dialog is on screen at a time.
    public static final int MSG_PROGRESS_SHOW = 28;
    private static final int REMOVEBTDEVICE = 21;
    // Request code passed to requestPermissions in checkUserPermission; onRequestPermissionsResult
    // matches it before it shares the stored report url.
    private static final int CODE_FOR_WRITE_PERMISSION = 1;//读写权限请求码
    private static final int LOWER_MSG = 16;//用于接收低端的消息
    private static final int UPPER_MSG = 17;//用于接收上端的消息
    private static final int MSG_BT_CONNECTED = 18;//已连接蓝牙SN号
    private static final int MSG_NEW_BT_DEVICE = 20;//搜索到新的蓝牙设备
    private static final int MSG_NEW_WIFI_DEVICE = 22;//搜索到WIFI设备
    private static final int MSG_REMOVE_WIFI_DEVICE = 24;//移除WIFI设备
    private static final int MSG_NEW_CLIENT = 23;//收到新的客户端

    private static final int MSG_REMOVE_CLIENT = 25;//收到断开客户端命令
    public static final int MSG_READ_CAL = 2000;
    public static final int CMD_UPDATE_DEMO_DATA = 2001;
    public static final int CMD_INVALIDATE_IMAGE = 2002;
    // removePos and removeList are static because save is static; save's name search writes them,
    // and the overwrite confirmation reads them later, when OK is tapped.
    private static int removePos;
    private static List<HistoryData> removeList;
    // Request code for the gallery picker started by handler codes 3003 and 3103. onActivityResult
    // matches it, together with result code -1 and non-null data, before it reads the chosen image
    // path.
    private static int RESULT_LOAD_IMAGE = 1;
    // Line prefixes sought in calibration assets by init_system_data; the text after each prefix
    // is parsed with Float.parseFloat, so a line "Zero2:1.5" yields 1.5.
    private static final String TAG_K = "K:";
    private static final String TAG_K12 = "K12:";
    private static final String TAG_K23 = "K23:";
    private static final String TAG_K34 = "K34:";
    private static final String TAG_ZERO1 = "Zero1:";
    private static final String TAG_ZERO2 = "Zero2:";
    private static final String TAG_ZERO3 = "Zero3:";
    private static final String TAG_ZERO4 = "Zero4:";
    // Flags of the older start and stop flow; handler cases 1003, 3006, 3007 and 3008 and
    // stop_button_state reset them together, and onClick refuses some actions while start or
    // much_start is set.
    private boolean start = false;
    private boolean much_start = false;
    private boolean cancel_start = false;
    private boolean prepare = false;
    public static volatile boolean is_prepare;
    private boolean start_stop = true;
    static boolean isoverlay;
    // 0x2710 is 10000 in decimal; this code shares its case with 1001, and both redraw the
    // progress dialog with mProgress as a percentage.
    public final static int MSG_UPDATE_PROGRESS = 0x2710;
    private Resources resources;
    // Index into name of the chosen instrument, with -1 meaning none. Every command builder that
    // passes name[position] therefore needs position to be at least 0 and below name.length.
    public static int position = -1;
    private Intent intent;
    private String[] parameters;
    // Serial of the connected instrument. Handler case 1002 looks it up again in a refreshed name
    // list to recover position, and the share upload uses it as the device serial.
    public static String is_conn_name = "";
    // List of instrument serials shown in the selection dialog. It starts with four fixed entries,
    // is replaced by MyApplication.name when connection state changes, and becomes empty when the
    // server link drops (1003).
    public static String[] name = {"SPIC_00000000000", "SPIC_00000000001",
            "SPIC_00000000002", "SPIC_00000000003"};
    public static String[] name_static;
    private DisplayMetrics dm;
    private ProgressBar progress;
    private SelectDialog selectDialog;
    public SocketServer server;
    private InstrumentDialog dialog;
    private String url;
    // PARANULL is a one-element array holding an empty string, used as the parameter list of most
    // replies; PARANULL2 is only sent with the OK reply of BTSetToWorkSN after the long wait in
    // sendUpLowMessage.
    private static final String[] PARANULL = {""};
    private static final String[] PARANULL2 = {"FLASH"};
    // Remote device chosen by BTSetToWork through adapter.getRemoteDevice; BT_ConnectThread is
    // started only when it is non-null.
    public static BluetoothDevice device;//当前仪器

    private ProgressDialog progressDialog;
    public static BT_ConnectThread btConnectThread;
    public static BT_CommunicationThread btCommThread;
    // These adapters are static and created in onCreate, so the handler cases that add to or
    // remove from them must run after onCreate. Bluetooth entries have the form name, newline,
    // address.
    public static ArrayAdapter<String> mNewWifiDevicesArrayAdapter;
    public static ArrayAdapter<String> mNewBtDevicesArrayAdapter;
    public static ArrayAdapter<String> mNewClient;
    // Default Bluetooth adapter taken in onCreate; it is null on hardware without Bluetooth, which
    // BTSetToWork checks before calling getRemoteDevice.
    public static BluetoothAdapter adapter = null;
    private WIFI_LowerServer lowServerThread = null;
    private upperServer upServerThread = null;
    public upperHandler upHandler = null;
    private String ClientStr = "";
    public static float currentMaxAD_Ip;

    // Set as the first step after super.onCreate so getInstance returns this activity to static
    // code such as save's callers, the toast case and init_system_data.
    public static MainActivity instance;

    private MyApplication myApplication;
    private Gson gson = new Gson();
    // Copy of myApplication.Connect taken in Init_Data. 0 selects the Bluetooth list command and
    // any other value the Wi-Fi one; onResume compares it with the current setting to notice a
    // change.
    private int Connect = 0;
    // Command name used when asking the server for the instrument list, either BTOnlineList or
    // ListWifiSN, kept in step with Connect.
    private String instrument_List_order;
    private int testModeNewVer = 0;
    // True while a run is active. updateBtnStateNewVer disables both start buttons while it is
    // set, and onClick ignores start and run_start then; TestDataNewVer clears it when the run
    // ends.
    private boolean bStateTestingNewVer = false;
    // Stop request read by every polling loop (AutoTimeNewVer, SetTestNewVer, MeasDataNewVer,
    // MeasOnlyEDataNewVer, GetDataNewVer, GetSpecDataNewVer) and by TestDataNewVer between steps,
    // so a stop takes effect within one 50 ms poll.
    private boolean bSetMeasStopNewVer = false;
    private boolean is2CallBack = false;
    private boolean is_conn = false;
    private android.app.ProgressDialog initWaitingDialog = null;
    private CommonHandler commonHandler = null;
    // Text stored by MSG_TOAST_FILE_LOST and shown later by MSG_TOAST, so the two codes must
    // arrive in that order for the toast to carry text.
    private String sMsgToastLostFile = "";

    // Built with the no-argument Handler constructor while the activity is constructed, so it
    // binds to the main thread's Looper and every handleMessage below runs on the UI thread.
    public Handler handler = new Handler() {
        @SuppressLint({"HandlerLeak", "NewApi"})
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOWER_MSG:
                    break;
                case UPPER_MSG:
                    // A null payload ends handling at once; a non-null one is accepted but nothing
                    // else is done with it.
                    if (msg.obj == null) {
                        return;
                    }
                    break;
                case MSG_BT_CONNECTED:
                    // Remembered so sendUpLowMessage can tell whether the serial being connected
                    // is the one the Bluetooth link reports.
                    BTConnectedSN = (String) msg.obj;
                    System.out.println("MSG_BTconnected  BTConnectedSN = " + BTConnectedSN);
                    break;
                case MSG_NEW_BT_DEVICE:
                    if (msg.obj == null) {
                        return;
                    }
                    // 已在列表中的设备不重复添加
                    if (mNewBtDevicesArrayAdapter.getCount() > 0) {
                        for (int i = 0; i < mNewBtDevicesArrayAdapter.getCount(); i++) {
                            Log.d("isBTDevOK", "adapter.getCount()=" + mNewBtDevicesArrayAdapter.getCount()
                                    + "this time=" + i);
                            // Whole-string comparison of name, newline and address, so a device
                            // already listed is not added again.
                            if (mNewBtDevicesArrayAdapter.getItem(i).equals(msg.obj.toString())) {
                                Log.d("Message", "is have,return");
                                return;
                            }
                        }
                    }
                    // Refreshes the selection dialog only while it is showing, so its list stays
                    // in step with the adapter.
                    mNewBtDevicesArrayAdapter.add(msg.obj.toString());
                    if (selectDialog != null && selectDialog.isShowing()) {
                        selectDialog.Refurbish();
                    }
                    break;
                case MSG_NEW_WIFI_DEVICE:
                    if (msg.obj == null) {
                        return;
                    }
                    // the Wi-Fi list holds the meters' SNs, once each
                    if (mNewWifiDevicesArrayAdapter.getPosition(msg.obj.toString()) < 0) {
                        mNewWifiDevicesArrayAdapter.add(msg.obj.toString());
                    }
                    break;
                case MSG_REMOVE_WIFI_DEVICE:
                    if (msg.obj != null) {
                        // ArrayAdapter.remove drops the first entry equal to the string, so the
                        // sender must pass the exact serial that was added.
                        mNewWifiDevicesArrayAdapter.remove(msg.obj.toString());
                    }
                    break;
                case REMOVEBTDEVICE: {
                    Log.d("MSG_REMOVE_BT_DEVICE", "MSG_REMOVE_BT_DEVICE");
                    if (msg.obj == null) {
                        return;
                    }
                    // BTNameToAddress returns null when no list entry contains the name, and in
                    // that case nothing is removed below.
                    String btAddress = BTNameToAddress(msg.obj.toString());
                    Log.d("obj", msg.obj.toString() + "\n" + btAddress);
                    try {
                        if (mNewBtDevicesArrayAdapter == null) {
                            return;
                        }
                        if (btAddress != null) {
                            // The adapter removes by equality, so the full entry of name, newline
                            // and address is rebuilt from the name and its looked-up address.
                            mNewBtDevicesArrayAdapter.remove(msg.obj.toString() + "\n"
                                    + BTNameToAddress(msg.obj.toString()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case MSG_REMOVE_CLIENT:
                    if (msg.obj == null) {
                        return;
                    }
                    mNewClient.remove(msg.obj.toString());
                    break;
                case MSG_TOAST_FILE_LOST:
                    // A non-empty payload is stored for MSG_TOAST and starts init_system_data,
                    // which rewrites the default calibration files from the assets and then asks
                    // the instrument to reconnect.
                    if (msg.obj != null && !msg.obj.equals("")) {
                        sMsgToastLostFile = (String) msg.obj;
                        System.out.println("LeP msg.obj = " + sMsgToastLostFile);
                        init_system_data();
                    }
                    break;
                case MSG_TOAST:
                    Toast.makeText(MainActivity.getInstance(), sMsgToastLostFile, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_PROGRESS_SHOW:
                    System.out.println("MSG_PROGRESS_SHOW");
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    // Style Dialog_style and type 11 go to ProgressDialog; outside touches may
                    // cancel it.
                    progressDialog = new ProgressDialog(MainActivity.this, R.style.Dialog_style, 11, true);
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.show();
                    break;
                case CHANGE_COUNT_TIME:
                    // Shows the measurement count from arg1; for example arg1 3 shows N=3.
                    test_n.setText("N=" + msg.arg1);
                    break;
                case CHANGE_TOAST_ID:
                    // arg1 carries a string resource id, as posted by updateToastNewVer_MSG.
                    Toast.makeText(MainActivity.this, resources.getString(msg.arg1), Toast.LENGTH_SHORT).show();
                    break;
                case CHANGE_TEXT_STRING:
                    test_text.setText((String) msg.obj);
                    break;
                case CHANGE_TEXT_ID:
                    test_text.setText(resources.getString(msg.arg1));
                    break;
                case CHANGE_PROGRESS_STATE:
                    // arg1 is the percentage posted by updateProgressState_MSG, 0 at the start of
                    // a step and 100 when it ends.
                    progress.setProgress(msg.arg1);
                    break;
                case CHANGE_BTN_STATE:
                    updateBtnStateNewVer();
                    break;
                // Result of the flash read started from MSG_READ_CAL: arg1 1 means success, 0
                // failure. readFlash_Progress also posts arg1 0 when its wait runs out.
                case 999:
                    // 读取仪器Flash校准文件的结果
                    if (msg.arg1 == 1) {
                        Toast.makeText(MainActivity.this, resources.getString(R.string.flash_r_true), Toast.LENGTH_SHORT).show();
                        new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                .setMessage(resources.getString(R.string.flash_r_true)
                                        + resources.getString(R.string.restart_instrument_warn))
                                .setPositiveButton(resources.getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Records that the flash was read, calls
                                                // save_is_flash_readed, and clears the is_out flags
                                                // of this screen and the two settings screens before
                                                // the restart below.
                                                MyApplication.is_flash_readed = true;
                                                myApplication.save_is_flash_readed();
                                                is_out = false;
                                                first = true;
                                                is_out = false;
                                                SettingActivity.is_out = false;
                                                SystemSettingActivity.is_out = false;
                                                // Relaunches the app's launch activity with
                                                // FLAG_ACTIVITY_CLEAR_TOP and then kills this
                                                // process, so the next screen starts in a fresh
                                                // process.
                                                Intent i = getPackageManager()
                                                        .getLaunchIntentForPackage(getPackageName());
                                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(i);
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                        }).create().show();
                        break;
                    }
                    if (msg.arg1 == 0) {
                        new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                .setMessage(resources.getString(R.string.flash_r_false))
                                .create().show();
                    }
                    break;
                // Redraws the connection state. The connected branch needs a valid position, the
                // connected flag and a non-empty name list; otherwise the disconnected branch
                // resets the view.
                case 1000: {
                    // 仪器连接状态变化
                    System.out.println("LeP 1000 connect position = " + position + "  msg.arg1 = " + msg.arg1
                            + "  myApplication.instrument_isconnect = " + MyApplication.instrument_isconnect);
                    if (position != -1 && MyApplication.instrument_isconnect && name != null && name.length > 0) {
                        connect_state.setText(resources.getString(R.string.equipment_connect));
                        connect_state.setTextColor(Color.WHITE);
                        coonect_image.setVisibility(View.VISIBLE);
                        // arg1 2 with Bluetooth (Connect 0) marks a completed link. That starts
                        // battery polling, asks once for ReadConfig?, and closes the progress
                        // dialog.
                        if (msg.arg1 == 2 && MyApplication.Connect == 0) {
                            is_read = false;
                            // 连接期间定时查询电量
                            new Thread() {
                                @Override
                                public void run() {
                                    // Sends Charge? every 5 seconds while both connection flags
                                    // hold, skipping the send while is_read is set during a flash
                                    // read. When either flag drops, the loop ends and posts 1000
                                    // again so the view shows the new state.
                                    while (MyApplication.instrument_isconnect && MyApplication.is_connect) {
                                        try {
                                            if (!is_read) {
                                                server.sendMsgLine(BaseTools.sendMessg("Charge?", "OK",
                                                        new String[]{MyApplication.S_Connect, name[position]}));
                                            }
                                            sleep(5000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        } catch (ArrayIndexOutOfBoundsException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    handler.sendEmptyMessage(1000);
                                }
                            }.start();
                            server.sendMsgLine(BaseTools.sendMessg("ReadConfig?", "OK",
                                    new String[]{MyApplication.S_Connect, name[position]}));
                            if (progressDialog != null) {
                                progressDialog.cancel();
                            }
                        } else if (MyApplication.Connect == 0 && msg.arg1 == 1 && progressDialog != null) {
                            progressDialog.cancel();
                        }
                        // Remembered so case 1002 can find the same instrument again after the
                        // list is refreshed.
                        is_conn_name = name[position];
                        break;
                    }
                    // The disconnected view: it restores the list from MyApplication.name, shows
                    // the demo or no-device label, hides the battery icon and resets the buttons
                    // through stop_button_state.
                    if (!MyApplication.instrument_isconnect) {
                        name = MyApplication.name;
                        if (MyApplication.bDemoMode) {
                            connect_state.setText(resources.getString(R.string.demo_mode));
                            coonect_image.setVisibility(View.GONE);
                        } else {
                            connect_state.setText(resources.getString(R.string.equipment_connect_null));
                            coonect_image.setVisibility(View.VISIBLE);
                        }
                        connect_state.setTextColor(resources.getColor(R.color.c_fff282));
                        electricity_image.setVisibility(View.GONE);
                        stop_button_state();
                    }
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    break;
                }
                case 1001:
                // 1001 comes from readFlash_Progress and MSG_UPDATE_PROGRESS from the
                // BTSetToWorkSN wait in sendUpLowMessage; both show mProgress followed by a
                // percent sign, with type 1000.
                case MSG_UPDATE_PROGRESS:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setProgress(mProgress + "%", 1000);
                    }
                    break;
                // The online instrument list has changed. If the server link is down, the view is
                // reset and is_connect is set true again; otherwise the connected serial is looked
                // up again below.
                case 1002: {
                    // 在线仪器列表更新
                    System.out.println("is_conn_name = " + is_conn_name + " " + Arrays.toString(name));
                    if (!MyApplication.is_connect) {
                        electricity_image.setVisibility(View.GONE);
                        name = MyApplication.name;
                        if (MyApplication.bDemoMode) {
                            connect_state.setText(resources.getString(R.string.demo_mode));
                            coonect_image.setVisibility(View.GONE);
                        } else {
                            connect_state.setText(resources.getString(R.string.equipment_connect_null));
                            coonect_image.setVisibility(View.VISIBLE);
                        }
                        connect_state.setTextColor(resources.getColor(R.color.c_fff282));
                        MyApplication.is_connect = true;
                        break;
                    }
                    // Finds the connected serial in the new list and moves position to its index.
                    // For example, with name A and B and is_conn_name B, position becomes 1. If
                    // the serial is missing, the instrument is marked disconnected and the view is
                    // reset.
                    if (MyApplication.instrument_isconnect) {
                        boolean isOnline = false;
                        for (int i = 0; i < name.length; i++) {
                            if (name[i].equals(is_conn_name)) {
                                position = i;
                                isOnline = true;
                                break;
                            }
                        }
                        HLog.s("仪器是否还在线is_conn", "" + isOnline);
                        if (!isOnline) {
                            MyApplication.instrument_isconnect = false;
                            name = MyApplication.name;
                            if (MyApplication.bDemoMode) {
                                connect_state.setText(resources.getString(R.string.demo_mode));
                                coonect_image.setVisibility(View.GONE);
                            } else {
                                connect_state.setText(resources.getString(R.string.equipment_connect_null));
                                coonect_image.setVisibility(View.VISIBLE);
                            }
                            connect_state.setTextColor(resources.getColor(R.color.c_fff282));
                            electricity_image.setVisibility(View.GONE);
                        }
                    }
                    if (selectDialog != null && selectDialog.isShowing()) {
                        selectDialog.Refurbish();
                    }
                    break;
                }
                // Posted by the socket reconnect loop when the server stops running: it clears the
                // list, both connection flags and position, and resets the old-flow controls if a
                // measurement was marked active.
                case 1003:
                    // 服务器连接断开
                    System.out.println("1003  server connect null");
                    name = new String[0];
                    if (MyApplication.bDemoMode) {
                        connect_state.setText(resources.getString(R.string.demo_mode));
                        coonect_image.setVisibility(View.GONE);
                    } else {
                        connect_state.setText(resources.getString(R.string.equipment_connect_null));
                        coonect_image.setVisibility(View.GONE);
                    }
                    connect_state.setTextColor(resources.getColor(R.color.c_fff282));
                    electricity_image.setVisibility(View.GONE);
                    MyApplication.is_connect = false;
                    MyApplication.instrument_isconnect = false;
                    position = -1;
                    if (start || much_start) {
                        v_start.setEnabled(true);
                        v_start.setSelected(false);
                        run_start.setEnabled(true);
                        run_start.setSelected(false);
                        stop.setEnabled(false);
                        start = false;
                        much_start = false;
                        one_start = false;
                        prepare = false;
                        test_text.setText(resources.getString(R.string.measure_stop));
                        int_progress = 0;
                        progress.setProgress(int_progress);
                    }
                    break;
                // Skipped while a progress dialog is showing. Otherwise the user confirms, and a
                // type 8 progress dialog, a flash read thread and a progress thread start.
                case MSG_READ_CAL:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        break;
                    }
                    new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle(getResources().getString(R.string.notice))
                            .setMessage(getResources().getString(R.string.cal_file_warn))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog = new ProgressDialog(MainActivity.this, R.style.Dialog_style, 8, true);
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    try {
                                        progressDialog.show();
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                    // Set before either thread starts, because readFlash_Progress
                                    // checks it on entry and the battery poller skips Charge?
                                    // while it is true.
                                    is_read = true;
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs the blocking flash read off the main thread and
                                            // reports the result as code 999, with arg1 1 on
                                            // success and 0 on failure.
                                            boolean isReadOk = BT_CommunicationThread.readAllLzssFileFromFlash();
                                            Message resultMsg = new Message();
                                            resultMsg.what = 999;
                                            resultMsg.arg1 = isReadOk ? 1 : 0;
                                            handler.sendMessage(resultMsg);
                                        }
                                    }).start();
                                    new readFlash_Progress().start();
                                }
                            }).setNegativeButton(R.string.cancel, null).create().show();
                    break;
                // Posted by the demo threads after they load a file pair. The label uses
                // sDemoFileName for indexes 0 to 2 and localized strings for 3 and 4, then the
                // index moves on.
                case CMD_UPDATE_DEMO_DATA:
                    MyApplication.startTest = true;
                    MyApplication.refurbish_UI();
                    if (iDemoModeIndex == 3) {
                        connect_state.setText(resources.getString(R.string.demo_mode) + "("
                                + getResources().getString(R.string.halogen) + ")");
                    } else if (iDemoModeIndex == 4) {
                        connect_state.setText(resources.getString(R.string.demo_mode) + "("
                                + getResources().getString(R.string.fl) + ")");
                    } else {
                        connect_state.setText(resources.getString(R.string.demo_mode) + "("
                                + sDemoFileName[iDemoModeIndex] + ")");
                    }
                    // Cycles through the five demo pairs; for example, index 4 becomes (4 + 1) % 5
                    // = 0.
                    iDemoModeIndex = (iDemoModeIndex + 1) % 5;
                    updateMeasCountNewVer_MSG(handler, MyApplication.iNum);
                    // In single demo mode the run is already over (bStateTestingNewVer was
                    // cleared), so the buttons are redrawn; in continuous mode they stay as they
                    // are until stop.
                    if (!is_run_start) {
                        updateBtnStateNewVer_MSG(handler);
                    }
                    break;
                // Jumps the pager and tab strip to page 2 and stops any drag in DragView.
                case CMD_INVALIDATE_IMAGE:
                    MyApplication.key = 2;
                    position_ViewPager = 2;
                    mViewPager.setCurrentItem(2);
                    selectTab(2);
                    DragView.stopDrag();
                    break;
                // These codes, posted by thread_auto and thread_fastness when a connection is
                // lost, need no handling here.
                case 3005:
                case 3010:
                case 3011:
                    break;
                case 3006:
                    // bundle is a shared field that each reply case overwrites; the state key OK
                    // means the instrument accepted the request.
                    bundle = msg.getData();
                    if (bundle.getString("state").equals("OK")) {
                        // The OK branch starts the measurement through Start_Test; any other state
                        // resets the old-flow flags, buttons, label and progress.
                        if (!Start_Test(true)) {
                            Toast.makeText(MainActivity.this, resources.getString(R.string.measure_false), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    start = false;
                    one_start = false;
                    much_start = false;
                    cancel_start = false;
                    v_start.setEnabled(true);
                    v_start.setSelected(false);
                    run_start.setEnabled(true);
                    run_start.setSelected(false);
                    is_auto = false;
                    stop.setEnabled(false);
                    test_text.setText(resources.getString(R.string.measure_false));
                    Toast.makeText(MainActivity.this, resources.getString(R.string.measure_false), Toast.LENGTH_SHORT).show();
                    int_progress = 0;
                    progress.setProgress(int_progress);
                    break;
                // Auto integration reply: OK sends SetTest with the found integration time, H_L
                // and average count, then starts MeasProgress polling.
                case 3007:
                    bundle = msg.getData();
                    is_auto = false;
                    if (bundle.getString("state").equals("OK")) {
                        if (MyApplication.is_agile_low) {
                            H_L = "Low";
                        } else {
                            H_L = "High";
                        }
                        server.sendMsgLine(BaseTools.sendMessg("SetTest", "OK",
                                new String[]{MyApplication.S_Connect, name[position], MyApplication.DC, H_L,
                                        "" + MyApplication.auto_integral_time, "" + MyApplication.average_number}));
                        MessgDeal.is_test_ok = true;
                        test_text.setText(MyApplication.auto_integral_time + "ms "
                                + resources.getString(R.string.auto_measure));
                        // Set before thread_fastness starts, because its loop runs only while
                        // one_start is true.
                        one_start = true;
                        new thread_fastness().start();
                        break;
                    }
                    start = false;
                    one_start = false;
                    much_start = false;
                    cancel_start = false;
                    v_start.setEnabled(true);
                    v_start.setSelected(false);
                    run_start.setEnabled(true);
                    run_start.setSelected(false);
                    is_auto = false;
                    stop.setEnabled(false);
                    test_text.setText(resources.getString(R.string.measure_false));
                    Toast.makeText(MainActivity.this, resources.getString(R.string.measure_false), Toast.LENGTH_SHORT).show();
                    int_progress = 0;
                    progress.setProgress(int_progress);
                    break;
                // Stop reply. OK sets is_stop_oks for 3 seconds on a background thread and resets
                // the controls; any other state only reports the failure. is_stop_ok is set either
                // way.
                case 3008:
                    bundle = msg.getData();
                    if (bundle.getString("state").equals("OK")) {
                        new Thread() {
                            @Override
                            public void run() {
                                is_stop_oks = true;
                                try {
                                    sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                is_stop_oks = false;
                            }
                        }.start();
                        v_start.setEnabled(true);
                        v_start.setSelected(false);
                        run_start.setEnabled(true);
                        run_start.setSelected(false);
                        stop.setEnabled(false);
                        start = false;
                        much_start = false;
                        one_start = false;
                        prepare = false;
                        is_auto = false;
                        test_text.setText(resources.getString(R.string.measure_stop));
                        int_progress = 0;
                        progress.setProgress(int_progress);
                    } else {
                        Toast.makeText(MainActivity.this, resources.getString(R.string.cancel_measure_false), Toast.LENGTH_SHORT).show();
                        prepare = false;
                        test_text.setText(resources.getString(R.string.cancel_measure_false));
                    }
                    is_stop_ok = true;
                    break;
                case 3009:
                    // autoSaveManage waits up to 5 seconds in 50 ms steps for
                    // MyApplication.is_DataReadyForSave, and that wait runs on the thread handling
                    // this message.
                    autoSaveManage();
                    break;
                case 3012:
                    // Steps the bar toward MyApplication.progress. When the local value is above
                    // the target and not 100 it grows by 1, so 40 against 30 becomes 41; otherwise
                    // it takes the target and drops back to 0 once it reaches 100.
                    HLog.s("int_progress", int_progress + "----1");
                    if (int_progress > MyApplication.progress && int_progress != 100) {
                        int_progress = int_progress + 1;
                        progress.setProgress(int_progress);
                    } else {
                        int_progress = MyApplication.progress;
                        HLog.s("int_progress", int_progress + "----2");
                        progress.setProgress(int_progress);
                        if (int_progress == 100) {
                            int_progress = 0;
                        }
                    }
                    // With neither old-flow start flag set, the bar is held at 0.
                    if (!start && !much_start) {
                        int_progress = 0;
                        progress.setProgress(int_progress);
                    }
                    break;
                // Battery reply. With charge_state 0 the level picks one of six icons: for
                // example, 50 is above 43 and at most 62, so electricity_3 is shown. Values above
                // 100 leave the icon unchanged. States 1, 2 and 3 show the empty, animated
                // charging and full icons.
                case 3013:
                    // 电量显示
                    electricity_image.setVisibility(View.VISIBLE);
                    bundle = msg.getData();
                    if (bundle.getString("state").equals("OK")) {
                        if (bundle.getString("charge_state").equals("0")) {
                            int charge = Integer.valueOf(bundle.getString("charge"));
                            System.out.println("LeP charge = " + charge);
                            if (charge <= 5) {
                                electricity_image.setImageResource(R.drawable.electricity_0);
                            } else if (charge <= 24) {
                                electricity_image.setImageResource(R.drawable.electricity_1);
                            } else if (charge <= 43) {
                                electricity_image.setImageResource(R.drawable.electricity_2);
                            } else if (charge <= 62) {
                                electricity_image.setImageResource(R.drawable.electricity_3);
                            } else if (charge <= 95) {
                                electricity_image.setImageResource(R.drawable.electricity_4);
                            } else if (charge <= 100) {
                                electricity_image.setImageResource(R.drawable.electricity_5);
                            }
                        } else if (bundle.getString("charge_state").equals("1")) {
                            electricity_image.setImageResource(R.drawable.electricity_0);
                        } else if (bundle.getString("charge_state").equals("2")) {
                            electricity_image.setImageResource(R.drawable.electricize);
                            ((AnimationDrawable) electricity_image.getDrawable()).start();
                        } else if (bundle.getString("charge_state").equals("3")) {
                            electricity_image.setImageResource(R.drawable.electricity_5);
                        }
                    }
                    break;
                // Continuous runs ignore this code. A single run increments the count and shows
                // the stopped text.
                case 3014:
                    if (testModeNewVer == TEST_MODE_CON) {
                        break;
                    }
                    updateBtnStateNewVer_MSG(handler);
                    MyApplication.iNum++;
                    updateMeasCountNewVer_MSG(handler, MyApplication.iNum);
                    updateTextNewVer_MSG(handler, R.string.measure_stop);
                    break;
                // Posted once from onCreate, so the pager is measured with unbounded specs after
                // the views are built.
                case 3015: {
                    int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    mViewPager.measure(widthSpec, heightSpec);
                    break;
                }
                case 3003:
                case 3103: {
                    // The result comes back to onActivityResult under RESULT_LOAD_IMAGE.
                    Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickIntent, RESULT_LOAD_IMAGE);
                    break;
                }
                // Creates an empty file under APP.PATH named by getPhotoFileName and stores its
                // path in NewsFragment.path so onActivityResult can find the photo under request
                // code 8888.
                case 3104: {
                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    String photoPath = APP.PATH + "/" + getPhotoFileName();
                    File file = new File(photoPath);
                    if (!file.exists()) {
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    NewsFragment.path = photoPath;
                    Uri uri = Uri.fromFile(file);
                    // From API 24 a file scheme URI in an intent throws FileUriExposedException,
                    // so a FileProvider content URI is used instead; the authority must match the
                    // provider declared for the app.
                    if (Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.getUriForFile(getApplicationContext(),
                                "com.lanbera.sis_20.fileProvider", file);
                    }
                    System.out.println("uri  = " + uri);
                    captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    captureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(captureIntent, 8888);
                    break;
                }
                // 3105 and 3106 are posted by save to report the outcome.
                case 3105:
                    BaseTools.showTextToast(MainActivity.this, getResources().getString(R.string.save_succeed));
                    break;
                case 3106:
                    BaseTools.showTextToast(MainActivity.this, getResources().getString(R.string.save_fail));
                    break;
                case 3107:
                    // Shows the second element of Init_progress only when the array has at least
                    // two entries.
                    if (progressDialog != null && Init_progress != null && Init_progress.length > 1) {
                        progressDialog.setProgress(Init_progress[1], 1002);
                    }
                    if (selectDialog != null && selectDialog.isShowing()) {
                        selectDialog.Refurbish();
                    }
                    break;
                case 3108:
                    bundle = msg.getData();
                    // A refresh reply of OK is followed by a new BTOnlineList query with no
                    // parameters so the list is rebuilt.
                    if (bundle.getString("state").equals("OK")) {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.refurbish_true), Toast.LENGTH_SHORT).show();
                        server.sendMsgLine(BaseTools.sendMessg("BTOnlineList", "OK", null));
                        break;
                    }
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.refurbish_false), Toast.LENGTH_SHORT).show();
                    break;
                case 3109:
                    test_text.setText(resources.getString(R.string.measure_ad_over));
                    break;
                // Empties the Bluetooth device list before a new search fills it.
                case BT_SEARCH:
                    mNewBtDevicesArrayAdapter.clear();
                    break;
                case MSG_NEW_CLIENT:
                    if (msg.obj == null) {
                        return;
                    }
                    // Unlike the Bluetooth list, client entries are added without a duplicate
                    // check.
                    mNewClient.add(msg.obj.toString());
                    break;
                // Posted by auto_test so the label and bar show auto integration before
                // thread_auto starts polling.
                case 3111:
                    test_text.setText(resources.getString(R.string.auto_measure));
                    progress.setProgress(int_progress);
                    break;
                default:
                    break;
            }
        }
    };

    // Returns the activity that onCreate stored; static code relies on it for a Context, the
    // handler and BTNameToAddress.
    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;

    }

    @SuppressLint("SimpleDateFormat")
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted IMG is a literal, followed by an underscore, an eight-digit date, an
        // underscore and a six-digit 24-hour time; .jpg is appended. A photo taken at 09:05:07
        // ends in _090507.jpg.
        SimpleDateFormat format = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return format.format(date) + ".jpg";
    }

    @SuppressLint({"ShowToast", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // If super.onCreate throws, the app relaunches its launch activity and kills the process,
        // and the return keeps the rest of setup from running on a half-built activity.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
            HLog.s("MainActivity_OnCreate", "退出");
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        instance = this;
        // Demo mode comes from the boolean extra demo of the launching intent and defaults to
        // false.
        MyApplication.bDemoMode = getIntent().getBooleanExtra("demo", false);
        System.out.print("bDemoMode = " + MyApplication.bDemoMode);

        mScreenWidth = BaseTools.getWindowsWidth(this);
        mItemWidth = mScreenWidth / 7;
        dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        System.out.println("分辨率：" + dm.widthPixels + " * " + dm.heightPixels + "  "
                + dm.density);

        setContentView(R.layout.activity_main);
        bRun = true;
        MyApplication.bDemoModeExit = false;

        // enable() only requests that Bluetooth turn on; the adapter may still be off when
        // scanning starts in StartServer.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null && !btAdapter.isEnabled()) {
            btAdapter.enable();
        }
        // LeProxy is a singleton; registering this activity routes scan results to onLeScan and
        // onScanStart.
        mLeProxy = LeProxy.getInstance();
        mLeProxy.setOnScanListener(this);
        mDeviceListAdapter = new DeviceListAdapter();

        assetManager = getResources().getAssets();


        // Local broadcast actions from LeProxy. mReceiver accepts them but does nothing with any
        // of them.
        IntentFilter filter = new IntentFilter();
        filter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
        filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        filter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        filter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");

        // Binding creates BleService if needed, and mConn hands its binder to
        // mLeProxy.initBleService; onDestroy unbinds it.
        Intent gattServiceIntent = new Intent(this, BleService.class);
        bindService(gattServiceIntent, mConn, BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // Must come before the lines below, because it sets myApplication and resources, which
        // they use.
        Init_Data();

        // Adds this handler to myApplication.hList under the tag main so code holding only the
        // application can post to this screen.
        HandlerList handlerList = new HandlerList();
        handlerList.setHandler(handler);
        handlerList.setTag("main");
        MyApplication.width = dm.widthPixels;
        myApplication.hList.add(handlerList);
        // Clears the data state and formats the data list with - for empty values before the pager
        // fragments first read it.
        myApplication.data.iDataState = Data.DATA_NONE;
        new DealAllData();
        myApplication.datas = DealAllData.DealData(resources, myApplication.datas,
                myApplication.data.getFormatData(), myApplication.data.getData(),
                "-");

        // The views are built before socketConnect starts, because messages such as 1003 from that
        // thread touch connect_state and the buttons.
        initChangeView();
        Init_View_Click();

        socketConnect();

        // Queued instead of run at once, so the pager is measured after onCreate returns to the
        // main loop.
        Message msg = new Message();
        msg.what = 3015;
        handler.sendMessage(msg);

        // These adapters are created after the socket thread starts; that is fine because the
        // messages that use them are handled on the main thread only after onCreate returns.
        mNewBtDevicesArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.device_name);
        mNewWifiDevicesArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.device_name);
        mNewClient = new ArrayAdapter<String>(this, R.layout.device_name);

        commonHandler = CommonHandler.getInstance();
        upHandler = new upperHandler();
        // 获取蓝牙适配器
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Loads the colour calculation tables from the assets off the main thread. A Thread object
        // can be started only once.
        initThread.start();
        if (MyApplication.bDemoMode) {
            connect_state.setText(resources.getString(R.string.demo_mode));
        }
        // Starts Bluetooth LE scanning and the Wi-Fi lower and upper server threads.
        StartServer();
        //设置屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Connects to the local SocketServer on a background thread. The new-server method starts the
    // heartbeat timer, starts the server once and sends one list query. The other branch loops
    // while isSocketOn: it waits for a local IP, starts the server, queries the list, waits for
    // the server to stop, posts 1003 and retries after 5 seconds.
    private void socketConnect() {
        new Thread() {
            @Override
            public void run() {
                // 连接服务器
                server = SocketServer.getServer();
                server.setHandler(handler);

                if (myApplication.bNewServerMethod) {
                    heartBeatTimerRun();
                    try {
                        server.setIp(myApplication.Ip);
                        server.setPost(myApplication.Port);
                        System.out.println("检测环境");

                        is_Wifi = false;
                        System.out.println("开启服务");
                        server.startSocktServer();
                        myApplication.server = server;
                        if (server.isRun_state()) {
                            // The list query carries instrument_List_order as CMD and the Wi-Fi or
                            // Bluetooth list name as its only parameter, chosen from
                            // myApplication.Connect.
                            Order order2 = new Order();
                            order2.setCMD(instrument_List_order);
                            order2.setState("OK");
                            if (myApplication.Connect == 1) {
                                order2.setParameters(new String[] {"ListWifiSN"});
                                System.out.println("发送查询数据:" + gson.toJson(order2));
                                server.sendMsgLine(gson.toJson(order2));
                            } else {
                                order2.setParameters(new String[] {"BTOnlineList"});
                                System.out.println("发送查询数据:" + gson.toJson(order2));
                                server.sendMsgLine(gson.toJson(order2));
                            }
                        }
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    while (isSocketOn) {
                        try {
                            server.setIp(myApplication.Ip);
                            server.setPost(myApplication.Port);
                            System.out.println("检测环境");
                            is_Wifi = false;
                            sleep(500);
                            boolean is_first = true;
                            // Polls once a second until getLocalIPAdress returns something other
                            // than an empty string, so the server starts only once the device has
                            // a local address.
                            while (TANetWorkUtil.getLocalIPAdress().equals("")) {
                                if (is_first) {
                                    is_first = false;
                                }
                                sleep(1000);
                            }
                            // is_Wifi is reset to false on each pass and set only while Wi-Fi is
                            // connected.
                            if (TANetWorkUtil.isWifiConnected(MainActivity.this)) {
                                is_Wifi = true;
                            }
                            sleep(2000);
                            System.out.println("开启服务");
                            server.startSocktServer();
                            myApplication.server = server;
                            sleep(2000);

                            if (server.isRun_state()) {
                                Order order = new Order();
                                order.setCMD(instrument_List_order);
                                order.setState("OK");
                                if (myApplication.Connect == 1) { // Wifi
                                    order.setParameters(new String[] {"ListWifiSN"});
                                    System.out
                                            .println("发送查询数据:" + gson.toJson(order));
                                    server.sendMsgLine(gson.toJson(order));
                                } else { // BT
                                    order.setParameters(new String[] {"BTOnlineList"});
                                    System.out
                                            .println("发送查询数据:" + gson.toJson(order));
                                    server.sendMsgLine(gson.toJson(order));
                                }
                            }
                            // Holds this thread while the server runs; when isRun turns false,
                            // 1003 tells the UI the link is gone.
                            while (server.isRun()) {
                                sleep(1000);
                            }
                            Message msg = new Message();
                            msg.what = 1003;
                            handler.sendMessage(msg);
                            // Waits 5 seconds before the next connection attempt. An exception
                            // skips this wait and the loop retries at once while isSocketOn is
                            // true.
                            sleep(5000);
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                    }
                }
            }
        }.start();
    }

    private void Init_Data() {
        // The fields set here are used by everything after them in onCreate, so this runs before
        // any view or thread setup.
        myApplication = (MyApplication) getApplication();
        resources = this.getResources();

        Connect = myApplication.Connect;
        // Connect 0 (Bluetooth) selects the BTOnlineList command; any other value selects
        // ListWifiSN.
        if (Connect == 0) {
            instrument_List_order = "BTOnlineList";
        } else {
            instrument_List_order = "ListWifiSN";
        }
        if (myApplication.is_agile_low) {
            H_L = "Low";
        } else {
            H_L = "High";
        }
    }

    public void Init_View_Click() {
        v_start = (ImageView) findViewById(R.id.start);
        v_start.setOnClickListener(this);
        run_start = (ImageView) findViewById(R.id.run_start);
        run_start.setOnClickListener(this);
        stop = (ImageView) findViewById(R.id.stop);
        stop.setOnClickListener(this);
        stop.setEnabled(false);
        save = (ImageView) findViewById(R.id.save);
        save.setOnClickListener(this);
        // Each control button is a square one fifth of the screen width; for example, a 1080 px
        // wide screen gives 216 px buttons.
        ViewGroup.LayoutParams layoutParams = v_start.getLayoutParams();
        layoutParams.width = dm.widthPixels / 5;
        layoutParams.height = dm.widthPixels / 5;
        v_start.setLayoutParams(layoutParams);
        layoutParams = run_start.getLayoutParams();
        layoutParams.width = dm.widthPixels / 5;
        layoutParams.height = dm.widthPixels / 5;
        run_start.setLayoutParams(layoutParams);
        layoutParams = stop.getLayoutParams();
        layoutParams.width = dm.widthPixels / 5;
        layoutParams.height = dm.widthPixels / 5;
        stop.setLayoutParams(layoutParams);
        layoutParams = save.getLayoutParams();
        layoutParams.width = dm.widthPixels / 5;
        layoutParams.height = dm.widthPixels / 5;
        save.setLayoutParams(layoutParams);

        set = (ImageView) findViewById(R.id.set);
        set.setOnClickListener(this);
        history_data = (ImageView) findViewById(R.id.history_data);
        history_data.setOnClickListener(this);
        layoutParams = set.getLayoutParams();
        layoutParams.width = dm.widthPixels / 5;
        layoutParams.height = dm.widthPixels / 5;
        set.setLayoutParams(layoutParams);
        layoutParams = history_data.getLayoutParams();
        layoutParams.width = dm.widthPixels / 5;
        layoutParams.height = dm.widthPixels / 5;
        history_data.setLayoutParams(layoutParams);

        share = (ImageView) findViewById(R.id.share);
        share.setOnClickListener(this);
        layoutParams = share.getLayoutParams();
        layoutParams.width = dm.widthPixels / 5;
        layoutParams.height = dm.widthPixels / 5;
        share.setLayoutParams(layoutParams);

        ImageView ti = (ImageView) findViewById(R.id.ti);
        layoutParams = ti.getLayoutParams();
        layoutParams.width = dm.widthPixels / 2;
        // The title image is half the screen wide and 0.7 of a button tall; at 1080 px that is 540
        // by 151 after the int cast.
        layoutParams.height = (int) ((dm.widthPixels / 5) * 0.7F);
        ti.setLayoutParams(layoutParams);

        equipment_connect = (LinearLayout) findViewById(R.id.equipment_connect);
        equipment_connect.setOnClickListener(this);
        connect_state = (TextView) findViewById(R.id.connect_state);

        coonect_image = (ImageView) findViewById(R.id.coonect_image);

        test_text = (TextView) findViewById(R.id.test_text);
        progress = (ProgressBar) findViewById(R.id.progress);
        electricity_image = (ImageView) findViewById(R.id.electricity_image);
        layoutParams = electricity_image.getLayoutParams();
        // The battery icon is 0.4 of a button tall with a 21:38 width-to-height ratio; at 1080 px
        // that is 86.4 tall, cast to 86, and 86.4 × 21 / 38 ≈ 47.7, cast to 47.
        layoutParams.width = (int) ((dm.widthPixels / 5) * 0.4F * 21.0F / 38.0F);
        layoutParams.height = (int) ((dm.widthPixels / 5) * 0.4F);
        electricity_image.setLayoutParams(layoutParams);
        layoutParams = connect_state.getLayoutParams();
        layoutParams.height = (int) ((dm.widthPixels / 5) * 0.4F);
        connect_state.setLayoutParams(layoutParams);

        spic_main = (LinearLayout) findViewById(R.id.spic_main);
        test_n = (TextView) findViewById(R.id.test_n);
    }

    private void initChangeView() {
        // 实例化自定义HorizontalScrollView
        mColumnHorizontalScrollView = (ColumnHorizontalScrollView) findViewById(R.id.mColumnHorizontalScrollView);
        mRadioGroup_content = (LinearLayout) findViewById(R.id.mRadioGroup_content);
        ll_more_columns = (LinearLayout) findViewById(R.id.ll_more_columns);
        rl_column = (RelativeLayout) findViewById(R.id.rl_column);
        button_more_columns = (ImageView) findViewById(R.id.button_more_columns);
        mViewPager = (NoScrollViewPager) findViewById(R.id.mViewPager);
        shade_left = (ImageView) findViewById(R.id.shade_left);
        shade_right = (ImageView) findViewById(R.id.shade_right);
        // Each tap appends a tab with id 7 + count and rebuilds both the tab strip and the
        // fragments without reloading the base data (isFirst is false).
        button_more_columns.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NewsClassify item = new NewsClassify();
                item.setId(7 + count);
                item.setTitle("增加" + count);
                newsClassify.add(item);
                count++;
                setChangelView(false);
            }
        });

        setChangelView(true);

    }


    /**
     * 初始化栏目项
     */
    private void setChangelView(boolean isFirst) {
        // Only the first call reloads the base tab list from Constants; later calls keep the tabs
        // added at run time.
        if (isFirst)
            initColumnData();
        initTabColumn();
        initFragment();
    }

    /**
     * 获取Column栏目 数据
     */
    private void initColumnData() {
        newsClassify = Constants.getData(resources);
    }

    /**
     * 初始化Tab数据
     */
    private void initTabColumn() {
        // Clears and rebuilds the whole strip, so a tab's view id is always its list index, which
        // the click handler and selectTab rely on.
        mRadioGroup_content.removeAllViews();
        int count = newsClassify.size();
        mColumnHorizontalScrollView.setParam(this, mScreenWidth, mRadioGroup_content, shade_left, shade_right, ll_more_columns, rl_column);
        for (int i = 0; i < count; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 1;
            params.rightMargin = 1;
            TextView columnTextView = new TextView(this);
            columnTextView.setTextAppearance(this, R.style.top_category_scroll_view_item_text);
            columnTextView.setGravity(Gravity.CENTER);
            // Tabs are a fixed 270 px wide; their height is 40 dp converted with the screen
            // density, so a density of 2.75 gives 110 px.
            columnTextView.setWidth(270);
            columnTextView.setHeight((int) (40 * dm.density));
            columnTextView.setId(i);
            columnTextView.setBackgroundResource(R.drawable.tab_select);
            columnTextView.setText(newsClassify.get(i).getTitle());
            columnTextView.setTextColor(getResources().getColorStateList(R.color.top_category_scroll_text_color_day));
            if (columnSelectIndex == i) {
                columnTextView.setSelected(true);
            }
            columnTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selects only the tapped tab and moves the pager to its index; pageListener
                    // then follows the page change.
                    for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
                        View localView = mRadioGroup_content.getChildAt(i);
                        if (localView != v)
                            localView.setSelected(false);
                        else {
                            localView.setSelected(true);
                            System.out.println("点击>>>>>>>>>" + i);
                            position_ViewPager = i;
                            mViewPager.setCurrentItem(i);
                        }
                    }
                }
            });
            mRadioGroup_content.addView(columnTextView, i, params);
        }
    }


    /**
     * 选择的Column里面的Tab
     */
    private void selectTab(int tab_postion) {
        // Scrolls so the chosen tab is centred: scroll x = left + width / 2 − screen / 2. For
        // example, left 540, width 270 and screen 1080 give 540 + 135 − 540 = 135.
        columnSelectIndex = tab_postion;
        for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
            View checkView = mRadioGroup_content.getChildAt(tab_postion);
            int k = checkView.getMeasuredWidth();
            int l = checkView.getLeft();
            int i2 = l + k / 2 - mScreenWidth / 2;
            mColumnHorizontalScrollView.smoothScrollTo(i2, 0);
        }
        // 判断是否选中
        for (int j = 0; j < mRadioGroup_content.getChildCount(); j++) {
            View checkView = mRadioGroup_content.getChildAt(j);
            boolean ischeck;
            if (j == tab_postion) {
                ischeck = true;
            } else {
                ischeck = false;
            }
            checkView.setSelected(ischeck);
        }
    }

    /**
     * 初始化Fragment
     */
    private void initFragment() {
        // fragments.removeAll(fragments) empties the list; one NewsFragment is then made per tab,
        // receiving its title and id as arguments and its index as a string, and a new pager
        // adapter replaces the old one.
        int count = newsClassify.size();
        fragments.removeAll(fragments);
        for (int i = 0; i < count; i++) {
            System.out.println("....." + i);
            Bundle data = new Bundle();
            data.putString("text", newsClassify.get(i).getTitle());
            data.putInt("key", newsClassify.get(i).getId());
            NewsFragment newfragment = new NewsFragment(this, handler, i + "");
            newfragment.setArguments(data);
            fragments.add(newfragment);
        }
        NewsFragmentPagerAdapter mAdapetr = new NewsFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(mAdapetr);
        mViewPager.setOnPageChangeListener(pageListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Demo mode ignores this button; during a run a toast is shown instead. Otherwise the
            // list is refreshed from the application and the dialog opens with the current
            // position selected.
            case R.id.equipment_connect:
                if (MyApplication.bDemoMode)
                    break;
                if (bStateTestingNewVer) {
                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.now_test), 0)
                            .show();
                    break;
                }
                if ((!much_start) && (!start)) {

                    name = myApplication.name;
                    Select_Instrument_Dialog(position);
                    equipment_connect.setSelected(true);
                } else {
                    Toast.makeText(MainActivity.this,
                            resources.getString(R.string.now_test), 0).show();
                }
                break;
            case R.id.history_data:
                if (bStateTestingNewVer) {
                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.now_test), 0)
                            .show();
                    break;
                }
                // Opens history with the extra key 0.
                intent = new Intent(MainActivity.this, HistoryActivity.class);
                Bundle bundle_file = new Bundle();
                bundle_file.putInt("key", 0);
                intent.putExtras(bundle_file);
                MainActivity.this.startActivity(intent);
                break;
            case R.id.set:
                if (bStateTestingNewVer) {
                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.now_test), 0)
                            .show();
                    break;
                }

                if ((!much_start) && (!start)) {
                    intent = new Intent(MainActivity.this, SettingActivity.class);
                    MainActivity.this.startActivity(intent);
                } else {
                    Toast.makeText(MainActivity.this,
                            resources.getString(R.string.now_test), 0).show();
                }

                break;
            // Demo data cannot be shared. Otherwise a name dialog opens whose cancel view acts as
            // the submit button: it checks the name, stores it, builds a report, uploads it and
            // dismisses the dialog.
            case R.id.share:
                if (MyApplication.bDemoMode) {
                    Toast.makeText(
                            MainActivity.this,
                            getResources().getString(
                                    R.string.demo_mode_warn), 1).show();
                    break;
                }
                final Dialog dialog = new Dialog(this,
                        R.style.save_DialogTheme);
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater
                        .inflate(R.layout.input,
                                null);
                TextView input_title = (TextView) layout.findViewById(R.id.name);
                final EditText editText = (EditText) layout
                        .findViewById(R.id.editText);
                TextView cancel = (TextView) layout.findViewById(R.id.cancel);
                dialog.setContentView(layout);
                dialog.setCanceledOnTouchOutside(true);
                input_title.setVisibility(View.VISIBLE);
                input_title.setText(R.string.upload_data_name);

                cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The name must be non-empty and at most 24 bytes in the platform charset,
                        // which is UTF-8 on Android. Eight CJK characters are 24 bytes and pass;
                        // nine are 27 and are rejected.
                        if (editText.getText().toString().equals("")
                                || editText.getText().toString().getBytes()
                                .length > 24) {
                            Toast.makeText(
                                    MainActivity.this,
                                    getResources().getString(
                                            R.string.upload_name_false), 0)
                                    .show();
                        } else {
                            myApplication.uploadDataName = editText
                                    .getText().toString();
                            MyApplication
                                    .saveString(
                                            MyApplication.UPLOAD_DATA_NAME,
                                            myApplication.uploadDataName,
                                            MainActivity.this);

                            // Each draw mode becomes either an ellipse with six values (A11, A12,
                            // A22, X0, Y0, SDCM) or a polygon of x and y pairs. The polygon length
                            // comes from getX, so getY must be at least as long.
                            DataForCloud dcloud = new DataForCloud();
                            for (int i = 0; i < myApplication.getList()
                                    .size(); i++) {
                                if (((DarwMode) myApplication.getList().get(i))
                                        .getIsellipse()) {
                                    Ellipse mEllipse = new Ellipse();
                                    mEllipse.setName(((DarwMode) myApplication.getList()
                                            .get(i)).getModeName());
                                    mEllipse.setOpen("1");
                                    float[] mValue = {
                                            ((DarwMode) myApplication.getList().get(i))
                                                    .getA11(),
                                            ((DarwMode) myApplication.getList().get(i))
                                                    .getA12(),
                                            ((DarwMode) myApplication.getList().get(i))
                                                    .getA22(),
                                            ((DarwMode) myApplication.getList().get(i))
                                                    .getX0(),
                                            ((DarwMode) myApplication.getList().get(i))
                                                    .getY0(),
                                            ((DarwMode) myApplication.getList().get(i))
                                                    .getSDCM()};
                                    mEllipse.setParas(mValue);

                                    dcloud.Whitefication_Model.ellipse
                                            .add(mEllipse);
                                } else {
                                    Polygon mPolygon = new Polygon();
                                    mPolygon.setName(((DarwMode) myApplication.getList()
                                            .get(i)).getModeName());
                                    mPolygon.setOpen("1");

                                    DarwMode darwMode = (DarwMode) myApplication.getList()
                                            .get(i);
                                    for (int j = 0; j < darwMode.getX().length; j++) {
                                        float[] mValue = {
                                                darwMode.getX()[j],
                                                darwMode.getY()[j]};
                                        mPolygon.getParas().add(mValue);
                                    }
                                    dcloud.Whitefication_Model.polygon
                                            .add(mPolygon);
                                }
                            }
                            dcloud.setSDCM(5.116f);
                            // The device serial is the connected instrument's, else the first
                            // entry of MyApplication.sn, else it is left unset.
                            if (!is_conn_name.equals("")) {
                                dcloud.setDeviceSN(is_conn_name);
                            } else if (MyApplication.sn.size() > 0) {
                                dcloud.setDeviceSN(MyApplication.sn
                                        .get(0));
                            }

                            dcloud.Headline_Model.setShareTitle("测试结果分享");
                            // Each replaceFirst renames only the first match anywhere in the JSON
                            // text, turning Efc into E(fc), SP into S/P and EVE into E(EVE).
                            String jsonStr = new Gson()
                                    .toJson(dcloud)
                                    .replaceFirst("Efc",
                                            "E(fc)")
                                    .replaceFirst("SP",
                                            "S/P")
                                    .replaceFirst("EVE",
                                            "E(EVE)");

                            FunctionAchieve
                                    .uploadReport(
                                            jsonStr,
                                            new CloudResult() {
                                                @Override
                                                public void success(String
                                                                            statusStr) {
                                                    UpdateResult mResult = GsonUtil
                                                            .fromJson(
                                                                    statusStr,
                                                                    UpdateResult.class);
                                                    // Status 0 stores the report url and shares it.
                                                    // Statuses 211 and 212 open the login screen. fail
                                                    // and except show toasts.
                                                    if (mResult.getStatus() == 0) {
                                                        url = mResult
                                                                .getReportrUrl();
                                                        // When the permission still has to be requested,
                                                        // sharing waits for onRequestPermissionsResult,
                                                        // which reads the url stored just above.
                                                        boolean ischeckWrite = checkUserPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                                        if (ischeckWrite) {
                                                            shareWechat(url);
                                                        }
                                                    } else if (mResult
                                                            .getStatus() == 211
                                                            || mResult
                                                            .getStatus() == 212) {
                                                        Intent i = new Intent();
                                                        i.setClass(MainActivity.this, LoginActivity.class);
                                                        MainActivity.this.startActivity(i);
                                                    }

                                                }

                                                @Override
                                                public void fail() {
                                                    Tool.showToast(
                                                            getString(R.string.connect_fail),
                                                            MainActivity.this);
                                                }

                                                @Override
                                                public void except() {
                                                    Tool.showToast(
                                                            getString(R.string.unknow_err),
                                                            MainActivity.this);
                                                }
                                            });
                            // Dismisses at once, before the upload callback arrives.
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
                break;
            // Demo single run: on a background thread it loads the spectrum and data pair for the
            // current index, smooths the spectrum, waits 1 second and posts CMD_UPDATE_DEMO_DATA.
            case R.id.start:
                if (MyApplication.bDemoMode) {
                    bStateTestingNewVer = true;
                    bSetMeasStopNewVer = false;
                    updateBtnStateNewVer_MSG(handler);
                    is_run_start = false;
                    MyApplication.iNum = 0;
                    testModeNewVer = TEST_MODE_SINGLE;
                    new Thread() {
                        @Override
                        public void run() {
                            // Pairs are stored data then spectrum, so demo k uses sDemoFile[2k]
                            // and sDemoFile[2k + 1]; for index 2 these are test3_Data.xml and
                            // test3_Spectrum.xml.
                            HistorySpectrum spectrum = LoadFileForDemoFileSpectrum(sDemoFile[iDemoModeIndex * 2 + 1]);
                            MyApplication.spectrum_num = spectrum.getSpectrum_num();
                            // 光谱滑动平均
                            float[] srcSpec = MyApplication.spectrum_num.clone();
                            for (int iSpec = 44; iSpec < MyApplication.spectrum_num.length - 45; iSpec++) {
                                float mFloat = 0;
                                for (int jj = -44; jj < 45; jj++)
                                    mFloat = mFloat + srcSpec[iSpec + jj];
                                MyApplication.spectrum_num[iSpec] = mFloat / 89;
                            }
                            HistoryData data = LoadFileForDemoFileData(sDemoFile[iDemoModeIndex * 2 + 1 - 1]);
                            MyApplication.data = data.getData();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Cleared before CMD_UPDATE_DEMO_DATA is posted, so that case sees the
                            // run finished and redraws the buttons (is_run_start is false here).
                            bStateTestingNewVer = false;
                            MyApplication.iNum++;
                            Message msg = new Message();
                            msg.what = CMD_UPDATE_DEMO_DATA;
                            handler.sendMessage(msg);
                        }
                    }.start();
                    break;
                }
                // A live run already in progress makes start do nothing. Without the server link
                // it also does nothing silently; without an instrument it shows a toast.
                if (bStateTestingNewVer) {
                    return;
                }
                if (!myApplication.is_connect) {
                    break;
                } else if (!myApplication.instrument_isconnect) {
                    Toast.makeText(MainActivity.this,
                            resources.getString(R.string.equipment_connect_null), 0).show();
                    break;
                }
                is_run_start = false;
                testModeNewVer = TEST_MODE_SINGLE;
                // With auto-save on, the save-prefix dialog opens first and startTest runs from
                // its cancel listener; otherwise the test starts at once.
                if (myApplication.is_save_auto) {
                    Input_Dialog_save_name(false);
                } else {
                    startTest();
                }
                break;
            case R.id.run_start:
                // Demo continuous run: repeats the load, smooth and post cycle about every 2
                // seconds (1 s before the post, 1 s after) until stop sets bSetMeasStopNewVer.
                if (MyApplication.bDemoMode) {
                    bStateTestingNewVer = true;
                    bSetMeasStopNewVer = false;
                    is_run_start = true;
                    updateBtnStateNewVer_MSG(handler);
                    MyApplication.iNum = 0;
                    testModeNewVer = TEST_MODE_CON;

                    new Thread() {
                        @Override
                        public void run() {
                            while (!bSetMeasStopNewVer) {
                                HistorySpectrum spectrum = LoadFileForDemoFileSpectrum(sDemoFile[iDemoModeIndex * 2 + 1]);

                                MyApplication.spectrum_num = spectrum.getSpectrum_num();
                                // 光谱滑动平均
                                float[] srcSpec = MyApplication.spectrum_num.clone();
                                for (int iSpec = 44; iSpec < MyApplication.spectrum_num.length - 45; iSpec++) {
                                    float mFloat = 0;
                                    for (int jj = -44; jj < 45; jj++)
                                        mFloat = mFloat + srcSpec[iSpec + jj];
                                    MyApplication.spectrum_num[iSpec] = mFloat / 89;
                                }
                                MyApplication.data = LoadFileForDemoFileData(sDemoFile[iDemoModeIndex * 2 + 1 - 1]).getData();
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                MyApplication.iNum++;
                                Message msg = new Message();
                                msg.what = CMD_UPDATE_DEMO_DATA;
                                handler.sendMessage(msg);
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }.start();
                    break;
                }
                if (bStateTestingNewVer) {
                    return;
                }
                // Both failures give the same toast here, unlike start, which stays silent without
                // the server link.
                if (!myApplication.is_connect) {
                    Toast.makeText(MainActivity.this, resources.getString(R.string.equipment_connect_null), Toast.LENGTH_SHORT).show();
                    break;
                } else if (!myApplication.instrument_isconnect) {
                    Toast.makeText(MainActivity.this, resources.getString(R.string.equipment_connect_null), Toast.LENGTH_SHORT).show();
                    break;
                }
                is_run_start = true;
                testModeNewVer = TEST_MODE_CON;
                if (myApplication.is_save_auto) {
                    Input_Dialog_save_name(false);
                } else {
                    startTest();
                }
                break;
            case R.id.save:                                 // save
                Input_Dialog();
                break;
            // In demo mode stop ends the loop and redraws at once. In a live run it sets the stop
            // flag that every polling loop checks and sends StopMeas when position is valid; the
            // buttons stay disabled until TestDataNewVer clears bStateTestingNewVer.
            case R.id.stop:
                if (MyApplication.bDemoMode) {
                    bSetMeasStopNewVer = true;
                    bStateTestingNewVer = false;
                    updateBtnStateNewVer_MSG(handler);
                    break;
                }
                if (!bStateTestingNewVer) {
                    return;
                }
                bSetMeasStopNewVer = true;
                if (position >= 0) {
                    server.sendMsgLine(BaseTools.sendMessg("StopMeas", "OK", new String[] {myApplication.S_Connect, name[position]}));
                }
                updateBtnStateNewVer_MSG(handler);
                updateMeasCountNewVer_MSG(handler, myApplication.iNum);
                break;
            default:
                break;
        }
    }

    public void startTest() {
        // The flags are set before the worker starts, so the button redraw disables both start
        // buttons and enables stop while CheckFile runs.
        bStateTestingNewVer = true;
        bSetMeasStopNewVer = false;
        updateBtnStateNewVer_MSG(handler);
        MyApplication.iNum = 0;
        updateMeasCountNewVer_MSG(handler, MyApplication.iNum);
        new TestDataNewVer().start();
    }

    // Resets the old-flow flags, MessgDeal.is_main, the label and the bar to their idle state.
    private void stop_button_state() {
        v_start.setEnabled(true);
        v_start.setSelected(false);
        run_start.setEnabled(true);
        run_start.setSelected(false);
        stop.setEnabled(false);
        start = false;
        much_start = false;
        one_start = false;
        prepare = false;
        is_auto = false;
        MessgDeal.is_main = false;
        test_text.setText(resources.getString(R.string.measure_stop));
        int_progress = 0;
        progress.setProgress(int_progress);

    }

    private void sys_ShareToFriend(Uri u) {
        // Shares an image URI through the system chooser, titled with the activity title.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, "SIS-20");
        intent.putExtra(Intent.EXTRA_STREAM, u);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, getTitle()));
    }

    //分享微信
    private void shareWechat(String str) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.tencent.mm");
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_TEXT, str);
        // If no app with the target package can take the text intent, startActivity throws and the
        // catch shows the install prompt toast.
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, R.string.install_wechat, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    // Shared by the manual save dialog and the auto-save prefix dialog; each call replaces the
    // previous reference.
    private InputDialog dialog2 = null;

    private void Input_Dialog() {
        // Manual save dialog: title save, with 0, 6 and WRAP_CONTENT passed to InputDialog, plus
        // this handler for its results; the empty cancel listener means cancelling does nothing.
        dialog2 = new InputDialog(MainActivity.this,
                R.style.save_DialogTheme,
                resources.getString(R.string.save),
                0, 6,
                ViewGroup.LayoutParams.WRAP_CONTENT, handler);
        Window window = dialog2.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setAttributes(layoutParams);
        dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        dialog2.show();
    }

    // Reset to false each time the save-prefix dialog opens.
    public static boolean is_auto_save_name;

    /**
     * @param name         文件名
     * @param is_standard  是否是标准文件
     * @param isOnly       是否只保存数据
     * @param isAuto       是否是自动保存
     * @param data         Data对象
     * @param list         List<OneData>
     * @param handlerLocal Handler
     */
    public static boolean save(Context context, String name,
                               boolean is_standard, boolean isOnly, boolean isAuto,
                               Data data, List<OneData> list, Handler handlerLocal) {
        // Builds a HistoryData and HistorySpectrum under the same name. isOnly saves the data file
        // alone and returns its result. Otherwise the data is saved, then the spectrum, a bitmap
        // is attached from NewsFragment.path, and the record goes to the front of the standard or
        // normal list. 3105 or 3106 reports the outcome to handlerLocal.
        isoverlay = false;
        HistoryData history_data = new HistoryData();
        history_data.setName(name);
        history_data.setDate(ManageDate
                .getDate("yyyy-MM-dd HH:mm:ss"));
        history_data.setPath(NewsFragment.path);
        history_data.setList(list);
        history_data.setIs_standard(is_standard);
        history_data.setData(data);
        history_data.setIs_auto(isAuto);
        history_data.setIs_lum(MyApplication.isOnlyETestMode);
        HistorySpectrum spectrum = new HistorySpectrum();
        spectrum.setName(name);
        spectrum.setSpectrum_num(MyApplication.spectrum_num);
        // One Message per call; each path sends it at most once, including the delayed send from
        // the overwrite dialog.
        Message msg = new Message();

        if (isOnly) {
            boolean is_save_data = BaseTools.save_data(history_data);
            return is_save_data;
        }

        // With neither in-memory list loaded there is nothing to check for duplicates, so the
        // files are written and the record is added only to a list that exists.
        if (MyApplication.historyDatas == null
                && MyApplication.historyDatas_standard == null) {
            boolean is_save_data = BaseTools.save_data(history_data);
            if (is_save_data) {
                boolean is_save_spectrum = BaseTools.save_spectrum(spectrum);
                if (is_save_spectrum) {
                    msg.what = 3105;
                    handlerLocal.sendMessage(msg);
                    // The bitmap is attached only to the in-memory record, after both files are
                    // saved.
                    if (history_data.getPath() != null
                            && !history_data.getPath().equals("")) {
                        Bitmap bitmap = MyApplication
                                .GetBitmapFromSDcard(history_data.getPath());
                        if (bitmap != null) {
                            history_data.setBitmap(bitmap);
                        }
                    }
                    if (is_standard) {
                        if (MyApplication.historyDatas_standard != null) {
                            MyApplication.historyDatas_standard.add(0, history_data);
                        }
                    } else {
                        if (MyApplication.historyDatas != null) {
                            MyApplication.historyDatas.add(0, history_data);
                        }
                    }
                    return true;
                } else {
                    System.out.println("save spectrum1 fail ");
                    msg.what = 3106;
                    handlerLocal.sendMessage(msg);
                    return false;
                }
            } else {
                System.out.println("save data fail ");
                msg.what = 3106;
                handlerLocal.sendMessage(msg);
                return false;
            }
        } else {

            // removePos and removeList end as the index and list of the last name match found,
            // searching historyDatas first and then historyDatas_standard. The overwrite below
            // removes that entry and adds the new record to the list chosen by is_standard.
            boolean is_contain = false;
            // Both lists must be non-null here, because this branch runs whenever at least one of
            // them is.
            for (int i = 0; i < MyApplication.historyDatas.size(); i++) {
                if (name.equals(MyApplication.historyDatas.get(i).getName())) {
                    removePos = i;
                    removeList = MyApplication.historyDatas;
                    is_contain = true;
                }
            }
            for (int i = 0; i < MyApplication.historyDatas_standard.size(); i++) {
                if (name.equals(MyApplication.historyDatas_standard.get(i)
                        .getName())) {
                    removePos = i;
                    removeList = MyApplication.historyDatas_standard;
                    is_contain = true;
                }
            }
            // A new name is saved straight away, with the same order and messages as the first
            // branch.
            if (!is_contain) {

                boolean is_save_data = BaseTools.save_data(history_data);
                if (is_save_data) {
                    boolean is_save_spectrum = BaseTools.save_spectrum(spectrum);
                    if (is_save_spectrum) {
                        msg.what = 3105;
                        handlerLocal.sendMessage(msg);
                        if (history_data.getPath() != null
                                && !history_data.getPath().equals("")) {
                            Bitmap bitmap = MyApplication
                                    .GetBitmapFromSDcard(history_data.getPath());
                            if (bitmap != null) {
                                history_data.setBitmap(bitmap);
                            }

                        }
                        if (is_standard) {
                            MyApplication.historyDatas_standard
                                    .add(0, history_data);
                        } else {
                            MyApplication.historyDatas.add(0, history_data);
                        }
                        return true;
                    } else {
                        System.out.println("save spectrum1 fail ");
                        msg.what = 3106;
                        handlerLocal.sendMessage(msg);
                        return false;
                    }
                } else {
                    System.out.println("save data1 fail ");
                    msg.what = 3106;
                    handlerLocal.sendMessage(msg);
                    return false;
                }
            } else {
                // A duplicate name asks before overwriting. The dialog needs an Activity context,
                // and saving happens only when OK is tapped.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage(context
                        .getResources().getString(R.string.isOverlay));
                builder.setPositiveButton(
                        context.getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //覆盖保存
                                try {
                                    boolean is_save_data = BaseTools.save_data(history_data);
                                    if (is_save_data) {
                                        boolean is_save_spectrum = BaseTools.save_spectrum(spectrum);
                                        if (is_save_spectrum) {
                                            msg.what = 3105;
                                            handlerLocal.sendMessage(msg);
                                            if (history_data.getPath() != null
                                                    && !history_data.getPath().equals("")) {
                                                Bitmap bitmap = MyApplication
                                                        .GetBitmapFromSDcard(history_data.getPath());
                                                if (bitmap != null) {
                                                    history_data.setBitmap(bitmap);
                                                }
                                            }
                                            // The old entry is removed only after both files are
                                            // saved; removeList and removePos are read at tap
                                            // time, so they reflect the most recent search.
                                            removeList.remove(removePos);
                                            if (is_standard) {
                                                MyApplication.historyDatas_standard.add(0, history_data);
                                            } else {
                                                MyApplication.historyDatas.add(0, history_data);
                                            }
                                        } else {
                                            System.out.println("save spectrum1 fail ");
                                            msg.what = 3106;
                                            handlerLocal.sendMessage(msg);
                                        }
                                    } else {
                                        System.out.println("save data1 fail ");
                                        msg.what = 3106;
                                        handlerLocal.sendMessage(msg);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).setNegativeButton(
                        context.getResources().getString(R.string.cancel), null)
                        .show();
            }
        }
        // Also reached after the overwrite dialog is shown, so true here does not mean the
        // overwrite happened; its outcome arrives later as 3105 or 3106.
        return true;
    }

    // Old-flow start: sends StartMeas for name[position] and marks MessgDeal.is_test_ok and
    // one_start. It returns false, with a toast, when the server or the instrument is not
    // connected.
    private boolean Start_Test(boolean isMain) {
        if (myApplication.is_connect) {
            if (myApplication.instrument_isconnect) {
                String CMD = "StartMeas";
                server.sendMsgLine(BaseTools.sendMessg(CMD, "OK",
                        new String[] {myApplication.S_Connect, name[position]}));
                MessgDeal.is_test_ok = true;
                one_start = true;
                return true;
            } else {
                Toast.makeText(MainActivity.this,
                        resources.getString(R.string.equipment_connect_null),
                        0).show();
                return false;
            }
        } else {
            Toast.makeText(MainActivity.this,
                    resources.getString(R.string.equipment_connect_null),
                    0).show();
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        System.out.println("onKeyDown = " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 按下返回键
            new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setMessage(
                            resources
                                    .getString(R.string.exit_app_warn))
                    .setPositiveButton(
                            resources.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            }).setNegativeButton(
                    resources.getString(R.string.cancel), null).create().show();
        }
        // Back only opens the exit prompt, and OK there finishes and kills the process.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    public void Select_Instrument_Dialog(int position) {
        // The dialog gets the list, the preselected index and this handler, and posts its own
        // messages to the handler.
        selectDialog = new SelectDialog(MainActivity.this, R.style.save_DialogTheme, name, position,
                ViewGroup.LayoutParams.MATCH_PARENT,
                resources.getString(R.string.equipment_select), handler);
        Window window = selectDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setAttributes(layoutParams);
        selectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                equipment_connect.setSelected(false);
                // Cancelling the dialog starts a connection only when not connected and
                // MainActivity.position, not the method parameter, indexes the list.
                if (!myApplication.instrument_isconnect && name != null && name.length > MainActivity.position && MainActivity.position >= 0) {
                    System.out.println("myApplication.Connect=" + myApplication.Connect +
                            " name=" + name[0] + " position = " + MainActivity.position + "  myApplication.instrument_isconnect = " + myApplication.instrument_isconnect);
                    // Reset to 0 so the wait in sendUpLowMessage waits for a fresh status from
                    // this connection attempt.
                    BT_CommunicationThread.BTDevStatus = 0;
                    handler.sendEmptyMessage(MSG_PROGRESS_SHOW);
                    // DealtwithCmd can block for minutes in sendUpLowMessage while the instrument
                    // link comes up, so it runs on its own thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DealtwithCmd(BaseTools.sendMessg("BTSetToWorkSN", "OK", new String[] {myApplication.S_Connect, name[MainActivity.position]}));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    System.out.println("position = " + MainActivity.position + " " + Arrays.toString(name));
                }
            }
        });
        selectDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A demo exit request finishes this screen as soon as it comes back into view.
        if (MyApplication.bDemoModeExit) {
            finish();
        }
        HLog.s("MainActivity_onResume ", "is_out = " + is_out);
        // is_out set by another screen makes the app relaunch its launch activity in a fresh
        // process.
        if (is_out) {
            HLog.s("MainActivity_onResume", "退出");
            is_out = false;
            first = true;
            is_out = false;
            SettingActivity.is_out = false;
            SystemSettingActivity.is_out = false;
            Intent i = getPackageManager()
                    .getLaunchIntentForPackage(getPackageName());
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        // If the link type changed in settings, the list command is switched and a new list query
        // is sent.
        if (Connect != myApplication.Connect) {
            Connect = myApplication.Connect;
            if (Connect == 0) {
                instrument_List_order = "BTOnlineList";
            } else {
                instrument_List_order = "ListWifiSN";
            }
            Order order2 = new Order();
            order2.setCMD(instrument_List_order);
            order2.setState("OK");
            order2.setParameters(new String[] {Connect == 1 ? "ListWifiSN" : "BTOnlineList"});
            System.out.println("发送查询数据:" + gson.toJson(order2));
            server.sendMsgLine(gson.toJson(order2));
        }

        // Save is disabled while auto-save is on and also when the first formatted data value is
        // 0, which requires datas to be non-empty.
        if (myApplication.is_save_auto) {
            save.setEnabled(false);
        } else {
            save.setEnabled(true);
            if (myApplication.datas.get(0).getData().equals("0")) {
                save.setEnabled(false);
            }
        }

        // first is true after creation and after the restart path, so the spectrum is refreshed
        // from NewsFragment.is_firsts only on later resumes.
        if (!first) {
            MyApplication.updateSpectrum_num(NewsFragment.is_firsts);
        }

        first = false;

        // Registered once; onDestroy unregisters it.
        if (!finishRegistered) {
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction("com.lanbera.finish");
            registerReceiver(finishBroadcast, mFilter);
            finishRegistered = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("main???????");
        // After the camera returns, an existing photo file makes the fragments refresh through
        // SendUpdate_UI with code 3013.
        if (requestCode == 8888) {// 拍照返回
            File file = new File(NewsFragment.path);
            if (ManageFile.is_exist(file)) {
                MyApplication.SendUpdate_UI("9", 3013, null, null, false);
            }
        }
        // -1 is RESULT_OK. The picked image's file path is read from the MediaStore DATA column
        // and stored in NewsFragment.path before the fragments refresh.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == -1 && data != null) { // 从相册选择返回
            Uri selectedImage = data.getData();
            if (selectedImage != null) {

                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String filePath = cursor.getString(columnIndex);
                cursor.close();
                System.out.println(filePath);
                NewsFragment.path = filePath;
                MyApplication.SendUpdate_UI("9", 3013, null, null, false);
            }
        }

    }

    private void Input_Dialog_save_name(boolean isStart) {
        is_auto_save_name = false;
        // Auto-save prefix dialog: 1, 5 and MATCH_PARENT go to InputDialog, and startTest runs
        // from the cancel listener, so the test begins when the dialog is cancelled.
        dialog2 = new InputDialog(MainActivity.this,
                R.style.save_DialogTheme,
                getResources().getString(R.string.auto_save_prefix),
                1, 5, ViewGroup.LayoutParams.MATCH_PARENT,
                handler);
        Window window = dialog2.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setAttributes(layoutParams);

        dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                startTest();
            }
        });
        dialog2.show();

    }


	// Blocking check for the instrument's calibration file: sends CheckFile and polls every 50 ms
	// for up to 5 seconds. Status 1 returns true; status 2 shows a toast and returns false. A
	// timeout or a failed send returns false without a toast, and a missing connection shows a
	// toast and returns false.
	public boolean CheckFile(){//检测是否有文件
		if(myApplication.is_connect){
			if(myApplication.instrument_isconnect){
				// Reset before sending so an earlier reply cannot be read as this one.
				MessgDeal.iCmdDoState_CheckFile_NewVer=0;
				if(myApplication.server.sendMsgLine(BaseTools.sendMessg("CheckFile", "OK", new String[]{myApplication.S_Connect,name[position]}))){
					long l=System.currentTimeMillis();
					while(true){
						if(System.currentTimeMillis()<l+5000){
							try {
								Thread.sleep(50);
							} catch (InterruptedException e1) {
							}
							if(MessgDeal.iCmdDoState_CheckFile_NewVer==1){
								return true;
							}else 
							if(MessgDeal.iCmdDoState_CheckFile_NewVer==2){
								updateToastNewVer_MSG(handler, R.string.file_no);
								return false;
							}
						}else{
							break;
						}
					}
				}
			}else{
				updateToastNewVer_MSG(handler,R.string.equipment_connect_null);
			}
		}else{
			updateToastNewVer_MSG(handler,R.string.equipment_connect_null);
		}
		return false;
	}

	// Called by TestDataNewVer before each run.
	public boolean CheckFileNewVer(){
		return CheckFile();
	}

	// Waits up to 5 seconds in 50 ms steps for MyApplication.is_DataReadyForSave, then saves even
	// if it never became true. The name is the saved prefix plus an underscore and a millisecond
	// timestamp; for prefix A it follows A_yyyy_MM_dd_HH_mm_ss_SSS.
	private void autoSaveManage() {
		// 最多等待5秒，直到数据可以保存
		long l0=System.currentTimeMillis();
		while(true){
			if(System.currentTimeMillis()<l0+5000){
				if(MyApplication.is_DataReadyForSave){
					break;
				}else{
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}else{
				break;
			}
		}
		if(myApplication.is_save_auto){
			save(MainActivity.this, myApplication.is_save_auto_name + "_"
					+ ManageDate.getDate("yyyy_MM_dd_HH_mm_ss_SSS")+"",
					false, false, true, MyApplication.data,
					MyApplication.datas, handler);
			auto_save_isok = true;
		}
		
		// Posted whether or not anything was saved, so the save button state follows the new data.
		updateBtnStateNewVer_MSG(handler);
	}


	// Old-flow auto integration: sends AutoIntTime with H_L and the upper integration time.
	// is_auto is set before thread_auto starts because its loop runs only while is_auto is true.
	public void auto_test() {
		if (myApplication.is_agile_low) {
			H_L = "Low";
		} else {
			H_L = "High";
		}
		server.sendMsgLine(BaseTools.sendMessg("AutoIntTime", "OK",
				new String[] { myApplication.S_Connect, name[position],
						H_L, myApplication.integral_time_hight + "" }));
		is_auto = true;
		int_progress = 0;
		Message msg = new Message();
		msg.what = 3111;
		handler.sendMessage(msg);

		new thread_auto().start();
	}

	Date curdate;
	SimpleDateFormat format;

	private String H_L;
	private boolean is_auto = false;
	private boolean first = true;
	private boolean finishRegistered = false;// 关闭广播是否已注册
	private int int_progress = 0;
	private boolean auto_save_isok = false;
	private int msg_what = 0;
	private boolean is_stop_ok = true;
	private boolean is_run_start = false;
	private int n = 0;
	private Bundle bundle;
	private boolean is_stop_oks = false;



	@Override
	public void onDestroy() {

		// isSocketOn false ends the reconnect loop after its current pass. The server threads and
		// Bluetooth links are then closed, scanning stops, and the receivers, service binding and
		// heartbeat timer are released.
		Log.d(TAG, "onDestroy");
		isSocketOn = false;
		handler.removeCallbacks(lowServerThread);
		handler.removeCallbacks(upServerThread);
		stopserver();
		mLeProxy.scanLeDevice(false);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		unbindService(mConn);//解除服务绑定
		unregisterReceiver(finishBroadcast);
		if (uphearttimer != null) {
			uphearttimer.cancel();
		}
		super.onDestroy();
	}

	//更新蓝牙连接及测量消息到主界面
	public static void updateTextNewVer_MSG(Handler handler, int iStartStrID) {
		// obtainMessage takes a pooled Message. These helpers are static so worker threads can
		// post view changes through any handler they hold.
		Message msg = handler.obtainMessage();
		msg.what = CHANGE_TEXT_ID;
		msg.arg1 = iStartStrID;
		handler.sendMessage(msg);
	}
	public static void updateMeasCountNewVer_MSG(Handler handler, int n) {
		Message msg = handler.obtainMessage();
		msg.what = CHANGE_COUNT_TIME;
		msg.arg1= n;
		handler.sendMessage(msg);
	}

	public static void updateToastNewVer_MSG(Handler handler, int iStartStrID) {
		Message msg = handler.obtainMessage();
		msg.what = CHANGE_TOAST_ID;
		msg.arg1= iStartStrID;
		handler.sendMessage(msg);
	}
	public static void updateTextNewVer_MSG(Handler handler, String strSN) {
		Message msg = handler.obtainMessage();
		msg.what = CHANGE_TEXT_STRING;
		msg.obj= strSN;
		handler.sendMessage(msg);
	}
	public static void updateBtnStateNewVer_MSG(Handler handler) {
		handler.sendEmptyMessage(CHANGE_BTN_STATE);
	}
	public  static void updateProgressState_MSG(Handler handler, int progress) {
		Log.d("updateProgressState_MSG", "progress is " + progress);
		// Clamps MyApplication.progress to 100 (120 becomes 100), while the bar receives the
		// progress argument unchanged.
		if (MyApplication.progress >= 100) {
			MyApplication.progress = 100;
		}
		Message msg = handler.obtainMessage();
		msg.what = CHANGE_PROGRESS_STATE;
		msg.arg1 = progress;
		handler.sendMessage(msg);
	}

	public void updateBtnStateNewVer() {
		// Three button states: idle has both starts enabled and stop disabled; stopping (stop
		// asked, run not ended) has all three disabled; running has only stop enabled.
		if (!bStateTestingNewVer) {
			v_start.setEnabled(true);
			v_start.setSelected(false);
			run_start.setEnabled(true);
			run_start.setSelected(false);
			stop.setEnabled(false);
		} else {
			if (bSetMeasStopNewVer) {
				v_start.setEnabled(false);
				v_start.setSelected(false);
				run_start.setEnabled(false);
				run_start.setSelected(false);
				stop.setEnabled(false);
			} else {
				v_start.setEnabled(false);
				v_start.setSelected(false);
				run_start.setEnabled(false);
				run_start.setSelected(false);
				stop.setEnabled(true);
			}
		}
		// Same save rule as onResume: disabled under auto-save, or when the first formatted value
		// is 0.
		if (myApplication.is_save_auto) {
			save.setEnabled(false);
		} else {
			save.setEnabled(true);
			if (myApplication.datas.get(0).getData().equals("0")) {
				save.setEnabled(false);
			}
		}
	}

	/**
	 * 自动积分时间
	 */
	private int AutoTimeNewVer() {
		// Asks the instrument to find an integration time and waits up to 15 seconds. The return
		// values match RES_STATE_*: status 1 gives 0 and stores auto_integral_time in
		// fAutoFindIntTime; 3 gives 4 (AD over); 5 or a stop request gives 3 (cancel); 2 gives 1
		// (failure); a timeout gives 2.
		MessgDeal.iCmdDoState_AutoTime_NewVer = 0;
		updateTextNewVer_MSG(handler, R.string.auto_measure);
		String strH_L;
		if (myApplication.is_agile_low) {
			strH_L = "Low";
		} else {
			strH_L = "High";
		}
		server.sendMsgLine(BaseTools.sendMessg("AutoIntTime", "OK",
				new String[]{myApplication.S_Connect, name[position], strH_L, myApplication.integral_time_hight + ""}));
		{
			long l0=System.currentTimeMillis();
			updateProgressState_MSG(handler, 0);
			while(true){
				if(bSetMeasStopNewVer){
					updateProgressState_MSG(handler, 0);
					updateTextNewVer_MSG(handler, R.string.cancel_measure);
					return 3;
				}else if(System.currentTimeMillis()<l0+15000){
					try {
						Thread.sleep(50);
					} catch (InterruptedException e1) {
					}
					if(MessgDeal.iCmdDoState_AutoTime_NewVer==1){
						fAutoFindIntTime = myApplication.auto_integral_time;
						return 0;
					}else if(MessgDeal.iCmdDoState_AutoTime_NewVer==3){
						updateTextNewVer_MSG(handler, R.string.measure_ad_over);
						return 4;
					}else if(MessgDeal.iCmdDoState_AutoTime_NewVer==5){
						updateTextNewVer_MSG(handler, R.string.cancel_measure);
						return 3;
					}else if(MessgDeal.iCmdDoState_AutoTime_NewVer==2){
						updateTextNewVer_MSG(handler, R.string.measure_false);
						return 1;
					}
				}else{
					break;
				}
			}
		}
		return 2;
	}
	private int SetTestNewVer(float fSetIntTime) {
		System.out.println("SetTestNewVer fSetIntTime = " + fSetIntTime);
		// Sends SetTest with link type, serial, DC, H_L, integration time and average count. It
		// then waits up to 5 seconds for status 1 (returns 0) or 2 (returns 1); a stop gives 3 and
		// a timeout 2.
		MessgDeal.iCmdDoState_SetTest_NewVer = 0;
			String strH_L;
			if (myApplication.is_agile_low) {
				strH_L = "Low";
			} else {
				strH_L = "High";
		}
		server.sendMsgLine(BaseTools.sendMessg("SetTest", "OK",
				new String[]{myApplication.S_Connect, name[position], myApplication.DC, strH_L, "" + fSetIntTime, "" + myApplication.average_number}));
		long l = System.currentTimeMillis();
		while (true) {
			if (System.currentTimeMillis() < l + 5000) {
				if (bSetMeasStopNewVer) {
					updateTextNewVer_MSG(handler, R.string.cancel_measure);
					return 3;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
				}
				if (MessgDeal.iCmdDoState_SetTest_NewVer == 1) {
					return 0;
				} else if (MessgDeal.iCmdDoState_SetTest_NewVer == 2) {
					return 1;
				}
			} else {
				break;
			}
		}
		return 2;
	}

	/**
	 * 测量
	 */
	private int MeasDataNewVer(float fSetIntTime) {
		// Starts a measurement and waits up to integration time × averages + 10000 ms; 100 ms × 10
		// averages gives 11000 ms. Status 1 returns 0, 2 returns 1, 3 returns 4 (AD over), and 5
		// or 4 returns 3 with cancel or need_call text. A timeout returns 2.
		MessgDeal.iCmdDoState_StartMeas_NewVer = 0;
		// df1 prints one decimal, so 100 ms shows as (100.0ms).
		updateTextNewVer_MSG(handler, resources.getString(R.string.now_measure) + "(" + df1.format(fSetIntTime) + "ms)");
		server.sendMsgLine(BaseTools.sendMessg("StartMeas", "OK",
				new String[] {myApplication.S_Connect, name[position]}));
		int iTestCycle = (int) (fSetIntTime * myApplication.average_number + 10000.0F);
		long l = System.currentTimeMillis();
		while (true) {
			if (bSetMeasStopNewVer) {
				updateProgressState_MSG(handler, 0);
				updateTextNewVer_MSG(handler, R.string.cancel_measure);
				return 3;
			}else if (System.currentTimeMillis() < l + iTestCycle) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
				}
				if (MessgDeal.iCmdDoState_StartMeas_NewVer == 1) {
					updateProgressState_MSG(handler, 100);
					updateTextNewVer_MSG(handler, R.string.measure_stop);
					return 0;
				} else if (MessgDeal.iCmdDoState_StartMeas_NewVer == 2) {
					updateTextNewVer_MSG(handler, R.string.measure_false);
					updateProgressState_MSG(handler, 0);
					return 1;
				} else if (MessgDeal.iCmdDoState_StartMeas_NewVer == 3) {
					updateProgressState_MSG(handler, 100);
					updateTextNewVer_MSG(handler, R.string.measure_ad_over);
					return 4;
				}else if (MessgDeal.iCmdDoState_StartMeas_NewVer == 5) {
					updateProgressState_MSG(handler, 0);
					updateTextNewVer_MSG(handler, R.string.cancel_measure);
					return 3;
				}else if (MessgDeal.iCmdDoState_StartMeas_NewVer == 4) {
					updateProgressState_MSG(handler, 0);
					updateTextNewVer_MSG(handler, R.string.need_call);
					return 3;
				}
			} else {
				return 2;
			}
		}
	}

	private int MeasOnlyEDataNewVer() {
		// Only-E mode measurement: sends MeasDetectorPh? with 0 and waits up to 5 seconds. Status
		// 1 returns 0, status 2 returns 1, a stop returns 3 and a timeout returns 2.
		MessgDeal.iCmdDoState_MeasDetector_NewVer = 0;
		myApplication.server.sendMsgLine(BaseTools.sendMessg(
				"MeasDetectorPh?", "OK", new String[]{
						myApplication.S_Connect, name[position], "0"}));
		long l = System.currentTimeMillis();
		while (true) {
			if (bSetMeasStopNewVer) {
				updateProgressState_MSG(handler, 0);
				updateTextNewVer_MSG(handler, R.string.cancel_measure);
				return 3;
			}else if (System.currentTimeMillis() < l + 5000) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
				}
				if (MessgDeal.iCmdDoState_MeasDetector_NewVer == 1) {
					updateProgressState_MSG(handler, 100);

					return 0;
				} else if (MessgDeal.iCmdDoState_MeasDetector_NewVer == 2) {

					return 1;
				}
			} else {
				return 2;
			}
		}
	}

	private int GetDataNewVer() {
		// Reads the measured values with ReadAllValue?; a stop returns 3 without changing the
		// label, status 1 returns 0, status 2 returns 1 and a 5 second timeout returns 2.
		MessgDeal.iCmdDoState_ReadAllData_NewVer = 0;
		server.sendMsgLine(BaseTools.sendMessg("ReadAllValue?", "OK", new String[]{
				myApplication.S_Connect, name[position]}));
		long l0 = System.currentTimeMillis();
		while (true) {
			if (bSetMeasStopNewVer) {

				return 3;
			} else if (System.currentTimeMillis() < l0 + 5000) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
				}
				if (MessgDeal.iCmdDoState_ReadAllData_NewVer == 1) {
					return 0;
				} else if (MessgDeal.iCmdDoState_ReadAllData_NewVer == 2) {
					return 1;
				}
			} else {
				break;
			}
		}
		return 2;
	}

	private int GetSpecDataNewVer() {
		// Reads the spectrum with ReadSpectrumData? and step 0.1, using the same return codes and
		// 5 second limit as GetDataNewVer.
		MessgDeal.iCmdDoState_ReadSpecData_NewVer = 0;
		server.sendMsgLine(BaseTools.sendMessg("ReadSpectrumData?", "OK", new String[]{
				myApplication.S_Connect, name[position], "0.1"}));
		long l0 = System.currentTimeMillis();
		while (true) {
			if (bSetMeasStopNewVer) {
				return 3;
			} else if (System.currentTimeMillis() < l0 + 5000) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
				}
				if (MessgDeal.iCmdDoState_ReadSpecData_NewVer == 1) {
					return 0;
				} else if (MessgDeal.iCmdDoState_ReadSpecData_NewVer == 2) {
					return 1;
				}
			} else {
				break;
			}
		}
		return 2;
	}


	public void StartServer(){
		if(mLeProxy==null){
			mLeProxy = LeProxy.getInstance();
		}
		mLeProxy.scanLeDevice(true);
        // Both static stop flags are cleared before the threads are built, because stopserver
        // leaves them true.
        WIFI_LowerServer.isStoped =false;
        upperServer.isStoped =false;
		lowServerThread = new WIFI_LowerServer();
		lowServerThread.start();
		upServerThread = new upperServer();
		upServerThread.start();
	}

    public void stopserver(){
        // Disconnects the LE link at the address stored by BTSetToWork, closes every server socket
        // and Bluetooth thread, then marks both servers stopped and interrupts and cancels their
        // threads.
        System.out.println("LeP stopserver function address = " + address);
        LeProxy.getInstance().disconnect(address);
		closeAllTimerandThread();
		WIFI_LowerServer.isStoped=true;
		upperServer.isStoped=true;
		if(lowServerThread!=null) {
			//处理低端服务及相关连接
			lowServerThread.interrupt();
			lowServerThread.cancel();
			lowServerThread = null;
		}
		if(upServerThread!=null) {
			upServerThread.interrupt();
			upServerThread.cancel();
			upServerThread = null;
		}
	}
	@SuppressLint("NewApi")
	public synchronized void BT_startSearch(){
		LeProxy.getInstance().scanLeDevice(true);
	}

	private void closeAllTimerandThread(){
		// Closes each lower-server client's heartbeat timer and socket; a RuntimeException ends
		// the loop, and the list is cleared afterwards either way.
		for (int i = 0, size = WIFI_LowerServer.socketList.size(); i < size; i++) {
			try {
				WIFI_LowerServerThread lowServer = WIFI_LowerServer.socketList.get(i).getLowClassObject();
				if (lowServer != null) {
					lowServer.closeheartTimer();
					lowServer.cancelsock();
				}
			} catch(RuntimeException e) {
				e.printStackTrace();
				break;
			}
		}
		WIFI_LowerServer.socketList.clear();
		// Always closes the first entry, so this loop ends only if closethread removes its own
		// entry from upperServer.socketList.
		while (upperServer.socketList.size()> 0){
			upperServer.socketList.get(0).getUpClassObject().closethread();
		}
		// Closes the Bluetooth communication thread and clears the singleton's reference so the
		// next connection creates a new one.
		if(BT_ConnectThread.getCommThread()!=null)
		{
			BT_ConnectThread.getCommThread().closethread();
			BT_ConnectThread.getInstance().setCommThreadNull();
		}
		if (btConnectThread!=null)
		{
			btConnectThread.cancelBTSocket();
			btConnectThread=null;
		}
		upperServer.socketList.clear();
	}
	@SuppressLint("NewApi")
	public void search() {
		// Asks the adapter to turn on when it is off.
		if(!adapter.isEnabled()){
			adapter.enable();
		}
	}

	/**
	 * 传入设备名字，返回蓝牙地址，返回null 则为没找到该设备
	 * 
	 * @param name
	 * @return
	 */
	public String BTNameToAddress(String name) {

		// Returns the address part of the first list entry that contains the name as a substring.
		// An entry of SN, newline and address splits on the newline, and index 1 is the address;
		// no match returns null.
		if (mNewBtDevicesArrayAdapter.getCount() > 0) {
			for (int i = 0; i < mNewBtDevicesArrayAdapter.getCount(); i++) {
				if (mNewBtDevicesArrayAdapter.getItem(i).contains(name)) {
					return mNewBtDevicesArrayAdapter.getItem(i).split("\n")[1];
				}
			}
		}
		return null;
	}

	// 判断是否可以添加进去arrayadapter
	@SuppressLint("NewApi")
	private synchronized boolean isBTDevOK(ArrayAdapter<String> ad,
			BluetoothDevice dev) {
		// Accepts a named device only if its name is 16 characters long or contains SPIC, and only
		// if its name, newline and address are not already listed.
		if (null == ad || null == dev || dev.getName() == null) {
			if (null == ad) {
				Log.e("tag", "adapter == null");
			}
			if (null == dev) {
				Log.e("tag", "dev==null");
			}
			return false;
		}
		System.out.println("dev.getName() == " + dev.getName());
		if (!(dev.getName().length() == 16 || dev.getName().contains("SPIC"))) {
			return false;
		}
		if (ad.getCount() > 0) {
			for (int i = 0; i < ad.getCount(); i++) {
				Log.d("isBTDevOK", "adapter.getCount()=" + ad.getCount()
						+ "this time=" + i);
				if (dev != null && dev.getName() != null
						&& ad.getItem(i).equals(
								dev.getName() + "\n" + dev.getAddress())) {
					Log.d("isBTDevOK", "is have");
					return false;
				}
			}
		}
		return true;
	}

	// 将上位机JSON命令解析为命令码及参数
	private synchronized cmdToPara getCommand(String json) throws JSONException {
		// Parses the upper computer's JSON into the command string and parameters, then maps the
		// string to a numeric code; for example, StartMeas gives 353 and an unknown string gives
		// 0. A parse failure or a null bean returns null.
		if (json != null && json != "") {
			cmdToPara cmdtopara = new cmdToPara();
			try {
				JsonBean bean = gson.fromJson(json, JsonBean.class);
				if (bean == null) {
					return null;
				}
				cmdtopara.cmdstr = bean.getCMD();
				cmdtopara.para = bean.getParameters();
				System.out.println("cmdToPara cmdtopara.cmdstr = " + cmdtopara.cmdstr);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("json_cmd=" + json);
				return null;
			}
			cmdtopara.upcommand = cmdtopara.cmdstr.equals("ServerSoftVer?") ? 256
					: cmdtopara.cmdstr.equals("BTOpen") ? 257
					: cmdtopara.cmdstr.equals("BTClose") ? 258
					: cmdtopara.cmdstr.equals("BTIsOpen") ? 259
					: cmdtopara.cmdstr.equals("BTOnlineList") ? 260
					: cmdtopara.cmdstr.equals("ListBTSN") ? 261
					: cmdtopara.cmdstr.equals("ListWifiSN") ? 262
					: cmdtopara.cmdstr.equals("ConfigServer") ? 264
					: cmdtopara.cmdstr.equals("ReadServerConfig") ? 265
					: cmdtopara.cmdstr.equals("BTSearch") ? 274
					: cmdtopara.cmdstr.equals("DeviceSoftVer?") ? 288
					: cmdtopara.cmdstr.equals("BTSetToWorkSN") ? 289
					: cmdtopara.cmdstr.equals("Model?") ? 290
					: cmdtopara.cmdstr.equals("SN?") ? 292
					: cmdtopara.cmdstr.equals("ModifySN") ? 293
					: cmdtopara.cmdstr.equals("ServiceIP?") ? 294
					: cmdtopara.cmdstr.equals("ModifyServiceIP") ? 295
					: cmdtopara.cmdstr.equals("SetWifi") ? 296
					: cmdtopara.cmdstr.equals("Charge?") ? 320
					: cmdtopara.cmdstr.equals("WLRange?") ? 272
					: cmdtopara.cmdstr.equals("Wifi?") ? 321
					: cmdtopara.cmdstr.equals("IntTimeRange?") ? 298
					: cmdtopara.cmdstr.equals("SetTest") ? 322
					: cmdtopara.cmdstr.equals("ConfigMeter") ? 324
					: cmdtopara.cmdstr.equals("ReadConfig?") ? 323
					: cmdtopara.cmdstr.equals("CCDPix?") ? 273
					: cmdtopara.cmdstr.equals("StopMeas") ? 325
					: cmdtopara.cmdstr.equals("ClientSN?") ? 299
					: cmdtopara.cmdstr.equals("AutoIntTime") ? 352
					: cmdtopara.cmdstr.equals("StartMeas") ? 353
					: cmdtopara.cmdstr.equals("ReadAllValue?") ? 326
					: cmdtopara.cmdstr.equals("ReadSpectrumData?") ? 327
					: cmdtopara.cmdstr.equals("MeasDetectorPh?") ? 356
					: cmdtopara.cmdstr.equals("Zero") ? 357
					: cmdtopara.cmdstr.equals("ZeroAll") ? 358
					: cmdtopara.cmdstr.equals("ZeroDetectorPh") ? 359
					: cmdtopara.cmdstr.equals("SampleAD") ? 360
					: cmdtopara.cmdstr.equals("SampleDetectorPhAD") ? 361
					: cmdtopara.cmdstr.equals("SpectrumCal") ? 368
					: cmdtopara.cmdstr.equals("DetectorCal") ? 369
					: cmdtopara.cmdstr.equals("AutoIntTimeProgress") ? 332
					: cmdtopara.cmdstr.equals("MeasProgress") ? 333
					: cmdtopara.cmdstr.equals("ZeroAllProgress") ? 328
					: cmdtopara.cmdstr.equals("CheckFile") ? 329
					: cmdtopara.cmdstr.equals("SaveSpectrumCal") ? 378
					: cmdtopara.cmdstr.equals("WriteAlltoFlash") ? 374
					: cmdtopara.cmdstr.equals("ReadAllFromFlash") ? 375
					: cmdtopara.cmdstr.equals("ReadFlashProgress") ? 330
					: cmdtopara.cmdstr.equals("WriteFlashProgress") ? 331
					: cmdtopara.cmdstr.equals("SetRestTime") ? 379
					: cmdtopara.cmdstr.equals("ReadRestTime") ? 380 : 0;
			return cmdtopara;
		}
		return null;
	}

	public void DealtwithCmd(String cmd) throws IOException {
		System.out.println("DealtwithCmd " + cmd);
		// Replaced by getCommand's result; a null result ends handling without a reply.
		cmdToPara cmdtopara = new cmdToPara();
		if (cmd != null) {
			try {
				if (cmd == "") {
					return;
				}
				System.out.println("server get =" + cmd);
				try {
					cmdtopara = getCommand(cmd);
					if (cmdtopara == null) {
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					System.out.println("upsocket getCommand e =" + e.toString());
				}
				System.out.println("DealtwithCmd up receive a message " + cmdtopara.upcommand + ",cmdtopara.upcommand=" + cmd);
				// Routing by code. 299 (ClientSN?) only resets the heartbeat count. 256..281 are
				// server commands: 274 BTSearch is handled here, the rest (including 272 WLRange? and
				// 273 CCDPix?) go to upperHandler. Any other positive code goes to the instrument through
				// sendUpLowMessage, and 0 is only logged. Every positive code resets
				// clientalivecount.
				if (cmdtopara.upcommand == 299) {
					clientalivecount = 0;
				} else if (cmdtopara.upcommand >= 256 && cmdtopara.upcommand <= 281) {
					// 服务器相关命令
					clientalivecount = 0;
					if (cmdtopara.upcommand == 274) {
						Log.d("btsearch", "up into btSearch");
						// btSearch makes a second BTSearch answer ERROR while one is running. The
						// caller's thread is held about 5.3 s (300 ms, the scan start, then 5 s)
						// before OK is sent.
						if (!btSearch) {
							btSearch = true;
							Log.d("btsearch", "up s  btSearch");
							try {
								Thread.sleep(300);
								BT_startSearch();
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							btSearch = false;
							respondcmd("BTSearch", "OK", PARANULL, null);
						} else {
							respondcmd("BTSearch", "ERROR", PARANULL, null);
						}
					} else {
						upperHandler.getInstance().UpsendMessage(cmdtopara.upcommand, cmdtopara.para, null);
					}
				} else if (cmdtopara.upcommand > 0) {
					// 仪器相关命令
					clientalivecount = 0;
					sendUpLowMessage(cmdtopara.upcommand, cmdtopara.para, null, cmdtopara.cmdstr);
				} else if (cmdtopara.upcommand == 0) {
					Log.e(TAG, "cmdtopara.upcommand == 0");
				} else {
					Log.d(TAG, "getCommand error");
				}
			} catch (Exception e) {
				Log.d(TAG, "outer Exception");
				e.printStackTrace();
			}
		}
	}

	public void respondcmd(String cmd, String state, String[] parameters, Socket socket) {
		// Builds a reply with Parameters, State and CMD, ends it with CR LF and passes it to
		// GetMessgDeal of the SocketServer singleton when one exists.
		Map<String, Object> respondMap = new HashMap<String, Object>();
		respondMap.put("Parameters", parameters);
		respondMap.put("State", state);
		respondMap.put("CMD", cmd);
		String respondstr = gson.toJson(respondMap) + "\r\n";
		Log.d("respondcmd", "server send respondstr = " + respondstr);
		if (SocketServer.getServer() != null) {
			SocketServer.getServer().GetMessgDeal(respondstr);
		}
		System.out.println("respondcmd over");
	}

	public void BTSetToWork(String btName) {
		// A null name or an address not in the Bluetooth list posts 1000, so the view returns to
		// the disconnected state without starting a connection.
		if (btName == null) {
			handler.sendEmptyMessage(1000);
			return;
		}
		if (adapter != null) {
			String btAddress = getInstance().BTNameToAddress(btName);
			// Stored so stopserver can later disconnect this address.
			getInstance().address = btAddress;
			if (btAddress == null) {
				Log.e(TAG, "address==null");
				handler.sendEmptyMessage(1000);
				return;
			}
			device = adapter.getRemoteDevice(btAddress);
		} else {
			Log.e(TAG, "MainActivity.adapter==null");
			adapter = BluetoothAdapter.getDefaultAdapter();
			device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(getInstance().BTNameToAddress(btName));
		}
		if (device != null) {
			// Starts the singleton connection thread for the device chosen above.
			BT_ConnectThread.getInstance().start();
		} else {
			Log.e(TAG, "MainActivity.device == null");
			handler.sendEmptyMessage(1000);
		}
	}

	public synchronized void sendUpLowMessage(int command, String[] parameters, Socket socket, String cmdstr) {
		// synchronized, so instrument commands from different threads run one at a time, including
		// the long BTSetToWorkSN wait. Parameters must begin with the link type and the serial;
		// only the BT link is handled.
		System.out.println("sendUpLowMessage " + command + "  " + Arrays.toString(parameters));
		try {
			if (parameters.length < 2) {
				Log.d("upperServerThread", "mess length is less than 2 ,no SN or BT/Wifi");
				return;
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("Parameters", parameters);
			map.put("Socket", socket);
			if (parameters[0].equals("BT")) {
				// Without a communication thread, every command except the connect command 289 is
				// answered with ERROR, followed by an ERROR ListBTSN reply carrying BTConnectedSN.
				if (command != 289 && BT_ConnectThread.getCommThread() == null) {
					Log.w(TAG, "BT_ConnectThread.getCommThread() == null");
					respondcmd(cmdstr, "ERROR", PARANULL, null);
					respondcmd("ListBTSN", "ERROR", new String[]{getInstance().BTConnectedSN}, null);
					return;
				}
				if (command == 289) {
					// 连接指定SN的蓝牙仪器
					if (parameters.length > 1 && parameters[1] != null) {
						// After starting the connection, it waits up to 10 seconds in 100 ms steps
						// while BTDevStatus stays 0; status 2 means the link is ready.
						BTSetToWork(parameters[1]);
						long l0 = System.currentTimeMillis();
						if (BT_CommunicationThread.BTDevStatus != 2) {
							while (BT_CommunicationThread.BTDevStatus == 0
									&& System.currentTimeMillis() < l0 + 10000L) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						try {
							if (BT_CommunicationThread.BTDevStatus != 2) {
								Log.e(TAG, "BTDevStatus!=Common_Constant.STATE_INIT_OK");
							}
							// Serial matches the linked device and the status is not yet 2:
							// FLASHING is sent, then it waits up to 270000 ms (4.5 minutes) in 50
							// ms steps, posting progress. It stops early if the instrument
							// disconnects, and answers OK with FLASH on reaching 2, else ERROR.
							if (parameters[1].equals(getInstance().BTConnectedSN)) {
								if (BT_CommunicationThread.BTDevStatus != 2) {
									respondcmd("BTSetToWorkSN", "FLASHING", PARANULL, null);
									long l1 = System.currentTimeMillis();
									while (System.currentTimeMillis() < l1 + 270000L
											&& BT_CommunicationThread.BTDevStatus != 2) {
										Log.d("BT_CommunicationThread",
												"BT_CommunicationThread.BTDevStatus = "
														+ BT_CommunicationThread.BTDevStatus);
										try {
											Thread.sleep(50);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										if (!myApplication.instrument_isconnect) {
											break;
										}
										handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
									}
									System.out.println("LeP MainActivity CMD_BT_SETTOWORK_SN BT_CommunicationThread.BTDevStatus = "
											+ BT_CommunicationThread.BTDevStatus);
									if (BT_CommunicationThread.BTDevStatus == 2) {
										respondcmd("BTSetToWorkSN", "OK", PARANULL2, null);
										return;
									}
									respondcmd("BTSetToWorkSN", "ERROR", PARANULL, null);
									return;
								}
								// Already ready: plain OK. A different serial gets ERROR below.
								respondcmd("BTSetToWorkSN", "OK", PARANULL, null);
								Log.e(TAG, "BT_CommunicationThread.BTDevStatus == Common_Constant.STATE_INIT_OK");
							} else {
								respondcmd("BTSetToWorkSN", "ERROR", PARANULL, null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return;
				}
				// Codes 320 to 336 report a failed msgExcute as an ERROR reply; other codes are
				// sent without checking the result.
				if (command >= 320 && command <= 336) {
					Log.d(TAG, "else =  BT_ConnectThread.getCommThread().msgExcute");
					boolean res = BT_ConnectThread.getCommThread().msgExcute(command, map);
					Log.d(TAG, "else =  BT_ConnectThread.getCommThread().msgExcute res = " + res);
					if (!res) {
						respondcmd(cmdstr, "ERROR", PARANULL, null);
					}
				} else {
					BT_ConnectThread.getCommThread().msgExcute(command, map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "e =  " + e.toString());
		}
	}

	// 客户端心跳计时
	public void heartBeatTimerRun() {
		// Each tick adds 1 to clientalivecount, and any command handled by DealtwithCmd resets it.
		// After 11 silent seconds a ClientSN? reply is sent every second; after 31 only a log line
		// is written. The task is created and scheduled only on the first call.
		uphearttimer = new Timer();
		if (uphearttimerTask == null) {
			uphearttimerTask = new TimerTask() {
				@Override
				public void run() {
					clientalivecount++;
					if (clientalivecount > 30) {
						Log.d(TAG, "Client is over!");
					} else if (clientalivecount > 10) {
						respondcmd("ClientSN?", "ok", PARANULL, null);
					}
				}
			};
			uphearttimer.schedule(uphearttimerTask, 0, 1000);
		}
	}

	// Loads the colour calculation tables from the assets; onCreate starts it once.
	public Thread initThread = new Thread() {

		@Override
		public void run() {
			AssetManager assetManager = getResources().getAssets();
			try {
				LibCalcColor_Android.GetInstance().CIE_Init(assetManager);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	};

	// 蓝牙设备列表
	private class DeviceListAdapter extends BaseAdapter {

		/**
		 * Devices kept in discovery order; BluetoothDevice.equals compares addresses, so a device
		 * is added once and the list redraws only when it grows.
		 */
		List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();

		void addDevice(BluetoothDevice device) {
			if (!deviceList.contains(device)) {
				deviceList.add(device);
				this.notifyDataSetChanged();
			}
		}

		void clear() {
			deviceList.clear();
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return deviceList.size();
		}

		@Override
		public BluetoothDevice getItem(int position) {
			return deviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			View view;
			// Reuses the recycled TextView when one is given; each row shows name, newline and
			// address.
			if (convertView == null) {
				textView = new TextView(MainActivity.this);
				textView.setPadding(24, 18, 24, 18);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				view = textView;
			} else {
				textView = (TextView) convertView;
				view = convertView;
			}

			BluetoothDevice device = getItem(position);

			textView.setText(device.getName() + "\n" + device.getAddress());
			return view;
		}
	}

	// Result of getCommand: the raw command string, its parameters and the numeric code that
	// DealtwithCmd routes on.
	private class cmdToPara {
		public String cmdstr;
		public String[] para;
		public int upcommand;
	}

	// 测量流程：自动积分时间 -> 设置测试参数 -> 测量 -> 读取数据和光谱 -> 自动保存
	private class TestDataNewVer extends Thread {

		/**
		 * Runs one live test: CheckFile, then cycles of optional auto integration, SetTest,
		 * measure, read values and spectrum, and auto-save. Inside the labelled block, continue
		 * retries the cycle with the same integration time, break testStep ends the run through
		 * the cleanup after the block, and a plain break leaves the inner loop so the outer loop
		 * forces a new auto integration.
		 */
		@Override
		public void run() {
			// Without the calibration file the run ends before any command is sent.
			if (!CheckFileNewVer()) {
				bStateTestingNewVer = false;
				updateBtnStateNewVer_MSG(handler);
				return;
			}
			MyApplication.lLastTime = System.currentTimeMillis();
			int iResult = 0;
			int iAutoFailCount = 0;
			// Default integration time; only-E mode never changes it because it skips both
			// integration branches.
			float fIntTime = 100.0F;
			while (true) {
				boolean bNeedAutoTime = true;
				while (true) {
					testStep:
					{
						// A stop request or a lost instrument ends the run at the top of each
						// cycle.
						if (bSetMeasStopNewVer || !myApplication.instrument_isconnect) {
							break testStep;
						}
						MyApplication.progress = 0;
						updateProgressState_MSG(handler, 0);
						if (!myApplication.isOnlyETestMode) {
							if (myApplication.is_integral_auto) {
								if (bNeedAutoTime) {
									iResult = AutoTimeNewVer();
									Log.d(TAG, "AutoTimeNewVer iResult=" + iResult);
									if (iResult != 0) {
										try {
											Thread.sleep(200);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										updateBtnStateNewVer_MSG(handler);
										// Failed auto integration is retried up to 3 times; the
										// fourth consecutive failure ends the run, and a success
										// resets the count to 0.
										if (++iAutoFailCount > 3) {
											break testStep;
										}
										continue;
									}
									fIntTime = fAutoFindIntTime;
									iAutoFailCount = 0;
									bNeedAutoTime = false;
								}
							} else {
								// Manual integration: the time from settings is used for every
								// cycle.
								fIntTime = myApplication.integral_time * 1.0F;
								bNeedAutoTime = false;
							}
						} else {
							// Only-E mode sets MessgDeal.is_main and shows the single or
							// continuous label, then measures without SetTest.
							MessgDeal.is_main = true;
							if (testModeNewVer == TEST_MODE_SINGLE) {
								updateTextNewVer_MSG(handler, R.string.measure_lum_one);
							} else {
								updateTextNewVer_MSG(handler, R.string.measure_lum_two);
							}
						}
						if (bSetMeasStopNewVer) {
							updateMeasCountNewVer_MSG(handler, MyApplication.iNum);
							updateTextNewVer_MSG(handler, R.string.cancel_measure);
							break testStep;
						}
						Log.d(TAG, "AutoTimeNewVer iResult=" + iResult);
						if (!myApplication.isOnlyETestMode) {
							iResult = SetTestNewVer(fIntTime);
							System.out.println("myApplication.isOnlyETestMode == false iResult-->" + iResult);
							// A failed SetTest retries the cycle after 200 ms with no retry limit,
							// until stop or disconnect.
							if (iResult != 0) {
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								updateBtnStateNewVer_MSG(handler);
								continue;
							}
						}
						if (!myApplication.isOnlyETestMode) {
							iResult = MeasDataNewVer(fIntTime);
						} else {
							iResult = MeasOnlyEDataNewVer();
						}
						Log.d(TAG, "!!myApplication.isOnlyETestMode-->" + myApplication.isOnlyETestMode);
						// AD溢出时重新自动积分
						if (!myApplication.isOnlyETestMode && myApplication.is_integral_auto
								&& iResult == RES_STATE_AD_OVER) {
							break;
						}
						Log.d(TAG, "2222222222222222222222222222222 iResult=" + iResult
								+ "  is_run_start = " + is_run_start);
						// Other measurement failures retry the cycle after 200 ms in continuous
						// mode; a single run ends.
						if (iResult != 0) {
							if (is_run_start) {
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								updateBtnStateNewVer_MSG(handler);
								continue;
							}
							break testStep;
						}
						if (bSetMeasStopNewVer) {
							break testStep;
						}
						if (!myApplication.isOnlyETestMode) {
							iResult = GetDataNewVer();
							Log.d(TAG, "readAllValue iResult=" + iResult);
							// A failed read of values or spectrum retries the whole cycle,
							// including the measurement.
							if (iResult != 0) {
								updateBtnStateNewVer_MSG(handler);
								continue;
							}
							iResult = GetSpecDataNewVer();
							Log.d(TAG, "readspectrum iResult=" + iResult);
							if (iResult != 0) {
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								updateBtnStateNewVer_MSG(handler);
								continue;
							}
						}
						// Runs on this worker thread, so the up-to-5-second wait for data does not
						// block the UI here.
						autoSaveManage();
						Log.d(TAG, "3 iResult=" + iResult + "  testModeNewVer = " + testModeNewVer);
						// A single run finishes with a full bar, the count raised by one and the
						// stopped label.
						if (testModeNewVer == TEST_MODE_SINGLE) {
							updateProgressState_MSG(handler, 100);
							MyApplication.iNum++;
							updateMeasCountNewVer_MSG(handler, MyApplication.iNum);
							updateTextNewVer_MSG(handler, R.string.measure_stop);
							Log.d(TAG, "testModeNewVer == TEST_MODE_SINGLE=");
							break testStep;
						}
						MyApplication.iNum++;
						updateMeasCountNewVer_MSG(handler, MyApplication.iNum);
						Log.d(TAG, "4 n=" + n);
						// 连续测量时，信号过弱或过强则重新自动积分
						if (!myApplication.isOnlyETestMode && myApplication.is_integral_auto) {
							// For example, a peak of 30000 with integration time 200 below a
							// maximum of 1000 forces a new auto integration; a peak of 60000
							// forces one whatever the time is.
							if (MessgDeal.fCurrIpNewVer <= 35000.0F
									&& fIntTime < myApplication.integral_time_hight) {
								bNeedAutoTime = true;
							} else if (MessgDeal.fCurrIpNewVer >= 59800.0F) {
								bNeedAutoTime = true;
							}
						}
						// Continuous cycles are spaced 1 second apart; with stop set, control
						// falls through to the cleanup below.
						if (!bSetMeasStopNewVer) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					}
					Log.d(TAG, "bSetMeasStopNewVer=" + bSetMeasStopNewVer);
					// Every ending path clears the running flag and redraws the buttons before the
					// thread returns.
					bStateTestingNewVer = false;
					updateBtnStateNewVer_MSG(handler);
					return;
				}
			}
		}
	}

	// 读取Flash进度
	public class readFlash_Progress extends Thread {

		/**
		 * Sends ReadFlashProgress once a second while is_read holds, for at most WAIT_TIME
		 * seconds. The percentage is i × 100 / 270, so 135 seconds shows 50 and 270 shows 100.
		 * Running out of time posts 999 with arg1 0 and cancels the dialog.
		 */
		@Override
		public void run() {
			int i = 0;
			while (is_read && i < WAIT_TIME) {
				if (is_read) {
					myApplication.server.sendMsgLine(BaseTools.sendMessg("ReadFlashProgress", "OK",
							new String[]{myApplication.S_Connect, MainActivity.name[MainActivity.position]}));
				}
				mProgress = 100 * i / 270;
				Message msg = handler.obtainMessage();
				msg.what = 1001;
				handler.sendMessage(msg);
				try {
					sleep(1000);
					i++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (is_read && i >= WAIT_TIME) {
				Message msg = handler.obtainMessage();
				msg.what = 999;
				if (i >= WAIT_TIME) {
					msg.arg1 = 0;
				} else {
					msg.arg1 = 1;
				}
				handler.sendMessage(msg);
				if (progressDialog != null) {
					progressDialog.cancel();
				}
			}
		}
	}

	// Old-flow auto integration poller: while is_auto holds, it sends AutoIntTimeProgress about
	// once a second (200 ms before the send, 800 ms after). It posts 3011 when the server link is
	// down or 3010 when the instrument is gone, then ends.
	public class thread_auto extends Thread {

		@Override
		public void run() {
			while (is_auto) {
				if (!myApplication.is_connect) {
					Message msg = new Message();
					msg.what = 3011;
					handler.sendMessage(msg);
					break;
				} else if (myApplication.instrument_isconnect) {
					try {
						sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (is_auto)
						server.sendMsgLine(BaseTools.sendMessg(
								"AutoIntTimeProgress", "OK",
								new String[]{myApplication.S_Connect,
										MainActivity.name[MainActivity.position]}));
					try {
						sleep(800);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					Message msg = new Message();
					msg.what = 3010;
					handler.sendMessage(msg);
					break;
				}
			}
		}
	}

	// Same loop as thread_auto, but it runs while one_start holds and sends MeasProgress.
	public class thread_fastness extends Thread {

		@Override
		public void run() {
			while (one_start) {
				if (!myApplication.is_connect) {
					Message msg = new Message();
					msg.what = 3011;
					handler.sendMessage(msg);
					break;
				} else if (myApplication.instrument_isconnect) {
					try {
						sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (one_start)
						server.sendMsgLine(BaseTools.sendMessg(
								"MeasProgress", "OK",
								new String[]{myApplication.S_Connect,
										MainActivity.name[MainActivity.position]}));
					try {
						sleep(800);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					Message msg = new Message();
					msg.what = 3010;
					handler.sendMessage(msg);
					break;
				}
			}
		}
	}

	// Keeps the reconnect loop in socketConnect running; onDestroy clears it.
	boolean isSocketOn=true;
	public ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		// Keeps the application key, position_ViewPager and the highlighted tab in step with the
		// page, and stops any drag in progress.
		@Override
		public void onPageSelected(int arg0) {
			System.out.println(">>>>>>>>>" + arg0);
			myApplication.key = arg0;
			position_ViewPager = arg0;
			mViewPager.setCurrentItem(arg0);
			selectTab(arg0);
			DragView.stopDrag();
		}
	};
	// Selects the current demo pair, from 0 to 4; CMD_UPDATE_DEMO_DATA advances it after each demo
	// result.
	private int iDemoModeIndex = 0;
	// Stored in pairs: index 2k is the data file and 2k + 1 the spectrum file of demo k.
	private String[] sDemoFile =
		{
			"test1_Data.xml", "test1_Spectrum.xml",
			"test2_Data.xml", "test2_Spectrum.xml",
			"test3_Data.xml", "test3_Spectrum.xml",
			"test4_Data.xml", "test4_Spectrum.xml",
			"test5_Data.xml", "test5_Spectrum.xml"
		};
	// Label suffixes for demo indexes 0 to 2; indexes 3 and 4 use localized strings in the
	// handler.
	private String[] sDemoFileName = {"LED-3000K", "LED-6000K", "OLED", "卤钨灯", "荧光灯"};

	private HistorySpectrum LoadFileForDemoFileSpectrum(String sFilePath) {
		// Reads the asset into a buffer sized by available() in one read, decodes it as UTF-8 and
		// deserializes it with XStream. An IOException returns null.
		HistorySpectrum spectrumReturn = null;
		try {
			InputStream is = assetManager
					.open(sFilePath);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);

			String res = EncodingUtils.getString(buffer, "UTF-8");
			is.close();
			XStream xstream = new XStream();
			xstream.aliasPackage("historySpectrum",
					"com.lanbera.sis_20.bean.HistorySpectrum");
			// XStream's type permissions allow only classes whose names match this wildcard to be
			// created from the XML.
			xstream.allowTypesByWildcard(new String[]{"com.lanbera.sis_20.**"});
			spectrumReturn = (HistorySpectrum) xstream.fromXML(res);

		} catch (IOException e) {
			return null;
		}

		return spectrumReturn;
	}

	private HistoryData LoadFileForDemoFileData(String sFilePath) {
		// Same loading steps as LoadFileForDemoFileSpectrum, but it produces a HistoryData.
		HistoryData dataReturn = null;
		try {
			InputStream is = assetManager
					.open(sFilePath);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);

			String res = EncodingUtils.getString(buffer, "UTF-8");
			is.close();
			XStream xstream = new XStream();
			xstream.aliasPackage("historyData",
					"com.lanbera.sis_20.bean.HistoryData");
			xstream.allowTypesByWildcard(new String[]{"com.lanbera.sis_20.**"});
			dataReturn = (HistoryData) xstream.fromXML(res);

		} catch (IOException e) {
			return null;
		}

		return dataReturn;
	}

	// Registered for com.lanbera.finish in onResume. A true finish extra clears the shared
	// spectrum, data and path, refreshes the UI and finishes this screen.
	private BroadcastReceiver finishBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getBooleanExtra("finish", false)) {
				MyApplication.spectrum_num = null;
				MyApplication.data = new Data();
				System.out.println("finishBroadcast MyApplication.path = " +MyApplication.path);
				MyApplication.path = null;
				MyApplication.startTest = true;
				MyApplication.refurbish_UI();
				finish();
			}
		}
	};

	// Upper bound in seconds for readFlash_Progress, which sleeps 1 second per step.
	public static final int WAIT_TIME = 350;
	// True while the instrument flash is being read; it pauses the battery query and keeps
	// readFlash_Progress polling.
	public boolean is_read = false;
	private int mProgress = 0;
	public static final int MSG_TOAST = 27;
	public static final int MSG_TOAST_FILE_LOST = 26;
	public String BTConnectedSN="";
	// Integration time found by AutoTimeNewVer; TestDataNewVer uses it for the next cycles.
	private float fAutoFindIntTime = 100;
	// One decimal place, so 123.456 formats as 123.5.
	DecimalFormat df1 = new DecimalFormat("0.0");
	// Read by case 3107, which shows element 1 when the array has at least two entries.
	public static String[] Init_progress;
	public static boolean is_Wifi;
	private LeProxy mLeProxy;
	private DeviceListAdapter mDeviceListAdapter;
	private static boolean bRun;
	// Return codes of the *NewVer step methods; TestDataNewVer compares against RES_STATE_AD_OVER
	// to trigger a new auto integration.
	public static final int RES_STATE_OK = 0;
	public static final int RES_STATE_COMM_FAIL = 1;
	public static final int RES_STATE_TIME_OUT = 2;
	public static final int RES_STATE_CANCEL = 3;
	public static final int RES_STATE_AD_OVER = 4;
	// Another screen can set this to make onResume relaunch the app in a fresh process.
	public static boolean is_out = false;
	// Loop condition of thread_fastness, set by the old-flow start paths.
	public static boolean one_start = false;
	// Static and set in onCreate before the demo loaders and init_system_data read assets through
	// it.
	private static AssetManager assetManager;
	public static boolean is_change;
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action reaches the same break, so these broadcasts change nothing.
			switch (intent.getAction()) {
				case ".LeProxy.ACTION_GATT_CONNECTED":
				case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
				case ".LeProxy.ACTION_GATT_DISCONNECTED":
				case ".LeProxy.ACTION_CONNECT_ERROR":
				case ".LeProxy.ACTION_CONNECT_TIMEOUT":
				default:
					break;
			}
		}
	};
	@Override
	public void onScanStart() {
		// Each new scan starts from an empty Bluetooth list.
		mNewBtDevicesArrayAdapter.clear();
	}

	@Override
	public void onScanStop() {

	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		System.out.println("onLeScan device = " + device.getName() + "  " + device.getAddress());
		// Only devices whose name is exactly 16 characters are passed on; for example,
		// SPIC_00000000001 is 16. The entry of name, newline and address is sent through
		// CommonHandler as MSG_NEW_BT_DEVICE, and that handler case drops duplicates.
		if (device != null && device.getName() != null&& device.getName().length() == 16){
			commonHandler.sendMessage(MSG_NEW_BT_DEVICE, device.getName() + "\n"
					+ device.getAddress());
		}
	}

	// 从assets加载默认配置和校准文件并保存，然后重新连接仪器
	public void init_system_data() {
		// Each asset is handled in its own try block, so a missing or bad file skips only that
		// step. After a 2 second pause, BTSetToWorkSN is sent for name[position] to reconnect.
		new Thread(new Runnable() {
			@Override
			public void run() {
				BT_ConnectThread.getCommThread();
				SPICMeterCalc spicMeter = BT_CommunicationThread.spicMeter;
				try {
					InputStream is = assetManager.open("E.dat");
					InputStreamReader isr = new InputStreamReader(is);
					float fK = 0.0F;
					BufferedReader br = new BufferedReader(isr);
					String line = br.readLine();
					// Only the first line of E.dat is read; text after K: becomes the gain, and an
					// unparsable value leaves 0.0.
					int index = line.indexOf(TAG_K);
					if (index >= 0) {
						String value = line.substring(index + TAG_K.length());
						try {
							fK = Float.parseFloat(value);
						} catch (NumberFormatException e) {
							Log.w(TAG, "TAG_K format error!" + value);
						}
					}
					spicMeter.mDetectorMeter.setK(fK);
					spicMeter.mDetectorMeter.saveK(spicMeter.mFilemanager.getCurrentDir());
					isr.close();
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					InputStream is = assetManager.open("FluxK.dat");
					InputStreamReader isr = new InputStreamReader(is);
					float[] mZero = new float[4];
					float[] mK = new float[4];
					BufferedReader br = new BufferedReader(isr);
					while (true) {
						String line = br.readLine();
						if (line == null) {
							break;
						}
						// Each line is tested against the tags in a fixed order, and the first
						// match is parsed before moving on; for example, Zero2:1.5 sets mZero[1]
						// to 1.5. A parse error leaves the slot at 0.
						int index = line.indexOf(TAG_ZERO1);
						if (index >= 0) {
							String value = line.substring(index + TAG_ZERO1.length());
							try {
								mZero[0] = Float.parseFloat(value);
								Log.d(TAG, "mZero[0]" + mZero[0]);
							} catch (NumberFormatException e) {
								Log.w(TAG, "TAG_ZERO1 format error!" + value);
							}
							continue;
						}
						index = line.indexOf(TAG_ZERO2);
						if (index >= 0) {
							String value = line.substring(index + TAG_ZERO2.length());
							try {
								mZero[1] = Float.parseFloat(value);
								Log.d(TAG, "mZero[1]" + mZero[1]);
							} catch (NumberFormatException e) {
								Log.w(TAG, "TAG_ZERO2 format error!" + value);
							}
							continue;
						}
						index = line.indexOf(TAG_ZERO3);
						if (index >= 0) {
							String value = line.substring(index + TAG_ZERO3.length());
							try {
								mZero[2] = Float.parseFloat(value);
								Log.d(TAG, "mZero[2]" + mZero[2]);
							} catch (NumberFormatException e) {
								Log.w(TAG, "TAG_ZERO3 format error!" + value);
							}
							continue;
						}
						index = line.indexOf(TAG_ZERO4);
						if (index >= 0) {
							String value = line.substring(index + TAG_ZERO4.length());
							try {
								mZero[3] = Float.parseFloat(value);
								Log.d(TAG, "mZero[3]" + mZero[3]);
							} catch (NumberFormatException e) {
								Log.w(TAG, "TAG_ZERO4 format error!" + value);
							}
							continue;
						}
						index = line.indexOf(TAG_K12);
						if (index >= 0) {
							String value = line.substring(index + TAG_K12.length());
							try {
								mK[1] = Float.parseFloat(value);
								Log.d(TAG, "mK[1]" + mK[1]);
							} catch (NumberFormatException e) {
								Log.w(TAG, "TAG_K12 format error!" + value);
							}
							continue;
						}
						index = line.indexOf(TAG_K23);
						if (index >= 0) {
							String value = line.substring(index + TAG_K23.length());
							try {
								mK[2] = Float.parseFloat(value);
								Log.d(TAG, "mK[2]" + mK[2]);
							} catch (NumberFormatException e) {
								Log.w(TAG, "TAG_K23 format error!" + value);
							}
							continue;
						}
						index = line.indexOf(TAG_K34);
						if (index >= 0) {
							String value = line.substring(index + TAG_K34.length());
							try {
								mK[3] = Float.parseFloat(value);
								Log.d(TAG, "mK[3]" + mK[3]);
							} catch (NumberFormatException e) {
								Log.w(TAG, "TAG_K34 format error!" + value);
							}
						}
					}
					// All four slots are copied; mK[0] has no tag, so it is always 0.0.
					for (int i = 0; i < 4; i++) {
						spicMeter.mDetectorMeter.mZero[i] = mZero[i];
						spicMeter.mDetectorMeter.mK[i] = mK[i];
					}
					spicMeter.mDetectorMeter.saveDetectorGainKFile(spicMeter.mFilemanager.getCurrentDir());
					isr.close();
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					InputStream is = assetManager.open("SIS-20Config.ini");
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					StringBuilder builder = new StringBuilder("");
					while (true) {
						String line = br.readLine();
						if (line == null) {
							break;
						}
						builder.append(line + ";");
					}
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				ConfigClass config = spicMeter.mConfigInit.findInitData();
				System.out.println("confi = " + config.Type + "  " + config.SN);
				// Slots 0 and 1 stay null; slots 2 to 10 take the configuration values read from
				// the meter's init data, with slot 10 fixed at 0.
				String[] basicSettings = new String[11];
				basicSettings[2] = config.Type;
				basicSettings[3] = "" + config.MinWL;
				basicSettings[4] = "" + config.MaxWL;
				basicSettings[5] = "" + config.IntTimeMin;
				basicSettings[6] = "" + config.IntTimeMax;
				basicSettings[7] = "" + config.MaxSampleTime;
				basicSettings[8] = config.IsLinear;
				basicSettings[9] = config.IsObnoFen;
				basicSettings[10] = "0";
				spicMeter.mConfigInit.saveBasicSettings(spicMeter.mFilemanager.getCurrentDir(), basicSettings,
						MainActivity.getInstance().BTConnectedSN);
				try {
					InputStream is = assetManager.open("wavecor_high.dat");
					// The wavelength correction is loaded into slot 0 from the high-range asset
					// and saved to the current directory.
					spicMeter.mWaveLengthCorrectKManager.loadLambdaParameter(is, 0);
					is.close();
					spicMeter.mWaveLengthCorrectKManager.saveLambdaParams(spicMeter.mFilemanager.getCurrentDir());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					InputStream is = assetManager.open("ModePhe_High.dat");
					if (spicMeter.mLinearCorrectManager.loadModePhe(is, 0)) {
						float[] modePhe = spicMeter.mLinearCorrectManager.getModePhe(0);
						spicMeter.mLinearCorrectManager.saveModePhe(modePhe, 0);
					}
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					InputStream is = assetManager.open("high.cal");
					if (spicMeter.mSpectrumCalKManager.getKfromXml2(is) != null) {
						spicMeter.mSpectrumCalKManager.FlashsaveKtoXml(spicMeter.mSpectrumCalKManager.getSpectrumK(0), 0);
					}
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					InputStream is = assetManager.open("Dmat_high.dat");
					if (spicMeter.mObnoFenCorrect.LoadObnoFenData2(is)) {
						spicMeter.mObnoFenCorrect.saveObnoFenData(spicMeter.mObnoFenCorrect.getObnoFenData(), 0);
					}
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (name != null && name.length > position) {
					BT_CommunicationThread.BTDevStatus = 0;
					try {
						DealtwithCmd(BaseTools.sendMessg("BTSetToWorkSN", "OK",
								new String[]{myApplication.S_Connect, name[position]}));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	private boolean checkUserPermission(String permission) {
		// checkSelfPermission returns 0 (PERMISSION_GRANTED) when granted. Below API 23
		// permissions are granted at install, so true is returned; otherwise a missing permission
		// is requested and false is returned.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(permission) != 0) {
			ActivityCompat.requestPermissions(this, new String[]{permission}, CODE_FOR_WRITE_PERMISSION);
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant result of 0 means granted, and the stored report url is shared then.
		if (requestCode == CODE_FOR_WRITE_PERMISSION
				&& permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == 0) {
			shareWechat(url);
		}
	}

	//下面为连接BLE
	private final ServiceConnection mConn = new ServiceConnection() {

		// Passes the BleService binder to LeProxy once the binding from onCreate completes.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			System.out.println("onServiceConnected initBleService address = " + address );
			mLeProxy.initBleService(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	// Bluetooth address stored by BTSetToWork and disconnected by stopserver.
	public String address = "";
	public String Name="";
	// Seconds since the last command from the upper computer; the heartbeat task increments it and
	// DealtwithCmd resets it.
	private int clientalivecount = 0;
	public static int Conn_type;
	// True while a BTSearch is in progress, so a second one gets an ERROR reply.
	boolean btSearch = false;

	Timer uptimer = null;
	// Heartbeat timer created by heartBeatTimerRun and cancelled in onDestroy.
	Timer uphearttimer = null;
	TimerTask uphearttimerTask = null;
}
