/*
 * Lets the user copy the instrument's flash into the app or, when MyApplication.advanced is set,
 * tell the instrument to write all settings to flash, over the connection held by MyApplication.
 * Init_Data copies the stored settings into static fields, registers this screen's handler under
 * the tag ApparatusSetting, and builds the rows; Init_View binds those rows and starts an
 * operation on a tap. Each operation runs on background threads that poll the instrument once a
 * second and post numbered messages to the handler. The handler then shows, updates or closes the
 * progress dialog and reports the result on the main thread. MainActivity's is_read and this
 * class's is_write are set before the threads start and cleared by the result messages, and
 * clearing them ends the polling loops.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.lanbera.lowerServer.BT_CommunicationThread;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.ListSetAdapter;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HandlerList;
import com.lanbera.sis_20.bean.ListSet;
import com.lanbera.sis_20.dialog.InputDialog;
import com.lanbera.sis_20.dialog.ProgressDialog;
import com.lanbera.sis_20.dialog.SelectDialog;
import com.lanbera.sis_20.tool.BaseTools;

import java.util.ArrayList;
import java.util.List;

public class ApparatusSettingActivity extends Activity implements
		View.OnClickListener {

	private ImageView back;
	private Resources resources;
	private MyApplication myApplication;
	private Bundle bundle;
	private ListView test_set_list;
	private ListSetAdapter adapter;
	private SelectDialog dialog;
	private InputDialog dialog2;
	/**
	 * Rows shown in the list, static so that other classes can reach them; each Init_Data call
	 * rebuilds it. Row 0 is a two-part header, row 1 reads flash, and row 2 writes flash but
	 * exists only in advanced mode; the click positions in Init_View depend on this order.
	 */
	public static List<ListSet> list;
	/**
	 * Working copies of the network and naming settings; Init_Data overwrites these defaults from
	 * MyApplication, and save_data copies them back.
	 */
	public static String wifi_ssid = "SENSORLINK", wifi_pass = "123456",
			server_ip = "192.168.1.1", server_post = "8080", lan_name = "蓝牙",
			dormancy_time = "10";
	public static int lan_name_position = 0;
	public static String[] lan_name_list = null;
	private ProgressDialog progressDialog;
	/**
	 * Round limit for polling, in one-second steps, and the base of the progress percentage; it is
	 * set to 350 before a read and 500 before a write.
	 */
	public int WAIT_TIME = 500;

	/**
	 * is_write stays true from an accepted WriteAlltoFlash send until message 1007 clears it, and
	 * w_r_Progress keeps polling while it is true.
	 */
	private boolean is_ok = false, is_write = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apparatus_setting);
		Init_Data();
		Init_View();

	}

	@Override
	protected void onDestroy() {
		MyApplication.removeHandler(handler);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the main thread and turns numbered messages into toasts, dialogs and progress text.
	 * It is also handed to the application's handler list, so other code holding that list can
	 * post to it. Cases 1006, 1007 and 1008 cancel the progress dialog that 1003 or 1004 created.
	 */
	private Handler handler = new Handler() {
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1000:
				Bundle bundle = msg.getData();
				// Expects a state string in the bundle. Only OK keeps the edited values through
				// save_data; either way the progress dialog closes and the screen ends.
				if (bundle.getString("state").equals("OK")) {
					Toast.makeText(
							ApparatusSettingActivity.this,
							resources
									.getString(R.string.is_save_apparatus_setting_true),
							Toast.LENGTH_SHORT).show();
					save_data();
					progressDialog.cancel();
					finish();
				} else {
					Toast.makeText(
							ApparatusSettingActivity.this,
							resources
									.getString(R.string.is_save_apparatus_setting_false),
							Toast.LENGTH_SHORT).show();
					progressDialog.cancel();
					finish();
				}
				break;
			case 1001:

				break;
			case 1002:

				break;
			case 1003: // 读取flash进度条
				// The dialog cannot be dismissed by touching outside it, so it stays until a
				// result case cancels it.
				progressDialog = new ProgressDialog(ApparatusSettingActivity.this,
						R.style.Dialog_style, 8, true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				break;
			case 1004: // 读写flash进度条
				progressDialog = new ProgressDialog(ApparatusSettingActivity.this,
						R.style.Dialog_style, 9, true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				break;
			case 1005:
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						// mProgress is written by the polling thread just before it posts 1005.
						// With WAIT_TIME 350 the divisor is 270, so after 135 rounds the text
						// reads 50%.
						progressDialog
								.setProgress(mProgress + "%",
										1002);
					}
				} catch (Exception e) {
					// progress display is best-effort
				}
				break;
			case 1006:
				// Both flags are cleared before the isFinishing check, so whichever polling loop
				// is running stops on its next check even when the screen is closing.
				MainActivity.getInstance().is_read = false;
				is_write = false;
				// A read or write outlives the screen when the user leaves it; its result then
				// shows no dialog on the closed window.
				if (isFinishing()) {
					break;
				}
				Bundle bundle2 = msg.getData();
				Log.d("readflash", bundle2.getString("state"));
				if (bundle2.getString("state").equals("OK")) {
					progressDialog.cancel();
					new AlertDialog.Builder(ApparatusSettingActivity.this,
							AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
							.setMessage(
									resources.getString(R.string.flash_r_true)
											+ resources
													.getString(R.string.restart_instrument_warn))
							.setPositiveButton(
									resources.getString(R.string.ok),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											// Stores the read flag through the application and
											// sets is_out on SettingActivity and MainActivity,
											// which those screens read, then finishes this one.
											myApplication.is_flash_readed = true;
											myApplication
													.save_is_flash_readed();
											SettingActivity.is_out = true;
											MainActivity.is_out = true;
											finish();
										}
									}).create().show();
				} else {
					progressDialog.cancel();
					new AlertDialog.Builder(ApparatusSettingActivity.this,
							AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage(
							resources.getString(R.string.flash_r_false))
							.create().show();
				}
				break;
			case 1007:
				MainActivity.getInstance().is_read = false;
				is_write = false;
				if (isFinishing()) {
					break;
				}
				Bundle bundle3 = msg.getData();
				if (bundle3.getString("state").equals("OK")) {
					Toast.makeText(ApparatusSettingActivity.this,
							resources.getString(R.string.flash_w_true),
							Toast.LENGTH_SHORT).show();
				} else {
					new AlertDialog.Builder(ApparatusSettingActivity.this,
							AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage(
							resources.getString(R.string.flash_w_false))
							.create().show();
				}
				// The write path checks isShowing before cancelling, while the read cases cancel
				// directly.
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				break;
			case 1008:
				// A read result can come from the reader thread or from the readFlash_Progress
				// timeout; arg1 is 1 only when readAllLzssFileFromFlash returned true. Clearing
				// is_read ends readFlash_Progress's loop.
				MainActivity.getInstance().is_read = false;
				if (isFinishing()) {
					break;
				}
				if (msg.arg1 == 1) {
					progressDialog.cancel();
					// Not cancelable, so the user must press OK on the restart warning before the
					// read is recorded.
					new AlertDialog.Builder(ApparatusSettingActivity.this,
							AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
							.setCancelable(false)
							.setMessage(
									resources.getString(R.string.flash_r_true)
											+ resources
													.getString(R.string.restart_instrument_warn))
							.setPositiveButton(
									resources.getString(R.string.ok),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											myApplication.is_flash_readed = true;
											myApplication
													.save_is_flash_readed();
											SettingActivity.is_out = true;
											MainActivity.is_out = true;
											finish();
										}
									}).create().show();
				} else {
					progressDialog.cancel();
					new AlertDialog.Builder(ApparatusSettingActivity.this,
							AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage(
							resources.getString(R.string.flash_r_false))
							.create().show();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Percentage shown by message 1005; the polling threads write it and the main thread reads it.
	 */
	private int mProgress = 0;

	/**
	 * While its flag is set, polls the instrument with ReadFlashProgress or WriteFlashProgress, or
	 * both, for at most WAIT_TIME rounds. Losing either connection flag forces i to WAIT_TIME, so
	 * the exit is reported as ERROR through 1006 or 1007, exactly like a timeout. A flag cleared
	 * by a result message ends the loop with no report.
	 */
	public class w_r_Progress extends Thread {

		@Override
		public void run() {
			int i = 0;
			// the counter only advances after a full one-second wait
			while ((is_write || MainActivity.getInstance().is_read) && i < WAIT_TIME) {
				if (!MyApplication.is_connect) {
					i = WAIT_TIME;
					break;
				}
				if (MyApplication.instrument_isconnect == false) {
					i = WAIT_TIME;
					break;
				}
				if (MainActivity.getInstance().is_read) {
					if (BaseTools.SendMsg_IsOk(ApparatusSettingActivity.this)) {
						myApplication.server.sendMsgLine(BaseTools.sendMessg(
								"ReadFlashProgress", "OK", MyApplication.S_Connect,
								MainActivity.name[MainActivity.position]));
					}
				}
				if (is_write) {
					if (BaseTools.SendMsg_IsOk(ApparatusSettingActivity.this)) {
						myApplication.server.sendMsgLine(BaseTools.sendMessg(
								"WriteFlashProgress", "OK", MyApplication.S_Connect,
								MainActivity.name[MainActivity.position]));
					}
				}
				// With WAIT_TIME 500 the divisor is 420, so round 210 gives 50%.
				mProgress = i * 100 / (WAIT_TIME - 80);
				System.out.println("WriteFlashProgress i = " + i
						+ "  WAIT_TIME = " + WAIT_TIME);
				try {
					sleep(1000);
					i++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Both reports can fire if a read and a write were both running when the loop ended.
			if (MainActivity.getInstance().is_read && i >= WAIT_TIME) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("state", "ERROR");
				msg.setData(bundle);
				msg.what = 1006;
				handler.sendMessage(msg);
			}
			if (is_write && i >= WAIT_TIME) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("state", "ERROR");
				msg.setData(bundle);
				msg.what = 1007;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Started only by the read path. Unlike w_r_Progress, it sends ReadFlashProgress without the
	 * SendMsg_IsOk check or the connection checks, and it posts 1005 every round so the dialog
	 * shows the percentage.
	 */
	public class readFlash_Progress extends Thread {

		@Override
		public void run() {
			int i = 0;
			while (MainActivity.getInstance().is_read && i < WAIT_TIME) {
				if (MainActivity.getInstance().is_read) {
					myApplication.server.sendMsgLine(BaseTools.sendMessg(
							"ReadFlashProgress", "OK", MyApplication.S_Connect,
							MainActivity.name[MainActivity.position]));
				}
				mProgress = i * 100 / (WAIT_TIME - 80);
				Message msg = handler.obtainMessage();
				msg.what = 1005;
				handler.sendMessage(msg);
				try {
					sleep(1000);
					i++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// is_read can still be true here only after the round limit ran out, so arg1 is 0 and
			// the handler shows the read-failed dialog.
			if (MainActivity.getInstance().is_read && i >= WAIT_TIME) {
				// 循环超时
				Message msg = handler.obtainMessage();
				msg.what = 1008;
				if (i >= WAIT_TIME) {
					msg.arg1 = 0;
				} else {
					msg.arg1 = 1;
				}
				handler.sendMessage(msg);
				if(progressDialog!=null){
					progressDialog.cancel();
				}

			}
		}
	}

	/**
	 * Must run before Init_View, which builds the adapter over list.
	 */
	private void Init_Data() {
		myApplication = (MyApplication) getApplication();
		resources = getResources();
		// The Wifi? query goes out only when both the link and the instrument report connected.
		if (MyApplication.is_connect && MyApplication.instrument_isconnect) {
			myApplication.server.sendMsgLine(BaseTools.sendMessg("Wifi?", "OK",
					MyApplication.S_Connect,
					MainActivity.name[MainActivity.position]));
		}
		wifi_ssid = MyApplication.wifi_ssid;
		wifi_pass = MyApplication.wifi_pass;
		server_ip = MyApplication.server_ip;
		server_post = MyApplication.server_post;
		lan_name = MyApplication.lan_name;
		lan_name_list = MyApplication.lan_name_list;
		lan_name_position = MyApplication.lan_name_position;
		dormancy_time = MyApplication.dormancy_time;

		list = new ArrayList<ListSet>();
		// Falls back to four default names when the application holds none.
		if (lan_name_list == null) {
			lan_name_list = new String[4];
			lan_name_list[0] = "蓝牙1";
			lan_name_list[1] = "蓝牙2";
			lan_name_list[2] = "蓝牙3";
			lan_name_list[3] = "蓝牙4";
		}
		boolean is_true = false;
		// Every entry tagged ApparatusSetting gets this activity's handler, which replaces any
		// handler left by an earlier instance. A new entry is added only if none matched, so
		// reopening the screen does not grow the list.
		for (int i = 0; i < myApplication.hList.size(); i++) {
			if (myApplication.hList.get(i).getTag().equals("ApparatusSetting")) {
				myApplication.hList.get(i).setHandler(handler);
				is_true = true;
			}
		}
		if (!is_true) {
			HandlerList hList = new HandlerList();
			hList.setTag("ApparatusSetting");
			hList.setHandler(handler);
			myApplication.hList.add(hList);
		}

		ListSet listSet71 = new ListSet();
		listSet71.setName(resources.getString(R.string.flash_r_w));
		listSet71.setIs_two(true);
		list.add(listSet71);

		ListSet listSet7 = new ListSet();
		listSet7.setName(resources.getString(R.string.flash_r));
		List<String> strList7 = new ArrayList<String>();
		strList7.add(" ");
		listSet7.setList(strList7);
		list.add(listSet7);

		// The write row exists only in advanced mode, so a tap at position 2 can happen only then.
		if(MyApplication.advanced){
			ListSet listSet5 = new ListSet();
			listSet5.setName(resources.getString(R.string.flash_w));
			List<String> strList5 = new ArrayList<String>();
			strList5.add(" ");
			listSet5.setList(strList5);
			list.add(listSet5);
		}
	}

	private void Init_View() {
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		test_set_list = (ListView) findViewById(R.id.test_set_list);
		adapter = new ListSetAdapter(this, list, 3);
		test_set_list.setAdapter(adapter);
		test_set_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions match the rows built in Init_Data; a tap on position 0, the header,
				// does nothing.
				switch (position) {
				case 1:
					new AlertDialog.Builder(ApparatusSettingActivity.this,
							AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
							.setMessage(
									resources.getString(R.string.read_warn))
							.setPositiveButton(
									resources.getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											// Without a connection only 1001 or 1002 is posted,
											// and the handler takes no action for either.
											if (MyApplication.is_connect) {
												if (MyApplication.instrument_isconnect) {
													Message msg = new Message();
													// 1003 is queued before the threads start. The
													// handler takes messages in order, so the progress
													// dialog exists before the 1005 and 1008 messages
													// those threads post are handled.
													msg.what = 1003;
													handler.sendMessage(msg);
													// is_read must be true before readFlash_Progress
													// starts; otherwise its loop condition fails at once
													// and it exits without polling.
													MainActivity.getInstance().is_read = true;
													WAIT_TIME = 350;
													new Thread(new Runnable() {
														
														@Override
														public void run() {
															// Blocks this background thread for the whole
															// transfer; its true or false result becomes arg1 of
															// 1008.
															boolean success = BT_CommunicationThread.readAllLzssFileFromFlash();
															
															Message msg = new Message();
															msg.what = 1008;
															msg.arg1 =  success==false ? 0 : 1;
															handler.sendMessage(msg);
														}
													}).start();
													
													
													new readFlash_Progress()
													.start();
												} else {
													Message msg = new Message();
													msg.what = 1001;
													handler.sendMessage(msg);
												}
											} else {
												Message msg = new Message();
												msg.what = 1002;
												handler.sendMessage(msg);
											}
										}
									})
							.setNegativeButton(
									resources.getString(R.string.cancel), null)
							.create().show();
					break;

				case 2:
					if (MyApplication.is_connect) {
						if (MyApplication.instrument_isconnect) {
							// Write tracking starts only when sendMsgLine returns true; a false
							// return leaves the screen unchanged.
							if (myApplication.server
									.sendMsgLine(BaseTools
											.sendMessg(
													"WriteAlltoFlash",
													"OK",
													MyApplication.S_Connect,
													MainActivity.name[MainActivity.position]))) {
								is_write = true;
								WAIT_TIME = 500;
								new w_r_Progress().start();
								Message msg = new Message();
								msg.what = 1004;
								handler.sendMessage(msg);
							}

						} else {
							Message msg = new Message();
							msg.what = 1001;
							handler.sendMessage(msg);
						}
					} else {
						Message msg = new Message();
						msg.what = 1002;
						handler.sendMessage(msg);
					}
					break;
				case 4:
					Input_Dialog(position, 1);
					break;
				default:
					break;
				}
			}

		});
	}

	/**
	 * position and bz are passed through to InputDialog along with the row at that position. The
	 * window attributes are read and set back unchanged.
	 */
	private void Input_Dialog(int position, int bz) {
		dialog2 = new InputDialog(this, R.style.save_DialogTheme,
				list.get(position), position, bz, 3);
		Window window = dialog2.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setAttributes(lp);

		dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog2.show();
	}

	private void Select_Dialog(int position) {
		dialog = new SelectDialog(this, R.style.save_DialogTheme,
				list.get(position), position, 3);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setAttributes(lp);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// A new adapter over the same list redraws the rows with any values the dialog
				// changed.
				adapter = new ListSetAdapter(ApparatusSettingActivity.this,
						list, 3);
				test_set_list.setAdapter(adapter);
				adapter.notifyDataSetChanged();

			}
		});
		dialog.show();
	}

	/**
	 * Reads rows 1, 2, 4, 5 and 10 of list, so it needs at least eleven rows, each with a first
	 * value. The language fields are copied back as they stand in the statics.
	 */
	private void save_data() {
		wifi_ssid = list.get(1).getList().get(0);
		wifi_pass = list.get(2).getList().get(0);
		server_ip = list.get(4).getList().get(0);
		server_post = list.get(5).getList().get(0);
		dormancy_time = list.get(10).getList().get(0);

		myApplication.wifi_ssid = wifi_ssid;
		myApplication.wifi_pass = wifi_pass;
		myApplication.server_ip = server_ip;
		myApplication.server_post = server_post;
		myApplication.lan_name = lan_name;
		myApplication.lan_name_list = lan_name_list;
		myApplication.lan_name_position = lan_name_position;
		myApplication.dormancy_time = dormancy_time;
	}

	@SuppressLint("NewApi")
	private void Is_Save() {
		new AlertDialog.Builder(ApparatusSettingActivity.this,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setTitle(resources.getString(R.string.save))
				.setMessage(
						resources.getString(R.string.is_save_apparatus_setting))
				.setPositiveButton(resources.getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (BaseTools
										.SendMsg_IsOk(ApparatusSettingActivity.this)) {
									String password = list.get(2).getList()
											.get(0);
									if (password.equals("")) {
										password = "        ";
									}
									// The fields go out as server address, port, network name,
									// password and sleep time, taken from rows 4, 5, 1, 2 and 10.
									myApplication.server.sendMsgLine(BaseTools
											.sendMessg("SetWifi", "OK",
													MyApplication.S_Connect,
													MainActivity.name[MainActivity.position],

													list.get(4).getList()
															.get(0), list.get(5)
															.getList().get(0),
													list.get(1).getList()
															.get(0), password,
													list.get(10).getList()
															.get(0)));
								} else {
									// When SendMsg_IsOk returns false, the screen closes and
									// nothing is sent or saved.
									finish();
								}
							}
						}).setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();

	}

	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		// Back closes the screen only on the first press. Every back event, repeats included,
		// returns true, so the default back handling never runs as well.
		if (KeyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return KeyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(KeyCode, event);
	}

}
