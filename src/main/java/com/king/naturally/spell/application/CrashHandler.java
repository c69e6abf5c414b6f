/*
 * Process-wide uncaught-exception hook kept as a lazily created singleton. init records the
 * package name, installs the instance as the default handler and remembers whichever handler was
 * installed before. On a crash it logs the thread and exception, then passes the exception on to
 * that earlier handler.
 */
package com.king.naturally.spell.application;

import android.content.Context;
import android.util.Log;

/**
 * 全局异常捕捉：记录崩溃日志，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	private static CrashHandler instance;

	private Thread.UncaughtExceptionHandler defaultHandler;
	private String packageName;

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		packageName = context.getPackageName();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// 重复 init 时不把自己当作原处理器
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, packageName + " crashed in thread " + thread.getName(), ex);
		// With no earlier handler the exception is only logged, and nothing else runs for it here.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
