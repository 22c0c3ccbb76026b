package com.lanbera.tm30;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.Data;
import com.lanbera.sis_20.ui.MainActivity;
import com.lanbera.sis_20.ui.NewsFragment;
import com.lanbera.tlcical.TLCICal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Page 8 (tab "tm30") of the main screen before and after a demo result. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Tm30PageTest {

	private static final int W = 1000, H = 880; // chart area 850 x 600 inside the views' paddings
	private static final int TOP = 200; // the chart area's top, below the legend

	private MainActivity main;

	/** Demo mode, tab "tm30" first: the page before a result. */
	private NewsFragment page8() throws Exception {
		// a first start: no result yet, the page's first chart, and the splash screen's default of the
		// data list (parameter 0)
		MyApplication.data = new Data();
		MyApplication.spectrum_num = null;
		MyApplication.data_position = 0;
		MyApplication.datas_position = new int[]{0};
		main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("demo", true)).setup().get();
		idle();
		((ViewGroup) main.findViewById(R.id.mRadioGroup_content)).getChildAt(8).performClick();
		idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof NewsFragment && ((NewsFragment) f).key == 8) {
				return (NewsFragment) f;
			}
		}
		throw new AssertionError("page 8 not created");
	}

	/** Start: the demo result reaches the page already shown. */
	private void result() throws Exception {
		main.findViewById(R.id.start).performClick();
		TextView state = (TextView) main.findViewById(R.id.connect_state);
		for (long end = System.currentTimeMillis() + 20000; !state.getText().toString().contains("LED-3000K"); ) {
			assertTrue("no demo result", System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle();
		}
	}

	@Test
	public void eachOfTheElevenChartsShowsAndDraws() throws Exception {
		NewsFragment page = page8();
		result();
		View[] charts = {page.tmView1, page.tmView2, page.tmView3, page.tmView4, page.tmView5,
				page.tmView6, page.tmView7, page.tmView8, page.tlciView1, page.tlciView2, page.tlciView3};
		for (int pos = 0; pos < charts.length; pos++) {
			page.tvTm30.performClick();
			ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
			list.performItemClick(null, pos, pos);
			idle();
			for (int i = 0; i < charts.length; i++) {
				assertEquals("chart " + pos + " view " + i, i == pos ? View.VISIBLE : View.GONE,
						charts[i].getVisibility());
			}
			Bitmap b = draw(charts[pos]);
			assertTrue("chart " + pos + " drew nothing", inkedPixels(b) > 2000);
		}
	}

	@Test
	public void tmView1AndTlciView1DrawTheSpectraScaledToOneAndThePlanckReference() throws Exception {
		NewsFragment page = page8();
		assertEquals(View.VISIBLE, page.tmView1.getVisibility());
		int[] before = curves(draw(page.tmView1));
		assertEquals("curves before a result", 0, before[0] + before[1]);
		result();
		Data data = MyApplication.data;
		float cct = data.getDataFloatByDataType(Data.DataType_CCT);
		TM tm = data.getTm();
		TLCICal tlci = data.getTlciCal();
		assertNotNull(tm);
		assertNotNull(tlci);
		// SPD_REF after ParaCalculation's scaling: a blackbody at the CCT with its peak at 1,
		// TM at 380..780 nm in 1 nm steps, TLCI at 77 even steps.
		assertArrayEquals(planck(cct, 401), tm.SPD_REF, 1e-3f);
		assertArrayEquals(planck(cct, 77), tlci.SPD_REF, 1e-3f);

		Bitmap tm1 = draw(page.tmView1);
		assertReferenceCurve(tm1, tm.SPD_REF);
		// the measured curve, drawn later in red, would hide the reference where the two meet: an
		// all-zero spectrum leaves it out
		float[] measured = MyApplication.spectrum_num;
		MyApplication.spectrum_num = new float[measured.length];
		assertReferenceCurve(draw(page.tlciView1), tlci.SPD_REF);
		MyApplication.spectrum_num = measured;

		// TMView1 scales both spectra to their peak: each curve spans the chart and tops out at the 1.0
		// line (the axis runs from 0 at the bottom, 80 px up, to 1.2 at the plot's top)
		int[] after = curves(tm1);
		assertTrue("measured curve", after[0] > (W - 150) / 2);
		assertTrue("reference curve", after[1] > (W - 150) / 2);
		int one = TOP + (H - 80 - TOP) / 6;
		assertEquals(one, after[2], 3);
		assertEquals(one, after[3], 3);
	}

	/** Red pixels, black pixels, and the topmost row of each, inside the plot below the legend. */
	private static int[] curves(Bitmap b) {
		int[] pixels = new int[W * H];
		b.getPixels(pixels, 0, W, 0, 0, W, H);
		int[] found = {0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE};
		for (int y = TOP; y < H - 83; y++) {
			for (int x = 103; x < W; x++) {
				int c = pixels[y * W + x];
				int r = Color.red(c), g = Color.green(c), bl = Color.blue(c);
				int kind = r > 180 && g < 90 && bl < 90 ? 0 : r < 70 && g < 70 && bl < 70 ? 1 : -1;
				if (kind >= 0) {
					found[kind]++;
					found[kind + 2] = Math.min(found[kind + 2], y);
				}
			}
		}
		return found;
	}

	/** The reference is drawn in black: in about 20 columns across the chart it sits where ref says. */
	private static void assertReferenceCurve(Bitmap b, float[] ref) {
		int hits = 0, tried = 0;
		for (int i = 1; i < ref.length - 1; i += (ref.length - 1) / 20) {
			int x = Math.round(100 + i * 850f / (ref.length - 1));
			int y = Math.round(200 + 600 - 500 * ref[i]);
			tried++;
			for (int dy = -3; dy <= 3; dy++) {
				int c = b.getPixel(x, y + dy);
				if (Color.red(c) < 90 && Color.green(c) < 90 && Color.blue(c) < 90) {
					hits++;
					break;
				}
			}
		}
		assertEquals("columns with the reference curve", tried, hits);
	}

	private static float[] planck(float cct, int n) {
		float[] s = new float[n];
		double max = 0;
		for (int i = 0; i < n; i++) {
			double l = (380 + i * 400.0 / (n - 1)) * 1e-9;
			s[i] = (float) (1 / (Math.pow(l, 5) * (Math.exp(1.4388e-2 / (l * cct)) - 1)));
			max = Math.max(max, s[i]);
		}
		for (int i = 0; i < n; i++) {
			s[i] /= max;
		}
		return s;
	}

	private static Bitmap draw(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, W, H);
		Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		v.draw(new Canvas(b));
		return b;
	}

	private static int inkedPixels(Bitmap b) {
		int n = 0;
		for (int x = 0; x < b.getWidth(); x += 2) {
			for (int y = 0; y < b.getHeight(); y += 2) {
				if (b.getPixel(x, y) != Color.WHITE) {
					n++;
				}
			}
		}
		return n;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
