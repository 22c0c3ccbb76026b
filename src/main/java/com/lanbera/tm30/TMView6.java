/*
 * Draws an 18-row, 4-column table: a header row, a row of column titles, then one row per hue bin.
 * Each bin row shows the bin number in its color and, when tTm is set, its Rfh, d_chroma and d_hue
 * values, the last two multiplied by 100. The grid, titles and bin numbers are drawn regardless of
 * data; setInfo just stores tTm.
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
import com.lanbera.util.Tool;

/**
 * 各色相分组的 Rf、色度偏移和色相偏移数值表
 * */
@SuppressLint("ResourceAsColor")
public class TMView6 extends View
{
	TM tTm = null;
	private static final int PADDING_LEFT = 60;
	private static final int PADDING_RIGHT = 60;
	private static final int PADDING_TOP = 100;
	private static final int PADDING_BOTTOM = 80;
	
	private static final int Y_LINE = 18;
	private static final int TEXT_SIZE = 25;
	
	public TMView6(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setInfo(DisplayMetrics dm, TM  tTm)
	{
		this.tTm = tTm;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// 标题画笔
		Paint pf = new Paint();
		pf.setAntiAlias(true);
		pf.setColor(Color.BLACK);
		pf.setStrokeWidth(2);
		pf.setTextSize(TEXT_SIZE);
		pf.setStyle(Paint.Style.STROKE);
		

		// 刻度画笔
		Paint pHui = new Paint();
		pHui.setAntiAlias(true);
		pHui.setStyle(Paint.Style.STROKE);
		pHui.setColor(Color.GRAY);
		pHui.setStrokeWidth(1);
		
		// Rows are h/18 tall and columns w/4 wide; text x positions use the column centers w/8,
		// 3w/8, 5w/8 and 7w/8, each minus 15.
		int h = getHeight() - PADDING_BOTTOM - PADDING_TOP;
		int w = getWidth() - PADDING_LEFT - PADDING_RIGHT;
		
		// pf is in stroke style here, so only the border is drawn; it switches to fill before any
		// text.
		canvas.drawRect(PADDING_LEFT, PADDING_TOP, PADDING_LEFT+w, PADDING_TOP+h, pf); 
		
		pf.setStyle(Paint.Style.FILL);
		
		//画刻度
		canvas.drawLine(PADDING_LEFT, PADDING_TOP+(float)h/Y_LINE, PADDING_LEFT+w, PADDING_TOP+(float)h/Y_LINE, pHui);
		canvas.drawLine(PADDING_LEFT, PADDING_TOP+2*h/(float)Y_LINE, PADDING_LEFT+w, PADDING_TOP+2*h/(float)Y_LINE, pHui);
		
		// The middle vertical starts at the top edge while the outer two start at row 1. Row 0 is
		// thus split in half, and its right half holds the shifts heading above the Chroma and Hue
		// columns.
		canvas.drawLine(PADDING_LEFT+(float)w/4, PADDING_TOP+(float)h/Y_LINE, PADDING_LEFT+(float)w/4, PADDING_TOP+h, pHui);
		canvas.drawLine(PADDING_LEFT+(float)w/4*2, PADDING_TOP, PADDING_LEFT+(float)w/4*2, PADDING_TOP+h, pHui);
		canvas.drawLine(PADDING_LEFT+(float)w/4*3, PADDING_TOP+(float)h/Y_LINE, PADDING_LEFT+(float)w/4*3, PADDING_TOP+h, pHui);
		
		canvas.drawText("Graphic shifts(%)", PADDING_LEFT+(float)w/4*2+40, PADDING_TOP+18, pf);
		canvas.drawText("Hue Bin", PADDING_LEFT+20, PADDING_TOP+(float)h/Y_LINE+18, pf);
		canvas.drawText("Rf", PADDING_LEFT+(float)w/4+40, PADDING_TOP+(float)h/Y_LINE+18, pf);
		canvas.drawText("Chroma", PADDING_LEFT+(float)w/4*2+20, PADDING_TOP+(float)h/Y_LINE+18, pf);
		canvas.drawText("Hue", PADDING_LEFT+(float)w/4*3+40, PADDING_TOP+(float)h/Y_LINE+18, pf);
		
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
			
			// Bin i goes in row i+2, below the two header rows; +18 places the baseline inside the
			// row. E.g. h = 720 puts bin 1 at y = 100 + 80 + 18 = 198.
			canvas.drawText(i+1+"", PADDING_LEFT+(float)w/8-15, PADDING_TOP+(i+2)*h/(float)Y_LINE+18, pf);
		}

		if(null != tTm)
		{
			pf.setColor(Color.BLACK);
			for(int i=0; i<16; i++)
			{
				// The chroma and hue shifts are multiplied by 100 so they read as percent under
				// the "Graphic shifts(%)" heading.
				canvas.drawText(Tool.df0.format(tTm.Rfh[i]), PADDING_LEFT+3*w/8.0f-15, PADDING_TOP+(i+2)*h/(float)Y_LINE+18, pf);
				canvas.drawText(Tool.df0.format(tTm.d_chroma[i]*100), PADDING_LEFT+5*w/8.0f-15, PADDING_TOP+(i+2)*h/(float)Y_LINE+18, pf);
				canvas.drawText(Tool.df0.format(tTm.d_hue[i]*100), PADDING_LEFT+7*w/8.0f-15, PADDING_TOP+(i+2)*h/(float)Y_LINE+18, pf);
			}
		}
		
	}
}
