/*
 * Opens the bicycle select screen with a `type` extra and reads back which screen it starts next.
 * With no bicycles it toasts and finishes. With one it forwards straight to the task screen and
 * finishes. With two it stays and lists them, titled by type. `loginWithTwoBicycles` changes the
 * server state before logging in so the login sync brings both bicycles. The last test removes all
 * ownership on the server after the list loads, so a set-default call triggers a resync that
 * empties the list. It then checks the list view and its adapter never report different counts.
 */
package com.syvaro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.syvaro.AppTestBase;
import com.syvaro.adapter.BicycleSelectAdapter;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Picking a bicycle for a task (2 lock rules, 3 theft report, 4 travel records) and setting the
 * default bicycle. The screen is loaded by name: it builds only together with the theft-report and
 * travel-record screens it opens.
 */
public class BicycleSelectTest extends AppTestBase {

	private Activity open(int type) throws Exception {
		// `asSubclass` throws `ClassCastException` if the named class isn't an `Activity`. The
		// `type` extra in the intent picks the task screen.
		Class<? extends Activity> screen = Class.forName("com.syvaro.activity.BicycleSelectActiviity")
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("type", type)).setup().get();
	}

	private static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.bicycle_select_listview);
	}

	private static View row(Activity screen, int position) {
		// Inflates a fresh row from the adapter instead of reading a laid-out child. Rows can be
		// read without layout, and a row read after a change shows the adapter's current data.
		return list(screen).getAdapter().getView(position, null, list(screen));
	}

	/**
	 * Consumes the next started intent and renders it as short class name plus `BicycleNO`, for
	 * example "AutomaticLockActivity 1". It throws if nothing was started.
	 */
	private static String started(Activity screen) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		return next.getComponent().getClassName().replace("com.syvaro.activity.", "") + " "
				+ next.getStringExtra("BicycleNO");
	}

	/** User 1 also owns bicycle 2 (雅迪, not default) on the server, then logs in. */
	private void loginWithTwoBicycles() throws Exception {
		JsonArray bicycles = server.state().getAsJsonArray("bicycles");
		// Changed before `loginSeedUser`, so the login sync picks up bicycle 2 as the user's
		// second bicycle.
		bicycles.get(1).getAsJsonObject().addProperty("UserID", "1");
		loginSeedUser();
	}

	@Test
	public void pickABicycleForEachType() throws Exception {
		// Not logged in, so no bicycles: a toast, an immediate finish and no screen started.
		Activity screen = open(2);
		assertEquals(app.getString(R.string.bicycle_select_no_bicycle), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());

		loginSeedUser();
		// One bicycle: the screen forwards bicycle 1 to the type's screen and finishes without
		// showing a list.
		screen = open(2);
		assertEquals("AutomaticLockActivity 1", started(screen));
		assertTrue(screen.isFinishing());
		assertEquals("CallPoliceActivity 1", started(open(3)));
		assertEquals("OperationRecordsActivity 1", started(open(4)));

		loginWithTwoBicycles();
		screen = open(4);
		assertFalse(screen.isFinishing());
		assertEquals("出行记录", ((TextView) screen.findViewById(R.id.back_title_appname)).getText().toString());
		assertEquals(2, list(screen).getAdapter().getCount());
		assertEquals("雅迪·黑*", ((TextView) row(screen, 1).findViewById(R.id.bicycle_select_brand1)).getText().toString());
		// The bicycle number sent on comes from the clicked position, so row 1 starts bicycle 2.
		list(screen).performItemClick(row(screen, 1), 1, 1);
		assertEquals("OperationRecordsActivity 2", started(screen));
		screen = open(3);
		assertEquals("车辆选择", ((TextView) screen.findViewById(R.id.back_title_appname)).getText().toString());
		list(screen).performItemClick(row(screen, 0), 0, 0);
		assertEquals("CallPoliceActivity 1", started(screen));
		screen = open(2);
		list(screen).performItemClick(row(screen, 1), 1, 1);
		assertEquals("AutomaticLockActivity 2", started(screen));
	}

	@Test
	public void setTheDefaultBicycle() throws Exception {
		loginWithTwoBicycles();
		Activity screen = open(2);
		assertEquals("默认", ((TextView) row(screen, 0).findViewById(R.id.bicycle_select_setDefaultBicycle)).getText()
				.toString());
		TextView mark = (TextView) row(screen, 1).findViewById(R.id.bicycle_select_setDefaultBicycle);
		assertEquals(View.VISIBLE, mark.getVisibility());
		assertEquals("设为默认", mark.getText().toString());

		// Setting bicycle 2 as default updates the server's `IsDefault` flags and the local table.
		// Rows rebuilt afterwards show the marks swapped.
		mark.performClick();
		waitFor(() -> app.getString(R.string.bicycle_select_set_default_success).equals(ShadowToast.getTextOfLatestToast()));
		JsonArray bicycles = server.state().getAsJsonArray("bicycles");
		assertEquals("0", bicycles.get(0).getAsJsonObject().get("IsDefault").getAsString());
		assertEquals("1", bicycles.get(1).getAsJsonObject().get("IsDefault").getAsString());
		BicycleDao dao = new BicycleDao(DBOpenHelper.sqLiteDatabase);
		assertTrue(dao.isDefaultByID("2"));
		assertFalse(dao.isDefaultByID("1"));
		assertEquals("2", dao.selectDefalutBicyleID());
		assertEquals("设为默认", ((TextView) row(screen, 0).findViewById(R.id.bicycle_select_setDefaultBicycle)).getText()
				.toString());
		TextView marked = (TextView) row(screen, 1).findViewById(R.id.bicycle_select_setDefaultBicycle);
		assertEquals("默认", marked.getText().toString());

		// Tapping the mark of the bicycle that is already default only shows the is-default toast.
		marked.performClick();
		assertEquals(app.getString(R.string.bicycle_select_is_default), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bicyclesGoneFromTheServerLeaveTheListInStepWithItsView() throws Exception {
		loginWithTwoBicycles();
		Activity screen = open(2);
		ListView rows = list(screen);
		BicycleSelectAdapter adapter = (BicycleSelectAdapter) rows.getAdapter();
		// All server ownership is removed only after the screen has loaded both bicycles, so the
		// next server call finds them gone.
		for (JsonElement bicycle : server.state().getAsJsonArray("bicycles")) {
			bicycle.getAsJsonObject().addProperty("UserID", "");
		}
		row(screen, 1).findViewById(R.id.bicycle_select_setDefaultBicycle).performClick();
		// the server's -3 starts a resync, whose "-1" reply is read on a worker thread: the main
		// looper runs task by task until the resync dialog shows, and then waits for that reply
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Bounded at 500 rounds of at most 20 ms of sleep, about ten seconds. The looper runs one
		// task at a time so it stops as soon as the resync dialog appears, before any later task
		// is handled.
		for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && "正在同步数据"
				.equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()))); i++) {
			if (main.isIdle()) {
				Thread.sleep(20);
			} else {
				main.runOneTask();
			}
		}
		// Waits, without advancing the main looper, until the adapter's refresh message is queued.
		// The count comparison below then runs while the new data is pending but not yet shown.
		for (int i = 0; i < 500 && !adapter.handler.hasMessages(BicycleSelectAdapter.REFRESH_DATA); i++) {
			Thread.sleep(20);
		}
		assertEquals(rows.getCount(), adapter.getCount());
		// Lets the refresh run: list and adapter reach zero together and the local bicycle table
		// ends up empty.
		waitFor(() -> rows.getCount() == 0 && adapter.getCount() == 0);
		assertTrue(new BicycleDao(DBOpenHelper.sqLiteDatabase).selectBicyle().isEmpty());
	}
}
