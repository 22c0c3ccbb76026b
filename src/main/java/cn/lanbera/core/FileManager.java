/*
 * Manages the meter's working directory on external storage and the plain-text files kept there.
 * setCurrentDir sets currentWorkPath, and getCurrentDir recreates and returns it. The save methods
 * here and in LinearCorrect take their directory from spicMeter.mFilemanager.getCurrentDir, so
 * setCurrentDir must run first on that instance. isHaveAllFile compares a directory listing with
 * METERFILE and records absent names in LostFiles, which getLostFiles then trims. The read and
 * write helpers report failures only by printing a stack trace.
 */
package cn.lanbera.core;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.Arrays;

public class FileManager {

	public static final String PATH_INIT = "/init";
	public static final String PATH_DEVICES = "/MeterFiles";
	public static final String TAG_SPEC = "spectrum";
	public static final String ATT_NUM = "num";
    /**
     * Names a directory must hold for isHaveAllFile to return true; matching ignores letter case,
     * and the array length also sizes LostFiles.
     */
    public static final String[] METERFILE = {"Dmat_High.dat", "E.dat", "FluxK.dat", "high.cal", "high.dark", "SIS-20Config.ini", "ModePhe_High.dat", "wavecor_high.dat"};
    private static final String TAG = "FileManager";
    /**
     * Missing names are packed from index 0 with null after them; stays null until isHaveAllFile
     * gets a directory listing.
     */
    public String[] LostFiles = null;
    private String currentWorkPath = "";
    /**
     * Its mFilemanager, not this object, supplies the directory for saveStringFile and saveFile.
     */
    public SPICMeterCalc spicMeter = null;

	FileManager(SPICMeterCalc tmpSpicMeter)
    {
        spicMeter = tmpSpicMeter;
    }

	/**
	 * Creates the directory and any missing parents; an existing path is left alone, and the
	 * mkdirs result is not returned.
	 */
	public static void checkDir(String path) {
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();
	}

	public boolean setCurrentDir(String path) {
        String sdPath = "";

        // Both storage states take the same steps: a null storage directory returns false before
        // currentWorkPath changes, otherwise the directory is created under it.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            System.out.println("\ufffd\ufffd sd\ufffd\ufffd");
            File sdcardPath = Environment.getExternalStorageDirectory();
            if (sdcardPath == null) {
                return false;
            }
            sdPath = sdcardPath.getAbsolutePath() + path;

            checkDir(sdPath);
        }
        else{
            System.out.println("\ufffd\ufffd sd\ufffd\ufffd");
            File sdcardPath = Environment.getExternalStorageDirectory();
            if (sdcardPath == null) {
                return false;
            }
            sdPath = sdcardPath.getAbsolutePath() + path;

            checkDir(sdPath);
        }

        // Whatever the branch above built, the stored path uses the fixed /sdcard prefix, e.g.
        // /MeterFiles gives /sdcard/MeterFiles, and that directory is created too.
        sdPath = "/sdcard" + path;

        checkDir(sdPath);

        currentWorkPath = sdPath;

        return true;
    }

    /**
     * Recreates the directory on each call, so a folder deleted since setCurrentDir exists again
     * before callers write into it; returns the empty string until setCurrentDir runs.
     */
    public String getCurrentDir() {
        checkDir(currentWorkPath);
        return currentWorkPath;
    }

	/**
	 * Returns the bare entry names, taken after the last slash, e.g. /sdcard/MeterFiles/E.dat
	 * gives E.dat; returns null when listFiles does, as for a missing path or a plain file. The
	 * joined strings only feed the console.
	 */
	public String[] checkFilelist(String path) {
        System.out.println("checkFilelist path = "+path);
        //获取路径下的所有文件
	    File f = new File(path + "/");
        File[] files = f.listFiles();

        String FileNameString = "";

        String[] list = files != null ? new String[files.length]:null;
        if (list != null) {
            System.out.println("checkFilelist MeterFiles.length = " + list.length);
            for (int i = 0; i < list.length; i++) {
                String sPath = files[i].toString();
                list[i] = sPath.substring(sPath.lastIndexOf("/") + 1, sPath.length());
                FileNameString += list[i];
            }
            System.out.println("SD " + FileNameString);

            String requiredFileString = "";
            for (int j = 0; j < METERFILE.length; j++) {
                requiredFileString += METERFILE[j] + ",";
            }
            System.out.println("\u04e6\ufffd\u0423\ufffd"+requiredFileString);
        }
        else {
            System.out.println("checkFilelist MeterFiles.length = null");
        }

		return list;
	}
	
	/**
	 * Each required name is searched for case-insensitively, so high.CAL counts as high.cal. A
	 * null listing returns false and keeps the previous LostFiles. Example: a folder lacking E.dat
	 * and high.dark gives num 2, LostFiles {E.dat, high.dark, then six nulls} and false.
	 */
	public boolean isHaveAllFile(String path) {
		String[] list = checkFilelist(path);
		if(list == null) {
			return false;
		}
		LostFiles = new String[METERFILE.length];
		System.out.println(path + " SD  " + list.length + "    " + METERFILE.length + "  " + Arrays.toString(METERFILE) + "  " + Arrays.toString(list));
		int num = 0;
		for(int i = 0 ; i < METERFILE.length ; i ++) {
			boolean isHaveThisFile = false;
			for(int j = 0 ; j < list.length ; j ++) {				
				if(METERFILE[i].toUpperCase().equals(list[j].toUpperCase())) {
					isHaveThisFile = true;
					break;
				}
			}
			if(!isHaveThisFile) {
				LostFiles[num] = METERFILE[i];
				num++;
			}
		}
		
		Log.d(TAG, "LostFiles is " + Tool.printStringArrayToString(getLostFiles()));
		
		return num == 0;
	}

    /**
     * Copies LostFiles up to its first null, which works because isHaveAllFile packs missing names
     * from index 0; the example there yields a two-element array.
     */
    public String[] getLostFiles() {
        int num = 0;
        for (int i = 0; i < LostFiles.length; i++) {
            if (null == LostFiles[i]) {
                break;
            }
            num++;
        }

        String[] tmpStr = new String[num];

        for (int j = 0; j < tmpStr.length; j++) {
            tmpStr[j] = LostFiles[j];
        }

        return tmpStr;
    }

    /**
     * Returns only the first line, or null when the file is missing, empty or unreadable.
     */
    public String readline(String filename) {
        String result = null;
        BufferedReader pin = null;

        try {
            FileInputStream fin = new FileInputStream(filename);
            pin = new BufferedReader(new InputStreamReader(fin));
            String tmpStr = pin.readLine();

            result = tmpStr;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (pin != null) {
                try {
                    pin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Puts a semicolon after each line, so lines a and b give a;b; and an empty file gives the
     * empty string; a missing or unreadable file gives null.
     */
    public String read(String filename) {
        String result = null;
        System.out.println("read  = "+filename);
        BufferedReader pin = null;

        try {
            FileInputStream fin = new FileInputStream(filename);
            pin = new BufferedReader(new InputStreamReader(fin));

            String tmpStr = null;
            StringBuilder builder = new StringBuilder("");
            tmpStr = pin.readLine();
            while ((tmpStr != null)) { //逐行读取文件
                builder.append(tmpStr + ";");
                tmpStr = pin.readLine();//逐行
            }
            result = builder.toString();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (pin != null) {
                try {
                    pin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * isAppend true adds to the end, false truncates; println adds a line separator. PrintStream
     * does not throw on write errors, so only a failed open is reported.
     */
    public void write(String filename, String contents, boolean isAppend) {
        try {
            FileOutputStream fout = new FileOutputStream(filename, isAppend);
            PrintStream pout = new PrintStream(fout);

            pout.println(contents);

            pout.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The directory comes from spicMeter's file manager, not from this object. Each element is
     * written with CRLF and an existing file is truncated. Write errors after opening return
     * false.
     */
    public boolean saveStringFile(String[] dataIn, String filename) {
        String dirName = spicMeter.mFilemanager.getCurrentDir();

        File destFile = new File(dirName + "/" + filename);
        try {
            // A false return for an existing file is ignored; an IOException here, such as for a
            // missing directory, returns false before anything is opened.
            destFile.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
        FileOutputStream svStream = null;
        try {
            svStream = new FileOutputStream(destFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        OutputStreamWriter svWriter = null;
        svWriter = new OutputStreamWriter(svStream);
        boolean saved = true;
        try {

            for (int i = 0; i < dataIn.length; i++) {
                svWriter.write(dataIn[i] + "\r\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        }
        try {
            // Closing flushes the writer's buffer, so data may first fail to reach the file here,
            // which is why a close error also makes the result false.
            svWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        }
        return saved;
    }


    /**
     * Same steps and rules as saveStringFile, with each float turned into text by string
     * concatenation, e.g. 1.5f becomes 1.5 followed by CRLF.
     */
    public boolean saveFile(float[] dataIn, String filename) {

        String dirName = spicMeter.mFilemanager.getCurrentDir();

        File destFile = new File(dirName + "/" + filename);
        try {
            destFile.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
        FileOutputStream svStream = null;
        try {
            svStream = new FileOutputStream(destFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        OutputStreamWriter svWriter = null;
        svWriter = new OutputStreamWriter(svStream);
        boolean saved = true;
        try {

            for (int i = 0; i < dataIn.length; i++) {
                svWriter.write(dataIn[i] + "\r\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        }
        try {
            svWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        }
        return saved;
    }

}
