/*
 * Loads the native TLCICal library when the class initializes and exposes that library's entry
 * points as static native methods.
 */
package com.lanbera.tlcical;

public class TLCICalActivity {
	static {
		System.loadLibrary("TLCICal");
	}

	public static native int Display(int method);

	// 主要计算函数
	public static native int calpara();

	public static native int write(TLCICal ms);

	// 色度学计算初始化工作
	public static native int CalcInit();

	// 输入测试光源的光谱
	public static native int SetTestLamp(float[] spd, float[] lambda, int len);

	// 输入色温参考光源
	public static native int InputCCT(float cct);

}
