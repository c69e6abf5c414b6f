/*
 * Robolectric tests of UserStateService's account check after a login. Each test logs in through
 * the web view with password vip123, changes the account on the backend, runs one start of the
 * service, and then checks either a logout (the message dialog, cleared userName, isLoginType
 * false, then the login page after OK) or a fresh login whose answer replaces the stored user
 * data.
 */
package com.king.naturally.spell.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.king.naturally.spell.AppTestCase;
import com.king.naturally.spell.R;
import com.king.naturally.spell.config.Configure;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import harness.Phone;

public class UserStateServiceTest extends AppTestCase {

	private void login(String pwd) {
		start();
		// Calls the page's login handler with the phone number and password as JSON and hands its
		// result to Phone.reply.
		Phone.reply(Phone.call(activity.webView, "login", new JSONObject(java.util.Map.of(
				"userName", "13800000001", "password", pwd))));
	}

	private ServiceController<UserStateService> heartbeat() {
		// Creates the service and delivers one start command with flags 0 and start id 1.
		return Robolectric.buildService(UserStateService.class).create().startCommand(0, 1);
	}

	private AlertDialog dialog(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null unless the newest alert is showing with exactly this message, so it serves as
		// a polling condition.
		return dialog != null && dialog.isShowing() && text.equals(shadowOf(dialog).getMessage().toString())
				? dialog : null;
	}

	/** The heartbeat ends the login: the dialog, then the login page. */
	private void loggedOutWith(String text) {
		ServiceController<UserStateService> service = heartbeat();
		try {
			assertTrue(Phone.idleUntil(() -> dialog(text) != null));
		} finally {
			// The service is destroyed in finally so a timed-out wait does not leave it running.
			service.destroy();
		}
		// The login state must already be cleared while the dialog is showing, before OK is
		// pressed.
		assertNull(Utils.sharePreGet(activity, "userName"));
		assertFalse(Configure.isLoginType);
		dialog(text).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The wait's result is ignored because the next line asserts the same URL.
		Phone.idleUntil(() -> Configure.HTML_LOGIN.equals(activity.webView.getUrl()));
		assertEquals(Configure.HTML_LOGIN, activity.webView.getUrl());
	}

	@Test
	public void passwordChangedAndStoredOneWrong() {
		login("vip123");
		backend.changePassword("13800000001", "other1");
		loggedOutWith("密码错误，请重新登录");
	}

	@Test
	public void passwordChangedButStoredOneRightLogsInAgain() {
		login("vip123");
		String userNum = Utils.sharePreGet(activity, "userNum");
		// The backend's password stays vip123, matching the stored one, so the check must log in
		// again rather than log out.
		backend.changePassword("13800000001", "vip123");
		ServiceController<UserStateService> service = heartbeat();
		try {
			// A changed userNum shows that a new login answer was stored.
			assertTrue(Phone.idleUntil(() -> !userNum.equals(Utils.sharePreGet(activity, "userNum"))));
		} finally {
			service.destroy();
		}
		assertEquals("三年级", Utils.sharePreGet(activity, "userClass"));
		assertEquals("vip123", Utils.sharePreGet(activity, "userPassword"));
		assertTrue(backend.requested("https://server.example/Account.ashx"));
		assertTrue(Configure.isLoginType);
	}

	@Test
	public void signedInElsewhere() {
		login("vip123");
		backend.signInElsewhere("13800000001");
		loggedOutWith(activity.getString(R.string.str_relogin));
	}

	@Test
	public void disabledAccount() {
		login("vip123");
		backend.disable("13800000001");
		loggedOutWith("该账号不存在或被禁用，请换用别的账号。如有疑问，请联系自然拼读客服");
	}
}
