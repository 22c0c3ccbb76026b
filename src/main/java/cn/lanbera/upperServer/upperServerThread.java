/*
 * Serves one upper-computer client socket: it asks the client for its serial number, registers it,
 * then reads newline-delimited JSON commands until the connection ends. Each line goes through
 * getCommand, which maps the CMD name to a numeric code. run then handles heartbeat replies and
 * server-level commands itself or hands them to upperHandler, and sends device commands through
 * sendUpLowMessage to the Bluetooth or Wi-Fi lower-side threads. A 1-second Timer task shares
 * clientalivecount and UpOutStream with the reader loop, re-asking for the SN when the client goes
 * quiet. closethread is the single shutdown path, used by both the reader loop and the timer.
 */
package cn.lanbera.upperServer;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import cn.lanbera.common.ClsUtils;
import cn.lanbera.common.CommonHandler;
import cn.lanbera.common.JsonBean;
import cn.lanbera.common.SocketBridge;
import cn.lanbera.lowerServer.BT_CommunicationThread;
import cn.lanbera.lowerServer.BT_ConnectThread;
import cn.lanbera.lowerServer.WIFI_LowerServer;
import cn.lanbera.lowerServer.WIFI_LowerServerThread;

import com.lanbera.sis_20.ui.MainActivity;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * One instance per accepted client socket; the constructor must succeed in opening the streams
 * before start() is called.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class upperServerThread extends Thread{
	
	
	
	Map<String, Object> map = new HashMap<String, Object>();
	private String TAG = "upperServerThread";
	
	/**
	 * 向客户端询问序列号的命令
	 */
	private String askSN="{"+'"'+"CMD"+'"'+":"+'"'+"ClientSN?"+'"'+","+'"'+"State"+'"'+":"+'"'+"ok"+'"'+","+'"'+"Parameters"+'"'+":"+'['+'"'+""+'"'+']'+","+
			'"'+"END"+'"'+":"+'"'+"END"+'"'+
			"}"+"\r\n";
	
	//客户端上升线程停止标志
	public boolean isStoped = false;
	Timer uptimer = null;
	
	/**
	 * Heartbeat timer and its task; both are nulled by heartTimerClose so a later
	 * heartBeatTimerRun can schedule afresh.
	 */
	Timer uphearttimer = null;
	TimerTask uphearttimerTask = null;
	
	/**
	 * Registration wrapper put into upperServer.socketList after the handshake and removed from it
	 * again in closethread.
	 */
	private SocketBridge SBridge = null;
	/**
	 * alivecount 客户端的守护时间，如果在一段时间内，客户端没有发送任何信息，则守护等待，或关闭连接
	 */
	private int clientalivecount = 0; 
	/**
	 * What codes sent through CommonHandler mean: a logged traffic line, a newly registered client
	 * SN, and a removed client SN.
	 */
	private static final int UPPER_MSG =0x11;
	private static final int NEWCLIENT = 	0x17;
	private static final int REMOVECLIENT = 	0x19;
	
	
	//需要附带的空参数
	private static final  String [] PARANULL ={""};  
	/**
	 * Taken from the first parameter of the client's ClientSN? reply; it identifies this client in
	 * the shared list and in UI messages.
	 */
	private String clientSN;
	
	Gson gson = new Gson();
	/**
	 * 上升Socket通讯句柄
	 */
	private Socket UpperSocket = null;
	/**
	 * Shared singleton handler; every incoming line and each client add or remove is reported
	 * through it.
	 */
	private CommonHandler commandHandler = null;
	InputStream tmpIn=null;
	OutputStream tmpOut=null;
	BufferedReader br = null;
	/**
	 * Result of the last Bluetooth instrument command; false makes sendUpLowMessage answer ERROR.
	 */
	private boolean res = true;
	/**
	 * Set only for the 5-second window of a BTSearch request.
	 */
	boolean btSearch = false;
	/**
	 * Formats the time-of-day prefix (HH:mm:ss) put on each logged incoming line.
	 */
	SimpleDateFormat format;
	Date curdate;
    
	/**
	 * Opens the socket streams; an IOException is only logged, leaving the stream fields null.
	 */
	public upperServerThread(Socket mSocket) {
		UpperSocket = mSocket;
		commandHandler=CommonHandler.getInstance();
		format = new SimpleDateFormat("HH:mm:ss"); 
		
		try {
			tmpIn=UpperSocket.getInputStream();
			tmpOut=UpperSocket.getOutputStream();
			// Line-based reader: all framing in run relies on readLine, so each client message
			// must end with a line terminator.
			br = new BufferedReader(new InputStreamReader(UpperSocket.getInputStream()));
		} catch (IOException e) {
			Log.d("UpperSocketChat", e.getLocalizedMessage());
		}
		

		
		// UpOutStream is the stream that the heartbeat and write() use; respondcmd asks the socket
		// for its output stream itself.
		UpOutStream = tmpOut;
	}
	
	/**
	 * Handshake first, then the heartbeat, then the read loop; the loop exits when isStoped is
	 * set, the stream ends, or an IOException occurs.
	 */
	@Override
	public void run(){
		
		cmdToPara cmdtopara = new cmdToPara();
		
		try {
			// Asks the client for its SN and waits 100 ms before a blocking readLine for the
			// reply.
			UpOutStream.write(askSN.getBytes());
			Thread.sleep(100);
			String ss = br.readLine();
			
			
			if(ss!=null&&!"".equals(ss))
				System.out.println(ss);
			
			
			// The raw reply is logged even when null, which gives the text "null".
			commandHandler.sendMessage(UPPER_MSG, ss+"\r\n");
			
			JsonBean jb = gson.fromJson(ss,JsonBean.class);
			if(jb!=null)
			{
				// Only a ClientSN? reply with at least one parameter is accepted; any other parsed
				// reply closes the connection at once.
				if("ClientSN?".equals(jb.getCMD())&&jb.getParameters()!=null&&jb.getParameters().length>0)
				{
					clientSN=jb.getParameters()[0];
				}else
				{
					this.closethread();
					return;
				}
				
				// Any existing entry for the same SN is removed before the new bridge is added, so
				// a reconnecting client replaces its old entry.
				SBridge = new SocketBridge(UpperSocket,clientSN,this);
				upperServer.removeExist(clientSN);
				upperServer.socketList.add(SBridge);
				commandHandler.sendMessage(NEWCLIENT, clientSN);
				
				isStoped = false;
				Log.d(TAG, "socketList num="+upperServer.socketList.size());
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Runs even if the handshake reply did not parse; in that case no bridge is registered.
		this.heartBeatTimerRun();
		
		
		System.out.println("isStoped="+isStoped);
		
		while(!isStoped){
			
			try {
				
				// readLine returns null when the client closes its side, so the thread shuts down
				// unless closethread has already run.
				String ss = br.readLine();
				if(ss==null){
					if(!isStoped){
						this.closethread();
					}
					break;
				}
				if(ss!=null&&ss!=""){
				
					System.out.println("upsocket get ="+ss);
					curdate = new Date(System.currentTimeMillis());
					// The logged line has the form time--SN->message, for example
					// 10:15:02--A1->{"CMD":...}.
					commandHandler.sendMessage(UPPER_MSG, format.format(curdate)+"--"+clientSN+"->"+ss+"\r\n");
					try {
						// A null result (empty or unparseable line) skips the line; a JSON line
						// without a CMD makes getCommand throw, and the catch-all below logs it
						// and keeps the loop going.
						cmdtopara = getCommand(ss);
						if(cmdtopara==null)
							continue;
					} catch (JSONException e) {
						e.printStackTrace();
						System.out.println("upsocket getCommand e ="+e.toString());
					}
					
					System.out.println("up receive a message "+cmdtopara.upcommand+",cmdtopara.upcommand="+ss);
					
					// Code 299 is the client's ClientSN? answer to the heartbeat question, so it
					// only resets the idle counter.
					if (cmdtopara.upcommand==299)
					{
						clientalivecount = 0;
						
					}else if(cmdtopara.upcommand>=0x100&&cmdtopara.upcommand<=0x119){
						clientalivecount = 0;
						
						// BTSearch (274) starts the scan through MainActivity and blocks this
						// reader for 5 seconds before replying OK.
						if(cmdtopara.upcommand==274){
							Log.d("btsearch", "up into btSearch");
							if(!btSearch){
								btSearch=true;
								Log.d("btsearch", "up s  btSearch");
								try {
									MainActivity.getInstance().BT_startSearch();
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								btSearch=false;
								respondcmd("BTSearch", "OK", this.PARANULL,UpperSocket);
								
							}else{
								respondcmd("BTSearch", "ERROR", this.PARANULL,UpperSocket);
							}
							
						}else if(UpperSocket!=null){
							upperHandler.getInstance().UpsendMessage(cmdtopara.upcommand, cmdtopara.para,UpperSocket);
						}else{
							System.out.println("UpperSocket is null!");
						}
						
						continue;
						
					}
					else if (cmdtopara.upcommand>0){
						clientalivecount = 0;
						if(UpperSocket==null){
							Log.e(TAG,"UpperSocket is null");
						}
						sendUpLowMessage(cmdtopara.upcommand, cmdtopara.para,UpperSocket,cmdtopara.cmdstr);

					}else if(cmdtopara.upcommand==0){
						Log.e(TAG, "cmdtopara.upcommand == 0");
						this.closethread();
						
					}
					else
					{
						Log.d(TAG,"getCommand error");
					}
				}
				
			} catch (IOException e) {
				// closethread sets isStoped before it closes the socket, so when that close makes
				// readLine throw here, the check stops a second close.
				Log.e(TAG, "upperServerThread IOException error isStoped="+isStoped);
				try {
					if(!isStoped){//防止重复关闭
						this.closethread();
					}
				} catch (Exception e1) {
					Log.d(TAG, "IOException e->Exception e1");
					e1.printStackTrace();
				}
				e.printStackTrace();

				break;
			}catch (Exception e) {
				Log.d(TAG, "outer Exception");
				e.printStackTrace();

			}

			
			
		}
		
	}
	
	/**
	 * 解析上位机发来的JSON命令，得到命令字符串、参数和命令号
	 * @param json_cmd 上位机发来的JSON字符串
	 * @return 解析结果，无法解析时返回null
	 * @throws JSONException
	 */
	private synchronized cmdToPara getCommand(String json_cmd) throws JSONException 
	{
		
		// Returns null for a null input, for the literal empty string, for input that Gson cannot
		// parse, or when Gson gives a null bean.
		if((json_cmd==null)||(json_cmd==""))
			return null;
		
		cmdToPara cmdtopara = new cmdToPara();
		try{
			JsonBean jb = gson.fromJson(json_cmd,JsonBean.class);
			if (jb!=null) {
				cmdtopara.cmdstr=jb.getCMD();
				cmdtopara.para=jb.getParameters();
				System.out.println("cmdToPara cmdtopara.cmdstr = "+cmdtopara.cmdstr);
			}else
			{
				return null;
			}
		}catch (Exception e) {
			e.printStackTrace();
			System.out.println("json_cmd="+json_cmd);
			return null;
		}
		// The first matching name wins; names are tested in this order, so codes are not ascending
		// (WLRange? is 272, after 320). Unknown names give 0, e.g. "Foo" becomes 0 and run closes
		// the client.
		cmdtopara.upcommand=

				cmdtopara.cmdstr.equals("ServerSoftVer?") ? 					256:
					
				cmdtopara.cmdstr.equals("BTOpen")? 							257:
					
				cmdtopara.cmdstr.equals("BTClose") ? 						258:
					
				cmdtopara.cmdstr.equals("BTIsOpen") ? 						259: 
					
				cmdtopara.cmdstr.equals("BTOnlineList") ? 					260:
					
				cmdtopara.cmdstr.equals("ListBTSN") ? 								261:
					
				cmdtopara.cmdstr.equals("ListWifiSN") ? 				262:
					
				cmdtopara.cmdstr.equals("ConfigServer") ? 						264:
					
				cmdtopara.cmdstr.equals("ReadServerConfig") ? 					265:
					
				cmdtopara.cmdstr.equals("BTSearch") ? 						274:
					
							
				//*******上升下降交叉协议***********************************************************************
				//从上位机到下位机工作协议的命令
				cmdtopara.cmdstr.equals("DeviceSoftVer?") ? 					288:
					
				cmdtopara.cmdstr.equals("BTSetToWorkSN") ? 				289:
					
				cmdtopara.cmdstr.equals("Model?") ? 							290:
					
				cmdtopara.cmdstr.equals("SN?") ? 								292:
					
				cmdtopara.cmdstr.equals("ModifySN") ? 							293:
					
				cmdtopara.cmdstr.equals("ServiceIP?") ? 						294:
					
				cmdtopara.cmdstr.equals("ModifyServiceIP") ? 						295:
				
				cmdtopara.cmdstr.equals("SetWifi") ?							296:
					
					
				cmdtopara.cmdstr.equals("Charge?") ? 							320:
					
				cmdtopara.cmdstr.equals("WLRange?") ? 							272:
					
				cmdtopara.cmdstr.equals("Wifi?") ? 							321:

				cmdtopara.cmdstr.equals("IntTimeRange?") ? 					298:
					
				cmdtopara.cmdstr.equals("SetTest") ? 						322:
					
				cmdtopara.cmdstr.equals("ConfigMeter") ? 							324:
					
				cmdtopara.cmdstr.equals("ReadConfig?") ? 						323:

				cmdtopara.cmdstr.equals("CCDPix?") ? 							273:
					
				cmdtopara.cmdstr.equals("StopMeas") ? 							325:
					
				cmdtopara.cmdstr.equals("ClientSN?") ? 						299:
					
				cmdtopara.cmdstr.equals("AutoIntTime") ? 						352:
					
				cmdtopara.cmdstr.equals("StartMeas") ? 							353:
					
				cmdtopara.cmdstr.equals("ReadAllValue?") ? 					326:
					
				cmdtopara.cmdstr.equals("ReadSpectrumData?") ? 					327:
					
				cmdtopara.cmdstr.equals("MeasDetectorPh?") ? 			356:
					
				cmdtopara.cmdstr.equals("Zero") ? 								357:
					
				cmdtopara.cmdstr.equals("ZeroAll") ? 							358:
					
				cmdtopara.cmdstr.equals("ZeroDetectorPh") ? 			359:

				cmdtopara.cmdstr.equals("SampleAD") ? 							360:
					
				cmdtopara.cmdstr.equals("SampleDetectorPhAD") ? 		361:

				cmdtopara.cmdstr.equals("SpectrumCal") ? 						368:
					
				cmdtopara.cmdstr.equals("DetectorCal") ? 					369:
					
				cmdtopara.cmdstr.equals("AutoIntTimeProgress") ? 			332:
				
				cmdtopara.cmdstr.equals("MeasProgress") ? 					333:
					
				cmdtopara.cmdstr.equals("ZeroAllProgress") ? 					328:
					
				cmdtopara.cmdstr.equals("CheckFile") ? 						329:
					
				cmdtopara.cmdstr.equals("SaveSpectrumCal") ? 					378:
					
				cmdtopara.cmdstr.equals("WriteAlltoFlash") ? 						374:
					
				cmdtopara.cmdstr.equals("ReadAllFromFlash") ? 					375:
					
				cmdtopara.cmdstr.equals("ReadFlashProgress") ? 				330:
					
				cmdtopara.cmdstr.equals("WriteFlashProgress") ? 		331:
					
				cmdtopara.cmdstr.equals("SetRestTime") ? 								379:

				cmdtopara.cmdstr.equals("ReadRestTime") ? 								380:
					
				0;
		
		// The holder is filled in on return: name, parameters and code together.
		return cmdtopara;
	}

	
	/**
	 * Returns the text between the first nameOne and the next nameTwo found after it, or "" if
	 * either is missing.
	 */
	public String foundstr(String string, String nameOne, String nameTwo) {//string 为总字符串，nameOne nameTwo为左右分割字符串
		int one, two, lenone;
		String name;
		one = string.indexOf(nameOne);
		// Searching from one keeps nameTwo after nameOne; if nameOne is missing, one is -1 and the
		// check below returns "".
		two = string.indexOf(nameTwo, one);
		lenone = nameOne.length();
		if (one == -1 || two == -1) {
			return "";
		}
		// Example: string "x[SN]y", nameOne "[", nameTwo "]": one=1, two=4, substring(1,4)="[SN",
		// and dropping 1 char gives "SN".
		name = string.substring(one, two).substring(lenone);
		return name;
	}
	/**
	 * Builds a String from the first len bytes; len must not exceed buff.length. Example: {72,105}
	 * with len 2 gives "Hi".
	 */
	private String byteToString(byte[] buff,int len)
	{
		
		String temp="";
		for (int i=0;i<len;i++)
		{
			byte val= buff[i];
			
			// Bytes are signed, so only values 0 to 127 keep the same character; (byte)0xE9
			// becomes char 0xFFE9.
			temp += Character.toString((char)val);
		}
		
		return temp;
	}
	
	/**
	 * Raw write to the client; an IOException is printed and not passed to the caller.
	 */
	public	void write(byte[] buffer) 
	{
		try 
		{
			UpOutStream.write(buffer);	
			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	private OutputStream UpOutStream;
	
	/**
	 * Ticks every 1000 ms from now on; the counter rises once per second and is reset by any
	 * incoming code above 0.
	 */
	public void heartBeatTimerRun() {
        
		uphearttimer = new Timer();
		// The task is made only when none exists; heartTimerClose nulls it so that a later call
		// can make a new one.
		if (uphearttimerTask == null) {
		uphearttimerTask = new TimerTask() {
        public void run() {
        	
        	clientalivecount++;
        
        	// The branch for a count above 30 is reached only while UpOutStream is null, because
        	// the branch for a count above 10 resets the counter whenever it writes.
        	if(clientalivecount>30)
        	{
        		Log.d(TAG,"Client is over!");
        		
        	}else if(clientalivecount>10)
            {
            	try {
					//检查是否有客户端的输出流
					if(UpOutStream!=null)
					{
						// After 11 silent seconds the counter is reset and ClientSN? is sent
						// again; the client's 299 reply then keeps the counter low.
						clientalivecount=0;//客户端一段时间没有发送，则再次询问其序列号
						UpOutStream.write(askSN.getBytes());
					}
				} catch (IOException e) {//客户端已经挂掉了，会走到这里
					e.printStackTrace();
					Log.d(TAG,"client error");
	        		// A failed write means the socket is dead, so shutdown also runs from the
	        		// timer thread.
	        		closethread();
				}
            }
        	
			}
        };
        
        // A delay of 0 makes the first tick run right away.
        uphearttimer.schedule(uphearttimerTask, 0, 1000);//定时开始
		}
        
	}
	
	/**
	 * 终止线程：移除客户端，关闭socket和心跳定时器
	 */
	public void closethread() {
		
		// Unregisters first so other code stops seeing this client, then tells the UI, then marks
		// the thread stopped.
		upperServer.socketList.remove(SBridge);
		commandHandler.sendMessage(REMOVECLIENT, clientSN);
		isStoped = true;
		// Closing the socket makes a blocked readLine in run fail, which ends the loop.
		cancelsock();
		heartTimerClose();
	}
	
	/**
	 * Cancels both the Timer thread and the task, and nulls them so that repeated calls do
	 * nothing.
	 */
	public void heartTimerClose() {
		if(uphearttimer!=null){
			uphearttimer.cancel();//取消定时器
			uphearttimer=null;
		}
		if(uphearttimerTask!=null){
			uphearttimerTask.cancel();
			uphearttimerTask=null;
		}
        
	}
	
	
	
	/**
	 * Only closes the socket and leaves the registration alone; closethread is the full shutdown.
	 */
	public void cancelsock()
	{
		
		try {
			Log.d(TAG,"cancelsock");
			if(UpperSocket != null)
			UpperSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized, so one device command at a time per client; it runs on the reader thread and
	 * can block it for many minutes during BTSetToWorkSN.
	 */
	public synchronized void sendUpLowMessage(int upcommand, String[] para, Socket upSocket,String cmdstr){
		
		Log.d(TAG,"sendUpLowMessage " + upcommand + "  " + Arrays.toString(para));
		try {
			// Fewer than two parameters returns with no reply to the client.
			if(para.length<2){
				Log.d("upperServerThread", "mess length is less than 2 ,no SN or BT/Wifi");
				return;
			}
			// Lower threads get the parameters and this client socket, so that they can reply to
			// the client themselves.
			Map mess = new HashMap();
			mess.put("Parameters", para);
			mess.put("Socket", upSocket);				

			// A first parameter that is neither "BT" nor "Wifi" gets no handling and no reply.
			if(para[0].equals("BT")){
				// With no Bluetooth link, every command except BTSetToWorkSN (289) fails, and the
				// client is also sent the currently connected SN with ListBTSN ERROR.
				if (upcommand != 289 && BT_ConnectThread.getCommThread() == null) {
					Log.w(TAG,"BT_ConnectThread.getCommThread() == null");
					respondcmd(cmdstr, "ERROR", this.PARANULL,UpperSocket);
					respondcmd("ListBTSN", "ERROR", new String[]{MainActivity.getInstance().BTConnectedSN},UpperSocket);
					return ;
				}
				// BTSetToWorkSN: connect if not already at status 2, wait, then reply OK, FLASHING
				// then OK or ERROR, or ERROR.
				if (upcommand == 289) {
						if (para.length>1&&para[1]!=null) 
						{
							if(BT_CommunicationThread.BTDevStatus!=2)
							{
								
								BTSetToWork(para[1]);
							}
							
							 
							
							 //等待蓝牙设备状态变化，最长270秒
							long now = System.currentTimeMillis();
			                 // Polls every 100 ms while the status is 0, for at most 270000 ms
			                 // (2700 polls).
			                 while (BT_CommunicationThread.BTDevStatus!=2&& BT_CommunicationThread.BTDevStatus == 0 && System.currentTimeMillis() < (now+270000)) {
			                     try {
			                         Thread.sleep(100);
			                     } catch (InterruptedException e) {
			                         e.printStackTrace();
			                     }
			                 }
			                try {
			                	if(BT_CommunicationThread.BTDevStatus!=2)
								{
			                		Log.e(TAG, "BTDevStatus!=Common_Constant.STATE_INIT_OK");
								}
						           
			                	// Success needs the requested SN to equal the SN that MainActivity
			                	// reports as connected; a different device gives ERROR.
			                	if (para[1].equals(MainActivity.getInstance().BTConnectedSN)) {
			                		
			                		 if(BT_CommunicationThread.BTDevStatus==2){

			    	      				respondcmd("BTSetToWorkSN", "OK", PARANULL,UpperSocket);
			    	      				Log.e(TAG, "BT_CommunicationThread.BTDevStatus == Common_Constant.STATE_INIT_OK");
			    	      				
			    	      			}else{
			    	      				

			    	      				// FLASHING tells the client to keep waiting; a second wait
			    	      				// of up to 270 s follows, polling every 50 ms for status
			    	      				// 2.
			    	      				respondcmd("BTSetToWorkSN", "FLASHING", PARANULL, UpperSocket);
			    	      				long now10 = System.currentTimeMillis();
			    	      				while(System.currentTimeMillis()<(now10+270000)&&BT_CommunicationThread.BTDevStatus!=2){

			    							try {
			    								Thread.sleep(50);
			    							} catch (InterruptedException e1) {
			    								e1.printStackTrace();
			    							}
			    						
			    						
			    						}
			    					
			    	      			
			    						System.out.println("LeP CMD_BT_SETTOWORK_SN BT_CommunicationThread.BTDevStatus = "+BT_CommunicationThread.BTDevStatus);
			    						if(BT_CommunicationThread.BTDevStatus==2){
			    							respondcmd("BTSetToWorkSN", "OK", PARANULL, UpperSocket);
			    						}
			    						else
			    	      				{
			    							respondcmd("BTSetToWorkSN", "ERROR", PARANULL, UpperSocket);
			    	      				}
			    	      				
			    	      			}
			    				
			    				
			    			
			                		
			    				
			                		
			                	}else{
			    	      			 respondcmd("BTSetToWorkSN", "ERROR", PARANULL, UpperSocket);
			    	      			 
			                	}
							} catch (Exception e) {
								e.printStackTrace();
							}
			                
			                return;
							
						}else
							return;
						
						
					
					
				}else if(upcommand>=0x140&upcommand<=0x150){//320~336 仪器的指令
					
					// Codes 0x140 to 0x150 (320 to 336) are instrument commands; only these check
					// the result and answer ERROR on false.
					res = BT_ConnectThread.getCommThread().msgExcute(upcommand, mess);
					if(res==false){

  							respondcmd(cmdstr, "ERROR", this.PARANULL, UpperSocket);
  							
					}
				}
				else {
										
					// Other Bluetooth commands ignore the result; any reply comes from the lower
					// thread.
					BT_ConnectThread.getCommThread().msgExcute(upcommand, mess);
				}
				
			}
			else if(para[0].equals("Wifi"))
			{//wifi需要一个等待对方后台完成任务的机制
				// Looks up the Wi-Fi device thread by the SN in the second parameter.
				WIFI_LowerServerThread ServerObj = getWifiThreadBySN(para[1]);
        		
        		if (ServerObj != null) 
        		{
        			// Instrument commands (320 to 336) go straight to the Wi-Fi thread with
        			// CommandException set.
        			if(upcommand>=0x140&upcommand<=0x150)
        			{
        				ServerObj.CommandException = true;
        				ServerObj.msgExcute(upcommand, mess);
        			}
        			else
        			{
        				if(ServerObj.taskOver==false)
            			{
            				//任务未完成，等待后再发送
            				int ind= 0;
            				while(ind<30)
            				{
            					try {
            						Thread.sleep(100);
								} catch (InterruptedException e) 
								{
									e.printStackTrace();
								}
								ServerObj.taskOver = true;
								if(ServerObj.taskOver)
            					{
            						ServerObj.IsReceiveCommand = true;
            						ServerObj.msgExcute(upcommand, mess);
                					
                					return;
                					
            					}//if
								ind++;
            					
            				}//while
            				if(ind==30)
            				{
            					respondcmd(cmdstr, "ERROR", new String[]{para[1]},UpperSocket);//做一个错误返回，反正设备异常
            				}
             				
            			}
            			else
            			{
            				ServerObj.IsReceiveCommand = true;
            				ServerObj.msgExcute(upcommand, mess);
            			}
        			}
        			System.out.println("sendUpLowMessage over");
    			}
    			else
    			{
    				// No Wi-Fi device with that SN is connected, so the client gets ERROR with the
    				// SN as its parameter.
    				Log.e(TAG, "Wifi ServerObj is null!");
    				//给上位机的应答，说明服务器没发现对应的SN设备
    				respondcmd(cmdstr, "ERROR", new String[]{para[1]},UpperSocket);//做一个错误返回，反正设备异常
            		
    			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
		
	// 蓝牙通讯
	 public void BTSetToWork(String BTSN) {
		  
		  // A null name does nothing, so the caller's status wait then runs with no connection
		  // attempt.
		  if(BTSN==null)
		  {
			  
			    return;
		  }
		  
		  // With an adapter, a name that cannot be resolved to an address stops here; without one,
		  // the default adapter is fetched and the address is used with no check.
		  if (MainActivity.adapter != null) {
	        	
	        	// BTNameToAddress turns the device name into an address that MainActivity keeps
	        	// for its connect logic.
	        	MainActivity.getInstance().address = MainActivity.getInstance().BTNameToAddress(BTSN);
	        	if(MainActivity.getInstance().address==null)
	        	{
	        		Log.e(TAG, "address==null");
	        		return;
	        	}
	            MainActivity.device = MainActivity.adapter.getRemoteDevice(MainActivity.getInstance().address);
	        }else
	        {
	        	Log.e(TAG, "MainActivity.adapter==null");
	        	MainActivity.adapter =BluetoothAdapter.getDefaultAdapter();
	         
	        	MainActivity.device = MainActivity.adapter.getRemoteDevice(MainActivity.getInstance().BTNameToAddress(BTSN));
	           
	        }
	        
	       
	        
	        // Devices that are not yet paired get a bond request through ClsUtils; its exceptions
	        // are only printed, and connecting goes ahead anyway.
	        if(MainActivity.device.getBondState()!=BluetoothDevice.BOND_BONDED)
	        {
	        	
	        	
	        	try {
	        		
	        		Log.d("upper getBondState()","device.getBondState()!=BluetoothDevice.BOND_BONDED");
					ClsUtils.createBond(BluetoothDevice.class, MainActivity.device);
					
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	
	        } 
	    
	       if((MainActivity.device!=null))
	       {
	    	   // Starts the shared Bluetooth connect thread; the caller then watches
	    	   // BT_CommunicationThread.BTDevStatus to see the result.
	    	   BT_ConnectThread.getInstance().start();//启动蓝牙连接线程
	       }
	    	   
	       else
	       {
	    	   Log.e(TAG, "MainActivity.device == null");
	       }
	       
	       
	 }

	/**
	 * Linear scan of WIFI_LowerServer.socketList; returns the first entry whose SN matches, or
	 * null if the list is empty, the SN is null, or nothing matches.
	 */
	private WIFI_LowerServerThread getWifiThreadBySN(String wifisn){
		if(WIFI_LowerServer.socketList.isEmpty()==false&&wifisn!=null
				)
		{
			
			int size = WIFI_LowerServer.socketList.size();
			for (int i = 0; i < size; i++) {
				if(wifisn.equals(WIFI_LowerServer.socketList.get(i).getSN()))
				{
					
                	System.out.println("get the object");
                	return WIFI_LowerServer.socketList.get(i).getLowClassObject();
				}

		}//for
		}//if
		else
		{
			Log.d("CommonHandler","SocketList is null!");
		}
		
		return null;
	}

	
	/**
	 * Sends one JSON reply line with CMD, State and Parameters keys; HashMap decides the key
	 * order.
	 */
	public void respondcmd(String cmdstr,String stateStr,String[] para,Socket upperSocket)
	{
		String gsonStr;
		Map map = new HashMap();
		
		map.put("Parameters", para);
		map.put("State", stateStr);
		map.put("CMD", cmdstr);
		// The trailing CRLF makes the reply a single line for the client's line-based reader.
		gsonStr = gson.toJson(map)+"\r\n";
		
		try {
			//upperSocket如果断开就有异常了
			if(upperSocket!=null){
				System.out.println("gson===="+gsonStr);
				// Writes straight to the given socket's output stream; a closed socket gives an
				// IOException, which is printed and not passed on.
				upperSocket.getOutputStream().write(gsonStr.getBytes());
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		System.out.println("respondcmd over");
	}
	
	 /**
	  * Parsed form of one client line: CMD name, numeric code (0 when unknown) and parameter
	  * array.
	  */
	 private class cmdToPara
	 {
		 public String cmdstr;
		 public int upcommand;
		 public String[] para;
	 }

}
