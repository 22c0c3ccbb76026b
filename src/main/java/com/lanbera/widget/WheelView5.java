/*
 * Draws a vertical wheel of adapter items with the current item centred between two lines. Drags
 * call doScroll directly, while flings and the final snap run a Scroller that a Handler steps
 * every 16 ms, each step also ending in doScroll. doScroll keeps scrollingOffset under one row by
 * moving currentItem through setCurrentItem, which notifies changing listeners. Scrolling
 * listeners hear one start per gesture and one finish once justify has centred an item.
 */
package com.lanbera.widget;

import java.util.LinkedList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 滚轮控件：显示若干项，当前项居中，拖动或快速滑动改变当前项。
 *
 */
public class WheelView5 extends View {

	// 可见的项数
	private static final int VISIBLE_ITEMS = 5;
	// 文字大小(sp)
	private static final int TEXT_SIZE = 20;
	// 对齐动画时长(ms)
	private static final int JUSTIFY_DURATION = 400;
	// 动画每帧间隔(ms)
	private static final int FRAME_DELAY = 16;

	private WheelAdapter adapter = null;
	private int currentItem = 0;
	private boolean isCyclic = false;

	// 每项高度(px)
	private int itemHeight;
	// 当前项相对中心的偏移(px)，向下为正
	private int scrollingOffset = 0;

	private Paint itemsPaint;
	private Paint valuePaint;
	private Paint linePaint;

	private GestureDetector gestureDetector;
	private Scroller scroller;
	/**
	 * Scroller position already applied; each animation step applies only the difference, so it is
	 * zeroed before every fling or justify.
	 */
	private int lastScrollY;
	private boolean isScrollingPerformed = false;
	/**
	 * Set while the Scroller runs a justify, so its end finishes scrolling instead of justifying
	 * again.
	 */
	private boolean isJustifying = false;
	private Handler animationHandler = new Handler();

	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

	public WheelView5(Context context, AttributeSet attrs) {
		super(context, attrs);

		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE,
				context.getResources().getDisplayMetrics());
		// A row is twice the scaled text size: 20 sp at a scale of 2 gives 40 px text and 80 px
		// rows.
		itemHeight = (int) (textSize * 2);

		itemsPaint = new Paint();
		itemsPaint.setAntiAlias(true);
		itemsPaint.setColor(Color.GRAY);
		itemsPaint.setTextSize(textSize);
		itemsPaint.setTextAlign(Paint.Align.CENTER);

		valuePaint = new Paint();
		valuePaint.setAntiAlias(true);
		valuePaint.setColor(Color.BLACK);
		valuePaint.setTextSize(textSize * 1.2f);
		valuePaint.setFakeBoldText(true);
		valuePaint.setTextAlign(Paint.Align.CENTER);

		linePaint = new Paint();
		linePaint.setColor(Color.GRAY);
		linePaint.setStrokeWidth(2);

		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, gestureListener);
		// Without long press, a finger held still before dragging still gets scroll events.
		gestureDetector.setIsLongpressEnabled(false);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// The current index is clamped to the new adapter's last item, or to 0 when it has none;
		// requestLayout follows because the width depends on the longest item.
		if (adapter != null && currentItem >= adapter.getItemsCount()) {
			currentItem = Math.max(adapter.getItemsCount() - 1, 0);
		}
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * The Scroller that moves the wheel back onto an item uses this interpolator.
	 */
	public void setInterpolator(Interpolator interpolator) {
		scroller.forceFinished(true);
		scroller = new Scroller(getContext(), interpolator);
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public String getCurrentItemValue() {
		return adapter.getItem(currentItem);
	}

	/**
	 * An index outside the items wraps round when the wheel is cyclic and is ignored otherwise.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			// Adding count after the remainder brings negatives into range: with 10 items, -3
			// gives 7 and 12 gives 2.
			index = ((index % count) + count) % count;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			// The offset is reset here, so doScroll saves its own offset around this call and
			// reapplies it.
			scrollingOffset = 0;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		changingListeners.remove(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void removeScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.remove(listener);
	}

	/**
	 * Text of the item at index, wrapped when cyclic; null where there is no item.
	 */
	private String getItemText(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return null;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return null;
			}
			index = ((index % count) + count) % count;
		}
		return adapter.getItem(index);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width fits maxLength plus two widths of the digit 0 in the centre paint, taking four
		// characters with no adapter and at least one otherwise; the height holds five rows.
		int maxLength = adapter == null ? 4 : Math.max(adapter.getMaximumLength(), 1);
		int width = (int) (valuePaint.measureText("0") * (maxLength + 2))
				+ getPaddingLeft() + getPaddingRight();
		int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		float centerX = getWidth() / 2f;
		int centerY = getHeight() / 2;

		// 中心选框
		canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);

		// One extra item above and below fills the edges while the wheel moves.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String text = getItemText(currentItem + i);
			if (text == null) {
				continue;
			}
			Paint paint = (i == 0) ? valuePaint : itemsPaint;
			// Row i sits i rows from the centre, shifted by the scroll offset; subtracting half of
			// ascent plus descent centres the glyphs on that line.
			float y = centerY + i * itemHeight + scrollingOffset;
			canvas.drawText(text, centerX, y - (paint.descent() + paint.ascent()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return true;
		}
		boolean handled = gestureDetector.onTouchEvent(event);
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// A release that the detector leaves unhandled, as after a slow drag or a tap, snaps to
		// the nearest item; a fling returns true here and justifies when its animation ends.
		if (!handled && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			justify();
		}
		return true;
	}

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Touching stops any fling or snap so the wheel is caught where it is; scrolling stays
			// marked as started.
			stopAnimation();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			startScrolling();
			// distanceY is the previous point minus the new one, so its negation moves the items
			// with the finger.
			doScroll((int) -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScrolling();
			int minY;
			int maxY;
			if (isCyclic) {
				maxY = Integer.MAX_VALUE / 2;
				minY = -maxY;
			} else {
				// Moving down until the first item is centred, or up until the last one is.
				maxY = currentItem * itemHeight - scrollingOffset;
				// With 80 px rows, current item 3, offset 20 and 10 items: maxY is 220, taking the
				// offset to 240 or three rows, and minY is -500, taking it to -480, six rows on to
				// item 9.
				minY = -(adapter.getItemsCount() - 1 - currentItem) * itemHeight - scrollingOffset;
			}
			lastScrollY = 0;
			scroller.fling(0, 0, 0, (int) velocityY, 0, 0, minY, maxY);
			isJustifying = false;
			startAnimation();
			return true;
		}
	};

	/**
	 * Moves the items by delta pixels (down when positive); every whole item passed changes
	 * the current item.
	 */
	private void doScroll(int delta) {
		scrollingOffset += delta;
		// Whole rows passed, truncated toward zero: with 80 px rows, current item 5 and offset
		// 170, count is 2 and pos 3; offset -170 gives count -2 and pos 7.
		int count = scrollingOffset / itemHeight;
		int pos = currentItem - count;
		int itemsCount = adapter.getItemsCount();
		if (isCyclic) {
			pos = ((pos % itemsCount) + itemsCount) % itemsCount;
		} else if (pos < 0) {
			// Past the first item only currentItem rows can be passed: current 1 and offset 170
			// give count 1 and pos 0.
			count = currentItem;
			pos = 0;
		} else if (pos >= itemsCount) {
			// Past the last item count turns negative: current 8 of 10 and offset -170 give count
			// -1 and pos 9.
			count = currentItem - itemsCount + 1;
			pos = itemsCount - 1;
		}
		int offset = scrollingOffset;
		if (pos != currentItem) {
			setCurrentItem(pos);
		}
		// The saved offset minus the rows passed leaves the remainder, 170 - 2·80 = 10 in the
		// first example.
		scrollingOffset = offset - count * itemHeight;
		// At the end items of a non-cyclic wheel the offset cannot pull past them, so 170 - 80 =
		// 90 at item 0 becomes 0.
		if (!isCyclic && ((pos == 0 && scrollingOffset > 0)
				|| (pos == itemsCount - 1 && scrollingOffset < 0))) {
			scrollingOffset = 0;
		}
		invalidate();
	}

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	/**
	 * Scrolls to the nearest item so that it sits in the centre.
	 */
	private void justify() {
		if (scrollingOffset == 0) {
			finishScrolling();
			return;
		}
		int distance;
		// Within half a row the wheel moves back, beyond it one row on: with 80 px rows, offset 50
		// gives 30, so the offset reaches 80 and doScroll steps to the item above, while 40 gives
		// -40.
		if (Math.abs(scrollingOffset) <= itemHeight / 2) {
			distance = -scrollingOffset;
		} else if (scrollingOffset > 0) {
			distance = itemHeight - scrollingOffset;
		} else {
			distance = -itemHeight - scrollingOffset;
		}
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, distance, JUSTIFY_DURATION);
		isJustifying = true;
		startAnimation();
	}

	private void startAnimation() {
		// Removing first keeps at most one step pending.
		animationHandler.removeCallbacks(animationStep);
		animationHandler.postDelayed(animationStep, FRAME_DELAY);
	}

	private void stopAnimation() {
		animationHandler.removeCallbacks(animationStep);
		scroller.forceFinished(true);
	}

	private Runnable animationStep = new Runnable() {
		@Override
		public void run() {
			// computeScrollOffset advances the Scroller to the current time; only the change since
			// the last step is scrolled.
			scroller.computeScrollOffset();
			int currY = scroller.getCurrY();
			int delta = currY - lastScrollY;
			lastScrollY = currY;
			if (delta != 0) {
				doScroll(delta);
			}
			if (!scroller.isFinished()) {
				animationHandler.postDelayed(this, FRAME_DELAY);
			} else if (isJustifying) {
				isJustifying = false;
				finishScrolling();
			} else {
				// A finished fling snaps to the nearest item; if it stopped aligned, justify
				// finishes at once.
				justify();
			}
		}
	};
}
