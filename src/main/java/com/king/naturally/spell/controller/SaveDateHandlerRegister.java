/*
 * Lets the web page save and read back named study values through the JavaScript bridge. The
 * constructor registers two handlers on the given WVJBWebViewClient. The "historyBookId" name is
 * kept in persistent preferences through Utils.sharePreSave and Utils.sharePreGet. Every other
 * name goes into the shared in-memory map Utils.hashMapSavadate, which both handlers use.
 */
package com.king.naturally.spell.controller;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.king.naturally.spell.util.Utils;
import com.king.naturally.spell.util.WVJBWebViewClient;
import com.king.naturally.spell.util.WVJBWebViewClient.WVJBHandler;
import com.king.naturally.spell.util.WVJBWebViewClient.WVJBResponseCallback;

import org.json.JSONObject;

public class SaveDateHandlerRegister {
    private final String TAG = "SaveDateHandlerRegister";
    private Handler handler;
    private Context context;
    private WVJBWebViewClient webViewClient;

    public SaveDateHandlerRegister(Context context, WVJBWebViewClient webViewClient) {
        this.context = context;
        this.webViewClient = webViewClient;
        registerFunctions();
    }

    private void registerFunctions() {
        webViewClient.registerHandler("saveStudyData", new WVJBHandler() {
            @Override
            public void request(Object data, WVJBResponseCallback callback) {
                Log.i(TAG, "handler = saveStudyDate, data from web = " + data);
                try {
                    // The web side must send JSON text with string keys "name" and "value". If
                    // either key is missing, a JSONException is caught below, nothing is stored,
                    // and the callback still fires.
                    JSONObject jsonObject = new JSONObject(data.toString());
                    if (jsonObject.getString("name").equals("historyBookId")) {
                        Utils.sharePreSave(context, jsonObject.getString("name"), jsonObject.getString("value"));
                    } else {
                        Utils.hashMapSavadate.put(jsonObject.getString("name"), jsonObject.getString("value"));
                        Log.i(TAG, "Android保存进入hashmap 成功 name: " + jsonObject.getString("name") + " value: " + jsonObject.getString("value"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The reply is sent after the try/catch, so the page gets the same success text
                // even when parsing or storing failed.
                callback.callback("记录保存成功");
            }
        });

        webViewClient.registerHandler("getStudyData", new WVJBHandler() {
            @Override
            public void request(Object data, WVJBResponseCallback callback) {
                Log.i(TAG, "handler = getStudyDate, data from web = " + data);
                String str = "";
                try {
                    // Here the payload is the bare name, not JSON. For example, "historyBookId" is
                    // read from preferences, while any other name is read from the map.
                    if (data.toString().equals("historyBookId")) {
                        str = Utils.sharePreGet(context, data.toString());
                        // The stored value must itself be JSON object text. Otherwise the
                        // JSONException falls through to the catch, which sends the raw string
                        // instead.
                        JSONObject jsonObject = new JSONObject(str);
                        callback.callback(jsonObject);
                    } else {
                        str = Utils.hashMapSavadate.get(data.toString());
                        JSONObject jsonObject = new JSONObject(str);
                        callback.callback(jsonObject);
                        Log.i(TAG, "Android获取 hashmap 数据成功  value: " + str);
                    }
                } catch (Exception e) {
                    // A map miss leaves str null, so the catch sends an empty string. Otherwise it
                    // sends the stored text as it is.
                    callback.callback(str == null ? "" : str);
                }
            }
        });
    }
}
