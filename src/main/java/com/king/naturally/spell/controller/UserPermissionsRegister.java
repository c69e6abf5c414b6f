/*
 * Answers permission questions from the web page over the JavaScript bridge, and also handles
 * toolbar visibility and a saved back URL keyed by state. For "getControl" and "getUserList", the
 * web callback is stored in a field first. When offline, the answer is computed at once from
 * stored data. Otherwise a QueryCombo post is started on an HttpPostThread, and its result arrives
 * on a Handler that caches the reply under "useInfo" before answering. The "getControl" handler
 * sets gradeID and unitNum, which getControl() reads later, so overlapping calls share these
 * fields and the stored callbacks.
 */
package com.king.naturally.spell.controller;

import static com.king.naturally.spell.util.Utils.convertTimeToFormatInt;
import static com.king.naturally.spell.util.Utils.getUseInfor;
import static com.king.naturally.spell.util.Utils.hashMapSaveCurUrl;
import static com.king.naturally.spell.util.Utils.isEmpty;
import static com.king.naturally.spell.util.Utils.isNetworkAvailable;
import static com.king.naturally.spell.util.Utils.selectUserPermissions;
import static com.king.naturally.spell.util.Utils.sharePreGet;
import static com.king.naturally.spell.util.Utils.sharePreSave;
import static com.king.naturally.spell.widget.ProgressDialogLoading.dismissDialog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.king.naturally.spell.application.SysApplication;
import com.king.naturally.spell.bean.UseInfor;
import com.king.naturally.spell.util.HttpPostThread;
import com.king.naturally.spell.util.Utils;
import com.king.naturally.spell.util.WVJBWebViewClient;
import com.king.naturally.spell.util.WVJBWebViewClient.WVJBHandler;
import com.king.naturally.spell.util.WVJBWebViewClient.WVJBResponseCallback;
import com.king.naturally.spell.widget.Toast_Util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPermissionsRegister {
    private final String TAG = "UserPermissionsRegister";
    private String unitNum, gradeID;
    private Context context;
    private Activity activity;
    private WVJBWebViewClient webViewClient;
    private int upDateContent = 0;
    /**
     * Holds the callback from the latest "getControl" call, and getControl() replies through it. A
     * newer call replaces it before an earlier request has been answered.
     */
    private WVJBWebViewClient.WVJBResponseCallback getControlWVJBResponseCallback;
    private WVJBWebViewClient.WVJBResponseCallback getUserListWVJBResponseCallback;

    public UserPermissionsRegister(Context context, WVJBWebViewClient webViewClient, Activity activity) {
        this.context = context;
        this.webViewClient = webViewClient;
        this.activity = activity;
        registerFunctions();
    }

    /**
     * i selects the flow: 1 answers "getControl" and 2 answers "getUserList", and any other value
     * does nothing. Both flows post the same body and differ only in which Handler receives the
     * result.
     */
    private void upDateUserControl(int i) {

        if (i == 1) { // 调用getControl
            if (!isNetworkAvailable(context)) {
                getControl();
                return;
            }
            try {
                String function = "QueryCombo";
                JSONObject updateData = new JSONObject();
                updateData.put("UserID", sharePreGet(context, "userID"));
                updateData.put("MachineModel", "Android");

                // upDateUserControlHandler is passed here so the response comes back to it. That
                // handler treats what == 0 as success, with the reply text in obj.
                new HttpPostThread(context, "http://service.example/Query.ashx", function, updateData, upDateUserControlHandler, false).start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (i == 2) { // 调用getUserList
            if (!isNetworkAvailable(context)) {
                getUserList();
                return;
            }
            try {
                String function = "QueryCombo";
                JSONObject updateData = new JSONObject();
                updateData.put("UserID", sharePreGet(context, "userID"));
                updateData.put("MachineModel", "Android");

                new HttpPostThread(context, "http://service.example/Query.ashx", function, updateData, upDateGetUserListHandler, false).start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handler(Callback) binds to the Looper of the thread that builds this object. Every branch
     * ends in getControl(), so the page gets an answer even when the request fails. The stored
     * "useInfo" text is only replaced when what is 0.
     */
    Handler upDateUserControlHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            dismissDialog();
            try {
                switch (msg.what) {
                    case 0:
                        System.out.println("李华打印upDateUserControlHandler");
                        System.out.println("李华打印" + msg.obj.toString());
                        // The stored "useInfo" text is overwritten with the server reply before
                        // getControl() computes the answer.
                        sharePreSave(context, "useInfo", msg.obj.toString());
                        getControl();
                        break;
                    default:
                        getControl();
                        break;
                }
            } catch (Exception e) {
                // A failure while handling the message still dismisses the dialog and answers the
                // page.
                dismissDialog();
                e.printStackTrace();
                getControl();
            }
            return false;
        }
    });

    // 获取用户权限表
    Handler upDateGetUserListHandler = new Handler(new Handler.Callback() {
        // Mirrors upDateUserControlHandler but finishes with getUserList().
        @Override
        public boolean handleMessage(Message msg) {
            dismissDialog();
            try {
                switch (msg.what) {
                    case 0:
                        System.out.println("李华打印upDateGetUserListHandler");
                        System.out.println("李华打印" + msg.obj.toString());
                        sharePreSave(context, "useInfo", msg.obj.toString());
                        getUserList();
                        break;
                    default:
                        getUserList();
                        break;
                }
            } catch (Exception e) {
                dismissDialog();
                e.printStackTrace();
                getUserList();
            }
            return false;
        }
    });

    /**
     * 权限控制逻辑
     */
    private void getControl() {
        // The state codes are 0 for allowed, 1 for not logged in, and 2 for not purchased or
        // error. For example, unitNum "1" gives 0 whatever the login. With unitNum "3" and an
        // empty password the result is 1. When logged in, it is 0 if selectUserPermissions returns
        // true for that grade and unit, and 2 otherwise.
        try {
            String username = sharePreGet(context, "userName");
            String usernum = sharePreGet(context, "userNum");
            String psw = sharePreGet(context, "userPassword");
            int state = 2;
            if (1 == Integer.parseInt(unitNum)) { // 免费
                state = 0;
            } else {
                if (isEmpty(psw) || isEmpty(usernum)) {
                    state = 1;
                } else {
                    if (selectUserPermissions(context, Integer.parseInt(gradeID), Integer.parseInt(unitNum))) { // 用户已购买
                        state = 0;
                    }
                }
            }
            JSONObject json = new JSONObject();
            json.put("state", state);
            getControlWVJBResponseCallback.callback(json);
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject json = new JSONObject();
            try {
                json.put("state", 2);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            getControlWVJBResponseCallback.callback(json);
        }
    }

    /**
     * 获取当前用户权限表
     */
    private void getUserList() {
        try {
            // Builds one JSON object per stored course. expireDate carries the same day count as
            // the number inside expiretext, as a string.
            List<UseInfor> useInfors = getUseInfor(context);
            JSONArray jsonArray = new JSONArray();
            for (int j = 0; j < useInfors.size(); j++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("gradeID", useInfors.get(j).getOtherID());
                jsonObject.put("title", useInfors.get(j).getCourseName());
                jsonObject.put("expiretext", "距离过期还有" + convertTimeToFormatInt(useInfors.get(j).getEndDate()) + "天");
                jsonObject.put("expireDate", "" + convertTimeToFormatInt((useInfors.get(j).getEndDate())));

                String username = sharePreGet(context, "userName");
                String usernum = sharePreGet(context, "userNum");
                String psw = sharePreGet(context, "userPassword");

                // This state has its own codes, unlike getControl(): 0 for not logged in, 1 for
                // VIP with trial unit 999, and 2 otherwise. Here the login check also needs a user
                // name.
                int state = 2;
                if (isEmpty(psw) || isEmpty(usernum) || isEmpty(username)) { // 未登录
                    state = 0;
                } else {
                    if (useInfors.get(j).isIsVip() && 999 == useInfors.get(j).getTrialUnit()) { // vip
                        state = 1;
                    }
                }
                jsonObject.put("state", state);
                jsonArray.put(jsonObject);
            }
            getUserListWVJBResponseCallback.callback(jsonArray);
        } catch (Exception e) {
            // On failure no reply is sent, so the page's callback is never invoked.
            e.printStackTrace();
        }
    }

    private void registerFunctions() {
        // 获取当前权限控制到第几课
        webViewClient.registerHandler("getControl", new WVJBHandler() {
            @Override
            public void request(Object datas, WVJBResponseCallback callbacks) {
                Log.i(TAG, "handler = login, data from web = " + datas);
                // The callback is kept so the asynchronous handler or the offline path can reply
                // later.
                getControlWVJBResponseCallback = callbacks;
                try {
                    JSONObject jsonObject = new JSONObject(datas.toString());
                    // Both values arrive as strings and must parse as integers when getControl()
                    // runs.
                    gradeID = jsonObject.getString("gradeID");
                    unitNum = jsonObject.getString("unitNum");
                    // For empty values, only a toast is shown and no reply is sent to the page.
                    if (isEmpty(gradeID) || isEmpty(unitNum)) {
                        Toast_Util.ToastString(context, "js传递数据值为空，请检查");
                        return;
                    }
                    upDateUserControl(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast_Util.ToastString(context, "js传递数据异常");
                }
            }
        });

        // 获取当前用户权限表
        webViewClient.registerHandler("getUserList", new WVJBHandler() {
            @Override
            public void request(Object datas, WVJBResponseCallback callback) {
                // The payload is ignored, and each call refreshes from the server when online.
                getUserListWVJBResponseCallback = callback;
                upDateUserControl(2);
            }
        });

        // 显示或隐藏后台头部ActionBar(隐藏或显示标题)
        webViewClient.registerHandler("showToobar", new WVJBHandler() {
            @Override
            public void request(Object datas, WVJBResponseCallback callback) {
                Log.i(TAG, "handler = login, data from web = " + datas);
                try {
                    JSONObject jsonObject = new JSONObject(datas.toString());
                    if (jsonObject != null) {
                        // Applies the flag to the current activity from SysApplication. If
                        // "isshow" is missing, getBoolean throws and no reply is sent.
                        Utils.fullActivityTitle(SysApplication.getInstance().currentActivity(),
                                jsonObject.getBoolean("isshow"));
                        JSONObject json = new JSONObject();
                        try {
                            json.put("isshow", jsonObject.getBoolean("isshow"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        // Echoes the applied flag back to the page.
                        callback.callback(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 保存后台记录逻辑
        webViewClient.registerHandler("saveCurUrl", new WVJBHandler() {
            @Override
            public void request(Object datas, WVJBResponseCallback callback) {
                Log.i(TAG, "handler = login, data from web = " + datas);
                try {
                    JSONObject jsonObject = new JSONObject(datas.toString());
                    if (jsonObject != null) {
                        // The map is keyed by state, so saving again with the same state
                        // overwrites the earlier URL. No reply is sent.
                        hashMapSaveCurUrl.put(jsonObject.getString("state"), jsonObject.getString("backUrl"));
                        Log.i(TAG, "保存后台记录成功 state: " + jsonObject.getString("state") + " backUrl: " + jsonObject.getString("backUrl"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 后台列表获取当前点击进入的url
        webViewClient.registerHandler("getListUrl", new WVJBHandler() {
            @Override
            public void request(Object data, WVJBResponseCallback callback) {
                Log.i(TAG, "handler = getStudyDate, data from web = " + data);
                String str = "";
                try {
                    JSONObject jsonObject = new JSONObject(data.toString());
                    str = hashMapSaveCurUrl.get(jsonObject.getString("state"));
                    str = str == null ? "" : str;
                    // The whole map is cleared after one read, so the URLs saved for every other
                    // state are dropped as well.
                    hashMapSaveCurUrl.clear();
                    Log.i(TAG, "保存后台记录成功获取数据成功  value: " + str);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block guarantees a reply. If parsing failed before the lookup,
                    // that reply is the empty string.
                    callback.callback(str);
                }
            }
        });
    }

}
