/*
 * Renders rows of settings menus from ListSet items, with the int type given at construction
 * choosing the rule set that lays out each row. getView first hides every optional part of the
 * recycled row and resets its colours. The switch on type then shows, per position, a section
 * title, a name with its selected option and an arrow, an on/off image, or a status block. The
 * flags that drive a row vary by type: isIs_two marks titles in types 1 and 3 and switch state
 * elsewhere, while type 0 reads isIs_show.
 */
package com.lanbera.sis_20.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.ListSet;

import java.util.List;

public class ListSetAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<ListSet> list;
	private Context context;
	private TextView name;
	private TextView text;
	private ImageView image;
	private RelativeLayout main_title;
	private RelativeLayout title;
	private TextView name_title;
	private RelativeLayout right;
	private TextView state_name;
	private TextView state;
	/**
	 * Selects the case in getView. Any value without a case, such as 7, leaves every optional part
	 * hidden so each row shows only its divider line.
	 */
	private int type;
	private LinearLayout zero;
	private TextView names;
	private ImageView line;
	private TextView text_1;
	private Handler handler;
	private ImageView triangle_right;

	public ListSetAdapter(Context context, List<ListSet> list,int type) {
		this.context = context;
		this.list = list;
		layoutInflater = LayoutInflater.from(context);
		this.type=type;
	}
	
	public ListSetAdapter(Context context, List<ListSet> list,int type,Handler handler) {
		this.context = context;
		this.list = list;
		layoutInflater = LayoutInflater.from(context);
		this.type=type;
		this.handler=handler;
	}

	public int getCount() {
		return (list != null) ? list.size() : 0;
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		if (convertView == null) {
			view = layoutInflater.inflate(R.layout.list, null);
		} else {
			view = convertView;
		}
		// Every optional view is hidden and recoloured before the switch because convertView may
		// come from another position. Without this reset, a recycled row would keep the previous
		// row's visibility or grey text.
		triangle_right=(ImageView) view.findViewById(R.id.triangle_right);
		title = (RelativeLayout) view.findViewById(R.id.title);
		title.setVisibility(View.GONE);
		main_title=(RelativeLayout) view.findViewById(R.id.main_title);
		// Clears any list_select background, which type 0 sets on position 0.
		main_title.setBackgroundDrawable(null);
		name_title = (TextView) view.findViewById(R.id.name_title);
		name_title.setTextColor(Color.BLACK);
		name = (TextView) view.findViewById(R.id.name);
		name.setTextColor(Color.BLACK);
		name.setVisibility(View.GONE);
		 names = (TextView) view.findViewById(R.id.names);
		names.setTextColor(Color.BLACK);
		names.setVisibility(View.GONE);
		text = (TextView) view.findViewById(R.id.text);
		text.setTextColor(context.getResources().getColor(R.color.black));
		text.setVisibility(View.GONE);
		image = (ImageView) view.findViewById(R.id.image);
		image.setVisibility(View.GONE);
		line = (ImageView) view.findViewById(R.id.line);
		line.setVisibility(View.VISIBLE);
		right = (RelativeLayout) view.findViewById(R.id.right);
		right.setVisibility(View.GONE);
		state_name = (TextView) view.findViewById(R.id.state_name);
		state_name.setTextColor(Color.BLACK);
		state_name.setVisibility(View.GONE);
		state = (TextView) view.findViewById(R.id.state);
		state.setTextColor(context.getResources().getColor(R.color.black));
		state.setVisibility(View.GONE);
		zero = (LinearLayout) view.findViewById(R.id.zero);
		zero.setVisibility(View.GONE);
		text_1 = (TextView) view.findViewById(R.id.text_1);
		text_1.setTextColor(context.getResources().getColor(R.color.black));
		text_1.setVisibility(View.GONE);
		// The cases below address list items by fixed positions, so each type expects a list with
		// the matching item count and order.
		switch (type) {
		case 0:
			// Type 0: position 7 is an on/off image showing isIs_show. Every other row shows its
			// name, its selected option and an arrow.
			if(position==7){
				name.setVisibility(View.VISIBLE);
				name.setText(list.get(position).getName());
				if(list.get(position).isIs_show()){
					image.setVisibility(View.VISIBLE);
					image.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.on));
				}else{
					image.setVisibility(View.VISIBLE);
					image.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.off));
				}
			}else{
				text.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
				name.setVisibility(View.VISIBLE);
				name.setText(list.get(position).getName());
				triangle_right.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.triangle_right));
				// Position 0 appends is_save_auto_name in parentheses while
				// MyApplication.is_save_auto is set.
				if(MyApplication.is_save_auto&&position==0){
					text.setText(list.get(position).getList().get(list.get(position).getPosition())+"("+MyApplication.is_save_auto_name+")");
				}else{
					// The value shown is the item's option at its stored index, which must lie
					// within getList().
					text.setText(list.get(position).getList().get(list.get(position).getPosition()));
				}
				// The row that is greyed depends on the selected index of item 1, so the list
				// needs at least two items: index 0 greys row 3, and any other index greys row 4.
				// Row 2 is greyed in both cases, and greying also swaps the arrow for
				// triangle_right_1.
				if(list.get(1).getPosition()==0){
					if(position==3){
						text.setTextColor(context.getResources().getColor(R.color.gray));
						name.setTextColor(context.getResources().getColor(R.color.gray));
						triangle_right.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.triangle_right_1));
					}
				}else{
					if(position==4){
						text.setTextColor(context.getResources().getColor(R.color.gray));
						name.setTextColor(context.getResources().getColor(R.color.gray));
						triangle_right.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.triangle_right_1));
					}
				}
				if(position==2){
					text.setTextColor(context.getResources().getColor(R.color.gray));
					name.setTextColor(context.getResources().getColor(R.color.gray));
					triangle_right.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.triangle_right_1));
				}
				// Only position 0 gets the list_select background, which the reset above clears
				// for the other rows.
				if(position==0){
					main_title.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_select));
				}
				
			}
			break;
		case 1:
			// Type 1: an item with isIs_two is drawn as a disabled section title; the others show
			// name, selected option and arrow.
			if (list.get(position).isIs_two()) {
				title.setVisibility(View.VISIBLE);
				name_title.setText(list.get(position).getName());
				title.setEnabled(false);
			} else {
				name.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
				name.setText(list.get(position).getName());
				text.setText(list.get(position).getList().get(
						list.get(position).getPosition()));
			}

			break;
		case 9:
			// Type 9: every row shows name, selected option and arrow, with row 0 greyed.
			text.setVisibility(View.VISIBLE);
			right.setVisibility(View.VISIBLE);
			name.setVisibility(View.VISIBLE);
			name.setText(list.get(position).getName());
			triangle_right.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.triangle_right));
			text.setText(list.get(position).getList().get(list.get(position).getPosition()));
			if(position==0){
				text.setTextColor(context.getResources().getColor(R.color.gray));
				name.setTextColor(context.getResources().getColor(R.color.gray));
				triangle_right.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.triangle_right_1));
			}
			break;
		case 2:
			// Type 2: row 1 is an on/off image from isIs_two, row 2 a name and arrow with no
			// value, row 4 a greyed option row, and the rest plain option rows.
			triangle_right.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.triangle_right));
			if (position == 1) {
				name.setVisibility(View.VISIBLE);
				name.setText(list.get(position).getName());
				if (list.get(position).isIs_two())
				{
				   image.setVisibility(View.VISIBLE);
				   image.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.on));
				}
				else
				{
				   image.setVisibility(View.VISIBLE);
				   image.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.off));
				}
			} else if(position == 2){
				name.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
				name.setText(list.get(position).getName());
			}else if(position == 4){			
				name.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
				name.setText(list.get(position).getName());
				text.setText(list.get(position).getList().get(
						list.get(position).getPosition()));
				text.setTextColor(context.getResources().getColor(R.color.gray));
				name.setTextColor(context.getResources().getColor(R.color.gray));
				triangle_right.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.triangle_right_1));
			}else{
				name.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
				name.setText(list.get(position).getName());
				text.setText(list.get(position).getList().get(
						list.get(position).getPosition()));
			}
			break;
		case 3:
			// Type 3 uses isIs_two for section titles like type 1. Rows 1 and 2 hide the value,
			// and row 4 adds the minute string after the selected value.
			if (list.get(position).isIs_two()) {
				title.setVisibility(View.VISIBLE);
				name_title.setText(list.get(position).getName());
				title.setEnabled(false);
			} else {
				name.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
				name.setText(list.get(position).getName());
				if (position == 1 || position == 2) {
					text.setVisibility(View.GONE);
				} else if(position == 4){
					text.setText(list.get(position).getList().get(list.get(position).getPosition())+context.getResources().getString(R.string.minute));
				}else{
					text.setText(list.get(position).getList().get(
							list.get(position).getPosition()));
				}
			}
			break;
		case 4:
			// Type 4 hides the arrow on every row. Rows 0 and 2 show the status block with the
			// name and entry 0 as the state, while entry 1 goes into text, which stays hidden
			// here. Row 1 shows none of its parts, not even the divider line.
			triangle_right.setVisibility(View.INVISIBLE);
			switch (position) {
			case 0:
				zero.setVisibility(View.VISIBLE);
				state_name.setVisibility(View.VISIBLE);
				state.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
				state_name.setText(list.get(position).getName());
				// Entries 0 and 1 of the item's list are read directly, not through getPosition.
				state.setText(list.get(position).getList().get(0));
				text.setText(list.get(position).getList().get(1));
				break;
			case 1:
				zero.setVisibility(View.GONE);
				state_name.setVisibility(View.GONE);
				state.setVisibility(View.GONE);
				right.setVisibility(View.GONE);
				line.setVisibility(View.GONE);
				state_name.setText(list.get(position).getName());
				state.setText(list.get(position).getList().get(0));
				text.setText(list.get(position).getList().get(1));
				break;
			case 2:
				zero.setVisibility(View.VISIBLE);
				state_name.setVisibility(View.VISIBLE);
				state.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
				state_name.setText(list.get(position).getName());
				state.setText(list.get(position).getList().get(0));
				text.setText(list.get(position).getList().get(1));
				break;
			default:
				break;
			}
			break;

		// Type 5 shows status rows 0 and 1, an option row 2, a name-and-arrow row 3 and an on/off
		// row 4.
		case 5:
			switch (position) {
			case 0:
				zero.setVisibility(View.VISIBLE);
				state_name.setVisibility(View.VISIBLE);
				state.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
				state_name.setText(list.get(position).getName());
				state.setText(list.get(position).getList().get(0));
				text.setText(list.get(position).getList().get(1));
				break;
			case 1:
				zero.setVisibility(View.VISIBLE);
				state_name.setVisibility(View.VISIBLE);
				state.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
				state_name.setText(list.get(position).getName());
				state.setText(list.get(position).getList().get(0));
				text.setText(list.get(position).getList().get(1));
				// The switch state of item 4 controls the extra text_1 line on rows 1 and 2, so
				// the list needs at least five items for these rows. Row 1 then shows entry 2.
				if (list.get(4).isIs_two()) {
					text_1.setVisibility(View.VISIBLE);
					text_1.setText(list.get(position).getList().get(2));
				}
				break;
			case 2:
				name.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
				name.setText(list.get(position).getName());
				text.setText(list.get(position).getList().get(
						list.get(position).getPosition()));
				if (list.get(4).isIs_two()) {
					text_1.setVisibility(View.VISIBLE);
					// Entries 5 and 6 of row 2's list fill the AD value and the text after
					// R.string.now_files, so that list needs at least seven entries.
					text_1.setText("AD:"
							+ list.get(position).getList().get(5)
							+ "  "
							+ context.getResources().getString(
									R.string.now_files)
							+ list.get(position).getList().get(6));
				}
				break;
			case 3:
				name.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
				name.setText(list.get(position).getName());
				break;
			case 4:
				name.setVisibility(View.VISIBLE);
				name.setText(list.get(position).getName());
				if (list.get(position).isIs_two())
				{
				   image.setVisibility(View.VISIBLE);
				   image.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.on));
				}
				else
				{
				   image.setVisibility(View.VISIBLE);
				   image.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.off));
				}
				break;
			default:
				break;
			}
			break;
		case 6:
			// Type 6: with dev_type "B", row 1 stays blank apart from its divider; for any other
			// dev_type every row is an option row. dev_type must be non-null, because equals is
			// called on it.
			if (!MyApplication.dev_type.equals("B")) {
				text.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
				name.setVisibility(View.VISIBLE);
				name.setText(list.get(position).getName());
				text.setText(list.get(position).getList().get(
						list.get(position).getPosition()));

			} else if (MyApplication.dev_type.equals("B")) {
				if (position != 1) {
					text.setVisibility(View.VISIBLE);
					right.setVisibility(View.VISIBLE);
					name.setVisibility(View.VISIBLE);
					name.setText(list.get(position).getName());
					text.setText(list.get(position).getList().get(
							list.get(position).getPosition()));
				}
			}
			break;
		case 8:
			// Type 8: rows 4 to 7 are on/off images from isIs_two, and all other rows are option
			// rows.
			if (position == 4 || position == 5 || position == 6 || position == 7) {
				name.setVisibility(View.VISIBLE);
				name.setText(list.get(position).getName());
				if(list.get(position).isIs_two()){
					image.setVisibility(View.VISIBLE);
					image.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.on));
				}else{
					image.setVisibility(View.VISIBLE);
					image.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.off));
				}
			} else {
				name.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
				name.setText(list.get(position).getName());
				text.setText(list.get(position).getList().get(
						list.get(position).getPosition()));
			}
			break;
		default:
			break;
		}
		return view;
	}
}
