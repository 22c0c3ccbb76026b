/*
 * Feeds a list view with cloud file names, one row per name, and strips ".zip" from the shown
 * text. A parallel list of flags, indexed like the names, decides for each row whether the
 * download button or the local-had label is visible. Each row's download button carries its
 * position as a tag, and one shared click listener passes that position to the ClickCallBack. Both
 * lists are held by reference, so callers that change them need notifyDataSetChanged for the view
 * to follow.
 */
package com.lanbera.sis_20.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lanbera.interfaces.ClickCallBack;
import com.lanbera.sis_20.R;

import java.util.ArrayList;

/**
 * 获取云端已下载、云端可下载列表界面适配器
 */
public class CloudHistoryAdapt extends BaseAdapter {
	Context context;
	
	/**
	 * May be null, in which case getCount reports zero rows.
	 */
	private ArrayList<String> cloudFileNames; 
	
	/**
	 * True shows the tvwLocalHad label and hides the download button; false does the reverse.
	 */
	private ArrayList<Boolean> shows;
	
	private ClickCallBack clickCallBack;
	
	/**
	 * Reassigned on every getView call, so it only refers to the holder of the row currently being
	 * bound.
	 */
	private ViewHold viewHold;
	
	public CloudHistoryAdapt(Context context, ArrayList<String> cloudFileNames, ArrayList<Boolean> shows, ClickCallBack clickCallBack) {
		this.context = context;
		this.cloudFileNames = cloudFileNames;
		this.shows = shows;
		this.clickCallBack = clickCallBack;
	}

	@Override
	public int getCount() {
		if (cloudFileNames == null) {
			return 0;
		}
		return cloudFileNames.size();
	}

	@Override
	public Object getItem(int position) {
		// With a null list this returns the boxed Integer 0, not null.
		Object object = 0;
		if (cloudFileNames != null) {
			object = cloudFileNames.get(position);
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		long object = 0;
		if (cloudFileNames != null) {
			object = position;
		}
		return object;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row gets its holder stored as the tag, so recycled rows skip the findViewById
		// lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.cloud_item, null);
			viewHold = new ViewHold();
			convertView.setTag(viewHold);
			viewHold.tvwFileName = (TextView) convertView.findViewById(R.id.tvw_file_name);
			viewHold.btnCloudDownload = (Button) convertView.findViewById(R.id.btn_cloud_download);
			viewHold.tvwLocalHad = (TextView) convertView.findViewById(R.id.tvw_local_had);
		} else {
			viewHold = (ViewHold) convertView.getTag();
		}
		
		// If shows is null or has no entry at this position, the exception is ignored and the row
		// keeps the visibility its recycled view already had.
		try {
			if (shows.get(position)) {
				viewHold.btnCloudDownload.setVisibility(View.GONE);
				viewHold.tvwLocalHad.setVisibility(View.VISIBLE);
			} else {
				viewHold.btnCloudDownload.setVisibility(View.VISIBLE);
				viewHold.tvwLocalHad.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
		if (cloudFileNames != null && cloudFileNames.size() > 0) {
			String fileName = cloudFileNames.get(position);
			// For example "survey.zip" is shown as "survey"; replace removes every ".zip"
			// occurrence, not only a trailing one.
			if (fileName.contains(".zip")) {
				fileName = fileName.replace(".zip", "");
			}
			viewHold.tvwFileName.setText(fileName);
		}
		
		// Set on every bind because a recycled view may still carry the tag of another position.
		viewHold.btnCloudDownload.setTag(position);
		viewHold.btnCloudDownload.setOnClickListener(clickListener);
		return convertView;
	}

	/**
	 * Shared by all rows; the clicked position comes from the button's tag, not from the listener.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_cloud_download) {
				clickCallBack.setIndex((Integer) v.getTag());
			}
		}
	};
	
	class ViewHold {
		TextView tvwFileName;
		TextView tvwLocalHad;
		Button btnCloudDownload;
	}
}
