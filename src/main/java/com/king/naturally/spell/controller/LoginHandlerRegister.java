/*
 * Bridges account actions between a web page and an HTTP account service. The constructor
 * registers named handlers on the WVJBWebViewClient. Each request saves the page's response
 * callback in a field, turns the page's JSON into a request object and starts an HttpPostThread
 * that reports to one of the Android Handler fields below. Each Handler maps the message's what
 * code to a JSON reply, usually with "scuss" and "errorMsg", and sends it through the saved
 * callback. The login reply also stores the account in shared preferences and sets
 * Configure.isLoginType, which getUserInfo reads and loginOut resets.
 */
package com.king.naturally.spell.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.login.LoginApi;
import cn.sharesdk.login.OnLoginListener;
import cn.sharesdk.login.UserInfo;

import com.king.naturally.spell.config.Configure;
import com.king.naturally.spell.util.HttpPostThread;
import com.king.naturally.spell.util.UserStateService;
import com.king.naturally.spell.util.Utils;
import com.king.naturally.spell.util.WVJBWebViewClient;
import com.king.naturally.spell.util.WVJBWebViewClient.WVJBHandler;
import com.king.naturally.spell.util.WVJBWebViewClient.WVJBResponseCallback;
import com.king.naturally.spell.widget.Toast_Util;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Must be constructed on a thread with a Looper, such as the main thread. The Handler fields use
 * the constructor without a Looper, which binds each one to the constructing thread's Looper.
 * Their handleMessage calls, toasts and page callbacks then run on that thread.
 */
public class LoginHandlerRegister implements PlatformActionListener{


	/**
	 * What codes 1 to 3 are sent to loginHandler by onCancel, onComplete and onError. loginHandler
	 * reads 0 as a successful service login, and a service reply with what 1, 2 or 3 would be
	 * taken for one of these platform events.
	 */
	private static final int MSG_ACTION_ONCANCLE = 1;

	private static final int MSG_ACTION_ONCOMPLETE = 2;

	private static final int MSG_ACTION_ONERR = 3;
	private WVJBWebViewClient webViewClient;
	private final String TAG = "LoginHandlerRegister";
	private Context context;
	/**
	 * Each callback field holds the page callback of the latest request of its kind. A second
	 * request sent before the first reply arrives replaces it, so both replies go to the newer
	 * callback.
	 */
	private WVJBResponseCallback loginCallback;
	private WVJBResponseCallback modifyPassWordCallback;
	private WVJBResponseCallback gainMessageCodeCallback;
	private WVJBResponseCallback feedBackCallback;
	private WVJBResponseCallback checkCodeCallback;
	private WVJBResponseCallback checkPhoneCallback;
	private WVJBResponseCallback resetPassWordCallback;
	private WVJBResponseCallback registerCallback;
	/**
	 * Password from the last login request, kept so loginHandler can save it and check it before
	 * starting UserStateService.
	 */
	private String password;
	private String name;

	public LoginHandlerRegister(Context context,
			WVJBWebViewClient webViewClient) {
		this.context = context;
		this.webViewClient = webViewClient;
		// The Handler fields used by these registrations are already set here, because field
		// initializers run before the constructor body.
		registerFunctions();
	}

	private void registerFunctions() {
		// 登录接口
		webViewClient.registerHandler("login", new WVJBHandler() {

			@Override
			public void request(Object data, WVJBResponseCallback callbacks) {
				Log.i(TAG, "handler = login");
				// Saved before parsing. If data is not valid JSON or a key is missing, getString
				// throws, the catch prints it, no post is started and the page gets no reply.
				loginCallback = callbacks;
				try {
					JSONObject jsonObject = new JSONObject(data.toString());
					String name = jsonObject.getString("userName");
					// Kept in the field rather than a local because loginHandler stores this
					// value, not anything from the server reply, as userPassword.
					password = jsonObject.getString("password");
					String function = "AppLogin";
					JSONObject data2 = new JSONObject();
					data2.put("UserName", name);
					data2.put("PassWord", password);
					data2.put("MachineCode",  "1234455");
					data2.put("MachineModel", "Android");
					// The reply goes to loginHandler; the last flag is true here, while loginOut
					// passes false with no Handler.
					HttpPostThread httpPostThread2 = new HttpPostThread(
							context, "https://api.example/Account.ashx", function, data2,
							loginHandler, true);
					httpPostThread2.start();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		//修改密码
		webViewClient.registerHandler("modifyPassWord", new WVJBHandler() {

			@Override
			public void request(Object datas, WVJBResponseCallback callbacks) {
				Log.i(TAG, "handler = login");
				modifyPassWordCallback = callbacks;
				// 修改密码
				try {
					JSONObject jsonObject = new JSONObject(datas.toString());
					// The page must send the keys spelled exactly as read here, newPassowrd and
					// oldPassword, or getString throws and no request is made.
					String newPassowrd=jsonObject.getString("newPassowrd");
					String oldPassword=jsonObject.getString("oldPassword");
					String function = "AppModifyPassWord";
					JSONObject data2 = new JSONObject();
					// The user is identified by the userID that loginHandler saved, so this
					// depends on an earlier successful login.
					data2.put("UserID", Utils.sharePreGet(context, "userID"));
					data2.put("MachineCode",  "1234455");
					data2.put("OldPasswrod", oldPassword);
					data2.put("PassWord", newPassowrd);
					HttpPostThread httpPost = new HttpPostThread(context,
							"https://api.example/Account.ashx", function, data2,
							handler_ModifyPsw, true);
					httpPost.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		//获取用户信息的接口
		webViewClient.registerHandler("getUserInfo", new WVJBHandler() {

			@Override
			public void request(Object datas, WVJBResponseCallback callbacks) {
				Log.i(TAG, "handler = login, data from web = " + datas);
				JSONObject json = new JSONObject();
				try {
						// Answers at once without a network call, based on the flag that
						// loginHandler sets after a successful login.
						if(Configure.isLoginType){
							json.put("scuss", true);
							json.put("userInfo", Utils.getUserInfoJson(context));
						}else{
							json.put("scuss", false);
							json.put("userInfo", "");
						}
						
						callbacks.callback(json);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		//用户退出的接口
		webViewClient.registerHandler("loginOut", new WVJBHandler() {

			@Override
			public void request(Object datas, WVJBResponseCallback callbacks) {
				try {
					Log.i("PersonalCenterActivity","usernum="+ Utils.sharePreGet(context, "userNum"));
					String function = "AppLoginOut";
					JSONObject data2 = new JSONObject();
					// Built before Utils.sharePreDelete runs below, so the ids sent come from the
					// stored session being ended.
					data2.put("UserNum", Utils.sharePreGet(context, "userNum"));
					data2.put("UserID", Utils.sharePreGet(context, "userID"));
					data2.put("MachineCode",  "1234455");
					// No Handler is given. The local session is ended and success is returned to
					// the page without waiting for the server's answer.
					HttpPostThread httpPostThread = new HttpPostThread(context,
							"http://api.example/Account.ashx", function, data2,
							null, false);
					httpPostThread.start();
					Utils.sharePreDelete(context);
					// Makes later getUserInfo calls report scuss false with an empty userInfo.
					Configure.isLoginType=false;
					JSONObject json = new JSONObject();
					json.put("scuss", true);
					Toast_Util.ToastString(context, "退出用户成功");
					callbacks.callback(json);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		//获取验证码的接口
		webViewClient.registerHandler("gainMessageCode", new WVJBHandler() {

			@Override
			public void request(Object datas, WVJBResponseCallback callbacks) {
				Log.i(TAG, "handler = login, data from web = " + datas);
				try {
					gainMessageCodeCallback=callbacks;
					JSONObject jsonObject = new JSONObject(datas.toString());
					String telePhone = jsonObject.getString("telePhone");
					// 获取验证码
					String function = "AppRegisterMessage";  // 接口名称
					JSONObject data = new JSONObject();  // 参数json对象
					data.put("TelePhone", telePhone);   // 参数
					HttpPostThread httpPostThread = new HttpPostThread(  // 异步请求线程
							context, "http://api.example/Account.ashx", function, data,
							verCodeHandler, true);
					httpPostThread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		//验证验证码的接口
		webViewClient.registerHandler("checkCode", new WVJBHandler() {

			@Override
			public void request(Object datas, WVJBResponseCallback callbacks) {
				Log.i(TAG, "handler = login");
				// 验证验证码
				try {
					checkCodeCallback=callbacks;
					JSONObject jsonObject = new JSONObject(datas.toString());
					String telePhone = jsonObject.getString("telePhone");
					String validCode = jsonObject.getString("validCode");
					String function = "AppCheckPhoneCode";
					JSONObject data2 = new JSONObject();
					data2.put("TelePhone", telePhone);
					data2.put("MessageCode", validCode);		
					/**
					 * 验证验证码 checkVerCodeHandler: 处理方法
					 */
					HttpPostThread httpPost = new HttpPostThread(context,
							"http://api.example/Account.ashx", function, data2,
							checkVerCodeHandler, true);
					httpPost.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		//找回密码的接口
		webViewClient.registerHandler("resetPassWord", new WVJBHandler() {

			@Override
			public void request(Object datas, WVJBResponseCallback callbacks) {
				Log.i(TAG, "handler = login");
				// 忘记密码
				try {
					resetPassWordCallback=callbacks;
					JSONObject jsonObject = new JSONObject(datas.toString());
					String telePhone = jsonObject.getString("telePhone");
					// The page's messageCode key is sent to the service as MessageCode.
					String validCode = jsonObject.getString("messageCode");
					String PassWord  = jsonObject.getString("PassWord");
					String function = "AppResetPassWord";
					JSONObject data2 = new JSONObject();
					data2.put("TelePhone", telePhone);
					data2.put("PassWord", PassWord);
					data2.put("MessageCode", validCode);
					HttpPostThread httpPost = new HttpPostThread(context,
							"https://api.example/Account.ashx", function, data2,
							resetPassWordHandler, true);
					httpPost.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		//检测电话号码是否存在的接口
		webViewClient.registerHandler("checkPhone", new WVJBHandler() {

			@Override
			public void request(Object datas, WVJBResponseCallback callbacks) {
				Log.i(TAG, "handler = login, data from web = " + datas);
				try {
					// 1.将手机号发送到服务器
					checkPhoneCallback=callbacks;
					JSONObject jsonObject = new JSONObject(datas.toString());
					String telePhone = jsonObject.getString("telePhone");
					// 检测电话号码是否存在
					String function = "CheckPhone";
					JSONObject data = new JSONObject();
					try {
						// The inner try covers only building and starting the post. A failure
						// here, like a parsing failure in the outer try, is printed and leaves the
						// page without a reply.
						data.put("TelePhone", telePhone);
						HttpPostThread httpPostThread = new HttpPostThread(
								context, "http://api.example/Account.ashx", function, data,
								checkPhoneHandler, true);
						httpPostThread.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		//提交注册信息的接口
		webViewClient.registerHandler("register", new WVJBHandler() {

			@Override
			public void request(Object datas, WVJBResponseCallback callbacks) {
				Log.i(TAG, "handler = login");
				//提交注册信息
				try {
					registerCallback=callbacks;
					JSONObject jsonObject = new JSONObject(datas.toString());
					String userName = jsonObject.getString("userName");
					String passWord = jsonObject.getString("passWord");
					String messageCode = jsonObject.getString("messageCode");
					JSONObject data = new JSONObject();
					String function = "AppRegister";
					data.put("UserName", userName);
					data.put("PassWord", passWord);
					data.put("MessageCode", messageCode);
					HttpPostThread httpPostThread = new HttpPostThread(context,
							"https://api.example/Account.ashx", function, data, regHandler,
							true);
					httpPostThread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// 提交意见
		webViewClient.registerHandler("sendYj", new WVJBHandler() {

			@Override
			public void request(Object datas, WVJBResponseCallback callbacks) {
				Log.i(TAG, "handler = login, data from web = " + datas);
				try {
					feedBackCallback = callbacks;
					JSONObject jsonObject = new JSONObject(datas.toString());
					String yjCont = jsonObject.getString("yjCont");
					String function = "InsertFeedBack";
					JSONObject data2 = new JSONObject();
					// QQ is sent empty, and the phone is the userPhone preference that
					// loginHandler saves.
					data2.put("QQ", "");
					data2.put("Phone", Utils.sharePreGet(context, "userPhone"));
					data2.put("Content", yjCont);

					HttpPostThread httpPostThread2 = new HttpPostThread(
							context, "http://api.example/Query.ashx", function, data2,
							feedBackHandler, true);
					httpPostThread2.start();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	
	// 登陆的handler
	Handler loginHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// The defaults describe success. Codes 1 to 3 from the platform listener only toast
			// and keep these values, so the page is told scuss true with no userInfo.
			JSONObject json = new JSONObject();
			String errorMsg = "登陆成功";
			
			boolean scuss = true;
			// 返回码是０时，为登陆成功
			if (msg.what == 0) {
				try {
					// msg.obj is turned into text with + "" and parsed. A reply missing any field
					// read below makes getString throw, and the reply becomes scuss false with the
					// failure text.
					JSONObject responseData = new JSONObject(msg.obj + "");
					Log.i("LoginActivity--handler", responseData.toString());
					// 保存用户信息
					Utils.sharePreSave(context, "userID",
							responseData.getString("UserID"));
					Utils.sharePreSave(context, "userName",
							responseData.getString("UserName"));
					Utils.sharePreSave(context, "userPassword", password);
					Utils.sharePreSave(context, "userNum",
							responseData.getString("UserNum"));
					Utils.sharePreSave(context, "useInfo",
							responseData.getString("UseInfo"));
					Utils.sharePreSave(context, "userPhone",
							responseData.getString("UserPhone"));
					Utils.saveUserInfo(context, Utils.getUserinfo(context));
					//将登陆状态设置为ｔｒｕｅ即已登陆
					Configure.isLoginType=true;
					json.put("userInfo", Utils.getUserInfoJson(context));
					// 启动用户状态服务
					if (!Utils.isEmpty(responseData.getString("UserNum"))
							&& !Utils.isEmpty(responseData
									.getString("UserName"))
							&& !Utils.isEmpty(password)) {
						// UserStateService is started only when Utils.isEmpty reports none of
						// UserNum, UserName and the saved password as empty. Otherwise the login
						// still succeeds, without the service.
						context.startService(new Intent(context,
								UserStateService.class));
					}
				} catch (Exception e) {
					e.printStackTrace();
					errorMsg = "登陆失败";
					scuss = false;
				}
			} else if (msg.what == MSG_ACTION_ONCANCLE) {
				// These platform events carry a Platform or Throwable in msg.obj, not JSON. That
				// is why they are kept apart from the parsing branch for code 0.
				Toast.makeText(context, "取消111", Toast.LENGTH_SHORT).show();
			} 	else if (msg.what == MSG_ACTION_ONCOMPLETE) {
				Toast.makeText(context, "成功111", Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == MSG_ACTION_ONERR) {
				// For errors, msg.obj is the Throwable and arg2 the platform action code, and both
				// appear in the toast.
				Toast.makeText(context, "失败111" + msg.obj+msg.arg2, Toast.LENGTH_LONG).show();
			} else {
				// 返回码出错
				if (msg.obj.toString().contains("不存在")) {
					// A service message containing 不存在 ("does not exist") is replaced by a prompt
					// to register first. Any other message is passed on as it is.
					errorMsg = "您的账号未注册，请先注册";
				} else {
					errorMsg = msg.obj + "";
				}
				scuss = false;
			}

			try {
				
				json.put("scuss", scuss);
				json.put("errorMsg", errorMsg);
				// If the page has never sent a login request, loginCallback is null here. The
				// exception is caught and printed, and nothing is sent.
				loginCallback.callback(json);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Returning false lets Handler.handleMessage run as well, which does nothing for a
			// plain Handler.
			return false;
		}
	});
	
	// 修改密码的handler
	Handler handler_ModifyPsw = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			boolean scuss = true;
			String errorMsg = "密码修改成功";
			try {
				// Code 0 is success; any other code uses the server's msg.obj text as the error
				// message.
				if (msg.what == 0) {
					scuss = true;
				} else {
					errorMsg = msg.obj + "";
					scuss = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "密码修改失败";
				scuss = false;
			}

			try {
				JSONObject json = new JSONObject();
				json.put("scuss", scuss);
				json.put("errorMsg", errorMsg);
				modifyPassWordCallback.callback(json);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}
	});


	// 获取验证码
	Handler verCodeHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			boolean scuss = true;
			String errorMsg = "获取验证码成功";
			// Only -1 is a failure. A reply with any other code, including codes treated as errors
			// by other Handlers here, is reported as a sent code.
			if (msg.what == -1) {
				errorMsg = msg.obj + "";
				scuss = false;
			}
			try {
				JSONObject json = new JSONObject();
				json.put("scuss", scuss);
				json.put("errorMsg", errorMsg);
				gainMessageCodeCallback.callback(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	});
	// 验证验证码的handler
	Handler checkVerCodeHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Starts as failure, so every code except 0 reports this fixed text rather than the
			// server's message.
			boolean scuss = false;
			String errorMsg = "验证码校验失败";
			if (msg.what == 0) {
				scuss = true;
				errorMsg = "验证码校验成功";
			}
			
			try {
				JSONObject json = new JSONObject();
				json.put("scuss", scuss);
				json.put("errorMsg", errorMsg);
				checkCodeCallback.callback(json);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}
	});

	/**
	 * Code 0 replies with state 2 and a not-registered message, and -2 replies scuss false with
	 * state 0. Any other code replies with state 1 and the server's text; for example, what 1
	 * yields scuss true and state 1.
	 */
	Handler checkPhoneHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean scuss =true;
			String errorMsg = "";
			int state =0;
			if (msg.what == 0) {
				errorMsg = "手机号未注册";
				scuss = true;
				state =2;
				
			} else if (msg.what ==-2) {
				errorMsg = msg.obj + "";
				scuss = false;
			} else {
				errorMsg = msg.obj + "";
				scuss = true;
				state =1;
			}
			try {
				JSONObject json = new JSONObject();
				json.put("scuss", scuss);
				json.put("errorMsg", errorMsg);
				json.put("state", state);
				checkPhoneCallback.callback(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	});
	
	//重置密码的handler
	Handler resetPassWordHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Both branches send the server's msg.obj text, so the fixed failure text is never
			// sent. Only scuss tells success from failure.
			boolean scuss = false;
			String errorMsg="重置密码失败";
			if(msg.what==0){
				scuss = true;
				errorMsg = msg.obj.toString()+"";
			} else{
				errorMsg = msg.obj.toString()+"";
			}
			try {
				JSONObject json = new JSONObject();
				json.put("scuss", scuss);
				json.put("errorMsg", errorMsg);
				resetPassWordCallback.callback(json);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}
	});
	/**
	 * Same mapping as resetPassWordHandler. Code 0 sets scuss true, and the server text replaces
	 * the fixed 注册失败 text in both cases.
	 */
	Handler regHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			boolean scuss = false;
			String errorMsg="注册失败";
			if (msg.what == 0) {
				scuss = true;
				errorMsg = msg.obj.toString()+"";
			}else{
				errorMsg = msg.obj.toString()+"";
			}
			try {
				JSONObject json = new JSONObject();
				json.put("scuss", scuss);
				json.put("errorMsg", errorMsg);
				registerCallback.callback(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	});
	//意见反馈
	Handler feedBackHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Codes -1 and 101 both reply scuss false, and 101 also toasts the server's text. Any
			// other code sends no reply to the page.
			switch (msg.what) {
			case 0: // 返回正确信息
				Toast.makeText(context, "提交成功，感谢您的宝贵意见和建议！",
						Toast.LENGTH_SHORT).show();
				try {
					JSONObject json = new JSONObject();
					json.put("scuss", true);
					feedBackCallback.callback(json);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case -1: // 返回错误信息
				Toast.makeText(context, "提交失败，请重新尝试", Toast.LENGTH_SHORT)
						.show();
				try {
					JSONObject json = new JSONObject();
					json.put("scuss", false);
					feedBackCallback.callback(json);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 101:
				try {
					JSONObject json = new JSONObject();
					json.put("scuss", false);
					feedBackCallback.callback(json);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(context, msg.obj + "", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
			return false;
		}
	});



	@Override
	public void onCancel(Platform platform, int action) {
		// Platform events are posted as Messages so loginHandler handles them on its own thread.
		// arg2 carries the action code and obj the Platform.
		Message msg = new Message();
		msg.what = MSG_ACTION_ONCANCLE;
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = platform;

		loginHandler.sendMessage(msg);
	}


	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		Message msg = new Message();
		msg.what = MSG_ACTION_ONCOMPLETE;
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = platform;
		
		// The platform account's name and id are only printed. The message sent to loginHandler
		// carries the Platform, not these values, and res is printed after sending.
		String platformName = platform.getName();

		String name = platform.getDb().getUserName();
 		platform.getDb().getUserIcon();
		String userid = platform.getDb().getUserId();
		System.out.println("userid================" + userid);
		System.out.println("name================" + name);
		System.out.println("platformName================" + platformName);
		loginHandler.sendMessage(msg);
		System.out.println(res);		
	}


	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		Message msg = new Message();
		msg.what = MSG_ACTION_ONERR;
		msg.arg1 = 2;
		msg.arg2 = action;
		// The Throwable travels in obj so loginHandler can show it in the error toast.
		msg.obj = throwable;
		System.out.println("onErroronErroronErroronErroronError================" + throwable.toString());
		loginHandler.sendMessage(msg);
	}
	


	/**
	 * Sets this object as the listener first, then drops any saved authorization if the platform
	 * is already valid. showUser(null) then reports its outcome through onComplete, onError or
	 * onCancel above.
	 */
	private void authorize(Platform plat) {
		if (plat != null) {
			
			plat.SSOSetting(false);
			
			plat.setPlatformActionListener(this);
			if (plat.isValid()) {

				plat.removeAccount(true);
			}
			
			if (plat.isClientValid()) {
				System.out.println( "安装了" + plat.getName());
			} else {
				System.out.println("没有安装了" + plat.getName());
			}
			plat.showUser(null);
		}
	}


	/**
	 * Removes the platform account only if it is valid; a null or invalid platform only shows the
	 * not-logged-in toast.
	 */
	public void tuichu(Platform plat){
		if(plat != null && plat.isValid()){
			plat.removeAccount(true);
			Toast.makeText(context, "退出成功", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(context, "还未登录", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Starts a login through LoginApi for the named platform. onLogin only prints the platform
	 * user and the result map, and the returned booleans go back to LoginApi.
	 */
	private void login(String platformName) {
		LoginApi api = new LoginApi();

		api.setPlatform(platformName);

		api.setOnLoginListener(new  OnLoginListener() {		
			@Override
			public boolean onLogin(Platform platform, HashMap<String, Object> res) {
				String name = platform.getDb().getUserName();
 				platform.getDb().getUserIcon();
				String userid = platform.getDb().getUserId();
				System.out.println("userid================" + userid);
				System.out.println("name================" + name);
				// platformName is the enclosing method's parameter, captured by the listener.
				System.out.println("platformName================" + platformName);
				System.out.println(res);
				return false;
			}		
			@Override
			public boolean onRegister(UserInfo info) {
					return true;
			}
		});
		api.login(context);
	}
	



}
