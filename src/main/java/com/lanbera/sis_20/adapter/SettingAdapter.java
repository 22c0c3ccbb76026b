/*
 * Fills settings menu rows from SetMenu items, each with a black name, a black explanation line
 * and a trigger icon. The icon's visibility is the same for every row and is fixed by showTrig in
 * the constructor. getPosition lets a caller turn a clicked row index into the position value
 * stored in that row's item, which may differ from the row index.
 */
package com.lanbera.sis_20.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.bean.SetMenu;

import java.util.List;

/**
 *设置界面中实体类适配器
 */
public class SettingAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	private List<SetMenu> list;
	/**
	 * When true, every row shows iv_trig. When false, the icon is set to GONE and takes no space.
	 */
	boolean showTrig;

	public SettingAdapter(Context context, List<SetMenu> list,boolean showTrig){
		this.context=context;
		this.list=list;
		this.showTrig = showTrig;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the row index. Use getPosition for the item's own position value.
		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}
	
	/**
	 * Unlike getCount, this needs a non-null list and an index within it, or get throws.
	 */
	public int getPosition(int position){
		
		return list.get(position).getPosition();
	}
	private TextView t_name,t_explain;
	private ImageView iv_trig;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.setting_list, null);
		}
		// With no holder in the tag, each bind looks the views up again and resets visibility and
		// colours, so a recycled row carries nothing over.
		iv_trig = (ImageView) convertView.findViewById(R.id.iv_trig);
		if (showTrig) {
			iv_trig.setVisibility(View.VISIBLE);
		} else {
			iv_trig.setVisibility(View.GONE);
		}
		t_name = (TextView) convertView.findViewById(R.id.name);
		t_name.setTextColor(Color.BLACK);
		t_explain = (TextView) convertView.findViewById(R.id.explain);
		t_explain.setTextColor(context.getResources().getColor(R.color.black));
		t_name.setText(list.get(position).getName());
		t_explain.setText(list.get(position).getExplain());
		return convertView;
	}
}
