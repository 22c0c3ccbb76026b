/*
 * Shows saved measurement records in one of two lists, chosen by the "key" argument: 0 for the
 * ordinary history list and 1 for the calibration (standard) list. Rows are copied from the
 * application-wide lists in MyApplication into static lists here. Moving a record between lists
 * and single deletes change both copies by index, so the two must stay aligned. A tap opens a
 * record: a worker thread reads its XML files into MyApplication and posts back to the fragment's
 * own handler, which closes the progress dialog and signals the outer handler. A long press opens
 * HistoryHandleDialog; numbered messages handled in HandlerFragment select, move and delete rows,
 * and bulk deletes and standard selection run on threads that report back with further messages.
 */
package com.lanbera.sis_20.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbera.frame.file.ManageFile;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.HistoryDataListAdapter;
import com.lanbera.sis_20.app.APP;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HandlerList;
import com.lanbera.sis_20.bean.HistoryData;
import com.lanbera.sis_20.bean.HistorySpectrum;
import com.lanbera.sis_20.dialog.HistoryHandleDialog;
import com.lanbera.sis_20.dialog.ProgressDialog;
import com.lanbera.sis_20.tool.BaseTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class HistoryFragment extends Fragment {

	/**
	 * The history and calibration lists are static, so every instance of the fragment reads and
	 * replaces the same two lists; each is rebuilt in onActivityCreated.
	 */
	public static  List<HistoryData> historyDatas;
	public static  List<HistoryData> historyDatas_standard;
	public static  List<HistoryData> historyDatas_cloud;
	/**
	 * True from a long press until the handling dialog is cancelled; while it is set, item taps do
	 * nothing.
	 */
	private static boolean is_LongClick;
	
	private static ListView history_data_list,history_data_list2;
	public HistoryDataListAdapter listAdapter,listAdapter2;

	/**
	 * Each list's item-click listener reads its own delete flag: when it is set, a tap toggles the
	 * row's selection instead of opening the record. _0 belongs to the history list and _1 to the
	 * calibration list.
	 */
	public static boolean is_delete_mode_0 = false;//启动删除模式
	public static boolean is_delete_mode_1 = false;//启动删除模式
	public static boolean is_delete_mode_2 = false;//启动删除模式
	public static boolean is_select_all_0 = false;//启动全选模式
	public static boolean is_select_all_1 = false;//启动全选模式
	/**
	 * Row index of the last long press; messages 1003 and 1004 act on the row at this index.
	 */
	public static int select_position;
	private static View view;
	private HandlerFragment handler;
	private HistoryData historyData;
	/**
	 * Which list this instance shows; onCreate replaces the default with the "key" argument.
	 */
	private int key = 1000;
	protected static ImageLoader imageLoader = ImageLoader.getInstance();
	private static Context context;
	private ProgressDialog progressDialog;
	/**
	 * Shared by the delete threads: deletedCount counts rows already removed, so index i of the
	 * original list is found at i - deletedCount in the shrinking one.
	 */
	private int deletedCount = 0;
	private int listSize = 0;
	DisplayImageOptions options;
	private static boolean is_first = true;
	public static int standard_orientation, history_orientation;
	private HistoryHandleDialog dialog;
	/**
	 * Column placement handed to adapters and dialogs; it is stamped on the first row of each
	 * list, and single deletes move it to the new first row.
	 */
	public static int[] place;
	private Bundle bundle;
	
	
	/**
	 * Rows copied so far from MyApplication.historyDatas and MyApplication.historyDatas_standard;
	 * the scroll listeners copy the rest once the user reaches the end.
	 */
	private int iHistoryDataNum1 = 0;
	private int iHistoryDataNum2 = 0;
	/**
	 * Index just past the last visible row, updated on every scroll.
	 */
	private int iVisible1 = 0 ;
	private int iVisible2 = 0 ;
	/**
	 * Outer handler passed to the constructor; it receives 1001 after a bulk delete and 1002 once
	 * a record has been opened.
	 */
	private Handler handler2;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The arguments must carry "key"; if the fragment has no arguments, bundle is null and the
		// next call throws.
		Bundle bundle = getArguments();
		key = bundle.getInt("key");
		
		// Image options given to each adapter: the camera_1 drawable is shown while loading, for
		// empty URIs and on failure, and images are cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.camera_1)        
		.showImageForEmptyUri(R.drawable.camera_1)
		.showImageOnFail(R.drawable.camera_1)      
		.cacheInMemory(true)                       
		.cacheOnDisc(true)                         
		.displayer(new RoundedBitmapDisplayer(0))
		.build();                                  
		
	}
		
	/**
	 * Registers this fragment's handler in MyApplication.hList under name: every entry whose tag
	 * equals name gets the new handler, and a new entry is added only if none matched. onDestroy
	 * removes it again.
	 */
	public HistoryFragment(Context context2,Handler handler_, String name, ImageLoader imageLoader_) {
		
		context = context2;
		handler2 = handler_;
		handler = new HandlerFragment();	
		boolean b = false;
		for(int i = 0; i < MyApplication.hList.size();i++){
			if(MyApplication.hList.get(i).getTag().equals(name)){
				MyApplication.hList.get(i).setHandler(handler);				
				b = true;						
			}			
		}
		if(!b){
			HandlerList hl =  new HandlerList();
			hl.setHandler(handler);
			hl.setTag(name);
			MyApplication.hList.add(hl);
		}	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Kept in a static field because onActivityCreated looks up its child views through it.
		view = inflater.inflate(R.layout.history_list, container, false);				
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both lists are rebuilt in full from the application lists, so the counters end equal to
		// their sizes and the scroll loaders only pick up rows added to the application lists
		// later.
		historyDatas = new ArrayList<HistoryData>();
		historyDatas_standard = new ArrayList<HistoryData>();
		iHistoryDataNum1 = 0;
		iHistoryDataNum2 = 0;
		for(int i = 0; i < MyApplication.historyDatas.size();i++){
			historyDatas.add(MyApplication.historyDatas.get(i));
			iHistoryDataNum1++;
		}
		for(int i = 0; i < MyApplication.historyDatas_standard.size();i++){
			historyDatas_standard.add(MyApplication.historyDatas_standard.get(i));
			iHistoryDataNum2++;
		}

		// Without a stored placement, the plain order of six columns is used.
		place = MyApplication.place;
		if(place == null){
			place = new int[]{0,1,2,3,4,5};
		}
		// The text view holds the key as text and is hidden.
		TextView tv = (TextView) view.findViewById(R.id.text);
		tv.setText(key+"");
		tv.setVisibility(View.GONE);
		history_data_list = (ListView) view.findViewById(R.id.history_data_list);
		history_data_list2 = (ListView) view.findViewById(R.id.history_data_list2);

		// Only the list for this key is made visible and wired up; any other key leaves both lists
		// as inflated, with no adapter.
		switch (key) {
		case 0:			
			history_data_list.setVisibility(View.VISIBLE);
			is_delete_mode_0 = false;
			change_history_data1();
			break;

		case 1:
			history_data_list2.setVisibility(View.VISIBLE);
			is_delete_mode_1 = false;
			change_history_data2();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the handling dialog for the row at position in datas, passing i as the list key along
	 * with both handlers and the placement array.
	 */
	private void ManageData(final Handler handler,final int i,final List<HistoryData> datas,final int position){		
		dialog = new HistoryHandleDialog(context, R.style.save_DialogTheme,handler2, handler, i, place, datas, position);

		Window window = dialog.getWindow();		
		WindowManager.LayoutParams params = window.getAttributes();
		// Zero offsets keep the window at its gravity position.
		params.x = 0;
		params.y = 0;		
		window.setAttributes(params);		
		
		// Cancelling ends the long-press state so taps work again, stamps place back on the first
		// row of both lists and redraws both adapters; 1014 and 1015 end by cancelling the dialog,
		// so single deletes pass through here too.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {				
				is_LongClick = false;				
				if(historyDatas != null && historyDatas.size() > 0){
					historyDatas.get(0).setPlace(place);
				}
				if(historyDatas_standard != null && historyDatas_standard.size() > 0 ){
					historyDatas_standard.get(0).setPlace(place);
				}
				if(listAdapter != null){
					listAdapter.notifyDataSetChanged();
				}
				if(listAdapter2 != null){
					listAdapter2.notifyDataSetChanged();	
				}				
			}
		});
		dialog.show();	
	}
	
	
	//主页的历史记录
	public void change_history_data1() {
		// The first row carries the current placement before the adapter is built from the list.
		if(historyDatas != null && historyDatas.size() >0){
			historyDatas.get(0).setPlace(place);
		}
		// The adapter is built over the static list itself, so adding or removing rows in
		// historyDatas and then calling notifyDataSetChanged updates the view.
		listAdapter = new HistoryDataListAdapter(context, historyDatas,place,0,is_delete_mode_0,handler,options,imageLoader);
		history_data_list.setAdapter(listAdapter);
		history_data_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				// Returning false from the long-press listener leaves the event unconsumed, so a
				// click may follow; is_LongClick keeps that click from acting.
				if (!is_LongClick) {
					// In delete mode a tap flips the row's selection and message 1000 redraws the
					// list.
					if (is_delete_mode_0) {

						if (historyDatas.get(position).isIs_select()) {
							historyDatas.get(position).setIs_select(false);
						} else {
							historyDatas.get(position).setIs_select(true);
						}
						Message msg = new Message();
						msg.what = 1000;
						handler.sendMessage(msg);
						
					} else {

						// Outside delete mode, a confirmation dialog asks before opening the
						// record.
						new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
						.setTitle(context.getResources().getString(R.string.see))
						.setMessage(context.getResources().getString(R.string.examine_history))
						.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								// The record is loaded off the handler thread: its list goes to
								// MyApplication.datas, the spectrum count comes from the Spectrum
								// file, and data and path come from the Data file; after a 100 ms
								// pause 1016 is posted. For a record named R1 the files are
								// DATA_PATH/R1/R1_Spectrum.xml and DATA_PATH/R1/R1_Data.xml.
								Thread thread = new Thread(){
									@Override
									public void run() {
										MyApplication.datas = historyDatas.get(position).getList();
										MyApplication.spectrum_num = BaseTools.read_spectrum(APP.DATA_PATH + "/" + historyDatas.get(position).getName() + "/" + historyDatas.get(position).getName() + "_" + "Spectrum" + ".xml").getSpectrum_num();
										HistoryData historydata = BaseTools.read_data(APP.DATA_PATH + "/" + historyDatas.get(position).getName() + "/" + historyDatas.get(position).getName() + "_" + "Data" + ".xml") ;
										MyApplication.data = historydata.getData();
										System.out.println("88888888 MyApplication.path = " + MyApplication.path);
										MyApplication.path = historydata.getPath();				
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}	
										Message msg = new Message();
										msg.what = 1016;
										handler.sendMessage(msg);
									}
								};
								thread.start();
								// 1002 is posted right after the thread starts, so the progress
								// dialog shows while reading runs; 1016 closes it.
								Message msg = new Message();
								msg.what = 1002;
								handler.sendMessage(msg);
							}
						})
						.setNegativeButton(context.getResources().getString(R.string.cancel), null).show();						
					}
				}
			}
		});
		history_data_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,final int position, long arg3) {

				// Remembers the row for 1003 and opens the handling dialog over the history list.
				is_LongClick = true;
				select_position = position;
				ManageData(handler,key,historyDatas,position);
				return false;				
			}
		});
		history_data_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// Loads the remaining rows once the visible end reaches the copied count. Example:
				// with 20 rows copied and rows 12 to 19 visible, iVisible1 = 12 + 8 = 20; if the
				// application list has 25 rows, rows 20 to 24 are appended and the count becomes
				// 25.
				if(iVisible1 >= iHistoryDataNum1 && iHistoryDataNum1 < MyApplication.historyDatas.size()){
					Toast.makeText(context, context.getResources().getString(R.string.load_more), Toast.LENGTH_SHORT).show();
					for(int i = iHistoryDataNum1; i < MyApplication.historyDatas.size(); i++){
						historyDatas.add(MyApplication.historyDatas.get(i));
						iHistoryDataNum1++;
					}
				}
				// Runs on every scroll state change, whether or not rows were added.
				listAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
				// arg1 is the first visible index and arg2 the number of visible rows, so their
				// sum is the index just past the last visible row.
				iVisible1 = arg1 +arg2 ;
			}
		});
	}

	//校准列表
	public void change_history_data2() {
		// Same wiring as change_history_data1, for the calibration list, with message 1001 instead
		// of 1000 and 1 passed to the adapter.
		if(historyDatas_standard != null && historyDatas_standard.size() > 0 ){
			historyDatas_standard.get(0).setPlace(place);
		}
		listAdapter2 = new HistoryDataListAdapter(context, historyDatas_standard,place,1, is_delete_mode_1,handler,options,imageLoader);
		history_data_list2.setAdapter(listAdapter2);

		history_data_list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {

				if (!is_LongClick) {
					if (is_delete_mode_1) {

						if (historyDatas_standard.get(position).isIs_select()) {
							historyDatas_standard.get(position).setIs_select(false);
						} else {
							historyDatas_standard.get(position).setIs_select(true);
						}
						Message msg = new Message();
						msg.what = 1001;
						handler.sendMessage(msg);
					
					}else{ 

						new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
						.setTitle(context.getResources().getString(R.string.see))
						.setMessage(context.getResources().getString(R.string.examine_history))
						.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								Thread thread = new Thread(){
									@Override
									public void run() {
										// Same loading as for the history list, read from the
										// calibration row.
										MyApplication.datas = historyDatas_standard.get(position).getList();
										MyApplication.spectrum_num = BaseTools.read_spectrum(APP.DATA_PATH + "/" + historyDatas_standard.get(position).getName() + "/" + historyDatas_standard.get(position).getName() + "_" + "Spectrum" + ".xml").getSpectrum_num();
										HistoryData historydata = BaseTools.read_data(APP.DATA_PATH + "/" + historyDatas_standard.get(position).getName() + "/" + historyDatas_standard.get(position).getName() + "_" + "Data" + ".xml") ;
										MyApplication.data = historydata.getData();
										System.out.println("77777777 MyApplication.path = " + MyApplication.path);
										MyApplication.path = historydata.getPath();											
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										Message msg = new Message();
										msg.what = 1016;
										handler.sendMessage(msg);		
									}
								};
								thread.start();
								Message msg = new Message();
								msg.what = 1002;
								handler.sendMessage(msg);

							}
						}).setNegativeButton(context.getResources().getString(R.string.cancel), null)
						.show();									
					}
				}
			}
		});


		history_data_list2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,final int position, long arg3) {

				is_LongClick = true;
				select_position = position;
				// A long press on the calibration list opens the same dialog over
				// historyDatas_standard; 1004 then acts on select_position.
				ManageData(handler,key,historyDatas_standard,position);		
				return false;
			}
		});
		
		
		history_data_list2.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// Unlike the history list, this adapter is refreshed only when rows were appended.
				if(iVisible2 >= iHistoryDataNum2 && iHistoryDataNum2 < MyApplication.historyDatas_standard.size()){
					Toast.makeText(context, context.getResources().getString(R.string.load_more), Toast.LENGTH_SHORT).show();
					for(int i = iHistoryDataNum2; i < MyApplication.historyDatas_standard.size(); i++){
						historyDatas_standard.add(MyApplication.historyDatas_standard.get(i));
						iHistoryDataNum2++;
					}
				    listAdapter2.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
				iVisible2 = arg1 +arg2 ;
			}
		});
	}

	/**
	 * Reloads the whole application history list into the static list and stamps the placement on
	 * the first row again; listAdapter must already exist, so change_history_data1 has to run
	 * first.
	 */
	public void updateHistory(){
		historyDatas.clear();
		for(HistoryData hData : MyApplication.historyDatas){
			historyDatas.add(hData);
		}
		if(historyDatas.size() >0){
			historyDatas.get(0).setPlace(place);
		}
		listAdapter.notifyDataSetChanged();		
	}
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Drops this fragment's handler from the shared registry filled in the constructor.
		MyApplication.removeHandler(handler);
		super.onDestroy();
	}

	/**
	 * Created with no looper argument, so it runs messages on the thread that built the fragment;
	 * list and adapter changes made here happen on that thread.
	 */
	private class HandlerFragment extends Handler {		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				listAdapter.notifyDataSetChanged();
				break;
			case 1001:
				listAdapter2.notifyDataSetChanged();
				break;
			case 1002: //显示读取进度
				// Picks the progress dialog type from HistoryActivity.dataType: 1 gives 4, 2 gives
				// 12, and anything else gives 3.
				int screenType = 3;
				if(HistoryActivity.dataType == 1){
					screenType = 4;
				}else if(HistoryActivity.dataType == 2){
					screenType = 12;
				}
				progressDialog = new ProgressDialog(context, R.style.Dialog_style, screenType, false);
				progressDialog.show();
				break;
				
				
			case 1003: // 将选择的历史数据设置为标准,并且拷贝到校准列表
				
				// The long-pressed row moves to the top of the calibration lists only after its
				// standard flag is saved; the same index is then removed from the fragment list
				// and the application list, which needs both to hold the same rows in the same
				// order.
				historyData = historyDatas.get(select_position); // 根据所选位置
				historyData.setIs_standard(true); // 设置当前数据为标准主曲线
				boolean b = BaseTools.save_data(historyData); // 保存修改的值
				if (b) {
					
					Toast.makeText(context, context.getResources().getString(R.string.set_succeed), Toast.LENGTH_SHORT).show();
					historyDatas_standard.add(0, historyData); // 经过修改后的数据加入校准列表
					historyDatas.remove(select_position); // 移除历史数据对应的值
					MyApplication.historyDatas_standard.add(0, historyData);
					MyApplication.historyDatas.remove(select_position);
					
					listAdapter.notifyDataSetChanged();
					
				} else {
					Toast.makeText(context, context.getResources().getString(R.string.set_false), Toast.LENGTH_SHORT).show();
				}
				break;
			case 1004: // 将选择的标准数据转为普通数据，即拷贝到历史数据列表,选中的对比数据则删除其XML文件
				
				historyData = historyDatas_standard.get(select_position); // 根据所选位置
				historyData.setIs_standard(false); // 取消当前数据的标准状态
				// If this row was the selected standard, the contrast file is deleted and contrast
				// mode is turned off before the flag is cleared and saved.
				if (historyData.isIs_standard_select()) {
					// 删除对比数据文件
					File file = new File(APP.CONTRAST_DATA_PATH + "/" + "contrast_data" + ".xml");
					ManageFile.deleteFile(file);
					MyApplication.is_contrast_mode = false;
				}
				historyData.setIs_standard_select(false);  //取消标准选择
				boolean b2 = BaseTools.save_data(historyData); // 保存修改的值
				if (b2) {
					Toast.makeText(context, context.getResources().getString(R.string.set_succeed), Toast.LENGTH_SHORT).show();
					historyDatas.add(0, historyData); // 经过修改后的数据加入历史数据列表
					historyDatas_standard.remove(select_position); // 移除校准列表对应的值
					MyApplication.historyDatas.add(0, historyData);
					MyApplication.historyDatas_standard.remove(select_position);
					listAdapter2.notifyDataSetChanged();
				} else {
					Toast.makeText(context, context.getResources().getString(R.string.set_false), Toast.LENGTH_SHORT).show();
				}
				break;
			case 1005:
				System.out.println("tttt...."+0+""+key);
				// Turns on delete mode for the history list, so taps toggle selection from now on.
				is_delete_mode_0 = true;
				listAdapter.notifyDataSetChanged();
				break;
				
			case 1006:
				System.out.println("tttt...."+1+""+key);
				is_delete_mode_1 = true;
				listAdapter2.notifyDataSetChanged();
				break;
			case 1007: // ---全选
				// Select-all marks only the rows copied so far, not rows that are still only in
				// the application list.
				for (int i = 0; i < historyDatas.size(); i++) {
					historyDatas.get(i).setIs_select(true);
				}
				listAdapter.notifyDataSetChanged();
				is_select_all_0 = true;
				break;
			case 1008: // ---全选
				for (int i = 0; i < historyDatas_standard.size(); i++) {
					historyDatas_standard.get(i).setIs_select(true);
				}
				listAdapter2.notifyDataSetChanged();
				is_select_all_1 = true;
				break;
			case 1009: // 取消全选
				for (int i = 0; i < historyDatas.size(); i++) {
					historyDatas.get(i).setIs_select(false);
				}
				listAdapter.notifyDataSetChanged();
				is_select_all_0 = false;
				break;
			case 1010: // 取消全选
				for (int i = 0; i < historyDatas_standard.size(); i++) {
					historyDatas_standard.get(i).setIs_select(false);
				}
				listAdapter2.notifyDataSetChanged();
				is_select_all_1 = false;
				break;
			case 1011: // 历史记录删除
				// Bulk delete of the selected history rows; the type 5 progress dialog stays up
				// until 1017.
				progressDialog = new ProgressDialog(context, R.style.Dialog_style, 5, true);
				progressDialog.show();
				
				new Thread(){
					// The rows go from a copy, so the shown list changes only when 1017 hands
					// it back on the handler thread.
					private final List<HistoryData> historyDatas = new ArrayList<HistoryData>(HistoryFragment.historyDatas);

					@Override
					public void run() {
						// Counts the selected rows first, so the progress text can show the total.
						deletedCount = 0;
						listSize = historyDatas.size();
						
						int size = 0;
						
						for(int i = 0; i < listSize; i++){
							if(historyDatas.get(i - deletedCount).isIs_select()){
								size++;
							}
						}
						progressDialog.setProgress(size+"/"+size,1002);	
						
						// Each removal shifts later rows down by one, so the original index i is
						// read at i - deletedCount. Example: with rows 0 to 3 and rows 1 and 3
						// selected, i=1 removes index 1 and deletedCount becomes 1; i=3 then reads
						// index 2, which was row 3, and removes it.
						for(int i = 0; i < listSize; i++){
							if(historyDatas.get(i - deletedCount).isIs_select()){				
								// Deletes the row's Data and Spectrum files first, then its folder
								// under DATA_PATH.
								File file_data = new File(APP.DATA_PATH + "/" + historyDatas.get(i - deletedCount).getName() + "/" + historyDatas.get(i - deletedCount).getName() + "_" + "Data" + ".xml");
								ManageFile.deleteFile(file_data);
								File file_spectrum = new File(APP.DATA_PATH + "/" + historyDatas.get(i - deletedCount).getName() + "/" + historyDatas.get(i - deletedCount).getName() + "_" + "Spectrum" + ".xml");
								ManageFile.deleteFile(file_spectrum);
								File file = new File(APP.DATA_PATH + "/" + historyDatas.get(i - deletedCount).getName());
								ManageFile.deleteFile(file);
								
								// The application list drops the row by object, not by index, so
								// its order need not match the copy.
								MyApplication.historyDatas.remove(historyDatas.get(i - deletedCount));
								historyDatas.remove(i - deletedCount);
								// Progress counts down: with two rows selected it shows 2/2 before
								// the first removal is counted, then 1/2.
								progressDialog.setProgress(size - deletedCount+"/"+size,1002);	
								deletedCount++;							
							}
						}
						// Leaves delete mode and hands the shortened copy to 1017 on the handler
						// thread.
						is_delete_mode_0 = false;
						Message msg = new Message();
						msg.what = 1017;
						msg.obj = historyDatas;
						handler.sendMessage(msg);	
					}
				}.start();
				break;
			case 1012: // 校准记录删除
				// Same as 1011 for the calibration list, with dialog type 6 and result message
				// 1018; deleting a row that was the selected standard also deletes the contrast
				// file and ends contrast mode.
				progressDialog = new ProgressDialog(context, R.style.Dialog_style, 6, true);
				progressDialog.show();
				
				new Thread(){
					// The rows go from a copy, so the shown list changes only when 1018 hands
					// it back on the handler thread.
					private final List<HistoryData> historyDatas_standard = new ArrayList<HistoryData>(HistoryFragment.historyDatas_standard);

					@Override
					public void run() {
						deletedCount = 0;
						listSize = historyDatas_standard.size();
						
						int size = 0;
						
						for(int i = 0; i < listSize; i++){
							if(historyDatas_standard.get(i - deletedCount).isIs_select()){
								size++;
							}
						}
						progressDialog.setProgress(size+"/"+size,1002);	
						
						for(int i = 0; i < listSize; i++){
							if(historyDatas_standard.get(i - deletedCount).isIs_select()){				
								if(historyDatas_standard.get(i - deletedCount).isIs_standard_select()){
									File file = new File(APP.CONTRAST_DATA_PATH + "/" + "contrast_data" + ".xml");
									ManageFile.deleteFile(file);
									MyApplication.is_contrast_mode = false;
								}
								File file_data = new File(APP.DATA_PATH + "/" + historyDatas_standard.get(i - deletedCount).getName() + "/" + historyDatas_standard.get(i - deletedCount).getName() + "_" + "Data" + ".xml");
								ManageFile.deleteFile(file_data);
								File file_spectrum = new File(APP.DATA_PATH + "/" + historyDatas_standard.get(i - deletedCount).getName() + "/" + historyDatas_standard.get(i - deletedCount).getName() + "_" + "Spectrum" + ".xml");
								ManageFile.deleteFile(file_spectrum);
								File file = new File(APP.DATA_PATH + "/" + historyDatas_standard.get(i - deletedCount).getName());
								ManageFile.deleteFile(file);
								
								MyApplication.historyDatas_standard.remove(historyDatas_standard.get(i - deletedCount));
								historyDatas_standard.remove(i - deletedCount);
								progressDialog.setProgress(size - deletedCount+"/"+size,1002);	
								deletedCount++;							
							}
						}
						is_delete_mode_1 = false;				
						Message msg = new Message();
						msg.what = 1018;
						msg.obj = historyDatas_standard;
						handler.sendMessage(msg);	
					}
				}.start();
				break;
			case 1013: //设置为标准曲线
				progressDialog = new ProgressDialog(context, R.style.Dialog_style, 7, true);
				progressDialog.show();
				// The position comes in the message data and the thread reads it later, so the
				// bundle is kept in a field.
				bundle = msg.getData();
				
				new Thread(){
					@Override
					public void run() {
						// Clears and saves the standard selection on every calibration row first,
						// so afterwards only the chosen row carries it.
						for(int i = 0; i< historyDatas_standard.size(); i++){
							if(historyDatas_standard.get(i).isIs_standard_select()){
								historyDatas_standard.get(i).setIs_standard_select(false);
								BaseTools.save_data(historyDatas_standard.get(i));
							}
						}
						historyDatas_standard.get(bundle.getInt("position")).setIs_standard_select(true);
						historyData = new HistoryData();
						historyData = historyDatas_standard.get(bundle.getInt("position"));
						// The spectrum count is read and the contrast copy written only if saving
						// the row succeeds; the contrast file is read back into the MyApplication
						// contrast fields only if that write succeeds. 1019 is posted in every
						// case, which closes the dialog.
						boolean b2 = BaseTools.save_data(historyData); 
						if (b2) {
							HistorySpectrum his = BaseTools.read_spectrum(APP.DATA_PATH + "/" + historyData.getName() + "/" + historyData.getName() + "_" + "Spectrum" + ".xml");
							historyData.setSpectrum_num(his.getSpectrum_num());							
							boolean b3 = BaseTools.save_contrast_data(historyData); 
							if (b3) {			          //新建拷贝校准列表
								HistoryData historydata = BaseTools.read_contrast_data(APP.CONTRAST_DATA_PATH + "/" + "contrast_data" + ".xml"); //读取校准XML文件
								MyApplication.contrast_datas = historydata.getList();   //校准记录
								MyApplication.contrast_data = historydata.getData();   //校准记录
								MyApplication.contrast_spectrum_num = his.getSpectrum_num();
							}
						}

						Message msg = new Message();
						msg.what = 1019;
						handler.sendMessage(msg);				
					}
				}.start();
				break;
				
			case 1014: //历史记录删除
				bundle = msg.getData();
				// Deletes one history row chosen in the handling dialog: its Data and Spectrum
				// files and folder go first, then the row at the same index in both lists.
				int position1 = bundle.getInt("position");
				File file_data = new File(APP.DATA_PATH + "/" + historyDatas.get(position1).getName() + "/" + historyDatas.get(position1).getName() + "_" + "Data" + ".xml");
				ManageFile.deleteFile(file_data);
				File file_spectrum = new File(APP.DATA_PATH + "/" + historyDatas.get(position1).getName() + "/" + historyDatas.get(position1).getName() + "_" + "Spectrum" + ".xml");
				ManageFile.deleteFile(file_spectrum);
				File file = new File(APP.DATA_PATH + "/" + historyDatas.get(position1).getName());
				ManageFile.deleteFile(file);				
				// When the first row is deleted, its placement moves to the next row, which
				// becomes the first.
				if(position1 ==0 && historyDatas.size() >= 2){
					historyDatas.get(1).setPlace(historyDatas.get(0).getPlace());
				}
				historyDatas.remove(position1);
				MyApplication.historyDatas.remove(position1);
				listAdapter.notifyDataSetChanged();
				
				// Cancelling the dialog runs its cancel listener, which clears the long-press
				// state and stamps the placement again.
				dialog.cancel();

				break;
				
			// Same as 1014 for the calibration list; if the row was the selected standard, the
			// contrast file is also deleted and contrast mode ends.
			case 1015: //校准记录删除
				bundle = msg.getData();
				int position2 = bundle.getInt("position");
				File file_data2 = new File(APP.DATA_PATH + "/" + historyDatas_standard.get(position2).getName() + "/" + historyDatas_standard.get(position2).getName() + "_" + "Data" + ".xml");
				ManageFile.deleteFile(file_data2);
				File file_spectrum2 = new File(APP.DATA_PATH + "/" + historyDatas_standard.get(position2).getName() + "/" + historyDatas_standard.get(position2).getName() + "_" + "Spectrum" + ".xml");
				ManageFile.deleteFile(file_spectrum2);
				File file2 = new File(APP.DATA_PATH + "/" + historyDatas_standard.get(position2).getName());
				ManageFile.deleteFile(file2);	
				if (historyDatas_standard.get(position2).isIs_standard_select()) {
					File contrast_file = new File(APP.CONTRAST_DATA_PATH + "/" + "contrast_data" + ".xml");
					ManageFile.deleteFile(contrast_file);
					MyApplication.is_contrast_mode = false;
				}
				if(position2 ==0 && historyDatas_standard.size() >= 2){
					historyDatas_standard.get(1).setPlace(historyDatas_standard.get(0).getPlace());
				}
				historyDatas_standard.remove(position2);
				MyApplication.historyDatas_standard.remove(position2);
				listAdapter2.notifyDataSetChanged();
					
				dialog.cancel();
				
				break;
				
			case 1016: //点击查阅图标
				// Reached once the worker thread has loaded the record: sets startTest, refreshes
				// the UI through MyApplication, closes the progress dialog shown by 1002 and sends
				// 1002 to the outer handler.
				MyApplication.startTest = true;
				MyApplication.refurbish_UI();				
				progressDialog.cancel();				
				Message msg2 = new Message();
				msg2.what = 1002;
				handler2.sendMessage(msg2);				
				break;
			case 1017:
				// Replaces the static list with the shortened copy from the 1011 thread, clears
				// select-all and tells the outer handler with 1001 before closing the progress
				// dialog.
				historyDatas = (List<HistoryData>) msg.obj;
				listAdapter.notifyDataSetChanged();
				is_select_all_0 = false;
				Toast.makeText(context, context.getResources().getString(R.string.delete_succeed), Toast.LENGTH_SHORT).show();

				Message msg3 = new Message();
				msg3.what = 1001;
				handler2.sendMessage(msg3);
				progressDialog.cancel();
				

				break;
			case 1018:
				// Same ending as 1017, for the copy from the 1012 thread.
				historyDatas_standard = (List<HistoryData>) msg.obj;
				listAdapter2.notifyDataSetChanged();
				is_select_all_1 = false;
				Toast.makeText(context, context.getResources().getString(R.string.delete_succeed), Toast.LENGTH_SHORT).show();

				Message msg4 = new Message();
				msg4.what = 1001;
				handler2.sendMessage(msg4);
				progressDialog.cancel();
				

				break;
			case 1019:
				
				// Ends the 1013 work: redraws the calibration list and closes its progress dialog.
				listAdapter2.notifyDataSetChanged();
				progressDialog.cancel();
				
				break;
			default:
				break;
			}
		}
	}
}
