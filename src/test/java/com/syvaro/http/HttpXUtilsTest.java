/*
 * Tests HttpXUtils' get and post against the test server. Calls records each callback as
 * "success:" or "fail:" plus its text, so a test waits until the list is non-empty and then
 * compares it. url builds addresses from the Constants host and port. The second test walks the
 * failure paths in turn: an HTTP error status, a refused connection, and no active network.
 */
package com.syvaro.http;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.syvaro.AppTestBase;
import com.syvaro.utils.Constants;
import com.syvaro.utils.HttpClientUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HttpXUtilsTest extends AppTestBase {

	/** Records the XUtilsCallBack calls as "success:..." or "fail:...". */
	private static class Calls implements XUtilsCallBack {
		/**
		 * Callbacks arrive asynchronously, and waitFor polls this list until one lands.
		 */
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

	private static String url(String path) {
		return HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT, path);
	}

	@Test
	public void getAndPostReachTheServerAndPostCarriesTheLogin() throws Exception {
		final Calls get = new Calls();
		HttpXUtils.get(url("/api/User/GetRegistCount"), app, get);
		waitFor(() -> !get.calls.isEmpty());
		assertEquals("[success:{\"DayCount\":3,\"AllCount\":6}]", get.calls.toString());

		// The lock call names no user in its query: the server takes the login from the headers.
		loginSeedUser();
		final Calls post = new Calls();
		HttpXUtils.post(url("/api/BicycleLockStatus/PostLockBicycle?BicycleID=1&Status=1&AreaCode=029"), null, app, post);
		waitFor(() -> !post.calls.isEmpty());
		assertEquals("[success:1]", post.calls.toString());
		assertEquals("1", server.state().getAsJsonArray("bicycles").get(0).getAsJsonObject().get("Status").getAsString());
	}

	@Test
	public void failureNoReplyAndNoNetworkTakeTheirPaths() throws Exception {
		loginSeedUser();
		// A reply of 404: fail with the reason and the status.
		final Calls missing = new Calls();
		HttpXUtils.post(url("/api/Nothing"), null, app, missing);
		waitFor(() -> !missing.calls.isEmpty());
		// The failure text ends in the status after a non-digit, so a 404 reply matches and a code
		// such as 1404 does not.
		assertTrue(missing.calls.get(0), missing.calls.get(0).matches("fail:.*\\D404"));

		// No server listening: fail with exception code 0.
		final Calls refused = new Calls();
		// Nothing listens on port 1 of the local host, so the connection fails before any status
		// exists and the code is 0.
		HttpXUtils.post(HttpClientUtil.combinatForUrl("127.0.0.1", "1", "/api/Nothing"), "", app, refused);
		waitFor(() -> !refused.calls.isEmpty());
		assertTrue(refused.calls.get(0), refused.calls.get(0).matches("fail:.*\\D0"));

		// No network: only the toast, and no call.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, both calls skip the request and only toast. The sleep gives any
		// stray callback time to arrive before the list is checked empty.
		shadowOf(cm).setActiveNetworkInfo(null);
		Calls offline = new Calls();
		HttpXUtils.get(url("/api/User/GetRegistCount"), app, offline);
		HttpXUtils.post(url("/api/User/GetRegistCount"), "", app, offline);
		Thread.sleep(200);
		waitFor(() -> "请确保网络通畅！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(offline.calls.isEmpty());
	}
}
