/*
 * RelativeLayout subclass with only the layout-XML constructor; its layout behaviour is
 * RelativeLayout's, unchanged.
 */
package com.king.percent.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 按钮行使用的 RelativeLayout
 */
public class PercentRelativeLayout extends RelativeLayout {

	public PercentRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
