/*
 * Draws a bar chart of tTm.d_hue over sixteen hue bins, with the same layout as the chroma-shift
 * chart. It has a left axis with eleven ticks, a zero axis at mid-height, one colored bar per bin,
 * and seventeen bin-edge ticks carrying sixteen numbers. Axes and labels are drawn without data;
 * bars appear only once setInfo has stored a non-null tTm.
 */
package com.lanbera.tm30;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.lanbera.sis_20.R;

import java.text.DecimalFormat;

/**
 * 色相刻画图
 * */
@SuppressLint("ResourceAsColor")
public class TMView7 extends View
{
	TM tTm = null;
	
	private static final int PADDING_LEFT = 100;
	private static final int PADDING_RIGHT = 50;
	private static final int PADDING_TOP = 100;
	private static final int PADDING_BOTTOM = 80;
	
	private static final int X_LINE = 17;
	private static final int Y_LINE = 11;
	private static final int INTERVAL = 5;
	private static final int TEXT_SIZE = 25;
	
	/**
	 * Formats the tick labels with one decimal place.
	 */
	DecimalFormat df1 = new DecimalFormat("0.0");
	
	public TMView7(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setInfo(DisplayMetrics dm, TM  tTm)
	{
		this.tTm = tTm;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// 轴画笔
		Paint pf = new Paint();
		pf.setAntiAlias(true);
		pf.setColor(Color.BLACK);
		pf.setStrokeWidth(2);
		pf.setTextSize(TEXT_SIZE);
		
		// 刻度画笔
		Paint pHui = new Paint();
		pHui.setAntiAlias(true);
		pHui.setStyle(Paint.Style.STROKE);
		pHui.setColor(Color.GRAY);
		pHui.setStrokeWidth(1);

		// h and w are the plot area inside the paddings; integer h/2 places the zero line, and ten
		// tick steps of h/10 span the full height.
		int h = getHeight() - PADDING_BOTTOM - PADDING_TOP;
		int w = getWidth() - PADDING_LEFT - PADDING_RIGHT;

		// 画坐标轴
		canvas.drawLine(PADDING_LEFT, PADDING_TOP, PADDING_LEFT, PADDING_TOP
				+ h, pf);
		canvas.drawLine(PADDING_LEFT, PADDING_TOP + h / 2, PADDING_LEFT + w,
				PADDING_TOP + h / 2, pf);

		// 画标题
		canvas.drawText("Hue Shift by Hue", PADDING_LEFT, PADDING_TOP - 20,
				pf);
		canvas.drawText("Hue Bin", PADDING_LEFT + w / 2 - 20, PADDING_TOP + h
				+ 60, pf);

		// 画刻度
		for (int i = 0; i < Y_LINE; i++) {
			// Ticks are labeled 0.5 - 0.1i, so tick 5 is 0.0 at mid-height. One step equals 0.1 of
			// d_hue, matching the bar scale, so the labels are in d_hue units rather than percent.
			float fy = PADDING_TOP + h / (Y_LINE - 1.0f) * i;

			canvas.drawLine(PADDING_LEFT - 10, fy, PADDING_LEFT, fy, pf); // 左边竖坐标

			canvas.drawText(df1.format(0.5f - 0.1f * i), PADDING_LEFT - 60, fy
					+ 10, pf); // 文字

			// 横向刻度线
			canvas.drawLine(PADDING_LEFT, fy, PADDING_LEFT + w, fy, pHui);
		}
		
		if(null != tTm)
		{
			int colors[] = { getResources().getColor(R.color.tm_ra), 
							 getResources().getColor(R.color.tm_r1),
							 getResources().getColor(R.color.tm_r2),
							 getResources().getColor(R.color.tm_r3),
							 getResources().getColor(R.color.tm_r4),
							 getResources().getColor(R.color.tm_r5),
							 getResources().getColor(R.color.tm_r6),
							 getResources().getColor(R.color.tm_r7),
							 getResources().getColor(R.color.tm_r8),
							 getResources().getColor(R.color.tm_r9),
							 getResources().getColor(R.color.tm_r10),
							 getResources().getColor(R.color.tm_r11),
							 getResources().getColor(R.color.tm_r12),
							 getResources().getColor(R.color.tm_r13),
							 getResources().getColor(R.color.tm_r14),
							 getResources().getColor(R.color.tm_r15)};
			
			for(int i=0; i<colors.length; i++)
			{
				pf.setColor(colors[i]);
				
				if(tTm.d_hue[i]>0)
				{
					// Bar height is d_hue * 100 / 10 * h / 10 pixels. E.g. d_hue 0.1 with h = 500
					// gives 1 * 50 = 50 px above the axis. As in the chroma chart, the bar fills
					// the middle half of its bin.
					canvas.drawRect(PADDING_LEFT+i*w/16+w/16/4.0f, PADDING_TOP+h/2-(tTm.d_hue[i]*100)/10*h/10, PADDING_LEFT+i*w/16+w/16*3/4.0f, PADDING_TOP+h/2, pf);
				}
				else
				{
					// A negative d_hue puts the computed edge below the axis, so it is passed as
					// the bottom to keep the rectangle's top above its bottom.
					canvas.drawRect(PADDING_LEFT+i*w/16+w/16/4.0f, PADDING_TOP+h/2, PADDING_LEFT+i*w/16+w/16*3/4.0f, PADDING_TOP+h/2-(tTm.d_hue[i]*100)/10*h/10, pf);
				}
			}
		}
		
		pf.setColor(Color.BLACK);
		for(int i=0; i<X_LINE; i++)
		{
			float fx5 = PADDING_LEFT + (float)w/16 * i;
			
			canvas.drawLine(fx5, PADDING_TOP+h/2, fx5, PADDING_TOP+h/2+10, pf);
			
			// Tick 16 is the right edge of the last bin and has no bin to number; the other
			// numbers sit 10 px right of their tick.
			if(i!=16)
			{
				canvas.drawText(""+(i+1), fx5+10, PADDING_TOP+h/2+40, pf);
			}
		}
	
	}
}
