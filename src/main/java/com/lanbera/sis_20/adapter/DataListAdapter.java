/*
 * Lists entries of a Data object by name, one row per element of data.getPosition(). Each element
 * is an index into data.getName(), so row i shows getName()[getPosition()[i]]. Tapping a row's
 * button area opens a SelectDialog built from the same Data, the tapped row position and the
 * Handler given to the constructor.
 */
package com.lanbera.sis_20.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.bean.Data;
import com.lanbera.sis_20.dialog.SelectDialog;

/**
 * 
 * 原始数据列表适配器
 */
public class DataListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * When null there are no rows, so getView only runs with a non-null value.
	 */
	private Data data;
	private LayoutInflater layoutInflater;
	private SelectDialog selectDialog;
	private RelativeLayout button;
	private Handler handler;

	/*
	 * 构造方法
	 */
	public DataListAdapter(Context context, Data data, Handler handler) {
		this.context = context;
		this.data = data;
		layoutInflater = LayoutInflater.from(context);
		this.handler = handler;
	}

	@Override
	public int getCount() {

		return data != null ? data.getPosition().length : 0;
	}

	@Override
	public Object getItem(int position) {

		// Items are represented by their position itself, not by a data object.
		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null)
			convertView = layoutInflater.inflate(R.layout.data_list, null);

		TextView tName = (TextView) convertView.findViewById(R.id.name);
		tName.setTextColor(Color.WHITE);

		TextView tData = (TextView) convertView.findViewById(R.id.data);
		tData.setTextColor(Color.WHITE);

		// Overwritten on each bind, so it refers only to the last bound row's button area.
		button = (RelativeLayout) convertView.findViewById(R.id.button);
		// A new listener per bind captures the final position, so a recycled view opens the dialog
		// for its current row.
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				System.out.println("点击" + position);
				Select__Dialog(position);
			}
		});

		// For example with a position array {3, 0}, row 0 shows name[3] and row 1 shows name[0].
		tName.setText(data.getName()[data.getPosition()[position]]);
		return convertView;
	}

	// 数据窗口
	public void Select__Dialog(int position) {
		// A new dialog is built per tap; the field keeps only the latest one.
		selectDialog = new SelectDialog(context, R.style.save_DialogTheme, data,
				WindowManager.LayoutParams.WRAP_CONTENT, position, handler);
		Window window = selectDialog.getWindow();
		// The attributes are read and written back without changes.
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setAttributes(lp);

		selectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		selectDialog.show();
	}

}
