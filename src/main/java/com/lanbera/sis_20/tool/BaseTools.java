/*
 * Static helpers for a spectral light-measurement app. They cover screen width, mapping a
 * wavelength to RGB, chromaticity-ellipse and polygon tests, linear interpolation and spectrum
 * resampling, and a weighted spectral sum over 380–780 nm. Measurement records, spectra, user
 * settings and draw-mode lists are serialised to XML with XStream under the APP paths. They are
 * read back through createReader, which limits which types the XML may name. save_data also writes
 * a plain-text key:value export through saveDataForPC. Some methods share static state (xy_sm, the
 * cc_mes_* tables, MyApplication.listMode and MyApplication.toast), and CalculateEmes loads its
 * tables on first use.
 */
package com.lanbera.sis_20.tool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.lanbera.frame.file.ManageFile;
import com.lanbera.frame.tool.ChangeByte;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.app.APP;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.DarwMode;
import com.lanbera.sis_20.bean.Data;
import com.lanbera.sis_20.bean.HistoryData;
import com.lanbera.sis_20.bean.HistorySpectrum;
import com.lanbera.sis_20.bean.ListMode;
import com.lanbera.sis_20.bean.Order;
import com.lanbera.sis_20.bean.UserHabit;
import com.google.gson.Gson;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class BaseTools
{
	public static final int getWindowsWidth(Activity activity) 
	{
		// Fills the metrics from the activity's default display and returns its width in physical
		// pixels.
		DisplayMetrics dm = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    return dm.widthPixels;
	}
	/**
	 * Read only by count_SM_CY, to turn whole degrees into radians before tan.
	 */
	private static double PI=3.141592653898;
	/**
	 * 计算SM和CY值，输入参数为椭圆A,B,C,x0,y0,dm，输出为椭圆变量ab的边界.
	 * */
	public static Float [] xy_sm=null;
	/**
	 * Along each line through (x0,y0) with slope k1=tan(i°), the point on
	 * a·dx²+2b·dx·dy+c·dy²=dm²/10000 sits at dx=±sqrt(dm²/10000/(a+2b·k1+c·k1²)). Sampling
	 * i=0..179 with both signs walks the whole ellipse, and the result is its bounding box [xmin,
	 * ymin, xmax, ymax]. Example: a=c=1, b=0, dm=100 gives dm²/10000=1, a unit circle, and the box
	 * [x0-1, y0-1, x0+1, y0+1] up to float rounding.
	 */
	public static Float [] count_SM_CY(Float a,Float b,Float c,Float x0,Float y0,Float dm)
	{
		float k1=0;
		// A fresh array is made each call and stored in the static xy_sm, so a later call replaces
		// the field but not an array an earlier caller still holds.
		xy_sm=new Float [4]; /*边界值*/
		//sm边界条件x-->[x0,0] cy  x边界为最小值x0+cy
		xy_sm[0]=x0;
		xy_sm[1]=y0;
		xy_sm[2]=x0;
		xy_sm[3]=y0;
		for (double i=0.0;i<180;i++)
		{
			// Near i=90 the tan value is very large, so dx shrinks toward 0 and the point lands
			// close to the top or bottom of the ellipse.
			k1=(float)Math.tan(i*(PI/180));
			Float x=(float)Math.sqrt((dm)*(dm)/10000/(a+2*(b)*k1+k1*k1*(c)))+x0;
			Float y=k1*(x-x0)+y0;
			
			k1=(float)Math.tan((i+1)*(PI/180));
			Float x2=(float)Math.sqrt((dm)*(dm)/10000/(a+2*(b)*k1+k1*k1*(c)))+x0;
			Float y2=k1*(x2-x0)+y0;
			
			// Minimums come from the point at angle i and maximums from the point at i+1. Across
			// all 180 steps both sets still cover every sampled angle except one end.
			if(x<xy_sm[0])
				xy_sm[0]=x;
			if(y<xy_sm[1])
				xy_sm[1]=y;
			if(x2>xy_sm[2])
				xy_sm[2]=x2;
			if(y2>xy_sm[3])
				xy_sm[3]=y2;
			
		}
		// Same sweep on the negative root, covering the half of the ellipse on the other side of
		// the centre.
		for (double i=0.0;i<180;i++)
		{
			k1=(float)Math.tan(i*(PI/180));
			Float x=-(float)Math.sqrt((dm)*(dm)/10000/(a+2*(b)*k1+k1*k1*(c)))+x0;
			Float y=k1*(x-x0)+y0;
			
			k1=(float)Math.tan((i+1)*(PI/180));
			Float x2=-(float)Math.sqrt((dm)*(dm)/10000/(a+2*(b)*k1+k1*k1*(c)))+x0;
			Float y2=k1*(x2-x0)+y0;
			
			if(x<xy_sm[0])
				xy_sm[0]=x;
			if(y<xy_sm[1])
				xy_sm[1]=y;
			if(x2>xy_sm[2])
				xy_sm[2]=x2;
			if(y2>xy_sm[3])
				xy_sm[3]=y2;	
		}
		return xy_sm;
	}
	/**
	 * Writes into the caller's array, which needs at least 3 slots, after clamping wl to 380..780.
	 * Each band is a linear ramp. For example, wl=415 gives blue=(int)(255*35/70)=127, and wl=700
	 * gives red=(int)(80*255/160)=127.
	 */
	public static void GetRGB(float wl,int[] rgb)
	{
		if(wl<380)
			wl=380;
		if(wl>780)
			wl=780;
		if(wl<=450)
		{
			rgb[0]=0;
			rgb[1]=0;
			rgb[2]=(int)(255*(wl-380)/70);
		}
		else if(wl<520)
		{
			// Green climbs from 0 at 450 to 510 at 520, so it hits 255 at 485 and is clamped after
			// that. Blue falls from 510 at 450 to 0 at 520, so at 485 both channels are exactly
			// 255.
			final float a0=510f/(520-450);
			final float b0=-450*a0;
			
			rgb[0]=0;
			rgb[1]=(int)(a0*wl+b0);
			rgb[2]=(int)(510f/(450-520)*wl+(-520*(510f/(450-520))));
			if(rgb[1]>=255)rgb[1]=255;
			if(rgb[1]<=0)rgb[1]=0;
			if(rgb[2]>=255)rgb[2]=255;
			if(rgb[2]<=0)rgb[2]=0;

		}
		else if(wl<620)
		{
			// Red climbs from 0 at 520 and is clamped to 255 from 570. Green falls from 510 at 520
			// to 0 at 620, so it only drops below 255 after 570.
			final float a0=510f/(620-520);
			final float b0=-520*a0;
			
			rgb[0]=(int)(a0*wl+b0);
			rgb[1]=(int)(510f/(520-620)*wl+(-620*(510f/(520-620))));
			rgb[2]=0;
			if(rgb[0]>=255)rgb[0]=255;
			if(rgb[0]<=0)rgb[0]=0;
			if(rgb[1]>=255)rgb[1]=255;
			if(rgb[1]<=0)rgb[1]=0;
		}
		else
		{
			// Red fades from 255 at 620 to 0 at 780. Green and blue stay 0.
			rgb[0]=(int)((780-wl)*255f/(780-620));
			rgb[1]=0;
			rgb[2]=0;
		}
	}
	/**
	 * Records each item's check flag in a parallel boolean array. It wraps list and flags in a
	 * ListMode, publishes that as MyApplication.listMode and returns the XML text without writing
	 * any file.
	 */
	public static String listtoXML(List<DarwMode> list)
	{
		boolean[] data=new boolean[list.size()];
		for (int i = 0; i < data.length; i++) 
		{
			data[i]=list.get(i).isIscheck();
		}
		ListMode listMode=new ListMode();
		listMode.setList(list);
		listMode.setIsSelect(data);
		MyApplication.listMode=listMode;
		XStream xstream = new XStream();
		// Shortens the package prefix in element names of the produced XML.
		xstream.aliasPackage("mode", "com.lanbera.sis_20");
		String result= xstream.toXML(listMode);
		return result;
	}
	
	/**
	 * Returns true only when ManageFile.save_txt_file reports 0. Only in that case is the PC text
	 * export written too, and its result does not affect the return value.
	 */
	public static boolean save_data(HistoryData historyData)
	{
		// Clears the bitmap on the caller's own object before serialising, so the caller sees it
		// cleared afterwards.
		historyData.setBitmap(null);
		XStream xstream = new XStream();
		xstream.aliasPackage("historyData", "com.lanbera.sis_20.bean.HistoryData");
		String result= xstream.toXML(historyData);
		// The record name is both the folder and the file prefix, giving
		// DATA_PATH/<name>/<name>_Data.xml beside the _Spectrum.xml file from save_spectrum.
		int i = ManageFile.save_txt_file(APP.DATA_PATH+"/"+historyData.getName()+"/"+historyData.getName()+"_Data.xml", result);
		if(i==0)
		{
			saveDataForPC(historyData);
			return true;
		}
		else return false;
	}
	
	/**
	 * Adding NoTypePermission.NONE clears every earlier permission, so it has to come first and
	 * the allowances after it. The result accepts only null, primitives, arrays, collections,
	 * maps, String and classes under com.lanbera.sis_20. Any other type named in the XML makes
	 * fromXML throw.
	 */
	private static XStream createReader(String alias, String pkg)
	{
		XStream xstream = new XStream();
		// This alias matches the one the save methods use, so element names in the stored XML map
		// back to the same classes.
		xstream.aliasPackage(alias, pkg);
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypes(new Class[]{String.class});
		xstream.allowTypesByWildcard(new String[]{"com.lanbera.sis_20.**"});
		return xstream;
	}
	
	/**
	 * Returns null when the file text is null or empty, or when reading throws IOException. Only
	 * IOException is caught, so an exception from fromXML, such as a disallowed type, reaches the
	 * caller.
	 */
	public static HistoryData read_data(String path)
	{
		HistoryData historyData=null;
		try {
			String str=ManageFile.read_txt_file(path);
			if(str!=null && !str.equals(""))
			{
				XStream xstream = createReader("historyData", "com.lanbera.sis_20.bean.HistoryData");
				// The cast throws ClassCastException if the root element is some other allowed
				// class.
				historyData = (HistoryData)xstream.fromXML(str);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return historyData;
	}
	

	/**
	 * Same serialisation as save_data, but always to one fixed file, so each call replaces the
	 * previous contrast record and no PC export is written.
	 */
	public static boolean save_contrast_data(HistoryData historyData)
	{
		historyData.setBitmap(null);
		XStream xstream = new XStream();
		xstream.aliasPackage("historyData", "com.lanbera.sis_20.bean.HistoryData");
		String result= xstream.toXML(historyData);
		int i = ManageFile.save_txt_file(APP.CONTRAST_DATA_PATH+"/contrast_data.xml", result);
		if(i==0)
			return true;
		else return false;
	}
	
	/**
	 * Reads whatever path it is given, with the same null-on-empty and IOException handling as
	 * read_data.
	 */
	public static HistoryData read_contrast_data(String path)
	{
		HistoryData historyData=null;
		try {
			String str=ManageFile.read_txt_file(path);
			if(str!=null && !str.equals(""))
			{
				XStream xstream = createReader("historyData", "com.lanbera.sis_20.bean.HistoryData");
				historyData = (HistoryData)xstream.fromXML(str);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return historyData;
	}
	
	/**
	 * Unlike save_data, nothing is cleared before serialising. The file goes into the record's
	 * folder as <name>_Spectrum.xml.
	 */
	public static boolean save_spectrum(HistorySpectrum historySpectrum)
	{
		XStream xstream = new XStream();
		xstream.aliasPackage("historySpectrum", "com.lanbera.sis_20.bean.HistorySpectrum");
		String result= xstream.toXML(historySpectrum);
		int i = ManageFile.save_txt_file(APP.DATA_PATH+"/"+historySpectrum.getName()+"/"+historySpectrum.getName()+"_Spectrum.xml", result);
		if(i==0)
			return true;
		else return false;
	}
	
	/**
	 * Returns null for an empty file or an IOException. Exceptions from fromXML are not caught.
	 */
	public static HistorySpectrum read_spectrum(String path)
	{
		HistorySpectrum historySpectrum=null;
		try {
			String str=ManageFile.read_txt_file(path);
			if(str!=null && !str.equals(""))
			{
				/**XStream对象**/
				XStream xstream = createReader("historySpectrum", "com.lanbera.sis_20.bean.HistorySpectrum");
				historySpectrum = (HistorySpectrum)xstream.fromXML(str);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return historySpectrum;
	}
	
	/**
	 * Writes settings to the single file APP.PATH/UserHabit.xml and replaces any earlier copy.
	 * True means save_txt_file returned 0.
	 */
	public static boolean save_UserHabit(UserHabit userHabit)
	{
		XStream xstream = new XStream();
		xstream.aliasPackage("userHabit", "com.lanbera.sis_20.bean.UserHabit");
		String result= xstream.toXML(userHabit);
		int i = ManageFile.save_txt_file(APP.PATH+"/UserHabit.xml", result);
		if(i==0)
			return true;
		else return false;
	}
	
	/**
	 * Reads the same fixed file save_UserHabit writes. Null means no usable content, so callers
	 * must supply defaults.
	 */
	public static UserHabit read_UserHabit()
	{
		UserHabit userHabit=null;
		try {
			String str=ManageFile.read_txt_file(APP.PATH+"/UserHabit.xml");
			if(str!=null && !"".equals(str))
			{
				/**XStream对象**/
				XStream xstream = createReader("userHabit", "com.lanbera.sis_20.bean.UserHabit");
				userHabit = (UserHabit)xstream.fromXML(str);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return userHabit;
	}
	
	/**
	 * Packs a command, a state and any number of parameters into an Order and returns it as JSON.
	 * With no extra arguments, Parameters is an empty array, not null.
	 */
	public static String sendMessg(String CMD,String state,String... Parameters)
	{
		Gson gson = new Gson();
		Order order=new Order();
		order.setCMD(CMD);
		order.setState(state);
		order.setParameters(Parameters);
		return gson.toJson(order);
	}
	
	
	/**
	 * True only when both MyApplication.is_connect and MyApplication.instrument_isconnect are set.
	 */
	public static boolean SendMsg_IsOk(Context context)
	{
		boolean result=true;
		if(MyApplication.is_connect)
			if(MyApplication.instrument_isconnect)
			{
				result=true;
			}
			else result=false;
		else{
			result=false;
		}
		
		return result;
	}
	
	/**
	 * Maps a display index 0..35 to a short label. Indices 0, 1 and 22..24 come from string
	 * resources and the rest are fixed text. Any other index returns null. The numbering matches
	 * GetDataExplain.
	 */
	public static String DealData(Resources res,int index)
	{
		String result=null;
		List<String> list=new ArrayList<String>();
		switch (index) 
		{
			case 0:  result=res.getString(R.string.E_lx);  		break;
			case 1:  result=res.getString(R.string.Ee_w_m2);   	break;
			case 2:	 result="x,y"; 								break;
			case 3:	 result="u,v"; 								break;
			case 4:	 result="u',v'";							break;
			case 5:	 result="CCT"; 								break;
			case 6:	 result="duv"; 								break;
			case 7:	 result="λp"; 								break;
			case 8:	 result="HW"; 								break;
			case 9:	 result="λd"; 								break;
			case 10: result="Pur"; 								break;
			case 11: result="RR"; 								break;
			case 12: result="GR"; 								break;
			case 13: result="BR"; 								break;
			case 14: result="Ra"; 								break;
			case 15: result="R1-R3"; 							break;
			case 16: result="R4-R6"; 							break;
			case 17: result="R7-R9"; 							break;
			case 18: result="R10-R12"; 							break;
			case 19: result="R13-R15"; 							break;
			case 20: result="S/P"; 								break;
			case 21: result="Ip"; 								break;
			case 22: result=res.getString(R.string.clever_num); break;
			case 23: result=res.getString(R.string.integral_time); break;
			case 24: result=res.getString(R.string.average_number); break;
			case 25: result="SDCM"; 							break;
			case 26: result="E(fc)"; 							break;
			case 27: result="Emes"; 							break;
			case 28: result="E(EVE)"; 							break;
			case 29: result="Eb"; 								break;
			case 30: result="Ey"; 								break;
			case 31: result="Er"; 								break;
			case 32: result="Erb"; 								break;
			case 33: result="PAR"; 								break;
			case 34: result="Eq"; 								break;
			case 35: result="Ep"; 								break;
			default: break;
		}
		return result;
	}
	
	/**
	 * Index i returns explain_(i+1), so index 20 (the S/P label in DealData) gives explain_21.
	 * Indices 15..19, the grouped R1..R15 entries, and any out-of-range index return null.
	 */
	public static String GetDataExplain(Resources res,int index)
	{
		String result=null;
		List<String> list=new ArrayList<String>();
		switch (index) 
		{
			case 0:  result=res.getString(R.string.explain_1);  	break;
			case 1:  result=res.getString(R.string.explain_2);  	break;
			case 2:  result=res.getString(R.string.explain_3);  	break;
			case 3:  result=res.getString(R.string.explain_4);  	break;
			case 4:  result=res.getString(R.string.explain_5);  	break;
			case 5:  result=res.getString(R.string.explain_6);  	break;
			case 6:  result=res.getString(R.string.explain_7);  	break;
			case 7:  result=res.getString(R.string.explain_8);  	break;
			case 8:  result=res.getString(R.string.explain_9);  	break;
			case 9:  result=res.getString(R.string.explain_10);  	break;
			case 10: result=res.getString(R.string.explain_11);  	break;
			case 11: result=res.getString(R.string.explain_12);  	break;
			case 12: result=res.getString(R.string.explain_13);  	break;
			case 13: result=res.getString(R.string.explain_14);  	break;
			case 14: result=res.getString(R.string.explain_15);  	break;
			case 15: result=null; 									break;
			case 16: result=null; 									break;
			case 17: result=null; 									break;
			case 18: result=null; 									break;
			case 19: result=null;		 							break;
			case 20: result=res.getString(R.string.explain_21);  	break;
			case 21: result=res.getString(R.string.explain_22);  	break;
			case 22: result=res.getString(R.string.explain_23);  	break;
			case 23: result=res.getString(R.string.explain_24);  	break;
			case 24: result=res.getString(R.string.explain_25);  	break;
			case 25: result=res.getString(R.string.explain_26);  	break;
			case 26: result=res.getString(R.string.explain_27);  	break;
			case 27: result=res.getString(R.string.explain_28);  	break;
			case 28: result=res.getString(R.string.explain_29);  	break;
			case 29: result=res.getString(R.string.explain_30);  	break;
			case 30: result=res.getString(R.string.explain_31);  	break;
			case 31: result=res.getString(R.string.explain_32);  	break;
			case 32: result=res.getString(R.string.explain_33);  	break;
			case 33: result=res.getString(R.string.explain_34);  	break;
			case 34: result=res.getString(R.string.explain_35);  	break;
			case 35: result=res.getString(R.string.explain_36);  	break;
			default: break;
		}
		return result;
	}
	
	/**
	 * Piecewise-linear interpolation over ascending pX. It finds the first i in 1..n-2 with
	 * x<=pX[i] and uses the segment from i-1 to i. Below pX[1] it uses the first segment and past
	 * pX[n-2] the last, so values outside the range are extrapolated. It needs nDataLen>=2.
	 * Example: pX={0,10,20}, pY={0,100,400}, x=15 ends with i=1, giving 100+(5/10)*300=250. Equal
	 * neighbouring pX values give Infinity or NaN.
	 */
	public static float getNewtonInt(float[] pX,float[] pY,int nDataLen,float x)
	{
		int i;
		for(i=1; i<nDataLen-1; i++)
		{
		    if( x <= pX[i] )
		    {
		        break;
		    }
		}
		i=i-1;
		return pY[i]+((x-pX[i])/(pX[i+1]-pX[i])*(pY[i+1]-pY[i]));
	}
	
	/**
	 * Tables cached from LibCalcColor_Android: cc_mes_sp is the axis searched by fsp, and cc_mes_m
	 * has one row per cc_mes_sp entry, indexed by column ilp.
	 */
	static float[] cc_mes_lp=null;
	static float[] cc_mes_sp=null;
	static float[][] cc_mes_m=null;
	/**
	 * Loads all three tables at most once, keyed on cc_mes_lp being null. It is reached only from
	 * the synchronized CalculateEmes.
	 */
	private static void getfile_mes()
	{
		if(cc_mes_lp==null)
		{
			System.out.println("cc_mes_lpnull-->");
			cc_mes_lp=LibCalcColor_Android.GetInstance().getMes_lp();
			cc_mes_sp=LibCalcColor_Android.GetInstance().getMes_sp();
			cc_mes_m=LibCalcColor_Android.GetInstance().getMes_m();			
		}
	}
	
	/**
	 * Returns 0 when fsp<=0 or the tables stay unavailable. It takes column ilp of cc_mes_m and
	 * interpolates a weight strp at the clamped fsp. The weight blends CIE_V and CIE_V_ at each nm
	 * from 380 to 780, and the curve is scaled to a peak of 1. It then sums that curve times the
	 * measured spectrum resampled to 1 nm. The result is scaled by 683 divided by the curve's
	 * value at 555 nm.
	 */
	public synchronized static float CalculateEmes(float fsp,int ilp,float wlmax,float wlmin,float wlstep,float[] values)
	{
		if(fsp<=0)
			return 0;
		System.out.println("sp="+fsp+" lp="+ilp+" WLMax="+wlmax+" WLMin"+wlmin+" WLInterval="+wlstep);
		int ii=0;
		float strp=0;
		float[] v_mes=new float[401];
		System.out.println("CalculateEmes--->");
		if(cc_mes_sp==null)
		{
			getfile_mes();
		}
		if(cc_mes_sp==null)
			return 0;
		// ilp must be a valid column of every row in cc_mes_m.
		float[] scalibraor=new float[cc_mes_sp.length];
		for(int i=0;i<cc_mes_sp.length;i++)
		{
			scalibraor[i]=cc_mes_m[i][ilp];
		}
		
		// Clamping fsp into the table's range means getNewtonInt only interpolates and never
		// extrapolates.
		if(fsp<=cc_mes_sp[0])
			fsp=cc_mes_sp[0];
		else if(fsp>=cc_mes_sp[cc_mes_sp.length-1])
			fsp=cc_mes_sp[cc_mes_sp.length-1];
		float vvmax=0;
		for(int i=380;i<=780;i++)
		{
			float wl=(float)i;
			ii=i-380;
			strp=getNewtonInt(cc_mes_sp,scalibraor,cc_mes_sp.length,fsp);
			// strp=1 gives pure CIE_V, strp=0 gives pure CIE_V_, and values in between mix the two
			// linearly.
			v_mes[ii]=strp*LibCalcColor_Android.GetInstance().CIE_V(wl)+(1-strp)*LibCalcColor_Android.GetInstance().CIE_V_(wl);
			if(vvmax<=v_mes[ii])
				vvmax=v_mes[ii];
		}
		System.out.println("Vmes_Max--->"+vvmax);
		for(int i=380;i<=780;i++)
		{
			ii=i-380;
			// Dividing by the peak puts every weight in 0..1 before the sum.
			v_mes[ii]=v_mes[ii]/vvmax;
		}
		
		float[] val_msb=getfp_380780_cyp(wlmax,wlmin,wlstep,values);
		float e=0;
		// The index i-380 must stay inside val_msb, whose length is (wlmax-wlmin)+1. With
		// wlmin=380 and wlmax=780 it has 401 entries and ii runs 0..400.
		for(int i=380;i<=wlmax;i++)
		{
			ii=i-380;
			e+=v_mes[ii]*val_msb[ii];
		}
		// Index 175 is 380+175=555 nm.
		e=683*e/v_mes[175];
		
		return e;
	}
	
	
	/**
	 * Reads wl_val as samples at wlmin, wlmin+wlstep, and so on, and returns values on a 1 nm grid
	 * starting at 380. The synchronized static lock is shared with CalculateEmes.
	 */
	public synchronized static  float[] getfp_380780_cyp(float wlmax,float wlmin,float wlstep,float[] wl_val )
	{
		float value=0;
		float ceilwlstep=1;
		float span=wlmax-wlmin;
		// output is sampled every 1 nm starting at 380
		int len=(int)(span/ceilwlstep)+1;
		// The same span with wlstep=5 gives ceilstep=81 source positions.
		int ceilstep=(int)(span/wlstep)+1;
		float[] valbuffer=new float[len];
		float[] xff0=new float[len];
		for(int i=0;i<xff0.length;i++)
		{
			// The output axis always starts at 380 nm, whatever wlmin is.
			xff0[i]=380+i;
		}
		float[] xff=new float[ceilstep];
		for(int i=0;i<xff.length;i++)
		{
			xff[i]=wlstep*i+wlmin;
		}
		for (int i=0; i <len; i++)
		{
			if(i<=ceilstep)
				value=getNewtonInt(xff,wl_val,wl_val.length,xff0[i]);
			else
				value=0;
			valbuffer[i]=value;
		}
		return valbuffer;
	}
	/**
	 * Returns 0 when cctx<=0, otherwise e*(lp/cctx)^0.8. For example, e=100 with lp equal to cctx
	 * gives 100.
	 */
	public static float getEVE_Float(float e,float lp,float cctx,int eve)
	{
		float eevel=0;
		if(cctx<=0)
			return 0;
		eevel=(float) (e*Math.pow((float)(lp/cctx),0.8000));
		
		return eevel;
	}
	
	
	/**
	 * Gives "-" unless eve equals Data.DATA_ALL_DATA. In that case it returns the same value as
	 * getEVE_Float, formatted by ChangeByte.formateE, and formatted text of "NaN" or "∞" becomes
	 * "0.0".
	 */
	public static String GetEVE(float e,float lp,float cctx,int eve)
	{
		String eevel="-";
		if(eve==Data.DATA_ALL_DATA)
		{
			if(cctx<=0)
				return "0.0";
			eevel=ChangeByte.formateE((float) (e*Math.pow((float)(lp/cctx),0.8000)));
			if(eevel.equals("NaN"))
				return "0.0";
			else if(eevel.equals("∞"))
				return "0.0";
				
		}
	       return eevel;
	}
	
	/**
	 * Returns 100*sqrt(A·dx²+2B·dx·dy+C·dy²), so the result is at most dm exactly when
	 * Make_verdict_ofPointto_ellipse returns true for the same ellipse. Example: A=C=1, B=0,
	 * dx=0.03, dy=0.04 gives sqrt(0.0025)*100=5. A zero or negative quadratic value returns 0,
	 * because sqrt of a negative value is NaN and fails the >0 test.
	 */
	public static float GetSDCMOfEllipse(float A,float B,float C,float x0,float y0,float x,float y)
	{
		double result_calculate=0;
		result_calculate=(float)(A*Math.pow(x-x0,2)+2*B*(x-x0)*(y-y0)+C*Math.pow(y-y0,2));
		result_calculate=Math.sqrt(result_calculate);
		if(result_calculate>0)
			return (float)(result_calculate*100);
		else
			return 0.0f;
	}
	
	/**
	 * True when the quadratic form is at most dm²/10000. This is the same boundary count_SM_CY
	 * traces, so points on the edge count as inside.
	 */
	public static boolean Make_verdict_ofPointto_ellipse(float A,float B,float C,float x0,float y0,float dm,float x,float y)
	{
		double result_calculate=0;
		result_calculate=(float)(A*Math.pow(x-x0,2)+2*B*(x-x0)*(y-y0)+C*Math.pow(y-y0,2));
		if(result_calculate<=(dm*dm)/10000)
			return true;
		else
			return false;
	}
	
	/**
	 * Ray casting toward +x: each edge from vertex ii to ii+1, wrapping to vertex 0, counts when
	 * the point's y lies in the edge's half-open range [min,max) and the edge crosses to the right
	 * of the point. An odd count means inside. Example: for the unit square and (0.5,0.5), only
	 * the edge at x=1 counts, so the point is inside. x and y must have equal length.
	 */
	public static boolean Make_verdict_ofPointto_polygon(Float[]   x,Float[]   y,float  ux0X,float  ux0Y)
	{
		  int    interpolation_status;
		  double  interpolation_result;      
		  int    ncross,ii;
		  ncross=0;
		  for(ii=0;ii<x.length;ii++)
		  {
		    // The half-open range means a vertex shared by two edges is counted once. A horizontal
		    // edge has an empty range and never counts.
		    if((y[ii]==y[(ii+1)%x.length])||(ux0Y<Math.min(y[ii],y[(ii+1)%x.length])))
		      interpolation_status=0;
		    else if(ux0Y>=Math.max(y[ii],y[(ii+1)%x.length]))
		      interpolation_status=0;
		    else
		    {
		      interpolation_status=1;
		      interpolation_result=ux0Y-y[ii];
		      // The x where the edge meets the horizontal line through the point, found by linear
		      // interpolation along the edge.
		      interpolation_result=(interpolation_result*(x[(ii+1)%x.length]-x[ii])/(y[(ii+1)%x.length]-y[ii])+x[ii]);
		      if(interpolation_result>ux0X)
		        interpolation_status=1;
		      else
		        interpolation_status=0;
		    }
		    if(interpolation_status==1)
		      ncross++;
		  }
		  System.out.println("ncross-->"+ncross);
		  if((ncross%2)==1)
			  return true;
		  else
			  return false;
	}
	
	
	/**
	 * Keeps a single Toast in MyApplication.toast. Later calls change its text and show it again
	 * instead of queueing new toasts, and the Context from the first call stays with it.
	 */
	public static void showTextToast(Context mContext,String text)
	{

		if(MyApplication.toast==null)
		{

			MyApplication.toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		}
		else{

			MyApplication.toast.setText(text);
		}
		MyApplication.toast.show();
	}
	
	
	/**
	 * Returns 1 for null. An empty array throws at values[0]. Starting from values[0] means
	 * all-negative input still returns its true maximum, for example {-3,-1} gives -1.
	 */
	public static float getMax(float[] values)
	{
		if(values==null) 
			return 1;
		float max=values[0];
		for (int i = 0; i < values.length; i++) 
		{	
			if(max<values[i])
			{
				max=values[i];
			}
		}
		return max;
	}
	
	/**
	 * Writes DATA_PATH/<name>/<name>_PC.txt as CRLF lines: a format tag, the averaging count, a
	 * Low or High flag, then key:value pairs built from Java's float text.
	 */
	@SuppressLint("SimpleDateFormat")
	public static boolean saveDataForPC(HistoryData historyData)
	{
		String csvpath=APP.DATA_PATH+"/"+historyData.getName()+"/"+historyData.getName()+"_PC.txt";
		File file= new File(csvpath);
        FileOutputStream output = null;
		// An existing file is deleted and recreated, and a missing one gets its parent folders
		// first. IOExceptions from createNewFile are ignored here.
		if(file.exists())
		{
			file.delete();
			try {
				file.createNewFile();
			} catch (IOException e) {
			
			}
		}
		else
		{
			File dir = new File(file.getParent());
			
			try {
				if(!dir.exists())
				   dir.mkdirs();
				file.createNewFile();
			} catch (IOException e) {
				
			}
		}
		
		System.out.println("saveDataForPC path "+csvpath);
		
		try {
			// The stream opens in append mode, but the file was just recreated, so it holds only
			// this record.
			output=new FileOutputStream(file, true);
			OutputStreamWriter out = new OutputStreamWriter(output);
			try {
				Data data=historyData.getData();
				String VDest="SIS_20_Data_V1\r\n";
				out.write(VDest);
				VDest="AverageTimes:"+MyApplication.average_number+"\r\n";
				out.write(VDest);
				// This line has no key, only the text Low or High taken from
				// MyApplication.is_agile_low.
				if(MyApplication.is_agile_low)
					VDest="Low\r\n";
				else
					VDest="High\r\n";
				out.write(VDest);
				VDest="PeakADIp:"+data.getDataFloatByDataType(Data.DataType_Ip)+"\r\n";
				out.write(VDest);
				VDest="IntegralT:"+MyApplication.integral_time+"\r\n";
				out.write(VDest);
				VDest="E:"+data.getDataFloatByDataType(Data.DataType_E)+"\r\n";
				out.write(VDest);
				VDest="Ee:"+data.getDataFloatByDataType(Data.DataType_Ee)+"\r\n";
				out.write(VDest);
				VDest="S/P:"+data.getDataFloatByDataType(Data.DataType_SP)+"\r\n";
				out.write(VDest);
				// E_fc, E_EVE and Emes come from their own getters on Data instead of
				// getDataFloatByDataType.
				VDest="E_fc:"+data.getE_fc()+"\r\n";
				out.write(VDest);
				VDest="E_EVE:"+data.getfEeve()+"\r\n";
				out.write(VDest);
				VDest="Emes:"+data.getfEmes()+"\r\n";
				out.write(VDest);
				VDest="CIEx:"+data.getDataFloatByDataType(Data.DataType_x)+"\r\n";
				out.write(VDest);
				VDest="CIEy:"+data.getDataFloatByDataType(Data.DataType_y)+"\r\n";
				out.write(VDest);
				VDest="CIEu:"+data.getDataFloatByDataType(Data.DataType_u_)+"\r\n";
				out.write(VDest);
				VDest="CIEv:"+data.getDataFloatByDataType(Data.DataType_v_)+"\r\n";
				out.write(VDest);
				VDest="Tc:"+data.getDataFloatByDataType(Data.DataType_CCT)+"\r\n";
				out.write(VDest);
				VDest="Lp:"+data.getDataFloatByDataType(Data.DataType_Lp)+"\r\n";
				out.write(VDest);
				VDest="HW:"+data.getDataFloatByDataType(Data.DataType_HW)+"\r\n";
				out.write(VDest);
				VDest="Ld:"+data.getDataFloatByDataType(Data.DataType_Ld)+"\r\n";
				out.write(VDest);
				VDest="Pur:"+data.getDataFloatByDataType(Data.DataType_Pur)+"\r\n";
				out.write(VDest);
				VDest="DUV:"+data.getDataFloatByDataType(Data.DataType_duv)+"\r\n";
				out.write(VDest);
				VDest="Ratio_R:"+data.getDataFloatByDataType(Data.DataType_RR)+"\r\n";
				out.write(VDest);
				VDest="Ratio_G:"+data.getDataFloatByDataType(Data.DataType_GR)+"\r\n";
				out.write(VDest);
				VDest="Ratio_B:"+data.getDataFloatByDataType(Data.DataType_BR)+"\r\n";
				out.write(VDest);
				VDest="Ra:"+data.getDataFloatByDataType(Data.DataType_Ra)+"\r\n";
				out.write(VDest);
				VDest="R1:"+data.getDataFloatByDataType(Data.DataType_R1)+"\r\n";
				out.write(VDest);
				VDest="R2:"+data.getDataFloatByDataType(Data.DataType_R2)+"\r\n";
				out.write(VDest);
				VDest="R3:"+data.getDataFloatByDataType(Data.DataType_R3)+"\r\n";
				out.write(VDest);
				VDest="R4:"+data.getDataFloatByDataType(Data.DataType_R4)+"\r\n";
				out.write(VDest);
				VDest="R5:"+data.getDataFloatByDataType(Data.DataType_R5)+"\r\n";
				out.write(VDest);
				VDest="R6:"+data.getDataFloatByDataType(Data.DataType_R6)+"\r\n";
				out.write(VDest);
				VDest="R7:"+data.getDataFloatByDataType(Data.DataType_R7)+"\r\n";
				out.write(VDest);
				VDest="R8:"+data.getDataFloatByDataType(Data.DataType_R8)+"\r\n";
				out.write(VDest);
				VDest="R9:"+data.getDataFloatByDataType(Data.DataType_R9)+"\r\n";
				out.write(VDest);
				VDest="R10:"+data.getDataFloatByDataType(Data.DataType_R10)+"\r\n";
				out.write(VDest);
				VDest="R11:"+data.getDataFloatByDataType(Data.DataType_R11)+"\r\n";
				out.write(VDest);
				VDest="R12:"+data.getDataFloatByDataType(Data.DataType_R12)+"\r\n";
				out.write(VDest);
				VDest="R13:"+data.getDataFloatByDataType(Data.DataType_R13)+"\r\n";
				out.write(VDest);
				VDest="R14:"+data.getDataFloatByDataType(Data.DataType_R14)+"\r\n";
				out.write(VDest);
				VDest="R15:"+data.getDataFloatByDataType(Data.DataType_R15)+"\r\n";
				out.write(VDest);
				VDest="Eb:"+data.getDataFloatByDataType(Data.DataType_Eb)+"\r\n";
				out.write(VDest);
				VDest="Ey:"+data.getDataFloatByDataType(Data.DataType_Ey)+"\r\n";
				out.write(VDest);
				VDest="Er:"+data.getDataFloatByDataType(Data.DataType_Er)+"\r\n";
				out.write(VDest);
				VDest="Erb:"+data.getDataFloatByDataType(Data.DataType_Erb)+"\r\n";
				out.write(VDest);
				VDest="PAR:"+data.getDataFloatByDataType(Data.DataType_PAR)+"\r\n";
				out.write(VDest);
				VDest="Eq:"+data.getDataFloatByDataType(Data.DataType_Eq)+"\r\n";
				out.write(VDest);
				VDest="Ep:"+data.getDataFloatByDataType(Data.DataType_Ep)+"\r\n";
				out.write(VDest);
				// Closing flushes the buffered writer. An IOException from an earlier write jumps
				// past this line.
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        return true;
	}
}
