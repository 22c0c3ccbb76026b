/*
 * Drives the detector light-intensity calibration screen as a five-row list model drawn by
 * ListSetAdapter. The rows are zero, lux standard, gear ("files"), calibrate and check. Item
 * clicks build commands with BaseTools.sendMessg and send them over myApplication.server. Replies
 * come back to the handler, which is registered in myApplication.hList under the tag "LumDecide",
 * as what codes 1000 to 1002; 1003 is posted locally. While checking is on, each 1002 reply
 * triggers the next MeasDetectorPh? request, forming a polling loop. MessgDeal.is_main is false
 * while the screen is open and set back to true on leaving, when lx_std and lx_gain are saved to
 * the application.
 */
package com.lanbera.sis_20.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanbera.MessgDeal;
import com.lanbera.frame.socket.SocketServer;
import com.lanbera.frame.tool.ChangeByte;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.ListSetAdapter;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HandlerList;
import com.lanbera.sis_20.bean.ListSet;
import com.lanbera.sis_20.dialog.InputDialog;
import com.lanbera.sis_20.dialog.ProgressDialog;
import com.lanbera.sis_20.dialog.SelectDialog;
import com.lanbera.sis_20.tool.BaseTools;

import java.util.ArrayList;
import java.util.List;

/**
 * 光强校准
 */
@SuppressLint("HandlerLeak")
public class LumDecideActivity extends Activity implements View.OnClickListener {
	private MyApplication myApplication;
	private ProgressDialog progressDialog;
	private Resources resources;
	private Bundle bundle;
	/**
	 * Row model shared with the adapter and both dialogs. Rows are addressed by fixed index: 0
	 * zero, 1 lux, 2 gear, 3 calibrate, 4 check. It is rebuilt on each onCreate.
	 */
	public static List<ListSet> list;
	private ListSetAdapter adapter;
	private ImageView back;
	private ListView test_set_list;
	private SelectDialog dialog;
	private InputDialog dialog2;

	/**
	 * lx_std is the standard lux shown in row 1, item 1, with an "lx" suffix. lx_gain is the
	 * chosen gear index; it is stored as row 2's position and sent with every measure request.
	 */
	private float lx_std = 100;
	private float lx_check = 0;
	private int lx_gain = 0;
	private boolean is_show = true;
	private float ad = 0;

	/**
	 * True while the continuous check loop is running. Its value is mirrored into row 4's is_two
	 * flag.
	 */
	private boolean is_start = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lum_decide);
		lx_std = myApplication.lx_std;
		lx_gain = myApplication.lx_gain;
		// Keeps MessgDeal.is_main false while this screen is active. Both exit paths reset it to
		// true.
		MessgDeal.is_main = false;
		Init_Data();
		Init_View();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the handler so replies stop reaching this destroyed activity.
		MyApplication.removeHandler(handler);
		super.onDestroy();
	}

	private void Init_Data() {
		myApplication = (MyApplication) getApplication();
		resources = getResources();
		list = new ArrayList<ListSet>();
		boolean is_isExists = false;
		// Reuses the existing HandlerList entry tagged "LumDecide" and points it at this
		// instance's handler. A new entry is added only if none exists. The loop does not break,
		// so every matching entry is updated.
		for (int i = 0; i < myApplication.hList.size(); i++) {
			if (myApplication.hList.get(i).getTag().equals("LumDecide")) {
				myApplication.hList.get(i).setHandler(handler);
				is_isExists = true;
			}
		}
		if (!is_isExists) {
			HandlerList list = new HandlerList();
			list.setTag("LumDecide");
			list.setHandler(handler);
			myApplication.hList.add(list);
		}

		ListSet lumListSet_Zero = new ListSet();
		lumListSet_Zero.setName(resources.getString(R.string.zero));
		List<String> zerolist = new ArrayList<String>();
		zerolist.add(resources.getString(R.string.apparatus_text));
		zerolist.add(resources.getString(R.string.apparatus_zero_no));
		lumListSet_Zero.setList(zerolist);
		list.add(lumListSet_Zero);

		ListSet lumListSet = new ListSet();
		lumListSet.setName(resources.getString(R.string.lum_lx));
		List<String> lumlist = new ArrayList<String>();
		lumlist.add(resources.getString(R.string.lum_decide_one));
		// Formats the value with the suffix, e.g. 100.0f becomes "100.0lx". Readers recover the
		// number by dropping the last two characters.
		lumlist.add(lx_std + "lx");
		lumlist.add(resources.getString(R.string.lum_num) + lx_check + "lx");

		lumListSet.setList(lumlist);
		lumListSet.setIs_show(is_show);
		list.add(lumListSet);

		ListSet lumListSetTwo = new ListSet();
		lumListSetTwo.setName(resources.getString(R.string.files));
		List<String> fileslist = new ArrayList<String>();
		// Index 0 is the label and indexes 1 to 4 are the gear choices. Indexes 5 and 6 start
		// empty and are filled with the ad value and the gear from each 1002 reply.
		fileslist.add(resources.getString(R.string.auto_files));
		fileslist.add("1");
		fileslist.add("2");
		fileslist.add("3");
		fileslist.add("4");
		fileslist.add("");
		fileslist.add("");
		lumListSetTwo.setList(fileslist);
		lumListSetTwo.setPosition(lx_gain);
		lumListSetTwo.setIs_show(is_show);

		list.add(lumListSetTwo);

		ListSet lumListSetThr = new ListSet();
		lumListSetThr.setName(resources.getString(R.string.decide));
		list.add(lumListSetThr);

		ListSet lumListSetFour = new ListSet();
		lumListSetFour.setName(resources.getString(R.string.check));
		// is_start is still false at creation, so the check row always starts in its first state.
		if (is_start) {
			lumListSetFour.setIs_two(true);
		} else {
			lumListSetFour.setIs_two(false);
		}

		list.add(lumListSetFour);
	}

	private void Init_View() {
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		test_set_list = (ListView) findViewById(R.id.test_set_list);
		adapter = new ListSetAdapter(LumDecideActivity.this, list, 5);
		test_set_list.setAdapter(adapter);
		test_set_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
									int position, long arg3) {
				switch (position) {// 监听哪个ITEM
					case 0:// 零点校准
						// Sends the zero command only when SendMsg_IsOk allows it. The result
						// comes back as message 1000.
						if (BaseTools.SendMsg_IsOk(LumDecideActivity.this)) {

							myApplication.server
									.sendMsgLine(BaseTools.sendMessg(
											"ZeroDetectorPh", "OK",
											MyApplication.S_Connect,
											MainActivity.name[MainActivity.position]));

						}
						break;
					case 1:// 光强标准
						Input_Dialog(position, 4);
						break;
					case 2:// 档位
						// The gear cannot change while a check is running. A Toast duration of 0
						// is LENGTH_SHORT.
						if (is_start) {
							Toast.makeText(LumDecideActivity.this,
									resources.getString(R.string.now_check), 0)
									.show();
						} else {
							Select_Dialog(position);
						}

						break;
					case 3:// 标定
						if (BaseTools.SendMsg_IsOk(LumDecideActivity.this)) {
							// Sends DetectorCal with the standard lux parsed out of row 1, item 1:
							// "100.0lx" becomes "100.0", then 100.0, then "100.0". Only if the
							// send succeeds is 1003 posted to open the progress dialog. The 1001
							// reply later closes it.
							if(myApplication.server
									.sendMsgLine(BaseTools.sendMessg(
											"DetectorCal",
											"OK",
											MyApplication.S_Connect,
											MainActivity.name[MainActivity.position],
											""

													+ Float.valueOf(list.get(1)

													.getList().get(1)

													.substring(
															0,
															list.get(1)

																	.getList().get(1).length() - 2))))){

                                Message message = new Message();
                                message.what = 1003;
                                handler.sendMessage(message);
                            }


						}

						break;
					case 4:// 开始检测
						// Stopping only clears the flag. The next 1002 reply is then skipped and
						// no further request is sent, which ends the loop.
						if (is_start) {
							is_start = false;
						} else {
								if (BaseTools
										.SendMsg_IsOk(LumDecideActivity.this)) {
									if(myApplication.server
											.sendMsgLine(BaseTools.sendMessg(
													"MeasDetectorPh?",
													"OK",
													MyApplication.S_Connect,
													MainActivity.name[MainActivity.position],
													"" + lx_gain))){
                                       // The flag is set only when the first measure request was
                                       // actually sent.
                                       is_start = true;
                                    }
								}


						}
						// Updates the check row to the new state and redraws the list.
						list.get(4).setIs_two(is_start);
						adapter.notifyDataSetChanged();
						break;
				}
			}
		});

	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

				case 1000:// 零点校准返回

					bundle = msg.getData();
					// An OK zero reply changes row 0, item 1 to the zero-done text.
					if (bundle.getString("state").equals("OK")) {
						list.get(0)
								.getList()
								.set(1,
										resources
												.getString(R.string.apparatus_zero_yes));
						// 校零成功.
						Toast.makeText(
								LumDecideActivity.this,
								resources.getString(R.string.detector_zero_success),
								Toast.LENGTH_SHORT).show();
					} else {

						Toast.makeText(LumDecideActivity.this,
								resources.getString(R.string.apparatus_zero_false),
								Toast.LENGTH_SHORT).show();
					}

					adapter.notifyDataSetChanged();

					break;

				case 1001:// 标定返回

					bundle = msg.getData();
					if (bundle.getString("state").equals("OK")) {
						Toast.makeText(LumDecideActivity.this,
								resources.getString(R.string.decide_true),
								Toast.LENGTH_SHORT).show();
					} else {

						Toast.makeText(LumDecideActivity.this,
								resources.getString(R.string.decide_false),
								Toast.LENGTH_SHORT).show();
					}
					// Closes the progress dialog opened by message 1003.
					progressDialog.cancel();
					adapter.notifyDataSetChanged();

					break;
				case 1002:// 检测结果返回, 继续下一次检测

					bundle = msg.getData();
					// Readings are applied only while the loop is on, so a reply arriving after
					// stop changes nothing.
					if (bundle.getString("state").equals("OK") && is_start) {

						// lx and ad are run through ChangeByte.formateEforA and parsed back to
						// float. The results go into row 1, item 2 and row 2, item 5.
						lx_check = Float.valueOf(ChangeByte
								.formateEforA(Float.valueOf(bundle.getString("lx"))));
						list.get(1).getList().set(2, resources.getString(R.string.lum_num) + lx_check + "lx");
						ad = Float.valueOf(ChangeByte
								.formateEforA(Float.valueOf(bundle.getString("ad"))));
						list.get(2).getList().set(5, "" + ad);
						// The gear arrives as float text and is truncated, e.g. "2.0" becomes 2,
						// before going into row 2, item 6.
						int file = (int) Float
								.valueOf(bundle.getString("files")).floatValue();
						list.get(2).getList().set(6, "" + file);
						// Requests the next measurement. If it cannot be sent, is_start turns
						// false and polling stops.
						if (BaseTools.SendMsg_IsOk(LumDecideActivity.this)) {
							if (myApplication.server
									.sendMsgLine(BaseTools.sendMessg(
											"MeasDetectorPh?",
											"OK",
											MyApplication.S_Connect,
											MainActivity.name[MainActivity.position],
											"" + lx_gain))) {
								is_start = true;
							} else {
								is_start = false;
							}
						}else{
							is_start = false;
						}
						list.get(4).setIs_two(is_start);

					}

					adapter.notifyDataSetChanged();

					break;
				case 1003:
					// Message 1003 shows a progress dialog that ignores touches outside it. Its
					// cancel listener does nothing.
					progressDialog = new ProgressDialog(LumDecideActivity.this,
							R.style.Dialog_style, 2, false);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {

						}
					});
					progressDialog.show();
					break;
			}
		}
	};

	// 输入
	private void Input_Dialog(int position, int fragment_type) {
		dialog2 = new InputDialog(LumDecideActivity.this,
				R.style.save_DialogTheme, list.get(position), position,
				fragment_type, 5);
		Window dialogWindow = dialog2.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setAttributes(lp);
		dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// When the input dialog closes, the edited row 1 value is read back by dropping
				// its two-character "lx" suffix. A new adapter is then bound.
				lx_std = Float.valueOf(list.get(1).getList().get(1)

						.substring(0,

								list.get(1).getList().get(1).length() - 2));
				adapter = new ListSetAdapter(LumDecideActivity.this, list, 5);
				test_set_list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		});
		dialog2.show();
	}

	// 选择
	private void Select_Dialog(int position) {

		dialog = new SelectDialog(LumDecideActivity.this,
				R.style.save_DialogTheme, list.get(position),lx_gain, 5);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setAttributes(lp);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// The select dialog leaves the chosen gear as row 2's position, and it is copied
				// into lx_gain here.
				lx_gain = list.get(2).getPosition();
				adapter = new ListSetAdapter(LumDecideActivity.this, list, 5);
				test_set_list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		});

		dialog.show();
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Leaving restores is_main and persists the settings before finishing.
			case R.id.back:// 退出此页面
				MessgDeal.is_main = true;
				save_data();
				finish();
				break;

		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event exits. Repeats are still consumed by the return below, as is
		// every back key, while other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			MessgDeal.is_main = true;
			save_data();
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	// 保存参数
	private void save_data() {
		// Copies the settings to the application object, then calls save_Detector_decide.
		myApplication.lx_std = lx_std;
		myApplication.lx_gain = lx_gain;
		myApplication.save_Detector_decide();
	}

}
