/*
 * Lets the user build or edit one polygon area as a list of x/y points and saves it into the
 * application's shared list of draw modes and an XML file. Init_Data loads an existing polygon
 * when the intent's "position" extra is not -1. Init_View then shows the points in a list whose
 * row 0 is a fixed placeholder holding a_x/a_y. Add_Dot_Dialog adds or edits points through a
 * dialog. On leaving, judge_is_save decides whether Save_Dialog is offered, and save validates the
 * points, computes a bounding box and writes every draw mode to disk.
 */
package com.lanbera.sis_20.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanbera.frame.file.ManageFile;
import com.lanbera.frame.tool.tools;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.SetPolygonAdapter;
import com.lanbera.sis_20.app.APP;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.DarwMode;
import com.lanbera.sis_20.bean.ListMode;
import com.lanbera.sis_20.dialog.AddXYDialog;
import com.lanbera.sis_20.tool.BaseTools;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaSetPolygonActivity extends Activity implements
		View.OnClickListener {

	// 界面控件属性
	private ImageView area_set;
	private ImageView back;
	private EditText name;
	private ListView list;

	// 资源
	private Resources resources;

	// 数据
	public static String a_x = "";
	/**
	 * Public static; this class only initialises a_x and a_y to "" and then reads them, both for
	 * the row 0 placeholder and in the dialog's cancel listener as the entered coordinates.
	 */
	public static String a_y = "";
	private boolean is_add = true;
	/**
	 * Each row maps "x" and "y" to strings. Row 0 is the placeholder and is skipped by clicks,
	 * long clicks, saving and change detection, so the real points start at index 1.
	 */
	private List<Map<String, Object>> x_y;
	private SetPolygonAdapter setPolygonAdapter = null;
	private DarwMode darwMode = new DarwMode();
	private String xmlString;
	/**
	 * Index into listDarwModes of the polygon being edited, or -1 when a new one is being created.
	 */
	private int position;
	private MyApplication myApplication;
	private List<DarwMode> listDarwModes;
	private ListMode listMode;
	private DarwMode dMode;
	private AddXYDialog dialog;
	/**
	 * Becomes true after any save attempt, successful or not, and is what onKeyDown returns.
	 */
	private boolean is_ok = false;
	/**
	 * Set by judge_is_save and never reset to false, so once a change is detected it stays true
	 * for the life of the activity.
	 */
	private boolean is_amend = false;
	/**
	 * Row index of the point last tapped, used by the cancel listener when editing rather than
	 * adding.
	 */
	private int location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.area_set_polygon);

		Init_Data();
		Init_View();
	}

	/**
	 * 初始化数据
	 */
	private void Init_Data() {
		myApplication = (MyApplication) getApplication();
		listDarwModes = myApplication.getList();
		resources = getResources();
		// Requires the starting intent to carry extras with "position"; for a new polygon x_y
		// stays null here and Init_View creates it.
		position = this.getIntent().getExtras().getInt("position");

		if (position != -1) {
			x_y = new ArrayList<Map<String, Object>>();
			dMode = listDarwModes.get(position);

			new Gson();
			Float[] x = new Float[dMode.getX().length];
			Float[] y = new Float[dMode.getY().length];

			x = (Float[]) dMode.getX();
			y = (Float[]) dMode.getY();

			// Row 0 placeholder, added before the stored points so that stored point i ends up at
			// row i+1.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("x", a_x);
			map.put("y", a_y);
			x_y.add(map);

			// Loops over the X array's length and indexes y with the same i, so the stored Y array
			// must be at least as long as X.
			for (int i = 0; i < dMode.getX().length; i++) {
				Map<String, Object> map1 = new HashMap<String, Object>();
				map1.put("x", x[i].toString());
				map1.put("y", y[i].toString());
				x_y.add(map1);
			}

		}
	}

	/**
	 * 初始化界面控件
	 */
	private void Init_View() {
		area_set = (ImageView) this.findViewById(R.id.area_set);
		area_set.setOnClickListener(this);

		back = (ImageView) this.findViewById(R.id.back);
		back.setOnClickListener(this);

		name = (EditText) this.findViewById(R.id.name);
		if (position != -1) {
			name.setText(listDarwModes.get(position).getModeName());
		}

		list = (ListView) this.findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Tapping row 0 does nothing; any other row opens the dialog prefilled with that
				// point.
				if (arg2 != 0) {
					location = arg2;
					is_add = false;
					Add_Dot_Dialog(is_add, x_y.get(arg2).get("x").toString(),
							x_y.get(arg2).get("y").toString());
				}
			}

		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				if (arg2 != 0) {
					// Deletes the point at once without confirmation. Returning true consumes the
					// long press so the normal click does not fire as well.
					x_y.remove(arg2);
					setPolygonAdapter.notifyDataSetChanged();
				}

				return true;
			}

		});

		// x_y is non-null only when Init_Data loaded an existing polygon. For a new one, only the
		// placeholder row is created.
		if (x_y != null) {
			setPolygonAdapter = new SetPolygonAdapter(this, x_y);
			list.setAdapter(setPolygonAdapter);
		} else {

			// 添加第一个点为定位点（家）
			x_y = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("x", a_x);
			map.put("y", a_y);
			x_y.add(map);

			setPolygonAdapter = new SetPolygonAdapter(this, x_y);
			list.setAdapter(setPolygonAdapter);
		}
	}

	/**************************************************************************************************
	 * 单击设置电子围栏时的监听方法
	 ***************************************************************************************************/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			judge_is_save();
			// The prompt is offered only when judge_is_save found a change; a new polygon always
			// counts as changed.
			if (x_y.size() != 0 && is_amend) {
				Save_Dialog();
			} else {
				finish();
			}
			break;
		case R.id.area_set:
			is_add = true;
			// A new point starts the dialog at "0.0", "0.0".
			Add_Dot_Dialog(is_add, "0.0", "0.0");
			break;
		}
	}

	/************************************************************************************************
	 * 返回添加当前坐标点的方法
	 **************************************************************************************************/
	@SuppressLint("NewApi")
	private void Add_Dot_Dialog(boolean is_add, String x, String y) {
		dialog = new AddXYDialog(this, R.style.save_DialogTheme, is_add, x, y);
		// The entered values are applied only when the dialog is cancelled (dismissed through
		// cancel), reading them from the static a_x and a_y.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				if (!tools.String_is_null(a_x)
						&& !tools.String_is_null(a_y)) {
					// Either coordinate above 1 rejects the point, for example 1.2 and 0.5. Values
					// at or below 1, including negatives, pass this check.
					if (Float.parseFloat(a_x) > 1 || Float.parseFloat(a_y) > 1) {
						Toast.makeText(
								AreaSetPolygonActivity.this,
								AreaSetPolygonActivity.this.getResources()
										.getString(R.string.xy_1),
								Toast.LENGTH_SHORT).show();
					} else {
						// Reads the activity field is_add, which onClick or the item click
						// listener set before opening the dialog, not the method parameter.
						if (AreaSetPolygonActivity.this.is_add) {
							if (x_y == null) {
								x_y = new ArrayList<Map<String, Object>>();
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("x", a_x);
								map.put("y", a_y);
								x_y.add(map);
								Map<String, Object> map2 = new HashMap<String, Object>();
								map2.put("x", a_x);
								map2.put("y", a_y);
								x_y.add(map2);

								setPolygonAdapter = new SetPolygonAdapter(
										AreaSetPolygonActivity.this, x_y);
								list.setAdapter(setPolygonAdapter);
							} else {
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("x", a_x);
								map.put("y", a_y);
								x_y.add(map);
								setPolygonAdapter.notifyDataSetChanged();
							}
						} else {
							Map<String, Object> map = new HashMap<String, Object>();
							// The new map is discarded; the row at location is edited in place, so
							// the adapter sees the change on notify.
							map = x_y.get(location);
							map.put("x", a_x);
							map.put("y", a_y);
							setPolygonAdapter.notifyDataSetChanged();
						}
					}
				} else {
					Toast.makeText(
							AreaSetPolygonActivity.this,
							AreaSetPolygonActivity.this.getResources()
									.getString(R.string.xy_null),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		dialog.show();
	}

	/***********************************************************************************************
	 * 保存至列表Xml文件或添加至xml文件的方法
	 ************************************************************************************************/
	private boolean save(String name) {
		if (tools.String_is_null(name)) {
			Toast.makeText(this, R.string.name_null, Toast.LENGTH_SHORT).show();
			return false;
		}

		// Counts bytes in the platform charset, which is UTF-8 on Android. For example, 24 ASCII
		// letters pass, while 9 CJK characters, at 3 bytes each, give 27 and are rejected.
		if (name.getBytes().length > 24) {
			Toast.makeText(this, R.string.name_len_out, Toast.LENGTH_SHORT)
					.show();
			return false;
		}

		// Size includes the placeholder, so at least three real points are needed. For example,
		// size 4 means 3 points.
		if (x_y.size() <= 3) {
			Toast.makeText(this, R.string.dot_null, Toast.LENGTH_SHORT).show();
			return false;
		}

		if (position != -1) {
			// Arrays are one shorter than x_y because row 0 is left out; row i fills index i-1.
			Float[] x = new Float[x_y.size() - 1];
			Float[] y = new Float[x_y.size() - 1];
			for (int i = 1; i < x_y.size(); i++) {
				x[i - 1] = Float.valueOf(x_y.get(i).get("x").toString());
				y[i - 1] = Float.valueOf(x_y.get(i).get("y").toString());
			}

			listDarwModes.get(position).setX(x);
			listDarwModes.get(position).setY(y);

			// Bounding box stored as {minX, minY, maxX, maxY}. For example, points (0.2,0.5),
			// (0.8,0.1) and (0.4,0.9) give {0.2, 0.1, 0.8, 0.9}.
			Float[] xy_sm = new Float[] { x[0], y[0], x[0], y[0] };
			for (int i = 1; i < x.length; i++) {
				if (xy_sm[0] > x[i]) {
					xy_sm[0] = x[i];
				}
				if (xy_sm[1] > y[i]) {
					xy_sm[1] = y[i];
				}
				if (xy_sm[2] < x[i]) {
					xy_sm[2] = x[i];
				}
				if (xy_sm[3] < y[i]) {
					xy_sm[3] = y[i];
				}
			}
			listDarwModes.get(position).setXy_sm(xy_sm);
			listDarwModes.get(position).setModeName(name);
		} else {
			darwMode.setModeName(name);
			darwMode.setIsellipse(false);
			darwMode.setIschoose(false);
			Float[] x = new Float[x_y.size() - 1];
			Float[] y = new Float[x_y.size() - 1];
			for (int i = 1; i < x_y.size(); i++) {
				x[i - 1] = Float.valueOf(x_y.get(i).get("x").toString());
				y[i - 1] = Float.valueOf(x_y.get(i).get("y").toString());
			}

			darwMode.setX(x);
			darwMode.setY(y);

			Float[] xy_sm = new Float[] { x[0], y[0], x[0], y[0] };
			for (int i = 1; i < x.length; i++) {
				if (xy_sm[0] > x[i]) {
					xy_sm[0] = x[i];
				}
				if (xy_sm[1] > y[i]) {
					xy_sm[1] = y[i];
				}
				if (xy_sm[2] < x[i]) {
					xy_sm[2] = x[i];
				}
				if (xy_sm[3] < y[i]) {
					xy_sm[3] = y[i];
				}
			}
			darwMode.setXy_sm(xy_sm);
			// darwMode is one instance per activity, so a second save of a new polygon updates it
			// rather than appending it again.
			if (!listDarwModes.contains(darwMode)) {
				listDarwModes.add(darwMode);
			}
		}

		// The whole list, not just this polygon, is serialised and the file is rewritten in full.
		// A return value of 0 from save_txt_file is treated as success.
		xmlString = BaseTools.listtoXML(listDarwModes);
		myApplication.setList(listDarwModes);

		if (ManageFile.save_txt_file(APP.PATH + "/mode.xml", xmlString) == 0) {
			Toast.makeText(this, this.getResources().getText(R.string.save_succeed),
					Toast.LENGTH_SHORT).show();
			is_ok = true;
			return true;
		} else {
			Toast.makeText(this,
					this.getResources().getText(R.string.save_fail),
					Toast.LENGTH_SHORT).show();
			// Set even on failure, so a later back press returns true from onKeyDown.
			is_ok = true;
			return false;
		}

	}

	/*************************************************************************************************	
	 * 单击返回键时的监听
	**************************************************************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first key-down of a back press is handled, so holding the key does not open the
		// prompt repeatedly.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			judge_is_save();
			if (x_y.size() > 1 && is_amend) {
				Save_Dialog();
			} else {
				finish();
			}
		}

		// Returns false until a save has been attempted. The return value only reports whether the
		// event was consumed; finish or the dialog has already been triggered above.
		return is_ok;
	}

	/************************************************************************************************
	 * 保存提示框
	**************************************************************************************************/
	@SuppressLint("NewApi")
	public void Save_Dialog() {
		new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setTitle(resources.getString(R.string.saves))
				.setMessage(resources.getString(R.string.is_save_set))
				.setPositiveButton(resources.getString(R.string.saves),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The activity closes only when save succeeds. On a validation or
								// write failure it stays open with the toast shown.
								if (save(name.getText().toString()))
									finish();
							}
						})
				.setNeutralButton(resources.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Leaves without saving, so edits to x_y are dropped, although
								// rows edited in place for an existing polygon are separate maps
								// and do not touch listDarwModes.
								finish();
							}
						}).show();
	}

	/*************************************************************************************************
	 *判断是否需要保存
	 **************************************************************************************************/
	private void judge_is_save() {
		if (position != -1) {
			// A different point count means the polygon has changed without comparing any values.
			if (x_y.size() - 1 != listDarwModes.get(position).getX().length) {
				is_amend = true;
			} else {
				for (int i = 1; i < x_y.size(); i++) {
					float x = Float.parseFloat(x_y.get(i).get("x").toString());
					float y = Float.parseFloat(x_y.get(i).get("y").toString());
					float ox = listDarwModes.get(position).getX()[i - 1];
					float oy = listDarwModes.get(position).getY()[i - 1];
					// Compares each point by parsing its row strings back to float against the
					// stored arrays.
					if (ox != x) {
						is_amend = true;
					} else {
						if (oy != y) {
							is_amend = true;
						}
					}
				}

				if (listDarwModes.get(position).getX().length != x_y.size() - 1) {
					is_amend = true;
				}

				// A renamed polygon counts as changed even if all its points match.
				if (!listDarwModes.get(position).getModeName()
						.equals(name.getText().toString())) {
					is_amend = true;
				}
			}
		} else {
			// A new polygon is always treated as changed.
			is_amend = true;
		}

	}
}
