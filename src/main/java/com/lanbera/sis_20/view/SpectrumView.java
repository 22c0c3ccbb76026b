/*
 * Lets its children keep every touch gesture while the static MainActivity.position_ViewPager is
 * not 0; on page 0 it uses RelativeLayout's normal intercept decision.
 */
package com.lanbera.sis_20.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.lanbera.sis_20.ui.MainActivity;

public class SpectrumView extends RelativeLayout {

	public SpectrumView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (MainActivity.position_ViewPager != 0) {
			return false;
		} else {
			return super.onInterceptTouchEvent(ev);
		}
	}

}
