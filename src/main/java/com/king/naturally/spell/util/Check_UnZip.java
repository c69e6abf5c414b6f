/*
 * Runs on its own thread to check a downloaded course zip and unpack it. It compares the file's
 * MD5 with the one in CourseInfo, checks free space, then extracts every entry below
 * Configure.folder_Source and refuses any entry that resolves outside it. The outcome goes to the
 * Handler as message 1048578 with arg1 1 for success, 0 for an MD5 mismatch and -1 for any
 * exception, always carrying info. A space shortfall sends 1048580 instead. The zip is deleted
 * after success or mismatch but kept after an exception or a space shortfall.
 */
package com.king.naturally.spell.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.king.naturally.spell.bean.CourseInfo;
import com.king.naturally.spell.config.Configure;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class Check_UnZip extends Thread {
	private CourseInfo info;
	private Handler handler;
	private String unzipTo;
	private Context context;

	public Check_UnZip(Context context, CourseInfo zipInfo, Handler handler,
			String unzipTo) throws IOException {
		super();
		this.info = zipInfo;
		this.handler = handler;
		this.unzipTo = unzipTo;
		this.context = context;
	}

	public void run() {

		Message msg = new Message();

		File file = new File(info.getZipPath());
		ZipFile zf = null;
		try {
			Log.e("信息中的md5: ", info.getMD5());
			String fileMD5 = Utils.getFileMD5String(file);
			Log.e("从文件得到的md5: ",fileMD5 );
			boolean checkResult = Utils.checkMd5(info.getMD5(), fileMD5);
			// Extraction needs free space of at least three times the zip size. For example, a 100
			// MB zip with 250 MB available sends 1048580 and returns without extracting or
			// deleting the zip.
			if (checkResult) {
				
				
				// 检查sd卡空间是否充足
				if (file.length() * 3 > getAvaliableBytes()) {
					msg.what = 1048580;
					msg.obj = info;
					handler.sendMessage(msg);
					return;
				}
				Log.d("开始i++++   ",Utils.df.format(new Date()));
				zf = new ZipFile(file, "GBK");
				BufferedOutputStream bos = null;
				String unZipFileName = null;

				int i = 0;
				Enumeration<ZipEntry> entries = zf.getEntries();
				
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String zipEntryName = entry.getName();
					i++;
					if (i == 1) {//第一个条目的首段路径作为解压后的根文件夹名
						unZipFileName = zipEntryName.split("/")[0] + File.separator;
					}
					File outputFile = null;
					String outputFileName = null;
					if (unzipTo == null) {
						outputFileName = Configure.folder_Source + zipEntryName;
					} else {
						// Every occurrence of the first entry's root prefix is replaced by
						// unzipTo. With first entry "Unit1/a.mp3" and unzipTo "c5/", that entry is
						// written to folder_Source + "c5/a.mp3".
						outputFileName = Configure.folder_Source + zipEntryName.replace(unZipFileName, unzipTo);
					}
					// Paths are compared in canonical form, so an entry such as "../x" that climbs
					// out of folder_Source throws here. That ends extraction with the -1 message.
					if (!isInsideFolder(Configure.folder_Source, outputFileName)) {
						throw new IOException("Zip entry outside target folder: " + zipEntryName);
					}
					//若果是目录则创建
					if (entry.isDirectory()) {
						outputFile = new File(outputFileName);
						if (!outputFile.exists()) {
							outputFile.mkdirs();
						}
						continue;
					} else {
						// The parent folder is the output path up to its last "/", and it is
						// created before the file is opened.
						String decompressPath = outputFileName.substring(0, outputFileName.lastIndexOf("/"));
						File decompressDirFile = new File(decompressPath);
						if (!decompressDirFile.exists()) {
							decompressDirFile.mkdirs();
						}
					}
					bos = new BufferedOutputStream(new FileOutputStream(outputFileName));
					BufferedInputStream bi = new BufferedInputStream(zf.getInputStream(entry));
					byte[] readContent = new byte[6 * 1024];
					int readCount = bi.read(readContent);
					while (readCount != -1) {
						bos.write(readContent, 0, readCount);
						readCount = bi.read(readContent);
					}
					bos.close();
					bi.close();
				}
				zf.close();
				
				Log.d("结束i++++   ",Utils.df.format(new Date()));
				Log.d("结束i++++   ",Utils.df.format(new Date()));
				
				
				// 更新文件路径
				info.setUnzipFileName(Configure.folder_Source_Detele);
				// The unzip name is set on info before sending, so the receiver gets the updated
				// object. The zip is deleted only after the message is queued.
				msg.what = 1048578;
				msg.arg1 = 1;
				msg.obj = info;
				handler.sendMessage(msg);

				// 删除zip文件
				deletZipFile(file);


			} else {
				msg.what = 1048578;
				msg.arg1 = 0;
				msg.obj = info;
				handler.sendMessage(msg);

				// 删除zip文件
				deletZipFile(file);

			}

		} catch (Exception e) {
			e.printStackTrace();
			if (zf != null) {
				try {
					zf.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			msg.what = 1048578;
			msg.arg1 = -1;
			msg.obj = info;
			handler.sendMessage(msg);

		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Adding the separator to the prefix keeps
	 * "/sd/src2" from counting as inside "/sd/src".
	 */
	private static boolean isInsideFolder(String base, String path) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	// 删除zip解压包
	private boolean deletZipFile(File f) {
		// The zip is first renamed to its path plus the current milliseconds, and the renamed file
		// is deleted, so the original path is free once the rename succeeds. If renaming fails,
		// the original is deleted instead. Deletion is retried while the file still exists, for up
		// to ten loop passes, and the method returns true whatever happens.
		File r = new File(f.getAbsolutePath() + System.currentTimeMillis());
		if (!f.renameTo(r)) {
			r = f;
		}
		for (int tries = 0; !r.delete() && r.exists() && tries < 10; tries++) {
			r.delete();
		}

		return true;
	}

	private long getAvaliableBytes() {
		long sdCardSize = -1;
		File path = new File(Configure.folder_Root + File.separator);
		long totalBlock = 0;
		long blockSize = 0;
		long availableBlocks = 0;
		// Free space is available blocks times block size on the filesystem holding
		// Configure.folder_Root; for example, 1000 blocks of 4096 bytes give 4,096,000. API 18 and
		// later use the long getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			StatFs sdcardStats = new StatFs(path.getPath());
			totalBlock = sdcardStats.getBlockCountLong();
			blockSize = sdcardStats.getBlockSizeLong();
			availableBlocks = sdcardStats.getAvailableBlocksLong();
		} else {
			StatFs sdcardStats = new StatFs(path.getPath());
			totalBlock = sdcardStats.getBlockCount();
			blockSize = sdcardStats.getBlockSize();
			availableBlocks = sdcardStats.getAvailableBlocks();
		}
		sdCardSize = availableBlocks * blockSize;
		return sdCardSize;
	}
}
