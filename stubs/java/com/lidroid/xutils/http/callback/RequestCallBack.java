/** Stand-in for xUtils 2 (not served here): request events, all delivered on the main thread. */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

	private final int rate;

	public RequestCallBack() {
		this(1000);
	}

	/** rate: the least time in ms between two onLoading calls */
	public RequestCallBack(int rate) {
		this.rate = rate;
	}

	public int getRate() {
		return rate;
	}

	public void onStart() {
	}

	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);

	public void onCancelled() {
	}
}
