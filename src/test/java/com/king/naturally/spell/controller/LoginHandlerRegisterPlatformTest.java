/*
 * Calls LoginHandlerRegister's third-party platform callbacks directly with a Platform object and
 * reads the toast each callback shows. It then signs out twice, to check the signed-out message
 * and the not-signed-in message.
 */
package com.king.naturally.spell.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.king.naturally.spell.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import harness.Phone;

public class LoginHandlerRegisterPlatformTest extends AppTestCase {

	private static String toast() {
		// The callbacks post their toasts, so the main looper is idled before the latest toast is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void signInCallbacksAndSignOut() {
		start();
		LoginHandlerRegister login = new LoginHandlerRegister(activity, Phone.client(activity.webView));
		Platform platform = new Platform("QQ");
		platform.signIn("u1", "Tom");
		login.onComplete(platform, 8, new HashMap<String, Object>());
		assertEquals("成功111", toast());
		platform.setPlatformActionListener(login);
		// With the handler set as listener, showUser fails for this platform, and the error toast
		// carries the exception text.
		platform.showUser(null);
		assertEquals("失败111java.lang.IllegalStateException: no sign-in service for QQ1", toast());
		login.onCancel(platform, 8);
		assertEquals("取消111", toast());

		login.tuichu(platform);
		assertEquals("退出成功", toast());
		// Signing out invalidates the platform, which is why the second sign-out finds no login.
		assertFalse(platform.isValid());
		login.tuichu(platform);
		assertEquals("还未登录", toast());
	}
}
