/*
 * Hosts the app's H5 front end in a WebView and wires it to native services. onCreate builds the
 * UI handler, the view and the JavaScript bridge registers, then starts a worker thread that
 * unzips the bundled H5 archive and posts a result code back to the handler, which loads the index
 * page or the 404 page, or shows an error. It also starts resource and app update checks, binds a
 * network-state service whose changes reach the download bridge, and listens for incoming calls to
 * pause audio. onStart and onResume restore login state from shared preferences, retry pending
 * payments, and answer account-state broadcasts by sending the user to the login page.
 */
package com.king.naturally.spell.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.king.naturally.spell.R;
import com.king.naturally.spell.bean.CourseInfo;
import com.king.naturally.spell.config.Configure;
import com.king.naturally.spell.controller.DownloadHandlerRegister;
import com.king.naturally.spell.controller.EvaluateHandlerRegister;
import com.king.naturally.spell.controller.LoginHandlerRegister;
import com.king.naturally.spell.controller.SaveDateHandlerRegister;
import com.king.naturally.spell.controller.UserPermissionsRegister;
import com.king.naturally.spell.controller.VipHandlerRegister;
import com.king.naturally.spell.dao.CourseInforProcess;
import com.king.naturally.spell.util.DialogUtil;
import com.king.naturally.spell.util.FileUtils;
import com.king.naturally.spell.util.HttpPostThread;
import com.king.naturally.spell.util.ReceiveMsgService;
import com.king.naturally.spell.util.UnzipFromAssets;
import com.king.naturally.spell.util.Update_App;
import com.king.naturally.spell.util.Update_Res;
import com.king.naturally.spell.util.UserStateService;
import com.king.naturally.spell.util.Utils;
import com.king.naturally.spell.util.WVJBWebViewClient;
import com.king.naturally.spell.util.WebViewMod;
import com.king.naturally.spell.widget.ProgressDialogLoading;
import com.king.naturally.spell.widget.Toast_Util;

import java.io.File;

import org.json.JSONObject;

/**
 * 项目主页面
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends BaseActivity {
	/** 调试用标记 */
	public final static String TAG = "MainActivity";
	/**
	 * Points at the activity itself so inner classes, handlers and the unzip thread can pass it as
	 * a Context.
	 */
	private Context context = this;

	/** 下载监听器 */
	private DownloadHandlerRegister downloadHandlerRegister;

	/**
	 * 相关初始化完成后通知H5加载页面
	 */
	private Handler handler;
	/** 线程 */
	private Thread thread;
	/** 程序主页面布局 */
	private RelativeLayout test_title;
	private LinearLayout relativeLayout_bg;
	/** 课程基本信息 */
	private CourseInfo courseInfo;
	/** H5和原生交互监听器的注册类 */
	private VipHandlerRegister vipHandlerRegister;
	/**
	 * 本地缓存的用户信息：userName、userNum、userPassword
	 */
	private String username, usernum, psw;

	/**
	 * 程序升级更新Handler
	 */
	Handler updateAppHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// There are no cases, so every message is ignored; returning false lets Handler fall
			// through to its own empty handleMessage.
			switch (msg.what) {

			default:
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Order matters: the handler must exist before the unzip thread and Update_Res post to it,
		// and initView must create webViewClient before registerHandlers hands it to each
		// register.
		createHandler();
		initView();
		registerHandlers();

		unZipH5Frame(false);

		getCourseInfo();

		// getCourseInfo must run first because Update_Res is given the loaded courseInfo.
		new Update_Res(this, handler, courseInfo);
		new Update_App(this, false, false, updateAppHandler);
		bind();
		createPhoneListener();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG, "回调onNewIntent");
		// Replacing the stored intent lets onResume read the payment errCode carried by the new
		// intent.
		setIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();

		String time = Utils.sharePreGet(context, "long_out_time");

		// Seven days are added to the stored last-use time; if that sum is not later than now, the
		// saved login is wiped, otherwise the time is reset to now, so each resume restarts the
		// seven-day window.
		if (!Utils.isEmpty(time) && !Utils.isEmpty(Utils.sharePreGet(context, "userName"))) {
			long nowTime = Long.parseLong(Utils.getManageDate());
			String expireDate = Utils.addDate(Utils.sharePreGet(context, "long_out_time"), 7);
			long saveTime = Long.parseLong(expireDate);
			// 超过7天未使用则清除登录信息
			if (saveTime <= nowTime) {
				Configure.isLoginType = false;
				Utils.sharePreDelete(context);
			} else {
				Utils.sharePreSave(context, "long_out_time", Utils.getManageDate());
				Configure.isLoginType = true;
			}
		}
		// Pending payments are retried only once the WebView has loaded a page.
		if (!Utils.isEmpty(webView.getUrl())) {
			String orderId = Utils.sharePreGet(getApplicationContext(), "OrderID");
			String payErrCode = Utils.sharePreGet(getApplicationContext(), "pay_ErrCode");
			String gradeID = Utils.sharePreGet(getApplicationContext(), "pay_GradeID");
			System.out.println("王敏打印 =onResume成功 不管在什么页面，开始重新请求订单orderId" + orderId + "errCode" + payErrCode
					+ "gradeID" + gradeID);
			againRequestPaySystem();
		}
		if (getIntent() != null) {
			// 99999999 is the default when the extra is absent, so only intents that carry errCode
			// reach the switch.
			int errCode = getIntent().getIntExtra("errCode", 99999999);
			if (errCode != 99999999) {
				switch (errCode) {
				case 0:
					DialogUtil.showPurchaseFailedDia(context, errCode);
					// Clearing the intent keeps the same purchase dialog from reappearing on the
					// next resume.
					setIntent(null);
					break;

				// For -2, no dialog is shown and the intent is kept.
				case -2:

					break;
				default:
					DialogUtil.showPurchaseFailedDia(context, errCode);
					setIntent(null);
					break;

				}
			}
		}
	}

	/**
	 * Handler 创建
	 */
	private void createHandler() {
		// The unzip thread posts 200 on success, 201 on failure, or 202 when it was started with
		// off set to true; 0 only logs.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					Log.e("更新完后刷新目录", "更新完后刷新目录");
					break;
				// 加载本地资源成功 加载主页
				case 200:
					webView.loadUrl(Configure.HTML_INDEX);
					dismissThread();
					break;
				// 加载本地资源失败
				case 201:
					Toast_Util.ToastString(getApplicationContext(), "系统初始化发错错误");
					dismissThread();
					break;
				// Unlike 200 and 201, this case leaves the progress dialog and thread alone.
				case 202:// 加载404
					webView.loadUrl(Configure.HTML_404);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * 关闭加载本地资源的copy和unzip子线程
	 */
	private void dismissThread() {
		ProgressDialogLoading.dismissDialog();
		try {
			// The worker still saves the version code after posting its result, so join waits for
			// that save to finish.
			thread.interrupt();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解压缩资源文件
	 * 
	 * @param off
	 */
	private void unZipH5Frame(boolean off) {
		int oldVersionCode = Utils.sharePreGet(context, "H5_CDR_SharedName", "H5_ZIP_OK");
		// A stored value of -1 is treated as a first run: a progress dialog is shown and the whole
		// resource root is deleted before unzipping.
		if (-1 == oldVersionCode) {
			ProgressDialogLoading.showDialog(this, "系统正在初始化，请稍后...");
			FileUtils.deleteDir(new File(Configure.folder_Root));// 如果有老版本的资源文件就删除
		}
		// Kept in a field so dismissThread can join it.
		thread = new ThreadInterrupt(off);
		thread.start();
	}

	/**
	 * 线程 将本地H5资源进行解压
	 */
	public class ThreadInterrupt extends Thread {
		private boolean _off = false;

		public ThreadInterrupt(boolean off) {
			_off = off;
		}

		@Override
		public void run() {
			try {
				// 如果是新版本就更新
				int oldVersionCode = Utils.sharePreGet(context, "H5_CDR_SharedName", "H5_ZIP_OK");
				// Example: stored code 3 and app code 4 delete the temp folder and pass true to
				// unZip; once 4 is saved, the next start passes false.
				if (Utils.getVersionCode(MainActivity.this) > oldVersionCode)
					FileUtils.deleteDir(new File(Configure.folder_Temp));
				UnzipFromAssets.unZip(context, "H5Frame.zip", Configure.folder_Res, Utils
						.getVersionCode(MainActivity.this) > oldVersionCode);
				// off is true only when started from wiFiNetworkhandler message 1048627, which
				// makes the UI handler load the 404 page.
				if (_off)
					handler.sendEmptyMessage(202);
				else
					handler.sendEmptyMessage(200);
				// Saved only after a successful unzip, so a failed run leaves the old code and the
				// next launch repeats the work.
				Utils.sharePreSaveInt(context, "H5_CDR_SharedName", "H5_ZIP_OK",
						Utils.getVersionCode(MainActivity.this));
			} catch (Exception e) {
				// Any exception, including one from unZip, skips the version save above.
				handler.sendEmptyMessage(201);
				e.printStackTrace();
			}
		}
	}

	/**
	 * 初始化画面
	 */
	private void initView() {
		test_title = (RelativeLayout) findViewById(R.id.test_title);
		relativeLayout_bg = (LinearLayout) findViewById(R.id.load_bg);

		// H5 页面
		webView = (WebViewMod) findViewById(R.id.webView);
		// 设置WebView是否支持Java Script
		webView.getSettings().setJavaScriptEnabled(true);
		// 设置WebChromeClient
		webView.setWebChromeClient(new WebChromeClient());
		webView.setBackgroundColor(getResources().getColor(R.color.app_bg));

		// WebView debugging is touched only on KitKat or later and only for debuggable builds, and
		// then set from Configure.isH5WebContentsDebuggingEnabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// 判断App是是否是测试模式
			if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
				// 调用此函数的参数为true时表示可以调试WebView
				WebViewMod.setWebContentsDebuggingEnabled(Configure.isH5WebContentsDebuggingEnabled);// true:调试
		}
		// WebView 配置
		// 设置WebViewClient
		webViewClient = new WVJBWebViewClient(webView);
		// 页面加载状态通过wiFiNetworkhandler通知
		webViewClient.webViewLoadFinished(wiFiNetworkhandler);
		// 日志
		webViewClient.enableLogging();
		webView.setWebViewClient(webViewClient);
	}

	/**
	 * 对H5接口处理
	 */
	private void registerHandlers() {
		// 注册下载服务
		downloadHandlerRegister = new DownloadHandlerRegister(context, webViewClient);
		// 注册评测服务
		new EvaluateHandlerRegister(context, webViewClient);
		// 同步客户端本地存储
		new SaveDateHandlerRegister(context, webViewClient);
		// 登录处理
		new LoginHandlerRegister(context, webViewClient);
		// 支付处理
		vipHandlerRegister = new VipHandlerRegister(context, webViewClient, this);
		// Only the download and payment registers are kept in fields, because wiFiNetworkhandler
		// and againRequestPaySystem call them later.
		new UserPermissionsRegister(context, webViewClient, this);
	}

	/**
	 * 获取课程信息对象
	 */
	private void getCourseInfo() {
		CourseInforProcess processer = new CourseInforProcess(this);
		// The course is looked up by the CourseID stored in shared preferences.
		courseInfo = processer.get(Utils.sharePreGet(this, "CourseID"));
	}

	/**
	 * 读取用户信息，启动用户状态服务并注册状态广播
	 */
	@Override
	protected void onStart() {
		super.onStart();
		username = Utils.sharePreGet(getApplicationContext(), "userName");
		usernum = Utils.sharePreGet(getApplicationContext(), "userNum");
		psw = Utils.sharePreGet(getApplicationContext(), "userPassword");
		// The user-state service starts only when name, number and password are all non-empty.
		if (!Utils.isEmpty(username) && !Utils.isEmpty(usernum) && !Utils.isEmpty(psw)) {
			startService(new Intent(this, UserStateService.class));
		}
		// The null check keeps repeated onStart calls from registering a second receiver;
		// onDestroy unregisters it.
		if (receiver == null) {
			receiver = new StateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.king.naturallySpell.nouser");
			filter.addAction("com.king.naturallyspell.relogin");
			filter.addAction("com.king.naturallySpell.wrongpsw");
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Reacts only to CALL_STATE_RINGING; every other call state is ignored.
	 */
	class OnePhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				// 来电
				callRinging();
				break;

			default:
				break;
			}
		}

	}

	/**
	 * 创建来电监听
	 */
	public void createPhoneListener() {
		TelephonyManager telephoneManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		phoneListener = new OnePhoneStateListener();
		// Unregistered in onDestroy by listening again with LISTEN_NONE.
		telephoneManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private OnePhoneStateListener phoneListener;

	/**
	 * 来电后让音频停止
	 */
	private void callRinging() {
		// Asks the H5 side to run its pauseAudio handler; the empty callback ignores any reply.
		webViewClient.callHandler("pauseAudio", null, new WVJBWebViewClient.WVJBResponseCallback() {
			@Override
			public void callback(Object data) {
			}
		});
	}

	private StateReceiver receiver;

	Handler wiFiNetworkhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The webViewClient was given this handler in initView.
			switch (msg.what) {
			// Cases 1 and 2 both forward connectState, which GetState has already updated before
			// sending.
			case 1:
				downloadHandlerRegister.wiFiNetworkOff(connectState);
				break;
			case 2:
				downloadHandlerRegister.wiFiNetworkOff(connectState);
				break;
			// Retries any pending payment, then hides the loading background.
			case 1048624:
				// 不管在什么页面，开始重新请求订单
				againRequestPaySystem();
				relativeLayout_bg.setVisibility(View.GONE);
				break;
			case 1048625:
				test_title.setBackgroundColor(getResources().getColor(R.color.main_df_bg));
				break;
			case 1048626:
				test_title.setBackgroundColor(getResources().getColor(R.color.main_login_bf));
				break;
			case 1048627:
				// Reruns the unzip with off set to true, which ends by loading the 404 page.
				unZipH5Frame(true);
				break;
			default:
				break;
			}
		}
	};

	private class StateReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			// Each registered action stops the user-state service and clears the stored
			// preferences before the dialog is shown.
			stopService(new Intent(getApplicationContext(), UserStateService.class));
			Utils.sharePreDelete(context);
			AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
			// 点击对话框之外不会消失
			dialog.setCancelable(false);
			// Only the message text depends on the action; every branch also marks the user as
			// logged out.
			if (intent.getAction().equals("com.king.naturallyspell.relogin")) {
				dialog.setMessage(R.string.str_relogin);
				Configure.isLoginType = false;

			}
			if (intent.getAction().equals("com.king.naturallySpell.wrongpsw")) {
				dialog.setMessage("密码错误，请重新登录");
				Configure.isLoginType = false;

			}
			if (intent.getAction().equals("com.king.naturallySpell.nouser")) {
				dialog.setMessage("该账号不存在或被禁用，请换用别的账号。如有疑问，请联系自然拼读客服");
				Configure.isLoginType = false;
			}
			dialog.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Clearing history keeps the back button from returning to pages seen before
					// the forced login.
					if (webViewClient != null) {
						webView.clearHistory();
					}
					webView.loadUrl(Configure.HTML_LOGIN);
				}
			});
			dialog.show();
		}

	}

	ReceiveMsgService receiveMsgService;
	/**
	 * Starts as true, so a first report of a connected network sends no message.
	 */
	private boolean connectState = true;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {

		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			receiveMsgService = ((ReceiveMsgService.MyBinder) service).getService();
			receiveMsgService.setOnGetConnectState(new ReceiveMsgService.GetConnectState() {

				public void GetState(boolean connect) {
					// Only changes are forwarded: true to false posts 2 and false to true posts 1.
					if (connectState != connect) {
						connectState = connect;
						Log.i("mylog", "通知网络状态改变:" + connectState);
						if (connectState) {
							wiFiNetworkhandler.sendEmptyMessage(1);
						} else {
							wiFiNetworkhandler.sendEmptyMessage(2);
						}
					}
				}
			});
		}
	};

	private void bind() {
		Intent intent = new Intent(this, ReceiveMsgService.class);
		// BIND_AUTO_CREATE creates the service if needed; the binding is released in unbind from
		// onDestroy.
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * 支付结果
	 */
	Handler paySystemHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 0:
					// msg.obj must hold the JSON text of the server reply; parse errors are caught
					// and only printed.
					JSONObject obj = new JSONObject(msg.obj.toString());
					// On a Success flag the stored VIP data is updated and the dialog is shown
					// with code 0.
					if (obj.getBoolean("Success")) {
						Utils.updateUervip(context, obj);
						DialogUtil.showPurchaseFailedDia(context, 0);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	});

	private void againRequestPaySystem() {
		try {
			String orderId = Utils.sharePreGet(getApplicationContext(), "OrderID");
			String errCode = Utils.sharePreGet(getApplicationContext(), "pay_ErrCode");
			String gradeID = Utils.sharePreGet(getApplicationContext(), "pay_GradeID");
			// All three stored values must be non-empty, otherwise nothing is retried.
			if (!Utils.isEmpty(orderId) && !Utils.isEmpty(errCode) && !Utils.isEmpty(gradeID)) {
				// The stored pay_ErrCode picks the channel: containing weixin posts to the payment
				// server, containing zhifubao goes through the payment register, and anything else
				// does nothing.
				if (errCode.contains("weixin")) {
					String funName = "PaySuccess";
					String stateID = "0002";
					JSONObject json = new JSONObject();
					json.put("OrderID", orderId);
					System.out.println("王敏打印    orderId =" + orderId + " gradeID " + gradeID + "支付方式"
							+ errCode);
					json.put("State", stateID);
					json.put("OtherID", gradeID);
					// The reply from the PaySuccess call is handed to paySystemHandler.
					HttpPostThread thread = new HttpPostThread(this, "https://payment.example/Pay.ashx",
							funName, json, paySystemHandler, false);
					thread.start();
				} else if (errCode.contains("zhifubao")) {// 支付宝支付
					System.out.println("王敏打印" + "orderId =" + orderId + " gradeID " + gradeID + "支付方式"
							+ errCode);
					vipHandlerRegister.zhifubao(orderId, gradeID);
				}
			} else {
				Log.e("mainac_againRequstPay", "王敏打印" + "orderId 数据不全直接返回" + orderId + "errCode" + errCode
						+ "gradeID" + gradeID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// One try wraps every teardown step, so an exception in an early step skips those after
		// it.
		try {
			webView.destroy();
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
			unbind();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unbind() {
		// Must match the bindService call in bind.
		unbindService(serviceConnection);
		Log.i("mylog", "执行unbind()");
	}
}
