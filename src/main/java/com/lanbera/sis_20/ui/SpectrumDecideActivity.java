/*
 * Calibrates the spectrum. The screen edits three settings: CCT, illuminance E(lx), and high or
 * low speed acquisition. It sends them in a "SpectrumCal" command, waits for the result, draws the
 * returned curve and can then send "SaveSpectrumCal". Results reach the screen only through
 * `handler`, which is registered in `MyApplication.hList` under the tag "SpectrumDecide" and
 * removed in `onDestroy`. While a calibration runs, `thread_auto` polls the connection once per
 * second and shares the `is_ok` flag with the progress dialog and the handler. Leaving via back
 * copies the settings into `MyApplication` statics and persists them.
 */
package com.lanbera.sis_20.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.lanbera.frame.log.HLog;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.ListSetAdapter;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HandlerList;
import com.lanbera.sis_20.bean.ListSet;
import com.lanbera.sis_20.dialog.InputDialog;
import com.lanbera.sis_20.dialog.ProgressDialog;
import com.lanbera.sis_20.dialog.SelectDialog;
import com.lanbera.sis_20.draw.DragSpectrumDecideView;
import com.lanbera.sis_20.tool.BaseTools;

import java.util.ArrayList;
import java.util.List;

/**
 * 光谱定标
 */
public class SpectrumDecideActivity extends Activity implements View.OnClickListener {
	/**
	 * Settings rows shown by the list and edited in place by the dialogs: index 0 is CCT, 1 is
	 * E(lx), 2 is the speed choice; `onClick` and `save_data` read them by these fixed indexes.
	 */
	public static List<ListSet> list;
	private ImageView back;
	private TextView save, decide;
	private MyApplication myApplication;
	private ListView test_set_list;
	private ListSetAdapter adapter;
	private SelectDialog dialog;
	private ProgressDialog progressDialog;
	private InputDialog dialog2;

	/**
	 * 目前是低速还是高速采集
	 */
	private boolean is_agile_low = false;
	/**
	 * Stop flag for `thread_auto`: `Dialog_show` clears it before the thread starts, and
	 * cancelling the progress dialog or the thread's own timeout branch sets it.
	 */
	private boolean is_ok = false;
	private DragSpectrumDecideView decideView;
	private DisplayMetrics dm;
	private float s_wave = 380;// 开始波长
	private float m_wave = 780;// 结束波长
	private float[] SpectrumDecide_num = null;// 光谱定标数据
	/**
	 * Plot geometry handed to `decideView`, chosen per screen width in `Init_Datas`.
	 */
	private int s_x, s_y, m_x, m_y, add_x, add_y; // 规则定标线x,y坐标的值
	// 获得接收UI界面返回
	private Bundle bundle;
	/**
	 * Placeholder peak AD for the first draw; replaced by the "max" value of each successful
	 * result.
	 */
	private float Max;// 采集AD的最大值
	private float intTime = 0;// 积分时间
	private Resources resources;
	// 快速CCT
	public static float cct = 2856;
	public static float e1 = 412;// 照度
	/**
	 * 光谱定标是否成功
	 */
	private boolean is_oks = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spectrum_decide);
		Init_Data();
		Init_View();
	}

	// 初始化数据
	@SuppressWarnings("unchecked")
	private void Init_Data() {
		myApplication = (MyApplication) this.getApplication();
		resources = this.getResources();
		dm = new DisplayMetrics();
		// `dm` must be set before `Init_Datas`, which reads `widthPixels`.
		dm = getResources().getDisplayMetrics();
		m_wave = MyApplication.stop_wavelengh;
		s_wave = MyApplication.start_wavelengh;
		cct = MyApplication.s_cct;
		e1 = MyApplication.s_e1;
		is_agile_low = MyApplication.s_agile_low;

		// Reads `dm`, so it must stay after the display metrics are fetched.
		Init_Datas();
		list = new ArrayList<ListSet>();

		// 如果已有该处理器监听,则替换其处理器,防止重复添加
		int k = 0;
		// Every entry already tagged for this screen gets the new handler, so a recreated activity
		// reuses its slot instead of adding a second one.
		for (int i = 0; i < MyApplication.hList.size(); i++) {
			if (MyApplication.hList.get(i).getTag().equals("SpectrumDecide")) {
				MyApplication.hList.get(i).setHandler(handler);
				k = 1;
			}
		}
		if (k == 0) {
			HandlerList hList = new HandlerList();
			hList.setTag("SpectrumDecide");
			hList.setHandler(handler);
			MyApplication.hList.add(hList);
		}

		// 初始化cct
		ListSet listSet = new ListSet();
		listSet.setName(resources.getString(R.string.cct));
		List<String> m_list = new ArrayList<String>();
		// Values are kept as text, e.g. 2856 becomes "2856.0"; `save_data` and the calibration
		// command read this string back.
		m_list.add("" + cct);
		listSet.setList(m_list);
		list.add(listSet);

		// 初始化Ev
		ListSet listSet2 = new ListSet();
		listSet2.setName("E(lx)");
		List<String> m_list2 = new ArrayList<String>();
		m_list2.add("" + e1);
		listSet2.setList(m_list2);
		list.add(listSet2);

		// 高低速度采集设置
		ListSet listSet3 = new ListSet();
		listSet3.setName(resources.getString(R.string.clever));
		List<String> m_list3 = new ArrayList<String>();
		m_list3.add(resources.getString(R.string.hight));
		m_list3.add(resources.getString(R.string.low));
		listSet3.setList(m_list3);
		// Position 1 is the second option added, `R.string.low`, so low speed shows as selected.
		if (is_agile_low) {
			listSet3.setPosition(1);
		}
		list.add(listSet3);
	}

	// 初始化数据
	private void Init_Datas() {
		// Zero-filled 4001-point curve drawn until a real result arrives.
		if (SpectrumDecide_num == null) {
			SpectrumDecide_num = new float[4001];
			for (int yy = 0; yy < SpectrumDecide_num.length; yy++) {
				SpectrumDecide_num[yy] = 0;// 全部初始化为0
			}
		}

		// 根据不同的手机屏幕进行算法
		if (dm.widthPixels == 1080) {
			this.s_x = 150;
			this.s_y = 0;
			this.m_x = 930;
			this.m_y = 850;
			this.add_x = 30;
			this.add_y = 80;
			this.Max = 61234;
		} else if (dm.widthPixels != 1080) {
			this.s_x = (int) (dm.widthPixels / 7f);
			this.s_y = -2;
			this.m_x = (int) (dm.widthPixels * 0.9f);
			this.m_y = (int) (dm.widthPixels * 0.6f);
			this.add_x = (int) (dm.widthPixels * 0.032407407f);
			this.add_y = (int) (dm.widthPixels * 0.09259259f);
			this.Max = 61234;
		}
	}

	// 初始化View
	private void Init_View() {
		back = (ImageView) this.findViewById(R.id.back);// 返回主页按钮
		back.setOnClickListener(this);

		// 光谱定标按钮
		decide = (TextView) this.findViewById(R.id.decide);
		decide.setOnClickListener(this);

		// 保存到Flash按钮事件监听
		save = (TextView) this.findViewById(R.id.save);
		save.setOnClickListener(this);

		// 初始化定标视图
		decideView = (DragSpectrumDecideView) this.findViewById(R.id.decideView);
		// Initial draw with the zero curve and an integration time of 0.
		decideView.SetInfo(dm, this, s_wave, m_wave, s_x, s_y, m_x, m_y, add_x, add_y, SpectrumDecide_num, Max, intTime);

		test_set_list = (ListView) findViewById(R.id.test_set_list);
		adapter = new ListSetAdapter(this, list, 6);
		test_set_list.setAdapter(adapter);
		System.out.println("test_set_list   length is " + test_set_list.getChildCount());
		
		//如果是B版机型不可设置照度
		test_set_list.post(new Runnable() {
			@Override
			public void run() {
				if ("B".equals(MyApplication.dev_type)) {
					test_set_list.getChildAt(1).setEnabled(false);
				}
			}
		});
		
		test_set_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the order rows were added to `list`; a click on E(lx) is
				// ignored on B devices.
				switch (position) {
				case 0:
					// cct
					Input_Dialog(position, 1);
					break;
				case 1:
					// E(LX)
					if (!MyApplication.dev_type.equals("B")) {
						Input_Dialog(position, 1);
					}
					break;
				case 2:
					// 高低速度采集设置
					Select_Dialog(position);
					break;
				default:
					break;
				}
			}
		});
	}

	// 自定义选择Dialog
	private void Select_Dialog(int position) {
		dialog = new SelectDialog(this, R.style.save_DialogTheme, list.get(position), position, 4);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setAttributes(lp);
		// On cancel the adapter is rebuilt so the edited row shows its new value, and the speed
		// flag is re-read from row 2's selected position.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				adapter = new ListSetAdapter(SpectrumDecideActivity.this, list, 6);
				test_set_list.setAdapter(adapter);
				//如果是B版机型不可设置照度
				test_set_list.post(new Runnable() {
					@Override
					public void run() {
						if ("B".equals(MyApplication.dev_type)) {
							test_set_list.getChildAt(1).setEnabled(false);
						}
					}
				});
				adapter.notifyDataSetChanged();
				if (list.get(2).getPosition() == 0) {
					is_agile_low = false;
				} else {
					is_agile_low = true;
				}
			}
		});
		dialog.show();
	}

	// 自定义输入Dialog
	private void Input_Dialog(int position, int type) {
		dialog2 = new InputDialog(this, R.style.save_DialogTheme, list.get(position), position, type, 4);
		Window dialogWindow = dialog2.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setAttributes(lp);
		// Same refresh as the select dialog, but on B devices the E(lx) row is hidden rather than
		// disabled.
		dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				adapter = new ListSetAdapter(SpectrumDecideActivity.this, list, 6);
				test_set_list.setAdapter(adapter);
				//如果是B版机型隐藏照度设置
				test_set_list.post(new Runnable() {
					@Override
					public void run() {
						if ("B".equals(MyApplication.dev_type)) {
							test_set_list.getChildAt(1).setVisibility(View.GONE);
						}
					}
				});
				adapter.notifyDataSetChanged();
			}
		});
		dialog2.show();
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 向下位机发送光谱定标计算命令
		case R.id.decide:
			if (BaseTools.SendMsg_IsOk(this)) {
				// `is_agile_low` true sends "Low", false sends "High".
				String is_high_low = "Low";
				if (is_agile_low) {
					is_high_low = "Low";
				} else {
					is_high_low = "High";
				}
				// Arguments in order: connection, selected instrument name, DC setting, speed,
				// averaging count, CCT text, E(lx) text. The wait only starts if the line was
				// sent.
				if (myApplication.server.sendMsgLine(BaseTools.sendMessg("SpectrumCal", "OK", new String[] { myApplication.S_Connect,
						MainActivity.name[MainActivity.position], MyApplication.DC, is_high_low,
						MyApplication.average_number + "", list.get(0).getList().get(0), list.get(1).getList().get(0) }))) {
					// `Dialog_show` clears `is_ok`, so it must run before the polling thread
					// starts or the thread would exit at once.
					Dialog_show(1, false);
					new thread_auto().start();
				}
			}
			break;
		// 保存到flash
		case R.id.save:
			AlertDialog.Builder ad = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);// 创建警告对话框
			ad.setMessage(getResources().getString(R.string.is_sync_savetoflash));
			// 设置确定按钮
			ad.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					// 再次发送保存到flash
					if (BaseTools.SendMsg_IsOk(SpectrumDecideActivity.this)) {
						// `is_oks` is true only after a successful 1000 result; "Yes" sends "true"
						// and "No" sends "false" as the save flag.
						if (is_oks) {
							myApplication.server.sendMsgLine(BaseTools.sendMessg("SaveSpectrumCal", "OK", new String[] { myApplication.S_Connect,
									MainActivity.name[MainActivity.position], "true" }));
						} else {
							Toast.makeText(SpectrumDecideActivity.this, resources.getString(R.string.no_spectrumdecide),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			ad.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					// 再次发送保存到flash
					if (BaseTools.SendMsg_IsOk(SpectrumDecideActivity.this)) {
						if (is_oks) {
							myApplication.server.sendMsgLine(BaseTools.sendMessg("SaveSpectrumCal", "OK", new String[] { myApplication.S_Connect,
									MainActivity.name[MainActivity.position], "false" }));
						} else {
							Toast.makeText(SpectrumDecideActivity.this, resources.getString(R.string.no_spectrumdecide),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			ad.show();
			break;
		// 保存并且返回
		case R.id.back:
			// 保存数据
			save_data();
			finish();
			break;
		default:
			break;
		}
	}

	/* 等待定标结果并检测超时的内部线程类 */
	public class thread_auto extends Thread {
		public void run() {
			int i = 0;
			// Each pass sleeps one second. With both links up, `i` counts to 180; the next pass
			// sets `is_ok` and posts 1001, about 181 seconds in. A lost link posts 1002 or 1003
			// and jumps `i` to 180, so a 1001 timeout follows one pass later. If `is_ok` is set by
			// a cancelled dialog, the loop ends without posting anything.
			while (!is_ok) {
				HLog.s("光谱定标计算", i + "");
				if (i < 180 && !is_ok) {
					if (MyApplication.is_connect) {
						if (MyApplication.instrument_isconnect) {
							i++;
						} else {
							Message msg = new Message();
							msg.what = 1003;
							handler.sendMessage(msg);
							i = 180;
						}
					} else {
						Message msg = new Message();
						msg.what = 1002;
						handler.sendMessage(msg);
						i = 180;
					}
				} else {
					is_ok = true;
					if (i == 180) {
						Message msg = new Message();
						msg.what = 1001;
						handler.sendMessage(msg);
					}
				}
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 保存数据方法
	private void save_data() {
		// `Float.parseFloat` throws NumberFormatException if the row text is not a number.
		MyApplication.s_cct = Float.parseFloat(list.get(0).getList().get(0)); // cct
		MyApplication.s_e1 = Float.parseFloat(list.get(1).getList().get(0)); // e1
		MyApplication.s_agile_low = is_agile_low;// 高低速
		// Persists the static values just written.
		myApplication.save_cct_e1();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press is handled, so a held key does not save twice.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// 保存数据
			save_data();
			finish();
		}
		// Back is always reported as handled, including repeats; other keys get the default
		// handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Drops queued timeout or result messages and unregisters this screen's handler, so
		// nothing is delivered after destruction.
		handler.removeCallbacksAndMessages(null);
		for (int i = MyApplication.hList.size() - 1; i >= 0; i--) {
			if (MyApplication.hList.get(i).getTag().equals("SpectrumDecide")) {
				MyApplication.hList.remove(i);
			}
		}
		super.onDestroy();
	}

	private void Dialog_show(int type, boolean cancel_is) {
		// Re-arms the stop flag for a new calibration.
		is_ok = false;
		progressDialog = new ProgressDialog(this, R.style.Dialog_style, type, cancel_is);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling, whether by the user or by the handler, stops `thread_auto`.
				is_ok = true;
			}
		});
		progressDialog.show();
	}

	/**
	 * 返回结果处理
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 绘画光谱定标图
			case 1000:
				HLog.s("SpectrumDecideActivity", "更新光谱图");
				bundle = msg.getData();
				// On "OK" the curve is taken from `MyApplication.SpectrumDecide_num`, filled
				// elsewhere before this message. `intTime` keeps its old value if the reply has
				// none. `is_oks` enables saving to flash.
				if (bundle.getString("state").equals("OK")) {
					Max = Float.valueOf(bundle.getString("max"));
					String inDated = bundle.getString("intTime");
					System.out.println("intTime = " + intTime);
					if (inDated != null) {
						intTime = Float.valueOf(inDated);
					}
					HLog.s("最大AD", Max + "");
					SpectrumDecide_num = MyApplication.SpectrumDecide_num;
					decideView.SetInfo(dm, SpectrumDecideActivity.this, s_wave, m_wave, s_x, s_y, m_x, m_y, add_x, add_y,
							SpectrumDecide_num, Max, intTime);
					decideView.invalidate();
					is_oks = true;
				} else {
					intTime = 0;
					is_oks = false;
					Toast.makeText(SpectrumDecideActivity.this, resources.getString(R.string.false_spectrumdecide),
							Toast.LENGTH_SHORT).show();
				}
				// Cancelling fires the dialog's cancel listener, which sets `is_ok` and ends the
				// polling thread.
				progressDialog.cancel();
				break;

			// 超时
			case 1001:
				// Also closes the dialog opened for this calibration.
				progressDialog.cancel();
				Toast.makeText(SpectrumDecideActivity.this, resources.getString(R.string.out_spectrumdecide_time),
						Toast.LENGTH_SHORT).show();
				break;
			// 未连接
			case 1002:
				// Sent with `i` jumped to 180, so a timeout message follows.
				Toast.makeText(SpectrumDecideActivity.this, resources.getString(R.string.equipment_connect_null),
						Toast.LENGTH_SHORT).show();
				break;
			// 设备异常
			case 1003:
				Toast.makeText(SpectrumDecideActivity.this, resources.getString(R.string.equipment_connect_null),
						Toast.LENGTH_SHORT).show();
				break;
			// 保存到Flash回调
			case 1004:
				bundle = msg.getData();
				if (bundle.getString("state").equals("OK")) {
					Toast.makeText(SpectrumDecideActivity.this, resources.getString(R.string.save_spectrumdecide_true),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SpectrumDecideActivity.this, resources.getString(R.string.save_spectrumdecide_false),
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
}
