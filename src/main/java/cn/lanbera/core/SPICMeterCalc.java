/*
 * Turns raw detector AD readings into a calibrated spectrum and derived color values. init sizes
 * the per-pixel arrays and the fixed wavelength grid, then builds the pixel-to-wavelength table.
 * Next, multiADSubZeroAndLinearCorrect and calcAD subtract dark readings and linearize them.
 * calcMeas_CalcPLandColorPara resamples the counts onto the grid, applies the K factors and fills
 * a ColorDataSPIC. correctSpectrumE can then rescale the result to an outside illuminance, and
 * readMeterData renders it as strings. The steps share m_fP, m_fWaveLength, mNumLambda and
 * mColorPara, and the grid arrays stay null until init runs, so init must come before any
 * measurement call.
 */
package cn.lanbera.core;

import android.util.Log;

import cn.lanbera.lowerServer.SPIC_Command;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public class SPICMeterCalc {
	private final static String ERR = "SPICMeterCalc_ERROR";
	private final static String TAG = "SPICMeterCalc";
	/***
	 * 状态
	 */
	public final static int STATUS_UNINIT = 1; // 未初始化
	public final static int STATUS_INITED = 2; // 已初始化
	public final static int STATUS_AUTO_INT = 3; // 完成自动积分时间测试后的状态
	public final static int STATUS_SAMPLING = 4; // 暗电流采样状态
	public final static int STATUS_METERING = 5; // 测量样品状态
	public final static int STATUS_CAMERA_METERING = 6; // 照相机闪光灯测量状态

	/**
	 * ad校准计算结果
	 */
	public final static int RES_AD_SUCCESS = 1;
	public final static int RES_AD_FAIL = 2;
	public final static int RES_AD_AUTO_SIGNAL_SMALL = 3; // 自动积分时光信号太弱
	public final static int RES_AD_AUTO_SIGNAL_LARGE = 4; // 自动积分时光信号太大
	public final static int RES_AD_OVER_FLOW = 9; // 溢出

	/**
	 * Codes 5 to 8 fill the gap between the AD results 4 and 9, so each result code in this class
	 * has its own value.
	 */
	public final static int RES_TEST_SUCCESS = 5;
	public final static int RES_TEST_CANCELED = 6;
	public final static int RES_STATUS_ERROR = 7;
	public final static int RES_PARAMS_ERROR = 8;
	/**
	 * These values also act as indexes: wavelengthCorrectK2ListWL reads coefficient rows bin*2 and
	 * bin*2+1, so the high bin uses rows 0 and 1 and the low bin uses rows 2 and 3.
	 */
	public final static int BIN_RANGE_HIGH = 0;
	public final static int BIN_RANGE_LOW = 1;

	public final static float DEFAULT_LAMBDA_INTERVAL = 0.1f;
	/**
	 * Each row holds four cubic coefficients in the order constant, linear, square, cube, the same
	 * order wavelengthCorrectK2ListWL evaluates. Four rows match two rows for each of the two
	 * bins.
	 */
	public static final float[][] DEFAULT_LAMBDA_PARAMETERS = {
			{ 178.0808f, 3.003301f, -0.009130992f, 4.449617e-05f },
			{ 178.0808f, 3.003301f, -0.009130992f, 4.449617e-05f },
			{ 178.0808f, 3.003301f, -0.009130992f, 4.449617e-05f },
			{ 178.0808f, 3.003301f, -0.009130992f, 4.449617e-05f } };

	public String DevType = "B";
	public float mLambdaMax = 780f;
	public float mLambdaMin = 380f;
	/**
	 * Holds the number of grid points. Example: (780 - 380) / 0.1 + 1 = 4001. init,
	 * calcSpectrumDataFromADValue and calcSpectrumParameters recompute it from the current range
	 * and interval.
	 */
	public int mNumLambda = 4001; // 经曲线矫正后的色彩范围
	public float mRealSetIntTime = 10f;
	public int mSumIntTimeSampeNum = 1;
	public int mBinRange = BIN_RANGE_HIGH;
	public float mAvgNum = 1;

	public float[] m_fDarkZeroAD = null; // 暗电流值
	public float[] m_fWaveLength = null; // 波长
	/**
	 * The spectrum on the fixed grid, where index i is mLambdaMin + i * mLambdaInterval nm.
	 * calcSpectrumDataFromADValue replaces it with a new array, while correctSpectrumE scales it
	 * in place, so an array a caller got earlier from getSpectrum sees the scaling but not a new
	 * measurement.
	 */
	public float[] m_fP = null; // 测量的光谱,除K
	private float[] m_fSingleAD_Zero = null; // 用于存放暗电流adRemove
	public float mMeterRealMinIntTime = 0.1f;
	/**
	 * The longest single exposure. multiADSubZeroAndLinearCorrect splits any longer integration
	 * time into chunks of this length.
	 */
	public float mMeterRealMaxIntTime = 5000f;
	public float mMeterUserMinIntTime = 0.1f;
	public float mMeterUserMaxIntTime = 5000f;
	public int time = 0;
	/**
	 * Pixel wavelengths above this value switch to the second coefficient row of the bin in
	 * wavelengthCorrectK2ListWL.
	 */
	public float mDivdeWL = 600f;

	public float mLambdaInterval = DEFAULT_LAMBDA_INTERVAL;
	public int mNumEffictivePixel = 288;
	public float mE = 0f;
	/**
	 * Holds the last summed, dark-corrected AD values, copied in by
	 * multiADSubZeroAndLinearCorrect. It stays null until init sizes it.
	 */
	private float[] mAdRemoveZero = null; // 矫正后的光谱，带积分时间，除P+滤镜曲线和CCD灵敏度，除K，计算beita，即sp和Ra需要的
	private boolean mIsTesting = false;
	private boolean mIsDemo = false;
	private boolean mIsInited = false;
	/**
	 * 是否进行线性矫正,默认是打开的
	 */
	public boolean LinearCorrect = true;
	/** 是否进行杂散光矫正 */
	public boolean StrayCorrect = false;
	public SpectrumADZero mAdZero = null;
	public FileManager mFilemanager = null;
	public LinearCorrect mLinearCorrectManager = null;
	public SpectrumCalKManager mSpectrumCalKManager = null;
	public ColorDataSPIC mColorPara = null;
	public ColorDataSPIC mColorDemo = null;
	public ConfigInit mConfigInit = null;
	public DetectorMeter mDetectorMeter = null;
	public StayLightCorrect mObnoFenCorrect = null;
	public WaveLengthCorrectKManager mWaveLengthCorrectKManager = null;

	public float[] m_fListIntTime;

	/**
	 * Every helper except the wavelength manager and the detector meter gets this instance. The
	 * pixel and grid arrays are not allocated here; init does that.
	 */
	public SPICMeterCalc(ColorDataSPIC colorPara) {
		mColorPara = colorPara;
		mLinearCorrectManager = new LinearCorrect(SPICMeterCalc.this);
		mAdZero = new SpectrumADZero(SPICMeterCalc.this);
		mSpectrumCalKManager = new SpectrumCalKManager(SPICMeterCalc.this);
		mFilemanager = new FileManager(SPICMeterCalc.this);
		mObnoFenCorrect = new StayLightCorrect(SPICMeterCalc.this);
		mWaveLengthCorrectKManager = new WaveLengthCorrectKManager();
		// Four gain positions, which matches the four zero values written by Detector_SetZero.
		mDetectorMeter = new DetectorMeter(4); // 硬编码，增益档数目
		mConfigInit = new ConfigInit(this);
	}

	/**
	 * Returns false when the grid has one point or fewer, for example when mLambdaMax is not above
	 * mLambdaMin. In that case mIsInited stays false, but the per-pixel arrays have already been
	 * reallocated.
	 */
	public boolean init() {
		// Type A forces 288 pixels, which equals the default. Other types keep whatever pixel
		// count was set before init.
		if (DevType.equals("A")) {
			mNumEffictivePixel = 288;
		}

		mAdRemoveZero = new float[mNumEffictivePixel]; // 校准后的电流
		m_fWaveLength = new float[mNumEffictivePixel]; // 波长
		m_fSingleAD_Zero = new float[mNumEffictivePixel]; // 校准后的暗电流
		mNumLambda = (int) getSpectrumColorNum(); // 光谱范围
		if (mNumLambda <= 1) {
			return false;
		}
		m_fP = new float[mNumLambda];
		mAdZero.init();

		mSpectrumCalKManager.init();

		// This shares the same array object as mAdZero, so later changes made through mAdZero show
		// up here.
		m_fListIntTime = mAdZero.m_fListIntTime;
		mIsInited = true;
		// Runs after m_fWaveLength is allocated, because it writes into it. setBinRange does not
		// rebuild this table, so call wavelengthCorrectK2ListWL again after changing the bin.
		wavelengthCorrectK2ListWL(mBinRange);
		return true;
	}

	/**
	 * 
	 * TODO 获取y/t
	 * 
	 * @return
	 */
	public float[] getAdRemoveZero() {
		return mAdRemoveZero;
	}

	/**
	 * Reloads right after saving, so the in-memory settings match what was just written to the
	 * current directory.
	 */
	public void configMeter(String[] datas, String belong) {
		mConfigInit.saveBasicSettings(mFilemanager.getCurrentDir(), datas,
				belong);
		mConfigInit.loadMeterBasicSettings();
	}

	public String[] readConfig() {
		return mConfigInit.readinit();
	}

	/**
	 * 
	 * TODO 根据唯一标识重载校准记录
	 * 
	 * @param special
	 *            唯一标识,默认standard
	 * @return true为已加载校准设置，false为缺少必要的文件
	 */
	public boolean specialInit(String special) {
		// This also changes the current directory used by every later file operation: Detector, K
		// and slamda files.
		mFilemanager.setCurrentDir("/MeterFiles/" + special);
		boolean isHaveAll = mFilemanager
				.isHaveAllFile(mFilemanager.getCurrentDir());
		System.out.println("specialInit " + mFilemanager.getCurrentDir()
				+ "  isHaveAll = " + isHaveAll);
		String[] lost = null;
		if (!isHaveAll) {
			lost = mFilemanager.getLostFiles();
			System.out.println("specialInit lost = " + Arrays.toString(lost));
		}
		// Loading goes ahead when all files exist, or when the only missing ones are high.dark,
		// low.dark or both. Any other missing file skips loading and returns false. Missing dark
		// files alone still return true.
		if (!isHaveAll
				&& !((lost.length == 2 && isIn("high.dark", lost) && isIn(
						"low.dark", lost)) || (lost.length == 1 && (isIn(
						"high.dark", lost) || isIn("low.dark",
						lost))))) {// 缺少暗电流以外的文件
			; // need to do all special
		} else {
			; // load adAndPara
			mConfigInit.loadMeterBasicSettings();
			mLinearCorrectManager.loadLinearCorrectFile(mFilemanager
					.getCurrentDir());
			mWaveLengthCorrectKManager.loadLambdaParameter(mFilemanager
					.getCurrentDir());
			return true;
		}
		return isHaveAll;
	}

	/**
	 * TODO 获得最小波长 (nm)
	 * 
	 * @return
	 */
	public float getMinWL() {
		return mLambdaMin;
	}

	/**
	 * Neither setter resizes m_fP or recomputes mNumLambda. The new range takes effect at the next
	 * init, calcSpectrumDataFromADValue or calcSpectrumParameters.
	 */
	public void setMinWL(int min) {
		mLambdaMin = min;
	}

	/**
	 * TODO 获得最大波长 (nm)
	 * 
	 * @return
	 */
	public float getMaxWL() {
		return mLambdaMax;
	}

	public void setMaxWL(int Max) {
		mLambdaMax = Max;
	}

	/**
	 * TODO 获取波长间隔
	 * 
	 * @return
	 */
	public float getWLInterval() {
		return mLambdaInterval;
	}

	/**
	 * TODO 获得光谱范围个数
	 * 
	 * @return
	 */
	public int getSpectrumColorNum() {
		// The cast truncates toward zero before adding one. Example: 400 / 0.1 gives 4000, so
		// there are 4001 points.
		return ((int) ((mLambdaMax - mLambdaMin) / mLambdaInterval) + 1);

	}

	/**
	 * TODO 获取最小积分时间
	 * 
	 * @return
	 */
	public float getMinIntTime() {
		return mMeterUserMinIntTime;
	}

	/**
	 * TODO 获取最大积分时间
	 * 
	 * @return
	 */
	public float getMaxIntTime() {
		return mMeterUserMaxIntTime;
	}

	/**
	 * 
	 * TODO 测量中使用实际设置积分时间属性的设值
	 * 
	 * @param min
	 */
	public void setMinIntTime(float min) {
		mMeterUserMinIntTime = min;
	}

	/**
	 * 
	 * TODO 测量中使用实际设置积分时间属性的设值
	 * 
	 * @param max
	 */
	public void setMaxIntTime(float max) {
		mMeterUserMaxIntTime = max;
	}

	/**
	 * 
	 * TODO 获取实际设置的积分时间
	 * 
	 * @return
	 */
	public float getSumInttime() {
		return mRealSetIntTime;
	}

	/**
	 * 获取增益
	 * 
	 * @return
	 */
	public int getBinRange() {
		return mBinRange;
	}

	/**
	 * TODO 设定增益档，0高档，1低档
	 */
	public void setBinRange(int bin) {
		// Changes only the stored bin. The pixel wavelength table still belongs to the previous
		// bin until wavelengthCorrectK2ListWL runs.
		mBinRange = bin;
		System.out.println("spicMeterCalc gainrange is " + getBinRange());
	}

	/**
	 * TODO 从仪器中读取数据光谱数据
	 * 
	 * @return 当前详细 数据
	 */
	public String[] readMeterData(String special) {
		// Fixed layout of 45 entries: 0 to 17 are scalar results, 18 to 32 are fRi[0..14], 33 is
		// S/P, 34 is fIp, 35 is the bin name, 36 and 37 are the integration time and average
		// count, and 38 to 44 are the band values. When fE is below 0.01, entries 0 to 33 and 38
		// to 44 become "0.0", while 34 to 37 are still filled.
		String ret[] = new String[45];
		ColorDataSPIC para = mColorPara;

		if (para.fE < 0.01) {
			for (int i = 0; i < 34; i++) {
				ret[i] = "0.0";
			}
		} else {
			ret[0] = String.valueOf(para.fE);
			ret[1] = String.valueOf(para.fEe);
			ret[2] = String.valueOf(para.fx);
			ret[3] = String.valueOf(para.fy);
			ret[4] = String.valueOf(para.fu);
			ret[5] = String.valueOf(para.fv);
			ret[6] = String.valueOf(para.fu_);
			ret[7] = String.valueOf(para.fv_);
			ret[8] = String.valueOf(para.fCCT);
			ret[9] = String.valueOf(para.dC);
			ret[10] = String.valueOf(para.fLp);
			ret[11] = String.valueOf(para.fHW);
			ret[12] = String.valueOf(para.fLd);
			ret[13] = String.valueOf(para.fPur);
			ret[14] = String.valueOf(para.fRR);
			ret[15] = String.valueOf(para.fGR);
			ret[16] = String.valueOf(para.fBR);
			ret[17] = String.valueOf(para.fRa);
			for (int i = 18; i < 33; i++) {
				ret[i] = String.valueOf(para.fRi[i - 18]);
			}
			ret[33] = String.valueOf(para.fS_P);
		}
		ret[34] = String.valueOf(para.fIp);
		if (getBinRange() == BIN_RANGE_HIGH)
			ret[35] = "High";
		else
			ret[35] = "Low";
		ret[36] = String.valueOf(mRealSetIntTime);
		ret[37] = String.valueOf(mAvgNum);
		if (para.fE < 0.01) {
			for (int i = 38; i < 45; i++) {
				ret[i] = "0.0";
			}
		} else {
			ret[38] = String.valueOf(para.fPhEb);
			ret[39] = String.valueOf(para.fPhEy);
			ret[40] = String.valueOf(para.fPhEr);
			ret[41] = String.valueOf(para.fPhErb);
			ret[42] = String.valueOf(para.fPhE_par);
			ret[43] = String.valueOf(para.fPhEq);
			ret[44] = String.valueOf(para.fPhEp);
		}
		return ret;
	}

	public boolean isUseLinearCorrect() {
		return LinearCorrect;
	}

	public boolean isObnoFenCorrect() {
		return StrayCorrect;
	}

	public boolean setUseLinearCorrect(boolean correct) {
		LinearCorrect = correct;
		return true;
	}

	public boolean setObnoFenCorrect(boolean boo) {
		StrayCorrect = boo;
		return true;
	}

	/**
	 * mRealSetIntTime is the divisor that calcSpectrumDataFromADValue uses to turn counts into
	 * counts per unit time.
	 */
	public void setSpecAD_SetIntTimeNum(int IntTimeNum, int iBinRange,
			int AvgNum, float fIntTime) {
		mSumIntTimeSampeNum = IntTimeNum;
		mBinRange = iBinRange;
		mAvgNum = AvgNum;
		mRealSetIntTime = fIntTime;
	}

	/**
	 * 
	 * TODO 对设置的积分时间的多个AD值扣除暗电流并线性校正后累加
	 * 
	 * @param iBinRange
	 *            增益档
	 * @param fIntTime
	 *            积分时间
	 * @param fAD
	 *            AD值数组
	 * @param specialID
	 *            唯一标识
	 * @return
	 */
	public float[] multiADSubZeroAndLinearCorrect(int iBinRange, float fIntTime,
			float[][] fAD, String specialID) {
		int i = 0;
		// Splits the total time into full chunks plus a remainder. Example: 12000 with a 5000
		// maximum gives num 2 and a remainder of 2000, so fAD[0] and fAD[1] are corrected at 5000,
		// fAD[2] at 2000, and all three are summed per pixel.
		int num = (int) (fIntTime / mMeterRealMaxIntTime);
		float pro_mMeterRealMaxIntTime = (fIntTime - num * mMeterRealMaxIntTime);
		float[] fAdRemove = new float[mNumEffictivePixel];
		if (num > 0) {
			for (i = 0; i < num; i++) {
				System.out.println("num is 0  zero");
				if (i == 0) {
					fAdRemove = calcAD(iBinRange, fAD[i],
							mMeterRealMaxIntTime, specialID);
					continue;
				}
				float[] fAdRemove_pro = calcAD(iBinRange, fAD[i],
						mMeterRealMaxIntTime, specialID);
				for (int x = 0; x < mNumEffictivePixel; x++) {
					fAdRemove[x] += fAdRemove_pro[x];
				}
			}
		}
		// The short-circuit means fAD[num] is only read when a remainder exists. So fAD needs num
		// rows for an exact multiple and num + 1 rows otherwise.
		if (pro_mMeterRealMaxIntTime == 0 || fAD[num] == null) {
			// 没有剩余的积分时间
		} else if (num == 0) {
			System.out.println("last is " + pro_mMeterRealMaxIntTime
					+ "gainrange is " + iBinRange);
			float[] fAdRemove_pro = calcAD(iBinRange, fAD[num],
					pro_mMeterRealMaxIntTime, specialID);
			for (int x = 0; x < mNumEffictivePixel; x++) {
				fAdRemove[x] = fAdRemove_pro[x];
			}
		} else {
			float[] fAdRemove_pro = calcAD(iBinRange, fAD[num],
					pro_mMeterRealMaxIntTime, specialID);
			for (int x = 0; x < mNumEffictivePixel; x++) {
				fAdRemove[x] += fAdRemove_pro[x];
			}
		}
		// Requires init, because mAdRemoveZero is allocated there.
		for (i = 0; i < mNumEffictivePixel; i++)
			mAdRemoveZero[i] = fAdRemove[i];
		System.out.println("MultiADSubZeroandPhe num= " + num
				+ "  mAdRemoveZero " + Tool.printfloatToString(fAdRemove));
		return fAdRemove;
	}

	// 扣除暗电流并做线性校正
	public float[] calcAD(int iBinRange, float[] fAD, float fIntTime,
			String specialID) {
		if (fAD == null)
			return null;
		// The dark array depends on both the bin and the integration time. It returns null here
		// when no dark data is available, and the caller gets null as well.
		float[] fAD_Zero = mAdZero.getAD_ZERO(iBinRange, fIntTime, specialID);
		float multiple = 1.0F;
		// For any non-zero sample type, the dark reading is scaled by the shared multiple before
		// it is subtracted.
		if (SPIC_Command.sampleType != 0) {
			multiple = SPIC_Command.multiple;
		}
		if (fAD_Zero == null) {
			Log.e("SPICMeterCalc", "fAD_Zero is null");
			return null;
		}
		System.out.println("fAD_Zero = " + Tool.printfloatToString(fAD_Zero));
		float[] adRemove = new float[mNumEffictivePixel];
		System.out.println("&&&&&&&&&&&&&&&isUseLinearCorrect is " + isUseLinearCorrect());
		for (int i = 0; i < mNumEffictivePixel; i++) {
			adRemove[i] = fAD[i] - fAD_Zero[i] * multiple;
			// Clamping to zero comes before the linear correction, so the correction is never
			// given a negative count.
			if (adRemove[i] < 0)// 为负的话直接赋零
			{
				adRemove[i] = 0;
			}
			if (isUseLinearCorrect()) { // 对电流进行线性校正
				adRemove[i] = mLinearCorrectManager.correctADbyNewtonInt(adRemove[i], iBinRange);
			}
		}
		return adRemove;
	}

	// 获取meas的数据
	public boolean calcMeas_CalcPLandColorPara(float[] m_fAD,
			ColorDataSPIC meas_color, String specialID) {
		// A failure here returns before meas is touched. Note that stray-light correction may
		// overwrite m_fAD in place.
		if (!calcSpectrumDataFromADValue(m_fAD, specialID)) // 通过AD值计算光谱数据
		{
			return false;
		}
		calcSpectrumParameters(meas_color); // 通过光谱计算光色参数
		return true;
	}

	/**
	 * TODO 校准光谱
	 * 
	 * @param iBinRange
	 *            增益档
	 * @param CCT
	 *            Tc
	 * @param standardE
	 *            E
	 * @param fIntTime
	 * 
	 * @return true为成功，false为失败
	 */
	public boolean calSpec_Cal(int iBinRange, float CCT, float standardE,
			float fIntTime, float[] adlamda, String specialID) {
		mSpectrumCalKManager.setStandardCCT(CCT);
		mSpectrumCalKManager.setStandardE(standardE);
		// Any result other than RES_CORRECT_SUCCESS maps to false. Writing K to file is a separate
		// step through saveSpec_cal.
		return mSpectrumCalKManager.doCorrectK(iBinRange, fIntTime, adlamda,
				specialID) == SpectrumCalKManager.RES_CORRECT_SUCCESS;
	}

	/**
	 * TODO 光谱校准的k值保存
	 * 
	 * @return
	 */
	public boolean saveSpec_cal() {
		return mSpectrumCalKManager.saveKtoXml();
	}

	/**
	 * 获取设置积分时间的个数
	 * 
	 * @return
	 */
	public int multiZero_GetADZeroIntTimeNum() {
		return mAdZero.mIntTimeNum;
	}

	/**
	 * 
	 * TODO 获取多积分时间暗电流的积分时间数组
	 * 
	 * @return
	 */
	public float[] multiZero_GetADZeroIntTime() {
		return m_fListIntTime;
	}

	/**
	 * 
	 * TODO 设置多积分时间的暗电流AD值(采样）
	 * 
	 * @param iBinRange
	 *            增益档
	 * @param fIntTime
	 *            积分时间
	 * @param fAD
	 *            AD值数组
	 * @param specialID
	 * @return
	 */
	public boolean multiZero_SetADZero(int iBinRange, float fIntTime,
			float[][] fAD, String specialID) {

		int i, j;
		System.out.println("fAD length is " + fAD.length + "m_fDataAD0 length is " + mAdZero.m_fDataAD_ZERO.length);
		// Copies mIntTimeNum rows of mNumEffictivePixel values, so fAD must have at least that
		// many rows and columns.
		for (i = 0; i < ((int) mAdZero.mIntTimeNum); i++) {
			for (j = 0; j < mNumEffictivePixel; j++) {
				mAdZero.m_fDataAD_ZERO[i][j] = fAD[i][j];
			}
		}
		// 保存
		if (!mIsDemo)
			mAdZero.save(iBinRange, specialID);
		return true;
	}

	/**
	 * 
	 * TODO 设置单积分时间暗电流
	 * 
	 * @param iBinRange
	 *            增益档
	 * @param fIntTime
	 *            积分时间
	 * @param fAD
	 *            AD数组
	 * @return true为成功，false为失败
	 */
	public boolean SingleZero_SetADZero(int iBinRange, float fIntTime,
			float[] fAD) {
		int j;
		mAdZero.m_fAddtionIntTime = fIntTime;
		mAdZero.m_iAddtionGainRange = iBinRange;
		// mAdZero keeps a reference to the caller's array, while m_fSingleAD_Zero gets its own
		// copy. So later edits to fAD reach only mAdZero.
		mAdZero.m_fAddtionZeroAD = fAD;
		for (j = 0; j < mNumEffictivePixel; j++) {
			m_fSingleAD_Zero[j] = (float) fAD[j];
		}
		return true;

	}

	/**
	 * 
	 * TODO 将校准的的数传到光电检测器，用于读取参数
	 * 
	 * @param v0
	 * @param v1
	 * @param v2
	 * @param v3
	 *            暗电流校准的值
	 */
	public void Detector_SetZero(float v0, float v1, float v2, float v3,
			String specialID) {
		mDetectorMeter.mZero[0] = v0;
		mDetectorMeter.mZero[1] = v1;
		mDetectorMeter.mZero[2] = v2;
		mDetectorMeter.mZero[3] = v3;
		// All four gain zero values are written before saving, so the file always holds a full
		// set.
		mDetectorMeter.saveDetectorGainKFile(mFilemanager.getCurrentDir());
	}

	/**
	 * 
	 * TODO 读取光电参数
	 * 
	 * @param iBinRange
	 *            增益档
	 * @param fAD
	 *            AD值
	 * @param specialID
	 *            唯一标识
	 * @return true为成功，false为失败
	 */
	public boolean Detector_Meas(int iBinRange, float fAD, String specialID) {
		// Both calibration files are reloaded on every call, so the latest saved gain and K values
		// are used. The result stays in mE for getDetectorE.
		mDetectorMeter.loadDetectorGainKFile(mFilemanager.getCurrentDir());
		mDetectorMeter.loadECalK(mFilemanager.getCurrentDir());
		mE = mDetectorMeter.calcAD2E(fAD, iBinRange);
		System.out.println("\ufffd\ufffd\ufffd\u033d\u0377AD\u05b5fE\u05b5\u03aa" + mE);
		return true;
	}

	/**
	 * 光电检测器校准
	 * 
	 * @param iBinRange
	 * @param standardE
	 * @param standardCCT
	 * @param specialID
	 * @return
	 */
	public boolean Detector_Cal(int iBinRange, float standardE,
			float standardCCT, String specialID) {
		boolean ret = mDetectorMeter.standardE2CalCorrectK(iBinRange,
				standardE, standardCCT);
		// K is saved even when standardE2CalCorrectK returned false.
		mDetectorMeter.saveK(mFilemanager.getCurrentDir());
		return ret;
	}

	public void setIsTesting(boolean isTesting) {
		mIsTesting = isTesting;
	}

	public boolean isTesting() {
		return mIsTesting;
	}

	public boolean isInited() {
		return mIsInited;
	}

	public float getDetectorE() {
		return mE;
	}

	/**
	 * 
	 * TODO 返回光谱数据
	 * 
	 * @param interval
	 *            波长间隔
	 * @return 光谱数据数组
	 */
	public synchronized float[] getSpectrum(float interval) {
		// An interval finer than the grid is raised to the grid step. Equal intervals return the
		// live m_fP array itself.
		if (interval < mLambdaInterval) {
			interval = mLambdaInterval;
		}

		if (interval == mLambdaInterval) {
			return m_fP;
		}

		float p[] = m_fP;
		// Truncates, so 0.25 on a 0.1 grid averages two points. Example: interval 1 gives temp 10
		// and size 4000 / 10 + 1 = 401. Bin i averages points 10i to 10i + 9, and the last bin
		// holds only point 4000.
		int temp = Float.valueOf(interval / mLambdaInterval).intValue();
		int num = 0;
		int size = (getSpectrumColorNum() - 1) / temp + 1;
		float ret[] = new float[size];
		float sum = 0;

		for (int i = 0; i < size; i++) {
			num = 0;
			sum = 0;
			for (int j = 0; j < temp; j++) {
				int pos = i * temp + j;
				if (pos < mNumLambda) {
					sum += p[pos];
					num++;
				}
			}
			ret[i] = sum / num;
		}
		return ret;

	}

	/**
	 * Reads up to 41 values, one per line, from slamda.dat in the current directory. Lines
	 * containing "VFILE" are skipped, and a line containing "No" stops reading. Unread slots stay
	 * 0, a missing file gives null, and a line that is not a number throws NumberFormatException.
	 */
	private float[] getSlamdaFile() {
		float retSlamda[] = new float[41];
		File file = new File(mFilemanager.getCurrentDir());
		FileInputStream fis;
		try {
			fis = new FileInputStream(file + "/slamda.dat");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			fis = null;
		}
		
		if (fis == null) {
			return null;
		}

		InputStreamReader ir = new InputStreamReader(fis);
		BufferedReader br = new BufferedReader(ir);
		String s;
		int k = 0;
		try {
			while ((s = br.readLine()) != null) {
				if (s.indexOf("VFILE") >= 0)
					continue;
				if (s.indexOf("No") >= 0)
					return retSlamda;
				if (s.indexOf("VFILE") >= 0)
					continue;
				retSlamda[k] = Float.parseFloat(s);
				k++;
			}
		} catch (IOException e) {
			Log.w(TAG, "slamda.dat File null");
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				Log.w(TAG, "slamda.dat close failed");
			}
		}
		return retSlamda;
	}

	/**
	 * Resamples m_fP at whole nanometres, where index i is 380 + i nm. Negative interpolation
	 * results are clamped to 0.
	 */
	public float[] getPL_380_780nm_Interval_1nm() {
		float Spectrum[] = new float[401];
		float Spectrum_WL[] = new float[401];
		for (int i = 0; i < Spectrum_WL.length; i++) {
			Spectrum_WL[i] = 380 + i;
		}
		float fWL[] = new float[mNumLambda];
		for (int i = 0; i < fWL.length; i++) {
			fWL[i] = mLambdaMin + mLambdaInterval * i;
		}
		for (int i = 0; i < Spectrum.length; i++) {
			Spectrum[i] = Tool.getNewtonInt(fWL, m_fP, m_fP.length,
					Spectrum_WL[i]);
			if (Spectrum[i] < 0) {
				Spectrum[i] = 0;
			}
		}
		return Spectrum;
	}

	/**
	 * 计算Kcorr用于矫正slamda
	 * 
	 * @return
	 */
	private float calculate_kcorr() {
		double Molecule = 0;
		double TwoDenominator1 = 0;
		double TwoDenominator2 = 0;
		double Denominator = 0;
		float SPD[] = new float[401];
		float[] Slamda_File = getSlamdaFile();
		// 需要判断是否存在Slamda.dat文件
		if (Slamda_File == null) {
			// Returning 1 leaves E and the spectrum unscaled when no slamda file exists.
			return 1;
		}
		float measuredSPD[] = getPL_380_780nm_Interval_1nm();
		//SPD分布
		for (int i = 380; i <= 780; i++) {
			// Reference curve per nanometre, using the form a·λ^-5 / (e^(b/(2856·λ)) - 1) with the
			// constants as written.
			SPD[i - 380] = (float) ((4.442990845332644E19 * Math.pow(i, -5)) / (Math
					.pow(2.7183F, 1.438833E07 / (2856 * i)) - 1));
		}
		float Spectrum_WL[] = new float[401];
		// Only the first 41 slots are filled, at 380, 390, … 780. The interpolation below is told
		// to use just those 41 points.
		for (int i = 0; i <= 40; i++) {
			Spectrum_WL[i] = 380 + i * 10;
		}
		
		for (int i = 380; i <= 780; i++) {
			float waveLength = i * 1.0f;
			float Slamda_Coffecient = Tool.getNewtonInt(Spectrum_WL,
					Slamda_File, 41, waveLength);// 蓝移系数曲线在这个波长的值
			float measured = measuredSPD[i - 380];
			Molecule += measured
					* LibCalcColor_Android.GetInstance().CIE_V(waveLength);// 测量的分子EV(λ)
			TwoDenominator1 += (SPD[i - 380] * Slamda_Coffecient);// 理论上分母
			TwoDenominator2 += SPD[i - 380]
					* LibCalcColor_Android.GetInstance().CIE_V(waveLength);// 标准光源分母
			Denominator += measuredSPD[i - 380] * Slamda_Coffecient;// 理论上的E值
		}

		if (TwoDenominator2 == 0 || Denominator == 0) {
			return 1;
		} else {
			return (float) (Molecule * TwoDenominator1 / TwoDenominator2 / Denominator);
		}
	}

	/**
	 * Works on mColorPara, which calcSpectrumParameters sets, so a measurement must come first.
	 */
	public void correctSpectrumE(float e, boolean isEonly) {
		Log.d(TAG, "correctSpectrumE e=" + e + ", iseonly=" + isEonly);
		ColorDataSPIC para = mColorPara;
		para.setIsEOnly(isEonly);
		if (isEonly == true) {// 仅仅使用检测电流的值
			para.setE(e);
		} else {
			System.out.println("send E is " + e + " para.getE->" + para.getE());
			// Example: stored E 200, new e 250, k 1 gives rate 1.25. E becomes 250, and Ee and
			// every m_fP point are multiplied by 1.25. A stored E of 0 or less gives rate 1.
			float rate = para.getE() <= 0f ? 1f : e / para.getE();
			// 蓝移系数K
			float k_chr = calculate_kcorr();
			para.setE(e * k_chr);
			para.setEe(para.getEe() * rate * k_chr); // 为了与CIE、ISO协调一，
														// Ee为utoc功能的原来E，e为修改后的E

			for (int i = 0; i < mNumLambda; i++) {
				m_fP[i] = m_fP[i] * rate * k_chr;
			}
		}

		Log.d(TAG, "After correct" + "fPh=" + para.fE + ",fPhE="
				+ para.fEe + ",fx=" + para.fx + ",fy=" + para.fy
				+ ",fu_=" + para.fu_ + ",fv_=" + para.fv_ + "fCCT="
				+ para.fCCT + ",dC=" + para.dC
				+ ",fLp=" + para.fLp + ",fHW=" + para.fHW
				+ ",fLd=" + para.fLd + ",fPur=" + para.fPur
				+ ",fRR=" + para.fRR + ",fGR=" + para.fGR
				+ ",fBR=" + para.fBR + ",fRa="
				+ para.fRa);
	}

	/**
	 * TODO 通过AD值计算光谱数据
	 * 
	 * @param fAD
	 * @return
	 */
	private boolean calcSpectrumDataFromADValue(float[] fAD, String specialID) {
		float[] adRemove = new float[mNumEffictivePixel];
		// Sized to twice the pixel count, but only the first mNumEffictivePixel slots are filled.
		double[] adStray = new double[2 * mNumEffictivePixel];
		double[] adStrayAfter = new double[2 * mNumEffictivePixel];
		float m_fIntTime = mRealSetIntTime;
		int i = 0;
		for (i = 0; i < mNumEffictivePixel; i++) {
			adStray[i] = fAD[i];
			adStrayAfter[i] = fAD[i];
		}
		boolean isStay = mObnoFenCorrect.ObnoFenCorrectionPro(adStray,
				adStrayAfter, mNumEffictivePixel);
		if (isStay) {
			Log.d(TAG, "StayLightCorrect success!");
			for (i = 0; i < mNumEffictivePixel; i++) {
				// On success the caller's fAD array is overwritten with the stray-corrected
				// values.
				fAD[i] = (float) adStrayAfter[i];
			}
		}

		Log.d(TAG, "m_fDataAD[0 1]" + Arrays.toString(fAD));

		for (i = 0; i < mNumEffictivePixel; i++) {
			adRemove[i] = fAD[i];
		}

		mNumLambda = (int) getSpectrumColorNum(); // 光谱范围
		if (mNumLambda <= 1) {
			return false;
		}
		// A fresh array is allocated before the K checks, so if those checks fail, m_fP is left
		// all zeros.
		m_fP = new float[mNumLambda];

		// 获取算k
		float fK[] = mSpectrumCalKManager.getSpectrumK(mBinRange);
		if (fK == null) {
			return false;
		}
		System.out.println("m_fp length is " + m_fP.length + "fK length is " + Arrays.toString(fK));
		System.out.println("m_fWaveLength =  " + Arrays.toString(m_fWaveLength));
		// K must have one value per grid point. K for another range or interval is rejected.
		if (fK.length != m_fP.length) {
			return false;
		}

		float waveLength[] = new float[mNumLambda];
		// 算出了光谱数据

		Log.d(TAG, "fK[ ]" + fK[mNumLambda - 8] + "," + fK[mNumLambda - 7]
				+ "," + fK[mNumLambda - 6] + "," + fK[mNumLambda - 5] + ","
				+ fK[mNumLambda - 4] + "," + fK[mNumLambda - 3] + ","
				+ fK[mNumLambda - 2] + "," + fK[mNumLambda - 1]);
		float[] adlamda = new float[mNumLambda];
		for (i = 0; i < mNumLambda; i++) {
			// Interpolates the pixel counts at the grid wavelength using the per-pixel table.
			// Example: index 2000 is 380 + 0.1·2000 = 580 nm.
			adlamda[i] = Tool.getNewtonInt(m_fWaveLength, adRemove,
					m_fWaveLength.length, mLambdaMin + mLambdaInterval * i);
			// Multiplies by K and divides by the set integration time, then clamps negatives to
			// zero.
			m_fP[i] = fK[i] * adlamda[i] / m_fIntTime;
			if (m_fP[i] < 0)
				m_fP[i] = 0;
			if (i >= mNumLambda - 20) {
				System.out.println("adlamda[i] = " + adlamda[i] + "  fK[i] = "
						+ fK[i] + "  m_fP[i] = " + m_fP[i]);
			}
			waveLength[i] = (mLambdaMin + i * mLambdaInterval);

		}
		// Now,produce WL
		proWLPL(waveLength, m_fP, mNumLambda,
				m_fWaveLength[m_fWaveLength.length - 1]);

		float maxP = Tool.getMax(m_fP, mNumLambda);

		Log.d(TAG, "m_fP " + m_fP[mNumLambda - 8] + "," + m_fP[mNumLambda - 7]
				+ "," + m_fP[mNumLambda - 6] + "," + m_fP[mNumLambda - 5] + ","
				+ m_fP[mNumLambda - 4] + "," + m_fP[mNumLambda - 3] + ","
				+ m_fP[mNumLambda - 2] + "," + m_fP[mNumLambda - 1]);
		Log.d(TAG, "maxP=" + maxP + " m_fP = " + Arrays.toString(m_fP));
		return true;
	}

	/**
	 * 拼接光谱 TODO
	 * 
	 * @param fFirstWL
	 *            波长
	 * @param fFirstPL
	 * @param iFirstNum
	 * @param fSecondFirstWL
	 */
	public void proWLPL(float[] fFirstWL, float[] fFirstPL, int iFirstNum,
			float fSecondFirstWL) {
		int i;
		// Does nothing when the given wavelength is at or past the grid end. pos is the index just
		// before the first grid point at or above it, and it stays -1 when that is index 0 or no
		// point is found.
		if (fSecondFirstWL >= fFirstWL[iFirstNum - 1])
			return;
		int pos = -1;
		for (i = 0; i < iFirstNum; i++) {
			if (fFirstWL[i] >= fSecondFirstWL) {
				pos = i - 1;
				break;
			}
		}
		if (pos == -1)
			return;
		// The tail beyond cutWL is rebuilt from the stretch of the same length just below cutWL,
		// scaled by fB/fA so the two join at cutWL. Example: a 380 to 780 grid with a last pixel
		// at 760 gives pos at about 759.9 nm and a length of 20.1. So 770 nm takes the value at
		// 749.9 times P(759.9)/P(739.8).
		float p1_distWL = fFirstWL[iFirstNum - 1] - fFirstWL[pos];
		float p1_p = fFirstWL[pos] - p1_distWL;
		float cutWL = fFirstWL[pos];

		float m_p1_PL, m_p1_dis, fRate;
		float fA = Tool.getNewtonInt(fFirstWL, fFirstPL, iFirstNum, p1_p);
		float fB = Tool.getNewtonInt(fFirstWL, fFirstPL, iFirstNum, fFirstWL[pos]);

		// A zero or negative reference value would make the scale meaningless, so the spectrum is
		// left as it is.
		if (fA <= 0) {
			return;
		} // 后面无需校准
		if (fA > 0) {
			fRate = fB / fA;
		} else {
			fRate = 1;
		}

		for (i = 0; i < iFirstNum; i++) {
			// Only points above cutWL are written. Each reads the curve at p1_p + distance, which
			// is never above cutWL.
			if (fFirstWL[i] <= cutWL)
				continue;
			m_p1_dis = fFirstWL[i] - cutWL;
			m_p1_PL = Tool.getNewtonInt(fFirstWL, fFirstPL, iFirstNum,
					(float) (m_p1_dis + p1_p));
			fFirstPL[i] = m_p1_PL * fRate;
		}

	}

	/**
	 * 
	 * TODO 计算波长，波长转换是仪器对波长功能的误差校准
	 */
	// 不用每次都算，只要到档位转换的时候算一次就行了, 并且需要重新算一下m_fWaveLength的值

	public float[] wavelengthCorrectK2ListWL(int bin) {
		WaveLengthCorrectKManager mgr = mWaveLengthCorrectKManager;
		int i = 0;

		// bin 0 uses rows 0 and 1, and bin 1 uses rows 2 and 3.
		int pos = bin * 2;

		float[] fParam = mgr.getLambdaParms(pos);
		System.out.println("lambdaParams--->" + Tool.printfloatToString(fParam));
		for (i = 0; i < mNumEffictivePixel; i++) {
			// Evaluates the cubic in the pixel index: c0 + c1·i + c2·i² + c3·i³.
			m_fWaveLength[i] = (fParam[3] * i * i * i + fParam[2] * i * i
					+ fParam[1] * i + fParam[0]);

			if (m_fWaveLength[i] > mDivdeWL) {
				// fParam is not reset, so once one pixel passes mDivdeWL, every later pixel is
				// computed with the second row.
				fParam = mgr.getLambdaParms(pos + 1);
				m_fWaveLength[i] = (fParam[3] * i * i * i + fParam[2] * i * i
						+ fParam[1] * i + fParam[0]);
			}

		}
		return m_fWaveLength;
	}

	/**
	 * 获取色度等光谱参数 TODO
	 * 
	 * @param meas
	 */
	private void calcSpectrumParameters(ColorDataSPIC meas) {
		// Builds a 1 nm grid from mLambdaMin up to 780 nm. Points past mLambdaMax, meaning index
		// above maxnum, are set to 0.
		int num = (int) (780f - mLambdaMin) + 1;
		int maxnum = (int) (mLambdaMax - mLambdaMin);
		float[] fWL = new float[num];
		float[] fP = new float[num];
		int i = 0;

		for (i = 0; i < fWL.length; i++)
			fWL[i] = mLambdaMin + i;
		mNumLambda = (int) getSpectrumColorNum();
		float[] fCouWL = new float[mNumLambda];
		// Source wavelengths use a fixed 0.1 step to line up with m_fP.
		for (i = 0; i < fCouWL.length; i++)
			fCouWL[i] = mLambdaMin + 0.1f * i;
		for (i = 0; i < fWL.length; i++) {
			if (i <= maxnum) {
				fP[i] = Tool.getNewtonInt(fCouWL, m_fP, m_fP.length, fWL[i]);
			} else {
				fP[i] = 0;
			}
		}

		System.out.println("para is " + Arrays.toString(fWL) + " fP = "
				+ Arrays.toString(fP) + "  m_fP = " + Arrays.toString(m_fP));
		LibCalcColor_Android.GetInstance().CIE_Calc_Color(fWL, fP, num, meas,
				false, 0f, 0f);

		System.out.println(meas.fx + " " + meas.fy + " " + meas.fu_
				+ " " + meas.fv_);
		float m_fu[] = { 0 };
		float m_fv[] = { 0 };
		// u' and v' are recomputed from x and y, replacing whatever CIE_Calc_Color put there.
		LibCalcColor_Android.GetInstance().CIE_xy2u_v_(meas.fx, meas.fy, m_fu,
				m_fv);
		meas.fu_ = (m_fu[0]);
		meas.fv_ = (m_fv[0]);
		int fMinForPh = 380;
		int fMaxForPh = 780;
		// The sum covers only the overlap of 380 to 780 with the measured range.
		if (mLambdaMin > 380) {
			fMinForPh = (int) mLambdaMin;
		}
		if (mLambdaMax < 780) {
			fMaxForPh = (int) mLambdaMax;
		}
		double fTemp = 0;
		int posPh = 0;
		System.out.println("fMinForPh =" + fMinForPh + " num = " + num
				+ "  fWL[0] = " + fWL[0] + " interval = " + mLambdaInterval
				+ " Max = " + mLambdaMax + " fMaxForPh =" + fMaxForPh);
		for (i = fMinForPh; i <= fMaxForPh; i++) {
			// Maps a whole-nanometre wavelength to its m_fP index. Example: 555 nm with a 380
			// minimum and a 0.1 step gives index 1750.
			posPh = ((int) (((float) i - fWL[0]) / mLambdaInterval));
			float tempWL = i;
			fTemp += (m_fP[posPh] * LibCalcColor_Android.GetInstance().CIE_V(tempWL));
		}
		meas.fE = Double.valueOf(683f * fTemp).floatValue();

		fTemp = 0;
		float E = 0f;
		// Ee is the plain sum of P·interval over the whole grid.
		for (i = 0; i < mNumLambda; i++) {
			E += m_fP[i] * mLambdaInterval;
		}
		// 量子 能量光通量
		if ((meas.fx + "").equals("NaN") || (meas.fy + "").equals("NaN")
				|| (meas.fu_ + "").equals("NaN")
				|| (meas.fv_ + "").equals("NaN")) {
			System.out.println(meas.fx + " " + meas.fy + " "
					+ meas.fu_ + " " + meas.fv_);
			System.out.println("calcSpectrumParameters  NaN ");
			meas.fx = 0.0f;
			meas.fy = 0.0f;
			meas.fu = 0.0f;
			meas.fv = 0.0f;
			for (i = 0; i < 15; i++)
				meas.fRi[i] = 0.0f;
		}

		float[] tempP = m_fP;
		fTemp = calculateEe(400, 500, tempP);
		meas.fPhEb = (float) fTemp;
		fTemp = calculateEe(500, 600, tempP);
		meas.fPhEy = (float) fTemp;
		fTemp = calculateEe(600, 700, tempP);
		meas.fPhEr = (float) fTemp;
		fTemp = (meas.fPhEr / meas.fPhEb);
		meas.fPhErb = (float) fTemp;
		// calculateEe clamps 300 to 800 down to 380 to 780.
		fTemp = calculateEe(300, 800, tempP);
		meas.fPhE_par = (float) fTemp;
		System.out.println("fPhE_par-->" + meas.fPhE_par);
		fTemp = calculateEq(tempP);
		meas.fPhEq = (float) fTemp;
		fTemp = calculateEp(tempP);
		meas.fPhEp = (float) fTemp;
		meas.fEe = (float) E;
		float spRatio = calcS_P();
		meas.fS_P = spRatio;

		String s = "";
		for (float a : meas.fRi) {
			s += a + ",";
		}
		Log.d(TAG, "fPh=" + meas.fE + ",fPhE=" + meas.fEe
				+ ",fx=" + meas.fx + ",fy=" + meas.fy + ",fu_="
				+ meas.fu_ + ",fv_=" + meas.fv_ + "fCCT="
				+ meas.fCCT + ",dC=" + meas.dC
				+ ",fLp=" + meas.fLp + ",fHW=" + meas.fHW
				+ ",fLd=" + meas.fLd + ",fPur=" + meas.fPur
				+ ",fRR=" + meas.fRR + ",fGR=" + meas.fGR + ",fBR="
				+ meas.fBR + ",fRa=" + meas.fRa
				+ "R1-R15:" + s + "sp=" + meas.fS_P);
		// Later calls to readMeterData and correctSpectrumE act on this object.
		mColorPara = meas;
	}

	/**
	 * Returns (1700·Σ P·CIE_V_) / (683·Σ P·CIE_V) over 380 to 780 nm at 1 nm steps, with P read
	 * from m_fP and zero outside the grid. It returns 0 for a grid of two points or fewer, a null
	 * spectrum, or a denominator of 0 or less.
	 */
	public float calcS_P() {
		int num = 0;
		int i = 0;
		float Mol = 0;
		float Den = 0;
		float p = 0, l = 0;
		num = (int) getSpectrumColorNum();
		if (num <= 2)
			return 0f;
		float[] fP = m_fP;
		if (fP == null)
			return 0f;
		float[] fWL = new float[num];
		for (i = 0; i < fWL.length; i++) {
			fWL[i] = (i) * mLambdaInterval
					+ mLambdaMin;
		}

		for (i = 0; i < 401; i++) {
			l = 380f + 1f * i;
			p = Tool.getNewtonInt(fWL, fP, num, l);
			if (l < fWL[0] || l > fWL[num - 1])
				p = 0;
			float tempWL = l;
			Mol += 683.0f * p
					* LibCalcColor_Android.GetInstance().CIE_V(tempWL);
			Den += 1700.0f * p
					* LibCalcColor_Android.GetInstance().CIE_V_(tempWL);
		}
		float Sp;
		if (Mol <= 0) {
			Sp = 0f;
		} else {
			Sp = Den / Mol; // 明视觉
		}
		return Sp;
	}

	/***
	 * 获取SP值需要的标准光源Pa(λ)
	 */
	float[] cc_mes_sp = null;
	// 获取Sp需要的波长数据
	float[] cc_mes_lp = null;
	// 获取Sp的扩展函数值数据
	float[][] cc_mes_m = null;

	/**
	 * Loads all three tables together, only on the first call while cc_mes_lp is still null.
	 */
	private void getfile_mes() {
		if (cc_mes_lp == null) {
			System.out.println("cc_mes_lpnull-->");
			cc_mes_lp = LibCalcColor_Android.GetInstance().getMes_lp();
			cc_mes_sp = LibCalcColor_Android.GetInstance().getMes_sp();
			cc_mes_m = LibCalcColor_Android.GetInstance().getMes_m();
		}
	}

	/**
	 * 能量 TODO
	 * 
	 * @param WLMin
	 * @param WLMax
	 * @param fPL
	 * @return
	 */
	public float calculateEe(float WLMin, float WLMax, float[] fPL) {
		// Bounds are clamped to 380 to 780 nm. The early break relies on the grid rising with the
		// index.
		float fTemp = 0;
		if (WLMin < 380) {
			WLMin = 380;
		}
		if (WLMax > 780) {
			WLMax = 780;
		}
		float WL = 0;
		for (int i = 0; i < mNumLambda; i++) {
			WL = mLambdaMin + i * mLambdaInterval;
			if (WL < WLMin)
				continue;
			if (WL > WLMax)
				break;
			fTemp += fPL[i] * mLambdaInterval;
		}
		return fTemp;
	}

	/**
	 * 量子
	 * 
	 * @param fPL
	 * @return
	 */
	public float calculateEq(float[] fPL) {
		// start is the grid index of 400 nm. The weight rises from 3.34 at 400 nm by 0.0008366667
		// per step, so on a 0.1 grid, 700 nm is 3000 steps further and gets 3.34 + 2.51 = 5.85.
		int start = (int) ((400 - mLambdaMin) / mLambdaInterval);
		float fTemp = 0;
		float WL = 0;
		float kexi = 3.34f;

		for (int i = 0; i < mNumLambda; i++) {
			WL = mLambdaMin + i * mLambdaInterval;
			if (WL < 400)
				continue;
			if (WL > 700)
				break;
			fTemp += fPL[i] * mLambdaInterval * (kexi + (i - start) * 0.0008366667f);
		}
		return fTemp;

	}

	/**
	 * 峰值
	 * 
	 * @param fPL
	 * @return
	 */
	public float calculateEp(float[] fPL) {
		float fTemp = 0;

		float[] fLl = LibCalcColor_Android.GetInstance().getEp_P();
		float[] fLW = LibCalcColor_Android.GetInstance().getEp_fW();
		float WL = 0;
		float pro = 0;
		float fFLl = 0, fTPL = 0;
		for (int i = 0; i < mNumLambda; i++) {
			WL = mLambdaMin + i * mLambdaInterval;
			// The weight curve is interpolated at every grid wavelength, so the sum covers the
			// whole measured range.
			fFLl = Tool.getNewtonInt(fLW, fLl, fLW.length, WL);
			fTPL = fPL[i];
			pro = fTPL * mLambdaInterval * fFLl;
			fTemp += pro;
		}
		return fTemp;
	}

	/**
	 * 查看是否在集合里
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	public boolean isIn(String a, String[] b) {
		// Exact, case-sensitive match. b and its elements must not be null.
		for (String s : b) {
			if (s.equals(a)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取缺失的文件
	 * 
	 * @param spe
	 * @return
	 */
	public String[] LostFile(String spe) {
		// Like specialInit, this also changes the current directory. It returns null when no file
		// is missing.
		String[] lost = null;
		mFilemanager.setCurrentDir("/MeterFiles/" + spe);
		boolean isHaveAll = mFilemanager
				.isHaveAllFile(mFilemanager.getCurrentDir());
		System.out.println("LostFile " + mFilemanager.getCurrentDir()
				+ "  isHaveAll = " + isHaveAll);
		if (!isHaveAll) {
			lost = mFilemanager.getLostFiles();
			System.out.println("specialInit lost = " + Arrays.toString(lost));
		}
		return lost;
	}

}
