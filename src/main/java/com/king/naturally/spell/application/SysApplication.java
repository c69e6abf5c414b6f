/*
 * Sets up shared services when the process starts and keeps a list of live activities. onCreate
 * runs the utility and crash-handler setup, builds the shared HttpUtils client, then starts the
 * sharing and Umeng analytics SDKs. Screens register with addActivity or pushActivity, and
 * popActivity, popOneActivity and exit finish them from that list, with the last element treated
 * as the current screen.
 */
package com.king.naturally.spell.application;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import cn.sharesdk.framework.ShareSDK;

import com.king.naturally.spell.util.FirstLoadingX5Service;
import com.king.naturally.spell.util.Utils;
import com.lidroid.xutils.HttpUtils;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Application
 */

public class SysApplication extends Application {
	private static SysApplication instance;

	/**
	 * Static, so getHttpUtils on any instance returns the client built by initHttp; it stays null
	 * until onCreate has run.
	 */
	private static HttpUtils httpUtils;

	public static boolean isX5WebViewEnabled = false;

	public HttpUtils getHttpUtils() {
		return httpUtils;
	}

	/**
	 * Ordered oldest to newest: additions go to the end, and currentActivity and the no-argument
	 * popActivity read the last index.
	 */
	private List<Activity> mList = new LinkedList<Activity>();

	public synchronized static SysApplication getInstance() {
		if (null == instance) {
			instance = new SysApplication();
		}
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Utils.init(getApplicationContext());
		// 异常捕捉服务初始化
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);

		// 全局初始化
		initHttp();

		// 初始化sharesdk 信息
		ShareSDK.initSDK(this);
		
		//初始化友盟 统计
		MobclickAgent.UMAnalyticsConfig umAnalyticsConfig = new MobclickAgent.UMAnalyticsConfig(this,
				"UMENG_APP_KEY_PLACEHOLDER", "Umeng", MobclickAgent.EScenarioType.E_UM_NORMAL);
		MobclickAgent.startWithConfigure(umAnalyticsConfig);
	}
	/**
	 * 初始化httpUtils
	 */
	public void initHttp() {
		// Up to 10 concurrent request threads, UTF-8 response text and 3 retries per request.
		httpUtils = new HttpUtils("utf-8");
		// 其他配置
		httpUtils.configRequestThreadPoolSize(10);
		httpUtils.configResponseTextCharset("utf-8");
		httpUtils.configRequestRetryCount(3);
	}

	/**
	 * 预加载X5内核
	 */
	private void preinitX5WebCore() {
		if (!QbSdk.isTbsCoreInited()) {
			QbSdk.preInit(getApplicationContext(), myCallback);// 设置X5初始化完成的回调接口
		}
	}

	/**
	 * 开启service方式加载x5
	 */
	private void preinitX5WithService() {
		Intent intent = new Intent(getApplicationContext(), FirstLoadingX5Service.class);
		startService(intent);
	}

	private QbSdk.PreInitCallback myCallback = new QbSdk.PreInitCallback() {
		@Override
		public void onViewInitFinished() {
			new WebView(getApplicationContext());
			isX5WebViewEnabled = true;
		}

		@Override
		public void onCoreInitFinished() {
		}
	};

	/**
	 * 添加到Activity容器中
	 */
	public void addActivity(Activity activity) {
		mList.add(activity);
	}

	/**
	 * finish 最后加入的Activity
	 */
	public void popActivity() {
		// Precondition: the list is not empty; with size 0, remove(-1) throws
		// IndexOutOfBoundsException.
		Activity activity = mList.remove(mList.size()-1);
		if (activity != null) {
			activity.finish();
		}
	}
	/**
	 * pop 指定的activity
	 * 
	 * @param activity
	 */
	public void popActivity(Activity activity) {
		// Finishes the activity even if it was never registered; List.remove then just returns
		// false.
		if (activity != null) {
			activity.finish();
			mList.remove(activity);
		}
	}

	/**
	 * 返回当前activity
	 * 
	 * @return
	 */
	public Activity currentActivity() {
		// Throws IndexOutOfBoundsException when no activity is registered.
		return mList.get(mList.size() - 1);
	}

	public int getActivityCount() {
		return mList.size();
	}

	public void pushActivity(Activity activity) {
		if (mList == null) {
			mList = new ArrayList<Activity>();
		}
		mList.add(activity);
	}

	public void popOneActivity(Class<?> otherClass) {

		// Scans oldest to newest and stops at the first null entry. It finishes and removes only
		// the first activity whose exact class matches, and breaks at once so it does not keep
		// walking a list that has just shifted.
		for (int i = 0; i < mList.size(); i++) {
			Activity activity = mList.get(i);
			if (activity == null) {
				break;
			}
			if (activity.getClass().equals(otherClass)) {
				Log.e("activity.getClass equals", activity.getClass().getName());
				this.popActivity(activity);
				break;
			}

		}

	}

	/**
	 * 遍历所有Activity并finish
	 */
	public void exit() {
		try {
			for (Activity activity : mList) {
				if (activity != null) {
					activity.finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even if finishing an activity throws, so the process always ends after the
			// loop.
			System.exit(0);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}

}
