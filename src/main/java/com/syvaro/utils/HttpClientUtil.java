package com.syvaro.utils;

import com.syvaro.app.MyApplication;
import com.syvaro.entity.UserInfoEntity;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * HTTP 请求工具类 (Apache HttpClient). The callers run on worker threads and catch nothing, so no
 * method throws: a request that gets no reply gives null.
 */
public class HttpClientUtil {

	private static final int TIMEOUT = 15 * 1000;

	/**
	 * Plain HTTP only, as the server speaks: the TLS set-up of httpclient would load
	 * org.apache.http.conn.ssl classes, and android's own older ones of that name come first.
	 */
	private static final CloseableHttpClient client;
	static {
		PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		connections.setMaxTotal(20);
		connections.setDefaultMaxPerRoute(10);
		client = HttpClients.custom().setConnectionManager(connections)
				.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT)
						.setSocketTimeout(TIMEOUT).build())
				.build();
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
		post.setEntity(new StringEntity(body, ContentType.TEXT_PLAIN.withCharset("UTF-8")));
		return execute(post);
	}

	/** PUT of a JSON body with the login's headers: the reply's body, or null. */
	public static String httpPut(String url, String json) {
		HttpPut put = new HttpPut(url);
		put.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		return body(put);
	}

	/** POST of a JSON body with the login's headers: the reply's body, or null. */
	public static String httpPost(String url, String json) {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		return body(post);
	}

	/** DELETE with the login's headers: the reply's body, or null. */
	public static String httpDelete(String url) {
		return body(new HttpDelete(url));
	}

	/**
	 * Sends the request with the logged-in user's UserID and AuthorizationCode headers (when there
	 * is a login) and gives the body of a reply below 300; null for any other reply or none.
	 */
	private static String body(HttpRequestBase request) {
		UserInfoEntity login = MyApplication.getInstance().getLoginInfo();
		if (login != null) {
			request.setHeader("UserID", login.getID());
			request.setHeader("AuthorizationCode", login.getAuthorizationCode());
		}
		request.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
		HttpResponse response = execute(request);
		if (response == null || response.getStatusLine().getStatusCode() >= 300
				|| response.getEntity() == null) {
			return null;
		}
		try {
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
			CloseableHttpResponse response = client.execute(request);
			try {
				if (response.getEntity() != null) {
					response.setEntity(new BufferedHttpEntity(response.getEntity()));
				}
			} finally {
				response.close();
			}
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
