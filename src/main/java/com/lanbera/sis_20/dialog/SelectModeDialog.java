/*
 * Offers two ways of adding an area, polygon or ellipse, and each starts its setting activity with
 * the extra "position" set to -1. The dialog stays shown after launching an activity.
 */
package com.lanbera.sis_20.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.ui.AreaSetEllipseActivity;
import com.lanbera.sis_20.ui.AreaSetPolygonActivity;

/**
 * 选择模式 添加方式
 * 
 */
public class SelectModeDialog  extends Dialog implements android.view.View.OnClickListener{

	private Context context;
	
	/**
	 * Rebuilt on each click; the fields only keep the most recent intent and bundle.
	 */
	private Intent intent;
	private Bundle bundle;
	private LinearLayout polygon;
	private LinearLayout ellipse;
	public SelectModeDialog(Context context,int theme) {
		
		super(context, theme);
		this.context=context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_mode);
		polygon = (LinearLayout)findViewById(R.id.polygon);
		polygon.setOnClickListener(this);
		ellipse = (LinearLayout)findViewById(R.id.ellipse);
		ellipse.setOnClickListener(this);
	}
	


	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.polygon:
			intent = new Intent(context,AreaSetPolygonActivity.class);
			bundle = new Bundle();
			bundle.putInt("position", -1);
			intent.putExtras(bundle);
			context.startActivity(intent);
			break;

		case R.id.ellipse:
			intent = new Intent(context,AreaSetEllipseActivity.class);
			bundle = new Bundle();
			bundle.putInt("position", -1);
			intent.putExtras(bundle);
			context.startActivity(intent);
			break;
		default:
			break;
		}
	}
	
}
