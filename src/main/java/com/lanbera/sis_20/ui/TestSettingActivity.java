/*
 * Shows the test settings as a list of nine rows, one ListSet each, built in a fixed order in the
 * static list. Init_Data copies the current values from MyApplication into fields and turns them
 * into rows with option lists and selected positions. Taps on a row open a select or input dialog,
 * or toggle contrast mode directly. On leaving, save_data reads the rows back by index, copies the
 * values into MyApplication and persists them with save_test_set. Row indexes are hard-coded in
 * Init_Data, the click handler, save_data and onResume, so all four must change together.
 */
package com.lanbera.sis_20.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.lanbera.sis_20.bean.ListSet;
import com.lanbera.sis_20.dialog.InputDialog;
import com.lanbera.sis_20.dialog.SelectDialog;

import java.util.ArrayList;
import java.util.List;

public class TestSettingActivity extends Activity implements View.OnClickListener {

	private String TAG = "TestSettingActivity";
	private Resources resources;
	private MyApplication myApplication;
	private ImageView back;

	private ListView test_set_list;
	private ListSetAdapter adapter;

	/**
	 * Row order: 0 save mode, 1 integral mode, 2 agility, 3 manual integral time, 4 auto integral
	 * time, 5 average count, 6 test mode, 7 contrast mode, 8 power type.
	 */
	public static List<ListSet> list;

	private ListSet listSet;

	private SelectDialog dialog;
	private InputDialog dialog2;

	private boolean is_one = true;
	private boolean is_save_auto = false;
	public static String is_save_auto_name = "test";

	private boolean is_integral_auto = false;
	private boolean is_agile_low = true;

	private float integral_time = 5000.0f;
	private int integral_time_hight = 200;

	private int average_number = 2;

	private boolean is_lum = false;

	/**
	 * Static and mirrored with MyApplication.is_contrast_mode; the code sets both together
	 * whenever contrast mode changes.
	 */
	public static boolean is_contrast_mode = false;

	/**
	 * Holds "DC", "50" or "60", which map to row 8 positions 0, 1 and 2.
	 */
	public static String DC = "DC";

	private ListSet listSet4, listSet5;

	/**
	 * True only until the first onResume, so the contrast recheck there is skipped right after
	 * onCreate.
	 */
	private boolean is_frist = true;
	private boolean is_ok = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_setting);

		// Init_Data must run first because Init_View builds the adapter over the list it fills.
		Init_Data();
		Init_View();
	}

	private void Init_Data() {
		myApplication = (MyApplication) getApplication();
		resources = getResources();

		is_one = myApplication.is_one;

		is_save_auto = myApplication.is_save_auto;
		is_save_auto_name = myApplication.is_save_auto_name;

		is_integral_auto = myApplication.is_integral_auto;
		is_agile_low = myApplication.is_agile_low;
		integral_time = myApplication.integral_time;
		integral_time_hight = myApplication.integral_time_hight;

		average_number = myApplication.average_number;

		is_lum = myApplication.isOnlyETestMode;

		is_contrast_mode = myApplication.is_contrast_mode;

		DC = myApplication.DC;

		list = new ArrayList<ListSet>();

		ListSet listSet1 = new ListSet();// 保存模式
		listSet1.setName(resources.getString(R.string.save_mode));
		List<String> contant1 = new ArrayList<String>();
		contant1.add(resources.getString(R.string.save_mode_1));
		contant1.add(resources.getString(R.string.save_mode_2));
		listSet1.setList(contant1);
		// Position 1 means automatic save; otherwise the row keeps whatever position ListSet
		// starts with.
		if (is_save_auto)
			listSet1.setPosition(1);
		list.add(listSet1);

		ListSet listSet2 = new ListSet();// 积分模式
		listSet2.setName(resources.getString(R.string.integral_mode));
		List<String> contant2 = new ArrayList<String>();
		contant2.add(resources.getString(R.string.integral_mode_1));
		contant2.add(resources.getString(R.string.integral_mode_2));
		listSet2.setList(contant2);
		// Inverted mapping: position 1 is manual integration (is_integral_auto false), position 0
		// is automatic, matching save_data and the checks for rows 3 and 4.
		if (!is_integral_auto)
			listSet2.setPosition(1);
		list.add(listSet2);

		ListSet listSet3 = new ListSet();// 敏捷度
		listSet3.setName(resources.getString(R.string.clever));
		List<String> contant3 = new ArrayList<String>();
		contant3.add(resources.getString(R.string.hight));
		contant3.add(resources.getString(R.string.low));
		listSet3.setList(contant3);
		if (is_agile_low)
			listSet3.setPosition(1);
		list.add(listSet3);

		listSet4 = new ListSet();// 手动积分时间
		listSet4.setName(resources.getString(R.string.integral_time));
		List<String> contant4 = new ArrayList<String>();
		// Stored as text with an "ms" suffix, e.g. 5000.0f becomes "5000.0ms"; save_data strips
		// the last two characters to parse it back.
		contant4.add(integral_time + "ms");
		listSet4.setList(contant4);
		list.add(listSet4);

		listSet5 = new ListSet();// 自动积分时间
		listSet5.setName(resources.getString(R.string.auto_integral_time));
		List<String> contant5 = new ArrayList<String>();
		contant5.add(integral_time_hight + "ms");
		listSet5.setList(contant5);
		list.add(listSet5);

		ListSet listSet6 = new ListSet();// 平均次数
		listSet6.setName(resources.getString(R.string.average_number));
		List<String> contant6 = new ArrayList<String>();
		// Stored as the bare number, e.g. "2", so save_data parses it without stripping anything.
		contant6.add(average_number + "");
		listSet6.setList(contant6);
		list.add(listSet6);

		ListSet listSet7 = new ListSet();// 测量模式
		listSet7.setName(resources.getString(R.string.test_mode));
		List<String> contant7 = new ArrayList<String>();
		contant7.add(resources.getString(R.string.test_lum_spectrum));
		// The luminance-only option exists only for device type "B"; on other types the row has
		// one option and position 1 is never set here.
		if (myApplication.dev_type.equals("B"))
			contant7.add(resources.getString(R.string.only_test_lum));
		listSet7.setList(contant7);
		if (is_lum && myApplication.dev_type.equals("B"))
			listSet7.setPosition(1);
		list.add(listSet7);

		// Contrast mode stays on only if at least one standard history entry is selected; with no
		// entries or none selected it is cleared in both places.
		if (is_contrast_mode) {// 第一次进入该界面 检测到有选中的标准库 自动开起对比
			if (myApplication.historyDatas_standard != null) {
				boolean is_contrast_ok = false;
				for (int i = 0; i < myApplication.historyDatas_standard.size(); i++) {
					if (myApplication.historyDatas_standard.get(i)
							.isIs_standard_select()) {
						is_contrast_ok = true;
					}
				}
				if (is_contrast_ok) {
					MyApplication.is_contrast_mode = true;
					is_contrast_mode = true;
				} else {
					MyApplication.is_contrast_mode = false;
					is_contrast_mode = false;
				}
			} else {
				MyApplication.is_contrast_mode = false;
				is_contrast_mode = false;
			}
		}

		ListSet listSet8 = new ListSet();// 对比模式
		listSet8.setName(resources.getString(R.string.contrast_mode));
		// This row has no option list; its on/off state lives in is_show and is toggled by the
		// click handler, not by a dialog.
		listSet8.setIs_show(is_contrast_mode);
		list.add(listSet8);

		ListSet listSet9 = new ListSet();// 电源类型
		listSet9.setName(resources.getString(R.string.dc_type));
		List<String> contant9 = new ArrayList<String>();
		contant9.add("DC");
		contant9.add("50Hz");
		contant9.add("60Hz");
		listSet9.setList(contant9);
		// Any value other than "DC" or "50" selects 60Hz at position 2.
		if (DC.equals("DC"))
			listSet9.setPosition(0);
		else if (DC.equals("50"))
			listSet9.setPosition(1);
		else
			listSet9.setPosition(2);
		list.add(listSet9);

	}

	@SuppressLint("NewApi")
	private void Init_View() {
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		test_set_list = (ListView) findViewById(R.id.test_set_list);
		adapter = new ListSetAdapter(this, list, 0);
		test_set_list.setAdapter(adapter);
		test_set_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Position 2 (agility) has no case, so tapping it does nothing.
				switch (position) {
				case 0:// 保存模式
					Select_Dialog(position);
					break;
				case 1:// 积分模式
					Select_Dialog(position);
					break;
				case 3:// 手动积分时间
					// Manual time can be edited only when row 1 is on manual (position 1); row 4
					// only when row 1 is on automatic (position 0).
					if (list.get(1).getPosition() == 1) {
						Input_Dialog(position, 0);
					}
					break;
				case 4:// 自动积分时间
					if (list.get(1).getPosition() == 0) {
						Input_Dialog(position, 0);
					}
					break;
				case 5:// 平均次数
					Input_Dialog(position, 0);
					break;
				case 6:// 测量模式
					Select_Dialog(position);
					break;
				case 7:// 对比模式
					// Turning contrast off needs no check; turning it on requires a selected
					// standard entry in the history list.
					if (is_contrast_mode) {
						myApplication.is_contrast_mode = false;
						is_contrast_mode = false;
						list.get(position).setIs_show(false);
						adapter.notifyDataSetChanged();
					} else {
						if (myApplication.historyDatas_standard != null) {
							boolean is_contrast_ok = false;
							for (int i = 0; i < myApplication.historyDatas_standard
									.size(); i++) {
								if (myApplication.historyDatas_standard.get(i)
										.isIs_standard_select()) {
									is_contrast_ok = true;
								}
							}
							if (is_contrast_ok) {
								myApplication.is_contrast_mode = true;
								is_contrast_mode = true;
								list.get(position).setIs_show(true);
								adapter.notifyDataSetChanged();
							} else {
								Toast.makeText(
										TestSettingActivity.this,
										resources
												.getString(R.string.no_contrast_data),
										Toast.LENGTH_SHORT).show();
								// With no selected entry, the history screen opens only if
								// MainActivity.is_prepare is set, with key 1 here when the list
								// exists and key 0 below when it is null.
								if (MainActivity.is_prepare) {
									Intent intent = new Intent(
											TestSettingActivity.this,
											HistoryActivity.class);
									Bundle bundle = new Bundle();
									bundle.putInt("key", 1);
									intent.putExtras(bundle);
									startActivity(intent);
								} else {
									Toast.makeText(
											TestSettingActivity.this,
											resources
													.getString(R.string.history_no_prepare),
											Toast.LENGTH_SHORT).show();
								}
							}
						} else {
							Toast.makeText(
									TestSettingActivity.this,
									resources
											.getString(R.string.no_contrast_data),
									Toast.LENGTH_SHORT).show();
							if (MainActivity.is_prepare) {
								Intent intent = new Intent(
										TestSettingActivity.this,
										HistoryActivity.class);
								Bundle bundle = new Bundle();
								bundle.putInt("key", 0);
								intent.putExtras(bundle);
								startActivity(intent);
							} else {
								Toast.makeText(
										TestSettingActivity.this,
										resources
												.getString(R.string.history_no_prepare),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					break;
				case 8:// 电源类型
					Select_Dialog(position);
					break;
				}
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.back:
			// Saving before finish makes the back button keep the edits, the same as the hardware
			// back key.
			save_data();
			finish();
			break;
		}
	}

	/**
	 * Turns each row's position or text back into a value, writes every field into MyApplication,
	 * then persists the whole set.
	 */
	public void save_data() {
		if (list.get(0).getPosition() == 1)
			is_save_auto = true;
		else
			is_save_auto = false;

		if (list.get(1).getPosition() == 1)
			is_integral_auto = false;
		else
			is_integral_auto = true;

		if (list.get(2).getPosition() == 1)
			is_agile_low = true;
		else
			is_agile_low = false;

		if (list.get(6).getPosition() == 1)
			is_lum = true;
		else
			is_lum = false;

		if (list.get(8).getPosition() == 0) {// DC
			DC = "DC";
		} else if (list.get(8).getPosition() == 1)// 50Hz
			DC = "50";
		else
			DC = "60";

		// 去掉末尾的 "ms"
		String string_a = (String) list.get(3).getList().get(0);
		// Drops the "ms" suffix: "5000.0ms" gives "5000.0", parsed as 5000.0f; row 4 works the
		// same way with an int, "200ms" giving 200.
		integral_time = Float.valueOf(string_a.substring(0,
				string_a.length() - 2));

		string_a = (String) list.get(4).getList().get(0);
		integral_time_hight = Integer.valueOf(string_a.substring(0,
				string_a.length() - 2));
		average_number = Integer.valueOf((String) list.get(5).getList().get(0));

		myApplication.is_one = is_one;
		myApplication.is_save_auto = is_save_auto;
		myApplication.is_save_auto_name = is_save_auto_name;

		myApplication.is_integral_auto = is_integral_auto;
		myApplication.is_agile_low = is_agile_low;
		myApplication.integral_time = integral_time;
		myApplication.integral_time_hight = integral_time_hight;

		myApplication.average_number = average_number;

		myApplication.isOnlyETestMode = is_lum;

		// Contrast mode is not read from a row; it is the field toggled by the row 7 handler and
		// onResume.
		myApplication.is_contrast_mode = is_contrast_mode;

		myApplication.DC = DC;

		// Called after every field is copied so the stored set is complete.
		myApplication.save_test_set();
	}

	public void save() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat-count check makes a held back key save and finish only once.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			save_data();
			finish();
		}
		return this.is_ok;
	}

	// 选择对话框
	private void Select_Dialog(int position) {
		// The dialog receives the row itself, its index and the handler, whose message 1000
		// refreshes the list.
		dialog = new SelectDialog(this, R.style.save_DialogTheme,
				list.get(position), position, 0, handler);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setAttributes(lp);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				// On cancel, the adapter is rebuilt over the same list so every row redraws with
				// its current values.
				adapter = new ListSetAdapter(TestSettingActivity.this, list, 0);
				test_set_list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		});
		dialog.show();
	}

	// 输入对话框
	private void Input_Dialog(int position, int type) {
		// Unlike Select_Dialog, no handler is passed, so the cancel listener below is what redraws
		// the list.
		dialog2 = new InputDialog(this, R.style.save_DialogTheme,
				list.get(position), position, type, 0);
		Window dialogWindow = dialog2.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setAttributes(lp);
		dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				adapter = new ListSetAdapter(TestSettingActivity.this, list, 0);
				test_set_list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		});
		dialog2.show();
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only message 1000 triggers a redraw; other codes are ignored.
			if (msg.what == 1000) {
				adapter.notifyDataSetChanged();
			}
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		// On later resumes, such as returning from HistoryActivity, a newly selected standard
		// entry turns contrast mode on; this path never turns it off.
		if (!is_frist) {
			if (myApplication.historyDatas_standard != null) {
				boolean is_contrast_ok = false;
				for (int i = 0; i < myApplication.historyDatas_standard.size(); i++) {
					if (myApplication.historyDatas_standard.get(i)
							.isIs_standard_select()) {
						is_contrast_ok = true;
					}
				}
				if (is_contrast_ok) {
					MyApplication.is_contrast_mode = true;
					is_contrast_mode = true;
					list.get(7).setIs_show(true);
					adapter.notifyDataSetChanged();
				}
			}
		} else {
			is_frist = false;
		}
		// The adapter is rebuilt on every resume, so rows changed while away show up.
		adapter = new ListSetAdapter(TestSettingActivity.this, list, 0);
		test_set_list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

}
