/*
 * Runs the phone side of a link to one Bluetooth spectral meter. Client commands arrive through
 * msgExcute and are dispatched by number in LowDealWithRespondCMD. Most become tasks on a
 * six-thread pool that call spic_command and spicMeter and then answer through respondcmd. run()
 * must go first: it loads the meter's calibration files, reads the battery, starts a one-second
 * heartbeat timer and sets BTDevStatus to 2 before entering the Looper. The heartbeat sends
 * command 320 down the same dispatch path, and a failed battery check there calls closethread,
 * which stops the pool, looper, timer and socket. Calibration data also moves between local files
 * and the meter's flash, as an LZSS-compressed body in region 1 behind a fixed 119-byte header in
 * region 0; the command and calculation objects, the SN, the status and the flash read progress
 * are static, so constructing a new instance replaces what every instance uses.
 */
package cn.lanbera.lowerServer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.util.Log;

import cn.lanbera.common.CommonHandler;
import cn.lanbera.common.ConfigClass;
import cn.lanbera.common.LZSSInputArray;
import cn.lanbera.common.LZSSOutputArray;
import cn.lanbera.core.ColorDataSPIC;
import cn.lanbera.core.SPICMeterCalc;
import cn.lanbera.core.Tool;

import com.ble.ble_sdk_demo.LeProxy;
import com.lanbera.frame.socket.SocketServer;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.ui.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @category 与蓝牙仪器连接的通讯线程 包含接受和发送
 * */
@TargetApi(9)
public class BT_CommunicationThread extends Thread {
	private static final String TAG = "BT_CommunicationThread";
	public Looper looper;
	int time = 0;
	/**
	 * Detector level last requested by measDetectorThread, parsed from its para[2].
	 */
	int level = -1;
	/**
	 * Static Bluetooth socket that cancelsock closes and clears; nothing in this class assigns it.
	 */
	public static BluetoothSocket mmSocket;

	Gson gson = new GsonBuilder().create();
	/**
	 * Heartbeat tick counter: the timer task adds one each second and fires command 320 once it
	 * passes 2. setBtHeartZero, the heartbeat branch of getChargeThread and a cancelled
	 * auto-integration reset it, which postpones the next heartbeat.
	 */
	public int btcount = 0;
	private CommonHandler commandHandler = null;

	InputStream tmpIn = null;

	/**
	 * Set by the timer just before it dispatches command 320 with a null map;
	 * LowDealWithRespondCMD reads it to skip parameter parsing, and getChargeThread clears it to
	 * tell a heartbeat from a client's battery query.
	 */
	public boolean isBTheartBeat = false;
	/**
	 * Static, so closeheartTimer called on any instance cancels the single shared heartbeat task
	 * and timer.
	 */
	static TimerTask bthearttimerTask;
	static Timer bthearttimer;
	/**
	 * Cache of the four Wi-Fi values: readWifiThread fills it from the meter only while slot 0 is
	 * null, and setWifiThread updates it after a successful write so unchanged values are not sent
	 * again.
	 */
	String[] wifiinfo = new String[4];

	/**
	 * Cached idle time: every readWifiThread overwrites it, a successful setWifiThread updates it,
	 * and setWifiThread compares against it to skip a redundant write.
	 */
	private int restTime = 10;

	private static ColorDataSPIC colorPara;
	public static SPIC_Command spic_command;
	public static SPICMeterCalc spicMeter;

	private static MainActivity mainA;
	private static String Sn = "";

	/**
	 * 0 after construction or closethread, 1 while run() reports missing files, 2 once run() has
	 * finished initialising; the set-to-work command (289) waits for 2.
	 */
	public static int BTDevStatus;

	public static BT_CommunicationThread instance;
	public static int CommandNum = 0;
	public static int TxNum = 0;
	public static int RxNum = 0;

	// 蓝牙通信类型
	private static int commType = 144;

	/**
	 * Last configuration read from spicMeter; set in run() and refreshed by each readConfigThread.
	 */
	String[] config = null;
	String[] device = null;
	byte[] FtoB = new byte[4];

	public static float[] m_fDataAD;
	public boolean IsStoped = false;

	public final MessageQueue mQueue = null;

	/**
	 * Shared one-element parameter array sent by replies that carry no values; many pool threads
	 * pass this same array to respondcmd.
	 */
	private static final String[] PARANULL = { "" };
	static OutputStream tmpOut;

	public static List<Integer> mBuffer;
	private boolean flashLoaderMode = false;

	/**
	 * Percent progress of readAllLzssFileFromFlash; static because that method is static.
	 * ReadFlashProgressThread reports it while the read runs on another pool worker.
	 */
	private static float readFlashProcess = 0.0f;
	/**
	 * Progress of wirteAllFileLzssToFlash: stepped from 1 to 10 while the body is assembled, then
	 * 90, 95 and 100 around the two flash writes.
	 */
	private float writeFlashProcess = 0.0f;

	/**
	 * Fixed pool of six workers for command tasks, so at most six commands run at once and later
	 * ones queue. Once closethread shuts it down, the dispatcher returns without running anything.
	 */
	private ExecutorService pool = null;

	/**
	 * Non-null while a search task is queued or running, so repeated search commands are ignored
	 * until that task resets it.
	 */
	private Thread btSearchThread = null;

	/**
	 * Socket of the last command that carried parameters; heartbeat dispatches leave it unchanged.
	 */
	private Socket uppersock = null;
	int loopNullTime = 0;

	/**
	 * Builds fresh calculation and command objects and stores them in the static fields, so every
	 * task and the static flash reader use these. MainActivity.getInstance() must already return
	 * an activity, since its BTConnectedSN seeds Sn here.
	 */
	public BT_CommunicationThread(BluetoothSocket tempSock) {

		pool = Executors.newFixedThreadPool(6);

		colorPara = new ColorDataSPIC();
		spicMeter = new SPICMeterCalc(colorPara);
		spic_command = new SPIC_Command(spicMeter, null, null, null);

		mainA = MainActivity.getInstance();
		Sn = mainA.BTConnectedSN;

		BTDevStatus = 0;

		commandHandler = CommonHandler.getInstance();
	}

	/**
	 * Thread body: initialises the meter, then blocks in Looper.loop until closethread quits the
	 * looper. Any exception during initialisation is printed and the thread ends with BTDevStatus
	 * still below 2.
	 */
	@Override
	@SuppressLint("ShowToast")
	public void run() {
		Log.d(TAG, "BT_CommunicationThread run()");
		try {
			Looper.prepare();
			looper = Looper.myLooper();
			if (looper == null) {
				System.out.println("looper is null");
			}
			// The SN is re-read from MainActivity only when the constructor got an empty string; a
			// null SN is left as it is.
			if (Sn != null && Sn.equals("")) {
				Sn = MainActivity.getInstance().BTConnectedSN;
				if (Sn.equals("")) {
					Log.e(TAG, "BT Sn is null!");
				}
			}
			boolean havefile = false;
			String[] lostFiles = null;
			// specialInit reports whether every file for this SN exists locally. Missing names are
			// fetched only when it returns false, so lostFiles stays null when havefile is true.
			havefile = spicMeter.specialInit(MainActivity.getInstance().BTConnectedSN);
			if (!havefile) {
				lostFiles = spicMeter.mFilemanager.getLostFiles();
			}
			Log.d(TAG, "havefile = " + havefile + "  "
					+ Tool.printStringArrayToString(lostFiles));
			Log.d(TAG, "Lep *BT_CommunicationThread**********spicMeter.init()****************");
			spicMeter.init();
			// 初始化BT线程
			spic_command.init();
			// 只缺少校零文件时提示校零，否则提示读取探头数据
			if (!havefile && !(lostFiles.length == 1 && isIn("high.dark", lostFiles))) {
				// Reached when files are missing and they are not just high.dark; the &&
				// short-circuits, so the null lostFiles is never read when havefile is true.
				// Status 1 is published and the thread pauses five seconds; e.g. lostFiles
				// {"high.dark"} goes to the else branch instead and asks only for zeroing.
				if (!havefile) {
					BTDevStatus = 1;
					CommonHandler.getInstance().sendMessage(26,
							"文件缺失，请先进入仪器设置界面中读取探头数据！");
					System.out.println("LeP 文件缺失，尝试从FLASH中读取，请稍等");
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
					}
				}
			} else {
				// Here either all files exist, or high.dark is the only missing file, in which
				// case the user is asked to zero the meter.
				if (!havefile) {
					CommonHandler.getInstance().sendMessage(26,
							"校零文件缺失，请先进行校零");
				}
				Log.d(TAG, "校零文件缺失，请先进行校零");
			}
			System.out.println("LeP ------------");
			// At most two battery reads; the loop stops early once a positive level is stored in
			// Batlevel.
			for (int ii = 0; ii < 2; ii++) {
				spic_command.readBatteryLevel(144, Sn);
				if (spic_command.Batlevel > 0)
					break;
			}
			// 初始化心跳线程
			config = spicMeter.readConfig();
			// The heartbeat starts only after the configuration is read, and status 2, set next,
			// releases any set-to-work command waiting in its polling loop.
			BTheartbeattimer();
			Log.d(TAG, "????????????????????????????????????????????");
			BTDevStatus = 2;
			Log.d(TAG, "BT_CommunicationThread BTDevStatus = "
					+ "Common_Constant.STATE_INIT_OK");
			// Processes this thread's message queue until closethread calls looper.quit; the log
			// after it runs only then.
			Looper.loop();// 让消息开始执行
			Log.d(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!BTDevStatus = "
					+ BTDevStatus);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs the command on the caller's own thread (a client reader or the heartbeat timer thread);
	 * the Message only carries the number and map and is never posted to the looper. Any
	 * exception, such as a rejected pool task or a missing map for a non-heartbeat command, closes
	 * the communication thread unless it is already stopped, and the call returns false.
	 */
	public boolean msgExcute(int command, Map<String, Object> map) {
		Log.d(TAG, "msgExcute bt command ");
		Message msg = Message.obtain();
		msg.what = command;
		msg.obj = map;
		try {
			LowDealWithRespondCMD(msg.what, (Map<String, Object>) msg.obj);
			return true;
		} catch (Exception e) {
			if (!IsStoped) {
				BT_ConnectThread.getCommThread().closethread();
			}
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Polls LeProxy's shared reply list every 50 ms for up to delaytime ms and returns the first
	 * entry with a matching cmd, leaving it in the list; null on timeout. E.g. delaytime 500
	 * allows about ten scans. An older entry with the same cmd is matched unless
	 * clearMeterSocketOneData removed it first.
	 */
	public ReadMeterSocketOneData findMeterSocketOneData(byte cmd, int delaytime) {
		long starttime = System.currentTimeMillis();
		while (System.currentTimeMillis() < starttime + delaytime) {
			for (int i = 0; i < LeProxy.getInstance().mListSocketOneData.size(); i++) {
				if (LeProxy.getInstance().mListSocketOneData.get(i).cmd == cmd) {

					System.out.println("LeProxy ReadMeterSocketOneData "
							+ LeProxy.getInstance().mListSocketOneData.get(i).cmd
							+ "  para.length = "
							+ LeProxy.getInstance().mListSocketOneData.get(i).para.length);
					return LeProxy.getInstance().mListSocketOneData.get(i);
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		return null;
	}

	/**
	 * Removes every reply entry with the given cmd from LeProxy's list and returns how many were
	 * removed; an empty list returns 0 at once.
	 */
	public int clearMeterSocketOneData(byte cmd) {
		int len = LeProxy.getInstance().mListSocketOneData.size();
		if (len == 0)
			return 0;
		int count = 0;
		len = LeProxy.getInstance().mListSocketOneData.size();
		// Walks from the last index down, so a removal only shifts entries already visited; e.g.
		// with len 3 it checks index 2, then 1, then 0.
		for (int i = 0; i < len; i++) {
			if (LeProxy.getInstance().mListSocketOneData.get(len - 1 - i).cmd == cmd) {
				count++;
				LeProxy.getInstance().mListSocketOneData.remove(len - 1 - i);
			}
		}
		return count;
	}

	/**
	 * Dispatches one command number. Every command except the heartbeat's 320 needs a map with
	 * "Parameters", whose para[1] is the SN, and "Socket" for the reply. Commands answered
	 * directly run on the caller's thread; the others become pool tasks that send their own
	 * replies, and unknown numbers are ignored.
	 */
	@SuppressWarnings("unchecked")
	private void LowDealWithRespondCMD(int mCurrCommand, Map<String, Object> map) {
		System.out.println("LowDealWithRespond command = " + mCurrCommand);

		String[] para = null;
		Socket socket = null;
		// 心跳命令不带参数
		if (mCurrCommand == 320 && isBTheartBeat) {
			// The timer's 320 arrives with a null map while isBTheartBeat is true; a client's 320
			// received in that same window also has its parameters skipped.
			socket = null;
		} else {
			para = (String[]) map.get("Parameters");
			socket = (Socket) map.get("Socket");
			uppersock = socket;
			// Every later reply and device call uses this SN until the next command with
			// parameters replaces it.
			Sn = para[1];
		}

		System.out.println("LowDealWithRespond para = " + Arrays.toString(para));
		// After closethread the pool is shut down, and returning here keeps new tasks from being
		// submitted to it.
		if (pool.isShutdown()) {
			return;
		}

		switch (mCurrCommand) {
			case 274:// 搜索蓝牙设备
				// Only one search at a time; the search task clears this field after its
				// five-second wait.
				if (btSearchThread == null) {
					Log.d(TAG, "CMD_BT_SEARCH");
					btSearchThread = new btSearchThread(para, socket);
					pool.execute(btSearchThread);
				}
				break;

			case 293:// 修改序列号
				spic_command.SetSN(para[2], commType, Sn);
				respondcmd("ModifySN", "OK", PARANULL, socket);
				break;

			case 297:// 设备类型
				pool.execute(new readTypeThread(para, socket));
				break;

			case 320:// 电量查询及心跳

				pool.execute(new getChargeThread(para, socket));

				break;

			case 288:// 软件版本
				respondcmd("DeviceSoftVer?", "OK",
						new String[] { spic_command.GetVersion(commType, Sn) }, socket);
				break;

			case 353:// 开始测试
				pool.execute(new startMeasThread(para, socket));
				break;

			case 325:// 停止测试
				respondCmdCancelTest(socket);
				break;

			case 326:// 读取全部测量值
				respondReadAllValue(socket, Sn);
				break;

			case 352:// 自动积分时间
				pool.execute(new AutoTimeThread(para, socket));
				break;

			case 322:// 设置测试模式
				pool.execute(new setTestThread(para, socket));
				break;

			case 321:// 读取WiFi参数
				pool.execute(new readWifiThread(para, socket));
				break;

			case 296:// 设置WiFi参数
				pool.execute(new setWifiThread(para, socket));
				break;

			case 289:// 设置为工作状态
				// Starts bonding and connecting for the requested SN before waiting for
				// initialisation.
				System.out.println("LeP CMD_BT_SETTOWORK_SN para[1] = " + para[1]);
				BTSetToWork(para[1]);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Polls every 100 ms until run() has set status 2; the loop has no other exit, so
				// the caller's thread stays here until initialisation completes.
				while (BTDevStatus != 2) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// 蓝牙仪器初始化状态正确
				System.out.println("LeP CMD_BT_SETTOWORK_SN BTDevStatus = " + BTDevStatus);
				// OK only when the SN that MainActivity now reports as connected equals the SN
				// named in the command.
				if (mainA.BTConnectedSN.equals(Sn)) {
					respondcmd("BTSetToWorkSN", "OK", PARANULL, socket);
				} else {
					respondcmd("BTSetToWorkSN", "ERROR", PARANULL, socket);
				}
				break;

			case 298:// 积分时间范围
				respondcmd(
						"InitTimeRange?",
						"OK",
						new String[] { spic_command.mIntTimeMin + "",
								spic_command.mIntTimeMax + "" },
						socket);
				break;

			case 329:// 检查文件完整性
				pool.execute(new CheckfileThread(para, socket));
				break;

			case 323:// 读取配置
				pool.execute(new readConfigThread(para, socket));
				break;

			case 324:// 设置配置
				pool.execute(new configMeterThread(para, socket));
				break;

			case 357:// 修正校零
				pool.execute(new ZeroCorrectThread(para, socket));
				break;

			case 358:// 校零
				pool.execute(new zeroAllThread(para, socket));
				break;

			case 356:// 测量探头光电
				pool.execute(new measDetectorThread(para, socket));
				break;

			case 360:// AD采样
				pool.execute(new sampleADThread(para, socket));
				break;

			case 361:// 探头AD采样
				pool.execute(new sampleDetectorADThread(para, socket));
				break;

			case 359:// 探头校零
				pool.execute(new zeroDetectorPhThread(para, socket));
				break;

			case 368:// 光谱定标
				pool.execute(new spectrumcalThread(para, socket));
				break;

			case 369:// 探头定标
				pool.execute(new DetectorCalThread(para, socket));
				break;

			case 375:// 从FLASH读取全部数据
				pool.execute(new readflash(para, socket));
				break;

			case 374:// 全部数据写入FLASH
				pool.execute(new writeflash(para, socket));
				break;

			case 378:// 保存光谱定标
				pool.execute(new savehighcal(para, socket));
				break;

			case 328:// 校零进度
				if (!pool.isShutdown()) {
					pool.execute(new zeroAllProgressThread(para, socket));
				}
				break;

			case 333:// 测试进度
				if (!pool.isShutdown()) {
					pool.execute(new measProgressThread(para, socket));
				}
				break;

			case 327:// 读取光谱数据
				pool.execute(new readSpectrumThread(para, socket));
				break;

			case 332:// 自动积分进度
				if (!pool.isShutdown()) {
					pool.execute(new autoProgressThread(para, socket));
				}
				break;

			case 330:// 读FLASH进度
				if (!pool.isShutdown()) {
					pool.execute(new ReadFlashProgressThread(para, socket));
				}
				break;

			case 331:// 写FLASH进度
				if (!pool.isShutdown()) {
					pool.execute(new WriteFlashProgressThread(para, socket));
				}
				break;

			case 380:// 读取休眠时间
				if (!pool.isShutdown()) {
					pool.execute(new readRestTimeThread(para, socket));
				}
				break;

			case 379:// 设置休眠时间
				if (!pool.isShutdown()) {
					pool.execute(new setRestTimeThread(para, socket));
				}
				break;

			default:
				break;

		}
	}

	/**
	 * 取消测试命令
	 */
	private void respondCmdCancelTest(Socket socket) {
		// Clears the testing flag and sends the cancel to the meter only while a test is running;
		// the client gets OK either way.
		Log.d(TAG, "respondCmdStartTest");
		if (spic_command.isTesting()) {
			spic_command.setIsTesting(false);
			spic_command.cancelSampling(commType, Sn);
		} else
			Log.e(TAG, "respondCmdStartTest error");
		respondcmd("StopMeas", "OK", PARANULL, socket);
	}

	/**
	 * Replies with the SN followed by every value readMeterData returns, with slot 34 replaced by
	 * the latest maximum AD, so data must hold at least 35 entries. Measurement progress is reset
	 * to 0 first; e.g. 40 data values give a 41-entry reply.
	 */
	public void respondReadAllValue(Socket socket, String sn) {
		String data[] = spicMeter.readMeterData(sn);
		spic_command.setMeasProgress(0.0f);
		data[34] = "" + spic_command.getMaxAD();
		System.out.println("Max AD is " + data[34]);
		String value[] = new String[data.length + 1];
		value[0] = sn;
		for (int i = 1; i < value.length; i++) {
			value[i] = data[i - 1];
		}
		respondcmd("ReadAllValue?", "OK", value, socket);
	}

	/**
	 * through bluetooth connect, then enter SetToWork
	 */
	public void BTSetToWork(String sn) {
		// A null SN returns without bonding or connecting.
		if (sn == null)
			return;

		// 配对
		if (MainActivity.device != null
				&& MainActivity.device.getBondState() != BluetoothDevice.BOND_BONDED) {
			// createBond is invoked by reflection; a failure is only printed and the connect
			// thread is still started below.
			try {
				Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
				createBondMethod.invoke(MainActivity.device);
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
			} catch (IllegalArgumentException e2) {
				e2.printStackTrace();
			} catch (IllegalAccessException e3) {
				e3.printStackTrace();
			} catch (InvocationTargetException e4) {
				e4.printStackTrace();
			}
		}

		// The connect thread starts only when MainActivity holds a device object.
		if (MainActivity.device != null) {
			BT_ConnectThread.getInstance().start();
		}
	}

	/**
	 * 响应指令
	 * 
	 * @param cmd
	 *            生成匹配的json字符串
	 * @param state
	 *            状态
	 * @param parameters
	 *            参数
	 */
	public synchronized void respondcmd(String cmd, String state, String[] parameters,
			Socket socket) {
		// Reply is one JSON object with keys Parameters, State and CMD, followed by CRLF, e.g. CMD
		// "Charge?", State "OK" and the SN, level and battery state as parameters. The method is
		// synchronized on this instance, so replies from concurrent pool tasks are not interleaved
		// on a socket.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Parameters", parameters);
		map.put("State", state);
		map.put("CMD", cmd);

		String str = gson.toJson(map) + "\r\n";
		try {

			// In new server mode with no socket the text goes to SocketServer's handler; with a
			// socket it is written straight to it; with neither, nothing is sent. Write errors are
			// printed only.
			if (MyApplication.bNewServerMethod && socket == null) {
				SocketServer.getServer().GetMessgDeal(str);
			} else if (socket != null) {
				System.out.println("BT gson====" + str);
				socket.getOutputStream().write(str.getBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("BT respond " + cmd + " over");
	}

	/**
	 * Hex dump of the first len bytes, each without zero padding and followed by a space; e.g.
	 * {0x0A, 0xFF} gives "a ff ". A len larger than data.length throws.
	 */
	public String byteToString(byte[] data, int len) {
		String strtemp = "";
		for (int i = 0; i < len; i++) {
			String c = Integer.toHexString(data[i] & 0xff) + " ";
			strtemp = strtemp + c;
		}
		return strtemp;
	}

	/**
	 * Erases the meter's flash, builds the calibration body from local files, LZSS-compresses it
	 * into region 1, then writes the 119-byte header into region 0. Returns false when calibration
	 * arrays are missing or the body write fails, otherwise the result of the header write.
	 */
	@SuppressLint("NewApi")
	public boolean wirteAllFileLzssToFlash() {
		writeFlashProcess = 1.0f;
		boolean res = false;
		res = spic_command.erasureAll(commType, Sn);
		System.out.println("LeP erasureAll  res = " + res);
		int datalength = 0;
		writeFlashProcess = 2.0f;
		float[] highcal = spicMeter.mSpectrumCalKManager.load(0);
		float[] higpow = spicMeter.mSpectrumCalKManager.load(0);
		if ((highcal == null || higpow == null)) {
			Log.d("BT_CommunicationThread", "read cal data error!");
			return false;
		}
		// datalength is an estimate for the log only, compared there with the real body length; it
		// sizes nothing. Each float counts 4 bytes and each count prefix another 4.
		datalength += highcal.length * 4 + higpow.length * 4 + 8;
		System.out.println("LeP highcal datalength = " + datalength + "  ");
		writeFlashProcess = 3.0f;

		// A single float taken from mK[0] right after loadECalK and before loadDetectorGainKFile
		// runs; it is written on its own just ahead of the wavelength block.
		float[] e = new float[1];
		spicMeter.mDetectorMeter.loadECalK(spicMeter.mFilemanager.getCurrentDir());
		e[0] = spicMeter.mDetectorMeter.mK[0];
		datalength += 4;
		System.out.println("LeP highcal datalength = " + datalength + "  ");

		// 加载校波长系数，对应lambda
		spicMeter.mWaveLengthCorrectKManager.loadLambdaParameter(spicMeter.mFilemanager
				.getCurrentDir());
		float[] lambdahigh1 = spicMeter.mWaveLengthCorrectKManager.getLambdaParms(0);
		float[] lambdahigh2 = spicMeter.mWaveLengthCorrectKManager.getLambdaParms(1);
		// Joins the two wavelength parameter sets end to end; e.g. 4 and 4 entries give 8 floats,
		// the 32-byte block readAllLzssFileFromFlash expects.
		int lambdacount = lambdahigh1.length + lambdahigh2.length;
		float[] lambdahigh = new float[lambdacount];
		float[] lambdalow = new float[lambdacount];
		for (int i = 0; i < lambdacount; i++) {
			if (i < lambdahigh1.length)
				lambdahigh[i] = lambdahigh1[i];
			else
				lambdahigh[i] = lambdahigh2[i - lambdahigh1.length];
		}

		if ((lambdahigh == null || lambdalow == null)) {
			Log.d("BT_CommunicationThread", "read lambda data error!");
			return false;
		}
		writeFlashProcess = 4.0f;
		float[] lambdalow1 = spicMeter.mWaveLengthCorrectKManager.getLambdaParms(0);
		float[] lambdalow2 = spicMeter.mWaveLengthCorrectKManager.getLambdaParms(1);
		for (int i = 0; i < lambdacount; i++) {
			if (i < lambdalow1.length)
				lambdalow[i] = lambdalow1[i];
			else
				lambdalow[i] = lambdalow2[i - lambdahigh1.length];
		}
		datalength += lambdahigh.length * 4 + lambdalow.length * 4;
		System.out.println("LePlambdahigh datalength = " + datalength + "  ");

		writeFlashProcess = 5.0f;

		spicMeter.mDetectorMeter.loadDetectorGainKFile(spicMeter.mFilemanager.getCurrentDir());
		float[] mfluxK0 = spicMeter.mDetectorMeter.mZero;
		float[] mfluxK1 = spicMeter.mDetectorMeter.mK;
		// Merges zero and gain arrays, leaving out mK[0]: 4 zeros and 4 gains make 7 floats, the
		// 28-byte block the reader splits back into mZero[0..3] and mK[1..3].
		float[] mfluxK = new float[mfluxK0.length + mfluxK1.length - 1];
		for (int i = 0; i < mfluxK.length; i++) {
			if (i < mfluxK0.length)
				mfluxK[i] = mfluxK0[i];
			else
				mfluxK[i] = mfluxK1[i - mfluxK0.length + 1];
		}
		datalength += mfluxK.length * 4;

		System.out.println("LeP getK datalength = " + datalength + "  ");

		float[] modephehigh = spicMeter.mLinearCorrectManager.getModePhe(0);
		float[] modephelow = spicMeter.mLinearCorrectManager.getModePhe(0);
		if (modephehigh == null)
			datalength += 4;
		else
			datalength += modephehigh.length * 4 + 4;
		System.out.println("LeP phehigh datalength = " + datalength + "  ");

		if (modephelow == null)
			datalength += 4;
		else
			datalength += modephelow.length * 4 + 4;
		System.out.println("LeP phelow datalength = " + datalength + "  ");
		writeFlashProcess = 6.0f;
		// 杂散光系数
		float[] straydatahigh = spicMeter.mObnoFenCorrect.getObnoFenData();
		float[] straydatalow = spicMeter.mObnoFenCorrect.getObnoFenData();
		datalength += straydatahigh.length * 4 + straydatalow.length * 4 + 8;
		System.out.println("LeP straydatahigh datalength = " + datalength + "  ");

		writeFlashProcess = 7.0f;

		System.out.println("wirteAllFileLzssToFlash writeFlashProcess = " + writeFlashProcess);

		writeFlashProcess = 8.0f;

		byte[] highcalB = spic_command.floatToByte(highcal);
		byte[] higpowB = spic_command.floatToByte(higpow);
		int highcallength = highcal.length;
		int higpowlength = higpow.length;

		int phelenhigh = 0;
		int phellow = 0;
		if (modephehigh != null) {
			// The count stored before each linear block is half its float length because the block
			// holds pairs; the reader multiplies it by 8 bytes. E.g. 20 floats store 10.
			phelenhigh = modephehigh.length / 2;
		}

		if (modephelow != null) {
			phellow = modephelow.length / 2;
		}

		int straydatahighlength = straydatahigh.length;
		int straydatalowlength = straydatalow.length;

		Log.d("wirteAllFileLzssToFlash", "LeP highcal = " + Tool.printfloatToString(highcal));
		Log.d("wirteAllFileLzssToFlash", "LeP e = " + Tool.printfloatToString(e));
		Log.d("wirteAllFileLzssToFlash", "LeP lambdahigh = "
				+ Tool.printfloatToString(lambdahigh));
		Log.d("wirteAllFileLzssToFlash", "LeP getK = " + Tool.printfloatToString(mfluxK));
		Log.d("wirteAllFileLzssToFlash", "LeP phehigh = " + Tool.printfloatToString(modephehigh));
		// Body order: highcal count and floats, higpow count and floats, e, high then low
		// wavelength floats, merged flux floats, then each linear block and each stray-light block
		// with its count first; readAllLzssFileFromFlash walks the same order.
		byte[] AllDataB = spic_command.concatAll(Tool.intToByte(highcallength), highcalB,
				Tool.intToByte(higpowlength), higpowB, spic_command.floatToByte(e),
				spic_command.floatToByte(lambdahigh), spic_command.floatToByte(lambdalow),
				spic_command.floatToByte(mfluxK), Tool.intToByte(phelenhigh),
				spic_command.floatToByte(modephehigh), Tool.intToByte(phellow),
				spic_command.floatToByte(modephelow), Tool.intToByte(straydatahighlength),
				spic_command.floatToByte(straydatahigh), Tool.intToByte(straydatalowlength),
				spic_command.floatToByte(straydatalow));

		writeFlashProcess = 10.0f;

		System.out.println("LeP wirteAllFileLzssToFlashb AllDataB's length is " + AllDataB.length
				+ "  datalength = " + datalength);
		// E.g. a 1000-byte body gets 1000 / 8 * 9 + 9 = 1134 bytes of room.
		byte[] newBuffer = new byte[AllDataB.length / 8 * 9 + 9];// a flag byte per 8 literals at worst
		int iTempNum = 0;
		try {
			LZSSOutputArray ou = new LZSSOutputArray();

			// The first call feeds all input without finishing; the second, with the end flag set,
			// flushes the rest, and its return value is taken as the compressed length. An
			// IOException is printed and the write below uses whatever iTempNum holds then.
			iTempNum = ou.pack_write_new(AllDataB.length, AllDataB, 0, false, newBuffer);
			System.out.println("LeP wirteAllFileLzssToFlashb N1:-->" + iTempNum + "  AllDataB.length = "
					+ AllDataB.length);
			iTempNum = ou.pack_write_new(0, null, 0, true, newBuffer);
			System.out.println("LeP wirteAllFileLzssToFlashb N2:-->" + iTempNum + "  AllDataB.length = "
					+ AllDataB.length);

		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Region 1 holds the compressed body; its length goes into the header so the reader knows
		// how many bytes to fetch.
		res = spic_command.writeFlash(1, iTempNum, newBuffer, commType, Sn);
		Log.d(TAG, "LeP wirteAllFileLzssToFlash write body over iTempNum =  " + iTempNum);

		if (!res)
			return res;

		writeFlashProcess = 90.0f;
		String ver = "V1.00";
		// The stored timestamp is one more than the local file time, as a decimal string;
		// isNewVersionFile treats flash as newer when its number exceeds the local one, e.g. local
		// 7 writes "8" and 8 > 7.
		String datatime = (spicMeter.time + 1) + "";
		ConfigClass mConfigClassData = spicMeter.mConfigInit.findInitData();
		// copyOfRange past the end pads with zero bytes, so ver, datatime and SN occupy exactly
		// 30, 30 and 32 bytes; longer text is cut off.
		byte[] verB = Arrays.copyOfRange(ver.getBytes(), 0, 30);
		byte[] datatimeB = Arrays.copyOfRange(datatime.getBytes(), 0, 30);
		byte[] AllDateLengthB = Arrays.copyOfRange(Tool.intToByte(iTempNum), 0, 4);
		// typeB is not padded; the readers' fixed offsets, with the first float at 97 = 30 + 30 +
		// 4 + 1 + 32, hold only for a one-byte type.
		byte[] typeB = mConfigClassData.Type.getBytes();
		byte[] SnB = Arrays.copyOfRange(mConfigClassData.SN.getBytes(), 0, 32);
		byte[] minwlB = Tool.floatToByte(mConfigClassData.MinWL);
		byte[] maxwlB = Tool.floatToByte(mConfigClassData.MaxWL);
		byte[] IntTimeMinB = Tool.floatToByte(mConfigClassData.IntTimeMin);
		byte[] IntTimeMaxB = Tool.floatToByte(mConfigClassData.IntTimeMax);
		byte[] maxsampletimeB = Tool.floatToByte(mConfigClassData.MaxSampleTime);
		byte[] islinearB = null;
		// Flags are stored as one byte each, 1 for "ON" and 0 for any other text; the readers map
		// any non-zero byte back to "ON".
		if (mConfigClassData.IsLinear.equals("ON")) {
			islinearB = new byte[] { 1 };
		} else {
			islinearB = new byte[] { 0 };
		}
		byte[] isstraylightB = null;
		if (mConfigClassData.IsObnoFen.equals("ON")) {
			isstraylightB = new byte[] { 1 };
		} else {
			isstraylightB = new byte[] { 0 };
		}
		// With a one-byte type the header is 119 bytes: 97 up to the floats, five 4-byte floats up
		// to 117, then the two flag bytes at 117 and 118, which is the size both readers request.
		AllDataB = spic_command.concatAll(verB, datatimeB, AllDateLengthB, typeB, SnB, minwlB,
				maxwlB, IntTimeMinB, IntTimeMaxB, maxsampletimeB, islinearB, isstraylightB);
		// 前30个字节存储的是ver
		Log.d(TAG, "LeP wirteAllFileLzssToFlash ver30:" + verB.length + " dataTime30:"
				+ datatimeB.length + "allDateLength4:" + AllDateLengthB.length + " type1:"
				+ typeB.length + " sn32:" + SnB.length + " minwl4:" + minwlB.length + " maxwl4:"
				+ maxwlB.length + " inttimemin:" + IntTimeMinB.length + " inttimemax4:"
				+ IntTimeMaxB.length + " maxsampletime:" + maxsampletimeB.length + " islinear1:"
				+ islinearB.length);

		writeFlashProcess = 95.0f;
		Log.d(TAG, "LeP wirteAllFileLzssToFlash sectionOne.length is " + AllDataB.length);
		res = spic_command.writeFlash(0, AllDataB.length, AllDataB, commType, Sn);
		Log.d(TAG, "LeP wirteAllFileLzssToFlash write top over res = " + res);

		writeFlashProcess = 100.0f;
		return res;
	}

	/**
	 * Builds the same uncompressed body as wirteAllFileLzssToFlash without erasing, compressing or
	 * writing; a null highcal or higpow throws at its length.
	 */
	public byte[] getAllDataB() {

		float[] highcal = spicMeter.mSpectrumCalKManager.load(0);
		float[] higpow = spicMeter.mSpectrumCalKManager.load(0);

		int highcallength = highcal.length;
		int higpowlength = higpow.length;

		float[] e = new float[1];
		spicMeter.mDetectorMeter.loadECalK(spicMeter.mFilemanager.getCurrentDir());
		e[0] = spicMeter.mDetectorMeter.mK[0];

		spicMeter.mWaveLengthCorrectKManager.loadLambdaParameter(spicMeter.mFilemanager
				.getCurrentDir());
		float[] lambdahigh1 = spicMeter.mWaveLengthCorrectKManager.getLambdaParms(0);
		float[] lambdahigh2 = spicMeter.mWaveLengthCorrectKManager.getLambdaParms(1);
		int lambdacount = lambdahigh1.length + lambdahigh2.length;
		float[] lambdahigh = new float[lambdacount];
		float[] lambdalow = new float[lambdacount];
		for (int i = 0; i < lambdacount; i++) {
			if (i < lambdahigh1.length)
				lambdahigh[i] = lambdahigh1[i];
			else
				lambdahigh[i] = lambdahigh2[i - lambdahigh1.length];
		}
		float[] lambdalow1 = spicMeter.mWaveLengthCorrectKManager.getLambdaParms(0);
		float[] lambdalow2 = spicMeter.mWaveLengthCorrectKManager.getLambdaParms(1);
		for (int i = 0; i < lambdacount; i++) {
			if (i < lambdalow1.length)
				lambdalow[i] = lambdalow1[i];
			else
				lambdalow[i] = lambdalow2[i - lambdahigh1.length];
		}
		int lambdatempnum = lambdahigh.length; // 实际上high与low相等
		lambdatempnum = lambdalow.length;

		spicMeter.mDetectorMeter.loadDetectorGainKFile(spicMeter.mFilemanager.getCurrentDir());
		float[] mfluxK0 = spicMeter.mDetectorMeter.mZero;
		float[] mfluxK1 = spicMeter.mDetectorMeter.mK;
		float[] mfluxK = new float[mfluxK0.length + mfluxK1.length - 1];
		for (int i = 0; i < mfluxK.length; i++) {
			if (i < mfluxK0.length)
				mfluxK[i] = mfluxK0[i];
			else
				mfluxK[i] = mfluxK1[i - mfluxK0.length + 1];
		}
		int mfluxKlength = mfluxK.length;

		float[] modephehigh = spicMeter.mLinearCorrectManager.getModePhe(0);
		float[] modephelow = spicMeter.mLinearCorrectManager.getModePhe(0);

		int phehightemp = 0;
		int phelowtemp = 0;
		if (modephehigh != null)
			phehightemp = modephehigh.length;
		if (modephelow != null)
			phelowtemp = modephelow.length;

		float[] straydatahigh = spicMeter.mObnoFenCorrect.getObnoFenData();
		float[] straydatalow = spicMeter.mObnoFenCorrect.getObnoFenData();
		int straydatahighlength = straydatahigh.length;
		int straydatalowlength = straydatalow.length;

		highcallength = highcal.length;
		higpowlength = higpow.length;

		byte[] highcalB = spic_command.floatToByte(highcal);
		byte[] higpowB = spic_command.floatToByte(higpow);

		int phelenhigh = 0;
		int phellow = 0;
		if (modephehigh != null) {
			phelenhigh = modephehigh.length / 2;
		}

		if (modephelow != null) {
			phellow = modephelow.length / 2;
		}

		straydatahighlength = straydatahigh.length;
		straydatalowlength = straydatalow.length;

		Log.d("wirteAllFileLzssToFlash", "highcal = " + Tool.printfloatToString(highcal));
		Log.d("wirteAllFileLzssToFlash", "e = " + Tool.printfloatToString(e));
		Log.d("wirteAllFileLzssToFlash", "lambdahigh = " + Tool.printfloatToString(lambdahigh));
		Log.d("wirteAllFileLzssToFlash", "getK = " + Tool.printfloatToString(mfluxK));
		Log.d("wirteAllFileLzssToFlash", "phehigh = " + Tool.printfloatToString(modephehigh));
		return spic_command.concatAll(Tool.intToByte(highcallength), highcalB,
				Tool.intToByte(higpowlength), higpowB, spic_command.floatToByte(e),
				spic_command.floatToByte(lambdahigh), spic_command.floatToByte(lambdalow),
				spic_command.floatToByte(mfluxK), Tool.intToByte(phelenhigh),
				spic_command.floatToByte(modephehigh), Tool.intToByte(phellow),
				spic_command.floatToByte(modephelow), Tool.intToByte(straydatahighlength),
				spic_command.floatToByte(straydatahigh), Tool.intToByte(straydatalowlength),
				spic_command.floatToByte(straydatalow));
	}

	/**
	 * Reads the flash header, writes its settings into the local basic settings, and returns true
	 * only when the flash timestamp is greater than spicMeter.time. A failed header read or a
	 * timestamp that is not an integer returns false, though in the second case the settings are
	 * already saved.
	 */
	@SuppressLint("NewApi")
	public boolean isNewVersionFile() {
		// 加载仪器基本设置
		spicMeter.mConfigInit.loadMeterBasicSettings();
		// 读取头文件时长和类型
		readFlashProcess = 0.0f;
		byte[] sectionOneData = spic_command.readFlashbyte(0, 119, commType, Sn);
		if (sectionOneData == null) {
			return false;
		}
		System.out.println("sectionOneData->length is " + sectionOneData.length + " "
				+ new String(sectionOneData));
		byte[] datatime = Tool.byteArrayGetEffect(
				Arrays.copyOfRange(sectionOneData, 30, 60), 30);

		byte[] type = Arrays.copyOfRange(sectionOneData, 64, 65);
		// Slots 0 and 1 stay null and are skipped by the log loop; slot 2 is always "A" whatever
		// the stored type byte.
		String[] config = new String[11];
		config[2] = "A";
		Log.d("BT_CommunicationThread", "Flash dev type is " + config[2]);

		// Five floats at fixed 4-byte steps from offset 97, in the order the writer stores them.
		config[3] = "" + Tool.byteToFloat(Arrays.copyOfRange(sectionOneData, 97, 101));// 最小波长
		config[4] = "" + Tool.byteToFloat(Arrays.copyOfRange(sectionOneData, 101, 105));// 最大波长
		config[5] = "" + Tool.byteToFloat(Arrays.copyOfRange(sectionOneData, 105, 109));// 最小积分时间
		config[6] = "" + Tool.byteToFloat(Arrays.copyOfRange(sectionOneData, 109, 113));// 最大积分时间
		config[7] = "" + Tool.byteToFloat(Arrays.copyOfRange(sectionOneData, 113, 117));// 最大测试时间

		byte[] bIslinear = Arrays.copyOfRange(sectionOneData, 117, 118);
		System.out.println("linear data is " + bIslinear[0]);
		// Any non-zero flag byte reads back as "ON".
		config[8] = (bIslinear[0] == 0 ? "OFF" : "ON");
		byte[] bISstraylight = Arrays.copyOfRange(sectionOneData, 118, 119);
		System.out.println("obnofen data is " + bISstraylight[0]);
		config[9] = (bISstraylight[0] == 0 ? "OFF" : "ON");
		config[10] = new String(datatime);

		String strtemp = "";
		for (int i = 2; i < config.length; i++) {
			strtemp += config[i] + ",";
		}
		System.out.println("read Flash about dev data = " + strtemp);
		spicMeter.mConfigInit.saveBasicSettings(spicMeter.mFilemanager.getCurrentDir(), config, Sn);
		int flashtime = 0;
		try {
			flashtime = Integer.parseInt(new String(datatime));
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
			return false;
		}

		if (flashtime > spicMeter.time)
			return true;
		else
			return false;
	}

	/**
	 * Static, using the shared spic_command and spicMeter, so it can run on any pool worker.
	 * Restores the header settings, then the calibration files, and returns false at the first
	 * check that fails; files restored before that point stay saved.
	 */
	public static boolean readAllLzssFileFromFlash() {
		System.out.println("LeP readAllLzssFileFromFlash start ");
		readFlashProcess = 0.0f;

		byte[] sectionOneData = spic_command.readFlashbyte(0, 119, commType, Sn);
		if (sectionOneData == null) {
			return false;
		}
		readFlashProcess = 2.0f;
		System.out.println("LeP readAllLzssFileFromFlash sectionOneData->length is "
				+ sectionOneData.length + "  " + Tool.byteArrayToString(sectionOneData));
		// 说明前30个字节是ver，后30个字节是datatime
		byte[] ver = Tool.byteArrayGetEffect(Arrays.copyOf(sectionOneData, 30), 30);
		byte[] datatime = Tool.byteArrayGetEffect(Arrays.copyOfRange(sectionOneData, 30, 60), 30);
		System.out.println("LeP sectionOneData->" + new String(sectionOneData) + "\r\n" + " ver="
				+ new String(ver) + "\r\ndatatime=" + new String(datatime));

		// 60-63 压缩数据长度
		int dataLen = Tool.byteToInt(Arrays.copyOfRange(sectionOneData, 60, 64));
		System.out.println("LeP readAllLzssFileFromFlash dataLen = " + dataLen);
		// Keeps dataLen * 10, the decode buffer size, within int range: Integer.MAX_VALUE / 10 is
		// 214748364, and ten times that is 2147483640.
		if (dataLen < 0 || dataLen > Integer.MAX_VALUE / 10)
			return false;

		// 把头文件数据写回去
		String[] config = new String[11];
		byte[] type = Arrays.copyOfRange(sectionOneData, 68, 69);
		config[2] = "A";
		Log.d("BT_CommunicationThread", "Flash dev type is " + config[2]);

		config[3] = "" + Tool.byteToFloat(Arrays.copyOfRange(sectionOneData, 97, 101));// 最小波长
		config[4] = "" + Tool.byteToFloat(Arrays.copyOfRange(sectionOneData, 101, 105));// 最大波长
		config[5] = "" + Tool.byteToFloat(Arrays.copyOfRange(sectionOneData, 105, 109));// 最小积分时间
		config[6] = "" + Tool.byteToFloat(Arrays.copyOfRange(sectionOneData, 109, 113));// 最大积分时间
		config[7] = "" + Tool.byteToFloat(Arrays.copyOfRange(sectionOneData, 113, 117));// 最大测试时间

		byte[] bIslinear = Arrays.copyOfRange(sectionOneData, 117, 118);
		System.out.println("LeP linear data is " + bIslinear[0]);
		config[8] = (bIslinear[0] == 0 ? "OFF" : "ON");
		byte[] bISstraylight = Arrays.copyOfRange(sectionOneData, 118, 119);
		System.out.println("LeP obnofen data is " + bISstraylight[0]);
		config[9] = (bISstraylight[0] == 0 ? "OFF" : "ON");
		config[10] = new String(datatime);

		System.out.println("LeP readAllLzssFileFromFlash cfg = " + Arrays.toString(config));
		// Header settings are saved and reloaded before the body is fetched, so they persist even
		// when the body later fails.
		spicMeter.mConfigInit.saveBasicSettings(spicMeter.mFilemanager.getCurrentDir(), config, Sn);
		spicMeter.mConfigInit.loadMeterBasicSettings();

		readFlashProcess = 3.0f;
		// 读取压缩数据并解码
		byte[] intbb = spic_command.readFlashbyte(1, dataLen, commType, Sn);
		if (intbb == null || intbb.length < dataLen) {
			return false;
		}
		// Room for a decoded body up to ten times the compressed size.
		byte[] temDataDeLZSS = new byte[dataLen * 10];
		int iTempN = 0;
		LZSSInputArray in;
		try {
			in = new LZSSInputArray();
			// An IOException leaves iTempN at 0; the highcalLen check below then returns false for
			// any value, since a positive count exceeds 0.
			iTempN = in.decode(0, intbb, dataLen, temDataDeLZSS, 0, temDataDeLZSS.length);
			System.out.println("LeP readAllLzssFileFromFlash iTempN->" + iTempN);
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println("LeP readAllLzssFileFromFlash iTempN = " + iTempN + "  dataLen = "
				+ dataLen);
		readFlashProcess = 90.0f;

		// The first int is the float count of highcal; it must be positive and no larger than the
		// decoded byte count.
		int highcalLen = Tool.byteToInt(Arrays.copyOfRange(temDataDeLZSS, 0, 4));
		if (highcalLen > iTempN || highcalLen <= 0) {
			return false;
		}
		System.out.println("LeP readAllLzssFileFromFlash highCalLenI###########=" + highcalLen);

		int datacount = 4;
		int templength = highcalLen * 4;
		float[] highcalF = spic_command.ByteToFloat(
				Arrays.copyOfRange(temDataDeLZSS, datacount, datacount + templength), templength);
		System.out.println("LeP readAllLzssFileFromFlash highCalF-->"
				+ Tool.printfloatToString(highcalF));

		// After highcal is saved, the higpow block is skipped on the assumption that it has the
		// same count: its 4-byte count plus templength bytes. E.g. 100 floats move datacount from
		// 404 to 808.
		spicMeter.mSpectrumCalKManager.FlashsaveKtoXml(highcalF, 0);
		readFlashProcess = 92.0f;

		// 跳过higpow的长度和数据
		datacount += templength + 4 + templength;
		readFlashProcess = 94.0f;

		// 获取EY的校准系数
		templength = 4;
		// The single E coefficient comes next; it is passed to setK and saved when the conversion
		// returns an array.
		float[] ether = spic_command.ByteToFloat(
				Arrays.copyOfRange(temDataDeLZSS, datacount, datacount + templength), templength);
		System.out.println("readAllLzssFileFromFlash e  ###########=" + ether[0]);
		if (ether != null) {
			spicMeter.mDetectorMeter.setK(ether[0]);
			spicMeter.mDetectorMeter.saveK(spicMeter.mFilemanager.getCurrentDir());
		}

		// 校波长系数
		datacount += templength;
		// 32 bytes hold the 8 high-gain wavelength floats; datacount then advances 64 bytes to
		// pass both this block and the low-gain block, which is not read.
		templength = 32;
		float[] lambdahighF = spic_command.ByteToFloat(
				Arrays.copyOfRange(temDataDeLZSS, datacount, datacount + templength), templength);
		System.out.println("LeP readAllLzssFileFromFlash waveHighF-->"
				+ Tool.printfloatToString(lambdahighF));
		// 跳过低增益的校波长系数
		datacount += templength * 2;

		if (lambdahighF != null && lambdahighF != null) {
			// Rows 0 and 1 take the 8 floats in order and rows 2 and 3 repeat them; e.g.
			// temLambdaParms[2][1] = lambdahighF[1].
			float[][] temLambdaParms = new float[4][4];
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					if (i < 2)
						temLambdaParms[i][j] = lambdahighF[i * 4 + j];
					else
						temLambdaParms[i][j] = lambdahighF[(i - 2) * 4 + j];
				}
			}

			spicMeter.mWaveLengthCorrectKManager.setLambdaParms(temLambdaParms);
			spicMeter.mWaveLengthCorrectKManager.saveLambdaParams(spicMeter.mFilemanager
					.getCurrentDir());
			spicMeter.wavelengthCorrectK2ListWL(0);
		}
		readFlashProcess = 96.0f;

		// 28 bytes hold 7 floats: indices 0 to 3 go to mZero[0..3], 4 to 6 to mK[1..3]; mK[0] is
		// not touched here.
		templength = 28;
		float[] mfluxK = spic_command.ByteToFloat(
				Arrays.copyOfRange(temDataDeLZSS, datacount, datacount + templength), templength);
		System.out.println("readAllLzssFileFromFlash fluxkF-->" + Tool.printfloatToString(mfluxK));
		if (mfluxK != null) {
			for (int i = 0; i < mfluxK.length; i++) {
				if (i < 4)
					spicMeter.mDetectorMeter.mZero[i] = mfluxK[i];
				else if (i >= 4)
					spicMeter.mDetectorMeter.mK[i - 3] = mfluxK[i];
			}
			spicMeter.mDetectorMeter.saveDetectorGainKFile(spicMeter.mFilemanager
					.getCurrentDir());
		}

		datacount += templength;
		templength = 4;
		// Pair count of the high linear block; it must lie between 0 and the decoded length, and
		// the block spans count * 8 bytes, e.g. 10 pairs take 80 bytes.
		int phehigh = Tool.byteToInt(Arrays.copyOfRange(temDataDeLZSS, datacount, datacount
				+ templength));
		System.out.println("LeP readAllLzssFileFromFlash linearHighLenI###########=" + phehigh);
		datacount += templength;
		if (phehigh < 0 || phehigh > iTempN) {
			return false;
		}

		templength = phehigh * 4 * 2;
		float[] phehighF = spic_command.ByteToFloat(
				Arrays.copyOfRange(temDataDeLZSS, datacount, datacount + templength), templength);
		System.out.println("readAllLzssFileFromFlash linearHighF-->"
				+ Tool.printfloatToString(phehighF));
		spicMeter.mLinearCorrectManager.saveModePhe(phehighF, 0);
		spicMeter.mLinearCorrectManager.loadLinearCorrectFile(spicMeter.mFilemanager.getCurrentDir());
		System.out.println("readAllLzssFileFromFlash read phehigh over");

		datacount += templength;
		// Low linear pair count; datacount then moves on by phellow * 8 bytes to reach the
		// stray-light count.
		int phellow = Tool.byteToInt(Arrays.copyOfRange(temDataDeLZSS, datacount, datacount + 4));
		System.out.println("LeP readAllLzssFileFromFlash linearLowLenI###########=" + phellow);
		datacount += 4;
		float[] phellowF = spic_command.ByteToFloat(
				Arrays.copyOfRange(temDataDeLZSS, datacount, datacount + templength), templength);
		System.out.println("LeP readAllLzssFileFromFlash linearLowF-->"
				+ Tool.printfloatToString(phellowF));
		datacount += phellow * 4 * 2;
		System.out.println("LeP readAllLzssFileFromFlash read phelow over");

		readFlashProcess = 98.0f;

		// High stray-light count in floats; the data is saved only when its float count is a
		// multiple of 4. The low stray-light block after it is not read.
		int DmatLen = Tool.byteToInt(Arrays.copyOfRange(temDataDeLZSS, datacount, datacount + 4));
		datacount += 4;
		System.out.println("LeP readAllLzssFileFromFlash DmatHighLenI###########=" + DmatLen);
		if (DmatLen < 0 || DmatLen > iTempN) {
			return false;
		}
		templength = DmatLen * 4;
		float[] DmatHighF = spic_command.ByteToFloat(
				Arrays.copyOfRange(temDataDeLZSS, datacount, datacount + templength), templength);
		System.out.println("readAllLzssFileFromFlash DmatHighF-->"
				+ Tool.printfloatToString(DmatHighF));
		if (DmatHighF != null && DmatHighF.length % 4 == 0) {
			spicMeter.mObnoFenCorrect.saveObnoFenData(DmatHighF, 0);
		}

		System.out.println("LeP read dmathigh over\r\n");
		// 100 marks completion for ReadFlashProgressThread.
		readFlashProcess = 100.0f;
		System.out.println("LeP readAllLzssFileFromFlash read dmatlow over\r\n");
		return true;
	}

	/**
	 * Pool task for command 375: restores everything from flash and replies with the SN on success
	 * or ERROR with no values.
	 */
	private class readflash extends FatherThread {// 读取FLASH上所有个文件
		public readflash(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			boolean res = readAllLzssFileFromFlash();
			if (res) {
				String[] values = new String[1];
				values[0] = Sn;
				respondcmd("ReadAllFromFlash", "OK", values, sock);
			} else {
				respondcmd("ReadAllFromFlash", "ERROR", PARANULL, sock);
			}
		}
	}

	/**
	 * Reads the idle time from the meter and replies with the SN and that value; no error state is
	 * sent.
	 */
	private class readRestTimeThread extends FatherThread {// 读取空闲时间
		public readRestTimeThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			int rest = spic_command.readRestTime(commType, Sn);
			String[] values = new String[2];
			values[0] = Sn;
			values[1] = rest + "";
			respondcmd("ReadRestTime", "OK", values, sock);
		}
	}

	private class setRestTimeThread extends FatherThread {// 设置空闲时间
		public setRestTimeThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// A missing or non-numeric para[2] is caught and answered with ERROR, like a failed
			// device write.
			boolean res = false;
			try {
				int time = Integer.parseInt(para[2]);
				res = spic_command.setRestTime(time, commType, Sn);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String[] values = new String[1];
			values[0] = Sn;

			if (res) {
				respondcmd("SetRestTime", "OK", values, sock);
			} else {
				respondcmd("SetRestTime", "ERROR", values, sock);
			}
		}
	}

	/**
	 * Pool task for command 374; replies with the SN on success, and exceptions while replying are
	 * only printed.
	 */
	private class writeflash extends FatherThread {
		public writeflash(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			boolean res = false;

			res = wirteAllFileLzssToFlash();
			try {
				if (res) {
					String[] values = new String[1];
					values[0] = Sn;
					respondcmd("WriteAlltoFlash", "OK", values, sock);
				} else {
					respondcmd("WriteAlltoFlash", "ERROR", PARANULL, sock);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reports the static readFlashProcess while a readflash task runs on another worker; the value
	 * stays as it is until the next read starts.
	 */
	private class ReadFlashProgressThread extends FatherThread {
		public ReadFlashProgressThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			String[] values = new String[2];
			values[0] = Sn;
			values[1] = readFlashProcess + "";
			respondcmd("ReadFlashProgress", "OK", values, sock);
		}
	}

	/**
	 * Reports writeFlashProcess, the stepped progress of the running or last flash write.
	 */
	private class WriteFlashProgressThread extends FatherThread {
		public WriteFlashProgressThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			String[] values = new String[2];
			values[0] = Sn;
			values[1] = writeFlashProcess + "";
			respondcmd("WriteFlashProgress", "OK", values, sock);
		}
	}

	/**
	 * Saves the spectral calibration through spicMeter and replies with the SN and OK or ERROR.
	 */
	private class savehighcal extends FatherThread {
		public savehighcal(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			boolean res = spicMeter.saveSpec_cal();

			String[] values = new String[1];
			values[0] = Sn;
			if (res) {
				respondcmd("SaveSpectrumCal", "OK", values, sock);
			} else {
				respondcmd("SaveSpectrumCal", "ERROR", values, sock);
			}
			System.out.println("read over *******************");
		}
	}

	private class CheckfileThread extends FatherThread {
		public CheckfileThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// 检查文件完整性
			if (spicMeter.mFilemanager.isHaveAllFile(spicMeter.mFilemanager.getCurrentDir())) {
				// Reply is the SN, then the count of missing files, then their names; a complete
				// set gives count "0" and no names.
				String[] values = new String[2];
				values[0] = Sn;
				values[1] = "0";

				respondcmd("CheckFile", "OK", values, sock);
			} else {
				String[] lostfile = spicMeter.mFilemanager.getLostFiles();
				String[] values = new String[lostfile.length + 2];
				values[0] = Sn;
				values[1] = "" + lostfile.length;
				for (int i = 2; i < values.length; i++) {
					values[i] = lostfile[i - 2];
				}
				respondcmd("CheckFile", "OK", values, sock);
			}
		}
	}

	/**
	 * Reports average zero AD, zeroing time and progress with state Zeroing, read from
	 * spic_command while zeroAllThread runs on another worker.
	 */
	private class zeroAllProgressThread extends FatherThread {
		public zeroAllProgressThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			String[] values = new String[4];
			values[0] = Sn;
			values[1] = spic_command.getAdZeroAvgAD() + "";
			values[2] = spic_command.getAdZerotime() + "";
			values[3] = spic_command.getZeroAllProgress() + "";
			respondcmd("ZeroAllProgress", "Zeroing", values, sock);
		}
	}

	/**
	 * Reports measurement progress with state Measing, which startMeasThread moves from 5 to 100.
	 */
	private class measProgressThread extends FatherThread {
		public measProgressThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			String[] values = new String[2];
			values[0] = Sn;
			values[1] = spic_command.getMeasProgress() + "";
			respondcmd("MeasProgress", "Measing", values, sock);
		}
	}

	private class autoProgressThread extends FatherThread {
		public autoProgressThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			String[] values = new String[4];
			values[0] = Sn;
			values[1] = spic_command.getAutoIntTime() + "";
			values[2] = spic_command.getMaxAD() + "";
			values[3] = spic_command.getAutoProgress() + "";
			respondcmd("AutoIntTimeProgress", "Autoing", values, sock);
		}
	}

	/**
	 * DET
	 */
	private class DetectorCalThread extends FatherThread {
		public DetectorCalThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Samples at level 0; a null result counts as failure. para[2], parsed as a float, is
			// passed to Detector_Cal, and the reply carries the AD, level and resulting K.
			SPIC_Command.EAdResult r = spic_command.sampleEAd(0, commType, Sn);
			if (r != null) {
				spicMeter.Detector_Cal(r.level, r.ad, Float.parseFloat(para[2]), Sn);
				String[] values = new String[4];
				values[0] = Sn;
				values[1] = "" + r.ad;
				values[2] = "" + r.level;
				values[3] = "" + spicMeter.mDetectorMeter.getK();
				respondcmd("DetectorCal", "OK", values, sock);
			} else {
				System.out.println("DetectorCal Error--r is null!");
				respondcmd("DetectorCal", "ERROR", PARANULL, sock);
			}
		}
	}

	private class spectrumcalThread extends FatherThread {
		public spectrumcalThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Needs exactly seven parameters: gain name at 3, average count at 4, and floats at 5
			// and 6 passed to calSpec_Cal.
			if (para.length == 7) {
				spic_command.SetAvgNum(Integer.parseInt(para[4]));

				System.out.println("spicMeter ganrange is " + spicMeter.getBinRange()
						+ "spic_command gainrange is " + spic_command.getGainRange());
				float calRange = Float.parseFloat(para[5]);
				float calIntTime = Float.parseFloat(para[6]);
				int gainrange = para[3].equals("High") ? 0 : 1;
				System.out.println("spectrumcalThread gainrange is " + gainrange);
				// Auto-integration sampling into spic_command.m_fDataAD; the integration time it
				// settles on is read back and used for both calcAD and calSpec_Cal.
				spic_command.SampleADbyAutoInt(spicMeter.getMinIntTime(), gainrange,
						spic_command.m_fDataAD, commType, Sn);
				float adIntTime = spic_command.getAutoIntTime();
				float[] ds = spicMeter.calcAD(gainrange, spic_command.m_fDataAD, adIntTime, Sn);
				
				// Buffers are twice the pixel count with only the first half filled; the corrected
				// spectrum replaces ds only when ObnoFenCorrectionPro returns true, otherwise the
				// uncorrected values go on.
				double[] m_fDataAD_T = new double[2*spicMeter.mNumEffictivePixel];
				double[] m_fDataAD = new double[2*spicMeter.mNumEffictivePixel];
				for(int i = 0; i < spicMeter.mNumEffictivePixel;i++){
					m_fDataAD_T[i] = m_fDataAD[i] = ds[i];
				}
				if(spicMeter.mObnoFenCorrect.ObnoFenCorrectionPro(m_fDataAD_T, m_fDataAD, spicMeter.mNumEffictivePixel)){
					Log.d(TAG, "StayLightCorrect success!");				
					for(int i = 0; i < spicMeter.mNumEffictivePixel;i++){
						ds[i] = (float)m_fDataAD[i];
					}
				}
				spicMeter.calSpec_Cal(gainrange, calRange, calIntTime, adIntTime, ds, Sn);

				// One value per 1-unit wavelength step with both ends included; e.g. 380 to 780
				// gives 401, so the reply holds 6 header fields plus 401 values.
				int lenlambda = (int) ((spicMeter.mLambdaMax - spicMeter.mLambdaMin) / 1.0f) + 1;
				String[] values = new String[lenlambda + 6];
				values[0] = Sn;
				values[1] = "" + adIntTime;
				values[2] = "" + spic_command.getAutoMaxAD();
				values[3] = "" + spicMeter.mLambdaMin;
				values[4] = "1";
				values[5] = "" + lenlambda;

				float[] lambdaAD = spicMeter.mSpectrumCalKManager.getm_fLambdaAD(1.0f);

				for (int i = 6; i < values.length; i++) {
					values[i] = "" + lambdaAD[i - 6];
				}
				respondcmd("SpectrumCal", "OK", values, sock);
			} else
				respondcmd("SpectrumCal", "ERROR", PARANULL, sock);
		}
	}

	private class sampleDetectorADThread extends FatherThread {

		public sampleDetectorADThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			spic_command.testDetectorE(Integer.parseInt(para[2]), commType, Sn);
			String[] values = new String[3];
			values[0] = Sn;
			values[1] = spicMeter.getDetectorE() + "";
			values[2] = spic_command.getELevel() + "";
			respondcmd("SampleDetectorPhAD", "OK", values, sock);
		}
	}

	private class sampleADThread extends FatherThread {

		public sampleADThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			Log.d(TAG, "para size is " + para.length);
			if (para[2] == null) {
				Log.d(TAG, "para[2] is null");
			}
			// para[5] is the average count, para[4] the integration time, and para[3] "High"
			// selects gain 0 while any other text selects 1.
			int avgnum = Integer.parseInt(para[5]);
			spic_command.SetAvgNum(avgnum);
			spic_command.SampleAD(Integer.parseInt(para[5]), Float.parseFloat(para[4]),
					para[3].equals("High") ? 0 : 1, spic_command.m_fDataAD,
					spicMeter.mNumEffictivePixel, commType, Sn);
			para[3].equals("High");

			int mNum = spicMeter.mNumEffictivePixel;
			String[] values = new String[mNum + 2];
			values[0] = Sn;
			values[1] = String.valueOf(mNum);
			// An exception while copying ends the loop, leaving the later entries null in the
			// reply.
			for (int i = 2; i < values.length; i++) {
				try {
					values[i] = "" + spic_command.m_fDataAD[i - 2];
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			respondcmd("SampleAD", "OK", values, sock);
		}
	}

	private class zeroDetectorPhThread extends FatherThread {

		public zeroDetectorPhThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			spic_command.removeZero(commType, Sn);
			// The returned array must hold at least four zero values, all sent after the SN.
			float[] mFluxK = spic_command.getZeroDetector();
			String[] values = new String[5];
			values[0] = Sn;
			values[1] = mFluxK[0] + "";
			values[2] = mFluxK[1] + "";
			values[3] = mFluxK[2] + "";
			values[4] = mFluxK[3] + "";
			respondcmd("ZeroDetectorPh", "OK", values, sock);

		}
	}

	private class zeroAllThread extends FatherThread {
		public zeroAllThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Needs exactly five parameters; progress reads 5 during correction and 100
			// afterwards, and auto integration is on only while correct runs.
			if (para.length == 5) {
				spic_command.SetAvgNum(Integer.parseInt(para[4]));
				spic_command.SetAutoInt(true);
				spic_command.setZeroAllProgress(5.0f);
				int gainrange = para[3].equals("High") ? 0 : 1;
				spic_command.correct(gainrange, commType, Sn);
				String[] values = new String[1];
				values[0] = Sn;
				spic_command.SetAutoInt(false);
				spic_command.setZeroAllProgress(100.0f);
				respondcmd("ZeroAll", "OK", values, sock);
			} else
				respondcmd("ZeroAll", "ERROR", PARANULL, sock);
		}
	}

	private class measDetectorThread extends FatherThread {

		public measDetectorThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			level = Integer.parseInt(para[2]);
			int res = spic_command.testDetectorE(level, commType, Sn);
			String[] values = new String[4];

			// Only result 5 counts as success; on any other result the values array is sent with
			// all entries null.
			if (res == 5) {
				values[0] = Sn;
				values[1] = spicMeter.getDetectorE() + "";
				values[2] = spic_command.getEAd() + "";
				values[3] = spic_command.getELevel() + "";
				respondcmd("MeasDetectorPh?", "OK", values, sock);
			} else
				respondcmd("MeasDetectorPh?", "ERROR", values, sock);
		}
	}

	private class readSpectrumThread extends FatherThread {

		public readSpectrumThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Empty or null spectra reply ERROR; otherwise the reply is the SN, start wavelength,
			// step, count and the values.
			float[] ds = spicMeter.getSpectrum(Float.parseFloat(para[2]));
			if (ds == null || ds.length <= 0) {
				respondcmd("ReadSpectrumData?", "ERROR", PARANULL, sock);
				return;
			}
			System.out.println("spectrum length is " + ds.length + " spectrum[0]=" + ds[0]);

			String[] values = new String[4 + ds.length];
			values[0] = Sn;
			values[1] = "" + spicMeter.mLambdaMin;
			values[2] = "" + spicMeter.mLambdaInterval;
			values[3] = "" + ds.length;

			for (int i = 4; i < ds.length + 4; i++) {
				if (values == null || ds == null) {
					respondcmd("ReadSpectrumData?", "ERROR", PARANULL, sock);
					return;
				}
				values[i] = "" + ds[i - 4];
			}
			respondcmd("ReadSpectrumData?", "OK", values, sock);
		}
	}

	/**
	 * 测量线程
	 */
	private class startMeasThread extends FatherThread {

		public startMeasThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			int res;
			try {
				spic_command.SetAutoInt(false);
				spic_command.setMeasProgress(5.0f);
				// Each measurement gets a new ColorDataSPIC in the shared static field. test's
				// result code picks the state: 1 OK, 6 CANCEL, 9 ADOVER, 10 LOSEFILE, 11 NEEDCALL,
				// anything else ERROR.
				colorPara = new ColorDataSPIC();
				res = spic_command.test(commType, Sn, colorPara);

				spic_command.setMeasProgress(100.0f);
				String[] values = new String[1];
				values[0] = Sn;
				if (res == 1)
					respondcmd("StartMeas", "OK", values, sock);
				else if (res == 6)
					respondcmd("StartMeas", "CANCEL", values, sock);
				else if (res == 9)
					respondcmd("StartMeas", "ADOVER", values, sock);
				else if (res == 10)
					respondcmd("StartMeas", "LOSEFILE", values, sock);
				else if (res == 11)
					respondcmd("StartMeas", "NEEDCALL", values, sock);
				else
					respondcmd("StartMeas", "ERROR", values, sock);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 修正校零
	 */
	private class ZeroCorrectThread extends FatherThread {

		public ZeroCorrectThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Zero correction with a fixed time from para[4], average count from para[5] and gain
			// from para[3]; the reply carries the resulting zero AD average.
			spic_command.SetAutoInt(false);
			spic_command.SetIntTime(Float.parseFloat(para[4]));
			spic_command.SetAvgNum(Integer.parseInt(para[5]));
			spic_command.SetAutoInt(false);
			int gainrange = para[3].equals("High") ? 0 : 1;
			spic_command.correct(gainrange, commType, Sn);
			float value = spic_command.getZeroADAvg();
			String[] values = new String[2];
			values[0] = Sn;
			values[1] = value + "";

			respondcmd("Zero", "OK", values, sock);
		}
	}

	/**
	 * @category 测试自动积分时间
	 */
	private class AutoTimeThread extends FatherThread {

		public AutoTimeThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Marks testing so a stop command can cancel; para[2] "High" or "Low" sets the gain,
			// any other text keeps the previous one, and para[3] is the maximum integration time.
			spic_command.setAutoProgress(5.0f);
			spic_command.setIsTesting(true);
			System.out.println("autoprogress" + spic_command.getAutoProgress());
			if (para[2].equals("High")) {
				spic_command.setGainRange(0);
			} else if (para[2].equals("Low")) {
				spic_command.setGainRange(1);
			}
			spic_command.SetMaxIntTime(Float.parseFloat(para[3]));
			int res = spic_command.sampleADbyAutoInt(spic_command.m_fAutoIntTime,
					spic_command.getGainRange(), spic_command.m_fDataAD, commType, Sn);

			System.out.println("autoprogress" + spic_command.getAutoProgress() + " res =" + res);
			String[] values = new String[2];
			values[0] = Sn;
			values[1] = spic_command.getAutoIntTime() + "";
			// Results 1 and 3 both reply OK; 6 is a cancel, sends no reply and only resets the
			// heartbeat count. Progress is set to 100 afterwards in every case.
			if (res == 1) {
				respondcmd("AutoIntTime", "OK", values, sock);
			} else if (res == 2) {
				Log.e(TAG, "res == SPIC_Command.RES_AD_FAIL");
				respondcmd("AutoIntTime", "ERROR", values, sock);
			} else if (res == 6) {
				btcount = 0;
				Log.d(TAG, "canceled*************&&&&&&&&&&");
			} else if (res == 3) {
				respondcmd("AutoIntTime", "OK", values, sock);
			} else if (res == 11) {
				respondcmd("AutoIntTime", "NEEDCALL", values, sock);
			} else if (res == 9) {
				respondcmd("AutoIntTime", "ADOVER", values, sock);
			} else {
				respondcmd("AutoIntTime", "ERROR", values, sock);
			}

			spic_command.setAutoProgress(100.0f);

		}
	}

	/**
	 * @category 读取配置文件
	 */
	private class readConfigThread extends FatherThread {

		public readConfigThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			config = spicMeter.readConfig();
			device = new String[1];
			device[0] = Sn;

			// Reply is the SN followed by every configuration entry, in readConfig's order.
			String[] values = new String[config.length + device.length];

			for (int i = 0; i < values.length; i++) {
				if (i < device.length) {
					values[i] = device[i];
				} else {
					values[i] = config[i - device.length];
				}
			}

			respondcmd("ReadConfig?", "OK", values, sock);
		}
	}

	/**
	 * @category 配置仪器基本信息
	 */
	private class configMeterThread extends FatherThread {

		public configMeterThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Rejected with no change when para[3] parsed as a float exceeds para[4], e.g. "800"
			// and "380".
			if (Float.parseFloat(para[3]) > Float.parseFloat(para[4])) {
				respondcmd("ConfigMeter", "ERROR", PARANULL, sock);
				return;
			}
			spicMeter.configMeter(para, Sn);

			respondcmd("ConfigMeter", "OK", PARANULL, sock);
		}
	}

	private class setTestThread extends FatherThread {

		public setTestThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Needs exactly six parameters; otherwise ERROR is sent with no values.
			if (para.length == 6) {
				String[] values = new String[1];
				values[0] = Sn;
				int type = 1;
				// "DC" gives sample type 0, "50" gives 1 and any other text gives 2.
				if (para[2].equals("DC")) {
					type = 0;
				} else if (para[2].equals("50")) {
					type = 1;
				} else
					type = 2;
				spic_command.setSampleType((byte) type);
				spic_command.setGainRange(para[3].equals("High") ? 0 : 1);
				System.out.println("spicmetercalc gainrange is " + spicMeter.getBinRange());
				float calcTime = Float.parseFloat(para[4]);
				System.out.println("setTestThread time = " + calcTime);
				// Integration times above 5000 are ignored while the other settings still apply;
				// e.g. 6000 keeps the previous time.
				if (!(calcTime > 5000))
					spic_command.SetIntTime(Float.parseFloat(para[4]));
				spic_command.SetAvgNum(Integer.parseInt(para[5]));
				respondcmd("SetTest", "OK", values, sock);
			} else {
				respondcmd("SetTest", "ERROR", PARANULL, sock);
			}
		}
	}

	private class readWifiThread extends FatherThread {

		public readWifiThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// The meter is asked for Wi-Fi values only while the cache is empty; the idle time is
			// read again on every call.
			if (wifiinfo[0] == null)
				spic_command.readWifiInfo(wifiinfo, commType, Sn);
			restTime = spic_command.readRestTime(commType, Sn);
			String[] value = new String[6];
			for (int i = 0; i < 6; i++) {
				if (i == 0) {
					value[i] = Sn;
				} else if (i < 5) {
					value[i] = wifiinfo[i - 1];
				} else {
					value[i] = restTime + "";
				}
			}
			respondcmd("Wifi?", "OK", value, sock);

		}
	}

	private class readTypeThread extends FatherThread {

		public readTypeThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			String t = "";
			int type = spic_command.getType(commType, Sn);
			// Codes 0, 1 and 2 map to A, B and C; any other code replies with an empty type.
			if (type == 0)
				t = "A";
			else if (type == 1)
				t = "B";
			else if (type == 2)
				t = "C";

			String[] values = new String[2];
			values[0] = Sn;
			values[1] = t;
			respondcmd("Type?", "OK", values, sock);
		}
	}

	private class getChargeThread extends FatherThread {
		public getChargeThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Heartbeat path: up to two battery reads, stopping once the stored level is
			// non-negative or exactly -1. The device counts as online only when both the returned
			// and the stored level are non-negative; otherwise the link is closed. Client path:
			// replies from the stored level and battery state without reading the meter, and a
			// negative stored level replies ERROR and closes the link.
			if (isBTheartBeat) {
				// 心跳触发的查询
				isBTheartBeat = false;
				btcount = 0;
				// 读取电量判断仪器是否在线
				int mBatLevel = 0;
				for (int ii = 0; ii < 2; ii++) {
					mBatLevel = spic_command.readBatteryLevel(commType, Sn);
					if (spic_command.Batlevel >= 0 || spic_command.Batlevel == -1)
						break;
				}
				if (mBatLevel >= 0 && spic_command.Batlevel >= 0) {
					Log.d(TAG, "Device is online");
				} else {
					Log.e(TAG, "Device is offline");
					BT_ConnectThread.getCommThread().closethread();
				}
			} else {
				String[] values = new String[3];
				if (spic_command.Batlevel >= 0) {
					values[0] = Sn;
					values[1] = spic_command.Batlevel + "";
					values[2] = spic_command.getbatteryState() + "";
					respondcmd("Charge?", "OK", values, sock);
				} else {
					respondcmd("Charge?", "ERROR", values, sock);
					BT_ConnectThread.getCommThread().closethread();
				}
			}
		}
	}

	/**
	 * 设置WiFi
	 */
	private class setWifiThread extends FatherThread {

		public setWifiThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Fewer than seven parameters returns without any reply.
			if (para.length < 7)
				return;
			boolean res1 = true;
			boolean res2 = true;

			// equals against a null cache entry is false, so the first set after connecting always
			// writes to the meter.
			if (para[2].equals(wifiinfo[0]) && para[3].equals(wifiinfo[1])
					&& para[4].equals(wifiinfo[2]) && para[5].equals(wifiinfo[3])) {
				res1 = true;
				// 无变化
			} else {
				String[] info = new String[4];
				info[0] = para[2];
				info[1] = para[3];
				info[2] = para[4];
				info[3] = para[5];
				res1 = spic_command.setWifiInfo(info, commType, Sn);
				if (res1) {
					wifiinfo[0] = para[2];
					wifiinfo[1] = para[3];
					wifiinfo[2] = para[4];
					wifiinfo[3] = para[5];
				}
			}
			// A non-numeric para[6] throws NumberFormatException out of the task, so no reply is
			// sent; the reply is OK only when both the Wi-Fi and idle-time steps succeed.
			if (restTime == Integer.parseInt(para[6])) {
				res2 = true;
			} else {
				res2 = spic_command.setRestTime(Integer.parseInt(para[6]), commType, Sn);
				if (res2) {
					restTime = Integer.parseInt(para[6]);
				}
			}
			if (res2 && res1)
				respondcmd("SetWifi", "OK", PARANULL, sock);
			else
				respondcmd("SetWifi", "ERROR", PARANULL, sock);
		}
	}

	/**
	 * 心跳函数
	 */
	public void BTheartbeattimer() {
		// A new Timer is created on each call, but the task is scheduled only when none exists, so
		// closeheartTimer must run first to restart the heartbeat. The task runs at once and then
		// every 1000 ms.
		bthearttimer = new Timer();
		if (bthearttimerTask == null) {
			bthearttimerTask = new TimerTask() {
				@Override
				public void run() {
					btcount++;

					// With no resets, ticks at 0, 1 and 2 s give counts 1, 2 and 3, so heartbeats
					// fire at about 2 s, 5 s, 8 s and so on.
					if (btcount > 2) {
						isBTheartBeat = true;
						commType = 144;// 蓝牙通信时点击心跳包
						btcount = 0;
						// Dispatch runs on the timer thread; the battery check itself runs as a
						// getChargeThread task on a pool worker.
						msgExcute(320, null);
						System.out.println("BT heartbeat 发送命令");
					}
				}
			};
			bthearttimer.schedule(bthearttimerTask, 0, 1000);
		}
	}

	/**
	 * Resets the tick count, so the next heartbeat comes three ticks later.
	 */
	public void setBtHeartZero() {
		btcount = 0;
	}

	/**
	 * @category 关闭仪器连接线程
	 */
	public void closethread() {
		// Marks the thread stopped first, so an exception raised in msgExcute afterwards does not
		// call closethread again. Then it stops the pool, quits the looper to end run(), cancels
		// the heartbeat, resets the connect flags and status, disconnects by SN, clears the SN and
		// closes the socket. All steps share one try, so an exception at any step, such as looper
		// still null before run() prepared it, skips the rest.
		Log.e(TAG, "LeP BT closethread BTConnectedSN = null");
		try {
			BT_ConnectThread.mCurrBTThread = null;
			BT_CommunicationThread.this.IsStoped = true;
			pool.shutdown();
			this.looper.quit();
			closeheartTimer();
			BT_ConnectThread.alreadyStarted = false;
			BTDevStatus = 0;

			LeProxy.getInstance().disconnect(MainActivity.getInstance().BTConnectedSN);
			MainActivity.getInstance().BTConnectedSN = null;

			Log.d(TAG, "start send msg MSG_REMOVE_BT_DEVICE\t");

			cancelsock();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exact equals match against each entry in order; a null entry reached before a match throws
	 * NullPointerException.
	 */
	public boolean isIn(String temp, String[] o2) {
		boolean res = false;
		for (int i = 0; i < o2.length; i++) {
			if (o2[i].equals(temp)) {
				res = true;
				break;
			}
		}
		return res;
	}

	private class btSearchThread extends FatherThread {

		public btSearchThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Starts MainActivity's scan, waits five seconds, clears the guard field and replies
			// OK with no values; found devices are not part of the reply.
			System.out.println("btSearchThread()");
			mainA.BT_startSearch();
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			btSearchThread = null;
			System.out.println("btSearchThread() PARANULL = " + Arrays.toString(PARANULL));
			respondcmd("BTSearch", "OK", PARANULL, sock);
		}
	}

	/**
	 * Can be called repeatedly; it nulls both static fields so BTheartbeattimer can schedule a new
	 * task.
	 */
	public void closeheartTimer() {
		if (bthearttimer != null) {
			bthearttimer.cancel();
			bthearttimer = null;
		}

		if (bthearttimerTask != null)
			bthearttimerTask.cancel();
		bthearttimerTask = null;
	}

	/**
	 * Base for command tasks, holding the command parameters and reply socket. Instances are
	 * handed to pool.execute as Runnables, so run() executes on a pool worker and start() is never
	 * called on them.
	 */
	private class FatherThread extends Thread {
		public String[] para;
		public Socket sock;

		public FatherThread(String[] para, Socket sock) {
			super();
			this.para = para;
			this.sock = sock;
		}

		public FatherThread() {
			super();
		}

		@Override
		public void run() {
		}
	}

	/**
	 * The flag is only stored here and returned by getflashLoaderMode.
	 */
	public void setflashLoaderMode(boolean isTrue) {
		flashLoaderMode = isTrue;
	}

	public boolean getflashLoaderMode() {
		return flashLoaderMode; // 记录是否开启Flash管理模式
	}

	public void cancelsock() {
		try {
			// Closes and clears the static socket; a close error is printed and leaves the field
			// set.
			if (mmSocket != null) {
				mmSocket.close();
				mmSocket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compresses srcbyte into newBuffer in two calls, decodes the result into a buffer ten times
	 * the compressed size and logs the decoded length. Returns the compressed length, or 0 when
	 * the first call throws; newBuffer must be large enough for the packed output.
	 */
	private int checkforlzss(byte[] srcbyte, byte[] newBuffer) {
		LZSSOutputArray ou;
		int iTempNum = 0;
		try {
			ou = new LZSSOutputArray();

			iTempNum = ou.pack_write_new(srcbyte.length, srcbyte, 0, false, newBuffer);
			System.out.println("N1:-->" + iTempNum + "  data.length = " + srcbyte.length);
			iTempNum = ou.pack_write_new(0, null, 0, true, newBuffer);
			System.out.println("N2:-->" + iTempNum + "  data.length = " + srcbyte.length);

			byte[] temDataDeLZSS = new byte[iTempNum * 10];

			LZSSInputArray in = new LZSSInputArray();
			int Tmp = in.decode(0, newBuffer, iTempNum, temDataDeLZSS, 0, temDataDeLZSS.length);
			System.out.println("iTempN  ->" + Tmp);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		System.out.println("checkforlzss newBuffer = " + Arrays.toString(newBuffer));
		return iTempNum;
	}

	/**
	 * 往SD卡写入字符串
	 */
	public boolean saveDataToFile(byte[] data, int length, String name) {
		// Writes data as text from Tool.byteArrayToString to name + ".dat" in external storage,
		// one 2048-byte chunk per CRLF-ended line, replacing any earlier content. Null data
		// returns false after the file has been created.
		boolean flag = false;
		FileOutputStream fout = null;
		OutputStreamWriter writer = null;

		File file = new File(Environment.getExternalStorageDirectory() + "/" + name + ".dat");
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e1) {
			return false;
		}

		if (data == null)
			return false;

		try {
			fout = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			return false;
		}

		writer = new OutputStreamWriter(fout);
		try {
			// Ceiling division: length 5000 gives 3 chunks of 2048, 2048 and 904 bytes.
			int count = (length + 2047) / 2048;
			byte[] temp = new byte[2048];
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < 2048; j++) {
					int index = i * 2048 + j;
					// temp is reused between chunks; copyOf trims the last chunk so no stale bytes
					// from the previous one are written.
					if (index < length)
						temp[j] = data[2048 * i + j];
				}
				String temp2 = Tool.byteArrayToString(Arrays.copyOf(temp,
						Math.min(2048, length - i * 2048)));
				writer.write(temp2);
				writer.write("\r\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				writer.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			return false;
		}

		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		flag = true;
		return flag;
	}

	public static String[] LostFile() {
		// Static lookup of missing files for the SN that MainActivity currently reports as
		// connected.
		String[] value = spicMeter.LostFile(MainActivity.getInstance().BTConnectedSN);
		return value;
	}
}
