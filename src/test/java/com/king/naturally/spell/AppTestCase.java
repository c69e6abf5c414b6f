package com.king.naturally.spell;

import android.net.ConnectivityManager;

import com.alipay.sdk.app.PayTask;
import com.king.naturally.spell.activity.MainActivity;
import com.king.naturally.spell.config.Configure;
import com.king.naturally.spell.controller.CourseDownloadManager;
import com.king.naturally.spell.dao.DataBaseConfig;
import com.king.naturally.spell.util.DialogUtil;
import com.king.naturally.spell.util.Utils;
import com.king.naturally.spell.widget.ProgressDialogLoading;
import com.king.naturally.spell.widget.Toast_Util;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import harness.Backend;
import harness.Phone;

/**
 * Each test starts from a new install: the app's static state is cleared (Robolectric keeps
 * static fields between tests), the backend replacement is back at its data files, WiFi is on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected Backend backend;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void newInstall() throws Exception {
		backend = Backend.start();
		backend.reset();
		Configure.isLoginType = false;
		Utils.hashMapSavadate.clear();
		Utils.hashMapSaveCurUrl.clear();
		Utils.h5_enable = false;
		DataBaseConfig.dataBaseConfig = null;
		DialogUtil.dialog = null;
		ProgressDialogLoading.INSTANCE = null;
		clearStatic(CourseDownloadManager.class, "instance");
		clearStatic(Toast_Util.class, "toast");
		Phone.network(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void unpaidStandIns() {
		WXAPIFactory.answerPay(-2);
		WXAPIFactory.supportApi(570425345);
		PayTask.answer(null);
	}

	private static void clearStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Launches MainActivity as the phone does and waits until it has loaded a page. */
	protected MainActivity start() {
		controller = Phone.launch();
		activity = controller.get();
		Phone.idleUntil(() -> activity.webView.getUrl() != null);
		return activity;
	}

	/** The page calls a native handler and waits for its reply. */
	protected Object ask(String handler, Object data) {
		return Phone.reply(Phone.call(activity.webView, handler, data));
	}
}
