/** Stand-in for xUtils 2 (not served here): the result of a finished request. */
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

	public final T result;

	ResponseInfo(T result) {
		this.result = result;
	}
}
