/*
 * Shows one page of measurement results, chosen by the int "key" read from the fragment arguments:
 * a spectrum chart with a touch cursor and value list (0), a reorderable list of all values with
 * explanations (1), three chromaticity diagrams (2 to 4), a diagram of selected regions (5), two
 * rendering-index charts (6, 7), eleven switchable TM-30/TLCI views (8) or a photo (9). The
 * constructor registers the Handler in MyApplication.hList under a tag, and other code drives
 * refreshes by sending message codes to it. Message 3007 pulls the latest Data from MyApplication,
 * recomputes values, rebuilds the shared list through DealAllData and redraws whatever this key
 * shows. Most state is static, so every instance shares the list, row mapping, spectrum array and
 * chart bounds. onCreate must run before onActivityCreated, which binds only the views its key
 * needs, so messages should reach an instance whose views for that work are bound.
 */
package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.application.MyApplication.OVER_WEAK;
import static com.lanbera.sis_20.application.MyApplication.contrast_datas;
import static com.lanbera.sis_20.application.MyApplication.contrast_spectrum_num;
import static com.lanbera.sis_20.application.MyApplication.datas;
import static com.lanbera.sis_20.application.MyApplication.is_E;
import static com.lanbera.sis_20.application.MyApplication.is_connect;
import static com.lanbera.sis_20.application.MyApplication.is_contrast_mode;
import static com.lanbera.sis_20.application.MyApplication.is_eve_emes;
import static com.lanbera.sis_20.application.MyApplication.startTest;
import static com.lanbera.sis_20.application.MyApplication.start_wavelengh;
import static com.lanbera.sis_20.application.MyApplication.stop_wavelengh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbera.calculation.ParaCalculation;
import com.lanbera.frame.log.HLog;
import com.lanbera.frame.tool.ChangeByte;
import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.ListDataAdapter;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.DarwMode;
import com.lanbera.sis_20.bean.Data;
import com.lanbera.sis_20.bean.DataList;
import com.lanbera.sis_20.bean.HandlerList;
import com.lanbera.sis_20.bean.ListMode;
import com.lanbera.sis_20.bean.OneData;
import com.lanbera.sis_20.dialog.CameraDialog;
import com.lanbera.sis_20.dialog.SelectDialog;
import com.lanbera.sis_20.draw.ChartImage;
import com.lanbera.sis_20.draw.ChartSpectrum;
import com.lanbera.sis_20.draw.ChartView;
import com.lanbera.sis_20.draw.ChartView2;
import com.lanbera.sis_20.tool.BaseTools;
import com.lanbera.sis_20.tool.DealAllData;
import com.lanbera.sis_20.tool.Draw;
import com.lanbera.tlcical.TLCIView1;
import com.lanbera.tlcical.TLCIView2;
import com.lanbera.tlcical.TLCIView3;
import com.lanbera.tm30.TMView1;
import com.lanbera.tm30.TMView2;
import com.lanbera.tm30.TMView3;
import com.lanbera.tm30.TMView4;
import com.lanbera.tm30.TMView5;
import com.lanbera.tm30.TMView6;
import com.lanbera.tm30.TMView7;
import com.lanbera.tm30.TMView8;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each instance is one page of a pager. It implements OnTouchListener so that, for key 0, touches
 * on the chart frame move a wavelength cursor and update the readout texts.
 */
@SuppressLint({ "ValidFragment", "HandlerLeak" })
public class NewsFragment extends Fragment implements OnTouchListener {
	private CameraDialog dialog;
	public static final int CAMERA_RESULT = 8888;
	// Path of the photo last loaded by message 3007; it is compared with MyApplication.path so the
	// same file is not decoded again on every refresh.
	public static String now_path = "";
	private TextView one;
	private TextView area_set;
	private TextView two, contras_p;
	private ImageView camera = null;
	private View view;
	int width;
	// While false, onTouch ignores move and up events and returns false.
	public static boolean isDataInited = false;
	// Chromaticity coordinates (x,y), (u,v) and (u',v') parsed from Data in message 3007 and
	// passed to DrawCIEInit for keys 2, 3 and 4; they are static, so a later instance draws the
	// last values.
	public static float u;
	public static float v;
	public static float u_;
	public static float v_;
	public static float x;
	// Cleared once message 3007 reads a non-zero x; nothing shown here sets it back to true.
	public static boolean is_number_empty = true;
	public static float y;
	private Data data;
	// Upper wavelength passed to the spectrum chart; 3007 and onResume reset it from
	// stop_wavelengh.
	private static float end_wave = 780;
	private static Bitmap cameraBitmap;
	// Same value as the handler case that switches the TM-30/TLCI view.
	private static final int TM = 3014;
	public TMView1 tmView1;
	public TMView2 tmView2;
	public TMView3 tmView3;
	public TMView4 tmView4;
	public TMView5 tmView5;
	public TMView6 tmView6;
	public TMView7 tmView7;
	public TMView8 tmView8;
	public TLCIView1 tlciView1;
	public TLCIView2 tlciView2;
	public TLCIView3 tlciView3;
	public TextView tvTm30;
	// Eleven titles; index i is the title of the view that data_position i makes visible in
	// message 3014 and for key 8.
	private String[] pictureList;
	// Index of the TM-30/TLCI view to show, copied from MyApplication.data_position; it must lie
	// in 0..10 or indexing pictureList throws.
	public int data_position;
	// Key of the last instance that ran onActivityCreated; key 1 redraws the 1931 diagram when
	// this is at least 1.
	public static int history_key;

	// The handler field is already set here because field initializers run before the constructor
	// body, so the handler put into hList is the live one.
	@SuppressLint("ValidFragment")
	public NewsFragment(Context context, Handler scTransportHandler,
			String tag) {
		// key is still 0 here; onCreate reads the real key from the arguments later.
		Log.d(TAGNULL, "Tag=" + tag + " key=" + key);
		NewsFragment.context = context;
		this.handler2 = scTransportHandler;

		// Registers this instance's handler with its tag so other code can reach it by tag.
		HandlerList list = new HandlerList();
		list.setHandler(handler);
		list.setTag(tag);
		MyApplication.hList.add(list);

		// Only the tag "0" instance sets up the shared list order from the saved tag order in
		// MyApplication.data_place.
		if (tag.equals("0")) {
			datas_position = MyApplication.datas_position;
			NewsFragment.list = MyApplication.datas;
			data_place = MyApplication.data_place;
			// First run: record the list's current tag order as the saved order.
			if (data_place == null) {
				data_place = new int[NewsFragment.list.size()];
				for (int i = 0; i < NewsFragment.list.size(); i++) {
					data_place[i] = NewsFragment.list.get(i).getTag();
				}
				MyApplication.data_place = data_place;
			} else {
				// Rebuild the list in saved order. For data_place {3,1,2} and list tags [1,2,3]
				// the result is [3,1,2]. Entries whose tag is not in data_place are dropped, and a
				// tag saved twice adds its entry twice.
				List<OneData> inn = new ArrayList<OneData>();
				for (int i = 0; i < data_place.length; i++) {
					for (int j = 0; j < NewsFragment.list.size(); j++) {
						if (data_place[i] == NewsFragment.list.get(j).getTag()) {
							inn.add(NewsFragment.list.get(j));
						}
					}
				}
				NewsFragment.list = inn;
				// The reordered list is written back so MyApplication and this class hold the same
				// list object.
				MyApplication.datas = NewsFragment.list;
			}

		}
		// The order must match the data_position branches, which map indices 0..7 to tmView1..8
		// and 8..10 to tlciView1..3.
		pictureList = new String[] { context.getString(R.string.spec_depart),
				context.getString(R.string.rf_rg),
				context.getString(R.string.fidelity_depart),
				context.getString(R.string.color_vector),
				context.getString(R.string.chroma_change),
				context.getString(R.string.data_analyse),
				context.getString(R.string.color_change),
				context.getString(R.string.color_fidelity),
				context.getString(R.string.tlci_spic),
				context.getString(R.string.tlci_chart),
				context.getString(R.string.tlci_patches) };
	}

	private LayoutInflater inflater;

	private Bundle bundle;
	public static boolean is_first = true;
	// Static, so one region chart is created by the first instance to reach onActivityCreated and
	// reused after that.
	private static ChartImage chartImage;
	private static float start_wave = 380;
	// Set by accountXY so that the first selected mode sets the bounds and later ones only widen
	// them.
	private static boolean isFirst = true;
	private FrameLayout relat;
	// Row positions from MyApplication, passed to ListDataAdapter; while null or empty, Init_Data
	// leaves the chart geometry as it is.
	public static int datas_position[];
	// Tag order of the list, saved as a user preference; the constructor reads it and changePlace
	// rewrites it.
	public static int data_place[];
	// Flipped on every ACTION_DOWN of the chart frame.
	public static boolean is_glide = false;
	private ListDataAdapter adapter2;
	private ImageView image1;
	private ImageView image11;
	private ChartView image2;
	private ChartView2 image3;
	private TextView t_text;
	// Cursor x position in pixels; it is also the width of t_text, so the cursor line sits at the
	// text's right edge. Init_Data puts it back to the chart's left edge.
	private static int left_text = 80;
	private static int y_num = 8;
	private static int x_num = 8;
	private static int hight_onew_ListView;
	private ChartSpectrum mSfvSpec;
	// Static, so message 3008 acts on the list view bound by the last key 1 instance.
	private static ListView dragView;
	private TextView line_text;
	// Chart geometry in pixels. endpaint_x is supplied through setEndX. average_wave_x is pixels
	// per nanometre, used to turn the cursor x into a wavelength.
	private static int startpaint_x;
	private static int startpaint_y;
	private static float average_wave_x;
	private static int endpaint_x;
	private static int endpaint_y;
	private static int padding_x;
	private static int padding_y;
	private static String now_spectrum;
	private static String now_wave;
	private static String contrast_spectrum;
	private static int spectrum;
	private static boolean is_First_3010 = true;
	// Spectral samples evenly spaced from start_wavelengh to stop_wavelengh; a sample's index is
	// its offset in nanometres divided by the spacing.
	private static float[] spectrum_num;
	private static float correct_spectrum;
	private static LinearLayout llt_pl;
	// Bounding box of all selected region modes, computed by accountXY: sX and sY are minima, mX
	// and mY maxima. darwMode reads it to frame the region chart.
	private static float mX = 1;
	private static float mY = 1;
	private static float sY;
	private static float sX;
	private static float mmX;
	private static float mmY;
	private static float ssX;
	private static float ssY;
	private static Bitmap bitmap2;
	public static boolean is_firsts = true;
	public static String path;
	private File file;
	private Intent intent;

	private static DisplayMetrics dm;// 屏幕分辨率类

	public static boolean is_First_in = true;

	// listDarwMode and isSelect are parallel: isSelect[i] tells whether mode i is drawn and
	// tested. ModeName holds the names of the selected modes that contain the current point.
	private static List<DarwMode> listDarwMode;
	private static String ModeName[];
	private static boolean isSelect[];
	private SelectDialog selectDialog;

	private static ListMode listMode;
	// Smallest positive SDCM among the selected ellipse modes for the current point, with that
	// mode's name; message 3007 shows them as "value(name)".
	private static float SDCM;
	private static String elipse_name;

	private ListView listView;

	// Result of the last containment test in Make_verdict_ofPoint, so it reflects only the last
	// selected mode checked.
	public static boolean belong;

	// One adapter shared by all instances; key 1 replaces it and message 3007 creates it only if
	// it is still missing.
	private static DragListAdapter listAdapter;

	private static List<OneData> lists;

	// Static context set by each constructor, so the last instance built supplies it to all the
	// static code.
	private static Context context;

	public int key;
	// Maps each visible row of the drag list to an entry tag; getView and the item click handler
	// index it by row position.
	private static int[] list_data_position;

	private String text;

	// Shared result rows, rebuilt by DealAllData in 3007 and 3010 and published to
	// MyApplication.datas.
	public static List<OneData> list;
	private static float re_max;// 特殊显色指数最大值
	private static float re_min;// 特殊显色指数最小值
	private static Bitmap bitmapCRI2;
	private static Bitmap bitmapCRI1;
	private static float RA;// 一般显色指数Ra
	private static int RESULT_LOAD_IMAGE = 1;
	// Values R1..R15 read from Data in 3007 and 3010; init derives re_max and re_min from them for
	// the charts.
	private static float[] fRiData1to15 = { 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
			0f, 0f, 0f, 0f, 0f, 0f, 0f };
	private TextView text_show_Time, text_show_ip;

	private String TAG = "NewsFragment";
	private String TAGNULL = "NewsFragment_NULL_POINTER";
	private Bitmap bitmap = null;
	private Bitmap imageBitmap = null;
	int fragWidth = 0;
	int fragHeight = 0;
	int height = 0;
	int height_old = 0;

	/**
	 * 实现Handler，使主线程和子线程建立联系
	 */

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			Message msg1;
			switch (msg.what) {
			// The bundle's "key" picks which cached diagram to show; any other value leaves image1
			// as it is.
			case 3000:
				bundle = msg.getData();
				if (bundle.getString("key").equals("1931")) {
					image1.setImageBitmap(bitmapCIE1931);
				} else if (bundle.getString("key").equals("1960")) {
					image1.setImageBitmap(bitmapCIE1960);
				} else if (bundle.getString("key").equals("1976")) {
					image1.setImageBitmap(bitmapCIE1976);
				} else if (bundle.getString("key").equals("CRI2")) {
					image1.setImageBitmap(bitmapCRI2);
				}
				break;
			case 3001:
				System.out.println("<3001>");
				image1.setImageBitmap(bitmapCRI1);
				break;
			case 3002:
				System.out.println("<3002>");
				image11.setImageBitmap(bitmapCRI2);
				break;
			// Forwarded to the transport handler given to the constructor as codes 3103 and 3104.
			case 3003:
				msg1 = new Message();
				msg1.what = 3103;
				handler2.sendMessage(msg1);
				break;
			case 3004:
				msg1 = new Message();
				msg1.what = 3104;
				handler2.sendMessage(msg1);
				break;
			// Picks up new row positions, rebuilds the value list adapter and redraws the
			// spectrum.
			case 3005:
				datas_position = MyApplication.datas_position;
				adapter2 = new ListDataAdapter(context, list, handler,
						datas_position);
				listView.setAdapter(adapter2);
				Draw_Spectrum(false);

				break;
			// Recomputes the cursor readout. The wavelength is start_wave + (left_text -
			// startpaint_x) / average_wave_x; for example start 380, left_text 280, startpaint_x
			// 80 and 0.5 px/nm give 780 nm.
			case 3006:
				Log.d(TAG, "3006");
				t_text.setWidth(left_text);
				now_wave = ChangeByte.formateEforA(start_wave
						+ (left_text - startpaint_x) / average_wave_x);
				one.setText(context.getResources().getString(
						R.string.wavelengh_nm)
						+ ":" + now_wave);
				if (spectrum_num != null && spectrum_num.length > 0) {

					// Sample index = (wavelength - start) / spacing, where spacing = range /
					// (samples - 1). With 380..780 and 4001 samples the spacing is 0.1 nm, so 480
					// nm gives index 1000.
					spectrum = (int) ((Float.valueOf(now_wave) - start_wave) / ((stop_wavelengh - start_wavelengh) / (spectrum_num.length - 1)));

					// Shown relative to the chart's spectral maximum. A zero sample divided by a
					// zero maximum yields NaN, which is shown as 0.0.
					now_spectrum = ChangeByte.formateEforD(spectrum_num[spectrum]/ ChartSpectrum.getSpecMax());
					if (now_spectrum.equals("NaN")) {
						now_spectrum = "0.0";
					}
					two.setText(context.getResources().getString(
							R.string.now_spectrum)
							+ ":" + now_spectrum);

					if (is_contrast_mode) {
						// The contrast spectrum is scaled by its own maximum, so the two readouts
						// are each relative to their own peak.
						contrast_spectrum = ChangeByte.formateEforD(contrast_spectrum_num[spectrum]/BaseTools.getMax(contrast_spectrum_num));
						if(contras_p!=null){
						contras_p.setVisibility(View.VISIBLE);
						contras_p.setText(context.getResources().getString(
								R.string.contrast_spectrum)
								+ ":" + contrast_spectrum);
					}}else{
						if(contras_p!=null){
						contras_p.setVisibility(View.INVISIBLE);
						}
					}
					// Integration time, gain (H or L) and Ip are shown only when Data holds a full
					// measurement; otherwise the two texts are cleared.
					if (MyApplication.data.iDataState == Data.DATA_ALL_DATA) {
						text_show_Time.setText("T:"
								+ MyApplication.data
										.getFormatDataStr(Data.DataType_IntTime)
								+ "ms("
								+ (MyApplication.data.getFormatDataStr(
										Data.DataType_Gain).equals("High") ? "H)"
										: "L)"));
						text_show_ip.setText("Ip:"
								+ MyApplication.data
										.getFormatDataStr(Data.DataType_Ip));
					} else {
						text_show_Time.setText("");
						text_show_ip.setText("");
					}
				}
				break;
			// Main refresh. It resets the wavelength range, takes Data from MyApplication, parses
			// coordinates, redraws the page for this key, then rebuilds the shared list and
			// adapters.
			case 3007:
				// Lets the next E-only message (3010) clear and redraw the spectrum once again.
				is_First_3010 = true;
				end_wave = stop_wavelengh;
				start_wave = start_wavelengh;
				data = MyApplication.data;
				new XStream();
				x = Float.valueOf(data.getFormatDataStr(Data.DataType_x));
				y = Float.valueOf(data.getFormatDataStr(Data.DataType_y));
				u = Float.valueOf(data.getFormatDataStr(Data.DataType_u));
				v = Float.valueOf(data.getFormatDataStr(Data.DataType_v));
				u_ = Float.valueOf(data.getFormatDataStr(Data.DataType_u_));
				v_ = Float.valueOf(data.getFormatDataStr(Data.DataType_v_));
				// A non-zero x marks that a real measurement is present.
				if (x != 0.0) {
					is_number_empty = false;
				}
				// Each chromaticity key redraws its own diagram with its own coordinate pair, and
				// the bitmap is cached for message 3000.
				if (key == 2) {
					image1.setVisibility(View.VISIBLE);
					System.out.println("x>>>>" + x + "y>>>>>>" + y);
					bitmapCIE1931 = Draw.DrawCIEInit(context, image1,
							R.drawable.cie1931, bitmap, imageBitmap, x, y,
							handler, "1931");
				} else if (key == 3) {
					image1.setVisibility(View.VISIBLE);
					bitmapCIE1960 = Draw.DrawCIEInit(context, image1,
							R.drawable.cie1960, bitmap, imageBitmap, u, v,
							handler, "1960");
				} else if (key == 4) {
					image1.setVisibility(View.VISIBLE);
					bitmapCIE1976 = Draw.DrawCIEInit(context, image1,
							R.drawable.cie1976, bitmap, imageBitmap, u_, v_,
							handler, "1976");
				}
				// The region test must come first because it sets SDCM and elipse_name, which the
				// text below is built from.
				if (startTest) {
					Make_verdict_ofPoint(x, y);
				}
				String sdcm;
				if (elipse_name != null && !elipse_name.equals("")) {
					sdcm = ChangeByte.formateEforA(SDCM) + "(" + elipse_name
							+ ")";
					HLog.s("SDCM", sdcm);
				} else {
					sdcm = "-";
					HLog.s("SDCM", SDCM + "");
				}
				// With no measurement (x is 0), SDCM is shown as "-" even if a region name was
				// found.
				if (x == 0) {
					sdcm = "-";
				}
				darwMode();
				// R1..R15 are read by offset from DataType_R1, so the fifteen type constants are
				// taken as consecutive.
				for (int i = 0; i < 15; i++) {
					fRiData1to15[i] = data
							.getDataFloatByDataType(Data.DataType_R1 + i);
				}
				RA = data.getDataFloatByDataType(Data.DataType_Ra);
				// Recomputes re_max and re_min from the new values before the charts below use
				// them.
				init();
				if (key == 6) {
					image2.SetInfo(dm, fRiData1to15, re_max, re_min, RA);
					bitmapCRI1 = image2.CanvasBitmap(bitmap);// 调用象限图绘图方法
					msg1 = new Message();
					// The chart bitmap is built here but shown when message 3001 runs, after this
					// case returns.
					msg1.what = 3001;
					handler.sendMessage(msg1);
				}
				if (key == 7) {
					image3.SetInfo(dm, fRiData1to15, re_min, RA);// 设置柱状图各数值
					image3.invalidate();// 调用象限图绘图方法

				}
				if (key == 8) {
					flashData();
				}
				// Emission values are computed only inside 380..780 nm; a range of 360..830 is
				// clamped to 380..780.
				float calc_end = end_wave;
				if (calc_end > 780) {
					calc_end = 780;
				}
				float calc_start = start_wave;
				if (calc_start < 380) {
					calc_start = 380;
				}
				data.calcEmes(calc_start, calc_end);
				data.calcEeve();

				// Rebuilds the rows from the formatted and raw data plus the SDCM text.
				DealAllData dAllData = new DealAllData();// 处理原始数据类
				list = dAllData.DealData(context.getResources(), list, data
						.getFormatData(), data.getData(), sdcm);
				Log.d(TAG, "dealAllData  list [0]  is " + list.get(0).getData()
						+ " " + list.get(1).getData());
				MyApplication.datas = list;

				// The row mapping must be rebuilt before any adapter refresh, because getView
				// indexes it by row position.
				mapVisibleRows();
				if (listAdapter == null) {
					listAdapter = new DragListAdapter(context, list);
				}
				listAdapter.notifyDataSetChanged();
				adapter2 = new ListDataAdapter(context, list, handler,
						datas_position);
				MyApplication.is_DataReadyForSave = true;
				// Only the spectrum page rebinds its list and takes the new spectrum from
				// MyApplication.
				if (key == 0) {
					listView.setAdapter(adapter2);
					spectrum_num = MyApplication.getSpectrum_num();
					Draw_Spectrum(false);
				}
				// While a test runs, the cursor readout is refreshed through 3006, and the photo
				// is decoded again only when its path has changed.
				if (startTest) {
					Message msg2 = new Message();
					msg2.what = 3006;
					handler.sendMessage(msg2);
					System.out.println("2 path = " + MyApplication.path
							+ "  now_path = " + now_path);
					if (MyApplication.path != null) {
						if (!now_path.equals(MyApplication.path)) {
							setImage(MyApplication.path);
							now_path = MyApplication.path;
						}
					} else {
						camera.setImageDrawable(context.getResources()
								.getDrawable(R.drawable.camera));
					}
				}
				// Weak signal: Ip below WEAK_AD during a connected test with full data shows a
				// toast unless OVER_WEAK is set, then clears OVER_WEAK and stops the test.
				if (MyApplication.data
						.getDataFloatByDataType(Data.DataType_Ip) < MyApplication.WEAK_AD
						&& is_connect && MyApplication.instrument_isconnect
						&& startTest
						&& MyApplication.data.iDataState == Data.DATA_ALL_DATA) {
					if (!OVER_WEAK) {
						BaseTools.showTextToast(context,
								getResources()
										.getString(R.string.weak_signal));
					}
					OVER_WEAK = false;
					startTest = false;
				}
				break;
			// Sent by the polling thread in onActivityCreated once contrast data is available.
			case 3009:
				adapter2.notifyDataSetChanged();
				break;
			// Rebuilds the drag list row mapping with the same tag rule as mapVisibleRows, scrolls
			// the drag list to the top and rebinds the value list. The sizes assume each hidden
			// tag occurs once: 2 plus 7 gives the 9 removed when both flags are off.
			case 3008:

				if (is_eve_emes && is_E) {
					list_data_position = new int[list.size()];
					for (int j = 0; j < list.size(); j++) {
						list_data_position[j] = list.get(j).getTag();
					}
				} else if (!is_eve_emes && !is_E) {
					list_data_position = new int[list.size() - 9];
					int temp = 0;
					for (int j = 0; j < list.size(); j++) {
						if ((list.get(j).getTag() == 27
								|| list.get(j).getTag() == 28
								|| list.get(j).getTag() == 29
								|| list.get(j).getTag() == 30
								|| list.get(j).getTag() == 31
								|| list.get(j).getTag() == 32
								|| list.get(j).getTag() == 33
								|| list.get(j).getTag() == 34 || list.get(j)
								.getTag() == 35)) {
							continue;
						} else {
							list_data_position[temp] = list.get(j).getTag();
							temp++;
						}
					}
				} else {
					// Only one flag is false in this branch, so only one of the two blocks below
					// runs.
					if (!is_eve_emes) {
						list_data_position = new int[list.size() - 2];
						int temp = 0;
						for (int j = 0; j < list.size(); j++) {
							if ((list.get(j).getTag() == 27 || list.get(j)
									.getTag() == 28)) {
								continue;
							} else {
								list_data_position[temp] = list.get(j).getTag();
								temp++;
							}
						}
					}

					if (!is_E) {
						list_data_position = new int[list.size() - 7];
						int temp = 0;
						for (int j = 0; j < list.size(); j++) {
							if ((list.get(j).getTag() == 29
									|| list.get(j).getTag() == 30
									|| list.get(j).getTag() == 31
									|| list.get(j).getTag() == 32
									|| list.get(j).getTag() == 33
									|| list.get(j).getTag() == 34 || list
									.get(j).getTag() == 35)) {
								continue;
							} else {
								list_data_position[temp] = list.get(j).getTag();
								temp++;
							}
						}
					}

				}

				listAdapter.notifyDataSetChanged();
				dragView.setSelection(0);
				adapter2 = new ListDataAdapter(context, list, handler,
						datas_position);
				if (listView == null) {
					Log.d(TAGNULL, "listView==null");
				}
				// With no bound list view, one is taken from a newly inflated layout so that
				// setAdapter has a target.
				if (listView == null) {
					if (view == null) {
						Log.d(TAGNULL, "view==null");
						view = View.inflate(context, R.layout.news_fragment,
								null);
					}
					Log.d(TAGNULL, "view=" + view);
					listView = (ListView) view.findViewById(R.id.listview);
					listView.setCacheColorHint(0);
				}
				listView.setAdapter(adapter2);
				break;
			case 2999:
				drawSpecLine();
				break;
			// E-only update: Data becomes a 55-entry array of "0" with only slot 0 holding E, and
			// its state is set to DATA_ONLY_E.
			case 3010:
				Log.d(TAG, "3010------------------3010");
				String[] temp_emes = new String[55];
				for (int i = 0; i < temp_emes.length; i++) {
					temp_emes[i] = "0";
				}
				MyApplication.data.iDataState = Data.DATA_ONLY_E;
				temp_emes[0] = MyApplication.data
						.getDataStrByDataType(Data.DataType_E);
				Log.d("3010", " EEEEEEEEEEE=" + temp_emes[0]);
				MyApplication.data.setData(temp_emes);
				// On the first such message after a 3007, the spectrum is cleared and redrawn as
				// zeros, and the empty spectrum is stored in MyApplication.
				if (is_First_3010) {
					spectrum_num = null;
					Draw_Spectrum(false);
					MyApplication.spectrum_num = spectrum_num;
					is_First_3010 = false;
				}
				// Recomputes differences against the contrast data before the rows are rebuilt;
				// SDCM is shown as "-".
				MyApplication.data.calcErrorData(MyApplication.contrast_data);
				data = MyApplication.data;
				DealAllData dAllData1 = new DealAllData();// 处理原始数据类
				list = dAllData1.DealData(context.getResources(), list, data
						.getFormatData(), data.getData(), "-");
				MyApplication.datas = list;
				for (int i = 0; i < 15; i++) {
					fRiData1to15[i] = data
							.getDataFloatByDataType(Data.DataType_R1 + i);
				}
				RA = data.getDataFloatByDataType(Data.DataType_Ra);
				init();
				if (key == 6) {
					image2.SetInfo(dm, fRiData1to15, re_max, re_min, RA);

					bitmapCRI1 = image2.CanvasBitmap(bitmap);// 调用象限图绘图方法
					msg1 = new Message();
					msg1.what = 3001;
					handler.sendMessage(msg1);

				}
				if (key == 7) {
					image3.SetInfo(dm, fRiData1to15, re_min, RA);// 设置柱状图各数值
					image3.invalidate();// 调用象限图绘图方法

				}
				listAdapter.notifyDataSetChanged();
				adapter2.notifyDataSetChanged();
				break;
			// Loads the photo at the static path field rather than MyApplication.path.
			case 3013:
				System.out.println("3 path = " + MyApplication.path
						+ "  now_path = " + now_path);
				setImage(path);
				break;
			// Hides all eleven TM-30/TLCI views, shows the one chosen by data_position and
			// recomputes their data. A position outside 0..10 throws when pictureList is indexed.
			case 3014:
				data_position = MyApplication.data_position;
				tvTm30.setText(pictureList[data_position]);
				tmView1.setVisibility(View.GONE);
				tmView2.setVisibility(View.GONE);
				tmView3.setVisibility(View.GONE);
				tmView4.setVisibility(View.GONE);
				tmView5.setVisibility(View.GONE);
				tmView6.setVisibility(View.GONE);
				tmView7.setVisibility(View.GONE);
				tmView8.setVisibility(View.GONE);
				tlciView1.setVisibility(View.GONE);
				tlciView2.setVisibility(View.GONE);
				tlciView3.setVisibility(View.GONE);
				if (data_position == 0) {
					tmView1.setVisibility(View.VISIBLE);
				} else if (data_position == 1) {
					tmView2.setVisibility(View.VISIBLE);
				} else if (data_position == 2) {
					tmView3.setVisibility(View.VISIBLE);
				} else if (data_position == 3) {
					tmView4.setVisibility(View.VISIBLE);
				} else if (data_position == 4) {
					tmView5.setVisibility(View.VISIBLE);
				} else if (data_position == 5) {
					tmView6.setVisibility(View.VISIBLE);
				} else if (data_position == 6) {
					tmView7.setVisibility(View.VISIBLE);
				} else if (data_position == 7) {
					tmView8.setVisibility(View.VISIBLE);
				} else if (data_position == 8) {
					tlciView1.setVisibility(View.VISIBLE);
				} 
				else if (data_position == 9) {
					tlciView2.setVisibility(View.VISIBLE);
				}  else if (data_position == 10) {
					tlciView3.setVisibility(View.VISIBLE);
				}
				
				flashData();
				break;
			// Clears the photo path in both places and shows the camera placeholder again.
			case 3044:
				System.out.println("3044 MyApplication.path = "
						+ MyApplication.path);
				MyApplication.path = null;
				path = null;
				camera.setImageDrawable(context.getResources().getDrawable(
						R.drawable.camera));
				break;
			}
		};

	};
	// Last drawn chromaticity diagrams, shown again by message 3000 according to its key.
	private Bitmap bitmapCIE1931;
	private Bitmap bitmapCIE1960;
	private Bitmap bitmapCIE1976;

	// Receives the codes that cases 3003 and 3004 forward.
	public Handler handler2;
	private int iNum = 1;

	// Without arguments, key falls back to 0 and text to an empty string.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAGNULL, "onCreate key=" + key + " listView=" + listView
				+ " view=" + view);
		Bundle bundle = getArguments();
		text = bundle != null ? bundle.getString("text") : "";
		key = bundle != null ? bundle.getInt("key") : 0;
		dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		// Derives re_max and re_min from the current R values before any view is drawn.
		init();
	}

	// Linear scans for the largest and smallest of R1..R15; when all values are zero both are 0.
	private void init() {
		re_max = fRiData1to15[0];
		for (int i = 0; i < 15; i++) {
			if (re_max <= fRiData1to15[i]) {
				re_max = fRiData1to15[i];
			}
		}
		re_min = fRiData1to15[0];
		for (int i = 0; i < 15; i++) {
			if (re_min >= fRiData1to15[i]) {
				re_min = fRiData1to15[i];
			}
		}
		dataLists = new ArrayList<DataList>();
		for (int i = 0; i < 10; i++) {
			DataList d = new DataList();
			d.setName("测试" + i);
			d.setData("数据" + i);
			dataLists.add(d);
		}
	}

	// Only inflates the layout and keeps it in view; binding waits for onActivityCreated, which
	// reads view.
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAGNULL, "onCreateView  key=" + key + " listView=" + listView
				+ " view=" + view);
		System.out.println("ssss;;;;;;;;;;;;" + key);

		view = inflater.inflate(R.layout.news_fragment, container, false);
		System.out.println("view .height = " + view.getHeight() + " width = "
				+ view.getWidth() + " getMeasuredHeight="
				+ view.getMeasuredHeight() + " getMeasuredHeightAndState="
				+ view.getMeasuredHeightAndState() + " getTop="
				+ view.getTop());
		this.inflater = inflater;
		return view;
	}
	// Binds the shared widgets, then sets up only the page for this key, and records the key in
	// history_key last.
	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAGNULL, "onActivityCreated  key = " + key + " listView="
				+ listView + " view=" + view);
		area_set = (TextView) view.findViewById(R.id.area_set);
		area_set.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(getActivity(), AreaSetActivity.class);
				getActivity().startActivity(it);
			}
		});
		data = MyApplication.data;
		image1 = (ImageView) view.findViewById(R.id.image1);
		// One square layout object of 60 % of the screen width, 648 by 648 on a 1080 px screen,
		// shared by image1, image11 and image2.
		LayoutParams layoutParams = image1.getLayoutParams();
		layoutParams.width = (int) (dm.widthPixels * 0.6f);
		layoutParams.height = (int) (dm.widthPixels * 0.6f);
		image1.setLayoutParams(layoutParams);
		image1.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A long press opens the list of regions containing the point only when the pager
				// shows page 5.
				if (MainActivity.position_ViewPager == 5) {
					System.out.println("长按。。。。。。。");
					Select_Instrument_Dialog();
				}

				return false;
			}
		});
		// The chart is built with fragWidth and fragHeight, both still 0 at this point.
		if (chartImage == null) {
			if (chartImage != null) {
				chartImage.clearBitmap();
			}
			chartImage = new ChartImage(context, fragWidth, fragHeight);
		}
		image11 = (ImageView) view.findViewById(R.id.image11);
		image11.setLayoutParams(layoutParams);
		// 480 by 570 scratch bitmap handed to DrawCIEInit and CanvasBitmap.
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(480, 570, Config.ARGB_4444);
		}

		// tmView
		data_position = MyApplication.data_position;
		tvTm30 = (TextView) view.findViewById(R.id.tv_tm30);
		tmView1 = (TMView1) view.findViewById(R.id.tmview1);
		tmView2 = (TMView2) view.findViewById(R.id.tmview2);
		tmView3 = (TMView3) view.findViewById(R.id.tmview3);
		tmView4 = (TMView4) view.findViewById(R.id.tmview4);
		tmView5 = (TMView5) view.findViewById(R.id.tmview5);
		tmView6 = (TMView6) view.findViewById(R.id.tmview6);
		tmView7 = (TMView7) view.findViewById(R.id.tmview7);
		tmView8 = (TMView8) view.findViewById(R.id.tmview8);
		tlciView1 = (TLCIView1) view.findViewById(R.id.tlciview1);
		tlciView2 = (TLCIView2) view.findViewById(R.id.tlciview2);
		tlciView3 = (TLCIView3) view.findViewById(R.id.tlciview3);

		image2 = (ChartView) view.findViewById(R.id.image2);
		image3 = (ChartView2) view.findViewById(R.id.image3);

		image2.setLayoutParams(layoutParams);
		// Bar chart size from the screen: on 1080 by 1920 it is 1000 wide and 1920 - 432 - 100 =
		// 1388 high.
		LayoutParams layoutParams1 = image3.getLayoutParams();
		layoutParams1.width = dm.widthPixels - 80;
		layoutParams1.height = dm.heightPixels - dm.widthPixels * 2 / 5 - 100;
		image3.setLayoutParams(layoutParams1);
		dragView = (ListView) view.findViewById(R.id.dragView);
		camera = (ImageView) view.findViewById(R.id.camera_image);
		camera.setVisibility(View.GONE);
		listView = (ListView) view.findViewById(R.id.listview);
		relat = (FrameLayout) view.findViewById(R.id.relat);
		// The spectrum widgets are bound only for key 0, so Draw_Spectrum and drawSpecLine need a
		// key 0 instance.
		if (key == 0) {
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			mSfvSpec = (ChartSpectrum) view.findViewById(R.id.SurfaceView_spec);
			line_text = (TextView) view.findViewById(R.id.text);

		}
		t_text = (TextView) view.findViewById(R.id.t_text);
		one = (TextView) view.findViewById(R.id.one);
		two = (TextView) view.findViewById(R.id.two);
		contras_p = (TextView) view.findViewById(R.id.contras_p);
		text_show_Time = (TextView) view.findViewById(R.id.text_show_Time);
		text_show_ip = (TextView) view.findViewById(R.id.text_show_ip);
		if (key == 2) {
			image1.setVisibility(View.VISIBLE);
			System.out.println("x>>>>" + x + "y>>>>>>" + y);
			bitmapCIE1931 = Draw.DrawCIEInit(context, image1, R.drawable.cie1931,
					bitmap, imageBitmap, x, y, handler, "1931");
		} else if (key == 3) {
			image1.setVisibility(View.VISIBLE);
			bitmapCIE1960 = Draw.DrawCIEInit(context, image1, R.drawable.cie1960,
					bitmap, imageBitmap, u, v, handler, "1960");
		} else if (key == 4) {
			image1.setVisibility(View.VISIBLE);
			bitmapCIE1976 = Draw.DrawCIEInit(context, image1, R.drawable.cie1976,
					bitmap, imageBitmap, u_, v_, handler, "1976");
		} else if (key == 5) {
			if (history_key >= key) {
			}
		} else if (key == 6) {
			image1.setVisibility(View.VISIBLE);

			image2.SetInfo(dm, fRiData1to15, re_max, re_min, RA); // 设置特殊显色指数各数值
			bitmapCRI1 = image2.CanvasBitmap(bitmap);// 调用象限图绘图方法
			Message msg2 = new Message();
			msg2.what = 3001;
			handler.sendMessage(msg2);
		} else if (key == 7) {
			image11.setVisibility(View.GONE);
			image3.setVisibility(View.VISIBLE);
			image3.SetInfo(dm, fRiData1to15, re_min, RA);// 设置柱状图各数值
			image3.invalidate();// 调用象限图绘图方法

		} else if (key == 8) {// tm30
			tvTm30.setVisibility(View.VISIBLE);
			tvTm30.setText(pictureList[data_position]);
			if (data_position == 0) {
				tmView1.setVisibility(View.VISIBLE);
			} else if (data_position == 1) {
				tmView2.setVisibility(View.VISIBLE);
			} else if (data_position == 2) {
				tmView3.setVisibility(View.VISIBLE);
			} else if (data_position == 3) {
				tmView4.setVisibility(View.VISIBLE);
			} else if (data_position == 4) {
				tmView5.setVisibility(View.VISIBLE);
			} else if (data_position == 5) {
				tmView6.setVisibility(View.VISIBLE);
			} else if (data_position == 6) {
				tmView7.setVisibility(View.VISIBLE);
			} else if (data_position == 7) {
				tmView8.setVisibility(View.VISIBLE);
			} else if (data_position == 8) {
				tlciView1.setVisibility(View.VISIBLE);
			} else if (data_position == 9) {
				tlciView2.setVisibility(View.VISIBLE);
			} else if (data_position == 10) {
				tlciView3.setVisibility(View.VISIBLE);
			}
			// tm30示图指数
			tvTm30.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Tm30Dialog();
				}
			});
			flashData();
		} else if (key == 1) {
			dragView.setVisibility(View.VISIBLE);
			// Redraws the 1931 diagram when the previous page had a key of 1 or more.
			if (history_key >= key) {
				bitmapCIE1931 = Draw.DrawCIEInit(context, image1, R.drawable.cie1931,
						bitmap, imageBitmap, x, y, handler, "1931");
			}

			if (is_eve_emes && is_E) {
				list_data_position = new int[list.size()];
				for (int j = 0; j < list.size(); j++) {
					list_data_position[j] = list.get(j).getTag();
				}
			} else if (!is_eve_emes && !is_E) {
				list_data_position = new int[list.size() - 9];
				int temp = 0;
				for (int j = 0; j < list.size(); j++) {
					if ((list.get(j).getTag() == 27 || list.get(j).getTag() == 28
							|| list.get(j).getTag() == 29
							|| list.get(j).getTag() == 30
							|| list.get(j).getTag() == 31
							|| list.get(j).getTag() == 32
							|| list.get(j).getTag() == 33
							|| list.get(j).getTag() == 34 || list.get(j)
							.getTag() == 35)) {
						continue;
					} else {
						list_data_position[temp] = list.get(j).getTag();
						temp++;
					}
				}
			} else {
				if (!is_eve_emes) {
					list_data_position = new int[list.size() - 2];
					int temp = 0;
					for (int j = 0; j < list.size(); j++) {
						if ((list.get(j).getTag() == 27 || list.get(j).getTag() == 28)) {
							continue;
						} else {
							list_data_position[temp] = list.get(j).getTag();
							temp++;
						}
					}
				}
				if (!is_E) {
					list_data_position = new int[list.size() - 7];
					int temp = 0;
					for (int j = 0; j < list.size(); j++) {
						if ((list.get(j).getTag() == 29
								|| list.get(j).getTag() == 30
								|| list.get(j).getTag() == 31
								|| list.get(j).getTag() == 32
								|| list.get(j).getTag() == 33
								|| list.get(j).getTag() == 34 || list.get(j)
								.getTag() == 35)) {
							continue;
						} else {
							list_data_position[temp] = list.get(j).getTag();
							temp++;
						}
					}
				}
			}

			listAdapter = new DragListAdapter(context, list);
			dragView.setAdapter(listAdapter);
			// A tap toggles the explanation of the entry whose tag is mapped to the tapped row.
			dragView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
					System.out.println("选择是否打开名词解释");
					int j = 0;
					for (j = 0; j < list.size(); j++) {
						if (list_data_position[position] == list.get(j).getTag()) {
							if (list.get(j).isIs_show_explain()) {
								list.get(j).setIs_show_explain(false);
							} else {
								list.get(j).setIs_show_explain(true);
							}
						}
					}
					listAdapter.notifyDataSetChanged();
				};
			});

		} else if (key == 9) {
			camera.setVisibility(View.VISIBLE);
			System.out.println("1 path = " + MyApplication.path);
			if (MyApplication.path != null) {

				setImage(MyApplication.path);
			} else {
				camera.setImageDrawable(context.getResources().getDrawable(
						R.drawable.camera));
			}
			camera.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Add_Camera();
				}
			});
		} else if (key == 0) {
			simulate_Spectrum();
			relat.setVisibility(View.VISIBLE);
			relat.setOnTouchListener(this);
			listView.setVisibility(View.VISIBLE);
			mSfvSpec.setVisibility(View.VISIBLE);
			adapter2 = new ListDataAdapter(context, list, handler,
					datas_position);
			listView.setAdapter(adapter2);
			listView.setEnabled(false);
			if (is_first) {
				// Background poll, once a second, until contrast data exists and its first entry
				// is not "0"; then posts 3009 so the value list refreshes on the handler's thread.
				new Thread() {
					@Override
					public void run() {
						while (MyApplication.contrast_datas == null
								|| "0".equals(MyApplication.contrast_datas.get(0)
										.getData())) {
							try {
								sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						Message msg = new Message();
						msg.what = 3009;
						handler.sendMessage(msg);
					};
				}.start();
			}
			Draw_Spectrum(false);
			// Before Init_Data has given a scale, the cursor starts at 380 instead of dividing by
			// zero.
			if (average_wave_x != 0) {
				now_wave = ChangeByte.formateEforA(start_wave
						+ (left_text - startpaint_x) / average_wave_x);
			}else{
				now_wave ="380";
			}
			one.setText(context.getResources().getString(
					R.string.wavelengh_nm)
					+ ":" + now_wave);
			System.out.println("spetrum is " + spectrum + " start_wave="
					+ start_wave + " spectrumnum=" + spectrum_num
					+ " now_wave =" + now_wave);
			// Same index rule as in 3006; the readout texts are set only when the index is above
			// 0.
			spectrum = (int) ((Float.valueOf(now_wave) - start_wave) / ((stop_wavelengh - start_wavelengh) / (spectrum_num.length - 1)));
			if (spectrum > 0) {
				now_spectrum = ChangeByte.formateEforD(spectrum_num[spectrum]);
				if (is_contrast_mode) {
					contrast_spectrum = ChangeByte
							.formateEforD(contrast_spectrum_num[spectrum]);
					contras_p.setText(context.getResources().getString(
							R.string.contrast_spectrum)
							+ ":" + contrast_spectrum);
				}
				two.setText(context.getResources().getString(
						R.string.now_spectrum)
						+ ":" + now_spectrum);
			}
				text_show_Time.setText("");
				text_show_ip.setText("");
			System.out.println("....ssss");
		}
		history_key = key;// 设置历史Key值

	}

	// Allocates 4001 zero samples only when there is no spectrum yet, so existing data is kept.
	private void simulate_Spectrum() {

		if (spectrum_num == null) {
			spectrum_num = new float[4001];
			for (int i = 0; i < spectrum_num.length; i++) {
				spectrum_num[i] = 0.0f;
			}
		}

	}

	private List<DataList> dataLists;

	// Right edge of the plot in pixels, read by Init_Data for the scale and by onTouch as the
	// cursor limit.
	public static void setEndX(int endx) {

		endpaint_x = endx;
	}

	// Init_Data overwrites this scale whenever datas_position is non-empty.
	public static void setAverageX(float average) {

		average_wave_x = average;
	}

	/**
	 * 初始化各项数据
	 */
	private void Init_Data() {
		System.out.println("dm*********" + dm.widthPixels + "  "
				+ dm.heightPixels);
		if (datas_position == null || datas_position.length == 0) {

		} else {
			int datas_count = datas_position.length;
			if (dm.widthPixels >= 1080) {
				startpaint_x = 80;
				startpaint_y = 0;
				padding_x = 30;
				padding_y = 100;
				left_text = startpaint_x;
				correct_spectrum = 0.4f;
			} else if (dm.widthPixels <= 1100 && dm.widthPixels >= 800) {
				hight_onew_ListView = 145 * dm.heightPixels / 2000;
				startpaint_x = 80;
				startpaint_y = 0;
				// endpaint_y is static and this runs on every Init_Data call, so it is set to a
				// fixed value rather than reduced on each call.
				if (dm.heightPixels == 1776) {
					endpaint_y = -100;
				}
				padding_x = 30;
				padding_y = 80;
				left_text = startpaint_x;
				correct_spectrum = 0.4f;
			} else if (dm.widthPixels >= 480 && dm.widthPixels <= 800) {
				startpaint_x = 50;
				startpaint_y = 0;
				padding_x = 18;
				padding_y = 43;
				left_text = startpaint_x;
				correct_spectrum = 0.4f;
			} else {
				hight_onew_ListView = (int) ((dm.heightPixels - 255) * 0.1);
				startpaint_x = (int) (dm.widthPixels * (1f / 12f));
				startpaint_y = 0;
				padding_x = (int) (dm.widthPixels * (3.0 / 100));
				padding_y = (int) ((dm.heightPixels - 255) * 0.07);
				left_text = (int) (dm.widthPixels * (1f / 12f));
				if (left_text == startpaint_x) {
					left_text = startpaint_x;
				}
				correct_spectrum = 0.4f;
			}
			System.out.println("s_x=" + startpaint_x + " s_y=" + startpaint_y
					+ " m_x=" + endpaint_x + " m_y=" + endpaint_y
					+ " hight_onew_ListView=" + hight_onew_ListView);
			// Scale = plot width / wavelength range; endpaint_x 1000, startpaint_x 80 and 380..780
			// nm give 2.3 px/nm. It is float, so a zero range yields infinity rather than an
			// exception.
			average_wave_x = (float) (endpaint_x - startpaint_x)
					/ ((float) (stop_wavelengh - start_wavelengh));
		}
	}

	// Both branches pass the same layout; the second first makes sure a spectrum array exists. The
	// top is moved down by 15 px, which drawSpecLine takes back off the line height.
	private void Draw_Spectrum(boolean onlyPaint) {
		Log.d(TAGNULL, "Draw_Spectrum");
		Init_Data();
		if (spectrum_num != null && spectrum_num.length > 0) {
			mSfvSpec.SetInfo(dm, context, start_wave, end_wave, startpaint_x,
					startpaint_y + 15, endpaint_x, endpaint_y, padding_x,
					padding_y, spectrum_num);
			mSfvSpec.invalidate();
		} else {
			simulate_Spectrum();
			mSfvSpec.SetInfo(dm, context, start_wave, end_wave, startpaint_x,
					startpaint_y + 15, endpaint_x, endpaint_y, padding_x,
					padding_y, spectrum_num);
			mSfvSpec.invalidate();
		}
	}

	// Sizes the cursor line from padding_y down to the chart's end Y minus 15, and sets t_text's
	// width to left_text so the line sits at the cursor.
	private void drawSpecLine() {
		if (line_text == null) {
			Log.d(TAGNULL, "line_text==null");
		}
		LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) line_text
				.getLayoutParams();
		layoutParams.height = mSfvSpec.getEndY() - 15;
		System.out.println("ChartSpectrum画光谱_>" + mSfvSpec.getEndY());
		line_text.setVisibility(View.VISIBLE);
		layoutParams.topMargin = padding_y;
		line_text.setLayoutParams(layoutParams);
		t_text.setWidth(left_text);

	}

	/**
	 * 添加照片
	 */
	private void Add_Camera() {

		dialog = new CameraDialog(context, R.style.save_DialogTheme, handler);
		Window mWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mWindow.getAttributes(); // 获取对话框当前的参数值
		lp.x = 0; // 新位置X坐标
		lp.y = 0; // 新位置Y坐标

		mWindow.setAttributes(lp);

		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {

			}
		});
		dialog.show();
	}

	@SuppressLint("SimpleDateFormat")
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	// ACTION_DOWN only flips is_glide; returning true from it keeps the move and up events coming
	// to this listener.
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (is_glide) {
				is_glide = false;
			} else {
				is_glide = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (!isDataInited)// 数据没有初始化，不做处理
			{
				return false;
			}
			// Touches outside startpaint_x..endpaint_x are ignored, which keeps the wavelength and
			// sample index inside the plotted range.
			if ((int) event.getX() >= startpaint_x
					&& (int) event.getX() <= endpaint_x) {
				left_text = (int) event.getX();
				t_text.setWidth(left_text);
				now_wave = ChangeByte.formateEforA(start_wave
						+ (left_text - startpaint_x) / average_wave_x);
				System.out
						.println("onTouch action up ^^^^^^^^^^^^^^^^^^^^ now wave is\t"
								+ now_wave);

				one.setText(context.getResources().getString(
						R.string.wavelengh_nm)
						+ ":" + now_wave);
				if (spectrum_num != null && spectrum_num.length > 0
						&& now_wave != null) {

					// Same index rule as in message 3006; for example 0.1 nm spacing and 380.5 nm
					// from a 380 start give index 5.
					spectrum = (int) ((Float.valueOf(now_wave) - start_wave) / ((stop_wavelengh - start_wavelengh) / (spectrum_num.length - 1)));
					System.out
					.println("onTouch action up ^^^^^^^^^^^^^^^^^^^^ spectrum is\t"
							+ spectrum
							+ " nowwave is "
							+ now_wave
							+ " startwave is "
							+ start_wave);
					now_spectrum = ChangeByte.formateEforD(spectrum_num[spectrum]/ ChartSpectrum.getSpecMax());
					if (now_spectrum.equals("NaN")) {
						now_spectrum = "0.0";
					}
					two.setText(context.getResources().getString(
							R.string.now_spectrum)
							+ ":" + now_spectrum);
					if (is_contrast_mode) {
						contrast_spectrum = ChangeByte
								.formateEforD(contrast_spectrum_num[spectrum]/BaseTools.getMax(contrast_spectrum_num));
						contras_p.setVisibility(View.VISIBLE);
						contras_p.setText(context.getResources().getString(
								R.string.contrast_spectrum)
								+ ":" + contrast_spectrum);
					} else {
						contras_p.setVisibility(View.INVISIBLE);
					}
					if (MyApplication.data.iDataState == Data.DATA_ALL_DATA) {
						text_show_Time.setText("T:"
								+ MyApplication.data
										.getFormatDataStr(Data.DataType_IntTime)
								+ "ms("
								+ (MyApplication.data.getFormatDataStr(
										Data.DataType_Gain).equals("High") ? "H)"
										: "L)"));
						text_show_ip.setText("Ip:"
								+ MyApplication.data
										.getFormatDataStr(Data.DataType_Ip));
					} else {
						text_show_Time.setText("");
						text_show_ip.setText("");
					}
				}

			}
			break;
		}
		return true;
	}

	/**
	 * Row positions map a visible row to an entry tag. Without is_eve_emes, tags 27 and 28 are
	 * left out, and without is_E, tags 29 to 35. The array is sized on the rule that each of
	 * those tags occurs exactly once in the list.
	 */
	private static void mapVisibleRows() {
		list_data_position = new int[list.size() - (is_eve_emes ? 0 : 2) - (is_E ? 0 : 7)];
		int temp = 0;
		for (int j = 0; j < list.size(); j++) {
			int tag = list.get(j).getTag();
			// && binds tighter than ||, so each flag excludes only its own tags; a 40-entry list
			// with both flags off gives 31 rows.
			if (!is_eve_emes && (tag == 27 || tag == 28) || !is_E && tag >= 29 && tag <= 35) {
				continue;
			}
			list_data_position[temp++] = tag;
		}
	}

	// Rebuilds the row mapping, copies the list's current tag order into data_place, saves it on a
	// worker thread and refreshes the drag list; the result is always 0. data_place must have at
	// least list.size() slots.
	public static int changePlace(int in, int out) {
		int change_place = 0;
		mapVisibleRows();
		for (int j = 0; j < list.size(); j++) {
			data_place[j] = list.get(j).getTag();
		}
		new Thread() {
			@Override
			public void run() {
				MyApplication.habit.setData_place(data_place);
				BaseTools.save_UserHabit(MyApplication.habit);
			};
		}.start();
		listAdapter.notifyDataSetChanged();
		return change_place;
	}

	// Renders the static list through list_data_position rather than the list passed to super, so
	// rows follow the current mapping.
	public static class DragListAdapter extends ArrayAdapter<OneData> {
		private int offset = 0;
		private LayoutInflater layoutInflater;
		private TextView textView, textViews;
		private TextView explain;

		public DragListAdapter(Context context, List<OneData> higheneds) {
			super(context, 0, higheneds);
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			if (is_eve_emes && is_E) {
				return list != null ? list.size() : 0;
			} else if (!is_eve_emes && !is_E) {
				return list != null ? list.size() - 9 : 0;
			} else if (!is_eve_emes) {
				return list != null ? list.size() - 2 : 0;
			} else {
				return list != null ? list.size() - 7 : 0;
			}
		}

		private TextView contrast_1;
		private TextView contrast_2;
		private LinearLayout contrast_mode;
		private RelativeLayout data_explain;
		private TextView difference_num;

		private DecimalFormat df04E = new DecimalFormat("0.0000E0");
		private DecimalFormat df02 = new DecimalFormat("0.00");
		private DecimalFormat df01 = new DecimalFormat("0.0");

		/**
		 * 设置每个item区内的textview控件，因为一定要在getView(int position,
		 * View convertView, ViewGroup parent)方法中进行控件的操作才可以生效，所以写一个set方法，
		 * 然后在getView的方法里面调用。
		 */
		public void setView(int j) {
			textView.setText(list.get(j + offset).getName());
			if (is_contrast_mode) {
				// Without contrast data the row keeps only its name, and its value and explanation
				// are left as set earlier.
				if (contrast_datas == null) {
					return;
				}
				contrast_1.setText(contrast_datas.get(j + offset).getData()
						+ contrast_datas.get(j + offset).getUnits());
				difference_num.setText(list.get(j + offset).getError());
				// Units come from MyApplication.datas, which 3007 and 3010 point at this same
				// list.
				contrast_2.setText(list.get(j + offset).getData()
						+ datas.get(j + offset).getUnits());
				if (list.get(j + offset).isIs_show_explain()) {
					data_explain.setVisibility(View.VISIBLE);
					explain.setTextColor(context.getResources().getColor(
							R.color.c_1f588d));
					if (list.get(j + offset).getTag() >= 15
							&& list.get(j + offset).getTag() <= 19) {
						if (list.get(j + offset).getTag() == 15) {
							explain.setText(context.getResources().getString(
									R.string.explain_16_1)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_16_2)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_16_3)
									+ "\n");
						} else if (list.get(j + offset).getTag() == 16) {
							explain.setText(context.getResources().getString(
									R.string.explain_17_4)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_17_5)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_17_6) + "\n");
						} else if (list.get(j + offset).getTag() == 17) {
							explain.setText(context.getResources().getString(
									R.string.explain_18_7)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_18_8)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_18_9) + "\n");
						} else if (list.get(j + offset).getTag() == 18) {
							explain.setText(context.getResources().getString(
									R.string.explain_19_10)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_19_11)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_19_12) + "\n");
						} else if (list.get(j + offset).getTag() == 19) {
							explain.setText(context.getResources().getString(
									R.string.explain_20_13)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_20_14)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_20_15) + "\n");
						}

					} else {
						explain.setText(BaseTools.GetDataExplain(context
								.getResources(), list.get(j + offset).getTag()));
					}
				} else {
					data_explain.setVisibility(View.GONE);
				}
			} else {
				textViews.setText(list.get(j + offset).getData()
						+ list.get(j + offset).getUnits());
				if (list.get(j + offset).isIs_show_explain()) {
					data_explain.setVisibility(View.VISIBLE);
					explain.setTextColor(context.getResources().getColor(
							R.color.c_1f588d));
					if (list.get(j + offset).getTag() >= 15
							&& list.get(j + offset).getTag() <= 19) {
						if (list.get(j + offset).getTag() == 15) {
							explain.setText(context.getResources().getString(
									R.string.explain_16_1)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_16_2)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_16_3)
									+ "\n");
						} else if (list.get(j + offset).getTag() == 16) {
							explain.setText(context.getResources().getString(
									R.string.explain_17_4)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_17_5)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_17_6) + "\n");
						} else if (list.get(j + offset).getTag() == 17) {
							explain.setText(context.getResources().getString(
									R.string.explain_18_7)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_18_8)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_18_9) + "\n");
						} else if (list.get(j + offset).getTag() == 18) {
							explain.setText(context.getResources().getString(
									R.string.explain_19_10)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_19_11)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_19_12) + "\n");
						} else if (list.get(j + offset).getTag() == 19) {
							explain.setText(context.getResources().getString(
									R.string.explain_20_13)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_20_14)
									+ "\n"
									+ context.getResources().getString(
											R.string.explain_20_15) + "\n");
						}

					} else {
						explain.setText(BaseTools.GetDataExplain(context
								.getResources(), list.get(j + offset).getTag()));
					}
				} else {
					data_explain.setVisibility(View.GONE);
				}
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are reused; the child views are looked up again into the adapter fields on each
			// call, so setView writes into the row being built.
			if (convertView == null) {

				convertView = layoutInflater.inflate(R.layout.textandimage,
						null);

			}
			textView = (TextView) convertView.findViewById(R.id.headtext);
			textView.setTextColor(Color.BLACK);
			textViews = (TextView) convertView.findViewById(R.id.data);
			textViews.setTextColor(Color.BLACK);
			data_explain = (RelativeLayout) convertView
					.findViewById(R.id.data_explain);
			explain = (TextView) convertView.findViewById(R.id.explain);
			contrast_1 = (TextView) convertView.findViewById(R.id.contrast_1);
			contrast_1
					.setTextColor(context.getResources().getColor(
							R.color.warning_blue));
			contrast_2 = (TextView) convertView.findViewById(R.id.contrast_2);
			contrast_2.setTextColor(Color.BLACK);
			difference_num = (TextView) convertView
					.findViewById(R.id.difference_num);
			difference_num.setTextColor(context.getResources().getColor(
					R.color.black));
			contrast_mode = (LinearLayout) convertView
					.findViewById(R.id.contrast_mode);

			if (is_contrast_mode) {
				textViews.setVisibility(View.GONE);
				contrast_mode.setVisibility(View.VISIBLE);
				difference_num.setVisibility(View.VISIBLE);
			} else {
				textViews.setVisibility(View.VISIBLE);
				contrast_mode.setVisibility(View.GONE);
				difference_num.setVisibility(View.GONE);
			}
			// Finds the list entry whose tag is mapped to this row; a row position beyond the
			// mapping throws.
			for (int index = 0; index < list.size(); index++) {
				if (list_data_position[position] == list.get(index).getTag()) {
					setView(index);
				}
			}
			return convertView;
		}

		public Object getList() {
			return list;
		}
	}

	// Decodes the photo at a lower resolution chosen by file size; a 400 KB file uses sample size
	// 6, so each side shrinks about sixfold.
	@SuppressLint("NewApi")
	public void setImage(String path) {
		System.out.println("path = " + path);
		int tag = -1;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			if (exifInterface == null) {
				System.out.println("exifInterface == null   ");
			}
			// EXIF orientation 6 is the only case rotated, by 90 degrees; -1 means no tag.
			tag = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					-1);
			System.out.println("exifInterface == tag   =  " + tag);
			File file2 = new File(path);
			if (file2.exists()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				if (file2.length() < 1024 * 2)// smaller than 2KB
					opts.inSampleSize = 1;
				else if (file2.length() < 1024 * 50)// smaller than 50KB
					opts.inSampleSize = 2;
				else if (file2.length() < 1024 * 300)// smaller than 300KB
					opts.inSampleSize = 4;
				else if (file2.length() < 1024 * 800)// smaller than 800KB
					opts.inSampleSize = 6;
				else if (file2.length() < 1024 * 1024)// smaller than 1MB
					opts.inSampleSize = 8;
				else
					opts.inSampleSize = 10;

				cameraBitmap = BitmapFactory.decodeFile(path, opts);
				// A file that cannot be decoded leaves the current image and MyApplication.path
				// unchanged.
				if (cameraBitmap == null) {

					return;
				} else {
					if (tag == 6) {
						Matrix matrix = new Matrix();
						int bmpW = cameraBitmap.getWidth();
						int bmpH = cameraBitmap.getHeight();
						matrix.setRotate(90);
						cameraBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0,
								bmpW, bmpH, matrix, true);
						camera.setImageBitmap(cameraBitmap);
						System.out.println("6666666666 MyApplication.path = "
								+ MyApplication.path);
						MyApplication.path = path;

					} else {
						if (cameraBitmap != null && camera != null) {
							System.out
									.println("cameraBitmap != null && camera != null   ");
							camera.setImageBitmap(cameraBitmap);
							System.out.println("55555555 MyApplication.path = "
									+ MyApplication.path);
							MyApplication.path = path;
						} else {
							System.out
									.println("cameraBitmap != null && camera != null   else");
						}
					}

				}

			} else {
				System.out.println("照片不存在");
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("exifInterface == e   =  " + e.toString());
		}

	}

	// Reloads the region modes and their selection, recomputes the bounding box, redraws the
	// region chart and asks MyApplication to send an update.
	@Override
	public void onResume() {
		listMode = MyApplication.listMode;
		end_wave = stop_wavelengh;

		if (listMode != null) {
			listDarwMode = listMode.getList();
			isSelect = listMode.getIsSelect();
			accountXY();
		}
		darwMode();
		MyApplication.sendUpdate();
		if (listAdapter != null) {
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private String names = null;
	private boolean is_names = false;

	// Widens the box over each selected mode's xy_sm, where indices 0 and 1 are minima and 2 and 3
	// maxima. The label ends up from ModeName: the first name alone, with "..." when there are
	// several, or null when none.
	public void accountXY() {
		isFirst = true;
		names = null;
		for (int i = 0; i < isSelect.length; i++) {
			if (isSelect[i]) {
				if (isFirst) {
					sX = listDarwMode.get(i).getXy_sm()[0];
					sY = listDarwMode.get(i).getXy_sm()[1];
					mX = listDarwMode.get(i).getXy_sm()[2];
					mY = listDarwMode.get(i).getXy_sm()[3];
					isFirst = false;
				} else {
					if (sX > listDarwMode.get(i).getXy_sm()[0]) {
						sX = listDarwMode.get(i).getXy_sm()[0];
					}
					if (sY > listDarwMode.get(i).getXy_sm()[1]) {
						sY = listDarwMode.get(i).getXy_sm()[1];
					}
					if (mX < listDarwMode.get(i).getXy_sm()[2]) {
						mX = listDarwMode.get(i).getXy_sm()[2];
					}
					if (mY < listDarwMode.get(i).getXy_sm()[3]) {
						mY = listDarwMode.get(i).getXy_sm()[3];
					}
				}
				if (names == null) {
					names = listDarwMode.get(i).getModeName();
				} else {
					if (!is_names) {
						names = names + "...";
						is_names = true;
					}
				}
				if (ModeName != null && ModeName.length > 0) {
					if (ModeName.length > 1) {
						names = ModeName[0] + "...";
					} else {
						names = ModeName[0];
					}
				} else {
					names = null;
				}
			}
		}
	}

	// Only key 5 draws. The box gets a 10 % margin on each side; sX 0.3 and mX 0.5 give
	// 0.28..0.52. A negative lower edge falls back to the unpadded minimum.
	public void darwMode() {
		if (key == 5) {
			image1
					.setVisibility(View.VISIBLE);
			area_set.setVisibility(View.VISIBLE);
			x_num = MyApplication.x_num;
			y_num = MyApplication.y_num;
			float all_A = sX - (mX - sX) * 0.1f;
			float all_B = sY - (mY - sY) * 0.1f;
			float all_C = mX + (mX - sX) * 0.1f;
			float all_D = mY + (mY - sY) * 0.1f;
			if (all_A < 0) {
				all_A = sX;
			}
			if (all_B < 0) {
				all_B = sY;
			}
			// The grid comes first, then each selected ellipse or polygon, then the measured point
			// with its frame.
			chartImage.DrawCIE(names, x_num, y_num, all_A, all_B, all_C, all_D,
					context);
			if (isSelect != null && isSelect.length > 0) {
				for (int i = 0; i < isSelect.length; i++) {
					if (isSelect[i]) {
						if (listDarwMode.get(i).getIsellipse()) {
							chartImage
									.darwCIEEllipse(listDarwMode.get(i).getA11(),
											listDarwMode.get(i).getA12(),
											listDarwMode.get(i).getA22(),
											listDarwMode.get(i).getX0(),
											listDarwMode.get(i).getY0(),
											listDarwMode.get(i).getSDCM(),
											all_A, all_B);
						} else {
							chartImage.darwCIELine(listDarwMode.get(i).getX(),
									listDarwMode.get(i).getY(), all_A, all_B,
									false);
						}
					}
				}
			}
			bitmap2 = chartImage.getCIEMapDiagram(x, y, all_A, all_B, all_C,
					all_D, handler);
			image1.setImageBitmap(bitmap2);
			image1.invalidate();
		}
	}

	/**
	 * 初始界面判断当前点是否在多边形类和椭圆区域内
	 */
	public static void Make_verdict_ofPoint(float x_, float y_) {
	
		String[] TSName = null;
		if (listDarwMode != null && listDarwMode.size() != 0) {
			TSName = new String[listDarwMode.size()];
			elipse_name = "";
			SDCM = 0;
			/* Make verdict that the test point whether is in the polygon. */
			int nIndex = 0;
			belong = false; // The test point is not in the polygon by default.
			int index = 0;
			for (index = 0; index < listDarwMode.size(); index++) {
				if (isSelect[index]) {
					if (listDarwMode.get(index).getIsellipse()) {
						belong = BaseTools.Make_verdict_ofPointto_ellipse(
								listDarwMode.get(index).getA11(),
								listDarwMode.get(index).getA12(),
								listDarwMode.get(index).getA22(),
								listDarwMode.get(index).getX0(), listDarwMode
										.get(index).getY0(), listDarwMode
										.get(index).getSDCM(), x_, y_);
						if (belong) {
							TSName[nIndex++] = listDarwMode.get(index)
									.getModeName();
						}
						float tempsdcm = BaseTools.GetSDCMOfEllipse(
								listDarwMode.get(index).getA11(),
								listDarwMode.get(index).getA12(),
								listDarwMode.get(index).getA22(),
								listDarwMode.get(index).getX0(), listDarwMode
										.get(index).getY0(), x_, y_);
						if (tempsdcm > 0) {
							System.out.println("sdcm-->" + tempsdcm);
							if (SDCM == 0) {
								SDCM = tempsdcm;
								elipse_name = listDarwMode.get(index).getModeName();
							} else {
								// On equal SDCM values the later mode's name replaces the earlier
								// one.
								if (SDCM >= tempsdcm) {
									SDCM = tempsdcm;
									elipse_name = listDarwMode.get(index).getModeName();
								} else {
									continue;
								}
							}
						}
					} else {
						belong = BaseTools.Make_verdict_ofPointto_polygon(
								listDarwMode.get(index).getX(),
								listDarwMode.get(index).getY(), x_, y_);
						if (belong) {
							TSName[nIndex++] = listDarwMode.get(index)
									.getModeName();
						}else{
							continue;
						}
					}

				}
			}
			// Trims the name array to the number of matches found.
			String tnames[] = new String[nIndex];
			for (int j = 0; j < tnames.length; j++) {
				tnames[j] = TSName[j];
			}
			TSName = tnames;
			ModeName = TSName;
		}
	}

	// Lists the region names that contain the current point, and an empty list when there are
	// none.
	public void Select_Instrument_Dialog() {
		if (ModeName == null) {
			ModeName = new String[0];
		}
		selectDialog = new SelectDialog(context, R.style.save_DialogTheme,
				ModeName, -1, -1, context.getResources().getString(
						R.string.xy_mode_list), handler);
		Window mWindow = selectDialog.getWindow();
		WindowManager.LayoutParams lp = mWindow.getAttributes(); // 获取对话框当前的参数值
		mWindow.setAttributes(lp);
		selectDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {

			}
		});
		selectDialog.show();
	}

	// Offers the eleven view titles; the selection is reported through the handler.
	public void Tm30Dialog() {

		selectDialog = new SelectDialog(context, R.style.save_DialogTheme,
				-5, pictureList, handler);
		Window mWindow = selectDialog.getWindow();
		WindowManager.LayoutParams lp = mWindow.getAttributes(); // 获取对话框当前的参数值

		mWindow.setAttributes(lp);
		selectDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {

				System.out.println("关闭Dialog");
			}
		});
		selectDialog.show();

	}

	// TM-30 and TLCI values are computed first, because the views read them from Data through
	// getTm and getTlciCal. All eleven views must be bound and data must be set.
	public void flashData() {
		ParaCalculation.calTM(data);
		ParaCalculation.calTLCI(data);
		tmView1.setInfo(dm, data);
		tmView2.setInfo(dm, data.getTm());
		tmView3.setInfo(dm, data.getTm());
		tmView4.setInfo(dm, data.getTm(), data
				.getDataFloatByDataType(Data.DataType_CCT), data
				.getDataFloatByDataType(Data.DataType_duv));
		tmView5.setInfo(dm, data.getTm());
		tmView6.setInfo(dm, data.getTm());
		tmView7.setInfo(dm, data.getTm());
		tmView8.setInfo(dm, data.getTm());
		tmView1.invalidate();
		tmView2.invalidate();
		tmView3.invalidate();
		tmView4.invalidate();
		tmView5.invalidate();
		tmView6.invalidate();
		tmView7.invalidate();
		tmView8.invalidate();
		tlciView1.setInfo(dm, data);
		tlciView2.setInfo(dm, data.getTlciCal());
		tlciView3.setInfo(dm, data.getTlciCal());
		tlciView1.invalidate();
		tlciView2.invalidate();
		tlciView3.invalidate();
	}
}
