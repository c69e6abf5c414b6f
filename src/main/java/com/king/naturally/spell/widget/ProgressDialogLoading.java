/*
 * Shows one app-wide loading dialog at a time. The dialog is held in the static INSTANCE, and its
 * inflated content view is held in view or layout. The two-argument showDialog always replaces the
 * current dialog with a spinner built from the load layout. The other overloads build a dialog
 * only when none exists; otherwise they update the text, or the text and progress, in the dialog
 * already shown. dismissDialog must run between uses so that the next call builds a new dialog,
 * and it clears all three static fields.
 */
package com.king.naturally.spell.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.king.naturally.spell.R;

public class ProgressDialogLoading extends Dialog {
	public Context context;
	public static ProgressDialogLoading INSTANCE;
	static View view;
	static View layout;

	/**
	 * Dismisses first, so two dialogs are never stacked. Any exception thrown while building or
	 * showing is printed and swallowed.
	 */
	public static void showDialog(Context context, String text) {
		try {
			dismissDialog();
			if (context != null) {
				INSTANCE = new ProgressDialogLoading(context, text);
				INSTANCE.show();
				INSTANCE.setCancelable(false);
				INSTANCE.setCanceledOnTouchOutside(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * On reuse this looks up tv_msg in the static view, which only the (Context, String)
	 * constructor fills, so the live dialog must have come from that path. isOff is applied only
	 * when a new dialog is built.
	 */
	public static void showDialog(Context context, String text, boolean isOff) {
		if (INSTANCE == null) {
			INSTANCE = new ProgressDialogLoading(context, text);
			INSTANCE.show();
			INSTANCE.setCancelable(isOff);

		} else {
			TextView tv_msg = (TextView) view.findViewById(R.id.tv_msg);
			tv_msg.setText(text);
		}

	}

	/**
	 * On reuse this updates the title and progress bar in the static layout. On the first call the
	 * Progress value is not applied, because the new dialog receives only the title.
	 */
	public static void showDialog(Context context, String text, int Progress) {
		if (INSTANCE == null) {
			INSTANCE = new ProgressDialogLoading(text,context);
			INSTANCE.show();
			INSTANCE.setCancelable(false);

		} else {
			MyProgressBar_Horizontal progressBar = (MyProgressBar_Horizontal) layout.findViewById(R.id.pb_update_res);
			TextView tv = (TextView) layout.findViewById(R.id.tv_updating_title);
			tv.setText(text);
			progressBar.setProgress(Progress);

		}

	}

	public static void dismissDialog() {

		if (INSTANCE != null && INSTANCE.isShowing()) {
			INSTANCE.dismiss();
		}
		// Cleared even when the dialog was not showing, so the next showDialog call always
		// constructs a new dialog.
		INSTANCE = null;
		if (view != null) {
			view = null;
		}
		if (layout != null) {
			layout = null;
		}
	}

	public ProgressDialogLoading(Context context) {
		super(context, R.style.CustomDialog);

		this.context = context;
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_load,
				null);
		setContentView(view);
	}

	public ProgressDialogLoading(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}

	public ProgressDialogLoading(Context context, String text) {
		super(context, R.style.CustomDialog);
		this.context = context;
		view = LayoutInflater.from(context).inflate(R.layout.load, null);

		if (!TextUtils.isEmpty(text)) {
			TextView tv_msg = (TextView) view.findViewById(R.id.tv_msg);
			tv_msg.setText(text);
		}
		ImageView img_loading = (ImageView) view.findViewById(R.id.img_load);
		RotateAnimation rotateAnimation = (RotateAnimation) AnimationUtils
				.loadAnimation(context, R.anim.refresh);
		img_loading.setAnimation(rotateAnimation);
		setContentView(view);

	}
	
	/**
	 * The argument order (String, Context) selects this progress layout instead of the spinner.
	 * When called from showDialog, INSTANCE is still null here because the field is assigned only
	 * after the constructor returns, so the guard passes.
	 */
	public ProgressDialogLoading(String Title, Context context){
		super(context, R.style.CustomDialog);

		if(INSTANCE == null){
			layout = LayoutInflater.from(context).inflate(R.layout.fragment_update_progress, null);
			layout.findViewById(R.id.tv_update_res).setVisibility(View.INVISIBLE);
			TextView tv = (TextView)layout.findViewById(R.id.tv_updating_title);
			tv.setText(Title);
			layout.setAlpha(50);
			setContentView(layout);
		}
		
	}

}
