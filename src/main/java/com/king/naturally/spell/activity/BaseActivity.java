/*
 * Base Activity for screens that host a web view. On creation it makes the status bar translucent,
 * hides the title bar and registers itself with the application-wide activity list, and it
 * forwards resume and pause to the analytics agent. Most of its logic is in the Back key handler,
 * which checks the web view's current URL and sends some pages to fixed destinations instead of
 * plain history navigation. For the pay-success, login and member pages it reads saved JSON from
 * Utils.hashMapSavadate. webView, and webViewClient for the source page, must be set before a Back
 * press reaches onKeyDown, because the handler dereferences them.
 */
package com.king.naturally.spell.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.king.naturally.spell.application.SysApplication;
import com.king.naturally.spell.config.Configure;
import com.king.naturally.spell.util.Utils;
import com.king.naturally.spell.util.WVJBWebViewClient;
import com.king.naturally.spell.util.WebViewMod;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONObject;

public class BaseActivity extends Activity {
    protected WVJBWebViewClient webViewClient;
    public WebViewMod webView;
    /**
     * Time in milliseconds of the last "press again to exit" toast. Starting at 0 makes the first
     * press always show the toast, because the current time minus 0 is far above 2000.
     */
    protected long exitTime = 0;
    /**
     * Static, so it is shared by every instance; this class only clears it, when leaving the
     * source page.
     */
    public static ArrayList<String> loadHistoryUrls = new ArrayList<String>();
    private Activity currActivity;
    private final String TAG="BaseActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        SysApplication.getInstance().addActivity(this); // 添加到库
        currActivity = SysApplication.getInstance().currentActivity(); // 获取当前Activity对象
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // URL routing runs only when the web view has history. The substring checks run in order
        // and the first match wins, so a URL containing both "setting.html" and "index.html" takes
        // the setting branch.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            try {
                //支付成功页面：返回保存的页面，否则进入设置页
                if (webView.getUrl().contains("paySucced.html")) {
                    // History is cleared first so that the next Back press cannot return to the
                    // pay-success page.
                    webView.clearHistory();
                    try {
                        // The saved "information" entry is parsed as JSON and its "backUrl" is
                        // appended to HTML_FILE. If the map is empty, or parsing or getString
                        // throws, the settings page is loaded instead.
                        if (Utils.hashMapSavadate != null && Utils.hashMapSavadate.size() > 0) {
                            JSONObject jsonObject=new JSONObject( Utils.hashMapSavadate.get("information"));
                            webView.loadUrl(Configure.HTML_FILE +jsonObject.getString("backUrl"));
                            return true;
                        }
                    }catch (Exception e){
                        webView.loadUrl(Configure.HTML_SETTING);
                        return true;
                    }
                    webView.loadUrl(Configure.HTML_SETTING);
                    return true;
                }
                //进入首页
                if (webView.getUrl().contains("setting.html")) {
                    webView.clearHistory();
                    webView.loadUrl(Configure.HTML_INDEX);
                    return true;
                }
                if (webView.getUrl().contains(Configure.HTML_SOURCE)) {
                    // When h5_enable is false, the current activity's title is made full and the
                    // JS side is called through the bridge handler "closeMinWin". The empty
                    // callback ignores any reply.
                    if (!Utils.h5_enable) {
                        Utils.fullActivityTitle(SysApplication.getInstance().currentActivity(), true);
                        webViewClient.callHandler("closeMinWin",new WVJBWebViewClient.WVJBResponseCallback() {
                            @Override
                            public void callback(Object result) {
                            }
                        });
                    } else {
                        webView.clearHistory();
                        // Keeps everything after the second '&'. Splitting with limit 3 turns
                        // "a?x=1&y=2&bookId=5&z=6" into three parts, and index 2 is
                        // "bookId=5&z=6". A URL with fewer than two '&' throws
                        // ArrayIndexOutOfBoundsException, which the outer catch handles with
                        // goBack.
                        webView.loadUrl(Configure.HTML_LIST + "?" + webView.getUrl().split("&", 3)[2]);
                    }
                    loadHistoryUrls.clear();
                    return true;
                }

                if (webView.getUrl().contains("404.html")) {
                    webView.setTag(null);
                    webView.clearHistory();
                    webView.loadUrl(Configure.HTML_INDEX);
                    return true;
                }
                //列表页返回首页，带上bookId参数
                if (webView.getUrl().contains("list.html")) {
                    webView.clearHistory();
                    // Copies from "bookId" to the end of the URL, so "list.html?type=2&bookId=7"
                    // gives "bookId=7". If "bookId" is absent, indexOf returns -1, substring
                    // throws and the outer catch calls goBack.
                    webView.loadUrl(Configure.HTML_INDEX + "?" + webView.getUrl()
                            .substring(webView.getUrl().indexOf("bookId"), webView.getUrl().length()));
                    return true;
                }
                //双击退出
                if (webView.getUrl().contains("index.html")) {
                    webView.clearHistory();
                    if ((System.currentTimeMillis() - exitTime) > 2000) {
                        Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                        exitTime = System.currentTimeMillis();
                    } else {
                        // 退出程序
                        MobclickAgent.onKillProcess(this);
                        this.onDestroy();
                        System.exit(0);
                    }
                    return true;
                }
                //登录页面
                if (webView.getUrl().contains("login.html")) {
                    try {
                        // The "backUrl" entry holds JSON with "state" and "linkURL". With state 1
                        // and a non-empty linkURL, the entry is removed so it is used only once,
                        // history is cleared and the link is loaded. Any other state leaves the
                        // page as it is but still consumes the key.
                        String value = Utils.hashMapSavadate.get("backUrl");
                        if (value == null){
                            webView.goBack();
                            return true;
                        }
                        JSONObject jsonObject = new JSONObject(value);
                        if (jsonObject.getInt("state") == 1) {
                            String linkURL = jsonObject.getString("linkURL");
                            if ("".equals(linkURL)) {
                                webView.goBack();
                            } else {
                                Utils.hashMapSavadate.remove("backUrl");
                                webView.clearHistory();
                                webView.loadUrl(Configure.HTML_FILE + linkURL);
                            }
                        }
                        Log.i(TAG, "保存后台记录成功获取数据成功  value: " + value);
                    } catch (Exception e) {
                        e.printStackTrace();
                        webView.goBack();
                    }
                    return true;
                }
                // Same handling as the login page, without the log line.
                if (webView.getUrl().contains("member.html")) {
                    try {
                        String value = Utils.hashMapSavadate.get("backUrl");
                        if (value == null){
                            webView.goBack();
                            return true;
                        }
                        JSONObject jsonObject = new JSONObject(value);
                        if (jsonObject.getInt("state") == 1) {
                            String linkURL = jsonObject.getString("linkURL");
                            if ("".equals(linkURL)) {
                                webView.goBack();
                            } else {
                                Utils.hashMapSavadate.remove("backUrl");
                                webView.clearHistory();
                                webView.loadUrl(Configure.HTML_FILE + linkURL);
                            }
                        }
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        webView.goBack();
                        return true;
                    }
                }
                // Any other page gets ordinary history navigation.
                webView.goBack();
            } catch (Exception e) {
                e.printStackTrace();
                webView.goBack();
            }
            // In this branch Back is always consumed, even after an exception.
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                // 退出程序
                MobclickAgent.onKillProcess(this);
                this.onDestroy();
                System.exit(0);
            }
            return true;
        }
        // Keys other than Back keep the default behaviour.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 返回绝对值的相反数（非正数）
     */
    public static int unAbs(int absNum) {
        // 5 becomes -5, while -3 and 0 are returned unchanged. Integer.MIN_VALUE is not above 0,
        // so it also comes back as it is.
        return absNum > 0 ? -absNum : absNum;
    }
}
