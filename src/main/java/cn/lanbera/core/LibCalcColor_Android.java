/*
 * Computes colour measurements from a sampled light spectrum: peak wavelength and half width, the
 * half-energy wavelength, CIE 1931 xy, CIE 1960 uv and 1976 u'v' chromaticity, correlated colour
 * temperature (CCT) with a signed distance from the reference locus, 15 colour rendering indices
 * with their average, a gamut-area index, and dominant wavelength with purity. A single shared
 * instance holds every lookup table, and CIE_Init fills them from Android assets, so CIE_Init must
 * succeed before any calculation runs. CIE_Calc_Color is the main path. It resamples the input,
 * calls GetColor for chromaticity and blue/green/red luminance shares, searches the CCT table,
 * builds a Planckian or daylight reference spectrum, scores the 15 reflectance samples, and ends
 * in CIE_Calc_Ld_and_Pur. The table readers write the instance fields once, and the calculation
 * methods only read them.
 */
package cn.lanbera.core;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
 * 色彩计算类。
 */

public class LibCalcColor_Android {
	private static String             TAG             = "LibCalcColor";
	private String                    m_strCurrPath;
	// 从asset资源中读取数据
	private AssetManager              m_assetMana     = null;

	/**
	 * Shared instance, created on the first GetInstance call; every caller sees the same loaded
	 * tables.
	 */
	private static LibCalcColor_Android c_libCalcColor;

	/**
	 * Length comes from the "L:" header of CC_Mes2_m2.dat; stays null if that header line is
	 * absent.
	 */
	float                       cc_mes_lp[];
	/**
	 * Length comes from the "SP:" header of CC_Mes2_m2.dat; it is also the row count of cc_mes_m.
	 */
	float                       cc_mes_sp[];
	/**
	 * Matrix of [SP count][L count] values, filled row by row from the data lines after the two
	 * vector lines.
	 */
	float                       cc_mes_m[][];

	/**
	 * First column of CC_RQE.dat, at most 250 rows; rows the file doesn't supply stay 0.
	 */
	float                             cc_rqe_fw[]     = new float[250];

	/**
	 * Second column of CC_RQE.dat, index-aligned with cc_rqe_fw.
	 */
	float                             cc_rqe_p[]      = new float[250];

	// D光源的 S0、S1、S2 分量（5nm间距）
	private float                     m_slamda[][] = new float[3][100];
	/**
	 * Indexed [wavelength step 0..80 at 5 nm from 380][sample 0..14]; the colour rendering loop
	 * multiplies these by both the test and the reference spectra.
	 */
	private float[][]                 reflectanceSamples;
	/**
	 * X, Y and Z weights at 81 points, 380 to 780 nm in 5 nm steps; the Y table also serves as the
	 * luminosity curve in CIE_V and in the luminance shares.
	 */
	private float[]                   tristimulusXCoarse;
	private float[]                   tristimulusYCoarse;
	private float[]                   tristimulusZCoarse;
	/**
	 * X, Y and Z weights at 401 points, 380 to 780 nm in 1 nm steps, used by the 1 nm branch of
	 * GetColor.
	 */
	private float[]                   tristimulusXFine;
	private float[]                   tristimulusYFine;
	private float[]                   tristimulusZFine;
	/**
	 * Locus chromaticity at 40001 points; CIE_Calc_Ld_and_Pur maps index i to wavelength 380 +
	 * 0.01·i nm, so index 500 is 385 nm and 40000 is 780 nm.
	 */
	float                       chromaticityXLocus[];
	float                       chromaticityYLocus[];
	/**
	 * Number of valid rows in the three CCT table arrays, set to 27751 by readA_Plamda_Table; the
	 * CCT search uses it as its upper bound.
	 */
	private int                       m_iTableN;
	/**
	 * Parallel arrays for the CCT search: row i holds a colour temperature and its uv point. The
	 * arrays have room for 30000 rows, but only m_iTableN rows are read.
	 */
	private float                     cctTable[]      = new float[30000];
	private double                    uCoordTable[]   = new double[30000];
	private double                    vCoordTable[]   = new double[30000];
	/**
	 * Wavelength/value pairs that CIE_V_ interpolates; 401 rows from v_2.dat replace the
	 * constructor defaults.
	 */
	private float                     fineWavelengths[];
	private float                     fineSpdValues[];

	/**
	 * Lazily creates the one instance; tables are loaded later by CIE_Init, not here.
	 */
	public static LibCalcColor_Android GetInstance() {
		if (c_libCalcColor == null) {
			c_libCalcColor = new LibCalcColor_Android();
		}
		return c_libCalcColor;
	}

	/**
	 * Allocates every fixed-size table up front, so the readers only fill arrays and never resize
	 * them. Until v_2.dat is read, the fine curve is a flat 1.0 over 380..780 nm.
	 */
	private LibCalcColor_Android() {

		reflectanceSamples = new float[81][15];
		tristimulusXCoarse = new float[81];
		tristimulusYCoarse = new float[81];
		tristimulusZCoarse = new float[81];
		tristimulusXFine = new float[401];
		tristimulusYFine = new float[401];
		tristimulusZFine = new float[401];
		chromaticityXLocus = new float[40001];
		chromaticityYLocus = new float[40001];
		fineWavelengths = new float[401];
		fineSpdValues = new float[401];
		for (int i = 0; i < 401; i++) {
			fineWavelengths[i] = 380 + 1.0f * i;
			fineSpdValues[i] = 1.0f;
		}
	}

	/**
	 * The asset manager must be stored first because each reader opens its file through it.
	 * Returns 0 on success, 5 if any of the five GetStandardFile readers fails, and 6 if
	 * ATable.dat fails. Parse errors from malformed lines (number or substring exceptions) are not
	 * caught and reach the caller.
	 */
	public int CIE_Init(AssetManager am) throws IOException {
		m_assetMana = am;
		if (GetStandardFile(m_strCurrPath) != 1)
			return 5;
		if (!readA_Plamda_Table())
			return 6;
		Log.d(TAG, "CIE_Init is ok!");
		return 0;
	}

	private int GetStandardFile(String strCurrPath) throws IOException {
		// All five readers are called before the result is tested, so a failure in one does not
		// stop the others from loading.
		boolean bCC = readCalcColorXyzFile();
		boolean bxy = readXy001exFile();
		boolean bv = readv_File();
		boolean bc = getfile_mes();
		boolean bP = getfile_Ee_P();
		if (bCC && bxy && bv && bc && bP)
			return 1;
		return 0;
	}

	// 4字节小端序转换为float
	private float bytesToFloat(byte[] b) {

		// Java bytes are signed, so a negative byte gets 256 added before shifting. Without this,
		// for example, byte -128 would sign-extend and set every higher bit in the OR. Byte 0 is
		// the least significant: bytes 00 00 80 3F form bits 0x3F800000, which is 1.0f.
		int[] miLs = new int[4];
		miLs[0] = b[0];
		if (miLs[0] < 0)
			miLs[0] = miLs[0] + 256;
		miLs[1] = b[1];
		if (miLs[1] < 0)
			miLs[1] = miLs[1] + 256;
		miLs[2] = b[2];
		if (miLs[2] < 0)
			miLs[2] = miLs[2] + 256;
		miLs[3] = b[3];
		if (miLs[3] < 0)
			miLs[3] = miLs[3] + 256;

		float mf = Float.intBitsToFloat(miLs[0] | miLs[1] << 8 | miLs[2] << 16
				| miLs[3] << 24);
		return mf;

	}

	/**
	 * Reads a binary stream of 4-byte little-endian floats in a fixed order: 81 X/Y/Z triples,
	 * then 41 wave/S0/S1/S2 quadruples, then 81×15 reflectances, then 401 fine X/Y/Z triples.
	 * Because the stream is consumed in sequence, changing the count of any block shifts every
	 * block after it.
	 */
	private boolean readCalcColorXyzFile() throws IOException {
		InputStream instream = null;
		BufferedInputStream buffer_instream = null;
		try {
			instream = m_assetMana.open("Calc_Color.xyz");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			Log.d(TAG, "Error1");
			return false;
		}

		Log.d(TAG, "readCalcColorXyzFile is ok_1!");
		buffer_instream = new BufferedInputStream(instream);
		try {
			// Only the first 4 bytes of this buffer are used by each read.
			byte[] b = new byte[10];
			int i;
			for (i = 0; i < 81; i++) {
				buffer_instream.read(b, 0, 4);
				tristimulusXCoarse[i] = bytesToFloat(b);

				buffer_instream.read(b, 0, 4);
				tristimulusYCoarse[i] = bytesToFloat(b);

				buffer_instream.read(b, 0, 4);
				tristimulusZCoarse[i] = bytesToFloat(b);
			}
			// Scratch tables for the 41 daylight component points; only the first 41 slots are
			// filled.
			float localWaveTable[] = new float[100];
			float localSPD_R[] = new float[100];
			float localSPD_G[] = new float[100];
			float localSPD_B[] = new float[100];
			for (i = 0; i < 41; i++) {
				buffer_instream.read(b, 0, 4);
				localWaveTable[i] = bytesToFloat(b);

				buffer_instream.read(b, 0, 4);
				localSPD_R[i] = bytesToFloat(b);

				buffer_instream.read(b, 0, 4);
				localSPD_G[i] = bytesToFloat(b);

				buffer_instream.read(b, 0, 4);
				localSPD_B[i] = bytesToFloat(b);
			}
			i = 0;
			// Resamples the three 41-point components onto the same 5 nm grid (380 + 5i) as the
			// other 81-point tables, so GetD_Plamda can combine them index by index with the
			// colour-matching weights.
			for (i = 0; i < 81; i++) {
				m_slamda[0][i] = interpolate(localWaveTable, localSPD_R, 41,
						380.0f + i * 5.f);
				m_slamda[1][i] = interpolate(localWaveTable, localSPD_G, 41,
						380.0f + i * 5.f);
				m_slamda[2][i] = interpolate(localWaveTable, localSPD_B, 41,
						380.0f + i * 5.f);
			}

			// Reflectances are stored wavelength-major: all 15 sample values for one wavelength,
			// then the next wavelength.
			for (i = 0; i < 81; i++)
				for (int j = 0; j < 15; j++) {
					buffer_instream.read(b, 0, 4);
					reflectanceSamples[i][j] = bytesToFloat(b);
				}

			for (i = 0; i < 401; i++) {
				buffer_instream.read(b, 0, 4);
				tristimulusXFine[i] = bytesToFloat(b);

				buffer_instream.read(b, 0, 4);
				tristimulusYFine[i] = bytesToFloat(b);

				buffer_instream.read(b, 0, 4);
				tristimulusZFine[i] = bytesToFloat(b);
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				buffer_instream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "readCalcColorXyzFile is ok_2!");
		return true;
	}

	/**
	 * Each of the 40001 text lines is read by fixed columns: characters 7–12 hold x and 14–19 hold
	 * y. A missing line makes readLine return null, and the resulting substring exception is not
	 * caught here.
	 */
	private boolean readXy001exFile() throws IOException {
		InputStream buffer_instream = null;
		InputStreamReader DateFileName = null;
		BufferedReader xyFile = null;
		try {
			buffer_instream = m_assetMana.open("xy001.ex");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.d(TAG, "readXy001exFile is error1!");
			return false;
		}
		DateFileName = new InputStreamReader(buffer_instream);
		xyFile = new BufferedReader(DateFileName);

		int i;
		try {
			// The count of 40001 must match the locus arrays and the index range 0..40000 that
			// CIE_Calc_Ld_and_Pur assumes.
			for (i = 0; i < 40001; i++) {
				String heStr = null;
				try {
					heStr = xyFile.readLine();
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(TAG, "readXy001exFile is error2!");
					return false;
				}
				chromaticityXLocus[i] = Float.parseFloat(heStr.substring(7, 13));
				chromaticityYLocus[i] = Float.parseFloat(heStr.substring(14, 20));
			}
		} finally {
			try {
				xyFile.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, "readXy001exFile is error3!");
			}
		}
		Log.d(TAG, "readXy001exFile is ok!");
		return true;
	}

	/**
	 * Reads fixed-column text rows: characters 0–5 are the temperature and 7–16 and 18–27 are u
	 * and v. The row count is fixed rather than taken from the file, so the asset must contain at
	 * least that many lines.
	 */
	private boolean readA_Plamda_Table() throws IOException {
		InputStream buffer_instream = null;
		InputStreamReader DateFileName = null;
		BufferedReader xyFile = null;
		try {
			buffer_instream = m_assetMana.open("ATable.dat");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.d(TAG, "ReadA_Plamda_Table is error1!");
			return false;
		}
		DateFileName = new InputStreamReader(buffer_instream);
		xyFile = new BufferedReader(DateFileName);

		try {
			m_iTableN = 27751;
			int i;
			for (i = 0; i < m_iTableN; i++) {
				String heStr = xyFile.readLine();
				cctTable[i] = Float.parseFloat(heStr.substring(0, 6));
				uCoordTable[i] = Double.parseDouble(heStr.substring(7, 17));
				vCoordTable[i] = Double.parseDouble(heStr.substring(18, 28));
			}

		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "ReadA_Plamda_Table is error2!");
			return false;
		} finally {
			try {
				xyFile.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, "ReadA_Plamda_Table is error3!");
			}
		}
		Log.d(TAG, "ReadA_Plamda_Table is ok!");
		return true;

	}

	/**
	 * Each of these getters returns the field array itself, so changes a caller makes are visible
	 * through the instance.
	 */
	public float[] getMes_lp() {
		return cc_mes_lp;
	}

	public float[] getMes_sp() {
		return cc_mes_sp;
	}

	public float[][] getMes_m() {
		return cc_mes_m;
	}

	// ********************************************************************
	// 函数功能：从asset读取补偿文件CC_Mes2_m2.dat
	public boolean getfile_mes() throws IOException {

		// File layout: a line containing "L" gives the vector length after the colon (for example
		// "L:5" gives 5). The next line, containing "SP", gives the row count. Then come one
		// space-separated line of L values, one line of SP values, and one line of L values per
		// matrix row. If a header is absent its count stays 0 and the matching arrays stay null.
		InputStream Datemes_InputStream = null;
		InputStreamReader Datemes = null;
		BufferedReader mes = null;
		try {
			Datemes_InputStream = m_assetMana.open("CC_Mes2_m2.dat");
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			Log.d(TAG, "ReadA_Plamda_Table is error1!");
			return false;
		}

		Datemes = new InputStreamReader(Datemes_InputStream);
		mes = new BufferedReader(Datemes);
		int i;

		int LineN = 0;
		int MutiN = 0;

		try {
			String line = mes.readLine();
			// indexOf matches the letter anywhere in the line, and split(":")[1] must be a bare
			// integer or parseInt throws.
			if (line != null && line.indexOf("L") >= 0) {
				String[] vect = line.split(":");
				LineN = Integer.parseInt(vect[1]);
				cc_mes_lp = new float[LineN];
			}
			line = mes.readLine();
			if (line != null && line.indexOf("SP") >= 0) {
				String[] vect = line.split(":");
				MutiN = Integer.parseInt(vect[1]);
				cc_mes_sp = new float[MutiN];
				cc_mes_m = new float[MutiN][LineN];
			}
			i = 0;
			line = mes.readLine();
			if (line != null && line.indexOf(" ") >= 0) {
				String[] vect_v = line.split(" ");
				for (i = 0; i < LineN; i++) {
					cc_mes_lp[i] = Float.parseFloat(vect_v[i]);
				}
			}
			line = mes.readLine();
			if (line != null && line.indexOf(" ") >= 0) {
				String[] vect_v = line.split(" ");
				for (i = 0; i < MutiN; i++) {
					cc_mes_sp[i] = Float.parseFloat(vect_v[i]);
				}
			}
			i = 0;
			// Matrix rows are counted only for lines that contain a space, so blank lines are
			// skipped without using a row. More data lines than the SP count would index past
			// cc_mes_m.
			while ((line = mes.readLine()) != null) {
				if (line.indexOf(" ") >= 0) {
					String[] vect_v = line.split(" ");

					for (int j = 0; j < LineN; j++)
						cc_mes_m[i][j] = Float.parseFloat(vect_v[j]);
					i++;
				}
			}

		} catch (IOException e) {

			e.printStackTrace();

		} finally {
			mes.close();
		}

		return true;

	}

	// ********************************************************************
	// 函数功能：从asset读取文件CC_RQE.dat（最多250行）

	public boolean getfile_Ee_P() throws IOException {

		// Each line gives one row. If it contains a space, the first two space-separated tokens
		// are taken. Otherwise the first three characters are the wavelength and the rest is the
		// value, so "4000.25" yields 400 and 0.25.
		InputStream Datemes_InputStream = null;
		InputStreamReader Datemes = null;
		BufferedReader mes = null;
		try {
			Datemes_InputStream = m_assetMana.open("CC_RQE.dat");
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			Log.d(TAG, "ReadA_Plamda_Table is error1!");
			return false;
		}

		Datemes = new InputStreamReader(Datemes_InputStream);
		mes = new BufferedReader(Datemes);
		int i = 0;
		String ee_file;
		String[] ee_vect;

		try {
			while ((ee_file = mes.readLine()) != null) {
				if (ee_file.indexOf(" ") >= 0) {
					ee_vect = ee_file.split(" ");
					cc_rqe_fw[i] = Float.parseFloat(ee_vect[0]);
					cc_rqe_p[i] = Float.parseFloat(ee_vect[1]);
					i++;
				} else {
					cc_rqe_fw[i] = Float.parseFloat(ee_file.substring(0, 3));
					cc_rqe_p[i] = Float.parseFloat(ee_file.substring(3));
					i++;

				}
				// Stopping at 250 rows keeps i inside the fixed 250-entry arrays; any further
				// lines are ignored.
				if (i >= 250)
					break;
			}

		} catch (IOException e) {

			e.printStackTrace();
			return true;
		} finally {
			mes.close();
		}

		return true;
	}

	/**
	 * The first line is read and discarded. Then 401 rows are parsed by fixed columns: characters
	 * 0–3 are the wavelength and 5–15 the value.
	 */
	private boolean readv_File() throws IOException {
		InputStream buffer_instream = null;
		InputStreamReader DateFileName = null;
		BufferedReader xyFile = null;
		try {
			buffer_instream = m_assetMana.open("v_2.dat");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.d(TAG, "readv_File is error1!");
			return false;
		}
		DateFileName = new InputStreamReader(buffer_instream);
		xyFile = new BufferedReader(DateFileName);

		try {
			int i;
			String line = xyFile.readLine();

			for (i = 0; i < 401; i++) {
				line = xyFile.readLine();
				fineWavelengths[i] = Float.parseFloat(line.substring(0, 4));
				fineSpdValues[i] = Float.parseFloat(line.substring(5, 16));
			}

		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "readv_File is error2!");
			return false;
		} finally {
			try {
				xyFile.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, "readv_File is error3!");
			}
		}

		Log.d(TAG, "readv_File is ok!");
		return true;
	}

	// 线性插值，超出范围时用最后两点外推
	private float interpolate(float[] wave, float[] spd, int length,
			float targetWave) {
		// Searches i = 1..length-2 for the first wave[i] ≥ target and uses segment (i-1, i); with
		// no such i it keeps the last segment, extrapolating beyond the end. Targets below wave[0]
		// fall into the first segment and are extrapolated too. wave must ascend and length must
		// be at least 3, otherwise the lower index stays -1. Example: wave {380,385,390}, spd
		// {0,10,20}, target 382 gives i = 1 and 0 + 2/5·10 = 4.
		float interpolatedValue = 0.0f;
		int lowerWaveIndex = -1;
		int upperWaveIndex = 0;
		float waveDiff = 0.0f;
		float waveRange = 0.0f;
		float valueDiff = 0.0f;

		for (int i = 1; i < length - 1; i++) {
			if (targetWave <= wave[i]) {
				lowerWaveIndex = i - 1;
				upperWaveIndex = i;
				break;
			} else {
				lowerWaveIndex = length - 2;
				upperWaveIndex = length - 1;
			}
		}
		waveDiff = targetWave - wave[lowerWaveIndex];
		waveRange = wave[upperWaveIndex] - wave[lowerWaveIndex];
		valueDiff = spd[upperWaveIndex] - spd[lowerWaveIndex];
		interpolatedValue = spd[lowerWaveIndex] + waveDiff / waveRange
				* valueDiff;
		return interpolatedValue;
	}

	/**
	 * The line is p1·x + p2·y = p3, as written by TwoPointGetLine. The zero-coefficient cases
	 * handle horizontal and vertical lines directly. Otherwise the line is rewritten as y = kx +
	 * b, and xNew is where it meets the perpendicular through the test point. Example: k = 1, b =
	 * 0, point (1,0) gives foot (0.5, 0.5) and distance 0.707.
	 */
	private double GetPointToLineDistance(float xTest, float yTest, float p1,
			float p2, float p3) {
		double k = 0.0;
		double b = 0.0;
		double dResult;
		double xNew;
		double yNew;

		dResult = 0.0;
		if (p1 == 0) {
			dResult = Math.abs(p3 / p2 - yTest);
			return dResult;
		}
		if (p2 == 0) {
			dResult = Math.abs(p3 / p1 - xTest);
			return dResult;
		}

		k = -1.0f * p1 / p2;
		b = p3 / p2;
		xNew = (1.0 / k * xTest + yTest - b) / (1.0 / k + k);
		yNew = k * xNew + b;

		dResult = Math.sqrt(Math.pow(xNew - xTest, 2) + Math.pow(yNew - yTest, 2));
		return dResult;
	}

	/**
	 * Writes the line through two points as p1·x + p2·y = p3, with p1 = -1000k, p2 = 1000 and p3 =
	 * 1000(y1 - k·x1). Equal coordinates are first shifted by 0.0001 so that a finite slope can be
	 * formed. Example: (0,0) and (1,2) give k = 2, p1 = -2000, p2 = 1000, p3 = 0.
	 */
	private void TwoPointGetLine(float x1, float y1, float x2, float y2,
			float p1[], float p2[], float p3[]) {
		if (x1 == x2)
			x1 = x1 - 0.0001f;
		if (y1 == y2)
			y1 = y1 - 0.0001f;
		if (x1 == x2) {
			p1[0] = 1;
			p2[0] = 0;
			p3[0] = x1;
			return;
		}
		if (y1 == y2) {
			p1[0] = 0;
			p2[0] = 1;
			p3[0] = y1;
			return;
		}
		double k = (y1 - y2) / (x1 - x2);
		p1[0] = (float) (-1.0 * k * 1000);
		p2[0] = 1000;
		p3[0] = (float) ((y1 - k * x1) * 1000);
	}

	/**
	 * Steps in 1 nm from wave[0] to the last wavelength, clamping negative values to 0. The first
	 * pass totals the clamped values; the second returns the first wavelength where the running
	 * sum reaches half the total. Example: value 1 at each of 400..410 gives total 11, and the
	 * running sum first reaches 5.5 at 405, which is returned. The midpoint fallback applies only
	 * if the second pass never meets that test.
	 */
	public float CIE_Get_Lav(float[] wave, float[] spd, int length) {
		float fAllLuminance = 0.0f;
		float luminanceSum = 0.0f;
		float luminanceValue = 0.0f;
		float currentWave;
		for (currentWave = wave[0]; currentWave <= wave[length - 1]; currentWave += 1.0f) {
			luminanceValue = interpolate(wave, spd, length, currentWave);

			if (luminanceValue < 0)
				luminanceValue = 0.0f;

			fAllLuminance += luminanceValue;
		}

		// 累计亮度达到一半时的波长
		for (currentWave = wave[0]; currentWave <= wave[length - 1]; currentWave += 1.0f) {
			luminanceValue = interpolate(wave, spd, length, currentWave);

			if (luminanceValue < 0)
				luminanceValue = 0.0f;

			luminanceSum += luminanceValue;
			if (luminanceSum >= 0.5f * fAllLuminance) {
				return currentWave;
			}
		}
		return (wave[length - 1] + wave[0]) / 2.0f;
	}

	/**
	 * Rebuilds the 5 nm wavelength grid on every call and interpolates the Y weights; returns 0
	 * outside 380–780 nm.
	 */
	public float CIE_V(float wave) {
		if (wave < 380.0f || wave > 780.0f)
			return 0.0f;
		float tmpWave[] = new float[81];
		for (int i = 0; i < 81; i++)
			tmpWave[i] = 380.0f + 5.0f * i;
		return interpolate(tmpWave, tristimulusYCoarse, 81, wave);
	}

	/**
	 * Same range rule as CIE_V, but interpolates the 1 nm curve read from v_2.dat.
	 */
	public float CIE_V_(float wave) {
		if (wave < 380.0f || wave > 780.0f)
			return 0.0f;
		return interpolate(fineWavelengths, fineSpdValues, 401, wave);
	}

	public void CIE_xy2uv(float x, float y, float u[], float v[]) {
		// Both coordinates share the denominator -2x + 12y + 3; for x = y = 1/3 it is 6.333,
		// giving u = 0.2105 and v = 0.3158.
		u[0] = 4.0f * x / (-2.0f * x + 12 * y + 3.0f);
		v[0] = 6.0f * y / (-2.0f * x + 12 * y + 3.0f);
	}

	public void CIE_xy2u_v_(float x, float y, float u_[], float v_[]) {
		// Same as CIE_xy2uv except the v numerator is 9y, so v' = 1.5·v; x = y = 1/3 gives v' =
		// 0.4737.
		u_[0] = 4.0f * x / (-2.0f * x + 12f * y + 3.0f);
		v_[0] = 9.0f * y / (-2.0f * x + 12f * y + 3.0f);
	}

	/**
	 * The peak is the first sample strictly above all earlier ones, so ties keep the earliest
	 * index. Each half-maximum edge is linearly interpolated between the first sample at or below
	 * half the peak and its neighbour toward the peak. Edges default to the end wavelengths when
	 * no such sample is found, and the downward search stops at index 1, so index 0 is never
	 * tested. Example: wave 500..540 by 10, spd 0,2,10,2,0 gives edges 513.75 and 526.25, so HW =
	 * 12.5.
	 */
	public void CIE_Get_Lp_and_HW(float wave[], float spd[], int length,
			float waveMax[], float HW[]) {
		int i = 0;
		float spdMax = 0.0f;
		int indexMax = 0;
		float lowerWave = 0.0f;
		float upperWave = 0.0f;

		for (i = 0; i < length; i++) {
			if (spd[i] > spdMax) {
				spdMax = spd[i];
				indexMax = i;
			}
		}

		lowerWave = wave[0];
		upperWave = wave[length - 1];
		for (i = indexMax; i >= 1; i--) {
			if (spd[i] <= 0.5 * spdMax) {
				lowerWave = wave[i]
						+ (0.5f * spdMax - spd[i]) * (wave[i + 1] - wave[i])
						/ (spd[i + 1] - spd[i]);
				break;
			}
		}
		for (i = indexMax; i < length; i++) {
			if (spd[i] <= 0.5 * spdMax && i > 0) {
				upperWave = wave[i - 1]
						+ (0.5f * spdMax - spd[i - 1]) * (wave[i] - wave[i - 1])
						/ (spd[i] - spd[i - 1]);
				break;
			}
		}
		waveMax[0] = wave[indexMax];
		HW[0] = upperWave - lowerWave;
	}

	/**
	 * Draws a line from the white point (0.333333, 0.333333) through the sample and finds the
	 * locus point nearest that line. A point below both lines from white to the locus ends (380
	 * and 780 nm) counts as purple; its search direction is reversed and the result is returned as
	 * a negative wavelength. Purity is the sample's distance from white over the chosen locus
	 * point's distance from white, ×100, clamped to 0..100. Always returns 1.
	 */
	public int CIE_Calc_Ld_and_Pur(float x, float y, float Ld[], float Pur[]) {
		int i = 0;
		int nLeft = 0;
		int nRight = 0;
		float p1[] = new float[1];
		float p2[] = new float[1];
		float p3[] = new float[1];
		double dRange;
		double d;
		int index;
		float tmpX = 0.0f;
		float tmpY = 0.0f;
		float nearestX = 0.0f;
		float nearestY = 0.0f;
		boolean bIsPs = true;

		bIsPs = true;
		double td = 0.0;
		TwoPointGetLine(0.333333f, 0.333333f, x, y, p1, p2, p3);
		// 判断是在普MAC线上还是绿MAC线上
		float kTmp = 0.0f;
		kTmp = (0.333333f - chromaticityYLocus[0])
				/ (0.333333f - chromaticityXLocus[0]);
		bIsPs = y < (kTmp * x + (chromaticityYLocus[0] - chromaticityXLocus[0]
				* kTmp));
		kTmp = (0.333333f - chromaticityYLocus[40000])
				/ (0.333333f - chromaticityXLocus[40000]);
		if (bIsPs
				&& (y < (kTmp * x + (chromaticityYLocus[40000] - chromaticityXLocus[40000]
						* kTmp)))) {
			bIsPs = true;
		} else {
			bIsPs = false;
		}

		index = 0;
		d = 100.0;
		// Coarse pass: every 500th locus point (5 nm steps, 81 points). A point is kept only if
		// its direction from white is within 10° of the search direction and, for non-purple
		// samples, it lies on the same side of white as the sample in both x and y, so the
		// opposite end of the line is never chosen.
		for (i = 0; i < 81; i++) {
			if (bIsPs) {
				tmpX = 0.333333f - x;
				tmpY = 0.333333f - y;
			} else {
				tmpX = x - 0.333333f;
				tmpY = y - 0.333333f;
			}

			// 向量夹角
			float locusX = chromaticityXLocus[i * 500] - 0.333333f;
			float locusY = chromaticityYLocus[i * 500] - 0.333333f;
			td = Math.abs((float) (Math.acos((locusX * tmpX + locusY * tmpY)
					/ (Math.sqrt(tmpX * tmpX + tmpY * tmpY) * Math
							.sqrt(locusX * locusX + locusY * locusY)))
					* 180.0 / 3.141592502593994));
			if (td > 10.0f) // 以10度作为范围
				continue;

			dRange = GetPointToLineDistance(chromaticityXLocus[i * 500],
					chromaticityYLocus[i * 500], p1[0], p2[0], p3[0]);

			int iFlagx = 0;
			int iFlagy = 0;
			td = (0.333333f - x)
					* (0.333333f - chromaticityXLocus[i * 500]);
			if (td >= 0)
				iFlagx = 1;
			else
				iFlagx = 0;

			td = (0.333333f - y)
					* (0.333333f - chromaticityYLocus[i * 500]);
			if (td >= 0)
				iFlagy = 1;
			else
				iFlagy = 0;

			if (bIsPs) {
				iFlagx = 1;
				iFlagy = 1;
			}

			if (iFlagx == 0 || iFlagy == 0)
				continue;

			if (dRange < d) {
				// Index i·500 corresponds to 380 + 5i nm.
				Ld[0] = 380.0f + 0.01f * i * 500;
				nearestX = chromaticityXLocus[i * 500];
				nearestY = chromaticityYLocus[i * 500];
				index = i * 500;
				d = dRange;
			}
		}
		// Fine pass: ±500 indices (±5 nm) around the coarse winner at 0.01 nm resolution, clamped
		// to 0..40000. d carries over from the coarse pass, so a fine point replaces the coarse
		// result only if it is nearer the line.
		nLeft = index - 500;
		nRight = index + 500;
		if (nLeft < 0)
			nLeft = 0;
		if (nRight > 40000)
			nRight = 40000;

		for (i = nLeft; i <= nRight; i++) {
			dRange = GetPointToLineDistance(chromaticityXLocus[i],
					chromaticityYLocus[i], p1[0], p2[0], p3[0]);

			int iFlagx = 0;
			int iFlagy = 0;
			td = (0.333333f - x)
					* (0.333333f - chromaticityXLocus[i]);
			if (td >= 0)
				iFlagx = 1;
			else
				iFlagx = 0;

			td = (0.333333f - y)
					* (0.333333f - chromaticityYLocus[i]);
			if (td >= 0)
				iFlagy = 1;
			else
				iFlagy = 0;

			if (bIsPs) {
				iFlagx = 1;
				iFlagy = 1;
			}
			if (iFlagx == 0 || iFlagy == 0)
				continue;

			if (dRange < d) {
				// Example: index 12345 gives 380 + 123.45 = 503.45 nm.
				Ld[0] = 380.0f + 0.01f * i;
				nearestX = chromaticityXLocus[i];
				nearestY = chromaticityYLocus[i];
				d = dRange;
			}
		}
		Pur[0] = (float) (Math
				.sqrt(Math.pow(x - 0.333333f, 2) + Math.pow(y - 0.333333f, 2)) / Math
				.sqrt(Math.pow(nearestX - 0.333333f, 2)
						+ Math.pow(nearestY - 0.333333f, 2)) * 100.0);
		if (Pur[0] >= 100)
			Pur[0] = 100.0f;
		if (Pur[0] <= 0)
			Pur[0] = 0.0f;
		if (bIsPs)
			Ld[0] = Ld[0] * (-1);

		System.out.println("bIsPs = " + bIsPs + "  fMaxWave[0] = " + Ld[0]);
		return 1;
	}

	/**
	 * step 1 expects 401 samples at 1 nm and step 5 expects 81 at 5 nm, both starting at 380 nm.
	 * Chromaticity comes from XYZ sums scaled so Y = 100: x = X'/(X'+100+Z'), y = 100/(X'+100+Z');
	 * equal X, Y, Z give x = y = 1/3. rr, gr and br are the percentages of the Y-weighted total
	 * lying at 380–499, 500–599 and 600–780 nm.
	 */
	private void GetColor(float stepWavelength, float spectrum[], double x[],
			double y[], double u[], double v[], float rr[], float gr[],
			float br[]) {
		int i = 0;
		int n = 0;
		float tmpSP[] = new float[81];
		float maxValue = 0.0f;
		float allYCIE = 0.0f;
		float redYCIE = 0.0f;
		float greenYCIE = 0.0f;
		float blueYCIE = 0.0f;
		double totalX = 0.0;
		double totalY = 0.0;
		double totalZ = 0.0;
		double normX;
		double totalXYZ;

		if (stepWavelength == 1.0f) {
			// 1nm光谱按三角权重合成5nm光谱
			tmpSP[0] = spectrum[0];
			tmpSP[80] = spectrum[400];
			for (n = 0; n < 79; n++) {
				tmpSP[n + 1] = (float) (spectrum[5 * n + 1] * 0.2
						+ 0.4 * spectrum[5 * n + 2] + 0.6 * spectrum[5 * n + 3]
						+ 0.8 * spectrum[5 * n + 4]);
				tmpSP[n + 1] = (float) (tmpSP[n + 1] + spectrum[5 * n + 5]
						+ 0.8 * spectrum[5 * n + 6] + 0.6 * spectrum[5 * n + 7]);
				tmpSP[n + 1] = (float) (tmpSP[n + 1] + 0.4 * spectrum[5 * n + 8]
						+ 0.2 * spectrum[5 * n + 9]);
				if (tmpSP[n] > maxValue)
					maxValue = tmpSP[n];
			}
			for (i = 0; i < 81; i++)
				tmpSP[i] = tmpSP[i] / maxValue;
			for (i = 0; i < 81; i++) {
				totalX += tmpSP[i] * tristimulusXCoarse[i];
				totalY += tmpSP[i] * tristimulusYCoarse[i];
				totalZ += tmpSP[i] * tristimulusZCoarse[i];
			}
			// A nonpositive Y sum is replaced by 1 so the scaling below does not divide by zero.
			if (totalY <= 0)
				totalY = 1.0;
			normX = totalX * 100.0 / totalY;
			totalXYZ = normX + 100.0 + totalZ * 100.0 / totalY;
			x[0] = normX / totalXYZ;
			y[0] = 100.0 / totalXYZ;
			// When the shared uv denominator is zero, u and v are set to 0 instead of being
			// divided.
			if ((-2 * x[0] + 12 * y[0] + 3.0f) != 0) {
				u[0] = 4 * x[0] / (-2 * x[0] + 12 * y[0] + 3.0f);
				v[0] = 6 * y[0] / (-2 * x[0] + 12 * y[0] + 3.0f);
			} else {
				u[0] = 0.0;
				v[0] = 0.0;
			}
			if (x[0] < 0.0)
				x[0] = 0.0;
			if (x[0] > 1.0)
				x[0] = 1.0;
			if (y[0] < 0.0)
				y[0] = 0.0;
			if (y[0] > 1.0)
				y[0] = 1.0;
			if (u[0] < 0.0)
				u[0] = 0.0;
			if (u[0] > 1.0)
				u[0] = 1.0;
			if (v[0] < 0.0)
				v[0] = 0.0;
			if (v[0] > 1.0)
				v[0] = 1.0;

			// In the 1 nm table, indices 120 and 220 are 500 and 600 nm, the band edges.
			int leftN = (int) 0.0f;
			int rightN = (int) 400.0f;
			int blueN = (int) 120.0f;
			int greenN = (int) 220.0f;
			for (n = leftN; n < rightN; n++)
				allYCIE += spectrum[n] * tristimulusYFine[n];
			for (n = leftN; n < blueN; n++)
				blueYCIE += spectrum[n] * tristimulusYFine[n];
			for (n = blueN; n < greenN; n++)
				greenYCIE += spectrum[n] * tristimulusYFine[n];
			for (n = greenN; n <= rightN; n++)
				redYCIE += spectrum[n] * tristimulusYFine[n];
			if (allYCIE <= 0) {
				rr[0] = 0.0f;
				gr[0] = 0.0f;
				br[0] = 0.0f;
				return;
			} else {
				rr[0] = (redYCIE) * 100.0f / allYCIE;
				gr[0] = (greenYCIE) * 100.0f / allYCIE;
				br[0] = (blueYCIE) * 100.0f / allYCIE;
			}
		} else if (stepWavelength == 5.0f) {
			for (i = 0; i < 81; i++) {
				totalX += spectrum[i] * tristimulusXCoarse[i];
				totalY += spectrum[i] * tristimulusYCoarse[i];
				totalZ += spectrum[i] * tristimulusZCoarse[i];
			}
			if (totalY <= 0)
				totalY = 1.0;
			normX = totalX * 100.0 / totalY;
			totalXYZ = normX + 100.0 + totalZ * 100.0 / totalY;
			x[0] = normX / totalXYZ;
			y[0] = 100.0 / totalXYZ;
			if ((-2 * x[0] + 12 * y[0] + 3.0f) != 0) {
				u[0] = 4 * x[0] / (-2 * x[0] + 12 * y[0] + 3.0f);
				v[0] = 6 * y[0] / (-2 * x[0] + 12 * y[0] + 3.0f);
			} else {
				u[0] = 0.0;
				v[0] = 0.0;
			}
			if (x[0] < 0.0)
				x[0] = 0.0;
			if (y[0] < 0.0)
				y[0] = 0.0;
			if (u[0] < 0.0)
				u[0] = 0.0;
			if (v[0] < 0.0)
				v[0] = 0.0;

			int leftN = (int) 0.0f;
			int rightN = (int) 80.0f;
			// In the 5 nm table, indices 24 and 44 are again 500 and 600 nm, so both branches use
			// the same bands.
			int blueN = (int) 24.0f;
			int greenN = (int) 44.0f;
			for (n = leftN; n < rightN; n++)
				allYCIE += spectrum[n] * tristimulusYCoarse[n];
			for (n = leftN; n < blueN; n++)
				blueYCIE += spectrum[n] * tristimulusYCoarse[n];
			for (n = blueN; n < greenN; n++)
				greenYCIE += spectrum[n] * tristimulusYCoarse[n];
			for (n = greenN; n <= rightN; n++)
				redYCIE += spectrum[n] * tristimulusYCoarse[n];
			if (allYCIE <= 0) {
				rr[0] = 0.0f;
				gr[0] = 0.0f;
				br[0] = 0.0f;
				return;
			} else {
				rr[0] = redYCIE * 100 / allYCIE;
				gr[0] = greenYCIE * 100 / allYCIE;
				br[0] = blueYCIE * 100 / allYCIE;
			}
		} else {
			for (n = 0; n < 81; n++)
				spectrum[n] = 380.0f + 5.0f * n;
			for (i = 0; i < 401; i++) {
				totalX += spectrum[i] * tristimulusXFine[i];
				totalY += spectrum[i] * tristimulusYFine[i];
				totalZ += spectrum[i] * tristimulusZFine[i];
			}
			if (totalY <= 0)
				totalY = 1.0;
			normX = totalX * 100.0 / totalY;
			totalXYZ = normX + 100.0 + totalZ * 100.0 / totalY;
			x[0] = normX / totalXYZ;
			y[0] = 100.0 / totalXYZ;
			u[0] = 4 * x[0] / (-2 * x[0] + 12 * y[0] + 3.0f);
			v[0] = 6 * y[0] / (-2 * x[0] + 12 * y[0] + 3.0f);
			if (x[0] < 0.0)
				x[0] = 0.0;
			if (y[0] < 0.0)
				y[0] = 0.0;
			if (u[0] < 0.0)
				u[0] = 0.0;
			if (v[0] < 0.0)
				v[0] = 0.0;

			int leftN = (int) 0.0f;
			int rightN = (int) 80.0f;
			int blueN = (int) 24.0f;
			int greenN = (int) 44.0f;
			for (n = leftN; n < rightN; n++)
				allYCIE += spectrum[n] * tristimulusYCoarse[n];
			for (n = leftN; n < blueN; n++)
				blueYCIE += spectrum[n] * tristimulusYCoarse[n];
			for (n = blueN; n < greenN; n++)
				greenYCIE += spectrum[n] * tristimulusYCoarse[n];
			for (n = greenN; n <= rightN; n++)
				redYCIE += spectrum[n] * tristimulusYCoarse[n];
			if (allYCIE <= 0) {
				rr[0] = 0.0f;
				gr[0] = 0.0f;
				br[0] = 0.0f;
				return;
			} else {
				rr[0] = redYCIE * 100 / allYCIE;
				gr[0] = greenYCIE * 100 / allYCIE;
				br[0] = blueYCIE * 100 / allYCIE;
			}
		}
	}

	public float[] getEp_P() {
		return cc_rqe_p;
	}

	public float[] getEp_fW() {
		return cc_rqe_fw;
	}

	/**
	 * Fills dstRes from a spectrum given as parallel wave/spd arrays of length samples. If
	 * bCalc_dis is set, x_grid and y_grid replace the measured chromaticity both in the CCT search
	 * and in the reported x, y, u, v, u', v'. The test spectrum is normalised to a peak of 1, so
	 * results depend only on spectral shape.
	 */
	public void CIE_Calc_Color(float wave[], float spd[], int length,
			ColorDataSPIC dstRes, boolean bCalc_dis, float x_grid, float y_grid) {
		int i = 0;
		int N = 0;
		float[] localPR = new float[1];
		float[] localPG = new float[1];
		float[] localPB = new float[1];
		double[] localXArray = new double[1];
		double[] localYArray = new double[1];
		double[] localUArray = new double[1];
		double[] localVArray = new double[1];
		double[] localU_Array = new double[1];
		double[] localV_Array = new double[1];
		double localUStan = 0.0;
		double localVStan = 0.0;
		float maxWave[] = new float[1];
		float HW[] = new float[1];
		float CRIi[] = new float[15];
		float CRI_R = 0.0f;
		float CQS = 0.0f;
		double localCCT = 0.0;
		float[] localSP_five = null;
		float waveInterval = 0.0f;
		int nSpectrumLength = 0;

		// Peak, half width and half-energy wavelength are taken from the raw input before any
		// resampling.
		CIE_Get_Lp_and_HW(wave, spd, length, maxWave, HW);
		dstRes.fLp = maxWave[0];
		dstRes.fHW = HW[0];

		dstRes.fLav = CIE_Get_Lav(wave, spd, length);

		// Only the spacing of the first two samples decides the grid: above 1 nm the data is
		// treated as 5 nm with 81 points, otherwise as 1 nm with 401 points. Either way,
		// interpolate resamples it onto 380 + step·N.
		waveInterval = wave[1] - wave[0];
		if (waveInterval > 1.0) { // wave interval = 5
			waveInterval = 5.0f;
			nSpectrumLength = 81;
		} else { // wave interval = 1
			waveInterval = 1.0f;
			nSpectrumLength = 401;
		}
		localSP_five = new float[401];
		float maxValue = 0.0f;
		float waveMin = wave[0];
		float waveMax = wave[length - 1];
		for (N = 0; N < nSpectrumLength; N++) {
			float currentWave = 380 + waveInterval * N;
			localSP_five[N] = interpolate(wave, spd, length, currentWave);

			// The maximum is taken before out-of-range samples are zeroed, so extrapolated values
			// still count toward it. Zeroing them keeps extrapolation outside the measured range
			// out of the colour sums.
			if (localSP_five[N] > maxValue)
				maxValue = localSP_five[N];
			if (currentWave < waveMin || currentWave > waveMax)
				localSP_five[N] = 0;
		}

		// A spectrum with no positive sample zeroes only the chromaticity fields and returns; the
		// peak, width and half-energy results already written are kept.
		if (maxValue <= 0.0) {
			dstRes.fx = 0.0f;
			dstRes.fy = 0.0f;
			dstRes.fu = 0.0f;
			dstRes.fv = 0.0f;

			dstRes.fu_ = 0.0f;
			dstRes.fv_ = 0.0f;

			return;
		} else {
			GetColor(waveInterval, localSP_five, localXArray, localYArray,
					localUArray, localVArray, localPR, localPG, localPB);
			dstRes.fRR = localPR[0];
			dstRes.fGR = localPG[0];
			dstRes.fBR = localPB[0];

			// Without this branch, localU_Array and localV_Array keep their initial 0, so fu_ and
			// fv_ are reported as 0.
			if (bCalc_dis) {
				localXArray[0] = x_grid;
				localYArray[0] = y_grid;
				float[] tmpU = new float[1];
				float[] tmpV = new float[1];
				CIE_xy2uv(x_grid, y_grid, tmpU, tmpV);
				localUArray[0] = tmpU[0];
				localVArray[0] = tmpV[0];

				CIE_xy2u_v_(x_grid, y_grid, tmpU, tmpV);
				localU_Array[0] = tmpU[0];
				localV_Array[0] = tmpV[0];
			}

			// 查表法求相关色温
			int left = 0;
			// Each step compares the squared uv distance of row middle with that of row middle+1.
			// If the next row is farther, the minimum lies at or before middle and right moves
			// down; otherwise left moves up. The loop stops once the window is no wider than 2,
			// 10, 3 or 1 rows, depending on whether cctTable[left] is at least 25000, above 10000,
			// above 4000, or lower. left stays in scope and is reused for the Planckian reference
			// below.
			int right = m_iTableN - 1;
			int middle = (left + right) / 2;
			boolean bL = true;
			while (true) {
				bL = true;
				double distMinOld = 0.0f;
				distMinOld = Math.pow(
						(uCoordTable[middle] - localUArray[0]), 2)
						+ Math.pow(
								(vCoordTable[middle] - localVArray[0]), 2);
				double distMinNew = 0.0f;
				distMinNew = Math.pow((uCoordTable[middle + 1] - localUArray[0]),
						2)
						+ Math.pow(
								(vCoordTable[middle + 1] - localVArray[0]), 2);
				if ((distMinNew - distMinOld) > 0.0)
					bL = false;
				else
					bL = true;

				if (bL)
					left = middle;
				else
					right = middle;
				middle = (left + right) / 2;
				if (cctTable[left] >= 25000.0f)
					if (right - left > 2)
						continue;
					else {
						localCCT = cctTable[right];
						localUStan = uCoordTable[right];
						localVStan = vCoordTable[right];
						break;
					}
				else if (cctTable[left] > 10000.0f)
					if (right - left > 10)
						continue;
					else {
						localCCT = cctTable[left + 1];
						localUStan = uCoordTable[left + 1];
						localVStan = vCoordTable[left + 1];
						break;
					}
				else if (cctTable[left] > 4000.0f)
					if (right - left > 3)
						continue;
					else {
						localCCT = cctTable[left + 1];
						localUStan = uCoordTable[left + 1];
						localVStan = vCoordTable[left + 1];
						break;
					}
				else if (right - left > 1)
					continue;
				else {
					localCCT = cctTable[left + 1];
					localUStan = uCoordTable[left + 1];
					localVStan = vCoordTable[left + 1];
					break;
				}

			}

			// 2000K~4000K 用黑体辐射以0.1K步长细化色温
			double Ey;
			double coefficient;
			// Planck's law with c1 = 3.74177e-16 and c2 = 1.4388e-2 m·K is evaluated at the 81
			// grid wavelengths converted to metres, for 21 temperatures from CCT-1 to CCT+1. The
			// temperature whose uv point is nearest the test point wins. Ey starts at 1000, far
			// above any squared uv distance, so the first candidate is always taken.
			if (localCCT > 2000 && localCCT <= 4000) {
				double baseCCT = localCCT;
				double totalX = 0;
				double totalY = 0;
				double totalZ = 0;
				double tmpX;
				double tmpY;
				double tmpUStan;
				double tmpVStan;
				double tmpDKmin;
				Ey = 1000;
				localCCT = 0;
				coefficient = 3.74177 * Math.pow(10, -16);
				for (N = 0; N <= 20; N++) {
					double currentTemp = baseCCT - 1 + 0.1 * N;
					double exponentCoeff = 1.4388 * Math.pow(10, -2)
							/ currentTemp;
					for (i = 0; i < 81; i++) {
						double wavelengthM = (380 + 5 * i)
								* Math.pow(10, -9);
						double spectralValue = coefficient
								/ Math.pow(wavelengthM, 5)
								/ (Math
										.exp(exponentCoeff
												/ wavelengthM) - 1);
						totalX = totalX + tristimulusXCoarse[i]
								* spectralValue;
						totalY = totalY + tristimulusYCoarse[i]
								* spectralValue;
						totalZ = totalZ + spectralValue
								* tristimulusZCoarse[i];
					}
					totalX = totalX * 100 / totalY;
					totalZ = totalZ * 100 / totalY;
					double totalXYZ = totalX + 100 + totalZ;
					tmpX = totalX / totalXYZ;
					tmpY = 100 / totalXYZ;
					double divisor = -2 * tmpX + 12 * tmpY + 3;
					tmpUStan = 4 * tmpX / divisor;
					tmpVStan = 6 * tmpY / divisor;
					tmpDKmin = Math.pow((localUArray[0] - tmpUStan),
							2)
							+ Math.pow((localVArray[0] - tmpVStan),
									2);
					if (Ey > tmpDKmin) {
						Ey = tmpDKmin;
						localCCT = currentTemp;
						localUStan = tmpUStan;
						localVStan = tmpVStan;
					}
					totalY = 100.0;
				}
			}
			// dC is the uv distance between the test point and the reference point chosen above.
			dstRes.dC = (float) Math.sqrt(Math.pow(
					(localUStan - localUArray[0]), 2)
					+ Math.pow((localVStan - localVArray[0]), 2));
			// 计算色差极性
			double fk = (localVStan - localVArray[0])
					/ (localUStan - localUArray[0]);
			// fb is where the line through the reference and test points meets the v axis (u = 0).
			// If the test point is farther from (0, fb) than the reference point is, dC is made
			// negative.
			double fb = localVStan - fk * localUStan;
			double dS1 = Math.sqrt(Math.pow((localUStan - 0), 2)
					+ Math.pow((localVStan - fb), 2));
			double dS2 = Math.sqrt(Math.pow((localUArray[0] - 0), 2)
					+ Math.pow((localVArray[0] - fb), 2));
			if (dS2 > dS1)
				dstRes.dC = -1.0f * dstRes.dC;

			// 标准光源计算
			double[] localU3 = new double[1];
			double[] localV3 = new double[1];
			coefficient = 3.74177 * Math.pow(10, -16);
			float p[] = new float[81];
			for (N = 0; N < 81; N++)
				localSP_five[N] = 0;

			// Unlike the first resampling, values outside the input range are not zeroed here.
			if (waveInterval == 5.0) {
				maxValue = 0.0f;
				for (N = 0; N < 81; N++) {
					localSP_five[N] = interpolate(wave, spd, length, 380 + 5
							* N);
					if (localSP_five[N] > maxValue)
						maxValue = localSP_five[N];
				}
			} else {
				// 将波长间距插值到5nm间距，方便计算ＣＲＩ
				float deltaWave = wave[1] - wave[0];
				int signFg = 0;
				if (deltaWave < 0.0)
					signFg = (int) -1;
				else if (deltaWave == 0)
					signFg = (int) 0;
				else
					signFg = (int) 1;
				// Index of 380 nm in 1 nm data: a spectrum starting at 360 nm gives wgn = 20, and
				// one starting at 390 nm gives -10. Samples outside the data count as 0.
				int wgn = (int) (380 - wave[0]);
				int endIdx = 80 * 5 + wgn;
				localSP_five[0] = (wgn >= 0 && wgn < spd.length) ? spd[wgn] : 0;
				localSP_five[80] = (endIdx >= 0 && endIdx < spd.length) ? spd[endIdx] : 0;
				// Builds each 5 nm sample from the raw 1 nm spd indices N·5+kk+wgn with weights
				// kk/5 rising to 1 and then 2 - kk/5 falling, the same triangle GetColor uses.
				// Example: N = 0, wgn = 0 weights spd[1..9] by 0.2..1..0.2. The input is assumed
				// to be at 1 nm spacing starting at wave[0].
				for (N = 0; N < 79; N++) {
					for (float kk = 1; kk < 5 * 2; kk += 1) {
						float localSPD1 = 0.0f;
						int k = N * 5 + (int) kk + wgn;
						if (k < 0 || k >= spd.length)
							localSPD1 = 0;
						else
							localSPD1 = spd[k];
						if (kk <= 5.0)
							localSP_five[N + 1] = localSP_five[N + 1]
									+ kk / 5.0f * localSPD1;
						else
							localSP_five[N + 1] = localSP_five[N + 1]
									+ (2 - kk / 5.0f) * localSPD1;
					}
				}
				maxValue = localSP_five[0];
				for (N = 0; N < 81; N++)
					if (localSP_five[N] > maxValue)
						maxValue = localSP_five[N];
			}
			// normalize
			for (N = 0; N < 81; N++) {
				localSP_five[N] = localSP_five[N] / maxValue;
			}
			// Saves the chromaticity from the first GetColor call, or the grid values, because the
			// second call below overwrites these arrays; they are restored before dstRes is
			// filled.
			float resX = (float) localXArray[0];
			float resY = (float) localYArray[0];
			float resU = (float) localUArray[0];
			float resV = (float) localVArray[0];
			// calc real color
			GetColor(5f, localSP_five, localXArray, localYArray, localUArray,
					localVArray, new float[1], new float[1], new float[1]);

			// KK scales the test spectrum so that its Y sum is 100; refK does the same for the
			// reference spectrum.
			double lY = 0;
			for (N = 0; N < 81; N++)
				lY += localSP_five[N] * tristimulusYCoarse[N];
			double KK = 0.0;
			if (lY > 0)
				KK = 100.0 / lY;
			else
				KK = 100.0;
			double refY;
			// At or below 5000 K the reference is a Planckian spectrum at the chosen CCT, with its
			// uv point taken from table row left+1 left by the search. Above 5000 K the daylight
			// spectrum and its uv point come from GetD_Plamda.
			if (localCCT <= 5000.0) {
				// 黑体参考光源
				double exponentCoeff = 1.4388 * Math.pow(10, -2)
						/ localCCT;
				refY = 0.0;
				for (N = 0; N < 81; N++) {
					double wavelengthM = (380 + 5 * N)
							* Math.pow(10, -9);
					p[N] = (float) (coefficient
							/ Math.pow(wavelengthM, 5)
							/ (Math
									.exp(exponentCoeff
											/ wavelengthM) - 1));
					refY += p[N] * tristimulusYCoarse[N];
				}
				localU3[0] = uCoordTable[left + 1];
				localV3[0] = vCoordTable[left + 1];
			} else {
				// D光源参考光源
				GetD_Plamda(localCCT, p, new double[1], new double[1], localU3,
						localV3);
				refY = 0.0;
				for (N = 0; N < 81; N++)
					refY += p[N] * tristimulusYCoarse[N];
			}
			double refK = 100.0 / refY;
			// 色适应参数 c、d
			double cTest = (4.0 - localUArray[0] - localVArray[0] * 10.0)
					/ localVArray[0];
			// c and d terms of the chromatic adaptation, for the test and reference illuminants;
			// below, each sample's test uv is shifted by the ratios of these terms before it is
			// compared with the reference.
			double dTest = (1.708 * localVArray[0] + 0.404 - 1.481 * localUArray[0])
					/ localVArray[0];
			double cRef = (4.0 - localU3[0] - localV3[0] * 10.0) / localV3[0];
			double dRef = (1.708 * localV3[0] + 0.404 - 1.481 * localU3[0])
					/ localV3[0];
			float sampleU[] = new float[15];
			float sampleV[] = new float[15];
			// For each sample, XYZ is summed under the test and the reference spectra. W* =
			// 25·Y^(1/3) - 17, U* = 13W*(u - u_ref) and V* = 13W*(v - v_ref). Ri = 100 - 4.6·ΔE,
			// so ΔE = 5 gives Ri = 77.
			for (i = 0; i < 15; i++) {
				double testX = 0.0;
				double testY = 0.0;
				double testZ = 0.0;
				double refX = 0.0;
				double refYi = 0.0;
				double refZ = 0.0;

				for (N = 0; N < 81; N++) {
					float refValue = localSP_five[N]
							* reflectanceSamples[N][i];
					testX += tristimulusXCoarse[N] * refValue * KK;
					testY += localSP_five[N] * reflectanceSamples[N][i]
							* tristimulusYCoarse[N] * KK;
					testZ += localSP_five[N] * reflectanceSamples[N][i]
							* tristimulusZCoarse[N] * KK;
					refX += p[N] * reflectanceSamples[N][i]
							* tristimulusXCoarse[N] * refK;
					refYi += p[N] * reflectanceSamples[N][i]
							* tristimulusYCoarse[N] * refK;
					refZ += p[N] * reflectanceSamples[N][i]
							* tristimulusZCoarse[N] * refK;
				}
				// X + 15Y + 3Z is the common denominator for CIE 1960 u = 4X/sum and v = 6Y/sum.
				// The unadapted values are kept for the gamut area.
				double sumTest = testX + 15.0 * testY + 3.0 * testZ;
				double uTest = 4.0 * testX / sumTest;
				double vTest = 6.0 * testY / sumTest;
				sampleU[i] = (float) uTest;
				sampleV[i] = (float) vTest;
				double cSample;
				double dSample;
				// A zero v or d would divide by zero, so these terms fall back to 0.
				if (vTest != 0.0) {
					cSample = (4.0 - uTest - 10.0 * vTest) / vTest;
					dSample = (1.708 * vTest + 0.404 - 1.481 * uTest) / vTest;
				} else {
					dSample = 0.0;
					cSample = 0.0;
				}
				double uAdapted;
				double vAdapted;
				if (dTest != 0.0) {
					double denominator = 16.518 + 1.481 * cRef * cSample / cTest
							- dSample * dRef / dTest;
					uAdapted = (10.872 + 0.404 * cRef * cSample / cTest - 4.0
							* dRef * dSample / dTest)
							/ denominator;
					vAdapted = 5.52 / denominator;
				} else {
					uAdapted = 0.0;
					vAdapted = 0.0;
				}
				double wTest = 25.0 * Math.pow(testY, 0.3333333333333333) - 17.0;
				double wTest13 = 13.0 * wTest;
				double uStarTest = (uAdapted - localU3[0]) * wTest13;
				double vStarTest = wTest13 * (vAdapted - localV3[0]);
				double sumRef = refX + 15.0 * refYi + 3.0 * refZ;
				double wRef = 25.0 * Math.pow(refYi, 0.3333333333333333) - 17.0;
				double wRef13 = 13.0 * wRef;
				double uStarRef = (4.0 * refX / sumRef - localU3[0]) * wRef13;
				double vStarRef = wRef13 * (6.0 * refYi / sumRef - localV3[0]);
				CRIi[i] = (float) (100.0 - 4.6 * Math.sqrt(Math.pow(
						(wRef - wTest), 2.0)
						+ Math.pow((uStarRef - uStarTest), 2.0)
						+ Math.pow((vStarRef - vStarTest), 2.0)));
			}

			// If any index is NaN, all 15 are set to 0, which makes the average 0 as well.
			for (i = 0; i < 15; i++) {
				if (("" + CRIi[i]).equals("NaN")) {
					for (N = 0; N < 15; N++)
						CRIi[N] = 0;
					break;
				}
			}
			// The average uses only the first 8 samples; indices 9–15 are reported but not
			// averaged.
			CRI_R = (CRIi[0] + CRIi[1] + CRIi[2] + CRIi[3] + CRIi[4] + CRIi[5]
					+ CRIi[6] + CRIi[7]) / 8.0f;

			// 前8个色样在uv图上围成的面积
			for (i = 0; i < 8; i++) {
				// Shoelace formula: N wraps 7 back to 0 to close the polygon, and the sign of the
				// area follows the order of the points.
				N = (i + 1) % 8;
				CQS += 0.5f
						* (sampleU[i] * sampleV[N] - sampleU[N] * sampleV[i]);
			}
			// The area is expressed relative to 0.005, so an area of 0.005 gives 100.
			dstRes.fCDI = (CQS / 0.005f) * 100.0f;

			localXArray[0] = resX;
			localYArray[0] = resY;
			localUArray[0] = resU;
			localVArray[0] = resV;

			dstRes.fx = (float) localXArray[0];
			dstRes.fy = (float) localYArray[0];
			dstRes.fu = (float) localUArray[0];
			dstRes.fv = (float) localVArray[0];
			dstRes.fu_ = (float) localU_Array[0];
			dstRes.fv_ = (float) localV_Array[0];
			dstRes.fCCT = (float) localCCT;
			// Only the upper bound is clamped; Ra and Ri can be negative.
			dstRes.fRa = (CRI_R > 100 ? 100 : CRI_R);
			for (i = 0; i < 15; i++) {
				if (CRIi[i] > 100)
					dstRes.fRi[i] = 100;
				else
					dstRes.fRi[i] = CRIi[i];
			}

			// 计算主波长和色纯度
			float[] Ld1 = new float[1];
			float[] Ld2 = new float[1];
			// Uses the restored chromaticity, so with bCalc_dis the grid point decides the
			// dominant wavelength; a negative fLd marks a purple result.
			CIE_Calc_Ld_and_Pur(dstRes.fx, dstRes.fy, Ld1, Ld2);

			dstRes.fLd = Ld1[0];
			dstRes.fPur = Ld2[0];
		}
	}

	private void GetD_Plamda(double localCCT, float[] p, double[] localXArray,
			double[] localYArray, double[] localUArray, double[] localVArray) {
		// Daylight x is a cubic in 1/T, with separate coefficients for 4000–7000 K and 7000–100000
		// K; outside both ranges x keeps whatever value localXArray[0] already holds. Example:
		// 6504 K gives x ≈ 0.3127, and the quadratic below gives y ≈ 0.3291.
		if (localCCT >= 4000.0 && localCCT <= 7000.0)
			localXArray[0] = -4.607 * Math.pow(10, 9)
					/ Math.pow(localCCT, 3) + 2.9678 * Math.pow(10, 6)
					/ Math.pow(localCCT, 2) + 0.09911 * Math.pow(10, 3)
					/ localCCT + 0.244063;
		if (localCCT > 7000.0 && localCCT <= 100000)
			localXArray[0] = -2.0064 * Math.pow(10, 9)
					/ Math.pow(localCCT, 3) + 1.9018 * Math.pow(10, 6)
					/ Math.pow(localCCT, 2) + 0.24748 * Math.pow(10, 3)
					/ localCCT + 0.23704;

		localYArray[0] = -3.0 * Math.pow((localXArray[0]), 2) + 2.87
				* localXArray[0] - 0.275;

		localUArray[0] = 4.0 * localXArray[0]
				/ (-2.0 * localXArray[0] + 12.0 * localYArray[0] + 3.0);
		localVArray[0] = 6.0 * localYArray[0]
				/ (-2.0 * localXArray[0] + 12.0 * localYArray[0] + 3.0);

		// M1 and M2 share a denominator and weight the S1 and S2 components.
		double M1 = (-1.3515 - 1.7703 * localXArray[0] + 5.9114 * localYArray[0])
				/ (0.0241 + 0.2562 * localXArray[0] - 0.7341 * localYArray[0]);
		double M2 = (0.03 - 31.4424 * localXArray[0] + 30.0717 * localYArray[0])
				/ (0.0241 + 0.2562 * localXArray[0] - 0.7341 * localYArray[0]);

		// S0 + M1·S1 + M2·S2 at each of the 81 grid points, using the components resampled in
		// readCalcColorXyzFile; the result is not normalised.
		for (int i = 0; i < 81; i++)
			p[i] = (float) (m_slamda[0][i] + m_slamda[1][i] * M1 + m_slamda[2][i]
					* M2);
	}
}
