/*
 * Lists saved drawing modes, each row showing the mode's name, whether it is an ellipse or a
 * polygon, and a check box bound to the mode's check flag. Tapping a row opens the matching
 * ellipse or polygon editor with the row index in a "position" extra. A confirmed long press sends
 * message 1000 carrying the same index to the handler given to the constructor, and that handler
 * does the deletion. Toggling the check box flips the flag in the model, hands the whole list to
 * MyApplication.setList and redraws, so the model, not the widget, holds the check state.
 */
package com.lanbera.sis_20.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.DarwMode;
import com.lanbera.sis_20.ui.AreaSetEllipseActivity;
import com.lanbera.sis_20.ui.AreaSetPolygonActivity;

import java.util.List;

public class SetDarwModeAdapter extends BaseAdapter{
	
	/**
	 * This field is reassigned on every getView, so it refers to the row bound last, not to the
	 * row whose listener fires.
	 */
	private ListViewHolder holder;	
	private LayoutInflater layoutInflater;
	private List<DarwMode> list;
	private Handler handler;
	private MyApplication app;
	private Context context;
	private Bundle bundle;
	private Intent intent;

	public SetDarwModeAdapter(Context context,List<DarwMode> list,Handler m_handler,MyApplication application) {
		this.context=context;
		this.layoutInflater = LayoutInflater.from(context);
		this.handler=m_handler;
		this.app=application;
		System.out.println("/////////");
		this.list=list;
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return list!= null ? list.size() : 0;
	}

	@Override
	public Object getItem(int i) {
		return list.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.cie_point_list_adapter,
					null);
		}
		// A new holder is built on each call and not stored in the tag, so the views are looked up
		// again on every bind.
		holder = new ListViewHolder();
		holder.mode_title = (TextView) convertView.findViewById(R.id.mode_title);
		holder.mode_title.setTextColor(Color.BLACK);
		holder.mode_type=(TextView) convertView.findViewById(R.id.mode_type);
		holder.mode_type.setTextColor(Color.BLACK);
		holder.button_list=(LinearLayout) convertView.findViewById(R.id.list_button);
		holder.mode_title.setText(list.get(position).getModeName());
		holder.radioButton=(CheckBox)convertView.findViewById(R.id.check);
		if(list.get(position).getIsellipse()){
			holder.mode_type.setText(R.string.cie_ellipse);
		}else{
			holder.mode_type.setText(R.string.cie_polygon);
		}
		System.out.println("////"+position+"/////"+list.get(position).isIscheck()+"  "+list.get(position).getModeName());
		holder.radioButton.setChecked(list.get(position).isIscheck());
		// A new listener carrying this row's index replaces the old one, because the view may have
		// been recycled from another row.
		holder.radioButton.setOnClickListener(new lvButtonListener(position));
		holder.button_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// position is final and captured, so each row's click listener keeps the index it
				// was bound with even after scrolling.
				if(list.get(position).getIsellipse()){
					intent=new Intent(context, AreaSetEllipseActivity.class);
					bundle=new Bundle();
					bundle.putInt("position", position);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}else{
					intent=new Intent(context, AreaSetPolygonActivity.class);
					bundle=new Bundle();
					bundle.putInt("position", position);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			}
		});
		holder.button_list.setOnLongClickListener(new View.OnLongClickListener() {
			@SuppressLint("NewApi")
			@Override
			public boolean onLongClick(View arg0) {
				new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setTitle(context.getResources().getString(R.string.delete))
				.setMessage(context.getResources().getString(R.string.sure_delete_mode))
				.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						Bundle bundle = new Bundle();
						bundle.putInt("position", position);
						Message msg = new Message();
						// The handler must recognise code 1000 and read "position" from the
						// bundle. The dialog only confirms the delete, and the cancel button
						// simply closes it.
						msg.what = 1000;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				})
				.setNegativeButton(context.getResources().getString(R.string.cancel),null).show();
				// Returning true consumes the long press, so the click listener does not also
				// run when the finger lifts.
				return true;
			}
		});
		return convertView;
	}
	
	
	private LayoutInflater mInflater;
	
	
	private class ListViewHolder{
		
		private TextView mode_title;
		private TextView mode_type;
		private CheckBox radioButton;
		private LinearLayout button_list;
	}
	
	/**
	 * Click listener for a row's check box, holding the index of the row it was attached to.
	 */
	class lvButtonListener implements View.OnClickListener {
		private int position;
		lvButtonListener(int pos) {
			position = pos;
		}
		@Override
		public void onClick(View v) {
			// Flips the mode's flag. The notifyDataSetChanged below rebinds each visible row from
			// the model, which leaves every box matching its flag.
			if(!list.get(position).isIscheck()){
				holder.radioButton.setChecked(true);
				list.get(position).setIscheck(true);
			}else {
				holder.radioButton.setChecked(false);
				list.get(position).setIscheck(false);
			}
			// Hands the updated list to the application object so that other screens read the
			// changed flags.
			app.setList(list);
			notifyDataSetChanged();
		}
	}
	
}
