/*
 * Draws a bar chart of tTm.d_chroma over sixteen hue bins. A vertical axis is labeled from 20%
 * down to -20%, a horizontal zero axis runs at mid-height, and one colored bar per bin rises or
 * falls from that axis. Axes, grid and bin numbers are drawn even while tTm is null; setInfo only
 * stores the data for the next draw.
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

/**
 * 色刻画图
 * */
@SuppressLint("ResourceAsColor")
public class TMView5 extends View
{
	TM tTm = null;
	
	private static final int PADDING_LEFT = 100;
	private static final int PADDING_RIGHT = 50;
	private static final int PADDING_TOP = 100;
	private static final int PADDING_BOTTOM = 80;
	
	private static final int X_LINE = 17;
	private static final int Y_LINE = 9;
	private static final int INTERVAL = 5;
	private static final int TEXT_SIZE = 25;
	
	public TMView5(Context context, AttributeSet attrs)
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
		
		// h and w are the plot area left inside the paddings; the zero line sits at PADDING_TOP +
		// h/2 throughout.
		int h = getHeight() - PADDING_BOTTOM - PADDING_TOP;
		int w = getWidth() - PADDING_LEFT - PADDING_RIGHT;
		
		//画坐标轴
		canvas.drawLine(PADDING_LEFT, PADDING_TOP, PADDING_LEFT, PADDING_TOP+h , pf);
		canvas.drawLine(PADDING_LEFT, PADDING_TOP+h/2, PADDING_LEFT+w, PADDING_TOP+h/2 , pf);
		
		//画标题
		canvas.drawText("Chroma Shift by Hue", PADDING_LEFT, PADDING_TOP - 20, pf);
		canvas.drawText("Hue Bin", PADDING_LEFT+w/2-20, PADDING_TOP+h+60, pf);

		//画刻度
		for (int i = 0; i < Y_LINE; i++) {
			// Nine ticks split h into eight steps of 5%, labeled 20 - 5i, so tick 4 is the 0% line
			// at mid-height.
			float fy = PADDING_TOP + h / (Y_LINE - 1.0f) * i;

			canvas.drawLine(PADDING_LEFT - 10, fy, PADDING_LEFT, fy, pf); // 左边竖坐标
			
			canvas.drawText((20-5*i)+"%", PADDING_LEFT - 60, fy + 10, pf); // 文字
			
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
				
				if(tTm.d_chroma[i]>0)
				{
					// Height in pixels is d_chroma*100/5 tick steps times h/8; e.g. d_chroma 0.1
					// with h = 400 gives 2 * 50 = 100 px. The bar covers the middle half of bin i,
					// from w/16/4 to w/16*3/4 past the bin start.
					canvas.drawRect(PADDING_LEFT+i*w/16+w/16/4.0f, PADDING_TOP+h/2-(tTm.d_chroma[i]*100)/5*h/8, PADDING_LEFT+i*w/16+w/16*3/4.0f, PADDING_TOP+h/2, pf);
				}
				else
				{
					// For a negative value the computed edge lies below the axis, so it is passed
					// as the bottom to keep top above bottom.
					canvas.drawRect(PADDING_LEFT+i*w/16+w/16/4.0f, PADDING_TOP+h/2, PADDING_LEFT+i*w/16+w/16*3/4.0f, PADDING_TOP+h/2-(tTm.d_chroma[i]*100)/5*h/8, pf);
				}
			}
		}
		
		pf.setColor(Color.BLACK);
		for(int i=0; i<X_LINE; i++)
		{
			float fx5 = PADDING_LEFT + (float)w/16 * i;
			
			canvas.drawLine(fx5, PADDING_TOP+h/2, fx5, PADDING_TOP+h/2+10, pf);
			
			// Seventeen ticks mark the bin edges, but there are only sixteen bins, so the last
			// tick gets no number; each number sits just right of its tick, inside its bin.
			if(i!=16)
			{
				canvas.drawText(""+(i+1), fx5+10, PADDING_TOP+h/2+40, pf);
			}
		}
		
	}
}
