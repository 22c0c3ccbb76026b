/*
 * Keeps touch gestures with the pager's children while the static flags NewsFragment.is_glide is
 * set and MainActivity.position_ViewPager is 0. Otherwise it uses ViewPager's usual decision,
 * printing any exception that decision throws and then not intercepting.
 */
package com.lanbera.sis_20.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lanbera.sis_20.ui.MainActivity;
import com.lanbera.sis_20.ui.NewsFragment;

/**
 * 禁止滚动的ViewPager
 */
public class NoScrollViewPager extends ViewPager {

	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (NewsFragment.is_glide && MainActivity.position_ViewPager == 0) {
			return false;
		} else {
			try {
				return super.onInterceptTouchEvent(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

}
