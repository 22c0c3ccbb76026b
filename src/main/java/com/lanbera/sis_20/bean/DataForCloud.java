/*
 * Snapshot of the current measurement for sending to a cloud platform. Field initializers run when
 * an instance is constructed, and so do the nested models created in them. Most of them read
 * MyApplication's global state, so the scalar values hold what was current at that moment.
 * Readings come from MyApplication.data, looked up by data type or through a dedicated getter.
 * Display choices turn entries of MyApplication.selected into 1 or 0. A few values start blank,
 * zero or null and are filled only by the setters or by direct assignment to the public fields.
 */
package com.lanbera.sis_20.bean;

import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.util.ImageBase64;
import com.lanbera.util.Tool;

import java.util.ArrayList;
import java.util.List;

/** 云平台类 **/
public class DataForCloud {
	
	public HeadlineModel Headline_Model = new HeadlineModel();
	/**
	 * Text fields default to a single space rather than null, except shareTitle, which stays null
	 * until setShareTitle runs. test_date is formatted by Tool.getDate with the pattern shown,
	 * once, when the model is created. Only four fields have setters; the others can change only
	 * through direct field assignment.
	 */
	public class HeadlineModel{
		public String shareTitle;
		public String productModel = " ";
		public String environmentTemperature = " ";
		public String tester = " ";
		public String manufacture = " ";
		public String productNumber = " ";
		public String environmentHumidity = " ";
		public String test_date = Tool.getDate("yyyy-MM-dd HH:mm:ss");
		public String remark = " ";
		public void setShareTitle(String s){
			this.shareTitle = s;
		}
		public void setProductModel(String s){
			this.productModel = s;
		}
		public void setTester(String s){
			this.tester = s;
		}
		public void setProductNumber(String s){
			this.productNumber = s;
		}
	}
	// ------------------------------------------------------------------------
	// 光谱Tab
	private static final transient int	SPECTRUM = 0;
	/**
	 * The selected indices used across this class run from 0 to 16, so MyApplication.selected
	 * needs at least 17 entries or construction throws ArrayIndexOutOfBoundsException.
	 */
	public SpectrumModel Spectrum_Model = new SpectrumModel();
	public class SpectrumModel{
		/**
		 * Every display flag in this class follows this pattern: true in selected becomes 1 and
		 * false becomes 0.
		 */
		public int spectrum = MyApplication.selected[SPECTRUM] ? 1 : 0;				// 光谱类型
		public float spectrum_begin = MyApplication.start_wavelengh;					// 光谱开始波长
		public float spectrum_end = MyApplication.stop_wavelengh;					    // 光谱结束波长
		public float[] spectrum_list = MyApplication.getSpectrum_num();	// 光谱曲线数据
	}
	/**
	 * Outer readings are fetched one at a time by data type, in declaration order, right after the
	 * spectrum model is built.
	 */
	public float E = MyApplication.data.getDataFloatByDataType(Data.DataType_E);		// 照度E
	/**
	 * Efc is read through getE_fc rather than by a data type, as are Emes and EVE further down.
	 */
	public float Efc = MyApplication.data.getE_fc();
	public float Ee = MyApplication.data.getDataFloatByDataType(Data.DataType_Ee);		// 照度Ee
	public float u = MyApplication.data.getDataFloatByDataType(Data.DataType_u);		// u
	public float v = MyApplication.data.getDataFloatByDataType(Data.DataType_v);		// v
	public float u1 = MyApplication.data.getDataFloatByDataType(Data.DataType_u_);		// u'
	public float v1 = MyApplication.data.getDataFloatByDataType(Data.DataType_v_);		// v'
	public float CCT = MyApplication.data.getDataFloatByDataType(Data.DataType_CCT);	// 相关色温
	public float duv = MyApplication.data.getDataFloatByDataType(Data.DataType_duv);	// duv
	public float λp = MyApplication.data.getDataFloatByDataType(Data.DataType_Lp);				// 峰值波长
	public float HW = MyApplication.data.getDataFloatByDataType(Data.DataType_HW);				// 半幅宽
	public float λd = MyApplication.data.getDataFloatByDataType(Data.DataType_Ld);			// 主波长
	public float Pur = MyApplication.data.getDataFloatByDataType(Data.DataType_Pur);					// 色纯度
	// ----------------------------------------------------------
	// 色度图Tab
	private static final transient int	CIE_1931 =	1;
	private static final transient int	CIE_1960 =	2;
	private static final transient int	CIE_1976 =	3;
	public CIEModel CIE_Model = new CIEModel();
	/**
	 * The flags for the three chromaticity diagrams come from selected[1] to selected[3]. x and y
	 * are read in the constructor after those flags.
	 */
	public class CIEModel{
		public int CIEType_1931;
		public int CIEType_1960;
		public int CIEType_1976;
		public float x;
		public float y;
		public CIEModel(){
			this.CIEType_1931 = MyApplication.selected[CIE_1931] ? 1 : 0;									// CIE1931
			this.CIEType_1960 = MyApplication.selected[CIE_1960] ? 1 : 0;									// CIE1960
			this.CIEType_1976 = MyApplication.selected[CIE_1976] ? 1 : 0;;									// CIE1976
			this.x = MyApplication.data.getDataFloatByDataType(Data.DataType_x);	// x
			this.y = MyApplication.data.getDataFloatByDataType(Data.DataType_y);	// y
		}
	}
	// --------------------------------------------------------------------------
	// 白光度Tab
	private static final transient int WHITE_LEVEL = 4;
	public WhiteficationModel Whitefication_Model = new WhiteficationModel();
	/**
	 * Whitefication comes from selected[4]. The ellipse and polygon lists start empty, and nothing
	 * in this class adds to them.
	 */
	public class WhiteficationModel{
		public int Whitefication;
		public List<Ellipse> ellipse = new ArrayList<Ellipse>();
		public List<Polygon> polygon = new ArrayList<Polygon>();
		public WhiteficationModel(){
			this.Whitefication = MyApplication.selected[WHITE_LEVEL] ? 1 : 0;
		}
	}
	// -----------------------------------------------------------------------------------
	// CIR_R Tab
	private static final transient int	CRI_2 =	5;
	public CIRRModel CIR_R_Model = new CIRRModel();
	/**
	 * CIR_R1 comes from selected[5]. Ra and R1 to R15 are each read with their own data type.
	 */
	public class CIRRModel{
		public int CIR_R1 = MyApplication.selected[CRI_2] ? 1 : 0;									// 是否显示CIER1及rf
		public float Ra = MyApplication.data.getDataFloatByDataType(Data.DataType_Ra);
		public float R1 = MyApplication.data.getDataFloatByDataType(Data.DataType_R1);
		public float R2 = MyApplication.data.getDataFloatByDataType(Data.DataType_R2);
		public float R3 = MyApplication.data.getDataFloatByDataType(Data.DataType_R3);
		public float R4 = MyApplication.data.getDataFloatByDataType(Data.DataType_R4);
		public float R5 = MyApplication.data.getDataFloatByDataType(Data.DataType_R5);
		public float R6 = MyApplication.data.getDataFloatByDataType(Data.DataType_R6);
		public float R7 = MyApplication.data.getDataFloatByDataType(Data.DataType_R7);
		public float R8 = MyApplication.data.getDataFloatByDataType(Data.DataType_R8);
		public float R9 = MyApplication.data.getDataFloatByDataType(Data.DataType_R9);
		public float R10 = MyApplication.data.getDataFloatByDataType(Data.DataType_R10);
		public float R11 = MyApplication.data.getDataFloatByDataType(Data.DataType_R11);
		public float R12 = MyApplication.data.getDataFloatByDataType(Data.DataType_R12);
		public float R13 = MyApplication.data.getDataFloatByDataType(Data.DataType_R13);
		public float R14 = MyApplication.data.getDataFloatByDataType(Data.DataType_R14);
		public float R15 = MyApplication.data.getDataFloatByDataType(Data.DataType_R15);
	}
	// -----------------------------------------------------------------------------------
	// TM30 Tab
	private static final transient int SPECTRUM_POWER = 6;
	private static final transient int RF_RG = 7;
	private static final transient int FIDELITY_DEPART = 8;
	private static final transient int COLOR_VECTOR = 9;
	private static final transient int CHROMA_CHANGE = 10;
	private static final transient int DATA_ANALYSIS = 11;
	private static final transient int COLOR_CHANGE = 12;
	private static final transient int COLOR_FIDELITY = 13;
	public TM30Model TM30_Model = new TM30Model();
	/**
	 * Each flag is taken from one selected entry through the constants above. TM30_Chart has no
	 * entry and stays 0.
	 */
	public class TM30Model{
		public int TM30_DrawAllRf;
		public int TM30_RfByHue;
		public int TM30_CESFidelity;
		public int TM30_ChromaShiftByHue;
		public int TM30_HueShiftByHue;
		public int TM30_CESChromaticityComparision;
		public int TM30_Chart = 0;
		public int TM30_ColorVectorGraphic;
		public int TM30_Spectrum;
		public int TM30_RfRg;
		public TM30Model(){
			this.TM30_DrawAllRf = MyApplication.selected[DATA_ANALYSIS] ? 1 : 0;
			this.TM30_RfByHue = MyApplication.selected[COLOR_FIDELITY] ? 1 : 0;
			this.TM30_CESFidelity = MyApplication.selected[FIDELITY_DEPART] ? 1 : 0;
			this.TM30_ChromaShiftByHue = MyApplication.selected[CHROMA_CHANGE] ? 1 : 0;
			this.TM30_HueShiftByHue = MyApplication.selected[COLOR_CHANGE] ? 1 : 0;
			this.TM30_CESChromaticityComparision = MyApplication.selected[CIE_1931] ? 1 : 0;
			this.TM30_ColorVectorGraphic = MyApplication.selected[COLOR_VECTOR] ? 1 : 0;
			this.TM30_Spectrum = MyApplication.selected[SPECTRUM_POWER] ? 1 : 0;
			this.TM30_RfRg = MyApplication.selected[RF_RG] ? 1 : 0;
		}
	}
	// ----------------------------------------------------------------------------------
	// CQS Tab
	public CQSModel CQS_Model = new CQSModel();
	/**
	 * Both chart flags are fixed at 0, and the constructor sets nothing else.
	 */
	public class CQSModel{
		public int CQS_CQSColorChart = 0;
		public int CQS_CQSColorGrid = 0;
		public CQSModel(){

		}
	}
	// ----------------------------------------------------------------------------------
	// 数据分析Tab
	public float RR = MyApplication.data.getDataFloatByDataType(Data.DataType_RR);
	public float GR = MyApplication.data.getDataFloatByDataType(Data.DataType_GR);
	public float BR = MyApplication.data.getDataFloatByDataType(Data.DataType_BR);
	public float SP = MyApplication.data.getDataFloatByDataType(Data.DataType_SP);
	// ----------------------------------------------------------------------------------------
	// 其它数据
	public float Ip = MyApplication.data.getDataFloatByDataType(Data.DataType_Ip);
	/**
	 * Gain and average count are stored as int by a cast that truncates toward zero: 3.9f becomes
	 * 3 and -2.5f becomes -2.
	 */
	public int level = (int)MyApplication.data.getDataFloatByDataType(Data.DataType_Gain);
	public float IntegralTime = MyApplication.data.getDataFloatByDataType(Data.DataType_IntTime);
	public int average = (int)MyApplication.data.getDataFloatByDataType(Data.DataType_AvgNum);
	/**
	 * Stays 0.0f unless setSDCM is called.
	 */
	public float SDCM;
	public float Emes = MyApplication.data.getfEmes();
	public float EVE = MyApplication.data.getfEeve();
	/**
	 * Built from MyApplication.path at construction, so it reflects whatever path is set when the
	 * object is created.
	 */
	public String image = ImageBase64.imageToBase64(MyApplication.path);
	public String appVersion = "v2.00.102";
	public void setSDCM(float f){
		this.SDCM = f;
	}
	/**
	 * Null until setDeviceSN stores a value; the setter and the field have different names.
	 */
	public String deviceName;
	public void setDeviceSN(String s){
		this.deviceName = s;
	}
	/**
	 * Nothing in this class changes it from 0.
	 */
	public int iAngleType = 0; 
	// ------------------------------------------------------------------------------
	// TLCI tab
	private static final transient int	TLCI_SPIC 	 = 14;
	private static final transient int	TLCI_ChART 	 = 15;
	private static final transient int	TLCI_PATCHES = 16;
	public TLCIModel TLCI_Model = new TLCIModel();
	/**
	 * The three flags read selected[15], selected[16] and selected[14], the highest indices used
	 * in this class.
	 */
	public class TLCIModel{
		public int TLCI_Chart = MyApplication.selected[TLCI_ChART] ? 1 : 0;					// 是否显示TLCI图
		public int TLCI_ColourPatches = MyApplication.selected[TLCI_PATCHES] ? 1 : 0;			// 是否显示TLCI色条
		public int TLCI_Spec = MyApplication.selected[TLCI_SPIC] ? 1 : 0;						// 是否显示TLCI光谱图表
	}
}
