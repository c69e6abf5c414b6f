/*
 * Robolectric tests of the back key in MainActivity. Each test loads the app and fakes a
 * navigation by pushing the current URL and a target URL into the WebView history, then presses
 * back and checks the page that is shown. Study data saved through the saveStudyData bridge
 * handler, the fullscreen flag and Utils.h5_enable change where back leads, and a second press on
 * the index page exits.
 */
package com.king.naturally.spell.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.WindowManager;

import com.king.naturally.spell.AppTestCase;
import com.king.naturally.spell.config.Configure;
import com.king.naturally.spell.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import harness.Phone;

public class BaseActivityBackKeyTest extends AppTestCase {
	/**
	 * A course page under the H5 Source folder, with unit and book ids in its query.
	 */
	private static final String COURSE = Configure.HTML_SOURCE + "101/1/index.html?unit=1&book=101&bookId=101";

	/** The page links from the current page to url; then back is pressed. Returns the page then shown. */
	private String back(String url) {
		ShadowWebView page = shadowOf(activity.webView);
		// Two entries are pushed so the history holds the current page and then url, as if the
		// page had linked there.
		page.pushEntryToHistory(activity.webView.getUrl());
		page.pushEntryToHistory(url);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return activity.webView.getUrl();
	}

	private void save(String name, String value) throws Exception {
		// Waits for the handler's reply, so the data is stored before the next key press.
		Phone.reply(Phone.call(activity.webView, "saveStudyData", new JSONObject().put("name", name).put("value", value)));
	}

	@Test
	public void backKeyLeadsEachPageToItsParent() throws Exception {
		start();
		assertEquals(Configure.HTML_SETTING, back(Configure.HTML_FILE + "paySucced.html"));
		// An information entry with a backUrl makes paySucced.html go back to that page instead of
		// setting.html.
		save("information", new JSONObject().put("backUrl", "member.html").toString());
		assertEquals(Configure.HTML_FILE + "member.html", back(Configure.HTML_FILE + "paySucced.html"));
		assertEquals(Configure.HTML_INDEX, back(Configure.HTML_SETTING));
		assertEquals(Configure.HTML_INDEX, back(Configure.HTML_404));
		assertEquals(Configure.HTML_INDEX + "?bookId=101", back(Configure.HTML_LIST + "?type=2&bookId=101"));

		// With the fullscreen flag set, back on a course page keeps that page; closeMinWin then
		// clears the flag.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(COURSE, back(COURSE));
		Phone.nativeCall("closeMinWin");
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Once h5_enable is true, back from a course page goes to the list page for its bookId.
		Utils.h5_enable = true;
		assertEquals(Configure.HTML_LIST + "?bookId=101", back(COURSE));
	}

	@Test
	public void loginAndMemberPagesFollowTheSavedBackUrlOnce() throws Exception {
		start();
		for (String page : new String[] { "login.html", "member.html" }) {
			String url = Configure.HTML_FILE + page;
			assertEquals(Configure.HTML_INDEX, back(url));
			// A backUrl with an empty linkURL still leads to the index, and a non-empty linkURL is
			// followed. The last back, after the index is reloaded, shows that the saved backUrl
			// is used only once.
			save("backUrl", "{\"state\":1,\"linkURL\":\"\"}");
			assertEquals(Configure.HTML_INDEX, back(url));
			save("backUrl", "{\"state\":1,\"linkURL\":\"setting.html\"}");
			assertEquals(Configure.HTML_SETTING, back(url));
			activity.webView.loadUrl(Configure.HTML_INDEX);
			assertEquals(Configure.HTML_INDEX, back(url));
		}
	}

	@Test
	public void indexPageExitsOnASecondPressWithinTwoSeconds() {
		start();
		Phone.blockExit();
		try {
			// The first press, even with a query on the index URL, only shows the toast; the
			// second press counts one exit in Phone.exits.
			back(Configure.HTML_INDEX + "?bookId=101");
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			assertEquals(0, Phone.exits);
			back(Configure.HTML_INDEX);
			assertEquals(1, Phone.exits);
		} finally {
			Phone.allowExit();
		}
	}
}
