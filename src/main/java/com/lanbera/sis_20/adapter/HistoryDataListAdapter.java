/*
 * A list adapter that shows each HistoryData record as a row: a thumbnail or camera placeholder, a
 * marker icon, a name line and up to six label/value pairs. It reads the static delete-mode flags
 * and data lists in HistoryFragment, so those must be updated before a redraw.
 * notifyDataSetChanged picks which of three static lists backs the rows, based on dataType. The
 * same tag columns apply to every row and come from the first record's place array. Two helpers
 * decode a photo file, choosing a sample size from the file length and rotating it by its EXIF
 * orientation, and a listener fades images in the first time each URI appears.
 */
package com.lanbera.sis_20.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.bean.HistoryData;
import com.lanbera.sis_20.bean.OneData;
import com.lanbera.sis_20.tool.BaseTools;
import com.lanbera.sis_20.ui.HistoryFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * getView reads a row's state from the current list and the HistoryFragment flags on every call,
 * so rows are redrawn from scratch and no per-row view holder is kept.
 */
public class HistoryDataListAdapter extends BaseAdapter{

	/**
	 * Built once from the constructor's context and used to inflate R.layout.history_data for new
	 * rows.
	 */
	private LayoutInflater layoutInflater;
	private DisplayImageOptions options;
	private ImageView imageView,selet;
	/**
	 * Shares one static history of shown URIs, so each URI fades in only once per process.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * May be null at construction, in which case getCount reports zero rows; notifyDataSetChanged
	 * later replaces it with a HistoryFragment list.
	 */
	private List<HistoryData> list;
	/**
	 * Each getView call reassigns these, so they only point at the row being bound during that
	 * call and are stale afterwards.
	 */
	private TextView name,text_0_0,text_0_1,text_0_2,text_0_3,text_1_0,text_1_1,text_1_2
	,text_1_3,text_2_0,text_2_1,text_2_2,text_2_3;
	private Context context;
	
	private int[] place;
	
	/**
	 * 0 selects historyDatas, 1 selects historyDatas_standard, and any other value selects
	 * historyDatas_cloud. It also decides how the marker icon behaves.
	 */
	private int dataType;
	private boolean is_standard;
	private boolean is_delete_mode;
	
	private Handler handler;
	
	/**
	 * Stores its arguments as given without copying the list, so changes made to that list object
	 * appear in the rows on the next redraw.
	 */
	public HistoryDataListAdapter(Context context,List<HistoryData> list,int[] place,
			int dataType,boolean is_delete_mode,Handler handler,DisplayImageOptions options,
			ImageLoader imageLoader){
		this.layoutInflater = LayoutInflater.from(context);
		this.context = context;
		this.list = list;
		this.place = place;
		this.dataType = dataType;
		this.is_delete_mode = is_delete_mode;
		this.handler = handler;
		this.options = options;
	}
	@Override
	public int getCount() {
		// A null list yields an empty view instead of a NullPointerException.
		return list!=null? list.size():0;
	}

	@Override
	public Object getItem(int position) {
		// Delegates to List.get, so an out-of-range position throws IndexOutOfBoundsException.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift when rows are inserted or removed.
		return position;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Re-reads the static list each time, so a list that HistoryFragment replaced with a new
		// object is picked up. Callers must update the matching HistoryFragment list before
		// calling this.
		if(this.dataType==0){
			this.list = HistoryFragment.historyDatas;
		}else if(this.dataType==1){
			this.list = HistoryFragment.historyDatas_standard;
		}else{
			this.list = HistoryFragment.historyDatas_cloud;
		}
		// Runs only after the list swap, so observers rebuild the rows from the new list.
		super.notifyDataSetChanged();
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are. Every field below is therefore overwritten or
		// cleared so no values leak from the row's previous use.
		if(convertView==null){
			convertView = layoutInflater.inflate(R.layout.history_data, parent, false);
		}
		ImageView imageView = (ImageView)convertView.findViewById(R.id.image);
		// Without the placeholder branch, a recycled row would keep the previous record's
		// thumbnail.
		if(list.get(position).getBitmap()!=null){
			imageView.setImageBitmap(list.get(position).getBitmap());
		}else{
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.camera));
		}
	    selet = (ImageView)convertView.findViewById(R.id.selet);
	    // For dataType 0 the marker shows only in delete mode: collude_2 if selected, else
	    // collude_1. For dataType 1 it is always visible and uses point_2 or point_1 outside
	    // delete mode. For any other dataType the marker keeps its layout or recycled state.
	    if(dataType == 0){
	    	if(HistoryFragment.is_delete_mode_0){
	    		selet.setVisibility(View.VISIBLE);
	    		System.out.println("进入删除模式");
				if(list.get(position).isIs_select()){
					selet.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.collude_2));
				}else{
					selet.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.collude_1));
				}
		    }else{
		    	selet.setVisibility(View.INVISIBLE);
		    }
		}else if(dataType == 1){
			if(HistoryFragment.is_delete_mode_1){  //进入删除模式
				selet.setVisibility(View.VISIBLE);
				System.out.println("进入删除模式");
				 if(list.get(position).isIs_select()){
					 selet.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.collude_2));
				 }else{
					 selet.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.collude_1));
				 }
			}else{  //正常模式
				 selet.setVisibility(View.VISIBLE);
				 if(list.get(position).isIs_standard_select()){
					 selet.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.point_2));
				 }else{
					 selet.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.point_1));
				 }
			}
		}
		
		name = (TextView)convertView.findViewById(R.id.name);
		// Non-auto records get the date appended in parentheses, e.g. name "A" and date "D" give
		// "A(D)".
		if(!list.get(position).isIs_auto()){
			name.setText(list.get(position).getName()+"("+list.get(position).getDate()+")");
		}else{
			name.setText(list.get(position).getName());
		}
		// The check is >= 20, so even a 20-character name gets "..." added: 20 characters become
		// 23, and a 30-character name also becomes 20 plus "...".
		if(name.getText().toString().length()>=20){
			name.setText(name.getText().toString().substring(0, 20)+"...");
		}
		
		text_0_0 = (TextView)convertView.findViewById(R.id.text_0_0);
		text_0_1 = (TextView)convertView.findViewById(R.id.text_0_1);
		text_0_2 = (TextView)convertView.findViewById(R.id.text_0_2);
		text_0_3 = (TextView)convertView.findViewById(R.id.text_0_3);
		text_1_0 = (TextView)convertView.findViewById(R.id.text_1_0);
		text_1_1 = (TextView)convertView.findViewById(R.id.text_1_1);
		text_1_2 = (TextView)convertView.findViewById(R.id.text_1_2);
		text_1_3 = (TextView)convertView.findViewById(R.id.text_1_3);
		text_2_0 = (TextView)convertView.findViewById(R.id.text_2_0);
		text_2_1 = (TextView)convertView.findViewById(R.id.text_2_1);
		text_2_2 = (TextView)convertView.findViewById(R.id.text_2_2);
		text_2_3 = (TextView)convertView.findViewById(R.id.text_2_3);
		
		// All twelve cells are cleared first. Records with fewer place entries, or with no
		// matching tag, then show blanks instead of a recycled row's text.
		text_0_0.setText("");
		text_0_1.setText("");
		text_0_2.setText("");
		text_0_3.setText("");
		text_1_0.setText("");
		text_1_1.setText("");
		text_1_2.setText("");
		text_1_3.setText("");
		text_2_0.setText("");
		text_2_1.setText("");
		text_2_2.setText("");
		text_2_3.setText("");
	
		// The columns come from list.get(0) for every row. All rows share the first record's tag
		// order, and a null place there leaves every row's cells empty.
		if(list.get(0).getPlace()==null){
			return convertView;
		}
		// Each deeper level fills the next label/value pair: place[0] fills text_0_0/text_0_1, and
		// place[5] fills text_2_2/text_2_3. Entries past the sixth are ignored.
		if(list.get(0).getPlace().length>=1){
			// The label is text built by BaseTools.DealData from the tag. The value is found by
			// scanning this row's OneData list for the same tag, and the last match wins.
			text_0_0.setText(BaseTools.DealData(context.getResources(), list.get(0).getPlace()[0]));
			for(int j = 0;j<list.get(position).getList().size();j++){
				if(((OneData)list.get(position).getList().get(j)).getTag()==list.get(0).getPlace()[0]){
					// Only tag 25 is shortened. Data longer than 10 characters keeps its first 9
					// plus "...", so a 12-character value becomes 12 characters, "123456789...".
					if(((OneData)list.get(position).getList().get(j)).getData().length()>10
							&&((OneData)list.get(position).getList().get(j)).getTag()==25){
						text_0_1.setText(((OneData)list.get(position).getList().get(j)).getData().substring(0, 9)+"...");
					}else{
						text_0_1.setText(((OneData)list.get(position).getList().get(j)).getData());
					}
					// For is_lum records, an all-zero reading is replaced by dashes plus units:
					// "0" or "0.0" gives "-"+units, "0,0" gives "-,-"+units, and "0,0,0" gives
					// "-,-,-"+units. Other values are shown without units.
					if(list.get(position).isIs_lum()){
						if(((OneData)list.get(position).getList().get(j)).getData().equals("0")
								||((OneData)list.get(position).getList().get(j)).getData().equals("0.0")){
							text_0_1.setText("-"+((OneData)list.get(position).getList().get(j)).getUnits());
						}else{
							if(((OneData)list.get(position).getList().get(j)).getData().equals("0,0")){
								text_0_1.setText("-,-"+((OneData)list.get(position).getList().get(j)).getUnits());
							}else if(((OneData)list.get(position).getList().get(j)).getData().equals("0,0,0")){
								text_0_1.setText("-,-,-"+((OneData)list.get(position).getList().get(j)).getUnits());
							}
						}
					}
				}
			}
			// The second place entry fills text_0_2 with its label and text_0_3 with its value,
			// using the same lookup, tag-25 shortening and zero-to-dash rules.
			if(list.get(0).getPlace().length>=2){
				text_0_2.setText(BaseTools.DealData(context.getResources(), list.get(0).getPlace()[1]));
				for(int j = 0;j<list.get(position).getList().size();j++){
					if(((OneData)list.get(position).getList().get(j)).getTag()==list.get(0).getPlace()[1]){
						if(((OneData)list.get(position).getList().get(j)).getData().length()>10
								&&((OneData)list.get(position).getList().get(j)).getTag()==25){
							text_0_3.setText(((OneData)list.get(position).getList().get(j)).getData().substring(0, 9)+"...");
						}else{
							text_0_3.setText(((OneData)list.get(position).getList().get(j)).getData());
						}
						if(list.get(position).isIs_lum()){
							if(((OneData)list.get(position).getList().get(j)).getData().equals("0")
									||((OneData)list.get(position).getList().get(j)).getData().equals("0.0")){
								text_0_3.setText("-"+((OneData)list.get(position).getList().get(j)).getUnits());
							}else{
								if(((OneData)list.get(position).getList().get(j)).getData().equals("0,0")){
									text_0_3.setText("-,-"+((OneData)list.get(position).getList().get(j)).getUnits());
								}else if(((OneData)list.get(position).getList().get(j)).getData().equals("0,0,0")){
									text_0_3.setText("-,-,-"+((OneData)list.get(position).getList().get(j)).getUnits());
								}
							}
						}
					}
				}
				// The third place entry fills text_1_0 and text_1_1 by the same rules.
				if(list.get(0).getPlace().length>=3){
					text_1_0.setText(BaseTools.DealData(context.getResources(), list.get(0).getPlace()[2]));
					for(int j = 0;j<list.get(position).getList().size();j++){
						if(((OneData)list.get(position).getList().get(j)).getTag()==list.get(0).getPlace()[2]){
							if(((OneData)list.get(position).getList().get(j)).getData().length()>10
									&&((OneData)list.get(position).getList().get(j)).getTag()==25){
								text_1_1.setText(((OneData)list.get(position).getList().get(j)).getData().substring(0, 9)+"...");
							}else{
								text_1_1.setText(((OneData)list.get(position).getList().get(j)).getData());
							}
							if(list.get(position).isIs_lum()){
								if(((OneData)list.get(position).getList().get(j)).getData().equals("0")
										||((OneData)list.get(position).getList().get(j)).getData().equals("0.0")){
									text_1_1.setText("-"+((OneData)list.get(position).getList().get(j)).getUnits());
								}else{
									if(((OneData)list.get(position).getList().get(j)).getData().equals("0,0")){
										text_1_1.setText("-,-"+((OneData)list.get(position).getList().get(j)).getUnits());
									}else if(((OneData)list.get(position).getList().get(j)).getData().equals("0,0,0")){
										text_1_1.setText("-,-,-"+((OneData)list.get(position).getList().get(j)).getUnits());
									}
								}
							}
						}
					}
					// The fourth place entry fills text_1_2 and text_1_3 by the same rules.
					if(list.get(0).getPlace().length>=4){
						text_1_2.setText(BaseTools.DealData(context.getResources(), list.get(0).getPlace()[3]));
						for(int j = 0;j<list.get(position).getList().size();j++){
							if(((OneData)list.get(position).getList().get(j)).getTag()==list.get(0).getPlace()[3]){
								if(((OneData)list.get(position).getList().get(j)).getData().length()>10
										&&((OneData)list.get(position).getList().get(j)).getTag()==25){
									text_1_3.setText(((OneData)list.get(position).getList().get(j)).getData().substring(0, 9)+"...");
								}else{
									text_1_3.setText(((OneData)list.get(position).getList().get(j)).getData());
								}
								if(list.get(position).isIs_lum()){
									if(((OneData)list.get(position).getList().get(j)).getData().equals("0")
											||((OneData)list.get(position).getList().get(j)).getData().equals("0.0")){
										text_1_3.setText("-"+((OneData)list.get(position).getList().get(j)).getUnits());
									}else{
										if(((OneData)list.get(position).getList().get(j)).getData().equals("0,0")){
											text_1_3.setText("-,-"+((OneData)list.get(position).getList().get(j)).getUnits());
										}else if(((OneData)list.get(position).getList().get(j)).getData().equals("0,0,0")){
											text_1_3.setText("-,-,-"+((OneData)list.get(position).getList().get(j)).getUnits());
										}
									}
								}
							}
						}
						// The fifth place entry fills text_2_0 and text_2_1 by the same rules.
						if(list.get(0).getPlace().length>=5){
							text_2_0.setText(BaseTools.DealData(context.getResources(), list.get(0).getPlace()[4]));
							for(int j = 0;j<list.get(position).getList().size();j++){
								if(((OneData)list.get(position).getList().get(j)).getTag()==list.get(0).getPlace()[4]){
									if(((OneData)list.get(position).getList().get(j)).getData().length()>10
											&&((OneData)list.get(position).getList().get(j)).getTag()==25){
										text_2_1.setText(((OneData)list.get(position).getList().get(j)).getData().substring(0, 9)+"...");
									}else{
										text_2_1.setText(((OneData)list.get(position).getList().get(j)).getData());
									}
									if(list.get(position).isIs_lum()){
										if(((OneData)list.get(position).getList().get(j)).getData().equals("0")
												||((OneData)list.get(position).getList().get(j)).getData().equals("0.0")){
											text_2_1.setText("-"+((OneData)list.get(position).getList().get(j)).getUnits());
										}else{
											if(((OneData)list.get(position).getList().get(j)).getData().equals("0,0")){
												text_2_1.setText("-,-"+((OneData)list.get(position).getList().get(j)).getUnits());
											}else if(((OneData)list.get(position).getList().get(j)).getData().equals("0,0,0")){
												text_2_1.setText("-,-,-"+((OneData)list.get(position).getList().get(j)).getUnits());
											}
										}
									}
								}
							}
							// The sixth place entry fills text_2_2 and text_2_3 by the same rules.
							if(list.get(0).getPlace().length>=6){
								text_2_2.setText(BaseTools.DealData(context.getResources(), list.get(0).getPlace()[5]));
								for(int j = 0;j<list.get(position).getList().size();j++){
									if(((OneData)list.get(position).getList().get(j)).getTag()==list.get(0).getPlace()[5]){
										if(((OneData)list.get(position).getList().get(j)).getData().length()>10
												&&((OneData)list.get(position).getList().get(j)).getTag()==25){
											text_2_3.setText(((OneData)list.get(position).getList().get(j)).getData().substring(0, 9)+"...");
										}else{
											text_2_3.setText(((OneData)list.get(position).getList().get(j)).getData());
										}
										if(list.get(position).isIs_lum()){
											if(((OneData)list.get(position).getList().get(j)).getData().equals("0")
													||((OneData)list.get(position).getList().get(j)).getData().equals("0.0")){
												text_2_3.setText("-"+((OneData)list.get(position).getList().get(j)).getUnits());
											}else{
												if(((OneData)list.get(position).getList().get(j)).getData().equals("0,0")){
													text_2_3.setText("-,-"+((OneData)list.get(position).getList().get(j)).getUnits());
												}else if(((OneData)list.get(position).getList().get(j)).getData().equals("0,0,0")){
													text_2_3.setText("-,-,-"+((OneData)list.get(position).getList().get(j)).getUnits());
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return convertView;
	}
	
	/**
	 * Decodes the file, rotates it upright for EXIF orientation 6, then center-crops it to a
	 * square. Returns null when the decode yields nothing or an IOException is thrown first.
	 */
	@SuppressLint("NewApi")
	private Bitmap get_Image(String paths)   
    {  
		Bitmap CutPhotoPic = null;
		
    try {  
        // 进行图片旋转  
        ExifInterface m = new ExifInterface(paths);  
        // 读取图片中相机方向信息  
        int ori = m.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);  
           File file = new File(paths); 
          // The sample size grows with file length: under 2 KB gives 1, under 50 KB gives 2, under
          // 300 KB gives 4, under 800 KB gives 6, under 1 MB gives 8, and anything larger gives
          // 10. A 400 KB file therefore decodes with inSampleSize 6.
          BitmapFactory.Options options = new BitmapFactory.Options(); 
          // sample size chosen from the file size
          if(file.length()<1024*2){  
             options.inSampleSize = 1;
          }else if(file.length()<1024*50){  
             options.inSampleSize = 2;
          }else if(file.length()<1024*300){  
              options.inSampleSize = 4;
          }else if(file.length()<1024*800){  
              options.inSampleSize = 6;
          }else if(file.length()<1024*1024){  
              options.inSampleSize = 8;
          }else{  
              options.inSampleSize = 10; 
          }  
          
            Bitmap bitmap = BitmapFactory.decodeFile(paths,options);  
          if(ori==6){  
        	  Matrix matrix = new Matrix();  
        	  int w=bitmap.getWidth();  
              int h=bitmap.getHeight();  
              // A 90-degree rotation swaps width and height, e.g. 400x300 becomes 300x400. The
              // crop below works on the rotated size.
              matrix.setRotate(90);  
              
              CutPhotoPic = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);  
           }   
         else{  
            CutPhotoPic = bitmap;  
          }  
        } catch (IOException e) {  
          e.printStackTrace();  
        }  
		// CutPhotoPic is still null if the decode failed or the IOException skipped the
		// assignment, so returning here avoids cropping a null bitmap.
		if(CutPhotoPic == null){
			return null;
		}
		// crop to a centered square
		if(CutPhotoPic.getHeight() > CutPhotoPic.getWidth()){
			int white = (CutPhotoPic.getHeight()-CutPhotoPic.getWidth())/2;
			CutPhotoPic = Bitmap.createBitmap(CutPhotoPic, 0,white, CutPhotoPic.getWidth(), CutPhotoPic.getWidth());
		}else{
			int white = (CutPhotoPic.getWidth()-CutPhotoPic.getHeight())/2;
			CutPhotoPic = Bitmap.createBitmap(CutPhotoPic, white,0, CutPhotoPic.getHeight(), CutPhotoPic.getHeight());
		}
        return CutPhotoPic; 
    } 
	/**
	 * Uses the same sample-size and rotation steps as get_Image but does no crop. It returns null
	 * when the file is missing, the decode fails or an IOException occurs, and records the path
	 * only on success.
	 */
	@SuppressLint("NewApi")
	public Bitmap getImage(String paths){
		Bitmap CutPhotoPic = null;
		try {  
	        // 进行图片旋转  
	        ExifInterface m = new ExifInterface(paths);  
	        // 读取图片中相机方向信息  
	        int ori = m.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);  
	          File file = new File(paths); 
	          // A missing file skips the decode entirely, and the method returns null.
	          if(file.exists()){
	        	  BitmapFactory.Options options = new BitmapFactory.Options(); 
		          // sample size chosen from the file size
		          if(file.length()<1024*2){  
		             options.inSampleSize = 1;
		          }else if(file.length()<1024*50){  
		             options.inSampleSize = 2;
		          }else if(file.length()<1024*300){  
		              options.inSampleSize = 4;
		          }else if(file.length()<1024*800){  
		              options.inSampleSize = 6;
		          }else if(file.length()<1024*1024){  
		              options.inSampleSize = 8;
		          }else{  
		              options.inSampleSize = 10; 
		          }  
		          
		            Bitmap bitmap = BitmapFactory.decodeFile(paths,options);  
		          // decodeFile returns null for unreadable image data. Returning early keeps the
		          // rotation from touching a null bitmap.
		          if(bitmap == null){
		        	  return null;
		          }else{
		        	  if(ori==6){  
			        	  Matrix matrix = new Matrix();  
			        	  int w=bitmap.getWidth();  
			              int h=bitmap.getHeight();  
			              matrix.setRotate(90);  
			              
			              CutPhotoPic = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);  
			              System.out.println("3333333 MyApplication.path = "+MyApplication.path);
						// MyApplication.path is shared app-wide and is set only after a successful
						// decode, so it holds the last path that produced a bitmap.
						MyApplication.path = paths;
			           }   
			         else{  
			            CutPhotoPic = bitmap;
			            if(bitmap!=null&&CutPhotoPic!=null){
			            	System.out.println("222 MyApplication.path = "+MyApplication.path);
			            	// The unrotated branch records the path the same way, so both
			            	// successful outcomes update MyApplication.path.
			            	MyApplication.path = paths;
			            }
			            
			          }  
		          }
		         
	          }else{
	        	  System.out.println("照片不存在");
	          }
	        } catch (IOException e) {  
	          e.printStackTrace();  
	        }  
		return CutPhotoPic;
	}
	
	
	/**
	 * Adds a fade-in to images loaded through the image loader, but only the first time each URI
	 * is shown.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so all instances and threads share one history of shown URIs
		 * for the life of the process. The contains check scans the list linearly.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A failed load passes a null bitmap, and nothing is animated or recorded in that
			// case.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// A URI is recorded only after its first fade, so later loads of the same URI
					// appear without the 500 ms animation.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
