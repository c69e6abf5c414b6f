/*
 * WebView subclass whose only constructor is the one used when inflating from layout XML.
 */
package com.king.naturally.spell.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 主页面使用的 WebView
 */
public class WebViewMod extends WebView {

	public WebViewMod(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
