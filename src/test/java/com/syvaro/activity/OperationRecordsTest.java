/*
 * Tests the operation records screen of bicycle 1 against the fake server. It seeds 25 records,
 * then opens the screen while logged out, so the screen logs in by itself. The screen loads the
 * records in pages of 20 through a load-more footer and ends with the server's records cleared.
 * rows() leaves the footer out, so the counts match the number of records shown.
 */
package com.syvaro.activity;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvaro.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OperationRecordsTest extends AppTestBase {

	/** Rows shown, the load-more footer left out. */
	private static int rows(ListView list) {
		// The footer is an item of the ListView, so getCount alone would be one more than the
		// records shown.
		return list.getCount() - list.getFooterViewsCount();
	}

	@Test
	public void recordsOpenedFromAPushLogInLoadPageByPageAndClear() throws Exception {
		loginSeedUser();
		JsonArray records = server.state().getAsJsonArray("records");
		for (int i = 0; i < 25; i++) {
			JsonObject record = new JsonObject();
			record.addProperty("BicycleID", "1");
			// Times run from 08:00 to 08:24, one minute apart, so newest-first order can be
			// checked at both ends.
			record.addProperty("OperationTime", String.format("2016-05-01T08:%02d:00", i));
			// Types cycle from 1 to 8: record 0 gets 1 and record 24 gets 1 + 24 % 8 = 1, so the
			// newest and oldest show the same type text.
			record.addProperty("OperationType", 1 + i % 8);
			records.add(record);
		}
		// opened from a notification while the app is not running: it logs in again by itself
		app.setSuccessfulLogin(false);
		Intent intent = new Intent(app, OperationRecordsActivity.class).putExtra("BicycleNO", "1");
		OperationRecordsActivity activity = Robolectric.buildActivity(OperationRecordsActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.xlst_irregular_information);
		// The first page holds 20 of the 25 records, so 20 rows mean the login and first load have
		// both finished.
		waitFor(() -> app.isSuccessfulLogin() && rows(list) == 20);
		assertTrue(((TextView) activity.findViewById(R.id.cumulative_text)).getText().toString().endsWith("发现异常出行 3 次"));
		TextView newest = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.operationInfoText);
		assertEquals("2016-05-01 08:24:00\n手动锁加锁", newest.getText().toString());

		// The last adapter position is the footer, and clicking it loads the next page: the
		// remaining 5 records.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		waitFor(() -> rows(list) == 25);
		TextView oldest = (TextView) list.getAdapter().getView(24, null, list).findViewById(R.id.operationInfoText);
		assertEquals("2016-05-01 08:00:00\n手动锁加锁", oldest.getText().toString());
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		// With all 25 loaded, a further click only shows this toast and adds no rows.
		waitFor(() -> "已无历史记录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(25, rows(list));

		activity.findViewById(R.id.feedback_complete_button).performClick();
		// The clear button asks for confirmation; only the positive button clears the server's
		// records and closes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
		assertEquals("清除成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.state().getAsJsonArray("records").size());
	}
}
