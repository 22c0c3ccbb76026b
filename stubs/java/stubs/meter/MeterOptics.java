package stubs.meter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simulated meter, optics and electronics: a 288-pixel array spectrometer with a 16-bit ADC and a
 * four-level illuminance detector, looking at a blackbody source.
 * <p>
 * The unit's characteristics are those its factory calibration files describe (the same formats
 * the app reads, e.g. the default set in src/main/assets): pixel wavelength from the cubic of
 * wavecor_high.dat (first row up to 600 nm, second row above), spectral response 1/K from
 * high.cal (K at 0.1 nm from 380 nm, so that P = K * AD / t), the non-linearity that
 * ModePhe_High.dat corrects, and the detector's K (E.dat) and level offsets and ratios (FluxK.dat).
 * A missing file leaves a plain default (flat response, linear, one count per lux).
 * <p>
 * AD of pixel i = dark offset + dark current * t + signal, signal = t * P(lambda_i) / K(lambda_i)
 * (a quarter of it on the Low gain), bent by the non-linearity, plus read noise, clipped at
 * 65535. P is a Planck spectrum at the set temperature, scaled so that 683 * sum(V * P) over
 * 380-780 nm gives the set illuminance (V approximated by a Gaussian). A covered probe sees no
 * light.
 */
class MeterOptics {
	static final int PIXELS = 288;
	static final float FULL_SCALE = 65535f;
	static final float DARK_OFFSET = 200f;
	/** counts per ms */
	static final float DARK_CURRENT = 0.01f;
	static final float READ_NOISE = 2f;
	static final float LOW_GAIN = 0.25f;
	static final double K_MIN_WL = 380.0;
	static final double K_STEP = 0.1;
	private static final double C2 = 1.438833E7;// nm*K

	private final float[] wavelength = new float[PIXELS];
	/** counts per ms per W/(m2 nm), High gain */
	private final double[] response = new double[PIXELS];
	private final List<float[]> linearity = new ArrayList<float[]>();
	private double detectorK = 1.0;// lux per count on level 2
	private final float[] detectorZero = new float[4];
	private final float[] detectorRatio = { 1f, 1f, 1f, 1f };// K12, K23, K34 at 1..3
	private final Random random = new Random(20240101L);

	private volatile double temperature;
	private volatile double lux = 500.0;
	private volatile boolean covered = false;

	MeterOptics(File calibrationDir, double temperature) {
		this.temperature = temperature;
		float[][] cubic = readCubic(new File(calibrationDir, "wavecor_high.dat"));
		for (int i = 0; i < PIXELS; i++) {
			float[] c = cubic[0];
			float wl = c[0] + c[1] * i + c[2] * i * i + c[3] * i * i * i;
			if (wl > 600f) {
				c = cubic[1];
				wl = c[0] + c[1] * i + c[2] * i * i + c[3] * i * i * i;
			}
			wavelength[i] = wl;
		}
		double[] k = readK(new File(calibrationDir, "high.cal"));
		for (int i = 0; i < PIXELS; i++) {
			response[i] = responseAt(k, wavelength[i]);
		}
		readLinearity(new File(calibrationDir, "ModePhe_High.dat"));
		readDetector(new File(calibrationDir, "E.dat"), new File(calibrationDir, "FluxK.dat"));
	}

	void setTemperature(double kelvin) {
		temperature = kelvin;
	}

	void setIlluminance(double lx) {
		lux = lx;
	}

	void setCovered(boolean c) {
		covered = c;
	}

	// ------------------------------------------------------------ spectrometer

	/**
	 * @param gain
	 *            0 High, 1 Low
	 * @return the AD values of all pixels, averaged over avg frames
	 */
	float[] sample(int gain, float intTime, int avg) {
		double scale = sourceScale();
		float[] ad = new float[PIXELS];
		for (int i = 0; i < PIXELS; i++) {
			double signal = covered ? 0 : intTime * response[i] * scale * planck(wavelength[i]);
			if (gain != 0) {
				signal *= LOW_GAIN;
			}
			double value = DARK_OFFSET + DARK_CURRENT * intTime + bend(signal);
			synchronized (random) {
				value += random.nextGaussian() * READ_NOISE / Math.sqrt(avg);
			}
			ad[i] = (float) Math.max(0, Math.min(FULL_SCALE, value));
		}
		return ad;
	}

	static boolean isOver(float[] ad) {
		for (float v : ad) {
			if (v >= FULL_SCALE) {
				return true;
			}
		}
		return false;
	}

	/** counts the app's linearity correction (ad * k(ad)) turns back into signal */
	private double bend(double signal) {
		if (linearity.size() < 2 || signal <= 0) {
			return signal;
		}
		double m = signal;
		for (int n = 0; n < 30; n++) {
			m = signal / correctK((float) m);
		}
		return m;
	}

	/** the same piecewise-linear k(ad) as the app's LinearCorrect */
	private float correctK(float ad) {
		int right = linearity.size() - 1;
		for (int i = 1; i <= linearity.size() - 2; i++) {
			if (ad <= linearity.get(i)[0]) {
				right = i;
				break;
			}
		}
		float[] a = linearity.get(right - 1);
		float[] b = linearity.get(right);
		return a[1] + (b[1] - a[1]) * (ad - a[0]) / (b[0] - a[0]);
	}

	/** relative blackbody spectrum, lambda in nm */
	private double planck(double wl) {
		return 1.0 / Math.pow(wl, 5) / (Math.exp(C2 / (wl * temperature)) - 1.0);
	}

	private static double vLambda(double wl) {
		double x = wl / 1000.0 - 0.559;
		return 1.019 * Math.exp(-285.4 * x * x);
	}

	/** factor on planck() giving W/(m2 nm) at the set illuminance */
	private double sourceScale() {
		double sum = 0;
		for (int wl = 380; wl <= 780; wl++) {
			sum += vLambda(wl) * planck(wl);
		}
		return lux / (683.0 * sum);
	}

	private static double responseAt(double[] k, double wl) {
		int last = k.length - 1;
		double edge;
		double pos = (wl - K_MIN_WL) / K_STEP;
		if (pos < 0) {
			edge = k[0];
		} else if (pos >= last) {
			edge = k[last];
		} else {
			int i = (int) pos;
			edge = k[i] + (k[i + 1] - k[i]) * (pos - i);
		}
		if (!(edge > 0)) {
			return 0;
		}
		double r = 1.0 / edge;
		// outside the calibrated range the response falls off
		if (pos < 0) {
			double d = -pos * K_STEP / 30.0;
			r *= Math.exp(-d * d);
		} else if (pos > last) {
			double d = (pos - last) * K_STEP / 60.0;
			r *= Math.exp(-d * d);
		}
		return r;
	}

	// ------------------------------------------------------------ detector

	/**
	 * @param level
	 *            1 (most sensitive) to 4
	 */
	float detectorAD(int level) {
		double counts = covered ? 0 : lux / detectorK;
		double gain;
		switch (level) {
		case 1:
			gain = detectorRatio[1];
			break;
		case 2:
			gain = 1;
			break;
		case 3:
			gain = 1 / detectorRatio[2];
			break;
		default:
			gain = 1 / (detectorRatio[2] * detectorRatio[3]);
			break;
		}
		double value = detectorZero[level - 1] + counts * gain;
		synchronized (random) {
			value += random.nextGaussian() * READ_NOISE;
		}
		return (float) Math.max(0, Math.min(FULL_SCALE, value));
	}

	/**
	 * @return the most sensitive level that is not near full scale, for level 0
	 */
	int detectorAutoLevel() {
		for (int level = 1; level < 4; level++) {
			if (detectorAD(level) < 0.9f * FULL_SCALE) {
				return level;
			}
		}
		return 4;
	}

	// ------------------------------------------------------------ calibration files

	private static float[][] readCubic(File f) {
		float[][] cubic = { { 178.0808f, 3.003301f, -0.009130992f, 4.449617e-05f },
				{ 178.0808f, 3.003301f, -0.009130992f, 4.449617e-05f } };
		List<String> lines = readLines(f);
		for (int row = 0; row < 2 && row < lines.size(); row++) {
			String[] p = lines.get(row).trim().split("\\s+");
			if (p.length < 4) {
				break;
			}
			try {
				for (int j = 0; j < 4; j++) {
					cubic[row][j] = Float.parseFloat(p[j]);
				}
			} catch (NumberFormatException e) {
				break;
			}
		}
		if (lines.size() == 1) {
			cubic[1] = cubic[0];
		}
		return cubic;
	}

	private static double[] readK(File f) {
		List<Double> values = new ArrayList<Double>();
		StringBuilder text = new StringBuilder();
		for (String line : readLines(f)) {
			text.append(line).append('\n');
		}
		Matcher m = Pattern.compile("<k>\\s*([^<\\s]+)\\s*</k>").matcher(text);
		while (m.find()) {
			try {
				values.add(Double.valueOf(m.group(1)));
			} catch (NumberFormatException e) {
				values.add(0.0);
			}
		}
		if (values.isEmpty()) {
			values.add(8.0);// the app's placeholder K
		}
		double[] k = new double[values.size()];
		for (int i = 0; i < k.length; i++) {
			k[i] = values.get(i);
		}
		return k;
	}

	private void readLinearity(File f) {
		for (String line : readLines(f)) {
			String[] p = line.trim().split("\\s+");
			if (p.length < 2) {
				break;
			}
			try {
				float ad = Float.parseFloat(p[0]);
				float k = Float.parseFloat(p[1]);
				if (ad < 0 || k <= 0) {
					break;
				}
				linearity.add(new float[] { ad, k });
			} catch (NumberFormatException e) {
				break;
			}
		}
		java.util.Collections.sort(linearity, new java.util.Comparator<float[]>() {
			@Override
			public int compare(float[] a, float[] b) {
				return Float.compare(a[0], b[0]);
			}
		});
	}

	private void readDetector(File eFile, File fluxFile) {
		for (String line : readLines(eFile)) {
			Float v = tagValue(line, "K:");
			if (v != null && v > 0) {
				detectorK = v;
			}
		}
		String[] zeros = { "Zero1:", "Zero2:", "Zero3:", "Zero4:" };
		String[] ratios = { null, "K12:", "K23:", "K34:" };
		for (String line : readLines(fluxFile)) {
			for (int i = 0; i < 4; i++) {
				Float z = tagValue(line, zeros[i]);
				if (z != null) {
					detectorZero[i] = z;
				}
				Float r = ratios[i] == null ? null : tagValue(line, ratios[i]);
				if (r != null && r > 0) {
					detectorRatio[i] = r;
				}
			}
		}
	}

	private static Float tagValue(String line, String tag) {
		int index = line.indexOf(tag);
		if (index < 0) {
			return null;
		}
		try {
			return Float.valueOf(line.substring(index + tag.length()).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static List<String> readLines(File f) {
		List<String> lines = new ArrayList<String>();
		if (!f.isFile()) {
			return lines;
		}
		try {
			BufferedReader r = new BufferedReader(new FileReader(f));
			try {
				String line;
				while ((line = r.readLine()) != null) {
					lines.add(line);
				}
			} finally {
				r.close();
			}
		} catch (IOException e) {
			System.err.println("SimMeter: cannot read " + f + ": " + e);
		}
		return lines;
	}
}
