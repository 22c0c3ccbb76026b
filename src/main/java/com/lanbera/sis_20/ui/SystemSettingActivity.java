/*
 * Shows a five-row settings screen for language, advanced mode, advanced-password reset,
 * main-password change and connection mode. Values are copied from MyApplication statics into this
 * class's statics and rows when it opens. Tapping a row opens a SelectDialog, InputDialog,
 * AmendPassDialog or confirm AlertDialog, and the select and password dialogs get this handler to
 * report back. After each change the ListView gets a new ListSetAdapter so rows redraw. Back, from
 * the image or the key, runs save_data, which writes row choices into MyApplication, flags
 * SettingActivity.Conn_type and persists via save_UserInfo.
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

import com.lanbera.frame.log.HLog;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.ListSetAdapter;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.ListSet;
import com.lanbera.sis_20.dialog.AmendPassDialog;
import com.lanbera.sis_20.dialog.InputDialog;
import com.lanbera.sis_20.dialog.SelectDialog;

import java.util.ArrayList;
import java.util.List;

public class SystemSettingActivity extends Activity implements View.OnClickListener {
	private String TAG = "SystemSettingActivity";
	private ImageView back;
	private Resources resources;
	/**
	 * Static, so dialogs and other classes reach the same rows; the indexes 0 to 4 set in
	 * Init_Data are what the click switch, save_data and the handler's list.get(1) rely on.
	 */
	public static List<ListSet> list;
	private ListView test_set_list;
	private ListSetAdapter adapter;
	private MyApplication myApplication;
	/** 当前默认语言 */
	public static int Language = 0;
	/**
	 * These statics mirror MyApplication; their initial values are overwritten by Init_Data on
	 * every onCreate.
	 */
	public static boolean is_advanced = false;
	public static String Pass = "1234";
	public static String Ip = "192.168.0.1";
	public static int Port = 8080;
	public static int Connect = 0;
	public static boolean is_connect = false;
	private boolean is_ok = false;
	/**
	 * Read and cleared in the select dialog's cancel listener; clearing it first stops the next
	 * opening of this screen from closing again at once.
	 */
	public static boolean is_out = false;
	private SelectDialog dialog;
	private InputDialog inputDialog;
	private AmendPassDialog passDialog;
	/**
	 * Message codes: 1000 shows the reset confirmation, 1001 follows a main-password change, and
	 * 1002 closes the screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:// 高级密码已恢复
				Toast.makeText(SystemSettingActivity.this,
						resources.getString(R.string.agin_pass_ok),
						Toast.LENGTH_SHORT).show();
				break;
			case 1001:// 已更改主密码
				// Persists first, then drops advanced mode if it was on, so row 1's switch shows
				// off before the dialog closes.
				myApplication.save_UserInfo();
				// 更改高级模式
				if (is_advanced) {
					MyApplication.is_advanced = false;
					is_advanced = false;
					MyApplication.advanced = false;
					list.get(1).setIs_two(false);
					// A new adapter is set rather than only notifying the old one; the same
					// rebuild appears after every change in this class.
					adapter = new ListSetAdapter(SystemSettingActivity.this,
							list, 2);
					test_set_list.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				passDialog.cancel();
				Toast.makeText(SystemSettingActivity.this,
						resources.getString(R.string.amend_pass_new_true),
						Toast.LENGTH_SHORT).show();
				break;
			case 1002:// 退出
				finish();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_setting);
		Init_Data();
		Init_View();
	}

	/***
	 * 初始化数据
	 */
	private void Init_Data() {
		myApplication = (MyApplication) getApplication();
		resources = getResources();
		// Copied before the rows are built, since the rows below read these statics.
		Language = MyApplication.Language;
		is_advanced = MyApplication.is_advanced;
		Pass = MyApplication.Pass;
		Ip = MyApplication.Ip;
		Port = MyApplication.Port;
		Connect = MyApplication.Connect;
		is_connect = MyApplication.is_connect;

		list = new ArrayList<ListSet>();
		ListSet str_1 = new ListSet();
		str_1.setName(resources.getString(R.string.language));
		List<String> str1 = new ArrayList<String>();
		str1.add(resources.getString(R.string.language_1));
		str1.add(resources.getString(R.string.language_2));
		str1.add(resources.getString(R.string.language_3));
		str_1.setList(str1);
		str_1.setPosition(Language);
		list.add(str_1);

		ListSet str_2 = new ListSet();
		str_2.setName(resources.getString(R.string.high_mode));
		str_2.setIs_two(is_advanced);
		list.add(str_2);

		ListSet str_3 = new ListSet();
		str_3.setName(resources.getString(R.string.agin_pass));
		// The reset row's flag is the inverse of advanced mode: with is_advanced true its is_two
		// is false.
		if (is_advanced == true) {
			str_3.setIs_two(false);
		} else {
			str_3.setIs_two(true);
		}

		list.add(str_3);

		ListSet str_4 = new ListSet();
		str_4.setName(resources.getString(R.string.amend_pass));
		List<String> str4 = new ArrayList<String>();
		str4.add("***");
		str_4.setList(str4);
		list.add(str_4);

		ListSet str_5 = new ListSet();
		str_5.setName(resources.getString(R.string.connect_mode));
		List<String> str5 = new ArrayList<String>();
		// Option order is reversed against Connect: Connect 0 selects index 1, and save_data maps
		// index 0 back to Connect 1 ("Wifi") and index 1 to Connect 0 ("BT"). For other Connect
		// values the position keeps the ListSet default.
		str5.add(resources.getString(R.string.connect_mode_2));
		str5.add(resources.getString(R.string.connect_mode_1));
		str_5.setList(str5);
		if (Connect == 0) {
			str_5.setPosition(1);
		}
		list.add(str_5);
	}

	/***
	 * 初始化控件
	 */
	private void Init_View() {
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		test_set_list = (ListView) findViewById(R.id.test_set_list);
		adapter = new ListSetAdapter(this, list, 2);
		test_set_list.setAdapter(adapter);
		test_set_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only rows 0 to 3 are handled; tapping row 4, the connection mode, does nothing
				// here.
				switch (position) {
				case 0:
					Select_Dialog(position);
					break;
				case 1:// 高级模式,当开启时，可取消，未开启时，输入密码
					// Turning advanced mode off needs no password, but turning it on opens an
					// InputDialog of type 3 for this row.
					if (is_advanced) {
						MyApplication.is_advanced = false;
						is_advanced = false;
						MyApplication.advanced = false;
						list.get(position).setIs_two(false);
						adapter = new ListSetAdapter(SystemSettingActivity.this,
								list, 2);
						test_set_list.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						Input_Dialog(position, 3);
					}
					break;
				case 2:// 高级密码
					new AlertDialog.Builder(
							SystemSettingActivity.this, 5)
							.setTitle(
									resources
											.getString(R.string.agin_pass))
							.setMessage(
									resources
											.getString(R.string.isok_agin_pass))
							.setPositiveButton(
									resources.getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Resets the password both here and in MyApplication
											// and saves, leaves advanced mode, then posts 1000 so
											// the toast is shown through the handler.
											MyApplication.Pass = "1234";
											Pass = "1234";
											myApplication.save_UserInfo();
											if (is_advanced) {
												MyApplication.is_advanced = false;
												is_advanced = false;
												MyApplication.advanced = false;
												list.get(1).setIs_two(false);
												adapter = new ListSetAdapter(
														SystemSettingActivity.this,
														list, 2);
												test_set_list.setAdapter(adapter);
												adapter.notifyDataSetChanged();
											}
											Message m = new Message();
											m.what = 1000;
											handler.sendMessage(m);
										}
									})
							.setNegativeButton(
									resources.getString(R.string.cancel), null)
							.show();
					break;
				case 3:// 更改主密码
					Amend_Pass_Dialog();
					break;
				}
			}
		});
	}

	/**
	 * 弹出选择框
	 * 
	 * @param position
	 */
	private void Select_Dialog(int position) {
		// The dialog gets the row's ListSet, its index, the value 2 and this handler.
		dialog = new SelectDialog(this, R.style.save_DialogTheme,
				list.get(position), position, 2, handler);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setAttributes(lp);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// If is_out was set while the dialog was open, the screen finishes, but the list
				// is still rebuilt below.
				if (is_out) {
					HLog.s(TAG, "退出");
					is_out = false;
					finish();
				}
				adapter = new ListSetAdapter(SystemSettingActivity.this, list,
						2);
				test_set_list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		});
		dialog.show();
	}

	/**
	 * position is final because the cancel listener below uses it after this method returns.
	 */
	private void Input_Dialog(final int position, int type) {
		inputDialog = new InputDialog(this, R.style.save_DialogTheme,
				list.get(position), position, type, 2);
		Window dialogWindow = inputDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setAttributes(lp);
		inputDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// On cancel the row's switch is re-synced to is_advanced. For example, if
				// is_advanced is still false after the dialog, the switch shows off again.
				if (is_advanced) {
					list.get(position).setIs_two(true);
				} else {
					list.get(position).setIs_two(false);
				}
				adapter = new ListSetAdapter(SystemSettingActivity.this, list,
						2);
				test_set_list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		});
		inputDialog.show();
	}

	private void Amend_Pass_Dialog() {
		passDialog = new AmendPassDialog(this, R.style.save_DialogTheme,
				handler);
		Window dialogWindow = passDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setAttributes(lp);
		passDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling does nothing extra; a successful change is reported through
					// handler code 1001.
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
		passDialog.show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			save_data();
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event, with repeat count 0, saves and finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			save_data();
			finish();
		}
		// A held Back key (repeat count above 0) neither saves nor closes.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	private void save_data() {
		// Row 0's position maps straight to Language: 0 to 0 and 1 to 1, and any other value to 2.
		if (list.get(0).getPosition() == 0) {
			Language = 0;
		} else if (list.get(0).getPosition() == 1) {
			Language = 1;
		} else {
			Language = 2;
		}
		if (list.get(4).getPosition() == 0) {
			Connect = 1;
			MyApplication.S_Connect = "Wifi";
		} else {
			Connect = 0;
			MyApplication.S_Connect = "BT";
		}
		MyApplication.Language = Language;
		// Pass may have been reset in the click handler; it is copied back here as well.
		MyApplication.Pass = Pass;
		// The IP and connection are compared before being overwritten. If only the IP changed,
		// Conn_type becomes 1. If the connection changed, Conn_type becomes 2, which overrides the
		// 1 when both changed. If neither changed, Conn_type is left as it was.
		if (!MyApplication.Ip.equals(Ip)) {
			SettingActivity.Conn_type = 1;
		}
		MyApplication.Ip = Ip;
		if (MyApplication.Connect != Connect) {
			SettingActivity.Conn_type = 2;
		}
		MyApplication.Connect = Connect;
		MyApplication.is_connect = is_connect;
		// Persists everything assigned to MyApplication above.
		myApplication.save_UserInfo();
	}
}
