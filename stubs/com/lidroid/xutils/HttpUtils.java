/*
 * Stand-in for xUtils 2's HttpUtils (xUtils is not served): sends a request with
 * HttpURLConnection on a worker thread and reports on the main looper. A reply below 300 goes to
 * onSuccess with its body as a String; a reply of 300 or more goes to onFailure with the status
 * as exception code and the reason phrase as message; no reply (connection refused, timeout...)
 * goes to onFailure with exception code 0.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpEntity;

public class HttpUtils {

	private int connTimeout = 15 * 1000;
	private int soTimeout = 15 * 1000;

	/**
	 * xUtils caches GET replies for this long. This replacement keeps no cache, so every request
	 * goes to the server, which is what the callers' expiry of 0 asks for.
	 */
	public void configCurrentHttpCacheExpiry(long currRequestExpiry) {
	}

	/** Time allowed to connect, in milliseconds. */
	public void configTimeout(int timeout) {
		connTimeout = timeout;
	}

	/** Time allowed for the reply to come, in milliseconds. */
	public void configSoTimeout(int timeout) {
		soTimeout = timeout;
	}

	public <T> void send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
		send(method, url, null, callBack);
	}

	/**
	 * Returns nothing, where xUtils returns an HttpHandler that can cancel the request; here a
	 * request always runs to its end.
	 */
	public <T> void send(final HttpRequest.HttpMethod method, final String url,
			final RequestParams params, final RequestCallBack<T> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(connTimeout);
					conn.setReadTimeout(soTimeout);
					conn.setUseCaches(false);
					conn.setRequestMethod(method.name());
					HttpEntity body = null;
					if (params != null) {
						for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
							conn.setRequestProperty(header.getKey(), header.getValue());
						}
						body = params.getBodyEntity();
					}
					if (method == HttpRequest.HttpMethod.POST) {
						conn.setDoOutput(true);
						if (body != null && body.getContentType() != null
								&& conn.getRequestProperty("Content-Type") == null) {
							conn.setRequestProperty("Content-Type", body.getContentType().getValue());
						}
						OutputStream out = conn.getOutputStream();
						if (body != null) {
							body.writeTo(out);
						}
						out.close();
					}
					final int status = conn.getResponseCode();
					if (status >= 300) {
						fail(main, callBack, new HttpException(status, conn.getResponseMessage()));
						return;
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, len);
					}
					in.close();
					final long total = conn.getContentLengthLong() < 0 ? bytes.size()
							: conn.getContentLengthLong();
					final long current = bytes.size();
					@SuppressWarnings("unchecked")
					final T result = (T) new String(bytes.toByteArray(), "UTF-8");
					main.post(new Runnable() {
						@Override
						public void run() {
							// onLoading comes only once, after the whole body is read, where
							// xUtils reports progress while the body arrives.
							callBack.onLoading(total, current, false);
							callBack.onSuccess(new ResponseInfo<T>(result, status));
						}
					});
				} catch (IOException e) {
					fail(main, callBack, new HttpException(e));
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	private static void fail(Handler main, final RequestCallBack<?> callBack,
			final HttpException error) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, error.getMessage());
			}
		});
	}
}
