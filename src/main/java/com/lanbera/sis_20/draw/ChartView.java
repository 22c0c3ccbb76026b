/*
 * Draws a 15-spoke radar chart of the values R1 to R15 with an Ra readout, either on screen
 * through onDraw or into a caller's bitmap through CanvasBitmap. SetInfo must run first: it stores
 * the value array and derives the scale fields (ra, R_max, R_min, Ra) that both draw paths read.
 * Each draw path turns every value into a point on its spoke and joins the points into a closed
 * blue curve when the shared app state allows. It then lays a black grid, spokes, labels and a
 * title over the curve. All positions are fixed pixel offsets from the centre (240, 271), not
 * derived from the view size.
 */
package com.lanbera.sis_20.draw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.Data;
import com.lanbera.sis_20.ui.NewsFragment;

import java.text.DecimalFormat;

@SuppressLint("ResourceAsColor")
public class ChartView extends View {

    /**
     * Filled on each draw with the screen x of each value's point; index i lies on the spoke at 90
     * - 24*i degrees, so R1 points straight up and later entries step clockwise.
     */
    public float[] Data_X = new float[15];//x轴坐标点
    /**
     * Same indexing, screen y. SetInfo's parameter of the same name does not write this field;
     * that array goes to fRiData1to15.
     */
    public float[] Data_Y = new float[15];//y轴坐标点
    public int XLabel;//x轴中心点
    public int YLabel;//y轴中心点
    /**
     * Needs at least 15 entries, since a draw reads indices 0 to 14. While it is null, both draw
     * paths draw nothing.
     */
    public float[] fRiData1to15;//传入的数据
    private double pi = 3.14159265;//圆周率π

    //显示ui界面
    private float small = 0;//缩放系数
    /**
     * Pixel radius of the ring where value 0 sits; the outer edge of the chart is at 2*ra.
     */
    private int ra = 0;
    public String Title;
    public int XLength = 5;
    public int YLength = 5;
    /**
     * Printed beside the outer ring as the top of the scale.
     */
    float R_max = 0;
    /**
     * Negative scale divisor, recomputed from R_min inside each draw loop.
     */
    int fuzuo_max = 0;
    float R_min = 0;

    private String Ra;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With small = 0.64, a maxfData of 100 or less gives ra = (int)(150*0.64) = 96 and an outer
     * label of 100; a maxfData of 200 gives ra = (int)(200*1.5*0.64) = 192 and a label of 200. In
     * both cases a value equal to the label lands on the outer ring, because its radius is ra +
     * 1.5*value*small. fRaCri is formatted to one decimal, so 92.34 becomes "92.3".
     */
    public void SetInfo(DisplayMetrics displayMetrics, float[] Data_Y, float maxfData, float minfData,float fRaCri) {
        XLabel = 240;
        YLabel = 271;
        this.fRiData1to15=Data_Y;
        small = (float) 3.2;
        small = (float) (small / 5);
        if (maxfData<=100){
            ra = (int) (150 * small);
            R_max = 100;
        }else {
            ra = (int) ((maxfData*1.5) * small);
            R_max = (int) maxfData;
        }
        DecimalFormat df = new DecimalFormat("0.0");
        Ra=df.format(fRaCri);
        R_min = minfData;

    }

    /**
     * Point coordinates are recomputed on every draw from the stored values, so changing
     * fRiData1to15 and invalidating the view is enough to move the curve. Unlike CanvasBitmap, the
     * value text under each label is drawn whatever NewsFragment.is_firsts holds.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        System.out.println("---------");
        Paint mPaint = new Paint();
        Paint mPaint2 = new Paint();


        //开启抗锯齿
        mPaint.setAntiAlias(true);
        mPaint2.setAntiAlias(true);

        mPaint2.setColor(0xFF000000);
        mPaint.setColor(0xFF0000FF);
        if (fRiData1to15!=null) {
            //计算曲线对应中心点坐标
            for (int i = 0; i < 15; i++) {
                // For R_min = -50 this gives (int)(-150*1.5) = -225.
                fuzuo_max = (int) (-150 * (Math.abs(R_min) / 100 + 1));
                if (fRiData1to15[i] < 0) {
                    // Negative values shrink inward from ra: the small factors cancel, leaving
                    // radius ra - 1.5*v*ra/fuzuo_max. With ra = 96, R_min = -50 and v = -50 that
                    // is 96 - 32 = 64, so the value equal to R_min sits near ra*100/(100+|R_min|).
                    Data_X[i] = (float) (XLabel + (ra / small - 1.5 * fRiData1to15[i] * ra / small / fuzuo_max) * Math.cos(pi * (90 - 24 * i) / 180) * small);
                    Data_Y[i] = (float) (YLabel - (ra / small - 1.5 * fRiData1to15[i] * ra / small / fuzuo_max) * Math.sin(pi * (90 - 24 * i) / 180) * small);
                } else {
                    // Non-negative values use radius ra + 1.5*v*small, so with ra = 96 a value of
                    // 0 sits on the solid ring at 96 and a value of 100 on the outer edge at 192.
                    Data_X[i] = (float) (XLabel + (ra / small + 1.5 * fRiData1to15[i]) * Math.cos(pi * (90 - 24 * i) / 180) * small);
                    Data_Y[i] = (float) (YLabel - (ra / small + 1.5 * fRiData1to15[i]) * Math.sin(pi * (90 - 24 * i) / 180) * small);
                }
            }

            //画出曲线
            mPaint.setStrokeWidth(2);
            // Joins points 0 to 14 pairwise; the closing segment from 14 back to 0, and the dot on
            // 14, come after the loop.
            for (int i = 0; i < 14; i++) {
                mPaint.setStyle(Paint.Style.FILL);
                //曲线状态为演示，同时接收数据且重连
                if (!NewsFragment.is_firsts && MyApplication.data.iDataState == Data.DATA_ALL_DATA) {
                    canvas.drawLine(Data_X[i], Data_Y[i], Data_X[i + 1], Data_Y[i + 1], mPaint);
                    canvas.drawCircle(Data_X[i], Data_Y[i], 3, mPaint);
                }
            }
            if (!NewsFragment.is_firsts && MyApplication.data.iDataState == Data.DATA_ALL_DATA) {
                canvas.drawLine(Data_X[14], Data_Y[14], Data_X[0], Data_Y[0], mPaint);
                canvas.drawCircle(Data_X[14], Data_Y[14], 3, mPaint);
            }
            //画网格

            mPaint.setStrokeWidth(1);
            // mPaint is reused for the grid, so the colour switches only after the curve is drawn,
            // leaving the curve blue beneath black grid lines.
            mPaint.setColor(0xFF000000);

            // Ring radii step by ra/4: i = 4 gives the solid zero ring at ra, the other i give
            // dashed rings up to 7*ra/4, and i = 0 draws only a filled centre dot. The outer
            // border at 2*ra comes from the polygon edges in the next loop.
            for (int i = 0; i < 8; i++) {
                if (i == 0) {
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(XLabel, YLabel, 5, mPaint);
                } else if (i == 4) {
                    mPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(XLabel, YLabel, i * (ra * 2.0f / 8), mPaint);
                } else {
                    mPaint2.setStyle(Paint.Style.STROKE);
                    float[] arr = new float[]{5, 5, 5, 5};//画虚线
                    mPaint2.setPathEffect(new DashPathEffect(arr, 1));
                    canvas.drawCircle(XLabel, YLabel, i * (ra * 2.0f / 8), mPaint2);
                }
            }
            for (int i = 0; i < 15; i++) {
                // Spoke from the centre to the outer radius 2*ra, at the same angle used for the
                // data point of index i.
                canvas.drawLine(XLabel, YLabel, XLabel + (float) (ra * 2 *  Math.cos(pi * (90 - 24 * i) / 180)), YLabel - (float) (ra * 2 *  Math.sin(pi * (90 - 24 * i) / 180)), mPaint);
                // Edge to the next spoke's tip; at i = 14 the angle 90 - 24*15 = -270 degrees
                // equals 90, which closes the 15-sided border back at R1.
                canvas.drawLine(XLabel + (float) (ra * 2 *  Math.cos(pi * (90 - 24 * i) / 180)), YLabel - (float) (ra * 2 *  Math.sin(pi * (90 - 24 * i) / 180)), XLabel + (float) (ra * 2 *  Math.cos(pi * (90 - 24 * (i + 1)) / 180)), YLabel - (float) (ra * 2 *  Math.sin(pi * (90 - 24 * (i + 1)) / 180)), mPaint);
                mPaint.setTextSize(15);
                XLength = Data_X[i] >= XLabel ? 5 : -25;
                YLength = Data_Y[i] >= YLabel ? 5 : -25;
                mPaint.setStyle(Paint.Style.FILL);
                // The label sits 25 px beyond the border, and the value is drawn 15 px lower; the
                // (int) cast truncates, so -3.7 shows as -3.
                canvas.drawText("R" + (i + 1), XLabel + (float) ((ra * 2 + 25) * Math.cos(pi * (90 - 24 * i) / 180)), YLabel - (float) ((ra * 2 + 25) *  Math.sin(pi * (90 - 24 * i) / 180)), mPaint);
                canvas.drawText("" + (int) (fRiData1to15[i]), XLabel + (float) ((ra * 2 + 25) * Math.cos(pi * (90 - 24 * i) / 180)), YLabel - (float) ((ra * 2 + 25) *  Math.sin(pi * (90 - 24 * i) / 180)) + 15, mPaint);
            }
            mPaint.setTextSize(18);
            canvas.drawText("Ra = " + Ra, XLabel + (float) ((ra * 2 + 65) * Math.cos(pi * (-102) / 180)) + 20, YLabel - (float) ((ra * 2 + 65) *  Math.sin(pi * (-102) / 180)) + 20, mPaint);
            // Scale marks sit at 102 degrees, just left of the R1 spoke: "0" beside the zero ring
            // and R_max beside the outer border.
            canvas.drawText("0", XLabel + (float) ((ra + 5) * Math.cos(pi * (102) / 180)), YLabel - (float) ((ra + 5) *  Math.sin(pi * (102) / 180)), mPaint);
            canvas.drawText(R_max + "", XLabel + (float) ((ra * 2 + 5) * Math.cos(pi * (102) / 180)), YLabel - (float) ((ra * 2 + 5) *  Math.sin(pi * (102) / 180)), mPaint);
            mPaint.setTextSize(22);
            // Title at a fixed y of 30, near the top edge.
            canvas.drawText("CRI 1", XLabel - 20, 30, mPaint);
        }
    }


    /**
     * Runs the same geometry as onDraw into the given bitmap and returns that same object, so the
     * bitmap must be mutable, since a Canvas on an immutable one throws. Here the value texts and
     * the Ra line are drawn only when is_firsts is false, the Ra line sits 15 px higher, and the
     * title uses size 18 instead of 22.
     */
    public Bitmap CanvasBitmap(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);

        Paint paint=new Paint();
        // CLEAR mode sets every pixel to transparent, so earlier content in a reused bitmap does
        // not show through the new chart.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);

        Paint mPaint = new Paint();
        Paint mPaint2 = new Paint();


        //开启抗锯齿
        mPaint.setAntiAlias(true);
        mPaint2.setAntiAlias(true);

        mPaint2.setColor(0xFF000000);
        mPaint.setColor(0xFF0000FF);
        if (fRiData1to15!=null) {
            //计算曲线对应中心点坐标
            for (int i = 0; i < 15; i++) {
                fuzuo_max = (int) (-150 * (Math.abs(R_min) / 100 + 1));
                if (fRiData1to15[i] < 0) {
                    Data_X[i] = (float) (XLabel + (ra / small - 1.5 * fRiData1to15[i] * ra / small / fuzuo_max) * Math.cos(pi * (90 - 24 * i) / 180) * small);
                    Data_Y[i] = (float) (YLabel - (ra / small - 1.5 * fRiData1to15[i] * ra / small / fuzuo_max) * Math.sin(pi * (90 - 24 * i) / 180) * small);
                } else {
                    Data_X[i] = (float) (XLabel + (ra / small + 1.5 * fRiData1to15[i]) * Math.cos(pi * (90 - 24 * i) / 180) * small);
                    Data_Y[i] = (float) (YLabel - (ra / small + 1.5 * fRiData1to15[i]) * Math.sin(pi * (90 - 24 * i) / 180) * small);
                }
            }

            //画出曲线
            mPaint.setStrokeWidth(2);
            for (int i = 0; i < 14; i++) {
                mPaint.setStyle(Paint.Style.FILL);
                //曲线状态为演示，同时接收数据且重连
                if (!NewsFragment.is_firsts && MyApplication.data.iDataState == Data.DATA_ALL_DATA) {
                    canvas.drawLine(Data_X[i], Data_Y[i], Data_X[i + 1], Data_Y[i + 1], mPaint);
                    canvas.drawCircle(Data_X[i], Data_Y[i], 3, mPaint);
                }
            }
            if (!NewsFragment.is_firsts && MyApplication.data.iDataState == Data.DATA_ALL_DATA) {
                canvas.drawLine(Data_X[14], Data_Y[14], Data_X[0], Data_Y[0], mPaint);
                canvas.drawCircle(Data_X[14], Data_Y[14], 3, mPaint);
            }
            //画网格

            mPaint.setStrokeWidth(1);
            mPaint.setColor(0xFF000000);

            for (int i = 0; i < 8; i++) {
                if (i == 0) {
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(XLabel, YLabel, 5, mPaint);
                } else if (i == 4) {
                    mPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(XLabel, YLabel, i * (ra * 2.0f / 8), mPaint);
                } else {
                    mPaint2.setStyle(Paint.Style.STROKE);
                    float[] arr = new float[]{5, 5, 5, 5};//画虚线
                    mPaint2.setPathEffect(new DashPathEffect(arr, 1));
                    canvas.drawCircle(XLabel, YLabel, i * (ra * 2.0f / 8), mPaint2);
                }
            }
            for (int i = 0; i < 15; i++) {
                canvas.drawLine(XLabel, YLabel, XLabel + (float) (ra * 2 * Math.cos(pi * (90 - 24 * i) / 180)), YLabel - (float) (ra * 2 * Math.sin(pi * (90 - 24 * i) / 180)), mPaint);
                canvas.drawLine(XLabel + (float) (ra * 2 * Math.cos(pi * (90 - 24 * i) / 180)), YLabel - (float) (ra * 2 * Math.sin(pi * (90 - 24 * i) / 180)), XLabel + (float) (ra * 2 * Math.cos(pi * (90 - 24 * (i + 1)) / 180)), YLabel - (float) (ra * 2 * Math.sin(pi * (90 - 24 * (i + 1)) / 180)), mPaint);
                mPaint.setTextSize(15);
                XLength = Data_X[i] >= XLabel ? 5 : -25;
                YLength = Data_Y[i] >= YLabel ? 5 : -25;
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawText("R" + (i + 1), XLabel + (float) ((ra * 2 + 25) * Math.cos(pi * (90 - 24 * i) / 180)), YLabel - (float) (((ra * 2 + 25)) * Math.sin(pi * (90 - 24 * i) / 180)), mPaint);
                if (!NewsFragment.is_firsts) {
                    canvas.drawText("" + (int) (fRiData1to15[i]), XLabel + (float) ((ra * 2 + 25) * Math.cos(pi * (90 - 24 * i) / 180)), YLabel - (float) (((ra * 2 + 25)) * Math.sin(pi * (90 - 24 * i) / 180)) + 15, mPaint);
                }
            }
            mPaint.setTextSize(18);
            if (!NewsFragment.is_firsts) {
                canvas.drawText("Ra = " + Ra, XLabel + (float) ((ra * 2 + 65) * Math.cos(pi * (-102) / 180)) + 20, YLabel - (float) ((ra * 2 + 65) * Math.sin(pi * (-102) / 180)) + 5, mPaint);
            }
            canvas.drawText("0", XLabel + (float) ((ra + 5) * Math.cos(pi * (102) / 180)), YLabel - (float) ((ra + 5) * Math.sin(pi * (102) / 180)), mPaint);
            canvas.drawText(R_max + "", XLabel + (float) ((ra * 2 + 5) * Math.cos(pi * (102) / 180)), YLabel - (float) ((ra * 2 + 5) * Math.sin(pi * (102) / 180)), mPaint);
            mPaint.setTextSize(18);
            canvas.drawText("CRI 1", XLabel - 20, 30, mPaint);
        }
        return bitmap;
    }
}
