/*
 * Draws a bordered table split into 14 equal rows: a TLCI title row, a header row for Sector,
 * Lightness, Chroma and Hue, then one row per sector. Quarter-width dividers below the title form
 * the four columns. The sector names and the per-sector results from a TLCICal are filled in only
 * after setInfo has supplied one.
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

import com.lanbera.util.Tool;

@SuppressLint("ResourceAsColor")
public class TLCIView3 extends View {

	// 左上右下间距
	private static final int PADDING_TOP = 100;
	private static final int PADDING_BOTTOM = 80;
	private static final int PADDING_LEFT = 60;
	private static final int PADDING_RIGHT = 60;

	// 设置Y轴坐标的线的数量
	private static final int Y_LINE = 14;

	// 字体大小
	private static final int TEXT_SIZE = 25;

	TLCICal tlciCal = null;

	public TLCIView3(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInfo(DisplayMetrics dm, TLCICal tlciCal) {
		this.tlciCal = tlciCal;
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
		// STROKE is needed only for the border rectangle; the style switches to FILL before any
		// text is drawn.
		paint.setStyle(Style.STROKE);

		Paint paint_dash = new Paint();
		paint_dash.setAntiAlias(true);
		paint_dash.setStyle(Style.STROKE);
		paint_dash.setColor(Color.GRAY);
		paint_dash.setStrokeWidth(1);

		int chartHeight = getHeight() - PADDING_BOTTOM - PADDING_TOP;
		int chartWidth = getWidth() - PADDING_LEFT - PADDING_RIGHT;

		canvas.drawRect(PADDING_LEFT, PADDING_TOP, PADDING_LEFT + chartWidth,
				PADDING_TOP + chartHeight, paint);
		paint.setStyle(Style.FILL);

		// These two lines close the title row and the header row, each chartHeight / 14 tall.
		canvas.drawLine(PADDING_LEFT, PADDING_TOP + (float) chartHeight
				/ Y_LINE, PADDING_LEFT + chartWidth, PADDING_TOP
				+ (float) chartHeight / Y_LINE, paint_dash);
		canvas.drawLine(PADDING_LEFT,
				PADDING_TOP + (float) chartHeight * 2 / Y_LINE, PADDING_LEFT
						+ chartWidth, PADDING_TOP + (float) chartHeight * 2
						/ Y_LINE, paint_dash);

		// The column dividers start below the title row, so the title spans the full width.
		canvas.drawLine(PADDING_LEFT + (float) chartWidth / 4, PADDING_TOP
				+ (float) chartHeight / Y_LINE, PADDING_LEFT
				+ (float) chartWidth / 4, PADDING_TOP + chartHeight,
				paint_dash);
		canvas.drawLine(PADDING_LEFT + (float) chartWidth / 2, PADDING_TOP
				+ (float) chartHeight / Y_LINE, PADDING_LEFT
				+ (float) chartWidth / 2, PADDING_TOP + chartHeight,
				paint_dash);
		canvas.drawLine(PADDING_LEFT + (float) chartWidth * 3 / 4, PADDING_TOP
				+ (float) chartHeight / Y_LINE, PADDING_LEFT
				+ (float) chartWidth * 3 / 4, PADDING_TOP + chartHeight,
				paint_dash);

		canvas.drawText("TLCI", PADDING_LEFT + (float) chartWidth / 2, PADDING_TOP
				+ 25, paint);
		canvas.drawText("Sector", PADDING_LEFT + 25,
				PADDING_TOP + (float) chartHeight / Y_LINE + 25, paint);
		canvas.drawText("Lightness", PADDING_LEFT + (float) chartWidth / 4 + 30,
				PADDING_TOP + (float) chartHeight / Y_LINE + 25, paint);
		canvas.drawText("Chroma", PADDING_LEFT + (float) chartWidth * 2 / 4
				+ 20,
				PADDING_TOP + (float) chartHeight / Y_LINE + 25, paint);
		canvas.drawText("Hue", PADDING_LEFT + (float) chartWidth * 3 / 4 + 40,
				PADDING_TOP + (float) chartHeight / Y_LINE + 25, paint);

		if (tlciCal != null) {
			// Sector i sits in row 2 + i, 30 px below that row's top; with a height of 1400,
			// sector 0 sits at 100 + 200 + 30 = 330. The 12 names fill rows 2 to 13 of 14.
			for (int i = 0; i < tlciCal.sectorNames.length; i++) {
				canvas.drawText(
						tlciCal.sectorNames[i],
						PADDING_LEFT + (float) chartWidth / 8 - 15,
						PADDING_TOP + (float) chartHeight * (2 + i) / Y_LINE
								+ 30, paint);
			}
			paint.setColor(Color.BLACK);
			// The Chroma length also bounds the Lightness and Hue indexes; all three arrays have
			// 12 entries. Values go near the middle of each column, at 3/8, 5/8 and 7/8 of the
			// width, shifted left 15 px.
			for (int i = 0; i < tlciCal.Chroma_TLCI.length; i++) {

				canvas.drawText(Tool.df0.format(tlciCal.Lightness_TLCI[i]),
						PADDING_LEFT + (float) chartWidth * 3 / 8 - 15,
						PADDING_TOP + (float) chartHeight * (2 + i) / Y_LINE
								+ 30, paint);
				canvas.drawText(Tool.df0.format(tlciCal.Chroma_TLCI[i]) + "",
						PADDING_LEFT + (float) chartWidth * 5 / 8 - 15,
						PADDING_TOP + (float) chartHeight * (2 + i) / Y_LINE
								+ 30, paint);
				canvas.drawText(Tool.df0.format(tlciCal.Hue_TLCI[i]) + "",
						PADDING_LEFT + (float) chartWidth * 7 / 8 - 15,
						PADDING_TOP + (float) chartHeight * (2 + i) / Y_LINE
								+ 30, paint);
			}
		}

	}
}
