package com.king.naturally.spell.config;

import android.os.Environment;

/**
 * 全局配置：本地文件夹、H5页面地址和运行开关
 */
public class Configure {
	/** 程序在外部存储上的根目录 */
	public static final String folder_Root = Environment.getExternalStorageDirectory().getPath()
			+ "/NaturallySpell/";
	/** 下载临时目录 */
	public static final String folder_Temp = folder_Root + "Temp/";
	/** H5Frame.zip 解压目录 */
	public static final String folder_Res = folder_Root + "H5/";
	/** 课程资源解压目录 */
	public static final String folder_Source = folder_Res + "Source/";
	/** 课程安装后记录的解压路径 */
	public static final String folder_Source_Detele = folder_Res + "Source";
	/** 录音目录 */
	public static final String FOLDER_RECORD = folder_Root + "Record/";

	public static final String HTML_FILE = "file://" + folder_Res;
	public static final String HTML_INDEX = HTML_FILE + "index.html";
	public static final String HTML_SETTING = HTML_FILE + "setting.html";
	public static final String HTML_LIST = HTML_FILE + "list.html";
	public static final String HTML_LOGIN = HTML_FILE + "login.html";
	public static final String HTML_404 = HTML_FILE + "404.html";
	/** 课程页面地址中的标记 */
	public static final String HTML_SOURCE = "file://" + folder_Source;

	/** 登录状态 */
	public static boolean isLoginType = false;
	public static boolean isH5WebContentsDebuggingEnabled = true;
	/** 为 true 时课程一律按已下载处理 */
	public static boolean downloadOff = false;
}
