/*
 * Receives WeChat payment results and turns them into an outcome passed to MainActivity. onCreate
 * and onNewIntent hand the incoming intent to the WeChat API, which calls onResp. A cancel result
 * returns at once; other results are reported to the payment server along with the order and grade
 * IDs saved in shared preferences. The server's reply comes back through handler, which maps it to
 * an errCode extra, restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this activity.
 * showSuccessfulResult performs that same step for success.
 */
package com.king.naturally.spell.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.king.naturally.spell.activity.BaseActivity;
import com.king.naturally.spell.activity.MainActivity;
import com.king.naturally.spell.util.HttpPostThread;
import com.king.naturally.spell.util.Utils;
import com.king.naturally.spell.widget.ProgressDialogLoading;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXPayEntryActivity extends BaseActivity implements
		IWXAPIEventHandler {

	private static final String TAG = ".WXPayEntryActivity";

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Closes any loading dialog still open from elsewhere in the app before this activity
		// handles a result.
		ProgressDialogLoading.dismissDialog();
		Log.i(TAG, "回调onCreate");

		Intent in = getIntent();

		Bundle bn = in.getExtras();

		if (bn != null) {
			if (bn.containsKey("paySuccess")) {
				Log.e("Bundle", "接收activity发送的startPage");
				// Only the presence of the paySuccess key matters: type becomes 1, and success is
				// reported after handleIntent whatever WeChat returns.
				type = 1;
				bn.getBoolean("paySuccess");

			}
		}

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// Dispatches the result carried by the intent to onResp below.
		api.handleIntent(getIntent(), this);

		if (type != 0) {
			showSuccessfulResult();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.i(TAG, "回调onNewIntent");
		// setIntent keeps getIntent current for the new intent before it is dispatched.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	/**
	 * type stays 0 unless onCreate sees the paySuccess extra; state holds the status code last
	 * sent to the server.
	 */
	private int type = 0;
	private String state;

	@Override
	public void onResp(BaseResp resp) {
		Log.e(TAG,
				"onPayFinish, errCode = "
						+ resp.errCode);

		try {

			// An errCode of -2 goes straight back to MainActivity with that code and makes no
			// server call.
			if (resp.errCode == -2) { // 取消支付

				Intent intentPay = new Intent(this, MainActivity.class);
				intentPay.putExtra("PayWayName", "微信支付");
				intentPay.putExtra("PayWayID", 2);
				intentPay.putExtra("errCode",resp.errCode);
				intentPay.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(intentPay);
				finish();

			} else {
				try {
					ProgressDialogLoading.showDialog(WXPayEntryActivity.this,
							"正在对支付结果进行确认，请稍候…");
				} catch (Exception e) {
					e.printStackTrace();
				}

				String orderId = Utils.sharePreGet(
						getApplicationContext(), "OrderID");
				String gradeID = Utils.sharePreGet(
						getApplicationContext(), "pay_GradeID");
				Log.e("WX接受页", "WX接受页，课本" + gradeID + "订单" + orderId);
				// With a saved order, errCode 0 is reported as state 0001 and any other code as
				// 0002. For example, errCode -1 sends 0002 with the saved OrderID and pay_GradeID.
				if (orderId != null) {
					if (resp.errCode == 0) {
						state = "0001";
					} else {
						state = "0002";
					}

					JSONObject data = new JSONObject();
					data.put("OrderID", orderId);
					data.put("State", state);
					data.put("OtherID", gradeID);
					// The request starts 2000 ms later on a new HttpPostThread. data must stay
					// effectively final so the runnable can capture it.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							new HttpPostThread(WXPayEntryActivity.this,
									"http://pay.example/Pay.ashx", "PaySuccess", data,
									WXPayEntryActivity.this.handler, false).start();
						}
					}, 2000);

				} else {
					// Without a saved order ID, errCode 0 is shown as success without asking the
					// server.
					if (resp.errCode == 0) {
						showSuccessfulResult();
					} else {

						String orderIdn = Utils.sharePreGet(
								getApplicationContext(), "OrderID");
						String errCode = Utils.sharePreGet(
								getApplicationContext(), "pay_ErrCode");
						String gradeIDn = Utils.sharePreGet(
								getApplicationContext(), "pay_GradeID");

						// If any of OrderID, pay_ErrCode or pay_GradeID is empty, the call ends
						// here and the loading dialog shown above stays on screen.
						if (Utils.isEmpty(orderIdn)
								|| Utils.isEmpty(errCode)
								|| Utils.isEmpty(gradeIDn)) {
							System.out.println("微信已知-1错误，在重发的订单请求的时候，如果没有则不发送");
							return;
						} else {
							againRequestPaySystem();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 重新向服务器发送订单号，进行支付结果的确认
	 */
	private void againRequestPaySystem() {

		try {
			System.out.println("王五打印orderId WXPayEntryActivity");
			final String orderId = Utils.sharePreGet(
					getApplicationContext(), "OrderID");
			String errCode = Utils.sharePreGet(
					getApplicationContext(), "pay_ErrCode");
			String gradeID = Utils.sharePreGet(
					getApplicationContext(), "pay_GradeID");
			// Rechecks the same three preferences as onResp, then always reports state 0002.
			if (Utils.isEmpty(orderId)
					|| Utils.isEmpty(errCode)
					|| Utils.isEmpty(gradeID)) {
				System.out
						.println("王五打印orderId WXPayEntryActivity数据不全直接返回");
				return;
			}

			if (orderId != null) {
				String functionName = "PaySuccess";
				String state = "0002";
				JSONObject data = new JSONObject();
				data.put("OrderID", orderId);
				data.put("State", state);
				data.put("OtherID", gradeID);
				Thread thread = new HttpPostThread(
						WXPayEntryActivity.this, "http://pay.example/Pay.ashx", functionName,
						data, handler, false);
				// wait needs the monitor of the object it is called on, hence the synchronized
				// block. The calling thread blocks for up to 3000 ms before the request starts,
				// and an interrupt skips the start.
				synchronized (Thread.currentThread()) {
					try {
						Thread.currentThread().wait(3000);
						thread.start();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Receives the result messages of HttpPostThread requests that were given this handler. For
	 * what 0, msg.obj is parsed as JSON. If Success is true, the reply goes to Utils.updateUervip
	 * and success is shown. Otherwise errCode is -3 when Msg.State is "-3" and -2 in all other
	 * cases. what 101 forwards errCode 101, -1 forwards -7 and -2 forwards 104; other values are
	 * ignored.
	 */
	final Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {

			try {
				Log.e("1111", "msgDEwhat" + msg.what + "WXdehandler"
						+ msg.obj);
				switch (msg.what) {
				case 0:
					
					ProgressDialogLoading.dismissDialog();
					JSONObject data = new JSONObject(msg.obj.toString());
					if (data.getBoolean("Success")) {// 支付訂單狀態處理完成
						Utils.updateUervip(WXPayEntryActivity.this,data);
						showSuccessfulResult();
						
					} else {
						Intent intentPay = new Intent(WXPayEntryActivity.this,
								MainActivity.class);
						intentPay.putExtra("PayWayName", "微信支付");
						intentPay.putExtra("PayWayID", 2);
						try {
							// If Msg or State is missing, the exception is caught and the intent
							// is sent without an errCode.
							if ("-3".equals(data.getJSONObject("Msg")
									.getString("State"))) {
								intentPay.putExtra("errCode", -3);
								System.err.println("weixin----------------------- "+msg.toString());
							} else {

								intentPay.putExtra("errCode", -2);

							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						intentPay.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						WXPayEntryActivity.this.startActivity(intentPay);
						finish();

					}

					break;
				case 101:

					Intent intentPay5 = new Intent(WXPayEntryActivity.this,
							MainActivity.class);
					intentPay5.putExtra("errCode", 101);
					intentPay5.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					WXPayEntryActivity.this.startActivity(intentPay5);

					finish();

					break;

				case -1:
					
					System.out.println("王五打印-7"+msg.toString());

					Intent intentPay4 = new Intent(WXPayEntryActivity.this,
							MainActivity.class);
					intentPay4.putExtra("errCode", -7);

					intentPay4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					WXPayEntryActivity.this.startActivity(intentPay4);

					finish();

					break;

				case -2:
					
					Intent intentPay3 = new Intent(WXPayEntryActivity.this,
							MainActivity.class);
					intentPay3.putExtra("errCode", 104);
					intentPay3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					WXPayEntryActivity.this.startActivity(intentPay3);
					finish();
					break;

				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}

	});

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back-key press returns false without calling super. Every other key returns true,
		// marking it handled without taking any action.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

			
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Used for errCode 0 from WeChat, for a paySuccess extra and for a successful server reply;
	 * MainActivity receives errCode 0.
	 */
	private void showSuccessfulResult() {

		Intent intentPay = new Intent(this, MainActivity.class);
		intentPay.putExtra("PayWayName", "微信支付");
		intentPay.putExtra("PayWayID", 2);
		intentPay.putExtra("errCode", 0);
		intentPay.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intentPay);
		finish();
	}
}
