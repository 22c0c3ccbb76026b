/*
 * Renders a CIE chromaticity chart into a caller-supplied bitmap. It scales a background image
 * resource to 92% and draws it 20 px from the left. It then overlays the spectral locus from
 * LibCalcColor_Android (xy, or converted to uv or u'v') and can mark a measured point with its
 * coordinate label. Finally it posts message 3000, carrying the type string, to the given handler.
 * The static arrays are shared between calls, and DrawCIEInit loads CIE_x/CIE_y before DrawLines
 * reads them.
 */
package com.lanbera.sis_20.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.ui.NewsFragment;

public class Draw {
	/**
	 * Placeholder bitmaps; DrawCIEInit replaces both on every call, with the loaded resource and
	 * its scaled copy.
	 */
	private static Bitmap imageBitmaps = Bitmap.createBitmap(400, 475, Config.ARGB_8888);
	private static Bitmap imageBitmapss = Bitmap.createBitmap(480, 570, Config.ARGB_8888);
	private static float CIE_x[] = new float[200];
	private static float CIE_y[] = new float[200];
	/**
	 * Holds 100 line segments of four floats each (x0, y0, x1, y1), in the layout Canvas.drawLines
	 * expects.
	 */
	private static float CIE_xy[] = new float[400];
	
	/**
	 * 初始化一幅标准CIE图：type 为 "1931" 画 xy，"1960" 画 uv，其余画 u'v'，
	 * 并在 x,y 位置画点
	 */
	public static Bitmap DrawCIEInit(Context context, ImageView powerView, int ImgId, Bitmap CIE_Init 
			, Bitmap CIE, float x, float y, Handler mHandler, String type)
	{
		Paint paint = new Paint();
        paint.setAntiAlias(true);
        imageBitmapss = DealBitmap.readBitMap(context, ImgId);
		//创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // Uniform 0.92 scale, so the drawn background is 92% of the resource's size in each
        // direction.
        matrix.postScale(0.92f, 0.92f);
		imageBitmaps = Bitmap.createBitmap(imageBitmapss, 0, 0, 
				imageBitmapss.getWidth(), imageBitmapss.getHeight(), matrix, false);
		
		// Clears the reused output bitmap to transparent so that a marker from an earlier call
		// does not remain.
		CIE_Init.eraseColor(0);    
		Canvas canvas = new Canvas(CIE_Init);
		
		Rect rectTarget = new Rect();
		rectTarget.left = 20;
		rectTarget.top = 0;
		rectTarget.bottom = imageBitmaps.getHeight() + rectTarget.top;
		rectTarget.right = imageBitmaps.getWidth() + 20;
		Rect rectSource = new Rect();
		rectSource.left = 0;
		rectSource.top = 0;
		rectSource.bottom = imageBitmaps.getHeight() + rectSource.top;
		rectSource.right = imageBitmaps.getWidth() + rectSource.left;
		canvas.drawBitmap(imageBitmaps, rectSource, rectTarget, paint);   
		
		System.out.println("DrawCIEInit rectSource = " + rectSource.bottom + "  " + rectSource.right);
			
		      paint.setAntiAlias(true);// 去除锯齿
		      paint.setTextAlign(Align.CENTER);
		      paint.setColor(Color.WHITE);
		      paint.setTextSize(20);
		      paint.setAntiAlias(true);
		      paint.setAlpha(100);
		      
		      CIE_x = LibCalcColor_Android.GetInstance().getCIE_x();
			  CIE_y = LibCalcColor_Android.GetInstance().getCIE_y();
			  
			  paint.setColor(Color.BLACK);
			  
			  // "1931" selects xy, "1960" selects uv, and any other string selects u'v'.
			  int iType = 1;
			  if(type.equals("1931")){
				  iType = 1;
			  }else if(type.equals("1960")){
				  iType = 2;
			  }else{
				  iType = 3;
			  }
			  
			  DrawLines(canvas, iType, 20, paint, 1.38f, rectSource.top);
			   
			  paint.setColor(Color.BLACK);
			  // The marker is skipped in only-E-test mode, and also while NewsFragment.is_firsts
			  // is set and the point is exactly (0,0).
			  if(!MyApplication.isOnlyETestMode && (!NewsFragment.is_firsts || x != 0 || y != 0)){
				  String str = "";
				  float left = 20 + 35.88f, top = rectSource.top;
				  // The label text is built before x and y are overwritten with pixel positions. A
				  // type outside the three listed gets an empty label.
				  if(type.equals("1931")){
					  str = "x=" + x + " y=" + y;
				  }else if(type.equals("1960")){
					  str = "u=" + x + " v=" + y;
				  }else if(type.equals("1976")){
					  str = "u'=" + x + " v'=" + y;
				  }
				  
				  // The constants equal DrawLines' numbers with ga = 1.38 (268*1.38 = 369.84,
				  // 26*1.38 = 35.88), so the marker lines up with the locus. Example: x = 0.3
				  // gives (int)138.69 = 138, plus 55.88, which is 193.88.
				  x = (int)(369.84f * x / 0.8) + left;  // 最大标称为 0.8 0.9
				  // The y axis is flipped so that 0.9 is at the top (302*1.38 = 416.76, 40*1.38 =
				  // 55.2). Example: y = 0.3 gives 416.76*0.6/0.9 = 277.84, plus 55.2 and top,
				  // which is 333.04.
				  y = (float)(416.76f * (0.9 - y) / 0.9) + 55.2f + top;
                  
				  canvas.drawCircle(x, y, 5, paint); 
				  
				  paint.setTextAlign(Align.LEFT);
				  canvas.drawText(str, left + 20, y - 20, paint);
			  }
			  
			     // The handler receives what = 3000 and the chart type under "key" after drawing
			     // finishes.
			     Message mess = new Message();
				 Bundle bun = new Bundle();
					
			     bun.putString("key", type);
		         mess.what = 3000;
		         mess.setData(bun);    
		         mHandler.sendMessage(mess); 
			  
		      return CIE_Init;
	}
	
	/**
	 * Joins locus points 0 to 99 into 99 segments stored in CIE_xy, then draws them in one
	 * drawLines call. Each point is mapped with offsetX = Left + 26*ga, x scaled by 268*ga/0.8,
	 * and y flipped as (0.9 - y) scaled by 302*ga/0.9 plus 40*ga and top. The method always
	 * returns true.
	 */
	private static boolean DrawLines(Canvas canvas, int type, int Left, Paint paint, float ga, int top){
		// Reading index + 1 requires CIE_x and CIE_y to hold at least 100 points.
		for(int index = 0; index < 99; index++){
			  float CIE_xx[] = new float[2];
			  float CIE_yy[] = new float[2];
			  float CIE_uu[] = new float[2];
			  float CIE_uv[] = new float[2];
			  
			  float x = 0;
			  float y = 0;
			  
			  float x_ = 0;
			  float y_ = 0;
			  
			  if(type == 1){  // 1931
				  x = CIE_x[index];
				  y = CIE_y[index]; 
				  x_ = CIE_x[index + 1];  
				  y_ = CIE_y[index + 1];
				  float offsetX = Left + 26 * ga;
				  float scaleX = 268 * ga;
				  double scaleY = 302 * ga;
				  float offsetY = 40 * ga;
				  x = (int)(x * scaleX / 0.8) + offsetX; // 乘以一个系数  
				  y = (float)((0.9 - y) * scaleY / 0.9) + offsetY + top;
				  x_ = offsetX + (int)(scaleX * x_ / 0.8);
				  y_ = (float)(scaleY * (0.9 - y_) / 0.9 + offsetY + top);
				   
			  }else if(type == 2){  // 1960
				  // The converter writes u into the first output array and v into the second, and
				  // only element 0 of each is used.
				  LibCalcColor_Android.GetInstance().CIE_xy2uv(CIE_x[index], CIE_y[index], CIE_xx, CIE_yy);
				  LibCalcColor_Android.GetInstance().CIE_xy2uv(CIE_x[index + 1], CIE_y[index + 1], CIE_uu, CIE_uv);
				  float offsetX = Left + 26 * ga;
				  float scaleX = 268 * ga;
				  double scaleY = 302 * ga;
				  float offsetY = 40 * ga;
				  x = (int)(CIE_xx[0] * scaleX / 0.8) + offsetX;  // 乘以一个系数  
				  y = (float)((0.9 - CIE_yy[0]) * scaleY / 0.9) + offsetY + top;
				  x_ = offsetX + (int)(scaleX * CIE_uu[0] / 0.8);
				  y_ = (float)(scaleY * (0.9 - CIE_uv[0]) / 0.9 + offsetY + top);
				  
			  }else if(type == 3){  // 1976
				  LibCalcColor_Android.GetInstance().CIE_xy2u_v_(CIE_x[index], CIE_y[index], CIE_xx, CIE_yy);
				  LibCalcColor_Android.GetInstance().CIE_xy2u_v_(CIE_x[index + 1], CIE_y[index + 1], CIE_uu, CIE_uv);
				  float offsetX = Left + 26 * ga;
				  float scaleX = 268 * ga;
				  double scaleY = 302 * ga;
				  float offsetY = 40 * ga;
				  x = (int)(CIE_xx[0] * scaleX / 0.8) + offsetX;  // 乘以一个系数  
				  y = (float)((0.9 - CIE_yy[0]) * scaleY / 0.9) + offsetY + top;
				  x_ = offsetX + (int)(scaleX * CIE_uu[0] / 0.8);
				  y_ = (float)(scaleY * (0.9 - CIE_uv[0]) / 0.9 + offsetY + top);
			  }
			  
			  CIE_xy[index * 4 + 0] = x;
			  CIE_xy[index *4 + 1] = y;
			  CIE_xy[index *4 + 2] = x_;
			  CIE_xy[index *4 + 3] = y_;
		}
		
		canvas.drawLines(CIE_xy, paint); 
		return true;
	}
}
