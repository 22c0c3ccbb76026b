/*
 * Renders, with OpenGL ES 1.x, a rotatable 3D plot of z = cos(x)·cos(y) over a 4×4 square. It
 * draws a line grid on the z = 0 plane, three axes with tick marks, the surface as filled
 * triangles plus a mesh of polylines raised by high, and three sample points joined to the surface
 * by vertical lines. The constructor builds the grid and axis buffers. Each frame applies the
 * static X, Y and zoom to the modelview matrix. The first frame computes the surface and caches
 * one direct buffer per polyline and per cell, and later frames replay those caches. Plot
 * coordinates -2..2 map to function arguments of about -π/2..π/2 through the factor IP/4.
 */
package com.lanbera.sis_20.tool;

import android.opengl.GLSurfaceView;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Draw3D implements GLSurfaceView.Renderer{

	/**
	 * Rotation angles in degrees, read at the start of every frame: Y turns the plot about the y
	 * axis and X about the x axis.
	 */
	public static float X;
	public static float Y;

    /**
     * Lines per direction for the floor grid and the surface. The constructor reads it for the
     * grid and the first frame reads it for the surface, so later changes rebuild nothing. Indices
     * are stored in bytes that GL reads as unsigned, so they must stay within 0..255; the floor
     * grid alone uses 4·number vertices, which is 84 for 21.
     */
    public static int number = 21;

    public static float zoom = 1f;

    /**
     * IP/4 turns a plot coordinate into a function argument, e.g. 2 → 1.57.
     */
    private float IP = 3.14f;

	FloatBuffer xyzVerticesBuffer,xy_zVerticesBuffer;
    FloatBuffer x_yVerticesBuffer;
    ByteBuffer xiangliangFacetsBuffer;
    ByteBuffer XFacetsBuffer,YFacetsBuffer,ZFacetsBuffer;
    ByteBuffer XY_ZFacetsBuffer,X_YFacetsBuffer;
    ByteBuffer lineFacetsBuffer;
    ByteBuffer XY_ZTFacetsBuffer;


    FloatBuffer pointVerticesBuffer;
    FloatBuffer lineVerticesBuffer;

    /**
     * Per-polyline vertex buffers of the surface mesh, filled once by init_drawXY_Z; linkDotList
     * holds the matching index buffer at the same position.
     */
    ArrayList<FloatBuffer> dotList;
    ArrayList<ByteBuffer> linkDotList;

    FloatBuffer xy_zTVerticesBuffer;
    /**
     * One six-vertex buffer per grid cell, kept index-aligned with XY_ZTFacetsBufferList.
     */
    ArrayList<FloatBuffer> xy_zTVerticesBufferList;
    ArrayList<ByteBuffer> XY_ZTFacetsBufferList;

    /**
     * Three sample points in plot coordinates on the z = 0 plane, three floats each, used by
     * drawPoint.
     */
    float point[] = {
            1.0f,1.0f,0.0f,

            0.5f,0.5f,0.0f,

            1.5f,0.5f,0.0f,
    };


	/**
	 * 37 vertices: 0–11 are the three axis shafts from -2 to 2 with two arrowhead ends each, 12–24
	 * are small strokes past the positive tips (five for x, four each for y and z), and 25–36 are
	 * tick pairs at ±1.
	 */
	float xyzVertices[]={
			-2.0f,0.0f,0.0f,
			2.0f,0.0f,0.0f,
			1.9f,0.1f,0.0f,//x
			1.9f,-0.1f,0.0f,//x

			0.0f,-2.0f,0.0f,
			0.0f,2.0f,0.0f,
			0.1f,1.9f,0.0f,//y
			-0.1f,1.9f,0.0f,//y

			0.0f,0.0f,-2.0f,
			0.0f,0.0f,2.0f,
			0.0f,0.1f,1.9f,//z
			0.0f, -0.1f,1.9f,//z

			2.1f,0.0f,0.0f,
			2.15f,0.1f,0.0f,
			2.05f,0.1f,0.0f,

			2.05f,-0.1f,0.0f,
			2.15f,-0.1f,0.0f,
			0.0f,2.2f,0.0f,//y

			0.0f,2.1f,0.0f,//y
			0.05f,2.3f,0.0f,//y
			-0.05f,2.3f,0.0f,//y

			-0.05f,0.05f,2.05f,//z
			0.05f,0.05f,2.05f,//z
			-0.05f,-0.05f,2.05f,//z

			0.05f,-0.05f,2.05f,//z

            1.0f, 0.0f, 0.0f,
            1.0f, 0.1f, 0.0f,
            -1.0f, 0.0f, 0.0f,

            -1.0f, 0.1f, 0.0f,
            0.0f, 1.0f, 0.0f,
            -0.1f, 1.0f, 0.0f,

            0.0f, -1.0f, 0.0f,
            -0.1f, -1.0f, 0.0f,
            0.0f, 0.0f, 1.0f,

            0.0f, 0.1f, 1.0f,
            0.0f, 0.0f, -1.0f,
            0.0f, 0.1f, -1.0f,

	};
	float X_YVertices[];
	float XY_ZVertices[];
    float XY_ZTVertices[];
    /**
     * Added to every surface z and to the tops of drawPoint's connectors, so markers meet the
     * surface; cos·cos spans -1..1 before this offset.
     */
    private static float high = 0.3f;


	 /**
	  * Shaft 0–1, arrowhead 1–2 and 1–3, four strokes from vertex 12, ticks at x = +1 and -1; Y
	  * and Z follow the same pattern.
	  */
	 byte XFacets[]={
		0,1,
		1,2,
		1,3,
		
		12,13,
		12,14,
		12,15,
		12,16,
		
		25,26,
		27,28

	 };
	byte YFacets[]={
		4,5,
		5,6,
		5,7,
		
		17,18,
		17,19,
		17,20,
		
		29,30,
		31,32
	};
	byte ZFacets[]={
		8,9,
		9,10,
		9,11,
		
		21,22,
		22,23,
		23,24,
		
		33,34,
		35,36
	};
	byte X_YFacets[];
	byte XY_ZFacets[];
    byte XY_ZTFacets[];

    float[] colors;

	/**
	 * initXY must come first: init wraps X_YVertices and X_YFacets, which are null until initXY
	 * allocates them.
	 */
	public Draw3D(){
        initXY(number);
        init(number);
	}

	public void init(int num){
		
		// floatBufferUtil copies into direct buffers, whereas ByteBuffer.wrap shares the byte
		// arrays, so edits to XFacets and the like show through.
		xyzVerticesBuffer = floatBufferUtil(xyzVertices);

        x_yVerticesBuffer = floatBufferUtil(X_YVertices);

		XFacetsBuffer =ByteBuffer.wrap(XFacets);
		YFacetsBuffer =ByteBuffer.wrap(YFacets);
		ZFacetsBuffer =ByteBuffer.wrap(ZFacets);
        X_YFacetsBuffer = ByteBuffer.wrap(X_YFacets);
		
	}

    /**
     * Chooses between computing the surface (first frame) and replaying its cached buffers.
     */
    private boolean isFirst = true;
    
	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// Reset each frame so rotations do not accumulate. Vertices are scaled by zoom, rotated
		// about x, then about y, then moved 3 back, between the frustum's near plane 1 and far
		// plane 10.
		gl.glLoadIdentity();
		gl.glTranslatef(0.0f, -0.0f, -3.0f);
        // glRotatef normalises its axis, so (0, 0.1, 0) is the unit y axis.
        gl.glRotatef(Y, 0.0f,0.1f,0.0f);
        gl.glRotatef(X, 0.1f,0.0f,0.0f);
        gl.glScalef(zoom, zoom, zoom);

        drawX_Y(gl);

        // Drawn after the grid so that, under GL_LEQUAL, axis lines win where they overlap grid
        // lines at equal depth.
        drawCoordinate(gl);
        //首次计算并绘制曲面，之后只重绘缓存
        if(isFirst){
            init_drawXY_Z(gl,number);
            isFirst=false;
        }else {

             refurbish_drawXY_Z(gl,number,true);
        }
        drawPoint(gl,number);
		gl.glFinish();
		// Matches the enable at the top of the frame that every draw here needs.
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);	
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Aspect ratio, so the near plane spans ±w by ±1; e.g. 1080×1920 gives w = 0.5625. A
		// height of 0 would make w infinite.
		float w=(float)width/height;
		gl.glFrustumf(-w, w, -1, 1, 1.0f, 10);

	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,GL10.GL_FASTEST);
		gl.glClearColor(0,0,0,0);
		gl.glShadeModel(GL10.GL_SMOOTH);
		// GL_LEQUAL lets a later draw at equal depth replace an earlier one, which keeps lines
		// drawn after fills visible.
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
	}

	//float[]转FloatBuffer
	private FloatBuffer floatBufferUtil(float[] arr){
		FloatBuffer mBuffer;
		// Four bytes per float, direct and in native order as GL client arrays need, e.g. 9 floats
		// → 36 bytes; the position is rewound because put advances it and GL reads from it.
		ByteBuffer qbb = ByteBuffer.allocateDirect(arr.length*4);
		qbb.order(ByteOrder.nativeOrder());
		mBuffer = qbb.asFloatBuffer();
		mBuffer.put(arr);
		mBuffer.position(0);
		return mBuffer;
	}
	//画坐标图
	public void drawCoordinate(GL10 gl) {
		
		// Line width is global state: this width also applies to the surface lines drawn later,
		// while drawX_Y runs earlier and uses whatever width was last set.
		gl.glLineWidth(2.f);

		gl.glVertexPointer(3,GL10.GL_FLOAT,0,xyzVerticesBuffer);
		
		gl.glColor4f(1.0f, 1.0f, 0.0f, 1.0f);
		// remaining() equals the index count because wrap starts at position 0 and GL reads do not
		// move it.
		gl.glDrawElements(GL10.GL_LINES,XFacetsBuffer.remaining(),GL10.GL_UNSIGNED_BYTE,XFacetsBuffer);
		
		gl.glColor4f(1.0f, 1.0f, 0.0f, 1.0f);
		gl.glDrawElements(GL10.GL_LINES,YFacetsBuffer.remaining(),GL10.GL_UNSIGNED_BYTE,YFacetsBuffer);
		
		gl.glColor4f(1.0f, 0.0f, 1.0f, 1.0f);
		gl.glDrawElements(GL10.GL_LINES,ZFacetsBuffer.remaining(),GL10.GL_UNSIGNED_BYTE,ZFacetsBuffer);
		
	}

    //画x_y面
    public void drawX_Y(GL10 gl){

        // X_YFacets simply counts 0, 1, 2, …, so each consecutive vertex pair from initXY is one
        // segment.
        gl.glVertexPointer(3,GL10.GL_FLOAT,0,x_yVerticesBuffer);
        gl.glColor4f(0.0f, 1.0f, 0.0f, 1.0f);
        gl.glDrawElements(GL10.GL_LINES,X_YFacetsBuffer.remaining(),GL10.GL_UNSIGNED_BYTE,X_YFacetsBuffer);

    }

    //画xy_z线
    public void drawXY_Z(GL10 gl){

        gl.glVertexPointer(3,GL10.GL_FLOAT,0,xy_zVerticesBuffer);
        gl.glColor4f(0.0f, 1.0f, 0.0f, 1.0f);
        gl.glDrawElements(GL10.GL_LINES,XY_ZFacetsBuffer.remaining(),GL10.GL_UNSIGNED_BYTE,XY_ZFacetsBuffer);

    }

    //画顶点
    public void drawPoint(GL10 gl,int num){

        // Each point gets a magenta marker on the plane, a magenta segment up to the surface and a
        // green marker on top, rebuilt every frame. E.g. for (1, 1) the arguments are 0.785,
        // cos·cos ≈ 0.500 and the top is at 0.80.
        for (int i = 0; i < 3; i++) {
            float p[] = {

                    point[i * 3],
                    point[i * 3 + 1],
                    point[i * 3 + 2],
            };
            pointVerticesBuffer = floatBufferUtil(p);
            // A single index 0 draws the buffer's one vertex as a point.
            ByteBuffer buffer =ByteBuffer.wrap(new byte[]{0});
            gl.glVertexPointer(3,GL10.GL_FLOAT,0,pointVerticesBuffer);
            gl.glColor4f(1.0f, 0.0f, 1.0f, 1.0f);
            gl.glPointSize(4);
            gl.glDrawElements(GL10.GL_POINTS,buffer.remaining(),GL10.GL_UNSIGNED_BYTE,buffer);

            //从平面上的点连到曲面上对应的点
            float l[] = {

                    point[i * 3],
                    point[i * 3 + 1],
                    point[i * 3 + 2],

                    point[i * 3],
                    point[i * 3 + 1],
                    count_Z(IP / 4 * point[i * 3], IP / 4 * point[i * 3 + 1]) + high,
            };
            gl.glLineWidth(4);
            pointVerticesBuffer = floatBufferUtil(l);
            ByteBuffer lineBuffer = ByteBuffer.wrap(new byte[]{0,1});
            gl.glVertexPointer(3,GL10.GL_FLOAT,0,pointVerticesBuffer);
            gl.glColor4f(1.0f, 0.0f, 1.0f, 1.0f);
            gl.glDrawElements(GL10.GL_LINES,lineBuffer.remaining(),GL10.GL_UNSIGNED_BYTE,lineBuffer);

            // Recomputes the segment's upper end so the green marker sits at its tip.
            float ll[] = {

                    point[i * 3],
                    point[i * 3 + 1],
                    count_Z(IP / 4 * point[i * 3], IP / 4 * point[i * 3 + 1]) + high,
            };
            pointVerticesBuffer = floatBufferUtil(ll);
            ByteBuffer buffer2 =ByteBuffer.wrap(new byte[]{0});
            gl.glVertexPointer(3,GL10.GL_FLOAT,0,pointVerticesBuffer);
            gl.glColor4f(0.0f, 1.0f, 0.0f, 1.0f);
            gl.glPointSize(4);
            gl.glDrawElements(GL10.GL_POINTS,buffer2.remaining(),GL10.GL_UNSIGNED_BYTE,buffer2);
        }

    }

	public void initXY(int size){

        // There are 4·size vertices: size rows, size-2 interior columns, then the two border
        // columns, which come from four corner vertices. Size 21 gives 252 floats and 84 indices.
        // size must be at least 2 because inner divides by size-1.
        X_YVertices = new float[12+(size * 2 + 2 * (size - 2))*3];
        X_YFacets = new byte[4+(size * 2 + 2 * (size - 2))];

        // Gap between lines across the 4-unit span: 4/20 = 0.2 for size 21.
        float inner = 4/((float)(size-1));
        for (int i = 0; i < size; i++) {

            // Row i runs from x = 2 to -2 at y = 2 - 0.2i, using vertices 2i and 2i+1.
            float yy = 2 - inner*i;
            X_YVertices[i*6] = 2.0f;
            X_YVertices[i*6+1] = yy;
            X_YVertices[i*6+2] = 0.0f;
            X_YFacets[i*2]=(byte)(i*2);
            X_YVertices[i*6+3] = -2.0f;
            X_YVertices[i*6+4] = yy;
            X_YVertices[i*6+5] = 0.0f;
            X_YFacets[i*2+1]=(byte)(i*2+1);

        }

        for (int i = 0; i < size - 2; i++){

            // Starts at 1+i so columns x = ±2 are left for the corners; for size 21 xx goes from
            // 1.8 down to -1.8.
            float xx = 2 - inner*(1+i);
            X_YVertices[(size)*6+i*6] = xx;
            X_YVertices[(size)*6+i*6+1] = 2.0f;
            X_YVertices[(size)*6+i*6+2] = 0.0f;
            X_YFacets[(size*2)+i*2]=(byte)((size*2)+i*2);
            X_YVertices[(size)*6+i*6+3] = xx;
            X_YVertices[(size)*6+i*6+4] = -2.0f;
            X_YVertices[(size)*6+i*6+5] = 0.0f;
            X_YFacets[(size*2)+i*2+1]=(byte)((size*2)+i*2+1);

        }

        // The corners pair as (2,2)–(2,-2) and (-2,2)–(-2,-2), forming the border columns.
        X_YVertices[(size * 2 + 2 * (size - 2))*3+0] = 2.0f;
        X_YVertices[(size * 2 + 2 * (size - 2))*3+1] = 2.0f;
        X_YVertices[(size * 2 + 2 * (size - 2))*3+2] = 0.0f;
        X_YFacets[size*2+2*(size-2)] = (byte)((size*2)+2*(size-2));

        X_YVertices[(size * 2 + 2 * (size - 2))*3+3] = 2.0f;
        X_YVertices[(size * 2 + 2 * (size - 2))*3+4] = -2.0f;
        X_YVertices[(size * 2 + 2 * (size - 2))*3+5] = 0.0f;
        X_YFacets[size*2+2*(size-2)+1] = (byte)((size*2)+2*(size-2)+1);

        X_YVertices[(size * 2 + 2 * (size - 2))*3+6] = -2.0f;
        X_YVertices[(size * 2 + 2 * (size - 2))*3+7] = 2.0f;
        X_YVertices[(size * 2 + 2 * (size - 2))*3+8] = 0.0f;
        X_YFacets[size*2+2*(size-2)+2] = (byte)((size*2)+2*(size-2)+2);

        X_YVertices[(size * 2 + 2 * (size - 2))*3+9] = -2.0f;
        X_YVertices[(size * 2 + 2 * (size - 2))*3+10] = -2.0f;
        X_YVertices[(size * 2 + 2 * (size - 2))*3+11] = 0.0f;
        X_YFacets[size*2+2*(size-2)+3] = (byte)((size*2)+2*(size-2)+3);

    }

	public void initXY_Z(int size){

		// Rows at fixed x are stored as x = 0, +step, -step, +2·step, … The row at +i starts at
		// vertex size·(2i-1) and the row at -i at 2i·size. Only an odd size fills every row, e.g.
		// i = 0..10 for size 21.
		int now = size-1;
		float iii = 4.0f/now;
		//size^2
		XY_ZVertices=new float[size*size*3];
		XY_ZFacets =new byte[2*size*now*2];

        float xx = IP/now;
        float I = IP/2.0f;

		for (int i = 0; i <= now/2; ++i) {
			for (int j=0;j<(size);++j) {
				if(i==0){
					XY_ZVertices[i*3*(size)+j*3+0] = i*(iii);
					XY_ZVertices[i*3*(size)+j*3+1] = -2.0f+j*iii;
                    XY_ZVertices[i*3*(size)+j*3+2] = count_Z(i*xx,-I+j*xx);
				}else{

					XY_ZVertices[(size)*3+(i-1)*(size)*2*3+j*3+0] = (i)*(iii);
					XY_ZVertices[(size)*3+(i-1)*(size)*2*3+j*3+1] = -2.0f+j*iii;
                    XY_ZVertices[(size)*3+(i-1)*(size)*2*3+j*3+2] = count_Z((i) * xx,-I+j*xx);

				}
			}
			//负x方向的对称一行
			if(i!=0){
				for (int j=0;j<(size);++j) {

					XY_ZVertices[i*(size)*2*3+j*3+0] = (-i)*(iii);
					XY_ZVertices[i*(size)*2*3+j*3+1] = -2.0f+j*iii;
                    XY_ZVertices[i*(size)*2*3+j*3+2] = count_Z((-i) * xx, -I + j * xx);

                }
			}
		}

		//每行相邻点连线
		int indexLine = 0;
		// start advances by now+1 = size at each new row, so segments join neighbours j and j+1
		// within one row.
		int start = 0;
		for (int i = 0; i < size; ++i) {
			for (int j = 0; j < now; ++j) {
				if(i==0){
					XY_ZFacets[indexLine]= (byte)j;
					indexLine++;
					XY_ZFacets[indexLine]= (byte)(j+1);
					indexLine++;
				}else if(i>0){
					if(j==0){
						start += now + 1;
					}
					XY_ZFacets[indexLine]= (byte)(start+j);
					indexLine++;
					XY_ZFacets[indexLine]= (byte)(start+j+1);
					indexLine++;
				}
			}
		}

	}
	//z = cos(x) * cos(y)
	public float count_Z(float x,float y){
        // Gives cos(x)·cos(y) in -1..1, or 1 at the origin. y goes through its decimal string, so
        // 0.1f becomes exactly 0.1 rather than the widened 0.10000000149…; x is widened directly.
        BigDecimal xx = new BigDecimal(String.valueOf(y));
		return (float)(Math.cos(x)*Math.cos(xx.doubleValue()));
	}

    //画xy_z曲面，并缓存顶点供之后重绘
	public void init_drawXY_Z(GL10 gl,int size){


        // point holds one polyline and is refilled for each line. pointLink holds pairs
        // (0,1),(1,2),… that are the same for every line, so all wrapped buffers share that one
        // array.
        float[] point = new float[size*3];
        byte pointLink[] = new byte[(size-1)*2];

		int now = size-1;
		// Plot spacing, 0.2 for size 21; xx is the matching argument step, IP/20 ≈ 0.157.
		float iii = 4.0f/now;

		dotList = new ArrayList<>();
        linkDotList = new ArrayList<>();

		//size^2
		XY_ZVertices=new float[(size*size)*3];
		XY_ZFacets =new byte[size*size];
        colors = new float[(size*size)*3];

        float xx = IP/now;
        float I = IP/2.0f;

        // One polyline per i at fixed x, running along y. Once its last vertex is written it is
        // copied, drawn now, and stored at the same position in dotList and linkDotList.
        for (int i = 0; i < size; ++i) {

            for (int j = 0; j < size; j++) {

                point[j * 3] = -2.0f+i*iii;
                point[j * 3 + 1] = -2.0f+j*iii;
                point[j * 3 + 2] = high + count_Z(-I+i*xx,-I+j*xx);
                if(j>0){
                    int index = (j-1)*2;
                    pointLink[index] = (byte)(j-1);
                    pointLink[index+1]=(byte)(j);
                }
                if(j==(size-1)){
                    FloatBuffer lineVerticesBuffer = floatBufferUtil(point);
                    ByteBuffer lineFacetsBuffer = ByteBuffer.wrap(pointLink);
                    gl.glVertexPointer(3,GL10.GL_FLOAT,0,lineVerticesBuffer);
                    gl.glColor4f(0.5f, 0.0f, 0.5f, 1.0f);
                    gl.glDrawElements(GL10.GL_LINES,lineFacetsBuffer.remaining(),GL10.GL_UNSIGNED_BYTE,lineFacetsBuffer);
                    dotList.add(lineVerticesBuffer);
                    linkDotList.add(lineFacetsBuffer);
                }
            }
        }

        // The same for lines of fixed y running along x, for 2·size cached polylines in all (42
        // for size 21).
        for (int i = 0; i < size; ++i) {

            for (int j = 0; j < size; j++) {

                point[j * 3] = -2.0f+j*iii;
                point[j * 3 + 1] = 2.0f-i*iii;

                point[j * 3 + 2] = count_Z(-I+j*xx,I-i*xx)+high;
                if(j>0){
                    int index = (j-1)*2;
                    pointLink[index] = (byte)(j-1);
                    pointLink[index+1]=(byte)(j);
                }
                if(j==(size-1)){
                    FloatBuffer lineVerticesBuffer = floatBufferUtil(point);
                    ByteBuffer lineFacetsBuffer = ByteBuffer.wrap(pointLink);
                    gl.glVertexPointer(3,GL10.GL_FLOAT,0,lineVerticesBuffer);
                    gl.glColor4f(0.5f, 0.0f, 0.5f, 1.0f);
                    gl.glDrawElements(GL10.GL_LINES,lineFacetsBuffer.remaining(),GL10.GL_UNSIGNED_BYTE,lineFacetsBuffer);
                    dotList.add(lineVerticesBuffer);
                    linkDotList.add(lineFacetsBuffer);
                }
            }
        }

        // Per cell the corners are (i,j), (i,j+1), (i+1,j+1), then (i,j), (i+1,j), (i+1,j+1).
        // Drawn as a strip over 0..5 they give triangles 012, 123, 234 and 345, which cover both
        // halves of the cell's diagonal; that is 400 cells for size 21.
        XY_ZTVertices = new float[3*2*3];
        XY_ZTFacets= new byte[]{
                0,1,2,
                3,4,5
        };
        xy_zTVerticesBufferList = new ArrayList<>();
        XY_ZTFacetsBufferList = new ArrayList<>();
        //每个网格用两个三角形填充
        for (int i = 0; i < now; ++i) {

            for (int j = 0; j < now; j++) {

                XY_ZTVertices[0] = -2.0f+i*iii;
                XY_ZTVertices[1] = -2.0f+j*iii;
                XY_ZTVertices[2] =  high + count_Z(-I+i*xx,-I+j*xx);

                XY_ZTVertices[3] = -2.0f+i*iii;
                XY_ZTVertices[4] = -2.0f+j*iii+iii;
                XY_ZTVertices[5] =  high + count_Z(-I+i*xx,-I+j*xx+xx);

                XY_ZTVertices[6] = -2.0f+i*iii+iii;
                XY_ZTVertices[7] = -2.0f+j*iii+iii;
                XY_ZTVertices[8] =  high + count_Z(-I+i*xx+xx,-I+j*xx+xx);


                XY_ZTVertices[9] = -2.0f+i*iii;
                XY_ZTVertices[10] = -2.0f+j*iii;
                XY_ZTVertices[11] =  high + count_Z(-I+i*xx,-I+j*xx);

                XY_ZTVertices[12] = -2.0f+i*iii+iii;
                XY_ZTVertices[13] = -2.0f+j*iii;
                XY_ZTVertices[14] =  high + count_Z(-I+i*xx+xx,-I+j*xx);

                XY_ZTVertices[15] = -2.0f+i*iii+iii;
                XY_ZTVertices[16] = -2.0f+j*iii+iii;
                XY_ZTVertices[17] =  high + count_Z(-I+i*xx+xx,-I+j*xx+xx);

                // The copy keeps each cell's own values even though XY_ZTVertices is reused.
                xy_zTVerticesBuffer = floatBufferUtil(XY_ZTVertices);
                xy_zTVerticesBufferList.add(xy_zTVerticesBuffer);
                
                XY_ZTFacetsBuffer = ByteBuffer.wrap(XY_ZTFacets);
                XY_ZTFacetsBufferList.add(XY_ZTFacetsBuffer);

                gl.glVertexPointer(3,GL10.GL_FLOAT,0,xy_zTVerticesBuffer);
                gl.glColor4f(0.5f, 0.0f, 0.5f, 1.0f);
                gl.glDrawElements(GL10.GL_TRIANGLE_STRIP,XY_ZTFacetsBuffer.remaining(),GL10.GL_UNSIGNED_BYTE,XY_ZTFacetsBuffer);

            }
        }

	}



	public void refurbish_drawXY_Z(GL10 gl,int size,boolean isReDraw){

        // Needs init_drawXY_Z to have filled the lists first, or they are null. With isReDraw
        // false only mesh lines are drawn.
        if(isReDraw){
            for (int i = 0; i < xy_zTVerticesBufferList.size(); ++i) {

                gl.glVertexPointer(3,GL10.GL_FLOAT,0,xy_zTVerticesBufferList.get(i));
                gl.glColor4f(0.5f, 0.0f, 0.5f, 1.0f);
                gl.glDrawElements(GL10.GL_TRIANGLE_STRIP,XY_ZTFacetsBufferList.get(i).remaining(),GL10.GL_UNSIGNED_BYTE,XY_ZTFacetsBufferList.get(i));

            }
        }

        // Drawn after the fills and in brighter magenta than on the first frame, so with GL_LEQUAL
        // the mesh shows on the surface.
        for (int i = 0; i < dotList.size(); ++i) {
            gl.glVertexPointer(3,GL10.GL_FLOAT,0,dotList.get(i));
            gl.glColor4f(1.0f, 0.0f, 1.0f, 1.0f);
            gl.glDrawElements(GL10.GL_LINES,linkDotList.get(i).remaining(),GL10.GL_UNSIGNED_BYTE,linkDotList.get(i));
        }
    }

}
