/*
 * Shows a list of strings, one per row, in the list_item layout, with an optional selection icon
 * beside each name. Rows are recycled through a ViewHolder kept in the view's tag. The icon's
 * selected state is read from the shared MyApplication.selected array by row position, so code
 * that changes that array must call notifyDataSetChanged before the icons follow.
 */
package com.lanbera.sis_20.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;

import java.util.ArrayList;

public class ListViewAdapter extends BaseAdapter {
	private ArrayList<String> beans;
	private Context context;
	/**
	 * When false, the icon is set to GONE rather than INVISIBLE, so it takes no space and the name
	 * can use the full row width.
	 */
	private boolean showIv;

	public ListViewAdapter(Context context, ArrayList<String> beans,
			boolean showIv) {
		super();
		this.beans = beans;
		this.context = context;
		this.showIv = showIv;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so getView is never asked for a row that does not exist.
		return beans != null ? beans.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return beans != null ? beans.get(position) : 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String bean = beans.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.ivSelectState = (ImageView) convertView
					.findViewById(R.id.iv_select_state);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (showIv) {
			// MyApplication.selected must have at least as many entries as beans, because row 3
			// reads selected[3] directly.
			viewHolder.ivSelectState.setSelected(MyApplication.selected[position]);
			viewHolder.ivSelectState.setVisibility(View.VISIBLE);
		} else {
			viewHolder.ivSelectState.setVisibility(View.GONE);
		}
		viewHolder.tvName.setText(bean);
		return convertView;
	}

	class ViewHolder {
		TextView tvName;
		ImageView ivSelectState;
	}

}
