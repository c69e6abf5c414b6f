/*
 * Drives MainActivity through two kinds of outside event: a ringing phone call, and page callbacks
 * from the web view client. The first test checks that, once the activity is destroyed, later
 * call-state changes make the web view evaluate no more JavaScript. The second checks the title
 * bar colour chosen for each page, and checks that a load error restores a deleted 404 page and
 * navigates to it.
 */
package com.king.naturally.spell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.king.naturally.spell.AppTestCase;
import com.king.naturally.spell.R;
import com.king.naturally.spell.config.Configure;
import com.king.naturally.spell.util.WVJBWebViewClient;

import org.junit.Test;

import java.io.File;

import harness.Phone;

public class MainActivityEventsTest extends AppTestCase {

	@Test
	public void incomingCallPausesThePageAudio() {
		start();
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		// Takes the pauseAudio call that the ringing state made into the page. This shows the
		// call-state listener was live before the teardown below.
		Phone.nativeCall("pauseAudio");
		controller.pause().stop().destroy();
		// Snapshot taken after destroy. The idle-then-ringing cycle below must leave it unchanged,
		// which shows the destroyed activity's listener no longer reaches the page.
		String last = shadowOf(activity.webView).getLastEvaluatedJavascript();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(last, shadowOf(activity.webView).getLastEvaluatedJavascript());
	}

	@Test
	public void pageStartColoursTheTitleAndAFailedPageUnpacksAndShows404() {
		start();
		WVJBWebViewClient client = Phone.client(activity.webView);
		client.onPageStarted(activity.webView, Configure.HTML_LOGIN, null);
		assertEquals(activity.getColor(R.color.main_login_bf), titleColour());
		client.onPageStarted(activity.webView, Configure.HTML_SETTING, null);
		assertEquals(activity.getColor(R.color.main_df_bg), titleColour());

		// The page is deleted first, so the assert at the end proves the error path writes it
		// again rather than finding an older copy.
		File page404 = new File(Configure.folder_Res, "404.html");
		page404.delete();
		client.onReceivedError(activity.webView, -2, "net::ERR_FILE_NOT_FOUND", Configure.HTML_SETTING);
		// The error handling finishes asynchronously, so the URL is polled until it switches to
		// the 404 page.
		Phone.idleUntil(() -> Configure.HTML_404.equals(activity.webView.getUrl()));
		assertEquals(Configure.HTML_404, activity.webView.getUrl());
		assertTrue(page404.exists());
	}

	private int titleColour() {
		// Runs posted main-thread work first, so a colour change scheduled by onPageStarted is
		// applied before the background is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((ColorDrawable) activity.findViewById(R.id.test_title).getBackground()).getColor();
	}
}
