/*
 * Shows one text field for editing a single setting or a save file name, then writes the accepted
 * value back into static lists or fields of the setting screens and MyApplication. The
 * constructor's type chooses the labels, the starting text and the keyboard, and set_type with
 * position may then move that text from editText into editTexts and narrow the input kind. A tap
 * on the cancel view dispatches on set_type to one save method. That method checks the field
 * Init_View left visible, shows a toast when it rejects the value, and returns true only when the
 * value was stored; only then does the dialog close. Types 0, 1, 2 and 4 read listSet, so they
 * need the first constructor, while types 5 and 6 label the field with the text given to the
 * second.
 */
package com.lanbera.sis_20.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbera.frame.tool.tools;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.ListSet;
import com.lanbera.sis_20.bean.OneData;
import com.lanbera.sis_20.tool.DealAllData;
import com.lanbera.sis_20.ui.ApparatusSettingActivity;
import com.lanbera.sis_20.ui.BasicOpticsSetActivity;
import com.lanbera.sis_20.ui.LumDecideActivity;
import com.lanbera.sis_20.ui.MainActivity;
import com.lanbera.sis_20.ui.ParameterSetActivity;
import com.lanbera.sis_20.ui.SpectrumDecideActivity;
import com.lanbera.sis_20.ui.SystemDebugActivity;
import com.lanbera.sis_20.ui.SystemSettingActivity;
import com.lanbera.sis_20.ui.TestSettingActivity;

import java.util.ArrayList;
import java.util.List;

public class InputDialog extends Dialog implements android.view.View.OnClickListener
{
	private Context context;
	private TextView cancel, name, name_1, name_2;
	private EditText editText, editTexts;
	private CheckBox standard_data;
	private RelativeLayout check;
	/**
	 * Holds the setting's name and its current values; element 0 (element 1 for type 4) seeds
	 * editText.
	 */
	private ListSet listSet;
	// type:0带数字，type:1不带数字
	// set_type:测试，参数，系统，仪器，频谱决定，亮度决定，0~5
	private int type, set_type, position;
	/**
	 * Label shown for types 5 and 6.
	 */
	private String text;
	/**
	 * Passed on to MainActivity.save for set_type -2; it stays null when the first constructor is
	 * used.
	 */
	private Handler handler;

	public InputDialog(Context context, int theme, ListSet listSet, int position, int type, int set_type)
	{
		// Used for setting edits; text and handler stay null.
		super(context, theme);
		this.context = context;
		this.listSet = listSet;
		this.position = position;
		this.type = type;
		this.set_type = set_type;
	}

	// 数据保存
	public InputDialog(Context context, int theme, String text, int position, int type, int set_type, Handler handler)
	{
		// listSet stays null here, so this constructor fits only the types that never read it: 3,
		// 5 and 6.
		super(context, theme);
		this.context = context;
		this.text = text;
		this.position = position;
		this.type = type;
		this.set_type = set_type;
		this.handler = handler;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.input);
		Init_Data();
		// Init_View must run after setContentView because it looks its views up in the input
		// layout.
		Init_View();
	}

	private void Init_Data()
	{

	}

	private void Init_View()
	{
		// Every label starts hidden, and each type branch below shows again only the ones it uses.
		cancel = (TextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		name = (TextView) findViewById(R.id.name);
		name.setVisibility(View.GONE);
		name_1 = (TextView) findViewById(R.id.name_1);
		name_1.setVisibility(View.GONE);
		name_2 = (TextView) findViewById(R.id.name_2);
		name_2.setVisibility(View.GONE);
		editText = (EditText) findViewById(R.id.editText);
		editTexts = (EditText) findViewById(R.id.editTexts);
		standard_data = (CheckBox) findViewById(R.id.standard_data);
		check = (RelativeLayout) findViewById(R.id.check);
		if (type == 1)
		{
			// Even this log line reads listSet's first value, so type 1 needs a non-empty list.
			System.out.println("^^^^^^type = 1, set_type = " + set_type + (String) listSet.getList().get(0));
			name.setVisibility(View.VISIBLE);
			name.setText(listSet.getName());
			editText.setText((CharSequence) listSet.getList().get(0));
		}
		else if (type == 0)
		{
			name_1.setVisibility(View.VISIBLE);
			name_2.setVisibility(View.VISIBLE);
			name_2.setText("(" + MyApplication.min_integral_time + "~" + MyApplication.max_integral_time + "ms)");
			name_1.setText(listSet.getName());
			// Under set_type 0, position 5 is a whole count from 1 to 10 and is shown exactly as
			// stored.
			if (position == 5 && set_type == 0)
			{
				name_2.setText("(1~10)");
				editText.setText((CharSequence) listSet.getList().get(0));
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			else if (position == 4 && set_type == 0)
			{
				name_2.setText("(200.0~" + MyApplication.max_integral_time + "ms)");
				// The last two characters of the stored value, the "ms" that Test_Set_Save
				// appends, are cut off, so a stored "500ms" shows as "500".
				editText.setText(((String) listSet.getList().get(0)).substring(0, ((String) listSet.getList().get(0)).length() - 2));
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			else if (position == 3 && set_type == 0)
			{
				editText.setText(((String) listSet.getList().get(0)).substring(0, ((String) listSet.getList().get(0)).length() - 2));
				// Position 3 gets a decimal keyboard because Test_Set_Save accepts fractions for
				// it and keeps one decimal place.
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}
			else
			{
				editText.setText(((String) listSet.getList().get(0)).substring(0, ((String) listSet.getList().get(0)).length() - 2));
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
		}
		else if (type == 2)
		{
			name_1.setVisibility(View.VISIBLE);
			name_2.setVisibility(View.VISIBLE);
			name_2.setText("(" + MyApplication.min_integral_time + "~" + MyApplication.max_integral_time + "ms)");
			name_1.setText(listSet.getName());
			// Type 2 shows the stored value unchanged with a decimal keyboard.
			editText.setText((String) listSet.getList().get(0));
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		else if (type == 3)
		{// 高级模式
			name.setVisibility(View.VISIBLE);
			// Type 3 leaves editText empty for a mode code to be typed.
			name.setText(context.getString(R.string.high_mode_pass));
		}
		else if (type == 4)
		{
			name_1.setVisibility(View.VISIBLE);
			name_1.setText(listSet.getName());
			// Type 4 edits element 1 of listSet rather than element 0, also with its last two
			// characters removed.
			editText.setText(((String) listSet.getList().get(1)).substring(0, ((String) listSet.getList().get(1)).length() - 2));
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		else if (type == 5)
		{
			name.setVisibility(View.VISIBLE);
			name.setText(text);
			editText.setText(MyApplication.is_save_auto_name);
		}
		else if (type == 6)
		{
			name.setVisibility(View.VISIBLE);
			check.setVisibility(View.VISIBLE);
			standard_data.setVisibility(View.VISIBLE);
			name.setText(text);
			// A name saved earlier through set_type -2 wins over the automatic save name.
			if (MyApplication.user_save_name == null)
			{
				editText.setText(MyApplication.is_save_auto_name);
			}
			else
			{
				editText.setText(MyApplication.user_save_name);
			}
		}
		// The set_type/position pairs below that hide editText and copy its text into editTexts
		// are exactly the pairs whose save methods read editTexts, so the two switches must be
		// changed together.
		if (set_type != 0)
		{
			if (set_type == 1)// 参数设置
			{
				editTexts.setVisibility(View.VISIBLE);
				editText.setVisibility(View.GONE);
				editTexts.setText(editText.getText().toString());
			}
			else if (set_type == 2)
			{
				// 系统设置
				if (position == 4)
				{
					editTexts.setVisibility(View.VISIBLE);
					editText.setVisibility(View.GONE);
					editTexts.setText(editText.getText().toString());
				}
				else if (position == 5)
				{
					editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
				else if (position == 1)
				{
					// Masks the typed characters, as the password transformation does.
					editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}

			}
			else if (set_type == 3)
			{// 仪器设置
				if (position == 4)
				{
					editTexts.setVisibility(View.VISIBLE);
					editText.setVisibility(View.GONE);
					editTexts.setText(editText.getText().toString());
				}
				else if (position == 5 || position == 10)
				{
					editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
				else if (position == 2)
				{
					editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
			else if (set_type == 5)
			{// 亮度决定
				editTexts.setVisibility(View.VISIBLE);
				editText.setVisibility(View.GONE);
				editTexts.setText(editText.getText().toString());
			}
			else if (set_type == 4)
			{// 频谱决定时长
				editTexts.setVisibility(View.VISIBLE);
				editText.setVisibility(View.GONE);
				editTexts.setText(editText.getText().toString());
			}
			else if (set_type == 8)
			{
				// 基本光学
				if (position <= 1)
				{
					name_2.setText("");
				}
				else if (position > 1)
				{
					name_2.setText("0.1ms~5000ms");
					editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}
			}
			else if (set_type == 9)
			{// 仪器校正
				if (position == 1)
				{
					editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}
				else if (position == 2)
				{
					editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only the view with id cancel is handled; it confirms the entry, and the dialog closes
		// only when the chosen branch reports success.
		switch (v.getId())
		{
		case R.id.cancel:
			switch (set_type)
			{
			// Sets the automatic save name: at most 10 characters, stored in MyApplication, and it
			// raises the auto-save flags in MyApplication and MainActivity.
			case -1:
				// 一键保存文件名设置
				if (!editText.getText().toString().equals("") && editText.getText().toString() != null
						&& editText.getText().toString().length() <= 10)
				{
					MyApplication.is_save_auto_name = editText.getText().toString();
					MyApplication.is_save_auto = true;
					MainActivity.is_auto_save_name = true;
					this.cancel();
				}
				else
				{
					Toast.makeText(context, context.getResources().getString(R.string.prefix_false) + 5, Toast.LENGTH_SHORT).show();
				}
				break;

			case -2:
				// 自定义 单次 保存文件名设置
				if (!editText.getText().toString().equals("") && editText.getText().toString() != null
						&& editText.getText().toString().getBytes().length <= 24)
				{
					// The limit above counts bytes in the platform's default charset, so under
					// UTF-8 a name made of CJK characters (3 bytes each) fits only 8 of them.
					String time = "";
					// The data of the first entry tagged 26 becomes the time argument; if no entry
					// has that tag, the argument stays empty.
					for (int i = 0; i < MyApplication.datas.size(); i++)
					{
						if (MyApplication.datas.get(i).getTag() == 26)
						{
							time = MyApplication.datas.get(i).getData();
							break;
						}
					}
					// The shared MyApplication.datas list is rebuilt from the current measurement
					// before saving and replaced by the result.
					MyApplication.datas = DealAllData.DealData(context.getResources(), MyApplication.datas, MyApplication.data.getFormatData(), MyApplication.data.getData(), time);
					// If the save fails, the dialog stays open and no toast is shown here. On
					// success the name is remembered and persisted through MyApplication, so the
					// type 6 dialog offers it next time.
					if (MainActivity.save(context, editText.getText().toString(), standard_data.isChecked(), false, false, MyApplication.data, MyApplication.datas, handler))
					{
						MyApplication.user_save_name = editText.getText().toString();
						((MyApplication) context.getApplicationContext()).save_user_save_name();
						this.cancel();
					}
				}
				else
				{
					Toast.makeText(context, context.getResources().getString(R.string.save_name_fail), Toast.LENGTH_SHORT).show();
				}
				break;

			case 0:// 测试设置
				if (Test_Set_Save())
				{
					this.cancel();
				}
				break;
			case 1:// 参数设置

				if (Parameter_Set_Save())
				{
					this.cancel();
				}
				break;

			case 2:// 系统设置
				if (System_Set_Save())
				{
					this.cancel();
				}
				break;

			case 3:// 仪器设置
				if (Apparatus_Set_Save())
				{
					this.cancel();
				}
				break;

			case 4:// 频谱决定时长
				if (Spectrum_Decide_Save())
				{
					this.cancel();
				}
				break;

			case 5:// 亮度决定
				if (Lum_Decide_Save())
				{
					this.cancel();
				}
				break;

			case 8:// 基本光学
				if (Basic_Optics_Save())
				{
					this.cancel();
				}
				break;

			case 9:// 仪器校正
				if (System_Debug_Save())
				{
					this.cancel();
				}
				break;

			// Any other set_type, such as 6 or 7, leaves the dialog open.
			default:
				break;
			}

			break;

		default:
			break;
		}
	}

	/** The number typed in editText; null, after the out-of-range message, when the text is no number. */
	private Float typedNumber()
	{
		try
		{
			// parseFloat trims surrounding whitespace and accepts forms such as "1e3", so the
			// callers' length checks, not this parse, bound the text.
			return Float.parseFloat(editText.getText().toString());
		}
		catch (NumberFormatException e)
		{
			Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_exceed), Toast.LENGTH_SHORT).show();
			return null;
		}
	}

	/**
	 * For type 0 the value is a time from 0.1 to 5000 in at most 5 characters and is stored with
	 * an "ms" suffix; for any other type it is a whole number from 1 to 20 in at most 2 characters
	 * and is stored bare.
	 */
	private boolean System_Debug_Save()
	{
		if (tools.String_is_null(editText.getText().toString()))
		{
			Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_null), Toast.LENGTH_SHORT).show();
			return false;
		}
		else
		{
			if (type == 0)
			{
				// The length check runs before parsing, so "1234.5" is rejected for being 6
				// characters even though it lies inside the range.
				if (editText.getText().toString().length() > 5)
				{
					Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_exceed), Toast.LENGTH_SHORT).show();
					return false;
				}
				Float time = typedNumber();
				if (time == null)
				{
					return false;
				}
				if (time < 0.1f || time > 5000)
				{
					Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_exceed), Toast.LENGTH_SHORT).show();
					return false;
				}
				List<String> list = new ArrayList<String>();
				list.add(editText.getText().toString() + "ms");
				// setList replaces the entry's values with this one-element list.
				SystemDebugActivity.list.get(position).setList(list);
				return true;
			}
			else
			{
				if (editText.getText().toString().length() > 2)
				{
					Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_exceed), Toast.LENGTH_SHORT).show();
					return false;
				}
				int time = Integer.valueOf(editText.getText().toString());
				if (time < 1 || time > 20)
				{
					Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_exceed), Toast.LENGTH_SHORT).show();
					return false;
				}
				List<String> list = new ArrayList<String>();
				list.add(editText.getText().toString());
				SystemDebugActivity.list.get(position).setList(list);
				return true;
			}

		}
	}

	private boolean Apparatus_Set_Save()
	{
		// Position 4 reads editTexts, the field Init_View shows for set_type 3 at that position;
		// every other position reads editText, and only emptiness is checked.
		if (position == 4)
		{
			if (tools.String_is_null(editTexts.getText().toString()))
			{
				Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_null), Toast.LENGTH_SHORT).show();
				return false;
			}
			else
			{
				List<String> list = new ArrayList<String>();
				list.add(editTexts.getText().toString());
				ApparatusSettingActivity.list.get(position).setList(list);
				return true;
			}
		}
		else
		{
			if (tools.String_is_null(editText.getText().toString()))
			{
				Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_null), Toast.LENGTH_SHORT).show();
				return false;
			}
			else
			{
				List<String> list = new ArrayList<String>();
				list.add(editText.getText().toString());
				ApparatusSettingActivity.list.get(position).setList(list);
				return true;
			}
		}

	}

	private boolean Test_Set_Save()
	{
		if (tools.String_is_null(editText.getText().toString()))
		{
			Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_null), Toast.LENGTH_SHORT).show();
			return false;
		}
		else
		{
			// Position 5 is a count from 1 to 10, position 4 a whole time from 200 to the maximum
			// integration time, and every other position a time truncated to one decimal place.
			if (position == 5)
			{
				if (editText.getText().toString().length() > 2)
				{
					Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_exceed), Toast.LENGTH_SHORT).show();
					return false;
				}
				// At most two digits reach Integer.valueOf here, so the parse cannot overflow.
				int num = Integer.valueOf(editText.getText().toString());
				if (num < 1 || num > 10)
				{
					Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_exceed), Toast.LENGTH_SHORT).show();
					return false;
				}
				List<String> list = new ArrayList<String>();
				list.add(editText.getText().toString());
				TestSettingActivity.list.get(position).setList(list);
				return true;
			}

			if (position == 4)
			{// 积分时长
				if (editText.getText().toString().length() > 5)
				{
					Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_exceed), Toast.LENGTH_SHORT).show();
					return false;
				}
				// The five-character limit caps the value at 99999 before it is compared with
				// max_integral_time.
				int integral_time = Integer.valueOf(editText.getText().toString());
				if (integral_time < 200 || integral_time > MyApplication.max_integral_time)
				{
					Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_exceed), Toast.LENGTH_SHORT).show();
					return false;
				}
				List<String> list = new ArrayList<String>();
				list.add(editText.getText().toString() + "ms");
				TestSettingActivity.list.get(position).setList(list);
				return true;
			}
			else
			{
				Float time = typedNumber();
				if (time == null)
				{
					return false;
				}

				// 截断保留一位小数 3.44-》3.4 3.45-》3.4
				time = (float) ((int) (time * 10)) / 10;

				// The truncated value is the one checked and stored, and Float's toString adds
				// ".0" to whole numbers, so a typed "20" is saved as "20.0ms".
				if (time < MyApplication.min_integral_time || time > MyApplication.max_integral_time)
				{
					Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_exceed), Toast.LENGTH_SHORT).show();
					return false;
				}
				List<String> list = new ArrayList<String>();
				list.add(time + "ms");
				TestSettingActivity.list.get(position).setList(list);
				return true;
			}

		}
	}

	private boolean Parameter_Set_Save()
	{
		// Any text that tools.String_is_float approves is stored exactly as typed, with no range
		// check.
		if (tools.String_is_null(editTexts.getText().toString()) || !tools.String_is_float(editTexts.getText().toString()))
		{
			Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_null), Toast.LENGTH_SHORT).show();
			return false;
		}
		else
		{
			Float.valueOf(editTexts.getText().toString());
			List<String> list = new ArrayList<String>();
			list.add(editTexts.getText().toString());
			ParameterSetActivity.list.get(position).setList(list);
			return true;
		}
	}

	private boolean System_Set_Save()
	{
		if (type == 3)
		{// 高级模式
			// A match with SystemSettingActivity.Pass sets the advanced flags in MyApplication and
			// SystemSettingActivity. Every type 3 branch returns true, so the dialog closes after
			// the wrong-code toast as well.
			if (editText.getText().toString().equals(SystemSettingActivity.Pass))
			{
				MyApplication.is_advanced = true;
				SystemSettingActivity.is_advanced = true;
				MyApplication.advanced = false;
			}
			else if (editText.getText().toString().equals("1993"))
			{
				MyApplication.is_advanced = true;
				SystemSettingActivity.is_advanced = true;
				MyApplication.advanced = true;
			}
			else
			{
				Toast.makeText(context, context.getResources().getString(R.string.high_mode_pass_no), Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		else
		{
			// Position 4 reads editTexts, matching the field Init_View shows for set_type 2 at
			// that position.
			if (position == 4)
			{
				if (tools.String_is_null(editTexts.getText().toString()))
				{
					Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_null), Toast.LENGTH_SHORT).show();
					return false;
				}
				else
				{
					List<String> list = new ArrayList<String>();
					list.add(editTexts.getText().toString());
					SystemSettingActivity.list.get(position).setList(list);
					return true;
				}
			}
			else
			{
				if (tools.String_is_null(editText.getText().toString()))
				{
					Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_null), Toast.LENGTH_SHORT).show();
					return false;
				}
				else
				{
					List<String> list = new ArrayList<String>();
					list.add(editText.getText().toString());
					SystemSettingActivity.list.get(position).setList(list);
					return true;
				}
			}
		}

	}

	private boolean Spectrum_Decide_Save()
	{
		// Like Parameter_Set_Save, any text String_is_float approves is stored as typed, without a
		// range check.
		if (tools.String_is_null(editTexts.getText().toString()) || !tools.String_is_float(editTexts.getText().toString()))
		{
			Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_null), Toast.LENGTH_SHORT).show();
			return false;
		}
		else
		{
			List<String> list = new ArrayList<String>();
			list.add(editTexts.getText().toString());
			SpectrumDecideActivity.list.get(position).setList(list);
			return true;
		}
	}

	private boolean Lum_Decide_Save()
	{
		if (tools.String_is_null(editTexts.getText().toString()) || !tools.String_is_float(editTexts.getText().toString()))
		{
			Toast.makeText(context, editTexts.getResources().getString(R.string.auto_integral_time_null), Toast.LENGTH_SHORT).show();
			return false;
		}
		else
		{
			// Unlike the other save methods, this one overwrites element 1 of the existing list in
			// place and keeps element 0, so the entry's list must already hold at least two
			// values; the value gets an "lx" suffix.
			LumDecideActivity.list.get(position).getList().set(1, editTexts.getText().toString() + "lx");
			return true;
		}
	}

	private boolean Basic_Optics_Save()
	{
		if (tools.String_is_null(editText.getText().toString()))
		{
			Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_null), Toast.LENGTH_SHORT).show();
			return false;
		}
		else
		{
			if (position == 0 || position == 1)
			{

				// Seven characters allow values such as "1000.00", whose range is checked next.
				if (editText.getText().toString().length() > 7)
				{
					Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_exceed), Toast.LENGTH_SHORT).show();
					return false;
				}
				Float length_wave = typedNumber();
				if (length_wave == null)
				{
					return false;
				}
				// Wavelengths outside 300 to 1000 are refused. An accepted value is kept as typed
				// plus "nm" in the list, and as a float in start_wavelengh (position 0) or
				// stop_wavelengh (position 1).
				if (length_wave < 300 || length_wave > 1000)
				{
					Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_exceed), Toast.LENGTH_SHORT).show();
					return false;
				}
				List<String> list = new ArrayList<String>();
				list.add(editText.getText().toString() + "nm");
				BasicOpticsSetActivity.list.get(position).setList(list);
				if (position == 0)
				{// 起始波长
					BasicOpticsSetActivity.start_wavelengh = length_wave;
				}
				else
				{
					BasicOpticsSetActivity.stop_wavelengh = length_wave;
				}
				return true;
			}
			else
			{
				if (editText.getText().toString().length() > 7)
				{
					Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_exceed), Toast.LENGTH_SHORT).show();
					return false;
				}
				Float time = typedNumber();
				if (time == null)
				{
					return false;
				}
				// The bounds come from MyApplication's global limits, not from the minimum and
				// maximum already set on BasicOpticsSetActivity.
				if (time < MyApplication.min_integral_time || time > MyApplication.max_integral_time)
				{
					Toast.makeText(context, context.getResources().getString(R.string.auto_integral_time_exceed), Toast.LENGTH_SHORT).show();
					return false;
				}
				List<String> list = new ArrayList<String>();
				list.add(editText.getText().toString() + "ms");
				BasicOpticsSetActivity.list.get(position).setList(list);
				// Position 2 sets min_integral_time, and any other position above 1 sets
				// max_integral_time.
				if (position == 2)
				{// 最小积分时长
					BasicOpticsSetActivity.min_integral_time = time;
				}
				else
				{
					BasicOpticsSetActivity.max_integral_time = time;
				}
				return true;
			}

		}
	}

}
