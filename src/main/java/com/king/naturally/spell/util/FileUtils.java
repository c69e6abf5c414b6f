/*
 * Two file helpers: a recursive delete that empties each folder before removing it, and folder
 * creation along with any missing parents.
 */
package com.king.naturally.spell.util;

import java.io.File;

public class FileUtils {

	/** 递归删除文件或文件夹 */
	public static void deleteDir(File dir) {
		// listFiles gives null for a plain file or an unreadable folder, so only delete runs
		// there; a failed delete is silently ignored.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDir(file);
			}
		}
		dir.delete();
	}

	/** 文件夹不存在时创建，返回其路径 */
	public static String createFolder(String folder) {
		File file = new File(folder);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getPath();
	}
}
