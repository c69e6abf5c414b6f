/*
 * Connects the page to a speech-evaluation SDK wrapped by VoiceEvaluate: "startRecord" evaluates
 * the given text, "stopRecord" ends it, and "playBack" plays the audio URL from the last result.
 * SDK events arrive through ICallback. onStart picks a random recording name, onAudioData appends
 * audio bytes to a file with that name, and onStop or onError close it. Results and errors are
 * posted to a Handler, which forwards them to the page through "getRecordScore" or
 * "recordErrorCallback". audioFileOut opens lazily on the first audio chunk and is reset to null
 * on close, so the next recording opens a new file.
 */
package com.king.naturally.spell.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.king.naturally.spell.bean.EvaluateResult;
import com.king.naturally.spell.config.Configure;
import com.king.naturally.spell.util.FileUtils;
import com.king.naturally.spell.util.MediaPlayerUtil;
import com.king.naturally.spell.util.VoiceEvaluate;
import com.king.naturally.spell.util.WVJBWebViewClient;
import com.king.naturally.spell.util.WVJBWebViewClient.WVJBHandler;
import com.king.naturally.spell.util.WVJBWebViewClient.WVJBResponseCallback;
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK.EndReason;
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK.ICallback;
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK.OfflineSDKError;
import com.unisound.edu.oraleval.sdk.sep15.SDKError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateHandlerRegister implements ICallback {

	private final String TAG = "EvaluateHandlerRegister";

	private Context context;
	private WVJBWebViewClient webViewClient;

	private VoiceEvaluate evaluate;
	private Handler handler;
	private File audioFile;
	/**
	 * Set in onStart, so a recording has a name before its first audio chunk.
	 */
	private String recordName;
	/**
	 * Local path of the current recording, sent to the page as "url".
	 */
	private String recordNameFile;
	private FileOutputStream audioFileOut;
	/**
	 * SDK audio URL from the last result with lines; null until then, which is what playBack would
	 * receive.
	 */
	private String recordUrl;

	public EvaluateHandlerRegister(Context context,
			WVJBWebViewClient webViewClient) {
		this.context = context;
		this.webViewClient = webViewClient;
		this.evaluate = new VoiceEvaluate(context);
		// Registering the callback here means SDK events reach this object from the first
		// evaluation on.
		evaluate.setCallback(this);
		createHandler();
		registerFunctions();
	}

	private void createHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1048593:
					JSONObject data;
					try {
						// msg.obj is the JSON text built in onStop, parsed back so the page
						// receives an object with "data" and "url".
						data = new JSONObject(msg.obj.toString());
						webViewClient.callHandler("getRecordScore", data,
								new WVJBResponseCallback() {

									@Override
									public void callback(Object data) {
										Log.i(TAG, "reponse data from js "
												+ data);
									}
								});
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 1048592:
					// VoiceEvaluate.onlineSDKError gets the whole error, while the page receives
					// only its errno.
					SDKError err = (SDKError) msg.obj;
					VoiceEvaluate.onlineSDKError(context, err);
					webViewClient.callHandler("recordErrorCallback", err.errno,
							new WVJBResponseCallback() {

								@Override
								public void callback(Object data) {
									Log.i(TAG, "reponse data from js " + data);
								}
							});
					break;
				default:
					break;
				}
			}
		};
	}

	private void registerFunctions() {
		webViewClient.registerHandler("startRecord", new WVJBHandler() {

			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				JSONObject jsonObject;
				Log.i(TAG, "handler = startRecord, data from web = " + data);
				try {
					jsonObject = new JSONObject(data.toString());
					Log.e(TAG, "startRecord: " + jsonObject);
					String recordText = jsonObject.getString("content");
					evaluate.evaluate(recordText);
					Log.i(TAG, "handler = startRecord, data from web = "
							+ jsonObject.getString("content"));

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// This reply is sent even when parsing failed and no evaluation started, because
				// it sits after the catch.
				callback.callback("开始录音评测...");

			}
		});

		webViewClient.registerHandler("stopRecord", new WVJBHandler() {

			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				evaluate.stopIOralEvalSDK();
				callback.callback("停止录音评测");
			}
		});

		webViewClient.registerHandler("playBack", new WVJBHandler() {

			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				Log.i(TAG, "handler = playBack, data from web = " + data);
				MediaPlayerUtil.playFromIntenet(context, recordUrl);
				callback.callback("录音回放");
			}
		});
		
		webViewClient.registerHandler("logInf",new WVJBHandler() {
			
			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				// Only logs; the page receives no reply.
				Log.e("EvaluateHandlerRegister", "handler = logInf, data from web = " + data);
			}
		});
	}

	@Override
	public void onAudioData(IOralEvalSDK iOralEvalSDK,byte[] bytes, int offset, int len) {
		Log.i(TAG, "got " + len + " bytes of pcm 录音中......offset:" + offset
				+ "------len：" + len);
		try {
			// The first chunk of a recording opens a file in Configure.FOLDER_RECORD named after
			// recordName; later chunks append to the same stream.
			if (audioFileOut == null) {
				String path = FileUtils
						.createFolder(Configure.FOLDER_RECORD);
				audioFile = new File(path + File.separator, recordName
						+ ".mp3");
				recordNameFile = audioFile.toString();
				audioFileOut = new FileOutputStream(audioFile);
			}
			audioFileOut.write(bytes, offset, len);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(IOralEvalSDK sdk, SDKError error, OfflineSDKError offlienErr) {
		// The file is closed before reporting, and only an online SDKError is forwarded; an
		// offline error alone reaches the page as nothing.
		closeAudioFileOut();
		if (error != null) {
			Log.e(TAG, "onError--->err: " + error.toString());
			Message message = new Message();
			message.what = 1048592;
			message.obj = error;
			handler.sendMessage(message);
		}
	}

	@Override
	public void onStart(IOralEvalSDK sdk, int errorCode) {
		Log.i(TAG, "onStart:" + errorCode);
		recordName = UUID.randomUUID().toString();
	}

	@Override
	public void onStop(IOralEvalSDK sdk, String resultJson, boolean IsOralEvalFinished,String audioUrl, EndReason errorCode) {
		closeAudioFileOut();
		// A result reaches the page only when it parses to at least one line; recordUrl is updated
		// only in that case.
		if (resultJson != null) {
			EvaluateResult result = evaluate.parseJsonResult(resultJson);
			if (result.getLines() != null && result.getLines().size() > 0) {
				Log.i(TAG, "result: "
						+ result.getLines().get(0).toString());
				recordUrl = audioUrl;
				try {
					JSONObject recordResult = new JSONObject();
					recordResult.put("data", resultJson);
					recordResult.put("url", recordNameFile);
					Message message = new Message();
					message.what = 1048593;
					message.obj = recordResult.toString();
					handler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onVolume(IOralEvalSDK sdk, int volume) {
	}

	private void closeAudioFileOut() {
		if (audioFileOut != null) {
			try {
				audioFileOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			audioFileOut = null;
		}
		// audioFile is cleared even when no stream was open.
		audioFile = null;
	}
}
