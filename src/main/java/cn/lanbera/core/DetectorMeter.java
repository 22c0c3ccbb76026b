/*
 * Converts a raw detector reading taken at one of several gain levels into a calibrated value E.
 * It uses a zero offset per level, ratios between adjacent levels, and one overall factor in
 * mK[0]. loadDetectorGainKFile and saveDetectorGainKFile move mZero[0..3] and mK[1..3] to and from
 * FluxK.dat, while loadECalK and saveK do the same for mK[0] with E.dat. standardE2CalCorrectK
 * derives mK[0] from a reading of a known E, and calcAD2E then multiplies mK[0] by the
 * level-normalised reading from ad2AdNew. Several methods index slots 0 to 3 directly, so the
 * arrays need at least four levels.
 */
package cn.lanbera.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class DetectorMeter {
    private static final String TAG = "CameraMeter";
    public static final int RES_COMMUNICATION_FAILED = 2;
    public static final int RES_SIGNAL_TOO_SMALL = 3;
    public static final int RES_SIGNAL_TOO_LARGE = 4;

    public static final int RES_TEST_SUCCESS = 103;
    public static final int RES_REMOVE_ZERO_FAILED = 104;
    public static final int RES_REMOVE_ZERO_SUCCESS = 105;
    public static final int RES_REMOVE_ZERO_OVERFLOW = 106;
    private static final String TAG_ZERO1 = "Zero1:";
    private static final String TAG_ZERO2 = "Zero2:";
    private static final String TAG_ZERO3 = "Zero3:";
    private static final String TAG_ZERO4 = "Zero4:";
    private static final String TAG_K12 = "K12:";
    private static final String TAG_K23 = "K23:";
    private static final String TAG_K34 = "K34:";
    private static final String TAG_K = "K:";
    private static final String FILE_NAME_FLUX_K = "FluxK.dat";
    private static final String FILE_NAME_E_CAL = "E.dat";

    /**
     * Replaced by the constructor argument; it sizes both arrays and bounds the 1-based level
     * accepted by calcAD2E and getZero.
     */
    private int mLevelNum = 4;



    /**
     * Because this inner class is non-static, each instance needs an enclosing DetectorMeter.
     */
    public class EAdResult {
        int level;
        float ad;
    }

    /**
     * mZero[i] is the offset subtracted from readings at level i+1.
     */
    public float[] mZero = null;
    /**
     * mK[0] is the overall factor; mK[1], mK[2] and mK[3] are the level ratios read from the K12,
     * K23 and K34 entries.
     */
    public float[] mK = null;

    private float mE = 0;
    private int mGainRange = 0;
    private float mAd = 0;
    /**
     * Copy of mK[0] taken at the last calibration; getK returns this copy, so it does not follow
     * later setK or loadECalK changes.
     */
    private float mECalK = 1f;

    public DetectorMeter(int level) {
        mLevelNum = level;
        mZero = new float[mLevelNum];
        mK = new float[mLevelNum];
    }



    /**
     * Brings a reading to level 2's scale: level 1 divides by mK[1], level 2 only subtracts its
     * zero, level 3 multiplies by mK[2], and level 4 by mK[2] and mK[3]. Any other level gives 0.
     * A zero ratio is overwritten with 1 in mK itself before use, so that change persists.
     * Example: level 3 with fad 1200, mZero[2] 200 and mK[2] 8 gives (1200-200)*8 = 8000.
     */
    public float ad2AdNew(int igainrange, float fad) {
        float adnew = 0;
        if (igainrange == 1) {
            if (mK[1] == 0) {
                mK[1] = 1;
            }
            adnew = (float) ((fad - mZero[0]) / mK[1]);
        } else if (igainrange == 2) {
            adnew = fad - mZero[1];
        } else if (igainrange == 3) {
            if (mK[2] == 0) {
                mK[2] = 1;
            }
            adnew = (fad - mZero[2]) * mK[2];
        } else if (igainrange == 4) {
            if (mK[3] == 0) {
                mK[3] = 1;
            }
            if (mK[2] == 0) {
                mK[2] = 1;
            }
            adnew = mK[3] * mK[2] * (fad - mZero[3]);
        }

        System.out.println("detector fad = "+fad+"detector igainrange is "+igainrange+"adnew = "+adnew);
        return adnew;
    }


    /**
     * Calibrates against a known E: mK[0] becomes E divided by the normalised reading, so E 500
     * with a normalised 2000 gives 0.25. A normalised reading of 0 or less sets mK[0] to 1
     * instead. It always returns true and keeps E, the normalised reading and the factor for getE,
     * getAd and getK.
     */
    public boolean standardE2CalCorrectK(int irange, float ad, float E) {
        float fadnew = 0;
        mE = E;
        fadnew = ad2AdNew(irange, ad);

        if (fadnew > 0) {
            mK[0] = mE / fadnew;
        } else {
            mK[0] = 1;
        }
        mAd = fadnew;
        mECalK = mK[0];
        Log.d(TAG, "correctK success, k=" + mK[0] );
        return true;
    }


    public float getE() {
        return mE;
    }

    public float getK() {
        return mECalK;
    }

    public void SetE(float E) {
        mE = E;
    }

    public int getGainRange() {
        return mGainRange;
    }

    public float getAd() {
        return mAd;
    }



    /**
     * Levels outside 1..mLevelNum return -1. Otherwise E is mK[0] times the normalised reading,
     * with negative results clamped to 0; for example, mK[0] 0.25 and a normalised 8000 give 2000.
     */
    public float calcAD2E(float fadnew, int irange) {
        if (irange < 1 || irange > mLevelNum) {
            return -1;
        }
        float fE = 0;
        float k = mK[0];
        fE = k * ad2AdNew(irange, fadnew);
        if (fE < 0) {
            fE = 0;
        }
        Log.d(TAG,"level-->"+irange+"mZero[0]-->"+mZero[0]+"mZero[1]-->"+mZero[1]+"mZero[2]-->"+mZero[2]+"mZero[3]-->"+mZero[3]+"mK[0]-->"+mK[0]+"mK[1]-->"+mK[1]+"mK[2]-->"+mK[2]+"mK[3]-->"+mK[3]+ "fE = "+fE);
        return fE;
    }

    /**
     * The level is 1-based, so level 1 reads mZero[0]; an out-of-range level returns -1, the same
     * value a stored zero of -1 would give.
     */
    public float getZero(int level) {
        if (level < 1 || level > mLevelNum) {
            return -1;
        }
        float zero = mZero[level - 1];
        return zero;
    }

    /**
     * Each line is tested against the tags in the order Zero1 to Zero4, then K12, K23 and K34.
     * Only the first match is used, and its value is everything after the tag up to the end of the
     * line. Unmatched lines and values that fail to parse leave the fields unchanged. Returns
     * false only when dir is null or the file cannot be opened, so read errors still return true.
     */
    public boolean loadDetectorGainKFile(String dir) {
        if (dir == null) {
            return false;
        }
        String filename = dir + "/" + FILE_NAME_FLUX_K;
        File file = new File(filename);
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "Didn't find FluxK file!");
            return false;
        }
        Log.d(TAG, "loadFluxK!");
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader br = new BufferedReader(isr);
        String line;

        try {
            while ((line = br.readLine()) != null) {
                int indexzero1 = line.indexOf(TAG_ZERO1);
                if (indexzero1 >= 0) {
                    String sZero = line.substring(indexzero1 + TAG_ZERO1.length());
                    try {
                        mZero[0] = Float.parseFloat(sZero);
                        Log.d(TAG,"mZero[0]"+mZero[0]);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "TAG_ZERO1 format error!" + sZero);
                    }
                    continue;
                }
                int indexzero2 = line.indexOf(TAG_ZERO2);
                if (indexzero2 >= 0) {
                    String sZero = line.substring(indexzero2 + TAG_ZERO2.length());
                    try {
                        mZero[1] = Float.parseFloat(sZero);
                        Log.d(TAG,"mZero[1]"+mZero[1]);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "TAG_ZERO2 format error!" + sZero);
                    }
                    continue;
                }
                int indexzero3 = line.indexOf(TAG_ZERO3);
                if (indexzero3 >= 0) {
                    String sZero = line.substring(indexzero3 + TAG_ZERO3.length());
                    try {
                        mZero[2] = Float.parseFloat(sZero);
                        Log.d(TAG,"mZero[2]"+mZero[2]);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "TAG_ZERO3 format error!" + sZero);
                    }
                    continue;
                }
                int indexzero4 = line.indexOf(TAG_ZERO4);
                if (indexzero4 >= 0) {
                    String sZero = line.substring(indexzero4 + TAG_ZERO4.length());
                    try {
                        mZero[3] = Float.parseFloat(sZero);
                        Log.d(TAG,"mZero[3]"+mZero[3]);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "TAG_ZERO4 format error!" + sZero);
                    }
                    continue;
                }

                int indexK12 = line.indexOf(TAG_K12);
                if (indexK12 >= 0) {
                    String sZero = line.substring(indexK12 + TAG_K12.length());
                    try {
                        mK[1] = Float.parseFloat(sZero);
                        Log.d(TAG,"mK[1]"+mK[1]);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "TAG_K12 format error!" + sZero);
                    }
                    continue;
                }
                int indexK23 = line.indexOf(TAG_K23);
                if (indexK23 >= 0) {
                    String sZero = line.substring(indexK23 + TAG_K23.length());
                    try {
                        mK[2] = Float.parseFloat(sZero);
                        Log.d(TAG,"mK[2]"+mK[2]);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "TAG_K23 format error!" + sZero);
                    }
                    continue;
                }
                int indexK34 = line.indexOf(TAG_K34);
                if (indexK34 >= 0) {
                    String sZero = line.substring(indexK34 + TAG_K34.length());
                    try {
                        mK[3] = Float.parseFloat(sZero);
                        Log.d(TAG,"mK[3]"+mK[3]);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "TAG_K34 format error!" + sZero);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.w(TAG, "loadFluxK io error1!");
        }
        try {
            // Closing the BufferedReader also closes the reader and file stream it wraps.
            br.close();
        } catch (IOException e) {
            Log.w(TAG, "loadFluxK io error2!");
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Writes the seven values in the same tag order the loader checks, one per line with CRLF
     * between lines and none after the last. mK[0] is not stored here but in E.dat by saveK.
     * Returns true only if every write and both closes succeed.
     */
    public boolean saveDetectorGainKFile(String dir) {
        if (dir == null) {
            return false;
        }
        String filename = dir + "/" + FILE_NAME_FLUX_K;
        File file = new File(filename);
        try {
            // createNewFile returning false for an existing file is not checked; the
            // FileOutputStream below then truncates that file.
            file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "saveFluxK io error1!");
            return false;
        }
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "saveFluxK io error2!");
            return false;
        }
        Log.d(TAG,"mZero[0])rrrr"+mZero[0]+mZero[1]+mZero[2]+mZero[3]);
        Log.d(TAG,"mZero[0])rrrr"+mK[1]+mK[2]+mK[3]);
        OutputStreamWriter osw = new OutputStreamWriter(fos);
        boolean bRes = false;
        try {
            // Floats are written in Float.toString form, for example "Zero1:12.5", which
            // Float.parseFloat reads back.
            osw.write(TAG_ZERO1 + mZero[0]);
            osw.write("\r\n");
            osw.write(TAG_ZERO2 + mZero[1]);
            osw.write("\r\n");
            osw.write(TAG_ZERO3 + mZero[2]);
            osw.write("\r\n");
            osw.write(TAG_ZERO4 + mZero[3]);
            osw.write("\r\n");
            osw.write(TAG_K12 + mK[1]);
            osw.write("\r\n");
            osw.write(TAG_K23 + mK[2]);
            osw.write("\r\n");
            osw.write(TAG_K34 + mK[3]);
            bRes = true;
        } catch (IOException e) {
            Log.e(TAG, "saveFluxK io error3!");
            e.printStackTrace();
        }
        try {
            osw.close();
            fos.close();
        } catch (IOException e) {
            Log.w(TAG, "saveFluxK io error4!");
            e.printStackTrace();
            bRes = false;
        }
        return bRes;
    }

    /**
     * Every line containing K: sets mK[0], so the last such line wins. mECalK is not updated, so
     * getK keeps its earlier value. Returns true unless dir is null or the file is missing.
     */
    public boolean loadECalK(String dir) {
        if (dir == null) {
            return false;
        }
        String filename = dir + "/" + FILE_NAME_E_CAL;
        File file = new File(filename);
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "Didn't find K file!");
            return false;
        }
        Log.d(TAG, "loadK!");
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader br = new BufferedReader(isr);
        String line;

        try {
            while ((line = br.readLine()) != null) {
                int indexK = line.indexOf(TAG_K);
                if (indexK >= 0) {
                    String sK = line.substring(indexK + TAG_K.length());
                    try {
                        mK[0] = Float.parseFloat(sK);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "TAG_K format error!" + sK);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.w(TAG, "TAG_K io error1!");
        }
        try {
            isr.close();
            br.close();
        } catch (IOException e) {
            Log.w(TAG, "TAG_K io error2!");
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Only mK[0] changes; getE, getAd and getK keep the values from the last calibration.
     */
    public void setK(float k) {
        mK[0] = k;
    }

    /**
     * Replaces the contents of E.dat with the single line K: followed by mK[0]; returns true only
     * if the write and both closes succeed.
     */
    public boolean saveK(String dir) {
        if (dir == null) {
            return false;
        }
        String filename = dir + "/" + FILE_NAME_E_CAL;
        File file = new File(filename);
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "saveK io error1!");
            return false;
        }
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "saveK io error2!");
            return false;
        }
        OutputStreamWriter osw = new OutputStreamWriter(fos);
        boolean bRes = false;
        try {
            osw.write(TAG_K + mK[0]);
            bRes = true;
        } catch (IOException e) {
            Log.e(TAG, "saveK io error3!");
            e.printStackTrace();
        }
        try {
            osw.close();
            fos.close();
        } catch (IOException e) {
            Log.w(TAG, "saveK io error4!");
            e.printStackTrace();
            bRes = false;
        }
        return bRes;
    }

}
