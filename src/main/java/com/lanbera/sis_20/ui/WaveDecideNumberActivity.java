/*
 * Only inflates the wave_decide_number layout in onCreate and holds no state or event handling.
 */
package com.lanbera.sis_20.ui;

import android.app.Activity;
import android.os.Bundle;

import com.lanbera.sis_20.R;

/**
 * 波长的统计图表
 */
public class WaveDecideNumberActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wave_decide_number);
	}

}
