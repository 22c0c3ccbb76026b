/*
 * Shows a live plot of AD samples from a connected instrument, with a settings list (level,
 * integral time, average count) and start, stop and zero buttons. Start or zero launches a
 * repeatSampleAD worker thread. It sends a SampleAD command over the socket server and polls
 * MessgDeal.iCmdDoState_SampleAD_NewVer for the outcome, while sample data arrives separately as
 * message 1000 on the handler registered in myApplication.hList under the tag "SystemDebug". In
 * zero mode the returned sample is stored as the baseline. Otherwise the baseline is subtracted
 * and the result redrawn. The UI and the worker coordinate only through the flags
 * bSetSampleStopNewVer, bStateTestingNewVer and is_start.
 */
package com.lanbera.sis_20.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbera.MessgDeal;
import com.lanbera.frame.socket.SocketServer;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.ListSetAdapter;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HandlerList;
import com.lanbera.sis_20.bean.ListSet;
import com.lanbera.sis_20.dialog.InputDialog;
import com.lanbera.sis_20.dialog.SelectDialog;
import com.lanbera.sis_20.draw.DrawSystemDebugView;
import com.lanbera.sis_20.tool.BaseTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * SystemDebugActivity 系统状态监控（采样数量 ，电平高低）
 */
public class SystemDebugActivity extends Activity implements View.OnClickListener {

	private ListView test_set_list;
	private ListSetAdapter adapter;
	/**
	 * Shared settings rows in fixed order: 0 is the level choice, 1 is the integral time text
	 * ending in "ms", 2 is the average count. The dialogs and the sampling code read them by these
	 * indexes.
	 */
	public static List<ListSet> list;
	private SelectDialog dialog;
	private InputDialog dialog2;
	private ImageView back;
	private DisplayMetrics dm;
	private Resources resources;
	private MyApplication myApplication;

	private TextView start, stop, zero;
	/**
	 * These defaults are overwritten from MyApplication in Init_Data.
	 */
	private boolean is_agile_low = true;// 高低电平
	private float integral_time = 5000;// 积分时间 5000
	private int average_number = 2;// 平均次数
	private boolean is_ok = false;

	private DrawSystemDebugView debugView;
	private int s_x, s_y, add_x, add_y, m_x, m_y;// 原点xy,x、y<方块<另一个y,<方块<坐标原点xy
	/**
	 * m_wave starts at 288 points and is replaced by the length of each returned sample. Max is
	 * the peak used to scale the plot vertically.
	 */
	private float s_wave = 0, m_wave = 288, Max;// 起始波长-方块-另一个方块波长
	private float[] SystemDebug_num = null;
	private boolean is_start = false;
	
	private boolean isSendGetRespond = false;
	private int SampleADType = 0;
	
	/**
	 * SampleADType decides whether the worker loops (REPEAT_SAMPLE) or runs one zero calibration
	 * and exits (ZERO_ONCE).
	 */
	private static final int REPEAT_SAMPLE = 0;
	private static final int ZERO_ONCE = 1;

	//新版（原子级）校零,采样系统变量
	private boolean bSetSampleStopNewVer = false;
	/**
	 * bSetSampleStopNewVer asks the worker to quit at its next check. bStateTestingNewVer is true
	 * while a request is in flight and drives the button states.
	 */
	private boolean bStateTestingNewVer = false;
	
	//轮询状态
	public static final int RES_STATE_OK = 0;
	/**
	 * Results returned by GetSampleADNewVer.
	 */
	public static final int RES_STATE_COMM_FAIL = 1;
	public static final int RES_STATE_TIME_OUT = 2;
	public static final int RES_STATE_CANCEL = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_debug);
		bSetSampleStopNewVer = false;
		bStateTestingNewVer = false;
		Init_Data();
		Init_View();
	}

	@Override
	protected void onDestroy() {
		// Raising the stop flag lets a running worker leave its poll or sleep loop within about 50
		// ms.
		bSetSampleStopNewVer = true;
		bStateTestingNewVer = false;
		handler.removeCallbacksAndMessages(null);
		// Iterating backwards keeps the indexes of entries not yet visited unchanged when one is
		// removed.
		for (int i = myApplication.hList.size() - 1; i >= 0; i--) {
			if (myApplication.hList.get(i).getTag().equals("SystemDebug")) {
				myApplication.hList.remove(i);
			}
		}
		super.onDestroy();
	}

	/*** 数据初始化 ****/
	private void Init_Data(){
		myApplication = (MyApplication) getApplication();
		resources = getResources();
		dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		
		is_agile_low = myApplication.is_agile_low;
		integral_time = myApplication.integral_time;
		average_number = myApplication.average_number;

		list = new ArrayList<ListSet>();

		Init_Datas();
		// The zero baseline is reset to 288 zeros on every creation, so a previous calibration is
		// not reused here.
		MyApplication.sampleADZero = new float[(int)m_wave];
		Arrays.fill(MyApplication.sampleADZero,0);

		boolean is_true = false;
		// Reuses an existing "SystemDebug" entry if present, otherwise adds one, so incoming
		// replies reach this instance's handler.
		for (int i = 0, len = myApplication.hList.size(); i < len; i++) {
			if (myApplication.hList.get(i).getTag().equals("SystemDebug")) {
				myApplication.hList.get(i).setHandler(handler);
				is_true = true;
			}
		}
		if (!is_true) {
			HandlerList hList = new HandlerList();
			hList.setTag("SystemDebug");
			hList.setHandler(handler);
			myApplication.hList.add(hList);
		}

		ListSet listSet = new ListSet();
		listSet.setName(resources.getString(R.string.clever));
		List<String> Strings = new ArrayList<String>();
		Strings.add(resources.getString(R.string.hight));
		Strings.add(resources.getString(R.string.low));
		listSet.setList(Strings);
		// Index 0 is the "high" string and index 1 the "low" string, so low level selects position
		// 1.
		if (is_agile_low) {
			listSet.setPosition(1);
		}
		list.add(listSet);

		ListSet listSet2 = new ListSet();
		listSet2.setName(resources.getString(R.string.integral_time));
		List<String> Strings1 = new ArrayList<String>();
		// For example 5000.0 becomes "5000.0ms". The sampling code later strips the last two
		// characters to get the number back.
		Strings1.add(integral_time + "ms");
		listSet2.setList(Strings1);
		list.add(listSet2);

		ListSet listSet3 = new ListSet();
		listSet3.setName(resources.getString(R.string.average_number));
		List<String> Strings2 = new ArrayList<String>();
		Strings2.add(average_number + "");
		listSet3.setList(Strings2);
		list.add(listSet3);
	}

	/** 计算各种坐标初始数据 */
	private void Init_Datas() {
		// Until the first result arrives, the plot draws 288 zero points.
		if (SystemDebug_num == null) {
			SystemDebug_num = new float[288];
			for (int i = 0, len = SystemDebug_num.length; i < len; i++) {
				SystemDebug_num[i] = 0;
			}
		}

		// Other widths scale from the width. For a width of 720: s_x=102, m_x=648, m_y=432,
		// add_x=23, add_y=66.
		if (dm.widthPixels == 1080) {
			s_x = 150;
			s_y = 0;
			m_x = (int) (930);
			m_y = (int) (850);
			add_x = 30;
			add_y = 80;
			Max = 61234;
		} else {
			s_x = (int) (dm.widthPixels / 7f);
			s_y = -2;
			m_x = (int) (dm.widthPixels * 0.9f);
			m_y = (int) (dm.widthPixels * 0.6f);
			add_x = (int) (dm.widthPixels * 0.032407407f);
			add_y = (int) (dm.widthPixels * 0.092592593f);
			Max = 61234;
		}
	}

	/**
	 * 初始化界面
	 */
	private void Init_View() {
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		debugView = (DrawSystemDebugView) findViewById(R.id.debugView);
		debugView.SetInfo(dm, this, s_wave, m_wave, s_x, s_y, m_x, m_y, add_x,
				add_y, SystemDebug_num, Max);

		start = (TextView) findViewById(R.id.start);
		start.setOnClickListener(this);
		stop = (TextView) findViewById(R.id.stop);
		stop.setOnClickListener(this);
		stop.setSelected(true);
		zero = (TextView) findViewById(R.id.zero);
		zero.setOnClickListener(this);

		test_set_list = (ListView) findViewById(R.id.test_set_list);
		adapter = new ListSetAdapter(this, list, 9);
		test_set_list.setAdapter(adapter);
		test_set_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Only rows 1 and 2 react to clicks. Type 0 edits the integral time and type 1 the
				// average count.
				switch (position) {
				case 1:
					Input_Dialog(position, 0);
					break;
				case 2:
					Input_Dialog(position, 1);
					break;
				}
			}
		});
	}

	/***** 下拉框设置 *****/
	private void Select_Dialog(int position) {
		dialog = new SelectDialog(this, R.style.save_DialogTheme,
				list.get(position), position, 9);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		window.setAttributes(params);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Rebuilding the adapter from the shared list makes the row show whatever value
				// the dialog left in its entry.
				adapter = new ListSetAdapter(SystemDebugActivity.this, list, 9);
				test_set_list.setAdapter(adapter);

				adapter.notifyDataSetChanged();
			}
		});
		dialog.show();
	}

	/***** 输入框设置 *****/
	private void Input_Dialog(int position, int type) {
		dialog2 = new InputDialog(this, R.style.save_DialogTheme,
				list.get(position), position, type, 9);

		Window window = dialog2.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		window.setAttributes(params);

		dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Same refresh as the select dialog, run when the input dialog is cancelled.
				adapter = new ListSetAdapter(SystemDebugActivity.this, list, 9);
				test_set_list.setAdapter(adapter);

				adapter.notifyDataSetChanged();
			}
		});
		dialog2.show();
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.back:
			// Stops the worker before leaving so it does not keep polling after the activity
			// finishes.
			bSetSampleStopNewVer = true;
			bStateTestingNewVer = false;
			finish();
			break;
		case R.id.start:
			// The type must be set before startSample, because the worker reads it on each cycle.
			SampleADType = REPEAT_SAMPLE;
			//采样AD
			if(is_start)
				Toast.makeText(this, "已经开始采样AD了",Toast.LENGTH_SHORT)
				.show();
			else
				startSample();
			break;
		case R.id.stop:
			bSetSampleStopNewVer = true;//采集停止
			break;
		case R.id.zero:
			// Zeroing is ignored while a request is still waiting for its reply.
			if (bStateTestingNewVer)
				return;
			
			SampleADType = ZERO_ONCE;//校零
			MyApplication.is_debug_zero = true;
			//采样AD
			if(is_start)
				Toast.makeText(this, "正在采样AD，请先停止后在校零",Toast.LENGTH_SHORT)
				.show();
			else
				startSample();
			break;
		}
	}	
	
	
	/**
	 * Clears the shared reply state, sends the command if BaseTools.SendMsg_IsOk allows, then
	 * polls every 50 ms. It returns cancel if the stop flag is raised, timeout once the wait
	 * expires, or OK or comm-fail when the state becomes 1 or 2.
	 */
	private int GetSampleADNewVer(boolean bZero){
		// Resetting before sending keeps a state left over from an earlier command from being
		// taken as this reply.
		MessgDeal.iCmdDoState_SampleAD_NewVer = 0;
		bStateTestingNewVer = true;
		if(!bZero){//采样
			MyApplication.is_debug_zero = false;
		}else{//校零
			MyApplication.is_debug_zero = true;
		}
	   
		String integral_time = "100";//默认参数
		String average_number = "1";//默认参数
		
		if(BaseTools.SendMsg_IsOk(SystemDebugActivity.this)){
		  	System.out.println("list.getPosition() is " + list.get(0).getPosition());
			
			//取积分时间和平均次数，发送采样命令
			integral_time = ((String) list.get(1).getList().get(0)).substring(0, ((String) list.get(1).getList().get(0)).length() - 2);
			average_number = (String) list.get(2).getList().get(0);
			
			if((int) m_wave == 288){
				// Round-trips the text through parsing, so "5000" is sent as "5000.0" and "02" as
				// "2".
				integral_time = Float.parseFloat(integral_time)+"";
				average_number = Integer.parseInt(average_number)+"";
			}
				
			SocketServer server = MyApplication.server;
			if(server.sendMsgLine(BaseTools.sendMessg("SampleAD", "OK", new String[]{MyApplication.S_Connect,
					MainActivity.name[MainActivity.position],
					MyApplication.DC,
					"High",
					integral_time,
					(String) list.get(2).getList().get(0)}))){
				
				is_start = true;		
			}
		}
		
		float sendDelayTime_ms = 1000; /* 发送采集命令后，接收返回的延迟等待时间 */
		try{
			// The wait is 1000 ms plus integral time times average count, e.g. 1000 + 5000.0 × 2 =
			// 11000 ms. If nothing was sent, the defaults give 1100 ms. If parsing fails, it stays
			// 1000 ms.
			sendDelayTime_ms += (Float.parseFloat(integral_time)) * (Integer.parseInt(average_number));			
		} catch(Exception e){
			e.printStackTrace();
			
		}    
		
		long startTime = System.currentTimeMillis();
		do{
			if (bSetSampleStopNewVer )
		 		return RES_STATE_CANCEL;
			
			if (System.currentTimeMillis() >= (startTime + sendDelayTime_ms))//发送超时
		 		return RES_STATE_TIME_OUT;
		 		
		 	try {
				Thread.sleep(50);
			} catch (InterruptedException e1) {}
		  
			// 1 means the command succeeded and 2 means it failed. Any other value keeps polling.
			if (MessgDeal.iCmdDoState_SampleAD_NewVer == 1){
				return RES_STATE_OK;
			}else if (MessgDeal.iCmdDoState_SampleAD_NewVer == 2){
				return RES_STATE_COMM_FAIL;
			}   		 		
	    } while(true);
	}
	
	/**
	 * Worker threads call this so the button update runs on the main thread, the only thread
	 * allowed to touch views.
	 */
	public void updateBtnStateNewVer_MSG(){
		handler.sendEmptyMessage(999);
	}
	public void updateBtnStateNewVer(){
		System.out.println("repeatSampleAD updateBtnStateNewVer bStateTestingNewVer =  "+bStateTestingNewVer+
						"  bSetSampleStopNewVer = " + bSetSampleStopNewVer);
		// The in-flight state wins over the stop state. The stopped and idle branches set the same
		// colours and enabled flags.
		if (bStateTestingNewVer) {// 如果正在检测中
			start.setEnabled(false);
			start.setTextColor(0xff888888);
			
			stop.setEnabled(true);
			stop.setTextColor(0xff000000);
			
			zero.setEnabled(false);
			zero.setTextColor(0xff888888);
		//正常采样停止,正常校零停止
		} else if (bSetSampleStopNewVer) {   
			start.setEnabled(true);
			start.setTextColor(0xff000000);
			
			stop.setEnabled(false);
			stop.setTextColor(0xff888888);
			
			zero.setEnabled(true);
			zero.setTextColor(0xff000000);
			
		} else{
			start.setEnabled(true);
			start.setTextColor(0xff000000);
			
			stop.setEnabled(false);
			stop.setTextColor(0xff888888);
			
			zero.setEnabled(true);
			zero.setTextColor(0xff000000);
		}		
	}

	/**
	 * Runs on the main thread. 999 refreshes the buttons, 1000 delivers a sample result, and 1001
	 * means the worker has exited.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int sampleLen;
			
			switch (msg.what) {
		                   
		       case 999:
		    	   	updateBtnStateNewVer();
					break;
			
		       case 1000://采集
		    	
		    	System.out.println("#########################");

		    	isSendGetRespond = true;
		    	
		    	// The bundle's "state" string must be "OK" for the sample to be used.
		    	if(msg.getData().getString("state").equals("OK")){
		    		// This holds the application's array itself, so the baseline subtraction below
		    		// also changes myApplication.sampleAD in place.
		    		SystemDebug_num = myApplication.sampleAD;//采集返回的波形点值
					
					m_wave = SystemDebug_num.length;//系统状态监测波长
					
					// If the sample length differs from the baseline, a new all-zero baseline of
					// the new length replaces it.
					if((MyApplication.sampleADZero == null)
							|| ((int) m_wave != MyApplication.sampleADZero.length)){
						
						MyApplication.sampleADZero = new float[(int)m_wave];
					}
		 
					//校零模式					
					if(MyApplication.is_debug_zero){						
						sampleLen =  SystemDebug_num.length;
						//当前AD设置为校零AD数据
						for(int i = 0; i < sampleLen; i++){
							// Zero mode stores the current sample as the baseline without
							// subtracting, so the plot shows the raw sample.
							MyApplication.sampleADZero[i] = myApplication.sampleAD[i];										
						}
				    }else{
							//AD值减去校零AD值
							for(int i = 0, jLen = SystemDebug_num.length; i < jLen; i++){
								 // For example, 1200 minus a baseline of 300 gives 900. 250 minus
								 // 300 is clamped to 0, so the plot never goes negative.
								 SystemDebug_num[i] -=  MyApplication.sampleADZero[i];
								 if(SystemDebug_num[i] < 0)
									 SystemDebug_num[i] = 0;
							}					
					}//校零模式
	
					//峰值计算
					Max = 0;
					// If every point is 0, Max stays 0.
					for (int i = 0, len = SystemDebug_num.length; i < len; i++) {
						if (SystemDebug_num[i] > Max)
							Max = SystemDebug_num[i];
					}

		    		
		    		debugView.SetInfo(dm, SystemDebugActivity.this, s_wave, m_wave, s_x, s_y, m_x, m_y, add_x, add_y,
		    				SystemDebug_num, Max);
		    		debugView.invalidate();
		    	}else{		    		
		    		Toast.makeText(SystemDebugActivity.this, "采样失败",Toast.LENGTH_SHORT)
						.show();
		    	}
		    	
				break;
			case 1001://采样线程结束
				// Clears the running and in-flight flags together so start and zero become usable
				// again.
				is_start = false;
				bStateTestingNewVer = false;
				updateBtnStateNewVer();
			}
		}

	};
	
	
	public void startSample(){
		// Flags are set before the button update so the buttons show the in-flight state
		// immediately.
		bStateTestingNewVer = true;
		bSetSampleStopNewVer = false;
		is_start = true;
		
		updateBtnStateNewVer();
		repeatSampleAD repeatSampleADthread = new repeatSampleAD();
		repeatSampleADthread.start();
	}
	/**
	 * Worker loop. It runs one request, stops after a single cycle in zero mode, and otherwise
	 * waits about 5 seconds before the next request.
	 */
	class repeatSampleAD extends Thread {		

		@Override
		public void run() {
			while(!bSetSampleStopNewVer){
				System.out.println("repeatSampleAD bSetSampleStopNewVer = "+bSetSampleStopNewVer);
				if (bSetSampleStopNewVer)
					break;
				
				//采样和校零
				if(SampleADType == REPEAT_SAMPLE)
					GetSampleADNewVer(false);
				else
					GetSampleADNewVer(true);
				
				// Cleared after each request. The buttons are not refreshed here, only at exit or
				// through waitStopOk.
				bStateTestingNewVer = false;
				//程序停止或采集停止
				if (bSetSampleStopNewVer)
					break;
				
				//停止校零 
				if(SampleADType == ZERO_ONCE){
					// After a zero request, the worker hands the wait for the reply to waitStopOk
					// and exits, which also posts 1001.
					waitStopOk waitStopOkThread = new waitStopOk();
					waitStopOkThread.start();
					break;
				} 
			    
				//休眠 5秒，期间检查停止标志
				for(int i = 0;i<1000;i++){
					// 1000 sleeps of 5 ms give about 5 seconds, and the stop flag is checked after
					// each one so stopping is prompt.
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (bSetSampleStopNewVer)
						break;
				} 
			}
			// Sent on every exit path of the loop, so the UI always learns that the worker ended.
			handler.sendEmptyMessage(1001);
			System.out.println("repeatSampleAD bSetSampleStopNewVer break ");
		}
	}	

	/**
	 * Waits up to 1000 ms plus the integral time for any non-zero reply state. When one arrives it
	 * clears the running flags and refreshes the buttons through the handler. If the wait expires,
	 * it returns without changing anything.
	 */
	private class waitStopOk extends Thread {
		@Override
		public void run() {
			
		  	//等待采集返回
			int respondtDelayTime_ms = 1000;
			try{
				// Text like "5000.0" is parsed as a float and truncated to whole milliseconds.
				respondtDelayTime_ms += (int) Float.parseFloat((((String) list.get(1).getList().get(0)).substring(
											0, ((String) list.get(1).getList().get(0)).length() - 2)));			
			} catch(Exception e){
				e.printStackTrace();
				
			} 
			long startTime = System.currentTimeMillis();
			do{
				// Once the wait expires, the flags are left as they are.
				if (System.currentTimeMillis() >= (startTime + respondtDelayTime_ms))//发送超时
			 		return;
			 	
			 	//等待间隔中检查停止命令
				if (MessgDeal.iCmdDoState_SampleAD_NewVer != 0){//是否停止成功
					is_start = false;
					
				    //停止校零 
					bStateTestingNewVer = false;
					updateBtnStateNewVer_MSG();
					return;
				}
			 		
			 	try{
					Thread.sleep(50);
				}catch (InterruptedException e1){}
			} while(true);
		}
    }
	/****
	 * 接收返回键事件
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:

			// Only the first key-down event stops sampling and finishes the activity, so held-key
			// repeats are ignored.
			if (event.getRepeatCount() == 0) {
				bSetSampleStopNewVer = true;
				bStateTestingNewVer = false;
				finish();
			}
			// is_ok is never set to true in this class, so false is returned.
			return is_ok;

		}
		return is_ok;
	}
	
}
