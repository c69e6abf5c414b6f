/*
 * Checks the server for a newer version of one course's resources, then downloads, unzips and
 * records each update package in turn. The constructor posts a CheckUpdate request whose reply,
 * like every later download, network and unzip event, comes back as a message to handlerVersion,
 * which drives the whole sequence from one thread. Packages are fetched one at a time:
 * startDownload picks the entry, download checks the network type, downloading starts the HTTP
 * transfer, and the unzip result either starts the next entry or ends the run. On mobile data the
 * transfer is cancelled until the user agrees, and permissionNotWifi then holds that choice for
 * the rest of the run.
 */
package com.king.naturally.spell.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.king.naturally.spell.R;
import com.king.naturally.spell.bean.CourseInfo;
import com.king.naturally.spell.config.Configure;
import com.king.naturally.spell.dao.CourseInforProcess;
import com.king.naturally.spell.widget.MyProgressBar_Horizontal;
import com.king.naturally.spell.widget.ProgressDialogLoading;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the "not on WIFI" prompt built in onMobile.
 */
public class Update_Res implements DialogInterface.OnClickListener{
	private Activity activity;
	private Handler refreshHandler;
	private Message dialogMsg;
	private AlertDialog dialog;
	private HttpHandler<File> downloadHandler;
	private CourseInfo courseInfo;
	private int type;
	/**
	 * Package entries from the CheckUpdate reply; startDownload reads them from the end of the
	 * array backwards.
	 */
	private JSONArray list;
	private int length;
	/**
	 * Zero-based index of the package in progress; it only grows in the unzip-result case.
	 */
	private int currNum;
	private CourseInforProcess processer;
	private boolean permissionNotWifi = false; //在移动网络下是否继续下载
	private View layout;
	private MyProgressBar_Horizontal progressBar;
	private TextView tv_update_res;
	
	/**
	 * Created at field initialisation, so it takes the Looper of the thread that constructs
	 * Update_Res; that thread must have one, and every case below then runs there in posting
	 * order.
	 */
	Handler handlerVersion =new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			try{
				switch (msg.what) {
				case 0://获取更新信息成功
					JSONObject data = new JSONObject(msg.obj.toString());
					type = data.getInt("UpdateType");
					list = data.getJSONArray("CourseList");
					// For an incremental update every entry is a package (three entries give
					// length 3); any other type downloads only one.
					if(type == 0){ //增量包
						length = list.length();
					}else{
						length = 1;
					}
					doByType(data.getInt("TryUpdate"));
					break;
				case 1://下载进度变化
					progressBar.setProgress(msg.arg1);
					break;
				case -11://连接被拒绝
					if(dialog != null){
						dialog.dismiss();
						Toast.makeText(activity, R.string.str_network_inavailable, Toast.LENGTH_SHORT).show();
					}
					break;
				case -1://异常
					Toast.makeText(activity, R.string.str_network_inavailable, Toast.LENGTH_SHORT).show();
					break;
				case 100://继续下载
					startDownload(0);
					break;
				case -12://文件不存在
					if(dialog != null){
						dialog.dismiss();
					}
					Toast.makeText(activity, "该版本资源不存在，请联系客服或尝试其它版本", Toast.LENGTH_SHORT).show();
					break;
				case -10://完成一个下载，接下来解压并更新
					// currNum + 1 turns the zero-based index into a count, so the first package
					// reads as 1 of length.
					tv_update_res.setText("（第"+(currNum+1)+"个下载完成，正在解压，共"+length+"个）");
					new Check_UnZip(activity, courseInfo,handlerVersion,null).start();
					break;
				case 10://开始下载
					if(tv_update_res == null){
						// Views are looked up once, on the first start message; onStart inflates
						// layout before it sends message 10, so layout is not null here.
						progressBar = (MyProgressBar_Horizontal) layout.findViewById(R.id.pb_update_res);
						tv_update_res = (TextView) layout.findViewById(R.id.tv_update_res);
					}
					progressBar.setProgress(0);
					tv_update_res.setText("（正在下载第"+(currNum+1)+"个，共"+length+"个）");
					break;
				case 1048578://解压更新结果
					ProgressDialogLoading.dismissDialog();
					// An arg1 of 1 is treated as success; any other value deletes the download
					// record and ends the run.
					if(msg.arg1 == 1){
						processer.update(courseInfo);
						// With length 3, currNum moves 0 to 1 to 2, and only after the third
						// package is refreshHandler told with message 0.
						if(currNum < length-1){
							currNum++;
							startDownload(currNum);
						}else{
							if(dialog != null){
								dialog.dismiss();
								refreshHandler.sendEmptyMessage(0);
								Toast.makeText(activity, "更新成功", Toast.LENGTH_SHORT).show();
							}
						}
					}else{
						if(dialog != null){
							dialog.dismiss();
						}
						processer.deleteDownload(courseInfo.getID(), false);
						Toast.makeText(activity, "更新失败，请稍后重新下载", Toast.LENGTH_SHORT).show();
					}
					break;
				case 1048580: //空间不足
					if(dialog != null){
						dialog.dismiss();
					}
					Toast.makeText(activity, "剩余空间不足", Toast.LENGTH_SHORT).show();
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
	
	public Update_Res(Activity activity, Handler refreshHandler,CourseInfo courseInfo){
		this.activity = activity;
		this.refreshHandler = refreshHandler;
		this.courseInfo =courseInfo;
		processer = new CourseInforProcess(activity);
		String function ="CheckUpdate";
		if(courseInfo != null && courseInfo.getID() != null && courseInfo.getVersion() != null){
			JSONObject data = new JSONObject();
			try {
				data.put("Version", courseInfo.getVersion());
				data.put("OtherID",courseInfo.getID());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			new HttpPostThread(activity,"https://server.example/Query.ashx",function,data,handlerVersion,true).start();
		}
	}
	
	/**
	 * 根据更新类型做不同的处理（增量包和完整包）
	 */
	private void doByType(int isForce){
		try{
			switch (type) {
			case 0://增量包
			case 1://完整包 告诉用户更新xx资源的包，是否现在进行更新？（确定还是取消？）
				// Types 0 and 1 share the same prompt; isForce equal to 1 is passed as true, and
				// an unknown type shows nothing.
				DialogUtil.showUpdateDialog(activity,handlerVersion,isForce==1,courseInfo.getCourseName(),1);
				break;
			default:
				break;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		
	}
	
	
	private void startDownload(int count){
		try {
			// Count 0 maps to the last entry, so with three entries the order is index 2, 1, then
			// 0; a full update has length 1 and reads index 0.
			JSONObject jsOb = list.getJSONObject(length - 1 - count);
			// An incremental entry uses its Complete URL and MD5 when both are non-empty,
			// otherwise it falls back to the Update pair; a missing key throws and is only logged.
			if(type == 0 && !"".equals(jsOb.getString("CompleteURL")) && !"".equals(jsOb.getString("CompleteMD5"))){
				courseInfo.setDownloadURL(jsOb.getString("CompleteURL"));
				courseInfo.setMD5(jsOb.getString("CompleteMD5"));
				System.out.println("增量包更新的版本号："+jsOb.getString("Version"));
				download();
			}else if(!"".equals(jsOb.getString("UpdateURL")) && !"".equals(jsOb.getString("UpdateMD5"))){
				courseInfo.setDownloadURL(jsOb.getString("UpdateURL"));
				courseInfo.setMD5(jsOb.getString("UpdateMD5"));
				System.out.println("完整包更新的版本号："+jsOb.getString("Version"));
				download();
			}else{
				handlerVersion.sendEmptyMessage(-12);
			}
			// Set after the transfer is started, so the version that processer.update later
			// receives is the one of the entry being downloaded.
			courseInfo.setVersion(jsOb.getString("Version"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 先判断网络，然后开始下载
	 */
	private void download(){
		// No active network gives -1 and stops here with only a toast; network types other than
		// mobile and WIFI download without asking.
		switch (getNetworType()) {
		case -1:
			Toast.makeText(activity, R.string.str_network_inavailable, Toast.LENGTH_SHORT).show();
			break;
		case ConnectivityManager.TYPE_MOBILE:
			if(!permissionNotWifi){
				onMobile();
			}else{
				downloading();
			}
			break;
		case ConnectivityManager.TYPE_WIFI:
			downloading();
			break;
		default:
			downloading();
			break;
		}
	}
	
	
	/**
	 * 开始下载资源包
	 */
	private void downloading(){
		if(dialogMsg == null){
			dialogMsg = new Message();
		}
		
		HttpUtils http = new HttpUtils();
		Utils.getExternalSdCardPath(Configure.folder_Temp);
		// The temp file is named after the package MD5, and the same path is stored on courseInfo
		// for the unzip step.
		final String targetFile = Configure.folder_Temp +courseInfo.getMD5()+".zip";
		courseInfo.setZipPath(targetFile);
		
		// In xUtils, the two flags are autoResume (true) and autoRename (false), and 200 is the
		// interval in milliseconds between onLoading calls.
		downloadHandler = http.download(courseInfo.getDownloadURL(), targetFile,true, false,new RequestCallBack<File>(200) {
			
			
			@Override
			public void onStart() {
				// The progress dialog is built only for the first package and reused for every
				// later one in the run.
				if(dialog == null){
					dialog = new AlertDialog.Builder(activity,R.style.CustomDialog).create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					dialog.show();
					layout = LayoutInflater.from(activity).inflate(R.layout.fragment_update_progress,null);
					layout.findViewById(R.id.tv_update_res).setVisibility(View.INVISIBLE);
					layout.setAlpha(50);
					TextView tv = (TextView)layout.findViewById(R.id.tv_updating_title);
					tv.setText(courseInfo.getCourseName());
					dialog.setContentView(layout);
				}
				
				handlerVersion.sendEmptyMessage(10);

			}
			
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				// The network is checked again on every progress tick, so dropping from WIFI to
				// mobile data mid-transfer cancels it and asks, unless the user has already
				// agreed.
				if(getNetworType() == ConnectivityManager.TYPE_WIFI || permissionNotWifi){//wifi状态或已允许移动网络下载
					dialogMsg =handlerVersion.obtainMessage();
					dialogMsg.what = 1;
					// Example: 512 of 2048 bytes gives 51200 / 2048 = 25 percent.
					dialogMsg.arg1 = Math.round(current*100/total);
					handlerVersion.sendMessage(dialogMsg);
				}else{
					onMobile();
				}
			}
			
			
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				dialogMsg = handlerVersion.obtainMessage();
				dialogMsg.obj = targetFile;
				dialogMsg.what = -10;// 完成一个下载，下个通知解压缩
				handlerVersion.sendMessage(dialogMsg);
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				if(msg.contains("refused")){
					handlerVersion.sendEmptyMessage(-11);
				}else if(msg.contains("Not Found")){ //文件不存在
					handlerVersion.sendEmptyMessage(-12);
				}else if(msg.contains("completely")){
					dialogMsg = handlerVersion.obtainMessage();
					dialogMsg.obj = targetFile;
					dialogMsg.what = -10;// 完成一个下载，下个通知解压缩
					handlerVersion.sendMessage(dialogMsg);
				}else{
					handlerVersion.sendEmptyMessage(-11);
				}
				
			}
		});
		
	}
	
	/**
	 * 获取网络类型：没有网络，wifi网络，数据网络
	 * @return
	 * -1没有网络，否则为NetworkInfo.getType()的值（0数据网络，1WIFI网络）
	 */
	private int getNetworType() {
		// Returns ConnectivityManager.TYPE_MOBILE (0) or TYPE_WIFI (1), the type of any other
		// active network, or -1 when none is active.
		int netType = -1;
		ConnectivityManager connMana = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMana.getActiveNetworkInfo();
		if(info != null){
			netType = info.getType();
		}
		return netType;
	}
	
	/**
	 * 在移动网络下
	 */
	private void onMobile(){
		// The running transfer is cancelled before prompting; choosing download starts it again
		// through downloading() with the same URL and target.
		if (downloadHandler != null) {
			downloadHandler.cancel();
		}
		
		AlertDialog.Builder myDialog = new AlertDialog.Builder(activity);
		myDialog.setMessage("当前不是WIFI网络，确定下载？");
		myDialog.setPositiveButton("下载",this);
		myDialog.setNegativeButton(R.string.str_cancel,this);
		myDialog.show();
	}

	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE://在移动网络下继续下载
			// Recorded before restarting, so later progress ticks on mobile data no longer prompt.
			permissionNotWifi = true;
			downloading();
			dialog.dismiss();
			break;
		case AlertDialog.BUTTON_NEGATIVE:
			// Only the prompt is cancelled here; the transfer was already stopped in onMobile, so
			// the progress dialog is closed as well.
			dialog.cancel();
			if(this.dialog != null){
				this.dialog.dismiss();
			}
			break;
		}
	}

}
