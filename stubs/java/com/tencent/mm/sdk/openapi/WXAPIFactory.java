/**
 * Stand-in for the old WeChat SDK (not served here): no WeChat app exists, so a pay request is
 * answered as when the user does not pay (-2, cancelled) by opening the app's
 * .wxapi.WXPayEntryActivity with that answer. Only tests call the static hooks.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

	private static final String EXTRA_PAY_ERRCODE = "wxapi_pay_errCode";

	private static volatile int payErrCode = -2;
	private static volatile int supportApi = 570425345;

	/** Test hook: the errCode later pays answer (0 paid, -1 error, -2 cancelled). */
	public static void answerPay(int errCode) {
		payErrCode = errCode;
	}

	/** Test hook: the API level the (absent) WeChat app reports; lower than 570425345 has no pay. */
	public static void supportApi(int level) {
		supportApi = level;
	}

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {

			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (!(req instanceof PayReq)) {
					return false;
				}
				String pkg = context.getPackageName();
				Intent intent = new Intent();
				intent.setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(EXTRA_PAY_ERRCODE, payErrCode);
				context.startActivity(intent);
				return true;
			}

			@Override
			public int getWXAppSupportAPI() {
				return supportApi;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_PAY_ERRCODE)) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(EXTRA_PAY_ERRCODE, -2);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
