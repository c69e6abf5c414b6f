/*
 * Two-way message bridge between a page in a WebView and Java, plus notices about page loading. A
 * message from the page arrives through the injected interface and is re-posted to the main
 * thread. There, a responseId resolves a pending Java callback; any other message runs the handler
 * registered under its name, which may answer with a response that carries the page's callbackId.
 * Java calls go out through dispatch, after the callback is stored under a generated id. The
 * bridge script is injected again from assets each time a page finishes loading.
 */
package com.king.naturally.spell.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * H5 与原生的桥：页面通过 WVJBInterface.send 发送消息，原生通过
 * WebViewJavascriptBridge._handleMessageFromJava 回复或调用页面。
 * 页面加载状态通过 webViewLoadFinished 传入的 Handler 通知：
 * 1048625/1048626 开始加载（普通页/登录页），1048624 加载完成，1048627 加载失败。
 */
public class WVJBWebViewClient extends WebViewClient {
	private static final String TAG = "WVJBWebViewClient";
	private static final String BRIDGE_SCRIPT = "WebViewJavascriptBridge.js";

	private WebView webView;
	/**
	 * Runs the handling of incoming messages and every outgoing evaluateJavascript call on the
	 * main thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set by webViewLoadFinished; while it is null, load events are not reported.
	 */
	private Handler loadHandler;
	private boolean logging = false;
	/**
	 * Counter for callback ids; the pre-increment makes the first id java_cb_1.
	 */
	private long uniqueId = 0;
	private Map<String, WVJBHandler> messageHandlers = new HashMap<String, WVJBHandler>();
	/**
	 * Each entry is removed when the page replies with its id.
	 */
	private Map<String, WVJBResponseCallback> responseCallbacks = new HashMap<String, WVJBResponseCallback>();

	public interface WVJBHandler {
		void request(Object data, WVJBResponseCallback callback);
	}

	public interface WVJBResponseCallback {
		void callback(Object data);
	}

	public WVJBWebViewClient(WebView webView) {
		this.webView = webView;
		// The interface is added in the constructor and takes effect from the next page load,
		// where the page reaches it as WVJBInterface.
		webView.addJavascriptInterface(new JavascriptBridge(), "WVJBInterface");
	}

	/** 页面调用的 WVJBInterface */
	public class JavascriptBridge {
		@JavascriptInterface
		public void send(String message) {
			receive(message);
		}
	}

	public void enableLogging() {
		logging = true;
	}

	public void webViewLoadFinished(Handler handler) {
		loadHandler = handler;
	}

	public void registerHandler(String handlerName, WVJBHandler handler) {
		// Registering a second handler under the same name replaces the first.
		messageHandlers.put(handlerName, handler);
	}

	public void callHandler(String handlerName, WVJBResponseCallback callback) {
		callHandler(handlerName, null, callback);
	}

	public void callHandler(String handlerName, Object data, WVJBResponseCallback callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("handlerName", handlerName);
			// JSONObject.put with null removes the key, so a call without data sends no data
			// field.
			message.put("data", data);
			if (callback != null) {
				// Without a callback no id is sent, so the page has nothing to answer to.
				String callbackId = "java_cb_" + (++uniqueId);
				responseCallbacks.put(callbackId, callback);
				message.put("callbackId", callbackId);
			}
			dispatch(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void dispatch(JSONObject message) {
		log("SEND", message);
		// The JSON text is used directly as a JavaScript object literal, so it needs no extra
		// quoting.
		final String script = "WebViewJavascriptBridge._handleMessageFromJava(" + message + ")";
		// evaluateJavascript must run on the main thread, so the call is always posted; posted
		// calls run in the order they were posted.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript(script, null);
			}
		});
	}

	/** 页面发来的消息，在主线程处理 */
	private void receive(final String text) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject message = new JSONObject(text);
					log("RECV", message);
					// A responseId means the page is answering an earlier callHandler. Removing
					// the callback makes it run at most once, and an unknown id is ignored.
					if (message.has("responseId")) {
						WVJBResponseCallback callback = responseCallbacks.remove(message.getString("responseId"));
						if (callback != null) {
							callback.callback(message.opt("responseData"));
						}
						return;
					}
					// The null default keeps a missing callbackId as null, which turns the
					// response callback below into a no-op.
					final String callbackId = message.optString("callbackId", null);
					// A missing handlerName reads as an empty string, so it finds a handler only
					// if one was registered under that name.
					WVJBHandler handler = messageHandlers.get(message.optString("handlerName"));
					if (handler == null) {
						Log.e(TAG, "no handler for " + text);
						return;
					}
					// The handler may answer later or from another thread, because dispatch posts
					// to the main thread either way.
					handler.request(message.opt("data"), new WVJBResponseCallback() {
						@Override
						public void callback(Object data) {
							if (callbackId == null) {
								return;
							}
							try {
								JSONObject response = new JSONObject();
								response.put("responseId", callbackId);
								response.put("responseData", data);
								dispatch(response);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (JSONException e) {
					// Text that is not a JSON object is logged and dropped.
					Log.e(TAG, "bad message " + text, e);
				}
			}
		});
	}

	private void log(String action, Object message) {
		if (logging) {
			Log.i(TAG, action + ": " + message);
		}
	}

	private void notifyLoad(int what) {
		if (loadHandler != null) {
			loadHandler.sendEmptyMessage(what);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Any URL containing login.html, including one with a query, sends 1048626; every other
		// start, and a null URL, sends 1048625.
		notifyLoad(url != null && url.contains("login.html") ? 1048626 : 1048625);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		try {
			// Each new page starts without the bridge script, so it is read from assets and
			// evaluated after every finished load.
			InputStream in = view.getContext().getAssets().open(BRIDGE_SCRIPT);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			view.evaluateJavascript(out.toString("UTF-8"), null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This is sent even when reading the script failed, because the catch block only prints
		// the error.
		notifyLoad(1048624);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// Each error reported through this callback sends 1048627.
		notifyLoad(1048627);
	}
}
