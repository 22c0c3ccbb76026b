/*
 * Base Android activity that registers itself as a click listener with an empty handler and gives
 * subclasses a short toast helper.
 */
package com.lanbera.frame.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class BaseActivity extends Activity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	/**
	 * Shows the given text as a short toast tied to this activity.
	 */
	public void toastStu(String stu) {
		Toast.makeText(this, stu, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onClick(View v) {
		
	}
}
