/*
 * Tests the city choice screen three ways. Search text swaps the full list for a results list. A
 * side-bar letter scrolls the full list to that letter's first city. A fix delivered through the
 * shadowed `LocationManager` names the located city. The choices land in the app-wide statics
 * `Utils.cityEntity` and `Utils.aMapLocation`, which the assertions read. The second test checks
 * that a destroyed screen no longer takes fixes.
 */
package com.syvaro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvaro.AppTestBase;
import com.syvaro.utils.Utils;
import com.syvaro.view.SideBar;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CityChooseTest extends AppTestBase {

	/** Opens the screen and waits until the city list has been read and sorted. */
	static Activity open() throws Exception {
		Activity a = Robolectric.buildActivity(CityChooseActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.city_choose_listview);
		// The adapter is set only once the city list has been read and sorted, so its presence
		// marks the screen as ready.
		waitFor(() -> list.getAdapter() != null);
		return a;
	}

	static void touchLetter(SideBar bar, String letter, int action) {
		// Touches the vertical centre of the letter's band: `height × (index + 0.5) /
		// letterCount`. For example, 20 letters on a 400-pixel bar put index 7 at 400 × 7.5 / 20 =
		// 150. A letter missing from the bar gives index -1 and a point above the bar.
		int index = java.util.Arrays.asList(SideBar.letters).indexOf(letter);
		float y = bar.getHeight() * (index + 0.5f) / SideBar.letters.length;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth() / 2f, y, 0));
	}

	static String name(ListView list, int position) {
		// Inflates a fresh row for the position, so names can be read at any position whether or
		// not it is on screen.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.city_info_title)).getText().toString();
	}

	@Test
	public void choosesACityBySearchAndByItsIndexLetterOrTakesTheLocatedCity() throws Exception {
		// By search: the full list gives way to the cities whose name holds the text.
		Activity a = open();
		((TextView) a.findViewById(R.id.edtCityName)).setText("邯");
		// Typing hides the frame holding the full list and shows the search results. "邯" matches
		// one city.
		assertEquals(View.GONE, a.findViewById(R.id.frmLayout).getVisibility());
		ListView results = (ListView) a.findViewById(R.id.lvSearchCity);
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals(1, results.getAdapter().getCount());
		// Clicks by position alone, passing no row view.
		results.performItemClick(null, 0, 0);
		assertEquals("邯郸市", Utils.cityEntity.getName());
		assertEquals("0310", Utils.cityEntity.getAreaCode());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());

		// By index: the letter H brings the first H city to the top; the rows carry their letter.
		Activity b = open();
		ListView list = (ListView) b.findViewById(R.id.city_choose_listview);
		SideBar bar = (SideBar) b.findViewById(R.id.city_choose_sidrbar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		touchLetter(bar, "H", MotionEvent.ACTION_DOWN);
		TextView letter = (TextView) b.findViewById(R.id.dialog);
		assertEquals(View.VISIBLE, letter.getVisibility());
		assertEquals("H", letter.getText().toString());
		// Idles the main looper for a second so the scroll started by the letter touch completes
		// before the first visible row is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		int first = list.getFirstVisiblePosition();
		assertEquals("邯郸市", name(list, first));
		// The row just above is the last G city, so the list is sorted by letter and the scroll
		// landed exactly on the H group.
		assertEquals("广州市", name(list, first - 1));
		View row = list.getAdapter().getView(first, null, list);
		// The first row of a letter group shows its catalog header carrying the letter.
		assertEquals(View.VISIBLE, row.findViewById(R.id.city_info_catalog).getVisibility());
		assertEquals("H", ((TextView) row.findViewById(R.id.city_info_catalog)).getText().toString());
		touchLetter(bar, "H", MotionEvent.ACTION_UP);
		// Lifting the finger hides the letter overlay as `INVISIBLE`, not `GONE`.
		assertEquals(View.INVISIBLE, letter.getVisibility());
		list.performItemClick(null, first, 0);
		assertEquals("邯郸市", Utils.cityEntity.getName());

		// The located city: the screen's own fix names it, and taking it drops the chosen city.
		Activity c = open();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(34.26);
		fix.setLongitude(108.94);
		fix.setTime(System.currentTimeMillis());
		Bundle extras = new Bundle();
		extras.putString("city", "西安市");
		extras.putString("cityCode", "029");
		extras.putString("adCode", "610103");
		fix.setExtras(extras);
		// The fix's extras carry the city name and codes the screen reads. Idling the looper
		// delivers the fix to the screen's listener.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("当前定位城市：西安市", ((TextView) c.findViewById(R.id.tvCityLocationName)).getText().toString());
		assertEquals("029", Utils.aMapLocation.getCityCode());
		// Taking the located city clears `Utils.cityEntity` to null, so the fix's city applies,
		// and the screen finishes with `RESULT_OK`.
		c.findViewById(R.id.tvCityLocationName).performClick();
		assertNull(Utils.cityEntity);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertTrue(c.isFinishing());
	}

	@Test
	public void aScreenLeftBeforeItsFixTakesNoLaterFix() throws Exception {
		// Built and destroyed before any fix arrives. The fix sent afterwards must leave
		// `Utils.aMapLocation` null.
		Robolectric.buildActivity(CityChooseActivity.class).setup().destroy();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Utils.aMapLocation);
	}
}
