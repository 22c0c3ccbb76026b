/*
 * Keeps a table of per-pixel zero AD readings, one row per fixed integration time, and reads it
 * from or writes it to an XML file chosen by gain range. It returns a row for any requested
 * integration time, interpolating linearly between neighbouring rows. init sizes the table from
 * the shared SPICMeterCalc's pixel count and loads the file for the meter's current bin range.
 * getAD_ZERO reloads when the requested range differs from the loaded one or when the last load
 * found no file, then hands off to getAD0. mBinRange records which range the table holds, and
 * ZeroFile records whether a file was found.
 */
package cn.lanbera.core;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SpectrumADZero{
	private static final String TAG = "GetADZero";

	/**
	 * Gain range 0 maps to high.dark and every other range maps to low.dark; save and load use the
	 * same mapping, so a saved table is read back under the same range.
	 */
	private static final String FILE_NAME_HIGH_DARK = "high.dark";
	private static final String FILE_NAME_LOW_DARK = "low.dark";

	/**
	 * The file is a dark root carrying intnum and pixelnum attributes, with one ad child per
	 * integration time (id, inttime), each holding one pixel element per pixel with a float as
	 * text.
	 */
	private static final String TAG_DARK = "dark";
	private static final String TAG_AD = "ad";
	private static final String TAG_PIXEL = "pixel";

	private static final String ATT_INTNUM = "intnum";
	private static final String ATT_PIXELNUM = "pixelnum";
	private static final String ATT_AD_ID = "id";
	private static final String ATT_AD_INTTIME = "inttime";

	public static final String PATH_SETTINGS = "/settings";
	
	/**
	 * Set false only when load cannot open the file, and set true by a successful load or save.
	 */
	public boolean ZeroFile = true;
	public int mIntTimeNum = 0;					//积分时间个数
	/**
	 * -1 means no complete table is loaded, because load clears it before parsing and sets it only
	 * after the whole file is read.
	 */
	private int mBinRange = -1;

	public float[] m_fListIntTime = null;
	/**
	 * Indexed [time index][pixel], with rows aligned to m_fListIntTime.
	 */
	public float[][] m_fDataAD_ZERO = null;

	/**
	 * getAD_ZERO returns m_fAddtionZeroAD only on an exact match of both range and time, so right
	 * after init a request for range 0 at time 0.0 gets this all-zero array.
	 */
	public int m_iAddtionGainRange = 0;
	public float m_fAddtionIntTime = 0.0f;
	public float[] m_fAddtionZeroAD = null;

	/**
	 * The 38 times must stay ascending, because getAD0 scans for the first entry not below the
	 * requested time.
	 */
	private float[] AutoIntime = { .1f, .2f, .4f, .8f, 1.6f, 3.2f, 6.4f, 12.8f, 25.6f, 51.2f, 102.4f, 150.0f, 204.8f, 300.0f, 409.6f, 600.0f, 819.2f,
			1000.0f, 1200.0f, 1400.0f, 1638.4f, 1800.0f, 2000.0f, 2200.0f, 2400.0f, 2600.0f, 2800.0f, 3000.0f, 3276.8f, 3400.0f, 3600.0f, 3800.0f, 4000.0f, 
			4200.0f, 4400.0f, 4600.0f, 4800.0f, 5000.0f };
	
	public final static float ZERO_AD_OVERFLOW = 50000.0f;
	private static final int mMulti= 2 ;


    /* local members */
    SPICMeterCalc spicMeter = null;
	
    public SpectrumADZero(SPICMeterCalc spicMeter) {
        this.spicMeter = spicMeter;
    }

	/**
	 * 初始化
	 */
	public void init(){
		float mMeterRealMaxIntTime = spicMeter.mMeterRealMaxIntTime;
		float mMeterRealMinIntTime = spicMeter.mMeterRealMinIntTime;
		int mNumEffictivePixel = spicMeter.mNumEffictivePixel;
		
		//积分时间列表
		mIntTimeNum = AutoIntime.length;
		// A copy, so load can overwrite times from the file without touching AutoIntime.
		m_fListIntTime = new float[mIntTimeNum];
		for (int i = 0; i < mIntTimeNum; i++) {
			m_fListIntTime[i] = AutoIntime[i];
		}
		//暗背景电流
		m_fDataAD_ZERO = new float[mIntTimeNum][mNumEffictivePixel];
		Log.d(TAG,"mIntNum="+mIntTimeNum+" mPixNum="+mNumEffictivePixel);
		//附加积分时间
		m_iAddtionGainRange = 0;
		m_fAddtionIntTime = 0.0f;
		m_fAddtionZeroAD = new float[mNumEffictivePixel];
		for (int i = 0; i < mNumEffictivePixel; i++) {
			m_fAddtionZeroAD[i] = 0.0f;
		}

		//Load AD0
		mBinRange = spicMeter.getBinRange();
		load(mBinRange);
	}

	/**
	 * 根据增益范围和积分时间，得到暗电流AD
	 * @param GainRange
	 * @param fIntTime
	 * @return
	 */
	public float[] getAD_ZERO(int GainRange, float fIntTime,String name) {
		int mNumEffictivePixel = spicMeter.mNumEffictivePixel;
		if (spicMeter != null) {
			// A time above the meter maximum gets a fresh all-zero array instead of being clamped.
			if (fIntTime > spicMeter.mMeterRealMaxIntTime) {
				float[] tmpAD0 = new float[mNumEffictivePixel];
				for (int i = 0; i < mNumEffictivePixel; i++)
					tmpAD0[i] = 0.0f;
				return tmpAD0;
			}
		}
		if (fIntTime == m_fAddtionIntTime && GainRange == m_iAddtionGainRange) {
			return m_fAddtionZeroAD;
		} else {
			System.out.println("mBinRange is "+mBinRange +"\ufffd\ufffd\ufffd\ufffd\u0225\ufffd\ufffd\ufffd\ufffd  "+GainRange);
			// A reload is also needed after a load that found no file, since mBinRange still holds
			// the old range in that case.
			if(mBinRange!=GainRange || !ZeroFile ){
				//暗电流切换或者暗电流文件没有加载时需要重新加载暗电流
				load(GainRange);
			}
			float[] ad_zero = getAD0(fIntTime);
			return ad_zero;
		}
	}

	/**
	 * 得到积分时间为fIntTime的AD值
	 * @param fIntTime
	 * @return
	 */
	private float[] getAD0(float fIntTime) {
		// Returns null until init has built the time list.
		if (m_fListIntTime == null)
			return null;
		int i;
		
		float mMeterRealMaxIntTime = spicMeter.mMeterRealMaxIntTime;
		float mMeterRealMinIntTime = spicMeter.mMeterRealMinIntTime;
		int mNumEffictivePixel = spicMeter.mNumEffictivePixel;
		
		// The time is clamped to the meter's real limits first. The scan below stops only at an
		// entry at least as large, so the clamped time must not exceed the list's last entry.
		if (fIntTime < mMeterRealMinIntTime) {
			fIntTime = mMeterRealMinIntTime;//限定最小积分时间
		}
		if (fIntTime > mMeterRealMaxIntTime) {
			fIntTime = mMeterRealMaxIntTime;//限定最大积分时间
		}
		for (i = 0; fIntTime > m_fListIntTime[i]; i++){
			//界定积分时间范围
		}
		//如果就是校正对应积分时间，则直接赋值
		if (fIntTime == m_fListIntTime[i]){
			return m_fDataAD_ZERO[i];
		}
		else {
			//积分时间不标准
			float[] ad_zero = new float[mNumEffictivePixel];
			for (int j = 0; j < mNumEffictivePixel; j++) {
				// Linear interpolation between rows i-1 and i. For example, at 0.3 the scan stops
				// at i=2 (0.4), the fraction is (0.3-0.2)/(0.4-0.2)=0.5, and each pixel gets the
				// midpoint of rows 1 and 2.
				ad_zero[j] = (fIntTime - m_fListIntTime[i - 1])/ (m_fListIntTime[i]- m_fListIntTime[i - 1])* (m_fDataAD_ZERO[i][j]- m_fDataAD_ZERO[i - 1][j])
							+ m_fDataAD_ZERO[i - 1][j];

				// Values above 30000 are only printed for tracing; the result is not changed.
				if (ad_zero[j] > 30000){
					System.out.println("intTime   " + fIntTime
									+ "m_fListIntTime[index - 1]="
									+ m_fListIntTime[i - 1]);
					System.out.println("m_fListIntTime[index]   "
									+ m_fListIntTime[i]
									+ "m_fDataAD_ZERO[index][i] "
									+ m_fDataAD_ZERO[i][j]);
					System.out.println("m_fDataAD_ZERO[index - 1][i]   "
									+ m_fDataAD_ZERO[i - 1][j]);
					System.out.println("ad_zero[i]   " + j + "=="
									+ ad_zero[j]);
				}

			}
			return ad_zero;
		}
	}

	/**
	 * 保存AD0暗电流
	 * @param GainRange
	 * @param name
	 * @return
	 */
	public boolean save(int GainRange,String name) {
		// Records GainRange as the loaded range before writing to the file manager's current
		// directory.
		mBinRange = GainRange;
		String path = spicMeter.mFilemanager.getCurrentDir();
		return save(path,GainRange,name);
	}

	private boolean save(String path,int GainRange,String name) {
		//通道数
		int mNumEffictivePixel = spicMeter.mNumEffictivePixel;
		
		SPICMeterCalc spicMeter2 = spicMeter;
		
		//dark保存的文件路径和名称
		String loadfile = FILE_NAME_LOW_DARK;
		if(GainRange == 0)
			loadfile = FILE_NAME_HIGH_DARK;

		String pathDir = path + "/" +loadfile;
		Log.d(TAG,"pathDir=" + pathDir);
		File file = new File(pathDir);

		try {
			// A failure here is only logged; opening the stream below decides whether writing can
			// go on.
			file.createNewFile();
		} catch (IOException e) {
			Log.e("IOException", e.toString());
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			Log.e("IOException", e.toString());
		}
		XmlSerializer xmlSerializer = Xml.newSerializer();
		try {
			xmlSerializer.setOutput(fos, "UTF-8");
			xmlSerializer.startDocument(null, true);
			xmlSerializer.startTag(null, TAG_DARK);
			xmlSerializer.attribute(null, ATT_INTNUM,String.valueOf(mIntTimeNum));
			xmlSerializer.attribute(null, ATT_PIXELNUM,String.valueOf(mNumEffictivePixel));
			// Writes every row with its integration time, in list order, so load can refill the
			// rows by position.
			for (int i = 0; i < mIntTimeNum; i++) {
				xmlSerializer.startTag(null, TAG_AD);
				xmlSerializer.attribute(null, ATT_AD_ID, String.valueOf(i));
				xmlSerializer.attribute(null, ATT_AD_INTTIME, String.valueOf(m_fListIntTime[i]));
				for (int j = 0; j < mNumEffictivePixel; j++) {
					xmlSerializer.startTag(null, TAG_PIXEL);
					xmlSerializer.text(String.valueOf(m_fDataAD_ZERO[i][j]));
					xmlSerializer.endTag(null, TAG_PIXEL);
				}
				xmlSerializer.endTag(null, TAG_AD);
			}
			xmlSerializer.endTag(null, TAG_DARK);
			xmlSerializer.endDocument();
			xmlSerializer.flush();
			fos.close();
			ZeroFile = true;
		} catch (Exception e) {
			Log.e("IOException", e.toString());
			// Any failure while writing returns false and leaves ZeroFile as it was.
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e("IOException", e.toString());
				}
			}
		}
		return true;
	}

	/**
	 * 得到某一档位下的整个AD暗电流
	 * @return
	 */
	public float[][] getAllSpectrumAD_Zero() {
		// Returns the live table, not a copy.
		return m_fDataAD_ZERO;
	}

	/**
	 * 从文件获取AD暗电流
	 * @return
	 */
	public boolean load(int GainRange) {

		//通道数
		int mNumEffictivePixel = spicMeter.mNumEffictivePixel;
		
		//dark保存的文件路径和名称
		String path = spicMeter.mFilemanager.getCurrentDir();
		String loadfile = FILE_NAME_LOW_DARK;
		if(GainRange == 0)
			loadfile = FILE_NAME_HIGH_DARK;

		String pathDir = path + "/" + loadfile;
		System.out.println("**************************"+loadfile);
		
		FileInputStream fis = null;
		File file = new File(pathDir);

		try {
			fis = new FileInputStream(file);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Tags are matched by local name with a null namespace.
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(fis, "UTF-8");

			// mBinRange is cleared while the file is read and set to the new range only once the
			// whole file has loaded, so a failed load is tried again on the next call.
			mBinRange = -1;
			int num;
			int eventType = parser.getEventType();
			// i counts finished ad elements and j is the pixel index inside the current ad.
			int i = 0;
			int j = 0;
			System.out.println("******-----------********");
			try {
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						//parse dark
						if (TAG_DARK.equals(parser.getName())) {
							// The header must match the current sizes, or load returns false
							// before any row is touched. A missing attribute makes Integer.valueOf
							// throw NumberFormatException, which also gives false.
							num = Integer.valueOf(parser.getAttributeValue(null, ATT_INTNUM));
							if (num != mIntTimeNum) {
								System.out.println("load   --num="+num+" mIntNum="+mIntTimeNum);
								Log.e(TAG, "Load ad0 error: num != mIntNum");
								return false;
							}
							num = Integer.valueOf(parser.getAttributeValue(null,ATT_PIXELNUM));
							if (num != mNumEffictivePixel) {
								Log.e(TAG,"Load ad0 error: num != mPixNum");
								return false;
							}
						}
						//save inttime
						if (TAG_AD.equals(parser.getName())) {
							// An ad beyond the expected count rejects the file.
							if (m_fListIntTime == null || i >= mIntTimeNum) {
								return false;
							}
							// The file's inttime replaces the list entry, so the file decides the
							// interpolation points.
							m_fListIntTime[i] = Float.valueOf(parser.getAttributeValue(null,ATT_AD_INTTIME));
						}
						//save ad0
						if (TAG_PIXEL.equals(parser.getName())) {
							if (m_fDataAD_ZERO == null || i >= mIntTimeNum || j >= mNumEffictivePixel) 
								return false;
							// nextText moves the parser to the pixel's end tag, so the loop never
							// sees that END_TAG. An ad with fewer pixels leaves the rest of its
							// row unchanged.
							m_fDataAD_ZERO[i][j] = Float.valueOf(parser.nextText());
							j++;
							
						}
						break;
					case XmlPullParser.END_TAG:
						if (i >= mIntTimeNum && TAG_AD.equals(parser.getName())) 
							return false;
						//一个ad标签结束
						if (TAG_AD.equals(parser.getName())) {
							Log.d(TAG,   "Load AD0. GainRange=" + GainRange+ ", IntTime=" + m_fListIntTime[i]
									   + ", AD0 first=" + m_fDataAD_ZERO[i][0]);
							// Moves to the next row and restarts the pixel index.
							i++;
							j = 0;
						}
						//一个像素标签结束
						if (TAG_PIXEL.equals(parser.getName())) {

						}
						break;
					}
					eventType = parser.next();
				}
				fis.close();
				ZeroFile = true;
				// Reached only after the whole document has been parsed.
				mBinRange = GainRange;
			} catch (NumberFormatException e) {
				Log.e(TAG, "Load AD0 error: NumberFormatException,i=" + i + ", j=" + j);
				return false;
			}

		} catch (FileNotFoundException e) {
			// Only a missing file clears ZeroFile. Parse failures have already set mBinRange to
			// -1, so getAD_ZERO retries in either case.
			ZeroFile = false;
			Log.e(TAG, "Load AD0 error: FileNotFoundException");
			return false;
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Load AD0 error: XmlPullParserException");
			return false;
		} catch (IOException e) {
			Log.e(TAG, "Load AD0 error: IOException");
			return false;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Log.e(TAG, "Load AD0 error: IOException");
				}
			}
		}
		return true;
	}
	
	public boolean isHaveZeroFile(){
		return ZeroFile;
	}
}
