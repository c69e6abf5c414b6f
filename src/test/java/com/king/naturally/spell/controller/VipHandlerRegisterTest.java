/*
 * Drives product listing, pay-way listing and the two pay flows through the bridge, while the
 * backend records orders and the result of claiming them. buy leaves a stored OrderID, and the app
 * later checks that order with the backend when a page finishes, on resume, or after a pay result.
 * A paid order is claimed as 0001 and an unpaid one as 0002, and a paid claim opens unit 3 of book
 * 102. The public static helpers work only through the shared DialogUtil.dialog, preferences and
 * started activities, and they take the activity and backend as parameters.
 */
package com.king.naturally.spell.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.king.naturally.spell.AppTestCase;
import com.king.naturally.spell.R;
import com.king.naturally.spell.activity.MainActivity;
import com.king.naturally.spell.util.DialogUtil;
import com.king.naturally.spell.util.Utils;
import com.king.naturally.spell.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.security.Signature;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import harness.Backend;
import harness.Phone;

public class VipHandlerRegisterTest extends AppTestCase {

	static JSONObject call(MainActivity a, String handler, String data) throws Exception {
		return (JSONObject) Phone.reply(Phone.call(a.webView, handler, new JSONObject(data)));
	}

	public static String dialogText() {
		// Null when no dialog has been created, so callers can wait for a text without checking
		// for null first.
		return DialogUtil.dialog == null ? null
				: ((TextView) DialogUtil.dialog.findViewById(R.id.tv_fail_cause)).getText().toString();
	}

	public static boolean awaitDialog(String text) {
		return Phone.idleUntil(() -> text.equals(dialogText()));
	}

	public static Intent nextStarted() {
		Intent[] next = new Intent[1];
		// Polls until a started activity is queued. The assignment inside the lambda keeps that
		// intent to return, and it also takes the intent off the queue.
		Phone.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * The trial user buys product 1 for book 102 with pay way 1 (Alipay) or 2 (WeChat); returns the order once
	 * the app has stored it.
	 */
	public static String buy(MainActivity a, Backend backend, String payID) throws Exception {
		// Logs in as the trial user only when no userID is stored, so a second buy in the same
		// test reuses the login.
		if (Utils.isEmpty(Utils.sharePreGet(a, "userID")))
			call(a, "login", "{userName:'13800000002',password:'trial123'}");
		// buyProduct comes after the product list for grade 102 and the pay ways for product 1
		// have been asked for.
		call(a, "getProductList", "{gradeID:'102'}");
		call(a, "getPayWayList", "{productID:'1'}");
		// The last order is remembered before buying, so the wait ends only on a new order that
		// the app has also saved as OrderID.
		String before = backend.lastOrderId();
		Phone.call(a.webView, "buyProduct", new JSONObject("{productID:'1',payID:'" + payID + "',gradeID:'102'}"));
		Phone.idleUntil(() -> backend.lastOrderId() != null && !backend.lastOrderId().equals(before)
				&& backend.lastOrderId().equals(Utils.sharePreGet(a, "OrderID")));
		return backend.lastOrderId();
	}

	public static boolean opened(MainActivity a) {
		// Unit 3 of book 102 is the unit a confirmed purchase opens for the trial user.
		return Utils.selectUserPermissions(a, 102, 3);
	}

	@Test
	public void getProductListOffersRenewalForTheVipGrade() throws Exception {
		start();
		call(activity, "login", "{userName:'13800000001',password:'vip123'}");
		JSONObject reply = call(activity, "getProductList", "{gradeID:'101'}");
		JSONArray list = reply.getJSONArray("productList");
		assertEquals(3, list.length());
		JSONObject p = list.getJSONObject(1);
		// Joined into one string, so the six fields of the second product are compared in one
		// assert.
		assertEquals("2|半年会员|8.3折|续费|150|6", p.get("productID") + "|" + p.get("title") + "|" + p.get("discount")
				+ "|" + p.get("state") + "|" + p.get("money") + "|" + p.get("mouth"));
		assertTrue(reply.getBoolean("vip"));
		// The VIP grade has 364 days left and is offered renewal. The trial grade has 0 days and
		// is offered 开通.
		assertEquals(364, reply.getInt("expireDate"));
		reply = call(activity, "getProductList", "{gradeID:'102'}");
		assertEquals("开通", reply.getJSONArray("productList").getJSONObject(0).getString("state"));
		assertFalse(reply.getBoolean("vip"));
		assertEquals(0, reply.getInt("expireDate"));
	}

	@Test
	public void getPayWayListGivesImageCodesAndThePrice() throws Exception {
		start();
		call(activity, "getProductList", "{gradeID:'102'}");
		JSONObject reply = call(activity, "getPayWayList", "{productID:'2'}");
		JSONArray ways = reply.getJSONArray("payWayList");
		// Each pay way gives payID, title and image code, and payDetails shows the price of
		// product 2.
		assertEquals("1 支付宝支付 2", ways.getJSONObject(0).get("payID") + " " + ways.getJSONObject(0).get("title") + " "
				+ ways.getJSONObject(0).get("image"));
		assertEquals("2 微信支付 1", ways.getJSONObject(1).get("payID") + " " + ways.getJSONObject(1).get("title") + " "
				+ ways.getJSONObject(1).get("image"));
		assertEquals("150元", reply.getString("payDetails"));
	}

	@Test
	public void buyWithWeChatGoesToWeChatAndBackOnCancel() throws Exception {
		start();
		String order = buy(activity, backend, "2");
		Intent wx = nextStarted();
		assertEquals(WXPayEntryActivity.class.getName(), wx.getComponent().getClassName());
		assertEquals(order, Utils.sharePreGet(activity, "OrderID"));
		assertEquals("weixin", Utils.sharePreGet(activity, "pay_ErrCode"));
		assertEquals("102", Utils.sharePreGet(activity, "pay_GradeID"));
		// Running the entry activity with the intent makes it start MainActivity with errCode -2.
		Robolectric.buildActivity(WXPayEntryActivity.class, wx).setup();
		Intent back = nextStarted();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(-2, back.getIntExtra("errCode", 0));
		// Delivering that intent makes the app claim the order. The backend records 0002, and no
		// dialog is shown.
		controller.pause().newIntent(back).resume();
		assertTrue(Phone.idleUntil(() -> "0002".equals(backend.claim(order))));
		assertNull(dialogText());

		// After this supportApi call, the next purchase with pay way 2 stops with the version
		// message and creates no new order.
		WXAPIFactory.supportApi(570425344);
		Phone.call(activity.webView, "buyProduct", new JSONObject("{productID:'1',payID:'2',gradeID:'102'}"));
		assertTrue(awaitDialog("失败原因：\n请确保已安装具有支付功能的微信版本"));
		assertEquals(order, backend.lastOrderId());
	}

	@Test
	public void buyWithAlipaySignsTheOrderAndReportsTheFailedPay() throws Exception {
		start();
		String order = buy(activity, backend, "1");
		assertTrue(awaitDialog("支付失败"));
		assertTrue(Phone.idleUntil(() -> "0002".equals(backend.claim(order))));
		assertEquals("zhifubao", Utils.sharePreGet(activity, "pay_ErrCode"));
		// payInfo holds the signed order string. The part before &sign=" must carry the order id
		// and verify with SHA1withRSA against the backend's public key, once the quoted signature
		// is URL-decoded and Base64-decoded.
		String[] info = PayTask.payInfo.split("&sign=\"");
		assertTrue(info[0].contains("out_trade_no=\"" + order + "\""));
		Signature rsa = Signature.getInstance("SHA1withRSA");
		rsa.initVerify(backend.aliPublicKey);
		rsa.update(info[0].getBytes("UTF-8"));
		assertTrue(rsa.verify(Base64.getDecoder().decode(URLDecoder.decode(info[1].split("\"")[0], "UTF-8"))));
		assertFalse(opened(activity));
	}

	@Test
	public void alipayCancelDoesNothingAndAPaidAnswerIsConfirmed() throws Exception {
		start();
		// With answer 6001 the purchase ends with no dialog and no claim. With 9000 the app shows
		// the confirming toast, and once the backend marks the order paid it shows the success
		// dialog.
		PayTask.answer("6001");
		String order = buy(activity, backend, "1");
		Phone.idleUntil(() -> PayTask.payInfo != null && PayTask.payInfo.contains(order));
		// Waits up to 20 seconds for each thread whose stack mentions AliPayUtil, so the pay
		// result has been handled before the asserts.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (Arrays.toString(t.getStackTrace()).contains("AliPayUtil"))
				t.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialogText());
		assertNull(backend.claim(order));

		PayTask.answer("9000");
		String paid = buy(activity, backend, "1");
		assertTrue(Phone.idleUntil(() -> "正在对支付结果进行确认，请稍候…".equals(ShadowToast.getTextOfLatestToast())));
		backend.markPaid(paid);
		// Advances the main looper clock by two seconds, so work posted with a delay runs after
		// the order is marked paid.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(awaitDialog("支付成功"));
		assertEquals("0001", backend.claim(paid));
		assertTrue(opened(activity));
	}

	@Test
	public void loginOutDropsThePendingOrderSoTheNextUserKeepsOwnRights() throws Exception {
		start();
		String order = buy(activity, backend, "2");
		backend.markPaid(order);
		// Logout must drop OrderID, so when the next user's page finishes nothing is claimed and
		// that user does not gain grade 102.
		assertTrue(call(activity, "loginOut", "{}").getBoolean("scuss"));
		call(activity, "login", "{userName:'13800000001',password:'vip123'}");
		Phone.pageFinished(activity.webView);
		assertNull(Utils.sharePreGet(activity, "OrderID"));
		assertFalse(call(activity, "getProductList", "{gradeID:'102'}").getBoolean("vip"));
		assertNull(backend.claim(order));
	}

	@Test
	public void pendingOrderIsRecheckedWhenAPageFinishesAndOnResume() throws Exception {
		start();
		// A paid order from pay way 2 is confirmed when a page finishes.
		backend.markPaid(buy(activity, backend, "2"));
		Phone.pageFinished(activity.webView);
		assertTrue(awaitDialog("支付成功"));
		assertTrue(opened(activity));

		// An order from pay way 1 first fails and is claimed as 0002. After the backend marks it
		// paid, resuming the activity checks it again and claims it as 0001.
		String order = buy(activity, backend, "1");
		assertTrue(awaitDialog("支付失败"));
		assertTrue(Phone.idleUntil(() -> "0002".equals(backend.claim(order))));
		backend.markPaid(order);
		controller.pause().resume();
		assertTrue(awaitDialog("支付成功"));
		assertEquals("0001", backend.claim(order));
	}
}
