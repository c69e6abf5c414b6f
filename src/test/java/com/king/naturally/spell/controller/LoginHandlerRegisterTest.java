/*
 * Covers the account bridge handlers against the test backend. These are login, registration with
 * a message code, password reset and change, user info, logout, feedback, and the seven-day login
 * expiry checked on resume. Each handler is called through ask with a JSON body, and its reply is
 * checked for scuss and errorMsg. Side effects are read from shared preferences, the course
 * database, Configure.isLoginType, the started services and the backend's own records. Request
 * bodies are written in relaxed JSON with single quotes, which org.json parses.
 */
package com.king.naturally.spell.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.king.naturally.spell.AppTestCase;
import com.king.naturally.spell.R;
import com.king.naturally.spell.config.Configure;
import com.king.naturally.spell.dao.CourseInforProcess;
import com.king.naturally.spell.util.UserStateService;
import com.king.naturally.spell.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Map;

import harness.Backend;
import harness.Phone;

public class LoginHandlerRegisterTest extends AppTestCase {

	private JSONObject call(String handler, String data) throws Exception {
		// Parses the relaxed JSON text and returns the handler's reply as an object.
		return (JSONObject) ask(handler, new JSONObject(data));
	}

	private JSONObject login(String name, String pwd) throws Exception {
		// Name and password are pasted into the body as they are, so they must contain no single
		// quote.
		return call("login", "{userName:'" + name + "',password:'" + pwd + "'}");
	}

	private String pref(String key) {
		return Utils.sharePreGet(activity, key);
	}

	@Test
	public void loginStoresTheLoginAndStartsUserState() throws Exception {
		start();
		JSONObject reply = login("13800000001", "vip123");
		assertTrue(reply.getBoolean("scuss"));
		assertEquals("1001", reply.getJSONObject("userInfo").getString("userID"));
		// The login request goes to the account endpoint of the backend.
		assertTrue(backend.requested("https://api.example/Account.ashx"));
		// Login keeps the password and today's date in preferences. The date is what
		// loginUnusedForSevenDaysIsForgotten moves back.
		assertEquals("vip123", pref("userPassword"));
		assertEquals(Utils.getManageDate(), pref("long_out_time"));
		// The user row is written to the course database under the backend's user id.
		assertNotNull(new CourseInforProcess(activity).getUserInfo("1001"));
		assertTrue(Configure.isLoginType);
		// Login also starts UserStateService, found among the started service intents.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
				.anyMatch(i -> UserStateService.class.getName().equals(i.getComponent().getClassName())));
	}

	@Test
	public void loginRefusedForWrongPasswordAndUnknownAccount() throws Exception {
		start();
		JSONObject reply = login("13800000001", "bad");
		assertFalse(reply.getBoolean("scuss"));
		assertEquals("密码错误", reply.getString("errorMsg"));
		reply = login("13911112222", "x");
		assertFalse(reply.getBoolean("scuss"));
		assertEquals("您的账号未注册，请先注册", reply.getString("errorMsg"));
		// A refused login leaves no user name stored and the login flag off.
		assertNull(pref("userName"));
		assertFalse(Configure.isLoginType);
	}

	@Test
	public void registerANewPhoneThenLogin() throws Exception {
		start();
		// Left unclosed, so each call below appends its own fields and the closing brace.
		String phone = "{telePhone:'13900000009'";
		// A number the backend does not know gives state 2. After registration the same check
		// gives 1, as asserted further down.
		assertEquals(2, call("checkPhone", phone + "}").getInt("state"));
		// A number that is too short is refused, before a code is sent for the real number.
		assertFalse(call("gainMessageCode", "{telePhone:'123'}").getBoolean("scuss"));
		assertTrue(call("gainMessageCode", phone + "}").getBoolean("scuss"));
		String code = backend.messageCode("13900000009");
		// A wrong code, made by prefixing x to the real one, is refused, and then the real code is
		// accepted.
		assertFalse(call("checkCode", phone + ",validCode:'x" + code + "'}").getBoolean("scuss"));
		assertTrue(call("checkCode", phone + ",validCode:'" + code + "'}").getBoolean("scuss"));
		JSONObject reply = call("register", "{userName:'13900000009',passWord:'new123',messageCode:'" + code + "'}");
		assertTrue(reply.getBoolean("scuss"));
		assertEquals("注册成功", reply.getString("errorMsg"));
		assertTrue(backend.requested("https://api.example/Account.ashx"));
		reply = call("checkPhone", phone + "}");
		assertEquals(1, reply.getInt("state"));
		assertTrue(reply.getBoolean("scuss"));
		assertTrue(login("13900000009", "new123").getBoolean("scuss"));
	}

	@Test
	public void checkPhoneAnsweredWithSomethingElseThanJsonFails() throws Exception {
		start();
		// With stall in force, the background task takes the request and answers 200 with an HTML
		// body. The handler must treat a reply that is not JSON as a failure and answer with the
		// timeout text.
		stall();
		background(() -> {
			try (Socket server = stalled.accept()) {
				server.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 6\r\n\r\n<html>".getBytes());
				// Ends the response, then reads the request to its end before the socket closes.
				server.shutdownOutput();
				server.getInputStream().readAllBytes();
			}
		});
		JSONObject reply = call("checkPhone", "{telePhone:'13900000009'}");
		assertFalse(reply.getBoolean("scuss"));
		assertEquals("连接服务器超时，请重试", reply.getString("errorMsg"));
	}

	@Test
	public void resetPassWordWithTheMessageCode() throws Exception {
		start();
		call("gainMessageCode", "{telePhone:'13800000002'}");
		String code = backend.messageCode("13800000002");
		String reset = "{telePhone:'13800000002',PassWord:'reset1',messageCode:'";
		// A wrong message code is refused before the right one resets the password.
		JSONObject reply = call("resetPassWord", reset + "x'}");
		assertFalse(reply.getBoolean("scuss"));
		assertEquals("验证码错误", reply.getString("errorMsg"));
		assertTrue(call("resetPassWord", reset + code + "'}").getBoolean("scuss"));
		assertTrue(backend.requested("https://api.example/Account.ashx"));
		// Once the reset succeeds, the old password no longer logs in and the new one does.
		assertFalse(login("13800000002", "trial123").getBoolean("scuss"));
		assertTrue(login("13800000002", "reset1").getBoolean("scuss"));
	}

	@Test
	public void modifyPassWordChecksTheOldOne() throws Exception {
		start();
		login("13800000002", "trial123");
		// The old password is checked first, and a wrong one leaves the password unchanged.
		JSONObject reply = call("modifyPassWord", "{oldPassword:'bad',newPassowrd:'mod1'}");
		assertFalse(reply.getBoolean("scuss"));
		assertEquals("原密码错误", reply.getString("errorMsg"));
		reply = call("modifyPassWord", "{oldPassword:'trial123',newPassowrd:'mod1'}");
		assertTrue(reply.getBoolean("scuss"));
		assertTrue(login("13800000002", "mod1").getBoolean("scuss"));
	}

	@Test
	public void getUserInfoAndLoginOut() throws Exception {
		start();
		// Without a login, getUserInfo fails. After login it returns the stored user name.
		assertFalse(call("getUserInfo", "{}").getBoolean("scuss"));
		login("13800000001", "vip123");
		JSONObject reply = call("getUserInfo", "{}");
		assertTrue(reply.getBoolean("scuss"));
		assertEquals("13800000001", reply.getJSONObject("userInfo").getString("userName"));

		// The backend's session map is private, so reflection reads it to see logout end the
		// server-side session.
		Field field = Backend.class.getDeclaredField("sessions");
		field.setAccessible(true);
		Map<?, ?> sessions = (Map<?, ?>) field.get(backend);
		assertFalse(sessions.isEmpty());
		assertTrue(call("loginOut", "{}").getBoolean("scuss"));
		assertEquals("退出用户成功", ShadowToast.getTextOfLatestToast());
		assertNull(pref("userName"));
		assertFalse(Configure.isLoginType);
		// The session is removed asynchronously, so the map is polled until it is empty.
		assertTrue(Phone.idleUntil(sessions::isEmpty));
		assertFalse(call("getUserInfo", "{}").getBoolean("scuss"));
	}

	@Test
	public void sendYjThanksOrFails() throws Exception {
		start();
		assertTrue(call("sendYj", "{yjCont:'很好'}").getBoolean("scuss"));
		assertEquals("提交成功，感谢您的宝贵意见和建议！", ShadowToast.getTextOfLatestToast());
		// Empty feedback gets the retry toast. With the network off, the network-unavailable
		// string is shown instead.
		assertFalse(call("sendYj", "{yjCont:''}").getBoolean("scuss"));
		assertEquals("提交失败，请重新尝试", ShadowToast.getTextOfLatestToast());
		Phone.network(-1);
		assertFalse(call("sendYj", "{yjCont:'很好'}").getBoolean("scuss"));
		assertEquals(activity.getString(R.string.str_network_inavailable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginUnusedForSevenDaysIsForgotten() throws Exception {
		start();
		login("13800000001", "vip123");
		// A last-use date one day old is refreshed to today on resume, and the login is kept.
		Utils.sharePreSave(activity, "long_out_time", Utils.addDate(Utils.getManageDate(), -1));
		controller.pause().resume();
		assertEquals(Utils.getManageDate(), pref("long_out_time"));
		assertEquals("13800000001", pref("userName"));
		assertTrue(Configure.isLoginType);

		// Eight days back, resume clears the user name and the date and turns the login flag off.
		Utils.sharePreSave(activity, "long_out_time", Utils.addDate(Utils.getManageDate(), -8));
		controller.pause().resume();
		assertNull(pref("userName"));
		assertNull(pref("long_out_time"));
		assertFalse(Configure.isLoginType);
	}
}
