/*
 * Converts between files and Base64 text. imageToBase64 reads a file and encodes its bytes, and
 * base64ToFile decodes text and writes the bytes to a path. Failures inside the try blocks are
 * printed and reported as null or false.
 */
package com.lanbera.util;

import android.text.TextUtils;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageBase64
{

	/**
	 * 为JSON传输的服务器提供了一种将图片数据转为是base64的字符串的方式
	 */
	public static String imageToBase64(String imgPath)
	{
		if (TextUtils.isEmpty(imgPath))
			return null;

		byte[] data = null;
		InputStream in = null;

		try
		{
			in = new FileInputStream(imgPath);
			data = new byte[in.available()];
			in.read(data);

			// The DEFAULT flag inserts line breaks into the encoded output, so the receiving side
			// must accept them.
			return Base64.encodeToString(data, Base64.DEFAULT);		// 将原始的字节数组转为base64字符
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * base字符转为文件
	 */
	public static boolean base64ToFile(String base64code, String myFilePath)
	{
		// Decoding runs before the try block, so malformed input throws IllegalArgumentException
		// to the caller instead of returning false.
		byte[] buffer = Base64.decode(base64code, Base64.DEFAULT);

		for (int i = 0; i < buffer.length; ++i)
			if (buffer[i] < 0)
				buffer[i] += 256;

		OutputStream out = null;

		try
		{
			out = new FileOutputStream(myFilePath);
			out.write(buffer);
			out.flush();
			out.close();

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		return false;
	}
}
