/*
 * Runs one Bluetooth connection attempt on a background thread: it cancels discovery, asks LeProxy
 * to connect, then polls LeProxy's bRealConnect until it turns true or the wait runs out. On
 * success it stores the device name in MainActivity, posts message 18 through CommonHandler and
 * starts a BT_CommunicationThread, kept in the static mCurrBTThread. On an exception or timeout it
 * sets BT_CommunicationThread.BTDevStatus to 2 instead. The static alreadyStarted flag is shared
 * by every instance and blocks a second start() until a failure or cancelBTSocket clears it.
 */
package cn.lanbera.lowerServer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import cn.lanbera.common.CommonHandler;

import com.ble.ble_sdk_demo.LeProxy;
import com.lanbera.sis_20.ui.MainActivity;

import java.util.UUID;

/**
 * 蓝牙连接线程：连接设备，连接后发送已连接消息并启动 BT_CommunicationThread 线程
 * 
 */
@SuppressLint("NewApi")
public class BT_ConnectThread extends Thread
{
	private static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static BT_ConnectThread instance = null;
	private BluetoothDevice mDevice = null;
	private BluetoothSocket mSocket = null;
	public static boolean alreadyStarted = false;
	public static BT_CommunicationThread mCurrBTThread;
	/**
	 * Message code posted to CommonHandler with the device name as its payload.
	 */
	private static final int MSG_BT_CONNECTED = 18;

	private BT_ConnectThread()
	{
		super();
	}

	/**
	 * A Thread object can be started only once, so a fresh thread is built when there is none or
	 * the last one has ended.
	 */
	public static BT_ConnectThread getInstance()
	{
		if (instance == null || instance.getState() == Thread.State.TERMINATED)
		{
			instance = new BT_ConnectThread();
		}
		return instance;
	}

	public synchronized static BT_CommunicationThread getCommThread()
	{
		return mCurrBTThread;
	}

	public void setCommThreadNull()
	{
		Log.d("setCommThreadNull", "setCommThreadNull");
		if (getCommThread() != null)
		{
			getCommThread().closethread();
		}
		// Cleared even when no thread existed, so getCommThread returns null afterwards.
		mCurrBTThread = null;
	}

	@SuppressLint("NewApi")
	@Override
	public void run()
	{
		mDevice = MainActivity.device;
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		try
		{
			// An interrupted sleep is only logged, and the connect attempt still goes ahead.
			Thread.sleep(200);
		} catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		try
		{
			LeProxy mLeProxy = LeProxy.getInstance();
			System.out.println("LeP 蓝牙 开始连接");
			boolean bR = mLeProxy.connect();
			System.out.println("LeP 蓝牙 已连接  bR = " + bR);
			// 等待实际连接完成，最多约5秒
			for (int i = 0; i < 1000; i++)
			{

				try
				{
					Thread.sleep(5);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				// Checked after each 5 ms sleep, so the loop ends early once the link is up; 1000
				// passes give about 5 s.
				if (mLeProxy.bRealConnect == true)
				{
					break;
				}
			}
			// Set even when the wait timed out; the check below clears it again so a new attempt
			// can start.
			alreadyStarted = true;
		} catch (Exception e)
		{
			e.printStackTrace();
			cancelBTSocket();
			// Status 2 marks both an exception here and a timeout below.
			BT_CommunicationThread.BTDevStatus = 2;
			return;
		}
		if (!LeProxy.getInstance().bRealConnect)
		{
			alreadyStarted = false;
			BT_CommunicationThread.BTDevStatus = 2;
		} else
		{
			// 已连接成功
			MainActivity.getInstance().BTConnectedSN = mDevice.getName();
			System.out.println("MSG_BTconnected  MainActivity.getInstance().BTConnectedSN = " + MainActivity.getInstance().BTConnectedSN);

			CommonHandler.getInstance().sendMessage(MSG_BT_CONNECTED, mDevice.getName());

			mCurrBTThread = new BT_CommunicationThread(mSocket);
			System.out.println("mCurrBTThread.start is start...");
			mCurrBTThread.start();
		}
	}

	public void cancelBTSocket()
	{
		setCommThreadNull();
		// Dropping the instance makes the next getInstance build a new thread object.
		instance = null;
		alreadyStarted = false;
	}

	@Override
	public void start()
	{
		// The flag is static, so once any instance has started, start on every instance only logs.
		if (!alreadyStarted)
		{
			Log.d("BT_ConnectedThread", "not alreadyStarted");// 首次执行

			super.start();
			alreadyStarted = true;
		} else
		{
			Log.d("BT_ConnectedThread", "alreadyStarted");
		}
	}
}
