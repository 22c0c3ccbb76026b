/*
 * Backs the list in a pick-one popup, drawing each row from select_list as a black name with a
 * check image that starts hidden. The constructor that was used fixes a type, which decides both
 * the row count and how getView fills each row. Types 0 and -5 check the row whose index equals
 * the given position. Type 3 does the same only while the instrument is connected, and it can tag
 * the entry that is initialising. Type 1 names rows from a Data object, and type 2 reads the first
 * HistoryData entry, whose visible rows depend on the global is_eve_emes and is_E flags.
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
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.Data;
import com.lanbera.sis_20.bean.HistoryData;
import com.lanbera.sis_20.bean.OneData;
import com.lanbera.sis_20.tool.BaseTools;

import java.util.List;

/**
 * 
 *弹出选择框中ListView的适配器
 */
public class SelectAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private TextView name;
	private List<OneData> data_list;
	private ImageView image;
	private List<String> list;
	private List<HistoryData> list2;
	private Data data;
	private int position;
	private int [] place;
	private Context context;
	private int type=0;
	private String[] name_static;
	/**
	 * Holds the name of the entry being initialised at index 0 and its progress text at index 1.
	 */
	private String[] Init_progress;
	
	public SelectAdapter(Context context, List<String> list,int position ){
		this.layoutInflater = LayoutInflater.from(context);
		this.list=list;
		this.position=position;
		this.context=context;
	}
	
	public SelectAdapter(Context context, List<String> list,int position,int type ){
		this.layoutInflater = LayoutInflater.from(context);
		this.list=list;
		this.context=context;
		this.position=position;
		this.type=type;
	}
	
	public SelectAdapter(Context context, List<String> list,int position,String[] name_static,String[] Init_progress ){
		this.layoutInflater = LayoutInflater.from(context);
		this.list=list;
		this.position=position;
		this.context=context;
		this.type=3;
		this.name_static=name_static;
		this.Init_progress=Init_progress;
	}
	
	public SelectAdapter(Context context,Data data,List<OneData> data_list){
		this.layoutInflater = LayoutInflater.from(context);
		this.data=data;
		this.type=1;
		this.data_list=data_list;
	}
	
	public SelectAdapter(Context context,List<HistoryData> list2,int[] place){
		this.layoutInflater = LayoutInflater.from(context);
		this.list2=list2;
		this.type=2;
		// The check marks for this mode come from the place array of the first HistoryData entry,
		// so list2 must be non-empty.
		this.place=list2.get(0).getPlace();
		this.context=context;
	}

	@Override
	public int getCount() {

		if(type==0||type==3||type==-5)
			return list != null ? list.size() : 0;
		else if(type==1)
			return data != null ? data.getName().length : 0;
		else {
			// Worked example when the first entry holds 30 items: both flags true gives 30 rows,
			// both false gives 21, only is_eve_emes gives 23, and only is_E gives 28. The flags
			// must not change between getCount and getView, or the rows and the items drawn fall
			// out of step.
			if(MyApplication.is_eve_emes&&MyApplication.is_E)
				return list2!= null ? list2.get(0).getList().size() : 0;
			else if(!MyApplication.is_eve_emes&&!MyApplication.is_E)
				return list2 != null ? list2.get(0).getList().size()-9 :0;
			else if(MyApplication.is_eve_emes)
				return list2 != null ? list2.get(0).getList().size()-7 :0;
			else 
				return list2 != null ? list2.get(0).getList().size()-2 :0;
		}
	}

	@Override
	public Object getItem(int position) {

		// Only the constructors for types 0, 3 and -5 fill list.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.select_list, null);
		}

		// The views are looked up again and the image reset to hidden on every bind, so a recycled
		// row never keeps the check mark of the row it showed before.
		name = (TextView) convertView.findViewById(R.id.name);
		name.setTextColor(Color.BLACK);
		image=(ImageView) convertView.findViewById(R.id.image);
		image.setVisibility(View.GONE);

		if(type==0){
			name.setText(list.get(position));
			if (this.position == position) {
				image.setVisibility(View.VISIBLE);
			}
		}else if(type==1){
			name.setText(data.getName()[position]);
			// A row is checked when its OneData tag equals any value in data's position array.
			// data_list must therefore be at least as long as data.getName().
			for(int i=0;i<data.getPosition().length;i++){
				if(data_list.get(position).getTag()==data.getPosition()[i]){
					image.setVisibility(View.VISIBLE);
				}
			}
		
		}else if (type==2){
			if(!MyApplication.is_eve_emes&&!MyApplication.is_E){
				// In this mode only items whose tag is below 27 receive a name and a check mark.
				if(list2.get(0).getList().get(position).getTag()<27){
					name.setText(BaseTools.DealData(context.getResources(), list2.get(0).getList().get(position).getTag()));
					for(int i=0;i<list2.get(0).getPlace().length;i++){
						if(list2.get(0).getPlace()[i]==list2.get(0).getList().get(position).getTag()){
							image.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			else if(MyApplication.is_eve_emes&&!MyApplication.is_E){
				// With only is_eve_emes set, the cutoff rises to tags below 29.
				if(list2.get(0).getList().get(position).getTag()<29){
					name.setText(BaseTools.DealData(context.getResources(), list2.get(0).getList().get(position).getTag()));
					for(int i=0;i<list2.get(0).getPlace().length;i++){
						if(list2.get(0).getPlace()[i]==list2.get(0).getList().get(position).getTag()){
							image.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			else if(!MyApplication.is_eve_emes&&MyApplication.is_E){
				// With only is_E set, an item tagged 27 or 28 is replaced by the item two places
				// further on. For example, if row 27 holds tag 27, the row shows item 29 instead.
				// This matches the count in getCount being two short.
				if(list2.get(0).getList().get(position).getTag()!=27&&list2.get(0).getList().get(position).getTag()!=28){
					name.setText(BaseTools.DealData(context.getResources(), list2.get(0).getList().get(position).getTag()));
					for(int i=0;i<list2.get(0).getPlace().length;i++){
						if(list2.get(0).getPlace()[i]==list2.get(0).getList().get(position).getTag()){
							image.setVisibility(View.VISIBLE);
						}
					}
				}else{
					name.setText(BaseTools.DealData(context.getResources(), list2.get(0).getList().get(position+2).getTag()));
					for(int i=0;i<list2.get(0).getPlace().length;i++){
						if(list2.get(0).getPlace()[i]==list2.get(0).getList().get(position+2).getTag()){
							image.setVisibility(View.VISIBLE);
						}
					}
				}
			}else{
				name.setText(BaseTools.DealData(context.getResources(), list2.get(0).getList().get(position).getTag()));
				for(int i=0;i<list2.get(0).getPlace().length;i++){
					if(list2.get(0).getPlace()[i]==list2.get(0).getList().get(position).getTag()){
						image.setVisibility(View.VISIBLE);
					}
				}
			}
		}else if (type==3){
			name.setText(list.get(position));
			// The check mark is only shown while MyApplication.instrument_isconnect is true.
			if (this.position == position&&MyApplication.instrument_isconnect) {
				image.setVisibility(View.VISIBLE);
			}
			if(name_static!=null&&name_static.length>0){
				// Entries whose static name ends in "2" are never marked as initialising.
				// name_static must be at least as long as list.
				if(!name_static[position].endsWith("2")){
					if(Init_progress!=null&&list!=null){
						// When Init_progress[0] matches this row's text, the row is recoloured and
						// the progress is appended in parentheses after an initialisation label.
						// For example, name "A" with progress "50%" shows as A followed by the
						// label and 50%.
						if(Init_progress[0].equals(list.get(position))){
							name.setTextColor(context.getResources().getColor(R.color.c_fff282));
							name.setText(list.get(position)+"(初始化："+Init_progress[1]+")");
						}
					}
				}
			}
		}else if(type==-5){
			name.setText(list.get(position));
			if (this.position == position) {
				image.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}
}
