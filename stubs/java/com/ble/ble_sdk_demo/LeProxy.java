package com.ble.ble_sdk_demo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import cn.lanbera.lowerServer.ReadMeterSocketOneData;
import cn.lanbera.lowerServer.SPIC_Command;

import com.ble.ble.BleService;

import stubs.meter.SimMeter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vendor BLE SDK's LeProxy, with only the members the app calls. Instead of a
 * radio it reaches the simulated meter (stubs.meter.SimMeter) over a local TCP connection and
 * carries the same frames a BLE link would carry: SPIC_Command's frames go out through send,
 * and the meter's reply frames are cut out of the stream and kept in mListSocketOneData.
 * <p>
 * The meter's address is a setting: system property ble.meter.host (environment variable
 * BLE_METER_HOST), default 127.0.0.1, and ble.meter.port (BLE_METER_PORT), default 7900. A scan
 * asks the meter at that address for its SN and reports it as a device named with the SN, whose
 * Bluetooth address is 02:00:00:00:HH:LL with HHLL the TCP port. The device comes from
 * BluetoothAdapter.getRemoteDevice; under Robolectric its name is set through the device's
 * shadow, since a real adapter would learn it from the advertisement.
 */
public class LeProxy {
	private static final String TAG = "LeProxy";

	public static final String HOST_PROPERTY = "ble.meter.host";
	public static final String HOST_ENV = "BLE_METER_HOST";
	public static final String PORT_PROPERTY = "ble.meter.port";
	public static final String PORT_ENV = "BLE_METER_PORT";
	public static final String DEFAULT_HOST = "127.0.0.1";
	public static final int DEFAULT_PORT = 7900;

	private static final long SCAN_PERIOD = 5000;
	private static final int CONNECT_TIMEOUT = 2000;
	private static final int PROBE_TIMEOUT = 2000;
	private static final int RSSI = -50;
	private static final int LIST_SIZE = 32;

	public interface OnScanListener {
		void onScanStart();

		void onScanStop();

		void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
	}

	private static LeProxy instance;

	/** true once the link to the meter is up, false again when it is closed or lost */
	public volatile boolean bRealConnect = false;
	/** reply frames received from the meter */
	public List<ReadMeterSocketOneData> mListSocketOneData = new CopyOnWriteArrayList<ReadMeterSocketOneData>();

	private OnScanListener mScanListener;
	private BleService mBleService;
	private Handler mHandler;
	private volatile boolean mScanning = false;
	private final Map<String, String> mFoundNames = new HashMap<String, String>();

	private Socket mSocket;
	private OutputStream mOut;
	private String mAddress;
	private final Object mWriteLock = new Object();

	private final Runnable mStopScan = new Runnable() {
		@Override
		public void run() {
			scanLeDevice(false);
		}
	};

	public static synchronized LeProxy getInstance() {
		if (instance == null) {
			instance = new LeProxy();
		}
		return instance;
	}

	public void setOnScanListener(OnScanListener listener) {
		mScanListener = listener;
	}

	public void initBleService(IBinder service) {
		if (service instanceof BleService.LocalBinder) {
			mBleService = ((BleService.LocalBinder) service).getService();
		}
		Log.d(TAG, "initBleService " + mBleService);
	}

	private synchronized Handler mainHandler() {
		Looper main = Looper.getMainLooper();
		if (mHandler == null || mHandler.getLooper() != main) {
			mHandler = new Handler(main);
		}
		return mHandler;
	}

	/**
	 * Starts (true) or stops (false) a scan. The listener is called on the main thread:
	 * onScanStart, onLeScan for the meter if it answers, onScanStop after SCAN_PERIOD.
	 */
	public void scanLeDevice(boolean enable) {
		final Handler handler = mainHandler();
		handler.removeCallbacks(mStopScan);
		if (!enable) {
			if (mScanning) {
				mScanning = false;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mScanListener != null) {
							mScanListener.onScanStop();
						}
					}
				});
			}
			return;
		}
		mScanning = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (mScanListener != null) {
					mScanListener.onScanStart();
				}
			}
		});
		new Thread("LeProxy-scan") {
			@Override
			public void run() {
				advertise(handler);
			}
		}.start();
		handler.postDelayed(mStopScan, SCAN_PERIOD);
	}

	private void advertise(Handler handler) {
		int port = port();
		String name = readMeterName(host(), port);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (name == null || adapter == null || !mScanning) {
			return;
		}
		String address = addressOf(port);
		synchronized (mFoundNames) {
			mFoundNames.put(address, name);
		}
		final BluetoothDevice device = adapter.getRemoteDevice(address);
		nameDevice(device, name);
		final byte[] record = scanRecord(name);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (mScanning && mScanListener != null) {
					mScanListener.onLeScan(device, RSSI, record);
				}
			}
		});
	}

	/** asks the meter for its SN over a short connection; null if it does not answer */
	private static String readMeterName(String host, int port) {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			s.setSoTimeout(PROBE_TIMEOUT);
			s.getOutputStream().write(
					SPIC_Command.buildFrame(SPIC_Command.COMM_TYPE_BT, SPIC_Command.CMD_GET_SN, null));
			InputStream in = new BufferedInputStream(s.getInputStream());
			byte[] buf = new byte[1 << 16];
			ReadMeterSocketOneData one;
			while ((one = SimMeter.readFrame(in, buf)) != null) {
				if (one.isDataOk() && one.cmd == SPIC_Command.CMD_GET_SN) {
					if (one.para.length < 1 || one.para[0] != SPIC_Command.STATUS_OK) {
						return null;
					}
					int end = 1;
					while (end < one.para.length && one.para[end] != 0) {
						end++;
					}
					return new String(one.para, 1, end - 1);
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "no meter at " + host + ":" + port + " " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	private static void nameDevice(BluetoothDevice device, String name) {
		try {
			Class<?> shadowApi = Class.forName("org.robolectric.shadow.api.Shadow");
			Object shadow = shadowApi.getMethod("extract", Object.class).invoke(null, device);
			shadow.getClass().getMethod("setName", String.class).invoke(shadow, name);
		} catch (Exception e) {
			Log.w(TAG, "device name not set: " + e);
		}
	}

	/** flags and the complete local name, as an advertisement carries them */
	private static byte[] scanRecord(String name) {
		byte[] n = name.getBytes();
		byte[] record = new byte[5 + n.length];
		record[0] = 2;
		record[1] = 0x01;
		record[2] = 0x06;
		record[3] = (byte) (n.length + 1);
		record[4] = 0x09;
		System.arraycopy(n, 0, record, 5, n.length);
		return record;
	}

	private static String addressOf(int port) {
		return String.format("02:00:00:00:%02X:%02X", (port >> 8) & 0xFF, port & 0xFF);
	}

	private static String setting(String property, String env, String def) {
		String value = System.getProperty(property);
		if (value == null || value.length() == 0) {
			value = System.getenv(env);
		}
		return value == null || value.length() == 0 ? def : value;
	}

	private static String host() {
		return setting(HOST_PROPERTY, HOST_ENV, DEFAULT_HOST);
	}

	private static int port() {
		try {
			return Integer.parseInt(setting(PORT_PROPERTY, PORT_ENV, "" + DEFAULT_PORT));
		} catch (NumberFormatException e) {
			return DEFAULT_PORT;
		}
	}

	/**
	 * Opens the link to the meter; bRealConnect turns true when it is up.
	 */
	public synchronized boolean connect() {
		closeLink();
		String host = host();
		int port = port();
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			s.setTcpNoDelay(true);
			mOut = s.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, "connect " + host + ":" + port + " failed: " + e);
			return false;
		}
		mSocket = s;
		mAddress = addressOf(port);
		mListSocketOneData.clear();
		startReader(s);
		bRealConnect = true;
		return true;
	}

	private void startReader(final Socket socket) {
		new Thread("LeProxy-link") {
			@Override
			public void run() {
				byte[] buf = new byte[1 << 16];
				try {
					InputStream in = new BufferedInputStream(socket.getInputStream());
					ReadMeterSocketOneData one;
					while ((one = SimMeter.readFrame(in, buf)) != null) {
						if (one.isDataOk()) {
							if (mListSocketOneData.size() >= LIST_SIZE) {
								mListSocketOneData.remove(0);
							}
							mListSocketOneData.add(one);
						}
					}
				} catch (IOException e) {
					Log.d(TAG, "link closed: " + e);
				}
				linkLost(socket);
			}
		}.start();
	}

	private synchronized void linkLost(Socket socket) {
		if (socket == mSocket) {
			closeLink();
		}
	}

	private synchronized void closeLink() {
		bRealConnect = false;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}
		mSocket = null;
		mOut = null;
	}

	/**
	 * Closes the link if the argument is the connected device's address or name.
	 */
	public synchronized void disconnect(String addressOrName) {
		if (mSocket == null || addressOrName == null) {
			return;
		}
		String name;
		synchronized (mFoundNames) {
			name = mFoundNames.get(mAddress);
		}
		if (addressOrName.equals(mAddress) || addressOrName.equals(name)) {
			closeLink();
		}
	}

	/**
	 * Writes one frame to the meter.
	 */
	public boolean send(byte[] data) {
		OutputStream out;
		Socket socket;
		synchronized (this) {
			out = mOut;
			socket = mSocket;
		}
		if (!bRealConnect || out == null) {
			return false;
		}
		try {
			synchronized (mWriteLock) {
				out.write(data);
				out.flush();
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "send failed: " + e);
			linkLost(socket);
			return false;
		}
	}
}
