/*
 * Draws a TM-30 panel. It shows the Rf, Rg, CCT and Duv values, a legend, axes and a grid, then
 * the reference curve in black and the test curve in red. setInfo stores the Data and its TM
 * result, but onDraw reads the test spectrum from MyApplication.spectrum_num on each draw. A new
 * spectrum therefore shows on the next redraw even without a new setInfo call. All offsets and
 * text sizes are raw pixels, not scaled by screen density.
 */
package com.lanbera.tm30;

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

/**
 * 光谱分布图：参考光源光谱与测试光源光谱，均归一到峰值 1，380-780nm
 */
@SuppressLint("ResourceAsColor")
public class TMView1 extends View {

	// 左上右下间距
	private static final int PADDING_TOP = 200;
	private static final int PADDING_BOTTOM = 80;
	private static final int PADDING_RIGHT = 50;
	private static final int PADDING_LEFT = 100;

	// 设置Y轴上下间隔
	private static final float INTERVAL = 0.2f;
	// 设置X,Y轴坐标的线的数量
	private static final int X_LINE = 9;
	/**
	 * Seven lines spaced by INTERVAL make the Y axis run from 0 to 1.2.
	 */
	private static final int Y_LINE = 7;

	// 字体大小
	private static final int TEXT_SIZE = 25;

	private TM tTm = null;
	private Data data = null;

	public TMView1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only stores the values; the caller requests the redraw. Until a TM result and a spectrum
	 * exist, onDraw draws only the axes, the legend and the bare labels.
	 */
	public void setInfo(DisplayMetrics dm, Data data) {
		this.tTm = data.getTm();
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

		// The plot area inside the fixed margins, with 280 px taken vertically and 150 px
		// horizontally.
		int chartHeight = getHeight() - PADDING_BOTTOM - PADDING_TOP;
		int chartWidth = getWidth() - PADDING_LEFT - PADDING_RIGHT;

		float[] spectrum = MyApplication.spectrum_num;
		// Both are needed; without them the value labels stay blank and no curves are drawn.
		boolean hasResult = tTm != null && spectrum != null;

		// 数值
		canvas.drawText("Rf     " + (hasResult ? Tool.df0.format(tTm.RF_all) : ""),
				PADDING_LEFT, 50, paint);
		canvas.drawText("Rg     " + (hasResult ? Tool.df0.format(tTm.Rg) : ""),
				PADDING_LEFT, 100, paint);
		canvas.drawText("CCT(K)     " + (hasResult ? Tool.df0.format(data
				.getDataFloatByDataType(Data.DataType_CCT)) : ""),
				PADDING_LEFT + 200, 50, paint);
		canvas.drawText("Duv     " + (hasResult ? Tool.df5.format(data
				.getDataFloatByDataType(Data.DataType_duv)) : ""),
				PADDING_LEFT + 200, 100, paint);

		// 绘制坐标轴
		canvas.drawLine(PADDING_LEFT, PADDING_TOP, PADDING_LEFT, PADDING_TOP
				+ chartHeight, paint);
		canvas.drawLine(PADDING_LEFT, PADDING_TOP + chartHeight, PADDING_LEFT
				+ chartWidth, PADDING_TOP + chartHeight, paint);

		// 绘制横坐标的刻度: 380 to 780 nm in steps of 50
		for (int i = 0; i < X_LINE; i++) {
			// Example: with a chartWidth of 800 the ticks are 100 px apart, one per 50 nm, and i =
			// 8 lands at 780.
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

		// 绘制纵坐标刻度: 1.2 at the top down to 0
		for (int i = 0; i < Y_LINE; i++) {
			float y = PADDING_TOP + i * (chartHeight / (float) (Y_LINE - 1));
			canvas.drawLine(PADDING_LEFT - 10, y, PADDING_LEFT, y, paint);
			canvas.drawText(Tool.df1.format((Y_LINE - 1 - i) * INTERVAL),
					PADDING_LEFT - 55, y + 15, paint);
			if (i != Y_LINE - 1) {
				canvas.drawLine(PADDING_LEFT, y, PADDING_LEFT + chartWidth, y,
						paint_dash);
			}
		}

		// 图例
		paint.setColor(Color.RED);
		canvas.drawLine(PADDING_LEFT, 150, PADDING_LEFT + 50, 150, paint);
		canvas.drawText("Test source", PADDING_LEFT + 60, 160, paint);
		paint.setColor(Color.BLACK);
		canvas.drawLine(PADDING_LEFT + 280, 150, PADDING_LEFT + 330, 150, paint);
		canvas.drawText("Reference source", PADDING_LEFT + 340, 160, paint);

		if (!hasResult) {
			return;
		}

		// 参考光源: SPD_REF holds 380 to 780 nm at 1 nm, already scaled to a peak of 1.
		float step = (float) chartWidth / (tTm.SPD_REF.length - 1);
		// Pixels per 1.0 of value, which is chartHeight / 1.2. Example: a chartHeight of 600 gives
		// 500, so a peak of 1 sits 100 px below the top line.
		float unit = chartHeight / (float) (Y_LINE - 1) / INTERVAL;
		for (int i = 0; i < tTm.SPD_REF.length - 1; i++) {
			canvas.drawLine(PADDING_LEFT + i * step,
					PADDING_TOP + chartHeight - unit * tTm.SPD_REF[i],
					PADDING_LEFT + (i + 1) * step,
					PADDING_TOP + chartHeight - unit * tTm.SPD_REF[i + 1], paint);
		}

		// 测试光源: the spectrum is kept at 0.1 nm from 380 nm, so every 10th sample gives 1 nm,
		// padded with the last sample where it ends early (as ParaCalculation.calTM reads it).
		float[] spd = new float[tTm.SPD_REF.length];
		float spec_max = 0;
		for (int i = 0; i < spd.length; i++) {
			// Example: with 3000 samples, every i from 300 on repeats the last sample.
			spd[i] = spectrum[Math.min(10 * i, spectrum.length - 1)];
			if (spec_max < spd[i]) {
				spec_max = spd[i];
			}
		}
		paint.setColor(Color.RED);
		for (int i = 0; i < spd.length - 1; i++) {
			// Dividing by spec_max puts the test curve's peak at 1, the same as the reference.
			canvas.drawLine(PADDING_LEFT + i * step,
					PADDING_TOP + chartHeight - unit * spd[i] / spec_max,
					PADDING_LEFT + (i + 1) * step,
					PADDING_TOP + chartHeight - unit * spd[i + 1] / spec_max, paint);
		}
	}
}
