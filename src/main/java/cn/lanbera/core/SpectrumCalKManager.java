/*
 * Computes and stores per-wavelength spectral calibration coefficients (K) for two gain ranges
 * from a standard lamp reading. doCorrectK builds a blackbody spectrum from the set colour
 * temperature and scales it to the set illuminance. It then divides that spectrum by the lamp's AD
 * counts per unit integration time, interpolated onto the wavelength grid. The result stays
 * pending in m_fK_newCal until saveKtoXml copies it into m_fK and writes it to high.cal or
 * low.cal, while load and getKfromXml read those XML files back into m_fK. init must run first,
 * since it fixes the pixel count and wavelength grid that later methods index with.
 */
package cn.lanbera.core;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SpectrumCalKManager {
    private static final String TAG = "KManager";

    /**
     * Placeholder coefficient filled in by init; getSpectrumK treats a first entry still equal to
     * 8.0 as not yet loaded and reloads from file.
     */
    private static final float DEFAULT_K = 8.0f;
    public static final int DEFAULT_CCT = 2856;
    public static final float DEFAULT_E = 100.25f;

    private static final float K_683_FACTOR = 683f;
    private static final double C1 = 4.442990845332644E19;
    private static final double C2 = 1.438833E7d;

    public static final float PRO_WL_SMALL_AD = 400f;

    /**
     * Result codes: doCorrectK returns 0 on success, 11 when cancel was seen, 12 for missing input
     * or a calculation already running, and 13 when the meter is not initialised.
     */
    public static int RES_CORRECT_SUCCESS = 0; // check K ok
    public static int RES_SAMPLE_FAIL = 1;
    public static int RES_SAMPLE_AUTO_SIGNAL_SMALL = 2; // auto signal small
    public static int RES_SAMPLE_AUTO_SIGNAL_LARGE = 3;// auto signal large
    public static int RES_CANCEL_SUCCESS = 11; // user cancel
    public static int RES_UNKNOW_ERROR = 12; // unknow error
    public static int RES_UNINIT_ERROR = 13; // uninit error

    private static final String TAG_ADS = "ads";
    private static final String TAG_NUM = "num";
    private static final String TAG_AD = "ad";
    private static final String TAG_K = "k";
    private static final String TAG_KS = "ks";
    private static final String TAG_CAL = "calibration";
    /**
     * Files are chosen by gain range: range 0 maps to high.cal, any other value to low.cal.
     */
    private static final String FILE_NAME_HIGH_CAL_K = "high.cal";
    private static final String FILE_NAME_LOW_CAL_K = "low.cal";

    private float mIntTime;// IntegrationTime
    private float m_fCCT = 0;// CCT standard value
    private float m_fE = 0;// Ee standard value
    private double m_fKabs = 0;

    private SPICMeterCalc spicMeter = null;

    private int mBinRange = 0;// if highRange 0 if lowRange 1
    private float[] m_fDataAD = null; // size:mNumEffectivePixel
    private float[] m_fLambda = null; // Pixel->Lambda
    private float[] m_fK = null; // K
    /**
     * Coefficients from the last doCorrectK are kept apart from m_fK, so a calibration can be
     * computed and inspected without replacing the active values until saveKtoXml; mCal_newRange
     * records the range they belong to.
     */
    private float[] m_fK_newCal = null;// K  for  KCorrect ...
    private int mCal_newRange = mBinRange;
    /**
     * Filled by doCorrectK with the raw lamp AD interpolated at each grid wavelength, and read
     * back in steps by getm_fLambdaAD for drawing.
     */
    private float[] m_fLambdaAD = null; // Lambda [mLambdaMin:mLambdaMax]

    private int mPixNum = 0;
    private int mLambdaNum = 0;

    private float mLambdaMin = 0;
    private float mLambdaMax = 0;
    private float mLambdaInterval = 0;

    /**
     * mIsWorking rejects a second doCorrectK while one runs; mIsStoped is set by cancel and
     * checked once by doCorrectK.
     */
    private boolean mIsWorking = false;// KManager is working..Caculate K
    private boolean mIsStoped = false;// KManager is Stoped

    public SpectrumCalKManager(SPICMeterCalc spicMeter) {
        super();
        this.spicMeter = spicMeter;
    }

    /**
     * Reads the zero-corrected AD, the grid size and the grid bounds from the meter, and fills
     * m_fK with DEFAULT_K. It then loads the stored coefficients of the current range, which
     * replace the defaults only when the file parses.
     */
    public void init() {
        Log.d(TAG, "SpectrumCalKManager   init  ");
        m_fDataAD = spicMeter.getAdRemoveZero(); // effective time AD[mNumEffictivePixel]
        mLambdaNum = spicMeter.getSpectrumColorNum();
        m_fK = new float[mLambdaNum];

        for (int i = 0; i < mLambdaNum; i++) {
            m_fK[i] = DEFAULT_K;
        }
        load(mBinRange);
        m_fLambdaAD = new float[mLambdaNum];
        mPixNum = spicMeter.mNumEffictivePixel;
        mLambdaMin = spicMeter.mLambdaMin;
        mLambdaMax = spicMeter.mLambdaMax;
        mLambdaInterval = spicMeter.mLambdaInterval;
    }

    /**
     * 只是计算K 不是保存K
     *
     * @param newRange gain range of the calibration
     * @param fTime    integration time
     * @param adData   AD values of the standard lamp
     * @param label    not used
     */
    public int doCorrectK(int newRange, float fTime, float[] adData,String label) {
        // Rejects missing AD or K arrays, an uninitialised meter, and a call made while another is
        // still running; each of these returns before mIsWorking is set, so no flag is left
        // raised.
        if (adData == null || m_fK == null)
            return RES_UNKNOW_ERROR;
        if (!spicMeter.isInited())
            return RES_UNINIT_ERROR;
        System.out.println("kKKKKK gainrange is " + newRange);

        if (mIsWorking) {
            return RES_UNKNOW_ERROR;
        }

        mIsWorking = true;
        mIsStoped = false;

        // Switching range reloads that range's stored K and wavelength list and makes it the
        // current mBinRange, even though the new K is only computed below.
        if (newRange != mBinRange)
            load(newRange);

        mIntTime = fTime;

        // This is the only cancel checkpoint, after the reload; once past it, the calculation
        // always runs to the end.
        if (mIsStoped) {
            mIsWorking = false;
            return RES_CANCEL_SUCCESS;
        }

        mLambdaNum = spicMeter.getSpectrumColorNum();
        // Pixel-to-wavelength table for this range; the interpolation below uses it as the x
        // values for the pixel data.
        m_fLambda = spicMeter.wavelengthCorrectK2ListWL(newRange);//  wavelength change

        double[] pDouble = new double[mLambdaNum];
        float[] pAD = new float[mPixNum];

        // get standard light  P(Lambda)
        getStandardP(pDouble);// Double Array

        // adData must hold at least mPixNum values, as set by init. Dividing by the integration
        // time makes K independent of exposure: 1000 counts over a time of 100 gives 10 per unit.
        for (int i = 0; i < mPixNum; i++) {
            pAD[i] = adData[i] / mIntTime; // AD per unit of integration time
        }
        Log.d(TAG,"K correct.  AD first=" + pAD[0]);

        // caculate K
        m_fK_newCal = new float[mLambdaNum];
        // For each grid wavelength mLambdaMin + i*mLambdaInterval, Newton interpolation over the
        // pixel wavelengths gives the lamp reading there. K is the standard power divided by the
        // reading per unit time: a standard power of 2.0 and 10 counts per unit give K = 0.2.
        // m_fLambdaAD keeps the un-normalised reading.
        for (int i = 0; i < mLambdaNum; i++) {
            m_fLambdaAD[i] = Tool.getNewtonInt(m_fLambda, adData,
                    m_fLambda.length, mLambdaMin + i * mLambdaInterval);
            m_fK_newCal[i] = Double.valueOf(pDouble[i] / Tool.getNewtonInt(m_fLambda,
                           pAD,m_fLambda.length, mLambdaMin+i*mLambdaInterval)).floatValue();
        }
        mCal_newRange = newRange;

        Log.d(TAG,"K correct." + Tool.printfloatToString(m_fK_newCal));

        mIsWorking = false;
        return RES_CORRECT_SUCCESS;
    }

    /**
     * @param wlStep wl from:to:step: use for spectrum draw
     * @return float[]
     */
    public synchronized float[] getm_fLambdaAD(float wlStep) {
        // Steps finer than the grid spacing are raised to it, so the index step is at least 1. For
        // example, a 1 nm interval and wlStep 5 over 401 points give step 5 and (401-1)/5+1 = 81
        // samples, at indexes 0, 5, …, 400.
        float minWlStep = wlStep;
        if (wlStep < mLambdaInterval) {
            minWlStep = mLambdaInterval;
        }

        float[] fArray = m_fLambdaAD;
        int step = Float.valueOf(minWlStep / mLambdaInterval).intValue();
        int endStep = (spicMeter.getSpectrumColorNum() - 1) / step + 1;
        float[] lades = new float[endStep];
        int max = spicMeter.getSpectrumColorNum();

        int ladesStep = 0;
        for (int i = 0; i < max; i += step) {
            // Negative values are clamped to zero in m_fLambdaAD itself, since fArray refers to
            // the same array.
            if (fArray[i] < 0) {
                fArray[i] = 0;
            }

            lades[ladesStep++] = fArray[i];
        }

        return lades;
    }

    /**
     * Calculate Relative Spectrum Distribution P(a) normalization
     *
     * @param a   wl
     * @return Calculate Relative Spectrum Distribution P(a)
     */
    private double getRealtiveP(float a) {
        // P(Lambda) = C1/Lambda^(5)*1/(e^(C2/(T*Lambda))-1)
        // C2 = (h*c)/k = 1.438833E7 [nm*K]
        // 普朗克 黑体辐射规律 a 单位nm

        double f = Math.pow(Math.E, C2 / (m_fCCT * a));
        // Planck's law at wavelength a in nm, with m_fCCT as the temperature. setStandardCCT must
        // be called first: with m_fCCT at 0 the exponent is infinite and the result is 0 for every
        // wavelength.
        return C1 / Math.pow(a, 5.0) * (1 / (f - 1));
    }

    /**
     * Calculate k Absolute
     *
     * @return Calculate the Absolute k
     */
    private double getKabs() {
        // Sums CIE_V times the relative Planck curve at 1 nm steps over 380–780 nm, narrowed to
        // the instrument grid; a 350–1000 nm grid sums 380 through 780. Kabs = E / (683 × sum)
        // then scales the relative curve so that 683 times its weighted sum equals the standard
        // illuminance m_fE.
        float b = mLambdaMin <= 380.0f ? 380.0f : Float.valueOf(mLambdaMin);
        float f = mLambdaMax >= 780.0f ? 780.0f : Float.valueOf(mLambdaMax);
        float d = 0.0f;
        for (; b <= f; b += 1) {
            d = (float) (d + LibCalcColor_Android.GetInstance().CIE_V(b) * getRealtiveP(b) * 1.0);
        }

        m_fKabs = m_fE / (K_683_FACTOR * d);

        return m_fKabs;
    }

    /**
     * @param i double[]
     */
    private void getStandardP(double[] i) {
        // Fills the array with the absolute standard spectrum on the grid, entry j at mLambdaMin +
        // j*mLambdaInterval. getKabs refreshes m_fKabs first, so later changes to CCT or E are
        // picked up.
        if (i == null)
            return;

        getKabs();

        for (int j = 0; j < i.length; j++) {
            float f = mLambdaMin + j * mLambdaInterval;
            i[j] = m_fKabs * getRealtiveP(f);
        }
    }

    /**
     * @param i float[]
     */
    public void getStandardP(float[] i) {
        // Float version of the private overload, for callers outside this class.
        if (i == null)
            return;
        getKabs();
        for (int j = 0; j < i.length; j++) {
            float f = mLambdaMin + j * mLambdaInterval;
            i[j] = Double.valueOf(m_fKabs * getRealtiveP(f)).floatValue();
        }
    }

    /**
     * Interpolates the AD captured in init onto the wavelength grid; it needs m_fLambda, which
     * load or doCorrectK sets.
     */
    public float[] getAD_PL() {
        if (m_fDataAD == null)
            return null;

        float[] fArray = new float[mLambdaNum];
        for (int i = 0; i < mLambdaNum; i++) {
            fArray[i] = Tool.getNewtonInt(m_fLambda, m_fDataAD, m_fLambda.length,
                          mLambdaMin+i*mLambdaInterval);
        }
        return fArray;
    }

    /**
     * Returns the cached K when the range matches and the first entry is no longer the init
     * placeholder. Otherwise load switches mBinRange and returns null if the file is missing or
     * invalid.
     */
    public float[] getSpectrumK(int gainRange) {
        if (gainRange == mBinRange && m_fK[0] != 8.0) {
            return m_fK;
        }
        return load(gainRange);
    }

    /**
     * Commits the last doCorrectK result: the calibrated range becomes current, its file is
     * chosen, and the pending K is copied over m_fK and written. doCorrectK must have run first,
     * because m_fK_newCal is only created there.
     */
    public boolean saveKtoXml() {
        mBinRange = mCal_newRange;

        String path = spicMeter.mFilemanager
                .getCurrentDir();
        Log.d(TAG, "Save K. GainRange=" + mBinRange);
        File file = new File(path + "/"
                + (mCal_newRange == 0 ? FILE_NAME_HIGH_CAL_K
                : FILE_NAME_LOW_CAL_K));
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.e("IOException", e.toString());
        }
        for (int i = 0; i < m_fK_newCal.length; i++) {
            m_fK[i] = m_fK_newCal[i];
        }

        // Number of grid points from mLambdaMin up to 400 nm. With mLambdaMin 380 and 1 nm spacing
        // it is 21, so entries 0–19 take the 400 nm value at index 20.
        int calibrationnum = (int) ((400 - mLambdaMin) / mLambdaInterval + 1);
        // 400nm 以下的系数替换为 400nm 处的系数

        for (int i = 0; i < calibrationnum - 1; i++) {
            m_fK[i] = m_fK[calibrationnum - 1];
        }

        if (m_fK == null)
            return false;
        return saveKtoXml(m_fK, file);
    }

    /**
     * Writes a K array supplied by the caller (range 0 to high.cal, otherwise low.cal). It adopts
     * that same array object as m_fK only when its range is the current one; any exception gives
     * false.
     */
    public boolean FlashsaveKtoXml(float[] FlashFLArr, int flashRang) {
        float[] tmpK = FlashFLArr;
        String path = spicMeter.mFilemanager
                .getCurrentDir();
        Log.d(TAG, "Save K. GainRange=" + flashRang);
        try {
            File file = null;

            if (flashRang == 0) {
                file = new File(path + "/" + FILE_NAME_HIGH_CAL_K);
            } else {
                file = new File(path + "/" + FILE_NAME_LOW_CAL_K);
            }

            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e("IOException", e.toString());
            }
            if (flashRang == mBinRange) {
                m_fK = FlashFLArr;
            }

            if (tmpK == null) {
                Log.e(TAG, "tmpK == null");
                return false;
            }
            return saveKtoXml(tmpK, file);
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes <calibration><ks num="N"> with one <k> per value, as text from String.valueOf, the
     * layout getKfromXml reads back. Returns false on empty input or any write error.
     */
    private boolean saveKtoXml(float[] fK, File file) {
        if (fK == null || fK.length == 0 || file == null) {
            Log.e(TAG, "saveKtoXml---(fK == null || fK.length == 0 || path == null||m_fK == null)");
            return false;
        }
        Log.d(TAG, "Save K. first=" + fK[0]);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fos, "UTF-8");
            // <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
            serializer.startDocument(/* encoding */null, /* standalone */true);
            serializer.startTag( /* namespace */null, TAG_CAL);
            // -- <ks num="..."></ks>
            serializer.startTag(/* namespace */null, TAG_KS);
            serializer.attribute(/* namespace */null, TAG_NUM,
                    String.valueOf(fK.length));

            for (int i = 0; i < fK.length; i++) {
                // -- ... <k></k>
                serializer.startTag(/* namespace */null, TAG_K);
                serializer.text(String.valueOf(fK[i]));
                serializer.endTag(/* namespace */null, TAG_K);
            }
            serializer.endTag(/* namespace */null, TAG_KS);
            serializer.endTag(/* namespace */null, TAG_CAL);
            serializer.endDocument();
            serializer.flush();
            fos.close();
            return true;
        } catch (FileNotFoundException e) {
            Log.e("IOException", e.toString());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e("IOException", e.toString());
                }
            }
        }
        return false;
    }

    /**
     * Makes the range current and switches m_fLambda to its wavelength table before reading, so
     * both change even when the file cannot be read and null is returned.
     */
    public float[] load(int range) { // load K but no save it

        Log.d(TAG, "Load K. new=" + range + ", old=" + mBinRange);
        mBinRange = range;
        String path = spicMeter.mFilemanager
                .getCurrentDir();
        m_fLambda = spicMeter.wavelengthCorrectK2ListWL(range);
        File file = new File(path
                + "/"
                + (range == 0 ? FILE_NAME_HIGH_CAL_K : FILE_NAME_LOW_CAL_K));
        return getKfromXml(file);
    }

    public float[] getKfromXml(File file) {
        if (file == null)
            return null;

        Log.d(TAG, "Load K. path=" + file.getAbsolutePath());
        // Sized from the meter's grid count; entries with no matching <k> stay 0.
        float[] tmpFK = new float[spicMeter.getSpectrumColorNum()];
        Log.d(TAG,
                "mLambdaNum=" + mLambdaNum + "  fK " + (tmpFK == null ? "0" : "1") + " "
                        + spicMeter.getSpectrumColorNum());
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            XmlPullParserFactory pullParserFactory;
            int k = 0;
            // get XMLPullParser
            pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(fis, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                } else if (eventType == XmlPullParser.START_TAG) {
                    if (TAG_KS.equals(parser.getName())) {
                    }
                    if (TAG_K.equals(parser.getName())) {
                        // A file with more <k> entries than mLambdaNum is rejected whole with
                        // null, leaving m_fK unchanged.
                        if(k >= mLambdaNum){
                            return null;
                        }
                        tmpFK[k] = Float.valueOf(parser.nextText());

                        k++;
                        // Once the 400 nm entry is read, every entry below it is overwritten with
                        // its value, as in saveKtoXml; a file with fewer entries skips this step.
                        int calibrationnum = (int) ((400 - mLambdaMin) / mLambdaInterval + 1);
                        // 400nm 以下的系数替换为 400nm 处的系数
                        if (k == calibrationnum) {
                            for (int i = 0; i < calibrationnum - 1; i++) {
                                tmpFK[i] = tmpFK[calibrationnum - 1];
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (TAG_KS.equals(parser.getName())) {
                        Log.d(TAG, "Load K. first=" + tmpFK[0]);
                    }
                }
                // parser go ahead
                eventType = parser.next();
            }
            fis.close();
        } catch (FileNotFoundException e) {
            Log.e("IOException", e.toString());
            return null;
        } catch (XmlPullParserException e) {
            Log.e("IOException", e.toString());
            return null;
        } catch (IOException e) {
            Log.e("IOException", e.toString());
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e("IOException", e.toString());
                }
            }
        }

        Log.d(TAG, "fK[0]=" + tmpFK[0]);
        // Only a fully parsed file replaces m_fK; every error path has returned null before this
        // point.
        m_fK = tmpFK;

        return tmpFK;
    }

    public void setStandardCCT(float f) {
        m_fCCT = f;
    }

    public void setStandardE(float f) {
        m_fE = f;
    }

    public float getStandardCCT() {
        return m_fCCT;
    }

    public float getStandardE() {
        return m_fE;
    }

    public int getBinRange() {
        return mBinRange;
    }

    public boolean isWorking() {
        return mIsWorking;
    }

    /**
     * stop the Working;
     */
    public void cancel() {
        // Only sets a flag; a running doCorrectK notices it at its single checkpoint after the
        // range reload.
        if (!isWorking())
            return;

        mIsStoped = true;
    }


    /**
     * 读取K file
     * @param in stream of the K file
     * @return K values, or null on error
     */
    public float[] getKfromXml2(InputStream in) {
        // Same parsing as getKfromXml, but reads from a stream into a fixed 4001-entry array. It
        // also sets mLambdaNum to 4001, which getAD_PL and getKfromXml use until doCorrectK resets
        // it. The stream is closed only when parsing ends normally.
        float[] tmpFK = new float[4001];
        mLambdaNum = 4001;
        Log.d(TAG,
                "mLambdaNum=" + mLambdaNum + "  fK " + (tmpFK == null ? "0" : "1"));
        try {
            XmlPullParserFactory pullParserFactory;
            int k = 0;
            // get XMLPullParser
            pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(in, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                } else if (eventType == XmlPullParser.START_TAG) {
                    if (TAG_KS.equals(parser.getName())) {
                    }
                    if (TAG_K.equals(parser.getName())) {
                        if(k >= mLambdaNum){
                            return null;
                        }
                        tmpFK[k] = Float.valueOf(parser.nextText());

                        k++;
                        int calibrationnum = (int) ((400 - mLambdaMin) / mLambdaInterval + 1);
                        // 400nm 以下的系数替换为 400nm 处的系数
                        if (k == calibrationnum) {
                            for (int i = 0; i < calibrationnum - 1; i++) {
                                tmpFK[i] = tmpFK[calibrationnum - 1];
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (TAG_KS.equals(parser.getName())) {
                        Log.d(TAG, "Load K. first=" + tmpFK[0]);
                    }
                }
                // parser go ahead
                eventType = parser.next();
            }
            in.close();
        } catch (FileNotFoundException e) {
            Log.e("IOException", e.toString());
            return null;
        } catch (XmlPullParserException e) {
            Log.e("IOException", e.toString());
            return null;
        } catch (IOException e) {
            Log.e("IOException", e.toString());
            return null;
        }

        Log.d(TAG, "fK[0]=" + tmpFK[0]);
        m_fK = tmpFK;

        return tmpFK;
    }

}
