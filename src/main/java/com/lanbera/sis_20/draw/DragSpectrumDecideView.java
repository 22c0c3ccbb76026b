/*
 * Draws a spectrum line graph on a view. SetInfo takes the plot bounds in pixels, the wavelength
 * span, the sample values, a peak value and an integration time. It turns them into pixel-per-unit
 * scales, tick choices and text and stroke sizes, and onDraw then reads only those fields. SetInfo
 * must run before the first draw, because onDraw reads the context and sample array it stores. The
 * curve spans s_x to m_x across, and rises from m_y-add_y toward s_y+add_y on a 0..Max scale,
 * where Max is the peak rounded up to a thousand.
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

import com.lanbera.sis_20.R;

public class DragSpectrumDecideView extends View{
	private float Max;
	
	/**
	 * Value ticks at 0, 20, 40, 60, 80 and 100 percent of Max; with Max 3000 these are 0, 600,
	 * 1200, 1800, 2400 and 3000.
	 */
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
	
	private float intTime;
	
	/**
	 * Sample values, taken as evenly spaced from s_wave to m_wave; index i sits at wavelength
	 * s_wave + i*space_between.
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
	/**
	 * Pixels per nanometre on x and pixels per value unit on y, both set by SetInfo.
	 */
	private float average_wave_x;
	private float average_wave_y;
	
	private float space_between;
	
	private float x_400;
	private float x_a;
	private float x_b;
	private float x_c;
	
	//刻度状态：0不画，1只画刻度线，2画刻度线和数值
	private int[] state={0,0,0,0};
	
	/**
	 * Margin in nanometres that the 500, 600 or 700 mark needs inside the span on both sides
	 * before its number is printed; closer to an edge only its tick line is drawn.
	 */
	private float stu=30;
	
	public DragSpectrumDecideView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void SetInfo(DisplayMetrics dm,Context context,float s_wave,float m_wave,int s_x,int s_y,int m_x,int m_y,int add_x,int add_y,float[] spectrum_num,float max,float intTime){
		XArea = dm.widthPixels / 2;
        YArea = dm.heightPixels / 3;	
        
        System.out.println("XArea:"+XArea+"<<>>YArea:"+YArea);
        
        this.context=context;
        
        this.spectrum_num=spectrum_num;
        
        
        // Text size and curve stroke come from screen width: 1080 px and wider gives 32 and 2, 480
        // to 1079 gives 14 and 2, narrower gives 20 and 0.3.
        if(dm.widthPixels>=1080){
			textSize=(float) (32);
			line_wide=(float) (2);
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
        float x_range=m_x-s_x;
        float wave_range=m_wave-s_wave;
        
        // Pixels per nanometre: s_x 100, m_x 900, s_wave 300 and m_wave 1100 give 800/800 = 1.
        this.average_wave_x=x_range/wave_range;
        
        this.x_400=400;
        this.x_a=500;
		this.x_b=600;
		this.x_c=700;
        
		// A state entry is 0 when the mark lies outside the open span, 1 for a tick line only and
		// 2 for line plus number; the 400 mark never gets a number. For example, span 480..900
		// gives 500 state 1, since 480 is not below 470, and gives 600 and 700 state 2.
		if(s_wave<x_400&&m_wave>x_400){
			state[0]=1;
		}else{
			state[0]=0;
		}
		if(s_wave<x_a&&m_wave>x_a){
			if(s_wave<x_a-stu&&m_wave>x_a+stu){
				state[1]=2;
			}else{
				state[1]=1;
			}
		}else{
			state[1]=0;
		}
		if(s_wave<x_b&&m_wave>x_b){
			if(s_wave<x_b-stu&&m_wave>x_b+stu){
				state[2]=2;
			}else{
				state[2]=1;
			}
		}else{
			state[2]=0;
		}
		if(s_wave<x_c&&m_wave>x_c){
			if(s_wave<x_c-stu&&m_wave>x_c+stu){
				state[3]=2;
			}else{
				state[3]=1;
			}
		}else{
			state[3]=0;
		}
        
        
        // Rounds max up to the next multiple of 1000, so 2345 gives 3000 and 3000 stays 3000. If
        // max is 0 or less, Max is 1000.
        Max=0;

        do{
        	Max+=1000;
        }while(Max<max);
        
        this.intTime=intTime;
        
        y_f=Max;
		y_e=Max*0.8f;
		y_d=Max*0.6f;
		y_c=Max*0.4f;
		y_b=Max*0.2f;
		y_a=Max*0.0f;
		
		y_y1=10;
		x_x1=10;
        
        // Pixels per value unit are the plot height between the margins divided by Max; s_y 0, m_y
        // 500, add_y 50 and Max 1000 give 400/1000 = 0.4.
        this.average_wave_y=(m_y-add_y-(s_y+add_y))/(y_f-y_a);
        
        // Nanometres between neighbouring samples; 401 samples over 800 nm give 2 nm each.
        this.space_between=wave_range/(spectrum_num.length-1);
	}
		
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		System.out.println("DragSpectrumDecideView画光谱");
		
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
    
    	String Pixel_Count=context.getResources().getString(R.string.wavelengh_nm);
      	
        canvas.drawText(Pixel_Count, x_nm, y_nm, paint2);
                
        
        // Joins each sample to the next. x is s_x plus index times nm step times pixels per nm,
        // and y is the baseline minus value times pixels per unit, so larger values go up. Values
        // above Max land above the plot top.
        for(int count=0;count<spectrum_num.length-1;count++){
        	canvas.drawLine(s_x+average_wave_x*count*space_between,m_y-add_y-(spectrum_num[count]-y_a)*average_wave_y, s_x+average_wave_x*(count+1)*space_between, m_y-add_y-(spectrum_num[count+1]-y_a)*average_wave_y, paint1);
        }
        
        // Axes and ticks use a fixed 2 px stroke, set after the curve so the curve keeps
        // line_wide.
        paint1.setColor(Color.BLACK);
        paint1.setStrokeWidth(2);     

        canvas.drawLine(s_x,m_y-add_y, m_x, m_y-add_y, paint1);
        
        //画横坐标
        canvas.drawText(s_wave+"", s_x-add_x, m_y-add_y/2, paint2);
        
        // A tick's x is s_x plus the mark's distance from s_wave in nanometres times pixels per
        // nm; each tick runs y_y1 pixels below the axis.
        for(int count=0;count<state.length;count++){
        	if(count==0){
               if(state[count]==1){        	   
            	   canvas.drawLine(s_x+(x_400-s_wave)*average_wave_x,m_y-add_y,s_x+(x_400-s_wave)*average_wave_x, m_y-add_y+y_y1, paint1);
               }
        	}else if(count==1){
        		 if(state[count]==1){  
        			 canvas.drawLine(s_x+(x_a-s_wave)*average_wave_x,m_y-add_y,s_x+(x_a-s_wave)*average_wave_x, m_y-add_y+y_y1, paint1);
        		 }else if(state[count]==2){
        			 canvas.drawText(x_a+"", s_x-add_x+(x_a-s_wave)*average_wave_x, m_y-add_y/2, paint2);
        			 canvas.drawLine(s_x+(x_a-s_wave)*average_wave_x,m_y-add_y,s_x+(x_a-s_wave)*average_wave_x, m_y-add_y+y_y1, paint1);
        		 }
        	}else if(count==2){
        		 if(state[count]==1){  
        			 canvas.drawLine(s_x+(x_b-s_wave)*average_wave_x,m_y-add_y,s_x+(x_b-s_wave)*average_wave_x, m_y-add_y+y_y1, paint1);
        		 }else if(state[count]==2){  
        			 canvas.drawText(x_b+"", s_x-add_x+(x_b-s_wave)*average_wave_x, m_y-add_y/2, paint2);
        			 canvas.drawLine(s_x+(x_b-s_wave)*average_wave_x,m_y-add_y,s_x+(x_b-s_wave)*average_wave_x, m_y-add_y+y_y1, paint1);
        		 }
        	}else if(count==3){
        		 if(state[count]==1){  
        			 canvas.drawLine(s_x+(x_c-s_wave)*average_wave_x,m_y-add_y,s_x+(x_c-s_wave)*average_wave_x, m_y-add_y+y_y1, paint1);
        		 }else if(state[count]==2){  
        			 canvas.drawText(x_c+"", s_x-add_x+(x_c-s_wave)*average_wave_x, m_y-add_y/2, paint2);
        			 canvas.drawLine(s_x+(x_c-s_wave)*average_wave_x,m_y-add_y,s_x+(x_c-s_wave)*average_wave_x, m_y-add_y+y_y1, paint1);
        		 }
        	}
        }
        canvas.drawText(m_wave+"", m_x-add_x, m_y-add_y/2,paint2);
              
        
        //画纵坐标
        canvas.drawLine(s_x,s_y+add_y,s_x, m_y-add_y, paint1);
        
        // The integration time is shown at the top right, truncated to whole milliseconds, and
        // only when positive.
        if(intTime>0){
        	canvas.drawText((int)intTime+"ms", m_x-10, s_y+add_y, paint2);
        }
        
        //画纵坐标刻度
        canvas.drawText((int)y_a+"",s_x-add_x*1,m_y-add_y,paint2);
        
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
