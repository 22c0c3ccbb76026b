/*
 * Listens on TCP port 7000 and hands each accepted connection to a WIFI_LowerServerThread on its
 * own thread, looping until the static isStoped is set. cancel closes the server socket.
 * removeExist searches the shared static socketList by serial number.
 */
package cn.lanbera.lowerServer;

import android.util.Log;

import cn.lanbera.common.SocketBridge;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class WIFI_LowerServer extends Thread
{

	private static final String TAG = "LowerServer";
	
	public static ArrayList<SocketBridge> socketList = new ArrayList<SocketBridge>();
	public static boolean isStoped = false;
	public static ServerSocket serverSocket;

	@Override
	public void run()
	{
		try
		{
			serverSocket = new ServerSocket(7000);
			while (!isStoped)
			{
				Log.d(TAG, "waiting");
				// Blocks until a client connects, so isStoped is only seen after the next
				// connection; closing the socket in cancel makes this throw IOException instead.
				Socket soc = serverSocket.accept();
				Log.d(TAG, "got a terminal");
				if (serverSocket != null)// 如果服务器不为空
				{
					new Thread(new WIFI_LowerServerThread(soc))
							.start();// 由建立的链接创建新的线程
				}
			}
		} catch (IOException e)
		{
			Log.d(TAG, "low accept cancel");
			cancel();
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static boolean removeExist(String sn)
	{
		// An empty list gives false; a null sn throws NullPointerException once the list has
		// entries.
		if (socketList.size() <= 0)
			return false;
		else
		{
			for (int i = 0; i < socketList.size(); i++)
			{
				if (sn.equals(socketList.get(i).getSN()))
				{
					// Only the first match is handled before returning true.
					socketList.get(i).getLowClassObject().Clearthread();
					return true;
				}
			}
			return false;
		}
	}

	public void cancel()
	{
		try
		{
			if (serverSocket != null)
			{
				serverSocket.close();
				serverSocket = null;
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
