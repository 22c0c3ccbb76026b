/*
 * Helpers for little-endian byte conversion of ints and floats, hex and binary text of single
 * bytes, a byte-escaping pass over frames, and number formatting for display. The float
 * conversions go through the int ones on raw IEEE 754 bits. The display formatters pick a fixed
 * decimal count from a value's integer digit count, switching to k or M suffixes for large values.
 */
package com.lanbera.frame.tool;

import com.lanbera.sis_20.application.MyApplication;

import java.text.DecimalFormat;

public class ChangeByte {

	/**
	 * Little-endian: b[0] is the lowest byte, so {0x01, 0x02, 0, 0} gives 0x0201 = 513. Needs at
	 * least four bytes; extra bytes are ignored.
	 */
	public static int byteToInt(byte[] b)

	{

		int i = 0;
		i = b[0] & 0xff;

		int i1 = b[1] & 0xff;// [8-15]

		int i2 = b[2] & 0xff;// [16-23]

		int i3 = (b[3] & 0xff) << 24;// [24-31]

		// The 0xff masks above stop sign extension, so a byte of -1 contributes 255 rather than
		// setting all higher bits.
		return i |= i1 << 8 | i2 << 16 | i3;

	}

	/**
	 * Inverse of byteToInt, putting the lowest byte first, so 513 gives {1, 2, 0, 0}. The
	 * arithmetic shift fills with sign bits, which the 0xff mask discards.
	 */
	public static byte[] intToByte(int i)

	{

		byte abyte0[] = new byte[4];

		for (int j = 0; j < abyte0.length; j++) {

			Integer integer = new Integer(i & 0xff);

			abyte0[j] = integer.byteValue();

			i = i >> 8;

		}
		return abyte0;
	}

	/**
	 * Round-trips with byteToFloat through the raw bits, so signed zero is kept.
	 */
	public static byte[] floatToByte(float f) {

		int i = Float.floatToIntBits(f);

		return intToByte(i);
	}

	public static float byteToFloat(byte[] b)

	{

		// Null or fewer than four bytes give 0 instead of an exception.
		if (b != null && b.length >= 4) {

			return Float.intBitsToFloat(byteToInt(b));

		} else {

			return 0;
		}

	}

	public static String toHex(byte b) {
		// Shifting left and then unsigned-right by 24 maps the signed byte to 0..255, so -1
		// becomes 255 and prints "ff". Values below 16 get a leading zero, so 10 prints "0a".
		int b1 = new Integer(b << 24 >>> 24);
		if (b1 < 16) {
			return "0" + Integer.toString(b1, 16);
		} else {
			return Integer.toString(b1, 16);
		}
	}

	/**
	 * Works in place on bBuffer: after every 0x7B or 0x7D byte from index 2 onward it inserts
	 * 0x80, then returns the new length, or -1 for a null buffer or a non-positive length. bBuffer
	 * must have room for the inserted bytes: {a, b, 0x7B, c} with length 4 becomes {a, b, 0x7B,
	 * 0x80, c} and returns 5, so it needs at least five slots.
	 */
	public static int doWrite7B7D(byte[] bBuffer, int IntBufferLen) {
		byte[] backBuffer = null;
		int ret = -1;
		if (bBuffer != null && IntBufferLen > 0) {
			// The copy is needed because, once a byte has been inserted, the in-place writes run
			// ahead of the read position.
			backBuffer = new byte[IntBufferLen];
			for (int i = 0; i < IntBufferLen; i++)
				backBuffer[i] = bBuffer[i];
			int j = 0;
			for (int i = 0; i < IntBufferLen; i++) {
				bBuffer[j++] = backBuffer[i];
				if (i >= 2 && i < IntBufferLen && (backBuffer[i] == 0x7B || backBuffer[i] == 0x7D)) {
					bBuffer[j++] = (byte) 0x80;
				}
			}
			ret = j;
		}
		return ret;
	}

	public static String byteTo2bits(byte b) {
		// Integer.toBinaryString sign-extends a negative byte to 32 digits, so only the last 8 are
		// kept and -1 gives "11111111". A positive 5 gives "101", which is padded to "00000101".
		String ret = Integer.toBinaryString(b);// 先把byte型数据转成2进制进行存取和打印;
		int count = ret.length();
		if (count < 8) {
			for (int i = 0; i < 8 - count; i++) {
				ret = "0" + ret;
			}
		} else if (count > 8) {
			return ret.substring(count - 8, count);
		}
		return ret;
	}

	/**
	 * Adds a leading zero to values below 10, so 7 gives "07" and 12 gives "12".
	 */
	public static String intTo_TowString(int s) {
		String str = "";
		if (s < 10) {
			str = "0" + s;
		} else {
			str = "" + s;
		}
		return str;
	}

	/**
	 * Turns a minute count into HH:MM: 125 gives h = 2 and m = 5, hence "02:05". Hours do not
	 * wrap, so 1500 gives "25:00".
	 */
	public static String date(int s) {
		int h = s / 60;
		int m = s % 60;
		String h1 = "";
		String m1 = "";
		if (h < 10) {
			h1 = "0" + h;
		} else {
			h1 = "" + h;
		}
		if (m < 10) {
			m1 = h1 + ":0" + m;
		} else {
			m1 = h1 + ":" + m;
		}
		return m1;
	}
	
	private static DecimalFormat df01 = new DecimalFormat("0.0");
	private static DecimalFormat df02 = new DecimalFormat("0.00");
	private static DecimalFormat df03 = new DecimalFormat("0.000");
	private static DecimalFormat df04 = new DecimalFormat("0.0000");
	private static DecimalFormat df05 = new DecimalFormat("0.00000");
	
	public static String formateEforA(float value){
		return df01.format(value);
	}
	public static String formateEforB(float value){
		return df02.format(value);
	}
	public static String formateEforC(float value){
		return df03.format(value);
	}
	public static String formateEforD(float value){
		return df04.format(value);
	}
	
	/**
	 * On device type "B", values under 100 show two decimals; on others, one decimal. At 100 or
	 * more both use four significant digits, so 12.3 gives "12.30" on B or "12.3" otherwise, and
	 * 2500 gives "2.500k".
	 */
	public static String formateE(float value){
		String strValue = "";
		if (MyApplication.dev_type.equals("B")) {
			if (Math.abs(value) < 100) {
				strValue = df02.format(value);
			} else {
				strValue = floatFormat_effDig(value, 4);
			}
		} else {
			if (Math.abs(value) < 100) {
				strValue = df01.format(value);
			} else {
				strValue = floatFormat_effDig(value, 4);
			}
		}

		return strValue;
	}
	
	public static String formateEe(float value){
		// Scientific notation with three mantissa decimals, for example 1234 gives "1.234E3".
		DecimalFormat df = new DecimalFormat("0.000E0");
		return df.format(value);
	}
	
	public static String formateEforE(float value){
		return df05.format(value);
	}
	
	/**
	 * @param digit
	 *            有效位数, 4 或 5
	 */
	public static String strFormat_effDig(String valueStr, int digit) {
		float value = Float.parseFloat(valueStr);
		return floatFormat_effDig(value, digit);
	}
	
	/**
	 * Counts the digits of the integer part of the absolute value, never fewer than 1: 0.5 and 7
	 * give 1, 999 gives 3 and 1000 gives 4.
	 */
	public static int getIntnum(float value){
		int abs=(int) Math.abs(value);
		int intnum = 1;
		
		for(intnum=1;;intnum++){
			abs=abs/10;
			if(abs>0){
				
			}else{
				break;
			}
		}
		return intnum;
	}

	/**
	 * 有效位数
	 */
	public static String floatFormat_effDig(float value, int digit) {
		String rs = "";
		int intnum=0;
		intnum=getIntnum(value);
		
		// Four significant digits: 1, 2 or 3 integer digits keep 3, 2 or 1 decimals. 4 to 6 digits
		// divide by 1000 with a k suffix, 7 to 9 divide by a million with M, and 10 or more show
		// whole millions. For example 56789 has 5 digits and gives "56.79k".
		if (digit == 4) {
			switch (intnum) {
			case 0:
				if(value>=0.0001)
					rs=floatFormat_fixDig(value, 4); 
					else
						rs="0.0001";
				break;
			case 1:
				rs = floatFormat_fixDig(value, 3);
				break;
			case 2:
				rs = floatFormat_fixDig(value, 2);
				break;
			case 3:
				rs = floatFormat_fixDig(value, 1);
				break;
			case 4:
				rs = floatFormat_fixDig(value / 1000.0f, 3) + "k";
				break;
			case 5:
				rs = floatFormat_fixDig(value / 1000.0f, 2) + "k";
				break;
			case 6:
				rs = floatFormat_fixDig(value / 1000.0f, 1) + "k";
				break;
			case 7:
				rs = floatFormat_fixDig(value / 1000000.0f, 3) + "M";
				break;
			case 8:
				rs = floatFormat_fixDig(value / 1000000.0f, 2) + "M";
				break;
			case 9:
				rs = floatFormat_fixDig(value / 1000000.0f, 1) + "M";
				break;
			case 10:
				rs = floatFormat_fixDig(value / 1000000.0f, 0) + "M";
				break;
			default:
				rs = floatFormat_fixDig(value / 1000000.0f, 0) + "M";
				break;
			}
		}
		
		// Five significant digits, for up to 7 integer digits. Eight or more digits, and any digit
		// argument other than 4 or 5, return an empty string.
		if (digit == 5) {
			switch (intnum) {
			case 0:
				if(value>=0.0001)
				rs=floatFormat_fixDig(value, 4); 
				else
					rs="0.0001";
				break;
			case 1:
				rs = floatFormat_fixDig(value, 4);
				break;
			case 2:
				rs = floatFormat_fixDig(value, 3);
				break;
			case 3:
				rs = floatFormat_fixDig(value, 2);
				break;
			case 4:
				rs = floatFormat_fixDig(value, 1);
				break;
			case 5:
				rs = floatFormat_fixDig(value / 1000.0f, 3) + "k";
				break;
			case 6:
				rs = floatFormat_fixDig(value / 1000.0f, 2) + "k";
				break;
			case 7:
				rs = floatFormat_fixDig(value / 1000.0f, 1) + "k";
				break;
			default:
				break;
			}
		}
		return rs;
		
	}
	
	/**
	 * @param digit
	 *            小数点位数,范围 0-5
	 * @return 返回未加单位的String
	 */
	public String strFormat_fixDig(String valueStr, int digit) {
		// Empty or comma-containing input gives null; other non-numeric text makes
		// Float.parseFloat throw NumberFormatException.
		if (valueStr.equals("") || valueStr.contains(",")) {
			return null;
		}
		float value = Float.parseFloat(valueStr);
		return floatFormat_fixDig(value, digit);
	}

	/**
	 * 固定位数
	 */
	public  static String floatFormat_fixDig(float value, int digit) {
		String rs = "";
		// Each pattern keeps at least one integer digit and exactly digit decimals, so 0.5 with 2
		// gives "0.50". A digit outside 0 to 5 returns the empty string.
		DecimalFormat df0 = new DecimalFormat("#####0");
		DecimalFormat df1 = new DecimalFormat("#####0.0");
		DecimalFormat df2 = new DecimalFormat("#####0.00");
		DecimalFormat df3 = new DecimalFormat("#####0.000");
		DecimalFormat df4 = new DecimalFormat("#####0.0000");
		DecimalFormat df5 = new DecimalFormat("#####0.00000");

		switch (digit) {
		case 0:
			rs = df0.format(value);
			break;
		case 1:
			rs = df1.format(value);
			break;
		case 2:
			rs = df2.format(value);
			break;
		case 3:
			rs = df3.format(value);
			break;
		case 4:
			rs = df4.format(value);
			break;
		case 5:
			rs = df5.format(value);
			break;
		}
		return rs;
	}
}
