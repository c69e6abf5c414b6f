/** Stand-in for xUtils 2 (not served here): runs requests on its own thread pool, callbacks on the main thread. */
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpUtils {

	private String charset = "UTF-8";
	private int poolSize = 3;
	private int connectTimeout = 15000;
	private int soTimeout = 15000;
	private ThreadPoolExecutor executor;

	public HttpUtils() {
	}

	/** charset: of the response text */
	public HttpUtils(String charset) {
		this.charset = charset;
	}

	/** takes effect on the first request */
	public void configRequestThreadPoolSize(int size) {
		poolSize = size;
	}

	public void configResponseTextCharset(String charset) {
		this.charset = charset;
	}

	/** Requests are not retried here. */
	public void configRequestRetryCount(int count) {
	}

	/** Nothing is cached here. */
	public void configCurrentHttpCacheExpiry(long expiry) {
	}

	/** connect timeout, ms */
	public void configTimeout(int timeout) {
		connectTimeout = timeout;
	}

	/** read timeout, ms */
	public void configSoTimeout(int timeout) {
		soTimeout = timeout;
	}

	public HttpHandler<String> send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<String> callBack) {
		return execute(new HttpHandler<String>(method.name(), url, params, null, false, charset,
				connectTimeout, soTimeout, callBack));
	}

	/** autoRename (naming the file from the answer) is not done here. */
	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callback) {
		return execute(new HttpHandler<File>("GET", url, null, new File(target), autoResume, charset,
				connectTimeout, soTimeout, callback));
	}

	private synchronized <T> HttpHandler<T> execute(HttpHandler<T> handler) {
		if (executor == null) {
			executor = new ThreadPoolExecutor(poolSize, poolSize, 10, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>(), r -> {
						Thread thread = new Thread(r, "HttpUtils");
						thread.setDaemon(true);
						return thread;
					});
			executor.allowCoreThreadTimeOut(true);
		}
		executor.execute(handler);
		return handler;
	}
}
