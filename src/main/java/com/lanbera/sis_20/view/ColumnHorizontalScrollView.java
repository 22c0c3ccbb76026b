/*
 * A horizontal tab strip that shows or hides two edge shadow images. setParam must pass the
 * content layout and both shadows first; until then shade returns at once. shade runs after every
 * scroll and every layout, so the shadows stay right when tabs change or widths change.
 */
package com.lanbera.sis_20.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * 栏目的横向滚动条：滚动时显示或隐藏左右两边的阴影
 */
public class ColumnHorizontalScrollView extends HorizontalScrollView {

	// 栏目所在的布局
	private LinearLayout ll_content;
	// 更多栏目的布局
	private LinearLayout ll_more;
	// 栏目和更多栏目的总布局
	private RelativeLayout rl_column;
	// 左阴影图片
	private ImageView leftImage;
	// 右阴影图片
	private ImageView rightImage;
	// 屏幕宽度
	private int mScreenWidth = 0;
	private Activity activity;

	public ColumnHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 传入父类布局中的资源文件
	 */
	public void setParam(Activity activity, int mScreenWidth, LinearLayout paramView1,
			ImageView paramView2, ImageView paramView3, LinearLayout paramView4, RelativeLayout paramView5) {
		this.activity = activity;
		this.mScreenWidth = mScreenWidth;
		ll_content = paramView1;
		leftImage = paramView2;
		rightImage = paramView3;
		ll_more = paramView4;
		rl_column = paramView5;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		shade();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		shade();
	}

	/**
	 * Left shade shows when the strip is scrolled away from its start, right shade when more
	 * tabs lie past the right edge; neither when all tabs fit.
	 */
	private void shade() {
		if (ll_content == null || leftImage == null || rightImage == null) {
			return;
		}
		// Before the first layout getWidth is 0, so the screen width from setParam stands in.
		int visibleWidth = getWidth() > 0 ? getWidth() : mScreenWidth;
		int contentWidth = ll_content.getWidth();
		// Hides both shadows when the tabs fit, whatever the scroll position.
		if (contentWidth <= visibleWidth) {
			leftImage.setVisibility(View.GONE);
			rightImage.setVisibility(View.GONE);
			return;
		}
		leftImage.setVisibility(getScrollX() > 0 ? View.VISIBLE : View.GONE);
		// Example: with content 1000 and visible width 400, at scrollX 600 the left shadow shows,
		// and the right one hides because 600 + 400 is not less than 1000.
		rightImage.setVisibility(getScrollX() + visibleWidth < contentWidth ? View.VISIBLE : View.GONE);
	}
}
