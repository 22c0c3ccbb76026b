/*
 * Runs instrument zeroing from a three-row list: rows 0 and 1 send a "ZeroAll" command with "High"
 * or "Low", and row 2 sends a single "Zero" command carrying the current integral time. Init_Data
 * registers this activity's handler in the application's handler list under "ApparatusZero" and
 * builds the rows, and Init_View binds them and issues the command on tap. A successful send opens
 * a progress dialog and starts thread_auto, which either counts down a timeout or polls progress
 * once a second. Meanwhile the handler applies result (1000) and progress (1001) messages and the
 * thread's stop messages. The flags whetherCanPress, is_start, key and the static is_over are
 * shared by the tap handler, the dialog, the thread and the handler.
 */
package com.lanbera.sis_20.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.ListSetAdapter;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HandlerList;
import com.lanbera.sis_20.bean.ListSet;
import com.lanbera.sis_20.dialog.ProgressDialog;
import com.lanbera.sis_20.dialog.SelectDialog;
import com.lanbera.sis_20.tool.BaseTools;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @method:   零点测定
 *
 */
@SuppressLint("HandlerLeak")
public class ApparatusZeroActivity extends Activity implements View.OnClickListener {
	

	
	/**
	 * 控件及数据
	 */
	private TextView texts;
	private TextView apparatus_zero_title;
    private ListView test_set_list;
    private ListSetAdapter adapter;
    private View lView;
    private SelectDialog dialog;
    private ImageView back;
    /**
     * Rebuilt on every Init_Data call; its row order must match the positions handled in the item
     * click switch.
     */
    public static List<ListSet> list;
    private TextView progress_s;
    private Dialog dialogs;
    private Resources resources;
    private MyApplication myApplication;
    private boolean is_ok = false;
    /**
     * Volatile because thread_auto reads it in its loop while the UI thread clears it; while it
     * stays true the thread keeps running.
     */
    private volatile boolean is_start = false;
	private ProgressDialog progressDialog;
	/**
	 * Set false when a zero command is sent, and true on a successful result or when the progress
	 * dialog is cancelled.
	 */
	public static boolean is_over;
	private Bundle bundle;
	private int zeroType = 0;//零点类型
	/**
	 * True for the simultaneous zero (rows 0 and 1) and false for the single zero (row 2);
	 * Dialog_show sets it, and it picks both the thread branch and the result behaviour.
	 */
	private boolean key;
	private boolean whetherCanPress = true;//是否允许点击
	//处理仪器返回消息
    private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
            
			case 1000:
				whetherCanPress = true;
				bundle = msg.getData();
				// The 1000 message must carry a "state" string; any value other than "OK" is
				// treated as a failed zero.
				if(bundle.getString("state").equals("OK"))
				{
					if(key)//同时零点
					{
						is_over = true;
						is_start = false;
						// The simultaneous zero leaves the dialog open at 100%, while the single
						// zero closes it at once.
						progressDialog.setProgress("100.0%",1000);
					}
					else //单独零点
					{
						is_over = true;
						is_start = false;
						progressDialog.cancel();
					}
					Toast.makeText(ApparatusZeroActivity.this, resources.getString(R.string.zero_success), Toast.LENGTH_SHORT).show();
		   			//刷新adapter
		   			adapter.notifyDataSetChanged();
				}
				else{
					Toast.makeText(ApparatusZeroActivity.this, resources.getString(R.string.zero_failed), Toast.LENGTH_SHORT).show();
					is_start = false;
					progressDialog.cancel();
				}
				break;
				
			case 1001:
				bundle = msg.getData();
				if(key)//同时零点
				{
					// The received progress text gets a percent sign, so "42.5" is shown as
					// "42.5%"; both branches make the same call.
					progressDialog.setProgress(bundle.getString("progress") +"%",1000);
				}
				else //单独零点
				{
					progressDialog.setProgress(bundle.getString("progress") +"%",1000);
				}
				break;
	   		case 1002:
	   			whetherCanPress = true;
	   				Toast.makeText(ApparatusZeroActivity.this, resources.getString(R.string.zero_overtime), Toast.LENGTH_SHORT).show();
		   			//弹窗关闭
	   				is_start = false;
		   			progressDialog.cancel();
		   		break;
		   		
		   	case 3010:
	   			// This case does not re-enable taps itself; thread_auto sends 1002 right after
	   			// 3010, and that message does.
	   			Toast.makeText(ApparatusZeroActivity.this, resources.getString(R.string.equipment_connect_null), Toast.LENGTH_SHORT).show();
	   			progressDialog.cancel();
		   		break;
		   	case 3011:
		   		whetherCanPress = true;
		   		
	   			Toast.makeText(ApparatusZeroActivity.this, resources.getString(R.string.equipment_connect_null), Toast.LENGTH_SHORT).show();
	   			progressDialog.cancel();
		   		break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apparatus_zero);
		
		//初始化数据
		Init_Data();	
		//初始化控件
		Init_View();		
	}

	@Override
	protected void onDestroy() {
		MyApplication.removeHandler(handler);
		super.onDestroy();
	}
	
	
	private void Init_Data() {
		//初始化程序item
		myApplication = (MyApplication) getApplication();
		resources = this.getResources();
		list = new ArrayList<ListSet>();
		/**
		 * 设置队列控件监听
		 */
		boolean state = false;
		// Every entry already tagged "ApparatusZero" gets this activity's handler, so an existing
		// entry is reused; a new entry is added only when none matched.
		for (int i = 0; i < myApplication.hList.size(); i++) {
			if(myApplication.hList.get(i).getTag().equals("ApparatusZero"))
			{
				myApplication.hList.get(i).setHandler(handler);
				state = true;
			}
		}
		if(!state)
		{
			HandlerList object = new HandlerList();
			object.setTag("ApparatusZero");
			object.setHandler(handler);
			myApplication.hList.add(object);
		}
		
		
		ListSet listSet = new ListSet();
		listSet.setName(resources.getString(R.string.apparatus_zero_high));
		List<String> nameList = new ArrayList<String>();
		nameList.add(resources.getString(R.string.apparatus_text));
		nameList.add(resources.getString(R.string.apparatus_zero_no));
		listSet.setList(nameList);


		ListSet listSet1 = new ListSet();
		listSet1.setName(resources.getString(R.string.apparatus_zero_low));
		List<String> nameList1 = new ArrayList<String>();
		nameList1.add(resources.getString(R.string.apparatus_text));
		nameList1.add(resources.getString(R.string.apparatus_zero_no));
		listSet1.setList(nameList1);

		
		ListSet listSet2 = new ListSet();
		// With is_agile_low set and integral_time 200, the label is the fix-zero text followed by
		// " (", the low text and " 200ms)".
		if(myApplication.is_agile_low)
			listSet2.setName(resources.getString(R.string.apparatus_zero_fix) + " (" 
					+ resources.getString(R.string.low) 
					+ " " + myApplication.integral_time + "ms)");
		else
		    listSet2.setName(resources.getString(R.string.apparatus_zero_fix) + " (" 
					+ resources.getString(R.string.hight) 
					+ " " + myApplication.integral_time + "ms)");
		List<String> nameList2 = new ArrayList<String>();
		nameList2.add(resources.getString(R.string.apparatus_text));
		nameList2.add(resources.getString(R.string.apparatus_zero_no));
		listSet2.setList(nameList2);

		
		// This order fixes the positions 0, 1 and 2 that the click listener switches on.
		list.add(listSet);
		list.add(listSet1);
		list.add(listSet2);
	}

	//初始化控件
	private void Init_View() {
		
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(this);
		
		apparatus_zero_title = (TextView)findViewById(R.id.apparatus_zero_title);
		
		test_set_list = (ListView)findViewById(R.id.test_set_list);
		adapter = new ListSetAdapter(ApparatusZeroActivity.this,list,
				4);
		test_set_list.setAdapter(adapter);
		
		
		test_set_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A tap does nothing unless BaseTools.SendMsg_IsOk returns true.
				if(BaseTools.SendMsg_IsOk(ApparatusZeroActivity.this))
				{
			    	zeroType = position;
			    	myApplication.position = 0;
					switch (position) {
					case 0:
						
						// whetherCanPress is set back to true only by the 1000, 1002 and 3011 messages.
						// A tap in between only shows the zeroing toast.
						if(!whetherCanPress)
						{
							Toast.makeText(ApparatusZeroActivity.this, resources.getString(R.string.zeroing), Toast.LENGTH_SHORT).show();	
							return;
						}
						else
						{
							whetherCanPress = false;
						}
						
						//B型设备先对检测器调零，最多等待1秒
						if(myApplication.dev_type.equals("B"))
						{
							// For B-type devices, sends ZeroDetectorPh and then blocks the UI
							// thread, polling Zero_Detector_Returned every 100 ms for at most 1000
							// ms; the flag is then cleared so the next command waits afresh.
							myApplication.server.sendMsgLine(BaseTools.sendMessg("ZeroDetectorPh", 
					    			"OK", 
					    			new String[]{myApplication.S_Connect, 
					    			MainActivity.name[MainActivity.position]}));
							
							
							long time = System.currentTimeMillis();
							while(System.currentTimeMillis() < time + 1000 && !myApplication.Zero_Detector_Returned)
							{
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							myApplication.Zero_Detector_Returned = false;
						}
						
						//同时零点
						if(myApplication.server.sendMsgLine(BaseTools.sendMessg("ZeroAll", 
				    			"OK", 
				    			new String[]{myApplication.S_Connect, 
				    			MainActivity.name[MainActivity.position],
				    			myApplication.DC,
				    			"High",
				    			myApplication.average_number + ""})))
						{
							// Only a successful sendMsgLine opens the dialog and starts
							// thread_auto, here in simultaneous mode.
							is_over = false;
							
							Dialog_show(0,true);
						}
					break;
					case 1:
						if(!whetherCanPress)
						{
							Toast.makeText(ApparatusZeroActivity.this, resources.getString(R.string.zeroing), Toast.LENGTH_SHORT).show();	
							return;
						}
						else
						{
							whetherCanPress = false;
						}
						
						//B型设备先对检测器调零，最多等待1秒
						if(myApplication.dev_type.equals("B"))
						{
							// Same detector zeroing and wait of up to one second as in row 0.
							myApplication.server.sendMsgLine(BaseTools.sendMessg("ZeroDetectorPh", 
					    			"OK", 
					    			new String[]{myApplication.S_Connect, 
					    			MainActivity.name[MainActivity.position]}));
							
							
							long time = System.currentTimeMillis();
							while(System.currentTimeMillis() < time + 1000 && !myApplication.Zero_Detector_Returned)
							{
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							myApplication.Zero_Detector_Returned = false;
						}
						
						myApplication.Zero_Detector_Returned = false;
						//同时零点
						if(myApplication.server.sendMsgLine(BaseTools.sendMessg("ZeroAll", 
				    			"OK", 
				    			new String[]{myApplication.S_Connect, 
				    			MainActivity.name[MainActivity.position],
				    			myApplication.DC,
				    			"Low",
				    			myApplication.average_number + ""})))
						{
							is_over = false;
							
							Dialog_show(0,true);
						}
					break;
					case 2:

						if(!whetherCanPress)
						{
							Toast.makeText(ApparatusZeroActivity.this, resources.getString(R.string.zeroing), Toast.LENGTH_SHORT).show();	
							return;
						}
						else
						{
							whetherCanPress = false;
						}
						
						// Set below from is_agile_low, the same flag that chose this row's label.
						String type ="";
						//B型设备先对检测器调零，最多等待1秒
						if(myApplication.dev_type.equals("B"))
						{
							// Same detector zeroing and wait of up to one second as in the other
							// rows.
							myApplication.server.sendMsgLine(BaseTools.sendMessg("ZeroDetectorPh", 
					    			"OK", 
					    			new String[]{myApplication.S_Connect, 
					    			MainActivity.name[MainActivity.position]}));
							
							
							long time = System.currentTimeMillis();
							while(System.currentTimeMillis() < time + 1000 && !myApplication.Zero_Detector_Returned)
							{
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							myApplication.Zero_Detector_Returned = false;
						}
						
						if(myApplication.is_agile_low)
						{
							type = "Low";
						}else{
							type = "High";
						}
						//单独零点
						if(myApplication.server.sendMsgLine(BaseTools.sendMessg("Zero", 
				    			"OK", 
				    			new String[]{myApplication.S_Connect, 
				    			MainActivity.name[MainActivity.position],
				    			myApplication.DC,
				    			type,
				    			myApplication.integral_time + "",
				    			myApplication.average_number + ""})))
						{
							is_over = false;
							// Passing false selects the single-zero timeout branch in thread_auto
							// and closes the dialog on success.
							Dialog_show(0,false);
						}
						
					break;
	
					default:
						break;
					}
				}


			}
		});
		
		
	}


	

	/**
	 * 事件处理
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		//返回
		case R.id.back:
			finish();
			break;
		} 
	}
	
	

	 
    private void Dialog_show(final int type,boolean key)
   	{
   		// Stored before the thread starts, because the thread and the handler both read this
   		// field.
   		this.key = key;
   		progressDialog = new ProgressDialog(ApparatusZeroActivity.this,R.style.Dialog_style,type,key);
   		progressDialog.setCanceledOnTouchOutside(false);
   		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling only marks the run as over; it does not clear is_start.
				is_over = true;
			}
		});
		progressDialog.show();	
		
		if(key)
		{
			// The simultaneous zero starts at 0.0% and is then advanced by 1001 messages.
			progressDialog.setProgress("0.0%",1000);
			is_start = true;
			new thread_auto().start();
		}
		else
		{
			is_start = true;
			new thread_auto().start();
		}
   	}
    
    
    /**
     * Background timer for one zero run; it loops while is_start is true and reports back only by
     * sending messages to handler.
     */
    public class thread_auto extends Thread {
		@Override
		public void run() {
			// Counts loop passes, and each pass sleeps about one second.
			int time = 0;
			boolean stopped = false;
			while(is_start)
			{
				if(!key)
				{//单独零点
					// The limit in seconds is max(integral_time, 1000) * (average_number + 1) /
					// 1000. For example, integral_time 200 and average_number 4 give 1000 * 5 /
					// 1000 = 5, so the thread ticks until time reaches 6.
					if(time <= (myApplication.integral_time >= 1000?myApplication.integral_time:1000.0F) *
							(myApplication.average_number + 1) / 1000.0F && !stopped && myApplication.is_connect && myApplication.instrument_isconnect)
					{
						try {
							
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						System.out.println("issss" + time);
						time++;
					}else if(time > (myApplication.integral_time >= 1000?myApplication.integral_time:1000.0F) *
							(myApplication.average_number + 1) / 1000.0F
							){//超时，关闭弹窗
						
						// Past the limit, the run is reported as a timeout with 1002.
						stopped = true;
						
						is_start = false;
						Message message = new Message();
						message.what = 1002;
						handler.sendMessage(message);
					}
					else{//停止计时
						// Reached when a connection flag is false before the limit; it sends the
						// same 1002 timeout.
						stopped = true;
						is_start = false;
						Message message = new Message();
						message.what = 1002;
						handler.sendMessage(message);
					}
				}
				else
				{//同时零点
					// The simultaneous zero checks both connection flags on every pass and leaves
					// the loop at once if either is false.
					if(!myApplication.is_connect)
					{
						Message message = new Message();
						message.what = 3011;
						handler.sendMessage(message);
						break;
					}
					else if(!myApplication.instrument_isconnect)
					{
						// The 3010 message is followed by 1002, so the timeout handling also
						// re-enables taps.
						Message message = new Message();
						message.what = 3010;
						handler.sendMessage(message);
						
						Message message1 = new Message();
						message1.what = 1002;
						handler.sendMessage(message1);
						break;
					}
					else if(time < myApplication.average_number * 100 && !stopped && is_start)
					{
						// Asks for progress once a second until time reaches average_number * 100;
						// for example, average_number 3 allows 300 polls.
						myApplication.server.sendMsgLine(BaseTools.sendMessg("ZeroAllProgress", 
				    			"OK", 
				    			new String[]{myApplication.S_Connect, 
				    			MainActivity.name[MainActivity.position]}));
					}
					else{
						stopped = true;
					}
					
					if(stopped)
					{
						// Ends the loop and reports a timeout with 1002.
						is_start = false;
						Message message = new Message();
						message.what = 1002;
						handler.sendMessage(message);
					}
					
					try {
						// time only advances when the sleep is not interrupted.
						sleep(1000);
						time++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
			}
			
		}
    }
}
