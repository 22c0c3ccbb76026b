/*
 * Ties a socket to a serial-number string and the thread serving it, and casts that thread back to
 * the lower-side or upper-side server thread type.
 */
package cn.lanbera.common;

import cn.lanbera.lowerServer.WIFI_LowerServerThread;
import cn.lanbera.upperServer.upperServerThread;

import java.net.Socket;

// Socket 抽象类。方便集中对这些类使用。
public class SocketBridge {
	public Socket socket;
	public String SN; 
	public Thread SN_Thread;
	
	public SocketBridge(Socket s, String s2, Thread t) {
		this.socket=s;
		this.SN=s2;
		this.SN_Thread = t;
	}
	
	public Socket getSocket(){
		return this.socket;
	}
	
	public String getSN(){
		return this.SN;
	}
	
	/**
	 * socket连接进来，对方是低层，依靠此方法获得类对象。
	 * @return <code> WIFI_LowerServerThread </code>
	 */
	public WIFI_LowerServerThread getLowClassObject(){
		// The cast throws ClassCastException if the stored thread is of another type.
		return (WIFI_LowerServerThread) this.SN_Thread;
	}
	
	/**
	 * socket连接进来，对方是上层，依靠此方法获得类对象。
	 * @return <code> upperServerThread </code>
	 */
	public upperServerThread getUpClassObject(){
		return (upperServerThread) this.SN_Thread;
	}
}
