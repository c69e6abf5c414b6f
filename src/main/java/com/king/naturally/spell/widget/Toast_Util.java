/*
 * Shows short or long centred toasts through one shared Toast, so a new message replaces the text
 * of the current toast instead of queuing another. The Toast keeps the context it was first
 * created with; later context arguments are only checked for null. A null context, or a null
 * String message, makes the call do nothing.
 */
package com.king.naturally.spell.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class Toast_Util {
	static Toast toast = null;
	public static void ToastString(Context context, String msg) {
		if (context == null || msg == null) {
			return;
		} else {
			if (toast == null) {
				toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			} else {
				toast.setText(msg);
				// The duration is reset on every call because an earlier long call may have left
				// the shared toast set to LENGTH_LONG.
				toast.setDuration(Toast.LENGTH_SHORT);
			}
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	public static void ToastString(Context context, int resid) {
		if (context == null) {
			return;
		} else {
			if (toast == null){
				toast = Toast.makeText(context, resid, Toast.LENGTH_SHORT);
			}else{
				toast.setText(resid);
				toast.setDuration(Toast.LENGTH_SHORT);
			}
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}


	public static void ToastStringLong(Context context, int resid) {
		if (context == null) {
			return;
		} else {
			if (toast == null){
				toast = Toast.makeText(context, resid, Toast.LENGTH_LONG);
			}else{
				toast.setText(resid);
				toast.setDuration(Toast.LENGTH_LONG);
			}
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	public static void ToastStringLong(Context context, String msg) {
		if (context == null || msg == null) {
			return;
		} else {
			if (toast == null){
				toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
			}else{
				toast.setText(msg);
				toast.setDuration(Toast.LENGTH_LONG);
			}
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
}
