/*
 * Draws a spectrum chart. SetInfo copies a sample array and scales it to 0..1 by its peak. It also
 * picks text size and line width from the screen width, and decides which of the 400, 500, 600 and
 * 700 nm ticks fall inside the wavelength range. onDraw sets the right and bottom edges from the
 * view size, passes the x scale and end x to NewsFragment, and sends message 2999 to handlers
 * tagged "0". It then draws either two traces (contrast mode) or one colored bar per sample,
 * followed by the axes, ticks and labels. SetInfo must run before the first draw, because onDraw
 * reads the context, data and scales that SetInfo sets.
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
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HandlerList;
import com.lanbera.sis_20.tool.BaseTools;
import com.lanbera.sis_20.ui.NewsFragment;

import java.util.List;

public class ChartSpectrum extends View {
	private Context context;
	private float line_wide;
	private int XArea;
	private int YArea;
	private float textSize = 32;
	private float average_wave_x;
	private float average_wave_y;
	private float space_between;
	private float s_wave;
	private float m_wave;
	private int s_x;
	private int s_y;
	private int m_x;
	private int m_y = 0;
	private int add_x;
	private int add_y;
	private float x_a,x_b,x_c,x_400;
	private float y_a,y_b,y_c,y_d,y_e,y_f;
	private int x_x1,y_y1;
	
	/**
	 * Static, so it is shared by every instance; it holds the raw peak of the array most recently
	 * passed to SetInfo, before scaling.
	 */
	private static float fMax;
	private static float contrast_fMax;
	private float[] spectrum_num;
	
	private DisplayMetrics dm;
	private boolean newdata = true;
	
	/**
	 * One entry each for 400, 500, 600 and 700 nm: 0 means outside the range, 1 means a tick only,
	 * and 2 means a tick plus a text label. The 400 entry is only ever 0 or 1.
	 */
	private int[] state = new int[]{0,0,0,0};
	/**
	 * Margin in nm: a tick gets a text label only when it is more than this far from both ends of
	 * the range.
	 */
	private float stu = 30;

	/**
	 * Stays 0 until the first onDraw sets it to the bottom edge minus twice add_y.
	 */
	private int yaxisHeight = 0;
	
	List<HandlerList> hList = MyApplication.hList;
	
	public int getEndY()
	{
		return yaxisHeight;
	}
	public static float getSpecMax()
	{
		return fMax;
	}
	
	public static float getContrastSpecMax()
	{
		return contrast_fMax;
	}
	/**
	 * Scales the data to the peak: [2, 5, 10] gives fMax 10 and stores [0.2, 0.5, 1.0]. If no
	 * value is above 0, every stored value becomes 0.
	 */
	public void SetInfo(DisplayMetrics dm,Context context,float s_wave,float m_wave,int s_x,int s_y,int m_x,int m_y,int add_x,int add_y,float[] spectrum_num)
	{
		newdata = true;
		fMax = 0;
		this.context = context;
		this.spectrum_num = new float[spectrum_num.length];
		for(int i=0;i<spectrum_num.length;i++)
		{
			if(spectrum_num[i]>fMax)
			{
				fMax =spectrum_num[i];
			}
			this.spectrum_num[i] = spectrum_num[i];
		}
		if(fMax>0)
		{
			for(int i=0;i<spectrum_num.length;i++)
			{
				this.spectrum_num[i] = this.spectrum_num[i]/fMax;
			}
		}
		else
		{
			for(int i=0;i<spectrum_num.length;i++)
			{
				this.spectrum_num[i] = 0;
			}
		}
		
		this.dm = dm;
		// Width breakpoints: 1080 px and up use 32 px text, 540 px and up use 16 px, and anything
		// narrower uses 14 px with thin lines.
		if(dm.widthPixels>=(1080))
		{
			textSize = 32;
			line_wide = 1;
		}
		else if(dm.widthPixels>=(540))
		{
			textSize = 16;
			line_wide = 0.5f;
		}
		else if(dm.widthPixels>=(480))
		{
			textSize = 14;
			line_wide = 0.1f;
		}
		else
		{
			textSize = 14;
			line_wide = 0.1f;
		}
		this.s_wave = s_wave;
		this.m_wave = m_wave;
		this.s_x = s_x;			//频谱起始x坐标值
		this.s_y = s_y;			//频谱起始y坐标值
		this.m_x = m_x;			//频谱终止x坐标--右边界
		this.add_x = add_x;		//x轴坐标点自加
		this.add_y = add_y;		//y轴坐标点自加
		
		// Pixels per nm; for example, s_x 50, m_x 1050 and a range of 400..900 give 1000/500 = 2
		// px/nm. onDraw recomputes this value from the actual view width.
		average_wave_x = (m_x-s_x)/(m_wave-s_wave);//频谱图坐标系中单位波长的X坐标的值
		
		x_400 = 400;
		x_a = 500;
		x_b = 600;
		x_c = 700;
		
		//判断是否显示波长
		if((s_wave<x_400) && (m_wave>x_400))//400
		{
			state[0] = 1;
		}
		else
		{
			state[0] = 0;
		}
		// Example: for a range of 480..900, 500 lies inside the range, but 480 is not below 470,
		// so state[1] is 1 and the tick is drawn without its label.
		if(s_wave<x_a && m_wave>x_a)
		{
			if(s_wave<(x_a-stu) && m_wave>(x_a+stu))
			{
				state[1] = 2;
			}
			else
			{
				state[1] = 1;
			}
			
		}
		else
		{
			state[1] = 0;
		}
		if(s_wave<x_b && m_wave>x_b)
		{
			if(s_wave<(x_b-stu) && m_wave>(x_b+stu))
			{
				state[2] = 2;
			}
			else
			{
				state[2] = 1;
			}
		}
		else
		{
			state[2] = 0;
		}
		if(s_wave<x_c && m_wave>x_c)
		{
			if(s_wave<(x_c-stu) && m_wave>(x_c+stu))
			{
				state[3] = 2;
			}
			else
			{
				state[3] = 1;
			}
		}
		else
		{
			state[3] = 0;
		}
		
		y_a = 0.0f;		y_b = 0.2f;		y_c = 0.4f;		y_d = 0.6f;		y_e = 0.8f;		y_f = 1.0f;
		y_y1 = 10;
		x_x1 = 10;
		// onDraw replaces this value once the view height is known.
		average_wave_y = (this.m_y-add_y-(s_y+add_y))/(y_f-y_a);//频谱图坐标系中单位强度的Y坐标的值
		
		// Wavelength step between neighbouring samples; 501 samples over 400..900 give 1 nm.
		space_between = (m_wave-s_wave)/(spectrum_num.length - 1);//频谱图点间隔的坐标
	}
	
	
	public ChartSpectrum(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// The right margin mirrors the left one, so the plot spans from s_x to the width minus
		// s_x.
		m_x = this.getWidth()-s_x;
		//宽度适应屏幕
		NewsFragment.setEndX(m_x);
		
		// The bottom edge sits 20 px above the view bottom, and the x axis is drawn add_y above
		// that edge.
		m_y = this.getHeight()-20;
		yaxisHeight = m_y - 2*add_y;
		
		average_wave_x = (m_x-s_x)/(m_wave-s_wave);//频谱图坐标系中单位波长的X坐标的值
		NewsFragment.setAverageX(average_wave_x);
		average_wave_y = (m_y-add_y-(s_y+add_y))/(y_f-y_a);//频谱图坐标系中单位强度的Y坐标的值
		
		NewsFragment.isDataInited = true;
		
		// On every redraw, each handler tagged "0" receives message 2999.
		for(int i=0;i<hList.size();i++)
		{
			if((hList.get(i).getTag()).equals("0"))
			{			
				hList.get(i).getHandler().sendEmptyMessage(2999);
				System.out.println("ChartSpectrum画光谱  find handler=	" + i);
			}
		}
		
		System.out.println("ChartSpectrum画光谱 onDraw height=	" + m_y);
		Paint mPaint = new Paint();	
		mPaint.setAntiAlias(true);	
		mPaint.setColor(Color.BLUE);
		
		Paint lPaint = new Paint();
		lPaint.setAntiAlias(true);	
		lPaint.setColor(Color.BLACK);
		lPaint.setStrokeWidth(line_wide);
		
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);	
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(textSize);
		textPaint.setStyle(Paint.Style.FILL);
		
		// The axis title is centred at half the right edge, computed with integer division, on the
		// bottom-edge baseline.
		canvas.drawText(context.getResources().getString(R.string.wavelengh_nm), m_x/2, m_y, textPaint);

		
		// In contrast mode, the reference spectrum is drawn in black, scaled by its own peak, and
		// the current spectrum is drawn over it in blue.
		if(MyApplication.is_contrast_mode && MyApplication.contrast_spectrum_num != null)
		{
			//找到对比点的最大值，接着全部放到 0~1
			float c_fMax = 0;
			for(int i=0;i< MyApplication.contrast_spectrum_num.length;i++)
			{
				if(MyApplication.contrast_spectrum_num[i] > c_fMax)
				{
					c_fMax =MyApplication.contrast_spectrum_num[i];
				}
			}
			
			// A peak that is not above 0 becomes 1, which avoids dividing by zero and leaves the
			// values unscaled.
			if(c_fMax <= 0)
			{
				c_fMax = 1;
			}
			
			for(int j=0;j<MyApplication.contrast_spectrum_num.length-1;j++)
			{
				lPaint.setStrokeWidth(2);
				lPaint.setColor(context.getResources().getColor(R.color.black));
				// Sample j is placed at s_x + j*space_between*average_wave_x; with a 1 nm step and
				// 2 px/nm, j = 10 lands 20 px right of s_x.
				canvas.drawLine(s_x+average_wave_x*j*space_between, m_y-add_y-(MyApplication.contrast_spectrum_num[j]/c_fMax-y_a)*average_wave_y,
						s_x+average_wave_x*(j+1)*space_between, m_y-add_y-(MyApplication.contrast_spectrum_num[j+1]/c_fMax-y_a)*average_wave_y
						, lPaint);//画对比波线
			}
			
			for(int j=0;j<spectrum_num.length-1;j++)
			{
				lPaint.setStrokeWidth(2);
				lPaint.setColor(Color.BLUE);
				canvas.drawLine(s_x+average_wave_x*j*space_between, m_y-add_y-(spectrum_num[j]-y_a)*average_wave_y,
						s_x+average_wave_x*(j+1)*space_between, m_y-add_y-(spectrum_num[j+1]-y_a)*average_wave_y
						, lPaint);//画波线
			}

		}
		else
		{
			// Otherwise, each sample becomes a vertical bar running from its value down to the x
			// axis. The bar is colored by its wavelength, s_wave + j*space_between, through
			// BaseTools.GetRGB, which fills rgbHex.
			int[] rgbHex = new int[3];//从0-2排序：red, green, blue
			for(int j=0;j<spectrum_num.length;j++)
			{
				BaseTools.GetRGB(s_wave+space_between*j, rgbHex);
				lPaint.setARGB(255, rgbHex[0], rgbHex[1], rgbHex[2]);
				
				canvas.drawLine(s_x+average_wave_x*j*space_between, m_y-add_y-(spectrum_num[j]-y_a)*average_wave_y,
						s_x+average_wave_x*j*space_between, m_y-add_y
						, lPaint);//从波线到水平线画彩色竖线
			}
		}
		
		
	
		// Resets the paint after the per-sample colors and widths, so the axes are drawn in black
		// at 2 px.
		lPaint.setColor(Color.BLACK);
		lPaint.setStrokeWidth(2);
		canvas.drawLine(s_x, m_y-add_y, m_x, m_y-add_y, lPaint);//水平线
		
		
		// add_y/2 is integer division, which places the label baseline below the axis line.
		canvas.drawText(""+s_wave, s_x-add_x, m_y-add_y/2, textPaint);//x轴起始值文字
		
		// Tick marks hang y_y1 (10 px) below the axis. Labels are shifted left by add_x so their
		// text starts before the tick.
		for(int i=0;i<state.length;i++)//波长刻度垂直线
		{
			if(i==0)
			{
				if(state[i]==1)
				{
					canvas.drawLine(s_x+(x_400-s_wave)*average_wave_x, m_y-add_y, s_x+(x_400-s_wave)*average_wave_x, m_y-add_y + y_y1, lPaint);
				}
			}	
			else if(i==1)
			{
				if(state[i]==1)
				{
					canvas.drawLine(s_x+(x_a-s_wave)*average_wave_x, m_y-add_y, s_x+(x_a-s_wave)*average_wave_x, m_y-add_y + y_y1, lPaint);
				}
				else if(state[i]==2)
				{
					canvas.drawText(""+x_a, s_x-add_x+(x_a-s_wave)*average_wave_x, m_y-add_y/2, textPaint);//标注文字
					canvas.drawLine(s_x+(x_a-s_wave)*average_wave_x, m_y-add_y, s_x+(x_a-s_wave)*average_wave_x, m_y-add_y + y_y1, lPaint);
				}
			}
			else if(i==2)
			{
				if(state[i]==1)
				{
					canvas.drawLine(s_x+(x_b-s_wave)*average_wave_x, m_y-add_y, s_x+(x_b-s_wave)*average_wave_x, m_y-add_y + y_y1, lPaint);
				}
				else if(state[i]==2)
				{
					canvas.drawText(""+x_b, s_x-add_x+(x_b-s_wave)*average_wave_x, m_y-add_y/2, textPaint);//标注文字
					canvas.drawLine(s_x+(x_b-s_wave)*average_wave_x, m_y-add_y, s_x+(x_b-s_wave)*average_wave_x, m_y-add_y + y_y1, lPaint);
				}
			}
			else if(i==3)
			{
				if(state[i]==1)
				{
					canvas.drawLine(s_x+(x_c-s_wave)*average_wave_x, m_y-add_y, s_x+(x_c-s_wave)*average_wave_x, m_y-add_y + y_y1, lPaint);
				}
				else if(state[i]==2)
				{
					canvas.drawText(""+x_c, s_x-add_x+(x_c-s_wave)*average_wave_x, m_y-add_y/2, textPaint);//标注文字
					canvas.drawLine(s_x+(x_c-s_wave)*average_wave_x, m_y-add_y, s_x+(x_c-s_wave)*average_wave_x, m_y-add_y + y_y1, lPaint);
				}
			}
		}
		
		
		canvas.drawText(""+m_wave, m_x-add_x, m_y-add_y/2, textPaint);//x轴终止值文字
		
		// The vertical axis runs from s_y+add_y down to the x axis, which is exactly 1.0 of
		// average_wave_y tall.
		canvas.drawLine(s_x, s_y+add_y, s_x, m_y-add_y, lPaint);//垂直线
		
		canvas.drawText(""+y_a, s_x-add_x*2, m_y-add_y, textPaint);//y轴起始值文字
		
		// Labels are lowered by y_y1 so their text sits level with the tick mark beside them.
		canvas.drawText(""+y_b, s_x-add_x*2, m_y-add_y-(y_b-y_a)*average_wave_y+y_y1, textPaint);//y轴0.2文字
		canvas.drawLine(s_x, m_y-add_y-(y_b-y_a)*average_wave_y, s_x-x_x1, m_y-add_y-(y_b-y_a)*average_wave_y, lPaint);//y轴标识
		
		canvas.drawText(""+y_c, s_x-add_x*2, m_y-add_y-(y_c-y_a)*average_wave_y+y_y1, textPaint);//y轴0.4文字
		canvas.drawLine(s_x, m_y-add_y-(y_c-y_a)*average_wave_y, s_x-x_x1, m_y-add_y-(y_c-y_a)*average_wave_y, lPaint);//y轴标识
		
		canvas.drawText(""+y_d, s_x-add_x*2, m_y-add_y-(y_d-y_a)*average_wave_y+y_y1, textPaint);//y轴0.6文字
		canvas.drawLine(s_x, m_y-add_y-(y_d-y_a)*average_wave_y, s_x-x_x1, m_y-add_y-(y_d-y_a)*average_wave_y, lPaint);//y轴标识
		
		canvas.drawText(""+y_e, s_x-add_x*2, m_y-add_y-(y_e-y_a)*average_wave_y+y_y1, textPaint);//y轴0.8文字
		canvas.drawLine(s_x, m_y-add_y-(y_e-y_a)*average_wave_y, s_x-x_x1, m_y-add_y-(y_e-y_a)*average_wave_y, lPaint);//y轴标识
		
		// The 1.0 level gets only a label, since the top of the vertical axis already marks it.
		canvas.drawText(""+y_f, s_x-add_x*2, m_y-add_y-(y_f-y_a)*average_wave_y+y_y1, textPaint);//y轴1.0文字
	}

}
