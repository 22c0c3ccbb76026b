package com.lanbera.tm30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The TM-30 page's spectral distribution chart draws the measured and reference spectra. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TMView1Test {
    // below the legend, where only the two curves are red or black
    private static final int CHART_TOP = 200;

    @Test
    public void measurementDrawsBothSpectraScaledToTheirPeak() throws Exception {
        // as the start screen leaves them when no user habit is stored yet
        MyApplication.place = new int[] {0, 1, 2, 3, 4, 5};
        MyApplication.datas_position = new int[] {0};
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("demo", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((LinearLayout) main.findViewById(R.id.mRadioGroup_content)).getChildAt(8).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TMView1 chart = shownChart((ViewPager) main.findViewById(R.id.mViewPager));
        int[] before = curves(chart);
        assertEquals(0, before[0] + before[1]);

        main.findViewById(R.id.start).performClick();
        int[] after = curves(chart);
        for (int i = 0; i < 200 && after[0] == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            after = curves(chart);
        }
        int chartWidth = chart.getWidth() - 150;
        assertTrue("measured curve", after[0] > chartWidth / 2);
        assertTrue("reference curve", after[1] > chartWidth / 2);
        // the 1.0 line: the axis runs from 0 at the bottom (80 px up) to 1.2 at CHART_TOP
        int one = CHART_TOP + (chart.getHeight() - 80 - CHART_TOP) / 6;
        assertEquals(one, after[2], 3);
        assertEquals(one, after[3], 3);
    }

    private static TMView1 shownChart(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i).findViewById(R.id.tmview1);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                return (TMView1) v;
            }
        }
        throw new AssertionError("no TM-30 chart shown");
    }

    /** Red pixels, black pixels, and the topmost row of each, inside the plot. */
    private static int[] curves(TMView1 chart) {
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        chart.draw(new Canvas(bitmap));
        int w = bitmap.getWidth();
        int[] pixels = new int[w * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, bitmap.getHeight());
        int[] found = {0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE};
        for (int y = CHART_TOP; y < chart.getHeight() - 83; y++) {
            for (int x = 103; x < w; x++) {
                int c = pixels[y * w + x];
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                int kind = r > 180 && g < 90 && b < 90 ? 0 : r < 70 && g < 70 && b < 70 ? 1 : -1;
                if (kind >= 0) {
                    found[kind]++;
                    found[kind + 2] = Math.min(found[kind + 2], y);
                }
            }
        }
        return found;
    }
}
