package com.syvaro.http;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syvaro.app.MyApplication;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.entity.UserInfoEntity;
import com.syvaro.utils.HttpClientUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HttpXUtilsTest {

	private MyApplication app;
	private HttpServer server;
	private String port;
	/** What the server saw: method, UserID and AuthorizationCode headers, body. */
	private final List<String> seen = new ArrayList<String>();

	/** Records the XUtilsCallBack calls as "success:..." or "fail:...". */
	private static class Calls implements XUtilsCallBack {
		final List<String> calls = new ArrayList<String>();

		public void loading() {
		}

		public void fail(String str) {
			calls.add("fail:" + str);
		}

		public void success(String str) {
			calls.add("success:" + str);
		}
	}

	@Before
	public void startServer() throws IOException {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/Test", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					body.write(buffer, 0, len);
				}
				seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("UserID")
						+ " " + exchange.getRequestHeaders().getFirst("AuthorizationCode") + " "
						+ body.toString("UTF-8"));
				boolean broken = exchange.getRequestURI().getPath().endsWith("Broken");
				byte[] reply = (broken ? "no" : "1").getBytes("UTF-8");
				exchange.sendResponseHeaders(broken ? 500 : 200, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		port = String.valueOf(server.getAddress().getPort());
		UserInfoEntity user = new UserInfoEntity();
		user.setID("7");
		user.setUserName("13800138000");
		user.setPassword("secret1");
		user.setCreateTime("2026-01-02 03:04:05");
		user.setModified("2026-01-02 03:04:05");
		app.setUserInfoToXml(new DataSyncEntity("ab12cd", user, null, null, null, null));
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static void waitFor(Calls callBack) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (callBack.calls.isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void getAndPostReachTheServerAndPostCarriesTheLogin() throws Exception {
		Calls get = new Calls();
		HttpXUtils.get(HttpClientUtil.combinatForUrl("127.0.0.1", port, "/api/Test/Get?a=1"), app, get);
		waitFor(get);
		assertEquals("[success:1]", get.calls.toString());

		Calls post = new Calls();
		HttpXUtils.post(HttpClientUtil.combinatForUrl("127.0.0.1", port, "/api/Test/Post"),
				"{\"Name\":\"张三\"}", app, post);
		waitFor(post);
		assertEquals("[success:1]", post.calls.toString());
		assertEquals("POST 7 ab12cd {\"Name\":\"张三\"}", seen.get(1));
	}

	@Test
	public void failureNoReplyAndNoNetworkTakeTheirPaths() throws Exception {
		// A reply of 500: fail with the reason and the status.
		Calls broken = new Calls();
		HttpXUtils.post(HttpClientUtil.combinatForUrl("127.0.0.1", port, "/api/Test/Broken"), null, app, broken);
		waitFor(broken);
		assertEquals(1, broken.calls.size());
		assertTrue(broken.calls.get(0), broken.calls.get(0).matches("fail:.*\\D500"));

		// No server listening: fail with exception code 0.
		server.stop(0);
		Calls refused = new Calls();
		HttpXUtils.post(HttpClientUtil.combinatForUrl("127.0.0.1", port, "/api/Test/Post"), "", app, refused);
		waitFor(refused);
		assertEquals(1, refused.calls.size());
		assertTrue(refused.calls.get(0), refused.calls.get(0).matches("fail:.*\\D0"));

		// No network: only the toast, and no call.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Calls offline = new Calls();
		HttpXUtils.get(HttpClientUtil.combinatForUrl("127.0.0.1", port, "/api/Test/Get"), app, offline);
		HttpXUtils.post(HttpClientUtil.combinatForUrl("127.0.0.1", port, "/api/Test/Post"), "", app, offline);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(offline.calls.isEmpty());
		assertEquals("请确保网络通畅！", ShadowToast.getTextOfLatestToast());
	}
}
