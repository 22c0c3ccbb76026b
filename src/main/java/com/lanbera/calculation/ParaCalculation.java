/*
 * Converts the shared measured spectrum into the input form of two colour-rendering calculators
 * and stores their results on a Data object. Each method takes every tenth or hundredth sample of
 * MyApplication.spectrum_num, which the index arithmetic treats as 0.1 nm steps starting at
 * waveLengthMin. It scales the picked samples to a peak of 1 and passes them, with the CCT held by
 * MyApplication.data, to the calculator class through static calls. After the calculator writes
 * its result object, the reference spectrum inside it is also rescaled to a peak of 1 before being
 * stored.
 */
package com.lanbera.calculation;

import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.Data;
import com.lanbera.tlcical.TLCICal;
import com.lanbera.tlcical.TLCICalActivity;
import com.lanbera.tm30.TM;
import com.lanbera.tm30.TmActivity;

public class ParaCalculation {
	private static final String TAG = "ParaCalculation";
	
	private static final float EFC_RATIO = 10.76f;
	
	/**
	 * Wavelength of the first spectrum sample; with 380 the sample offset for 380 nm is zero.
	 */
	private static float waveLengthMin = 380.0f;
	private static float []sLamda = null;
	
	
	public static void calTM(Data data)
	{
		float spd[] = MyApplication.spectrum_num;
		if (spd == null) {
			return;
		}
		
		float reflambda[] = new float[401];
		float refspd[] = new float[401];
		int start = 0;
		float maxspd=0;
		
		start = (int) ((380 - waveLengthMin)/0.1f);
		System.out.println("calTM start = " + start + " spectrum " + spd.length);
		for (int i = 0; i < refspd.length; i++) {//380-780
        	reflambda[i] = 380 + i * 1.0f;
        	
        	// Sample i sits at 10*i+start, giving 1 nm steps: i=5 reads sample 50, which is 385
        	// nm. Indices past the end of the spectrum repeat the last sample.
        	if((10*i+start) >= spd.length){
        		refspd[i] = spd[spd.length-1];
        	}else{
        		refspd[i] = spd[10*i+start];
        	}
        	
        	if(maxspd < refspd[i])
        		maxspd = refspd[i];
		}
		
		// Scales the test spectrum so its largest value becomes 1.
		for(int i = 0 ; i < refspd.length ; i++)
		{
			refspd[i] /= maxspd;
		}
		
		TM tm = new TM();
		// The calculator is driven by static calls in this order: observer, CCT, test lamp,
		// calculation, then copying results into tm. The CCT is read from MyApplication.data, not
		// from the data argument.
		TmActivity.ObserverDeg(1);
		TmActivity.InputCCT(MyApplication.data.getDataFloatByDataType(Data.DataType_CCT));
		TmActivity.SetTestLamp(reflambda, refspd, refspd.length);
		TmActivity.calpara();
		TmActivity.write(tm);
		
		// The reference spectrum written by the calculator is rescaled to a peak of 1 too, so both
		// curves share one scale.
		maxspd=0;
		for(int i = 0 ; i < tm.SPD_REF.length ; i++)
		{
			if(maxspd < tm.SPD_REF[i])
				maxspd = tm.SPD_REF[i];
		}
		
		for(int i = 0 ; i < tm.SPD_REF.length ; i++)
		{
			tm.SPD_REF[i] /= maxspd;
		}
		
		data.setTm(tm);
	}
	
	public static void calTLCI(Data data)
	{
		float spd[] = MyApplication.spectrum_num;
		if (spd == null) {
			return;
		}
		
		float reflambda[] = new float[]{380, 390, 400, 410, 420, 430, 440, 450, 460, 470, 
										480, 490, 500, 510, 520, 530, 540, 550, 560, 570, 
										580, 590, 600, 610, 620, 630, 640, 650, 660, 670, 
										680, 690, 700, 710, 720, 730, 740, 750, 760, 770, 
										780};
		float refspd[] = new float[41];
		int start = 0;
		float maxspd=0;
		
		start = (int) ((380 - waveLengthMin)/0.1f);
		System.out.println("calTLCI start = " + start + " spectrum " + spd.length);
		for (int i = 0; i < refspd.length; i++) {//380-780
        	// Rewrites the same 10 nm grid as the array literal above, 380 + 10*i for i from 0 to
        	// 40.
        	reflambda[i] = 380 + i * 10.0f;
        	
        	// Hundred-sample steps give 10 nm spacing: i=3 reads sample 300, which is 410 nm.
        	// Indices past the end repeat the last sample.
        	if((100*i+start) >= spd.length){
        		refspd[i] = spd[spd.length-1];
        	}else{
        		refspd[i] = spd[100*i+start];
        	}
        	
        	if(maxspd < refspd[i])
        		maxspd = refspd[i];
		}
		
		for(int i = 0 ; i < refspd.length ; i++)
		{
			refspd[i] /= maxspd;
		}
		
		TLCICal tlciCal = new TLCICal();
		// Same static-call order as in calTM, with an initialisation call first and a display
		// setting before the test lamp.
		TLCICalActivity.CalcInit();
		MyApplication.data.getDataFloatByDataType(Data.DataType_CCT);
		TLCICalActivity.InputCCT(MyApplication.data.getDataFloatByDataType(Data.DataType_CCT));
		TLCICalActivity.Display(1);
		TLCICalActivity.SetTestLamp(reflambda, refspd, refspd.length);
		TLCICalActivity.calpara();
		TLCICalActivity.write(tlciCal);
		
		maxspd=0;
		for(int i = 0 ; i < tlciCal.SPD_REF.length ; i++)
		{
			if(maxspd < tlciCal.SPD_REF[i])
				maxspd = tlciCal.SPD_REF[i];
		}
		
		for(int i = 0 ; i < tlciCal.SPD_REF.length ; i++)
		{
			tlciCal.SPD_REF[i] /= maxspd;
		}
		
		data.setTlciCal(tlciCal);
	}
}
