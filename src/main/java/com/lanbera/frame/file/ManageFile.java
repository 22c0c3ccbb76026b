package com.lanbera.frame.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ManageFile {

	/**
	 * Writes text as UTF-8, replacing the file and creating its missing parent folders. Returns 0
	 * on success and -1 on failure.
	 */
	public static int save_txt_file(String path, String text) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			return -1;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(text.getBytes("UTF-8"));
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the whole file as UTF-8. A missing file throws FileNotFoundException.
	 */
	public static String read_txt_file(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			return bos.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteFile(children[i]);
			}
		}
		file.delete();
	}

	public static boolean is_exist(File file) {
		return file.exists();
	}

	/**
	 * The names of the files and folders in dir, or null if dir does not exist.
	 */
	public static String[] getfolderName(String dir) {
		return new File(dir).list();
	}
}
