/*
 * Shows polygon vertices as a table. Row 0 is a header with number, x and y captions from
 * resources. Each later row shows its index and the x and y values of the map at that index,
 * rounded half-up to four decimals and printed with exactly four digits. The map at index 0 is
 * never displayed, so it only reserves the header row.
 */
package com.lanbera.sis_20.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanbera.sis_20.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

/**
 *设置区域（多边形）的适配器
 */
public class SetPolygonAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<Map<String, Object>> x_y;
	private TextView number,x,y;
	private Resources resources;

	public SetPolygonAdapter(Context context, List<Map<String, Object>> x_y){
		this.resources=context.getResources();
		this.layoutInflater = LayoutInflater.from(context);
		this.x_y=x_y;
	}

	@Override
	public int getCount() {
		return x_y != null ? x_y.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the row index, not the vertex map.
		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.area_set_polygon_list, null);
		}
		System.out.println("-------");
		DecimalFormat df=new DecimalFormat("0.0000");
		number = (TextView) convertView.findViewById(R.id.number);
		x = (TextView) convertView.findViewById(R.id.x);
		y=(TextView) convertView.findViewById(R.id.y);
		if(position==0){
			number.setText(resources.getString(R.string.number));
			x.setText(resources.getString(R.string.x));
			y.setText(resources.getString(R.string.y));
		}else{
			number.setText(position+"");
			// The "x" and "y" values are read through toString and parsed by BigDecimal, so a
			// non-numeric value throws NumberFormatException. For example, "0.31255" becomes
			// 0.3126 and prints as "0.3126", while "0.5" prints as "0.5000".
			x.setText(df.format(to_num_float(x_y.get(position).get("x").toString())));
			y.setText(df.format(to_num_float(x_y.get(position).get("y").toString())));
		}
		return convertView;
	}

	//将String转化为Float类型，小数点后保留四位
		public static float to_num_float(String num){
			BigDecimal big=new BigDecimal(num);  
			big=big.setScale(4, BigDecimal.ROUND_HALF_UP);
			return big.floatValue();
		}
}
