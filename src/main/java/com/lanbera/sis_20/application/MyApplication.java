/*
 * Holds the app's process-wide state as static fields: spectrum arrays, wavelength range,
 * integration-time limits, correction switches, account values and the drawing-mode list. onCreate
 * first runs init, which loads the mode list from mode.xml and then reads the saved settings from
 * the SharedPreferences file named after the package. The save_* methods write groups of these
 * fields back under the same keys. Screens register Handlers in hList under page tags "0" to "9",
 * and the refresh methods post message codes 3007, 3008, 3010 and 3013 to the pages next to the
 * current index key.
 */
package com.lanbera.sis_20.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lanbera.frame.file.ManageFile;
import com.lanbera.frame.log.HLog;
import com.lanbera.frame.socket.SocketServer;
import com.lanbera.sis_20.app.APP;
import com.lanbera.sis_20.bean.DarwMode;
import com.lanbera.sis_20.bean.Data;
import com.lanbera.sis_20.bean.HandlerList;
import com.lanbera.sis_20.bean.HistoryData;
import com.lanbera.sis_20.bean.ListMode;
import com.lanbera.sis_20.bean.OneData;
import com.lanbera.sis_20.bean.Order;
import com.lanbera.sis_20.bean.UserHabit;
import com.lanbera.sis_20.tool.LibCalcColor_Android;
import com.lanbera.sis_20.ui.NewsFragment;
import com.lanbera.util.GsonUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

/**
 * 全局(初始化ImageLoader);
 */
public class MyApplication extends Application {

	// 是否打开版本升级和帮助 菜单项
	public static boolean openBtnVersionUpdateAndHelp = false;

	/**
	 * The preference key and the value are separate fields. init reads DC under this key, using
	 * the field's current value as the default, and save_test_set writes it back.
	 */
	private static final String SHARED_DC = "DC";
	public static String DC = "DC";

	/**
	 * init reads uploadDataName under this public key. In this class only saveString, called with
	 * this key, can write it.
	 */
	public static String UPLOAD_DATA_NAME = "uploadDataName";
	public static String uploadDataName;

	/**
	 * Set by read_mode_file. If the file read throws, it keeps its previous value, which is null
	 * on first use, and the XML is then not parsed.
	 */
	private String xmlString = null;

	public static String[] file_list = null;
	public static String is_save_auto_name = "test";

	/**
	 * The public key names below are paired with static fields so that callers can pass them to
	 * saveString or saveBoolean. init reads each value under the same name.
	 */
	public static String IS_FIRST_USE = "is_first_use";
	public static boolean is_first_use = true;
	public static String IS_FLASH_READED = "is_flash_readed";
	public static boolean is_flash_readed = false;
	/**
	 * Index of the current page. The refresh methods match it against hList tags, so it must stay
	 * within the tag range 0 to 9 for a page to be notified.
	 */
	public static int key = 0;
	public static String app_name = "";
	public static boolean Zero_Detector_Returned = false;
	public static String IS_BOUND = "isBound";
	public static boolean isBound = false; // 是否绑定
	public static boolean is_contrast_mode = false; // 是否为对比模式
	public static boolean is_debug_zero = false; // 是否为更改零点
	public static String token; // token
	public static String userName; // 用户名
	public static boolean userLogin = false; // 用户是否登录
	public static String apiKey; // apiKey
	public static String secret; // secret
	public static float[] sampleAD; // sample
	public static float[] sampleADZero; // sample

	public static String USER_LOGIN = "user_login";
	public static String TOKEN = "token";
	public static String USER_NAME = "user_name";
	public static String PASSWORD = "password";

	public static String API_KEY = "api_key";
	public static String SECRET = "secret";
	public static String password;

	public static boolean bDemoMode = false; // 演示模式
	public static boolean bDemoModeExit = false; // 演示模式退出
	public static boolean bLoadImage;
	public static boolean isOnlyETestMode = false; // 测量模式
	public static boolean startTest = false; // 测试状态
	public static long lLastTime;

	public static final int BTFLASH = 1;
	public static final int BTOK = 2;
	public static float WEAK_AD = 3000; // 最强AD值
	public static boolean OVER_WEAK = false;

	public static boolean is_DataReadyForSave = true;

	public static String SELECT_PARA = "select_para";
	/**
	 * Parameter selection flags restored from JSON in init. When nothing usable is stored, this
	 * becomes 17 false entries.
	 */
	public static boolean[] selected = null; // 是否选中
	public static String DEVICE_SN = "device_sn";
	/**
	 * Never null once init has run. A missing or unparsable stored list is replaced by an empty
	 * one.
	 */
	public static ArrayList<String> sn = null;

	public static int[] data_place = null;
	public static int data_position = 0;
	public static int[] place = null;
	public static int position = 0;
	public static int progress = 0;
	public static String number = "A0001"; // 序列号
	public static String dev_type = "A"; // 设备类型
	public static String type = "A"; // 设备类型
	public static String userId = "B123456"; // 软件账号
	public static String path = null; // 图片路径
	public static String[] name;
	public static int width;
	public static Toast toast;
	// 密码
	public static String Pass = "1234";
	// ip地址
	public static String server_ip = "192.168.1.1";
	// 设置端口
	public static String server_post = "8080";

	// 蓝牙连接
	public static String S_Connect = "BT";
	// 连接状态
	public static boolean is_connect = false;
	public static boolean instrument_isconnect;
	// 延时设置
	public static String dormancy_time = "10";

	public static Bitmap spectrum_bitmap;
	/**
	 * setSpectrum_num replaces this only with a non-null array, so after the first spectrum
	 * arrives a null argument cannot clear it.
	 */
	public static float[] spectrum_num = null;
	// 波段
	public static float start_wavelengh = 380;
	public static float stop_wavelengh = 780;
	public static int average_number = 2;

	public static float integral_time = 100;

	/**
	 * Copied from integral_time's initializer when the class loads, so it starts at 100. It does
	 * not follow a different integral_time that init later loads from preferences.
	 */
	public static float zeroIntTime = integral_time;

	public static float auto_integral_time = 200;

	/**
	 * Read and saved as an int under INTEGRAL_TIME_HIGHT, unlike integral_time, which is stored as
	 * a float.
	 */
	public static int integral_time_hight = 5000;
	// 最小积分时间
	public static float min_integral_time = (float) 0.1;
	// 最大积分时间
	public static float max_integral_time = 5000;
	public static String mac;

	public static int x_num = 8;
	public static int y_num = 8;

	public static float[] contrast_spectrum_num;

	/**
	 * Saved together with its int counterpart, e1 and s_p1 in save_parameter, and restored in
	 * init.
	 */
	public static float Parameter_setting_one = (float) 0.01;
	private static final String PARAMETER_SETTING_ONE = "Parameter_setting_one";
	public static int Parameter_setting_one_int = 0;
	private static final String PARAMETER_SETTING_ONE_INT = "Parameter_setting_one_int";

	public static float e1 = 100;
	private static final String E1 = "e1";

	public static float s_p1 = 1;
	private static final String S_P1 = "s_p1";
	// Wifi热点SSID
	public static String wifi_ssid = "SPECTRO_AP";
	// Wifi热点PASS
	public static String wifi_pass = "123456";

	public static String version;
	public static String USER_WHITE_LIST = "user_white_list";
	public static boolean isWhiteList = false; // 是否设置白名单
	public static boolean bNewServerMethod = true;

	public static SocketServer server; // socketServer

	public static float[] SpectrumDecide_num;

	public static int[] datas_position = null;
	public static List<OneData> datas;
	public static List<OneData> contrast_datas = null;
	public static List<HistoryData> historyDatas_standard = null;
	public static List<HistoryData> historyDatas = null;

	/**
	 * Rebuilt with a fixed ReadConfig command and parameter list each time onCreate runs.
	 */
	public static Order order;
	public static int Port = 6000;
	public static String Ip = "127.0.0.1";
	/**
	 * init chooses S_Connect from this value: 0 gives "BT" and any other value gives "Wifi".
	 * save_UserInfo stores it under CONNECT.
	 */
	public static int Connect;
	public static int Language = 0;

	/**
	 * Private key written by both save_UserInfo and the static save_Language, so either path
	 * updates the same stored language.
	 */
	private static String LANGUAGE = "language";
	public static UserHabit habit;

	public static String user_save_name;

	/**
	 * UI Handler List
	 */
	public static List<HandlerList> hList = new ArrayList<HandlerList>();

	/** Removes the hList entries that hold this handler, so a finished screen is neither held nor sent messages. */
	public static void removeHandler(Handler handler) {
		// Walks backward so that removing an entry does not shift the next one past the index.
		// Every entry holding this handler is removed, not just the first.
		for (int i = hList.size() - 1; i >= 0; i--) {
			if (hList.get(i).getHandler() == handler) {
				hList.remove(i);
			}
		}
	}
	// ---------------以下数据需要持久化保存---------------
	// 是否为单次测试
	public static boolean is_one = true;
	/**
	 * Keys for the test settings below. save_test_set writes them and init reads them back.
	 */
	private final static String IS_ONE = "is_one";
	// 是否自动保存
	public static boolean is_save_auto = false;
	private final static String IS_SAVE_AUTO = "is_save_auto";
	private final static String IS_SAVE_AUTO_NAME = "is_save_auto_name";
	// 是否自动积分
	public static boolean is_integral_auto = false;
	private final static String IS_INTEGRAL_AUTO = "is_integral_auto";
	// 是否为活动光模式
	public static boolean is_agile_low = false;
	private final static String IS_AGILE_LOW = "is_agile_low";
	// 积分时间
	private final static String INTEGRAL_TIME = "integral_time";
	private final static String INTEGRAL_TIME_HIGHT = "integral_time_hight";
	// 平均次数
	private final static String AVERAGE_NUMBER = "average_number";
	// 是否为亮度模式
	private final static String IS_LUM = "is_lum";

	private final static String IS_CONTRAST_MODE = "is_contrast_mode";
	private final static String USER_SAVE_NAME = "user_save_name";

	private final static String PASS = "pass";

	/**
	 * Starts empty. It is replaced by the list parsed from mode.xml when that file is read or
	 * copied successfully, and otherwise stays empty.
	 */
	public static List<DarwMode> list = new ArrayList<DarwMode>();
	public static ListMode listMode;

	public static Bitmap GetBitmapFromSDcard(String filepath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 50; // 宽高缩小为原来的五十分之一
		Bitmap bitmap = null;

		// The stream is closed in the finally block even when decoding throws. A failure to close
		// is only printed.
		File file = new File(filepath);
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				try {
					bitmap = BitmapFactory.decodeStream(fis, null, options);
				} finally {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		// A missing or undecodable file returns null.
		if (bitmap != null) {
			System.out.println("path = GetBitmapFromSDcard bitmap "
					+ bitmap.getByteCount());
		}
		return bitmap;
	}

	/**
	 * Sends a fresh Message with code what to every registered handler whose tag equals name. With
	 * is_s true, a Bundle pairs key_strs[g] with info[g], so info must be at least as long as
	 * key_strs. With is_s false, both arrays may be null.
	 */
	public static void SendUpdate_UI(String name, int what,
									 String[] key_strs, String[] info, boolean is_s) {
		System.out.println("--------->SendUpdate_UI");
		for (int i = 0; i < hList.size(); i++) {
			if (hList.get(i).getTag().equals(name)) {
				// Each handler gets its own Message because a Message can be queued on only one
				// handler at a time.
				Message msg = new Message();
				if (is_s) {
					Bundle data = new Bundle();
					for (int g = 0; g < key_strs.length; g++) {
						data.putString(key_strs[g], info[g]);
					}
					msg.setData(data);
				}
				msg.what = what;
				hList.get(i).getHandler().sendMessage(msg);
			}
		}
	}

	/**
	 * Clears NewsFragment.is_firsts and posts 3007 to the pages beside key. It then copies the
	 * image path into NewsFragment and, when the path is set, sends 3013 to page "9".
	 */
	public static void refurbish_UI() {
		HLog.s("refurbish_UI____key  ", key + "   refurbish_UI  " + hList.size());
		NewsFragment.is_firsts = false;
		for (int i = 0; i < hList.size(); i++) {
			// For key 0 there is no previous page, so the tag "-1" is never compared.
			if (key - 1 >= 0){
				if (hList.get(i).getTag().equals(key - 1 + "")) {
					// obtainMessage sets the target to this handler, so sendMessage delivers it on
					// that handler's thread.
					Message msg = hList.get(i).getHandler().obtainMessage();
					msg.what = 3007;
					hList.get(i).getHandler().sendMessage(msg);
				}
			}
			// The current page and the next one are notified only while key + 1 <= 9, so for key 9
			// only the previous page is notified. For key 3 the tags notified are "2", "3"
			// and "4".
			if (key + 1 <= 9) {
				if (hList.get(i).getTag().equals(key + 1 + "")) {
					Message msg = hList.get(i).getHandler().obtainMessage();
					msg.what = 3007;
					hList.get(i).getHandler().sendMessage(msg);
				}
				if (hList.get(i).getTag().equals(key + "")) {
					Message msg = hList.get(i).getHandler().obtainMessage();
					msg.what = 3007;
					hList.get(i).getHandler().sendMessage(msg);
				}
			}
		}

		// This runs after the loop, so page "9" gets 3013 in addition to any 3007 it received as a
		// neighbour.
		NewsFragment.path = MyApplication.path;
		if (NewsFragment.path != null) {
			SendUpdate_UI("9", 3013, null, null, false);
		}
	}

	/**
	 * Sends the same 3007 notifications as refurbish_UI, but leaves NewsFragment.is_firsts and the
	 * image path untouched.
	 */
	public static void refurbish_UI_s() {
		HLog.s("refurbish_UI____key", " refurbish_UI_s   " + key);
		for (int i = 0; i < hList.size(); i++) {
			if (key - 1 >= 0){
				if (hList.get(i).getTag().equals(key - 1 + "")) {
					Message msg = hList.get(i).getHandler().obtainMessage();
					msg.what = 3007;
					hList.get(i).getHandler().sendMessage(msg);
				}
			}
			if (key + 1 <= 9) {
				if (hList.get(i).getTag().equals(key + 1 + "")) {
					Message msg = hList.get(i).getHandler().obtainMessage();
					msg.what = 3007;
					hList.get(i).getHandler().sendMessage(msg);
				}
				if (hList.get(i).getTag().equals(key + "")) {
					Message msg = hList.get(i).getHandler().obtainMessage();
					msg.what = 3007;
					hList.get(i).getHandler().sendMessage(msg);
				}
			}
		}
	}

	public static float[] getSpectrum_num() {
		return spectrum_num;
	}

	/**
	 * Posts 3008 to the handlers tagged "0" and "1" only, whatever key is.
	 */
	public static void sendUpdate() {
		for (int i = 0; i < MyApplication.hList.size(); i++) {
			if (MyApplication.hList.get(i).getTag().equals("" + 0)) {
				Message msg = MyApplication.hList.get(i).getHandler()
						.obtainMessage();
				msg.what = 3008;
				MyApplication.hList.get(i).getHandler().sendMessage(msg);
			}
			if (MyApplication.hList.get(i).getTag().equals("" + 1)) {
				Message msg = MyApplication.hList.get(i).getHandler()
						.obtainMessage();
				msg.what = 3008;
				MyApplication.hList.get(i).getHandler().sendMessage(msg);
			}
		}
	}

	/**
	 * Posts 3010 to pages "0" and "1". The messages carry no data, so the islum argument does not
	 * reach the handlers.
	 */
	public static void sendUpdate_islum(String islum) {
		for (int i = 0; i < MyApplication.hList.size(); i++) {
			if (MyApplication.hList.get(i).getTag().equals("" + 0)) {
				Message msg = MyApplication.hList.get(i).getHandler()
						.obtainMessage();
				msg.what = 3010;
				MyApplication.hList.get(i).getHandler().sendMessage(msg);
			}
			if (MyApplication.hList.get(i).getTag().equals("" + 1)) {
				Message msg = MyApplication.hList.get(i).getHandler()
						.obtainMessage();
				msg.what = 3010;
				MyApplication.hList.get(i).getHandler().sendMessage(msg);
			}
		}

	}

	/**
	 * Runs the notification on a new thread, and each handler then processes 3007 on its own
	 * looper. For key 3 the order is tags "2" and "4", then "3", then "0". For key 0 the order is
	 * "1", then "0" once.
	 */
	public static void setSpectrum_num(final float[] spectrum) {
		new Thread() {
			@Override
			public void run() {
				// A null argument keeps the previous spectrum, but the pages are still told to
				// redraw.
				if (spectrum != null) {
					MyApplication.spectrum_num = spectrum;
				}
				NewsFragment.is_firsts = false;
				for (int i = 0; i < MyApplication.hList.size(); i++) {
					if (key - 1 >= 0){
						if (MyApplication.hList.get(i).getTag()
								.equals((key - 1) + "")) {
							Message msg = MyApplication.hList.get(i).getHandler()
									.obtainMessage();
							msg.what = 3007;
							MyApplication.hList.get(i).getHandler()
									.sendMessage(msg);
						}
					}
					// The bound here is 9, the last page as in refurbish_UI, so the next page is
					// notified only for key <= 8. The current page is notified separately below
					// whatever key is.
					if (key + 1 <= 9) {
						if (MyApplication.hList.get(i).getTag()
								.equals((key + 1) + "")) {
							Message msg = MyApplication.hList.get(i).getHandler()
									.obtainMessage();
							msg.what = 3007;
							MyApplication.hList.get(i).getHandler()
									.sendMessage(msg);
						}
					}
				}

				for (int i = 0; i < MyApplication.hList.size(); i++) {
					if (MyApplication.hList.get(i).getTag().equals(key + "")) {
						Message msg = MyApplication.hList.get(i).getHandler()
								.obtainMessage();
						msg.what = 3007;
						MyApplication.hList.get(i).getHandler().sendMessage(msg);
					}
				}

				// Page 0 was already notified as the current page when key is 0. This guard keeps
				// it from getting a second 3007.
				if (key != 0) {
					for (int i = 0; i < MyApplication.hList.size(); i++) {
						if (MyApplication.hList.get(i).getTag().equals(0 + "")) {
							Message msg = MyApplication.hList.get(i)
									.getHandler().obtainMessage();
							msg.what = 3007;
							MyApplication.hList.get(i).getHandler()
									.sendMessage(msg);
						}
					}
				}
				System.out.println("通知2...");
			};
		}.start();
	}

	/**
	 * Follows the same notification order as setSpectrum_num without replacing the spectrum.
	 * Instead it sets NewsFragment.is_firsts to is_zero before any page is told to redraw.
	 */
	public static void updateSpectrum_num(final boolean is_zero) {
		new Thread() {
			@Override
			public void run() {
				NewsFragment.is_firsts = is_zero;
				for (int i = 0; i < MyApplication.hList.size(); i++) {
					if (key - 1 >= 0){
						if (MyApplication.hList.get(i).getTag()
								.equals((key - 1) + "")) {
							Message msg = MyApplication.hList.get(i).getHandler()
									.obtainMessage();
							msg.what = 3007;
							MyApplication.hList.get(i).getHandler()
									.sendMessage(msg);
						}
					}
					if (key + 1 <= 9) {
						if (MyApplication.hList.get(i).getTag()
								.equals((key + 1) + "")) {
							Message msg = MyApplication.hList.get(i).getHandler()
									.obtainMessage();
							msg.what = 3007;
							MyApplication.hList.get(i).getHandler()
									.sendMessage(msg);
						}
					}
				}

				for (int i = 0; i < MyApplication.hList.size(); i++) {
					if (MyApplication.hList.get(i).getTag().equals(key + "")) {
						Message msg = MyApplication.hList.get(i).getHandler()
								.obtainMessage();
						msg.what = 3007;
						MyApplication.hList.get(i).getHandler().sendMessage(msg);
					}
				}

				if (key != 0) {
					for (int i = 0; i < MyApplication.hList.size(); i++) {
						if (MyApplication.hList.get(i).getTag().equals(0 + "")) {
							Message msg = MyApplication.hList.get(i)
									.getHandler().obtainMessage();
							msg.what = 3007;
							MyApplication.hList.get(i).getHandler()
									.sendMessage(msg);
						}
					}
				}
			};
		}.start();
	}

	/**
	 * Reads the field declared below it. Static initializers have finished before any call, so the
	 * order of declaration does not matter here.
	 */
	public static int[] getPosition_data() {
		return position_data;
	}

	public static void setPosition_data(int[] position_data) {
		MyApplication.position_data = position_data;
	}

	public static int[] position_data = null;

	public static boolean is_linetype_revise = false;// 线型修正
	public static boolean is_mixed_light_revise = false;// 混光修正
	public static boolean is_eve_emes = false;// 开关不合
	public static boolean is_E = false;// 是否开启E1

	private final static String IS_MIXED_LIGHT_REVISE = "is_mixed_light_revise";
	private final static String IS_LINETYPE_REVISE = "is_linetype_revise";
	private final static String IS_EVE_EMES = "is_eve_emes";
	private final static String IS_E = "is_E";

	private final static String START_WAVELENGH = "start_wavelengh";
	private final static String STOP_WAVELENGH = "stop_wavelengh";
	private final static String MIN_INTEGRAL_TIME = "min_integral_time";
	private final static String MAX_INTEGRAL_TIME = "max_integral_time";

	private final static String X_NUM = "x_num";
	private final static String Y_NUM = "y_num";

	private final static String S_CCT = "s_cct";
	private final static String S_E1 = "s_e1";
	private final static String S_AGILE_LOW = "s_agile_low";

	private final static String LX_STD = "LX_STD";
	private final static String LX_GAIN = "LX_GAIN";

	/**
	 * These two values and s_agile_low are saved together by save_cct_e1 and restored in init.
	 */
	public static float s_cct = 2856;// 色温设置
	public static float s_e1 = 1001;// E1设置

	/**
	 * Persisted as a pair by save_Detector_decide. lx_gain is read back as an int inside its own
	 * try block.
	 */
	public static float lx_std = 100;
	public static int lx_gain = 1;
	public static boolean s_agile_low = true;
	public static int iNum;

	public static int[] SampleAD;

	public static String lan_name = "蓝牙";
	public static String[] lan_name_list = null;
	public static int lan_name_position = 0;

	public static boolean advanced = false;// 是否为高级模式
	public static boolean new_version = false;// 是否有新版本
	public static boolean is_advanced = false;// 是否为高级模式

	/**
	 * Both objects exist from class load, so readers see a non-null Data unless setData is passed
	 * null.
	 */
	public static Data data = new Data();
	public static Data contrast_data = new Data();

	/**
	 * These key names are instance fields, so only instance methods such as init and save_UserInfo
	 * can use them. init reads TYPE, NUMBER and USERID with a null default.
	 */
	private String TYPE = "type";
	private String NUMBER = "number";
	private String USERID = "userId";
	private String IP = "ip";
	private String PORT = "port";
	private String CONNECT = "connect";

	public static Data getData() {
		return data;
	}

	public static void setData(Data data) {
		MyApplication.data = data;
	}

	/**
	 * An instance accessor over the static list. setList therefore replaces the list for the whole
	 * process, not just for this instance.
	 */
	public List<DarwMode> getList() {
		return list;
	}

	public void setList(List<DarwMode> list) {
		MyApplication.list = list;
	}

	@Override
	public void onCreate() {
		// init must run first so that mode.xml and the saved preferences are in the static fields
		// before anything else starts.
		super.onCreate();
		init();
		// ImageLoader has to be configured once before any screen uses ImageLoader.getInstance()
		// to load images.
		initImageLoader(getApplicationContext());

		order = new Order();
		order.setCMD("ReadConfig?");
		order.setState("OK");
		order.setParameters(new String[]{"SPIC120_J0000002", "B", "380.0",
				"780.0", "5.0", "5000.0", "200.0", "ON", "ON"});
		order.setEND("END");
		// If the package lookup throws, version stays null and the error is only printed.
		try {
			String packname = this.getPackageName();
			PackageManager packageManager = this.getPackageManager();
			PackageInfo packInfo;
			packInfo = packageManager.getPackageInfo(packname, 0);
			version = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reads the address from the Wi-Fi connection info through getSystemService.
		mac = getLocalMacAddress();

		// Color-library setup runs off the main thread. Code that calls LibCalcColor_Android right
		// after onCreate may run before CIE_Init has finished.
		new Thread() {
			public void run() {
				initSystem();
			};
		}.start();
	}

	/**
	 * Passes the app's AssetManager to CIE_Init. An IOException is printed and the library is left
	 * without the data it failed to read.
	 */
	public void initSystem() {
		// 利用Assets初始化色度计算库
		AssetManager am = getResources().getAssets();
		try {
			LibCalcColor_Android.GetInstance().CIE_Init(am);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	/**
	 * Sets a worker priority of NORM_PRIORITY - 2, which is 5 - 2 = 3. It keeps one cached size
	 * per image in memory, names disk-cache files by MD5, processes the newest request first
	 * (LIFO) and writes debug logs.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Reads APP.PATH/mode.xml and parses it into listMode and list. Empty text skips parsing. A
	 * parse error returns early, leaving listMode and list as they were.
	 */
	private void read_mode_file() {
		try {
			xmlString = ManageFile.read_txt_file(APP.PATH + "/mode.xml");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		XStream xStream = createModeXStream();
		if (xmlString != null && !"".equals(xmlString)) {
			try {
				listMode = (ListMode) xStream.fromXML(xmlString);
			} catch (RuntimeException e) {
				e.printStackTrace();
				return;
			}
			// Assigned only after a successful parse, so a bad file does not clear the existing
			// list.
			list = listMode.getList();

			System.out.println("read_mode_file list.size() = " + list.size());
		}
	}

	/**
	 * Both load paths use this builder, so the XML copied from the assets and the file saved later
	 * are parsed with the same alias and type rules.
	 */
	private static XStream createModeXStream() {
		XStream xStream = new XStream();
		// XML written for this mapper names classes with the "mode" prefix in place of
		// com.lanbera.sis_20, so mode.xml files depend on this alias.
		xStream.aliasPackage("mode", "com.lanbera.sis_20");
		// Starts by denying every type, then allows only null, primitives, arrays, String,
		// collections, maps and classes under com.lanbera.sis_20. Removing the last wildcard rule
		// would make ListMode and DarwMode fail to parse.
		xStream.addPermission(NoTypePermission.NONE);
		xStream.addPermission(NullPermission.NULL);
		xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xStream.addPermission(ArrayTypePermission.ARRAYS);
		xStream.allowTypes(new Class[]{String.class});
		xStream.allowTypeHierarchy(Collection.class);
		xStream.allowTypeHierarchy(Map.class);
		xStream.allowTypesByWildcard(new String[]{"com.lanbera.sis_20.**"});
		return xStream;
	}

	public AssetManager getAssetManager() {
		return getResources().getAssets();
	}

	/**
	 * On first run, when APP.PATH/mode.xml is missing, copies mode.xml from the assets to that
	 * path and parses it. Otherwise it delegates to read_mode_file.
	 */
	private void is_exists_mode() {
		File file = new File(APP.PATH + "/mode.xml");
		if (!file.exists()) {
			AssetManager am = getResources().getAssets();
			try {
				InputStream is = am.open("mode.xml");
				// available() is taken as the whole asset size, and a single read fills the buffer
				// that is then decoded as UTF-8.
				int lenght = is.available();// 获取文件的字节个数
				// 创建byte数组
				byte[] buffer = new byte[lenght];
				// 将文件中的数据读到byte数组中
				is.read(buffer);
				String xml = EncodingUtils.getString(buffer, "UTF-8");

				XStream xStream = createModeXStream();
				if (xml != null && !"".equals(xml)) {
					// Parses only when save_txt_file returns 0. If the write fails, list stays
					// empty for this run and the copy is tried again on the next start, because
					// the file still does not exist.
					if (ManageFile.save_txt_file(APP.PATH + "/mode.xml", xml) == 0) {
						listMode = (ListMode) xStream.fromXML(xml);
						System.out.println("listMode = "
								+ Arrays.toString(listMode.getIsSelect()));
						list = listMode.getList();
					}
				}

				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// 通过Xstream框架读取模式
			read_mode_file();
		}
	}

	/**
	 * Each value is read with the field's current value as its default, so a missing key keeps the
	 * initializer. TYPE, NUMBER and USERID use a null default instead, so those fields become null
	 * when nothing is stored.
	 */
	private void init() {
		is_exists_mode();

		SharedPreferences sp = this.getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		is_first_use = sp.getBoolean(IS_FIRST_USE, is_first_use);
		is_flash_readed = sp.getBoolean(IS_FLASH_READED, is_flash_readed);
		isBound = sp.getBoolean(IS_BOUND, isBound);
		type = sp.getString(TYPE, null);
		number = sp.getString(NUMBER, null);
		userId = sp.getString(USERID, null);
		password = sp.getString(PASSWORD, password);
		// The device serial list is stored as JSON. When parsing yields null, an empty list is
		// used instead.
		sn = GsonUtil.fromJson(sp.getString(DEVICE_SN, ""), ArrayList.class);
		if (sn == null) {
			sn = new ArrayList<String>();
		}
		selected = GsonUtil.fromJson(sp.getString(SELECT_PARA, ""),
				boolean[].class);
		if (selected == null) {
			selected = new boolean[17];
		}
		userName = sp.getString(USER_NAME, userName);
		userLogin = sp.getBoolean(USER_LOGIN, userLogin);
		token = sp.getString(TOKEN, token);
		apiKey = sp.getString(API_KEY, apiKey);
		secret = sp.getString(SECRET, secret);
		isWhiteList = sp.getBoolean(USER_WHITE_LIST, isWhiteList);

		is_one = sp.getBoolean(IS_ONE, is_one);
		is_save_auto = sp.getBoolean(IS_SAVE_AUTO, is_save_auto);
		is_save_auto_name = sp.getString(IS_SAVE_AUTO_NAME, is_save_auto_name);
		is_integral_auto = sp.getBoolean(IS_INTEGRAL_AUTO, is_integral_auto);
		is_agile_low = sp.getBoolean(IS_AGILE_LOW, is_agile_low);
		// getFloat throws ClassCastException when the key was stored with another type. The empty
		// catch then keeps the default of 100.
		try {
			integral_time = sp.getFloat(INTEGRAL_TIME, integral_time);
		} catch (Exception e) {
		}
		integral_time_hight = sp.getInt(INTEGRAL_TIME_HIGHT,
				integral_time_hight);
		average_number = sp.getInt(AVERAGE_NUMBER, average_number);
		isOnlyETestMode = sp.getBoolean(IS_LUM, isOnlyETestMode);
		is_contrast_mode = sp.getBoolean(IS_CONTRAST_MODE, is_contrast_mode);
		user_save_name = sp.getString(USER_SAVE_NAME, user_save_name);
		uploadDataName = sp.getString(UPLOAD_DATA_NAME, uploadDataName);

		DC = sp.getString(SHARED_DC, DC);
		Parameter_setting_one = sp.getFloat(PARAMETER_SETTING_ONE,
				Parameter_setting_one);
		Parameter_setting_one_int = sp.getInt(PARAMETER_SETTING_ONE_INT,
				Parameter_setting_one_int);
		e1 = sp.getFloat(E1, e1);
		s_p1 = sp.getFloat(S_P1, s_p1);
		Pass = sp.getString(PASS, Pass);

		// Connect is not read from preferences here, so S_Connect follows Connect's value at the
		// time init runs.
		if (Connect == 0) {
			S_Connect = "BT";
		} else {
			S_Connect = "Wifi";
		}
		Language = sp.getInt(LANGUAGE, Language);
		start_wavelengh = sp.getFloat(START_WAVELENGH, start_wavelengh);
		stop_wavelengh = sp.getFloat(STOP_WAVELENGH, stop_wavelengh);
		min_integral_time = sp.getFloat(MIN_INTEGRAL_TIME, min_integral_time);
		max_integral_time = sp.getFloat(MAX_INTEGRAL_TIME, max_integral_time);

		is_mixed_light_revise = sp.getBoolean(IS_MIXED_LIGHT_REVISE,
				is_mixed_light_revise);
		is_linetype_revise = sp.getBoolean(IS_LINETYPE_REVISE,
				is_linetype_revise);
		is_eve_emes = sp.getBoolean(IS_EVE_EMES, is_eve_emes);
		is_E = sp.getBoolean(IS_E, is_E);
		x_num = sp.getInt(X_NUM, x_num);
		y_num = sp.getInt(Y_NUM, y_num);

		s_cct = sp.getFloat(S_CCT, s_cct);
		s_e1 = sp.getFloat(S_E1, s_e1);
		lx_std = sp.getFloat(LX_STD, lx_std);
		// As with integral_time, a value stored under another type is caught, and lx_gain keeps 1.
		// Here the exception is printed.
		try {
			lx_gain = sp.getInt(LX_GAIN, lx_gain);
		} catch (Exception e) {
			e.printStackTrace();
		}
		s_agile_low = sp.getBoolean(S_AGILE_LOW, s_agile_low);
	}

	/**
	 * Writes the account and connection fields in one commit. commit writes to disk on the calling
	 * thread, and its success result is ignored.
	 */
	@SuppressLint("CommitPrefEdits")
	public void save_UserInfo() {
		SharedPreferences sp = this.getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(TYPE, type);
		editor.putString(NUMBER, number);
		editor.putString(USERID, userId);
		editor.putString(PASS, Pass);
		editor.putString(IP, Ip);
		editor.putInt(PORT, Port);
		editor.putInt(CONNECT, Connect);
		editor.putInt(LANGUAGE, Language);
		editor.commit();
	}

	@SuppressLint("CommitPrefEdits")
	public static void save_Language(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt(LANGUAGE, Language);
		editor.commit();
	}

	@SuppressLint("CommitPrefEdits")
	public void save_test_set() {

		SharedPreferences sp = this.getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean(IS_ONE, is_one);
		editor.putBoolean(IS_SAVE_AUTO, is_save_auto);
		editor.putString(IS_SAVE_AUTO_NAME, is_save_auto_name);
		editor.putBoolean(IS_INTEGRAL_AUTO, is_integral_auto);
		editor.putBoolean(IS_AGILE_LOW, is_agile_low);
		editor.putFloat(INTEGRAL_TIME, integral_time);
		editor.putInt(INTEGRAL_TIME_HIGHT, integral_time_hight);
		editor.putInt(AVERAGE_NUMBER, average_number);
		editor.putBoolean(IS_LUM, isOnlyETestMode);
		editor.putBoolean(IS_CONTRAST_MODE, is_contrast_mode);
		editor.putString(USER_SAVE_NAME, user_save_name);
		editor.putString(SHARED_DC, DC);
		editor.commit();
	}

	@SuppressLint("CommitPrefEdits")
	public void save_user_save_name() {
		SharedPreferences sp = this.getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();

		editor.putString(USER_SAVE_NAME, user_save_name);
		editor.commit();
	}

	@SuppressLint("CommitPrefEdits")
	public void save_parameter() {
		SharedPreferences sp = this.getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();

		editor.putFloat(PARAMETER_SETTING_ONE, Parameter_setting_one);
		editor.putInt(PARAMETER_SETTING_ONE_INT, Parameter_setting_one_int);

		editor.putFloat(E1, e1);
		editor.putFloat(S_P1, s_p1);

		editor.commit();
	}

	@SuppressLint("CommitPrefEdits")
	public void save_basic_optics_set() {
		SharedPreferences sp = this.getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();

		editor.putFloat(START_WAVELENGH, start_wavelengh);
		editor.putFloat(STOP_WAVELENGH, stop_wavelengh);
		editor.putFloat(MIN_INTEGRAL_TIME, min_integral_time);
		editor.putFloat(MAX_INTEGRAL_TIME, max_integral_time);

		editor.putBoolean(IS_MIXED_LIGHT_REVISE, is_mixed_light_revise);
		editor.putBoolean(IS_LINETYPE_REVISE, is_linetype_revise);
		editor.putBoolean(IS_EVE_EMES, is_eve_emes);
		editor.putBoolean(IS_E, is_E);
		editor.commit();
	}

	/**
	 * Writes x_num and y_num, which default to 8 each when never saved.
	 */
	public void save_xy_num_set() {
		SharedPreferences sp = this.getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();

		editor.putInt(X_NUM, x_num);
		editor.putInt(Y_NUM, y_num);
		editor.commit();
	}

	/**
	 * Writes only the flag that init reads under IS_FLASH_READED.
	 */
	public void save_is_flash_readed() {
		SharedPreferences sp = this.getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean(IS_FLASH_READED, is_flash_readed);
		editor.commit();
	}

	/**
	 * Writes s_cct, s_e1 and s_agile_low together, matching the three reads in init.
	 */
	public void save_cct_e1() {
		SharedPreferences sp = this.getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();

		editor.putFloat(S_CCT, s_cct);
		editor.putFloat(S_E1, s_e1);
		editor.putBoolean(S_AGILE_LOW, s_agile_low);

		editor.commit();
	}

	/**
	 * Writes lx_std as a float and lx_gain as an int. init expects those same types.
	 */
	public void save_Detector_decide() {
		SharedPreferences sp = this.getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();

		editor.putFloat(LX_STD, lx_std);
		editor.putInt(LX_GAIN, lx_gain);

		editor.commit();
	}

	/**
	 * Uses the same preference file as init, named after the package. A value written under a key
	 * that init reads is picked up on the next start.
	 */
	public static void saveString(String Key, String param, Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		Editor editor = sp.edit();

		editor.putString(Key, param);
		editor.commit();
	}

	/**
	 * The boolean counterpart of saveString, writing to the same file with one commit per call.
	 */
	public static void saveBoolean(String Key, boolean param, Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		Editor editor = sp.edit();

		editor.putBoolean(Key, param);
		editor.commit();
	}
}
