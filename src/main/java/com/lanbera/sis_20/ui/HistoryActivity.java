/*
 * Hosts three pages in a ViewPager: local history files (page 0), standard files (page 1) and a
 * cloud file list (page 2). The tab headers, swipes and the static dataType are kept in step, and
 * delete mode, switched on and off by handler messages 1000 and 1001, locks swiping and header
 * switching. The activity and its fragments talk through Handlers kept in MyApplication.hList
 * under string tags: this activity registers as "history", and it reaches the two local pages by
 * looking up "history0" and "history1" and sending them numeric codes. Cloud queries go through
 * FunctionAchieve, and their results come back through CloudFileName to the static fragmentCloud.
 * Uploads zip a local data folder on a worker thread and report the outcome in toasts.
 */
package com.lanbera.sis_20.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbera.http.bean.UpdateResult;
import com.lanbera.http.function.FunctionAchieve;
import com.lanbera.interfaces.CloudInterface;
import com.lanbera.interfaces.CloudResult;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.NewsFragmentPagerAdapter;
import com.lanbera.sis_20.app.APP;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HandlerList;
import com.lanbera.util.GsonUtil;
import com.lanbera.util.ZipUtils;
import com.lanbera.widget.WheelView5;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The anonymous Handler below keeps a reference to this activity, and onDestroy takes it out of
 * the shared registry and out of CloudHistoryFragment.
 */
@SuppressLint("HandlerLeak")
public class HistoryActivity extends FragmentActivity implements OnClickListener {
	/**
	 * One shared loader instance, handed to both HistoryFragment pages.
	 */
	protected static ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageView back;
	private RelativeLayout history;
	private RelativeLayout standard;
	private RelativeLayout cloud;
	private TextView select;
	private TextView delete;
	private TextView cancel;
	private TextView history_data;
	private TextView standard_data;
	private TextView cloud_data;
	private ImageView search;
	private Resources resources;
	private ViewPager mViewPager;
	private LinearLayout edit_mode;
	private FrameLayout flt_cloud_file;
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Page 0, reached in hList under the tag "history0".
	 */
	HistoryFragment newfragment;
	/**
	 * Page 1, reached in hList under the tag "history1".
	 */
	HistoryFragment newfragments;
	/**
	 * Static so the static nested CloudFileName can reach it from query callbacks; each run of
	 * Init_View replaces it.
	 */
	static CloudHistoryFragment fragmentCloud;
	/**
	 * Starting page read from the intent's "key" extra: 0 for history, 1 for standard, any other
	 * value for cloud.
	 */
	public static int type;

	/**
	 * Read by the ViewPager touch listener and the header clicks; set by handler codes 1000 and
	 * 1001 and by the cancel button.
	 */
	public static boolean is_delete_mode;
	public static final int HISTORY_FILE = 0;
	public static final int STD_FILE = 1;
	public static final int UPDATE_HISTORY_FILE = 1004;
	public static final int UPLOAD_HISTORY_FILE = 1005;
	/**
	 * Index of the visible page (0, 1 or 2); the search button uses it to decide between the cloud
	 * query sheet and HistorySearchActivity.
	 */
	public static int dataType = 0;

	public static boolean is_standard;
	static TextView tvTimeBegin;
	static TextView tvTimeEnd;
	Button btnTimeCancel;
	Button btnTimeFinish;
	/**
	 * Tells the wheel picker's OK button which label to fill: true for the begin date, false for
	 * the end date.
	 */
	public static boolean is_time_begin = false;
	/**
	 * Wheel index 0 is this year, so a year Y sits at index Y - 1970; the year array has 200
	 * entries, 1970 through 2169.
	 */
	private static final int START_YEAR = 1970;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	static EditText etInputFilename;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are built again below: HistoryFragment has no constructor the system could
		// restore them with.
		super.onCreate(null);
		setContentView(R.layout.history);
		// Init_Data must run first because it sets type, and Init_View uses type to choose the
		// starting page.
		Init_Data();
		Init_View();
		// dataType has just been set by Init_View, so the header highlight matches the opened
		// page.
		history_data.setSelected(dataType == 0);
		standard_data.setSelected(dataType == 1);
		cloud_data.setSelected(dataType == 2);
	}

	@Override
	protected void onDestroy() {
		// By handler, not tag: a newer instance may already have put its own handler in the "history" entry.
		MyApplication.removeHandler(handler);
		// Cleared only when it still points at this instance's handler, so a handler that a newer
		// instance installed is kept.
		if (CloudHistoryFragment.handlerCloud == handler) CloudHistoryFragment.handlerCloud = null;
		super.onDestroy();
	}

	/**
	 * Posts the toast to the UI thread, so the callbacks of the upload worker thread can call it.
	 */
	private void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(HistoryActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void Init_Data() {
		resources = getResources();
		is_delete_mode = false;
		Bundle bundle = getIntent().getExtras();
		// getExtras() must return a bundle here; getInt yields 0 when "key" is absent, which opens
		// the history page.
		type = bundle.getInt("key");
		boolean have_handler = false;
		// Every "history" entry gets this instance's handler; only if none exists is a new entry
		// appended, so the tag always leads to the newest activity.
		for (int i = 0; i < MyApplication.hList.size(); i++) {
			if (MyApplication.hList.get(i).getTag().equals("history")) {
				MyApplication.hList.get(i).setHandler(handler);
				have_handler = true;
				System.out.println("修改hList");
			}

		}
		if (have_handler == false) {
			HandlerList mList = new HandlerList();
			mList.setHandler(handler);
			mList.setTag("history");
			MyApplication.hList.add(mList);

		}
	}

	private void Init_View() {
		mViewPager = (ViewPager) findViewById(R.id.mViewPager);
		edit_mode = (LinearLayout) findViewById(R.id.edit_mode);
		delete = (TextView) findViewById(R.id.delete);
		delete.setOnClickListener(this);
		cancel = (TextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(this);

		select = (TextView) findViewById(R.id.select);
		select.setOnClickListener(this);
		history = (RelativeLayout) findViewById(R.id.history);
		history.setOnClickListener(this);
		standard = (RelativeLayout) findViewById(R.id.standard);
		standard.setOnClickListener(this);
		cloud = (RelativeLayout) findViewById(R.id.cloud);
		cloud.setOnClickListener(this);
		history_data = (TextView) findViewById(R.id.history_data);
		standard_data = (TextView) findViewById(R.id.standard_data);
		cloud_data = (TextView) findViewById(R.id.cloud_data);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		search = (ImageView) findViewById(R.id.search);
		search.setOnClickListener(this);
		edit_mode.setVisibility(View.GONE);
		select.setVisibility(View.GONE);

		// Empties the list before the pages are added in ViewPager order: history, standard,
		// cloud.
		fragments.removeAll(fragments);
		Bundle b = new Bundle();
		b.putInt("key", 0);
		newfragment = new HistoryFragment(this, handler, "history0", imageLoader);
		newfragment.setArguments(b);
		fragments.add(newfragment);
		Bundle b2 = new Bundle();
		b2.putInt("key", 1);
		newfragments = new HistoryFragment(this, handler, "history1", imageLoader);
		newfragments.setArguments(b2);
		fragments.add(newfragments);
		fragmentCloud = CloudHistoryFragment.newInstance(handler);
		fragments.add(fragmentCloud);

		// The adapter's positions follow the list order, so position 0 is history, 1 is standard
		// and 2 is cloud.
		NewsFragmentPagerAdapter adapter = new NewsFragmentPagerAdapter(this.getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(adapter);
		// The listener is attached before setCurrentItem below, so opening page 1 or 2 goes
		// through onPageSelected and, for the cloud page, issues the first query.
		mViewPager.setOnPageChangeListener(pageListener);
		// swiping between pages is blocked while in delete mode
		mViewPager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Consuming the touch keeps the ViewPager from ever seeing a drag.
				if (is_delete_mode == true) {
					return true;
				}
				return false;
			}
		});
		// Maps type to the starting page and sets dataType to match, e.g. type 5 falls to the else
		// branch and opens the cloud page with dataType 2.
		if (type == 0) {
			if (is_delete_mode == false) {
				mViewPager.setCurrentItem(0);
			} else {
				Toast.makeText(HistoryActivity.this,
						resources.getString(R.string.delete_now), Toast.LENGTH_SHORT).show();
			}
			dataType = 0;
		} else if (type == 1) {
			if (is_delete_mode == false) {
				mViewPager.setCurrentItem(1);
			} else {
				Toast.makeText(HistoryActivity.this,
						resources.getString(R.string.delete_now), Toast.LENGTH_SHORT).show();
			}
			dataType = 1;
		} else {
			if (is_delete_mode == false) {
				mViewPager.setCurrentItem(2);
			} else {
				Toast.makeText(HistoryActivity.this,
						resources.getString(R.string.delete_now), Toast.LENGTH_SHORT).show();
			}
			dataType = 2;
		}

	}

	public OnPageChangeListener pageListener = new OnPageChangeListener() {
		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageSelected(int position) {
			mViewPager.setCurrentItem(position);
			// All three headers are cleared first, then only the one for the new position is
			// marked.
			history_data.setSelected(false);
			standard_data.setSelected(false);
			cloud_data.setSelected(false);

			if (position == 0) {
				dataType = 0;
				history_data.setSelected(true);
				newfragment.listAdapter.notifyDataSetChanged();
			}
			if (position == 1) {
				dataType = 1;
				standard_data.setSelected(true);
				if (newfragments.listAdapter2 != null) // null while Init_View opens this page
					newfragments.listAdapter2.notifyDataSetChanged();
			}
			if (position == 2) {
				cloud_data.setSelected(true);
				dataType = 2;
				if (fragmentCloud.nameDownload != null) { // null while Init_View opens this page
					fragmentCloud.clearFile();
				}
				// Every visit to the cloud page starts again at result page 1 in default query
				// mode 0; the names arrive through CloudFileName.
				FunctionAchieve.pageIndex = 1;
				fragmentCloud.queryMode = 0;
				FunctionAchieve.queryListDefault(new CloudFileName());
			}
		}
	};

	/**
	 * Swaps the fragment into container id under a tag equal to its class's simple name; a null
	 * fragment leaves everything as it is.
	 */
	protected void replaceFragment(Fragment fragment, int id) {
		if (fragment == null)
			return;

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		transaction.replace(id, fragment, fragment.getClass().getSimpleName()).commit();
	}

	/**
	 * Codes: 1000 shows the delete bar, 1001 hides it, 1002 closes the activity, 1003 relaunches
	 * it on the same page, 1004 reloads page 0 after a download, 1005 uploads the selected file.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				edit_mode.setVisibility(View.VISIBLE);
				select.setVisibility(View.VISIBLE);
				search.setVisibility(View.GONE);
				is_delete_mode = true;
				break;
			case 1001:
				edit_mode.setVisibility(View.GONE);
				select.setVisibility(View.GONE);
				search.setVisibility(View.VISIBLE);
				is_delete_mode = false;
				break;
			case 1002:
				finish();
				break;
			case 1003:
				// Starts a fresh instance with the same key and then finishes this one, so the
				// pages are built again from new state.
				Intent i = new Intent(HistoryActivity.this, HistoryActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("key", type);
				i.putExtras(bundle);
				startActivity(i);
				finish();
				break;
			case UPDATE_HISTORY_FILE:
				Toast.makeText(HistoryActivity.this, R.string.download_success, Toast.LENGTH_SHORT).show();
				newfragment.updateHistory();
				break;
			case UPLOAD_HISTORY_FILE:
				// arg1 picks the source list: 0 is local history and any other value is standard;
				// HistoryFragment.select_position indexes into that list.
				final int TYPE = msg.arg1;
				new Thread(new Runnable() {
					@Override
					public void run() {
						List<File> fileSet = new ArrayList<File>();
						String name;
						if (TYPE == 0) {
							name = HistoryFragment.historyDatas.get(HistoryFragment.select_position).getName();
						} else {
							name = HistoryFragment.historyDatas_standard.get(HistoryFragment.select_position)
									.getName();
						}
						// Archive path built from the entry name, e.g. name "A" gives
						// sdcard/MeterFiles/download/A.zip.
						String zipFile = "sdcard/MeterFiles/download/" + name + ".zip";
						final File file = new File(zipFile);
						// The folder and an empty file are created before doZip writes into the
						// path.
						if (!file.getParentFile().exists()) {
							file.getParentFile().mkdirs();
						}
						if (!file.exists()) {
							try {
								file.createNewFile();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						// Compresses the data folder APP.DATA_PATH/name into zipFile, then the
						// archive is sent as a one-element list.
						ZipUtils.doZip(APP.DATA_PATH + '/' + name, zipFile, "", "");
						fileSet.add(file);
						FunctionAchieve.uploadFile(fileSet, new CloudResult() {
							@Override
							public void success(String data) {
								// Status 0 logs the file and shows success, 230 shows the
								// file-exists message, and any other status shows nothing.
								UpdateResult result = GsonUtil.fromJson(data, UpdateResult.class);
								if (result.getStatus() == 0) {
									FunctionAchieve.writeLog(file);
									showToast(getString(R.string.upload_success));
								} else if (result.getStatus() == 230) {
									showToast(getString(R.string.file_exsit));
								}
							}

							@Override
							public void fail() {
								showToast(getString(R.string.upload_fail));
							}

							@Override
							public void except() {
								showToast(getString(R.string.upload_fail));
							}
						});
					}
				}).start();
				break;
			}
		}
	};

	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.back:
			
			finish();
			break;
		// Leaves delete mode here, resets both fragments' delete flags, messages each tagged page,
		// and then sends the visible page the same code that select sends when select-all is
		// already on (1009 or 1010).
		case R.id.cancel:
			edit_mode.setVisibility(View.GONE);
			select.setVisibility(View.GONE);
			search.setVisibility(View.VISIBLE);
			is_delete_mode = false;
			// The whole list is scanned, so every entry carrying the tag gets the message.
			for (int i = 0; i < MyApplication.hList.size(); i++) {
				if (MyApplication.hList.get(i).getTag().equals("history0")) {
					HistoryFragment.is_delete_mode_0 = false;
					Message msg = new Message();
					msg.what = 1000;
					MyApplication.hList.get(i).getHandler().sendMessage(msg);
				}
				if (MyApplication.hList.get(i).getTag().equals("history1")) {
					HistoryFragment.is_delete_mode_1 = false;
					Message msg = new Message();
					msg.what = 1001;
					MyApplication.hList.get(i).getHandler().sendMessage(msg);
				}

			}

			if (mViewPager.getCurrentItem() == 0) {
				for (int i = 0; i < MyApplication.hList.size(); i++) {
					if (MyApplication.hList.get(i).getTag().equals("history0")) {
						Message msg = new Message();
						msg.what = 1009;
						MyApplication.hList.get(i).getHandler().sendMessage(msg);
					}
				}
			} else if (mViewPager.getCurrentItem() == 1) {
				for (int i = 0; i < MyApplication.hList.size(); i++) {
					if (MyApplication.hList.get(i).getTag().equals("history1")) {
						Message msg = new Message();
						msg.what = 1010;
						MyApplication.hList.get(i).getHandler().sendMessage(msg);
					}
				}
			}
			break;
		// When the page actually changes, setCurrentItem(2) fires onPageSelected, which issues the
		// default query; these lines reset the list and paging state as well.
		case R.id.cloud:
			history_data.setSelected(false);
			standard_data.setSelected(false);
			cloud_data.setSelected(true);
			dataType = 2;
			mViewPager.setCurrentItem(2);
			if (fragmentCloud.nameDownload != null) {
				fragmentCloud.nameDownload.clear();
			}
			FunctionAchieve.pageIndex = 1;
			fragmentCloud.queryMode = 0;
			break;
		// Asks for confirmation, then on OK sends 1011 to "history0" or 1012 to "history1",
		// depending on the visible page; on the cloud page nothing is sent.
		case R.id.delete:
			new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setTitle(resources.getString(R.string.delete))
					.setMessage(resources.getString(R.string.sure_delete_select))
					.setPositiveButton(resources.getString(R.string.ok),

							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {

									if (mViewPager.getCurrentItem() == 0) {
										for (int i = 0; i < MyApplication.hList.size(); i++) {
											if (MyApplication.hList.get(i).getTag().equals("history0")) {
												Message msg = new Message();
												msg.what = 1011;
												MyApplication.hList.get(i).getHandler().sendMessage(msg);
											}
										}
									} else if (mViewPager.getCurrentItem() == 1) {
										for (int i = 0; i < MyApplication.hList.size(); i++) {
											if (MyApplication.hList.get(i).getTag().equals("history1")) {
												Message msg = new Message();
												msg.what = 1012;
												MyApplication.hList.get(i).getHandler().sendMessage(msg);
											}
										}
									}
								}
							})
					.setNegativeButton(resources.getString(R.string.cancel), null).show();
			break;
		// In delete mode the page stays where it is and a toast is shown; the header highlight and
		// dataType still change.
		case R.id.history:
			history_data.setSelected(true);
			standard_data.setSelected(false);
			cloud_data.setSelected(false);
			dataType = 0;
			if (is_delete_mode == false) {
				mViewPager.setCurrentItem(0);
				dataType = 0;
			} else {
				Toast.makeText(HistoryActivity.this,
						resources.getString(R.string.delete_now), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.search:
			if (dataType == 2) {
				eMailSet();
			} else {
				Intent intent = new Intent(HistoryActivity.this, HistorySearchActivity.class);
				startActivity(intent);
			}
			break;
		// Toggles selection on the visible local page: when the select-all flag is set it sends
		// 1009 or 1010, otherwise 1007 or 1008.
		case R.id.select:
			if (mViewPager.getCurrentItem() == 0) {
				if (HistoryFragment.is_select_all_0 == true) {
					for (int i = 0; i < MyApplication.hList.size(); i++) {
						if (MyApplication.hList.get(i).getTag().equals("history0")) {
							Message msg = new Message();
							msg.what = 1009;
							MyApplication.hList.get(i).getHandler().sendMessage(msg);
						}
					}
				} else {
					for (int i = 0; i < MyApplication.hList.size(); i++) {
						if (MyApplication.hList.get(i).getTag().equals("history0")) {
							Message msg = new Message();
							msg.what = 1007;
							MyApplication.hList.get(i).getHandler().sendMessage(msg);
						}
					}
				}

			} else if (mViewPager.getCurrentItem() == 1) {
				if (HistoryFragment.is_select_all_1 == true) {
					for (int i = 0; i < MyApplication.hList.size(); i++) {
						if (MyApplication.hList.get(i).getTag().equals("history1")) {
							Message msg = new Message();
							msg.what = 1010;
							MyApplication.hList.get(i).getHandler().sendMessage(msg);
						}
					}
				} else {
					for (int i = 0; i < MyApplication.hList.size(); i++) {
						if (MyApplication.hList.get(i).getTag().equals("history1")) {
							Message msg = new Message();
							msg.what = 1008;
							MyApplication.hList.get(i).getHandler().sendMessage(msg);
						}
					}
				}

			}
			break;
		case R.id.standard:
			history_data.setSelected(false);
			standard_data.setSelected(true);
			cloud_data.setSelected(false);
			dataType = 1;
			if (is_delete_mode == false) {
				mViewPager.setCurrentItem(1);
				dataType = 1;
			} else {
				Toast.makeText(HistoryActivity.this,
						resources.getString(R.string.delete_now), Toast.LENGTH_SHORT).show();
			}
			break;
		}

	}
	
	
	/**
	 * On Finish, the cloud list is emptied, queryMode becomes 1 and paging restarts at 1, then a
	 * query by the entered name runs and its results reach fragmentCloud through CloudFileName.
	 */
	private void setFileNameDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		View contentView = getLayoutInflater().inflate(R.layout.input_filename, null);
		etInputFilename = (EditText) contentView.findViewById(R.id.et_input_filename);
		Button btnFinish = (Button) contentView.findViewById(R.id.btn_finish);
		Button btnCancel = (Button) contentView.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnFinish.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				String name = etInputFilename.getText().toString();
				CloudFileName Interface = new CloudFileName();
				if (fragmentCloud.nameDownload != null) {
					fragmentCloud.nameDownload.clear();
				}
				fragmentCloud.shows.clear();
				fragmentCloud.queryMode = 1;
				FunctionAchieve.pageIndex = 1;
				FunctionAchieve.queryListFileName(name, Interface);
			}
		});
		dialogShow(dialog, contentView);
	}
	
	/**
	 * Both labels start at today's date; tapping either one opens the wheel picker with
	 * is_time_begin marking which label to fill, and Finish queries that range in queryMode 2.
	 */
	private void setTimeDialog(){
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		View contentView = getLayoutInflater().inflate(R.layout.select_time,null);
		tvTimeBegin = (TextView) contentView.findViewById(R.id.tv_time_begin);
		tvTimeEnd = (TextView) contentView.findViewById(R.id.tv_time_end);
		btnTimeCancel = (Button) contentView.findViewById(R.id.btn_cancel);
		btnTimeFinish = (Button) contentView.findViewById(R.id.btn_finish);
		tvTimeBegin.setText(dateFormat.format(new Date()));
		tvTimeEnd.setText(dateFormat.format(new Date()));
		tvTimeBegin.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvTimeEnd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvTimeBegin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				is_time_begin = true;
				setDateTimeDialog();
			}
		});
		tvTimeEnd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				is_time_begin = false;
				setDateTimeDialog();
			}
		});
		btnTimeCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				}
		});
		btnTimeFinish.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CloudFileName Interface = new CloudFileName();
				if (fragmentCloud.nameDownload != null) {
					fragmentCloud.nameDownload.clear();
				}
				dialog.dismiss();
				fragmentCloud.shows.clear();
				fragmentCloud.queryMode = 2;
				FunctionAchieve.pageIndex = 1;
				FunctionAchieve.queryListTime(tvTimeBegin.getText().toString(), tvTimeEnd.getText().toString(),
						Interface);
			}
		});
		dialogShow(dialog, contentView);
		
	}
	/**
	 * Bottom sheet offering a name query or a date query; each button dismisses the sheet before
	 * opening the next dialog.
	 */
	private void eMailSet() {
		final Dialog dialog = new Dialog(this, R.style.cloud_history);
		View contentView = getLayoutInflater().inflate(R.layout.cloud_history_select, null);

		Button btnQueryFilename = (Button) contentView.findViewById(R.id.btn_query_filename);
		Button btnQueryTime = (Button) contentView.findViewById(R.id.btn_query_time);
		Button btnCancel = (Button) contentView.findViewById(R.id.btn_cancel);

		btnQueryFilename.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				setFileNameDialog();
			}
		});
		btnQueryTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				setTimeDialog();
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setContentView(contentView);
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.BOTTOM;
		window.setAttributes(params);
		dialog.show();
	}

	/**
	 * The full-width, content-high window size is applied after show(), on the dialog's live
	 * window.
	 */
	private void dialogShow(final Dialog dialog,View contentView){
		dialog.setContentView(contentView);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		dialog.setCancelable(true);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
	}
	/**
	* 设置日期对话框设置
	*/
	private void setDateTimeDialog() {
		// Wheel values: years 1970 through 2169, months "01" to "12", days "01" to "31" whatever
		// the month.
		String[] years = new String[200];
		String[] months = new String[12];
		String[] days = new String[31];
		for (int index = 0; index < years.length; index++) {
			years[index] = String.valueOf(START_YEAR + index);
		}
		for (int index = 0; index < months.length; index++) {
			months[index] = String.valueOf(index + 1);
			if (months[index].length() < 2) {
				months[index] = "0" + months[index];
			}
		}
		for (int index = 0; index < days.length; index++) {
			days[index] = String.valueOf(index + 1);
			if (days[index].length() < 2) {
				days[index] = "0" + days[index];
			}
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View selectDateView = inflater.inflate(R.layout.time_picker, null);
		// The wheels start at the current date in GMT+8: year Y at index Y - 1970, the 0-based
		// month as it is, day d at index d - 1.
		final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		int curYear = c.get(Calendar.YEAR);
		int curMonth = c.get(Calendar.MONTH);
		int curDate = c.get(Calendar.DATE);
		final WheelView5 yearWheelView = (WheelView5) selectDateView.findViewById(R.id.yearwheel);
		final WheelView5 monthWheelView = (WheelView5) selectDateView.findViewById(R.id.monthwheel);
		final WheelView5 dateWheelView = (WheelView5) selectDateView.findViewById(R.id.daywheel);

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));

		builder.setView(selectDateView);


		yearWheelView.setAdapter(new com.lanbera.widget.StrericWheelAdapter(years));
		yearWheelView.setCurrentItem(curYear - START_YEAR);
		// All three wheels are cyclic, so scrolling past the last value wraps around to the first.
		yearWheelView.setCyclic(true);
		yearWheelView.setInterpolator(new AnticipateOvershootInterpolator());

		monthWheelView.setAdapter(new com.lanbera.widget.StrericWheelAdapter(months));
		monthWheelView.setCurrentItem(curMonth);
		monthWheelView.setCyclic(true);
		monthWheelView.setInterpolator(new AnticipateOvershootInterpolator());

		dateWheelView.setAdapter(new com.lanbera.widget.StrericWheelAdapter(days));
		dateWheelView.setCurrentItem(curDate - 1);
		dateWheelView.setCyclic(true);
		dateWheelView.setInterpolator(new AnticipateOvershootInterpolator());
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sets the process-wide default zone to GMT+8 and gives dateFormat the same zone,
				// so the Calendar below and the formatting agree.
				TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
				dateFormat.setTimeZone(TimeZone.getDefault());
				Calendar calen = Calendar.getInstance();
				// The month wheel index is 0-based like Calendar.MONTH; Calendar is lenient by
				// default, so month index 3 with day 31 rolls over and is shown as the 1st of the
				// next month.
				calen.set(
						Integer.parseInt(yearWheelView.getCurrentItemValue()),
						monthWheelView.getCurrentItem(), dateWheelView.getCurrentItem()+1);
				long time = calen.getTimeInMillis();
				// Writes into the label that opened the picker; the null checks cover a label that
				// has not been created yet.
				if (is_time_begin) {
					if (tvTimeBegin != null) {
						tvTimeBegin.setText(dateFormat.format(time));
					}
				} else {
					if (tvTimeEnd != null) {
						tvTimeEnd.setText(dateFormat.format(time));
					}
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Callback passed to each FunctionAchieve query; it hands the returned names to the static
	 * fragmentCloud, which is why the class can be static.
	 */
	static class CloudFileName implements CloudInterface {
		@Override
		public void setFileName(ArrayList<String> fileSet) {
			fragmentCloud.updateCloudFile(fileSet);
		}
	}
}
