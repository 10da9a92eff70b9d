/*
 * Tests the news screens. openNews builds NewsParentActivity from an intent, reads the intent of
 * its current tab, builds NewsActivity from that intent by hand and registers it as the group's
 * current activity. The assertions then check the Cordova WebView's last loaded URL, and page()
 * fetches that URL through the app's own HTTP client to show the server serves the expected
 * content. parent is kept in a field so tests can tap the parent's back button after openNews
 * returns.
 */
package com.syvaro.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.syvaro.AppTestBase;
import com.syvaro.activity.NewsActivity;
import com.syvaro.activity.NewsParentActivity;
import com.syvaro.activity.R;
import com.syvaro.receiver.PushReceiverTest;
import com.syvaro.utils.Constants;
import com.syvaro.utils.HttpClientUtil;

import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/**
 * News: the list (home tile) and a news detail (push), pages of the server shown by NewsActivity in
 * NewsParentActivity's tab. Robolectric's own TabActivity shadow hands out a tab host outside the
 * layout; here TabActivity runs as written. The tab's activity, which Android's LocalActivityManager
 * would start, is started from the tab's intent.
 */
@Config(shadows = NewsTest.LayoutTabActivity.class)
public class NewsTest extends AppTestBase {

	@Implements(TabActivity.class)
	public static class LayoutTabActivity extends ShadowActivityGroup {
	}

	private NewsParentActivity parent;

	private NewsActivity openNews(Intent intent) {
		parent = Robolectric.buildActivity(NewsParentActivity.class, intent).setup().get();
		ShadowTabHost tabs = shadowOf(parent.getTabHost());
		// The tab's intent carries whatever extras the parent passed on, such as NewsID from a
		// pushed notification.
		Intent tab = shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent();
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class, tab).setup().get();
		((ShadowActivityGroup) Shadow.extract(parent)).setCurrentActivity(news);
		return news;
	}

	private static WebView webView(NewsActivity news) {
		return (WebView) news.getCordovaWebView().getView();
	}

	private static String page(String url) throws Exception {
		// A real GET through HttpClientUtil, decoded as UTF-8 so the Chinese text in the page can
		// be matched.
		return EntityUtils.toString(HttpClientUtil.httpGetData(url).getEntity(), "UTF-8");
	}

	@Test
	public void pushedNewsDetailLoadsWithoutAFixAndTheListForTheFixArea() throws Exception {
		loginSeedUser();
		PushReceiverTest.push("{\"type\":7,\"NewsID\":\"2\",\"NewsTitle\":\" \"}");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent tapped = PushReceiverTest.opens(shadowOf(notifications).getAllNotifications().get(0));
		String detail = shadowOf(webView(openNews(tapped))).getLastLoadedUrl();
		// The detail URL holds the pushed NewsID and the seed user's ID, and is built before any
		// location fix exists.
		assertEquals(Constants.NEWS_PAGE_DETAIL_URL + "?newsID=2&dataSource=1&userID=1", detail);
		assertTrue(page(detail).contains("夏季电动车充电安全提示"));
		locate("德州市", "0534", "371402");
		String list = shadowOf(webView(openNews(new Intent()))).getLastLoadedUrl();
		// The list URL takes its AreaCode from the fix's adCode, 371402, which locate set just
		// before.
		assertEquals(Constants.NEWS_PAGE_URL + "?AreaCode=371402&UserID=1", list);
		assertTrue(page(list).contains("电动车防盗标签免费安装"));
	}

	@Test
	public void newsNeedsALoginAndBackGoesThroughThePageHistoryFirst() throws Exception {
		NewsActivity loggedOut = openNews(new Intent());
		// Logged out, the screen shows a toast and finishes; the toast is polled because it comes
		// asynchronously.
		waitFor(() -> "未登录".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(loggedOut.isFinishing());

		loginSeedUser();
		locate("德州市", "0534", "371402");
		NewsActivity news = openNews(new Intent());
		// the list loaded, then a link to a news item followed
		shadowOf(webView(news)).pushEntryToHistory(shadowOf(webView(news)).getLastLoadedUrl());
		// Two history entries: the list and then one detail page.
		shadowOf(webView(news)).pushEntryToHistory(Constants.NEWS_PAGE_DETAIL_URL + "?newsID=1&dataSource=1&userID=1");
		parent.findViewById(R.id.back_title_img).performClick();
		// The first back press goes back in the WebView once and leaves the parent open; the
		// second, with no history left to go back through, finishes the parent.
		assertEquals(1, shadowOf(webView(news)).getGoBackInvocations());
		assertFalse(parent.isFinishing());
		parent.findViewById(R.id.back_title_img).performClick();
		assertTrue(parent.isFinishing());
	}
}
