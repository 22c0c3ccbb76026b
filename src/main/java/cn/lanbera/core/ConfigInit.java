/*
 * Saves meter settings to a text file named SIS-20Config.ini as "Key:value" lines, reads them
 * back, and copies them into a SPICMeterCalc. findInitData reads the file from the file manager's
 * current directory and cuts each value out with foundstr, from its key up to the next ';'. It
 * stores the values in one ConfigClass that this object keeps. loadMeterBasicSettings and readinit
 * both call findInitData, so each one re-reads the file: the first pushes the values into the
 * meter's fields, the second returns them as strings.
 */
package cn.lanbera.core;

import android.annotation.SuppressLint;
import android.util.Log;

import cn.lanbera.common.ConfigClass;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConfigInit {
    private SPICMeterCalc spicMeter = null;
    private FileManager fileManager = null;
    private ConfigClass configclass = null;
    private SimpleDateFormat format = null;
    private Date curdate = null;
    private int time = 0;

    public ConfigInit(SPICMeterCalc c) {
        this.spicMeter = c;
        // This one ConfigClass is reused: findInitData fills and returns this same object, so
        // earlier values stay in place when the file is empty.
        this.configclass = new ConfigClass();
        // Reads and writes go through the meter's own file manager, taken once at construction.
        this.fileManager = c.mFilemanager;

    }

    public int getFiledata() {
        return this.time;
    }

    /**
     * param is read at indices 2 to 10, so it needs at least 11 entries; index 0 and 1 are not
     * written.
     */
    @SuppressLint("SimpleDateFormat")
    public boolean saveBasicSettings(String sndir, String[] param, String sn) {
        System.out.println("save file path " + sndir);
        String filename = sndir + "/SIS-20Config.ini";
        try {
            fileManager.write(filename, "Type:" + param[2], false);
            fileManager.write(filename, "SN:" + sn, true);
            // Slots 3 to 7 holding the text NaN are overwritten in the caller's array with the
            // defaults 380, 780, 0.5, 5000 and 200 before they are written.
            if (param[3].equals("NaN")) {
                param[3] = "380";
            }
            fileManager.write(filename, "MinWaveLength(nm):" + param[3], true);
            if (param[4].equals("NaN")) {
                param[4] = "780";
            }
            fileManager.write(filename, "MaxWaveLength(nm):" + param[4], true);
            if (param[5].equals("NaN")) {
                param[5] = "0.5";
            }
            fileManager.write(filename, "MinIntegTime(ms):" + param[5], true);
            if (param[6].equals("NaN")) {
                param[6] = "5000";
            }
            fileManager.write(filename, "MaxIntegTime(ms):" + param[6], true);
            if (param[7].equals("NaN")) {
                param[7] = "200";
            }
            fileManager.write(filename, "MaxSampleTime(ms):" + param[7], true);
            fileManager.write(filename, "LinearCorrect:" + param[8], true);
            fileManager.write(filename, "StayLightCorrect:" + param[9], true);
            int filetime = 0;
            try {
                // A non-numeric param[10] leaves filetime at 0 and only prints the stack trace.
                filetime = Integer.parseInt(param[10]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only an array of exactly 11 entries saves the parsed param[10]; a longer one saves
            // the meter's time field instead.
            if (param.length == 11) {
                fileManager.write(filename, "LastTimeDownLoadFlash:" + filetime, true);
            } else {
                fileManager.write(filename, "LastTimeDownLoadFlash:" + spicMeter.time, true);
            }

            Log.d("saveBasicSettings", "write file success");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Returns false when a write threw; failures are also printed.
        return true;
    }

    public void loadMeterBasicSettings() {
        ConfigClass configclass = findInitData();
        if (configclass != null) {
            spicMeter.DevType = configclass.Type;
            System.out.println("spicMeter.DevType:"+spicMeter.DevType+"found is"+configclass.Type +"time is "+configclass.Time);
            spicMeter.mMeterUserMaxIntTime = configclass.IntTimeMax;
            spicMeter.mMeterUserMinIntTime = configclass.IntTimeMin;
            spicMeter.mLambdaMax = configclass.MaxWL;
            spicMeter.mLambdaMin = configclass.MinWL;
            // Only the exact text ON turns a correction on; any other value, including the empty
            // string from a missing key, turns it off.
            spicMeter.setUseLinearCorrect(configclass.IsLinear.equals("ON") ? true : false);
            spicMeter.setObnoFenCorrect(configclass.IsObnoFen.equals("ON") ? true : false);
            spicMeter.time = configclass.Time;
            Log.d("loadMeterBasicSettings","******Time is "+spicMeter.time);
        }

    }

    public ConfigClass findInitData() {
        // The file is read from the current directory, which is not tied to the sndir given to
        // saveBasicSettings.
        String namecur = fileManager.getCurrentDir();
        String initFile = namecur + "/SIS-20Config.ini";
        String configContent = fileManager.read(initFile);
        System.out.println("findInitData() = " + configContent);
        if (configContent == null || configContent.equals("")) {
            // nothing to parse; keep the previously loaded values
            return configclass;
        }

        // Each value ends at the next ';' after its key, so the file content must separate entries
        // with ';' for the values to be found.
        configclass.Type = foundstr(configContent, "Type:", ";");
        System.out.println("Type =" + configclass.Type);
        configclass.SN = foundstr(configContent, "SN:", ";");
        // A missing key gives -1 through parsefloat and a non-numeric value gives 0, and both are
        // stored as they are.
        configclass.IntTimeMin = parsefloat(foundstr(configContent, "MinIntegTime(ms):", ";"));
        configclass.IntTimeMax = parsefloat(foundstr(configContent, "MaxIntegTime(ms):", ";"));
        configclass.MinWL = parsefloat(foundstr(configContent, "MinWaveLength(nm):", ";"));
        configclass.MaxWL = parsefloat(foundstr(configContent, "MaxWaveLength(nm):", ";"));
        configclass.MaxSampleTime = parsefloat(foundstr(configContent, "MaxSampleTime(ms):", ";"));
        configclass.IsLinear = foundstr(configContent, "LinearCorrect:", ";");
        configclass.IsObnoFen = foundstr(configContent, "StayLightCorrect:", ";");
        // For example, "LastTimeDownLoadFlash:3;" in the content gives Time 3.
        configclass.Time = parseint(foundstr(configContent, "LastTimeDownLoadFlash:", ";"));
        return configclass;
    }

    /**
     * Slot order here is Type, MinWL, MaxWL, IntTimeMin, IntTimeMax, MaxSampleTime, IsLinear,
     * IsObnoFen. This is not the param layout that saveBasicSettings takes, and SN and time are
     * left out.
     */
    public String[] readinit() {
        ConfigClass configclass = findInitData();
        int n = 8;
        String initEata[] = new String[n];
        if (configclass != null) {
            initEata[0] = configclass.Type;
            initEata[1] = "" + configclass.MinWL;
            initEata[2] = "" + configclass.MaxWL;
            initEata[3] = "" + configclass.IntTimeMin;
            initEata[4] = "" + configclass.IntTimeMax;
            initEata[5] = "" + configclass.MaxSampleTime;
            initEata[6] = configclass.IsLinear;
            initEata[7] = configclass.IsObnoFen;
        }
        for (int i = 0; i < initEata.length; i++) {
            System.out.println(initEata[i]);
        }
        return initEata;

    }

    /**
     * Gives -1 for the empty string that foundstr returns when a key is missing. Text that does
     * not parse gives 0 and prints the stack trace; otherwise it gives the parsed value, so "0.5"
     * gives 0.5f.
     */
    public float parsefloat(String str) {
        float z = 0;
        if (str != "") {
            try {
                z = Float.parseFloat(str);
            } catch (NumberFormatException e) {

                e.printStackTrace();
            }
            return z;
        }
        return -1;

    }

    /**
     * Same scheme as parsefloat: a missing key gives -1, "12" gives 12, and "12.5" gives 0 because
     * it is not an integer.
     */
    public int parseint(String str) {
        if (str != "") {
            try {
                return Integer.parseInt(str);
            } catch (Exception e) {

            }
            return 0;
        }
        return -1;

    }

    public void newString(String str, String filename) {
        if (!filename.equals("")) {
            System.out.println("\ufffd\u0478\ufffd\u05b5");
        }
    }

    /**
     * Returns the text between the first str1 and the next str2 after it, or "" if either is
     * absent. Example: with str "Type:A;SN:7;" and str1 "SN:", cnum is 7 and toindex is 11.
     * substring(7,11) gives "SN:7", and dropping the 3 key characters leaves "7".
     */
    public String foundstr(String str, String str1, String str2) {
        int cnum = 0;
        String temp = "";
        cnum = str.indexOf(str1);
        int toindex = str.indexOf(str2, cnum + 1);
        int len = str1.length();
        if (cnum != -1 && toindex != -1) {
            temp = str.substring(cnum, toindex);
            temp = temp.substring(len);

        } else {
            temp = "";
        }
        return temp;

    }

    public void newvalue(float newdat, float olddat) {
        if (newdat > -1) {
        } else if (newdat == -1) {

        }

    }
}
