/*
 * Shows the parameters chosen for display, one row per tag in datas_position, with each row's name
 * and value looked up by tag in MyApplication.datas. The constructor first drops the tags in 27–35
 * that the MyApplication.is_eve_emes and is_E flags turn off, from both the item list and the
 * position array. When the array shrinks, it stores the result in MyApplication, the saved user
 * habit and NewsFragment. In contrast mode each row shows the stored contrast value beside the
 * current value and the error text. Tapping a row's button opens a SelectDialog built from the
 * filtered list.
 */
package com.lanbera.sis_20.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.Data;
import com.lanbera.sis_20.bean.OneData;
import com.lanbera.sis_20.dialog.SelectDialog;
import com.lanbera.sis_20.tool.BaseTools;
import com.lanbera.sis_20.ui.NewsFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ListDataAdapter extends BaseAdapter {

	private Context context;
	private List<OneData> list;
	private List<OneData> AllList;
	private int[] datas_position;
	private TextView t_name, t_data;
	private TextView contrast_2, contrast_1;
	private LayoutInflater layoutInflater;
	private Handler handler;
	private DecimalFormat df04E = new DecimalFormat("0.0000E0");
	private DecimalFormat df02 = new DecimalFormat("0.00");
	private DecimalFormat df01 = new DecimalFormat("0.0");
	private SelectDialog selectDialog;
	private Data data;
	private RelativeLayout button;
	private TextView difference_num;
	private LinearLayout contrast_mode;
	/**
	 * Flags last applied, shared by every instance and starting true. The position array is
	 * refiltered only when the current MyApplication flags differ from these.
	 */
	private static boolean eve_emes=true;
	private static boolean is_e=true;

	public ListDataAdapter(Context context, List<OneData> list,
			Handler handler,int[] datas_position) {
		this.context = context;
		// With no positions the constructor returns early, leaving list, inflater and handler null
		// and getCount at 0.
		if(datas_position==null)
			return;
		if(MyApplication.is_eve_emes&&MyApplication.is_E){
			this.list=list;
			this.datas_position=datas_position;
		}else{
			this.list=new ArrayList<OneData>();
			for (int i = 0; i < list.size(); i++) {
				// This branch runs when at least one flag is false. If both are false, tags 27–35
				// are dropped; otherwise exactly one of the two checks below applies, so no item
				// is added twice.
				if(!MyApplication.is_eve_emes&&!MyApplication.is_E){
					if(!(list.get(i).getTag()>=27&&list.get(i).getTag()<=35)){
						this.list.add(list.get(i));
					}
				}else{
					if(!MyApplication.is_eve_emes){
						if(!(list.get(i).getTag()==27||list.get(i).getTag()==28)){
							this.list.add(list.get(i));
						}
					}
					if(!MyApplication.is_E){
						if(!(list.get(i).getTag()>=29&&list.get(i).getTag()<=35)){
							this.list.add(list.get(i));
						}
					}
				}
			}
			int size=datas_position.length;
			// Two passes: the first counts the tags that survive to size the new array, and the
			// second copies them in order. For example, positions {1, 27, 30, 5} with is_eve_emes
			// false and is_E true give size 3 and {1, 30, 5}.
			if(eve_emes!=MyApplication.is_eve_emes||is_e!=MyApplication.is_E){
				Log.d("ListDataAdapter", "eve_emes="+eve_emes+" MyApplication eve emes ="+MyApplication.is_eve_emes);
				Log.d("ListDataAdapter", "is_e="+is_e+" MyApplication is_E ="+MyApplication.is_E);
				eve_emes=MyApplication.is_eve_emes;
				is_e=MyApplication.is_E;
				for (int i = 0; i < datas_position.length; i++) {
					if(!MyApplication.is_eve_emes&&!MyApplication.is_E){
						if(datas_position[i]>=27&&datas_position[i]<=35){
							size--;
						}
					}else{
						if(!MyApplication.is_eve_emes){
							if(datas_position[i]==27||datas_position[i]==28){
								size--;
							}
						}
						if(!MyApplication.is_E){
							if(datas_position[i]>=29&&datas_position[i]<=35){
								size--;
							}
						}
					}
				}
				this.datas_position=new int[size];
				int j=0;
				for (int i = 0; i < datas_position.length; i++) {
					if(!MyApplication.is_eve_emes&&!MyApplication.is_E){
						if(!(datas_position[i]>=27&&datas_position[i]<=35)){
							this.datas_position[j++]=datas_position[i];
						}
					}else{
						if(!MyApplication.is_eve_emes){
							if(!(datas_position[i]==27||datas_position[i]==28)){
								this.datas_position[j++]=datas_position[i];
							}
						}
						if(!MyApplication.is_E){
							if(!(datas_position[i]>=29&&datas_position[i]<=35)){
								this.datas_position[j++]=datas_position[i];
							}
						}
					}
				}
			}else{
				// The flags are unchanged since the last filter, so the array is taken as it is.
				// size then still equals its length, and nothing is saved below.
				this.datas_position=datas_position;
			}
			// Only a shrunk array is written back, and NewsFragment is updated only when
			// BaseTools.save_UserHabit reports success.
			if(size != datas_position.length){
				MyApplication.datas_position=this.datas_position;
				MyApplication.habit.setDatas_position(this.datas_position);
				if(BaseTools.save_UserHabit(MyApplication.habit)){
					NewsFragment.datas_position=this.datas_position;
				}
			}
		}
		layoutInflater = LayoutInflater.from(context);
		this.handler = handler;
	}

	public int getCount() {
		return (datas_position != null) ? datas_position.length : 0;
	}

	public Object getItem(int position) {
		// Returns the row index itself, not a data object.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		if (convertView == null) {
			view = layoutInflater.inflate(R.layout.data_list, null);
		} else {
			view = convertView;
		}
		// These view fields are reassigned for every row, so after a call they refer to the most
		// recently bound row, not to any fixed position.
		t_name = (TextView) view.findViewById(R.id.name);
		t_name.setTextColor(Color.BLACK);
		t_data = (TextView) view.findViewById(R.id.data);
		t_data.setTextColor(Color.BLACK);
		contrast_1 = (TextView) view.findViewById(R.id.contrast_1);
		contrast_1.setTextColor(context.getResources().getColor(R.color.black));
		contrast_2 = (TextView) view.findViewById(R.id.contrast_2);
		contrast_2.setTextColor(Color.BLUE);
		difference_num = (TextView) view.findViewById(R.id.difference_num);
		difference_num.setTextColor(context.getResources().getColor(R.color.black));
		contrast_mode = (LinearLayout) view.findViewById(R.id.contrast_mode);
		button = (RelativeLayout) view.findViewById(R.id.button);
		button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Logs the tapped row index to standard output before opening the dialog.
				System.out.println("点击" + position);
				Select__Dialog(position);

			}
		});
		// Rows are matched by tag, not by index, in the unfiltered MyApplication.datas, so that the
		// index j of the entry whose tag equals datas_position[position] also reads the same
		// parameter from contrast_datas.
		List<OneData> list = MyApplication.datas;
		if (MyApplication.is_contrast_mode) {
			contrast_mode.setVisibility(View.VISIBLE);
			difference_num.setVisibility(View.VISIBLE);
			for (int j = 0; j < list.size(); j++) {
				if (list.get(j).getTag() == datas_position[position]) {
					// Without contrast values the row is returned with only the contrast views
					// made visible and no text set.
					if (MyApplication.contrast_datas == null) {
						return view;
					}
					t_name.setText(list.get(j).getName());
					// contrast_datas is read with get(j), so it needs at least j+1 entries or the
					// call throws.
					contrast_1.setText(MyApplication.contrast_datas.get(j)
							.getData()
							+ MyApplication.contrast_datas.get(j).getUnits());
					contrast_2.setText(MyApplication.datas.get(j).getData()
							+ MyApplication.datas.get(j).getUnits());
					difference_num.setText(MyApplication.datas.get(j).getError());
				}
			}
		} else {
			t_data.setVisibility(View.VISIBLE);
			for (int j = 0; j < list.size(); j++) {
				if (list.get(j).getTag() == datas_position[position]) {
					t_name.setText(list.get(j).getName());
					t_data.setText(MyApplication.datas.get(j).getData()
							+ list.get(j).getUnits());
				}
			}
		}
		return view;
	}

	public void Select__Dialog(int position) {
		// Parallel arrays indexed like the filtered list, so name[i], data[i] and tag[i] all
		// describe the same item.
		String[] name = new String[list.size()];
		String[] data = new String[list.size()];
		int[] tag = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			name[i] = list.get(i).getName();
			data[i] = list.get(i).getData();
			tag[i] = list.get(i).getTag();
		}
		this.data = new Data();
		this.data.setPosition(datas_position);
		this.data.setName(name);
		this.data.setData(data);
		this.data.setTag(tag);
		selectDialog = new SelectDialog(context, R.style.save_DialogTheme,
				this.data, -2, position, handler, list);
		Window dialogWindow = selectDialog.getWindow();
		LayoutParams params = dialogWindow.getAttributes();
		dialogWindow.setAttributes(params);
		selectDialog.setOnCancelListener(new OnCancelListener() {

			public void onCancel(DialogInterface dialog) {

			}
		});
		selectDialog.show();

	}

}
