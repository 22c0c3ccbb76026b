/*
 * Backs a list of instrument names, one row per array entry, with the row whose index was given at
 * construction drawn in the highlight colour. Tapping a row first writes its index into the static
 * MainActivity.position and then posts a message with what 1000 to the supplied handler, so the
 * index is already stored when the message is queued.
 */
package com.lanbera.sis_20.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.ui.MainActivity;

public class InstrumentListAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private String[] name;
	private Context context;
	private Handler handler;
	/**
	 * Index of the row to highlight, set only in the constructor, so moving the highlight needs a
	 * new adapter.
	 */
	private int Position;
	private LayoutInflater mInflater;
	private ListViewHolder holder;

	public InstrumentListAdapter(Context context, String[] name,int position,Handler handler) {
		this.name = name;
		this.Position = position;
		this.context = context;
		this.handler = handler;
		layoutInflater = LayoutInflater.from(context);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	}

	public int getCount() {
		return (name != null) ? name.length : 0;
	}

	public Object getItem(int position) {
		return name[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		// Both branches inflate a fresh row and convertView is never returned. Each call therefore
		// starts from the layout's default background, and only the highlighted row needs a colour
		// set below.
		if (convertView == null) {
			view = layoutInflater.inflate(R.layout.instrument_list, null);
		} else {
			view = mInflater.inflate(R.layout.instrument_list, null);
		}
		// A new holder is attached as the row's tag on every call, so the holder field always
		// refers to the most recently built row.
		holder = new ListViewHolder();
		holder.t_name = (TextView) view.findViewById(R.id.name);
		holder.t_name.setTextColor(Color.WHITE);
		holder.t_name.setText(name[position]);
		holder.bg = (LinearLayout) view.findViewById(R.id.bg);
		holder.bg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MainActivity.position = position;
				Message msg=new Message();
				msg.what=1000;
				handler.sendMessage(msg);
			}
		});
		if(position==Position){
			holder.bg.setBackgroundColor(context.getResources().getColor(R.color.c_5cc600));
		}
		view.setTag(holder);
		return view;
	}

	private class ListViewHolder {
		private TextView t_name;
		private LinearLayout bg;
	}
}
