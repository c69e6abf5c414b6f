/*
 * Static helpers shared across the app. One preferences file, NaturallySpell, holds the login data
 * and the saved permission list, and callers name other files for integer values. Each network
 * check reads the active NetworkInfo. The user and permission helpers build on those preferences.
 * Payment confirmation posts to the server on a separate thread and forwards the reply to the
 * caller's handler. init must receive the application Context before paySuccess runs, because
 * paySuccess passes that stored Context on.
 */
package com.king.naturally.spell.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.king.naturally.spell.bean.UseInfor;
import com.king.naturally.spell.bean.UserInfo;
import com.king.naturally.spell.dao.CourseInforProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共工具：本地存储、网络状态、日期、版本、MD5、用户信息和权限
 */
public class Utils {
	private static final String SHARE_NAME = "NaturallySpell";
	/** 登录后保存的用户信息键，及该登录未确认的订单 */
	private static final String[] USER_KEYS = { "userID", "userName", "userPassword", "userNum", "useInfo",
			"userPhone", "userEmail", "userSchool", "userClass", "long_out_time", "OrderID", "pay_ErrCode",
			"pay_GradeID" };
	/**
	 * Milliseconds in one day, 86,400,000; convertTimeToFormatInt divides by it to turn a
	 * difference in milliseconds into whole days.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** Application 的 Context，由 SysApplication 传入 */
	private static Context appContext;

	/** H5 保存的学习数据 */
	public static HashMap<String, String> hashMapSavadate = new HashMap<String, String>();
	/** H5 保存的后台记录 */
	public static HashMap<String, String> hashMapSaveCurUrl = new HashMap<String, String>();
	public static boolean h5_enable = false;
	public static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * The Context stays in a static field for as long as the class is loaded, so pass the
	 * application Context, not an Activity.
	 */
	public static void init(Context context) {
		appContext = context;
	}

	private static SharedPreferences share(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when the key was never saved or has been removed.
	 */
	public static String sharePreGet(Context context, String key) {
		return share(context, SHARE_NAME).getString(key, null);
	}

	public static void sharePreSave(Context context, String key, String value) {
		// commit writes synchronously, so the value is on disk when this returns.
		share(context, SHARE_NAME).edit().putString(key, value).commit();
	}

	public static void sharePreRemo(Context context, String key) {
		share(context, SHARE_NAME).edit().remove(key).commit();
	}

	/** 清除本地保存的登录信息 */
	public static void sharePreDelete(Context context) {
		SharedPreferences.Editor editor = share(context, SHARE_NAME).edit();
		// All login keys are removed through one editor and written by a single commit; keys not
		// in USER_KEYS stay.
		for (String key : USER_KEYS) {
			editor.remove(key);
		}
		editor.commit();
	}

	/** 没有保存时返回 -1 */
	public static int sharePreGet(Context context, String name, String key) {
		// Unlike the String helpers, this reads the named file rather than NaturallySpell, so the
		// same key in different files holds separate values.
		return share(context, name).getInt(key, -1);
	}

	public static void sharePreSaveInt(Context context, String name, String key, int value) {
		share(context, name).edit().putInt(key, value).commit();
	}

	public static boolean isEmpty(String str) {
		// Only null and the empty string count as empty; a string of spaces does not.
		return str == null || "".equals(str);
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated like having no network, so every check below
		// then returns false.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWiFi(Context context) {
		NetworkInfo info = activeNetwork(context);
		// The network must be connected and not only available: a WiFi network that is still
		// connecting gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobile(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static boolean isConn(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Unlike isNetworkAvailable, this checks isAvailable, which can be true while a connection
		// is still being set up, so the two can disagree.
		return info != null && info.isAvailable();
	}

	/** 今天的日期 yyyyMMdd */
	public static String getManageDate() {
		// A new formatter on each call, in the default time zone, keeps this independent of the
		// shared df field.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/** yyyyMMdd 日期加上天数 */
	public static String addDate(String date, int days) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(format.parse(date));
		} catch (ParseException e) {
			// An unparsable date is only printed; the calendar then keeps the current time, so the
			// result counts from today.
			e.printStackTrace();
		}
		// Calendar.add rolls over months and years: adding 1 to the last day of a month gives the
		// first of the next month, and a negative count goes back.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return format.format(calendar.getTime());
	}

	private static PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	/**
	 * Both version lookups read this app's own package; if the lookup fails, the code is 0 and the
	 * name is an empty string.
	 */
	public static int getVersionCode(Context context) {
		try {
			return packageInfo(context).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static String getVersion(Context context) {
		try {
			return packageInfo(context).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** 文件夹不存在时创建 */
	public static String getExternalSdCardPath(String folder) {
		// Works like FileUtils.createFolder, but returns the argument unchanged instead of
		// File.getPath, so a trailing slash is kept.
		File file = new File(folder);
		if (!file.exists()) {
			file.mkdirs();
		}
		return folder;
	}

	public static String getPercentString(double fraction) {
		// Uses the default locale's percent format, which multiplies by 100 and rounds to whole
		// numbers: in an English locale, 0.456 gives 46%.
		return NumberFormat.getPercentInstance().format(fraction);
	}

	public static String getFileMD5String(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
		} finally {
			// The stream is closed even when reading throws; a missing file or a read error goes
			// to the caller.
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// Each byte is masked to 0..255 and written as two lowercase hex digits, for example
			// -1 becomes ff, so the 16-byte digest always gives 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static boolean checkMd5(String md5, String fileMD5) {
		// The comparison ignores case, so an uppercase hash matches the lowercase one from
		// getFileMD5String; a null expected hash gives false.
		return md5 != null && md5.equalsIgnoreCase(fileMD5);
	}

	/** isShow 为 true 显示状态栏，false 全屏 */
	public static void fullActivityTitle(Activity activity, boolean isShow) {
		if (isShow) {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public static UserInfo getUserinfo(Context context) {
		// Each field comes straight from preferences and is null when not saved; nothing is read
		// from what saveUserInfo hands to CourseInforProcess.
		return new UserInfo(sharePreGet(context, "userID"), sharePreGet(context, "userName"),
				sharePreGet(context, "userNum"), sharePreGet(context, "userPhone"));
	}

	/** 保存用户信息并记录登录日期 */
	public static void saveUserInfo(Context context, UserInfo userInfo) {
		new CourseInforProcess(context).updateUserInfo(userInfo);
		// The login date is today's yyyyMMdd, stored under long_out_time, which sharePreDelete
		// clears with the other login keys.
		sharePreSave(context, "long_out_time", getManageDate());
	}

	public static JSONObject getUserInfoJson(Context context) throws JSONException {
		// Gson leaves out null fields by default, so unsaved fields are missing from the JSON
		// rather than set to null.
		return new JSONObject(new Gson().toJson(getUserinfo(context)));
	}

	public static List<UseInfor> getUseInfor(Context context) {
		String useInfo = sharePreGet(context, "useInfo");
		if (isEmpty(useInfo)) {
			return new ArrayList<UseInfor>();
		}
		List<UseInfor> list = new Gson().fromJson(useInfo, new TypeToken<List<UseInfor>>() {
		}.getType());
		// An unsaved value and a JSON null both give an empty list, so callers can iterate without
		// a null check; malformed JSON throws from Gson.
		return list == null ? new ArrayList<UseInfor>() : list;
	}

	/** 距离结束日期的天数 */
	public static long convertTimeToFormatInt(long endDate) {
		// Integer division truncates toward zero: 1.5 days ahead gives 1, and half a day past
		// gives 0, not -1.
		return (endDate - System.currentTimeMillis()) / DAY;
	}

	/** 用户是否可以学习该课本的第 unitNum 课（已购买或在试用范围内） */
	public static boolean selectUserPermissions(Context context, int gradeID, int unitNum) {
		long now = System.currentTimeMillis();
		for (UseInfor info : getUseInfor(context)) {
			// One grant is enough. It must match the book, must not have expired, and its trial
			// unit must be at least unitNum; for example, trialUnit 3 allows unitNum up to 3.
			if (info.getOtherID() == gradeID && info.getEndDate() > now && info.getTrialUnit() >= unitNum) {
				return true;
			}
		}
		return false;
	}

	/** 支付确认后保存服务器返回的权限 */
	public static void updateUervip(Context context, JSONObject reply) throws JSONException {
		// getJSONObject throws when Msg is absent; a Msg without UseInfo leaves the saved
		// permissions unchanged.
		JSONObject msg = reply.getJSONObject("Msg");
		if (msg.has("UseInfo")) {
			// The value is stored as JSON text, which getUseInfor later parses as a list of
			// UseInfor.
			sharePreSave(context, "useInfo", msg.get("UseInfo").toString());
		}
	}

	/** 向服务器确认订单，结果以 1048614 交给 handler */
	public static void paySuccess(final Handler handler, String orderId, String gradeID, String state)
			throws JSONException {
		JSONObject json = new JSONObject();
		json.put("OrderID", orderId);
		json.put("State", state);
		json.put("OtherID", gradeID);
		// The reply goes through this main-looper Handler so the caller's handler gets a fresh
		// Message: what 0 becomes 1048614, and any other value passes through with the same obj.
		Handler replyHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Message message = Message.obtain(handler, msg.what == 0 ? 1048614 : msg.what, msg.obj);
				handler.sendMessage(message);
				return true;
			}
		});
		// Only replyHandler is given to the thread, so the caller's handler sees the reply after
		// the remapping above.
		new HttpPostThread(appContext, "https://payment.example/Pay.ashx", "PaySuccess", json, replyHandler, false)
				.start();
	}
}
