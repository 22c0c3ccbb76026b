/*
 * Draws a bar chart of Rf by hue: 16 columns labelled 1 to 16 along the X axis and a Y axis from
 * 50 to 100 in steps of 5. onDraw redraws the axes and grid from the current view size on every
 * pass. When setInfo has stored a non-null TM, each of the 16 entries of its Rfh array becomes one
 * bar in that bin's colour.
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

@SuppressLint("ResourceAsColor") public class TMView3 extends View {

	private static final int PADDING_LEFT 		= 100; 					// 1st Y-AXIS PADDING FROM LEFT
	private static final int PADDING_TOP 		= 100;		 			// X-AXIS PADDING FROM TOP
	private static final int PADDING_RIGHT 		= 50;	 				// 2nd Y-AXIS PADDING FROM RIGHT
	private static final int PADDING_BOTTOM 	= 80;					// X-AXIS PADDING FROM BOTTOM
	private static final int Y_LINE 			= 11;					// NUMBER OF Y-AXIS DIVISION
	private static final int X_LINE 			= 17;					// NUMBER OF X-AXIS DIVISION

	private static final int TEXT_SIZE 			= 25;					// TEXT SIZE
	private static final int INTERVAL			= 5;	   	       	    // pixel interval
	TM tTm  = null;

	public TMView3(Context context, AttributeSet attrs) {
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

		p.setTextSize(TEXT_SIZE);
		
		Paint p1=null;
		p1=new Paint();
		p1.setAntiAlias(true);
		
		p1.setStyle(Paint.Style.STROKE);
		p1.setColor(Color.GRAY);
		p1.setStrokeWidth(1F);

		int s_height = getHeight() - PADDING_BOTTOM -  PADDING_TOP;
		int s_width  = getWidth() - PADDING_LEFT - PADDING_RIGHT;



		

		canvas.drawLine(PADDING_LEFT, PADDING_TOP, PADDING_LEFT, PADDING_TOP + s_height, p);
		canvas.drawLine(PADDING_LEFT, PADDING_TOP + s_height, PADDING_LEFT + s_width, PADDING_TOP + s_height, p);
		
		String text = "Rf by Hue";

		canvas.drawText(text, PADDING_LEFT, PADDING_TOP - 20, p);
		canvas.drawText("Hue Bin", PADDING_LEFT + s_width / 2 - 20, PADDING_TOP + s_height + PADDING_BOTTOM / 2 + 20, p); // X-AXIS

		// Seventeen ticks bound 16 columns. Each label is placed 10 pixels right of its column's
		// left tick, and the last tick gets no label.
		for(int i=0; i < X_LINE; i++){
			
			float xpos = PADDING_LEFT + (s_width / (float)(X_LINE-1)) * i;
			canvas.drawLine(xpos, PADDING_TOP + s_height , xpos, PADDING_TOP + s_height + 10, p);
			if(i==X_LINE-1) continue;
			canvas.drawText("" + (i+1), xpos+10, PADDING_TOP + s_height + PADDING_BOTTOM / 2, p);
		}

	
		for(int i=0; i < Y_LINE ; i++){
			
			// Ten intervals run from 100 at the top down to 50 at the bottom. Each tick starts 10
			// pixels left of the axis.
			float ypos = PADDING_TOP + (s_height / (float)(Y_LINE-1)) * i;
			canvas.drawLine(90, ypos, PADDING_LEFT, ypos, p);
			float text_gap = 5.5f*10.0f;
			canvas.drawText("" + (100-i*5), PADDING_LEFT - text_gap, ypos + 15, p);
			// The bottom grid line is skipped because the X axis is drawn there.
			if(i==Y_LINE-1) continue;
			canvas.drawLine(PADDING_LEFT, ypos, PADDING_LEFT + s_width, ypos, p1);
		}
		
		// There is one colour per hue bin, and the loop below runs over this array's length. Rfh
		// therefore needs at least 16 entries, and it has exactly 16.
		int[] colors= {getResources().getColor(R.color.tm_ra), getResources().getColor(R.color.tm_r1), 
				getResources().getColor(R.color.tm_r2),  getResources().getColor(R.color.tm_r3), 
				getResources().getColor(R.color.tm_r4), getResources().getColor(R.color.tm_r5),
				getResources().getColor(R.color.tm_r6), getResources().getColor(R.color.tm_r7),
				getResources().getColor(R.color.tm_r8), getResources().getColor(R.color.tm_r9),
				getResources().getColor(R.color.tm_r10), getResources().getColor(R.color.tm_r11),
				getResources().getColor(R.color.tm_r12), getResources().getColor(R.color.tm_r13), 
				getResources().getColor(R.color.tm_r14), getResources().getColor(R.color.tm_r15)
				};
		
		if(tTm != null){			
			for(int i=0; i < colors.length; i++){
				p.setColor(colors[i]);
				// Values below 50 would fall under the X axis, so no bar is drawn for them.
				if(tTm.Rfh[i] >= 50){
					// i * s_width / 16 is computed in integers before it is added. For example, i
					// = 3 with s_width 500 gives 1500 / 16 = 93.
					float x = PADDING_LEFT + i * s_width / 16;
					// Each 5 units covers one tenth of the height above 50. For example, Rfh 80
					// with s_height 400 gives 6 × 40 = 240, so y is 260. Values above 100 are not
					// clamped and rise past the top grid line.
					float y = PADDING_TOP  + s_height - (tTm.Rfh[i] - 50F) / 5.0f * s_height / 10.0f;
					// w is the integer column width. With s_width 500 it is 31, so the bar spans
					// the middle half of the column, from x + 7.75 to x + 23.25.
					int w=s_width / 16;
					float left  = x + w/4.0f;
					float right = x + w*3/4.0f;
					canvas.drawRect(left, y, right , PADDING_TOP  + s_height, p);					
				}
			}			
	    }		
	}
}
