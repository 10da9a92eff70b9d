/*
 * Wraps one shared Apache HttpClient. Every request goes through execute, which buffers the reply
 * body and turns any exception into null. httpGetData and httpPostData return the raw reply
 * whatever its status. The JSON methods go through body, which adds the login headers from
 * MyApplication, sets the JSON content type and reduces the reply to its text.
 */
package com.syvaro.utils;

import com.syvaro.app.MyApplication;
import com.syvaro.entity.UserInfoEntity;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * HTTP 请求工具类 (Apache HttpClient). The callers run on worker threads and catch nothing, so no
 * method throws: a request that gets no reply gives null.
 */
public class HttpClientUtil {

	private static final int TIMEOUT = 15 * 1000;

	/** One client for all threads, its connections pooled. */
	private static final DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager());
	static {
		// CONNECTION_TIMEOUT limits how long setting up a connection may take, and SO_TIMEOUT
		// limits each wait for data; both are 15,000 ms.
		client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT);
		client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT);
	}

	/** 拼接服务器地址: "http://IP:PORT" + path and query. */
	public static String combinatForUrl(String ip, String port, String pathAndQuery) {
		return "http://" + ip + ":" + port + pathAndQuery;
	}

	/** GET: the reply whatever its status, or null when none came. */
	public static HttpResponse httpGetData(String url) {
		return execute(new HttpGet(url));
	}

	/** POST of a text body: the reply whatever its status, or null when none came. */
	public static HttpResponse httpPostData(String url, String body) {
		HttpPost post = new HttpPost(url);
		try {
			// A body that cannot be encoded gives null, and nothing is sent.
			post.setEntity(new StringEntity(body, "UTF-8"));
		} catch (Exception e) {
			return null;
		}
		return execute(post);
	}

	/** PUT of a JSON body with the login's headers: the reply's body, or null. */
	public static String httpPut(String url, String json) {
		HttpPut put = new HttpPut(url);
		return body(put, json);
	}

	/** POST of a JSON body with the login's headers: the reply's body, or null. */
	public static String httpPost(String url, String json) {
		HttpPost post = new HttpPost(url);
		return body(post, json);
	}

	/** DELETE with the login's headers: the reply's body, or null. */
	public static String httpDelete(String url) {
		return body(new HttpDelete(url), null);
	}

	/**
	 * Sends the request with the logged-in user's UserID and AuthorizationCode headers (when there
	 * is a login) and gives the body of a reply below 300; null for any other reply or none.
	 */
	private static String body(HttpRequestBase request, String json) {
		// The login is read on every call, so a request made after logout goes out without the two
		// headers.
		UserInfoEntity login = MyApplication.getInstance().getLoginInfo();
		if (login != null) {
			request.setHeader("UserID", login.getID());
			request.setHeader("AuthorizationCode", login.getAuthorizationCode());
		}
		request.setHeader("Content-Type", "application/json; charset=UTF-8");
		try {
			// json is null only when called from httpDelete. The cast holds for the PUT and POST
			// requests, which can carry a body.
			if (json != null) {
				((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(json, "UTF-8"));
			}
		} catch (Exception e) {
			return null;
		}
		HttpResponse response = execute(request);
		// An error reply such as 404 or 500 therefore looks the same to callers as no reply at
		// all, and its body is dropped.
		if (response == null || response.getStatusLine().getStatusCode() >= 300
				|| response.getEntity() == null) {
			return null;
		}
		try {
			// The body was already buffered in execute, so reading it here does not touch the
			// connection.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The reply with its body read into memory, so that its connection is free again whether or
	 * not the caller reads the body; null when no reply came.
	 */
	private static HttpResponse execute(HttpRequestBase request) {
		try {
			HttpResponse response = client.execute(request);
			if (response.getEntity() != null) {
				// The whole body is held in memory, so a large reply costs its full size.
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		} catch (Exception e) {
			// Timeouts, refused connections and unknown hosts all end here and give null.
			e.printStackTrace();
			return null;
		}
	}
}
