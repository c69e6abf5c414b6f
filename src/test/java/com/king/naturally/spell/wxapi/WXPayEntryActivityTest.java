/*
 * Robolectric tests of how a WeChat payment result comes back to the app. A test sets the answer
 * the WeChat stub gives, buys a grade through the VipHandlerRegisterTest helpers, and feeds the
 * intent started for WeChat to WXPayEntryActivity. After a two-second delay that page starts an
 * intent back to the app; back delivers it to the main activity as a new intent and returns its
 * errCode. The test then checks the backend order's claim, whether the grade opened, and the
 * dialog shown.
 */
package com.king.naturally.spell.wxapi;

import static com.king.naturally.spell.controller.VipHandlerRegisterTest.awaitDialog;
import static com.king.naturally.spell.controller.VipHandlerRegisterTest.buy;
import static com.king.naturally.spell.controller.VipHandlerRegisterTest.dialogText;
import static com.king.naturally.spell.controller.VipHandlerRegisterTest.nextStarted;
import static com.king.naturally.spell.controller.VipHandlerRegisterTest.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.king.naturally.spell.AppTestCase;
import com.king.naturally.spell.util.Utils;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import harness.Phone;

public class WXPayEntryActivityTest extends AppTestCase {

	/** WeChat opens the entry page with its answer; after the delay the page sends the app back. */
	private Intent confirm(Intent wx) {
		Robolectric.buildActivity(WXPayEntryActivity.class, wx).setup();
		// Nothing may be started before the delay has passed.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return nextStarted();
	}

	private int back(Intent back) {
		controller.pause().newIntent(back).resume();
		// 99 is returned when the intent carries no errCode.
		return back.getIntExtra("errCode", 99);
	}

	@Test
	public void paidOrderIsConfirmedAndOpensTheGrade() throws Exception {
		start();
		WXAPIFactory.answerPay(0);
		String order = buy(activity, backend, "2");
		Intent wx = nextStarted();
		backend.markPaid(order);
		Intent back = confirm(wx);
		// The paid order is claimed as 0001, the unpaid one below as 0002.
		assertEquals("0001", backend.claim(order));
		assertTrue(opened(activity));
		assertEquals(0, back(back));
		assertTrue(awaitDialog("支付成功"));
	}

	@Test
	public void unpaidUnknownAndOfflineConfirmations() throws Exception {
		start();
		WXAPIFactory.answerPay(-1);
		String order = buy(activity, backend, "2");
		Intent wx = nextStarted();
		Intent back = confirm(wx);
		assertEquals("0002", backend.claim(order));
		assertEquals(-2, back(back));
		assertNull(dialogText());
		assertFalse(opened(activity));

		// Storing a different OrderID makes the confirmation of the same WeChat answer give -3 and
		// the order-failed dialog.
		Utils.sharePreSave(activity, "OrderID", "20000101000000100000");
		assertEquals(-3, back(confirm(wx)));
		assertTrue(awaitDialog("失败原因：后台支付系统生成订单失败，请重试"));

		// With network type -1 the confirmation gives 101 and the network-failure dialog.
		Phone.network(-1);
		assertEquals(101, back(confirm(wx)));
		assertTrue(awaitDialog("网络连接失败，请检查网络设置后重试"));
	}
}
