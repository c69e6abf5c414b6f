/*
 * Downloads one course archive at a time over HTTP, then hands the finished zip to an unzip step
 * and reports each state change to registered observers. download() starts a request whose
 * callbacks move the course through waiting, downloading and unzipping states. Failures, the
 * mobile-network restart and unzip results arrive as Message codes on handler, which updates the
 * course and notifies observers again. The manager is a singleton, so all callers share one
 * HttpUtils, one current course and one mobile-network permission flag.
 */
package com.king.naturally.spell.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.king.naturally.spell.bean.CourseInfo;
import com.king.naturally.spell.config.Configure;
import com.king.naturally.spell.dao.CourseInforProcess;
import com.king.naturally.spell.util.Check_UnZip;
import com.king.naturally.spell.util.DialogUtil;
import com.king.naturally.spell.util.Utils;
import com.king.naturally.spell.widget.ProgressDialogLoading;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CourseDownloadManager {
	private CourseInforProcess courseInforProcess;
	private static CourseDownloadManager instance;
	/**
	 * Values for a course's downloading state; STATE_ERROR is also used as its H5 zip state,
	 * paired with the text set by setH5ZipStateMsg.
	 */
	public static final int STATE_WAITING = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_NONE = 2;
	public static final int STATE_PAUSED = 3;
	public static final int STATE_DOWNLOADED = 4;
	public static final int STATE_ERROR = 5;
	public static final int STATE_START_UNZIP = 6;  // 准备开始解压
	public static final int STATE_UNZIPING = 7;  // 正在解压
	public static final int STATE_UNZIPED  = 8;  // 安装成功
	public static final int STATE_NETWORK = 9;  //无网络状态

	/**
	 * Used as the request thread pool size, so HttpUtils runs one request at a time.
	 */
	private static final int MAXNUM_THREAD = 1;

	/**
	 * The course of the most recent download() call; cancelDownload and onMobile act on it, not on
	 * the course a callback was created for.
	 */
	private CourseInfo info;
	private List<CourseDownloadObserver> observers = new ArrayList<CourseDownloadObserver>();
	private Context context;
	private HttpUtils httpUtils;
	private Handler handler;	
	/**
	 * Set only through setPermissionNotWifi and never reset here, so once true it holds for every
	 * later download of the singleton.
	 */
	private boolean permissionNotWifi = false;

	public interface CourseDownloadObserver {
		public void onDownloadStateChanged(CourseInfo info);
	}

	/**
	 * Both timeouts and the cache expiry are 5*60*1000 = 300000 ms, five minutes. The no-argument
	 * Handler binds to the constructing thread's Looper, so the manager must be created on a
	 * thread that has one.
	 */
	private CourseDownloadManager(Context pContext) {
		context = pContext;
		httpUtils = new HttpUtils();
		httpUtils.configCurrentHttpCacheExpiry(5*60*1000);
		httpUtils.configTimeout(5*60*1000);
		httpUtils.configSoTimeout(5*60*1000);
		httpUtils.configRequestThreadPoolSize(MAXNUM_THREAD);
		courseInforProcess = new CourseInforProcess(pContext);

		createHandler();
	}
	
	private CourseDownloadManager(Context pContext,Handler pHandler) {
		context = pContext;
		httpUtils = new HttpUtils();
		httpUtils.configCurrentHttpCacheExpiry(5*60*1000);
		httpUtils.configTimeout(5*60*1000);
		httpUtils.configSoTimeout(5*60*1000);
		httpUtils.configRequestThreadPoolSize(MAXNUM_THREAD);
		courseInforProcess = new CourseInforProcess(pContext);

		createHandler();
	}

	/**
	 * The first context passed is kept for the singleton's lifetime; later calls return the same
	 * instance and ignore their context.
	 */
	public static synchronized CourseDownloadManager getInstance(Context pContext) {
		if (instance == null) {
			instance = new CourseDownloadManager(pContext);
		}
		return instance;
	}

	private void createHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// The loading dialog shown here is dismissed only in the 1048578 and 1048580
				// cases.
				case 1048577: // 开始解压
					try {
						ProgressDialogLoading.showDialog(context, "正在解压课程");
						new Check_UnZip(context,(CourseInfo)msg.obj,handler,null).start();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 1048578: // 解压结果
					// arg1 of 1 marks the course installed; -1 and every other value take the same
					// reset path, deleting the download record and marking the course downloaded
					// with an error zip state, and differ only in the message text.
					CourseInfo temp = (CourseInfo) msg.obj;
					if(msg.arg1==1){
						temp.setDownloadingState(CourseDownloadManager.STATE_UNZIPED);
						// notifyDownloadStateChanged persists the course again right after this
						// update.
						new CourseInforProcess(context).update(temp);
						getInstance(context).notifyDownloadStateChanged(temp);
						Toast.makeText(context, "课程安装成功", Toast.LENGTH_SHORT).show();
					}else{
						
						if(msg.arg1 == -1)
						{
							courseInforProcess.deleteDownload(temp.getID(), false);
							temp.clearDownInfo();
							temp.setDownloadingState(CourseDownloadManager.STATE_DOWNLOADED);
							cancelDownload();
							temp.setH5ZipState(CourseDownloadManager.STATE_ERROR);
							temp.setH5ZipStateMsg("安装的过程中出现解密文件失败错误，需要重新安装");
							getInstance(context).notifyDownloadStateChanged(temp);
						}
						else
						{
							courseInforProcess.deleteDownload(temp.getID(), false);
							temp.clearDownInfo();
							temp.setDownloadingState(CourseDownloadManager.STATE_DOWNLOADED);
							cancelDownload();
							temp.setH5ZipState(CourseDownloadManager.STATE_ERROR);
							temp.setH5ZipStateMsg("文件校验失败了，需要重新下载");
							getInstance(context).notifyDownloadStateChanged(temp);
						}
						
					}
					ProgressDialogLoading.dismissDialog();
					break;
				case 1048579: // 允许使用移动网络下载
					// The flag is set before restarting, so the restarted request's onLoading
					// passes the Wi-Fi check.
					getInstance(context).setPermissionNotWifi(true);
					getInstance(context).download((CourseInfo) msg.obj);
					break;
				case 1048580: // 存储空间不足
					CourseInfo tempInfo = (CourseInfo) msg.obj;
					tempInfo.setDownloadingState(CourseDownloadManager.STATE_DOWNLOADED);
					tempInfo.setH5ZipState(CourseDownloadManager.STATE_ERROR);
					tempInfo.setH5ZipStateMsg("您的内存不足，请您清理内存");
					getInstance(context).notifyDownloadStateChanged(tempInfo);
					ProgressDialogLoading.dismissDialog();
					break;
				case 1048581: // 无网络
					CourseInfo temp1 = (CourseInfo) msg.obj;
					temp1.setH5ZipState(CourseDownloadManager.STATE_ERROR);	
					temp1.setH5ZipStateMsg("检测到亲的手机无网络哟~");
					getInstance(context).notifyDownloadStateChanged(temp1);
					break;
				case 1048616: // 下载资源异常
					CourseInfo temp2 = (CourseInfo) msg.obj;
					temp2.setH5ZipState(CourseDownloadManager.STATE_ERROR);	
					temp2.setH5ZipStateMsg("下载的资源异常，请联系客服人员");
					getInstance(context).notifyDownloadStateChanged(temp2);
					break;
				case 1048617: // 用户取消下载
					CourseInfo temp3 = (CourseInfo) msg.obj;
					temp3.setH5ZipState(CourseDownloadManager.STATE_ERROR);	
					temp3.setH5ZipStateMsg("取消下载");
					getInstance(context).notifyDownloadStateChanged(temp3);
					// Observers hear of the cancel before the manager's current request is
					// stopped.
					cancelDownload();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * An observer already in the list by equals is not added again, so it is notified once per
	 * change.
	 */
	public void registerObserver(CourseDownloadObserver observer) {
		synchronized (observers) {
			if (!observers.contains(observer)) {
				observers.add(observer);
			}
		}
	}

	public void unRegisterObserver(CourseDownloadObserver observer) {
		synchronized (observers) {
			if (observers.contains(observer)) {
				observers.remove(observer);
			}
		}
	}

	/**
	 * Observers run while the list is locked, over a copy, so one may unregister from inside its
	 * callback. The info is persisted after every notification.
	 */
	public void notifyDownloadStateChanged(CourseInfo info) {
		synchronized (observers) {
			for (CourseDownloadObserver observer : new ArrayList<CourseDownloadObserver>(observers)) {
				observer.onDownloadStateChanged(info);
			}
		}
		courseInforProcess.update(info);
	}

	/**
	 * One course downloads at a time: a download still running for another course is cancelled
	 * before this one becomes the manager's current info. Each download's callbacks act on its
	 * own course.
	 */
	public synchronized void download(final CourseInfo info) {
		cancelDownload();
		this.info = info;
		info.setDownloadingState(CourseDownloadManager.STATE_WAITING); 
		notifyDownloadStateChanged(info);

		Utils.getExternalSdCardPath(Configure.folder_Temp); 

		// For ID 12 and MD5 abc the target is folder_Temp + "12abc.zip"; the same course always
		// maps to the same path.
		String targetName = Configure.folder_Temp+info.getID()+info.getMD5()+".zip";


		info.setZipPath(targetName);

		Log.d("download", "targetName: " + targetName);
		Log.d("download", "URL: " + info.getDownloadURL());

		HttpHandler<File> downloadHandler = httpUtils.download(info.getDownloadURL(),
				targetName, true, false, new RequestCallBack<File>() {

			@Override
			public void onCancelled() {
				notifyDownloadStateChanged(info);
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				// getNetworType returns -2 when there is no active network, which also fails the
				// Wi-Fi test, so without permission the request is cancelled and the prompt shown.
				if (getNetworType() != ConnectivityManager.TYPE_WIFI
						&& !permissionNotWifi) {
					cancelDownload();
					onMobile();
				} else {
					Log.d("download", "正在下载"
							+ Utils.getPercentString(current
									/ (double) total));
					info.setDownloadingState(STATE_DOWNLOADING);
					info.setCurrSize(current);
					info.setFileSize(total);
					notifyDownloadStateChanged(info);
				}
			}

			@Override
			public void onStart() {
				Log.d("download", "开始下载...");
				info.setDownloadingState(STATE_DOWNLOADING);
				notifyDownloadStateChanged(info);
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				
				// currSize and fileSize are set only in onLoading, and the percentage is
				// truncated: 999 of 1000 bytes gives 99 and restarts the download, while only
				// exactly 100 moves on to unzipping.
				if ((int)((double)info.getCurrSize()/info.getFileSize()*100) != 100) {
					cancelDownload();
					download(info);
				} else {
					Log.d("download", "下载完成开始解压");
					info.setDownloadingState(STATE_UNZIPING);
					notifyDownloadStateChanged(info);
					Message message = new Message();
					message.what = 1048577;
					message.obj = info;
					handler.sendMessage(message);
				}		
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Message message = new Message();
				// 416 is the HTTP status for an unsatisfiable range request; it is handled like a
				// finished file and sent straight to unzipping.
				if (error.getExceptionCode() == 416) {
					info.setDownloadingState(STATE_UNZIPING);
					notifyDownloadStateChanged(info);
					message.what = 1048577;
					message.obj = info;
				}else if(error.getExceptionCode() == 404 || error.getExceptionCode() == 500
						|| Utils.isNetworkAvailable(context)){
					info.setDownloadingState(STATE_PAUSED);
					notifyDownloadStateChanged(info);
					message.what = 1048616;
					message.obj = info;
					cancelDownload();
				}else {
					cancelDownload();
					info.setDownloadingState(STATE_NETWORK);
					notifyDownloadStateChanged(info);
				}
				// Any other failure while a network is available pauses the course and reports it
				// like a 404/500. Without a network, message.what stays 0, which the handler's
				// default case ignores, and the course waits in STATE_NETWORK for the network.
				handler.sendMessage(message);
			}

		});
		info.setDownloadHandler(downloadHandler);
	}

	public void setPermissionNotWifi(boolean flag) {
		permissionNotWifi = flag;
	}

	private void onMobile() {
		String msg = "当前不是WIFI网络，确定下载？";
		// Passes the manager's current course and the handler to the dialog helper.
		DialogUtil.createSimpleDialog(context, info, msg, handler);
	}

	/**
	 * Does nothing when there is no current course, no request, or the request is already
	 * cancelled; clearing the handler afterwards makes a repeat call a no-op.
	 */
	public synchronized void cancelDownload() {
		if (info != null && info.getDownloadHandler() != null
				&& !info.getDownloadHandler().isCancelled()) {
			info.getDownloadHandler().cancel();
			info.setDownloadHandler(null);
		}
	}

	/**
	 * Returns the ConnectivityManager type of the active network, or -2 when there is none.
	 */
	private int getNetworType() {
		int result = -2;
		ConnectivityManager connMana = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMana.getActiveNetworkInfo();
		if (info != null) {
			result = info.getType();
		}
		return result;
	}


	
	
	/**
	 * Message codes and bundle keys for zipHandler; PERCENT is the key the HANDLING case reads its
	 * progress from.
	 */
	public class CompressStatus { 
	    public static final int START = 10000;  
	    public static final int HANDLING = 10001;  
	    public static final int COMPLETED = 10002;  
	    public static final int ERROR = 10003;  
	    public static final int END = 10004;  
	      
	    public static final String PERCENT = "PERCENT";  
	    public static final String ERROR_COM = "ERROR";  
	}  
	
	
	/**
	 * Maps compression codes to the loading dialog; START and unknown codes change nothing, and
	 * COMPLETED shows its text and then dismisses the dialog at once.
	 */
	private Handler zipHandler = new Handler() {  
        public void handleMessage(Message msg){  
            switch(msg.what){  
                case CompressStatus.START:  
                    break;  
                case CompressStatus.HANDLING:  
                  // Bundle.getInt returns 0 when the key is absent, so a message without PERCENT
                  // shows 0%.
                  int percent = msg.getData().getInt(CompressStatus.PERCENT);  
                  ProgressDialogLoading.showDialog(context, "已解压到"+percent+"%", false);
                  break;  
                case CompressStatus.COMPLETED:  
                	 ProgressDialogLoading.showDialog(context, "解压完成", false);
                	 ProgressDialogLoading.dismissDialog();
                  break;  
                case CompressStatus.ERROR:  
                	ProgressDialogLoading.showDialog(context, "解压出错", false);
                  break;  
                case CompressStatus.END:
                	ProgressDialogLoading.showDialog(context, "正在打开文件...", false);
	           		 break;
                default:  
                    break;  
            }  
        }  
    };

}
