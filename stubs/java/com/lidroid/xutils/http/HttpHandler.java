/** Stand-in for xUtils 2 (not served here): one request on HttpURLConnection, run on a pool thread. */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.apache.http.NameValuePair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

public class HttpHandler<T> implements Runnable {

	private final String method, url, charset;
	private final RequestParams params;
	private final File target; // null: the body is read as text
	private final boolean autoResume;
	private final int connectTimeout, soTimeout;
	private final RequestCallBack<T> callback;
	private final Handler main = new Handler(Looper.getMainLooper());
	/** set once success, failure or cancel has been chosen; nothing is delivered after it */
	private final AtomicBoolean finished = new AtomicBoolean();
	private volatile boolean cancelled;

	public HttpHandler(String method, String url, RequestParams params, File target, boolean autoResume,
			String charset, int connectTimeout, int soTimeout, RequestCallBack<T> callback) {
		this.method = method;
		this.url = url;
		this.params = params;
		this.target = target;
		this.autoResume = autoResume;
		this.charset = charset;
		this.connectTimeout = connectTimeout;
		this.soTimeout = soTimeout;
		this.callback = callback;
	}

	/**
	 * Stops the transfer (at its next block) and calls onCancelled at once, in the caller's thread,
	 * instead of a result.
	 */
	public void cancel() {
		cancelled = true;
		if (finished.compareAndSet(false, true))
			callback.onCancelled();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		if (cancelled)
			return;
		progress(callback::onStart);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(soTimeout);
			final Object result = target == null ? send(conn) : download(conn);
			if (result != null)
				finish(() -> callback.onSuccess(new ResponseInfo<T>((T) result)));
		} catch (HttpException e) {
			finish(() -> callback.onFailure(e, e.getMessage()));
		} catch (Exception e) {
			String msg = e.getMessage() != null ? e.getMessage() : e.toString();
			finish(() -> callback.onFailure(new HttpException(e), msg));
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private String send(HttpURLConnection conn) throws IOException, HttpException {
		conn.setRequestMethod(method);
		if (params != null && !params.bodyParams.isEmpty()) {
			StringBuilder body = new StringBuilder();
			for (NameValuePair p : params.bodyParams) {
				body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(p.getName(), "UTF-8"))
						.append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
		}
		checkStatus(conn);
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), charset);
		}
	}

	/** Appends to the target when resuming; total counts the bytes already there. null when cancelled. */
	private File download(HttpURLConnection conn) throws IOException, HttpException {
		long existing = autoResume && target.exists() ? target.length() : 0;
		if (existing > 0)
			conn.setRequestProperty("Range", "bytes=" + existing + "-");
		if (conn.getResponseCode() == 416)
			throw new HttpException(416, "maybe the file has downloaded completely");
		checkStatus(conn);
		if (conn.getResponseCode() != 206)
			existing = 0; // the whole file came: write it from the start
		long length = conn.getContentLengthLong();
		long total = length < 0 ? -1 : existing + length;
		long current = existing;
		int rate = callback.getRate();
		long last = System.nanoTime() / 1000000 - rate;
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target, existing > 0)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (cancelled)
					return null;
				out.write(buffer, 0, n);
				current += n;
				long now = System.nanoTime() / 1000000;
				if (now - last >= rate) {
					last = now;
					loading(total, current);
				}
			}
		}
		if (cancelled)
			return null;
		loading(total < 0 ? current : total, current); // always a last report before success
		return target;
	}

	private static void checkStatus(HttpURLConnection conn) throws IOException, HttpException {
		int code = conn.getResponseCode();
		if (code >= 300) {
			String reason = conn.getResponseMessage();
			throw new HttpException(code, reason != null ? reason : "");
		}
	}

	private void loading(final long total, final long current) {
		// isUploading is always false in this stub, which sends the form body with no progress
		// reports, whereas xUtils can report upload progress by calling onLoading with isUploading
		// true.
		progress(() -> callback.onLoading(total, current, false));
	}

	private void progress(Runnable event) {
		main.post(() -> {
			if (!finished.get())
				event.run();
		});
	}

	private void finish(Runnable event) {
		main.post(() -> {
			if (finished.compareAndSet(false, true))
				event.run();
		});
	}
}
