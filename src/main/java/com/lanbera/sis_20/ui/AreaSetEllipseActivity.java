/*
 * Edits one ellipse-shaped drawing mode, made of coefficients a11, a12 and a22, a centre x0 and
 * y0, an sdcm value and a name. The "position" extra picks the entry in the list MyApplication
 * shares: -1 starts a new entry with every value at 0, and any other value loads that entry into
 * the fields. On leaving, judge_is_save decides whether anything changed, and if so Save_Dialog
 * offers to save. save validates the input, updates or appends the entry, and writes the whole
 * list as XML to mode.xml under APP.PATH on the calling thread.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanbera.frame.file.ManageFile;
import com.lanbera.frame.tool.tools;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.app.APP;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.DarwMode;
import com.lanbera.sis_20.tool.BaseTools;

import java.util.List;

/********************************************************************
 * @about 椭圆空间参数设置
 ********************************************************************
 */
public class AreaSetEllipseActivity extends Activity implements View.OnClickListener {
	private ImageView back; // 返回
	private EditText e_a11, e_a12, e_a22, e_x0, e_y0, e_sdcm, e_name;
	private String sa11, sa12, sa22, sx0, sy0, ssdcm;
	/**
	 * Parsed values; they start at 0, so a new entry shows 0.0 in every field.
	 */
	private float a11 = 0, a12 = 0, a22 = 0, x0 = 0, y0 = 0, sdcm = 0;

	private DarwMode darwMode;
	private String name;

	private String xmlString;
	private MyApplication myApplication;
	private List<DarwMode> listDarwModes;
	private int position;

	/**
	 * Set by save once it reaches the file write, whatever the write result; onKeyDown returns it.
	 */
	private boolean is_ok = false;

	/**
	 * Set by judge_is_save; in the edit case it is only ever set to true, so once a change is seen
	 * it stays set.
	 */
	private boolean is_amend = false;

	/**
	 * Turns whole degrees into radians in check_for_ellipse_para.
	 */
	private double pi = 3.141592654;

	/**
	 * Four values from BaseTools.count_SM_CY that are stored on the entry; an infinite one makes
	 * the save fail.
	 */
	private Float[] xy_sm;

	private Resources resources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.area_set_ellipse);

		Init_Data();
		Init_View();

	}

	private void Init_Data() {
		myApplication = ((MyApplication) this.getApplication());
		listDarwModes = myApplication.getList();
		darwMode = new DarwMode();
		resources = getResources();

		// getExtras() must be non-null, and a position other than -1 must be a valid index into
		// the shared list.
		position = this.getIntent().getExtras().getInt("position");
		if (position != -1) {
			a11 = listDarwModes.get(position).getA11();
			a12 = listDarwModes.get(position).getA12();
			a22 = listDarwModes.get(position).getA22();
			x0 = listDarwModes.get(position).getX0();
			y0 = listDarwModes.get(position).getY0();
			sdcm = listDarwModes.get(position).getSDCM();
			name = listDarwModes.get(position).getModeName();
		}

	}

	private void Init_View() {

		e_a11 = (EditText) findViewById(R.id.a11);
		e_a12 = (EditText) findViewById(R.id.a12);
		e_a22 = (EditText) findViewById(R.id.a22);
		e_x0 = (EditText) findViewById(R.id.x0);
		e_y0 = (EditText) findViewById(R.id.y0);
		e_sdcm = (EditText) findViewById(R.id.sdcm);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		e_name = (EditText) findViewById(R.id.name);

		if (position != -1) {
			e_name.setText(name);

		}

		e_a11.setText("" + a11);
		e_a12.setText("" + a12);
		e_a22.setText("" + a22);
		e_x0.setText("" + x0);
		e_y0.setText("" + y0);
		e_sdcm.setText("" + sdcm);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:

			judge_is_save();
			if (!is_amend) {
				this.finish();
			} else {
				Save_Dialog();
			}

			break;

		default:
			break;
		}

	}

	/** 保存 */
	public boolean save() {
		name = e_name.getText().toString();
		// The name must be non-empty and at most 24 bytes in the platform's default charset, so 24
		// ASCII letters pass and 25 do not.
		if (tools.String_is_null(name)) {
			Toast.makeText(this, R.string.name_null, Toast.LENGTH_SHORT).show();
			return false;

		} else {
			if (name.getBytes().length > 24) {
				Toast.makeText(this, R.string.name_len_out, Toast.LENGTH_SHORT).show();
				return false;
			}

		}

		sa11 = e_a11.getText().toString();
		sa12 = e_a12.getText().toString();
		sa22 = e_a22.getText().toString();
		sx0 = e_x0.getText().toString();
		sy0 = e_y0.getText().toString();
		ssdcm = e_sdcm.getText().toString();

		if (!tools.String_is_null(sa11) && !tools.String_is_null(sa12) && !tools.String_is_null(sa22)
				&& !tools.String_is_null(sx0) && !tools.String_is_null(sy0) && !tools.String_is_null(ssdcm)) {

			try {
				// Any field that cannot be parsed shows the parameter toast and returns false
				// before anything in the list changes.
				a11 = Float.valueOf(sa11);
				a12 = Float.valueOf(sa12);
				a22 = Float.valueOf(sa22);
				x0 = Float.valueOf(sx0);
				y0 = Float.valueOf(sy0);
				sdcm = Float.valueOf(ssdcm);
			} catch (NumberFormatException e) {
				Toast.makeText(this, R.string.area_ellipse_parameter_null, Toast.LENGTH_SHORT).show();
				return false;
			}
			if (position != -1) {
				// An edit reaches the shared list only if it passes the check below, so a refused
				// edit leaves the entry as it was.
				xy_sm = BaseTools.count_SM_CY(a11, a12, a22, x0, y0, sdcm);
				// Joining the four floats into one string gives a string that contains "Infinity"
				// if any of them is infinite, whether positive or negative.
				if (("" + xy_sm[0] + xy_sm[1] + xy_sm[2] + xy_sm[3]).indexOf("Infinity") < 0 && check_for_ellipse_para(a11, a12, a22)) {
				listDarwModes.get(position).setA11(a11);
				listDarwModes.get(position).setA12(a12);
				listDarwModes.get(position).setA22(a22);
				listDarwModes.get(position).setX0(x0);
				listDarwModes.get(position).setY0(y0);
				listDarwModes.get(position).setSDCM(sdcm);

				listDarwModes.get(position).setXy_sm(xy_sm);
				listDarwModes.get(position).setModeName(name);
				}

			} else {
				darwMode.setModeName(name);
				darwMode.setIsellipse(true);
				darwMode.setIschoose(false);
				darwMode.setA11(a11);
				darwMode.setA12(a12);
				darwMode.setA22(a22);
				darwMode.setX0(x0);
				darwMode.setY0(y0);
				darwMode.setSDCM(sdcm);

				xy_sm = BaseTools.count_SM_CY(a11, a12, a22, x0, y0, sdcm);

				// A new entry is appended only if all four values are finite and the coefficients
				// pass the ellipse check; contains keeps an equal entry from being added twice.
				if (("" + xy_sm[0]).indexOf("Infinity") < 0 && ("" + xy_sm[1]).indexOf("Infinity") < 0
						&& ("" + xy_sm[2]).indexOf("Infinity") < 0 && ("" + xy_sm[3]).indexOf("Infinity") < 0
						&& check_for_ellipse_para(a11, a12, a22)) {

					darwMode.setXy_sm(xy_sm);
					if (!listDarwModes.contains(darwMode)) {
						listDarwModes.add(darwMode);
					}
				}

			}

			// Repeats the same checks so that a refused entry ends with a failure toast and no
			// file write.
			if (("" + xy_sm[0]).indexOf("Infinity") >= 0 || ("" + xy_sm[1]).indexOf("Infinity") >= 0
					|| ("" + xy_sm[2]).indexOf("Infinity") >= 0 || ("" + xy_sm[3]).indexOf("Infinity") >= 0
					|| !check_for_ellipse_para(a11, a12, a22)) {
				Toast.makeText(this, getResources().getString(R.string.save_file_fail_toast), Toast.LENGTH_SHORT).show();

				return false;
			} else {
				xmlString = BaseTools.listtoXML(listDarwModes);
				// The list is set back on MyApplication before the write, so
				// AreaSetActivity.onResume shows the change even if the write fails.
				myApplication.setList(listDarwModes);

				// A result of 0 counts as success and any other value as failure; each shows its
				// own toast.
				int result = ManageFile.save_txt_file(APP.PATH + "/mode.xml", xmlString);
				switch (result) {

				case 0:

					Toast.makeText(this, getResources().getText(R.string.save_succeed), Toast.LENGTH_SHORT).show();
					is_ok = true;

					return true;

				default:
					Toast.makeText(this, getResources().getText(R.string.save_fail), Toast.LENGTH_SHORT).show();
					is_ok = true;

					return false;

				}

			}

		} else {
			Toast.makeText(this, R.string.area_ellipse_parameter_null, Toast.LENGTH_SHORT).show();
			return false;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			judge_is_save();
			if (!is_amend) {
				this.finish();
			} else {
				Save_Dialog();
			}

		}
		// is_ok stays false until save has reached the write, so the key is reported as unhandled
		// before that.
		return is_ok;
	};

	@SuppressLint("NewApi")
	public void Save_Dialog() {
		new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(resources.getString(R.string.saves))
				.setMessage(resources.getString(R.string.is_save_set))
				.setPositiveButton(resources.getString(R.string.saves), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Save closes the screen only when save returned true; after a validation
						// failure its toast shows and the screen stays open, while Cancel closes
						// without saving.
						if (save()) {
							finish();

						}

					}
				}).setNeutralButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();

					}
				}).show();
	}

	/********************************************************************
	 * @part 判断输入参数是否有改变
	 ********************************************************************
	 */
	private void judge_is_save() {
		sa11 = e_a11.getText().toString();
		sa12 = e_a12.getText().toString();
		sa22 = e_a22.getText().toString();
		sx0 = e_x0.getText().toString();
		sy0 = e_y0.getText().toString();
		ssdcm = e_sdcm.getText().toString();

		if (!tools.String_is_null(sa11) && !tools.String_is_null(sa12) && !tools.String_is_null(sa22)
				&& !tools.String_is_null(sx0) && !tools.String_is_null(sy0) && !tools.String_is_null(ssdcm)) {

			try {
			// Edit case: any coefficient or a name that differs from the stored entry counts as a
			// change.
			if (position != -1) {
				a11 = Float.parseFloat(sa11);
				a12 = Float.parseFloat(sa12);
				a22 = Float.parseFloat(sa22);
				x0 = Float.parseFloat(sx0);
				y0 = Float.parseFloat(sy0);
				sdcm = Float.parseFloat(ssdcm);

				if (listDarwModes.get(position).getA11() != a11 || listDarwModes.get(position).getA12() != a12
						|| listDarwModes.get(position).getA22() != a22 || listDarwModes.get(position).getX0() != x0
						|| listDarwModes.get(position).getY0() != y0 || listDarwModes.get(position).getSDCM() != sdcm) {
					is_amend = true;
				}

				if (!listDarwModes.get(position).getModeName().equals(e_name.getText().toString())) {
					is_amend = true;

				}

			} else {

				a11 = Float.parseFloat(sa11);
				a12 = Float.parseFloat(sa12);
				a22 = Float.parseFloat(sa22);
				x0 = Float.parseFloat(sx0);
				y0 = Float.parseFloat(sy0);
				sdcm = Float.parseFloat(ssdcm);

				// New case: a form left at all zeros counts as unchanged, so leaving closes
				// without asking.
				if (0 == a11 && 0 == a12 && 0 == a22 && 0 == x0 && 0 == y0 && 0 == sdcm) {
					is_amend = false;
				} else {
					is_amend = true;
				}

			}
			} catch (NumberFormatException e) {
				// A field that cannot be parsed, or an empty one, shows a toast and leaves
				// is_amend as it was.
				Toast.makeText(this, R.string.area_ellipse_parameter_null, Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(this, R.string.area_ellipse_parameter_null, Toast.LENGTH_SHORT).show();
		}

	}

	/** 判断是否满足椭圆条件 */
	private boolean check_for_ellipse_para(float a1, float b1, float c1) {
		// For each whole angle from 0 to 179 degrees, with t = tan(angle), tests whether a1 +
		// 2*b1*t + c1*t*t is above 0, which is the quadratic form with matrix [[a1, b1], [b1, c1]]
		// along direction (1, t). It returns true only when no angle fails, which leaves i at 180.
		// For example, a1 = 1, b1 = 0, c1 = 1 gives 1 + t*t, which is positive at every angle,
		// while a1 = 0 fails at 0 degrees.
		int i = 0;
		for (i = 0; i < 180; i++) {
			if ((a1 + 2 * b1 * Math.tan(i * pi / 180) + Math.tan(i * pi / 180) * Math.tan(i * pi / 180) * c1 <= 0)) {
				break;
			}
		}
		if (i == 180) {
			return true;
		}

		return false;

	}
}
