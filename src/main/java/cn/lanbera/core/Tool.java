package cn.lanbera.core;

import com.lanbera.frame.tool.ChangeByte;
import com.lanbera.sis_20.tool.BaseTools;

import java.util.Arrays;

/**
 * Byte conversions (little-endian, 4 bytes, as ChangeByte), interpolation and log text for the
 * meter code.
 */
public class Tool {

	public static byte[] intToByte(int i) {
		return ChangeByte.intToByte(i);
	}

	public static int byteToInt(byte[] b) {
		return ChangeByte.byteToInt(b);
	}

	public static byte[] floatToByte(float f) {
		return ChangeByte.floatToByte(f);
	}

	public static float byteToFloat(byte[] b) {
		return ChangeByte.byteToFloat(b);
	}

	public static float getNewtonInt(float[] pX, float[] pY, int nDataLen, float x) {
		return BaseTools.getNewtonInt(pX, pY, nDataLen, x);
	}

	/**
	 * The largest of the first n values.
	 */
	public static float getMax(float[] values, int n) {
		float max = values[0];
		for (int i = 1; i < n; i++) {
			if (max < values[i])
				max = values[i];
		}
		return max;
	}

	/**
	 * The bytes before the first 0x00 within len (a zero-padded text field). Never empty: a field
	 * that starts with 0x00 gives {0}. 0xFF bytes are kept.
	 */
	public static byte[] byteArrayGetEffect(byte[] b, int len) {
		int n = 0;
		while (n < len && n < b.length && b[n] != 0)
			n++;
		return Arrays.copyOf(b, Math.max(n, 1));
	}

	/**
	 * Hex dump for logs, one byte as two hex digits followed by a space.
	 */
	public static String byteArrayToString(byte[] b) {
		if (b == null)
			return "null";
		StringBuilder sb = new StringBuilder(b.length * 3);
		for (int i = 0; i < b.length; i++) {
			sb.append(ChangeByte.toHex(b[i])).append(' ');
		}
		return sb.toString();
	}

	public static String printfloatToString(float[] f) {
		return Arrays.toString(f);
	}

	public static String printStringArrayToString(String[] s) {
		return Arrays.toString(s);
	}

}
