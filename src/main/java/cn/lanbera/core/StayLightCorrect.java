/*
 * Loads, saves and applies a stray-light matrix of N×N floats, where N is the meter's effective
 * pixel count, held in a static array shared by all instances. The constructor starts a thread
 * that waits for the meter's working directory and then reads Dmat_high.dat, one value per line,
 * in row-major order. saveObnoFenData writes the same format and swaps in the new array.
 * ObnoFenCorrectionPro multiplies a spectrum by the matrix when the meter has the correction
 * enabled.
 */
package cn.lanbera.core;

import ObnoFen.ObnoFenKiller;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class StayLightCorrect {
	private static final String TAG = "StayLightCorrect";

	private ObnoFenKiller m_CorrectPro_high;
	private ObnoFenKiller m_CorrectPro_low;
	private String m_strDmatPathName_high,m_strDmatPathName_low;
	/**
	 * Static, so each new instance replaces the meter used by every instance.
	 */
	private static SPICMeterCalc spicMeter;
	/**
	 * Row-major: entry (i, j) sits at N*i + j.
	 */
	public static float[] strayMatrix;
	private String pathString = null;


	private boolean isReadfileOkHigh = false;
	private boolean isReadfileOkLow = false;
	public StayLightCorrect(SPICMeterCalc spicMeter){
		m_CorrectPro_high = null;
		m_CorrectPro_low = null;
		StayLightCorrect.spicMeter = spicMeter;
		// Polls without sleeping until the directory is non-empty, then loads once. The
		// constructor returns before that happens, so the matrix may not yet hold file data.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// wait until the working directory is known
				while (true){
					if(!StayLightCorrect.spicMeter.mFilemanager
							.getCurrentDir().equals("")){
						LoadObnoFenData();
						break;
					}
				}
			}
		}).start();
	}

	public void LoadObnoFenData(){
		System.out.println("LoadObnoFenData start");
		// Allocated once; each load overwrites from index 0, so a file with fewer than N*N lines
		// leaves the later entries holding earlier data or 0.
		if(strayMatrix == null){
			strayMatrix = new float[spicMeter.mNumEffictivePixel * spicMeter.mNumEffictivePixel];
		}

		pathString =    spicMeter.mFilemanager
				.getCurrentDir();

		String m_strDmatPathName = pathString+ "/"+"Dmat_high.dat";
		System.out.println("LoadObnoFenData m_strDmatPathName = "+ m_strDmatPathName);

		int K = 0;
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(m_strDmatPathName);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String line = "";
			while((line = br.readLine())!=null ){
				// Lines past N*N are ignored; the return skips the closing log line, while finally
				// still closes the stream.
				if(K >= spicMeter.mNumEffictivePixel * spicMeter.mNumEffictivePixel){
					return;
				}

				try {
					strayMatrix[K++] = Float.valueOf(line);
				} catch (NumberFormatException e) {
					// K was already incremented when the index was evaluated, before Float.valueOf
					// threw, so K - 1 is the bad line's slot: it becomes 0 and later values keep
					// their positions.
					strayMatrix[K - 1] = 0;
					System.out.println("LoadObnoFenData NumberFormatException = "+ e.toString());
					e.printStackTrace();
				}

			}

			br.close();

		}
		catch (FileNotFoundException e)
		{
			// A missing file is only logged; the matrix keeps its current contents.
			e.printStackTrace();
			System.out.println("LoadObnoFenData FileNotFoundException = "+ e.toString());
		}catch (IOException e){
			e.printStackTrace();
			System.out.println("LoadObnoFenData IOException = "+ e.toString());
		}finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}


		System.out.println("LoadObnoFenData end");
		
	}
	
	
	/**
	 * Same line format as LoadObnoFenData, read from a stream the caller supplies.
	 */
	public boolean LoadObnoFenData2(InputStream i){

		// Returns true after the stream ends or after N*N values, and false only on a read error.
		// The stream is closed through the reader only when its end is reached.
		System.out.println("LoadObnoFenData2 start");
		if(strayMatrix == null){
			strayMatrix = new float[spicMeter.mNumEffictivePixel * spicMeter.mNumEffictivePixel];
		}

		int K = 0;
		InputStream fis =  i;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(fis));
			String line = "";
			while((line = br.readLine())!=null ){
				if(K >= spicMeter.mNumEffictivePixel * spicMeter.mNumEffictivePixel){
					return true;
				}

				try {
					strayMatrix[K++] = Float.valueOf(line);
				} catch (NumberFormatException e) {
					strayMatrix[K - 1] = 0;
					System.out.println("LoadObnoFenData NumberFormatException = "+ e.toString());
					e.printStackTrace();
				}

			}

			br.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.out.println("LoadObnoFenData FileNotFoundException = "+ e.toString());
		}catch (IOException e){
			e.printStackTrace();
			System.out.println("LoadObnoFenData IOException = "+ e.toString());
			return false;
		}
		
		

		System.out.println("LoadObnoFenData end");
		return true;
	}
	
	/**
	 * Arrays longer than N*N are refused and shorter ones accepted. The caller's array becomes
	 * strayMatrix itself and is written to Dmat_high.dat whatever flashRang is.
	 */
	public boolean saveObnoFenData(float[] f,int flashRang){
		if(f.length > spicMeter.mNumEffictivePixel * spicMeter.mNumEffictivePixel){
			return false;
		}
		strayMatrix = f;
		
		pathString =    spicMeter.mFilemanager
				.getCurrentDir();
		String m_strDmatPathName = spicMeter.mFilemanager
				.getCurrentDir()+ "/"+"Dmat_high.dat";
		
		System.out.println("readAllLzssFileFromFlash saveObnoFenData ***** m_strDmatPathName = "+ m_strDmatPathName);

		File file = null;
			file = new File(m_strDmatPathName);
		
		FileOutputStream fos = null; 
		try {
			file.createNewFile();
		} catch (IOException e1) {
			Log.e(TAG, "saveObnoFenData io error1!");
			return false;
		}

		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "saveObnoFenData io error2!");
			return false;
		}

		OutputStreamWriter pOutputStream = new OutputStreamWriter(fos);
		boolean written = true;

		try {
			System.out.println("DataStr ***** start");
			for (int i = 0; i < f.length; ++i) {
				// One value per CRLF-terminated line, the format LoadObnoFenData reads back.
				pOutputStream.write(f[i]+"\r\n") ;
			}
			
			System.out.println("DataStr ***** over");
		} catch (IOException e) {
			Log.e(TAG, "saveObnoFenData io error3!");
			written = false;
			e.printStackTrace();
		}
		try {
			pOutputStream.close();

		} catch (IOException e) {
			Log.w(TAG, "saveObnoFenData io error4!");
			written = false;
			e.printStackTrace();

		}
		// False if writing or closing failed; strayMatrix has been replaced either way.
		return written;
	}
	
	public float[] getObnoFenData(){
		return strayMatrix;
	}
	
	/**
	 * correct ObnoFen
	 * @param in data
	 * @param out data
	 * @param mLenth number of values to correct
	 * @return if correct OK True
	 */
	public boolean ObnoFenCorrectionPro(double[] in,double[] out, int mLenth){
		// When correction is off, out is left untouched.
		if(!this.spicMeter.isObnoFenCorrect()){
			System.out.println("ObnoFenCorrectionPro is off");
			return false;
		}else {
			// Computes out = M·in over the first mLenth rows and columns using row stride N, so
			// mLenth must not exceed N. With N = 3 and mLenth = 2, out[1] = M[3]·in[0] +
			// M[4]·in[1].
			for(int i=0; i<mLenth;i++){
				out[i] = 0;
				for(int j=0;j<mLenth;j++){
					out[i] += strayMatrix[spicMeter.mNumEffictivePixel*i+j] * in[j];
				}
			}

			Log.d(TAG, "ObnoFenCorrectionPro is OK!");
			return true;
		}
	}




}
