/*
 * Checks the permission handlers. getControl answers a state for a grade and unit, and getUserList
 * lists the logged-in user's courses, also while offline. A logged-in trial user and a logged-out
 * user get different states for unit 3, and an empty gradeID shows a toast instead of an answer.
 */
package com.king.naturally.spell.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.king.naturally.spell.AppTestCase;
import com.king.naturally.spell.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import harness.Phone;

public class UserPermissionsRegisterTest extends AppTestCase {

	private Object call(String handler, String data) throws Exception {
		return ask(handler, new JSONObject(data));
	}

	private int control(String grade, String unit) throws Exception {
		// The grade and unit are sent as strings, and only the state field of the reply is
		// returned.
		return ((JSONObject) call("getControl", "{gradeID:'" + grade + "',unitNum:'" + unit + "'}")).getInt("state");
	}

	@Test
	public void getControlRefreshesTheUseInfoAndOpensTrialUnits() throws Exception {
		start();
		call("login", "{userName:'13800000002',password:'trial123'}");
		// Clearing the stored useInfo makes getControl depend on fetching it again.
		Utils.sharePreSave(activity, "useInfo", "");
		// With the trial login, unit 2 of book 102 gives 0 and unit 3 gives 2.
		assertEquals(0, control("102", "2"));
		assertEquals(2, control("102", "3"));
	}

	@Test
	public void getControlFreeUnitNotLoggedInAndEmptyValues() throws Exception {
		start();
		// Logged out, unit 1 gives 0 and unit 3 gives 1.
		assertEquals(0, control("102", "1"));
		assertEquals(1, control("102", "3"));
		Phone.call(activity.webView, "getControl", new JSONObject("{gradeID:'',unitNum:'2'}"));
		// The empty-value case produces no reply to wait on, so the toast is polled for instead.
		assertTrue(Phone.idleUntil(() -> "js传递数据值为空，请检查".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void getUserListListsTheCoursesAlsoOffline() throws Exception {
		start();
		call("login", "{userName:'13800000001',password:'vip123'}");
		// -1 turns the network off, as it does in the other tests. The list must come back the
		// same, in the same order, with and without a network.
		for (int network : new int[] { 1, -1 }) {
			Phone.network(network);
			JSONArray list = (JSONArray) call("getUserList", "{}");
			assertEquals(2, list.length());
			JSONObject vip = list.getJSONObject(0), trial = list.getJSONObject(1);
			assertEquals(101, vip.getInt("gradeID"));
			assertEquals("拼读 第一册", vip.getString("title"));
			assertEquals("364", vip.getString("expireDate"));
			assertEquals("距离过期还有364天", vip.getString("expiretext"));
			assertEquals(1, vip.getInt("state"));
			assertEquals(102, trial.getInt("gradeID"));
			assertEquals(2, trial.getInt("state"));
		}
	}
}
