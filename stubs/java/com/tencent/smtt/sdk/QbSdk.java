/**
 * Stand-in for the Tencent X5 browser core loader (not served here): there is no X5 core, the
 * system WebView is used, so pre-init finishes at once on the main thread.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class QbSdk {

	public interface PreInitCallback {
		void onViewInitFinished();

		void onCoreInitFinished();
	}

	private static boolean coreInited;

	public static boolean isTbsCoreInited() {
		return coreInited;
	}

	public static void preInit(Context context, final PreInitCallback callback) {
		coreInited = true;
		Runnable report = new Runnable() {
			@Override
			public void run() {
				callback.onCoreInitFinished();
				callback.onViewInitFinished();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			report.run();
		} else {
			new Handler(Looper.getMainLooper()).post(report);
		}
	}
}
