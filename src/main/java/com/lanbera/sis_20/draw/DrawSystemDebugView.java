/*
 * Draws a debug graph of readings against pixel index, titled "Pix Count", with fixed ticks at 64,
 * 128 and 192. SetInfo stores the plot bounds, the x span, the readings and their peak, and turns
 * them into scales and sizes. onDraw then draws the curve, axes and labels from those fields, so
 * SetInfo must come first. The y axis runs from 0 to the peak rounded up to a thousand.
 */
package com.lanbera.sis_20.draw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class DrawSystemDebugView extends View{
	private float Max;
	
	private float y_a;
	private float y_b;
	private float y_c;
	private float y_d;
	private float y_e;
	private float y_f;
	
	private Context context;
	
	private int x_x1;
	private int y_y1;
	
	/**窗口尺寸*/
	private int  XArea;    
	private int  YArea;
	
	private float textSize=32;//字体大小
	private float line_wide;//线宽
	
	
	
	/**
	 * Readings taken as evenly spaced over s_wave..m_wave; onDraw skips the curve when this is
	 * null.
	 */
	private float[] spectrum_num;

	private float s_wave;
	private float m_wave;
	private int s_x;
	private int s_y;
	private int m_x;
	private int m_y;
	private int add_x;
	private int add_y;
	private float average_wave_x;
	private float average_wave_y;
	
	private float space_between;
	
	private float x_a;
	private float x_b;
	private float x_c;
	
	
	
	public DrawSystemDebugView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void SetInfo(DisplayMetrics dm,Context context,float s_wave,float m_wave,int s_x,int s_y,int m_x,int m_y,int add_x,int add_y,float[] spectrum_num,float max){
		XArea = dm.widthPixels / 2;
        YArea = dm.heightPixels / 3;	
        
        System.out.println("XArea:"+XArea+"<<>>YArea:"+YArea);
        
        this.context=context;
        
        this.spectrum_num=spectrum_num;
        
        
        // At 1080 px and wider the stroke grows with width in integer math: 1080 gives 2160/480 =
        // 4, not 4.5.
        if(dm.widthPixels>=1080){
			textSize=(float) (32);
			line_wide=(float) (2*dm.widthPixels/480);
		}else if(dm.widthPixels>=480){          
			textSize=(float) (14);
			line_wide=(float) (2);		
		}else{
			textSize=(float) (20);
			line_wide=(float) (0.3);		
		}
        
        this.s_wave=s_wave;
        this.m_wave=m_wave;
        this.s_x=s_x;
        this.s_y=s_y;
        this.m_x=m_x;
        this.m_y=m_y;
        this.add_x=add_x;
        this.add_y=add_y;
        // The parameters m_x and m_wave are reused as spans after the fields took the originals,
        // so the fields keep the end positions. Moving these lines above the field assignments
        // would store the spans instead.
        m_x=m_x-s_x;
        m_wave=m_wave-s_wave;
        
        // Pixels per x unit: s_x 100, m_x 900, s_wave 0 and m_wave 2048 give 800/2048 = 0.390625.
        this.average_wave_x=m_x/m_wave;
        
        // Ticks at pixel indices 64, 128 and 192 are drawn with numbers whatever the span; with an
        // end value below 192, that tick falls right of m_x.
        this.x_a=64;
		this.x_b=128;
		this.x_c=192;

        
        
        Max=0;

        // Rounds max up to a multiple of 1000. A max of 0 or less gives a Max of 1000.
        do{
        	Max+=1000;
        }while(Max<max);
        
        y_f=Max;
		y_e=Max*0.8f;
		y_d=Max*0.6f;
		y_c=Max*0.4f;
		y_b=Max*0.2f;
		y_a=Max*0.0f;
		
		y_y1=10;
		x_x1=10;
        
        // Pixels per reading unit are the plot height between the margins divided by Max; 400 px
        // over Max 4000 gives 0.1.
        this.average_wave_y=(m_y-add_y-(s_y+add_y))/(y_f-y_a);
        
        // X units per sample; 2048 readings spanning 2047 give 1, so reading i sits at s_wave+i.
        this.space_between=m_wave/(spectrum_num.length-1);
	}
		
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		System.out.println("DrawSystemDebugView画光谱");
		
		//建立画笔
        Paint paint=new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);
        
        Paint paint1=new Paint();
        paint1.setAntiAlias(true);
        paint1.setColor(Color.BLACK);
        paint1.setStrokeWidth(line_wide);
        
        Paint paint2=new Paint();
        paint2.setAntiAlias(true);
        paint2.setColor(Color.BLACK);
        paint2.setTextSize(textSize);
        paint2.setStyle(Paint.Style.FILL);
        
        //画横坐标标题
        int x_nm=m_x/2;
        int y_nm=m_y;
    
    	String Pixel_Count="Pix Count";
      	
        canvas.drawText(Pixel_Count, x_nm, y_nm, paint2);
        
        if(spectrum_num!=null){
            // Each segment joins reading i to reading i+1. y is the baseline m_y-add_y minus the
            // reading times pixels per unit, so larger readings go up.
            for(int count=0;count<spectrum_num.length-1;count++){
            	canvas.drawLine(s_x+average_wave_x*count*space_between,m_y-add_y-(spectrum_num[count]-y_a)*average_wave_y, s_x+average_wave_x*(count+1)*space_between, m_y-add_y-(spectrum_num[count+1]-y_a)*average_wave_y, paint1);
            }
        }        
        // Axes and ticks use a fixed 2 px stroke, set after the curve so the curve keeps
        // line_wide.
        paint1.setColor(Color.BLACK);
        paint1.setStrokeWidth(2);     

        canvas.drawLine(s_x,m_y-add_y, m_x, m_y-add_y, paint1);
        
        //画横坐标
        canvas.drawText(s_wave+"", s_x-add_x, m_y-add_y/2, paint2);
        
        // Each tick's x is s_x plus its distance from s_wave times pixels per unit; its number
        // starts add_x to the left and sits halfway into the bottom margin.
        canvas.drawText(x_a+"", s_x-add_x+(x_a-s_wave)*average_wave_x, m_y-add_y/2, paint2);
        canvas.drawLine(s_x+(x_a-s_wave)*average_wave_x,m_y-add_y,s_x+(x_a-s_wave)*average_wave_x, m_y-add_y+y_y1, paint1);
        
        canvas.drawText(x_b+"", s_x-add_x+(x_b-s_wave)*average_wave_x, m_y-add_y/2, paint2);
        canvas.drawLine(s_x+(x_b-s_wave)*average_wave_x,m_y-add_y,s_x+(x_b-s_wave)*average_wave_x, m_y-add_y+y_y1, paint1);
        
        canvas.drawText(x_c+"", s_x-add_x+(x_c-s_wave)*average_wave_x, m_y-add_y/2, paint2);
        canvas.drawLine(s_x+(x_c-s_wave)*average_wave_x,m_y-add_y,s_x+(x_c-s_wave)*average_wave_x, m_y-add_y+y_y1, paint1);

        
        // This reads the field, so the label shows the end value, not the span computed in
        // SetInfo.
        canvas.drawText(m_wave+"", m_x-add_x, m_y-add_y/2,paint2);
              
        
        //画纵坐标
        canvas.drawLine(s_x,s_y+add_y,s_x, m_y-add_y, paint1);
        
        //画纵坐标刻度
        canvas.drawText((int)y_a+"",s_x-add_x*1,m_y-add_y,paint2);
        
        // Value labels sit add_x*3.5 left of the axis and y_y1 below their tick height; Max gets a
        // label but no tick line.
        canvas.drawText((int)y_b+"",s_x-(int)(add_x*3.5),m_y-add_y-(y_b-y_a)*average_wave_y+y_y1, paint2);
        canvas.drawLine(s_x,m_y-add_y-(y_b-y_a)*average_wave_y,s_x-x_x1, m_y-add_y-(y_b-y_a)*average_wave_y, paint1);
        
        canvas.drawText((int)y_c+"",s_x-(int)(add_x*3.5),m_y-add_y-(y_c-y_a)*average_wave_y+y_y1, paint2);
        canvas.drawLine(s_x,m_y-add_y-(y_c-y_a)*average_wave_y,s_x-x_x1, m_y-add_y-(y_c-y_a)*average_wave_y, paint1);

        canvas.drawText((int)y_d+"",s_x-(int)(add_x*3.5),m_y-add_y-(y_d-y_a)*average_wave_y+y_y1, paint2);
        canvas.drawLine(s_x,m_y-add_y-(y_d-y_a)*average_wave_y,s_x-x_x1, m_y-add_y-(y_d-y_a)*average_wave_y, paint1);
        
        canvas.drawText((int)y_e+"",s_x-(int)(add_x*3.5),m_y-add_y-(y_e-y_a)*average_wave_y+y_y1, paint2);
        canvas.drawLine(s_x,m_y-add_y-(y_e-y_a)*average_wave_y,s_x-x_x1, m_y-add_y-(y_e-y_a)*average_wave_y, paint1);
        
        canvas.drawText((int)y_f+"",s_x-(int)(add_x*3.5),m_y-add_y-(y_f-y_a)*average_wave_y+y_y1, paint2);
        
	}
	
}
