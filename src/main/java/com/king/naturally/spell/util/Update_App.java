/*
 * Checks a server for a newer app version, offers it to the user, downloads the APK, verifies its
 * MD5 and launches the installer. The constructor posts the current version on a background
 * thread, and every later step is driven by message codes handled in handlerVersion. Code 0
 * carries the server reply, 100 and 101 carry the user's answer, 10 and 1 drive the progress
 * dialog, -10 marks a finished download and negative codes mark failures. Shared fields carry the
 * chosen package between these steps. The APK path is always Configure.folder_Temp plus the
 * package ID plus ".apk".
 */
package com.king.naturally.spell.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.king.naturally.spell.R;
import com.king.naturally.spell.application.SysApplication;
import com.king.naturally.spell.config.Configure;
import com.king.naturally.spell.widget.MyProgressBar_Horizontal;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for both buttons of the mobile-data confirmation dialog built in
 * onMobile.
 */
public class Update_App implements DialogInterface.OnClickListener {

    private Activity activity;
    private TextView tv_updating_title;
    private AlertDialog dialog;
    private MyProgressBar_Horizontal progressBar;// 进度条
    /**
     * Filled from the first CourseList entry when the user confirms (code 100); name forms the APK
     * file name and updateMD5 is compared with the downloaded file.
     */
    private String updateUrl, updateMD5, name, version;
    private JSONObject downloadData;
    private Handler activityHandler;
    private HttpHandler<File> downloadHandler;
    /**
     * Each callback replaces this with a fresh message from handlerVersion.obtainMessage before
     * sending it.
     */
    private Message dialogMsg;//进度消息
    /**
     * Set once the user accepts downloading over mobile data; from then on neither download nor
     * onLoading asks again for the life of this instance.
     */
    private boolean permissionNotWifi = false;
    /**
     * showDialog is forwarded to HttpPostThread and to a restarted check; showToast decides
     * whether an up-to-date result is reported.
     */
    private boolean showDialog;
    private boolean showToast;

    /**
     * handlerVersion is a field initializer, so it already exists here. It is created without an
     * explicit Looper, so it binds to the looper of the thread running this constructor, and that
     * thread must have one.
     */
    public Update_App(Activity activity, boolean showDialog, boolean showToast, Handler activityHandler) {

        this.activity = activity;
        this.showDialog = showDialog;
        this.showToast = showToast;
        this.activityHandler = activityHandler;

        String function = "CheckAPPUpdate";
        JSONObject data = new JSONObject();
        try {
            // The request body is {"Version": current version}; if put fails, the request is still
            // sent with an empty object.
            data.put("Version", Utils.getVersion(activity));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply comes back as messages on handlerVersion, with code 0 carrying the JSON text
        // in obj.
        HttpPostThread thread_get_date = new HttpPostThread(activity, "https://updates.example/Query.ashx", function, data, handlerVersion, showDialog);
        thread_get_date.start();

    }

    private void download(String updateURL, String name, String updateMD5, String version) {
        int type = getNetworType();
        switch (type) {
            case -1:
                Toast.makeText(activity, R.string.str_network_inavailable, Toast.LENGTH_SHORT).show();
                break;
            case ConnectivityManager.TYPE_MOBILE://手机网络
                // Without prior consent the download waits behind a confirmation. With consent
                // there is no break, so control falls through to the WIFI case and downloads.
                // Other network types download without asking.
                if (!permissionNotWifi) {
                    onMobile();
                    break;
                }

            case ConnectivityManager.TYPE_WIFI://wifi
                downloading();
                break;
            default:
                downloading();
                break;

        }
    }

    private void downloading() {
        if (dialogMsg == null) {
            dialogMsg = new Message();
        }
        Log.e("update_app_downloading", "创建下载管理工具");
        HttpUtils http = new HttpUtils();
        Utils.getExternalSdCardPath(Configure.folder_Temp);
        final String targetFile = Configure.folder_Temp + name + ".apk";
        // The xUtils download runs with autoResume true and autoRename false. An existing partial
        // file at targetFile is continued, and the name stays fixed for the MD5 check and the
        // installer.
        downloadHandler = http.download(updateUrl, targetFile, true, false, new RequestCallBack<File>(200) {

            @Override
            public void onStart() {

                // The progress dialog is built only once per instance, so resuming after the
                // mobile-data prompt reuses it; it cannot be closed by touch or back.
                if (dialog == null) {
                    Log.e("update_app_downloading_dialog", "onStart");
                    dialog = new AlertDialog.Builder(activity, R.style.CustomDialog).create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.show();
                    View layout = LayoutInflater.from(activity).inflate(R.layout.fragment_update_progress, null);
                    layout.findViewById(R.id.tv_update_res).setVisibility(View.INVISIBLE);
                    layout.setAlpha(50);

                    dialog.setContentView(layout);
                }
                // Code 10 makes the handler look up the progress bar and title inside this dialog,
                // so it must follow setContentView.
                handlerVersion.sendEmptyMessage(10);

            }

            @Override//current 当前进度  total  文件总大小
            public void onLoading(long total, long currentSize, boolean isUploading) {
                // The network is re-checked on every progress callback. Switching from WIFI to
                // mobile mid-download cancels it and prompts, unless consent was given.
                if (getNetworType() == ConnectivityManager.TYPE_WIFI || permissionNotWifi) {
                    dialogMsg = handlerVersion.obtainMessage();
                    dialogMsg.what = 1;
                    // The bytes are multiplied before dividing so integer division keeps the
                    // percentage; e.g. 5,000,000 of 20,000,000 bytes gives 500,000,000 /
                    // 20,000,000 = 25.
                    int len = (int) ((currentSize * 100) / total);
                    dialogMsg.arg1 = len;
                    handlerVersion.sendMessage(dialogMsg);
                } else {

                    onMobile();
                }

            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                Log.e("update_app_downloading_dialog", "onSuccess");
                dialogMsg = handlerVersion.obtainMessage();
                // Case -10 rebuilds the path from name itself, so it behaves the same when the
                // "completely" branch below sends -10 without obj.
                dialogMsg.obj = targetFile;
                dialogMsg.what = -10;
                handlerVersion.sendMessage(dialogMsg);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Log.e("update_app_downloading_dialog_onFailure", msg + "");

                // Failures are told apart by message text: "refused" and unknown texts become -11,
                // "Not Found" becomes -12, and "completely" is treated as an already finished file
                // and sent as -10 for verification.
                if (msg.contains("refused")) {
                    handlerVersion.sendEmptyMessage(-11);
                } else if (msg.contains("Not Found")) {
                    handlerVersion.sendEmptyMessage(-12);
                } else if (msg.contains("completely")) {

                    dialogMsg = handlerVersion.obtainMessage();
                    dialogMsg.what = -10;
                    Log.i("Update_App-->onFailure", "下载完成");
                    handlerVersion.sendMessage(dialogMsg);
                } else {
                    handlerVersion.sendEmptyMessage(-11);
                }

            }
        });

    }

    /**
     * Any exception in a case, such as bad JSON, a missing key or a null view, is caught and
     * printed, so that step stops without notice. Returning false lets the Handler's own
     * handleMessage run, which does nothing for a plain Handler.
     */
    Handler handlerVersion = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {

                    case 0:  //获取版本信息结果

                        JSONObject versionInfo = new JSONObject(msg.obj.toString());
                        Log.i("Update_App", versionInfo.toString());
                        // An UpdateType of -1 means no update. The type is forwarded to
                        // activityHandler as what 0 with arg1 in either case.
                        int uType = versionInfo.getInt("UpdateType");
                        if (activityHandler != null) {
                            Message msgA = new Message();
                            msgA.what = 0;
                            msgA.arg1 = uType;
                            activityHandler.sendMessage(msgA);
                        }
                        if (uType == -1) {//不要升级
                            if (showToast) {
                                Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                            }
                        } else {//提示升级
                            // Only the first CourseList entry is offered. Its IsUpdate flag and
                            // this handler go to DialogUtil.showUpdateDialog, and the answer
                            // returns here as 100 or 101.
                            downloadData = versionInfo.getJSONArray("CourseList").getJSONObject(0);
                            DialogUtil.showUpdateDialog(activity, handlerVersion, downloadData.getBoolean("IsUpdate"), activity.getResources().getString(R.string.str_update_app), 0);
                        }
                        break;
                    // Forwarded to the activity the same way as a "no update" result (what 0, arg1
                    // -1).
                    case -100:
                        if (activityHandler != null) {
                            Message msgA = new Message();
                            msgA.what = 0;
                            msgA.arg1 = -1;
                            activityHandler.sendMessage(msgA);
                        }
                        break;
                    // With an activityHandler the failure is forwarded as -100 instead of shown as
                    // a toast.
                    case -1://网络不可访问
                    case -2:
                        if (activityHandler != null) {
                            activityHandler.sendEmptyMessage(-100);
                        } else {

                            Toast.makeText(activity, R.string.str_network_inavailable, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case -12:
                        if (dialog != null) {
                            dialog.dismiss();
                            Toast.makeText(activity, "该版本资源不存在，请联系客服或尝试其它版本", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case -11:
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Toast.makeText(activity, R.string.str_network_inavailable, Toast.LENGTH_SHORT).show();
                        break;

                    case 10:
                        // Views are looked up only on the first start; later onStart calls after a
                        // resume skip this.
                        if (tv_updating_title == null) {

                            progressBar = (MyProgressBar_Horizontal) dialog.findViewById(R.id.pb_update_res);
                            tv_updating_title = (TextView) dialog.findViewById(R.id.tv_updating_title);
                            tv_updating_title.setText(R.string.str_updating_app);
                        }
                        break;
                    case 1:
                        // progressBar is set by case 10, which onStart sends to this same handler
                        // before any progress message.
                        progressBar.setProgress(msg.arg1);

                        break;
                    case 100://确定更新
                        // The chosen entry is copied into fields because downloading and case -10
                        // read the fields, not the arguments.
                        updateUrl = downloadData.getString("UpdateURL");
                        updateMD5 = downloadData.getString("UpdateMD5");
                        name = downloadData.getString("ID");
                        version = downloadData.getString("Version");
                        download(updateUrl, name, updateMD5, version);
                        break;
                    case -10:
                        // Compares the expected hash with the hash of the file now on disk.
                        boolean resultMd5 = Utils.checkMd5(updateMD5, Utils.getFileMD5String(new File(Configure.folder_Temp + name + ".apk")));
                        if (resultMd5) {
                            installApk();
                        } else {
                            if (dialog != null) {
                                // On a mismatch the file is deleted so a resumed download cannot
                                // continue it, and a new Update_App repeats the whole check from
                                // the server.
                                new File(Configure.folder_Temp + name + ".apk").delete();
                                dialog.dismiss();
                                Toast.makeText(activity, "文件校验失败，请重新下载", Toast.LENGTH_SHORT).show();
                                new Update_App(activity, showDialog, showToast, activityHandler);
                            }
                        }
                        break;
                    // Cancelling is reported like a network failure: forwarded as -100, or shown
                    // as a toast.
                    case 101://取消更新
                        if (activityHandler != null) {
                            activityHandler.sendEmptyMessage(-100);
                        } else {

                            Toast.makeText(activity, R.string.str_network_inavailable, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }

            } catch (Exception e) {

                e.printStackTrace();
            }


            return false;
        }
    });


    /**
     * Opens the APK with the system package installer in a new, cleared task, then finishes the
     * activity and exits the app through SysApplication.
     */
    private void installApk() {
        File f = new File(Configure.folder_Temp + name + ".apk");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(f),
                "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
        SysApplication.getInstance().exit();
    }

    /**
     * 判断网络类型
     */
    private int getNetworType() {
        // -1 means no active network; otherwise the value is one of ConnectivityManager's TYPE_
        // constants.
        int netType = -1;
        ConnectivityManager connMana = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMana.getActiveNetworkInfo();
        if (info != null) {
            netType = info.getType();
        }
        return netType;
    }

    /**
     * Cancels any running download and asks whether to continue over mobile data; this object
     * handles both buttons through onClick.
     */
    private void onMobile() {
        if (downloadHandler != null) {
            downloadHandler.cancel();
        }
        AlertDialog.Builder myDialog = new AlertDialog.Builder(activity);
        myDialog.setMessage("当前不是WIFI网络，确定下载？");
        myDialog.setPositiveButton("下载", this);
        myDialog.setNegativeButton(R.string.str_cancel, this);
        myDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                // Consent is set before downloading so the new request's progress callbacks do not
                // prompt again; with autoResume the new request continues the partial file.
                permissionNotWifi = true;
                downloading();
                dialog.dismiss();
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                // Declining closes both dialogs; the partial file stays in the temp folder.
                dialog.cancel();
                if (this.dialog != null) {
                    this.dialog.dismiss();
                }
                break;

            default:
                break;
        }
    }
}
