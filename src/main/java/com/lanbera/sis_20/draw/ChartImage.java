/*
 * Renders a chart into off-screen bitmaps. The constructor sizes the layout from the screen and
 * the requested image size. DrawCIE clears the chart bitmap, draws its frame, ticks, dashed grid
 * and labels, and records the pixels-per-unit scale. darwCIELine and darwCIEEllipse draw onto that
 * same bitmap using the scale, so they must follow a DrawCIE call; before it, both scales are
 * zero. getCIEMapDiagram copies the chart into a second bitmap and adds coordinate text and a
 * marker, all sharing one Canvas and one Paint.
 */
package com.lanbera.sis_20.draw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.ui.NewsFragment;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class ChartImage {

	/**
	 * Spacing used to derive the right and bottom padding and to offset the "x" text in DrawCIE.
	 */
	int iAxisInterval;
	/**
	 * Length in pixels of each tick mark; also the dash and gap length of the grid lines.
	 */
	int iLittleAxisLen;
	int iLeft;				
	int iTop;				
	int iRight;				
	int iBottom;			
	int iPaddingLeft;
	int iPaddingTop;
	int iPaddingRight;
	int iPaddingBottom;
	int iWidth;
	int iHeight;

	/**
	 * Composite output of getCIEMapDiagram: the chart copy plus text and marker, reused on every
	 * call.
	 */
	private Bitmap mBitmap4 = null;

	/**
	 * Chart bitmap holding the grid and any polygon or ellipse overlays, drawn through mCanvasCIE.
	 */
	private Bitmap mBitmapCIE;
	private Canvas mCanvasCIE;
	private Paint mPaint;
	private Context context;
	private DisplayMetrics mDisplayMetrics = null;
	private DashPathEffect mDash;
	/**
	 * Pixels per data unit on each axis, set by DrawCIE and zero before its first call.
	 */
	private float proportion_X;
	private float proportion_Y;


	private static double PI = 3.141592653898;
	private int ImageWidth;
	private int ImageHeight;
	/**
	 * A zero imagewidth selects a fixed layout; a nonzero width with zero height yields a
	 * zero-height bitmap, which Bitmap.createBitmap rejects.
	 */
	public ChartImage(Context context,int imagewidth,int imageheight) {
		this.context = context;
		ImageWidth = imagewidth;
		ImageHeight = imageheight;
		System.out.println("imagewidth ="+ImageWidth+" ImageHeight="+ImageHeight);
		initParameters();
	}


	private void initParameters(){
		DisplayMetrics metrics=context.getResources().getDisplayMetrics();
		// On an exact 480x800 screen, end_x and end_y keep their field initializer values 455 and
		// 450, because initializers run before the constructor body.
		if(metrics.widthPixels==480&&metrics.heightPixels==800)
		{
			iLeft = 0;
			iTop = 0;
			iRight = 480;
			iBottom = 690;
			iNumX = 8;
			iNumY = 9;
			iAxisInterval = 50;
			iLittleAxisLen = 5;
			iPaddingLeft=40;
			iPaddingTop =60;
		}
		else
		{
			iLeft = 0;
			iTop = 0;
			iNumX = 8;
			iNumY = 9;
			iAxisInterval = 50;
			iLittleAxisLen = 5;
			iPaddingLeft=40;
			iPaddingTop =60;
			if(ImageWidth==0)
			{

				iRight = 480;
				iBottom = 700;	

				end_x=455;
				end_y=450;
			}
			else
			{
				// Example: a 1000x1200 image gives iRight 800, iBottom 900, end_x 750 and end_y
				// 650. end_y comes from end_x, but is kept at least 100 px above iBottom.
				iRight = ImageWidth*4/5;
				iBottom = ImageHeight*3/4;

				end_x = iRight-50;
				end_y = Math.min(end_x-100, iBottom-100);
			}
		}
		iWidth = iRight - iLeft;
		iHeight = iBottom - iTop;
		// With the 480x800 layout: 480-(0+40+8*50)=40 and 690-(60+9*50)=180.
		iPaddingRight = iRight-(iLeft+iPaddingLeft+iNumX*iAxisInterval);
		iPaddingBottom = iBottom-(iTop+iPaddingTop+iNumY*iAxisInterval);

		// All three bitmaps have the same size, so getCIEMapDiagram copies mBitmapCIE into
		// mBitmap4 pixel for pixel.
		mBitmapCIE = Bitmap.createBitmap(iWidth,iHeight, Bitmap.Config.ARGB_8888);
		mBitmap = Bitmap.createBitmap(iWidth,iHeight, Bitmap.Config.ARGB_8888);
		mBitmap4=Bitmap.createBitmap(iWidth,iHeight,Bitmap.Config.ARGB_8888);
		mCanvasCIE = new Canvas(mBitmapCIE);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		mDash = new DashPathEffect(new float[] {iLittleAxisLen, iLittleAxisLen, iLittleAxisLen, iLittleAxisLen }, 1);


		mBitmap.eraseColor(0);
		Canvas tempCanves = new Canvas(mBitmap);
		Rect dstRect = new Rect();
		dstRect.left = 0;
		dstRect.top = 0;
		dstRect.bottom = tempCanves.getHeight();
		dstRect.right = tempCanves.getWidth();
		Rect srcRect = new Rect();
		srcRect.left = 0;
		srcRect.top = 0;
		srcRect.bottom = mBitmapCIE.getHeight();
		srcRect.right = mBitmapCIE.getWidth();
	}

	/**
	 * Data range of the axes, overwritten by each DrawCIE call and used by getCIEMapDiagram to
	 * place the marker.
	 */
	float x_startvalue =(float) 0.2;
	float y_startValue = (float) 0.2;
	float x_endValue =(float) 0.4;
	float y_endValue = (float) 0.4;
	private Bitmap mBitmap = null;
	/**
	 * Pixel frame of the plot; initParameters overwrites end_x and end_y, while start_x and
	 * start_y keep these values.
	 */
	float start_x = 65;
	float start_y = 40;
	float end_x = 455;
	float end_y = 450;
	int iNumY = 9;
	int iNumX = 8;
	@SuppressLint("ResourceAsColor")
	public Bitmap DrawCIE(String name,float sHorziontal,float sVertical,float x_start, float y_start, float x_end, float y_end,Context context){
		x_startvalue = x_start;
		y_startValue = y_start;
		x_endValue = x_end;
		y_endValue = y_end;

		DecimalFormat df3 = new DecimalFormat("##0.000");
		DecimalFormat dflabel = new DecimalFormat("0.0");

		Canvas cs = mCanvasCIE;
		Paint clearPaint = new Paint();
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// Wipes the chart to transparent, including any polygon or ellipse drawn by earlier calls.
		cs.drawPaint(clearPaint);

		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xff000000);

		Paint pEixo = new Paint();
		pEixo.setAntiAlias(true);
		pEixo.setTextSize(25);
		pEixo.setStrokeWidth(1);
		pEixo.setColor(0xff000000);
		
		if(name!=null&&name.length()!=0)
		{
		int length = name.length();
		
		// Rough centring: shifts left from half of iRight by 5 pixels per character.
		cs.drawText(name, (iRight/2 - length*5 ), 20, pEixo); 
		}
		else
		{
			String nothing = context.getResources().getString(R.string.nothing);
			int length2 = nothing.length();
			cs.drawText(nothing, (iRight/2 - length2*5 ), 20, pEixo); 
		}

		//打点
		cs.drawLine(start_x, start_y, start_x, end_y, mPaint);
		// Example: end_y 450, start_y 40 and sVertical 5 give 410/5/5 = 16.4 pixels between ticks.
		BigDecimal start_y1 = new BigDecimal((end_y - start_y)/sVertical/5);
		float tmp_dy= start_y1.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue(); 
		float y=0;
		for (int i=1;i<5;i++){
			cs.drawLine(start_x, start_y + i*tmp_dy, start_x+iLittleAxisLen, start_y + i*tmp_dy, mPaint);
			cs.drawLine(end_x, start_y + i*tmp_dy, end_x-iLittleAxisLen, start_y + i*tmp_dy, mPaint);
			// Leaves y one full cell below start_y, the first inner grid line for the dashed loop.
			if (i==4){
				y=start_y + (i+1)*tmp_dy;
			}

		}
		cs.drawLine(end_x, start_y, end_x, end_y, mPaint);	

		cs.drawLine(start_x, start_y, end_x, start_y, mPaint);
		BigDecimal start_x1 = new BigDecimal((end_x - start_x)/sHorziontal/5);
		float tmp_dx= start_x1.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue(); 
		float x=0;
		for (int i=1;i<5;i++){

			cs.drawLine(start_x + i*tmp_dx, start_y, start_x + i*tmp_dx, start_y+iLittleAxisLen, mPaint);
			cs.drawLine(start_x + i*tmp_dx, end_y, start_x + i*tmp_dx, end_y-iLittleAxisLen, mPaint);
			if (i==4){
				x=start_x + (i+1)*tmp_dx;
			}

		}
		cs.drawLine(start_x, end_y, end_x, end_y, mPaint);	

		mPaint.setPathEffect(mDash); 

		// Draws sVertical-1 dashed inner lines and ticks the cell below each; y advances by the
		// unrounded cell height while ticks use the rounded tmp_dy.
		for (int j = 1; j < sVertical; j++) {  

			cs.drawLine(start_x, y, end_x, y, mPaint);


			for (int i = 1; i < 5; i++) {            	

				cs.drawLine(start_x, y+i*tmp_dy, start_x+iLittleAxisLen, y+i*tmp_dy, mPaint);
				cs.drawLine(end_x, y+i*tmp_dy, end_x-iLittleAxisLen, y+i*tmp_dy, mPaint);

			}

			y+=(end_y - start_y)/sVertical;

		}
		// Same scheme for the vertical lines, with x starting one cell right of start_x.
		for (int i = 1; i < sHorziontal; i++) { 

			cs.drawLine(x, start_y, x, end_y, mPaint);


			for (int j = 1; j < 5; j++) {            	

				cs.drawLine(x+j*tmp_dx, start_y, x+j*tmp_dx, start_y+iLittleAxisLen, mPaint);
				cs.drawLine(x+j*tmp_dx, end_y, x+j*tmp_dx, end_y-iLittleAxisLen, mPaint);

			}

			x+=(end_x - start_x)/sHorziontal;

		}
		mPaint.setPathEffect(null); 


		String xl;
		pEixo.setTextSize(16);
		// Labels run from y_startValue at end_y up to y_endValue at start_y; a range of 0.2 to 0.4
		// in 4 cells gives 0.200, 0.250 and so on to 0.400.
		for (int i = 0; i <= sVertical; i++) {  
			xl=df3.format(y_startValue+(y_endValue-y_startValue)/sVertical*i);
			cs.drawText(xl, start_x-12-35, end_y-i*(end_y-start_y)/sVertical+5, pEixo); 


		}
		for (int i=0;i<=sHorziontal;i++){
			xl=df3.format(x_startvalue+(x_endValue-x_startvalue)/sHorziontal*i);
			// With eight or more columns only even indices are labelled, so labels 18 px left of
			// each line don't overlap.
			if (sHorziontal<8)
				cs.drawText(xl, start_x+i*((end_x - start_x)/sHorziontal)-18, end_y+22, pEixo); 
			else
				if(i%2==0)
					cs.drawText(xl, start_x+i*((end_x - start_x)/sHorziontal)-18, end_y+22, pEixo); 
		}
		cs.drawText("x", 0-iAxisInterval/2, 0, mPaint);		


		// Example with the default frame and a range of 0.2 to 0.4: 390/0.2 = 1950 pixels per
		// unit.
		proportion_X=(end_x - start_x)/(x_endValue-x_startvalue);
		proportion_Y=(end_y - start_y)/(y_endValue-y_startValue);	

		return mBitmapCIE;
	}

	//画闭合折线
	public Bitmap darwCIELine(Float[] xs,Float[] ys,Float x_min,Float y_min,Boolean isLine){
		Paint paint=new Paint();
		paint.setARGB(255, 255, 255, 255);
		paint.setColor(0xff0000ff);
		paint.setStrokeWidth(1);
		paint.setTextSize(20);
		paint.setTextAlign(Paint.Align.CENTER);
		for(int i=0;i<ys.length;i++){
			if(i+1!=ys.length){
				mCanvasCIE.drawLine(start_x+(xs[i]-x_min)*proportion_X,end_y-(ys[i]-y_min)*proportion_Y, start_x+(xs[i+1]-x_min)*proportion_X, end_y-(ys[i+1]-y_min)*proportion_Y, paint);
			}else{
				mCanvasCIE.drawLine(start_x+(xs[i]-x_min)*proportion_X,end_y-(ys[i]-y_min)*proportion_Y, start_x+(xs[0]-x_min)*proportion_X, end_y-(ys[0]-y_min)*proportion_Y, paint);
			}

		}
		paint.reset();
		return mBitmapCIE; 
	}

	//画椭圆
	public Bitmap darwCIEEllipse(Float u20,Float u11,Float u02,Float x0,Float y0,Float R2,Float x_min,Float y_min){

		Paint paint=new Paint();
		paint.setARGB(255, 255, 255, 255);
		paint.setColor(0xff00ff00);
		paint.setStrokeWidth(1);
		paint.setTextSize(20);
		paint.setTextAlign(Paint.Align.CENTER);


		double theta_begin = 0;
		double theta_end;
		float a2;
		float k2;
		Float x1;
		Float y1;
		Float x2;
		Float y2;


		//右半边的点
		Float x2_RT = null,y2_RT = null;
		Float x1_RT = null,y1_RT = null;
		// Angles 0 to 179 with positive dx cover the whole right half, since slopes run positive
		// up to 90 degrees and negative after it. A non-positive denominator makes a2 negative or
		// infinite, giving NaN or infinite coordinates.
		for(int j = 0;j < 180; j++){
			theta_begin = j;
			k2=(float) Math.tan(PI/180*theta_begin);	
			a2=R2*R2/10000/(u20+u11*2*k2+k2*k2*u02);
			// a2 passes through its decimal string, so the square root sees the float's printed
			// value rather than its exact binary widening.
			x1=x0+(float) Math.sqrt(new BigDecimal(String.valueOf(a2)).doubleValue());
			y1=k2*(x1-x0)+y0;

			theta_end = ++theta_begin;

			k2=(float) Math.tan(PI/180*theta_end);	
			a2=R2*R2/10000/(u20+u11*2*k2+k2*k2*u02);
			x2=x0+(float) Math.sqrt(new BigDecimal(String.valueOf(a2)).doubleValue());
			y2=k2*(x2-x0)+y0;


			// Near 90 degrees the tangent explodes, so both segments touching 90 are skipped and
			// the points at 89 and 91 degrees are kept in pixel form instead.
			if(j != 90 && j != 89)
				mCanvasCIE.drawLine(start_x+(x1-x_min)*proportion_X, end_y-(y1-y_min)*proportion_Y, start_x+(x2-x_min)*proportion_X, end_y-(y2-y_min)*proportion_Y, paint);
			else if(j ==89){
				y1_RT = y1;
				x1_RT = x1;
				x1_RT = start_x+(x1_RT-x_min)*proportion_X;
				y1_RT = end_y-(y1_RT-y_min)*proportion_Y;
			}else{
				y2_RT = y2;
				x2_RT = x2;

				x2_RT = start_x+(x2_RT-x_min)*proportion_X;
				y2_RT = end_y-(y2_RT-y_min)*proportion_Y;
			}

		}


		//左半边的点
		Float x2_RD = null,y2_RD = null;
		Float x1_RD = null,y1_RD = null;

		// Same sweep with negative dx gives the left half; here 89 degrees lies below the centre
		// and 91 degrees above it.
		for(int j = 0;j < 180; j++){
			theta_begin = j;
			k2=(float) Math.tan(PI/180*theta_begin);
			a2=R2*R2/10000/(u20+u11*2*k2+k2*k2*u02);
			x1=x0-(float) Math.sqrt(new BigDecimal(String.valueOf(a2)).doubleValue());
			y1=k2*(x1-x0)+y0;
			theta_end = ++theta_begin;
			k2=(float) Math.tan(PI/180*theta_end);
			a2=R2*R2/10000/(u20+u11*2*k2+k2*k2*u02);
			x2=x0-(float) Math.sqrt(new BigDecimal(String.valueOf(a2)).doubleValue());
			y2=k2*(x2-x0)+y0;

			if(j != 90 && j != 89)
				mCanvasCIE.drawLine(start_x+(x1-x_min)*proportion_X, end_y-(y1-y_min)*proportion_Y, start_x+(x2-x_min)*proportion_X, end_y-(y2-y_min)*proportion_Y, paint);
			else if(j ==90){
				y2_RD = y2;
				x2_RD = x2;
				x2_RD = start_x+(x2_RD-x_min)*proportion_X;
				y2_RD = end_y-(y2_RD-y_min)*proportion_Y;
			}else{
				y1_RD = y1;
				x1_RD = x1;

				x1_RD = start_x+(x1_RD-x_min)*proportion_X;
				y1_RD = end_y-(y1_RD-y_min)*proportion_Y;
			}
		}
		// Bridges both gaps: the top joins right 89 degrees to left 91, the bottom joins left 89
		// to right 91. All four points are set on every call, since both loops pass j 89 and 90.
		mCanvasCIE.drawLine(x1_RT,y1_RT,x2_RD,y2_RD,paint);
		mCanvasCIE.drawLine(x1_RD,y1_RD,x2_RT,y2_RT,paint);

		return mBitmapCIE; 

	}

	/**
	 * Keeps the scale and range from the last DrawCIE, so later overlays still map onto the old
	 * grid.
	 */
	public Bitmap clearBitmap(){
		Canvas cs = mCanvasCIE;
		Paint clearPaint = new Paint();
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		cs.drawPaint(clearPaint);
		return mBitmapCIE;
	}

	//画测量点
	public Bitmap getCIEMapDiagram(float x,float y,float x1,float y1,float x2,float y2,Handler handler){
		Bitmap bitmap = mBitmap4;
		bitmap.eraseColor(0);

		Canvas canvas = new Canvas(bitmap);// 构造出一个画板

		Rect dstRect = new Rect();// 取得将被存储位图的矩形
		dstRect.left = 0;
		dstRect.top = 0;
		dstRect.bottom = canvas.getHeight();
		dstRect.right = canvas.getWidth();

		Rect srcRect = new Rect();// 取得将被存储的矩形
		srcRect.left = 0;
		srcRect.top = 0;
		srcRect.bottom = mBitmapCIE.getHeight();
		srcRect.right = mBitmapCIE.getWidth();

		// Copies the current chart, overlays included, as the base of the composite.
		canvas.drawBitmap(mBitmapCIE, srcRect, dstRect, mPaint);// 将已经画了的图画存到画板中

		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(0xff0000ff);
		mPaint.setTextSize(20);
		mPaint.setAntiAlias(true);
		Boolean withInCIE = false;
		DecimalFormat t_df=new DecimalFormat("0.0000");
		float textPosition = iRight/2;
		String output = "x="+t_df.format(x)+" y="+t_df.format(y);
		// Text baseline 55 px below the bottom axis, under the x labels at end_y+22.
		float out_x_position = end_y+55;
		// Outside the box: "out" and the coordinates are written in blue, unless the point is
		// exactly (0,0) or NewsFragment.belong is set, in which case nothing is written. Inside:
		// the coordinates are written in black and withInCIE is set, so only inside points get the
		// marker.
		if(x < x1 || x >x2 || y < y1 || y > y2){
			if((x != 0 || y != 0) && !NewsFragment.belong){
				darwOut(canvas,iRight-100,out_x_position,mPaint,"out");
				canvas.drawText(output,textPosition, out_x_position, mPaint);
			}else{
				withInCIE = false;
			}
		}else{
			mPaint.setColor(0xff000000);
			darwOut(canvas,iRight-100,out_x_position,mPaint,"");
			canvas.drawText(output,textPosition, out_x_position, mPaint);
			withInCIE = true;
		}
		mPaint.setColor(0xff0000ff);
		// Same data-to-pixel mapping as the overlays, with the stored DrawCIE range as origin.
		float xp=start_x+proportion_X*(x-x_startvalue)  ;// 点x
		float yp=end_y-proportion_Y*(y-y_startValue) ;
		mPaint.setAlpha(100);
		if(withInCIE)
			canvas.drawCircle(xp, yp, 5, mPaint);
		// Reset also drops anti-alias and alignment on the shared paint; DrawCIE sets anti-alias,
		// style and colour again before drawing.
		mPaint.reset();
		mBitmap4 = bitmap;
		return mBitmap4;
	}
	/**
	 * Draws the string at the given point with the caller's paint; an empty string leaves nothing
	 * visible.
	 */
	public void darwOut(Canvas canvas,float out_x_position,float out_y_position,Paint mPaint,String string) {
		canvas.drawText(string,out_x_position, out_y_position, mPaint);
	}
}
