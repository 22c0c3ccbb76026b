/*
 * Checks colour results against computed spectra. setUp loads the CIE tables, copies the default
 * calibration files into the meter folder and initialises a SPICMeterCalc, and measure turns a
 * spectral power into the AD counts that meter would read. Each meter test builds a spectrum from
 * planck or band at every meter wavelength and checks CCT, chromaticity, Ra or wavelengths; two
 * tests call the sis_20 tool library directly.
 */
package cn.lanbera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.AssetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Colour tables from the assets, and light measured through a meter set up with the default
 * calibration files: flat K = 1e-5, so dark-free AD = P(λ)·t / 1e-5 at each pixel's wavelength.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ColourCalcTest {
	private static final String SN = "ColourCalcTest";
	private static final float K = 1e-5f;
	private static final float T_MS = 100f;
	private SPICMeterCalc meter;

	@Before
	public void setUp() throws Exception {
		AssetManager am = RuntimeEnvironment.getApplication().getAssets();
		// The colour tables load from the assets before the meter is built; a nonzero return fails
		// setup.
		assertEquals(0, LibCalcColor_Android.GetInstance().CIE_Init(am));
		File dir = new File("/sdcard/MeterFiles/" + SN);
		// mkdirs is not checked, so a folder left by an earlier run is reused and its files
		// overwritten.
		dir.mkdirs();
		// the files MainActivity.init_system_data restores when a meter's own are lost
		for (String name : new String[] { "E.dat", "FluxK.dat", "SIS-20Config.ini", "wavecor_high.dat",
				"ModePhe_High.dat", "high.cal", "Dmat_high.dat" }) {
			InputStream in = am.open(name);
			OutputStream out = new FileOutputStream(new File(dir, name));
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;)
				out.write(b, 0, n);
			in.close();
			out.close();
		}
		meter = new SPICMeterCalc(new ColorDataSPIC());
		assertTrue(meter.specialInit(SN));
		assertTrue(meter.init());
		meter.mObnoFenCorrect.LoadObnoFenData(); // its own loader thread may not have run yet
		// The same integration time that measure multiplies into the AD counts.
		meter.mRealSetIntTime = T_MS;
	}

	private static double planck(double nm, double t) {
		// Planck's spectral shape with wavelength in nm and no constant factor; every caller
		// normalises or scales it, so only ratios matter.
		return 1 / Math.pow(nm, 5) / (Math.exp(1.4388e7 / (nm * t)) - 1);
	}

	private static double band(double nm, double peak) {
		// A Gaussian of height 1 at peak, falling to 1/e at 4 nm either side.
		return Math.exp(-Math.pow((nm - peak) / 4.0, 2));
	}

	private ColorDataSPIC measure(double[] p) {
		float[] ad = new float[p.length];
		for (int i = 0; i < ad.length; i++)
			ad[i] = (float) (p[i] * T_MS / K);
		ColorDataSPIC c = new ColorDataSPIC();
		assertTrue(meter.calcMeas_CalcPLandColorPara(ad, c, SN));
		return c;
	}

	@Test
	public void uiLibraryLoadsTheSameTables() throws Exception {
		assertEquals(0, com.lanbera.sis_20.tool.LibCalcColor_Android.GetInstance()
				.CIE_Init(RuntimeEnvironment.getApplication().getAssets()));
	}

	@Test
	public void uiLibraryTakesA1nmSpectrumThatStartsAbove380nm() throws Exception {
		com.lanbera.sis_20.tool.LibCalcColor_Android ui = com.lanbera.sis_20.tool.LibCalcColor_Android.GetInstance();
		assertEquals(0, ui.CIE_Init(RuntimeEnvironment.getApplication().getAssets()));
		// 381 points at 1 nm steps from 400 to 780 nm, scaled to 1 at 560 nm.
		float[] wl = new float[381];
		float[] p = new float[wl.length];
		for (int i = 0; i < wl.length; i++) {
			wl[i] = 400 + i;
			p[i] = (float) (planck(wl[i], 2856) / planck(560, 2856));
		}
		com.lanbera.sis_20.tool.COLOR_PARA c = new com.lanbera.sis_20.tool.COLOR_PARA();
		ui.CIE_Calc_Color(wl, p, wl.length, c, false, 0f, 0f);
		assertEquals(2856, c.fCCT, 30);
		assertTrue("Ra " + c.fRa, c.fRa > 95);
	}

	@Test
	public void blackbody2856GivesIlluminantA() {
		double[] p = new double[meter.m_fWaveLength.length];
		double s = 0.01 / planck(560, 2856); // 0.01 W·m⁻²·nm⁻¹ at 560 nm
		for (int i = 0; i < p.length; i++)
			p[i] = s * planck(meter.m_fWaveLength[i], 2856);
		ColorDataSPIC c = measure(p);
		// Illuminant A lies at x 0.4476, y 0.4074; the CCT may be off by 5 K.
		assertEquals(2856, c.fCCT, 5);
		assertEquals(0.4476, c.fx, 0.0005);
		assertEquals(0.4074, c.fy, 0.0005);
		// the test light is its own reference: 99.9 also catches a skewed 1 to 5 nm resampling
		assertTrue("Ra " + c.fRa, c.fRa > 99.9);
		// the spectrum comes out as the source: 560 nm is point 1800 of the 0.1 nm grid
		assertEquals(0.01, meter.getSpectrum(0.1f)[1800], 0.0001);
	}

	@Test
	public void narrowBandGivesItsDominantWavelength() {
		double[] p = new double[meter.m_fWaveLength.length];
		for (int i = 0; i < p.length; i++)
			p[i] = 0.01 * band(meter.m_fWaveLength[i], 590);
		ColorDataSPIC c = measure(p);
		// A single 590 nm band must give both peak and dominant wavelength within 1 nm.
		assertEquals(590, c.fLp, 1);
		assertEquals(590, c.fLd, 1);
	}

	@Test
	public void purpleGivesNegativeComplementaryWavelength() {
		double[] p = new double[meter.m_fWaveLength.length];
		for (int i = 0; i < p.length; i++)
			p[i] = 0.01 * (band(meter.m_fWaveLength[i], 450) + band(meter.m_fWaveLength[i], 650));
		ColorDataSPIC c = measure(p);
		assertTrue("Ld " + c.fLd, c.fLd < -500 && c.fLd > -600);
	}
}
