/** Stand-in for the Umeng analytics SDK (not served here): records nothing, sends nothing. */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public enum EScenarioType {
		E_UM_NORMAL
	}

	public static class UMAnalyticsConfig {
		public UMAnalyticsConfig(Context context, String appKey, String channel, EScenarioType type) {
		}
	}

	public static void startWithConfigure(UMAnalyticsConfig config) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onKillProcess(Context context) {
	}
}
