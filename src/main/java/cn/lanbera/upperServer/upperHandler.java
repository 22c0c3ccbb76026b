/*
 * Turns numbered commands from upper-side clients into JSON replies. UpsendMessage packs the
 * parameters and client socket into a message for UpHandler, which runs on the main looper and, by
 * msg.what, checks or changes Bluetooth state, lists Bluetooth or Wi-Fi devices, or reports fixed
 * values. Every branch ends in respondcmd, which serialises CMD, State and Parameters with Gson
 * and writes the line to the socket on a new thread, or hands it to SocketServer when the new
 * server method is on and no socket was given. The Wi-Fi list is built on a single-thread pool,
 * looking devices up in WIFI_LowerServer.socketList.
 */
package cn.lanbera.upperServer;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.lanbera.core.ColorDataSPIC;
import cn.lanbera.lowerServer.WIFI_LowerServer;
import cn.lanbera.lowerServer.WIFI_LowerServerThread;

import com.lanbera.frame.socket.SocketServer;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.ui.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public class upperHandler {
	/**
	 * Sole parameter of the server software version reply.
	 */
	private static final String[] SERVER = new String[]{"V1.00"};
	/**
	 * One empty parameter, sent with replies that carry no data.
	 */
	private static final String[] NULL = new String[]{""};
	/**
	 * Runs Wi-Fi list requests one after another, off the main looper.
	 */
	private static ExecutorService pool=null;
	
	public static ColorDataSPIC colorPara;
	
	/**
	 * Parameters and socket of the message being handled, shared by all commands, so they hold
	 * only the latest message's values.
	 */
	private static String[] para;
	/**
	 * Reply parameters built by a branch; respondcmd sets it back to null on each reply.
	 */
	private static String[] replyParams;
	private static Socket sock;
	private String str="";
	Message msg = null;
	
	public static upperHandler instance=null;
	Gson gson = new GsonBuilder().create();
	private Map<String, Object> map = new HashMap<String, Object>();
	
	public boolean  btSearch=false;
	
	/**
	 * Replaces pool with a new single-thread executor on every call, then creates the shared
	 * instance only on the first.
	 */
	public static upperHandler getInstance(){
		pool=Executors.newSingleThreadExecutor();
		if(instance==null)
			instance=new upperHandler();
		
        return instance;
    }
	
	/**
	 * Stores the parameters and socket under the keys "Parameter" and "Socket" and posts them to
	 * UpHandler with the command code; the command is handled later on the main looper.
	 */
	public void UpsendMessage(int what,String[] Parameters,Socket sok){
		
		try {
			Log.d("UpsendMessage", "UpsendMessage");
			// A new map per message, since the handler reads it from msg.obj after this method has
			// returned.
			map = new HashMap<String, Object>();
			map.put("Parameter",Parameters);
			map.put("Socket",sok);
			msg = UpHandler.obtainMessage();
			msg.what = what;
			msg.obj = map;
			UpHandler.sendMessage(msg);
			Log.d("UpsendMessage", "send Message over");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear search of the lower-server socket list by serial number; returns the matching entry's
	 * thread object, or null when the list is empty, sn is null or nothing matches.
	 */
	private WIFI_LowerServerThread getWifiThreadBySN(String sn){
				
		WIFI_LowerServerThread obj=null;
		
		if(!WIFI_LowerServer.socketList.isEmpty() && sn!=null ){
			int nsize=WIFI_LowerServer.socketList.size();
			for(int i=0;i<nsize;i++){
				
				if(sn.equals(WIFI_LowerServer.socketList.get(i).getSN()) ){
					System.out.println("get the object");
					obj=WIFI_LowerServer.socketList.get(i).getLowClassObject();
					break;
				}
			}
		}else{
			Log.d("CommonHandler" , "SocketList is null!");
		}
		return obj;
	}
	
	/**
	 * Bound to the main looper, so commands are handled on the UI thread one at a time, in the
	 * order they were sent.
	 */
	@SuppressLint("HandlerLeak")
	public Handler UpHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(android.os.Message msg) {
	    	Log.d("handleMessage","handleMessage");
			map = (Map<String, Object>) msg.obj;
			para=(String[])map.get("Parameter");
			sock=(Socket)map.get("Socket");
			
			// A null socket is expected only with the new server method, where respondcmd sends
			// the reply through SocketServer instead.
			if(MyApplication.bNewServerMethod ){
				if(sock==null)
					System.out.println("uphandle sock is null");
			}
			
			switch (msg.what) {
			
				// server software version
				case 256:
					respondcmd("ServerSoftVer?", "OK", SERVER, sock);
					break;
					
				// open bluetooth
				case 257:
					// The one-second sleep runs on the main looper and gives search() time before
					// the adapter state is read for the reply.
					MainActivity.getInstance().search();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(MainActivity.adapter.isEnabled()){
						respondcmd("BTOpen", "OK", NULL, sock);
					} else{
						respondcmd("BTOpen", "ERROR", NULL, sock);
					}
					break;
				
				// close bluetooth
				case 258:
					if(MainActivity.adapter.isEnabled()){
						MainActivity.adapter.disable();
					}
				
					if(MainActivity.adapter.isEnabled()){
						respondcmd("BTClose", "ERROR", NULL, sock);
					}else{
						respondcmd("BTClose", "OK", NULL, sock);
					}
					break;
				// is bluetooth open
				case 259:
					if(MainActivity.adapter.isEnabled()){
						respondcmd("BTIsOpen", "OK", NULL, sock);
					} else{
						respondcmd("BTIsOpen", "ERROR", NULL,sock);
					}
					break;
				// bluetooth online device list
				case 260:
					if(MainActivity.mNewBtDevicesArrayAdapter!=null){
						int nSize=MainActivity.mNewBtDevicesArrayAdapter.getCount();
						// The reply is the count followed by one entry per device, e.g. two
						// devices give {"2", sn1, sn2}.
						replyParams=new String[nSize+1];
						replyParams[0]=nSize+"";
						
						if(nSize>0){
							str="";
							for(int i=0;i<nSize;i++){
								//获取设备sn
								replyParams[i+1]=MainActivity.getInstance().mNewBtDevicesArrayAdapter.getItem(i).split("\n")[0];
								str+=(replyParams[i+1]+",");
							}
						}
						respondcmd("BTOnlineList", "OK", replyParams, sock);
					}else{
						replyParams=new String[1];
						replyParams[0]="0";
						respondcmd("BTOnlineList", "OK", replyParams, sock);
					}
					break;
				// connected bluetooth sn
				case 261:
					replyParams=new String[1];
					replyParams[0]=MainActivity.getInstance().BTConnectedSN;
					respondcmd("ListBTSN", "OK", replyParams, sock);
					break;
				// wifi device sn list
				case 262:
					// The per-device lookups run on the pool instead of the main looper; the
					// worker sends its own reply.
					pool.execute(new listWifiSn());
					break;
					
				// CCD pixel count
				case 273:
					replyParams=new String[1];
					replyParams[0]=288+"";
					respondcmd("CCDPix", "OK", replyParams, sock);
					break;
				// start bluetooth search
				case 274:
					
					Log.d("btsearch", "into btSearch");
					
					// btSearch blocks overlapping searches: a request arriving within the
					// five-second window gets ERROR at once.
					if(!btSearch){
						btSearch=true;
						Log.d("btsearch", "s  btSearch");
						try {
							MainActivity.getInstance().BT_startSearch();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// The reply waits five seconds for the search, without holding the main looper.
						final String[] searchParams = replyParams;
						final Socket searchSock = sock;
						UpHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								btSearch=false;
								respondcmd("BTSearch", "OK", searchParams, searchSock);
							}
						}, 5000);
					}else{
						respondcmd("BTSearch", "ERROR", replyParams, sock);
					}
					break;
					
			}
		};
	};
	
	/**
	 * Builds the ListWifiSN reply. Parameter "A" or "B" keeps only devices whose meter type
	 * matches; any other value lists all devices. The reply is the count n, then n serial numbers,
	 * then n statuses, so it has 2n+1 entries.
	 */
	private class listWifiSn extends Thread{
		// The request's own parameters and socket, taken when it is queued: the main thread
		// overwrites the shared ones with the next command.
		private final String[] para = upperHandler.para;
		private final Socket sock = upperHandler.sock;
		private String[] replyParams;
		
		public void run(){
			
			if(MainActivity.mNewWifiDevicesArrayAdapter!=null){
				
				int nSize = MainActivity.mNewWifiDevicesArrayAdapter.getCount();
				
				ArrayList<String> deviceList = new ArrayList<String>(); 
				
				// A null or empty para falls through to the branch that lists every device.
				if(para!=null && para.length>0 && para[0].equals("A")){
					
					for (int nLoop = 0; nLoop < nSize; nLoop++) {
						
						try{
							String sn = MainActivity.mNewWifiDevicesArrayAdapter.getItem(nLoop);
							
							WIFI_LowerServerThread lowclass = getWifiThreadBySN(sn);
							
							if(lowclass!=null && lowclass.getMeterType().equals("A"))
								deviceList.add(sn);
							
						}catch(ArrayIndexOutOfBoundsException ee){
							ee.printStackTrace();
							// The filter stops at the first index whose read throws, keeping the
							// matches found so far.
							break;
						}
					}
					
					nSize=deviceList.size() ;
					// For example, two matches give five slots, {"2", sn1, sn2, status1, status2};
					// a status slot stays null when the second lookup finds no thread.
					replyParams=new String[nSize*2+1];
					replyParams[0]=nSize+"";
					
					if(nSize>0){
						str="";
						for(int i=0;i<nSize;i++)
							replyParams[i+1]=deviceList.get(i);
						
						for(int i=0;i<nSize;i++){
							WIFI_LowerServerThread wifiThread=getWifiThreadBySN(replyParams[i+1]);
							if(wifiThread!=null)
								replyParams[i+nSize+1]=wifiThread.DevStatus+"";
						}
					}
				}
				else if( para!=null && para.length>0 && para[0].equals("B")){
					
					for (int nLoop = 0; nLoop < nSize; nLoop++) {
						
						try{
							String sn = MainActivity.mNewWifiDevicesArrayAdapter.getItem(nLoop);
							
							WIFI_LowerServerThread lowclass = getWifiThreadBySN(sn);
							
							if(lowclass!=null && lowclass.getMeterType().equals("B"))
								deviceList.add(sn);
							
						}catch(ArrayIndexOutOfBoundsException ee){
							ee.printStackTrace();
							break;
						}
					}
					
					nSize=deviceList.size() ;
					replyParams=new String[nSize*2+1];
					replyParams[0]=nSize+"";
					
					if(nSize>0){
						str="";
						for(int i=0;i<nSize;i++)
							replyParams[i+1]=deviceList.get(i);
						
						for(int i=0;i<nSize;i++){
							WIFI_LowerServerThread wifiThread=getWifiThreadBySN(replyParams[i+1]);
							if(wifiThread!=null)
								replyParams[i+nSize+1]=wifiThread.DevStatus+"";
						}
					}
				}else{
					//wifi在线设备数量		
					replyParams=new String[nSize*2+1];
					replyParams[0]=nSize+"";
					
					if(nSize>0){
						str="";
						for(int i=0;i<nSize;i++)
							replyParams[i+1]=MainActivity.mNewWifiDevicesArrayAdapter.getItem(i).split("\n")[0];
						
						for(int i=0;i<nSize;i++){
							WIFI_LowerServerThread wifiThread=getWifiThreadBySN(replyParams[i+1]);
							if(wifiThread!=null)
								replyParams[i+nSize+1]=wifiThread.DevStatus+"";
						}
					}
				}
				respondcmd("ListWifiSN", "OK", replyParams, sock);
			}else{
				// With no adapter the reply is just a zero count.
				String[] replyParam=new String[]{"0"};
				str="";
				respondcmd("ListWifiSN", "OK", replyParam, sock);
			}
		}
	}
	
	
	
	
	/**
	 * Serialises a map of Parameters, State and CMD with Gson, ending in CRLF as the line
	 * delimiter. With the new server method and no socket the line goes to SocketServer; otherwise
	 * a new thread writes it to the socket, so the caller is not held up by the write.
	 */
	public void respondcmd(final String CMD,final String status,final String[] Parameters,final Socket sock){
		
		replyParams=null;
		// Local, as the list worker replies from its own thread while the main thread may reply too.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Parameters",Parameters);
		map.put("State",status);
		map.put("CMD",CMD);
		final String respondstr=gson.toJson(map)+"\r\n";
		
		if(MyApplication.bNewServerMethod && sock == null){
			if(SocketServer.getServer()!=null){
				SocketServer.getServer().GetMessgDeal(respondstr);
			}
			else
				System.out.println("MainActivity.getInstance().server == null");
		}else{
			new Thread(new Runnable() {
				@Override
				public void run() {
					System.out.println("respondcmd  respondstr = " + respondstr);
					if(sock != null){
						try {
							sock.getOutputStream().write(respondstr.getBytes());
						} catch (IOException e) {
							Log.e("socket", "e = "+e.toString());
							e.printStackTrace();
						}
					}else{
						System.out.println("socket is null!");
					}
				}
			}).start();
		}
	}
	
}
