/*
 * Bridges a web page to the native course downloader. JavaScript handlers registered on the
 * WebView client receive requests to start, pause, query and leave a download, and the class
 * observes CourseDownloadManager to push progress back to the page through "updateProbar". A start
 * request posts a course query to the server, and the reply lands on the Handler, which fills the
 * shared currInfo and launches the download. currInfo is replaced by the "downloadState" handler
 * and by every state callback, and "downloadStart" dereferences it, so a state query has to run
 * first. Network changes reported to wiFiNetworkOff resume or suspend a download left in the
 * network state.
 */
package com.king.naturally.spell.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.king.naturally.spell.R;
import com.king.naturally.spell.bean.CourseInfo;
import com.king.naturally.spell.config.Configure;
import com.king.naturally.spell.controller.CourseDownloadManager.CourseDownloadObserver;
import com.king.naturally.spell.dao.CourseInforProcess;
import com.king.naturally.spell.util.DialogUtil;
import com.king.naturally.spell.util.HttpPostRequest;
import com.king.naturally.spell.util.Utils;
import com.king.naturally.spell.util.WVJBWebViewClient;
import com.king.naturally.spell.util.WVJBWebViewClient.WVJBHandler;
import com.king.naturally.spell.util.WVJBWebViewClient.WVJBResponseCallback;
import com.king.naturally.spell.widget.ProgressDialogLoading;
import com.king.naturally.spell.widget.Toast_Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHandlerRegister implements CourseDownloadObserver {

	private final String TAG = "DownloadHandlerRegister";
	private Context context;
	/**
	 * Holds the callback of the latest "downloadStart" request, so Handler replies always go to
	 * the most recent page call.
	 */
	private WVJBResponseCallback downloadStartCallback;
	private WVJBResponseCallback downloadStateCallback;
	/**
	 * Set only by the "unzipHandle" request and answered later in changeCourse when an unzip
	 * finishes.
	 */
	private WVJBResponseCallback unzipHandleCallback;
	private CourseInfo currInfo;
	private WVJBWebViewClient webViewClient;
	/**
	 * Searched by getCourseInfoFromList when the database has no record for a book.
	 */
	private List<CourseInfo> courseInfos = new ArrayList<CourseInfo>();
	private Handler handler;

	/**
	 * createHandler runs before registerFunctions so the handler field is set before any
	 * registered request can pass it to HttpPostRequest.
	 */
	public DownloadHandlerRegister(Context context,
			WVJBWebViewClient webViewClient) {
		this.context = context;
		this.webViewClient = webViewClient;
		createHandler();
		registerFunctions();
	}

	private void createHandler() {
		// A Handler built without a Looper binds to the constructing thread's looper, so server
		// replies are processed on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				 // 开始下载请求数据成功
				case 1048582:
					JSONObject resData;
					try {
						// A null obj becomes the text "null", which JSONObject rejects with
						// JSONException, so the page then gets the failure reply below.
						resData = new JSONObject(msg.obj + "");
						// getString and getInt throw JSONException for a missing key, so any
						// absent field sends the page the failure reply instead.
						currInfo.setDownloadURL(resData.getString("UpdateURL"));
						currInfo.setMD5(resData.getString("UpdateMD5"));
						currInfo.setVersion(resData.getString("Version"));
						currInfo.setCourseName(resData
								.getString("CourseName"));
						currInfo.setEditionID(resData.getInt("OtherID"));
						// The download is started only when currInfo has no download handler yet;
						// the page gets success either way.
						if (currInfo.getDownloadHandler() == null) {
							CourseDownloadManager
									.getInstance(context).download(currInfo);
						}
						JSONObject json = new JSONObject();
						json.put("scuss", true);
						downloadStartCallback.callback(json);

					} catch (JSONException e) {
						e.printStackTrace();
						// Reposting under a failure code reuses that branch, so the page gets
						// scuss false and the user sees the same text as a toast.
						handler.obtainMessage(1048583, "下载的资源异常，请联系客服人员").sendToTarget();
					}
					break;
				// All three failure codes share one reply: scuss false with msg.obj as errorMsg,
				// plus a toast of the same text.
				case 1048583:
				case 1048584:
				case 1048585:
					try {
						JSONObject json = new JSONObject();
						json.put("scuss", false);
						json.put("errorMsg", msg.obj + "");
						downloadStartCallback.callback(json);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Toast_Util.ToastString(context, msg.obj + "");
					break;
				default:
					break;
				}
			}
		};
	}

	private void registerFunctions() {
		webViewClient.registerHandler("downloadStart", new WVJBHandler() {
			@Override
			public void request(Object datas, WVJBResponseCallback callback) {
				Log.e(TAG, "handler = downloadStart, data from web = " + datas);
				downloadStartCallback = callback;
				try {
					// The query body carries the book id under OtherID as well as bookID; a
					// missing bookID throws here and the page gets no reply.
					JSONObject jsonObject = new JSONObject(datas.toString());
					jsonObject.put("OtherID", jsonObject.getString("bookID"));
					// Registering here routes the download's progress into onDownloadStateChanged.
					CourseDownloadManager.getInstance(context)
							.registerObserver(
									DownloadHandlerRegister.this);
					// When a download handler already exists, no query is sent and the page is
					// answered with success at once.
					if (currInfo.getDownloadHandler() == null) {
						new HttpPostRequest(
								context,
								"QueryCourseData",
								"https://course-api.example/Query.ashx",
								jsonObject, handler);
					} else {
						JSONObject json = new JSONObject();
						json.put("scuss", true);
						downloadStartCallback.callback(json);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}
		});

		webViewClient.registerHandler("downloadPause", new WVJBHandler() {
			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				Log.e(TAG, "handler = downloadPause, data from web = " + data);
				try {
					JSONObject jsonObject = new JSONObject(data.toString());
					Log.e(TAG, "downloadPause: " + jsonObject);
					// The bookID lookup only feeds the log, but if the key is missing it throws
					// and the cancel is skipped; cancelDownload itself takes no book.
					Log.e(TAG, "handler = downloadPause, data from web = "
							+ jsonObject.getString("bookID"));
					CourseDownloadManager.getInstance(
							context).cancelDownload();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		});

		webViewClient.registerHandler("downloadState", new WVJBHandler() {

			@Override
			public void request(Object datas, WVJBResponseCallback callback) {
				// The toast shows only when all four checks fail, and then the page gets no
				// callback.
				if (!Utils.isNetworkAvailable(context)
						&& !Utils.isWiFi(context)
						&& !Utils.isMobile(context) && !Utils.isConn(context)) {
					Toast_Util.ToastString(
							context,
							context.getResources().getString(
									R.string.str_network_inavailable));
				} else {
					Log.e(TAG,
							"handler = downloadState, data from web = " + datas);
					downloadStateCallback = callback;
					try {
						JSONObject jsonObject = new JSONObject(
								datas.toString());
						Log.e(TAG, "downloadState: " + jsonObject);
						Log.e(TAG, "handler = downloadState, data from web = "
								+ jsonObject.getString("bookID"));
						int state = 0;
						JSONObject statejson = new JSONObject();
						//从数据库获取数据
						CourseInforProcess processer = new CourseInforProcess(
								context);
						// The stored record wins; otherwise a matching entry from courseInfos, or
						// a fresh CourseInfo built from bookID, is used.
						CourseInfo temporary = processer.get(jsonObject
								.getString("bookID"));
						if (temporary == null) {
							CourseInfo temp = new CourseInfo(jsonObject.getString("bookID"));
							temporary = getCourseInfoFromList(temp);
						}
						// 对于下载过程中点击继续下载必须处理特殊逻辑
						if (currInfo == null
								|| !temporary.getID().equals(
										currInfo.getID())) {
							// Switching books cancels the running download before currInfo is
							// replaced; for the same book the existing object, with its download
							// handler, is kept and only the stored state is copied in.
							CourseDownloadManager.getInstance(
									context).cancelDownload();
							currInfo = temporary;
						} else {
							currInfo.setDownloadingState(temporary
									.getDownloadingState());
							// With currSize reset, a same-book query in a downloading or paused
							// state reports progress 0.
							currInfo.setCurrSize(0);
						}
						// States sent to the page: 1 means under way with a progress value, 2
						// means not started, 4 means finished.
						if (currInfo != null) {
							//暂停下载:2
							if (CourseDownloadManager.STATE_NONE == currInfo.getDownloadingState()
									|| CourseDownloadManager.STATE_WAITING == currInfo.getDownloadingState()) {
								state = 2;
							} else if (CourseDownloadManager.STATE_DOWNLOADING == currInfo.getDownloadingState()) {
								// Progress is the truncated percentage, e.g. 3,500,000 of
								// 10,000,000 bytes gives 0.35 * 100 = 35.
								int progress = (int) (((double) currInfo.getCurrSize() / currInfo
										.getFileSize()) * 100.0);
								state = 1;
								statejson.put("progress", progress);
								//下载完成:4
							} else if (CourseDownloadManager.STATE_UNZIPED == currInfo.getDownloadingState()) {
								state = 4;
								// A finished course is remembered as the current CourseID.
								Utils.sharePreSave(context, "CourseID",
										currInfo.getID());
							} else if (CourseDownloadManager.STATE_PAUSED == currInfo.getDownloadingState()
									|| CourseDownloadManager.STATE_START_UNZIP == currInfo.getDownloadingState()
									|| CourseDownloadManager.STATE_UNZIPING == currInfo.getDownloadingState()) {
								int progress = (int) (((double) currInfo.getCurrSize() / currInfo
										.getFileSize()) * 100.0);
								state = 1;
								statejson.put("progress", progress);
							} else {
								state = 2;
							}
						}
						// Configure.downloadOff makes every book report as finished.
						if (Configure.downloadOff) {
							state = 4;
						}

						statejson.put("state", state);
						downloadStateCallback.callback(statejson);
						// The loading dialog is closed on both the success and the JSON failure
						// path.
						ProgressDialogLoading.dismissDialog();
					} catch (JSONException e1) {
						e1.printStackTrace();
						ProgressDialogLoading.dismissDialog();
					}
				}
			}
		});

		webViewClient.registerHandler("downloadExit", new WVJBHandler() {
			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				try {
					CourseDownloadManager.getInstance(
							context).unRegisterObserver(
							DownloadHandlerRegister.this);
					callback.callback("closeWindow");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		webViewClient.registerHandler("unzipHandle", new WVJBHandler() {

			@Override
			public void request(Object data, WVJBResponseCallback callback) {
				try {
					unzipHandleCallback = callback;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Matching uses CourseInfo.equals through contains and indexOf; with no match the argument
	 * itself is returned.
	 */
	private CourseInfo getCourseInfoFromList(CourseInfo info) {
		if (courseInfos != null && courseInfos.size() > 0
				&& courseInfos.contains(info)) {
			return courseInfos.get(courseInfos.indexOf(info));
		}
		return info;
	}

	@Override
	public void onDownloadStateChanged(CourseInfo info) {
		currInfo = info;
		switch (info.getDownloadingState()) {
		case CourseDownloadManager.STATE_WAITING:
		case CourseDownloadManager.STATE_DOWNLOADING:
		case CourseDownloadManager.STATE_NONE:
		case CourseDownloadManager.STATE_PAUSED:
		case CourseDownloadManager.STATE_DOWNLOADED:
		case CourseDownloadManager.STATE_ERROR:
		case CourseDownloadManager.STATE_START_UNZIP:
		case CourseDownloadManager.STATE_UNZIPING:
			Log.e(TAG, "非后台下载的状态下需要调用js通知h5刷新进度");
			// E.g. 512 of 2048 bytes gives 25.0, sent as progress 25.
			double d = (info.getCurrSize() / (double) info.getFileSize()) * 100.0;
			try {
				int progress = (int) d;
				JSONObject json = new JSONObject();
				json.put("progress", progress);
				// 加载进度条调用h5,控制下载状态刷新
				if (info.getH5ZipState() != 0) {
					// A nonzero H5ZipState reports state "3", clears the error so it is shown
					// once, and unregisters so no more progress reaches the page.
					DialogUtil.createSimpleDialog(
							context, info.getH5ZipStateMsg());
					json.put("state", "3");
					info.setH5ZipState(0);
					info.setH5ZipStateMsg(null);
					CourseDownloadManager.getInstance(context)
							.unRegisterObserver(this);
				} else if (CourseDownloadManager.STATE_UNZIPING == info
						.getDownloadingState()) {
					json.put("state", "1");
					// This string "100" replaces the computed number put earlier under the same
					// key.
					json.put("progress", "100");
				} else if (info.getDownloadingState() != CourseDownloadManager.STATE_PAUSED) {
					// A paused download sends only progress with no state key; other states send
					// the manager's numeric constant.
					json.put("state", info.getDownloadingState());
				}
				webViewClient.callHandler("updateProbar", json,
						new WVJBResponseCallback() {
							@Override
							public void callback(Object data) {
								Log.i(TAG, "reponse data from js " + data);
							}
						});
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			break;
		// 课本点击切换时处理事件
		case CourseDownloadManager.STATE_UNZIPED:
			Log.d(TAG, "onClick--->8");
			changeCourse(info);
			break;
		}

	}

	/**
	 * Marks the course unzipped in the database, stores its path, edition, ids, name, version and
	 * grade-term in preferences, and then tells the page state true; a null unzipHandleCallback is
	 * absorbed by the catch.
	 */
	private void changeCourse(CourseInfo info) {
		info.setDownloadingState(CourseDownloadManager.STATE_UNZIPED);
		CourseInforProcess processer = new CourseInforProcess(context);
		processer.update(info);
		Utils.sharePreSave(context, "currCoursePath",
				info.getUnzipFileName());
		Utils.sharePreSave(context, "EditionID", info.getEditionID() + "");
		Utils.sharePreSave(context, "EditionName", info.getEditionName());
		Utils.sharePreSave(context, "CourseID", info.getID());
		Utils.sharePreSave(context, "CourseName",
				info.getCourseName());
		Utils.sharePreSave(context, "Version", info.getVersion());
		// Grade and term names are joined with no separator.
		Utils.sharePreSave(context, "Grade_Term", info
				.getGradeName() + info.getTermName());
		try {
			JSONObject json = new JSONObject();
			json.put("state", true);
			unzipHandleCallback.callback(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when currInfo sits in STATE_NETWORK; reconnecting closes any dialog, sends state
	 * "4" and restarts the download, while losing the network shows a dialog, sends state "5" and
	 * stops progress updates.
	 */
	public void wiFiNetworkOff(boolean isConnected) {
		if (isConnected) {
			// 没网下载任务变为等待任务，网络断开再次联网后，继续下载任务
			if (currInfo != null
					&& CourseDownloadManager.STATE_NETWORK == currInfo
							.getDownloadingState()) {
				try {
					if (DialogUtil.dialog != null
							&& DialogUtil.dialog.isShowing()) {
						DialogUtil.dismissDialog();
					}
					JSONObject json = new JSONObject();
					json.put("state", "4");
					webViewClient.callHandler("updateProbar", json,
							new WVJBResponseCallback() {

								@Override
								public void callback(Object data) {
									Log.i(TAG, "reponse data from js " + data);
								}
							});
					// 对于下载过程中被意外中断的下载任务,恢复下载器继续下载
					CourseDownloadManager.getInstance(
							context).registerObserver(this);
					CourseDownloadManager.getInstance(
							context).download(currInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// 没网下载任务变为等待任务，网络断开再次联网后，继续下载任务
			if (currInfo != null
					&& CourseDownloadManager.STATE_NETWORK == currInfo
							.getDownloadingState()) {
				try {
					DialogUtil.createSimpleDialog(context, "手机网络未连接");
					JSONObject json = new JSONObject();
					json.put("state", "5");
					webViewClient.callHandler("updateProbar", json,
							new WVJBResponseCallback() {

								@Override
								public void callback(Object data) {
									Log.i(TAG, "reponse data from js " + data);
								}
							});
					// Unregistering stops updateProbar pushes until the network returns.
					CourseDownloadManager.getInstance(
							context).unRegisterObserver(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}
}
