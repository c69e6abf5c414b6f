package harness;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The page's side of the bridge under Robolectric, whose WebView runs no JavaScript: keeps every
 * message that the app hands to WebViewJavascriptBridge._handleMessageFromJava. Not a test.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
	private static final String PREFIX = "WebViewJavascriptBridge._handleMessageFromJava(";
	static final List<JSONObject> messages = new ArrayList<JSONObject>();

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		super.evaluateJavascript(script, callback);
		if (script.startsWith(PREFIX)) {
			try {
				JSONObject message = new JSONObject(script.substring(PREFIX.length(), script.length() - 1));
				synchronized (messages) {
					messages.add(message);
				}
			} catch (JSONException e) {
				throw new IllegalStateException(script, e);
			}
		}
	}
}
