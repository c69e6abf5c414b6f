/*
 * Checks that showToobar echoes isshow and sets FLAG_FULLSCREEN on the window when isshow is
 * false, clearing it when isshow is true. It also checks that a URL saved with saveCurUrl is
 * returned once by getListUrl, and that the next getListUrl returns an empty string.
 */
package com.king.naturally.spell.controller;

import static org.junit.Assert.assertEquals;

import android.view.WindowManager;

import com.king.naturally.spell.AppTestCase;

import org.json.JSONObject;
import org.junit.Test;

import harness.Phone;

public class UserPermissionsRegisterToobarTest extends AppTestCase {

	@Test
	public void toobarSwitchesFullScreenAndListUrlIsGivenOnce() throws Exception {
		start();
		int full = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		assertEquals(false, ((JSONObject) ask("showToobar", new JSONObject().put("isshow", false))).getBoolean("isshow"));
		// Masking with the flag isolates that one bit from the window's other flags.
		assertEquals(full, activity.getWindow().getAttributes().flags & full);
		assertEquals(true, ((JSONObject) ask("showToobar", new JSONObject().put("isshow", true))).getBoolean("isshow"));
		assertEquals(0, activity.getWindow().getAttributes().flags & full);

		// saveCurUrl is sent without waiting, and the getListUrl call that follows reads what it
		// stored.
		Phone.call(activity.webView, "saveCurUrl", new JSONObject().put("state", "1").put("backUrl", "list.html?bookId=101"));
		assertEquals("list.html?bookId=101", ask("getListUrl", new JSONObject().put("state", "1")));
		assertEquals("", ask("getListUrl", new JSONObject().put("state", "1")));
	}
}
