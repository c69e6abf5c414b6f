/*
 * Connects a web page's VIP purchase flow to native payment code: it registers three named
 * handlers on a WVJBWebViewClient, starts an HttpPostThread for each page request, and answers the
 * page through the saved response callbacks when the matching Android Handler gets the reply. The
 * calls must come in order: getProductList, then getPayWayList, then buyProduct. The first two
 * replies fill productList and payWayList, which the later steps search by productID and payID.
 * buyProduct asks for an order ID, and buyProductHandler turns that reply into a WeChat PayReq or
 * an Alipay call, depending on payWayName. The Alipay result and the server's confirmation return
 * to the same buyProductHandler, which shows result dialogs and passes the confirmation to
 * Utils.updateUervip.
 */
package com.king.naturally.spell.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.king.naturally.spell.R;
import com.king.naturally.spell.ali.AliPayUtil;
import com.king.naturally.spell.ali.PayResult;
import com.king.naturally.spell.bean.AliOrderInfo;
import com.king.naturally.spell.bean.UseInfor;
import com.king.naturally.spell.util.DialogUtil;
import com.king.naturally.spell.util.HttpPostThread;
import com.king.naturally.spell.util.Utils;
import com.king.naturally.spell.util.WVJBWebViewClient;
import com.king.naturally.spell.widget.ProgressDialogLoading;
import com.king.naturally.spell.widget.Toast_Util;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipHandlerRegister {
	private final String TAG = "VipHandlerRegister";
	private WVJBWebViewClient webViewClient;
	private Context context;
	/**
	 * Raw product array from the QueryComboList reply. The pay-way reply and buyProduct both
	 * search it by ID, so it must be filled before either of them runs.
	 */
	private JSONArray productList;
	/**
	 * Raw pay-way array from the GetPayList reply, searched by PayWayID when the page calls
	 * buyProduct.
	 */
	private JSONArray payWayList;
	/**
	 * Each callback holds the one the page passed most recently for its handler, so a reply always
	 * answers the latest request of that kind.
	 */
	private WVJBWebViewClient.WVJBResponseCallback getProductListCallback;
	private WVJBWebViewClient.WVJBResponseCallback getPayWayListCallback;
	public WVJBWebViewClient.WVJBResponseCallback buyProductCallback;
	private String productID;
	/**
	 * Set by buyProduct from payWayList and read again in buyProductHandler to choose between the
	 * WeChat and Alipay branches.
	 */
	private String payWayName;
	/**
	 * Shared across all products in one reply. Each product gets the same 开通 or 续费 label.
	 */
	private String state;
	/**
	 * Created in buyProduct; buyProductHandler reuses this same instance to register the app and
	 * send the PayReq.
	 */
	IWXAPI api;
	private Activity activity;
	int time;
	private String productListGradeID;//页面传来的gradeID
	/**
	 * Handlers are registered at once. The Handler fields are initialised before this body runs,
	 * so the object must be built on a thread that has a Looper.
	 */
	public VipHandlerRegister(Context context, WVJBWebViewClient webViewClient,Activity activity) {
		this.context = context;
		this.webViewClient = webViewClient;
		this.activity = activity;
		registerFunctions();
	}

	/**
	 * 功能：获取商品列表
	 * 方法名称：QueryComboList
	 */
	private void registerFunctions(){
		webViewClient.registerHandler("getProductList", new WVJBWebViewClient.WVJBHandler() {
			@Override
			public void request(Object datas, WVJBWebViewClient.WVJBResponseCallback callback) {
				Log.i(TAG, "handler = login, data from web = " + datas);
				getProductListCallback = callback;
				String function="QueryComboList";
				try {
					JSONObject jj=new JSONObject(datas.toString());
					// Kept for two later uses: comparing with the user's grades when the product
					// reply arrives, and confirming an Alipay payment.
					productListGradeID=jj.getString("gradeID");
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("UserID", Utils.sharePreGet(context, "userID"));
					new HttpPostThread(context, "https://service.example/Query.ashx", function, jsonObject, getProductListhandler , true).start();
				} catch (Exception e) {
					// A parse failure here is only printed, and the page never gets a reply to
					// getProductList.
					e.printStackTrace();
				}
			}
		});
		/**
		 * 功能：获取付款页面的数据
		 * 方法名称：GetPayList
		 */
		webViewClient.registerHandler("getPayWayList", new WVJBWebViewClient.WVJBHandler() {
			@Override
			public void request(Object datas, WVJBWebViewClient.WVJBResponseCallback callback) {
				Log.i(TAG, "handler = login, data from web = " + datas);
				getPayWayListCallback = callback;
				String function="GetPayList";
				try {
					JSONObject jj=new JSONObject(datas.toString());
					// Stored so the pay-way reply can look up this product's price in productList.
					productID = jj.getString("productID");
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("UserID", Utils.sharePreGet(context, "userID"));
					Log.i("Purchasecontext-->userid",Utils.sharePreGet(context, "userID"));
					new HttpPostThread(context, "https://service.example/Pay.ashx", function, jsonObject, getPayWayListhandler , true).start();
				} catch (Exception e) {
					e.printStackTrace();
					// If the page data fails to parse or lacks productID, the page still gets an
					// answer, with scuss false and an error message.
					try {
						JSONObject jsonObjectS=new JSONObject();
						jsonObjectS.put("payWayList", "");
						jsonObjectS.put("scuss", false);
						jsonObjectS.put("errorMsg", " js 交互出错");
						getPayWayListCallback.callback(jsonObjectS);
					} catch (Exception e1) {
						e1.printStackTrace();
					}

				}

			}
		});

		/**
		 * 功能：在支付页面调用获取订单id接口
		 * 方法名称：GetOrderID
		 */
		webViewClient.registerHandler("buyProduct", new WVJBWebViewClient.WVJBHandler() {
			@Override
			public void request(Object datas, WVJBWebViewClient.WVJBResponseCallback callback) {
				Log.i(TAG, "handler = login, data from web = " + datas);
				buyProductCallback = callback;
				try {
					//1，获取页面传递过来的参数
					JSONObject jsonObject = new JSONObject(datas.toString());
					String productID = jsonObject.getString("productID");
					String payID = jsonObject.getString("payID");
					String gradeID = jsonObject.getString("gradeID");
					// Saved before the emptiness check, so it is stored even when the request is
					// then rejected.
					Utils.sharePreSave(context, "pay_GradeID", gradeID);
					if(Utils.isEmpty(productID) || Utils.isEmpty(payID) || Utils.isEmpty(gradeID)){
						Toast_Util.ToastStringLong(context, "请求数据为全，需返回重试");
						// Returns without calling buyProductCallback, so the page gets no answer
						// for this request.
						return;
					}

					//2，获取商品列表中对应的商品
					JSONObject jsonProduct = null;
					// Keeps the last object examined in jsonProduct. The break leaves it on the
					// product whose ID equals productID.
					for (int i = 0; i < productList.length(); i++) {
						jsonProduct = (JSONObject) productList.get(i);
						if ( jsonProduct.get("ID").equals(productID) ) {
							break;
						}
					}

					//3，对应的payID 对应上的支付方式
					for (int i = 0; i < payWayList.length(); i++) {
						JSONObject jsonObject2 = (JSONObject) payWayList.get(i);
						// Integer.parseInt throws on a non-numeric payID. The outer catch then
						// only prints the error: no dialog is shown and no answer reaches the
						// page.
						if (jsonObject2.getInt("PayWayID") == Integer.parseInt(payID)){
							payWayName = jsonObject2.getString("PayWayName");
							break;
						}
					}

					//4，调用获取订单请求
					ProgressDialogLoading.showDialog(context, "正在发起支付，请稍候…");
					String pathUrl="https://service.example/Pay.ashx";
					api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
					// A WeChat pay way on a device whose supported WeChat API level is below this
					// threshold stops here with failure dialog 103, and no order is requested.
					if (payWayName.contains("微信") && api.getWXAppSupportAPI() < 570425345){
						ProgressDialogLoading.dismissDialog();
						DialogUtil.showPurchaseFailedDia(context, 103);
						return;
					}
					String function="GetOrderID";
					JSONObject jo=new JSONObject();
					// Price and name come from the product found above. Quantity is fixed at 1, so
					// TotalMoney equals ProductMoney.
					jo.put("ProductName", jsonProduct.getString("FeeName"));
					jo.put("ProductCount", 1);
					jo.put("ProductMoney", jsonProduct.getString("FeePrice"));
					jo.put("TotalMoney", jsonProduct.getString("FeePrice"));
					jo.put("FeeComboID", jsonProduct.getString("ID"));
					jo.put("PayWay", payWayName);
					jo.put("PayWayID", payID);
					jo.put("UserName", Utils.sharePreGet(context, "userName"));
					jo.put("UserID", Utils.sharePreGet(context, "userID"));
					jo.put("UserNum", Utils.sharePreGet(context, "userNum"));
					jo.put("ByEditionName", gradeID);
					new HttpPostThread(context, pathUrl, function , jo, buyProductHandler, false).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}


	//商品列表Handler
	Handler getProductListhandler = new Handler(new Handler.Callback (){
		@Override
		public boolean handleMessage(Message msg) {
			boolean isIsVip = false;
			// A what of 0 is the success path, with msg.obj holding the product JSON array. Any
			// other what is reported to the page as a failure, with msg.obj as errorMsg.
			switch (msg.what) {
				case 0:
					try {
						boolean scuss = true;
						int expireDate = 0;//有效期
						List<UseInfor> useInfors = Utils.getUseInfor(context);
						// The loop stops at the first entry whose OtherID equals the page's
						// gradeID and labels it 续费 if that entry is VIP, otherwise 开通. A
						// non-matching entry sets 开通 and the loop goes on. If the list is empty,
						// state keeps the value from an earlier call, which is null on the first
						// call.
						for (int j = 0; j < useInfors.size(); j++) {
							if (Integer.parseInt(productListGradeID) != useInfors.get(j).getOtherID()){//otherID  ==> GradeID
								state="开通";
							}else{
								if(useInfors.get(j).isIsVip()){//已开通
									state="续费";
									isIsVip=true;
									// Only a matching VIP entry sets expireDate; otherwise the
									// page receives 0.
									expireDate = (int) Utils.convertTimeToFormatInt(useInfors.get(j).getEndDate());
								} else {//未开通
									state="开通";
								}
								break;
							}
						}
						// productList is replaced on every successful reply, so later lookups use
						// the most recent list.
						productList=new JSONArray(msg.obj.toString());
						JSONArray jsonArray=new JSONArray();
						for (int i = 0; i < productList.length(); i++) {
							JSONObject jj=(JSONObject)productList.get(i);
							JSONObject j = new JSONObject();
							j.put("productID", jj.get("ID"));
							j.put("title", jj.get("FeeName"));
							j.put("discount", jj.get("Discount"));
							j.put("state", state);
							j.put("money", jj.get("FeePrice"));
							j.put("mouth", jj.get("ComboTimes"));
							jsonArray.put(j);
						}


						JSONObject jsonObjectS=new JSONObject();
						jsonObjectS.put("productList", jsonArray);
						jsonObjectS.put("vip", isIsVip);
						jsonObjectS.put("scuss", scuss);
						jsonObjectS.put("expireDate", expireDate);
						getProductListCallback.callback(jsonObjectS);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;

				default:
					try {
						JSONObject jObject1 = new JSONObject();
						jObject1.put("productList", "");
						jObject1.put("vip", false);
						jObject1.put("scuss", false);
						jObject1.put("errorMsg", "" + msg.obj);
						getProductListCallback.callback(jObject1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
			// Returning false also lets Handler.handleMessage run, which is the empty default
			// because no subclass overrides it.
			return false;
		}
	});

	//支付列表页的Handler
	Handler getPayWayListhandler = new Handler(new Handler.Callback (){
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					try {
						boolean scuss = true;
						// An empty reply body is reported to the page as a failure instead of
						// being parsed.
						if(!"".equals(msg.obj.toString())){//判断服务器是否返回数据
							payWayList=new JSONArray(msg.obj.toString());
							JSONArray jsonArray=new JSONArray();
							for (int i = 0; i < payWayList.length(); i++) {
								JSONObject jj=(JSONObject)payWayList.get(i);
								JSONObject j = new JSONObject();
								j.put("payID", jj.get("PayWayID"));
								j.put("title", jj.get("PayWayName"));
								String  paySate="";
								// The later checks overwrite earlier ones. A name containing both
								// 微信 and 支付宝 gets image "2", and a name matching none gets "".
								String payWayName = jj.getString("PayWayName");
								if (payWayName.contains("微信")) {
									paySate = "1";
								}
								if (payWayName.contains("支付宝")) {
									paySate = "2";
								}
								if (payWayName.contains("移动")) {
									paySate = "3";
								}
								if (payWayName.contains("苹果支付")) {
									paySate = "4";
								}
								j.put("image", paySate);
								jsonArray.put(j);
							}

							JSONObject jsonObjectS=new JSONObject();
							jsonObjectS.put("payWayList", jsonArray);
							jsonObjectS.put("scuss", scuss);
							//所选商品的价格
							String payDetails = "";
							// If no product ID equals productID, payDetails stays empty and the
							// page receives an empty string.
							for (int i = 0; i < productList.length(); i++) {
								JSONObject jsonObject3 = (JSONObject) productList.get(i);
								if (jsonObject3.get("ID").equals(productID)){
									payDetails = jsonObject3.getString("FeePrice") + "元";
									break;
								}
							}
							if (!Utils.isEmpty(payDetails)){
								jsonObjectS.put("payDetails", payDetails);
							}else {
								jsonObjectS.put("payDetails", "");
							}
							getPayWayListCallback.callback(jsonObjectS);

						}else{
							try {
								JSONObject jsonObjectS=new JSONObject();
								jsonObjectS.put("payWayList", "");
								jsonObjectS.put("scuss", false);
								jsonObjectS.put("errorMsg", "服务器未返回任何数据");
								getPayWayListCallback.callback(jsonObjectS);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}


					break;

				default:
					try {
						JSONObject jObject1 = new JSONObject();
						jObject1.put("payWayList", "");
						jObject1.put("scuss", false);
						jObject1.put("errorMsg", "" + msg.obj);
						getPayWayListCallback.callback(jObject1);
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
			}
			return false;
		}
	});

	//购买Handler
	public Handler buyProductHandler = new Handler(new Handler.Callback() {
		// Alipay order ID, saved when the order reply arrives and read later by the delayed
		// confirmation. It lives in this callback, so only a reply handled earlier on this same
		// handler can set it.
		private String order;

		@Override
		public boolean handleMessage(Message msg) {
			try {
				switch (msg.what) {
					// Negative codes and 101 come in as request failures and are mapped to
					// failure-dialog codes: -6 stays -6, -2 becomes 104, -1 becomes 999999.
					case -6:
						DialogUtil.showPurchaseFailedDia(context, -6);
						break;
					case -2:
						DialogUtil.showPurchaseFailedDia(context, 104);
						break;
					case -1:
						DialogUtil.showPurchaseFailedDia(context, 999999);
						break;
					case 0:
						ProgressDialogLoading.showDialog(context, "正在支付，请稍候…");
						JSONObject json = new JSONObject(msg.obj.toString());
						//记录orderid
						Utils.sharePreSave(context, "OrderID", json.getString("orderid"));
						// If payWayName matches neither resource string, nothing is sent, and the
						// dismiss after the switch closes the progress dialog.
						if (payWayName.contains(context.getResources().getString(R.string.wchat_pay))) {
							PayReq req = new PayReq();
							req.appId = "YOUR_WECHAT_APP_ID";
							req.partnerId = json.getString("partnerid");
							req.prepayId = json.getString("prepayid");
							req.nonceStr = json.getString("noncestr");
							req.timeStamp = json.getString("timestamp");
							req.packageValue = json.getString("package");
							req.sign = json.getString("sign");

							api.registerApp("YOUR_WECHAT_APP_ID");
							api.sendReq(req);
							// pay_ErrCode records which pay way was started: weixin here, zhifubao
							// in the Alipay branch.
							Utils.sharePreSave(context, "pay_ErrCode", "weixin");
							Log.e("在buyProductHandler的微信发起支付", "在buyProductHandler的微信发起支付" + json);
						} else if (payWayName.contains(context.getResources().getString(R.string.ali_pay))){
							AliOrderInfo aliOrderInfo = new Gson().fromJson(json.toString(), AliOrderInfo.class);
							Log.e("aliOrderInfo: ", aliOrderInfo.toString());
							order = aliOrderInfo.getOrderid();
							Utils.sharePreSave(context, "pay_ErrCode", "zhifubao");
							AliPayUtil aliPay = new AliPayUtil(activity);
							// buyProductHandler is handed to AliPayUtil, and the Alipay result is
							// read in case 1048613 below.
							aliPay.pay(buyProductHandler, aliOrderInfo);
						}
						break;
					case 101:
						ProgressDialogLoading.dismissDialog();
						DialogUtil.showPurchaseFailedDia(context, 101);
						break;
					case 1048613://支付宝支付结果
						PayResult payResult = new PayResult((String) msg.obj);
						String resultStatus = payResult.getResultStatus();
						// 判断resultStatus 为“9000”则代表支付成功
						if (TextUtils.equals(resultStatus, "9000")) {//支付成功
							Toast.makeText(context,"正在对支付结果进行确认，请稍候…",Toast.LENGTH_LONG).show();
							Log.e("弹框", "弹框第一步");
							// The Handler built here uses the current thread's Looper. After 2000
							// ms it reports success code 0001 with the saved order and the page's
							// gradeID.
							new android.os.Handler().postDelayed(
									new Runnable() {
										public void run() {
											try {
												Utils.paySuccess(buyProductHandler, order, productListGradeID, "0001");
											} catch (JSONException e) {
												e.printStackTrace();
											}
									}
							}, 2000);//延时2秒
						} else {// 判断resultStatus 为非“9000”则代表可能支付失败
							// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
							if (TextUtils.equals(resultStatus, "8000")) {
								DialogUtil.showPurchaseFailedDia(context,8000);
							} else if (TextUtils.equals(resultStatus, "4000")) {// “4000”代表支付失败
								// A 4000 result is reported at once with code 0002 and also shows
								// failure dialog -1. A 6001 result shows nothing.
								Utils.paySuccess(buyProductHandler, order, productListGradeID, "0002");
								DialogUtil.showPurchaseFailedDia(context,-1);
							} else if (TextUtils.equals(resultStatus, "6001")) {// “6001”代表用户中途取消
							} else if (TextUtils.equals(resultStatus, "6002")) {// “6002”代表网络连接出错
								DialogUtil.showPurchaseFailedDia(context,6002);
							}
						}
						break;
					case 1048614://服务器返回的支付结果
						if (msg.obj != null) {
							ProgressDialogLoading.dismissDialog();
							JSONObject jsonBu = new JSONObject((String) msg.obj);
							Log.e("张三" , "张三的" + jsonBu + "张三：" + msg.what);
							// This inner switch tests the same msg.what as the outer case, so only
							// case 1048614 applies here.
							switch (msg.what) {
								case -6:
									DialogUtil.showPurchaseFailedDia(context, 105);
									break;
								case 1048614:
								Utils.updateUervip(context, jsonBu);
								Utils.sharePreGet(activity, "OrderID");
								Utils.sharePreGet(activity, "pay_ErrCode");
								Utils.sharePreGet(activity, "pay_GradeID");
								// Msg must be a JSON object inside the reply. A State of 1 shows
								// dialog code 0, and any other State shows nothing.
								JSONObject jsonMsg = (JSONObject) jsonBu.get("Msg");
								int stateID = jsonMsg.getInt("State");
								if (1 == stateID) {
									DialogUtil.showPurchaseFailedDia(context, 0);
								}
								time = 0;

								break;
								default:
									break;
							}
						}
						break;
					default:
						break;
				}
				// Runs after any case that finishes without a JSONException, so the progress
				// dialog closes even right after case 0 shows it.
				ProgressDialogLoading.dismissDialog();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return false;
		}
	});

	/**
	 * Reports Alipay success code 0001 for the given order and grade straight away, without the
	 * 2000 ms delay used in case 1048613, and sends the reply to buyProductHandler.
	 */
	public void zhifubao(String orderId,String gradeID) {
		try {
			Utils.paySuccess(buyProductHandler, orderId, gradeID, "0001");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
