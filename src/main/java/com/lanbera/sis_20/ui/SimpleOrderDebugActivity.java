/*
 * Shows the simple command debugging layout and does nothing else.
 */
package com.lanbera.sis_20.ui;

import android.app.Activity;
import android.os.Bundle;

import com.lanbera.sis_20.R;

/**
 * 简单指令调试
 *
 */
public class SimpleOrderDebugActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_order_debug);
	}
}
