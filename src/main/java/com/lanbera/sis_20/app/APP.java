/*
 * Holds shared constants: integer codes, label strings for measured quantities, and storage
 * directory paths. The int codes fall in three groups, 992 to 1011, 1999 to 2017, and 3000, and no
 * two of them share a value. The four path constants are built once, when the class is
 * initialized, by appending fixed subpaths to Environment.getExternalStorageDirectory().
 * DATA_PATH, SPECTRUM_PATH and CONTRAST_DATA_PATH each repeat the full PATH prefix rather than
 * building on PATH, so changing the root directory means editing all four.
 */
package com.lanbera.sis_20.app;

import android.os.Environment;

public class APP {
    /**
     * Codes 992 to 998 run consecutively in declaration order. The commented codes below continue
     * from 1000, with no codes at 999 or 1001 to 1003.
     */
    public static final int VER = 992;
    public static final int METER_NUMBER = 993;
    public static final int METER_SN = 994;
    public static final int PAIR = 995;
    public static final int UN_PAIR = 996;
    public static final int PAIR_NUMBER = 997;
    public static final int PAIR_ADDR = 998;
    /** 获取app版本 */
    public static final int APP_VERSION = 1000;
    /** 修改用户信息 */
    public static final int AMEND_USER_ID = 1004;
    /** 修改APP包名 */
    public static final int AMEND_APP_NUMBER = 1005;
    /** 修改服务器ip */
    public static final int SERVICEL_IP = 1006;
    /** 设置服务器和端口对应的ip */
    public static final int MODIFY_SERVICE_IP = 1007;
    /** 重启app */
    public static final int RESET_APP = 1008;
    /** 读取wifi模块名和密码 */
    public static final int SSID = 1009;
    /** 匹配wifi模块名和密码 */
    public static final int MODIFY_SSID = 1010;
    /** 充电信息指令码 */
    public static final int CHARGE = 1011;

    /** 开始测量 */
    public static final int START_MEAS = 2003;
    /**停止测量*/
    public static final int STOP_MEAS = 2004;
    /** 读取全部数据  */
    public static final int READ_ALL_VALUE = 2005;
    /** 读取流明 */
    public static final int MEAS_DETECTOR_PH = 2007;
    /** 通道校准 */
    public static final int ZERO = 2008;
    /** 零点校准 */
    public static final int ZERO_ALL = 2009;
    /** 流明校准 */
    public static final int ZERO_DETECTOR_PH = 2010;
    /** 读取流明AD值 */
    public static final int SAMPLE_AD= 2012;
    /**
     * CCD_PIX (2011) is declared after SAMPLE_AD (2012), and 1999 to 2002 are declared later
     * still, so this block is not in numeric order. Check the whole 1999 to 2017 range before
     * choosing a new value, so that the codes stay unique.
     */
    public static final int CCD_PIX = 2011;
    /** 设置积分时间 */
    public static final int SET_TEST = 2001;
    /**光谱积分时间*/
    public static final int INT_TIME_RANGE = 2000;
    /** 波长范围 */
    public static final int WL_RANGE = 1999;
    /** 自动积分时间 */
    public static final int AUTO_INT_TIME = 2002;

    /**耦合模式读取光谱数据**/
    public static final int READ_SPECTRUM_DATA = 2006;
    /**流明采集AD值**/
    public static final int SAMPLE_DETECTOR_PH_AD = 2013;
    /**
     * 2014 to 2017 complete an unbroken run that starts at 1999. CHANGE_CIE_PLACE at 3000 is the
     * only code above that run.
     */
    public static final int CONFIG_METER = 2014;
    public static final int CONFIG = 2015;
    public static final int SPECTRUM_CAL = 2016;
    public static final int DETECTOR_CAL = 2017;
    public static final int CHANGE_CIE_PLACE = 3000;


    /*************其他***********/
    public static final String s_SP = "S/P";
    public static final String s_Ep = "Ep";
    public static final String s_Eq = "Eq";
    public static final String s_PAR = "PAR";
    public static final String s_Erb = "Erb";
    public static final String s_Er = "Er";
    public static final String s_Ey = "Ey";
    public static final String s_Eb = "Eb";
    public static final String s_EVE = "E(EVE)";
    public static final String s_EMES = "Emes";
    public static final String s_EFC = "E(fc)";
    public static final String s_u_v = "u,v";
    public static final String s_uv = "u',v'";
    public static final String s_AD = "Ip";
    public static final String s_xy = "x,y";
    public static final String s_duv = "duv";
    public static final String s_CCT = "CCT";
    /**
     * The λp, λd and λc labels contain the non-ASCII letter λ, so any text file or stream that
     * stores them needs a Unicode-capable encoding such as UTF-8.
     */
    public static final String s_Lp = "λp";
    public static final String s_HW = "HW";
    public static final String s_Ld = "λd";
    public static final String s_Pur = "Pur";
    public static final String s_RR = "RR";
    public static final String s_GR = "GR";
    public static final String s_BR = "BR";
    public static final String s_Ra = "Ra";
    public static final String s_Lc = "λc";
    /**
     * The five R labels each name a group of three indices, and together they cover R1 to R15.
     */
    public static final String s_R_1 = "R1-R3";
    public static final String s_R_2 = "R4-R6";
    public static final String s_R_3 = "R7-R9";
    public static final String s_R_4 = "R10-R12";
    public static final String s_R_5 = "R13-R15";
    public static final String s_SDCM = "SDCM";

    /**
     * app存储路径
     */
    public static final String PATH = Environment.getExternalStorageDirectory()
            + "/MeterFiles/SIS-20";
    /**
     * 数据文件路径
     */
    public static final String DATA_PATH = Environment.getExternalStorageDirectory()
            + "/MeterFiles/SIS-20/data";
    /**
     * 光谱文件路径
     */
    public static final String SPECTRUM_PATH = Environment.getExternalStorageDirectory()
            + "/MeterFiles/SIS-20/spectrum";

    /**
     * 对比文件路径
     */
    public static final String CONTRAST_DATA_PATH = Environment.getExternalStorageDirectory()
            + "/MeterFiles/SIS-20/contrast";

    private String s_E;
    private String s_Ee;
    private String s_Gain;
    private String s_N;
    private String s_T;

}
