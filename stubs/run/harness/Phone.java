package harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.king.naturally.spell.activity.MainActivity;
import com.king.naturally.spell.util.ReceiveMsgService;
import com.king.naturally.spell.util.WVJBWebViewClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.security.Permission;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone's part around the app under Robolectric: the page that talks through the bridge,
 * the WebView's page events, the network type, and the main looper that Robolectric keeps paused.
 * Used by the start command and the tests. Not a test.
 */
public final class Phone {
	private static final long WAIT_MS = 20000;
	private static int callbackId;

	/** Runs the main looper until done holds (background threads are real); false on time-out. */
	public static boolean idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static WVJBWebViewClient client(WebView webView) {
		return (WVJBWebViewClient) shadowOf(webView).getWebViewClient();
	}

	/** The WebView finished loading its current URL. */
	public static void pageFinished(WebView webView) {
		client(webView).onPageStarted(webView, webView.getUrl(), null);
		client(webView).onPageFinished(webView, webView.getUrl());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page calls a native handler; returns the callback id its reply will carry. */
	public static String call(WebView webView, String handlerName, Object data) {
		try {
			JSONObject message = new JSONObject();
			message.put("handlerName", handlerName);
			message.put("data", data);
			message.put("callbackId", "js_cb_" + (++callbackId));
			WVJBWebViewClient.JavascriptBridge bridge = (WVJBWebViewClient.JavascriptBridge) shadowOf(webView)
					.getJavascriptInterface("WVJBInterface");
			bridge.send(message.toString());
			return message.getString("callbackId");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the app's reply to a page call and returns its responseData. */
	public static Object reply(String callbackId) {
		JSONObject message = await("responseId", callbackId);
		return message.opt("responseData");
	}

	/** Waits for the app's next call of that page handler (each is taken once) and returns its message. */
	public static JSONObject nativeCall(String handlerName) {
		return await("handlerName", handlerName);
	}

	private static JSONObject await(final String key, final String value) {
		final JSONObject[] found = new JSONObject[1];
		idleUntil(() -> {
			synchronized (PageShadow.messages) {
				for (JSONObject message : PageShadow.messages) {
					if (value.equals(message.optString(key))) {
						PageShadow.messages.remove(message);
						found[0] = message;
						return true;
					}
				}
			}
			return false;
		});
		if (found[0] == null) {
			throw new AssertionError("the page got no " + key + " " + value + "; it got " + PageShadow.messages);
		}
		return found[0];
	}

	/**
	 * Launches MainActivity as the phone does: the system binds the app's ReceiveMsgService
	 * (Robolectric connects a binding only to a binder registered first), then create/start/resume.
	 */
	public static ActivityController<MainActivity> launch() {
		ReceiveMsgService service = Robolectric.setupService(ReceiveMsgService.class);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReceiveMsgService.class),
				service.onBind(null));
		synchronized (PageShadow.messages) { // a new page: no earlier page's messages
			PageShadow.messages.clear();
		}
		return Robolectric.buildActivity(MainActivity.class).create().start().resume();
	}

	/** Exit attempts the app made while blocked: the test JVM is its host and stays up. */
	public static int exits;

	/** Until allowExit, System.exit only counts (and throws SecurityException to the app). */
	public static void blockExit() {
		exits = 0;
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				exits++;
				throw new SecurityException("exit " + status);
			}
		});
	}

	public static void allowExit() {
		System.setSecurityManager(null);
	}

	/** Sets the active network: ConnectivityManager.TYPE_WIFI / TYPE_MOBILE, or -1 for none. */
	public static void network(int type) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
						NetworkInfo.State.CONNECTED));
	}
}
