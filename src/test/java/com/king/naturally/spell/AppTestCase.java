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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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
	/** While stalled, plain http goes to this proxy, which answers only what a test makes it. */
	protected ServerSocket stalled;
	private String proxyPort;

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

	/** Plain http goes through a proxy that never answers, until unstall drops those connections. */
	protected void stall() throws IOException {
		stalled = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		stalled.setSoTimeout(20000);
		proxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "" + stalled.getLocalPort());
	}

	/** A connection that the stalled proxy accepted goes on to the backend. */
	protected void forward(Socket app) throws IOException {
		Socket server = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(proxyPort));
		pipe(app.getInputStream(), server.getOutputStream());
		pipe(server.getInputStream(), app.getOutputStream());
	}

	/** Every connection to the stalled proxy is closed unanswered, until unstall. */
	protected void dropConnections() {
		ServerSocket proxy = stalled;
		background(() -> {
			while (true)
				proxy.accept().close();
		});
	}

	private static void pipe(InputStream in, OutputStream out) {
		background(() -> {
			try (OutputStream to = out) {
				in.transferTo(to);
			}
		});
	}

	protected interface Io {
		void run() throws IOException;
	}

	/** Runs until the connection or the stalled proxy is closed. */
	protected static void background(Io work) {
		Thread thread = new Thread(() -> {
			try {
				work.run();
			} catch (IOException e) {
				// closed
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	@After
	public void unstall() throws IOException {
		if (stalled != null) {
			// the proxy back first: the download queued behind the held one starts as soon as it drops
			System.setProperty("http.proxyPort", proxyPort);
			stalled.close();
		}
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
