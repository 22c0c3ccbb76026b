/*
 * Loads spectral reference tables from Android assets into one shared instance and turns a
 * measured emission spectrum into colour figures: peak and half-area wavelengths, half width,
 * chromaticity, colour temperature with its signed distance from the locus, rendering indices, a
 * gamut area, dominant wavelength and purity. GetInstance gives the instance, and CIE_Init must
 * run on it first, because it keeps the AssetManager and runs the loaders; a loader that cannot
 * open its asset leaves its arrays at their defaults. CIE_Calc_Color then drives the computation
 * and writes everything into a COLOR_PARA. Along the way it calls CIE_Get_Lp_and_HW, CIE_Get_Lav,
 * GetColor twice, GetD_Plamda for daylight references and CIE_Calc_Ld_and_Pur. The smaller helpers
 * return their results through one-element arrays.
 */
package com.lanbera.sis_20.tool;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Every table is an instance field, and the constructor is private, so the one object from
 * GetInstance carries all loaded data to every caller.
 */
public class LibCalcColor_Android {
    private static String TAG = "LibCalcColor";

    /**
     * Set by CIE_Init; the loaders open their assets through it, so they need CIE_Init to have set
     * it first.
     */
    private AssetManager m_assetMana = null;
    private String m_strCurrPath;

    /**
     * Created lazily by GetInstance and not replaced afterwards.
     */
    static private LibCalcColor_Android c_libCalcColor = null;

    /**
     * Filled by getfile_mes. cc_mes_lp and cc_mes_sp get the lengths named in the file's two
     * header lines, and cc_mes_m has one row per cc_mes_sp entry and one column per cc_mes_lp
     * entry; each stays null until its header line is read.
     */
    float[] cc_mes_lp;
    float[] cc_mes_sp;
    float[][] cc_mes_m;

    /**
     * Paired columns read by getfile_Ee_P, at most 250 rows; rows past the end of the file stay 0.
     */
    float[] cc_rqe_fw = new float[250];
    float[] cc_rqe_p = new float[250];

    /**
     * x and y pairs read by getfile_CIE, at most 200; unused entries stay 0.
     */
    float[] CIE_x = new float[200];
    float[] CIE_y = new float[200];

    /**
     * Packed colours from 99CESColor.dat, one per data row up to 99.
     */
    private int[] CES_Color = new int[99];

    /**
     * Rows read from ATable.dat (set to 27751). The arrays below have room for 30000, and the
     * bisection in CIE_Calc_Color only reads indices below m_iTableN.
     */
    private int m_iTableN;
    /**
     * Row i holds a temperature in m_CCT[i] and its (u, v) point in m_ud[i] and m_vd[i];
     * CIE_Calc_Color bisects over these rows by distance to the sample's (u, v).
     */
    private float[] m_CCT = new float[30000];
    private double[] m_ud = new double[30000];
    private double[] m_vd = new double[30000];

    /**
     * The three basis spectra for GetD_Plamda, resampled at 81 points from 380 to 780 nm in 5 nm
     * steps from the 41-row block of Calc_Color.xyz.
     */
    private float[] m_slamda0 = new float[100];
    private float[] m_slamda1 = new float[100];
    private float[] m_slamda2 = new float[100];

    /**
     * s15[k][l] is the spectral factor of test sample l at 380 + 5k nm, used for the 15 special
     * rendering indices.
     */
    private float[][] s15 = new float[81][15];

    /**
     * Tristimulus weights at 81 wavelengths from 380 to 780 nm in 5 nm steps; y5 also serves as
     * the luminous weighting in CIE_V and in the Y normalisation sums.
     */
    private float[] x5 = new float[81];
    private float[] y5 = new float[81];
    private float[] z5 = new float[81];

    /**
     * The same three weights on a 1 nm grid, 401 points from 380 to 780 nm; GetColor's 1 nm branch
     * uses y1 for the red, green and blue shares.
     */
    private float[] x1 = new float[401];
    private float[] y1 = new float[401];
    private float[] z1 = new float[401];

    /**
     * Spectral locus from xy001.ex. Index i is the point at 380 + 0.01·i nm, so index 0 is 380 nm,
     * index 40000 is 780 nm and every 500th index is a 5 nm step.
     */
    float[] x001ex = new float[40001];
    float[] y001ex = new float[40001];

    /**
     * Wavelength and value columns for CIE_V_. The constructor fills them with 380 to 780 nm in 1
     * nm steps and value 1, and readv_File replaces both.
     */
    private float[] fWL_y_ = new float[401];
    private float[] fSL_y_ = new float[401];

    /**
     * Returns the field itself, so a caller that changes an element changes the shared table.
     */
    public int[] get99Color() {
        return CES_Color;
    }


    /**
     * The first call creates the instance and every later call returns that same object; its
     * tables hold only constructor defaults until CIE_Init has run.
     */
    public static LibCalcColor_Android GetInstance() {
        if (c_libCalcColor == null) {

            c_libCalcColor = new LibCalcColor_Android();
        }

        return c_libCalcColor;
    }

    /**
     * Returns 5 when any counted loader in GetStandardFile fails, and then ATable.dat is not read.
     * It returns 6 when ATable.dat cannot be opened or read, and 0 otherwise; the xy001.ex result
     * never changes the code. An IOException that a loader does not catch leaves this method as an
     * exception instead of a code.
     */
    public int CIE_Init(AssetManager assetMana) throws IOException {
        m_assetMana = assetMana;
        if (1 != GetStandardFile(m_strCurrPath)) {
            return 5;
        }
        if (!readA_Plamda_Table()) {
            return 6;
        }

        Log.d(TAG, "CIE_Init is ok!");

        return 0;
    }

    /**
     * Each loader runs even after an earlier one has failed, because a compound &= always
     * evaluates its right side. The result is 1 only when all six counted loaders return true.
     */
    private int GetStandardFile(String strPath) throws IOException {
        boolean bRet = true;

        bRet &= readCalcColorXyzFile();
        // the result of this table is not part of the overall status
        readXy001exFile();

        bRet &= readv_File();
        bRet &= getfile_mes();
        bRet &= getfile_Ee_P();
        bRet &= getfile_CIE();
        bRet &= get99CESColor();

        if (bRet) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Before v_2.dat is read, CIE_V_ interpolates over these defaults: wavelengths 380 + i nm for
     * i in 0..400, all with value 1. It therefore returns 1 anywhere from 380 to 780 nm.
     */
    private LibCalcColor_Android() {
        for (int i = 0; i < 401; i++) {
            fWL_y_[i] = 380 + 1.0f * i;
            fSL_y_[i] = 1.0f;
        }
    }


    /**
     * Returns false only when the asset cannot be opened. A row that fails to parse ends the
     * reading through the catch below, and the method still returns true with the rows read so
     * far.
     */
    public boolean get99CESColor() {
        InputStream m_stream = null;
        try {
            m_stream = m_assetMana.open("99CESColor.dat");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "99CESColor is error.");
            return false;
        }

        InputStreamReader m_reader = new InputStreamReader(m_stream);
        BufferedReader m_bufferReader = new BufferedReader(m_reader);

        try {
            String line = null;

            int iIndex = 0;

            // The first line is read and dropped as a header.
            line = m_bufferReader.readLine();
            while ((line = m_bufferReader.readLine()) != null) {

                // Lines without a comma are skipped and use no index. Columns 1, 2 and 3 hold red,
                // green and blue; column 0 is not read.
                if (line.indexOf(",") < 0) {
                    continue;
                }

                String[] strVal = line.split(",");

                int iR = Integer.parseInt(strVal[1]);
                int iG = Integer.parseInt(strVal[2]);
                int iB = Integer.parseInt(strVal[3]);

                // Color.rgb packs the channels with alpha 255, so 255, 128, 0 gives 0xFFFF8000.
                // Reading stops after the 99th colour, which keeps iIndex inside the array.
                CES_Color[iIndex++] = Color.rgb(iR, iG, iB);

                if (iIndex >= 99) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            m_bufferReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Reads the first four entries of b as a little-endian IEEE 754 float, with b[0] the lowest
     * byte and b[3] the highest.
     */
    private float byte4tofloat(byte[] b) {


        int[] fInt = new int[4];

        // Java bytes are signed, so 0xBF reads as -65. Adding 256 gives 191 and stops the sign
        // bits from spreading into the higher bytes when the four values are ORed together.
        fInt[0] = b[0];
        if (fInt[0] < 0) {
            fInt[0] += 256;
        }
        fInt[1] = b[1];
        if (fInt[1] < 0) {
            fInt[1] += 256;
        }
        fInt[2] = b[2];
        if (fInt[2] < 0) {
            fInt[2] += 256;
        }
        fInt[3] = b[3];
        if (fInt[3] < 0) {
            fInt[3] += 256;
        }


        // Example: bytes 00 00 80 3F give 0x3F800000, which Float.intBitsToFloat turns into 1.0.
        int iRet = fInt[0] | fInt[1] << 8 | fInt[2] << 16 | fInt[3] << 24;

        return Float.intBitsToFloat(iRet);


    }

    /**
     * Reads Calc_Color.xyz as one headerless stream of little-endian floats: 81 rows of x5, y5,
     * z5; 41 rows of a wavelength and three basis values; 81 rows of 15 sample values; 401 rows of
     * x1, y1, z1. That is 2825 floats or 11300 bytes, so the loops below must keep this order and
     * these counts. Returns false if the asset cannot be opened or a read throws.
     */
    private boolean readCalcColorXyzFile() throws IOException {
        InputStream m_stream = null;
        try {
            m_stream = m_assetMana.open("Calc_Color.xyz");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "Error1");
            return false;
        }
        Log.d(TAG, "readCalcColorXyzFile is ok_1!");


        BufferedInputStream reader = new BufferedInputStream(m_stream);
        try {
            // Each read fills only the first four bytes, the ones byte4tofloat uses.
            byte[] b = new byte[10];

            for (int i = 0; i < 81; i++) {
                reader.read(b, 0, 4);
                x5[i] = byte4tofloat(b);
                reader.read(b, 0, 4);
                y5[i] = byte4tofloat(b);
                reader.read(b, 0, 4);
                z5[i] = byte4tofloat(b);
            }

            // The 41-row block goes into locals; only its resampled form is kept.
            float fWL_a[] = new float[100];
            float fSL_a_0[] = new float[100];
            float fSL_a_1[] = new float[100];
            float fSL_a_2[] = new float[100];

            for (int i = 0; i < 41; i++) {
                reader.read(b, 0, 4);
                fWL_a[i] = byte4tofloat(b);
                reader.read(b, 0, 4);
                fSL_a_0[i] = byte4tofloat(b);
                reader.read(b, 0, 4);
                fSL_a_1[i] = byte4tofloat(b);
                reader.read(b, 0, 4);
                fSL_a_2[i] = byte4tofloat(b);
            }

            // Resamples each basis spectrum onto 380 + 5i nm with NewInt. NewInt extrapolates the
            // end segments for wavelengths outside the 41 stored ones.
            for (int i = 0; i < 81; i++) {
                m_slamda0[i] = NewInt(fWL_a, fSL_a_0, 41, 380 + i * 5.0f);
                m_slamda1[i] = NewInt(fWL_a, fSL_a_1, 41, 380 + i * 5.0f);
                m_slamda2[i] = NewInt(fWL_a, fSL_a_2, 41, 380 + i * 5.0f);
            }

            // s15 is filled wavelength by wavelength: the 15 sample values for 380 nm come first,
            // then the 15 for 385 nm, and so on.
            for (int i = 0; i < 81; i++) {
                for (int j = 0; j < 15; j++) {
                    reader.read(b, 0, 4);
                    s15[i][j] = byte4tofloat(b);
                }
            }

            for (int i = 0; i < 401; i++) {
                reader.read(b, 0, 4);
                x1[i] = byte4tofloat(b);
                reader.read(b, 0, 4);
                y1[i] = byte4tofloat(b);
                reader.read(b, 0, 4);
                z1[i] = byte4tofloat(b);
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "readCalcColorXyzFile is ok_2!");
        return true;

    }

    /**
     * Reads 40001 locus lines. x comes from characters 7 to 12 and y from 14 to 19, since
     * substring ends are exclusive. With fewer lines, readLine returns null and the substring call
     * throws an unchecked exception that ends CIE_Init. Returns false only if the asset cannot be
     * opened or a read throws IOException.
     */
    private boolean readXy001exFile() throws IOException {
        InputStream m_stream = null;
        try {
            m_stream = m_assetMana.open("xy001.ex");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "readXy001exFile is error1!");
            return false;
        }
        InputStreamReader m_reader = new InputStreamReader(m_stream);
        BufferedReader m_bufferReader = new BufferedReader(m_reader);

        for (int i = 0; i < 40001; i++) {
            try {
                String line = m_bufferReader.readLine();

                x001ex[i] = Float.parseFloat(line.substring(7, 13));
                y001ex[i] = Float.parseFloat(line.substring(14, 20));
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "readXy001exFile is error2!");
                return false;
            }
        }

        try {
            m_bufferReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "readXy001exFile is error3!");
        }
        Log.d(TAG, "readXy001exFile is ok!");
        return true;
    }


    /**
     * Reads the first 27751 lines of ATable.dat. Each line holds a temperature in characters 0 to
     * 5, u in 7 to 16 and v in 18 to 27. The count is fixed here, not read from the file.
     */
    private boolean readA_Plamda_Table() throws IOException {
        InputStream m_stream = null;
        try {
            m_stream = m_assetMana.open("ATable.dat");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "ReadA_Plamda_Table is error1!");
            return false;
        }
        InputStreamReader m_reader = new InputStreamReader(m_stream);
        BufferedReader m_bufferReader = new BufferedReader(m_reader);

        try {

            m_iTableN = 27751;
            for (int i = 0; i < m_iTableN; i++) {
                String line = m_bufferReader.readLine();

                m_CCT[i] = Float.parseFloat(line.substring(0, 6));
                m_ud[i] = Double.parseDouble(line.substring(7, 17));
                m_vd[i] = Double.parseDouble(line.substring(18, 28));
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "ReadA_Plamda_Table is error2!");
            return false;
        }
        try {
            m_bufferReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "ReadA_Plamda_Table is error3!");
        }
        Log.d(TAG, "ReadA_Plamda_Table is ok!");
        return true;
    }

    public float[] getMes_lp() {
        return cc_mes_lp;
    }

    public float[] getMes_sp() {
        return cc_mes_sp;
    }

    public float[][] getMes_m() {
        return cc_mes_m;
    }

    /**
     * Expects these lines in order: one containing L with a count after a colon, one containing SP
     * with a count after a colon, the space-separated cc_mes_lp values, the cc_mes_sp values, then
     * one matrix row per line. Headers L:3 and SP:2 allocate cc_mes_lp[3], cc_mes_sp[2] and
     * cc_mes_m[2][3]. Returns false only if the asset cannot be opened; an IOException while
     * reading is printed and the arrays keep what was filled.
     */
    public boolean getfile_mes() throws IOException {

        InputStream m_stream = null;
        try {
            m_stream = m_assetMana.open("CC_Mes2_m2.dat");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "ReadA_Plamda_Table is error1!");
            return false;
        }
        InputStreamReader m_reader = new InputStreamReader(m_stream);
        BufferedReader m_bufferReader = new BufferedReader(m_reader);

        int iNLp = 0;
        int iNSp = 0;

        try {

            String line = m_bufferReader.readLine();
            // If this header is missing, iNLp stays 0 and cc_mes_lp stays null.
            if (null != line && line.indexOf("L") >= 0) {
                String[] strVal = line.split(":");
                iNLp = Integer.parseInt(strVal[1]);
                cc_mes_lp = new float[iNLp];
            }

            line = m_bufferReader.readLine();
            // cc_mes_m is sized here with iNLp from the first header, so its rows have zero
            // columns when that header was missing.
            if (null != line && line.indexOf("SP") >= 0) {
                String[] strVal = line.split(":");
                cc_mes_sp = new float[Integer.parseInt(strVal[1])];
                iNSp = Integer.parseInt(strVal[1]);
                cc_mes_m = new float[iNSp][iNLp];
            }

            // Values are split on single spaces, so two spaces in a row give an empty field.
            // Float.parseFloat then throws a NumberFormatException, which is not caught in this
            // method.
            line = m_bufferReader.readLine();
            if (null != line && line.indexOf(" ") >= 0) {
                String[] strVal = line.split(" ");

                for (int i = 0; i < iNLp; i++) {
                    cc_mes_lp[i] = Float.parseFloat(strVal[i]);
                }
            }

            line = m_bufferReader.readLine();
            if (null != line && line.indexOf(" ") >= 0) {
                String[] strVal = line.split(" ");

                for (int i = 0; i < iNSp; i++) {
                    cc_mes_sp[i] = Float.parseFloat(strVal[i]);
                }
            }

            // Each remaining line containing a space becomes the next matrix row, and lines
            // without one use no row. A row past iNSp throws ArrayIndexOutOfBoundsException, which
            // is not caught here.
            int index = 0;
            while ((line = m_bufferReader.readLine()) != null) {
                if (line.indexOf(" ") < 0) {
                    continue;
                }

                String[] strVal = line.split(" ");

                for (int i = 0; i < iNLp; i++) {
                    cc_mes_m[index][i] = Float.parseFloat(strVal[i]);
                }
                index++;

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        m_bufferReader.close();
        return true;
    }

    public float[] getEp_P() {
        return cc_rqe_p;
    }

    public float[] getEp_fW() {
        return cc_rqe_fw;
    }

    /**
     * Reads up to 250 rows of two numbers into cc_rqe_fw and cc_rqe_p; returns false only if the
     * asset cannot be opened.
     */
    public boolean getfile_Ee_P() throws IOException {
        InputStream m_stream = null;
        try {
            m_stream = m_assetMana.open("CC_RQE.dat");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "ReadA_Plamda_Table is error1!");
            return false;
        }
        InputStreamReader m_reader = new InputStreamReader(m_stream);
        BufferedReader m_bufferReader = new BufferedReader(m_reader);

        try {
            int index = 0;
            String line = null;
            while ((line = m_bufferReader.readLine()) != null) {
                // A row with a space splits into its first two fields. A row without one is read
                // by position: the first three characters are the first number and the rest the
                // second, so "5000.25" gives 500 and 0.25.
                if (line.indexOf(" ") >= 0) {
                    String[] strVal = line.split(" ");

                    cc_rqe_fw[index] = Float.parseFloat(strVal[0]);
                    cc_rqe_p[index] = Float.parseFloat(strVal[1]);
                    index++;
                } else {
                    cc_rqe_fw[index] = Float.parseFloat(line.substring(0, 3));
                    cc_rqe_p[index] = Float.parseFloat(line.substring(3));
                    index++;
                }
                if (index >= 250) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        m_bufferReader.close();
        return true;
    }

    public float[] getCIE_x() {
        return CIE_x;
    }

    public float[] getCIE_y() {
        return CIE_y;
    }

    /**
     * Reads up to 200 space-separated x, y pairs into CIE_x and CIE_y, skipping lines without a
     * space; returns false only if the asset cannot be opened.
     */
    public boolean getfile_CIE() throws IOException {
        System.out.println("CIE_xy-->");
        InputStream m_stream = null;
        try {
            m_stream = m_assetMana.open("CIE_xy.dat");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "ReadA_Plamda_Table is error1!");
            return false;
        }
        InputStreamReader m_reader = new InputStreamReader(m_stream);
        BufferedReader m_bufferReader = new BufferedReader(m_reader);

        try {

            int index = 0;
            String line = null;
            while ((line = m_bufferReader.readLine()) != null) {
                if (line.indexOf(" ") < 0) {
                    continue;
                }
                String[] strVal = line.split(" ");
                CIE_x[index] = Float.parseFloat(strVal[0]);
                CIE_y[index] = Float.parseFloat(strVal[1]);
                index++;

                if (index >= 200) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        m_bufferReader.close();
        return true;
    }

    /**
     * Replaces the constructor defaults of fWL_y_ and fSL_y_ with 401 rows from v_2.dat. The
     * wavelength is in characters 0 to 3 and the value in 5 to 15.
     */
    private boolean readv_File() throws IOException {
        InputStream m_stream = null;
        try {
            m_stream = m_assetMana.open("v_2.dat");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "readv_File is error1!");
            return false;
        }
        InputStreamReader m_reader = new InputStreamReader(m_stream);
        BufferedReader m_bufferReader = new BufferedReader(m_reader);

        try {
            // The first line is read and dropped as a header before the 401 data rows.
            String line = m_bufferReader.readLine();
            for (int i = 0; i < 401; i++) {
                line = m_bufferReader.readLine();

                fWL_y_[i] = Float.parseFloat(line.substring(0, 4));
                fSL_y_[i] = Float.parseFloat(line.substring(5, 16));

            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "readv_File is error2!");
            return false;
        }
        try {
            m_bufferReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "readv_File is error3!");
        }
        Log.d(TAG, "readv_File is ok!");
        return true;

    }


    // linear interpolation of fY at fXnew; beyond the table the last segment is extrapolated
    private float NewInt(float[] fX, float[] fY, int iN, float fXnew) {

        // fX must be ascending and iN at least 3. The search picks the first i from 1 to iN − 2
        // with fXnew ≤ fX[i] and uses segment i − 1..i; with iN below 3 the loop never runs and
        // iLow stays -1. If no i matches, the last segment is used. Example: fX = {380, 385, 390},
        // fY = {0, 10, 20} and fXnew = 383 give i = 1 and 0 + 3/5·10 = 6. Equal neighbouring fX
        // values give Infinity or NaN.
        int iHigh = 0;
        int iLow = -1;
        for (int i = 1; i <= iN - 2; i++) {
            if (fXnew <= fX[i]) {
                iHigh = i;
                iLow = i - 1;
                break;
            } else {
                iHigh = iN - 1;
                iLow = iN - 2;
            }
        }
        float fRet = fY[iLow] + (fXnew - fX[iLow]) / (fX[iHigh] - fX[iLow]) * (fY[iHigh] - fY[iLow]);
        return fRet;
    }

    /**
     * Distance from (fX, fY) to the line a·x + b·y = c, the form TwoPointGetLine writes. Zero a or
     * b means a horizontal or vertical line. Otherwise the line becomes y = k·x + B, with k = −a/b
     * and B = c/b, and the foot of the perpendicular is its meeting point with y = −x/k + fY +
     * fX/k. Example: a = −400, b = 1000, c = 200 and the point (0, 0) give a foot near (−0.069,
     * 0.172) and a distance of about 0.186.
     */
    private double GetPointToLineDistance(float fX, float fY, float a, float b, float c) {
        double dDis = 0;

        if (a == 0) {
            dDis = Math.abs(c / b - fY);
        } else if (b == 0) {
            dDis = Math.abs(c / a - fX);
        } else {
            double dK = -1.0f * a / b;
            double dB = c / b;
            double dCoorX = ((1 / dK) * fX + fY - dB) / (dK + (1 / dK));
            double dCoorY = dK * dCoorX + dB;
            dDis = Math.sqrt(Math.pow((dCoorX - fX), 2.0) + Math.pow((dCoorY - fY), 2.0));
        }

        return dDis;
    }

    /**
     * Writes the line through two points into a[0], b[0] and c[0] as a·x + b·y = c, scaled by
     * 1000. Equal x or equal y coordinates are first moved apart by 0.0001 so a finite slope can
     * be formed. Example: (0.333333, 0.333333) and (0.5, 0.4) give slope 0.4, so a = −400, b =
     * 1000 and c = 200, and −200 + 400 = 200 checks the second point.
     */
    private void TwoPointGetLine(float fX1, float fY1, float fX2, float fY2, float[] a, float[] b, float[] c) {
        if (fX1 == fX2) {
            fX1 = fX1 - 0.0001f;
        }
        if (fY1 == fY2) {
            fY1 = fY1 - 0.0001f;
        }
        if (fX1 == fX2) {
            a[0] = 1.0f;
            b[0] = 0.0f;
            c[0] = fX1;
        } else if (fY1 == fY2) {
            a[0] = 0.0f;
            b[0] = 1.0f;
            c[0] = fY1;
        } else {
            double dK = (fY1 - fY2) / (fX1 - fX2);
            a[0] = (float) (-1.0 * dK * 1000);
            b[0] = (float) (1.0 * 1000);
            c[0] = (float) ((fY1 - dK * fX1) * 1000);
        }
    }

    /**
     * Returns the wavelength where the running sum of the spectrum first reaches half its total.
     * It steps 1 nm from the first sample to the last and counts negative interpolated values as
     * 0; the first loop finds the total and the second walks again. Example: values 0, 1, 1, 0 at
     * 400 to 403 nm total 2, and the running sum reaches 1 at 401 nm. A total of 0 returns the
     * first wavelength at once.
     */
    public float CIE_Get_Lav(float[] fSpectrumWavelength, float[] fSpectrumSensitive, int iNum) {
        float Sum = 0;
        float fWL = fSpectrumWavelength[0];

        while (fWL <= fSpectrumWavelength[iNum - 1]) {
            float fSL = NewInt(fSpectrumWavelength, fSpectrumSensitive, iNum, fWL);
            if (fSL < 0) {
                fSL = 0;
            }

            Sum += fSL;

            fWL += 1.0f;
        }

        float fL = fSpectrumWavelength[0];
        float fSta = 0;

        while (fL <= fSpectrumWavelength[iNum - 1]) {
            float fSL = NewInt(fSpectrumWavelength, fSpectrumSensitive, iNum, fL);
            if (fSL < 0) {
                fSL = 0;
            }

            fSta += fSL;

            if (fSta >= Sum * 0.5f) {
                return fL;
            }
            fL += 1.0f;
        }

        // Midpoint of the measured range, used if the second walk ends without reaching half the
        // total.
        return (fSpectrumWavelength[iNum - 1] + fSpectrumWavelength[0]) / 2.0f;
    }

    /**
     * Luminous weighting at fWL, interpolated linearly in y5 between 5 nm points and 0 outside 380
     * to 780 nm. Halfway between two grid points it returns the mean of their y5 values.
     */
    public float CIE_V(float fWL) {
        if (fWL < 380.0f || fWL > 780.0f) {
            return 0.0f;
        }
        float fWL_[] = new float[81];

        for (int i = 0; i < 81; i++) {
            fWL_[i] = 380.0f + 5 * i;
        }

        float fSL = NewInt(fWL_, y5, 81, fWL);
        return fSL;
    }

    /**
     * Same as CIE_V, but over the 1 nm table from v_2.dat, or over the constructor defaults of 1
     * before that file loads.
     */
    public float CIE_V_(float fWL) {
        if (fWL < 380.0f || fWL > 780.0f) {
            return 0.0f;
        }
        float fSL = NewInt(fWL_y_, fSL_y_, 401, fWL);
        return fSL;
    }


    /**
     * CIE x, y to 1960 u, v. Example: x = y = 1/3 give a denominator of 19/3, u = 4/19 ≈ 0.2105
     * and v = 6/19 ≈ 0.3158.
     */
    public void CIE_xy2uv(float fx, float fy, float[] fu, float[] fv) {
        fu[0] = 4.0f * fx / (-2.0f * fx + 12 * fy + 3.0f);
        fv[0] = 6.0f * fy / (-2.0f * fx + 12 * fy + 3.0f);
    }

    /**
     * The 1976 form has the same u and v′ = 1.5·v, so x = y = 1/3 gives v′ = 9/19 ≈ 0.4737.
     */
    public void CIE_xy2u_v_(float fx, float fy, float[] fu_, float[] fv_) {
        fu_[0] = 4.0f * fx / (-2.0f * fx + 12 * fy + 3.0f);
        fv_[0] = 9.0f * fy / (-2.0f * fx + 12 * fy + 3.0f);
    }


    /**
     * Finds the peak wavelength and the full width at half maximum from the raw samples. The peak
     * is the first sample with the largest value, or sample 0 when none is above 0. Each edge
     * walks outward to the first sample at or below half the peak and interpolates toward its
     * inner neighbour; with no such sample, that edge stays at the first or last wavelength.
     * Example: 500 to 540 nm in 10 nm steps with 0, 5, 10, 5, 0 give fLp = 520, edges 510 and 530,
     * and fHW = 20.
     */
    public void CIE_Get_Lp_and_HW(float[] fSpectrumWavelength, float[] fSpectrumSensitive, int iNum, float[] fLp, float[] fHW) {
        int iIndex = 0;
        float fMaxSL = 0.0f;
        int k = 0;
        for (k = 0; k < iNum; k++) {
            if (fSpectrumSensitive[k] > fMaxSL) {
                fMaxSL = fSpectrumSensitive[k];
                iIndex = k;
            }
        }
        float fLH = fSpectrumWavelength[0];
        float fRH = fSpectrumWavelength[iNum - 1];

        // Stops at index 1, so sample 0 is never the left crossing; a crossing at k is
        // interpolated toward sample k + 1.
        for (k = iIndex; k >= 1; k--) {
            if (fSpectrumSensitive[k] <= 0.5 * fMaxSL) {
                fLH = fSpectrumWavelength[k] + (0.5f * fMaxSL - fSpectrumSensitive[k]) * (fSpectrumWavelength[k + 1] - fSpectrumWavelength[k]) / (fSpectrumSensitive[k + 1] - fSpectrumSensitive[k]);
                break;
            }
        }

        // The k > 0 test keeps k − 1 in range when the peak is sample 0.
        for (k = iIndex; k < iNum; k++) {
            if (fSpectrumSensitive[k] <= 0.5 * fMaxSL && k > 0) {
                fRH = fSpectrumWavelength[k - 1] + (0.5f * fMaxSL - fSpectrumSensitive[k - 1]) * (fSpectrumWavelength[k] - fSpectrumWavelength[k - 1]) / (fSpectrumSensitive[k] - fSpectrumSensitive[k - 1]);
                break;
            }
        }

        fLp[0] = fSpectrumWavelength[iIndex];
        fHW[0] = fRH - fLH;
    }

    /**
     * Finds the dominant wavelength and colour purity of (fX1, fY1) against the white point
     * (0.333333, 0.333333), and returns 1. It draws the line from white through the sample and
     * searches the locus for the point nearest that line on the sample's side, every 5 nm and then
     * every 0.01 nm near the best match. Purity is the sample's distance from white over that
     * point's distance, in percent. For a purple sample the search direction is reversed and the
     * wavelength is negated.
     */
    public int CIE_Calc_Ld_and_Pur(float fX1, float fY1, float[] fDominateWL, float[] fColorPurity) {
        int bIsPs = 0;
        int iRet = 1;
        float a_[] = new float[1];
        float b_[] = new float[1];
        float c_[] = new float[1];
        // The line from white through the sample; every locus distance below is measured to it.
        TwoPointGetLine(0.333333f, 0.333333f, fX1, fY1, a_, b_, c_);

        double dAxisY0 = 0.0f;
        double dAxisAB = 0.0f;
        // Line from white to the 380 nm end of the locus (index 0); a sample below it sets
        // dAxisY0.
        float fAxisA = (0.333333f - y001ex[0]) / (0.333333f - x001ex[0]);
        float fAxisB = y001ex[0] - x001ex[0] * fAxisA;

        if (fY1 < fX1 * fAxisA + fAxisB) {
            dAxisY0 = 1;
        } else {
            dAxisY0 = 0;
        }

        // The same test against the line from white to the 780 nm end (index 40000).
        fAxisA = (0.333333f - y001ex[40000]) / (0.333333f - x001ex[40000]);
        fAxisB = y001ex[40000] - x001ex[40000] * fAxisA;

        if (fY1 < fX1 * fAxisA + fAxisB) {
            dAxisAB = 1;
        } else {
            dAxisAB = 0;
        }

        // below both lines from the white point to the locus ends: purple region
        if (dAxisY0 == 1 && dAxisAB == 1) {
            bIsPs = 1;
        } else {
            bIsPs = 0;
        }
        // Larger than any distance between points in the unit chromaticity square, so the first
        // qualifying point replaces it.
        double dMinDistance = 100.0f;
        int iMaxIdx = 0;
        float fGetX_ = 0.0f;
        float fGetY_ = 0.0f;
        // coarse search every 5 nm, then refine around the best match
        for (int k = 0; k < 81; k++) {
            // Index k·500 is 380 + 5k nm; k = 20 is index 10000, 480 nm.
            int iIndexk = k * 500;
            float fXk, fYk;

            if (bIsPs == 1) {

                // For a purple sample the direction points from the sample through white, so the
                // locus point found lies on the far side of white.
                fXk = 0.333333f - fX1;
                fYk = 0.333333f - fY1;
            } else {

                fXk = fX1 - 0.333333f;
                fYk = fY1 - 0.333333f;

            }


            float fXi = x001ex[iIndexk] - 0.333333f;
            float fYi = y001ex[iIndexk] - 0.333333f;


            // Angle in degrees between the sample direction and the direction from white to this
            // locus point. Points more than 10 degrees off are skipped, because the line through
            // white also passes near locus points on the opposite side.
            double dCos = (fXk * fXi + fYk * fYi) / (Math.sqrt(fXk * fXk + fYk * fYk) * Math.sqrt(fXi * fXi + fYi * fYi));
            double dAngle = Math.abs(Math.acos(dCos) * 180.0 / 3.141592502593994);

            if (Math.abs((float) dAngle) > 10.0f) {
                continue;
            }

            double dDistance = GetPointToLineDistance(x001ex[iIndexk], y001ex[iIndexk], a_[0], b_[0], c_[0]);
            int bX0 = 0;
            int bY0 = 0;
            // Outside the purple case a point counts only if it lies on the same side of white as
            // the sample in both x and y. A product ≥ 0 means the two offsets share a sign or one
            // of them is zero.
            if ((0.333333f - fX1) * (0.333333f - x001ex[iIndexk]) >= 0.0f) {
                bX0 = 1;
            }
            if ((0.333333f - fY1) * (0.333333f - y001ex[iIndexk]) >= 0.0f) {
                bY0 = 1;
            }
            if (bIsPs == 1) {
                bX0 = 1;
                bY0 = 1;
            }
            if (bX0 == 1 && bY0 == 1 && (dDistance < dMinDistance)) {
                dMinDistance = dDistance;
                fGetX_ = x001ex[iIndexk];
                fGetY_ = y001ex[iIndexk];
                // 380 + 0.01·k·500 is the coarse wavelength 380 + 5k nm.
                fDominateWL[0] = 380.0f + 0.01f * k * 500;
                iMaxIdx = iIndexk;
            }
        }

        // Searches 500 indices either side of the coarse best, clamped to 0..40000; a coarse best
        // of 10000 searches 9500 to 10500, 475 to 485 nm. There is no angle test here, and
        // dMinDistance carries over, so only a nearer point replaces the coarse result.
        int iSta = iMaxIdx - 500;
        int iEnd = iMaxIdx + 500;
        if (iSta < 0) {
            iSta = 0;
        }
        if (iEnd > 40000) {
            iEnd = 40000;
        }

        for (int k = iSta; k <= iEnd; k++) {
            double dDistance = GetPointToLineDistance(x001ex[k], y001ex[k], a_[0], b_[0], c_[0]);
            int bX0 = 0;
            int bY0 = 0;
            if ((0.333333f - fX1) * (0.333333f - x001ex[k]) >= 0.0f) {
                bX0 = 1;
            }
            if ((0.333333f - fY1) * (0.333333f - y001ex[k]) >= 0.0f) {
                bY0 = 1;
            }
            if (bIsPs == 1) {
                bX0 = 1;
                bY0 = 1;
            }
            if (bX0 == 1 && bY0 == 1 && (dDistance < dMinDistance)) {
                // Example: k = 10250 gives 482.5 nm.
                fDominateWL[0] = 380.0f + 0.01f * k;
                dMinDistance = dDistance;
                fGetX_ = x001ex[k];
                fGetY_ = y001ex[k];
            }
        }

        // A sample 0.1 from white with its locus point 0.25 from white gives 40; results are
        // clamped to 0..100.
        fColorPurity[0] = (float) (Math.sqrt(Math.pow(fX1 - 0.333333f, 2.0) + Math.pow(fY1 - 0.333333f, 2.0))
                / Math.sqrt(Math.pow(fGetX_ - 0.333333f, 2.0) + Math.pow(fGetY_ - 0.333333f, 2.0)) * 100.0f);

        if (fColorPurity[0] >= 100) {
            fColorPurity[0] = 100.0f;
        }
        if (fColorPurity[0] <= 0) {
            fColorPurity[0] = 0.0f;
        }

        // The negative sign marks a purple sample; the magnitude is the wavelength on the far side
        // of white.
        if (bIsPs == 1) {
            fDominateWL[0] *= -1.0f;
        }

        System.out.println("bIsPs = " + (bIsPs == 1) + "  fMaxWave[0] = " + fDominateWL[0]);

        return iRet;
    }

    /**
     * Integrates spectrum fCS into x, y and 1960 u, v, plus the blue, green and red shares of the
     * y-weighted total as percentages. fH gives the layout of fCS: 1 means 401 values at 1 nm from
     * 380 nm, and 5 means 81 values at 5 nm. Results go into the one-element arrays.
     */
    private void GetColor(float fH, float[] fCS, double[] fX, double[] fY, double[] fU, double[] fV, float[] fRed, float[] fGreen, float[] fBlue) {
        float sRGB481[] = new float[81];

        double dBaseX = 0.0f;
        double dBaseY = 0.0f;
        double dBaseZ = 0.0f;

        int k = 0;
        // 1 nm input is folded onto 81 points at 5 nm so the weights x5, y5 and z5 can be used;
        // the two end points are copied.
        if (fH == 1) {
            sRGB481[0] = fCS[0];
            sRGB481[80] = fCS[400];
            float fMaxInter = 0.0f;

            // triangular weighting of the 1 nm samples onto the 5 nm grid
            for (k = 0; k < 79; k++) {
                // Entry k + 1 is centred on fCS[5k + 5], which is 385 + 5k nm. The weights run 0.2
                // up to 1 and back to 0.2 over nine samples and add up to 5, so a flat spectrum of
                // 1 gives 5 at every inner entry and 1 at both ends.
                sRGB481[k + 1] = (float) (fCS[5 * k + 1] * 0.2 + 0.4 * fCS[5 * k + 2] + 0.6 * fCS[5 * k + 3] + 0.8 * fCS[5 * k + 4]);
                sRGB481[k + 1] = (float) (sRGB481[k + 1] + fCS[5 * k + 5] + 0.8 * fCS[5 * k + 6] + 0.6 * fCS[5 * k + 7]);
                sRGB481[k + 1] = (float) (sRGB481[k + 1] + 0.4 * fCS[5 * k + 8] + 0.2 * fCS[5 * k + 9]);
                if (sRGB481[k] > fMaxInter) {
                    fMaxInter = sRGB481[k];
                }
            }

            // Dividing by the maximum scales X, Y and Z alike and leaves x, y, u and v unchanged.
            for (k = 0; k < 81; k++) {
                sRGB481[k] = sRGB481[k] / fMaxInter;
            }

            for (k = 0; k < 81; k++) {
                dBaseX += (double) (sRGB481[k] * x5[k]);
                dBaseY += (double) (sRGB481[k] * y5[k]);
                dBaseZ += (double) (sRGB481[k] * z5[k]);
            }

            // A Y of zero or below is replaced by 1 so the divisions below stay finite.
            if (dBaseY <= 0) {
                dBaseY = 1.0f;
            }

            // Scaling by 100/Y keeps the ratios: x = X/(X + Y + Z) and y = Y/(X + Y + Z). X = 95,
            // Y = 100, Z = 109 give x ≈ 0.3125 and y ≈ 0.3289.
            double dTriX = dBaseX * 100.0f / dBaseY;
            double dTriSum = dTriX + 100.0f + dBaseZ * 100.0f / dBaseY;
            fX[0] = dTriX / dTriSum;
            fY[0] = 100.0f / dTriSum;

            if ((-2.0f * fX[0] + 12 * fY[0] + 3.0f) != 0) {
                fU[0] = 4.0f * fX[0] / (-2.0f * fX[0] + 12 * fY[0] + 3.0f);
                fV[0] = (double) (6.0f * fY[0] / (-2.0f * fX[0] + 12 * fY[0] + 3.0f));
            } else {
                fU[0] = 0;
                fV[0] = 0;
            }

            // The 1 nm branch clamps x, y, u and v to 0..1; the 5 nm branch only raises negatives
            // to 0.
            if (fX[0] < 0) {
                fX[0] = 0;
            }
            if (fX[0] > 1) {
                fX[0] = 1;
            }
            if (fY[0] < 0) {
                fY[0] = 0;
            }
            if (fY[0] > 1) {
                fY[0] = 1;
            }
            if (fU[0] < 0) {
                fU[0] = 0;
            }
            if (fU[0] > 1) {
                fU[0] = 1;
            }
            if (fV[0] < 0) {
                fV[0] = 0;
            }
            if (fV[0] > 1) {
                fV[0] = 1;
            }

            // 1 nm bands, each weighted by y1 over the unfolded fCS: the total covers indices 0 to
            // 399, blue 0 to 119 (380 to 499 nm), green 120 to 219 (500 to 599 nm) and red 220 to
            // 400 (600 to 780 nm).
            int iBase = (int) 0.0f;
            int iEnd = (int) 400.0f;
            float a = 0.0f;
            for (k = iBase; k < iEnd; k++) {
                a += fCS[k] * y1[k];
            }

            int iBlueEnd = (int) 120.0f;
            float b = 0.0f;
            for (k = iBase; k < iBlueEnd; k++) {
                b += fCS[k] * y1[k];
            }

            int iGreenEnd = (int) 220.0f;
            float c = 0.0f;
            for (k = iBlueEnd; k < iGreenEnd; k++) {
                c += fCS[k] * y1[k];
            }

            float d = 0.0f;
            for (k = iGreenEnd; k <= iEnd; k++) {
                d += fCS[k] * y1[k];
            }

            // Shares are percentages of the total: weight only in the green band gives green 100
            // and the others 0. A total of 0 or below gives 0 for all three.
            if (!(a <= 0)) {
                fRed[0] = d * 100.0f / a;
                fGreen[0] = c * 100.0f / a;
                fBlue[0] = b * 100.0f / a;
            } else {
                fRed[0] = 0;
                fGreen[0] = 0;
                fBlue[0] = 0;
            }


        } else if (fH == 5) {
            // 5 nm input is used directly with x5, y5 and z5.
            for (k = 0; k < 81; k++) {
                dBaseX += (double) (fCS[k] * x5[k]);
                dBaseY += (double) (fCS[k] * y5[k]);
                dBaseZ += (double) (fCS[k] * z5[k]);
            }

            if (dBaseY <= 0) {
                dBaseY = 1.0f;
            }

            double dTriX = dBaseX * 100.0f / dBaseY;
            double dTriSum = dTriX + 100.0f + dBaseZ * 100.0f / dBaseY;
            fX[0] = dTriX / dTriSum;
            fY[0] = 100.0f / dTriSum;

            if ((-2.0f * fX[0] + 12 * fY[0] + 3.0f) != 0) {
                fU[0] = 4.0f * fX[0] / (-2.0f * fX[0] + 12 * fY[0] + 3.0f);
                fV[0] = (double) (6.0f * fY[0] / (-2.0f * fX[0] + 12 * fY[0] + 3.0f));
            } else {
                fU[0] = 0;
                fV[0] = 0;
            }

            if (fX[0] < 0) {
                fX[0] = 0;
            }

            if (fY[0] < 0) {
                fY[0] = 0;
            }

            if (fU[0] < 0) {
                fU[0] = 0;
            }

            if (fV[0] < 0) {
                fV[0] = 0;
            }


            // 5 nm bands: the total covers indices 0 to 79, blue 0 to 23 (380 to 495 nm), green 24
            // to 43 (500 to 595 nm) and red 44 to 80 (600 to 780 nm).
            int iBase = (int) 0.0f;
            int iEnd = (int) 80.0f;
            float a = 0.0f;
            for (k = iBase; k < iEnd; k++) {
                a += fCS[k] * y5[k];
            }

            int iBlueEnd = (int) 24.0f;
            float b = 0.0f;
            for (k = iBase; k < iBlueEnd; k++) {
                b += fCS[k] * y5[k];
            }

            int iGreenEnd = (int) 44.0f;
            float c = 0.0f;
            for (k = iBlueEnd; k < iGreenEnd; k++) {
                c += fCS[k] * y5[k];
            }

            float d = 0.0f;
            for (k = iGreenEnd; k <= iEnd; k++) {
                d += fCS[k] * y5[k];
            }

            if (!(a <= 0)) {
                fRed[0] = d * 100.0f / a;
                fGreen[0] = c * 100.0f / a;
                fBlue[0] = b * 100.0f / a;
            } else {
                fRed[0] = 0;
                fGreen[0] = 0;
                fBlue[0] = 0;
            }
        } else {
            for (k = 0; k < 81; k++) {
                fCS[k] = 380.0f + 5 * k;
            }

            for (k = 0; k < 401; k++) {
                dBaseX += (double) (fCS[k] * x1[k]);
                dBaseY += (double) (fCS[k] * y1[k]);
                dBaseZ += (double) (fCS[k] * z1[k]);
            }

            if (dBaseY <= 0) {
                dBaseY = 1.0f;
            }

            double dTriX = dBaseX * 100.0f / dBaseY;
            double dTriSum = dTriX + 100.0f + dBaseZ * 100.0f / dBaseY;
            fX[0] = dTriX / dTriSum;
            fY[0] = 100.0f / dTriSum;

            fU[0] = 4.0f * fX[0] / (-2.0f * fX[0] + 12 * fY[0] + 3.0f);
            fV[0] = (double) (6.0f * fY[0] / (-2.0f * fX[0] + 12 * fY[0] + 3.0f));

            if (fX[0] < 0) {
                fX[0] = 0;
            }

            if (fY[0] < 0) {
                fY[0] = 0;
            }

            if (fU[0] < 0) {
                fU[0] = 0;
            }

            if (fV[0] < 0) {
                fV[0] = 0;
            }

            int iBase = (int) 0.0f;
            int iEnd = (int) 80.0f;
            float a = 0.0f;
            for (k = iBase; k < iEnd; k++) {
                a += fCS[k] * y5[k];
            }

            int iBlueEnd = (int) 24.0f;
            float b = 0.0f;
            for (k = iBase; k < iBlueEnd; k++) {
                b += fCS[k] * y5[k];
            }

            int iGreenEnd = (int) 44.0f;
            float c = 0.0f;
            for (k = iBlueEnd; k < iGreenEnd; k++) {
                c += fCS[k] * y5[k];
            }

            float d = 0.0f;
            for (k = iGreenEnd; k <= iEnd; k++) {
                d += fCS[k] * y5[k];
            }

            if (!(a <= 0)) {
                fRed[0] = d * 100.0f / a;
                fGreen[0] = c * 100.0f / a;
                fBlue[0] = b * 100.0f / a;
            } else {
                fRed[0] = 0;
                fGreen[0] = 0;
                fBlue[0] = 0;
            }
        }
    }


    /**
     * Fills p from iNum ascending wavelengths and their values. In order it works out peak, width
     * and half-area wavelength from the raw data, resamples from 380 nm and finds chromaticity. It
     * then gets the temperature from the table and Planck's law, the signed distance from the
     * locus, rendering indices against a Planckian or daylight reference, the gamut area, and
     * finally dominant wavelength and purity. bx and by are used only when IsSetXYFlag is true,
     * and CIE_Init must have loaded the tables.
     */
    public void CIE_Calc_Color(float[] fSpectrumWavelength, float[] fSpectrumSensitive, int iNum, COLOR_PARA p, boolean IsSetXYFlag, float bx, float by) {

        float Lp[] = new float[1];
        float HW[] = new float[1];
        CIE_Get_Lp_and_HW(fSpectrumWavelength, fSpectrumSensitive, iNum, Lp, HW);

        p.fLp = Lp[0];
        p.fHW = HW[0];
        p.fLav = CIE_Get_Lav(fSpectrumWavelength, fSpectrumSensitive, iNum);

        float fNWLStep = 1.0f;
        float fCS481[] = new float[401];
        int iCS = 0;
        // Only the spacing of the first two samples picks the grid: above 1 nm means 81 points at
        // 5 nm, otherwise 401 points at 1 nm, both from 380 nm.
        if ((fSpectrumWavelength[1] - fSpectrumWavelength[0]) > 1.0f) {
            fNWLStep = 5.0f;
            iCS = 81;
        } else {
            fNWLStep = 1.0f;
            iCS = 401;
        }

        float fMaxSensitive = 0.0f;
        float fInsity = 0.0f;
        float fWLSta = fSpectrumWavelength[0];
        float fWLEnd = fSpectrumWavelength[iNum - 1];
        int k = 0;
        // NewInt extrapolates outside the measured range, so those grid points are set to 0
        // afterwards; fMaxSensitive still sees the extrapolated values.
        for (k = 0; k < iCS; k++) {
            fInsity = NewInt(fSpectrumWavelength, fSpectrumSensitive, iNum, 380.0f + k * fNWLStep);
            if (fInsity > fMaxSensitive) {
                fMaxSensitive = fInsity;
            }
            fCS481[k] = fInsity;

            if (380.0f + k * fNWLStep < fWLSta || 380.0f + k * fNWLStep > fWLEnd) {
                fCS481[k] = 0;
            }
        }

        // A spectrum with no positive value on the grid returns here with zero chromaticities.
        // fLp, fHW and fLav are already set, and the other fields of p keep their values.
        if (fMaxSensitive <= 0.0f) {
            p.fx = 0;// the color's CIE_x
            p.fy = 0;// the color's CIE_y
            p.fu = 0;
            p.fv = 0;
            p.fu_ = 0;// the color's CIE_u'
            p.fv_ = 0;// the color's CIE_v'

            return;
        }

        double fColor_x[] = new double[1];
        double fColor_y[] = new double[1];
        double fColor_u[] = new double[1];
        double fColor_v[] = new double[1];
        double fColor_u_[] = new double[1];
        double fColor_v_[] = new double[1];

        float fRed_x[] = new float[1];
        float fGreen_x[] = new float[1];
        float fBlue_x[] = new float[1];

        // First chromaticity pass; fRR, fGR and fBR come only from this call.
        GetColor(fNWLStep, fCS481, fColor_x, fColor_y, fColor_u, fColor_v, fRed_x, fGreen_x, fBlue_x);
        p.fRR = fRed_x[0];
        p.fGR = fGreen_x[0];
        p.fBR = fBlue_x[0];

        // With IsSetXYFlag, u′ and v′ come from bx and by, otherwise from the measured u and v (v′ =
        // 1.5·v). bx and by replace the measured chromaticity for the temperature search, the CRI
        // adaptation and the dominant wavelength.
        if (IsSetXYFlag == true) {
            fColor_x[0] = bx;
            fColor_y[0] = by;

            float fColor_u_x[] = new float[1];
            float fColor_v_x[] = new float[1];
            CIE_xy2uv(bx, by, fColor_u_x, fColor_v_x);

            fColor_u[0] = fColor_u_x[0];
            fColor_v[0] = fColor_v_x[0];

            float fColor_u_1x[] = new float[1];
            float fColor_v_1x[] = new float[1];

            CIE_xy2u_v_(bx, by, fColor_u_1x, fColor_v_1x);

            fColor_u_[0] = fColor_u_1x[0];
            fColor_v_[0] = fColor_v_1x[0];
        } else {
            fColor_u_[0] = fColor_u[0];
            fColor_v_[0] = 1.5 * fColor_v[0];
        }

        double fTest_CCT = 0.0f;
        double fTable_CCT = 0.0f;
        double fTable_u = 0.0f;
        double fTable_v = 0.0f;
        double fLoopSta = 0.0f;
        double fLoopEnd = 0.0f;
        int iCurrWh = 0;
        int iWhSta = 0;
        int iWhEnd = m_iTableN - 1;

        // bisection over the Planckian table for the entry nearest to (u, v)
        while (true) {
            // Each step compares the squared (u, v) distance at mid and at mid + 1. If it grows,
            // the nearest row is at or before mid and the upper bound moves down; otherwise the
            // lower bound moves up. This needs the distance to fall and then rise along the table.
            iCurrWh = (iWhSta + iWhEnd) / 2;

            fLoopSta = Math.pow(m_ud[iCurrWh] - fColor_u[0], 2.0) + Math.pow(m_vd[iCurrWh] - fColor_v[0], 2.0);
            fLoopEnd = Math.pow(m_ud[iCurrWh + 1] - fColor_u[0], 2.0) + Math.pow(m_vd[iCurrWh + 1] - fColor_v[0], 2.0);

            if ((fLoopEnd - fLoopSta) > 0.0) {
                iWhEnd = iCurrWh;
            } else {
                iWhSta = iCurrWh;
            }

            iCurrWh = (iWhSta + iWhEnd) / 2;

            // The stopping width depends on the temperature at the lower bound. At 25000 or more
            // it stops within 2 rows and takes the upper row; above 10000 within 10, above 4000
            // within 3 and otherwise within 1, each taking the row after the lower bound.
            if (m_CCT[iWhSta] >= 25000.0f) {
                if ((iWhEnd - iWhSta) <= 2) {
                    fTable_CCT = m_CCT[iWhEnd];
                    fTable_u = m_ud[iWhEnd];
                    fTable_v = m_vd[iWhEnd];
                    break;
                }
            } else if (m_CCT[iWhSta] > 10000.0f) {
                if ((iWhEnd - iWhSta) <= 10) {
                    fTable_CCT = m_CCT[iWhSta + 1];
                    fTable_u = m_ud[iWhSta + 1];
                    fTable_v = m_vd[iWhSta + 1];
                    break;
                }
            } else if (m_CCT[iWhSta] > 4000.0f) {
                if ((iWhEnd - iWhSta) <= 3) {
                    fTable_CCT = m_CCT[iWhSta + 1];
                    fTable_u = m_ud[iWhSta + 1];
                    fTable_v = m_vd[iWhSta + 1];
                    break;
                }
            } else {
                if ((iWhEnd - iWhSta) <= 1) {
                    fTable_CCT = m_CCT[iWhSta + 1];
                    fTable_u = m_ud[iWhSta + 1];
                    fTable_v = m_vd[iWhSta + 1];
                    break;
                }
            }
        }

        double Bx = 0.0f;
        double By = 0.0f;
        double Px = 0.0f;
        double Py = 0.0f;
        double Pz = 0.0f;
        double c = 0.0f;
        double C1 = 0.0f;
        double C2 = 0.0f;
        double dTheta = 0.0f;
        double fErr = 0.0f;
        double fMinErr = 1000.0f;

        // between 2000 K and 4000 K refine the temperature in 0.1 K steps with Planck's law
        if (fTable_CCT > 2000.0 && fTable_CCT <= 4000.0) {
            // C1 and c are the radiation constants in SI units, so each wavelength below is
            // converted from nm to m.
            C1 = 3.74177 * Math.pow(10.0, -16.0);
            c = 1.4388 * Math.pow(10.0, -2.0);
            for (k = 0; k <= 20; k++) {
                // 21 trial temperatures from the table value − 1.0 to + 1.0 in 0.1 steps; k = 0
                // gives −1.0 and k = 20 gives +1.0.
                dTheta = fTable_CCT - 1.0 + k * 0.1;
                C2 = c / dTheta;
                for (int j = 0; j < 81; j++) {
                    double dWL = (380 + j * 5) * Math.pow(10.0, -9.0);
                    // Planck's law C1/λ⁵/(e^(c/(λT)) − 1), with C2 already holding c/T.
                    double dI = C1 / Math.pow(dWL, 5.0) / (Math.exp(C2 / dWL) - 1.0);
                    Px += x5[j] * dI;
                    Py += y5[j] * dI;
                    Pz += z5[j] * dI;
                }

                Px = Px * 100.0f / Py;
                Pz = Pz * 100.0f / Py;

                Py = 100.0f;

                Bx = Px / (Px + 100.0f + Pz);
                By = Py / (Px + 100.0f + Pz);

                double Bu = 4.0f * Bx / (-2.0f * Bx + 12 * By + 3.0f);
                double Bv = 6.0f * By / (-2.0f * Bx + 12 * By + 3.0f);
                // The trial with the smallest squared (u, v) distance to the sample sets fTest_CCT
                // and replaces the table point in fTable_u and fTable_v.
                fErr = Math.pow((fColor_u[0] - Bu), 2.0) + Math.pow((fColor_v[0] - Bv), 2.0);
                if (fMinErr > fErr) {
                    fTable_v = Bv;
                    fTable_u = Bu;
                    fMinErr = fErr;
                    fTest_CCT = dTheta;
                }
            }
        } else {
            fTest_CCT = fTable_CCT;
        }

        // Euclidean (u, v) distance from the sample to the chosen locus point; its sign is fixed
        // next.
        p.dC = (float) Math.sqrt(Math.pow((fTable_u - fColor_u[0]), 2.0) + Math.pow((fTable_v - fColor_v[0]), 2.0));

        // fK is where the line through the locus point and the sample meets u = 0, and dC turns
        // negative when the sample lies farther from that point than the locus point does.
        // Example: locus (0.25, 0.35) and sample (0.26, 0.34) give fK = 0.6, fB ≈ 0.354 and fT ≈
        // 0.368, so dC ≈ −0.0141.
        double fK = fTable_v - (fTable_v - fColor_v[0]) / (fTable_u - fColor_u[0]) * fTable_u;
        double fB = Math.sqrt(Math.pow(fTable_u - 0, 2.0) + Math.pow(fTable_v - fK, 2.0));
        double fT = Math.sqrt(Math.pow(fColor_u[0] - 0, 2.0) + Math.pow(fColor_v[0] - fK, 2.0));

        if (fT > fB) {
            p.dC = -1.0f * p.dC;
        }

        double fDx[] = new double[1];
        double fDy[] = new double[1];
        double fC[] = new double[1];
        double fD[] = new double[1];

        // Saves the first-pass chromaticity, or bx and by, because the second GetColor call
        // overwrites fColor_x to fColor_v; the saved values are restored before p is filled.
        float D65x = (float) fColor_x[0];
        float D65y = (float) fColor_y[0];
        float D65u = (float) fColor_u[0];
        float D65v = (float) fColor_v[0];

        // Set again because the earlier assignment only runs in the 2000 to 4000 branch.
        C1 = 3.74177 * Math.pow(10.0, -16.0);

        float Stand481[] = new float[81];
        // The 1 nm grid from 380 nm that the first path built, 0 outside the measured range.
        float fCS401[] = fCS481.clone();

        // Clears the first 81 entries for the 5 nm spectrum built next; fCS401 keeps the full
        // grid.
        for (k = 0; k < 81; k++) {
            fCS481[k] = 0;
        }

        double fNorm = 0.0f;
        float fMax = 0.0f;

        // For 5 nm input the 81 values come straight from NewInt over the raw samples, with no
        // range test.
        if (fNWLStep == 5) {
            float fNWL[] = new float[1];
            for (k = 0; k < 81; k++) {
                fNWL[0] = 380 + 5 * k;
                fCS481[k] = NewInt(fSpectrumWavelength, fSpectrumSensitive, iNum, fNWL[0]);
                if (fCS481[k] > fMax) {
                    fMax = fCS481[k];
                }
            }
        } else {
            float fNumInterval = (fSpectrumWavelength[1] - fSpectrumWavelength[0]) > 0 ? 1 : (fSpectrumWavelength[1] - fSpectrumWavelength[0]) < 0 ? -1 : 0;
            // The 1 nm path reads the 380 to 780 nm grid, so a spectrum that starts above 380 nm
            // or ends before 780 nm reads 0 there, as the 5 nm path does.
            fCS481[0] = fCS401[0];
            fCS481[80] = fCS401[400];

            // The same triangular folding as in GetColor: entry k + 1 is centred on 385 + 5k nm.
            for (k = 0; k < 79; k++) {
                fCS481[k + 1] = (float) (0.2 * fCS401[5 * k + 1] + 0.4 * fCS401[5 * k + 2] + 0.6 * fCS401[5 * k + 3]
                        + 0.8 * fCS401[5 * k + 4]);
                fCS481[k + 1] = (float) (fCS481[k + 1] + fCS401[5 * k + 5] + 0.8 * fCS401[5 * k + 6] + 0.6 * fCS401[5 * k + 7]);
                fCS481[k + 1] = (float) (fCS481[k + 1] + 0.4 * fCS401[5 * k + 8] + 0.2 * fCS401[5 * k + 9]);
            }

            fMax = fCS481[0];
            for (k = 0; k < 81; k++) {
                if (fCS481[k] > fMax) {
                    fMax = fCS481[k];
                }
            }
        }

        // After this the largest entry is 1.
        for (k = 0; k < 81; k++) {
            fCS481[k] = fCS481[k] / fMax;
        }

        float fRed_stand[] = new float[1];
        float fGreen_stand[] = new float[1];
        float fBlue_stand[] = new float[1];
        // Chromaticity of the normalised 5 nm spectrum. Its u and v, not bx and by, act as the
        // test source's white in the rendering step.
        GetColor(5, fCS481, fColor_x, fColor_y, fColor_u, fColor_v, fRed_stand, fGreen_stand, fBlue_stand);

        double fCCT_stand[] = new double[1];
        fCCT_stand[0] = 0;

        // Y of the normalised spectrum. fNorm scales the test source so its Y becomes 100, falling
        // back to 100 when Y is not positive.
        for (k = 0; k < 81; k++) {
            fCCT_stand[0] += fCS481[k] * y5[k];
        }

        if (fCCT_stand[0] > 0.0) {
            fNorm = 100.0 / fCCT_stand[0];
        } else {
            fNorm = 100.0;
        }

        double fNormStandS = 0.0f;

        // reference illuminant: Planckian radiator up to 5000 K, daylight above
        if (fTest_CCT <= 5000) {
            // Up to 5000 the reference is Planck's law at fTest_CCT, and its (u, v) is taken from
            // the table row after iWhSta.
            c = 1.4388 * Math.pow(10.0, -2.0);
            C2 = c / fTest_CCT;
            fNormStandS = 0.0f;
            for (k = 0; k < 81; k++) {
                double dWLi = (380 + k * 5) * Math.pow(10.0, -9.0);
                Stand481[k] = (float) (C1 / Math.pow(dWLi, 5.0) / (Math.exp(C2 / dWLi) - 1.0));
                fNormStandS += Stand481[k] * y5[k];
            }

            fC[0] = m_ud[iWhSta + 1];
            fD[0] = m_vd[iWhSta + 1];
        } else {
            // Above 5000 the reference is the daylight spectrum from GetD_Plamda, which also
            // writes its (u, v) into fC and fD.
            GetD_Plamda(fTest_CCT, Stand481, fDx, fDy, fC, fD);

            fNormStandS = 0.0f;
            for (k = 0; k < 81; k++) {
                fNormStandS += Stand481[k] * y5[k];
            }
        }

        // Scales the reference so its Y becomes 100, matching fNorm for the test source.
        double fNormF = 100.0 / fNormStandS;

        // Adaptation terms c = (4 − u − 10v)/v and d = (1.708v + 0.404 − 1.481u)/v for the test
        // source (Wa, Wb) and the reference (Ra, Rb). u = 4/19, v = 6/19 give c ≈ 2.00 and d ≈
        // 2.00.
        double Wa = (4 - fColor_u[0] - 10 * fColor_v[0]) / fColor_v[0];
        double Wb = (1.708 * fColor_v[0] + 0.404 - 1.481 * fColor_u[0]) / fColor_v[0];
        double Ra = (4 - fC[0] - 10 * fD[0]) / fD[0];
        double Rb = (1.708 * fD[0] + 0.404 - 1.481 * fC[0]) / fD[0];

        double Ta = 0.0f;
        double Tb = 0.0f;
        float fCRI[] = new float[15];
        float fCri_U_[] = new float[15];
        float fCri_V_[] = new float[15];

        // special colour rendering index of each of the 15 test samples
        for (int l = 0; l < 15; l++) {
            double Red = 0.0f;
            double Green = 0.0f;
            double Blue = 0.0f;
            double Red_sta = 0.0f;
            double Green_sta = 0.0f;
            double Blue_sta = 0.0f;

            // Red, Green and Blue collect X, Y and Z of sample l under the test source, and the
            // _sta variables the same under the reference; both sources are scaled to Y = 100.
            for (k = 0; k < 81; k++) {
                Red += fCS481[k] * s15[k][l] * x5[k] * fNorm;
                Green += fCS481[k] * s15[k][l] * y5[k] * fNorm;
                Blue += fCS481[k] * s15[k][l] * z5[k] * fNorm;

                Red_sta += Stand481[k] * s15[k][l] * x5[k] * fNormF;
                Green_sta += Stand481[k] * s15[k][l] * y5[k] * fNormF;
                Blue_sta += Stand481[k] * s15[k][l] * z5[k] * fNormF;
            }
            // The sample's 1960 (u, v) under the test source, kept for the gamut area below.
            double Red_u = 4 * Red / (Red + 15 * Green + 3 * Blue);
            double Red_v = 6 * Green / (Red + 15 * Green + 3 * Blue);

            fCri_U_[l] = (float) Red_u;
            fCri_V_[l] = (float) Red_v;

            // The sample's c and d terms; a zero v gives 0 for both.
            if (Red_v != 0) {
                Ta = (4 - Red_u - 10 * Red_v) / Red_v;
                Tb = (1.708 * Red_v + 0.404 - 1.481 * Red_u) / Red_v;
            } else {
                Ta = 0;
                Tb = 0;
            }

            // chromatic adaptation of the test sample to the reference illuminant
            double Tu;
            // Adapts the sample's (u, v) to the reference: the ratios Ra/Wa and Rb/Wb scale the
            // sample's c and d inside a fixed formula. A zero Wb gives (0, 0).
            double Tv;
            if (Wb != 0) {
                double Td = 16.518 + 1.481 * Ra * Ta / Wa - Rb * Tb / Wb;
                Tu = (10.872 + 0.404 * Ra * Ta / Wa - 4 * Rb * Tb / Wb) / Td;
                Tv = 5.520 / Td;
            } else {
                Tu = 0;
                Tv = 0;
            }

            // W* = 25·Y^(1/3) − 17, and U*, V* = 13·W* times the u and v offsets from the
            // reference white; Y = 27 gives W* = 58.
            double Tw_r = 25 * Math.pow(Green, 1.0 / 3.0) - 17;
            double Tw_u = 13 * Tw_r * (Tu - fC[0]);
            double Tw_v = 13 * Tw_r * (Tv - fD[0]);

            // The same quantities for the reference, reusing names: Green becomes X + 15Y + 3Z,
            // Blue and Red the u and v offsets, Blue_sta W*, Red_sta U* and Green_sta V*.
            Green = Red_sta + 15 * Green_sta + 3 * Blue_sta;
            Blue = 4 * Red_sta / Green - fC[0];
            Red = 6 * Green_sta / Green - fD[0];
            Blue_sta = 25 * Math.pow(Green_sta, 1.0 / 3.0) - 17;
            Red_sta = 13 * Blue_sta * Blue;
            Green_sta = 13 * Blue_sta * Red;
            double fCI = 0.0;

            // Ri = 100 − 4.6·ΔE, where ΔE is the distance between the two (W*, U*, V*) points; ΔE
            // = 5 gives 77.
            fCI = 100 - 4.6 * Math.sqrt(Math.pow((Blue_sta - Tw_r), 2.0) + Math.pow(((Red_sta - Tw_u)), 2.0) + Math.pow(((Green_sta - Tw_v)), 2.0));
            fCRI[l] = (float) fCI;
        }

        // A NaN float prints as "NaN"; if any index is NaN, all 15 are set to 0.
        for (k = 0; k < 15; k++) {
            if (("" + fCRI[k]).equals("NaN")) {
                for (int ii = 0; ii < 15; ii++) {
                    fCRI[ii] = 0;
                }
                break;
            }
        }
        // Mean of the first eight special indices, taken before they are capped at 100 below.
        float p_r = (fCRI[0] + fCRI[1] + fCRI[2] + fCRI[3] + fCRI[4] + fCRI[5] + fCRI[6] + fCRI[7]) / 8.0f;

        float fColor_Dis_I = 0.0f;

        // Shoelace sum over the eight samples' test-source (u, v) points, closing from sample 7
        // back to sample 0; the absolute value gives the area whatever the winding order.
        for (int i = 0; i < 8; i++) {
            int j = (i + 1) % 8;
            float f_Area = 0.5f * (fCri_U_[j] * fCri_V_[i] - fCri_U_[i] * fCri_V_[j]);

            fColor_Dis_I += f_Area;
        }

        // The area as a percentage of 0.005; an area of 0.004 gives 80.
        fColor_Dis_I = Math.abs(fColor_Dis_I) / 0.005f * 100.0f;

        // Restores the chromaticity saved before the second GetColor call.
        fColor_x[0] = D65x;
        fColor_y[0] = D65y;
        fColor_u[0] = D65u;
        fColor_v[0] = D65v;

        p.fx = (float) fColor_x[0];
        p.fy = (float) fColor_y[0];
        p.fu = (float) fColor_u[0];
        p.fv = (float) fColor_v[0];
        p.fu_ = (float) fColor_u_[0];
        p.fv_ = (float) fColor_v_[0];
        p.fCCT = (float) fTest_CCT;
        p.fRa = p_r;
        p.fCDI = fColor_Dis_I;
        if (p_r > 100) {
            p.fRa = 100.0f;
        } else {
            p.fRa = p_r;
        }


        // Each special index is capped at 100 and copied into p.fRi, which needs room for 15
        // entries.
        for (k = 0; k < 15; k++) {
            if (fCRI[k] > 100.0f) {
                fCRI[k] = 100.0f;
            }
            p.fRi[k] = fCRI[k];
        }

        float Fx[] = new float[1];
        float Fy[] = new float[1];
        // Uses the restored x and y, which are bx and by when IsSetXYFlag is true.
        CIE_Calc_Ld_and_Pur(p.fx, p.fy, Fx, Fy);

        p.fLd = Fx[0];
        p.fPur = Fy[0];
    }


    /**
     * Builds the daylight spectrum for temperature T at 81 points from 380 to 780 nm as S0 + M1·S1
     * + M2·S2 from m_slamda0, m_slamda1 and m_slamda2. It also writes x, y and 1960 u, v. Outside
     * 4000 to 100000 neither branch sets fD_x[0], so the caller's value is used.
     */
    private void GetD_Plamda(double T, float[] fD_, double[] fD_x, double[] fD_y, double[] fD_u_, double[] fD_v_) {
        // Daylight-locus x as a cubic in 1/T, with one coefficient set up to 7000 and another
        // above; T = 6500 gives x ≈ 0.3128.
        if (T >= 4000 && T <= 7000) {
            fD_x[0] = -4.607 * Math.pow(10.0, 9.0) / Math.pow(T, 3.0) + 2.9678 * Math.pow(10.0, 6.0) / Math.pow(T, 2.0) + 0.09911 * Math.pow(10.0, 3.0) / T + 0.244063;
        }

        if (T > 7000 && T <= 100000) {
            fD_x[0] = -2.0064 * Math.pow(10.0, 9.0) / Math.pow(T, 3.0) + 1.9018 * Math.pow(10.0, 6.0) / Math.pow(T, 2.0) + 0.24748 * Math.pow(10.0, 3.0) / T + 0.23704;
        }

        // Daylight-locus y from x; x ≈ 0.3128 gives y ≈ 0.3292.
        fD_y[0] = -3.0 * Math.pow(fD_x[0], 2.0) + 2.870 * fD_x[0] - 0.275;

        // fD_v_ receives 1960 v (6y in the numerator), matching the (u, v) scale of the table
        // values the caller also uses.
        fD_u_[0] = 4.0 * fD_x[0] / (-2.0 * fD_x[0] + 12.0 * fD_y[0] + 3.0);

        fD_v_[0] = 6.0 * fD_y[0] / (-2.0 * fD_x[0] + 12.0 * fD_y[0] + 3.0);

        // Example: x ≈ 0.3128 and y ≈ 0.3292 give M1 ≈ −0.29 and M2 ≈ −0.69.
        double dM1 = (-1.3515 - 1.7703 * fD_x[0] + 5.9114 * fD_y[0]) / (0.0241 + 0.2562 * fD_x[0] - 0.7341 * fD_y[0]);
        double dM2 = (0.03 - 31.4424 * fD_x[0] + 30.0717 * fD_y[0]) / (0.0241 + 0.2562 * fD_x[0] - 0.7341 * fD_y[0]);

        for (int i = 0; i < 81; i++) {
            fD_[i] = (float) (m_slamda0[i] + m_slamda1[i] * dM1 + m_slamda2[i] * dM2);
        }

    }

}
