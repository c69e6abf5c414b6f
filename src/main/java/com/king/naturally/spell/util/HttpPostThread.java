/*
 * Runs one form-encoded POST on a background thread and delivers the reply to a Handler,
 * optionally behind a non-cancelable progress dialog. The constructor stores the request and shows
 * the dialog on the caller's thread; start must then be called to run the request. The body is
 * Form= followed by a URL-encoded JSON object holding the stored userID, the Function name and the
 * caller's data as a string. The dialog is cancelled once a message has been queued, or on
 * failure.
 */
package com.king.naturally.spell.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.king.naturally.spell.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Posts on its own thread. The handler gets 0 with Data and the Function name in the bundle, -1
 * with ErrorMsg, -2 on any other failure, or 101 when offline.
 */
public class HttpPostThread extends Thread {
	private URL url;
	private JSONObject data;
	private String function;
	private Handler handler;
	private Context ctx;
	private ProgressDialog proDialog;

	public HttpPostThread(Context ctx, String url, String function,
			JSONObject data, Handler handler, boolean showDialog) {
		super();
		try {
			this.ctx = ctx;
			// A malformed URL leaves url null. run then throws and the handler gets -2.
			this.url = new URL(url);
			this.function = function;
			this.data = data;
			this.handler = handler;

			if (showDialog) {
				// The cast means showDialog needs an Activity context; any other Context throws
				// ClassCastException here, which the MalformedURLException catch does not handle.
				proDialog = new ProgressDialog((Activity) ctx);
				proDialog.setCancelable(false);
				proDialog.setMessage("请稍候……");
				proDialog.show();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void run() {
		super.run();
		Looper.prepare();
		HttpURLConnection httpUrlConn = null;
		Message msg = new Message();
		try {
			if (Utils.isNetworkAvailable(ctx)) {
				String ID = Utils.sharePreGet(ctx, "userID");
				httpUrlConn = (HttpURLConnection) url.openConnection();
				httpUrlConn.setRequestMethod("POST");
				httpUrlConn.setDoOutput(true);
				httpUrlConn.setDoInput(true);
				httpUrlConn.setUseCaches(false);
				httpUrlConn.setConnectTimeout(8000);
				httpUrlConn.setReadTimeout(9000);
				JSONObject jsObj = new JSONObject();
				// A null userID is sent as an empty string.
				if (ID != null) {
					jsObj.put("ID", ID);
				} else {
					jsObj.put("ID", "");
				}
				jsObj.put("Function", function);
				jsObj.put("data", data.toString());
				DataOutputStream dos = new DataOutputStream(
						httpUrlConn.getOutputStream());
				// writeBytes keeps only the low byte of each char, which loses nothing because URL
				// encoding leaves only ASCII characters.
				dos.writeBytes("Form="
						+ URLEncoder.encode(jsObj.toString(), "UTF-8"));
				httpUrlConn.getOutputStream().close();

				String str_Response;
				BufferedReader bufferReader = new BufferedReader(
						new InputStreamReader(httpUrlConn.getInputStream()));
				// Each line of the reply is parsed as its own JSON object. A reply spread over
				// several lines therefore yields one message per line, or a parse failure that
				// reports -2.
				while ((str_Response = bufferReader.readLine()) != null) {
					JSONObject jsObj_response = new JSONObject(str_Response);
					if (jsObj_response.getBoolean("Success")) {
						Log.e("HttpPostThread--Success--->" + function,
								jsObj_response.toString());
						msg.what = 0;
						Bundle bundle = new Bundle();
						bundle.putString("Function", function);
						msg.setData(bundle);
						msg.obj = jsObj_response.getString("Data");
					} else {
						msg.what = -1;
						msg.obj = jsObj_response.getString("ErrorMsg");
						Log.e("HttpPostThread--ErrorMsg--->" + function,
								jsObj_response.toString());
					}
					// The dialog is cancelled only after sendMessage reports that the message was
					// queued.
					if (handler != null && handler.sendMessage(msg)) {
						if (proDialog != null && proDialog.isShowing()) {
							proDialog.cancel();
						}
					}
					// A sent Message belongs to the queue and must not be reused, so the next line
					// gets a fresh one.
					msg = new Message();
				}
				httpUrlConn.getInputStream().close();
			} else {
				msg.what = 101;
				msg.obj = ctx.getResources().getString(
						R.string.str_network_inavailable);
				if (handler != null && handler.sendMessage(msg)) {
					if (proDialog != null && proDialog.isShowing()) {
						proDialog.cancel();
					}
				}
			}
		} catch (Exception e) {
			// Every failure reaches the handler: a timeout, a refused connection, an HTTP error or
			// a reply that is not the expected JSON.
			msg.what = -2;
			msg.obj = "连接服务器超时，请重试";
			if (handler != null)
				handler.sendMessage(msg);
			e.printStackTrace();

			if (proDialog != null && proDialog.isShowing()) {
				proDialog.cancel();
			}
			// The connection is disconnected only on this failure path.
			if (httpUrlConn != null) {
				httpUrlConn.disconnect();
			}

		}
	}
}
