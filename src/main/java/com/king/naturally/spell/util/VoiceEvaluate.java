/*
 * Wraps the oral evaluation SDK so that one recording runs at a time. evaluate stops any running
 * session and starts a new one with the stored callback, and stopIOralEvalSDK ends it. Results
 * arrive through that callback as JSON, which parseJsonResult turns into an EvaluateResult. Call
 * setCallback before evaluate, because the callback is passed when the session starts.
 */
package com.king.naturally.spell.util;

import android.content.Context;

import com.google.gson.Gson;
import com.king.naturally.spell.bean.EvaluateResult;
import com.king.naturally.spell.widget.Toast_Util;
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.unisound.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.unisound.edu.oraleval.sdk.sep15.SDKError;

/**
 * 语音评测：录音并对给定文本评分，一次只评一段。
 */
public class VoiceEvaluate {

	private Context context;
	private IOralEvalSDK.ICallback callback;
	private IOralEvalSDK oralEvalSDK;

	public VoiceEvaluate(Context context) {
		this.context = context;
	}

	public void setCallback(IOralEvalSDK.ICallback callback) {
		this.callback = callback;
	}

	/**
	 * 开始录音评测；未停止的上一段先结束（其结果照常回调）
	 */
	public void evaluate(String text) {
		stopIOralEvalSDK();
		// A session keeps the callback that was current when it started, which is null if
		// setCallback has not run yet.
		oralEvalSDK = OralEvalSDKFactory.start(context, text, callback);
	}

	public void stopIOralEvalSDK() {
		if (oralEvalSDK != null) {
			oralEvalSDK.stop();
			oralEvalSDK = null;
		}
	}

	/**
	 * 在线评测出错，提示用户
	 */
	public static void onlineSDKError(Context context, SDKError error) {
		Toast_Util.ToastString(context, "语音评测失败（错误码：" + error.errno + "），请重试");
	}

	public EvaluateResult parseJsonResult(String resultJson) {
		// Malformed JSON throws, and an empty string gives null.
		return new Gson().fromJson(resultJson, EvaluateResult.class);
	}
}
