package com.king.naturally.spell.ali;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.king.naturally.spell.bean.AliOrderInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 
 * 描述   ： 支付类的逻辑，不包括界面显示
 *
 */
public class AliPayUtil {

	private Activity activity;

	public AliPayUtil(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 发送支付宝充值
	 * 
	 * @param handler
	 * @param orderInfo
	 */
	public void pay(final Handler handler, AliOrderInfo orderInfo) {
		// 订单
		String orderInfoStr = getOrderInfo(orderInfo);

		// 对订单做RSA 签名
		String sign = sign(orderInfoStr, orderInfo.getAppPrivateSecert());
		try {
			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// 完整的符合支付宝参数规范的订单信息
		final String payInfo = orderInfoStr + "&sign=\"" + sign + "\"&"
				+ getSignType();

		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(activity);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo, true);

				// 将结果发送到主界面上
				Message msg = new Message();
				msg.what = 1048613;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();

	}

	/**
	 * create the order info. 创建订单信息
	 * 
	 */
	public String getOrderInfo(AliOrderInfo aliOrderInfo) {
		// 签约合作者身份ID
		String orderInfo = "partner=" + "\""
				+ aliOrderInfo.getPartnerID() + "\"";

		// 签约卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + aliOrderInfo.getAccountID()
				+ "\"";

		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + aliOrderInfo.getOrderid()
				+ "\"";

		// 商品名称
		orderInfo += "&subject=" + "\"" + aliOrderInfo.getProductName() + "\"";

		// 商品详情
		orderInfo += "&body=" + "\"" + aliOrderInfo.getProductName() + "\"";

		// 商品金额
		orderInfo += "&total_fee=" + "\"" + aliOrderInfo.getTotalMoney() + "\"";

		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + aliOrderInfo.getNotifyUrl() + "\"";

		// 服务接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";

		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";

		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";

		// 设置未付款交易的超时时间
		// 默认30分钟，一旦超时，该笔交易就会自动被关闭。
		// 取值范围：1m～15d。
		// m-分钟，h-小时，d-天，1c-当天（无论交易何时创建，都在0点关闭）。
		// 该参数数值不接受小数点，如1.5h，可转换为90m。
		orderInfo += "&it_b_pay=\"30m\"";

		// 支付宝处理完请求后，当前页面跳转到商户指定页面的路径，可空
		orderInfo += "&return_url=\"m.alipay.com\"";

		return orderInfo;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param content
	 *            待签名订单信息
	 * @param signStr
	 */
	public String sign(String content, String signStr) {
		return SignUtils.sign(content, signStr);
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	public String getSignType() {
		return "sign_type=\"RSA\"";
	}

}
