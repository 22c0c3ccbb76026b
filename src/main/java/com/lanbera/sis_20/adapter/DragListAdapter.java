/*
 * ArrayAdapter over OneData items that shows each item's name and data in two text views of the
 * textandimage layout. It keeps its own reference to the same list passed to super, so getList
 * returns the list the adapter displays.
 */
package com.lanbera.sis_20.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.bean.OneData;

import java.util.List;

/**
 * DragListAdapter 自定义的ArrayAdapter
 * 
 */
public class DragListAdapter extends ArrayAdapter<OneData> {

	/** listView所绑定的数据表 */
	private List<OneData> list;

	public DragListAdapter(Context context, List<OneData> objects) {
		// Resource id 0 is never inflated by the superclass because getView is overridden and
		// inflates its own layout.
		super(context, 0, objects);
		list = objects;
		layoutInflater = LayoutInflater.from(context);
	}

	private LayoutInflater layoutInflater;

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {

		// Recycled rows are reused as they are; both text views are overwritten on each bind, so
		// no stale text remains.
		if (convertView == null)
			convertView = layoutInflater.inflate(
					R.layout.textandimage, null);

		TextView textView = (TextView) convertView.findViewById(R.id.headtext);
		textView.setText(list.get(position).getName());

		TextView _textView = (TextView) convertView.findViewById(R.id.data);
		_textView.setText(list.get(position).getData());
		return convertView;
	}

	/**
	 * 获取当前的Listt
	 * 
	 * @return Object list集合对象
	 */
	public Object getList() {

		return list;
	}

}
