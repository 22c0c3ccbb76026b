/*
 * Draws a line chart with an x axis labelled 380 to 780 and a y scale from 0 to 1.2. The reference
 * SPD from a TLCICal is plotted in black and a peak-normalized test spectrum from
 * MyApplication.spectrum_num in red, under header text for TLCI, CCT, Duv, u' and v'. setInfo
 * supplies the Data and its TLCICal; until it is called, onDraw draws only the axes, grid, legend
 * and bare labels. All positions come from fixed pixel margins, so the chart area is the view size
 * minus those margins.
 */
package com.lanbera.tlcical;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.Data;
import com.lanbera.util.Tool;

@SuppressLint("ResourceAsColor")
public class TLCIView1 extends View {

	// 左上右下间距
	private static final int PADDING_TOP = 200;
	private static final int PADDING_BOTTOM = 80;
	private static final int PADDING_RIGHT = 50;
	private static final int PADDING_LEFT = 100;

	// 设置Y轴上下间隔
	private static final float INTERVAL = 0.2f;
	// 设置X,Y轴坐标的线的数量
	private static final int X_LINE = 9;
	private static final int Y_LINE = 7;

	// 字体大小
	private static final int TEXT_SIZE = 25;

	private TLCICal tlciCal;
	private Data data = null;

	public TLCIView1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Calls getTlciCal on data, so data must not be null; a null TLCICal leaves the view drawing
	 * only the empty chart.
	 */
	public void setInfo(DisplayMetrics dm, Data data) {
		this.tlciCal = data.getTlciCal();
		this.data = data;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// 设置画笔
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(2);
		paint.setTextSize(TEXT_SIZE);

		Paint paint_dash = new Paint();
		paint_dash.setAntiAlias(true);
		paint_dash.setStyle(Style.STROKE);
		paint_dash.setColor(Color.GRAY);
		paint_dash.setStrokeWidth(1);

		// For example, a 1080 × 900 view gives a chart 930 wide and 620 tall.
		int chartHeight = getHeight() - PADDING_BOTTOM - PADDING_TOP;
		int chartWidth = getWidth() - PADDING_LEFT - PADDING_RIGHT;

		// These bare labels are drawn again, with their values, at the same spots once tlciCal is
		// set.
		canvas.drawText("TLCI-2012: ", PADDING_LEFT, 100, paint);
		canvas.drawText("CCT(K)     ", PADDING_LEFT + 200, 30, paint);
		canvas.drawText("Duv     ", PADDING_LEFT + 200, 80, paint);
		canvas.drawText("u＇     ", PADDING_LEFT + 200, 130, paint);
		canvas.drawText("v＇     ", PADDING_LEFT + 200, 180, paint);
		canvas.drawText("SPD_REF", PADDING_LEFT, 180, paint);

		// 绘制坐标轴
		canvas.drawLine(PADDING_LEFT, PADDING_TOP, PADDING_LEFT, PADDING_TOP
				+ chartHeight, paint);
		canvas.drawLine(PADDING_LEFT, PADDING_TOP + chartHeight, PADDING_LEFT
				+ chartWidth, PADDING_TOP + chartHeight, paint);

		// 绘制横坐标的刻度
		// 刻度标签
		for (int i = 0; i < X_LINE; i++) {
			// Nine ticks split the width into 8 steps labelled 380 + 50·i; with a width of 930,
			// tick 1 sits at 100 + 930 / 8 = 216.25.
			float x = PADDING_LEFT + i * (chartWidth / (float) (X_LINE - 1));
			canvas.drawLine(x, PADDING_TOP + chartHeight, x, PADDING_TOP
					+ chartHeight + 10, paint);
			canvas.drawText(380 + 50 * i + "", x - 10, PADDING_TOP
					+ chartHeight + 40, paint);
			if (i != 0) {
				canvas.drawLine(x, PADDING_TOP, x, PADDING_TOP + chartHeight,
						paint_dash);
			}
		}

		// 绘制纵坐标刻度
		// 刻度标签
		for (int i = 0; i < Y_LINE; i++) {
			// Labels run from (6 − 0) × 0.2 = 1.2 at the top down to 0.0 at the bottom.
			float y = PADDING_TOP + i * (chartHeight / (float) (Y_LINE - 1));
			canvas.drawLine(PADDING_LEFT - 10, y, PADDING_LEFT, y, paint);
			canvas.drawText(Tool.df1.format((Y_LINE - 1 - i) * INTERVAL),
					PADDING_LEFT - 55, y + 15, paint);

			// The bottom grid line is skipped because the x axis already lies there.
			if (i != Y_LINE - 1) {
				canvas.drawLine(PADDING_LEFT, y, PADDING_LEFT + chartWidth, y,
						paint_dash);
			}
		}

		// 图例
		paint.setColor(Color.RED);
		// The legend uses absolute coordinates that do not scale with the chart.
		canvas.drawLine(120, 220, 170, 220, paint);
		canvas.drawText("Test source", 180, 230, paint);
		paint.setColor(Color.BLACK);
		canvas.drawLine(400, 220, 450, 220, paint);
		canvas.drawText("Reference source", 460, 230, paint);

		if (tlciCal != null) {
			paint.setTextSize(TEXT_SIZE);
			canvas.drawText(
					"TLCI-2012: " + Tool.df0.format(tlciCal.Qa_TLCI),
					PADDING_LEFT, 100, paint);

			canvas.drawText("CCT(K)     "
					+ Tool.df0.format(data
							.getDataFloatByDataType(Data.DataType_CCT)),
					PADDING_LEFT + 200, 30, paint);
			canvas.drawText("Duv     "
					+ Tool.df5.format(data
							.getDataFloatByDataType(Data.DataType_duv)),
					PADDING_LEFT + 200, 80, paint);
			canvas.drawText("u＇     "
					+ Tool.df4.format(data
							.getDataFloatByDataType(Data.DataType_u_)),
					PADDING_LEFT + 200, 130, paint);
			canvas.drawText("v＇     "
					+ Tool.df4.format(data
							.getDataFloatByDataType(Data.DataType_v_)),
					PADDING_LEFT + 200, 180, paint);

			// The 77 reference values are spread evenly across the width. A value v sits
			// (chartHeight / 6) × (v / 0.2) above the x axis, so 1.2 reaches the top and 0.6 lands
			// halfway.
			float[] data_xx = new float[tlciCal.SPD_REF.length];
			float[] data_yy = new float[tlciCal.SPD_REF.length];

			for (int i = 0; i < tlciCal.SPD_REF.length; i++) {
				data_xx[i] = PADDING_LEFT + i
						* ((float) chartWidth / (data_xx.length - 1));
				data_yy[i] = PADDING_TOP
						+ chartHeight
						- (float) (chartHeight / (float) (Y_LINE - 1))
						* (tlciCal.SPD_REF[i] / INTERVAL);
			}
			// Joins neighbouring points, giving one segment fewer than there are points.
			for (int i = 0; i < tlciCal.SPD_REF.length - 1; i++) {
				canvas.drawLine(data_xx[i], data_yy[i], data_xx[i+1], data_yy[i+1], paint);
			}

			
			paint.setColor(Color.RED);
			// Takes 41 samples at an integer stride of (length − 1) / 40; a 401-entry spectrum
			// gives a stride of 10 and indices 0 to 400. With other lengths the last sample can
			// fall short of the final entry.
			float[] data_x1 = new float[41];

			float spec_max = 0;
			for (int i = 0; i < data_x1.length; i++) {
				data_x1[i] = MyApplication.spectrum_num[(MyApplication.spectrum_num.length - 1)
						/ (data_x1.length - 1) * i];
				if (spec_max < data_x1[i]) {
					spec_max = data_x1[i];
				}
			}
			for (int i = 0; i < data_x1.length; i++) {
				// Scales so the peak becomes 1.0, which is 5/6 of the chart height. If no sample
				// is above 0, spec_max stays 0 and the division yields NaN or infinite values.
				data_x1[i] = data_x1[i] / spec_max;
			}
			// Uses the same x spacing and y mapping as the reference curve, but over 40 segments.
			for (int i = 0; i < data_x1.length - 1; i++) {
				canvas.drawLine(PADDING_LEFT + i
						* ((float) chartWidth / (data_x1.length - 1)),
						PADDING_TOP
								+ chartHeight
								- (float) (chartHeight / (float) (Y_LINE - 1))
								* (data_x1[i] / INTERVAL), PADDING_LEFT + (i+1)
						* ((float) chartWidth / (data_x1.length - 1)),
						PADDING_TOP
								+ chartHeight
								- (float) (chartHeight / (float) (Y_LINE - 1))
								* (data_x1[i+1] / INTERVAL), paint);
			}

		}
	}
}
