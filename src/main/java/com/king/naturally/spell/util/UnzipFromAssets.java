/*
 * Extracts a zip archive, read either from the app's assets or from a raw resource, into a
 * directory on disk. Both overloads walk the entries in stream order and rebuild each path as the
 * output directory plus the entry name. File data is streamed through a single 1 MB buffer reused
 * for every entry. Entries that already exist are left untouched unless isReWrite is true, and I/O
 * errors are thrown to the caller.
 */
package com.king.naturally.spell.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

public class UnzipFromAssets {
	/**
	 * 将assets中的zip文件解压到指定目录
	 * 
	 * @param context
	 *            Context
	 * @param sourceFile
	 *            String assets中的zip文件名
	 * @param outPath
	 *            String 解压后的目录
	 * @param isReWrite
	 *            boolean 是否覆盖已存在的文件
	 */
	public static void unZip(Context context, String sourceFile,
			String outPath, boolean isReWrite) throws IOException {
		Log.d("开始i++++   ", Utils.df.format(new Date()));
		File file = new File(outPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		InputStream is = context.getAssets().open(sourceFile);
		// Entry names are decoded as GBK. The true flag lets a Unicode path extra field override
		// that decoding wherever an entry carries one.
		ZipArchiveInputStream zis = new ZipArchiveInputStream(is, "GBK", true);
		ArchiveEntry zipEntry = zis.getNextEntry();
		File curFile = null;
		FileOutputStream out = null;
		byte[] buffer = new byte[1024 * 1024];
		while (null != zipEntry) {
			if (zipEntry.isDirectory()) { // 如果是文件夹

				curFile = new File(outPath + File.separator + zipEntry.getName());
				// 如果是覆盖或者文件夹不存在
				if (isReWrite || !curFile.exists()) {
					curFile.mkdirs();// 创建这个文件夹
				}
				

			} else {
					// 创建这个文件
					curFile = new File(outPath + File.separator+ zipEntry.getName());
					// 如果是覆盖或者文件不存在
					if (isReWrite || !curFile.exists()) {
						// createNewFile needs the parent folder to exist already, so a file entry
						// must follow the directory entry it sits in, or this throws IOException.
						curFile.createNewFile();// 创建这个文件
						// 写文件
						out = new FileOutputStream(curFile);
						// 读取数据流,写文件
						Log.d("UnzipFromAssets", "UnzipStart");
						int count;
						// read returns -1 at the end of the current entry, not the whole archive,
						// so this loop copies exactly one file.
						while ((count = zis.read(buffer)) > 0) {
							out.write(buffer, 0, count);
						}
						Log.d("UnzipFromAssets", "UnzipEnd");
						out.close();
					}
				}
				

			zipEntry = zis.getNextEntry();
		}

		zis.close();
		Log.d("结束i++++   ", Utils.df.format(new Date()));
	}
	
	public static boolean unZip(Context c, int id, String outPath,
			boolean isReWrite) throws IOException {
		File file = new File(outPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		Resources res = c.getResources();
		AssetFileDescriptor fileDescriptor = res.openRawResourceFd(id);
		// get compressed package file input stream
		InputStream is = fileDescriptor.createInputStream();
		// java.util.zip decodes entry names as UTF-8 by default, unlike the GBK used for the
		// assets overload.
		ZipInputStream zis = new ZipInputStream(is);
		ZipEntry zipEntry = zis.getNextEntry();
		File curFile = null;
		FileOutputStream out = null;
		byte[] buffer = new byte[1024 * 1024];
		while (null != zipEntry) {

			if (zipEntry.isDirectory()) { // 如果是文件夹

				curFile = new File(outPath + File.separator + zipEntry.getName());
				// 如果是覆盖或者文件夹不存在
				if (isReWrite || !curFile.exists()) {
					// mkdir, unlike the mkdirs in the assets overload, creates only the last
					// folder, so a nested directory entry needs its parent listed earlier in the
					// archive.
					curFile.mkdir();// 创建这个文件夹
				}

			} else {
				curFile = new File(outPath + File.separator
						+ zipEntry.getName());
				// 如果是覆盖或者文件不存在
				if (isReWrite || !curFile.exists()) {
					curFile.createNewFile();// 创建这个文件
					// 写文件
					out = new FileOutputStream(curFile);
					// 读取数据流,写文件
					Log.d("UnzipFromAssets", "UnzipStart");
					int count;
					while ((count = zis.read(buffer)) > 0) {
						out.write(buffer, 0, count);
					}
					Log.d("UnzipFromAssets", "UnzipEnd");
					out.close();
				}
			}
			zipEntry = zis.getNextEntry();
		}
		zis.close();
		// The result is always true on return; I/O errors arrive as a thrown IOException instead.
		return true;
	}

}
