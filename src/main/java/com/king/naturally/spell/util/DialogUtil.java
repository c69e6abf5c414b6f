/*
 * Shows the app's modal dialogs and keeps the one on screen in the static field dialog. Each show
 * method first dismisses whatever is there, builds a new AlertDialog and wires buttons that end in
 * dismissDialog, which clears the field. Choices reach callers as Handler messages: the course
 * dialog sends 1048579 or 1048617, and the update dialog sends 100 or -100. The other dialogs only
 * close. All of this touches views, so calls belong on the UI thread.
 */
package com.king.naturally.spell.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.king.naturally.spell.R;
import com.king.naturally.spell.bean.CourseInfo;
import com.king.percent.support.PercentRelativeLayout;

public class DialogUtil {
	/**
	 * Only one dialog is tracked at a time; a new show overwrites this reference after closing the
	 * old one.
	 */
	public static AlertDialog dialog = null;
	
	/**
	 * Shared by the purchase-result dialog's controls, where any click only closes the dialog.
	 */
	static View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismissDialog();
		}
	};

	/**
	 * OK sends 1048579 and Cancel sends 1048617, both carrying info. Each message is sent before
	 * the dialog closes. Like the other show methods, it first closes the dialog already shown.
	 */
	public static void createSimpleDialog(Context context, CourseInfo info,
			String title, Handler mhandler) {
		if (dialog != null) {
			dismissDialog();
		}
		// show() comes before setContentView and findViewById, so the layout's views are looked up
		// from the dialog once it is displayed.
		dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.fragment_dial_purchase_fail);
		TextView titleTv = (TextView) dialog.findViewById(R.id.tv_fail_cause);
		titleTv.setText(title);
		dialog.findViewById(R.id.btn_dial_ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Message msg = new Message();
						msg.what = 1048579;
						msg.obj = info;
						mhandler.sendMessage(msg);
						dismissDialog();
					}
				});

		dialog.findViewById(R.id.btn_dial_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Message msg = new Message();
						msg.what = 1048617;
						msg.obj = info;
						mhandler.sendMessage(msg);
						dismissDialog();
					}
				});
	}

	public static void createSimpleDialog(Context context, String title) {

		if (dialog != null) {
			dismissDialog();
		}
		dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.fragment_dial_purchase_fail);
		TextView titleTv = (TextView) dialog.findViewById(R.id.tv_fail_cause);
		titleTv.setText(title);

		dialog.findViewById(R.id.btn_dial_ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissDialog();
					}
				});
		// This variant has only an OK button; the cancel button from the shared layout is hidden.
		dialog.findViewById(R.id.btn_dial_cancel).setVisibility(View.GONE);
	}

	public static void dismissDialog() {
		// Acts only while the dialog is showing, so a dialog already hidden stays referenced until
		// the next show method replaces it. cancel() runs before dismiss(), so any cancel listener
		// fires.
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
			dialog.dismiss();
			dialog = null;
		}
	}

	public static void showNoNetworkDialog(Context context) {
		dismissDialog();
		dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(false);
		dialog.setMessage(context.getText(R.string.str_network_inavailable));
		// The dialog is not cancelable, so the back key does nothing and this button is the only
		// way to close it.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "我知道了",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog();
					}
				});
		dialog.show();
	}

	public static void showUpdateDialog(Activity activity, Handler updateHandler, boolean isForced,
			String updateDetail, int flag) {
		dismissDialog();
		
		dialog = new AlertDialog.Builder(activity, R.style.CustomDialog).create();
		dialog.setCancelable(false);
		dialog.show();
		
		View content = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null, false);
		
		TextView updateDetailTv =  (TextView) content.findViewById(R.id.tv_update_detail);
		TextView updateMsgtv =  (TextView) content.findViewById(R.id.tv_update_request);
		
		PercentRelativeLayout parent =  (PercentRelativeLayout) content.findViewById(R.id.parent_btn);
		Button updatebtn = (Button) content.findViewById(R.id.btn_update_now);
		
		Button cancleBtn =  (Button) content.findViewById(R.id.btn_update_later);
		Button updateForcebtn=  (Button) content.findViewById(R.id.btn_update_force);
		
		UpdateListener updateListener = new UpdateListener(updateHandler);
		updatebtn.setOnClickListener(updateListener);
		cancleBtn.setOnClickListener(updateListener);
		updateForcebtn.setOnClickListener(updateListener);
		// A null or empty detail string leaves the layout's default text.
		if (updateDetail != null && !"".equals(updateDetail)) {
			updateDetailTv.setText(updateDetail);
		}
		// The text depends on flag and isForced. With flag 0, a normal update shows the
		// suggest-update text and a forced one the major-update text. With any other flag, a
		// forced update shows the resource string and a normal one keeps the layout text.
		if(flag == 0) {
			updateMsgtv.setText("发现新版本，建议立即更新");
		}
		if (isForced) {
			
			if(flag == 0) {
				updateMsgtv.setText("发现重大更新，建议立即更新");
			}else{
				updateMsgtv.setText(activity.getResources().getString(R.string.str_tips_update_res_detail_force));
			}
		
			// A forced update hides the now/later pair and shows only the force button, which
			// sends 100 like update-now.
			parent.setVisibility(View.GONE);
			updateForcebtn.setVisibility(View.VISIBLE);
		}
		content.setAlpha(50);
		dialog.setContentView(content);
	}

	private static class UpdateListener implements View.OnClickListener {

		private Handler myHandler;

		public UpdateListener(Handler myHandler) {
			this.myHandler = myHandler;
		}

		@Override
		public void onClick(View v) {
			// Now and force send 100 and later sends -100, each before dismissing. Any other id
			// does nothing.
			switch (v.getId()) {
				case R.id.btn_update_now:
				case R.id.btn_update_force:
					myHandler.sendEmptyMessage(100);
					dismissDialog();
					break;
				case R.id.btn_update_later:
					myHandler.sendEmptyMessage(-100);
					dismissDialog();
					break;
			}
		}

	}

	/**
	 * 显示支付结果的对话框
	 * 
	 * @param payresult 支付结果码
	 */
	public static void showPurchaseFailedDia(Context context, int payresult) {

//		“0”—— 支付成功
//		“-1”—— 支付失败
//		“-2”—— 用户取消购买
//		“-3”—— 后台支付系统生成订单失败，请重试。
//		“101”—— 网络连接出错
//		"102"—— 系统繁忙，请稍后再试
//		"103"—— 请确保已安装具有支付功能的微信版本
//		"104"—— 连接服务器超时，请重试
//		"105"—— 支付宝支付错误
//		"8000"—— 支付结果确认中
//		"6002"——	网络异常
		Log.e("王晓", "王晓zhifuchonggong" + payresult);
		dismissDialog();
		dialog = new AlertDialog.Builder(context, R.style.CustomDialog).create();
		dialog.setCancelable(false);
		dialog.show();

		View payFailDialLayout = LayoutInflater.from(context).inflate(R.layout.fragment_dial_purchase_fail, null);
		Button btn_cancel = (Button) payFailDialLayout.findViewById(R.id.btn_dial_cancel);
		Button btn_repurchase = (Button) payFailDialLayout.findViewById(R.id.btn_dial_ok);
		TextView failCause = (TextView) payFailDialLayout.findViewById(R.id.tv_fail_cause);
		ImageView iv_close = (ImageView) payFailDialLayout.findViewById(R.id.iv_close);
		ImageView difference = (ImageView) payFailDialLayout.findViewById(R.id.difference);


		// Each code below gets its own text, with -4 and -6 sharing one. A code not listed, such
		// as -5, gets the generic error text and an error log. Only 0 swaps the image to
		// pay_success.
		if(payresult == 0){				// 成功
			failCause.setText("支付成功");
			difference.setImageResource(R.drawable.pay_success);
		}else if(payresult == -1){
			failCause.setText("支付失败");
		}else if(payresult == -2){
			failCause.setText("用户取消购买");

		}else if(payresult == -3){
		failCause.setText("失败原因：后台支付系统生成订单失败，请重试");

		}else if(payresult == -4){
			failCause.setText("失败原因：\n当前无网络，我们会在恢复网络的时候，自动帮你重新处理购买数据。");
		}else if(payresult == -6){
			failCause.setText("失败原因：\n当前无网络，我们会在恢复网络的时候，自动帮你重新处理购买数据。");

		}else if(payresult == -7){
			failCause.setText("失败原因：\n订单编号不能为空。");

		} else if(payresult == 101){
			failCause.setText("网络连接失败，请检查网络设置后重试");
		}else if(payresult == 102){
			failCause.setText("失败原因：\n系统繁忙，请稍后再试");

		}else if(payresult == 103){
			failCause.setText("失败原因：\n请确保已安装具有支付功能的微信版本");
		}else if(payresult == 104){
			failCause.setText("失败原因：\n连接服务器超时，请重试");

		} else if(payresult == 105){
			failCause.setText("失败原因：\n支付宝支付错误");
		} else if(payresult == 8000){
			failCause.setText("支付结果确认中");

		}else if(payresult == 6002){
			failCause.setText("网络异常");

		}else if(payresult == 9950){
			failCause.setText("赵平提醒：支付已经改为0.01元，随便点那个套餐都可以，点击微信支付都是0.01元");
		} else {

			failCause.setText("失败原因：支付出现错误，请联系开发人员");
			Log.e("未知错误", "测试：：：：失败原因：支付出现错误，请联系开发人员");

		}

		// Cancel, OK and close all only dismiss. No message is sent, so callers cannot tell which
		// was pressed.
		btn_cancel.setOnClickListener(listener);
		btn_repurchase.setOnClickListener(listener);
		iv_close.setOnClickListener(listener);
		dialog.setContentView(payFailDialLayout);

	}

}
