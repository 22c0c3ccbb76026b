/*
 * Turns one measurement into the ordered list of OneData rows for a data table. Each row carries a
 * tag, a display name, value text, a unit, error text and an explanation string. Most values come
 * from the caller's data_list by fixed index, from 0 up to 44, and are placed verbatim. E(fc),
 * Emes and E(EVE) read their values from the shared MyApplication.data, and SDCM uses the
 * sdcm_print argument. Error text for each row comes from MyApplication.data compared against
 * MyApplication.contrast_data. Rows that pair or triple several values show error text only when
 * every part has some.
 */
package com.lanbera.sis_20.tool;

import android.content.res.Resources;

import com.lanbera.frame.tool.ChangeByte;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.Data;
import com.lanbera.sis_20.bean.OneData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Stateless; its one static builder reads shared measurement state from MyApplication instead of
 * holding any of its own.
 */
public class DealAllData {
    /*
     * 数据列表中数据处理
     */
    public static List<OneData> DealData(Resources resources, List<OneData> oneDataList, String data_list[], String rl[],
                                         String sdcm_print) {
        // Rows are appended in display order, which is not tag order. E(fc), tag 26, is inserted
        // second, so tags 1 to 25 each sit one place after their tag number; position 3 holds tag
        // 2. Only tag 0 and tags 27 to 35 sit at the index equal to their tag. The highest index
        // read is data_list[44], so data_list needs at least 45 entries or an
        // ArrayIndexOutOfBoundsException is thrown.
        List<OneData> datas = new ArrayList<OneData>();
        DecimalFormat formatter = new DecimalFormat("0.0000E0");

        OneData data0 = new OneData();
        data0.setTag(0);
        data0.setName(resources.getString(R.string.E_lx));
        // data_list entries are used as display-ready text; this method does no numeric formatting
        // on them.
        data0.setData(data_list[0]);
        System.out.println("EEEEEEE  data_list=" + data_list[0]);
        data0.setUnits("lx");
        // Error text is produced by the shared Data object for the given Data.DataType_ key
        // against MyApplication.contrast_data; MyApplication.data must be non-null before this
        // method runs.
        data0.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_E, MyApplication.contrast_data));
        // Debug output only; System.out ends up in the Android log and does not affect the rows.
        System.out.println("data0 Error=" + data0.getError());
        data0.setExplain(resources.getString(R.string.explain_1));
        datas.add(data0);

        OneData data26 = new OneData(); //E(fc)
        data26.setTag(26);
        data26.setName("E(fc)");
        // An exact 0.0f shows as "-" instead of a formatted zero. Any other value, negatives
        // included, goes through ChangeByte.formateE.
        if (MyApplication.data.getE_fc() == 0.0f) {
            data26.setData("-");
        }
        else {
            data26.setData(ChangeByte.formateE(MyApplication.data.getE_fc()));

        }
        data26.setUnits("fc");
        // E(fc) gets its error text from a dedicated getter instead of getFormatErrorDataStr.
        data26.setError(MyApplication.data.getErrorE_fc(MyApplication.contrast_data));
        data26.setExplain(resources.getString(R.string.explain_27));
        datas.add(data26);


        OneData data1 = new OneData();
        data1.setTag(1);
        data1.setName(resources.getString(R.string.Ee_w_m2));
        data1.setData(data_list[1]);
        data1.setUnits("W/\u33a1");
        data1.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_Ee, MyApplication.contrast_data));
        data1.setExplain(resources.getString(R.string.explain_2));
        datas.add(data1);

        OneData data2 = new OneData();
        data2.setTag(2);
        data2.setName("x,y");
        // x and y come from data_list[2] and [3] and are joined with a comma into one row.
        data2.setData(data_list[2] + "," + data_list[3]);
        String x_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_x, MyApplication.contrast_data);
        String y_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_y, MyApplication.contrast_data);
        // If either part's error text is empty, the pair shows none. With x_error "" and y_error
        // "0.1", plain joining would display ",0.1"; this check displays "" instead.
        if (x_error.equals("") || y_error.equals("")) {
            data2.setError("");
        } else {
            data2.setError(x_error + "," + y_error);
        }
        data2.setExplain(resources.getString(R.string.explain_3));
        datas.add(data2);

        OneData data3 = new OneData();
        data3.setTag(3);
        data3.setName("u,v");
        // u and v come from data_list[4] and [5], with the same all-or-nothing rule for error
        // text.
        data3.setData(data_list[4] + "," + data_list[5]);

        String u_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_u, MyApplication.contrast_data);
        String v_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_v, MyApplication.contrast_data);
        if (u_error.equals("") || v_error.equals("")) {
            data3.setError("");
        } else {
            data3.setError(u_error + "," + v_error);
        }
        data3.setExplain(resources.getString(R.string.explain_4));
        datas.add(data3);


        OneData data4 = new OneData();
        data4.setTag(4);
        data4.setName("u',v'");
        // u' and v' come from data_list[6] and [7], under the same paired error rule.
        data4.setData(data_list[6] + "," + data_list[7]);

        String u_error2 = MyApplication.data.getFormatErrorDataStr(Data.DataType_u_, MyApplication.contrast_data);
        String v_error2 = MyApplication.data.getFormatErrorDataStr(Data.DataType_v_, MyApplication.contrast_data);
        if (u_error2.equals("") || v_error2.equals("")) {
            data4.setError("");
        } else {
            data4.setError(u_error2 + "," + v_error2);
        }
        data4.setExplain(resources.getString(R.string.explain_5));
        datas.add(data4);


        OneData data5 = new OneData();
        data5.setTag(5);
        data5.setName("CCT");
        // From here to Ra, single values map as index = tag + 3. CCT is tag 5 at index 8, and Ra
        // is tag 14 at index 17.
        data5.setData(data_list[8]);
        data5.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_CCT, MyApplication.contrast_data));
        data5.setUnits("K");
        data5.setExplain(resources.getString(R.string.explain_6));
        datas.add(data5);

        OneData data6 = new OneData();
        data6.setTag(6);
        data6.setName("duv");
        // duv has no setUnits call, so no unit is assigned here.
        data6.setData(data_list[9]);
        data6.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_duv, MyApplication.contrast_data));
        data6.setExplain(resources.getString(R.string.explain_7));
        datas.add(data6);

        OneData data7 = new OneData();
        data7.setTag(7);
        data7.setName("λp");
        data7.setData(data_list[10]);
        data7.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_Lp, MyApplication.contrast_data));
        data7.setUnits("nm");
        data7.setExplain(resources.getString(R.string.explain_8));
        datas.add(data7);

        OneData data8 = new OneData();
        data8.setTag(8);
        data8.setName("HW");
        data8.setData(data_list[11]);
        data8.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_HW, MyApplication.contrast_data));
        data8.setUnits("nm");
        data8.setExplain(resources.getString(R.string.explain_9));
        datas.add(data8);

        OneData data9 = new OneData();
        data9.setTag(9);
        data9.setName("λd");
        data9.setData(data_list[12]);
        // 主波长带负号时显示为补色波长
        if (data_list[12].indexOf("-") >= 0) {
            data9.setName("λc");
        }
        data9.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_Ld, MyApplication.contrast_data));
        data9.setUnits("nm");
        data9.setExplain(resources.getString(R.string.explain_10));
        datas.add(data9);

        OneData data10 = new OneData();
        data10.setTag(10);
        data10.setName("Pur");
        data10.setData(data_list[13]);
        data10.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_Pur, MyApplication.contrast_data));
        data10.setUnits("%");
        data10.setExplain(resources.getString(R.string.explain_11));
        datas.add(data10);

        OneData data11 = new OneData();
        data11.setTag(11);
        data11.setName("RR");
        // Ratios are read in the order RR, GR, BR from indices 14, 15 and 16, matching tags 11, 12
        // and 13.
        data11.setData(data_list[14]);
        data11.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_RR, MyApplication.contrast_data));
        data11.setUnits("%");
        data11.setExplain(resources.getString(R.string.explain_12));
        datas.add(data11);

        OneData data12 = new OneData();
        data12.setTag(12);
        data12.setName("GR");
        data12.setData(data_list[15]);
        data12.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_GR, MyApplication.contrast_data));
        data12.setUnits("%");
        data12.setExplain(resources.getString(R.string.explain_13));
        datas.add(data12);

        OneData data13 = new OneData();
        data13.setTag(13);
        data13.setName("BR");
        data13.setData(data_list[16]);
        data13.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_BR, MyApplication.contrast_data));
        data13.setUnits("%");
        data13.setExplain(resources.getString(R.string.explain_14));
        datas.add(data13);

        OneData data14 = new OneData();
        data14.setTag(14);
        data14.setName("Ra");
        data14.setData(data_list[17]);
        // Ra has no unit set.
        data14.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_Ra, MyApplication.contrast_data));

        data14.setExplain(resources.getString(R.string.explain_15));
        datas.add(data14);

        OneData data15 = new OneData();
        data15.setTag(15);
        data15.setName("R1-R3");
        // Each of the five R rows packs three consecutive indices, so Rn sits at data_list[17 +
        // n]. R1 is index 18, and R15 is index 32.
        data15.setData(data_list[18] + "," + data_list[19] + "," + data_list[20]);
        String R1_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_R1, MyApplication.contrast_data);
        String R2_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_R2, MyApplication.contrast_data);
        String R3_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_R3, MyApplication.contrast_data);
        // Any empty part blanks the whole row's error text, keeping the three comma-separated
        // slots aligned with the values.
        if (R1_error.equals("") || R2_error.equals("") || R3_error.equals("")) {
            data15.setError("");
        } else {
            data15.setError(R1_error + "," + R2_error + "," + R3_error);
        }
        // The five R rows get no setExplain call, so they carry no explanation text from this
        // method.
        datas.add(data15);

        OneData data16 = new OneData();
        data16.setTag(16);
        data16.setName("R4-R6");
        data16.setData(data_list[21] + "," + data_list[22] + "," + data_list[23]);
        String R4_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_R4, MyApplication.contrast_data);
        String R5_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_R5, MyApplication.contrast_data);
        String R6_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_R6, MyApplication.contrast_data);
        if (R4_error.equals("") || R5_error.equals("") || R6_error.equals("")) {
            data16.setError("");
        } else {
            data16.setError(R4_error + "," + R5_error + "," + R6_error);
        }
        datas.add(data16);


        OneData data17 = new OneData();
        data17.setTag(17);
        data17.setName("R7-R9");
        data17.setData(data_list[24] + "," + data_list[25] + "," + data_list[26]);
        String R7_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_R7, MyApplication.contrast_data);
        String R8_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_R8, MyApplication.contrast_data);
        String R9_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_R9, MyApplication.contrast_data);
        if (R7_error.equals("") || R8_error.equals("") || R9_error.equals("")) {
            data17.setError("");
        } else {
            data17.setError(R7_error + "," + R8_error + "," + R9_error);
        }
        datas.add(data17);

        OneData data18 = new OneData();
        data18.setTag(18);
        data18.setName("R10-R12");
        data18.setData(data_list[27] + "," + data_list[28] + "," + data_list[29]);
        String R10_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_R10, MyApplication.contrast_data);
        String R11_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_R11, MyApplication.contrast_data);
        String R12_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_R12, MyApplication.contrast_data);
        if (R10_error.equals("") || R11_error.equals("") || R12_error.equals("")) {
            data18.setError("");
        } else {
            data18.setError(R10_error + "," + R11_error + "," + R12_error);
        }
        datas.add(data18);

        OneData data19 = new OneData();
        data19.setTag(19);
        data19.setName("R13-R15");
        data19.setData(data_list[30] + "," + data_list[31] + "," + data_list[32]);
        String R13_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_R13, MyApplication.contrast_data);
        String R14_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_R14, MyApplication.contrast_data);
        String R15_error = MyApplication.data.getFormatErrorDataStr(Data.DataType_R15, MyApplication.contrast_data);
        if (R13_error.equals("") || R14_error.equals("") || R15_error.equals("")) {
            data19.setError("");
        } else {
            data19.setError(R13_error + "," + R14_error + "," + R15_error);
        }
        datas.add(data19);

        OneData data20 = new OneData();
        data20.setTag(20);
        data20.setName("S/P");
        // Single values resume with index = tag + 13 for tags 20 to 24. S/P is index 33, and the
        // average number is index 37.
        data20.setData(data_list[33]);
        data20.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_SP, MyApplication.contrast_data));
        data20.setExplain(resources.getString(R.string.explain_21));
        datas.add(data20);

        OneData data21 = new OneData();
        data21.setTag(21);
        data21.setName("Ip");
        data21.setData(data_list[34]);
        // Ip has no unit set.
        data21.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_Ip, MyApplication.contrast_data));

        data21.setExplain(resources.getString(R.string.explain_22));
        datas.add(data21);

        OneData data22 = new OneData();
        data22.setTag(22);
        // Row labels for gain, integration time and average number come from string resources, so
        // they follow the active locale.
        data22.setName(resources.getString(R.string.clever_num));
        data22.setData(data_list[35]);
        data22.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_Gain, MyApplication.contrast_data));
        data22.setExplain(resources.getString(R.string.explain_23));
        datas.add(data22);

        OneData data23 = new OneData();
        data23.setTag(23);
        data23.setName(resources.getString(R.string.integral_time));
        data23.setData(data_list[36]);
        data23.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_IntTime, MyApplication.contrast_data));
        data23.setUnits("ms");
        data23.setExplain(resources.getString(R.string.explain_24));
        datas.add(data23);

        OneData data24 = new OneData();
        data24.setTag(24);
        data24.setName(resources.getString(R.string.average_number));
        data24.setData(data_list[37]);
        // The average-number row sets no unit, unlike the integration-time row above it, which
        // uses ms.
        data24.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_AvgNum, MyApplication.contrast_data));

        data24.setExplain(resources.getString(R.string.explain_25));
        datas.add(data24);

        OneData data25 = new OneData();
        data25.setTag(25);
        data25.setName("SDCM");
        // SDCM shows the sdcm_print argument verbatim instead of a data_list entry, and its error
        // text is always empty.
        data25.setData(sdcm_print);
        data25.setError("");
        data25.setExplain(resources.getString(R.string.explain_26));
        datas.add(data25);


        OneData data27 = new OneData();
        data27.setTag(27);
        data27.setName("Emes");
        // Emes and E(EVE) take both value and error text straight from MyApplication.data getters,
        // so they show whatever that object holds when this method is called.
        data27.setData(MyApplication.data.getEmes());
        data27.setError(MyApplication.data.getErrorEmes(MyApplication.contrast_data));
        data27.setUnits("lx");
        data27.setExplain(resources.getString(R.string.explain_28));
        datas.add(data27);

        OneData data28 = new OneData();
        data28.setTag(28);
        data28.setName("E(EVE)");
        data28.setData(MyApplication.data.getEeve());
        data28.setError(MyApplication.data.getErrorEeve(MyApplication.contrast_data));
        data28.setUnits("lx");
        data28.setExplain(resources.getString(R.string.explain_29));
        datas.add(data28);

        OneData data29 = new OneData();
        data29.setTag(29);
        data29.setName("Eb");
        // The last rows read data_list again with index = tag + 9. Eb is tag 29 at index 38, and
        // Ep is tag 35 at index 44, the largest index used.
        data29.setData(data_list[38]);
        data29.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_Eb, MyApplication.contrast_data));
        data29.setUnits("W/\u33a1");
        data29.setExplain(resources.getString(R.string.explain_30));
        datas.add(data29);

        OneData data30 = new OneData();
        data30.setTag(30);
        data30.setName("Ey");
        data30.setData(data_list[39]);
        data30.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_Ey, MyApplication.contrast_data));
        data30.setUnits("W/\u33a1");
        data30.setExplain(resources.getString(R.string.explain_31));
        datas.add(data30);

        OneData data31 = new OneData();
        data31.setTag(31);
        data31.setName("Er");
        data31.setData(data_list[40]);
        data31.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_Er, MyApplication.contrast_data));
        data31.setUnits("W/\u33a1");
        data31.setExplain(resources.getString(R.string.explain_32));
        datas.add(data31);

        OneData data32 = new OneData();
        data32.setTag(32);
        data32.setName("Erb");
        data32.setData(data_list[41]);
        // Erb has no unit set.
        data32.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_Erb, MyApplication.contrast_data));
        data32.setExplain(resources.getString(R.string.explain_33));
        datas.add(data32);

        OneData data33 = new OneData();
        data33.setTag(33);
        data33.setName("PAR");
        data33.setData(data_list[42]);
        data33.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_PAR, MyApplication.contrast_data));
        data33.setUnits("W/\u33a1");
        data33.setExplain(resources.getString(R.string.explain_34));
        datas.add(data33);

        OneData data34 = new OneData();
        data34.setTag(34);
        data34.setName("Eq");
        data34.setData(data_list[43]);
        data34.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_Eq, MyApplication.contrast_data));
        // Built from Unicode escapes for micro, a raised bar and superscript digits, so the unit
        // renders as µmol*mˉ²*sˉ¹.
        data34.setUnits("\u00b5mol*m\u02c9\u00b2*s\u02c9\u00b9");
        data34.setExplain(resources.getString(R.string.explain_35));
        datas.add(data34);

        OneData data35 = new OneData();
        data35.setTag(35);
        data35.setName("Ep");
        data35.setData(data_list[44]);
        data35.setError(MyApplication.data.getFormatErrorDataStr(Data.DataType_Ep, MyApplication.contrast_data));
        data35.setUnits("W/\u33a1");
        data35.setExplain(resources.getString(R.string.explain_36));
        datas.add(data35);

        // The result holds 36 rows, one for each tag from 0 to 35.
        return datas;
    }

}
