/*
 * Runs one network session with a connected meter, from start-up to teardown. The constructor
 * takes the socket's streams, wraps them in SPIC_Command, adds a SocketBridge to
 * WIFI_LowerServer.socketList and starts a task that splits incoming bytes into "{{...}}" frames.
 * run() then builds a Looper and Handler on this thread: msgExcute posts numeric command codes,
 * the handler admits one at a time through the IsReceiveCommand, taskOver and CommandException
 * flags, and LowDealWithRespondCMD hands each code to a worker on the pool that talks to the meter
 * and replies through respondcmd as a JSON line. The first message (292) reads the serial and
 * registers the meter, and a one-second timer sends 320 as a heartbeat once the session has been
 * idle. Calibration data is packed, LZSS-compressed and written to two flash sections, then read
 * back the same way, while progress fields are polled by separate commands.
 */
package cn.lanbera.lowerServer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.lanbera.common.CommonHandler;
import cn.lanbera.common.ConfigClass;
import cn.lanbera.common.LZSSInputArray;
import cn.lanbera.common.LZSSOutputArray;
import cn.lanbera.common.SocketBridge;
import cn.lanbera.core.ColorDataSPIC;
import cn.lanbera.core.SPICMeterCalc;
import cn.lanbera.core.Tool;

import com.lanbera.sis_20.ui.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class WIFI_LowerServerThread extends Thread {
	/**
	 * Log tag for the class. findMeterSocketOneData shadows it with a local holding the serial, so
	 * that method writes this.TAG explicitly.
	 */
	private static final String TAG = "lowServerThread";
	/**
	 * Set by whoever queues a command (run() for 292, the heartbeat for 320). The handler admits a
	 * message only while this and taskOver are both true, then clears it.
	 */
	public boolean IsReceiveCommand = false;
	/**
	 * Not read or written anywhere in the class body.
	 */
	public int CommandNum = 0;
	public byte[] buffer = new byte[1024];
	String[] batlev = new String[3];
	/**
	 * Serial returned by the meter in readSNThread. It is also the key sent with CommonHandler
	 * messages 22 and 24 and the SN stored on the SocketBridge.
	 */
	private String sn = "";
	/**
	 * Cached rest-time value. setWifiThread compares the requested value with this and skips the
	 * device write when they are equal. readWifiThread refreshes it from the meter.
	 */
	private int restTime = 10;
	public int level = -1;
	private InputStream LowInStream;
	private OutputStream LowOutSream;
	public Handler wifiHandler;
	/**
	 * Protocol code passed to every SPIC_Command call. 145 is the same value the heartbeat writes
	 * back as 0x91.
	 */
	private int commType = 145;
	Gson gson = new GsonBuilder().create();
	/**
	 * Set only by the heartbeat timer. It tells getChargeThread that a 320 came from the timer and
	 * not from a client, so that run checks whether the meter is online instead of replying.
	 */
	private boolean heartcommand = false;
	/**
	 * False until readSNThread finishes the first-time setup. Before that, LowDealWithRespondCMD
	 * does not read the message map, and readSNThread takes the registration path instead of
	 * replying "SN?".
	 */
	private boolean registered = false;
	/**
	 * Makes sure run() starts the heartbeat timer no more than once.
	 */
	private boolean beatopened = false;
	/**
	 * Serial used in replies and SPIC_Command calls. It is overwritten from para[1] of each
	 * registered command and set from sn once the serial has been read.
	 */
	private String Sn = "";
	/**
	 * While true, Clearthread and cancelsock leave the socket open and keep the bridge in
	 * socketList.
	 */
	private boolean flashLoaderMode = false;
	/**
	 * Set to 1 while readSNThread restores files from flash and to 2 once registration or an SN
	 * query has finished.
	 */
	public int DevStatus = 0;
	/**
	 * Cache of the four Wi-Fi settings held on the meter, filled by readWifiInfo. Index 0 being
	 * null means the meter has not been read yet.
	 */
	String[] wifiinfo = new String[4];
	/**
	 * Percentages from 0 to 100 set step by step inside readAllLzssFileFromFlash and
	 * wirteAllFileLzssToFlash, and returned by the 330 and 331 progress commands.
	 */
	private float readFlashProcess = 0;
	private float writeFlashProcess = 0;
	private Socket LowerSocket = null;
	private SPIC_Command spic_command = null;
	private SPICMeterCalc spicMeter = null;
	public Looper wifilooper;
	Timer timer = null;
	Timer hearttimer = null;
	TimerTask timerTask = null;
	TimerTask hearttimerTask = null;
	SocketBridge SBridge = null;
	String[] config = null;
	String[] device = null;
	byte[] FtoB = new byte[4];
	/**
	 * Counts one-second heartbeat ticks since the last accepted command. Once it passes 10 while
	 * idle, a heartbeat is sent.
	 */
	private int heartcount = 0;
	/**
	 * One-element parameter list holding an empty string, sent with replies that carry no data.
	 */
	private final static String[] PARA_NULL = { "" };
	/**
	 * Set by cancelsock. It ends the readSocketThread loop.
	 */
	public boolean IsStoped = false;
	/**
	 * True when a new command may start. The handler clears it on accepting a command, and
	 * respondcmd or a worker sets it back when the work is done.
	 */
	public boolean taskOver = true;
	/**
	 * If true, the handler processes the next message even while a task is running, then clears
	 * the flag.
	 */
	public boolean CommandException = false;
	public static final String PATH_DEVICES = "/MeterFiles";
	/**
	 * Six worker threads. readSocketThread holds one for the life of the session, so up to five
	 * command workers run at once and more are queued.
	 */
	private ExecutorService pool = null;

	/**
	 * If getInputStream or getOutputStream throws, the message is only logged. The streams then
	 * stay null and are passed to SPIC_Command as they are.
	 */
	public WIFI_LowerServerThread(Socket socket) {
		LowerSocket = socket;///将下位机交互的socket分配个Socket对象
		colorPara = new ColorDataSPIC();
		spicMeter = new SPICMeterCalc(colorPara);
		try {
			LowInStream = LowerSocket.getInputStream();
			LowOutSream = LowerSocket.getOutputStream();
		} catch (IOException e) {
			Log.d("LowerSocketChat", e.getLocalizedMessage());
		}
		spic_command = new SPIC_Command(spicMeter, LowInStream, LowOutSream,
				this);
		// The pool must exist before the reader task below is submitted. cancelsock later shuts it
		// down.
		pool = Executors.newFixedThreadPool(6);

		SBridge = new SocketBridge(LowerSocket, sn, this);////将下位机交互的socket聚合到SocketBridge内
		// The bridge is only added when socketList does not already contain an equal entry, so the
		// list gets no duplicates.
		if (!WIFI_LowerServer.socketList.contains(SBridge)) {
			WIFI_LowerServer.socketList.add(SBridge);
		}
		// The reader starts here, before run() has built the handler. It does not use the handler,
		// so it can collect frames from the moment the object exists.
		pool.execute(new readSocketThread());
	}

	@Override
	public void run() {
		// The Looper has to be prepared on this thread before a Handler can be bound to it.
		// msgExcute uses wifiHandler, so it must not be called before run() gets here.
		Looper.prepare();///构建Looper
		wifilooper = Looper.myLooper();///获取wifilooper
		if (wifilooper==null){System.out.println("looper is null" );}
		// A message is acted on only when a command was flagged and no task is running, or when
		// CommandException forces it through. Any other message is dropped without a reply.
		wifiHandler = new Handler(wifilooper) {///构建handler对象
			public void handleMessage(android.os.Message msg) {
				// 已收到命令且上一任务结束，或命令异常时处理
				if ((IsReceiveCommand && taskOver) || CommandException) {
					Log.d(TAG, "IsReceiveCommand=" + IsReceiveCommand
							+ " taskOver=" + taskOver + " CommandException="
							+ CommandException);
					if (CommandException) {
						CommandException = false;
					}
					// Accepting a command marks the session busy (taskOver false) and restarts the
					// idle count, so the heartbeat does not fire during the command.
					if (IsReceiveCommand && taskOver) {
						IsReceiveCommand = false;
						heartcount = 0;
						taskOver = false;
						Log.d(TAG, "heartcount" + " ========== " + "0");
					}
					LowDealWithRespondCMD(msg.what, (Map<String, Object>) msg.obj);
				}
			};
		};
		// First start: the flags are set so that the queued 292 passes the handler's check. The
		// message sits in the queue until Looper.loop() below starts dispatching.
		if (!registered) {
			IsReceiveCommand = true;
			taskOver = true;
			heartcount = 0;
			msgExcute(292, null);//发送命令
			if (!beatopened) {
				heartbeattimer();
			}
			beatopened = true;
		}
		// Blocks this thread, dispatching messages, until cancelsock calls wifilooper.quit().
		Looper.loop();///开始轮转
	}

	/**
	 * Created in the constructor and given to SPICMeterCalc. startMeasThread later replaces the
	 * field with a fresh instance for each measurement.
	 */
	private ColorDataSPIC colorPara = null;

	/**
	 * Polls the frame list every 50 ms until timeout_ms has passed and returns the first frame
	 * whose cmd byte matches, or null on timeout. A matching frame is not removed from the list,
	 * so clearMeterSocketOneData is needed before waiting for a new reply.
	 */
	public ReadMeterSocketOneData findMeterSocketOneData(byte cmd, int timeout_ms) {
		String TAG = Sn;

		byte[] buf = new byte[1];
		buf[0] = cmd;
		// The mask turns the signed byte into 0 to 255 for the hex log. For example, (byte)0x91 is
		// -111 as a byte and becomes 145, logged as "91".
		int the_cmd = buf[0] & 0xFF;
		Log.d(this.TAG, "^-^ " + TAG + " CMD=" + Integer.toHexString(the_cmd));



		long time1 = System.currentTimeMillis();
		while (System.currentTimeMillis() < time1 + timeout_ms) {
			for (int i = 0; i < mListSocketOneData.size(); i++) {
				ReadMeterSocketOneData one = mListSocketOneData.get(i);
				if (one.cmd == cmd) {
					return one;
				}
			}

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}

		Log.d(this.TAG, ">-<" + Sn + " CMD=" + Integer.toHexString(the_cmd));
		return null;
	}

	/**
	 * Filled by readSocketThread with frames that pass isDataOk, keeping no more than the 10
	 * newest.
	 */
	private ArrayList<ReadMeterSocketOneData> mListSocketOneData = new ArrayList<ReadMeterSocketOneData>();

	/**
	 * Removes every frame with the given cmd and returns how many were removed. An empty list
	 * returns 0 at once.
	 */
	public int clearMeterSocketOneData(byte cmd) {
		int result = 0;

		if (mListSocketOneData.size() == 0) {
			return 0;
		}

		int size = mListSocketOneData.size();
		// Walks from the end so that a removal only shifts entries that have already been checked.
		// For example, with size 3 it visits indices 2, 1 and 0.
		for (int i = 0; i < size; i++) {
			ReadMeterSocketOneData one = mListSocketOneData.get(size - 1 - i);
			if (one.cmd == cmd) {
				result++;
				mListSocketOneData.remove(size - 1 - i);
			}
		}

		return result;
	}

	/**
	 * Dispatches one command code to a reply or a pool task. Codes not listed in the switch are
	 * ignored.
	 */
	private void LowDealWithRespondCMD(int CMD, Map<String, Object> map) {
		System.out.println("LowDealWithRespond Wifi command = " + CMD);
		String[] para = null;
		Socket sock = null;
		// Client commands arrive after registration with a map holding "Parameters" (a String
		// array whose element 1 is the serial) and "Socket" (where the reply goes).
		if (registered && map != null) {

			para = (String[]) map.get("Parameters");
			sock = (Socket) map.get("Socket");
			if (sock == null) {
				Log.e(TAG, "LowDealWithRespondCMD sock is null");
			}
			if (para == null) {
				System.out.println("para is null");
			} else {
				System.out.println("para size is " + para.length);
			}
			Sn = para[1];
		}

		// Codes 292 and 320 are let through without parameters because run() and the heartbeat
		// queue them with a null map.
		if (para != null || CMD == 292
				|| CMD == 320) {
			switch (CMD) {
			case 292:
				// Before registration, para and sock are null here, and readSNThread performs the
				// registration instead of replying.
				pool.execute(new readSNThread(para, sock));
				break;
			case 293:
				spic_command.SetSN(para[2], commType, Sn);
				respondcmd("ModifySN", "OK", PARA_NULL, sock);
				break;
			case 288:
				respondcmd("DeviceSoftVer?", "OK", new String[] { spic_command.GetVersion(commType, Sn) }, sock);
				break;
			case 321:
				pool.execute(new readWifiThread(para, sock));
				break;
			case 296:
				pool.execute(new setWifiThread(para, sock));
				break;
			case 322:
				pool.execute(new setTestThread(para, sock));
				break;
			case 324:
				pool.execute(new configMeterThread(para, sock));
				break;
			case 323:
				pool.execute(new readConfigThread(para, sock));
				break;
			case 352:
				pool.execute(new AutoTimeThread(para, sock));
				break;
			case 353:
				pool.execute(new startMeasThread(para, sock));
				break;
			// Runs on the Looper thread rather than the pool, so a cancel is handled even while a
			// measurement worker is busy.
			case 325:
				respondCmdCancelTest(sock);
				break;
			case 274://蓝牙搜索
				pool.execute(new btSearchThread(para, sock));
				break;
			case 289://蓝牙连接
				// BTSetToWork reads the device address from MainActivity. The para[1] value passed
				// here is not used by it.
				BTSetToWork(para[1]);
				respondcmd("BTSetToWorkSN", "OK", PARA_NULL, sock);
				break;
			case 357:
				pool.execute(new ZeroCorrectThread(para, sock));
				break;
			case 359:
				pool.execute(new zeroDetectorPhThread(para, sock));
				break;
			case 358:
				pool.execute(new zeroAllThread(para, sock));
				break;
			case 360:
				pool.execute(new sampleADThread(para, sock));

				break;
			case 356:
				pool.execute(new measDetectorThread(para, sock));
				break;
			case 327:
				pool.execute(new readSpectrumThread(para, sock));
				break;
			case 320:
				Log.d(TAG, "cmd_charge command");
				pool.execute(new getChargeThread(para, sock));
				break;
			case 297:
				pool.execute(new readTypeThread(para, sock));
				break;
			case 298:
				respondcmd("InitTimeRange?", "OK", new String[] { "" + spic_command.mIntTimeMin, "" + spic_command.mIntTimeMax }, sock);
				break;
			case 326:
				respondReadAllValue(sock, Sn);
				break;
			case 361:
				pool.execute(new sampleDetectorADThread(para, sock));
				break;
			case 369:
				pool.execute(new DetectorCalThread(para, sock));
				break;
			case 368:
				pool.execute(new spectrumcalThread(para, sock));
				break;
			case 374:
				pool.execute(new writeflash(para, sock));
				break;
			case 375:
				pool.execute(new readflash(para, sock));
				break;
			case 378:
				pool.execute(new saveSpectCal(para, sock));
				break;
			case 331:
				// These progress and rest-time tasks are only submitted while the pool is running,
				// because execute on a shut-down pool throws RejectedExecutionException.
				if (!pool.isShutdown()) {
					pool.execute(new WriteFlashProgressThread(para, sock));
				}
				break;
			case 330:
				if (!pool.isShutdown()) {
					pool.execute(new ReadFlashProgressThread(para, sock));
				}
				break;
			case 332:
				if (!pool.isShutdown()) {
					pool.execute(new autoProgressThread(para, sock));
				}
				break;
			case 333:
				if (!pool.isShutdown()) {
					pool.execute(new measProgressThread(para, sock));
				}
				break;
			case 328:
				if (!pool.isShutdown()) {
					pool.execute(new zeroAllProgressThread(para, sock));
				}
				break;
			case 329:
				pool.execute(new CheckfileThread(para, sock));
				break;
			case 379:
				if (!pool.isShutdown()) {
					pool.execute(new setRestTimeThread(para, sock));
				}
				break;
			case 380:
				if (!pool.isShutdown()) {
					pool.execute(new readRestTimeThread(para, sock));
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Tears the session down after a read error, a failed serial read or an offline heartbeat.
	 * Except in flash loader mode, message 24 is sent only when the bridge was still in
	 * socketList, so a second teardown does not send it again from here.
	 */
	public void Clearthread() {
		closeheartTimer();
		if (!getflashLoaderMode()) {
			System.out.println("connect error");
			if (WIFI_LowerServer.socketList.remove(SBridge)) {
				CommonHandler.getInstance().sendMessage(24, sn);
			}
		}
		// Called even in flash loader mode. cancelsock still stops the reader, the pool and the
		// Looper, but keeps the socket open.
		cancelsock();
	}

	/**
	 * Stops a running test and marks the task finished. "StopMeas OK" is sent whether or not a
	 * test was running, and respondcmd leaves taskOver alone for this name.
	 */
	private void respondCmdCancelTest(Socket sock) {
		Log.d(TAG, "respondCmdStartTest");

		if (spic_command.isTesting()) {
			spic_command.setIsTesting(false);
			spic_command.cancelSampling(commType, Sn);

			taskOver = true;
		} else {
			Log.e(TAG, "respondCmdStartTest error: testing");
		}

		String state = "StopMeas";

		respondcmd(state, "OK", PARA_NULL, sock);
	}

	/**
	 * Reply layout: the serial, then every value from readMeterData, with slot 34 of that array
	 * replaced by the current maximum AD. For example, 40 values become 41 parameters, with the
	 * maximum AD at index 35. A null result is answered "ERROR" with null parameters.
	 */
	public void respondReadAllValue(Socket sock, String sn) {
		String[] result = spicMeter.readMeterData(sn);
		// The measurement progress is reset to 0 when the values are read.
		spic_command.setMeasProgress(0f);
		if (result != null) {
			result[34] = spic_command.getMaxAD() + "";

			String[] para_temp = new String[result.length + 1];
			para_temp[0] = sn;
			for (int i = 1; i < para_temp.length; i++) {
				para_temp[i] = result[i - 1];
			}

			respondcmd("ReadAllValue?", "OK", para_temp, sock);
		} else {
			respondcmd("ReadAllValue?", "ERROR", result, sock);
		}
	}

	@SuppressLint("NewApi")
	public void BTSetToWork(String address) {
		// The device is looked up from MainActivity's address field and stored in
		// MainActivity.device.
		MainActivity MA = MainActivity.getInstance();
		MainActivity.device = MainActivity.adapter
				.getRemoteDevice(MA.address);
		// Only unbonded devices get a bond request. createBond is called through reflection and
		// its boolean result is not used.
		if (MainActivity.device.getBondState() != BluetoothDevice.BOND_BONDED) {
			try {
				Method creMethod = BluetoothDevice.class
						.getMethod("createBond");
				boolean result = (Boolean) creMethod
						.invoke(MainActivity.device);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 发送命令
	 * 
	 * @param response
	 * @param state
	 * @param para
	 * @param sock
	 */
	public synchronized void respondcmd(String response, String state,
			String[] para, Socket sock) {
		// Builds {"Parameters":para,"State":state,"CMD":response} with Gson, adds CRLF and writes
		// it to sock. The method is synchronized so that pool workers replying at the same moment
		// cannot interleave their bytes on the stream.
		OutputStream WO = null;// 为个用来输出的outputsream对象
		try {
			if (sock != null) {
				WO = sock.getOutputStream();// 将socket中的输出流赋给WO
			} else {
				Log.e(TAG, "respond sock is null");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Map<String, Object> respond = new HashMap<String, Object>();// 新建个respond对象 map
																	// 集合容器
																	// 有参数
																	// 状态
		respond.put("Parameters", para);
		respond.put("State", state);
		respond.put("CMD", response);
		// The CRLF ends each reply line.
		String RS = gson.toJson(respond) + "\r\n";// 将状态 回应 kay 指写成 键值对形式 再通过gson将其转换成一个string
													// 存放在rs中
		try {
			if (sock != null) {
				System.out.println("Wifi gson====" + RS);

				WO.write(RS.getBytes());
			} else {
				Log.e(TAG, "socket is null");
			}
			// Callers in this class pass string literals, and != compares references, so this list
			// matches those literal names. Queries and progress polls that can arrive during a
			// long task leave taskOver alone. Every other reply marks the task done.
			if (response != "Charge?" && response != "ReadConfig?"
					&& response != "ConfigMeter"
					&& response != "AutoIntTimeProgress"
					&& response != "MeasProgress"
					&& response != "ZeroAllProgress"
					&& response != "SetTest"
					&& response != "WriteFlashProgress"
					&& response != "ReadFlashProgress"
					&& response != "ReadAllValue?"
					&& response != "ReadSpectrumData?" 
					&& response != "CheckFile"
					&& response != "StopMeas"
			) {// 不是上述查询类或进度类的回应
				taskOver = true;// 则便于执行下一条命令
			}
		} catch (NullPointerException e) {
			// A NullPointerException while writing still frees the session for the next command.
			// An IOException leaves taskOver as it was.
			e.printStackTrace();
			taskOver = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("Wifi respondcmd " + response + " over");
	}

	/**
	 * Hex dump of the first len bytes, without zero padding, each followed by a space. For
	 * example, {0x0A, 0xFF} becomes "a ff ".
	 */
	public static String byteToString(byte[] buf, int len) {
		String stringtemp = "";
		for (int i = 0; i < len; i++) {
			int it = buf[i] & 0xff;
			stringtemp += Integer.toHexString(it) + " ";
		}
		return stringtemp;
	}

	/**
	 * Writes every calibration set to the meter's flash. The body goes to section 1 as
	 * length-prefixed floats compressed with LZSS, and a 119-byte header goes to section 0.
	 * Returns true only if both writes succeed. readAllLzssFileFromFlash parses the same layout,
	 * so both methods must change together.
	 */
	public boolean wirteAllFileLzssToFlash() {
		byte[] AllDataB;
		{
			writeFlashProcess = 5.0f;
			// The whole flash is erased before any data is collected, so a later failure leaves it
			// erased.
			spic_command.erasureAll(commType, Sn);
			writeFlashProcess = 8.0f;

			// Gain ranges 0 and 1 (high and low) are loaded. If either is missing, the method
			// stops before anything is written.
			float[] highCalK = spicMeter.mSpectrumCalKManager.load(0);
			float[] lowCalK = spicMeter.mSpectrumCalKManager.load(1);
			if (highCalK == null || lowCalK == null) {
				Log.d(TAG, "read cal data error!");
				return false;
			}
			int highCalKLen = highCalK.length, lowCalKLen = lowCalK.length;

			writeFlashProcess = 15.0f;
			float[] e = new float[1];
			spicMeter.mDetectorMeter.loadECalK(spicMeter.mFilemanager
					.getCurrentDir());
			// Only mK[0] is written here as the single e value. The remaining mK entries go out
			// later in getK.
			e[0] = spicMeter.mDetectorMeter.mK[0];

			spicMeter.mWaveLengthCorrectKManager
					.loadLambdaParameter(spicMeter.mFilemanager.getCurrentDir());
			float[] wavelengthkhigh = spicMeter.mWaveLengthCorrectKManager
					.getLambdaParms(0);
			float[] wavelengthklow = spicMeter.mWaveLengthCorrectKManager
					.getLambdaParms(1);

			// The high block is lambda sets 0 and 1 joined, and the low block is sets 2 and 3. The
			// reader takes exactly 32 bytes, or 8 floats, for each block.
			int lambdalen = wavelengthkhigh.length + wavelengthklow.length;
			float[] lambdaparameterhigh = new float[lambdalen];

			for (int i = 0; i < lambdaparameterhigh.length; i++) {
				if (i < wavelengthkhigh.length) {
					lambdaparameterhigh[i] = wavelengthkhigh[i];
				} else {
					lambdaparameterhigh[i] = wavelengthklow[i
							- wavelengthkhigh.length];
				}
			}

			writeFlashProcess = 18.0f;
			float[] wavelengthkhigh1 = spicMeter.mWaveLengthCorrectKManager
					.getLambdaParms(2);
			float[] wavelengthklow1 = spicMeter.mWaveLengthCorrectKManager
					.getLambdaParms(3);
			float[] lambdaparameterlow = new float[lambdalen];
			for (int i = 0; i < lambdaparameterhigh.length; i++) {
				if (i < wavelengthkhigh1.length) {
					lambdaparameterlow[i] = wavelengthkhigh1[i];
				} else {
					lambdaparameterlow[i] = wavelengthklow1[i
							- wavelengthkhigh.length];
				}
			}
			if (lambdaparameterhigh == null || lambdaparameterlow == null) {
				Log.d(TAG, "read lambda data error!");
				return false;
			}
			int lambdaDataHighLen = lambdaparameterhigh.length;
			int lambdaDataLowLen = lambdaparameterlow.length;

			writeFlashProcess = 25.0f;
			spicMeter.mDetectorMeter
					.loadDetectorGainKFile(spicMeter.mFilemanager
							.getCurrentDir());
			float[] Zero = spicMeter.mDetectorMeter.mZero;
			float[] Kgain = spicMeter.mDetectorMeter.mK;
			// Zero followed by Kgain without its first element, which was already sent as e. With
			// 4 and 4 entries this gives 7 floats: Zero[0..3], then Kgain[1..3]. The reader
			// assumes exactly 7 and maps them back to mZero[0..3] and mK[1..3].
			float[] getK = new float[Zero.length + Kgain.length-1];
			for (int i = 0; i < getK.length; i++) {
				if(i < Zero.length){
					getK[i] = Zero[i];
				}
				else{
					getK[i] = Kgain[i-Zero.length+1];
				}
			}
			
			int getKLen = getK.length;

			// The linear-correction data may be missing, in which case its length stays 0.
			float[] PheHigh = spicMeter.mLinearCorrectManager.getModePhe(0);
			float[] PheLow = spicMeter.mLinearCorrectManager.getModePhe(1);
			
			int PheHighLen = 0;
			int PheLowLen = 0;
			if (PheHigh != null) {
				PheHighLen = PheHigh.length;
			}
			if (PheLow != null) {
				PheLowLen = PheLow.length;
			}
			writeFlashProcess = 30.0f;
			
			// The high and low stray blocks both come from the same getObnoFenData() call.
			float[] StrayHigh = spicMeter.mObnoFenCorrect.getObnoFenData();
			float[] StrayLow = spicMeter.mObnoFenCorrect.getObnoFenData();
			int StrayHighLen = StrayHigh.length;
			int StrayLowLen = StrayLow.length;
			
			writeFlashProcess = 40.0f;
			int highCalKLenI = highCalKLen;
			int lowCalKLenI = lowCalKLen;
			int PheHighLenI = 0;
			int PheLowLenI = 0;
			int StrayHighLenI = 0;
			int StrayLowLenI = 0;
			
			if (PheHigh != null) {
				// The count prefix for the linear data is half the float count, and the reader
				// reads count * 2 floats. For example, 20 floats are written with the prefix 10.
				PheHighLenI = PheHighLen / 2;
			}
			if (PheLow != null) {
				PheLowLenI = PheLowLen / 2;
			}
			StrayHighLenI = StrayHighLen;
			StrayLowLenI = StrayLowLen;
			
			Log.d("highcal", Tool.printfloatToString(highCalK));
			Log.d("lowcal", Tool.printfloatToString(lowCalK));
			Log.d("e", Tool.printfloatToString(e));
			Log.d("lambdahigh", Tool.printfloatToString(lambdaparameterhigh));
			Log.d("lambdalow", Tool.printfloatToString(lambdaparameterlow));
			Log.d("getK", Tool.printfloatToString(getK));
			Log.d("phehigh", Tool.printfloatToString(PheHigh));
			Log.d("phelow", Tool.printfloatToString(PheLow));
			
			// Body layout: int highN, highN floats, int lowN, lowN floats, e, 8 high lambda
			// floats, 8 low lambda floats, 7 getK floats, then for each of the two linear and two
			// stray blocks an int prefix followed by its floats.
			byte[] AllData = spic_command.concatAll(
					Tool.intToByte(highCalKLenI), spic_command.floatToByte(highCalK),
					Tool.intToByte(lowCalKLenI), spic_command.floatToByte(lowCalK),
					spic_command.floatToByte(e),
					spic_command.floatToByte(lambdaparameterhigh),
					spic_command.floatToByte(lambdaparameterlow),
					spic_command.floatToByte(getK),
					Tool.intToByte(PheHighLenI), spic_command.floatToByte(PheHigh),
					Tool.intToByte(PheLowLenI), spic_command.floatToByte(PheLow),
					Tool.intToByte(StrayHighLenI),spic_command.floatToByte(StrayHigh),
					Tool.intToByte(StrayLowLenI),spic_command.floatToByte(StrayLow)
					);
			
			AllDataB = AllData;

			 writeFlashProcess = 60.0f;
			System.out.println("AllDataB's length is " + AllDataB.length);
			// Output size for the worst case of all literals: one flag byte for every 8 bytes,
			// plus slack. For example, 800 input bytes get a 909-byte buffer.
			byte[] lzssData = new byte[AllDataB.length / 8 * 9 + 9];// a flag byte per 8 literals at worst
			int iTempNum = 0;
			try {
				LZSSOutputArray lZOArray = new LZSSOutputArray();
				// The first call packs the data without flushing, and the second call with the
				// true flag flushes the encoder. The count from the flush is used as the
				// compressed length.
				iTempNum = lZOArray.pack_write_new(AllDataB.length, AllDataB, 0, false, lzssData);
				System.out.println("iTempNum ==" + iTempNum);
				iTempNum = lZOArray.pack_write_new(0, null, 0, true, lzssData);
				System.out.println("iTempNum ==" + iTempNum);
				System.out.println("N1:-->" + iTempNum);
				boolean bodyOk = spic_command.writeFlash(1, iTempNum, lzssData, commType, Sn);
				boolean topOk = false;
				try {
					Log.d(TAG, "write body over");

					writeFlashProcess = 75.0f;
					// The header stores time + 1 as text, so flash written from this data reads as
					// newer than the local files in isNewVersionFile.
					String dataTime = (spicMeter.time + 1) + "";
					ConfigClass configClass = spicMeter.mConfigInit.findInitData();
					// copyOfRange pads with zero bytes, so the version, the time text and the
					// serial each fill a fixed-width field of 30, 30 and 32 bytes.
					byte[] ver = "V1.00".getBytes();
					ver = Arrays.copyOfRange(ver, 0, 30);
					byte[] dataTime30 = dataTime.getBytes();
					dataTime30 = Arrays.copyOfRange(dataTime30, 0, 30);
					byte[] dataLength = Tool.intToByte(iTempNum);
					dataLength = Arrays.copyOfRange(dataLength, 0, 4);
					// The type is written without padding. The reader expects exactly one byte at
					// offset 64, which keeps the total header at 30+30+4+1+32+5*4+1+1 = 119 bytes.
					byte[] type = configClass.Type.getBytes();
					byte[] SN = configClass.SN.getBytes();
					SN = Arrays.copyOfRange(SN, 0, 32);
					byte[] minwl = Tool.floatToByte(configClass.MinWL);
					byte[] maxwl = Tool.floatToByte(configClass.MaxWL);
					byte[] intMin = Tool.floatToByte(configClass.IntTimeMin);
					byte[] intMax = Tool.floatToByte(configClass.IntTimeMax);
					byte[] maxSampleTime = Tool.floatToByte(
							configClass.MaxSampleTime);
					byte[] isLinear = new byte[] { (byte) (configClass.IsLinear
							.equals("ON") ? 0x01 : 0x00) };
					byte[] isObnoFen = new byte[] { (byte) (configClass.IsObnoFen
							.equals("ON") ? 0x01 : 0x00) };

					// Header offsets used by the readers: version 0–29, time text 30–59,
					// compressed length 60–63, type 64, serial 65–96, five floats 97–116, linear
					// flag 117, stray flag 118.
					byte[] topByte = spic_command.concatAll(ver, dataTime30,
							dataLength, type, SN, minwl, maxwl, intMin, intMax,
							maxSampleTime, isLinear, isObnoFen);
					Log.d(TAG, "ver30:" + ver.length + " dataTime30:"
							+ dataTime30.length + "allDateLength4:"
							+ dataLength.length + " type1:" + type.length
							+ " sn32:" + SN.length + " minwl4:" + minwl.length
							+ " maxwl4:" + maxwl.length + " inttimemin:"
							+ intMin.length + " inttimemax4:" + intMax.length
							+ " maxsampletime:" + maxSampleTime.length
							+ " islinear1:" + isLinear.length);
					writeFlashProcess = 90.0f;
					Log.d(TAG, "sectionOne.length is " + topByte.length);
					topOk = spic_command.writeFlash(0, topByte.length, topByte, commType, Sn);
					Log.d(TAG, "write top over");
					 writeFlashProcess = 100.0f;
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// Both halves of this condition equal !(topOk && bodyOk). An exception while
				// building the header leaves topOk false.
				if ((!topOk || !bodyOk) && (!bodyOk || !topOk)) {
					return false;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Turns text into an int. The empty literal (compared by reference) gives -1, and text that
	 * fails to parse gives 0. For example, "12" gives 12 and "abc" gives 0.
	 */
	public int parseint(String s) {
		int i = 0;
		if (s != "") {
			try {
				i = Integer.parseInt(s);
			} catch (Exception e) {
				i = 0;
			} 
		} else {
			i = -1;
		}
		return i;
	}
	
	/**
	 * Reads the 119-byte header from flash and reports whether its time field is larger than
	 * spicMeter.time. For example, a stored "6" against a local time of 5 returns true. An unread
	 * header, an erased field (first byte 0xFF) or text that is not a number returns false.
	 */
	public boolean isNewVersionFile() {
		  readFlashProcess = 0f;
		    byte[] sectionOneData = spic_command.readFlashbyte(0, 119, commType,
		     Sn);
		    if (sectionOneData == null)
		     return false;
		    System.out.println("sectionOneData->length is "
		      + sectionOneData.length + " "
		      + new String(sectionOneData));
		    String type = null;
		    String[] para = new String[11];
		    
		    // Bytes 30–59 hold the time text written by wirteAllFileLzssToFlash. They are what
		    // this method treats as the version.
		    byte[] verByte = Tool.byteArrayGetEffect(Arrays
		      .copyOfRange(sectionOneData, 30, 60), 30);
		    // 版本区为擦除状态(0xFF)时视为无文件
		    if (verByte[0] == (byte) 0xFF)
		     return false;
		    byte[] typeByte = Arrays
		      .copyOfRange(sectionOneData, 64, 65);
		    // Type byte 65 (ASCII 'A') becomes "A", and any other byte becomes "B".
		    type = typeByte[0] == 65 ? "A" : "B";
		    para[2] = type;
		    Log.d(TAG, "Flash dev type is "
		      + new String(Arrays.copyOfRange(sectionOneData, 64, 65)));
		    Log.d(TAG, "Flash dev SN is "
		      + new String(Arrays.copyOfRange(sectionOneData, 65, 97)));
		    float minwl = Tool.byteToFloat(Arrays.copyOfRange(
		      sectionOneData, 97, 101));
		    float maxwl = Tool.byteToFloat(Arrays.copyOfRange(
		      sectionOneData, 101, 105));
		    float intmin = Tool.byteToFloat(Arrays.copyOfRange(
		      sectionOneData, 105, 109));
		    float intmax = Tool.byteToFloat(Arrays.copyOfRange(
		      sectionOneData, 109, 113));
		    float samplemax = Tool.byteToFloat(Arrays.copyOfRange(
		      sectionOneData, 113, 117));

		    // Settings fill indices 3 to 10, written as 11 - n. Indices 0 and 1 stay null, and
		    // index 2 holds the type.
		    para[11 - 8] = minwl + "";
		    para[11 - 7] = maxwl + "";
		    para[11 - 6] = intmin + "";
		    para[11 - 5] = intmax + "";
		    para[11 - 4] = samplemax + "";

		    byte[] isLinear = Arrays.copyOfRange(sectionOneData, 117, 118);
		    System.out.println("linear data is " + isLinear[0]);
		    para[11 - 3] = (isLinear[0] == 0x00 ? "OFF" : "ON");
		    byte[] isObnoFen = Arrays.copyOfRange(sectionOneData, 118, 119);
		    System.out.println("obnofen data is " + isObnoFen[0]);

		    para[11 - 2] = (isObnoFen[0] == 0x00 ? "OFF" : "ON");
		    para[11 - 1] = new String(verByte);

		    String str = "";
		    for (int i = 2; i < para.length; i++) {
		     str += para[i] + ",";
		    }
		    System.out.println("read Flash about dev data = " + str);
		    try {
		     int fileVer = Integer.parseInt(new String(verByte));
		     System.out.println("Flash File Ver is " + fileVer + "current File Ver is "
		       + spicMeter.time);
		     // The header settings are saved before the comparison, so they are stored even when
		     // false is returned.
		     spicMeter.mConfigInit.saveBasicSettings(
		       spicMeter.mFilemanager.getCurrentDir(), para, Sn);
		     return fileVer > spicMeter.time;
		    } catch (NumberFormatException e) {
		     e.printStackTrace();
		     return false;
		    }
		  
		 }
	/**
	 * Restores the local calibration files from flash. It parses the header, reads the compressed
	 * body of the stored length, decodes it and walks the layout written by
	 * wirteAllFileLzssToFlash, saving each block to its manager. Each count is checked before use
	 * and any failed check returns false. Those earlier blocks stay saved.
	 */
	public boolean readAllLzssFileFromFlash() {
		Log.d(TAG, Sn + " readAllLzssFileFromFlash ");
		readFlashProcess = 0f;
		byte[] sectionOneData = spic_command.readFlashbyte(0, 119, commType,
				Sn);
		if (sectionOneData == null)
			return false;
		System.out.println("sectionOneData->length is "
				+ sectionOneData.length + "  "
				+ Tool.byteArrayToString(sectionOneData));
		byte[] longByte = Arrays.copyOf(sectionOneData, 30);
		Tool.byteArrayGetEffect(longByte, longByte.length);
		byte[] shortByte = Tool.byteArrayGetEffect(Arrays.copyOfRange(sectionOneData, 30, 60), 30);
		String type = null;
		String[] para = new String[11];
		byte[] typeByte = Arrays
				.copyOfRange(sectionOneData, 64, 65);
		type = typeByte[0] == 65 ? "A" : "B";
		para[2] = type;
		Log.d(TAG,"Flash dev type is "
				  + new String(Arrays.copyOfRange(sectionOneData, 64, 65)));
		Log.d(TAG, "Flash dev SN is "
				+ new String(Arrays.copyOfRange(sectionOneData, 65, 97)));
		float minwl = Tool.byteToFloat(Arrays.copyOfRange(
				sectionOneData, 97, 101));
		float maxwl = Tool.byteToFloat(Arrays.copyOfRange(
				sectionOneData, 101, 105));
		float intmin = Tool.byteToFloat(Arrays.copyOfRange(
				sectionOneData, 105, 109));
		float intmax = Tool.byteToFloat(Arrays.copyOfRange(
				sectionOneData, 109, 113));
		float samplemax = Tool.byteToFloat(Arrays.copyOfRange(
				sectionOneData, 113, 117));

		para[11 - 8] = minwl + "";
		para[11 - 7] = maxwl + "";
		para[11 - 6] = intmin + "";
		para[11 - 5] = intmax + "";
		para[11 - 4] = samplemax + "";
		
		byte[] isLinear = Arrays.copyOfRange(sectionOneData, 117, 118);
		System.out.println("linear data is " + isLinear[0]);
		para[11 - 3] = (isLinear[0] == 0x00 ? "OFF" : "ON");
		byte[] isObnoFen = Arrays.copyOfRange(sectionOneData, 118, 119);
		System.out.println("obnofen data is " + isObnoFen[0]);
		
		para[11 - 2] = (isObnoFen[0] == 0x00 ? "OFF" : "ON");
		// The time text from bytes 30–59 is stored as the last setting, as in isNewVersionFile.
		para[11 - 1] = new String(shortByte);
	
		// The basic settings are saved and reloaded before the body is read, so they change even
		// if the body check fails later.
		spicMeter.mConfigInit.saveBasicSettings(spicMeter.mFilemanager.getCurrentDir(), para, Sn);
		spicMeter.mConfigInit.loadMeterBasicSettings();

		String str = "";
		for (int i = 2; i < para.length; i++) {
			str += para[i] + ",";
		}
		System.out.println("read Flash about dev data = " + str);
		int AllDataLen = Tool.byteToInt(Arrays.copyOfRange(sectionOneData, 60,
				64));
		// The decode buffer below is ten times the stored length, so lengths that would overflow
		// that multiplication are rejected. For example, a length of 1,000 gives a 10,000-byte
		// buffer.
		if (AllDataLen < 0 || AllDataLen > Integer.MAX_VALUE / 10) {
			return false;
		}
		System.out.println("dataLen = " + AllDataLen);
		readFlashProcess = 10f;
		// A short or failed read of section 1 stops the restore before decoding.
		byte[] flashData = spic_command.readFlashbyte(1, AllDataLen, commType, Sn);
		if (flashData == null || flashData.length < AllDataLen) {
			return false;
		}
		byte[] lzssAllData = new byte[AllDataLen * 10];
		readFlashProcess = 40f;
	 	int iTempN = 0;
		try {
			// If decoding throws, iTempN stays 0. Any positive block count then fails the count
			// checks below.
			iTempN = new LZSSInputArray().decode(0, flashData,
					AllDataLen, lzssAllData,
					0, lzssAllData.length);
			System.out.println("iTempN->" + iTempN);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		readFlashProcess = 45f;
		
		readFlashProcess = 50f;
		int highCalKLen = Tool.byteToInt(Arrays.copyOfRange(lzssAllData,
				0, 4));
		// Each count is rejected if it is negative or larger than the number of decoded bytes.
		if (highCalKLen > iTempN || highCalKLen < 0) {
			return false;
		}
		System.out.println("highCalLenI###########=" + highCalKLen);
		float[] highCalK = spic_command.ByteToFloat(
				Arrays.copyOfRange(lzssAllData, 4,4 + highCalKLen * 4),
				highCalKLen * 4);
		System.out.println("highCalF-->" + Tool.printfloatToString(highCalK));
		spicMeter.mSpectrumCalKManager.FlashsaveKtoXml(highCalK, 0);
		int lowCalKLen = Tool.byteToInt(Arrays.copyOfRange(lzssAllData,
				4 + highCalKLen * 4, 8 + highCalKLen * 4));
		System.out.println("lowCalLenI###########=" + lowCalKLen);
		if (lowCalKLen > iTempN || lowCalKLen < 0) {
			return false;
		}
		float[] lowCalK = spic_command.ByteToFloat(
				Arrays.copyOfRange(lzssAllData, 8 + highCalKLen * 4, 8 + highCalKLen * 4
						+ lowCalKLen * 4), lowCalKLen * 4);
		System.out.println("lowCalF-->" + Tool.printfloatToString(lowCalK));
		spicMeter.mSpectrumCalKManager.FlashsaveKtoXml(lowCalK, 1);
		readFlashProcess = 55f;
		
		// The e value sits right after the two calibration blocks, at offset 8 + 4 * (highN +
		// lowN).
		float[] ff = spic_command.ByteToFloat(Arrays.copyOfRange(lzssAllData,
				8 + highCalKLen * 4 + lowCalKLen * 4, 8 + highCalKLen * 4 + lowCalKLen * 4 + 4), 4);
		System.out.println("e  ###########=" + ff[0]);
		if (ff != null) {
			spicMeter.mDetectorMeter.setK(ff[0]);
			spicMeter.mDetectorMeter.saveK(spicMeter.mFilemanager
					.getCurrentDir());
			
		}
		float[] HighWaveFF = spic_command.ByteToFloat(Arrays.copyOfRange(lzssAllData,
				12 + highCalKLen * 4 + lowCalKLen * 4, 12 + highCalKLen * 4 + lowCalKLen * 4 + 32), 32);
		System.out.println("waveHighF-->"
				+ Tool.printfloatToString(HighWaveFF));
		float[] LowWaveFF = spic_command.ByteToFloat(Arrays.copyOfRange(lzssAllData,
				44 + highCalKLen * 4 + lowCalKLen * 4, 44 + highCalKLen * 4 + lowCalKLen * 4 + 32), 32);
		System.out.println("waveLowF-->"
				+ Tool.printfloatToString(LowWaveFF));
		if (HighWaveFF != null && LowWaveFF != null) {
			// The two 8-float blocks become a 4×4 matrix: rows 0 and 1 from the high block, rows 2
			// and 3 from the low block.
			float[][] wavelengthDatatemp = new float[4][4];
			for (int i = 0; i < wavelengthDatatemp.length; i++) {
				for (int j = 0; j < wavelengthDatatemp[i].length; j++) {
					if (i < 2) {
						wavelengthDatatemp[i][j] = HighWaveFF[4
								* i + j];
					} else {
						wavelengthDatatemp[i][j] = LowWaveFF[4
								* (i - 2) + j];
					}
				}
			}
			spicMeter.mWaveLengthCorrectKManager
					.setLambdaParms(wavelengthDatatemp);
			spicMeter.mWaveLengthCorrectKManager
					.saveLambdaParams(spicMeter.mFilemanager
							.getCurrentDir());
		}
		readFlashProcess = 60f;
		// The 7 getK floats start at offset 76 + 4 * (highN + lowN). Floats 0–3 go to mZero and
		// floats 4–6 to mK[1..3].
		float[] fluxkF = spic_command.ByteToFloat(Arrays.copyOfRange(lzssAllData,
				76 + highCalKLen * 4 + lowCalKLen * 4, 76 + highCalKLen * 4 + lowCalKLen * 4 + 4 * 7), 28);
		System.out.println("fluxkF-->"
				+ Tool.printfloatToString(fluxkF));
		if(fluxkF!=null)
		{
		 for(int k=0;k<fluxkF.length;k++)
		 {
			 if(k<4){
			spicMeter.mDetectorMeter.mZero[k]=fluxkF[k];
			 }
			 else if(k>=4){
			spicMeter.mDetectorMeter.mK[k-3]=fluxkF[k];
			 }
		 }
		 spicMeter.mDetectorMeter
			.saveDetectorGainKFile(spicMeter.mFilemanager
					.getCurrentDir());
		}
		
		// From here each offset adds the size of the block before it. The linear blocks take count
		// * 8 bytes because each count is half the float count.
		int highK_cataLen = Tool.byteToInt(Arrays.copyOfRange(lzssAllData,
				76 + highCalKLen * 4 + lowCalKLen * 4 + 4 * 7, 80 + highCalKLen * 4
						+ lowCalKLen * 4 + 4 * 7));
		System.out.println("linearHighLenI###########=" + highK_cataLen);
		
		if(highK_cataLen < 0 || highK_cataLen >iTempN )
			return false;
		
		float[] linearHighK = spic_command.ByteToFloat(Arrays.copyOfRange(lzssAllData,
				80 + highCalKLen * 4 + lowCalKLen * 4 + 4 * 7, 80 + 
				highCalKLen * 4 + lowCalKLen * 4 + 4 * 7 + highK_cataLen * 4 * 2), highK_cataLen * 4 * 2);
		
		System.out.println("linearHighF-->" + Tool.printfloatToString(linearHighK));
		
		spicMeter.mLinearCorrectManager.saveModePhe(linearHighK, 0);
		System.out.println("read phehigh over");
		
		readFlashProcess = 65f;
		int lowK_cataLen = Tool.byteToInt(Arrays.copyOfRange(
				 lzssAllData,80 + highCalKLen * 4 + lowCalKLen * 4 + 4 * 7 +
				 highK_cataLen * 4 * 2, 84 + highCalKLen * 4 +
				 lowCalKLen * 4 + 4 * 7 + highK_cataLen * 4 * 2));
		System.out.println("linearLowLenI###########=" + lowK_cataLen);
		
		if(lowK_cataLen < 0 || lowK_cataLen >iTempN )
			return false;
		
		float[] linearLowK = spic_command.ByteToFloat(Arrays.copyOfRange(lzssAllData,
				84 + highCalKLen * 4 + lowCalKLen * 4 + 4 * 7 + highK_cataLen * 4 * 2, 84 + 
				highCalKLen * 4 + lowCalKLen * 4 + 4 * 7 + highK_cataLen * 4 * 2 + lowK_cataLen * 4 * 2), lowK_cataLen * 4 * 2);
		
		System.out.println("linearLowF-->" + Tool.printfloatToString(linearLowK));
		spicMeter.mLinearCorrectManager.saveModePhe(linearLowK, 1);
		spicMeter.mLinearCorrectManager.loadLinearCorrectFile(spicMeter.mFilemanager.getCurrentDir());
		System.out.println("read phelow over");
		
		readFlashProcess = 70f;
		
		int HighStrayLen = Tool.byteToInt(Arrays.copyOfRange(
				 lzssAllData,84 + highCalKLen * 4 + lowCalKLen * 4 + 4 * 7 +
				 highK_cataLen * 4 * 2 + lowK_cataLen * 4 * 2, 88 + highCalKLen * 4 +
				 lowCalKLen * 4 + 4 * 7 + highK_cataLen * 4 * 2 + lowK_cataLen * 4 * 2));
		System.out.println("DmatHighLenI###########=" + HighStrayLen);
		
		if(HighStrayLen < 0 || HighStrayLen >iTempN )
			return false;
		
		float[] DmatHighk = spic_command.ByteToFloat(Arrays.copyOfRange(lzssAllData,
				88 + highCalKLen * 4 + lowCalKLen * 4 + 4 * 7 + highK_cataLen * 4 * 2 + lowK_cataLen * 4 * 2, 88 + 
				highCalKLen * 4 + lowCalKLen * 4 + 4 * 7 + highK_cataLen * 4 * 2 + lowK_cataLen * 4 * 2 + HighStrayLen * 4), HighStrayLen * 4);
		
		System.out.println("DmatHighF-->" + Tool.printfloatToString(DmatHighk));
		// The high stray block is saved only when its float count is a multiple of 4.
		if (DmatHighk != null && DmatHighk.length % 4 == 0) {
			spicMeter.mObnoFenCorrect.saveObnoFenData(DmatHighk, 0);
		}
		System.out.println("read dmathigh over" + "\r\n");
		readFlashProcess = 85f;
		
		int LowStrayLen = Tool.byteToInt(Arrays.copyOfRange(
				 lzssAllData,88 + highCalKLen * 4 + lowCalKLen * 4 + 4 * 7 +
				 highK_cataLen * 4 * 2 + lowK_cataLen * 4 * 2 + HighStrayLen * 4, 92 + highCalKLen * 4 +
				 lowCalKLen * 4 + 4 * 7 + highK_cataLen * 4 * 2 + lowK_cataLen * 4 * 2 + HighStrayLen * 4));
		System.out.println("DmatLowLenI###########=" + LowStrayLen);
		
		if(LowStrayLen < 0 || LowStrayLen >iTempN )
			return false;
		
		// The low stray block is parsed and logged. Progress then jumps to 100.
		float[] DmatLowk = spic_command.ByteToFloat(Arrays.copyOfRange(lzssAllData,
				92 + highCalKLen * 4 + lowCalKLen * 4 + 4 * 7 + highK_cataLen * 4 * 2 + lowK_cataLen * 4 * 2 + HighStrayLen * 4
				, 92 + 
				highCalKLen * 4 + lowCalKLen * 4 + 4 * 7 + highK_cataLen * 4 * 2 + lowK_cataLen * 4 * 2 +
				HighStrayLen * 4 + LowStrayLen * 4), LowStrayLen * 4);
		
		System.out.println("DmatLowF-->" + Tool.printfloatToString(DmatLowk));
		readFlashProcess = 100f;
		 System.out.println("read dmatlow over" + "\r\n");
		return true;
	}

	private float getReadFlashProcess()
	{
		return this.readFlashProcess;
	}

	private float getWriteFlashProgress() {
		return writeFlashProcess;
	}

	/**
	 * A new Timer is created on every call, but the task is scheduled only when none exists yet.
	 * closeheartTimer clears both so the heartbeat can be started again.
	 */
	public void heartbeattimer() {
		hearttimer = new Timer();
		if (hearttimerTask == null) {
			hearttimerTask = new TimerTask() {
				@Override
				public void run() {
					heartcount++;
					// After 11 one-second ticks with no accepted command, a 320 is queued with
					// heartcommand set. If a task is still running, the count is reset and the
					// check waits another 11 ticks.
					if (heartcount > 10) {
						if (taskOver) {
							System.out.println("heartbeat \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
							heartcommand = true;
							commType = 0x91;
							IsReceiveCommand = true;
							heartcount = 0;
							msgExcute(320, null);
							System.out.println("WIFI heartbeat \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdSN="
									+ Sn);
						} else {
							heartcount = 0;
						}
					}
				}
			};
			hearttimer.schedule(hearttimerTask, 0,
					1000);
		}
	}

	/**
	 * Exact, case-sensitive membership test. An empty array returns false.
	 */
	public boolean isIn(String s, String[] strings) {
		for (String str : strings) {
			if (str.equals(s))
				return true;
		}
		return false;
	}

	// excute msg
	public void msgExcute(int cmd, Map<String, Object> map) {
		Log.d(TAG, "msgExcute wifi command ");
		// Queues the code and optional map for the handler thread. The message is still dropped
		// later unless the handler's flags admit it.
		Message msg = Message.obtain();
		msg.what = cmd;
		msg.obj = map;
		wifiHandler.sendMessage(msg);
	}

	/**
	 * Safe to call more than once: each step checks for null first.
	 */
	public void closeheartTimer() {
		Log.e(TAG, "close hearttimer");
		if (hearttimer != null) {
			hearttimer.cancel();
			hearttimer = null;
		}
		if (hearttimerTask != null) {
			hearttimerTask.cancel();
		}
		hearttimerTask = null;
	}

	public void setflashLoaderMode(boolean flashLoaderMode) {
		this.flashLoaderMode = flashLoaderMode;
	}

	public boolean getflashLoaderMode() {
		return this.flashLoaderMode;
	}

	public void setHeartbeatZero() {
		heartcount = 0;
	}

	public String getMeterType() {
		return spicMeter.DevType;
	}

	/**
	 * Socket closing and message 24 are skipped in flash loader mode. The reader loop, the pool
	 * and the Looper are stopped in every case.
	 */
	public void cancelsock() {
		try {
			if (!getflashLoaderMode() && LowerSocket != null) {
				LowerSocket.close();
				LowerSocket = null;
				CommonHandler.getInstance().sendMessage(24,
						sn);
			}
			IsStoped = true;
			// shutdown lets queued tasks finish but rejects new ones, which is why some dispatch
			// cases check isShutdown first.
			pool.shutdown();
			if (wifilooper != null)
			{
				wifilooper.quit();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Automatic integration-time search. para[2] selects the gain range ("High" or "Low") and
	 * para[3] the maximum integration time. Result codes map to reply states: 1 and 3 are OK, 2 is
	 * ERROR, 9 is ADOVER, 11 is NEEDCALL and anything else is ERROR. Code 6 (cancelled) sends no
	 * reply and frees the session directly.
	 */
	private class AutoTimeThread extends FatherThread {
		public AutoTimeThread(String[] para, Socket sock) {
			super(para, sock);
		}
		
		@Override
		public void run() {
			spic_command.setAutoProgress(5.0f);
			spic_command.setIsTesting(true);
			int result = 0;
			// The AD buffer is allocated on first use, one float for each effective pixel, and is
			// shared by the sampling workers.
			if (spic_command.m_fDataAD == null)
				spic_command.m_fDataAD = new float[spicMeter.mNumEffictivePixel];
			System.out.println("autoprogress"
					+ spic_command.getAutoProgress());
			if (para[2].equals("High")) {
				spic_command.setGainRange(0);
			} else if (para[2].equals("Low")) {
				spic_command.setGainRange(1);
			}
			spic_command.SetMaxIntTime(Float.parseFloat(para[3]));
				result = spic_command.sampleADbyAutoInt(
						spic_command.m_fAutoIntTime,
						spic_command.getGainRange(), spic_command.m_fDataAD,
						commType,Sn);
			System.out.println("autoprogress"
					+ spic_command.getAutoProgress() + " res="
					+ result);
			String[] str = new String[2];
			str[0] = Sn;
			str[1] = spic_command.getAutoIntTime() + "";

			if (result == 1) {
				respondcmd("AutoIntTime", "OK", str, sock);
			} else if (result == 2) {
				respondcmd("AutoIntTime", "ERROR", str, sock);
			} else if (result == 6)
			 {
				taskOver = true;
				 Log.d(TAG, "canceled*************&&&&&&&&&&");
			 } 
			else if (result == 3) {
				respondcmd("AutoIntTime", "OK", str, sock);
			} 
			else if (result == 11) {
				respondcmd("AutoIntTime", "NEEDCALL", str, sock);
			}
			else if (result == 9) {
				respondcmd("AutoIntTime", "ADOVER", str, sock);
			} 
			else {
				respondcmd("AutoIntTime", "ERROR", str, sock);
			}
			// The progress is set to 100 only after the reply.
			spic_command.setAutoProgress(100.0f);

		}
	}

	private class readConfigThread extends FatherThread {

		public readConfigThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			config = spicMeter.readConfig();
			device = new String[1];
			device[0] = Sn;
			// The reply is the serial followed by every configuration value. respondcmd leaves
			// taskOver alone for "ReadConfig?".
			String[] str = new String[config.length + device.length];
			for (int i = 0; i < str.length; i++) {
				if (i < device.length) {
					str[i] = device[i];
				} else {
					str[i] = config[i - device.length];
				}
			}
			respondcmd("ReadConfig?", "OK", str, sock);
		}
	}

	private class configMeterThread extends FatherThread {

		public configMeterThread(String[] para, Socket sock) {
			super(para, sock);
		}

		public void run() {
			// The request is refused when para[3] parses as larger than para[4]. For example,
			// "800" and "380" give ERROR.
			if (Float.parseFloat(para[3]) > Float.parseFloat(para[4])) {
				respondcmd("ConfigMeter", "ERROR", PARA_NULL, sock);
				return;
			}
			spicMeter.configMeter(para, Sn);
			respondcmd("ConfigMeter", "OK", PARA_NULL, sock);

		}

	}

	private class setTestThread extends FatherThread {

		public setTestThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			if (para == null) {
				Log.d(TAG, "para is null");
				return;
			}
			// Exactly six parameters are required: para[2] gives the sample type ("DC" is 0, "50"
			// is 1, anything else 2), para[3] the gain range, para[4] the integration time and
			// para[5] the averaging count.
			if (para.length == 6) {
				String[] str = new String[1];
				synchronized (str) {
					str[0] = Sn;
					byte sampleType = (byte) (para[2].equals("DC") ? 0
							: (para[2].equals("50") ? 1 : 2));
					spic_command.setSampleType(sampleType);// 采样方式
					int range = para[3].equals("High") ? 0
							: 1;
					spic_command.setGainRange(range);
					System.out.println("spicmetercalc gainrange is "
							+ spicMeter.getBinRange());
					spic_command.SetIntTime(Float.parseFloat(para[4]));// 积分时间
					spic_command.SetAvgNum(Integer.parseInt(para[5]));// 平均次数
					respondcmd("SetTest", "OK", str, sock);
				}
			} else {
				respondcmd("SetTest", "ERROR", PARA_NULL, sock);
			}

		}
	}

	private class readWifiThread extends FatherThread {
		public readWifiThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// The meter's Wi-Fi settings are fetched only while the cache is empty. The rest time
			// is read again on every call.
			if (wifiinfo[0] == null) {
				spic_command.readWifiInfo(wifiinfo, commType,Sn);
			}
			restTime = spic_command.readRestTime(commType,Sn);
			// Reply order: the serial, the four cached Wi-Fi values, then the rest time.
			String[] str = new String[6];
			for (int i = 0; i < 6; i++) {
				if (i == 0) {
					str[i] = Sn;
				} else if (i < 5) {
					str[i] = wifiinfo[i - 1];
				} else {
					str[i] = restTime + "";
				}

			}
			respondcmd("Wifi?", "OK", str, sock);
		}
	}

	private class readTypeThread extends FatherThread {

		public readTypeThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Type codes 0, 1 and 2 become "A", "B" and "C". Any other code is sent as an empty
			// string.
			int type = spic_command.getType(commType,Sn);
			String str = "";
			if (type == 0) {
				str = "A";
			} else if (type == 1) {
				str = "B";
			} else if (type == 2) {
				str = "C";
			}
			String[] strings = new String[2];
			strings[0] = Sn;
			strings[1] = str;
			respondcmd("Type?", "OK", strings, sock);
		}
	}

	private class getChargeThread extends FatherThread {
		public getChargeThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Heartbeat path: the battery is read as an online check, with no reply. The loop
			// stops as soon as Batlevel is 0 or more, or exactly -1, so a second try happens only
			// for other negative values. A negative result or level still ends the session.
			if (heartcommand) {
				heartcommand = false;
				heartcount = 0;
				System.out.println("Wifi heart command @@@@@@@@@@@@@@@@");
				int result = 0;
				for (int i = 0; i < 2; i++) {
					result = spic_command.readBatteryLevel(commType,Sn);
					if (spic_command.Batlevel >= 0
							|| spic_command.Batlevel == -1) {
						break;
					}
				}
				if (result < 0
						|| spic_command.Batlevel < 0) {
					Log.e(TAG, "WIFI Device is offline");
					Clearthread();
				}
				else
				{
					Log.d(TAG,"WIFI Device is online");
				}
				// The heartbeat sends no reply, so the session must be freed here.
				taskOver = true;
			} else {
				if (sock == null) {
					Log.e(TAG, "getChargeThread %sock is null");
				}
				// Client path: the reply holds the serial, the level and the charge state. A
				// negative level answers ERROR and ends the session.
				if (spic_command.Batlevel >= 0) {
					batlev[0] = Sn;
					batlev[1] = spic_command.Batlevel + "";
					batlev[2] = spic_command.getbatteryState() + "";
					respondcmd("Charge?", "OK", batlev, sock);
				} else {
					respondcmd("Charge?", "ERROR", batlev, sock);
					Log.e(TAG, "batlevel<0");
					Clearthread();
				}

			}
		}
	}

	private class setWifiThread extends FatherThread {
		public setWifiThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Needs at least seven parameters: four Wi-Fi values in para[2..5] and the rest time
			// in para[6]. Shorter requests get no reply.
			if (para.length < 7) {
				return;
			}
			boolean commResult = false, commRestResult = false;
			// The meter is written only when a value differs from the cache. The cache is updated
			// only after the write succeeds, so a failed write is tried again next time.
			if (wifiinfo[0].equals(para[2]) && wifiinfo[1].equals(para[3])
					&& wifiinfo[2].equals(para[4])
					&& wifiinfo[3].equals(para[5])) {
				commResult = true;
			} else {
				String[] str = { para[2], para[3], para[4], para[5] };

				commResult = spic_command.setWifiInfo(str, commType,Sn);
				if (commResult == true) {
					wifiinfo[0] = para[2];
					wifiinfo[1] = para[3];
					wifiinfo[2] = para[4];
					wifiinfo[3] = para[5];
				}
			}
			if (restTime == Integer.parseInt(para[6])) {
				commRestResult = true;
			} else {
				commRestResult = spic_command.setRestTime(
						Integer.parseInt(para[6]), commType,Sn);
				if (commRestResult == true) {
					restTime = Integer.parseInt(para[6]);
				}
			}

			// OK only if both the Wi-Fi settings and the rest time ended up matching the request.
			if (commRestResult && commResult) {
				respondcmd("SetWifi", "OK", null, sock);
			} else {
				respondcmd("SetWifi", "ERROR", null, sock);
			}

		}
	}

	private class btSearchThread extends FatherThread {
		public btSearchThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			System.out.println("btSearchThread()");
			MainActivity activity = MainActivity.getInstance();
			activity.BT_startSearch();

			try {
				// Waits a fixed five seconds for the search, then always replies OK with no data.
				Thread.sleep(5 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			System.out.println("btSearchThread() PARANULL = "
					+ Arrays.toString(PARA_NULL));
			respondcmd("BTSearch", "OK", PARA_NULL, sock);
		}
	}

	/**
	 * Reads the serial, trying up to twice. On the first run it registers the meter. Once
	 * registered, a 292 is answered with "SN?". An empty serial ends the session.
	 */
	private class readSNThread extends FatherThread {
		public readSNThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			boolean snOk = false;
			for (int i = 0; i < 2; i++) {
				sn = spic_command.GetSN(commType,Sn);
				if (!sn.equals("")) {
					break;
				}
			}
			Sn = sn;
			WIFI_LowerServer.removeExist(sn);// 读取sn 如果存在 删除掉本次的
			System.out.println("SN================" + sn);
			if (sn.equals("")) {
				Log.e(TAG, "sn is null!");
				Clearthread();
				return;
			}
			if (!registered) {
				// Stops without replying or registering if the server list is already empty.
				if (WIFI_LowerServer.socketList.size() == 0)
				{
					return;
				}
				SBridge.SN = sn;

				// Message 22 carries the serial to CommonHandler once it is known.
				CommonHandler.getInstance().sendMessage(22, sn);
				System.out.println("socketlist" + WIFI_LowerServer.socketList.size() + "  SN="
						+ sn);
				// Loads the local calibration for this serial. If that fails, the list of missing
				// files decides whether flash is used.
				snOk = spicMeter.specialInit(sn);
				String[] lostParms = null;
				if (!snOk) {
					lostParms = spicMeter.mFilemanager
							.getLostFiles();
				}
				// 仅缺少暗电流文件时不需要从Flash读取
				if (!snOk
						&& (lostParms.length != 2
								|| !isIn("high.dark", lostParms) || !isIn(
									"low.dark", lostParms))) {
					// Together with the condition above, flash is skipped when only dark files are
					// missing, either exactly high.dark and low.dark or a single one of them. For
					// example, missing {high.dark} counts as success, while missing {high.dark, x}
					// triggers a flash restore and a new specialInit.
					if (!(lostParms.length == 1
							&& (isIn("high.dark", lostParms) || isIn(
									"low.dark", lostParms)))) {
						DevStatus = 1;
						if (readAllLzssFileFromFlash()) {
							snOk = spicMeter.specialInit(sn);
						}
					} else {
						snOk = true;
					}
				} else {
					snOk = true;
				}

				if (snOk) {
					// Even with complete local files, newer flash data replaces them before setup
					// continues.
					if (isNewVersionFile()) {
						readAllLzssFileFromFlash();
					}
					// The Wi-Fi cache is filled here, which setWifiThread relies on when it
					// compares values.
					spic_command.readWifiInfo(wifiinfo, 0x91,Sn);
					config = spicMeter.readConfig();
					spicMeter.init();
					spic_command.init();
					// From now on LowDealWithRespondCMD reads the message map for each command.
					registered = true;
				} else {
					Log.e(TAG, "snOk is false!");
					Clearthread();
					return;
				}
			} else {
				String[] str = new String[1];
				str[0] = sn;
				respondcmd("SN?", "OK", str, sock);
			}
			// The registration path sends no reply, so the session is freed here.
			DevStatus = 2;
			taskOver = true;
		}
	}

	/**
	 * The progress pollers from here on return a snapshot of a value changed by another worker.
	 * respondcmd leaves taskOver alone for their reply names, so polling does not end the long
	 * task.
	 */
	private class ReadFlashProgressThread extends FatherThread {
		public ReadFlashProgressThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			String[] str = new String[2];
			str[0] = Sn;
			str[1] = readFlashProcess + "";
			respondcmd("ReadFlashProgress", "OK", str, sock);
		}
	}

	private class WriteFlashProgressThread extends FatherThread {
		public WriteFlashProgressThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			String[] str = new String[2];
			str[0] = Sn;
			str[1] = writeFlashProcess + "";
			respondcmd("WriteFlashProgress", "OK", str, sock);
		}
	}

	private class zeroAllProgressThread extends FatherThread {
		public zeroAllProgressThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			String[] str = new String[4];
			str[0] = Sn;
			str[1] = spic_command.getAdZeroAvgAD() + "";
			str[2] = spic_command.getAdZerotime() + "";
			str[3] = spic_command.getZeroAllProgress() + "";
			// Reply: the serial, the average zero AD, the zero time and the percentage.
			respondcmd("ZeroAllProgress", "Zeroing", str, sock);
		}
	}

	private class measProgressThread extends FatherThread {
		public measProgressThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			String[] str = new String[2];
			str[0] = Sn;
			str[1] = spic_command.getMeasProgress() + "";
			respondcmd("MeasProgress", "Measing", str, sock);
		}
	}

	private class autoProgressThread extends FatherThread {
		public autoProgressThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Reply: the serial, the current automatic integration time, the maximum AD and the
			// percentage.
			String[] str = new String[4];
			synchronized (str) {
				str[0] = Sn;
				str[1] = spic_command.getAutoIntTime() + "";
				str[2] = spic_command.getMaxAD() + "";
				str[3] = spic_command.getAutoProgress() + "";
			}
			respondcmd("AutoIntTimeProgress", "Autoing", str, sock);
		}
	}

	private class readSpectrumThread extends FatherThread {
		public readSpectrumThread(String[] para, Socket sock) {
			super(para, sock);
		}

		public void run() {
			// para[2] is passed to getSpectrum and echoed back in the reply.
			float[] spect = spicMeter.getSpectrum(Float.parseFloat(para[2]));
			System.out.println("spectrum length is "
					+ (spect == null ? 0 : spect.length));
			if (spect == null || spect.length <= 0) {
				respondcmd("ReadSpectrumData?", "ERROR", PARA_NULL, sock);
			} else {
				// Reply layout: the serial, mLambdaMin, the echoed para[2], the point count, then
				// the values. For example, 3 values give 7 entries.
				String[] para_temp = new String[4 + spect.length];
				para_temp[0] = Sn;
				para_temp[1] = spicMeter.mLambdaMin + "";
				para_temp[2] = para[2];
				para_temp[3] = "" + spect.length;
				for (int i = 4; i < spect.length + 4; i++) {
					if (para_temp == null || spect == null) {
						respondcmd("ReadSpectrumData?", "ERROR", PARA_NULL,
								sock);
						return;
					}
					para_temp[i] = "" + spect[i - 4];
				}
				respondcmd("ReadSpectrumData?", "OK", para_temp, sock);
			}
			
		}
	}

	private class ZeroCorrectThread extends FatherThread {
		public ZeroCorrectThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {

			// para[3] gives the gain range, para[4] the integration time and para[5] the averaging
			// count. The reply carries the resulting zero AD average.
			int gainrange = para[3].equals("High") ? 0
					: 1;
			spic_command.SetIntTime(Float.parseFloat(para[4]));
			spic_command.SetAvgNum(Integer.parseInt(para[5]));
			spic_command.correct(gainrange, commType,Sn);
			
			String[] str = new String[2];
			str[0] = Sn;
			str[1] = spic_command.getZeroADAvg()+"";
			respondcmd("Zero", "OK", str, sock);
		}
	}

	private class sampleADThread extends FatherThread {
		public sampleADThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Averaging is forced to 1. SampleAD takes para[5] as an int, para[4] as a float and
			// para[3] as the gain range.
			spic_command.SetAvgNum(1);
			String[] strs = null;
			Log.d(TAG, "para size is "+para.length);
			if(para[2] == null){
				Log.d(TAG, "para[2] is null");
			}
			spic_command
					.SampleAD(
							Integer.parseInt(para[5]),
							Float.parseFloat(para[4]),
							para[3].equals("High") ? 0
									: 1,
							spic_command.m_fDataAD, spicMeter.mNumEffictivePixel, commType,Sn);
			// Reply: the serial, the pixel count, then one AD value for each effective pixel taken
			// from the shared buffer.
			strs = new String[spicMeter.mNumEffictivePixel + 2];
			if(para[3].equals("High")){}
			else{}
			strs[0] = Sn;
			strs[1] = String.valueOf(spicMeter.mNumEffictivePixel);

			for (int i = 2; i < strs.length; i++) {
				strs[i] = String.valueOf(spic_command.m_fDataAD[i - 2]);
			}

			respondcmd("SampleAD", "OK", strs, sock);
		}

	}

	/**
	 * para[2] is used as the level for the detector reading. The reply holds the computed E and
	 * the level reported back.
	 */
	private class sampleDetectorADThread extends FatherThread {
		public sampleDetectorADThread(String[] para, Socket sock) {
			super(para, sock);
		}

		public void run() {
			spic_command.testDetectorE(Integer.parseInt(para[2]), commType,Sn);
			String[] str = new String[3];
			str[0] = Sn;
			str[1] = spicMeter.getDetectorE() + "";
			str[2] = spic_command.getELevel() + "";
			respondcmd("SampleDetectorPhAD", "OK", str, sock);
		}
	}

	private class zeroDetectorPhThread extends FatherThread {
		public zeroDetectorPhThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			spic_command.removeZero(commType,Sn);
			float[] zeroDetector = spic_command.getZeroDetector();
			// Reply: the serial followed by the first four detector zero values.
			String[] mZeroDetector = new String[5];
			mZeroDetector[0] = Sn;
			mZeroDetector[1] = zeroDetector[0] + "";
			mZeroDetector[2] = zeroDetector[1] + "";
			mZeroDetector[3] = zeroDetector[2] + "";
			mZeroDetector[4] = zeroDetector[3] + "";
			respondcmd("ZeroDetectorPh", "OK", mZeroDetector, sock);
		}
	}

	private class zeroAllThread extends FatherThread {
		public zeroAllThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Exactly five parameters are required. Automatic integration is switched on only for
			// the correction and off again before the reply.
			if (para.length == 5) {
				int range = para[3].equals("High") ? 0
						: 1;
				spic_command.SetAvgNum(Integer.parseInt(para[4]));
				spic_command.SetAutoInt(true);		
				spic_command.setZeroAllProgress(5.0f);	
				spic_command.correct(range, commType,Sn);
				String[] str = new String[1];
				str[0] = Sn;
				spic_command.SetAutoInt(false);
				spic_command.setZeroAllProgress(100.0f);	
				respondcmd("ZeroAll", "OK", str, sock);
			} else {
				respondcmd("ZeroAll", "ERROR", PARA_NULL, sock);
			}

		}
	}

	private class measDetectorThread extends FatherThread {
		public measDetectorThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// The level is kept in the public field. Result 5 counts as success. On any other
			// result the array is sent as it is, with null entries.
			level = Integer.parseInt(para[2]);
			int result = spic_command.testDetectorE(level, commType,Sn);
			String[] str = new String[4];
			if (result == 5) {
				str[0] = Sn;
				str[1] = spicMeter.getDetectorE() + "";
				str[2] = spic_command.getEAd() + "";
				str[3] = spic_command.getELevel() + "";
				respondcmd("MeasDetectorPh?", "OK", str, sock);
			} else {
				respondcmd("MeasDetectorPh?", "ERROR", str, sock);
			}
		}
	}

	private class startMeasThread extends FatherThread {
		public startMeasThread(String[] para, Socket sock) {
			super(para, sock);
			
		}

		@Override
		public void run() {
			spic_command.SetAutoInt(false);		
			spic_command.setMeasProgress(5.0f);	
			// A new ColorDataSPIC is created for each measurement and filled by spic_command.test.
			colorPara = new ColorDataSPIC();
			
			int res = spic_command.test(commType,Sn, colorPara);
			spic_command.setMeasProgress(100.0f);	  
			String[] str = new String[1];
			str[0] = Sn;
			// Result codes: 1 is OK, 6 is CANCEL, 9 is ADOVER, 10 is LOSEFILE, 11 is NEEDCALL and
			// anything else is ERROR.
			if (res == 1) {
				respondcmd("StartMeas", "OK", str, sock);
			} else if (res == 6) {
				respondcmd("StartMeas", "CANCEL", str, sock);
			} else if (res == 9) {
				respondcmd("StartMeas", "ADOVER", str, sock);
			} else if (res == 10) {
				respondcmd("StartMeas", "LOSEFILE", str, sock);
			} else if (res == 11) {
				respondcmd("StartMeas", "NEEDCALL", str, sock);
			} else {
				respondcmd("StartMeas", "ERROR", str, sock);
			}
			
		}
	}

	private class DetectorCalThread extends FatherThread {

		public DetectorCalThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Takes one sample at level 0. If it succeeds, it calibrates against para[2] and
			// replies with the AD, the level and the new K.
			SPIC_Command.EAdResult result = spic_command.sampleEAd(0,commType,Sn);
			if (result != null) {
				spicMeter.Detector_Cal(result.level, result.ad,Float.parseFloat(para[2]),Sn);
				String[] str = new String[4];
				str[0] = Sn;
				str[1] = result.ad + "";
				str[2] = result.level + "";
				str[3] = spicMeter.mDetectorMeter.getK() + "";
				respondcmd("DetectorCal", "OK", str, sock);
			} else {
				System.out.println("DetectorCal Error--r is null!");
				respondcmd("DetectorCal", "ERROR", PARA_NULL, sock);
			}
		}

	}

	private class spectrumcalThread extends FatherThread {

		public spectrumcalThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Exactly seven parameters are required: para[3] gives the range, para[4] the
			// averaging count, para[5] the target AD and para[6] the allowed error. Sampling
			// starts from the meter's minimum integration time.
			if (para.length == 7) {
				spic_command.SetAvgNum(Integer.parseInt(para[4]));
				System.out.println("spicMeter ganrange is "
						+ spicMeter.getBinRange()
						+ "spic_command gainrange is "
						+ spic_command.getGainRange());
				float targetAD = Float.parseFloat(para[5]);
				float errorRate = Float.parseFloat(para[6]);
				int gainrange = para[3].equals("High") ? 0 : 1;
				spic_command.SampleADbyAutoInt(
						spicMeter.getMinIntTime(), gainrange,
						spic_command.m_fDataAD,commType,Sn);
				float time = spic_command.getAutoIntTime();

				float[] temp = spicMeter.calcAD(gainrange,
						spic_command.m_fDataAD, time,Sn);
				if (!spicMeter.calSpec_Cal(gainrange, targetAD, errorRate, time,
						temp,Sn)) {
					respondcmd("SpectrumCal", "ERROR", PARA_NULL, sock);
					return;
				}
				// One point for each unit step from mLambdaMin to mLambdaMax, both included. For
				// example, 380 to 780 gives 401 points and a 407-entry reply.
				int num = (int) ((spicMeter.mLambdaMax - spicMeter.mLambdaMin) / 1.0f)
						+ 1;
				String[] str = new String[num + 6];
				str[0] = Sn;
				str[1] = time + "";
				str[2] = spic_command.getAutoMaxAD() + "";
				str[3] = spicMeter.mLambdaMin + "";
				str[4] = 1 + "";
				str[5] = num + "";

				float[] temp2 = spicMeter.mSpectrumCalKManager
						.getm_fLambdaAD(1f);
				for (int j = 6; j < str.length; j++) {
					str[j] = temp2[j - 6] + "";
				}
				respondcmd("SpectrumCal", "OK", str, sock);
			} else {
				respondcmd("SpectrumCal", "ERROR", PARA_NULL, sock);
			}
		}

	}

	private class writeflash extends FatherThread {
		public writeflash(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			boolean result;
			result = wirteAllFileLzssToFlash();
			// 失败时重试一次
			if (!result) {
				// A single retry. Each attempt erases the flash again and rebuilds it from the
				// local files.
				result = wirteAllFileLzssToFlash();
			}
			try {
				if (result) {
					respondcmd("WriteAlltoFlash", "OK", null, sock);
				} else {
					respondcmd("WriteAlltoFlash", "ERROR", null, sock);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private class readflash extends FatherThread {

		public readflash(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			if (readAllLzssFileFromFlash()) {
				String[] para = new String[1];
				para[0] = Sn;
				respondcmd("ReadAllFromFlash", "OK", para, sock);
			} else {
				respondcmd("ReadAllFromFlash", "ERROR", PARA_NULL, sock);
			}
		}
	}

	/**
	 * Saves the spectrum calibration locally. If exactly three parameters are given and para[2] is
	 * "true", everything is also written to flash. The flash write runs even if the local save
	 * failed, and the result is OK only when all steps succeeded.
	 */
	private class saveSpectCal extends FatherThread {
		public saveSpectCal(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			boolean saved = spicMeter.saveSpec_cal();
			String IsSave;
			if(this.para.length==3){
				IsSave = this.para[2];
			}
			else IsSave = "false";
			boolean write = "true".equals(IsSave);
			if (write) {
				saved = wirteAllFileLzssToFlash() && saved;
			}
			String[] str = new String[1];
			str[0] = Sn;
			if (saved) {

				respondcmd("SaveSpectrumCal", "OK", str, sock);
			} else {
				respondcmd("SaveSpectrumCal", "ERROR", str, sock);
			}

		}
	}

	private class CheckfileThread extends FatherThread {
		public CheckfileThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			// Always answered OK: the serial, the number of missing files (0 when all exist), then
			// their names.
			if (spicMeter.mFilemanager.isHaveAllFile(spicMeter.mFilemanager
					.getCurrentDir())) {
				String[] str = new String[2];
				str[0] = Sn;
				str[1] = 0 + "";
				respondcmd("CheckFile", "OK", str, sock);
			} else {
				String[] lostParas = spicMeter.mFilemanager.getLostFiles();
				String[] str = new String[2 + lostParas.length];
				str[0] = Sn;
				str[1] = lostParas.length + "";
				for (int i = 2; i < lostParas.length + 2; i++) {
					str[i] = lostParas[i - 2];
				}
				respondcmd("CheckFile", "OK", str, sock);
			}
		}
	}

	private class setRestTimeThread extends FatherThread {

		public setRestTimeThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			boolean result = false;
			// A rest time that does not parse is answered ERROR instead of throwing out of the
			// worker.
			try {
				int time = Integer.parseInt(para[2]);
				result = spic_command.setRestTime(time, commType,Sn);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String[] str = new String[1];
			str[0] = Sn;
			if (result) {
				respondcmd("SetRestTime", "OK", str, sock);
			} else {
				respondcmd("SetRestTime", "ERROR", str, sock);
			}
			// respondcmd has already freed the session for this reply name. This repeats it.
			taskOver = true;
		}
	}

	private class readRestTimeThread extends FatherThread {
		public readRestTimeThread(String[] para, Socket sock) {
			super(para, sock);
		}

		@Override
		public void run() {
			int time = spic_command.readRestTime(commType,Sn);
			String[] str = new String[2];
			str[0] = Sn;
			str[1] = time + "";
			respondcmd("ReadRestTime", "OK", str, sock);
			// As in setRestTimeThread, respondcmd already frees the session for "ReadRestTime".
			taskOver = true;
		}
	}

	/**
	 * Holds a command's parameters and reply socket. Subclasses extend Thread but are only passed
	 * to pool.execute, so run() executes on a pool thread and the Thread itself is never started.
	 */
	private class FatherThread extends Thread {
		public String[] para;
		public Socket sock;

		public FatherThread(String[] para, Socket sock) {
			this.para = para;
			this.sock = sock;
		}

		public FatherThread() {
		}

		@Override
		public void run() {
		}
	}

	/**
	 * Reads the socket one byte at a time and stores complete "{{...}}" frames in
	 * mListSocketOneData. A stream error or end of stream ends the session, and IsStoped ends the
	 * loop.
	 */
	private class readSocketThread extends Thread {

		public void run() {

			// 327,680-byte frame buffer. The write index wraps to 0 when it is full, so a frame
			// longer than that is lost.
			byte[] buf = new byte[1024 * 32 * 10];
			int j = 0;

			byte[] byData = new byte[1];// 逐字节读取，防止粘包
			int len = 0;
			while (!IsStoped) {
				try {
					if (LowerSocket != null) {
						len = LowInStream.read(byData, 0, 1);
					} else {
						Log.e(TAG, "readSocketThread LowerSocket==null");
						Clearthread();

					}

				} catch (NullPointerException e) {
					Log.e(TAG, "LowerSocket is null");
					e.printStackTrace();
					Clearthread();
					break;
				} catch (IOException e) {

					Log.e(TAG, "Wifi read exception");

					e.printStackTrace();
					Clearthread();
					break;
				}
				// read returns -1 at end of stream, which means the peer closed the connection.
				if (len < 0) {
					Clearthread();
					break;
				}
				if (len <= 0) {
					continue;
				}

				if (j >= 1024 * 32 * 10) {
					j = 0;
				}

				buf[j] = byData[0];
				
				j++;

				// Frames are only checked once more than five bytes have been collected since the
				// last reset.
				if (j > 5) {
					if ((buf[j - 1] == 0x7d) && (buf[j - 2] == 0x7d)) {// 以 }} 结尾

						int cmd_start = -1;
						//指令开始位置
						for (int i = j - 3; i >= 1; i--) {//判断是否接收到完全命令
							// Scans back from just before the closing "}}" to the nearest "{{".
							// For "{{abc}}", j is 7, the match is at index 0 and the frame length
							// is 7.
							if ((buf[i - 1] == 0x7b) && (buf[i] == 0x7b)) {
								cmd_start = i - 1;
								break;
							}
						}
						
						if (cmd_start == -1) {

						} else {
							int the_offset = j - cmd_start;

							ReadMeterSocketOneData one = new ReadMeterSocketOneData(cmd_start, buf, the_offset);

							if (one.isDataOk()) {
								Log.d(TAG, "oneData is ok!");
								// The list keeps no more than the 10 newest valid frames, dropping
								// the oldest first.
								if (mListSocketOneData.size() >= 10) {
									mListSocketOneData.remove(0);
								}
								mListSocketOneData.add(one);
							} else {
								Log.d(TAG, "oneData is ERROR!");
							}

						}

						// The buffer restarts after every "}}", whether or not a frame start was
						// found or the frame was valid.
						j = 0;
					}

				}

			}

		}
	}

}
