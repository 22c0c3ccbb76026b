/*
 * Custom view that draws a bar chart of the Rf-by-Ces values held in a TM result. The chart has
 * axes, a 0 to 100 vertical scale with grid lines, rotated CES labels on every third of 100
 * horizontal slots, and one coloured bar per third slot. setInfo stores the result and onDraw
 * reads it on the next draw, and while no result is set only the axes, labels and grid appear.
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

import com.lanbera.sis_20.tool.LibCalcColor_Android;

@SuppressLint("ResourceAsColor")
public class TMView8 extends View {
	private static final int PADDING_LEFT=100;
	private static final int PADDING_RIGHT=50;
	private static final int PADDING_TOP=100;
	private static final int PADDING_BOTTOM=80;
	private static final int Y_LINE=11;
	private static final int X_LINE=100;
	private static final int INTERVAL=10;
	private static final int TEXT_SIZE=25;
	TM tTm=null;
	
	public TMView8(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public void setInfo(DisplayMetrics dm,TM tm)
	{
		tTm=tm;
	}
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Paint p = new Paint();  
	    p.setAntiAlias(true);//消除锯齿  
	    p.setColor(Color.BLACK);
	    p.setStrokeWidth(2);
	    p.setTextSize(TEXT_SIZE);
	    
	    Paint gridPaint = new Paint();
	    gridPaint.setAntiAlias(true);//消除锯齿  
	    gridPaint.setStyle(Paint.Style.STROKE);
	    gridPaint.setColor(Color.GRAY);
	    gridPaint.setStrokeWidth(1);
	    
	    // Plot area in pixels after the fixed padding is removed; every position below is an
	    // offset from PADDING_LEFT and PADDING_TOP.
	    int height=this.getHeight()-PADDING_BOTTOM-PADDING_TOP;
	    int width=this.getWidth()-PADDING_LEFT-PADDING_RIGHT;
	    canvas.drawLine(PADDING_LEFT, PADDING_TOP, PADDING_LEFT, height+PADDING_TOP, p);	    
	    canvas.drawLine(PADDING_LEFT, height+PADDING_TOP, width+PADDING_LEFT, height+PADDING_TOP, p);
	    
	    String text="Rf by Ces";	    
	    canvas.drawText(text, PADDING_LEFT, PADDING_TOP-20, p);
	    
	    text="Ces";
	    int textlen=20;
	    int textheight=75;
	    canvas.drawText(text, width/2+PADDING_LEFT-textlen,height+PADDING_TOP+textheight, p);
	    
	    float x0;
	    float y0;
	    int line_len=10;
	    
	    p.setTextSize(14);
	    int i=0;
	    y0=height+PADDING_TOP;
	    // The 100 slots are width/99 apart, so a width of 990 gives 10 px per slot. Ticks fall at
	    // i = 0, 3, ..., 99 with labels CES1, CES4, ..., CES97, and the break leaves the tick at i
	    // = 99 without a label.
	    for(i=0;i<X_LINE;i+=3)
	    {
	    	x0=PADDING_LEFT+width/(X_LINE-1.0f)*i;
	    	canvas.drawLine(x0, height+PADDING_TOP, x0, height+PADDING_TOP+line_len, p);
	    	if (i == X_LINE-1) break;
	    	text="CES"+(i+1);
	    	drawText(canvas,text,x0+15,y0+50, p,-90);
	    	    	
	    }
	    p.setTextSize(TEXT_SIZE);
	    for(i=0;i<Y_LINE;i++)
	    {
	    	// Eleven ticks split the height into ten bands labelled 100 down to 0 in steps of 10.
	    	// The break skips the grid line at the bottom tick, where the x axis is already drawn.
	    	y0=PADDING_TOP+height/(Y_LINE-1.0f)*i;
    		canvas.drawLine(PADDING_LEFT-line_len, y0, PADDING_LEFT, y0, p);
    		
    		text=""+(100-i*INTERVAL);    		
    		canvas.drawText(text, 45, y0+15, p);
    		if (i == Y_LINE-1) break;
    		canvas.drawLine(PADDING_LEFT, y0, PADDING_LEFT+width, y0, gridPaint);
    	}    
	    int[] colors=LibCalcColor_Android.GetInstance().get99Color();
	    if (tTm != null)
	    {
		    for(i=0;i<colors.length;i+=3)
		    {
		    	p.setColor(colors[i]);
		    	// Bar edges use integer division: with width 990, i = 3 gives start 130 and end
		    	// 160, and both move right by half a slot (5 px) when drawn.
		    	float start_x=PADDING_LEFT+width*i/ (X_LINE-1);
		    	float end_x=PADDING_LEFT+width*(i+3)/ (X_LINE-1);
		    	// RF_ces values map linearly onto the 0 to 100 scale, so a value of 50 puts the
		    	// bar top half the plot height above the x axis.
		    	float start_y=height+PADDING_TOP-tTm.RF_ces[i]/10.0f*height/(Y_LINE-1);
		    	
		    	canvas.drawRect(start_x+1*width/(X_LINE-1)/2.0f, start_y, end_x+1*width/(X_LINE-1)/2.0f, height+PADDING_TOP, p);
		    }
	    }
	    
	}
	
	/**
	 * Rotates the canvas about the text origin, draws, then rotates back so later drawing is
	 * unaffected; onDraw passes -90 for vertical labels.
	 */
	void drawText(Canvas p,String str,float x,float y,Paint paint,float angle)
	{
		if(angle != 0)
		{
			p.rotate(angle, x, y);
		}
		p.drawText(str, x, y, paint);
		if(angle != 0)
		{
			p.rotate(-angle, x, y);
		}
	}
	
	
	
}
