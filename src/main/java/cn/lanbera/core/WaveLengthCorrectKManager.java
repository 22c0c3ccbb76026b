/*
 * Holds four rows of four wavelength-correction coefficients and moves them to and from two text
 * files under one directory. Rows 0 and 1 come from the high file and rows 2 and 3 from the low
 * file. Each file has two lines of four space-separated floats. Loading parses straight into the
 * shared array, and any file that cannot be read is replaced by the matching rows of
 * SPICMeterCalc.DEFAULT_LAMBDA_PARAMETERS. Saving writes the same layout back, so a saved
 * directory can be loaded again.
 */
package cn.lanbera.core;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
* @Description: 波长修正系数管理器 管理波长修正系数文件读写以及参数管理
*
*/
public class WaveLengthCorrectKManager{
	/**
	 * Set only by the path-based load; saving takes its directory as an argument and does not read
	 * this field.
	 */
	private String mPath;
	private final String FILE_NAME_HIGH = "/wavecor_high.dat";
	private final String FILE_NAME_LOW = "/wavecor_low.dat";

	private  final  String TAG = "LambdaParameterManager";

	/**
	 * Row index is the channel: 0 and 1 belong to workMode 0 (high file), 2 and 3 to workMode 1
	 * (low file).
	 */
	private float[][] mLambdaParms = new float[4][4];

	/**
	  * @Description: 获取当前波长修正参数 
	  * @param channel 
	  * @return 返回修正系数
	 */
	public float[] getLambdaParms(int channel){
		// Only the upper bound is checked, so a negative channel throws
		// ArrayIndexOutOfBoundsException. The returned row is the stored array itself, so a caller
		// that writes into it changes the coefficients in use.
		if(channel > 3){
			return null;
		}
		return mLambdaParms[channel];
	}

	public void setLambdaParms(float[][] lambdaParms){
		if(lambdaParms == null){
			return;
		}
		// Copies values into the existing rows rather than replacing them, so rows handed out
		// earlier by getLambdaParms see the new numbers. The input must be at least 4x4 or an
		// index exception is thrown.
		for(int i = 0; i < 4; i++){
			for(int j = 0; j < 4; j++){
				mLambdaParms[i][j] = lambdaParms[i][j];
			}
		}
	}

	/**
	  * @Description: 从系统导入波长修正系数
	  * @param path 修正系数文件路径 
	 */
	public void loadLambdaParameter(String path){
		mPath = path;
		File files = new File(mPath + FILE_NAME_HIGH);
		// Each file falls back to its own defaults, so a missing low file does not discard
		// coefficients loaded from the high file. The default rows are copied, not assigned by
		// reference.
		if(loadLambdaParameter(files, 0) == false){//加载失败返回系统默认
			Log.w(TAG, "DEFAULT_LAMBDA_PARAMETERS!");
			mLambdaParms[0] = SPICMeterCalc.DEFAULT_LAMBDA_PARAMETERS[0].clone();
			mLambdaParms[1] = SPICMeterCalc.DEFAULT_LAMBDA_PARAMETERS[1].clone();
		}
		
		files = new File(mPath + FILE_NAME_LOW);
		if(loadLambdaParameter(files, 1) == false){
			Log.w(TAG, "DEFAULT_LAMBDA_PARAMETERS!");
			mLambdaParms[2] = SPICMeterCalc.DEFAULT_LAMBDA_PARAMETERS[2].clone();
			mLambdaParms[3] = SPICMeterCalc.DEFAULT_LAMBDA_PARAMETERS[3].clone();
		}
		// Prints only row 0, the first high-file row.
		System.out.println("loadLambdaParameter mLambdaParms ="+ Tool.printfloatToString(mLambdaParms[0]) );
	}

	/**
	  * @Description: 从文件导入波长修正系数 
	  * @param file 波长修正系数文件 
	  * @param workMode 导入的文件类型，0 高波长，1 低波长 
	  * @return 参数导入是否成功 成功true 失败false
	 */
	private boolean loadLambdaParameter(File file, int workMode){
		// A missing file is reported as false so the caller can fall back to defaults; a null file
		// is treated the same way.
		FileInputStream in;
		
		if(file == null){return false;}
		try{
			in = new FileInputStream(file);
		} catch (FileNotFoundException e){
			e.printStackTrace();
			return false;
		}
		
		// The nested reader closes this stream on success, so the close below is a second close in
		// that case.
		boolean ok = loadLambdaParameter(in, workMode);
		try{
			in.close();
		} catch (IOException e){
			e.printStackTrace();
		}
		return ok;
	}

	/**
	  * @Description: 从数据流中导入波长修正系数 
	  * @param in 文件流 
	  * @param workMode 模式
	  * @return 参数导入是否成功 成功true 失败false
	 */
	public boolean loadLambdaParameter(InputStream in, int workMode){
		if(in==null)
			return false;
		float[] p;
		float[] p2;

		// p and p2 alias rows of mLambdaParms, so each value is stored as soon as it parses. A
		// failure partway leaves earlier values changed. Only the path-based load then restores
		// defaults; a direct caller of this method keeps the partial update.
		if(workMode == 0){
			p = mLambdaParms[0];
			p2 = mLambdaParms[1];
		}
		else{
			p = mLambdaParms[2];
			p2 = mLambdaParms[3];
		}

		InputStreamReader is = new InputStreamReader(in);
		BufferedReader bis = new BufferedReader(is);

		Log.d(TAG, "line1!");

		String lineBuffer;
		
		try{
			lineBuffer = bis.readLine();
		} catch (IOException e1){
			e1.printStackTrace();
			Log.w(TAG, "line1 io error!");
			return false;
		}
		
		if(lineBuffer == null){
			Log.w(TAG, "line1 null error!");
			return false;
		}

		// Fields must be separated by exactly one space. For "1.5 2 3 4", s1 is 3, a is "1.5" and
		// the rest is "2 3 4". A leading space, a doubled space or a line with no space gives an
		// index of 0 or -1 and fails.
		int s1 = lineBuffer.indexOf(' ');

		if(s1 <= 0){
			Log.w(TAG, "a null error!");
			return false;
		}

		String a = lineBuffer.substring(0, s1);

		try{
			p[0] = Float.parseFloat(a);
		} catch (NumberFormatException e){
			e.printStackTrace();
			Log.w(TAG, "a format error!");
			return false;
		}

		// Steps past the separator; if that runs off the end, as with "1.5 ", the line has no
		// second field.
		s1++;

		if(s1 >= lineBuffer.length()){
			Log.w(TAG, "b null error!");
			return false;
		}

		lineBuffer = lineBuffer.substring(s1);

		s1 = lineBuffer.indexOf(' ');

		if(s1 <= 0){
			Log.w(TAG, "b null error!");
			return false;
		}

		String b = lineBuffer.substring(0, s1);

		try{
			p[1] = Float.parseFloat(b);
		} catch (NumberFormatException e){
			e.printStackTrace();
			Log.w(TAG, "b format error!");
			return false;
		}

		s1++;

		if(s1 >= lineBuffer.length()){
			Log.w(TAG, "c null error!");
			return false;
		}

		lineBuffer = lineBuffer.substring(s1);

		s1 = lineBuffer.indexOf(' ');

		if(s1 <= 0){
			Log.w(TAG, "c null error!");
			return false;
		}

		String c = lineBuffer.substring(0, s1);

		try{
			p[2] = Float.parseFloat(c);
		} catch (NumberFormatException e){
			e.printStackTrace();
			Log.w(TAG, "c format error!");
			return false;
		}

		s1++;

		if(s1 >= lineBuffer.length()){
			Log.w(TAG, "d null error!");
			return false;
		}

		// The fourth value is the whole remainder. Float.parseFloat trims surrounding whitespace,
		// so a trailing space is accepted, but a fifth field such as "4 5" fails.
		lineBuffer = lineBuffer.substring(s1);

		try{
			p[3] = Float.parseFloat(lineBuffer);
		} catch (NumberFormatException e){
			e.printStackTrace();
			Log.w(TAG, "d format error!");
			return false;
		}

		Log.d(TAG, "line2!");
		
		// The second line fills p2 with the same rules. Lines after the second are never read.
		try{
			lineBuffer = bis.readLine();
		} catch (IOException e1){
			e1.printStackTrace();
			Log.w(TAG, "line2 io error!");
			return false;
		}
		if(lineBuffer == null){
			Log.w(TAG, "line2 null error!");
			return false;
		}

		s1 = lineBuffer.indexOf(' ');

		if(s1 <= 0){
			Log.w(TAG, "a null error!");
			return false;
		}

		a = lineBuffer.substring(0, s1);

		try{
			p2[0] = Float.parseFloat(a);
		} catch (NumberFormatException e){
			e.printStackTrace();
			Log.w(TAG, "a format error!");
			return false;
		}

		s1++;

		if(s1 >= lineBuffer.length()){
			Log.w(TAG, "b null error!");
			return false;
		}

		lineBuffer = lineBuffer.substring(s1);

		s1 = lineBuffer.indexOf(' ');

		if(s1 <= 0){
			Log.w(TAG, "b null error!");
			return false;
		}

		b = lineBuffer.substring(0, s1);

		try{
			p2[1] = Float.parseFloat(b);
		} catch (NumberFormatException e){
			e.printStackTrace();
			Log.w(TAG, "b format error!");
			return false;
		}

		s1++;

		if(s1 >= lineBuffer.length()){
			Log.w(TAG, "c null error!");
			return false;
		}

		lineBuffer = lineBuffer.substring(s1);

		s1 = lineBuffer.indexOf(' ');

		if(s1 <= 0){
			Log.w(TAG, "c null error!");
			return false;
		}

		c = lineBuffer.substring(0, s1);

		try{
			p2[2] = Float.parseFloat(c);
		} catch (NumberFormatException e){
			e.printStackTrace();
			Log.w(TAG, "c format error!");
			return false;
		}

		s1++;

		if(s1 >= lineBuffer.length()){
			Log.w(TAG, "d null error!");
			return false;
		}

		lineBuffer = lineBuffer.substring(s1);

		try{
			p2[3] = Float.parseFloat(lineBuffer);
		} catch (NumberFormatException e){
			e.printStackTrace();
			Log.w(TAG, "d format error!");
			return false;
		}
		try{
			bis.close();
		} catch (IOException e){
			e.printStackTrace();
		}
		
		System.out.println("loadLambdaParameter mLambdaParms ="+ Tool.printfloatToString(mLambdaParms[0]) );

		return true;
	}

	/**
	  * @Description: 波长修正系数保存
	  * @param path 波长修正系数文件路径 
	  * @return 保存是否成功 true表示保存成功 false表示保存失败 
	 */
	@SuppressLint("NewApi")
	public boolean saveLambdaParams(String path){
		boolean res=true;
		// java.io.File collapses the doubled separator, so this names the same file that
		// loadLambdaParameter opens with mPath + FILE_NAME_HIGH.
		File file = new File(path + "/" + FILE_NAME_HIGH);
		try{
			file.createNewFile();
		} catch (IOException e1){
			Log.e("IOException", e1.toString());
		}
		res = saveLambdaParams(file, 0);
		// A failed high file stops here and leaves the low file untouched.
		if(res == false){
			return false;
		}

		file = new File(path + "/" + FILE_NAME_LOW);
		try{
			file.createNewFile();
		} catch (IOException e1){
			Log.e("IOException", e1.toString());
		}
		res = saveLambdaParams(file, 1);
		return res;
	}

	/**
	  * @Description: 单个波长修正系数保存 
	  * @param file 波长修正系数文件路径 
	  * @param workMode 模式 
	  * @return 保存是否成功 true表示保存成功 false表示保存失败 
	 */
	private boolean saveLambdaParams(File file, int workMode){
		FileOutputStream out;
		if(file == null){
			return false;
		}
		// Failure here is only logged. FileOutputStream below creates the file anyway, or fails,
		// and that failure decides the result.
		try{
			file.createNewFile();
		} catch (IOException e1){
			Log.e("IOException", e1.toString());
		}
		try{
			out = new FileOutputStream(file);
		} catch (FileNotFoundException e){
			Log.e("IOException", e.toString());
			// A null stream makes saveLambdaParameter return false, so an open failure becomes a
			// false result.
			out = null;
		}
		boolean ok = saveLambdaParameter(out, workMode);
		if(out != null){
			try{
				out.close();
			} catch (IOException e){
				Log.e("IOException", e.toString());
			}
		}
		return ok;
	}

	/**
	  * @Description: 将系数写入到文件流中 
	  * @param out 文件流 
	  * @param workMode 模式
	  * @return  保存是否成功 true表示保存成功 false表示保存失败 
	 */
	private boolean saveLambdaParameter(OutputStream out, int workMode){
		float[] p;
		float[] p2;

		if(out == null){
			return false;
		}
		if(workMode == 0){
			p = mLambdaParms[0];
			p2 = mLambdaParms[1];
		}
		else{
			p = mLambdaParms[2];
			p2 = mLambdaParms[3];
		}

		// Uses the platform default charset. The loader's InputStreamReader uses the same default,
		// so the two match on one device.
		OutputStreamWriter os = new OutputStreamWriter(out);

		Log.d(TAG, "line1!");

		// Float.toString gives text that Float.parseFloat reads back to the same float, e.g. 1.5f
		// becomes "1.5" and 1.0E-5f keeps its exponent. The "\r\n" ending is removed by readLine
		// on load.
		String lineBuffer = (Float.valueOf(p[0]).toString()) + " " + (Float
				.valueOf(p[1]).toString()) + " " + (Float.valueOf(p[2]).toString
				()) + " " + (Float.valueOf(p[3]).toString()) + "\r\n";
		try{
			os.write(lineBuffer);
		} catch (IOException e1){
			e1.printStackTrace();
			Log.w(TAG, "line1 io error!");
			return false;
		}

		Log.d(TAG, "line2!");
		lineBuffer = (Float.valueOf(p2[0]).toString()) + " " + (Float
				.valueOf(p2[1]).toString()) + " " + (Float.valueOf(p2[2]).toString
				()) + " " + (Float.valueOf(p2[3]).toString()) + "\r\n";
		try{
			// If this second write fails, the file may already hold the first line; the loader
			// then rejects it for a missing second line.
			os.write(lineBuffer);
		} catch (IOException e1){
			e1.printStackTrace();
			Log.w(TAG, "line1 io error!");
			return false;
		}

		try{
			// The writer buffers its output, so flush is needed before data reaches the file.
			// Closing the writer also closes out, so the caller's close runs a second time.
			os.flush();
			os.close();
		} catch (IOException e){
			e.printStackTrace();
			return false;
		}

		return true;
	}}
