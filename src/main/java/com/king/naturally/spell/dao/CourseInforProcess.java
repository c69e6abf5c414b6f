/*
 * Reads and writes CourseInfo and UserInfo rows through the shared DbUtils from DataBaseConfig.
 * Lookups return the first row matching an ID, or null when none matches or a DbException is
 * printed. Writes replace a matching row by deleting it and saving the new object. Listing all
 * courses also rewrites in-progress download states on the loaded objects. Deleting a download
 * removes every CourseInfo row whose zipPath matches.
 */
package com.king.naturally.spell.dao;

import android.content.Context;

import com.king.naturally.spell.bean.CourseInfo;
import com.king.naturally.spell.bean.UserInfo;
import com.king.naturally.spell.controller.CourseDownloadManager;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.util.List;

public class CourseInforProcess {

	private DbUtils dbUtils;

	public CourseInforProcess(Context context) {
		// Uses the DbUtils of the DataBaseConfig singleton, so separate instances work on the same
		// database.
		dbUtils = DataBaseConfig.getDataBaseConfig(context).getdb();
	}

	public CourseInfo get(String courseID) {
		CourseInfo courseInfo = null;
		try {
			courseInfo = dbUtils.findFirst(Selector.from(CourseInfo.class)
					.where("ID", "=", courseID));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return courseInfo;
	}
	public UserInfo getUserInfo(String userID) {
		UserInfo userInfo = null;
		try {
			userInfo = dbUtils.findFirst(Selector.from(UserInfo.class)
					.where("userID", "=", userID));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return userInfo;
	}
	/**
	 * Returns null on a DbException or when findAll yields null. The state changes below touch
	 * only the returned objects; nothing is saved unless a caller passes them to update.
	 */
	public List<CourseInfo> get() {
		List<CourseInfo> list = null;
		try {
			list = dbUtils.findAll(Selector.from(CourseInfo.class));
			if (list != null && list.size() > 0) {
				for (CourseInfo info : list) {
					// A record left mid-transfer comes back paused, and one left mid-unzip comes
					// back as STATE_START_UNZIP.
					if (info.getDownloadingState() == CourseDownloadManager.STATE_DOWNLOADING)
						info.setDownloadingState(CourseDownloadManager.STATE_PAUSED);
					if (info.getDownloadingState() == CourseDownloadManager.STATE_UNZIPING)
						info.setDownloadingState(CourseDownloadManager.STATE_START_UNZIP);
					// A waiting record with currSize > 0 becomes paused, and one with currSize 0
					// becomes none.
					if (info.getDownloadingState() == CourseDownloadManager.STATE_WAITING)
						if (info.getCurrSize() > 0)
							info.setDownloadingState(CourseDownloadManager.STATE_PAUSED);
						else
							info.setDownloadingState(CourseDownloadManager.STATE_NONE);
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return list;
	}

	public void update(CourseInfo courseInfo) {
		try {
			// Replacement is delete-then-save keyed on getID(). For example, with a stored row of
			// ID 7 and a new object with ID 7, the old row is deleted and the new one saved. A
			// DbException at either step is printed and the method returns.
			CourseInfo foundInfo =get(courseInfo.getID());
			if(foundInfo==null) {
				dbUtils.save(courseInfo);
			}else{
				dbUtils.delete(foundInfo);
				dbUtils.save(courseInfo);
				
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void updateUserInfo(UserInfo userInfo) {
		try {
			// Same delete-then-save replacement as the course version, keyed on getUserID().
			UserInfo foundInfo =getUserInfo(userInfo.getUserID());
			if(foundInfo==null) {
				dbUtils.save(userInfo);
			}else{
				dbUtils.delete(foundInfo);
				dbUtils.save(userInfo);
				
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	public void update(List<CourseInfo> entityList) {
		// Elements go through the single-object update in list order, so a later element with the
		// same ID replaces an earlier one.
		for (int i = 0; i < entityList.size(); i++) {
			update(entityList.get(i));
		}
	}

	/**
	 * 删除下载记录
	 * 
	 * @param zipPath
	 *            下载记录对应的zip路径
	 * @param deleUnZipFile
	 *            未使用
	 */
	public void deleteDownload(String zipPath, boolean deleUnZipFile) {
		try {
			// Removes every CourseInfo row whose zipPath equals the argument; files on disk are
			// not touched here.
			dbUtils.delete(CourseInfo.class,
					WhereBuilder.b("zipPath", "=", zipPath));
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 递归删除文件或目录
	 */
	private void deleteFileOrDir(File file) {
		// Works depth first: children are removed before their directory, since File.delete
		// removes only empty directories. A path that is neither file nor directory is left alone.
		if (file.isFile())
			file.delete();
		else if (file.isDirectory()) {
			File[] childFile = file.listFiles();
			if (childFile == null || childFile.length == 0) {
				file.delete();
				return;
			}
			for (File f : childFile) {
				
				deleteFileOrDir(f);
			}
			file.delete();
		}
	}

}
