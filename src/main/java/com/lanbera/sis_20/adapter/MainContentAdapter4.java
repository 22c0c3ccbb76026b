/*
 * Binds a list of maps to rows inflated from a layout id chosen by the caller. Each map's "name"
 * entry goes into the title view and its "value" entry into the type view. The view under the
 * check id is looked up and held, but it is given no content here. Recycled rows reuse the holder
 * stored in their tag, and the holder field is overwritten on every getView call, so it only ever
 * refers to the row bound last.
 */
package com.lanbera.sis_20.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbera.sis_20.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MainContentAdapter4 extends BaseAdapter {

	private ArrayList<HashMap<String, Object>> mAppList;
	private LayoutInflater mInflater;
	private Context mContext;
	private buttonViewHolder holder;
	
	LinearLayout llt_list;
	LinearLayout llt_para;
	private Button btn_current_para;
	private Button btn_voltage_para;
	private Button btn_frequency_para;
	private Button btn_power_para;
	private Button btn_el1,btn_el2,btn_el3,btn_el4,btn_el5,btn_el6,btn_el7,btn_el8;
	private View mview;
	private int pos=-1;
	LinearLayout llt_frequency=null;
	private Button btn_el9=null;
	private Button btn_integrations_para = null;
	private ListView list_para=null;
	private AlertDialog dialog = null;
	private String[] para_array=null;
	private int para_el=-1;
	private int para_kind=-1;
	ArrayList<HashMap<String, Object>> list=null;
	private String new_para="";
	private int new_pos=-1;
	/**
	 * The inflated layout must contain the mode_title, mode_type and check ids, or the holder's
	 * views come back null and setText fails.
	 */
	private int layout_id=0;

	public MainContentAdapter4(Context context,ArrayList<HashMap<String, Object>> appList,int layout_id,
			String[] item_key,int[] item_id) {

		this.mAppList = appList;
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layout_id=layout_id;
	}

	@Override
	public int getCount() {
		return mAppList.size();
	}

	@Override
	public Object getItem(int position) {

		return mAppList.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * Only asks the list to redraw from mAppList. The caller has to change mAppList itself before
	 * calling this.
	 */
	public void removeItem(int position) {

		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView != null)
		{
			holder = (buttonViewHolder) convertView.getTag();
		}
		else 
		{
			convertView = mInflater.inflate(this.layout_id, null);

			holder = new buttonViewHolder();

			holder.tvw_name1 = (TextView) convertView.findViewById(R.id.mode_title);//项目名
			holder.mode_type=(TextView) convertView.findViewById(R.id.mode_type);//模式
			holder.check=(TextView) convertView.findViewById(R.id.check);//接入否  
			convertView.setTag(holder);

		}

		// Both "name" and "value" must be present in every map. A missing key returns null, and
		// toString then throws a NullPointerException.
		HashMap<String, Object> list = mAppList.get(position);
		if (list != null)
		{
			System.out.println("new_pos-->");
			holder.tvw_name1.setText(list.get("name").toString());
			holder.mode_type.setText(list.get("value").toString());
		}
		return convertView;
	}
	
	private class buttonViewHolder
	{
		
		TextView tvw_name1;
		TextView mode_type;
		TextView check;
	}
}
