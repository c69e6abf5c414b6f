/*
 * Sends one JSON-wrapped POST through xUtils as soon as an instance is built, and reports the
 * outcome to the caller's Handler as a Message. The request body is a single Form field holding a
 * JSON object whose Data member is the caller's JSON as a string. Replies arrive asynchronously on
 * the xUtils callbacks. Those callbacks post 1048582 with Data on success, 1048583 with ErrorMsg
 * or the offline text, and 1048585 on failure.
 */
package com.king.naturally.spell.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.king.naturally.spell.R;
import com.king.naturally.spell.application.SysApplication;
import com.king.naturally.spell.widget.ProgressDialogLoading;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPostRequest {
	private JSONObject data;
	private String function;
	private String url;

	private Context context;
	private Handler handler; 
	private final String TAG=HttpPostRequest.class.getSimpleName();
	public HttpPostRequest(Context context,String function,String url,JSONObject data,Handler handler) {
		this.context=context;
		this.function=function;
		this.url=url;
		this.data=data;
		this.handler=handler;
		// The request fires from the constructor, so the handler must be ready to receive before
		// the object is created.
		startRequest();
	}
	private void startRequest()
	{
		RequestParams params = new RequestParams();
		JSONObject form=new JSONObject();
		try {
			if (Utils.isNetworkAvailable(context)) {
			    form.put("ID", "");
				form.put("Function", function);
				form.put("Data", data.toString());
				params.addBodyParameter(new BasicNameValuePair("Form",form.toString()));
				HttpUtils	httpUtils = new SysApplication().getHttpUtils() ;
			  	// Both the socket and connection timeouts are 5000 ms; either expiring lands in
			  	// onFailure.
			  	httpUtils.configSoTimeout(5000);
				httpUtils.configTimeout(5000);
				httpUtils.send(HttpRequest.HttpMethod.POST,url, params,
						
						new RequestCallBack<String>() {
					@Override
							public void onFailure(HttpException error, String msg) {
							Log.d(TAG, "连接失败！");
							Message message=new Message();
							message.what=1048585;
							// 404 and 500 get one text. Otherwise the exception text is scanned
							// for Timeout or Connect, so a refused connection and a timeout share
							// one message.
							if (error.getExceptionCode()==404||error.getExceptionCode()==500) {
								message.obj="服务器地址不存在";
							}else if(error.toString().contains("Timeout")||error.toString().contains("Connect")){
								message.obj="数据请求超时，请重试";
							}else{
								message.obj= "获取数据失败";
							}
							ProgressDialogLoading.dismissDialog();
							handler.sendMessage(message);
					}
							
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								ProgressDialogLoading.dismissDialog();
								try {
									String result=responseInfo.result;							
									if (result!=null) {
										Log.d(TAG, "result: "+result);
										JSONObject jsonObject=new JSONObject(result);
										Message message=new Message();
									   if (jsonObject.getBoolean("Success")) {
												message.what=1048582;
												message.obj=jsonObject.getString("Data");
										} else {
											message.obj=jsonObject.getString("ErrorMsg");
											message.what=1048583;
										}
									   handler.sendMessage(message);
								  }
								} catch (Exception e) {
									e.printStackTrace();
									// Unparsable JSON or a missing Success, Data or ErrorMsg key
									// ends here as 1048585 with no obj. onFailure, by contrast,
									// sets a text in each of its branches.
									handler.sendEmptyMessage(1048585);
								}
							}
				});
		}else{
			Message message=new Message();
			message.obj=context.getResources().getString(R.string.str_network_inavailable);
			message.what=1048583;
			handler.sendMessage(message);
		}
	}
		catch (JSONException e) {				
				// Only building the form can throw here, and then no request is sent.
				e.printStackTrace();
			}
		
	}
	
	

}
