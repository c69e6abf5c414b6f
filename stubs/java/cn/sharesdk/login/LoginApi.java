/**
 * Stand-in for ShareSDK's login helper (not served here): asks the named Platform for its user;
 * with no sign-in service that fails, is logged, and the login listener is never called.
 */
package cn.sharesdk.login;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class LoginApi {

	private String platform;
	private OnLoginListener loginListener;

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setOnLoginListener(OnLoginListener loginListener) {
		this.loginListener = loginListener;
	}

	public void login(Context context) {
		Platform plat = new Platform(platform);
		plat.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onComplete(Platform p, int action, HashMap<String, Object> res) {
				if (loginListener != null) {
					loginListener.onLogin(p, res);
				}
			}

			@Override
			public void onError(Platform p, int action, Throwable throwable) {
				Log.w("LoginApi", "login failed: " + throwable);
			}

			@Override
			public void onCancel(Platform p, int action) {
			}
		});
		plat.showUser(null);
	}
}
