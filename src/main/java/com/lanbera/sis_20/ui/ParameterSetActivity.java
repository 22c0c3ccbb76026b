/*
 * Edits four measurement parameters shown as list rows: a luminance level picked from seven fixed
 * values, a row that holds no value, outdoor illuminance and an S/P value. Init_Data copies the
 * current values from MyApplication into this class's static fields and builds the ListSet rows.
 * Init_View binds the rows to the list, opening a select dialog for row 0 and an input dialog for
 * rows 2 and 3. When a dialog is cancelled, the list is redrawn. Both the back button and the back
 * key call save_data before finish, which reads the rows back, stores them in the application and
 * asks it to persist them.
 */
package com.lanbera.sis_20.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.ListSetAdapter;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.ListSet;
import com.lanbera.sis_20.dialog.InputDialog;
import com.lanbera.sis_20.dialog.SelectDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 参数设置
 *
 */
public class ParameterSetActivity extends Activity implements View.OnClickListener {
	private MyApplication myApplication;// 系统信息类
	/**
	 * Rows are read back by fixed index in save_data: 0 luminance choice, 1 the is_two row, 2
	 * outdoor illuminance, 3 S/P value, so the order they are added in Init_Data must not change.
	 */
	public static List<ListSet> list;// 列表列表
	private Resources resources;// 主资源文件
	private ListView test_set_list;// 列表控件
	private ListSetAdapter adapter;// 列表适配器

	/**
	 * Working copies filled from MyApplication in Init_Data and written back to it in save_data.
	 */
	public static float Parameter_setting_one;// 亮度参数
	public static float e1;// 室外照度
	public static float s_p1;// S/P值

	private SelectDialog dialog;// 选择对话框
	private InputDialog dialog2;// 输入对话框

	private ImageView back;// 返回

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parameter_setting);
		Init_Data();
		Init_View();
	}

	/**
	 * 初始化数据
	 */
	private void Init_Data() {
		// 实例
		myApplication = (MyApplication) getApplication();
		resources = getResources();
		// 初始化参数设置类变量
		Parameter_setting_one = MyApplication.Parameter_setting_one;
		e1 = MyApplication.e1;
		s_p1 = MyApplication.s_p1;

		// 设置列表名称和值信息
		list = new ArrayList<ListSet>();
		ListSet set = new ListSet();
		set.setName(resources.getString(R.string.parameter_setting_one));
		List<String> list2 = new ArrayList<String>();
		list2.add("0.01cd/㎡");
		list2.add("0.03cd/㎡");
		list2.add("0.1cd/㎡");
		list2.add("0.3cd/㎡");
		list2.add("1cd/㎡");
		list2.add("3cd/㎡");
		list2.add("4.5cd/㎡");
		// The float is matched by its string form, so the whole values 1 and 3 appear as "1.0" and
		// "3.0". A value that matches none of the seven never calls setPosition, and the row keeps
		// whatever default position ListSet starts with.
		if (("" + Parameter_setting_one).equals("0.01")) {
			set.setPosition(0);
		}else if (("" + Parameter_setting_one).equals("0.03")) {
			set.setPosition(1);
		}else if (("" + Parameter_setting_one).equals("0.1")) {
			set.setPosition(2);
		}else if (("" + Parameter_setting_one).equals("0.3")) {
			set.setPosition(3);
		}else if (("" + Parameter_setting_one).equals("1.0")) {
			set.setPosition(4);
		}else if (("" + Parameter_setting_one).equals("3.0")) {
			set.setPosition(5);
		}else if (("" + Parameter_setting_one).equals("4.5")) {
			set.setPosition(6);
		}
		set.setList(list2);
		list.add(set);

		ListSet set1 = new ListSet();
		set1.setName(resources.getString(R.string.parameter_setting_two));
		// This row gets no value list, only the is_two flag, and a click on position 1 does
		// nothing on this screen.
		set1.setIs_two(true);
		list.add(set1);

		ListSet set2 = new ListSet();
		set2.setName(resources.getString(R.string.parameter_setting_E1));
		List<String> list3 = new ArrayList<String>();
		// Rows 2 and 3 keep their single value as text in element 0, which save_data parses back
		// with Float.valueOf.
		list3.add(e1 + "");
		set2.setList(list3);
		list.add(set2);

		ListSet set3 = new ListSet();
		set3.setName(resources.getString(R.string.parameter_setting_S));
		List<String> list4 = new ArrayList<String>();
		list4.add(s_p1 + "");
		set3.setList(list4);
		list.add(set3);
	}

	/**
	 * 初始化视图
	 */
	private void Init_View() {
		// 返回
		back = (ImageView) findViewById(R.id.back);
		// 监听
		back.setOnClickListener(this);
		// 列表
		test_set_list = (ListView) findViewById(R.id.test_set_list);
		// 适配器
		adapter = new ListSetAdapter(this, list, 1);
		test_set_list.setAdapter(adapter);
		// 监听器
		test_set_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions follow the order in which Init_Data added the rows.
				switch (position) {
				case 0:
					// 选择对话框
					Select_Dialog(position);
					break;
				case 2:
					// 输入对话框
					Input_Dialog(position, 1);
					break;
				case 3:
					// 输入对话框
					Input_Dialog(position, 1);
					break;
				case 1:
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.back:
			save_data();
			finish();
			break;
		}
	}

	/**
	 * 保存数据
	 */
	private void save_data() {
		// 亮度参数
		switch (list.get(0).getPosition()) {
		// Maps the chosen index back to the same seven values offered in Init_Data; any other
		// position leaves Parameter_setting_one as it was loaded.
		case 0:
			Parameter_setting_one = (float) 0.01;
			break;
		case 1:
			Parameter_setting_one = (float) 0.03;
			break;
		case 2:
			Parameter_setting_one = (float) 0.1;
			break;
		case 3:
			Parameter_setting_one = (float) 0.3;
			break;
		case 4:
			Parameter_setting_one = (float) 1.0;
			break;
		case 5:
			Parameter_setting_one = (float) 3.0;
			break;
		case 6:
			Parameter_setting_one = (float) 4.5;
			break;
		}
		// 室外照度
		e1 = Float.valueOf((String) list.get(2).getList().get(0));
		// S/P值
		s_p1 = Float.valueOf((String) list.get(3).getList().get(0));
		// 本地变量保存
		myApplication.Parameter_setting_one = Parameter_setting_one;
		myApplication.Parameter_setting_one_int = list.get(0).getPosition();
		myApplication.e1 = e1;
		myApplication.s_p1 = s_p1;
		// 本地变量保存
		myApplication.save_parameter();
		// Set only after save_parameter, so the flag is raised with the new values already stored.
		myApplication.data.mustRecalcEmes = true;
	}

	/**
	 * 输入对话框
	 * 
	 * @param i
	 */
	private void Input_Dialog(int i, int type) {
		dialog2 = new InputDialog(this, R.style.save_DialogTheme,
				list.get(i), i, type, 1);
		Window window = dialog2.getWindow();
		LayoutParams wl = window.getAttributes();
		// The window's own attributes are written back unchanged.
		window.setAttributes(wl);
		dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The dialog was handed the row's ListSet object itself, so a fresh adapter over
				// the same static list redraws whatever the dialog left in that row.
				adapter = new ListSetAdapter(ParameterSetActivity.this, list, 1);
				test_set_list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		});
		dialog2.show();
	}

	/**
	 * 选择对话框
	 * 
	 * @param i
	 */
	private void Select_Dialog(int i) {
		dialog = new SelectDialog(this, R.style.save_DialogTheme, list
				.get(i), i, 1);
		Window window = dialog.getWindow();
		LayoutParams wl = window.getAttributes();
		window.setAttributes(wl);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Same redraw as the input dialog; for row 0 this shows the position the select
				// dialog left in the ListSet, which save_data later maps to a value.
				adapter = new ListSetAdapter(ParameterSetActivity.this, list, 1);
				test_set_list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		});
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first BACK event saves and closes; repeat events from a held key are ignored.
		// Back is consumed, so leaving by back always passes through save_data.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			save_data();
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

}
