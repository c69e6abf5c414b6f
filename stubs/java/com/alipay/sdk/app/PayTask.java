/**
 * Stand-in for the Alipay payment SDK (not served here): no payment is made, so pay answers
 * 4000 (unpaid). Only a test's call to answer() makes later pays answer another status.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static volatile String status;

	/** The signed order text of the last pay, so a run can check the app's signature. */
	public static volatile String payInfo;

	/** Test hook: the resultStatus later pays answer; null goes back to unpaid. */
	public static void answer(String resultStatus) {
		status = resultStatus;
	}

	public PayTask(Activity activity) {
	}

	public String pay(String payInfo, boolean showLoading) {
		PayTask.payInfo = payInfo;
		String answer = status;
		String memo = "answer set by test";
		if (payInfo == null || !payInfo.contains("sign=\"")) {
			answer = "4000";
			memo = "order not signed";
		} else if (answer == null) {
			answer = "4000";
			memo = "no payment service";
		}
		return "resultStatus={" + answer + "};memo={" + memo + "};result={}";
	}
}
