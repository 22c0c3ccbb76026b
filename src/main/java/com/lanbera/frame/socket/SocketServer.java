/*
 * Keeps one shared connection object, built when the class loads from the address and port in
 * MyApplication, through which command lines are sent and received. When
 * MyApplication.bNewServerMethod is set, startSocktServer only raises the run flags. Otherwise it
 * opens a TCP Socket with a UTF-8 line reader and an auto-flushing writer, and starts a thread
 * that hands each received line to one MessgDeal. sendMsgLine either passes outgoing lines
 * straight to MainActivity or queues them for the socket writer, and closeSocktServer clears
 * isRun, which ends the reader loop, then closes the streams. setHandler must come before
 * startSocktServer, since the MessgDeal takes the handler present at that moment.
 */
package com.lanbera.frame.socket;

import android.os.Handler;
import android.util.Log;

import com.lanbera.MessgDeal;
import com.lanbera.frame.log.HLog;
import com.lanbera.frame.tool.TANetWorkUtil;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.ui.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketServer {
	private static String stu;

	private Socket socket;

	private BufferedReader bReader;

	private PrintWriter pWriter;

	/**
	 * A single worker thread, so queued writes leave in the order sendMsgLine was called.
	 */
	private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Shared between the reader thread and callers; clearing it stops the reader loop after its
	 * current readLine returns.
	 */
	private boolean isRun = true;
	private boolean run_state = false;
	private String Ip;
	private int Post;
	private Handler handler;

	/**
	 * Built during class loading, so it takes whatever MyApplication.Ip and Port hold at that
	 * moment; later changes go through setIp and setPost.
	 */
	private static SocketServer server = new SocketServer(MyApplication.Ip, MyApplication.Port);

	public SocketServer() {

	}
	
	public SocketServer(String IP, int POST) {
		this.Ip = IP;
		this.Post = POST;
	}

	public boolean isRun() {
		return isRun;
	}

	public void setRun(boolean isRun) {
		this.isRun = isRun;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public static SocketServer getServer() {
		return server;
	}

	public boolean isRun_state() {
		return run_state;
	}

	public void setRun_state(boolean run_state) {
		this.run_state = run_state;
	}
	
	public void startSocktServer() throws IOException,UnknownHostException {
		
		// When not on Wi-Fi, the device's own local address replaces the configured one and is
		// written back to MyApplication.Ip.
		if(!MainActivity.is_Wifi){
			this.Ip=TANetWorkUtil.getLocalIPAdress();
			MyApplication.Ip = Ip;
		}
		System.out.println(Ip+"/"+Post);
		
		if(MyApplication.bNewServerMethod){
			isRun=true;
		}else{
			// Connects immediately and throws to the caller if the host cannot be reached, before
			// run_state is set.
			socket = new Socket(Ip, Post);

			bReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			pWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8")), true);
			
			isRun=true;
			final MessgDeal messg = new MessgDeal(handler);
			
			new Thread() {
				@Override
				public void run() {
					// Reads one line at a time; a null line means the peer closed the stream,
					// which clears isRun and ends the loop.
					while (isRun) {
						try {
							String stus = bReader.readLine();
							if (stus != null && isRun) {
								messg.getMsg(stus);
							} else {
								isRun = false;
							}
						} catch (IOException e) {
							// A read error closes all streams and clears isRun, so the loop exits
							// on its next check.
							closeSocktServer();
							e.printStackTrace();
						}
					}
				};
			}.start();
		}
		
		
		run_state=true;
	}
	
	/**
	 * Each message is sent on a background thread; socket writes go through one queue in order.
	 * true means the send was started, not that the line was delivered.
	 */
	public synchronized boolean sendMsgLine(final String msg){
		try {
			HLog.s("SocketServer", "客户端发送 sendMsgLine"+ msg);
			// No socket exists in this mode. Each line is handed to MainActivity as if it had
			// arrived from the other side, on its own thread, so ordering between messages is not
			// kept.
			if(MyApplication.bNewServerMethod){
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							MainActivity.getInstance().DealtwithCmd(msg);//模拟接收客户端信息
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();;
			}else{
				// pWriter exists only after startSocktServer has run in socket mode.
				sendExecutor.execute(new Runnable() {
					@Override
					public void run() {
						pWriter.println(msg);
					}
				});
			}
			
			return true;
		} catch (Exception e) {
			HLog.s("SocketServer", "e = "+ e.toString());
			return false;
		}
	}

	public String getIp() {
		return Ip;
	}

	public void setIp(String ip) {
		Ip = ip;
	}

	public int getPost() {
		return Post;
	}

	public void setPost(int post) {
		Post = post;
	}

	public boolean closeSocktServer() {
		try {
			// Cleared before closing, so the reader thread treats the resulting read error or null
			// line as a shutdown.
			isRun = false;
			if (bReader != null) {
				bReader.close();
			}
			if (pWriter != null) {
				pWriter.close();
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Runs a status line received by other means through a fresh MessgDeal with the current
	 * handler, the same processing that socket-read lines get.
	 */
	public void GetMessgDeal(String status){
		MessgDeal messg = new MessgDeal(handler);
		Log.d("BT_CommunicationThread", " 客户端收到 GetMessgDeal stus = " + status);
		
		messg.getMsg(status);
	}
}
