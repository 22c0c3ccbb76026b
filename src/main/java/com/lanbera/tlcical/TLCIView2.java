/*
 * Draws the TLCI score and a 6 × 3 grid of 18 colour patches. Each outer square is filled from the
 * R_S/G_S/B_S arrays, and a smaller centered square inside it is filled from the R_T/G_T/B_T
 * arrays. The square size comes from the view width alone, and nothing is drawn for the patches
 * until setInfo provides a TLCICal.
 */
package com.lanbera.tlcical;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.lanbera.util.Tool;

@SuppressLint("ResourceAsColor")
public class TLCIView2 extends View {

	// 左上右下间距
	private static final int PADDING_TOP = 200;
	private static final int PADDING_BOTTOM = 80;
	private static final int PADDING_LEFT = 60;
	private static final int PADDING_RIGHT = 60;

	// 设置X,Y轴坐标的线的数量
	private static final int X_LINE = 6;
	private static final int Y_LINE = 3;

	// 字体大小
	private static final int TEXT_SIZE = 25;

	TLCICal tlciCal;

	public TLCIView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInfo(DisplayMetrics dm, TLCICal tlciCal) {
		this.tlciCal = tlciCal;
	}

	@SuppressLint("DrawAllocation")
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

		int chartWidth = getWidth() - PADDING_LEFT - PADDING_RIGHT;

		// Six cells share the width with 5 px gaps, and the inner square is 3/4 of a cell. For
		// example, a width of 960 gives (960 − 25) / 6 = 155, an inner size of 116, and padd = 160
		// − 116 = 44.
		int rSize = (chartWidth - 5 * (X_LINE - 1)) / X_LINE;
		int rSize1 = (int) (rSize * 3 / 4.0);
		int aa = rSize + 5;
		int padd = aa - rSize1;
		// This bare label is drawn again, with the score, at the same spot once tlciCal is set.
		canvas.drawText("TLCI-2012: ", chartWidth / 2, 100, paint);

		if (tlciCal != null) {
			paint.setTextSize(TEXT_SIZE);
			canvas.drawText(
					"TLCI-2012: " + Tool.df0.format(tlciCal.Qa_TLCI),
					chartWidth / 2, 100, paint);

			for (int y = 0; y < Y_LINE; y++) {
				for (int x = 0; x < X_LINE; x++) {
					RectF r1 = new RectF();
					r1.left = PADDING_LEFT + x * (rSize + 5);
					r1.top = PADDING_TOP + y * (rSize + 5);
					r1.right = r1.left + rSize;
					r1.bottom = r1.top + rSize;

					// x + y × 6 runs from 0 to 17, one index per entry of the 18-long colour
					// arrays.
					paint.setColor(Color.rgb(tlciCal.R_S[x + y * X_LINE],
							tlciCal.G_S[x + y * X_LINE],
							tlciCal.B_S[x + y * X_LINE]));
					paint.setStyle(Style.FILL);
					canvas.drawRect(r1, paint);

					// 内方块居中于外方块
					RectF r2 = new RectF();
					// The inner stride rSize1 + padd equals the outer stride rSize + 5, so each
					// inner square keeps the same inset of rSize/2 − rSize1/2, for example 77 − 58
					// = 19, inside its own outer square.
					r2.left = PADDING_LEFT + (rSize / 2 - rSize1 / 2) + x * (rSize1 + padd);
					r2.top = PADDING_TOP + (rSize / 2 - rSize1 / 2) + y * (rSize1 + padd);
					r2.right = r2.left + rSize1;
					r2.bottom = r2.top + rSize1;

					paint.setColor(Color.rgb(tlciCal.R_T[x + y * X_LINE],
							tlciCal.G_T[x + y * X_LINE],
							tlciCal.B_T[x + y * X_LINE]));
					paint.setStyle(Style.FILL);
					canvas.drawRect(r2, paint);
				}
			}
		}
	}
}
