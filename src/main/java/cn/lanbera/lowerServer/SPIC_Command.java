package cn.lanbera.lowerServer;

import android.util.Log;

import cn.lanbera.core.ColorDataSPIC;
import cn.lanbera.core.SPICMeterCalc;

import com.ble.ble_sdk_demo.LeProxy;
import com.lanbera.frame.tool.ChangeByte;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * @category 与仪器通讯的命令层：组帧、发送、等待应答，测量结果交给 SPICMeterCalc 计算
 * 
 *           Frame: 7B 7B | T | C | L0 L1 | D[L] | S, escaped from index 2 by
 *           ChangeByte.doWrite7B7D (0x80 after every 7B or 7D), then 7D 7D unescaped. T is the
 *           link (0x90 BLE, 0x91 Wi-Fi), C the command (a reply echoes it), L the length of D
 *           (u16), S the low byte of the sum of T..D before escaping. D of a reply starts with a
 *           status byte (STATUS_*). Numbers are little-endian, floats IEEE 754 (ChangeByte).
 * 
 *           <pre>
 * C     request D                                      reply D after the status
 * 0x01  GET_SN      -                                  SN text
 * 0x02  SET_SN      SN text                            -
 * 0x03  GET_VER     -                                  version text
 * 0x04  GET_TYPE    -                                  u8 0=A 1=B 2=C
 * 0x05  GET_BAT     -                                  u8 level 0-100, u8 state 0-3
 * 0x06  GET_WIFI    -                                  server IP, port, SSID, password, each ending in 00
 * 0x07  SET_WIFI    same four texts                    -
 * 0x08  GET_REST    -                                  u16 minutes
 * 0x09  SET_REST    u16 minutes                        -
 * 0x10  SAMPLE      u8 gain (0 High, 1 Low), u8 sample type (0 DC, 1 50 Hz, 2 60 Hz),
 *                   f32 integration time ms (0.1-5000), u16 average count
 *                                                      288 x f32 AD (status 2: AD over)
 * 0x11  CANCEL      -                                  -  (a running SAMPLE answers status 3)
 * 0x12  DET_AD      u8 level (0 auto, 1-4)             u8 level, f32 AD
 * 0x13  DET_ZERO    -                                  4 x f32 dark AD of levels 1-4
 * 0x20  FLASH_ERASE -                                  -
 * 0x21  FLASH_WRITE u8 section (0 head, 1 body), u32 offset, bytes
 *                                                      -
 * 0x22  FLASH_READ  u8 section, u32 offset, u16 count  the bytes
 * </pre>
 * 
 *           Over Wi-Fi the frames go to the meter socket's OutputStream and the replies come
 *           back through the WIFI_LowerServerThread reader; over BLE they go through LeProxy and
 *           the replies through BT_CommunicationThread. One exchange runs at a time, except
 *           CANCEL, which must reach the meter while a sample is running.
 */
public class SPIC_Command {
	private static final String TAG = "SPIC_Command";

	public static final byte FRAME_HEAD = 0x7B;
	public static final byte FRAME_TAIL = 0x7D;
	/** link type byte T of a BLE frame (a Wi-Fi frame has 0x91) */
	public static final int COMM_TYPE_BT = 0x90;

	public static final byte CMD_GET_SN = 0x01;
	public static final byte CMD_SET_SN = 0x02;
	public static final byte CMD_GET_VER = 0x03;
	public static final byte CMD_GET_TYPE = 0x04;
	public static final byte CMD_GET_BAT = 0x05;
	public static final byte CMD_GET_WIFI = 0x06;
	public static final byte CMD_SET_WIFI = 0x07;
	public static final byte CMD_GET_REST = 0x08;
	public static final byte CMD_SET_REST = 0x09;
	public static final byte CMD_SAMPLE = 0x10;
	public static final byte CMD_CANCEL = 0x11;
	public static final byte CMD_DET_AD = 0x12;
	public static final byte CMD_DET_ZERO = 0x13;
	public static final byte CMD_FLASH_ERASE = 0x20;
	public static final byte CMD_FLASH_WRITE = 0x21;
	public static final byte CMD_FLASH_READ = 0x22;

	public static final byte STATUS_OK = 0;
	public static final byte STATUS_ERROR = 1;
	public static final byte STATUS_AD_OVER = 2;
	public static final byte STATUS_CANCELLED = 3;

	/** 每帧读写 FLASH 的字节数 */
	public static final int FLASH_CHUNK = 4096;

	// 返回值，与 SPICMeterCalc 一致
	public static final int RES_AD_SUCCESS = SPICMeterCalc.RES_AD_SUCCESS;// 1
	public static final int RES_AD_FAIL = SPICMeterCalc.RES_AD_FAIL;// 2
	public static final int RES_AD_AUTO_SIGNAL_SMALL = SPICMeterCalc.RES_AD_AUTO_SIGNAL_SMALL;// 3
	public static final int RES_TEST_SUCCESS = SPICMeterCalc.RES_TEST_SUCCESS;// 5
	public static final int RES_TEST_CANCELED = SPICMeterCalc.RES_TEST_CANCELED;// 6
	public static final int RES_AD_OVER_FLOW = SPICMeterCalc.RES_AD_OVER_FLOW;// 9
	public static final int RES_LOSE_FILE = 10;// 没有暗电流
	public static final int RES_NEED_CAL = 11;// 没有光谱定标系数

	private static final int REPLY_TIMEOUT = 2000;
	private static final int ERASE_TIMEOUT = 10000;
	// 自动积分：峰值落在 [AUTO_MIN_AD, AUTO_OVER_AD) 内即可，按 AUTO_TARGET_AD 推算积分时间
	private static final float AUTO_TARGET_AD = 40000f;
	private static final float AUTO_MIN_AD = 30000f;
	private static final float AUTO_OVER_AD = 60000f;
	private static final int AUTO_MAX_STEPS = 10;

	/** 采样方式 0 DC, 1 50Hz, 2 60Hz */
	public static byte sampleType = 0;
	/** 交流采样时暗电流的倍数 (SPICMeterCalc.calcAD) */
	public static float multiple = 1.0f;

	/** 电量 %；-1 仪器应答错误，-2 无应答 */
	public int Batlevel = -1;
	public float mIntTimeMin = 0.1f;
	public float mIntTimeMax = 5000f;
	/** 自动积分的起始/结果积分时间 */
	public float m_fAutoIntTime = 10f;
	public float[] m_fDataAD = null;

	private SPICMeterCalc spicMeter;
	private OutputStream mOut;
	private WIFI_LowerServerThread mWifiThread;
	private final Object mExchangeLock = new Object();
	private final Object mWriteLock = new Object();

	private int mGainRange = SPICMeterCalc.BIN_RANGE_HIGH;
	private float mIntTime = 10f;
	private int mAvgNum = 1;
	private float mMaxIntTime = 5000f;
	private boolean mAutoInt = false;
	private int mBatState = 0;
	private volatile boolean mIsTesting = false;

	private volatile float mAutoProgress = 0f;
	private volatile float mMeasProgress = 0f;
	private volatile float mZeroAllProgress = 0f;
	private float mAutoMaxAD = 0f;
	private float mMaxAD = 0f;
	private float mZeroADAvg = 0f;
	private float mAdZeroAvgAD = 0f;
	private float mAdZeroTime = 0f;
	private float[] mZeroDetector = new float[4];
	private float mEAd = 0f;
	private int mELevel = 0;

	public static class EAdResult {
		public int level;
		public float ad;
	}

	/**
	 * @param wifiThread
	 *            the Wi-Fi meter's thread, or null for the BLE meter; the reply frames of a Wi-Fi
	 *            meter are read from in by that thread
	 */
	public SPIC_Command(SPICMeterCalc spicMeter, InputStream in, OutputStream out,
			WIFI_LowerServerThread wifiThread) {
		this.spicMeter = spicMeter;
		this.mOut = out;
		this.mWifiThread = wifiThread;
	}

	/**
	 * after spicMeter.init(): buffers and the integration time range
	 */
	public void init() {
		m_fDataAD = new float[spicMeter.mNumEffictivePixel];
		mIntTimeMin = spicMeter.getMinIntTime();
		mIntTimeMax = spicMeter.getMaxIntTime();
		mMaxIntTime = mIntTimeMax;
		mGainRange = spicMeter.getBinRange();
		mIntTime = spicMeter.mRealSetIntTime;
		mAvgNum = 1;
		spicMeter.mAvgNum = mAvgNum;
	}

	// ---------------------------------------------------------------- frames

	/**
	 * 组帧：7B 7B T C L0 L1 D S，从第 2 字节起转义，再加 7D 7D
	 */
	public static byte[] buildFrame(int commType, byte cmd, byte[] data) {
		int len = data == null ? 0 : data.length;
		byte[] buf = new byte[2 * (len + 5) + 4];
		int n = 0;
		buf[n++] = FRAME_HEAD;
		buf[n++] = FRAME_HEAD;
		buf[n++] = (byte) commType;
		buf[n++] = cmd;
		buf[n++] = (byte) len;
		buf[n++] = (byte) (len >> 8);
		for (int i = 0; i < len; i++) {
			buf[n++] = data[i];
		}
		int sum = 0;
		for (int i = 2; i < n; i++) {
			sum += buf[i] & 0xFF;
		}
		buf[n++] = (byte) sum;
		n = ChangeByte.doWrite7B7D(buf, n);
		buf[n++] = FRAME_TAIL;
		buf[n++] = FRAME_TAIL;
		return Arrays.copyOf(buf, n);
	}

	public static byte[] u16ToByte(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}

	public static int byteToU16(byte[] b, int offset) {
		return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8);
	}

	private static boolean isOk(ReadMeterSocketOneData one) {
		return one != null && one.para != null && one.para.length > 0 && one.para[0] == STATUS_OK;
	}

	/** text after the status byte, up to the first 00 */
	private static String replyText(ReadMeterSocketOneData one) {
		int end = 1;
		while (end < one.para.length && one.para[end] != 0) {
			end++;
		}
		return new String(one.para, 1, end - 1);
	}

	private ReadMeterSocketOneData exchange(int commType, byte cmd, byte[] data, int timeout) {
		synchronized (mExchangeLock) {
			return transfer(commType, cmd, data, timeout);
		}
	}

	/**
	 * 发送一帧并等待同一命令的应答；先清掉该命令的旧应答
	 */
	private ReadMeterSocketOneData transfer(int commType, byte cmd, byte[] data, int timeout) {
		byte[] frame = buildFrame(commType, cmd, data);
		if (mWifiThread != null) {
			mWifiThread.clearMeterSocketOneData(cmd);
			try {
				synchronized (mWriteLock) {
					mOut.write(frame);
					mOut.flush();
				}
			} catch (IOException e) {
				Log.e(TAG, "write to meter failed: " + e);
				return null;
			} catch (NullPointerException e) {
				Log.e(TAG, "no meter socket");
				return null;
			}
			ReadMeterSocketOneData one = mWifiThread.findMeterSocketOneData(cmd, timeout);
			if (one != null) {
				mWifiThread.setHeartbeatZero();
			}
			return one;
		}
		BT_CommunicationThread bt = BT_ConnectThread.getCommThread();
		if (bt == null) {
			return null;
		}
		bt.clearMeterSocketOneData(cmd);
		if (!LeProxy.getInstance().send(frame)) {
			return null;
		}
		ReadMeterSocketOneData one = bt.findMeterSocketOneData(cmd, timeout);
		if (one != null) {
			bt.setBtHeartZero();
		}
		return one;
	}

	// ---------------------------------------------------------------- device info

	/**
	 * @return SN, or "" when the meter does not answer
	 */
	public String GetSN(int commType, String sn) {
		ReadMeterSocketOneData one = exchange(commType, CMD_GET_SN, null, REPLY_TIMEOUT);
		return isOk(one) ? replyText(one) : "";
	}

	public boolean SetSN(String newSn, int commType, String sn) {
		return isOk(exchange(commType, CMD_SET_SN, newSn.getBytes(), REPLY_TIMEOUT));
	}

	public String GetVersion(int commType, String sn) {
		ReadMeterSocketOneData one = exchange(commType, CMD_GET_VER, null, REPLY_TIMEOUT);
		return isOk(one) ? replyText(one) : "";
	}

	/**
	 * @return 0 A, 1 B, 2 C, -1 no answer
	 */
	public int getType(int commType, String sn) {
		ReadMeterSocketOneData one = exchange(commType, CMD_GET_TYPE, null, REPLY_TIMEOUT);
		if (!isOk(one) || one.para.length < 2) {
			return -1;
		}
		return one.para[1] & 0xFF;
	}

	/**
	 * @return level %, -1 when the meter answers with an error, -2 when it does not answer
	 */
	public int readBatteryLevel(int commType, String sn) {
		ReadMeterSocketOneData one = exchange(commType, CMD_GET_BAT, null, REPLY_TIMEOUT);
		if (one == null) {
			Batlevel = -2;
		} else if (!isOk(one) || one.para.length < 3) {
			Batlevel = -1;
		} else {
			Batlevel = one.para[1] & 0xFF;
			mBatState = one.para[2] & 0xFF;
		}
		return Batlevel;
	}

	/**
	 * @return 0 on battery, 1 low, 2 charging, 3 full
	 */
	public int getbatteryState() {
		return mBatState;
	}

	/**
	 * @param info
	 *            filled with server IP, server port, SSID, password
	 */
	public boolean readWifiInfo(String[] info, int commType, String sn) {
		ReadMeterSocketOneData one = exchange(commType, CMD_GET_WIFI, null, REPLY_TIMEOUT);
		if (!isOk(one) || info == null) {
			return false;
		}
		String[] texts = new String(one.para, 1, one.para.length - 1).split("\0", -1);
		if (texts.length < 4) {
			return false;
		}
		for (int i = 0; i < 4 && i < info.length; i++) {
			info[i] = texts[i];
		}
		return true;
	}

	public boolean setWifiInfo(String[] info, int commType, String sn) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int i = 0; i < 4; i++) {
			byte[] b = info[i] == null ? new byte[0] : info[i].getBytes();
			data.write(b, 0, b.length);
			data.write(0);
		}
		return isOk(exchange(commType, CMD_SET_WIFI, data.toByteArray(), REPLY_TIMEOUT));
	}

	/**
	 * @return rest time in minutes, -1 when the meter does not answer
	 */
	public int readRestTime(int commType, String sn) {
		ReadMeterSocketOneData one = exchange(commType, CMD_GET_REST, null, REPLY_TIMEOUT);
		if (!isOk(one) || one.para.length < 3) {
			return -1;
		}
		return byteToU16(one.para, 1);
	}

	public boolean setRestTime(int minutes, int commType, String sn) {
		return isOk(exchange(commType, CMD_SET_REST, u16ToByte(minutes), REPLY_TIMEOUT));
	}

	// ---------------------------------------------------------------- settings

	public void setSampleType(byte type) {
		sampleType = type;
	}

	/**
	 * 0 High, 1 Low. 换档时重算像素波长
	 */
	public void setGainRange(int gain) {
		mGainRange = gain;
		spicMeter.setBinRange(gain);
		if (spicMeter.m_fWaveLength != null) {
			spicMeter.wavelengthCorrectK2ListWL(gain);
		}
	}

	public int getGainRange() {
		return mGainRange;
	}

	public void SetIntTime(float intTime) {
		mIntTime = intTime;
		spicMeter.mRealSetIntTime = intTime;
	}

	public void SetAvgNum(int avgNum) {
		mAvgNum = avgNum < 1 ? 1 : avgNum;
		spicMeter.mAvgNum = mAvgNum;
	}

	/** upper limit of the automatic integration time */
	public void SetMaxIntTime(float maxIntTime) {
		mMaxIntTime = maxIntTime;
	}

	/** true: correct() takes dark frames at every integration time of the dark table */
	public void SetAutoInt(boolean autoInt) {
		mAutoInt = autoInt;
	}

	public boolean isTesting() {
		return mIsTesting;
	}

	/** false also makes a running test or automatic integration return RES_TEST_CANCELED */
	public void setIsTesting(boolean isTesting) {
		mIsTesting = isTesting;
	}

	// ---------------------------------------------------------------- sampling

	/**
	 * 采集一帧 AD（仪器内已平均）
	 * 
	 * @return RES_AD_SUCCESS, RES_AD_OVER_FLOW (data kept), RES_TEST_CANCELED or RES_AD_FAIL
	 */
	public int SampleAD(int avgNum, float intTime, int gain, float[] ad, int num, int commType,
			String sn) {
		int avg = avgNum < 1 ? 1 : avgNum;
		byte[] req = concatAll(new byte[] { (byte) gain, sampleType }, ChangeByte.floatToByte(intTime),
				u16ToByte(avg));
		ReadMeterSocketOneData one = exchange(commType, CMD_SAMPLE, req, (int) (intTime * avg)
				+ REPLY_TIMEOUT);
		if (one == null || one.para == null || one.para.length < 1) {
			return RES_AD_FAIL;
		}
		if (one.para[0] == STATUS_CANCELLED) {
			return RES_TEST_CANCELED;
		}
		if (one.para[0] != STATUS_OK && one.para[0] != STATUS_AD_OVER) {
			return RES_AD_FAIL;
		}
		float[] values = ByteToFloat(Arrays.copyOfRange(one.para, 1, one.para.length), one.para.length - 1);
		float max = 0;
		for (int i = 0; i < num && i < values.length; i++) {
			ad[i] = values[i];
			if (values[i] > max) {
				max = values[i];
			}
		}
		mMaxAD = max;
		return one.para[0] == STATUS_AD_OVER ? RES_AD_OVER_FLOW : RES_AD_SUCCESS;
	}

	/**
	 * 自动积分时间：调整积分时间使峰值 AD 在 [AUTO_MIN_AD, AUTO_OVER_AD) 内，最长 SetMaxIntTime
	 * 
	 * @return 1 ok, 2 fail, 3 signal small at the longest time, 6 cancelled, 9 over even at the
	 *         shortest time
	 */
	public int sampleADbyAutoInt(float startIntTime, int gain, float[] ad, int commType, String sn) {
		float tMin = spicMeter.getMinIntTime();
		float tMax = Math.min(mMaxIntTime, spicMeter.mMeterRealMaxIntTime);
		if (tMax < tMin) {
			tMax = tMin;
		}
		float t = startIntTime > 0 ? startIntTime : 10f;
		t = Math.max(tMin, Math.min(tMax, t));
		int res = RES_AD_FAIL;
		for (int step = 0; step < AUTO_MAX_STEPS; step++) {
			if (!mIsTesting) {
				return RES_TEST_CANCELED;
			}
			m_fAutoIntTime = t;
			int r = SampleAD(mAvgNum, t, gain, ad, spicMeter.mNumEffictivePixel, commType, sn);
			if (r == RES_TEST_CANCELED || !mIsTesting) {
				return RES_TEST_CANCELED;
			}
			if (r == RES_AD_FAIL) {
				return RES_AD_FAIL;
			}
			float peak = mMaxAD;
			mAutoMaxAD = peak;
			setAutoProgress(5f + 90f * (step + 1) / AUTO_MAX_STEPS);
			if (r == RES_AD_OVER_FLOW || peak >= AUTO_OVER_AD) {
				if (t <= tMin) {
					return RES_AD_OVER_FLOW;
				}
				t = Math.max(tMin, t / 10f);
				res = RES_AD_OVER_FLOW;
				continue;
			}
			if (peak >= AUTO_MIN_AD) {
				return RES_AD_SUCCESS;
			}
			if (t >= tMax) {
				return RES_AD_AUTO_SIGNAL_SMALL;
			}
			// 以本帧最小值作暗电平，按信号与积分时间成正比推算
			float floor = peak;
			for (int i = 0; i < spicMeter.mNumEffictivePixel; i++) {
				floor = Math.min(floor, ad[i]);
			}
			float signal = peak - floor;
			float next = signal < 100f ? t * 100f : t * (AUTO_TARGET_AD - floor) / signal;
			t = Math.max(tMin, Math.min(tMax, Math.round(next * 10f) / 10f));
			res = RES_AD_SUCCESS;
		}
		return res;
	}

	/**
	 * the same search, from tMin (spectral calibration)
	 */
	public int SampleADbyAutoInt(float tMin, int gain, float[] ad, int commType, String sn) {
		mIsTesting = true;
		int res = sampleADbyAutoInt(tMin, gain, ad, commType, sn);
		mIsTesting = false;
		return res;
	}

	public float getAutoIntTime() {
		return m_fAutoIntTime;
	}

	public float getAutoMaxAD() {
		return mAutoMaxAD;
	}

	/** peak AD of the last sample */
	public float getMaxAD() {
		return mMaxAD;
	}

	public float getAutoProgress() {
		return mAutoProgress;
	}

	public void setAutoProgress(float progress) {
		mAutoProgress = progress;
	}

	public float getMeasProgress() {
		return mMeasProgress;
	}

	public void setMeasProgress(float progress) {
		mMeasProgress = progress;
	}

	/**
	 * 测量：按设置的积分时间、平均次数、增益采样，扣暗电流、线性校正，计算光谱和光色参数，结果在
	 * spicMeter.mColorPara (readMeterData 读取)。积分时间超过仪器单次最长时间时分段采样。B 型仪器再用探头照度修正。
	 * 
	 * @param colorPara
	 *            becomes spicMeter.mColorPara
	 * @return 1 ok, 6 cancelled, 9 AD over, 10 no dark data, 11 no spectral calibration, 2
	 *         communication failed
	 */
	public int test(int commType, String sn, ColorDataSPIC colorPara) {
		mIsTesting = true;
		int res = measure(commType, sn, colorPara);
		mIsTesting = false;
		return res;
	}

	private int measure(int commType, String sn, ColorDataSPIC colorPara) {
		if (colorPara != null) {
			spicMeter.mColorPara = colorPara;
		}
		int gain = mGainRange;
		float intTime = mIntTime;
		spicMeter.mRealSetIntTime = intTime;
		spicMeter.mAvgNum = mAvgNum;
		float maxTime = spicMeter.mMeterRealMaxIntTime;
		if (spicMeter.mAdZero.getAD_ZERO(gain, Math.min(intTime, maxTime), sn) == null) {
			return RES_LOSE_FILE;
		}
		int num = intTime > maxTime ? (int) (intTime / maxTime) : 0;
		float rest = intTime - num * maxTime;
		float[][] frames = new float[num + 1][];
		float peak = 0;
		for (int i = 0; i <= num; i++) {
			float t = i < num ? maxTime : rest;
			if (t <= 0) {
				break;
			}
			frames[i] = new float[spicMeter.mNumEffictivePixel];
			int r = SampleAD(mAvgNum, t, gain, frames[i], frames[i].length, commType, sn);
			if (!mIsTesting || r == RES_TEST_CANCELED) {
				return RES_TEST_CANCELED;
			}
			if (r != RES_AD_SUCCESS) {
				return r;
			}
			peak = Math.max(peak, mMaxAD);
			setMeasProgress(5f + 75f * (i + 1) / (num + 1));
		}
		mMaxAD = peak;
		float[] ad;
		if (num == 0) {
			ad = spicMeter.calcAD(gain, frames[0], intTime, sn);
		} else {
			ad = spicMeter.multiADSubZeroAndLinearCorrect(gain, intTime, frames, sn);
		}
		if (ad == null) {
			return RES_LOSE_FILE;
		}
		if (!spicMeter.calcMeas_CalcPLandColorPara(ad, spicMeter.mColorPara, sn)) {
			return RES_NEED_CAL;
		}
		setMeasProgress(90f);
		if ("B".equals(spicMeter.DevType)) {
			// B 型仪器有照度探头，照度以探头为准
			EAdResult r = sampleEAd(0, commType, sn);
			if (r != null && spicMeter.Detector_Meas(r.level, r.ad, sn)) {
				spicMeter.correctSpectrumE(spicMeter.getDetectorE(), false);
			}
		}
		spicMeter.mColorPara.fIp = peak;
		return RES_AD_SUCCESS;
	}

	/**
	 * 停止采样，不等正在进行的交换
	 */
	public boolean cancelSampling(int commType, String sn) {
		mIsTesting = false;
		return isOk(transfer(commType, CMD_CANCEL, null, REPLY_TIMEOUT));
	}

	// ---------------------------------------------------------------- dark

	/**
	 * 暗电流：SetAutoInt(true) 时按暗电流表的全部积分时间采样并保存，否则按设置的积分时间采一帧
	 */
	public int correct(int gain, int commType, String sn) {
		int n = spicMeter.mNumEffictivePixel;
		if (mAutoInt) {
			float[] times = spicMeter.multiZero_GetADZeroIntTime();
			if (times == null) {
				return RES_AD_FAIL;
			}
			float[][] frames = new float[times.length][n];
			for (int i = 0; i < times.length; i++) {
				int r = SampleAD(mAvgNum, times[i], gain, frames[i], n, commType, sn);
				if (r != RES_AD_SUCCESS) {
					return r;
				}
				mAdZeroAvgAD = average(frames[i], n);
				mAdZeroTime = times[i];
				setZeroAllProgress(5f + 90f * (i + 1) / times.length);
			}
			spicMeter.multiZero_SetADZero(gain, times[times.length - 1], frames, sn);
			mZeroADAvg = mAdZeroAvgAD;
		} else {
			float[] frame = new float[n];
			int r = SampleAD(mAvgNum, mIntTime, gain, frame, n, commType, sn);
			if (r != RES_AD_SUCCESS) {
				return r;
			}
			spicMeter.SingleZero_SetADZero(gain, mIntTime, frame);
			mZeroADAvg = average(frame, n);
		}
		return RES_AD_SUCCESS;
	}

	private static float average(float[] v, int n) {
		float sum = 0;
		for (int i = 0; i < n; i++) {
			sum += v[i];
		}
		return n > 0 ? sum / n : 0;
	}

	public float getZeroADAvg() {
		return mZeroADAvg;
	}

	public float getZeroAllProgress() {
		return mZeroAllProgress;
	}

	public void setZeroAllProgress(float progress) {
		mZeroAllProgress = progress;
	}

	public float getAdZeroAvgAD() {
		return mAdZeroAvgAD;
	}

	public float getAdZerotime() {
		return mAdZeroTime;
	}

	// ---------------------------------------------------------------- detector

	/**
	 * 探头校零：读四个档位的暗 AD 并保存
	 */
	public boolean removeZero(int commType, String sn) {
		ReadMeterSocketOneData one = exchange(commType, CMD_DET_ZERO, null, REPLY_TIMEOUT);
		if (!isOk(one) || one.para.length < 17) {
			return false;
		}
		mZeroDetector = ByteToFloat(Arrays.copyOfRange(one.para, 1, 17), 16);
		// Detector_SetZero saves the level ratios with the zeros: they come from the meter's file
		spicMeter.mDetectorMeter.loadDetectorGainKFile(spicMeter.mFilemanager.getCurrentDir());
		spicMeter.Detector_SetZero(mZeroDetector[0], mZeroDetector[1], mZeroDetector[2],
				mZeroDetector[3], sn);
		return true;
	}

	public float[] getZeroDetector() {
		return mZeroDetector;
	}

	/**
	 * @param level
	 *            0 auto, 1-4
	 * @return the detector AD and its level, or null
	 */
	public EAdResult sampleEAd(int level, int commType, String sn) {
		ReadMeterSocketOneData one = exchange(commType, CMD_DET_AD, new byte[] { (byte) level },
				REPLY_TIMEOUT);
		if (!isOk(one) || one.para.length < 6) {
			return null;
		}
		EAdResult r = new EAdResult();
		r.level = one.para[1] & 0xFF;
		r.ad = ChangeByte.byteToFloat(Arrays.copyOfRange(one.para, 2, 6));
		mELevel = r.level;
		mEAd = r.ad;
		return r;
	}

	/**
	 * 探头测照度，结果 spicMeter.getDetectorE()
	 * 
	 * @return 5 ok, 2 fail
	 */
	public int testDetectorE(int level, int commType, String sn) {
		EAdResult r = sampleEAd(level, commType, sn);
		if (r == null) {
			return RES_AD_FAIL;
		}
		spicMeter.Detector_Meas(r.level, r.ad, sn);
		return RES_TEST_SUCCESS;
	}

	public float getEAd() {
		return mEAd;
	}

	public int getELevel() {
		return mELevel;
	}

	// ---------------------------------------------------------------- flash

	public boolean erasureAll(int commType, String sn) {
		return isOk(exchange(commType, CMD_FLASH_ERASE, null, ERASE_TIMEOUT));
	}

	/**
	 * @param section
	 *            0 head, 1 body
	 */
	public boolean writeFlash(int section, int len, byte[] data, int commType, String sn) {
		if (data == null || len < 0 || len > data.length) {
			return false;
		}
		for (int offset = 0; offset < len; offset += FLASH_CHUNK) {
			int n = Math.min(FLASH_CHUNK, len - offset);
			byte[] req = concatAll(new byte[] { (byte) section }, ChangeByte.intToByte(offset),
					Arrays.copyOfRange(data, offset, offset + n));
			if (!isOk(exchange(commType, CMD_FLASH_WRITE, req, REPLY_TIMEOUT))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return len bytes of the section, or null if any part could not be read
	 */
	public byte[] readFlashbyte(int section, int len, int commType, String sn) {
		if (len < 0) {
			return null;
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int offset = 0; offset < len; offset += FLASH_CHUNK) {
			int n = Math.min(FLASH_CHUNK, len - offset);
			byte[] req = concatAll(new byte[] { (byte) section }, ChangeByte.intToByte(offset),
					u16ToByte(n));
			ReadMeterSocketOneData one = exchange(commType, CMD_FLASH_READ, req, REPLY_TIMEOUT);
			if (!isOk(one) || one.para.length - 1 < n) {
				return null;
			}
			data.write(one.para, 1, n);
		}
		return data.toByteArray();
	}

	// ---------------------------------------------------------------- bytes

	public byte[] floatToByte(float[] values) {
		if (values == null) {
			return new byte[0];
		}
		byte[] b = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++) {
			System.arraycopy(ChangeByte.floatToByte(values[i]), 0, b, i * 4, 4);
		}
		return b;
	}

	/**
	 * @param len
	 *            number of bytes to convert; gives len / 4 floats
	 */
	public float[] ByteToFloat(byte[] b, int len) {
		float[] values = new float[len / 4];
		for (int i = 0; i < values.length; i++) {
			values[i] = ChangeByte.byteToFloat(Arrays.copyOfRange(b, i * 4, i * 4 + 4));
		}
		return values;
	}

	/** joins the arrays in order; null arrays are skipped */
	public static byte[] concatAll(byte[] first, byte[]... rest) {
		int len = first == null ? 0 : first.length;
		for (byte[] b : rest) {
			if (b != null) {
				len += b.length;
			}
		}
		byte[] all = new byte[len];
		int offset = 0;
		if (first != null) {
			System.arraycopy(first, 0, all, 0, first.length);
			offset = first.length;
		}
		for (byte[] b : rest) {
			if (b != null) {
				System.arraycopy(b, 0, all, offset, b.length);
				offset += b.length;
			}
		}
		return all;
	}
}
