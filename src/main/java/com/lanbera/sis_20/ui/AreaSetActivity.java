/*
 * Lets the user set the grid counts along X (1 to 10) and Y (1 to 20) and manage the list of
 * drawing modes that MyApplication shares. The list is shown through SetDarwModeAdapter, which is
 * given the handler so that a delete request (message 1000 with a "position" extra) removes an
 * entry here. onResume rebuilds the adapter so that entries changed on other screens appear. Each
 * change to the list is turned into XML by save and written to mode.xml under APP.PATH on a
 * background thread. read_mode_file loads that file when the shared list is null, and leaving
 * through the back button or back key saves only when both counts are in range.
 */
package com.lanbera.sis_20.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbera.frame.file.ManageFile;
import com.lanbera.frame.tool.tools;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.SetDarwModeAdapter;
import com.lanbera.sis_20.app.APP;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.DarwMode;
import com.lanbera.sis_20.bean.ListMode;
import com.lanbera.sis_20.dialog.SelectModeDialog;
import com.lanbera.sis_20.tool.BaseTools;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/********************************************************************
 * @about 空间标记设置
 ********************************************************************
 */
public class AreaSetActivity extends Activity implements View.OnClickListener {
	private ImageView back;// 返回
	private ImageView area_set;// 添加情景模式
	private SelectModeDialog dialog;

	private Bundle bundle;
	private Intent intent;

	private MyApplication myApplication;
	/**
	 * Root object read from mode.xml; its list becomes the shared list.
	 */
	private ListMode listMode;
	/**
	 * Filled by Add_Mode with the add button's position on screen.
	 */
	private int[] location = new int[2]; // 主界面按钮的位置
	private DisplayMetrics dm; // 屏幕的像素

	/**
	 * XML text shared between save and savaModeThread: save sets it just before starting the
	 * thread, which reads it when it runs; read_mode_file also reuses it for the loaded file.
	 */
	private String xmlString;
	private Resources resources;

	private ListView listView;
	private SetDarwModeAdapter adapter;
	/**
	 * Taken from MyApplication.getList(); when it is null, Init_View loads the list from mode.xml.
	 */
	private List<DarwMode> list;

	private EditText x; // X轴数量
	private EditText y; // Y轴数量

	/**
	 * Values parsed from the fields when leaving or deleting; they reach MyApplication only when
	 * both are in range.
	 */
	private int x_num;
	private int y_num;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.area_set);

		Init_Data();
		Init_View();
	}

	/** 初始化数据 */
	private void Init_Data() {
		myApplication = (MyApplication) this.getApplication();
		resources = getResources();

		list = myApplication.getList();

		dm = getResources().getDisplayMetrics();
		dm = this.getResources().getDisplayMetrics();

	}

	/** 初始化界面 */
	private void Init_View() {
		area_set = (ImageView) findViewById(R.id.area_set);
		area_set.setOnClickListener(this);
		back = (ImageView) findViewById(R.id.back);

		back.setOnClickListener(this);

		x = (EditText) findViewById(R.id.x);
		x.setText("" + myApplication.x_num);

		x.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// On Done, an in-range number is stored at once, a number out of range shows a
				// toast, and text that is not a number is ignored silently. Either way the field
				// is reset to the stored value, so typing 15 with a stored 4 puts 4 back.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					try {
						int num = Integer.parseInt(x.getText().toString());
						if (1 <= num && num <= 10) {
							myApplication.x_num = num;
						} else {
							Toast.makeText(AreaSetActivity.this, resources.getString(R.string.cie_set_max),
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
					}

					x.setText(myApplication.x_num + "");

				}
				// Returning false leaves the editor's default Done handling in place.
				return false;
			}

		});

		y = (EditText) findViewById(R.id.y);
		y.setText("" + myApplication.y_num);

		y.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					try {

						int num = Integer.parseInt(y.getText().toString());

						// Y allows up to 20 where X allows up to 10; both share the cie_set_max
						// message.
						if (1 <= num && num <= 20) {
							myApplication.y_num = num;
						} else {
							Toast.makeText(AreaSetActivity.this, resources.getString(R.string.cie_set_max),
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
					}

					y.setText(myApplication.y_num + "");

				}
				return false;
			}

		});

		listView = (ListView) findViewById(R.id.lists);
		// The adapter is built even when list is null; read_mode_file replaces it once a list is
		// loaded.
		adapter = new SetDarwModeAdapter(this, list, handler, myApplication);
		listView.setAdapter(adapter);
		if (list == null) {
			read_mode_file();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			if (!tools.String_is_null(x.getText().toString()) && !tools.String_is_null(y.getText().toString())) {

				try {
					// If either field is not a number, x_num becomes 0 so the range check below
					// fails; "abc" for X gives x_num 0 and the cie_set_max toast instead of
					// closing.
					x_num = Integer.valueOf(x.getText().toString());
					y_num = Integer.valueOf(y.getText().toString());
				} catch (NumberFormatException e) {
					x_num = 0;
				}
				if (x_num > 0 && x_num <= 10 && y_num > 0 && y_num <= 20) {
					myApplication.x_num = x_num;
					myApplication.y_num = y_num;
					// The counts are stored before the mode list is written, and finish follows
					// only a valid pair.
					myApplication.save_xy_num_set();

					save();
					finish();
				} else {
					Toast.makeText(AreaSetActivity.this, resources.getString(R.string.cie_set_max), Toast.LENGTH_SHORT)
							.show();
				}

			} else {
				Toast.makeText(this, resources.getString(R.string.x_y_null), Toast.LENGTH_SHORT).show();
			}

			break;

		case R.id.area_set:
			Add_Mode();
			// Marks the add button as pressed; the dialog's cancel listener clears it again.
			area_set.setSelected(true);
			break;

		default:
			break;
		}

	}

	/** 添加情景模式 */
	private void Add_Mode() {

		area_set.getLocationOnScreen(location);

		dialog = new SelectModeDialog(this, R.style.save_DialogTheme);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();

		// The dialog is moved from its default position by fixed pixel amounts, and the vertical
		// offset depends only on screen height: 1920 px gives -440, 800 px gives -175, and any
		// other height gives -350.
		lp.x = 350;
		if (dm.heightPixels == 1920) {
			lp.y = -440;
		} else if (dm.heightPixels == 800) {
			lp.y = -175;
		} else {
			lp.y = -350;
		}

		window.setAttributes(lp);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				area_set.setSelected(false);

			}
		});
		dialog.show();

	}

	protected void onResume() {

		super.onResume();

		// Re-reads the shared list each time the screen returns, so modes added or edited
		// elsewhere show up; a null list keeps the current adapter.
		list = myApplication.getList();

		if (list != null) {

			adapter = new SetDarwModeAdapter(this, list, handler, myApplication);
			listView.setAdapter(adapter);
		}

	}

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			// Message 1000 is the delete request from the adapter, with the row index in the
			// "position" extra.
			if (msg.what == 1000) {
				Bundle bundle = msg.getData();

				if (!tools.String_is_null(x.getText().toString()) && !tools.String_is_null(y.getText().toString())) {

					// Valid counts in the fields are stored along with the delete; invalid ones
					// are skipped without a toast and do not block it.
					try {
						x_num = Integer.valueOf(x.getText().toString());
						y_num = Integer.valueOf(y.getText().toString());
						if (x_num > 0 && x_num <= 10 && y_num > 0 && y_num <= 20) {
							myApplication.x_num = x_num;
							myApplication.y_num = y_num;
							myApplication.save_xy_num_set();
						}
					} catch (NumberFormatException e) {
					}

					// The row is removed only when both fields are non-empty; with an empty field
					// the toast shows and the list stays as it was.
					list.remove(bundle.getInt("position"));
					myApplication.setList(list);

					save();
				} else {
					Toast.makeText(AreaSetActivity.this, resources.getString(R.string.x_y_null), Toast.LENGTH_SHORT)
							.show();
				}

				// Runs whether or not a row was removed.
				adapter.notifyDataSetChanged();
			}

		};
	};

	/** 保存 */
	private void save() {
		// Converts the list MyApplication holds, so the file matches what other screens see.
		xmlString = BaseTools.listtoXML(myApplication.getList());
		new savaModeThread().start();
	}

	/** 保存情景模式的线程 */
	public class savaModeThread extends Thread {

		@Override
		public void run() {
			// The write result is only printed; a failed write does not reach the user.
			int result = ManageFile.save_txt_file(APP.PATH + "/mode.xml", xmlString);
			System.out.println(result);

		}
	}

	private void read_mode_file() {
		try {
			// On an IOException xmlString keeps its earlier value, which is null when this runs
			// from Init_View, so the parse below is skipped.
			xmlString = ManageFile.read_txt_file(APP.PATH + "/mode.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Only null, primitives, arrays, collections, String and classes under com.lanbera.sis_20
		// may be created from the file. Anything else makes fromXML throw.
		XStream xStream = new XStream();
		// Class names that start with mode resolve to classes in com.lanbera.sis_20.
		xStream.aliasPackage("mode", "com.lanbera.sis_20");// 别名
		xStream.addPermission(NoTypePermission.NONE);
		xStream.addPermission(NullPermission.NULL);
		xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xStream.addPermission(ArrayTypePermission.ARRAYS);
		xStream.allowTypeHierarchy(Collection.class);
		xStream.allowTypes(new Class[] { String.class });
		xStream.allowTypesByWildcard(new String[] { "com.lanbera.sis_20.**" });
		if (xmlString != null && !"".equals(xmlString)) {
			try {
				// The root element must map to ListMode; a malformed file or a type that is not
				// allowed throws, and the method returns with the list untouched.
				listMode = (ListMode) xStream.fromXML(xmlString);
			} catch (RuntimeException e) {
				e.printStackTrace();
				return;
			}
			// The loaded list is written back to MyApplication so other screens and later onResume
			// calls see it.
			list = listMode.getList();
			myApplication.setList(list);
			if (list != null) {
				adapter = new SetDarwModeAdapter(this, list, handler, myApplication);
				listView.setAdapter(adapter);
			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs the same checks as the back button. Back key presses are consumed,
		// so the screen only closes once both counts are in range. Other keys keep their default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (!tools.String_is_null(x.getText().toString()) && !tools.String_is_null(y.getText().toString())) {
				try {
					x_num = Integer.valueOf(x.getText().toString());
					y_num = Integer.valueOf(y.getText().toString());
				} catch (NumberFormatException e) {
					x_num = 0;
				}
				if (x_num > 0 && x_num <= 10 && y_num > 0 && y_num <= 20) {
					myApplication.x_num = x_num;
					myApplication.y_num = y_num;
					myApplication.save_xy_num_set();

					save();
					finish();
				} else {
					Toast.makeText(AreaSetActivity.this, resources.getString(R.string.cie_set_max), Toast.LENGTH_SHORT)
							.show();
				}

			} else {
				Toast.makeText(this, resources.getString(R.string.x_y_null), Toast.LENGTH_SHORT).show();
			}

		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

}
