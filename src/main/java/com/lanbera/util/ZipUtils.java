/*
 * Extracts zip archives into a directory and packs a directory tree into a zip, with entry names
 * read and written as GBK. unZipFile walks every entry, rejects any whose resolved path leaves the
 * target directory, creates the folders it needs and copies each file through a 1 KB buffer. doZip
 * opens the output and hands off to handleDir, which recurses through folders and calls handleFile
 * for each regular file. Each entry name is prefixed with its path relative to the source's
 * parent.
 */
package com.lanbera.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/** 压缩文件工具类 */
public class ZipUtils {
	/** 设置 压缩解压的编码格式为 GBK 默认为UTF-8 但是zip 默认编码为GBK */
	public static final String ENCODING = "gbk";

	/**
	 * 解压缩zip包
	 * 
	 * @param zipFilePath
	 *            zip文件的全路径
	 * @param destDirectory
	 *            解压后的文件保存的路径
	 */
	@SuppressWarnings("rawtypes")
	public static void unZipFile(String zipFilePath, String destDirectory) throws Exception {
		/** 根据设定编码格式 解压 */
		ZipFile zipFile = new ZipFile(zipFilePath, ENCODING);
		org.apache.tools.zip.ZipEntry entry = null;
		String entryFilePath = null;
		String entryDirPath = null;
		File entryDir = null;
		int index = 0, count = 0, bufferSize = 1024;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		byte[] buffer = new byte[bufferSize];
		try {

		/** 循环对压缩包里的每一个文件进行解压 */
		for (Enumeration<org.apache.tools.zip.ZipEntry> entrys = zipFile.getEntries(); entrys.hasMoreElements();) {
			entry = (org.apache.tools.zip.ZipEntry) entrys.nextElement();

			/** 构建解压出来的文件存放路径 */
			entryFilePath = destDirectory + "/" + entry.getName();
			// The check runs before any folder or file is created, so an entry such as "../x"
			// throws and stops the whole extraction.
			checkInsideDirectory(destDirectory, entryFilePath);

			/** 如果是目录 则创建目录 */
			if (entry.isDirectory()) {
				/** 创建目录，并建立相应的文件夹 */
				System.out.println("正在创建解压目录 - " + entry.getName());
				entryDir = new File(entryFilePath);
				if (!entryDir.exists())
					entryDir.mkdirs();
				continue;
			}

			/** 输出解压文件的信息 */
			System.out.println("正在创建解压文件 - " + entry.getName());
			// Entry names use "/" separators, so the parent folder is everything before the last
			// slash; destination /out with entry a/b.txt creates /out/a.
			entryDirPath = entryFilePath.substring(0, entryFilePath.lastIndexOf("/"));
			entryDir = new File(entryDirPath);
			/** 如果文件夹路径不存在，则创建文件夹 */
			if (!entryDir.exists())
				entryDir.mkdirs();

			/** 写入文件 */
			bos = new BufferedOutputStream(new FileOutputStream(entryFilePath));
			bis = null;
			try {
				bis = new BufferedInputStream(zipFile.getInputStream(entry));
				index = 0;
				count = 0;
				while ((count = bis.read(buffer)) != -1)
					bos.write(buffer, index, count);
			} finally {
				try {
					if (bis != null)
						bis.close();
				} finally {
					// The nested finally closes the output file even when closing the input
					// throws.
					bos.close();
				}
			}
		}
		} finally {
			zipFile.close();
		}
	}

	/** 确认解压路径位于目标目录之内 */
	private static void checkInsideDirectory(String destDirectory, String entryFilePath) throws IOException {
		// Both paths are canonicalised and given a trailing separator, so a sibling such as
		// /data/outer cannot pass a prefix test against /data/out.
		String basePath = new File(destDirectory + "/").getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		String targetPath = new File(entryFilePath).getCanonicalPath() + File.separator;
		if (!targetPath.startsWith(basePath))
			throw new IOException("Zip entry is outside of the target directory: " + entryFilePath);
	}

	/**
	 *
	 * @param sourcePath
	 *            源文件所在文件夹路径
	 * @param zipFilePath
	 *            zip文件的 全路径
	 * @param exclude
	 *            要排除的 文件夹（相对） 如：/Example
	 * @param exclude1
	 *            要排除的 文件夹（相对） 如：/Example
	 */
	public static void doZip(String sourcePath, String zipFilePath, String exclude, String exclude1) {
		File sourceFile = new File(sourcePath);
		ZipOutputStream zos = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(zipFilePath);
			zos = new ZipOutputStream(new BufferedOutputStream(fos));
			/** 设置 压缩解压的编码格式为 GBK 默认为UTF-8 但是zip 默认编码为GBK */
			zos.setEncoding(ENCODING);
			// Starting with an empty prefix makes entry names begin with the source folder's own
			// name: source /sd/data holding a.txt gives entry data/a.txt, and a plain-file source
			// gives just its name.
			handleDir("", sourceFile, zos, exclude, exclude1);
			// Closing the zip stream writes the archive's central directory; the finally block
			// closes fos when an exception skips this line.
			zos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 *
	 * @param rootPath
	 *            相对路径 "/"
	 * @param dir
	 *            源文件所在文件夹路径
	 * @param zos
	 * @param exclude 要排除的 文件夹（相对） 如：/Example
	 * @param exclude1 要排除的 文件夹（相对） 如：/Example
	 * @throws IOException
	 */
	private static void handleDir(String rootPath, File dir, ZipOutputStream zos, String exclude, String exclude1) throws IOException {
		if (!dir.isDirectory()) {
			handleFile(rootPath, dir, zos);
			return;
		}
		File[] files = dir.listFiles();
		// An empty folder gets its own entry ending in "/" so that it still appears in the
		// archive.
		if (files.length == 0) {
			ZipEntry entry = new ZipEntry(rootPath + dir.getName() + "/");
			zos.putNextEntry(entry);
			zos.closeEntry();
		}

		// Exclusion compares the relative path of the folder being listed, such as data/sub, so a
		// match skips all of that folder's children.
		for (File file : files) {
			/** 排除文件夹 */
			if ((rootPath + dir.getName()).equals(exclude) || (rootPath + dir.getName()).equals(exclude1))
				continue;
			handleDir(rootPath + dir.getName() + "/", file, zos, exclude, exclude1);
		}
	}

	/**
	 *
	 * @param rootPath
	 *            rootPath 相对路径 "/"
	 * @throws IOException
	 */
	private static void handleFile(String rootPath, File tfile, ZipOutputStream zos) throws IOException {
		FileInputStream fis = new FileInputStream(tfile);
		try {
		/** 多级目录中的处理 */
		zos.putNextEntry(new ZipEntry(rootPath + tfile.getName()));
		int len = 0;
		byte[] buf = new byte[1024];
		while ((len = fis.read(buf)) > 0) {
			zos.write(buf, 0, len);
		}
		} finally {
			fis.close();
		}
		zos.closeEntry();
		return;
	}
}
