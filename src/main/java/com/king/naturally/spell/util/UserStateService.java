/*
 * Runs a once-a-minute heartbeat for the signed-in user and reacts to the server's reply. A Timer
 * thread builds an encrypted query from the stored user number, user ID and the current time,
 * sends it with GET, and hands each response line to a Handler. That Handler runs on the service's
 * main thread and decodes each line as a hex state code: one state triggers a fresh AppLogin,
 * another clears the stored password and broadcasts a relogin intent. Login replies posted back to
 * the same Handler refresh the stored profile fields, and matching error texts clear the password
 * and broadcast their own intents.
 */
package com.king.naturally.spell.util;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UserStateService extends Service {

	private Timer timer;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Repeated start commands reuse the existing Timer, so only one heartbeat schedule exists
		// until onDestroy cancels it.
		if (timer == null) {

			timer = new Timer();

			// The first run is immediate, and each later run follows 60000 ms (one minute) after
			// the previous one.
			timer.schedule(task, 0, 60000);
		}
		

		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}
	
	/**
	 * 用户签到
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			//心跳包（1分钟）
			if((Utils.sharePreGet(getApplicationContext(), "userName")!=null && !"".equals(Utils.sharePreGet(getApplicationContext(), "userName"))) && 
					(Utils.sharePreGet(getApplicationContext(), "userPassword")!=null && !"".equals(Utils.sharePreGet(getApplicationContext(), "userPassword")))
					&&(Utils.sharePreGet(getApplicationContext(), "userNum")!=null && !"".equals(Utils.sharePreGet(getApplicationContext(), "userNum")))){
				// Reached only when userName, userPassword and userNum are all stored and
				// non-empty; otherwise the tick does nothing.
				HttpURLConnection httpUrlConn=null;
				Message msg = new Message();

				try {

					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String date =formatter.format(new Date());

					// The plain text is userNum, userID and the formatted local time joined with
					// "|", for example "N|ID|yyyy-MM-dd HH:mm:ss".
					String aes_unumpwdinfo = Utils.sharePreGet(getApplicationContext(), "userNum")+"|"+
							Utils.sharePreGet(getApplicationContext(), "userID")+"|"+date;
					String aes_encode  = AESOperator.Encrypt(aes_unumpwdinfo,"YOUR_AES_KEY_16B","1234567890abcdef");
					// 将+号编码替换，否则会在服务器端被转换为空格
					aes_encode = aes_encode.replace("+", "%2B").replace("/", "%2F").replace("=", "%3D");
					if(Utils.isNetworkAvailable(getApplicationContext())){
						//已经连接上网络
						URL url = new URL("http://server.example/UserState.ashx"+"?unum="+URLEncoder.encode(aes_encode, "UTF-8"));
						httpUrlConn = (HttpURLConnection) url.openConnection();
						// 设置Http请求的方法，默认是GET方式
						httpUrlConn.setRequestMethod("GET");
						// 设置是否向HttpURLConnection输出
						httpUrlConn.setDoOutput(false);
						// 设置是否从HttpUrlConnection读入，默认情况下是true
						httpUrlConn.setDoInput(true);
						// 设置是否使用缓存
						httpUrlConn.setUseCaches(false);
						// 设置连接超时的毫秒数
						httpUrlConn.setConnectTimeout(5000);
						httpUrlConn.setReadTimeout(5000);

						String str_Response;
						// 读取服务器返回的数据
						BufferedReader bufferReader = new BufferedReader(new InputStreamReader(httpUrlConn.getInputStream()));
						// Each line becomes its own message with what 10, and a new Message is
						// made after every send because a Message that has been sent cannot be
						// sent again.
						while (true) {
							str_Response = bufferReader.readLine();
							if (str_Response == null) {
								break;
							} else {
								msg.what = 10;
								msg.obj = str_Response;
								handler.sendMessage(msg);
								msg = new Message();
							}
						}
						httpUrlConn.getInputStream().close();
					}

				} catch (Exception e) {
					// Only errors whose text contains "Timeout" or "Connect" are reported to the
					// Handler; other failures are just logged.
					if(e.toString().contains("Timeout") || e.toString().contains("Connect")){
						msg.what = -1;
						msg.obj="连接服务器超时，请重试";
						handler.sendMessage(msg);
					}
					e.printStackTrace();
					if(httpUrlConn!=null){
						httpUrlConn.disconnect();
					}
				}
			}
			
		}
	};
	
	/**
	 * 服务器返回数据处理
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			try{
				switch (msg.what) {
				case 10:
					// The line is parsed as hex, so "1000" gives 4096 and "2000" gives 8192; a
					// line that is not hex throws and is only logged.
					Integer stateCode =  Integer.valueOf(msg.obj.toString(),16);
					// Example: 4096 & 49152 is 0, so the inner checks run; "C000" (49152) fails
					// this test and is ignored.
					if((stateCode & 49152) == 0){		
						if((stateCode & 12288) == 4096){ //密码被改
							String username = Utils.sharePreGet(getApplicationContext(), "userName");// 获取缓存中存储的账号
							String psw = Utils.sharePreGet(getApplicationContext(), "userPassword");// 获取缓存中存储的密码
							if (username != null && psw != null) { // 账号和密码不为空，进行登录
								//发送Function：AppLogin进行登录
								String function = "AppLogin";
								JSONObject data = new JSONObject();
								data.put("UserName", username);
								data.put("PassWord", psw);
								data.put("MachineCode", "1234455");
								data.put("MachineModel", "Android");
								// The login reply comes back to this same Handler, where case 0 or
								// case -1 handles it.
								new HttpPostThread(UserStateService.this,"https://server.example/Account.ashx",function, data,handler,false).start();
							}
						}
						// Example: 8192 & 12288 is 8192, so the stored password is removed before
						// the relogin broadcast is sent.
						if((stateCode & 12288) == 8192){ //被踢下线
							Utils.sharePreRemo(getApplicationContext(), "userPassword");
							Intent intent2 =new Intent("com.king.naturallyspell.relogin");
							sendBroadcast(intent2);
						}
					}
					
					break;
				case -1:
					// The timeout text that the heartbeat task posts matches neither check, so it
					// changes nothing here.
					if(msg.obj.toString().contains("密码错误")){
						Utils.sharePreRemo(getApplicationContext(), "userPassword");
						Intent intent2 =new Intent("com.king.naturallySpell.wrongpsw");
						sendBroadcast(intent2);
					}
					if(msg.obj.toString().contains("不存在或已被禁用")){ //用户不存在或已被禁用
						Utils.sharePreRemo(getApplicationContext(), "userPassword");
						Intent intent2 =new Intent("com.king.naturallySpell.nouser");
						sendBroadcast(intent2);
					}
					break;
				case 0:
					// getString throws when a key is missing, which skips the remaining saves; the
					// keys saved before that point stay updated.
					JSONObject data = new JSONObject(msg.obj.toString());
					String UserEmail =data.getString("UserEmail");
					// An empty value or the literal text "null" removes any stored email instead
					// of saving it.
					if (UserEmail!=null && !UserEmail.equals("null") && !UserEmail.equals("")) {
						Utils.sharePreSave(getApplicationContext(), "userEmail", UserEmail);
					}else{
						Utils.sharePreRemo(getApplicationContext(), "userEmail");
					}						
					Utils.sharePreSave(getApplicationContext(), "useInfo", data.getString("UseInfo"));
					Utils.sharePreSave(getApplicationContext(), "userNum", data.getString("UserNum"));
					Utils.sharePreSave(getApplicationContext(), "userSchool", data.getString("UserSchool"));
					Utils.sharePreSave(getApplicationContext(), "userClass", data.getString("UserGrade"));
					Utils.sharePreSave(getApplicationContext(), "userPhone", data.getString("UserPhone"));	
					Utils.sharePreSave(getApplicationContext(), "userName", data.getString("UserName"));	
					break;
				default:
					break;
				}
			}catch (Exception e){
				e.printStackTrace();
			}
				
		return false;
		}
	});
	
}
