/*
 * Declares one callback method that receives a string tag; implementations decide what each tag
 * triggers.
 */
package com.king.naturally.spell.util;

public interface WebViewJavaScriptFunction {
	
	 void onJsFunctionCalled(String tag);
}
