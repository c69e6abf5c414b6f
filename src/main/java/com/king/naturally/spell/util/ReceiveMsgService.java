/*
 * Bound service that reports connectivity changes. While the service exists, a receiver listens
 * for connectivity broadcasts, asks Utils.isNetworkAvailable for the current state and hands the
 * result to the listener that a client sets through the service it gets from MyBinder. The
 * receiver is registered in onCreate and unregistered in onDestroy, so the two stay paired.
 */
package com.king.naturally.spell.util;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

/**
 * 绑定服务：监听网络连接变化并通知绑定者
 */
public class ReceiveMsgService extends Service {
	private GetConnectState onGetConnectState;
	private MyBinder binder = new MyBinder();

	public interface GetConnectState {
		void GetState(boolean connect);
	}

	public class MyBinder extends Binder {
		public ReceiveMsgService getService() {
			return ReceiveMsgService.this;
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive before a listener is set are dropped; the listener hears only
			// later changes.
			if (onGetConnectState != null) {
				onGetConnectState.GetState(Utils.isNetworkAvailable(context));
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * A later call replaces the earlier listener, and passing null stops notifications.
	 */
	public void setOnGetConnectState(GetConnectState onGetConnectState) {
		this.onGetConnectState = onGetConnectState;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
