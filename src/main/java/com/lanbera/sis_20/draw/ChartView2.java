/*
 * Draws a horizontal bar chart titled "CRI 2": one "Ra" bar and fifteen bars R1 to R15, each
 * starting at a vertical zero axis in the middle of the screen. SetInfo stores the display
 * metrics, data array, minimum and Ra value. onDraw then lays out the chart from the screen width.
 * Screens at least 1080 px wide use fixed pixel sizes in CanvasBitmap. Narrower screens scale
 * every size from the width inline. In both layouts, positive values use a fixed 0 to 100 scale on
 * the right, while the left, negative side stretches to the next multiple of -100 below the
 * minimum.
 */
package com.lanbera.sis_20.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.lanbera.sis_20.R;

public class ChartView2 extends View {
	/**
	 * Pixel length of the Ra bar, recomputed on every onDraw from ra and the current scale.
	 */
	private float rE = 0;
	private DisplayMetrics dm;
	/**
	 * X of the zero axis, set to half the screen width on each draw; every x coordinate is an
	 * offset from it.
	 */
	public int XLabel;
	/**
	 * Vertical unit of the layout: the fifteen rows are spaced YLabel/10 apart, so its value sets
	 * the chart's height.
	 */
	public int YLabel;
	/**
	 * Held by reference, so later changes to the caller's array show on the next draw; indexes 0
	 * to 14 are read unconditionally.
	 */
	public float[] fRiData1to15;
	private float ra;
	/**
	 * Only compared with -100 to decide how far the negative side of the axis reaches.
	 */
	private float R_min = 0.00f;
	/**
	 * Left end of the axis, always a multiple of -100 and at most -100; its quarters become the
	 * left tick labels.
	 */
	int fuzuo_max=0;
	/**
	 * Pixels per data unit for each bar; entries for negative values are rescaled so that
	 * fuzuo_max lands on the left edge of the frame.
	 */
	float[] gene=new float[15];
	/**
	 * Fixed 60 px downward shift added to every y coordinate except the title's.
	 */
	private int infloat=60;
	public ChartView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 *
	 * @param dm
	 * @param data  数据
	 * @param min  最小值
	 */
	public void SetInfo(DisplayMetrics dm,float[] data,float min,float ra) {
		// onDraw reads dm without a null check, so this must run before the view is first drawn.
		// Nothing here requests a redraw.
		System.out.println("dm.widthPixels>>"+ dm.widthPixels+"<<<dm.heightPixels>>>>"+dm.heightPixels);
		this.fRiData1to15=data;
		this.R_min=min;
		this.dm=dm;
		this.ra=ra;
	}

	/**
	 * Both branches reset gene and fuzuo_max from scratch, so values from an earlier draw never
	 * carry over.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// For example, a 1080 px wide screen takes the fixed layout, where the frame is ±450 px
		// around XLabel = 540.
		if (dm.widthPixels >= 1080 ) {
			XLabel = dm.widthPixels / 2;
			YLabel = (int) ((dm.heightPixels / 2) * 0.7);
			// A fixed 4.5 px per unit, so ra = 100 reaches exactly the right frame edge at +450
			// px.
			rE=(float)(ra*4.5);
			CanvasBitmap(canvas);
		}else{
			XLabel = dm.widthPixels / 2;
			YLabel = (int) ((dm.heightPixels / 2) * 0.65);
			// Example at 720 px: XLabel = 360, width = 270 (half the frame), Labelwidth =
			// (int)(67.5 + 0.5) = 68 between grid lines, and Labelwidthfl = 2.7 px per unit. A
			// value of 100 therefore spans 270 px, which is the full right half.
			int width=(int)(XLabel*3/4+0.5f);
			int Labelwidth=(int)(XLabel*3f/4/4+0.5f);
			float Labelwidthfl=XLabel*3f/4/100f;
			// The Ra bar uses the positive scale only; unlike the R bars, it is never rescaled by
			// fuzuo_max.
			rE=ra*Labelwidthfl;
			for (int i = 0; i < 15; i++) {
				gene[i]=Labelwidthfl;
			}

			// Rounds the minimum down to the next multiple of -100. For example, R_min = -250
			// gives (int)2.5 + 1 = 3, so the result is -300. An exact -200 also gives -300.
			if (R_min < -100f) {
				fuzuo_max=((int)(Math.abs(R_min)/100)+1)*-100;
				for (int i = 0; i < 15; i++) {
					if (fRiData1to15[i]<0) {
						// With fuzuo_max = -300, the factor is Labelwidthfl/3, so a value of -300
						// reaches the left frame edge at -width.
						gene[i]=-100*Labelwidthfl/fuzuo_max;
					}
				}
			}else {
				// A minimum of -100 or above keeps the default scale, so -100 maps to the left
				// edge.
				fuzuo_max=-100;
			}

			Paint paint1 = new Paint();
			paint1.setAntiAlias(true);
			// The size is overridden to 18 two lines below; 18 is what the text is drawn with.
			paint1.setTextSize(22.0f);
			paint1.setColor(this.getResources().getColor(R.color.black));
			paint1.setTextSize(18f);
			paint1.setStyle(Style.STROKE);
			paint1.setAntiAlias(true);
			// The title sits at a fixed y of 30 and is not shifted by infloat.
			canvas.drawText("CRI 2", XLabel-20, 30, paint1);

			// The frame runs from the top of the Ra row to 18 px below the top of the R15 row, so
			// all sixteen rows fit inside it.
			canvas.drawRect(XLabel-width, YLabel/10+5-10+infloat,
					XLabel+width, YLabel/10*16+5-10+18+infloat, paint1);
			// The left tick labels use integer arithmetic. With fuzuo_max = -300 they read -300,
			// -225, -150 and -75; with -100 they read -100, -75, -50 and -25.
			canvas.drawText(fuzuo_max + "",XLabel-width-10 , YLabel/10+5-10-6+infloat, paint1);
			canvas.drawText(""+fuzuo_max*3/4, XLabel-Labelwidth*3-10, YLabel/10+5-10-6+infloat,paint1);
			canvas.drawText(""+fuzuo_max/2, XLabel-Labelwidth*2-10, YLabel/10+5-10-6+infloat,paint1);
			canvas.drawText(""+fuzuo_max/4, XLabel-Labelwidth-10, YLabel/10+5-10-6+infloat,paint1);
			canvas.drawText("0", XLabel-3, YLabel/10+5-10-6+infloat,paint1);
			// The right-hand labels are constant because the positive scale never changes.
			canvas.drawText("25", XLabel+Labelwidth-10, YLabel/10+5-10-6+infloat,paint1);
			canvas.drawText("50", XLabel+Labelwidth*2-10, YLabel/10+5-10-6+infloat,paint1);
			canvas.drawText("75", XLabel+Labelwidth*3-10, YLabel/10+5-10-6+infloat,paint1);
			canvas.drawText("100", XLabel+width-20,YLabel/10+5-10-6+infloat,paint1);

			Paint paint2 = new Paint();
			paint2.setAntiAlias(true);
			paint2.setStyle(Style.STROKE); // 设置画笔为空心
			paint2.setColor(Color.BLACK);
			paint2.setStrokeWidth(1);
			// Dashed stroke for the six interior grid lines; the zero axis itself is drawn solid
			// further down.
			paint2.setPathEffect(new DashPathEffect(new float[]{1, 2, 4, 8}, 1));
			Path path2 = new Path();
			// Grid lines sit at ±1, ±2 and ±3 Labelwidth from the axis. Because Labelwidth is
			// rounded, the fourth step can differ slightly from width.
			path2.moveTo(XLabel-Labelwidth, YLabel/10+5-10+infloat); //控制起始点
			path2.lineTo(XLabel-Labelwidth, YLabel/10*16+5-10+18+infloat); //控制终点
			canvas.drawPath(path2, paint2);
			Path path21 = new Path();
			path21.moveTo(XLabel+Labelwidth, YLabel/10+5-10+infloat); //控制起始点
			path21.lineTo(XLabel+Labelwidth, YLabel/10*16+5-10+18+infloat); //控制终点
			canvas.drawPath(path21, paint2);
			Path path22= new Path();
			path22.moveTo(XLabel+Labelwidth*2, YLabel/10+5-10+infloat); //控制起始点
			path22.lineTo(XLabel+Labelwidth*2, YLabel/10*16+5-10+18+infloat); //控制终点
			canvas.drawPath(path22, paint2);
			Path path23= new Path();
			path23.moveTo(XLabel-Labelwidth*2, YLabel/10+5-10+infloat); //控制起始点
			path23.lineTo(XLabel-Labelwidth*2, YLabel/10*16+5-10+18+infloat); //控制终点
			canvas.drawPath(path23, paint2);
			Path path24= new Path();
			path24.moveTo(XLabel+Labelwidth*3, YLabel/10+5-10+infloat); //控制起始点
			path24.lineTo(XLabel+Labelwidth*3, YLabel/10*16+5-10+18+infloat); //控制终点
			canvas.drawPath(path24, paint2);
			Path path25= new Path();
			path25.moveTo(XLabel-Labelwidth*3, YLabel/10+5-10+infloat); //控制起始点
			path25.lineTo(XLabel-Labelwidth*3, YLabel/10*16+5-10+18+infloat); //控制终点
			canvas.drawPath(path25, paint2);

			// Solid zero axis, drawn over the dashed grid.
			canvas.drawLine(XLabel, YLabel/10+5-10+infloat,XLabel,YLabel/10*16+5-10+18+infloat,paint1);
			paint1.setColor(this.getResources().getColor(R.color.ra));
			paint1.setStyle(Style.FILL);
			// Each bar runs from 10 px above to 8 px below its row base, making it 18 px tall.
			canvas.drawRect(XLabel, YLabel/10+5-10+infloat,
					XLabel+rE,
					YLabel/10+5+8+infloat, paint1);
			paint1.setColor(this.getResources().getColor(R.color.r1));
			// R1's row starts at YLabel/5, and each following row is YLabel/10 lower. Integer
			// division can make YLabel/5 differ by one pixel from YLabel/10*2.
			canvas.drawRect(XLabel, YLabel/5+5-10+infloat, XLabel+fRiData1to15[0]*gene[0], YLabel/5+5+8+infloat, paint1);
			paint1.setColor(this.getResources().getColor(R.color.r2));
			canvas.drawRect(XLabel, YLabel/5+5+YLabel/10*1-10+infloat, XLabel+fRiData1to15[1]*gene[1],
					YLabel/5+5+YLabel/10*1+8+infloat, paint1);
			paint1.setColor(this.getResources().getColor(R.color.r3));
			// From R3 onward, the row offset is written as YLabel/10 times (index + 2).
			canvas.drawRect(XLabel, YLabel/10*4+5-10+infloat, XLabel+fRiData1to15[2]*gene[2],
					YLabel/10*4+5+8+infloat, paint1);
			paint1.setColor(this.getResources().getColor(R.color.r4));
			canvas.drawRect(XLabel, YLabel/10*5+5-10+infloat, XLabel+fRiData1to15[3]*gene[3],
					YLabel/10*5+5+8+infloat, paint1);
			paint1.setColor(this.getResources().getColor(R.color.r5));
			canvas.drawRect(XLabel, YLabel/10*6+5-10+infloat, XLabel+fRiData1to15[4]*gene[4],
					YLabel/10*6+5+8+infloat, paint1);
			paint1.setColor(this.getResources().getColor(R.color.r6));
			canvas.drawRect(XLabel, YLabel/10*7+5-10+infloat, XLabel+fRiData1to15[5]*gene[5],
					YLabel/10*7+5+8+infloat, paint1);
			paint1.setColor(this.getResources().getColor(R.color.r7));
			canvas.drawRect(XLabel, YLabel/10*8+5-10+infloat, XLabel+fRiData1to15[6]*gene[6],
					YLabel/10*8+5+8+infloat, paint1);
			paint1.setColor(this.getResources().getColor(R.color.r8));
			canvas.drawRect(XLabel, YLabel/10*9+5-10+infloat, XLabel+fRiData1to15[7]*gene[7],
					YLabel/10*9+5+8+infloat, paint1);
			paint1.setColor(this.getResources().getColor(R.color.r9));
			canvas.drawRect(XLabel, YLabel/10*10+5-10+infloat, XLabel+fRiData1to15[8]*gene[8],
					YLabel/10*10+5+8+infloat, paint1);
			paint1.setColor(this.getResources().getColor(R.color.r10));
			canvas.drawRect(XLabel, YLabel/10*11+5-10+infloat, XLabel+fRiData1to15[9]*gene[9],
					YLabel/10*11+5+8+infloat, paint1);
			paint1.setColor(this.getResources().getColor(R.color.r11));
			canvas.drawRect(XLabel, YLabel/10*12+5-10+infloat, XLabel+fRiData1to15[10]*gene[10],
					YLabel/10*12+5+8+infloat, paint1);
			paint1.setColor(this.getResources().getColor(R.color.r12));
			canvas.drawRect(XLabel, YLabel/10*13+5-10+infloat, XLabel+fRiData1to15[11]*gene[11],
					YLabel/10*13+5+8+infloat, paint1);
			paint1.setColor(this.getResources().getColor(R.color.r13));
			canvas.drawRect(XLabel, YLabel/10*14+5-10+infloat, XLabel+fRiData1to15[12]*gene[12],
					YLabel/10*14+5+8+infloat, paint1);
			paint1.setColor(this.getResources().getColor(R.color.r14));
			canvas.drawRect(XLabel, YLabel/10*15+5-10+infloat, XLabel+fRiData1to15[13]*gene[13],
					YLabel/10*15+5+8+infloat, paint1);
			paint1.setColor(this.getResources().getColor(R.color.r15));
			canvas.drawRect(XLabel, YLabel/10*16+5-10+infloat, XLabel+fRiData1to15[14]*gene[14],
					YLabel/10*16+5+8+infloat, paint1);

			paint1.setColor(this.getResources().getColor(R.color.black));
			paint1.setTextSize(15.0f);
			// Row labels are right-aligned by eye at 30 px left of the axis, on the same baselines
			// as the bars.
			canvas.drawText("Ra", XLabel-30, YLabel/10+8+infloat,paint1);
			for (int i = 0; i < 15; i++) {
				canvas.drawText("R"+(i+1), XLabel-30, YLabel/5+8+YLabel/10*i+infloat,paint1);
			}
		}
	}
	/**
	 * Relies on XLabel, YLabel and rE having been set by onDraw beforehand, and draws nothing if
	 * no data was given.
	 */
	public void CanvasBitmap(Canvas canvas){
		if (fRiData1to15!=null) {
			for (int i = 0; i < 15; i++) {
				// A fixed 4.5 px per unit, so 100 spans the 450 px right half of the frame.
				gene[i]=4.5f;
			}
			if (R_min < -100f) {
				// Same rounding as the narrow layout. For example, R_min = -250 gives fuzuo_max =
				// -300.
				fuzuo_max=((int)(Math.abs(R_min)/100)+1)*-100;
				for (int i = 0; i < 15; i++) {
					if (fRiData1to15[i]<0) {
						// The negative factor is 450 px spread over |fuzuo_max|. For -300 that is
						// 1.5 px per unit, so -300 maps to -450 px.
						gene[i]=-450f/fuzuo_max;
					}
				}
			}else {
				fuzuo_max=-100;
			}

			Paint paint = new Paint();
			paint.setAntiAlias(true);

			paint.setTextSize(40.0f);
			paint.setColor(this.getResources().getColor(R.color.black));
			paint.setStyle(Style.STROKE);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(3);
			// The frame is ±450 px wide with a 3 px stroke. Its bottom is 48 px below the R15 row
			// base, leaving room for the 38 px bar height used here.
			canvas.drawRect(XLabel-450, YLabel/10+5-10+infloat,
					XLabel+450, YLabel/10*16+5-10+48+infloat, paint);

			Paint paint1 = new Paint();
			paint1.setAntiAlias(true);
			paint1.setTextSize(40.0f);
			paint1.setColor(this.getResources().getColor(R.color.black));
			paint.setAntiAlias(true);
			// Applies to paint, not paint1, and only after the frame is drawn. paint1 keeps its
			// default fill style for the text.
			paint.setStyle(Style.FILL);

			canvas.drawText("CRI 2", XLabel-50, 30, paint1);
			// Tick labels sit at 450, 336, 224 and 112 px from the axis, each shifted 35 px left
			// so the text starts before its grid line.
			canvas.drawText(""+fuzuo_max, XLabel-450-35, YLabel/10+5-10-10+infloat, paint1);
			canvas.drawText(""+fuzuo_max*3/4, XLabel-336-35, YLabel/10+5-10-10+infloat,paint1);
			canvas.drawText(""+fuzuo_max/2, XLabel-224-35, YLabel/10+5-10-10+infloat,paint1);
			canvas.drawText(""+fuzuo_max/4, XLabel-112-35, YLabel/10+5-10-10+infloat,paint1);
			canvas.drawText("0", XLabel-13, YLabel/10+5-10-10+infloat,paint1);
			canvas.drawText("25", XLabel+112-35, YLabel/10+5-10-10+infloat,paint1);
			canvas.drawText("50", XLabel+224-35, YLabel/10+5-10-10+infloat,paint1);
			canvas.drawText("75", XLabel+336-35, YLabel/10+5-10-10+infloat,paint1);
			canvas.drawText("100", XLabel+450-35,YLabel/10+5-10-10+infloat,paint1);

			Paint paint2 = new Paint();
			paint2.setAntiAlias(true);
			paint2.setStyle(Style.STROKE);
			paint2.setColor(Color.BLACK);
			paint2.setStrokeWidth(3);
			// The grid dash pattern is longer than in the narrow layout, matching the 3 px stroke.
			paint2.setPathEffect(new DashPathEffect(new float[]{2, 4, 14, 8}, 1));
			Path path2 = new Path();
			// Grid lines at ±112, ±224 and ±336 px extend to the frame bottom (row base + 38).
			path2.moveTo(XLabel-112, YLabel/10+5-10+infloat); //控制起始点
			path2.lineTo(XLabel-112, YLabel/10*16+5+38+infloat); //控制终点
			canvas.drawPath(path2, paint2);
			Path path21 = new Path();
			path21.moveTo(XLabel+112, YLabel/10+5-10+infloat); //控制起始点
			path21.lineTo(XLabel+112, YLabel/10*16+5+38+infloat); //控制终点
			canvas.drawPath(path21, paint2);
			Path path22= new Path();
			path22.moveTo(XLabel+224, YLabel/10+5-10+infloat); //控制起始点
			path22.lineTo(XLabel+224, YLabel/10*16+5+38+infloat); //控制终点
			canvas.drawPath(path22, paint2);
			Path path23= new Path();
			path23.moveTo(XLabel-224, YLabel/10+5-10+infloat); //控制起始点
			path23.lineTo(XLabel-224, YLabel/10*16+5+38+infloat); //控制终点
			canvas.drawPath(path23, paint2);
			Path path24= new Path();
			path24.moveTo(XLabel+336, YLabel/10+5-10+infloat); //控制起始点
			path24.lineTo(XLabel+336, YLabel/10*16+5+38+infloat); //控制终点
			canvas.drawPath(path24, paint2);
			Path path25= new Path();
			path25.moveTo(XLabel-336, YLabel/10+5-10+infloat); //控制起始点
			path25.lineTo(XLabel-336, YLabel/10*16+5+38+infloat); //控制终点
			canvas.drawPath(path25, paint2);

			// Solid zero axis drawn with paint.
			canvas.drawLine(XLabel, YLabel/10+5-10+infloat,XLabel,YLabel/10*16+5+38+infloat,paint);
			paint.setStyle(Style.FILL);
			paint.setColor(this.getResources().getColor(R.color.ra));
			canvas.drawRect(XLabel, YLabel/10+5-10+infloat,
					XLabel+rE, YLabel/10+5+28+infloat, paint);
			System.out.println(XLabel+"..."+(YLabel/10+5-10+infloat)+"..."
			+ +(XLabel+rE*4.5f)+"..."+(YLabel/10+5+28+infloat));
			paint.setColor(this.getResources().getColor(R.color.r1));
			// For a negative value, a rectangle is first drawn with its coordinates in
			// left-to-right order, from the bar end up to the axis. The unconditional draw below
			// then uses the same span with left and right reversed.
			if (fRiData1to15[0]<0) {
				canvas.drawRect(XLabel+fRiData1to15[0]*gene[0], YLabel/5+5-10+infloat,
						XLabel, YLabel/5+5+28+infloat, paint);
			}
			canvas.drawRect(XLabel, YLabel/5+5-10+infloat,
					XLabel+fRiData1to15[0]*gene[0], YLabel/5+5+28+infloat, paint);
			paint.setColor(this.getResources().getColor(R.color.r2));
			if (fRiData1to15[1]<0) {
				canvas.drawRect(XLabel+fRiData1to15[1]*gene[1], YLabel/5+5+YLabel/10*1-10+infloat,
						XLabel, YLabel/5+5+YLabel/10*1+28+infloat, paint);
			}
			canvas.drawRect(XLabel, YLabel/5+5+YLabel/10*1-10+infloat, XLabel+fRiData1to15[1]*gene[1],
					YLabel/5+5+YLabel/10*1+28+infloat, paint);
			paint.setColor(this.getResources().getColor(R.color.r3));
			if (fRiData1to15[2]<0) {
				canvas.drawRect(XLabel+fRiData1to15[2]*gene[2], YLabel/10*4+5-10+infloat,
						XLabel, YLabel/10*4+5+28+infloat, paint);
			}
			canvas.drawRect(XLabel, YLabel/10*4+5-10+infloat, XLabel+fRiData1to15[2]*gene[2],
					YLabel/10*4+5+28+infloat, paint);
			paint.setColor(this.getResources().getColor(R.color.r4));
			if (fRiData1to15[3]<0) {
				canvas.drawRect(XLabel+fRiData1to15[3]*gene[3], YLabel/10*5+5-10+infloat,
						XLabel, YLabel/10*5+5+28+infloat, paint);
			}
			canvas.drawRect(XLabel, YLabel/10*5+5-10+infloat, XLabel+fRiData1to15[3]*gene[3],
					YLabel/10*5+5+28+infloat, paint);
			paint.setColor(this.getResources().getColor(R.color.r5));
			if (fRiData1to15[4]<0) {
				canvas.drawRect(XLabel+fRiData1to15[4]*gene[4], YLabel/10*6+5-10+infloat,
						XLabel, YLabel/10*6+5+28+infloat, paint);
			}
			canvas.drawRect(XLabel, YLabel/10*6+5-10+infloat, XLabel+fRiData1to15[4]*gene[4],
					YLabel/10*6+5+28+infloat, paint);
			paint.setColor(this.getResources().getColor(R.color.r6));
			if (fRiData1to15[5]<0) {
				canvas.drawRect(XLabel+fRiData1to15[5]*gene[5], YLabel/10*7+5-10+infloat,
						XLabel, YLabel/10*7+5+28+infloat, paint);
			}
			canvas.drawRect(XLabel, YLabel/10*7+5-10+infloat, XLabel+fRiData1to15[5]*gene[5],
					YLabel/10*7+5+28+infloat, paint);
			paint.setColor(this.getResources().getColor(R.color.r7));
			if (fRiData1to15[6]<0) {
				canvas.drawRect(XLabel+fRiData1to15[6]*gene[6], YLabel/10*8+5-10+infloat,
						XLabel, YLabel/10*8+5+28+infloat, paint);
			}
			canvas.drawRect(XLabel, YLabel/10*8+5-10+infloat, XLabel+fRiData1to15[6]*gene[6],
					YLabel/10*8+5+28+infloat, paint);
			paint.setColor(this.getResources().getColor(R.color.r8));
			if (fRiData1to15[7]<0) {
				canvas.drawRect(XLabel+fRiData1to15[7]*gene[7], YLabel/10*9+5-10+infloat,
						XLabel, YLabel/10*9+5+28+infloat, paint);
			}
			canvas.drawRect(XLabel, YLabel/10*9+5-10+infloat, XLabel+fRiData1to15[7]*gene[7],
					YLabel/10*9+5+28+infloat, paint);
			paint.setColor(this.getResources().getColor(R.color.r9));
			if (fRiData1to15[8]<0) {
				canvas.drawRect(XLabel+fRiData1to15[8]*gene[8], YLabel/10*10+5-10+infloat,
						XLabel, YLabel/10*10+5+28+infloat, paint);
			}
			canvas.drawRect(XLabel, YLabel/10*10+5-10+infloat, XLabel+fRiData1to15[8]*gene[8],
					YLabel/10*10+5+28+infloat, paint);
			paint.setColor(this.getResources().getColor(R.color.r10));
			if (fRiData1to15[9]<0) {
				canvas.drawRect(XLabel+fRiData1to15[9]*gene[9], YLabel/10*11+5-10+infloat,
						XLabel, YLabel/10*11+5+28+infloat, paint);
			}
			canvas.drawRect(XLabel, YLabel/10*11+5-10+infloat, XLabel+fRiData1to15[9]*gene[9],
					YLabel/10*11+5+28+infloat, paint);
			paint.setColor(this.getResources().getColor(R.color.r11));
			if (fRiData1to15[10]<0) {
				canvas.drawRect(XLabel+fRiData1to15[10]*gene[10], YLabel/10*12+5-10+infloat,
						XLabel, YLabel/10*12+5+28+infloat, paint);
			}
			canvas.drawRect(XLabel, YLabel/10*12+5-10+infloat, XLabel+fRiData1to15[10]*gene[10],
					YLabel/10*12+5+28+infloat, paint);
			paint.setColor(this.getResources().getColor(R.color.r12));
			if (fRiData1to15[11]<0) {
				canvas.drawRect(XLabel+fRiData1to15[11]*gene[11], YLabel/10*13+5-10+infloat,
						XLabel, YLabel/10*13+5+28+infloat, paint);
			}
			canvas.drawRect(XLabel, YLabel/10*13+5-10+infloat, XLabel+fRiData1to15[11]*gene[11],
					YLabel/10*13+5+28+infloat, paint);
			paint.setColor(this.getResources().getColor(R.color.r13));
			if (fRiData1to15[12]<0) {
				canvas.drawRect(XLabel+fRiData1to15[12]*gene[12], YLabel/10*14+5-10+infloat,
						XLabel, YLabel/10*14+5+28+infloat, paint);
			}
			canvas.drawRect(XLabel, YLabel/10*14+5-10+infloat, XLabel+fRiData1to15[12]*gene[12],
					YLabel/10*14+5+28+infloat, paint);
			paint.setColor(this.getResources().getColor(R.color.r14));
			if (fRiData1to15[13]<0) {
				canvas.drawRect(XLabel+fRiData1to15[13]*gene[13], YLabel/10*15+5-10+infloat,
						XLabel, YLabel/10*15+5+28+infloat, paint);
			}
			canvas.drawRect(XLabel, YLabel/10*15+5-10+infloat, XLabel+fRiData1to15[13]*gene[13],
					YLabel/10*15+5+28+infloat, paint);
			paint.setColor(this.getResources().getColor(R.color.r15));
			if (fRiData1to15[14]<0) {
				canvas.drawRect(XLabel+fRiData1to15[14]*gene[14], YLabel/10*16+5-10+infloat,
						XLabel, YLabel/10*16+5+28+infloat, paint);
			}
			canvas.drawRect(XLabel, YLabel/10*16+5-10+infloat, XLabel+fRiData1to15[14]*gene[14], YLabel/10*16+5+28+infloat, paint);

			paint.setColor(this.getResources().getColor(R.color.black));
			paint.setTextSize(40.0f);
			// Row labels start 73 px left of the axis. Their baselines are 28 px below each row
			// base, matching the bars' bottom edge.
			canvas.drawText("Ra", XLabel-73, YLabel/10+28+infloat,paint);
			for (int i = 0; i < 15; i++) {
				canvas.drawText("R"+(i+1), XLabel-73, YLabel/5+28+YLabel/10*i+infloat,paint);
			}
		}

	}
}
