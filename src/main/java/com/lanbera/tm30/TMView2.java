/*
 * Draws a Rf-versus-Rg chart: a black X axis for Rf from 50 to 100 and a Y axis for Rg from 60 to
 * 140, a grey grid, and two black lines that narrow toward the right edge. onDraw rebuilds the
 * whole chart on every pass from the view's current size. It marks a red dot and prints the
 * rounded Rf and Rg values only after setInfo has stored a non-null TM.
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

import com.lanbera.util.Tool;

@SuppressLint("ResourceAsColor") public class TMView2 extends View {

	private static final int PADDING_LEFT 		= 100; 					// 1st Y-AXIS PADDING FROM LEFT
	private static final int PADDING_TOP 		= 100;		 			// X-AXIS PADDING FROM TOP
	private static final int PADDING_RIGHT 		= 50;	 				// 2nd Y-AXIS PADDING FROM RIGHT
	private static final int PADDING_BOTTOM 	= 80;					// X-AXIS PADDING FROM BOTTOM
	private static final int Y_LINE 			= 9;					// NUMBER OF Y-AXIS DIVISION
	private static final int X_LINE 			= 6;					// NUMBER OF X-AXIS DIVISION

	private static final int TEXT_SIZE 			= 25;					// TEXT SIZE
	private static final int INTERVAL			= 10;	   	       	    // pixel interval
	TM tTm  = null;

	public TMView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInfo(DisplayMetrics dm, TM tTm){

		this.tTm = tTm;
		
	}

	@SuppressLint("DrawAllocation") @Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		Paint p=new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.BLACK);
		p.setStrokeWidth(2F);
		
		Paint p1=null;
		p1=new Paint();
		p1.setAntiAlias(true);
		
		p1.setStyle(Paint.Style.STROKE);
		p1.setColor(Color.GRAY);
		p1.setStrokeWidth(1F);

		p.setTextSize(TEXT_SIZE);

		// Plot area inside the padding. For example, a 600-pixel-tall view gives 600 - 80 - 100 =
		// 420.
		int s_height = getHeight() - PADDING_BOTTOM -  PADDING_TOP;
		int s_width  = getWidth() - PADDING_LEFT - PADDING_RIGHT;


		
		
		canvas.drawLine(PADDING_LEFT, PADDING_TOP, PADDING_LEFT, PADDING_TOP + s_height, p);
		canvas.drawLine(PADDING_LEFT, PADDING_TOP + s_height, PADDING_LEFT + s_width, PADDING_TOP + s_height, p);
		
		String text = "";
		
		text  = "Rg";
		canvas.drawText(text+"     ", PADDING_LEFT,        -20, p);
		text  = "Rf";
		canvas.drawText(text+"     ", PADDING_LEFT,      -70, p);
		
		
		canvas.drawText("Rg", 15,           PADDING_TOP + s_height / 2, p); // LEFT Y-AXIS
		canvas.drawText("Rf", PADDING_LEFT + s_width / 2, PADDING_TOP + s_height + PADDING_BOTTOM / 2 + 20, p); // X-AXIS



		//X
		for(int i=0; i < X_LINE; i++){
			
			// Five equal intervals span the width. With s_width 500, the ticks fall at 100, 200, …
			// 600.
			float xpos = PADDING_LEFT + (s_width / (float)(X_LINE-1)) * i;
			canvas.drawLine(xpos, PADDING_TOP + s_height , xpos, PADDING_TOP + s_height + 10, p);
			float text_gap = 1.0f*10.0f;
			canvas.drawText("" + (50+i*10), xpos - text_gap, PADDING_TOP + s_height + PADDING_BOTTOM / 2, p);
			// The first vertical grid line is skipped because the Y axis already sits there.
			if(i==0) continue;
			canvas.drawLine(xpos, PADDING_TOP, xpos, PADDING_TOP + s_height, p1);
		}



		// boundary lines from the first vertical grid line to the middle of the right edge
		float xpos = PADDING_LEFT + (s_width / (float)(X_LINE-1)) * 1;
		canvas.drawLine(xpos, PADDING_TOP, PADDING_LEFT + s_width, PADDING_TOP + s_height/2, p);
		canvas.drawLine(xpos, PADDING_TOP + s_height, PADDING_LEFT + s_width, PADDING_TOP + s_height/2, p);



		//Y
		for(int i=0; i < Y_LINE ; i++){
			
			// Eight intervals run from 140 at the top down to 60 at the bottom, labelled in steps
			// of 10.
			float ypos = PADDING_TOP + (s_height / (float)(Y_LINE-1)) * i;
			canvas.drawLine(PADDING_LEFT - 10, ypos, PADDING_LEFT, ypos, p);
			float text_gap = 5.5f*10.0f;
			canvas.drawText("" + (140-i*10), PADDING_LEFT - text_gap, ypos + 15, p);
			// The bottom grid line is skipped because the X axis is drawn there.
			if(i==Y_LINE-1) continue;
			canvas.drawLine(PADDING_LEFT, ypos, PADDING_LEFT + s_width, ypos, p1);
		}



		if(tTm != null){
			text = "Rf";
			// The value labels sit at fixed pixel positions, whatever the view's size.
			canvas.drawText(text+"  "+ Tool.df0.format(tTm.RF_all), 250, 80, p);
			text = "Rg";
			canvas.drawText(text+"  "+ Tool.df0.format(tTm.Rg), 350, 80, p);
			

			p.setStyle(Paint.Style.FILL);		
		
			// Each 10 Rf units covers one fifth of the width. For example, RF_all 85 with s_width
			// 500 gives 3.5 × 100 = 350, so x is 450. Values outside 50–100 are not clamped and
			// land outside the grid.
			float x = PADDING_LEFT  + (tTm.RF_all - 50F) / 10.0f * s_width / 5.0f;
			// Each 10 Rg units covers one eighth of the height, measured upward. For example, Rg
			// 110 with s_height 400 gives 5 × 50 = 250, so y is 100 + 400 - 250 = 250.
			float y =  PADDING_TOP + s_height - (tTm.Rg - 60F) / 10.0f * s_height / 8.0f;
			
			
			p.setColor(Color.RED);
			// INTERVAL/2 uses integer division, so the radius is 5 pixels.
			canvas.drawCircle(x, y, INTERVAL/2, p);
			
			
	    }
		

	}
	
	

}
