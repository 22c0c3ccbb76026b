/*
 * Holds one measurement as an array of raw value strings and turns it into display text, into
 * per-quantity differences against a reference measurement, and into a few derived values.
 * formatDataPro, run by the constructor, fixes the order of 45 quantity codes in listDataType, and
 * that order is also the slot order of data and fErrorData. dataType2Index maps a code to its
 * slot, the getters read the value there, and str2FormatStr picks a number format by code.
 * iDataState gates every output, and several calculations also read shared state in MyApplication.
 */
package com.lanbera.sis_20.bean;

import android.util.Log;

import com.lanbera.frame.tool.ChangeByte;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.tool.BaseTools;
import com.lanbera.tlcical.TLCICal;
import com.lanbera.tm30.TM;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 测量数据结构及属性
 */
public class Data {

    // 待管理的数据
    private int[] tag; //标签
	private int[] position;//对应于角标

    /**
     * Being transient, these objects are skipped by Java serialization and are null after
     * deserializing until setTlciCal or setTm is called.
     */
    private transient TLCICal tlciCal;

    private transient TM tm;

    private String s_AD = "lp";

    private String s_x = "x";
    private String s_y = "y";
    private String s_xy = "x,y";

    private String s_u = "u";
    private String s_v = "v";
    private String s_u_v = "u,v";

    private String s_uv = "u',v'";

    private String s_CCT = "CCT";
    private String s_duv = "duv";
    private String s_Lp = "Lp";
    private String s_HW = "HW";
    private String s_Ld = "Ld";
    private String s_Pur =  "Pur";
    private String s_RR =  "RR";
    private String s_GR =  "GR";
    private String s_BR = "BR";

    private String s_Ra = "Ra";
    private String s_R_1 = "R1-R3";
    private String s_R_2 = "R4-R6";
    private String s_R_3 = "R7-R9";
    private String s_R_4 = "R10-R12";
    private String s_R_5 = "R13-R15";
    private String s_SP = "S/P";

    /**
     * Code values are E=0, Ee=1, x to v' = 2 to 7, CCT=8, Lp to Ra = 9 to 16, R1 to R15 = 17 to
     * 31, SP=100, Ip to duv = 101 to 105, and Eb to Ep = 200 to 206. str2FormatStr tests these
     * numeric ranges, so renumbering a code changes its format. The codes are not final, so
     * reassigning one affects every instance.
     */
    public static int DataType_Ee = 1;
    public static int DataType_E = 0;
    private String s_Ee;
    private String s_E;

    public static  int DataType_x = 2 ;
    public static  int DataType_y = 3 ;
    public static  int DataType_u =4 ;
    public static  int DataType_v = 5;
    public static  int DataType_u_ = 6;
    public static  int DataType_v_ = 7;
    public static  int DataType_CCT = 8;
    public static  int DataType_duv = 100+5;
    public static  int DataType_Lp = 9;
    public static  int DataType_HW = 10;
    public static  int DataType_Ld = 11;
    public static  int DataType_Pur = 12;
    public static  int DataType_RR = 13;
    public static  int DataType_GR = 14;
    public static  int DataType_BR = 15;
    public static  int DataType_Ra = 16;
    public static int DataType_R1 = 17;
    public static int DataType_R2 = 18;
    public static int DataType_R3 = 19;
    public static int DataType_R4 = 20;
    public static int DataType_R5 = 21;
    public static int DataType_R6 = 22;
    public static int DataType_R7 = 23;
    public static int DataType_R8 = 24;
    public static int DataType_R9 = 25;
    public static int DataType_R10 = 26;
    public static int DataType_R11 = 27;
    public static int DataType_R12 = 28;
    public static int DataType_R13 = 29;
    public static int DataType_R14 = 30;
    public static int DataType_R15 = 31;
    public static int DataType_SP = 100;


    public static int DataType_Ip = 100+1;
    public static int DataType_Gain = 100+3;
    public static int DataType_IntTime = 100+2;
    public static int DataType_AvgNum = 100+4;

    public static int DataType_Eb = 200;
    public static int DataType_Ey = 200+1;
    public static int DataType_Er = 200+2;
    public static int DataType_Erb = 200+3;
    public static int DataType_PAR = 200+4;
    public static int DataType_Eq = 200+5;
    public static int DataType_Ep = 200+6;


    private String s_Gain;
    private String s_T;
    private String s_N;

    /**
     * Field initializers run in declaration order, so s_E, s_Ee, s_Gain, s_T and s_N, which are
     * never assigned, enter this array and list_name as null. The 25 labels do not line up with
     * the 45 listDataType slots; for example, "x,y" stands for both x and y.
     */
    private String[] name = new String[] {s_E, s_Ee,s_xy,s_u_v,s_uv,s_CCT,s_duv,s_Lp,s_HW,s_Ld,s_Pur,s_RR,
             	                 s_GR,s_BR,s_Ra, s_R_1,s_R_2,s_R_3,s_R_4,s_R_5,s_SP,s_AD,s_Gain,s_T,s_N};

    /**
     * Slot i of data and formatData holds the value for listDataType[i]. Only the first 45 of the
     * 100 slots are used.
     */
    private String[] data = new String[100], formatData = new String[100];
	private float[] fErrorData = new float[100];

    private List<String> list_name = new ArrayList<String>();

    private int[]  listDataType= new int[100];// 显示的格式化时,参数
    private int listDataTypeNum = 0 ;

	public int getListDataTypeNum(){return listDataTypeNum;}

    public static int DATA_NONE = 0;   //没有数据
    public static int DATA_ONLY_E = 1; //只有E的数据
    public static int DATA_ALL_DATA = 2; //全部数据都有


    public int iDataState = DATA_NONE;


    /**
     * Strings start as "0", so parsing before the first setData yields 0. formatDataPro must run
     * here, because while listDataTypeNum is 0 every code maps to -1.
     */
    public Data() {
        for (int i = 0; i < name.length; i++) {
            list_name.add(name[i]);
        }

        for (int i = 0; i < data.length; i++) {
            data[i] = "0";
        }

		for (int i = 0; i < formatData.length; i++) {
			formatData[i] = "0";
		}
        for (int i = 0; i < fErrorData.length; i++) {
            fErrorData[i] = 0;
        }

        formatDataPro();
    }

	private String Emes = "-";
	private float fEmes = 0;

	private String Eeve = "-";
	private float fEeve = 0;
	/**
	 * Cache flag for Emes: calcEmes clears it after computing, and setData sets it again, so Emes
	 * is recomputed once per new data array.
	 */
	public boolean mustRecalcEmes = true;


    /**
     * Outside DATA_ALL_DATA this resets Emes to "-" and 0 without touching the flag. S/P passes
     * through its display format and back through Float.parseFloat, so Emes uses the displayed
     * precision, not the raw string.
     */
    public void calcEmes(float valunit , float originNum ) {
		if( iDataState != DATA_ALL_DATA) {
			Emes = "-";
			fEmes = 0;
			return ;
		}
		if (mustRecalcEmes == false) {
			return;
		}

        fEmes = BaseTools.CalculateEmes(
				Float.parseFloat(getFormatDataStr(DataType_SP)),
                MyApplication.Parameter_setting_one_int,
                originNum,valunit,0.1f,MyApplication.spectrum_num);
		Emes = ChangeByte.formateE(fEmes);
        mustRecalcEmes = false;
    }

	/**
	 * There is no cache here: fEeve is cleared and recomputed on every call from the raw S/P value
	 * and MyApplication's e1 and s_p1.
	 */
	public void calcEeve() {
		fEeve = 0;
		if (iDataState != DATA_ALL_DATA) {
			Eeve = "-";
			return;
		}
		fEeve =	BaseTools.getEVE_Float(MyApplication.e1, MyApplication.s_p1,
				getDataFloatByDataType(DataType_SP), iDataState);
		Eeve = ChangeByte.formateE(fEeve);
	}

    public TM getTm() {
        return tm;
    }

    public void setTm(TM tm) {
        this.tm = tm;
    }

    public TLCICal getTlciCal() {
        return tlciCal;
    }

    public void setTlciCal(TLCICal tlciCal) {
        this.tlciCal = tlciCal;
    }

	public String getEeve() {
		return Eeve ;
	}

	public float getfEeve() {
		return fEeve ;
	}

	/**
	 * Recomputes Eeve on both objects, so no earlier call is needed. As a side effect it writes
	 * the reference value as text into entry 28 of MyApplication.contrast_datas, which therefore
	 * needs at least 29 entries.
	 */
	public String getErrorEeve( Data refdata ) {
		if (iDataState == DATA_ALL_DATA && refdata.iDataState == DATA_ALL_DATA ) {

			calcEeve();
			refdata.calcEeve();

			MyApplication.contrast_datas.get(28).setData(
					String.valueOf(refdata.fEeve));

			return  ChangeByte.formateE(fEeve - refdata.fEeve);
		}
        return "" ;
    }


	public int[] getTag() {
		return tag;
	}

	public void setTag(int[] tag) {
		this.tag = tag;
	}

	public int[] getPosition() {
		return position;
	}

	public void setPosition(int[] position) {
		this.position = position;
	}

	public String[] getName() {
        return name;
    }

    public void setName(String[] name) {
        this.name = name;
    }

    public String[] getData() {
        return this.data;
    }

	/**
	 * Builds a new array on each call. A non-null data array must have at least listDataTypeNum
	 * (45) slots, and slots past 45 stay null. In DATA_ONLY_E only slot 0 (E) is formatted, and
	 * even Ee shows "-".
	 */
	public String[] getFormatData() {
		if(data == null || listDataTypeNum <=0 ) {
			formatData = new String[100];
			for(int i = 0 ; i < 100 ; i ++ ) {
				formatData[i] = "-";
			}
			return formatData;
		}
		formatData = new String[this.data.length];
		for (int i = 0; i < listDataTypeNum; i++) {
			if( iDataState == DATA_NONE)
				formatData[i] = "-";
			else if( iDataState == DATA_ONLY_E ) {
				if(listDataType[i] == DataType_E ) {
					formatData[i] = getFormatDataStr(listDataType[i]);
				}else
					formatData[i] = "-";
			}
			else
				formatData[i] = getFormatDataStr(listDataType[i]);
		}

		return formatData;
	}

    /**
     * Stores the caller's array itself, and resets the Emes cache so that the next calcEmes
     * recomputes.
     */
    public void setData(String[] data) {
        this.data = data;
        mustRecalcEmes = true;
    }

	/**
	 * Returns only the cached text and never calls calcEmes, so the value is "-" or stale until
	 * calcEmes has run for the current data.
	 */
	public  String getEmes() {
		if( iDataState == DATA_NONE || iDataState == DATA_ONLY_E) {
			return "-";
		}
		return Emes ;
	}

	public float getfEmes() {
		return fEmes;
	}

	/**
	 * Uses the fEmes values cached on both objects, so calcEmes must have run on each of them
	 * first.
	 */
	public String getErrorEmes(Data refdata) {
		if (iDataState == DATA_NONE|| iDataState == DATA_ONLY_E ) {
			return "" ;
		} 
		
		if (refdata.iDataState == DATA_NONE ||refdata.iDataState == DATA_ONLY_E ) {
			return "" ;
		}
		
		System.out.println("fEmes =" + fEmes + "refdata.fEmes="+ refdata.fEmes);
		
		return ChangeByte.formateE(fEmes - refdata.fEmes);
                
	}

	/**
	 * Divides E by 10.76, so E = 538 gives 50. This also works in DATA_ONLY_E.
	 */
	public float getE_fc() {
		if (iDataState == DATA_NONE)
			return 0;
		return (float)(getDataFloatByDataType(DataType_E)/10.76f);

	}
	public String getErrorE_fc(Data refdata) {
		if (iDataState == DATA_NONE|| refdata.iDataState == DATA_NONE) {
			return "" ;
		}
		float refE = refdata.getE_fc( );
		float curE = this.getE_fc() ;
		return  ChangeByte.formateE( curE - refE );
	}

	/**
	 * Reads fErrorData, so calcErrorData with the same reference must run first. The DATA_ONLY_E
	 * check reads the shared MyApplication.data, not this object. Zero and positive differences
	 * get a "+" prefix. For example, a CCT difference of 12.6 gives "+12", and -12.6 gives "-12".
	 */
	public String getFormatErrorDataStr(int datatype , Data refdata) {
	    if( datatype == DataType_Gain || datatype == DataType_AvgNum || datatype == DataType_IntTime)
        	return "" ;

	    if (data == null)
			return "";

        if( MyApplication.data.iDataState == Data.DATA_ONLY_E ) {
            if( datatype != Data.DataType_E)
                return "" ;
        }

		if (refdata.iDataState == DATA_NONE || iDataState == DATA_NONE)
			return "";

		int index = dataType2Index(datatype);

		if( index == -1 ) return "";

		if( fErrorData[index]  >= 0 )  {

			return  "+"+ str2FormatStr(String.valueOf(fErrorData[index]), datatype );
		}
		else {

			return str2FormatStr((String.valueOf(fErrorData[index])), datatype);
		}

	}
	
	/**
	 * When either side has no data, this clears all 100 differences. Otherwise slot i gets current
	 * minus reference, so an x of 0.3127 against 0.3100 stores about 0.0027. Gain always gives 0.
	 */
	public void calcErrorData(Data refData){
		Log.d("calcErrorData", "calcErrorData");
        if (refData.iDataState == DATA_NONE || iDataState == DATA_NONE ) {
        	for (int i = 0; i < fErrorData.length; i++) {
            	fErrorData[i] = 0;
        	}
        	return ; 
        }	
		
		for( int i = 0 ; i < listDataTypeNum ; i ++  ) {
		    if( MyApplication.data.iDataState == DATA_ONLY_E ) {
		    	if(  listDataType[i] != DataType_E) {
                    fErrorData[i] = 0 ;
		    		continue ;
                }
            }
			float  refvalue = refData.getDataFloatByDataType( listDataType[i] ) ;
			float  currentvalue = getDataFloatByDataType(  listDataType[i]  ) ;
			fErrorData[i] = currentvalue - refvalue ;
		}
	}

    /**
     * 将数据类型转换成下标
     * **/
    public int dataType2Index(int dataType) {
    	// Linear search, returning the first matching slot or -1. DataType_CCT (8) gives 8, while
    	// DataType_duv (105) gives 9, because duv is registered right after CCT.
    	int index = 0 ;// 0为第一个
    	while( index < listDataTypeNum ) {
    		if( listDataType[index]  == dataType )
    			return index ;
    		index ++ ;
    	}
        return -1 ;
    }


    /**
     * 1.根据数据类型获取数值
     *
     * @return 根据类型获取的数值
     */
    public String getDataStrByDataType(int datatype) {
    	int index = dataType2Index(datatype);
    	if ( index == -1 ) {
            return "";
        }
		if (data == null) {
			return "";
		}

    	return data[index];
    }

    //根據某個數據的小標在data中獲取對應浮點型的值
    public float getDataFloatByDataType(int datatype ) {
    	// Empty text and Gain both yield 0. Any other text must parse as a float, so a stored "-"
    	// makes Float.parseFloat throw NumberFormatException.
    	String  str = getDataStrByDataType(datatype) ;
        if( "".equals(str)) {
            return 0 ;
        }

        if (datatype == Data.DataType_Gain) {
        	return  0.0f ;
		}
        return  Float.parseFloat(str);
    }

	/**
	 * @param  strdata 输入
	 * @description:对输入进行格式化输出
	 */
	public static String str2FormatStr( String strdata , int datatype ) {
		// Branches are tested in order and the first match wins, so E and Ee are caught before the
		// "<= DataType_v_" test, which then covers x to v'. CCT, Ip, AvgNum and R1 to R15 are cut
		// to int without rounding, so "5623.7" becomes "5623". Gain and any unlisted code come
		// back unchanged. The DecimalFormat patterns use the default locale's decimal separator.
		String str ;
		if ( datatype  == DataType_E) {

			System.out.println("strdata E1 is " + strdata );

			str = ChangeByte.formateE(Float.valueOf(strdata));
			System.out.println("strdata E2 is " + strdata );
			strdata = str;

		}else if( datatype == DataType_Ee)
            strdata = ChangeByte.formateEe(Float.valueOf(strdata));
        else if ( datatype <= DataType_v_ ) {
			strdata = new DecimalFormat("0.0000").format(Float.valueOf(strdata));
		}
        else if( datatype == DataType_IntTime) {
            strdata = new DecimalFormat("0.0").format(Float.valueOf(strdata));
        }else if(datatype == DataType_CCT || datatype == DataType_Ip || datatype == DataType_AvgNum)
        {
            strdata = String.valueOf((int)Float.valueOf(strdata).floatValue());
        }
        else if( datatype >= Data.DataType_R1  &&  datatype <= Data.DataType_R15 )
        {
            int itmp = (int)Float.valueOf(strdata).floatValue() ;
            strdata = String.valueOf(itmp );
        } else if (datatype ==  Data.DataType_duv){

            strdata = new DecimalFormat("0.00000").format(Float.valueOf(strdata));

        }

        else if( datatype >= Data.DataType_Lp  &&  datatype <=Data.DataType_Ra){
            strdata = new DecimalFormat("0.0").format(Float.valueOf(strdata));
        }
		else     if( datatype == DataType_SP) {
            strdata = ChangeByte.formateEforB(Float.valueOf(strdata));
        }
        else if(  datatype == Data.DataType_Eb || datatype == DataType_Ey || datatype == DataType_Er ||
                datatype == Data.DataType_PAR || datatype == Data.DataType_Ep || datatype == Data.DataType_Eq
                 ) {
			// Three-decimal scientific form, so 0.01567 becomes "1.567E-2".
			strdata = new DecimalFormat("0.000E0").format(Float.valueOf(strdata));
        }
		else if( datatype == DataType_Erb ) {
			strdata = new DecimalFormat("0.00").format(Float.valueOf(strdata));

		}
		return strdata ;
	}
    //根据数据类型在data中获取格式化后的字符串
	public String getFormatDataStr( int datatype ) {

        if (data == null) {
            return ("0.0");
        }
		// datatype must be registered by formatDataPro; an unknown code gives -1, and data[-1]
		// throws ArrayIndexOutOfBoundsException. Values of "-" and "" show as "0.0".
		int index = dataType2Index(datatype) ;

        if ("-".equals(data[index])) {
            return ("0.0");
        }

		if( "".equals(data[index])) return ("0.0");


        return str2FormatStr(data[index], listDataType[index]);
    }


	/**
	 * 设置显示参数的顺序
	 */
    public void formatDataPro() {

		// Resetting the count makes repeated calls rewrite the same 45 entries instead of
		// appending. Moving or inserting a code shifts every later slot of data and fErrorData.
		listDataTypeNum = 0;

		listDataType[listDataTypeNum++] = DataType_E;
		listDataType[listDataTypeNum++] = DataType_Ee;
		listDataType[listDataTypeNum++] = DataType_x;
		listDataType[listDataTypeNum++] = DataType_y;
		listDataType[listDataTypeNum++] = DataType_u;
		listDataType[listDataTypeNum++] = DataType_v;
		listDataType[listDataTypeNum++] = DataType_u_;
		listDataType[listDataTypeNum++] = DataType_v_;
		listDataType[listDataTypeNum++] = DataType_CCT;
		listDataType[listDataTypeNum++] = DataType_duv;
		listDataType[listDataTypeNum++] = DataType_Lp;
		listDataType[listDataTypeNum++] = DataType_HW;
		listDataType[listDataTypeNum++] = DataType_Ld;
		listDataType[listDataTypeNum++] = DataType_Pur;
		listDataType[listDataTypeNum++] = DataType_RR;
		listDataType[listDataTypeNum++] = DataType_GR;
		listDataType[listDataTypeNum++] = DataType_BR;

		listDataType[listDataTypeNum++] = DataType_Ra;
        listDataType[listDataTypeNum++] = DataType_R1;
        listDataType[listDataTypeNum++] = DataType_R2;
        listDataType[listDataTypeNum++] = DataType_R3;
        listDataType[listDataTypeNum++] = DataType_R4;
        listDataType[listDataTypeNum++] = DataType_R5;
		listDataType[listDataTypeNum++] = DataType_R6;
        listDataType[listDataTypeNum++] = DataType_R7;
        listDataType[listDataTypeNum++] = DataType_R8;
        listDataType[listDataTypeNum++] = DataType_R9;
        listDataType[listDataTypeNum++] = DataType_R10;
        listDataType[listDataTypeNum++] = DataType_R11;
        listDataType[listDataTypeNum++] = DataType_R12;
        listDataType[listDataTypeNum++] = DataType_R13;
        listDataType[listDataTypeNum++] = DataType_R14;
        listDataType[listDataTypeNum++] = DataType_R15;




		listDataType[listDataTypeNum++] = DataType_SP;

		listDataType[listDataTypeNum++] = DataType_Ip;
		listDataType[listDataTypeNum++] = DataType_Gain;
		listDataType[listDataTypeNum++] = DataType_IntTime;
		listDataType[listDataTypeNum++] = DataType_AvgNum;


		listDataType[listDataTypeNum++] = DataType_Eb;
		listDataType[listDataTypeNum++] = DataType_Ey;
		listDataType[listDataTypeNum++] = DataType_Er;
        listDataType[listDataTypeNum++] = DataType_Erb;
        listDataType[listDataTypeNum++] = DataType_PAR;
        listDataType[listDataTypeNum++] = DataType_Eq;
        listDataType[listDataTypeNum++] = DataType_Ep;




    }

}
