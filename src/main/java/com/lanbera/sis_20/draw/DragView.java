/*
 * Extends ListView so that a row can be dragged to a new place. A press records the row under the
 * finger, the touch offsets within the row and on screen, and the scroll zones. startDrag, called
 * from elsewhere with a row image, then floats that image in its own window. While that image
 * exists, move events make it follow the finger and scroll the list. Release removes the image,
 * moves the adapter item and reports the move to NewsFragment. The window manager and floating
 * image are static, so all instances share one drag.
 */
package com.lanbera.sis_20.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.OneData;
import com.lanbera.sis_20.ui.NewsFragment;

/**
 * 这个控件，重写ListView实现拖动效果。
 */
public class DragView extends ListView {

	private static WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams = null;
	private static ImageView imageView;
	private int dragPoint;           //相对控件的位置
	private int dragOffset;          //相对屏幕的位置
	private int dragPosition;        //拖动到的item位置
	private int dragSrcPosition;     //按下时的item位置
	/**
	 * Touch y limits inside the list; dragging above the first or below the second scrolls by 8 px
	 * per move event.
	 */
	private int upScrollBounce;
	private int downScrollBounce;
	private int scaledTouchSlop;     //判断滑动的一个距离


	public DragView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			// Source and target both start at the pressed row; a press off any row leaves
			// onTouchEvent in normal mode.
			dragSrcPosition = dragPosition = pointToPosition(x, y);
			// 如果超出子view控制范围
			if (dragPosition == AdapterView.INVALID_POSITION) {
				return super.onInterceptTouchEvent(ev);
			} else {
				ViewGroup itemView = (ViewGroup) getChildAt(dragPosition- getFirstVisiblePosition());
				// dragPoint is the finger's distance below the row top and dragOffset is the
				// list's top on screen; startDrag and onDrag combine them to place the floating
				// image.
				dragPoint = y - itemView.getTop();
				dragOffset = (int) (ev.getRawY() - y);
				// Dragging above upScrollBounce or below downScrollBounce scrolls the list: the outer
				// thirds, or past the touch slop from a press made inside one.
				upScrollBounce = Math.min(y - scaledTouchSlop, getHeight() / 3);
				downScrollBounce = Math.max(y + scaledTouchSlop, getHeight() * 2 / 3);
				int scale = 20;
				View dragger = null;
				if(MyApplication.is_contrast_mode){
					dragger = itemView.findViewById(R.id.contrast_mode);
				}else{
					dragger = itemView.findViewById(R.id.data);
				}
				if (dragger != null) {
					int left = dragger.getLeft() - scale;
				}
			}
			// Returns false, not intercepting the press, so it still goes on to the row's
			// children.
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
	/**
	 * 拖动中处理移动和放下
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Drag handling runs only while a floating image exists and the press landed on a row, and
		// every event in that mode is consumed; otherwise events get normal ListView handling.
		if (imageView != null && dragPosition != AdapterView.INVALID_POSITION) {
			int action = ev.getAction();
			switch (action) {
			case MotionEvent.ACTION_UP:
				int upY = (int) ev.getY();
				// Release removes the floating image, then reorders using the release y.
				stopDrag();
				onDrop(upY);
				break;
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				int moveY = (int) ev.getY();
				onDrag(moveY);
				break;
			default:
				break;
			}
		} else {
			return super.onTouchEvent(ev);
		}
		return true;
	}
	/**
	 * 移动view
	 * @param y
	 */
	public void startDrag(Bitmap bm, int y) {
		// Removes any earlier floating image first, so at most one is shown.
		stopDrag();
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.gravity = Gravity.TOP;
		layoutParams.x = 0; // 表示view左方向根据屏幕距离
		// Puts the image top where the row top is on screen. For example, row top 100 and a press
		// at 130 give dragPoint 30; with the list at screen y 200, dragOffset is 200, so y 130
		// maps to 300.
		layoutParams.y = y - dragPoint + dragOffset;

		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The floating window takes no focus and no touches, so move and release events keep
		// reaching the list below it; the screen stays on during the drag.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.windowAnimations = 0;
		ImageView mImageView = new ImageView(getContext());
		mImageView.setImageBitmap(bm);
		// "window" is the name of the window manager service.
		windowManager = (WindowManager) getContext().getSystemService("window");
		windowManager.addView(mImageView, layoutParams);
		imageView = mImageView;
	}

	/**
	 * 停止拖动
	 */
	public static void stopDrag() {
		if (imageView != null) {
			windowManager.removeView(imageView);
			imageView = null;
		}
	}
	/**
	 * 暂时位移
	 * @param y
	 */
	public void onDrag(int y) {
		if (imageView != null) {
			layoutParams.alpha=0.8f;
			layoutParams.y = y - dragPoint + dragOffset;
			windowManager.updateViewLayout(imageView, layoutParams);
		}
		
		// Only the row under y matters, so x is 0; over a gap or outside the rows the previous
		// target is kept.
		int tempPosition = this.pointToPosition(0, y);
		if (tempPosition != AdapterView.INVALID_POSITION) {
			dragPosition = tempPosition;
		}

		int scrollHeight = 0;
		// Near the top the target row is moved 8 px down per move event, revealing rows above it;
		// near the bottom it moves 8 px up. The target row must be visible for getChildAt to find
		// it.
		if (y < upScrollBounce) {
			scrollHeight = 8;
		} else if (y > downScrollBounce) {
			scrollHeight = -8;
		}
		if (scrollHeight != 0) {
			setSelectionFromTop(
							dragPosition,
							this.getChildAt(dragPosition	- this.getFirstVisiblePosition()).getTop()
									+ scrollHeight);
		}
	}
	/**
	 * 拖动取消 或者拖动完成
	 * @param y
	 */
	public void onDrop(int y) {
		int tempPosition = this.pointToPosition(0, y);
		if (tempPosition != AdapterView.INVALID_POSITION) {
			dragPosition = tempPosition;
		}
		// Above the second visible child the target becomes 1, and below the last child it becomes
		// the last item. Position 0 is never a target because of the check below. This needs at
		// least two visible children; with fewer, only the last-item rule applies.
		if (getChildCount() > 1 && y < getChildAt(1).getTop()) {
			dragPosition = 1;
		}else if(y > getChildAt(this.getChildCount() - 1).getBottom()){
			dragPosition = this.getAdapter().getCount() -1;
		}
		if (dragPosition > 0 && dragPosition<getAdapter().getCount()) { // 拖动排序项
			NewsFragment.DragListAdapter dadapter = ((NewsFragment.DragListAdapter) this.getAdapter());
			System.out.println("--dragPosition--"+dragPosition);
			System.out.println("--dragSrcPosition--"+dragSrcPosition);
			// Removes the item and then inserts it at the target index. Moving row 2 to 5 shifts
			// rows 3..5 up, then inserts the item as the new row 5. changePlace receives the
			// target first and the source second.
			OneData temp = dadapter.getItem(dragSrcPosition);
			dadapter.remove(temp);
			dadapter.insert(temp, dragPosition);
			NewsFragment.changePlace(dragPosition,dragSrcPosition);
		}
	}
}
