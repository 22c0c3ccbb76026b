/*
 * Accepts upper-side clients on TCP port 6000 and gives each accepted socket its own
 * upperServerThread on a new thread. The loop ends when isStoped is set and the next accept
 * returns, or when accept throws, which closes the listening socket. removeExist flags and closes
 * the upper thread registered in socketList under a serial number.
 */
package cn.lanbera.upperServer;

import android.util.Log;

import cn.lanbera.common.SocketBridge;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class upperServer extends Thread {
	private static final String TAG = "upperServer";
	
	ServerSocket serverSocket=null;
	
	public static boolean isStoped = false;
	
	public static ArrayList<SocketBridge> socketList = new ArrayList<SocketBridge>();
	
	public void run() {
		try {
			serverSocket=null;
			Log.d(TAG, "upserver run serverSocket = new ServerSocket(6000)");
			serverSocket = new ServerSocket(6000);
			while(!isStoped){
				Log.d(TAG, "upserver is wating");
				Socket socket=serverSocket.accept();
				Log.d(TAG, "got a client");
				
				if(serverSocket!=null)
					new Thread(new upperServerThread(socket)).start();
			}
		} catch (IOException e) {
			Log.d(TAG, "up accept cancel");
			cancel();
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static boolean removeExist(String sn){
		if(socketList.size()<=0) return false;
		
		for(int i=0;i<socketList.size();i++){
			
			if( sn.equals(socketList.get(i).getSN()) ){
				socketList.get(i).getUpClassObject().isStoped=true;
				socketList.get(i).getUpClassObject().closethread();
				return  true;
			}
		}
		return  false;
	}
	
	/**
	 * Closing the socket makes a blocked accept throw, which ends run through the IOException
	 * path.
	 */
	public void cancel() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
				serverSocket=null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
