/*
 * A themed list-picker dialog whose layout and click handling are chosen by the type code passed
 * to one of its constructors. Negative types cover instrument choice (-1), toggling up to four
 * data slots (-2), toggling up to six history columns (-3), and plain string or picture lists (-4,
 * -5). Types 0 to 5 and 9 write the chosen index into a settings list held statically by the
 * matching activity. Most item clicks update shared static state and then close the dialog, but -2
 * and -3 stay open so several entries can be toggled. The refresh path clears the instrument list,
 * sends a Bluetooth search request, and waits on the static is_refurbish flag before handler2
 * restores the title.
 */
package com.lanbera.sis_20.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ble.ble_sdk_demo.LeProxy;
import com.lanbera.frame.log.HLog;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.SelectAdapter;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.Data;
import com.lanbera.sis_20.bean.HistoryData;
import com.lanbera.sis_20.bean.ListSet;
import com.lanbera.sis_20.bean.OneData;
import com.lanbera.sis_20.tool.BaseTools;
import com.lanbera.sis_20.ui.ApparatusSettingActivity;
import com.lanbera.sis_20.ui.HistoryFragment;
import com.lanbera.sis_20.ui.LumDecideActivity;
import com.lanbera.sis_20.ui.MainActivity;
import com.lanbera.sis_20.ui.ParameterSetActivity;
import com.lanbera.sis_20.ui.SettingActivity;
import com.lanbera.sis_20.ui.SpectrumDecideActivity;
import com.lanbera.sis_20.ui.SystemDebugActivity;
import com.lanbera.sis_20.ui.SystemSettingActivity;
import com.lanbera.sis_20.ui.TestSettingActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class SelectDialog  extends Dialog implements android.view.View.OnClickListener{

	/**
	 * Static, so it carries over to the next dialog instance: when true, onCreate at once enters
	 * the refreshing display through message 1002. It is set by Refurbish_Dialog and cleared by
	 * message 1003.
	 */
	public static boolean refurbish_now = false;
	/**
	 * While true, the refresh button only shows a toast, and the thread started for message 1002
	 * keeps sleeping in one-second steps.
	 */
	public static boolean is_refurbish = false;
	private Context context;
	
	private SelectAdapter adapter;

	/**
	 * Meaning depends on type: the highlighted row for -1, -4 and 5, the row of an activity's
	 * settings list for types 0 to 4 and 9, and the slot overwritten for -2 once four slots are
	 * full.
	 */
	private int position;
	private int type;
	private TextView cancel;
	private TextView name;
	private ImageView refurbish;
	private TextView name_explain;
	private ListView listview;
	/**
	 * Type -5 reads its first 11 entries, so it must hold at least 11.
	 */
	private String[] pictureList;
	private List<HistoryData> list2;
	/**
	 * Current tag selection for type -3; each toggle replaces it with a new array of a different
	 * length.
	 */
	private int[] place;
	private String[] name_list;
	private List<String> list;
	private ListSet listSet;
	private Data data;
	private List<OneData> data_list;
	private String title;
	/**
	 * Caller's handler; Init_View and the click paths post 1002, 3005 and 3014 to it. The
	 * constructor without a Handler parameter leaves it null.
	 */
	private Handler handler;
	private InputDialog dialog2;
	private Dialog dialogs;
	/**
	 * Used for type -1; name_list fills the rows and title becomes the header text.
	 */
	public SelectDialog(Context context,int theme,String[] name_list,
			int position,int type, String title,Handler handler) {
		
		super(context, theme);
		this.context=context;
		this.name_list = name_list;
		this.position = position;
		this.type = type;
		this.title = title;
		this.handler = handler;

	}
	public SelectDialog(Context context,int theme,ListSet listSet,
			int position,int type) {
		
		super(context, theme);
		this.context=context;
		this.listSet = listSet;
		this.position = position;
		this.type = type;
	}
	public SelectDialog(Context context,int theme,ListSet listSet,
			int position,int type,Handler handler) {
		
		super(context, theme);
		this.context=context;
		this.listSet = listSet;
		this.position = position;
		this.type = type;
		this.handler = handler;
	}
	
	/**
	 * Type comes before position here, which is the reverse of the ListSet constructors.
	 */
	public SelectDialog(Context context,int theme,Data data,
			int type,int position,Handler handler) {
		
		super(context, theme);
		this.context=context;
		this.type = type;
		this.data = data;
		this.position = position;
		this.handler = handler;
	}
	/**
	 * Type -2 builds its adapter from data_list, so it needs this constructor rather than the one
	 * above.
	 */
	public SelectDialog(Context context,int theme,Data data,
			int type,int position,Handler handler,List<OneData> data_list) {
		
		super(context, theme);
		this.context=context;
		this.type = type;
		this.data = data;
		this.position = position;
		this.handler = handler;
		this.data_list = data_list;
	}
	public SelectDialog(Context context,int theme,int type,String[] pictureList,
			Handler handler) {
	super(context, theme);
	this.context=context;
	this.type = type;
	this.pictureList = pictureList;
	this.handler = handler;
	}
	/**
	 * list2 must hold at least one item, because Init_View and the click handler read its first
	 * element.
	 */
	public SelectDialog(Context context,int theme,List<HistoryData> list2,int type,
			int position,Handler handler,int[] place) {
		super(context, theme);
		this.context=context;
		this.type = type;
		this.position = position;
		this.handler = handler;
		this.place = place;
		this.list2 = list2;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select);
		// Views and adapter must exist before message 1002 touches name and adapter; the message
		// is queued, so it runs after onCreate returns.
		Init_View();
		if(refurbish_now){
			Message msg = new Message();
			msg.what = 1002;
			handler2.sendMessage(msg);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler2 = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:

				// Builds a new list and adapter from MainActivity.name, highlighting
				// MainActivity.position rather than this dialog's position.
				list = new ArrayList<String>();
				for (int i = 0; i < MainActivity.name.length; i++) {
					list.add(MainActivity.name[i]);
				}
				HLog.s("在线仪器list列表长度", list.size()+"");
				adapter = new SelectAdapter(context, list, MainActivity.position,MainActivity.name_static,MainActivity.Init_progress);
				listview.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				break;
			case 1002:
				
				if(null!=dialogs){
					if(dialogs.isShowing()){
						dialogs.cancel();
					}
				}
				// Clears the highlight and empties the rows. For type -1 the list object already
				// given to the adapter is cleared; other types get a fresh list.
				position = -1;
				name_list = new String[] {};
				if (type == -1) {
					list.clear();
				} else {
					list = new ArrayList<String>();
				}
				for (int i = 0; i < name_list.length; i++) {
					list.add(name_list[i]);
				}
				adapter.notifyDataSetChanged();
				
				name.setText(context.getResources().getString(R.string.refurbish_now));
				
				// The wait runs off the UI thread, polling once per second; 1003 is posted back
				// through handler2 so the title changes on the handler's thread.
				new Thread(){
					public void run() {
						while (SelectDialog.is_refurbish) {
							try {
								sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						Message msg = new Message();
						msg.what = 1003;
						handler2.sendMessage(msg);
					}
				}.start();
				break;
			case 1003:
				name.setText(context.getResources().getString(R.string.refurbish_yes));
				// Clearing both flags lets the next dialog open normally and re-enables the
				// refresh button.
				refurbish_now = false;
				is_refurbish = false;

				break;
			default:
				break;
			}
			
		}
	};
	/**
	 * Callers use this to show newly found instrument names. It posts message 1000 instead of
	 * touching the views directly.
	 */
	public void Refurbish(){
		Message msg = new Message();
		msg.what = 1000;
		handler2.sendMessage(msg);
	}
	private void Init_View() {
		cancel = (TextView) findViewById(R.id.cancel);
		cancel.setTextColor(Color.BLACK);
		cancel.setOnClickListener(this);
		name = (TextView) findViewById(R.id.name);
		name.setTextColor(Color.BLACK);
		name_explain = (TextView) findViewById(R.id.name_explain);
		refurbish = (ImageView) findViewById(R.id.refurbish);
		listview = (ListView) findViewById(R.id.listview);

		if (type == -1) {
			list = new ArrayList<String>();
			for (int i = 0; i < name_list.length; i++) {
				list.add(name_list[i]);
			}
			adapter = new SelectAdapter(context, list, position,MainActivity.name_static,MainActivity.Init_progress);
			name.setText(title);
			// The refresh icon appears only when connected and MyApplication.Connect is 0.
			if(MyApplication.is_connect&&MyApplication.Connect==0){
				refurbish.setVisibility(View.VISIBLE);
				refurbish.setOnClickListener(this);
			}
		}else if(type == -2){
			name_explain.setVisibility(View.VISIBLE);
			cancel.setVisibility(View.VISIBLE);
			cancel.setText(context.getResources().getText(R.string.ok));
			adapter = new SelectAdapter(context, data, data_list);
			name.setText(context.getResources().getString(
					R.string.attention));
			// Shows the free slots as 4 minus the number chosen; with two chosen it shows 2.
			name_explain.setText(context.getResources().getString(
					R.string.residual_one)
					+ (4 - data.getPosition().length)
					+ context.getResources().getString(
							R.string.residual_two));
			name_explain.setTextColor(context.getResources().getColor(
					R.color.warning_blue));
			getWindow();
			ViewGroup.LayoutParams lp = listview
					.getLayoutParams();
			// Caps the list at half the screen height, for example 960 px on a 1920 px display.
			lp.height = context.getResources().getDisplayMetrics().heightPixels/2;
			listview.setLayoutParams(lp);
		}else if (type == -3) {
			cancel.setVisibility(View.VISIBLE);
			cancel.setText(context.getResources().getString(
					R.string.ok));
			// The current selection is stored on the first history item before its adapter is
			// built.
			list2.get(0).setPlace(place);
			adapter = new SelectAdapter(context, list2,place);
			name.setText(context.getResources().getString(
					R.string.attention));
			getWindow();
			ViewGroup.LayoutParams lp = listview
					.getLayoutParams();
			lp.height = context.getResources().getDisplayMetrics().heightPixels/2;
			listview.setLayoutParams(lp);
		}else if(type==-4){
			list = new ArrayList<String>();
			for (int i = 0; i < name_list.length; i++) {
				list.add(name_list[i]);
			}
			adapter = new SelectAdapter(context, list, position);
			name.setText(listSet.getName());
		}else if(type==-5){
			list = new ArrayList<String>();
			for (int i = 0; i < 11; i++) {
				list.add(pictureList[i]);
			}
			adapter = new SelectAdapter(context,list,MyApplication.data_position,-5);
			name.setText(context.getResources().getString(R.string.select_picture));
			ViewGroup.LayoutParams lp = listview
					.getLayoutParams();
			lp.height = context.getResources().getDisplayMetrics().heightPixels/2;
			listview.setLayoutParams(lp);
		}else if (type == 5) {
			list = new ArrayList<String>();
			for (int i = 0; i < 5; i++) {
				list.add((String) listSet.getList().get(i));
			}
			adapter = new SelectAdapter(context, list, position);
			name.setText(listSet.getName());
		}else if(type==1){
			adapter = new SelectAdapter(context, listSet.getList(),
					listSet.getPosition());
			name.setText(listSet.getName());
			getWindow();
			ViewGroup.LayoutParams lp = listview
					.getLayoutParams();
			lp.height = context.getResources().getDisplayMetrics().heightPixels/2;
			listview.setLayoutParams(lp);
		}else {
			adapter = new SelectAdapter(context, listSet.getList(),
							listSet.getPosition());
			name.setText(listSet.getName());
		}
		try {
			// Only the first constructor sets title; for the others this call throws on null and
			// the empty catch skips the check.
			if(title.equals(context.getResources().getString(R.string.xy_mode_list))){
				refurbish.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
		listview.setAdapter(adapter);
		if(type==-5){
			// Scrolls so the currently chosen picture is in view.
			listview.setSelection(MyApplication.data_position);
		}
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int position1, long arg3) {
				switch (type) {
				case -1:
					// While connected, choosing a different instrument only shows a toast when
					// Connect is 0; otherwise the new index is recorded.
					if(MyApplication.instrument_isconnect){
						if(MainActivity.position != position1){
							if(MyApplication.Connect == 0){
								Toast.makeText(context,
										context.getResources().getString(
												R.string.choose_new_dev_need_refurbish),
										Toast.LENGTH_SHORT).show();
							}else{
								MainActivity.position = position1;
							}
						}
					}else {
						MainActivity.position = position1;
					}
					break;
				case -2:
					// A tag already selected is removed, unless it is the only one left; a new tag
					// is appended while fewer than four are chosen. Example: positions {3,7},
					// clicking the row tagged 7 gives {3}, and then the row tagged 5 gives {3,5}.
					boolean is = false;
					for (int i = 0; i < data.getPosition().length; i++) {
						if (data.getTag()[position1] == data
								.getPosition()[i]) {
							is = true;
							if (data.getPosition().length != 1) {
								int[] listSet = new int[data
										.getPosition().length - 1];
								int index = 0;
								for (int j = 0; j < data
										.getPosition().length; j++) {
									if (i != j) {
										listSet[index] = data
												.getPosition()[j];
										index++;
									}
								}
								data.setPosition(listSet);
							}
							break;
						}
					}
					if (!is) {
						if (data.getPosition().length < 4) {
							int[] listSet = new int[data.getPosition().length + 1];
							for (int i = 0; i < data.getPosition().length; i++) {
								listSet[i] = data.getPosition()[i];
							}
							listSet[data.getPosition().length] = data.getTag()[position1];
							data.setPosition(listSet);
						} else if (data.getPosition().length == 4) {
							// With four slots full the tag replaces slot this.position, so that
							// value must be from 0 to 3.
							data.getPosition()[SelectDialog.this.position] = data.getTag()[position1];
						}
					}
					name_explain
							.setText(context
									.getResources()
									.getString(
											R.string.residual_one)
									+ (4 - data.getPosition().length)
									+ context
											.getResources()
											.getString(
													R.string.residual_two));
					break;
					case -3:
						// A selected tag is removed by shifting later entries left; otherwise the
						// tag is appended. Example: place {2,5,9}, removing 5 (i=1) gives {2,9}.
						boolean is2 = false;
						int[] newPlace = null;
						for (int i = 0; i < place.length; i++) {
							if (list2.get(0).getList().get(position1)
									.getTag() == place[i]) {
								is2 = true;
								int[] listSet = new int[place.length - 1];
								for (int j = 0; j < listSet.length; j++) {
									if (j >= i) {
										listSet[j] = place[j + 1];
									}
									if(j<i){
										listSet[j] = place[j];
									}
								}
								newPlace = listSet;
								break;
							}
						}
						if (!is2) {
							int[] listSet = new int[place.length + 1];
							for (int i = 0; i < listSet.length - 1; i++) {
								listSet[i] = place[i];
							}
							listSet[place.length] = list2.get(0)
									.getList().get(position1).getTag();
							newPlace = listSet;
						}
						// newPlace is always assigned by one branch above. A result longer than
						// six is rejected with a toast, and place stays unchanged.
						if(newPlace.length>6){
							Toast.makeText(context,
									context.getResources().getString(R.string.six),
									0).show();
						}else{
							place = newPlace;
							list2.get(0).setPlace(place);
						}
					break;
				case -5:
					// Stores the picture index globally and tells the caller with 3014; the dialog
					// then closes.
					MyApplication.data_position = position1;
					Message msg = new Message();
					msg.what=3014;
					handler.sendMessage(msg);
					break;
				case 0:
					// On row 0 of the test settings, item 0 turns automatic saving off and any
					// other item turns it on.
					if (position == 0) {
						if (position1 == 0) {
							MyApplication.is_save_auto = false;
							TestSettingActivity.list
									.get(position).setPosition(position1);
						} else {
							MyApplication.is_save_auto = true;
							TestSettingActivity.list
									.get(position).setPosition(position1);
						}
					} else {
						TestSettingActivity.list
								.get(position).setPosition(position1);
					}
					break;
				case 9:
					SystemDebugActivity.list
							.get(position).setPosition(position1);
					break;
				case 1:
					ParameterSetActivity.list
							.get(position).setPosition(
									position1);
					break;
				case 2:
					if (type == 2) {
						// Only a changed language on row 0 asks for confirmation. The select
						// dialog itself closes right after the alert shows, through the cancel at
						// the end of onItemClick.
						if (position == 0 && listSet.getPosition() != position1) {
							new AlertDialog.Builder(
									context, 5)
									.setTitle(R.string.language_set)
									.setMessage(R.string.language_set_true)
									.setPositiveButton(R.string.ok, new OnClickListener() {
										
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											// Flags the three activities through is_out, then
											// saves the language and posts 1002 to the caller.
											MainActivity.is_out = true;
											SettingActivity.is_out = true;
											SystemSettingActivity.is_out = true;
											MyApplication.Language = position1;
											MyApplication
											.save_Language(context);
									Message msg = new Message();
									msg.what = 1002;
									handler.sendMessage(msg);
									cancel();
										}
									})
									.setNegativeButton(R.string.cancel, null)
									.show();
						} else {
							SystemSettingActivity.list
									.get(position)
									.setPosition(position1);
						}
					}
					break;
				case 3:
					ApparatusSettingActivity.list
							.get(position)
							.setPosition(position1);
					break;
				case 4:
					if (type == 4) {
						
						SpectrumDecideActivity.list
								.get(position).setPosition(
										position1);
					}
					break;
				case 5:
					if (type == 5) {
						// Always writes entry 2 of LumDecideActivity.list, whatever the position.
						LumDecideActivity.list.get(2).setPosition(position1);
						
					}
					break;	
				default:
					break;
				}
				// Type -2 persists the slots to MyApplication and the saved user habits, then
				// posts 3005 and stays open. Type -3 only redraws, because it saves on close.
				// Every other type closes.
				if(type==-2){
					MyApplication.datas_position = data.getPosition();
					MyApplication.habit.setDatas_position(data.getPosition());
					BaseTools.save_UserHabit(MyApplication.habit);
					adapter.notifyDataSetChanged();
					Message msg2 = new Message();
					msg2.what = 3005;
					handler.sendMessage(msg2);				
				}else if(type==-3){
					adapter.notifyDataSetChanged();
				}else{
					cancel();
				}
			}
		});
	}

	/**
	 * Opens an InputDialog with the auto-save prefix text; cancelling it also closes this dialog.
	 */
	private void Input_Dialog(final int position, final int id) {
		dialog2 = new InputDialog(context, R.style.save_DialogTheme,
				context.getResources().getString(
						R.string.auto_save_prefix), position, 5, -1, handler);
		Window window = dialog2.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setAttributes(lp);
		dialog2.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				cancel();
			}
		});
		dialog2.show();
	}

	/**
	 * For type -3 a back press saves like the cancel button, and keeps the dialog open when more
	 * than six are selected.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (type == -3) {
				if(place.length>6){
					Toast.makeText(context,
							context.getResources().getString(R.string.six),
							0).show();
				}else{
				MyApplication.place = place;
				HistoryFragment.place = place;
				MyApplication.habit.setPlace(place);
				BaseTools.save_UserHabit(MyApplication.habit);
				cancel();
				}
			}else {
				cancel();
			}
		}
		// Back is always reported handled, so the default dismissal never runs; other keys go to
		// the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.cancel:
			// For type -3 this button acts as OK, copying place into MyApplication,
			// HistoryFragment and the persisted habits.
			if (type == -3) {
				if(place.length>6){
					Toast.makeText(context,
							context.getResources().getString(R.string.six),
							0).show();
				}else{
				MyApplication.place = place;
				HistoryFragment.place = place;
				MyApplication.habit.setPlace(place);
				BaseTools.save_UserHabit(MyApplication.habit);
				cancel();
				}
			}else{
			cancel();
			}
			break;
		case R.id.refurbish:
			// A refresh already running only shows a toast instead of starting another.
			if(is_refurbish){
				Toast.makeText(context,context.getResources().getString(R.string.refurbish_now)+"", Toast.LENGTH_SHORT).show();
			}else{
			Refurbish_Dialog();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Drops the current connection state and instrument names, and disconnects the BLE device at
	 * MainActivity's address. It then sends a BTSearch request. Only when sending succeeds does it
	 * notify the caller with 1002, set both flags and show the refreshing state; on failure the
	 * connection state stays cleared.
	 */
	@SuppressLint("NewApi")
	public void Refurbish_Dialog(){
		

		System.out.println("LeP  Refurbish_Dialog   ");
		MyApplication.instrument_isconnect = false;
		MainActivity.position = -1;
		MainActivity.name = new String[] {};
		LeProxy.getInstance().disconnect(MainActivity.getInstance().address);
		MyApplication.is_connect = false;
		if (MyApplication.server.sendMsgLine(BaseTools
				.sendMessg("BTSearch",
						"OK"))) {
			Message msg = new Message();
			msg.what = 1002;
			handler.sendMessage(msg);
			refurbish_now = true;
			is_refurbish = true;
			Message msg2 = new Message();
			msg2.what = 1002;
			handler2.sendMessage(msg2);
		}
		
	}
}
