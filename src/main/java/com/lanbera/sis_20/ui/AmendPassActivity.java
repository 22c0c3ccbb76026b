/*
 * Displays the amend_pass layout and adds no behaviour beyond the default activity lifecycle.
 */
package com.lanbera.sis_20.ui;

import android.app.Activity;
import android.os.Bundle;

import com.lanbera.sis_20.R;

public class AmendPassActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amend_pass);
	}
}
