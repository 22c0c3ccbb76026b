/*
 * Draws a color vector graphic from the path_xs/path_ys (source) and path_xt/path_yt (test) arrays
 * of tTm. The sixteen points of each set are scaled into a square plot and joined into two closed
 * outlines. Four guide circles and sixteen numbered spokes are drawn around them, and a colored
 * line links each source point to its test point. setInfo stores the data, CCT and Duv; while tTm
 * is null, onDraw draws only the title and legend. The Data_ arrays carry the scaled screen
 * coordinates from the scaling step to every later drawing step in the same onDraw.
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
 * 颜色向量图
 * */
@SuppressLint("ResourceAsColor")
public class TMView4 extends View
{
	/**
	 * Screen coordinates of the sixteen source (S) and test (T) points, rewritten on each draw
	 * that has data.
	 */
	public float Data_SX[] = new float[16];
	public float Data_SY[] = new float[16];
	public float Data_TX[] = new float[16];
	public float Data_TY[] = new float[16];

	TM tTm = null;
	private double PI =  3.141592654;	
	private float fCCT = 0;
	private float fDuv = 0;
	/**
	 * Pattern "@@@" gives exactly three significant digits, e.g. 0.005 is shown as "0.00500".
	 */
	DecimalFormat df = new DecimalFormat("@@@") ;
	
	private static final int PADDING_LEFT = 130;
	private static final int PADDING_RIGHT = 60;
	private static final int PADDING_TOP = 200;
	private static final int PADDING_BOTTOM = 120;
	private static final int TEXT_SIZE = 25;
	
	public TMView4(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Only stores the values; dm is not read and no redraw is requested here, so the data appears
	 * on the next onDraw.
	 */
	public void setInfo(DisplayMetrics dm, TM  tTm, float fCCT, float fDuv)
	{
		this.tTm = tTm;
		this.fCCT = fCCT;
		this.fDuv = fDuv;
	}

	@SuppressLint("DrawAllocation")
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
		
		// 黑体(交点)画笔
		Paint pHb = new Paint();
		pHb.setAntiAlias(true);
		pHb.setStyle(Paint.Style.STROKE);
		pHb.setColor(Color.GRAY);
		pHb.setStrokeWidth(2);
		pHb.setTextSize(TEXT_SIZE);
		
		// 灰色线画笔
		Paint pHui = new Paint();
		pHui.setAntiAlias(true);
		pHui.setStyle(Paint.Style.STROKE);
		pHui.setColor(Color.GRAY);
		pHui.setStrokeWidth(1);
		
		// 获取最小的宽高， 然后设置画布
		int t = (getHeight() - PADDING_BOTTOM - PADDING_TOP);
		int t1 = (getWidth() - PADDING_LEFT - PADDING_RIGHT);
		int ii = t1 < t ? t1 : t;
		int ii2 = (ii/2);
		
		
		// 画标题
		canvas.drawText("Color Vector Graphic", ii2, 40, pf);

		// 画颜色说明
		pf.setColor(Color.RED);
		canvas.drawLine(PADDING_LEFT+ii2-50, 70, PADDING_LEFT+ii2, 70 , pf);
		canvas.drawText("Test source", PADDING_LEFT+ii2+20, 80 , pf);
		 
		pf.setColor(Color.BLACK);
		canvas.drawLine(PADDING_LEFT+ii2-50, 100, PADDING_LEFT+ii2, 100 , pf);
		canvas.drawText("Reference source", PADDING_LEFT+ii2+20, 110 , pf);

		// 画指数
		 if(null != tTm){
			 canvas.drawText(""+(int)(tTm.RF_all),5,40,pf);				// Rf
			 canvas.drawText("Rf",5,65,pf);
			
			 canvas.drawText(""+(int)(tTm.Rg),PADDING_LEFT+ii-20,40,pf);	// Rg
			 canvas.drawText("Rg",PADDING_LEFT+ii-20,65,pf);
			
			 canvas.drawText("CCT", 5, 200+ii+50, pf); 		// CCT及值
			 canvas.drawText((int)fCCT+"K", 5, 200+ii+75, pf);
			
			 canvas.drawText("Duv", PADDING_LEFT+ii-20,PADDING_TOP+ii+50, pf);	 // Duv及值
			 canvas.drawText(""+df.format(fDuv),  PADDING_LEFT+ii-20,PADDING_TOP+ii+75 , pf);
		 }

		 if(null != tTm){
			// 寻找最大值和最小
			float min_x = (float) 0.0, min_y = (float) 0.0;
			float max_x = (float) 0.0, max_y = (float) 0.0;
			for (int i = 0; i < 16; i++) {
				if (min_x > tTm.path_xs[i]) {
					min_x = tTm.path_xs[i];
				}

				if (min_x > tTm.path_xt[i]) {
					min_x = tTm.path_xt[i];
				}

				if (min_y > tTm.path_ys[i]) {
					min_y = tTm.path_ys[i];
				}

				if (min_y > tTm.path_yt[i]) {
					min_y = tTm.path_yt[i];
				}

				if (max_x < tTm.path_xs[i]) {
					max_x = tTm.path_xs[i];
				}

				if (max_x < tTm.path_xt[i]) {
					max_x = tTm.path_xt[i];
				}

				if (max_y < tTm.path_ys[i]) {
					max_y = tTm.path_ys[i];
				}

				if (max_y < tTm.path_yt[i]) {
					max_y = tTm.path_yt[i];
				}
			}

			// 坐标缩放
			float d_x = max_x - min_x;
			float d_y = max_y - min_y;

			for (int i = 0; i < 16; i++) {
				// x maps linearly so that min_x lands at PADDING_LEFT and max_x at PADDING_LEFT +
				// ii; y is flipped so that max_y lands at PADDING_TOP, because canvas y grows
				// downward. E.g. min_x -0.2, max_x 0.2, ii 610: x = 0 maps to 130 + 0.5 * 610 =
				// 435.
				Data_SX[i] = PADDING_LEFT + ((tTm.path_xs[i] - min_x) / d_x)
						* ii;
				Data_TX[i] = PADDING_LEFT + ((tTm.path_xt[i] - min_x) / d_x)
						* ii;

				Data_SY[i] = PADDING_TOP + ((max_y - tTm.path_ys[i]) / d_y)
						* ii;
				Data_TY[i] = PADDING_TOP + ((max_y - tTm.path_yt[i]) / d_y)
						* ii;
			}

			// 画线
			for (int i = 0; i < 15; i++) {
				//原始路径
				pf.setColor(Color.BLACK);
				// Segments i to i+1 for i from 0 to 14 give fifteen edges; the edge from 15 back
				// to 0 is drawn after the circles.
				canvas.drawLine(Data_SX[i], Data_SY[i], Data_SX[i + 1],
						Data_SY[i + 1], pf); // TCS

				//被颜色样品照亮的路径
				pf.setColor(Color.RED);
				canvas.drawLine(Data_TX[i], Data_TY[i], Data_TX[i + 1],
						Data_TY[i + 1], pf);
			}
			
			//分组圆圈
			pf.setColor(Color.GRAY);
			pf.setStyle(Paint.Style.STROKE);
			// The guide circles are centered on the midpoint of source points 0 and 8, and r is
			// half their distance, so the rings scale with the drawn source path.
			float cx = (Data_SX[0] + Data_SX[8])/2;
			float cy = (Data_SY[0] + Data_SY[8])/2;
			double r = Math.sqrt( Math.abs(Data_SX[0]-Data_SX[8]) * Math.abs(Data_SX[0]-Data_SX[8]) + Math.abs(Data_SY[0]-Data_SY[8]) * Math.abs(Data_SY[0]-Data_SY[8]))/2;
			
			canvas.drawCircle(cx, cy, (float)(r*0.8f), pf);
			canvas.drawCircle(cx, cy, (float)(r*0.9f), pf);
			canvas.drawCircle(cx, cy, (float)(r*1.1f), pf);
			canvas.drawCircle(cx, cy, (float)(r*1.2f), pf);
			
			//编号
			for(int i=0; i<16; i++)
			{
				// Labels sit at 1.25r at i*22.5+11 degrees, near the middle of each 22.5-degree
				// sector, and spokes of length 1.3r mark sector edges at i*22.5 degrees. sin is
				// subtracted because screen y points down. E.g. for i = 4 the spoke points
				// straight up (90 degrees) and label 5 sits at 101 degrees.
				canvas.drawText(""+(i+1), (float)(cx+(r*1.25)*Math.cos(((i*22.5)+11)/180.0*PI)), (float)(cy-(r*1.25)*Math.sin((i*22.5+11)/180.0 *PI)), pf);
				
				double j = 1.3f;
			
				float fx = (float)(cx+ r*j*Math.cos((i*22.5)/180.0*PI));
				float fy = (float)(cy-r*j*Math.sin((i*22.5)/180.0*PI));
				
				canvas.drawLine(cx, cy, fx, fy, pHb);
			}
			
			//画中间点
			pf.setStyle(Paint.Style.FILL);
			// Dot at the circle center, still in the gray set for the rings, now filled.
			canvas.drawCircle((float)cx, (float)cy, 2, pf);
			
			pf.setColor(Color.BLACK);
			canvas.drawLine(Data_SX[0], Data_SY[0], Data_SX[15], Data_SY[15], pf);
			pf.setColor(Color.RED);
			canvas.drawLine(Data_TX[0], Data_TY[0], Data_TX[15], Data_TY[15], pf);
			
			//画16色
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
			// Each line joins source point i to test point i in the i-th color.
			for(int i=0; i<colors.length; i++)
			{
				pf.setColor(colors[i]);
				canvas.drawLine(Data_SX[i], Data_SY[i], Data_TX[i], Data_TY[i], pf);
			}
		 }  
	}
}
