/*
 * Started service that begins X5 pre-initialisation when it is created. It stops itself once QbSdk
 * reports that the view initialisation has finished; the core callback does nothing.
 */
package com.king.naturally.spell.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.smtt.sdk.QbSdk;

/**
 * 后台预加载 X5 内核，加载完成后停止
 */
public class FirstLoadingX5Service extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Binding gives no binder, so the service is only used by starting it.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		QbSdk.preInit(getApplicationContext(), new QbSdk.PreInitCallback() {
			@Override
			public void onViewInitFinished() {
				stopSelf();
			}

			@Override
			public void onCoreInitFinished() {
			}
		});
	}
}
