/*
 * Tests the home-screen lock widget. The Host shadow forwards provider-wide updates to every
 * widget ID, so each widget's RemoteViews can be read back with getViewFor, and shown() reads
 * which drawable resource the lock image was created from. tap() clicks the image, checks that the
 * click started UpdateWidgetService and runs that service by hand, because nothing else would run
 * it. The lock state is checked in three places that must agree: the local status table, the
 * server's JSON state and the widget image.
 */
package com.syvaro.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.syvaro.AppTestBase;
import com.syvaro.activity.R;
import com.syvaro.db.BicycleLockStatusDao;
import com.syvaro.db.DBOpenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The home-screen lock widget: it shows the default bicycle's lock and a tap toggles it. */
@Config(shadows = LockWidgetTest.Host.class)
public class LockWidgetTest extends AppTestBase {

	/** The launcher's part: an update for the provider reaches each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class Host extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Forwards to the per-ID overload so the views are applied to every widget of the
			// provider, which is what getViewFor reads.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private ShadowAppWidgetManager host() {
		return shadowOf(AppWidgetManager.getInstance(app));
	}

	private int shown(int widget) {
		ImageView image = (ImageView) host().getViewFor(widget).findViewById(R.id.img_lockorunlock);
		// getCreatedFromResId gives the drawable resource the image was set from, which can be
		// compared with R.drawable values.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/** Taps the widget and runs the service the tap starts. */
	private void tap(int widget) throws Exception {
		// Clicking the inflated RemoteViews view fires its pending intent, which the shadow
		// application records as a started service.
		host().getViewFor(widget).findViewById(R.id.img_lockorunlock).performClick();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UpdateWidgetService.class.getName(), started.getComponent().getClassName());
		// startCommand runs onStartCommand on a service built from exactly the intent the tap
		// started.
		Robolectric.buildService(UpdateWidgetService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void widgetShowsTheDefaultBicycleAndATapTogglesItsLock() throws Exception {
		int widget = host().createWidget(LockWidget.class, R.layout.widget_lock);
		// A new widget shows the unlocked image, and while logged out a tap only shows a toast.
		assertEquals(R.drawable.unlock, shown(widget));
		tap(widget);
		waitFor(() -> "未登录".equals(ShadowToast.getTextOfLatestToast()));

		loginSeedUser();
		BicycleLockStatusDao status = new BicycleLockStatusDao(DBOpenHelper.sqLiteDatabase);
		tap(widget);
		// The service works asynchronously, so the test waits until both the stored status and the
		// image have changed.
		waitFor(() -> "1".equals(status.selectBicyleStatus("1")) && shown(widget) == R.drawable.locked);
		// A widget lock stores rule IDs "-1", the same as a hand lock.
		assertEquals("-1", status.selectBicyleLockRuleIDS("1"));
		assertEquals("1", server.state().getAsJsonArray("bicycles").get(0).getAsJsonObject().get("Status").getAsString());

		tap(widget);
		waitFor(() -> "0".equals(status.selectBicyleStatus("1")) && shown(widget) == R.drawable.unlock);
		assertEquals("0", server.state().getAsJsonArray("bicycles").get(0).getAsJsonObject().get("Status").getAsString());

		// A new widget reads the stored state; the daily lock cap stops a tap and keeps the image.
		status.updateToLock("1", true, 0);
		// The lock status is changed only in the local table, and a newly created widget shows it.
		assertEquals(R.drawable.locked, shown(host().createWidget(LockWidget.class, R.layout.widget_lock)));
		status.updateToUnlock("1", "-2");
		server.state().getAsJsonObject("config").addProperty("dailyLockLimit", 1);
		// With a cap of 1 the tap is refused, since the first logged-in tap above already locked
		// once; the status and the image stay unlocked.
		tap(widget);
		waitFor(() -> "您已超过单日最大加锁次数！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", status.selectBicyleStatus("1"));
		assertEquals(R.drawable.unlock, shown(widget));
	}
}
