/*
 * Checks that LocationService, reached through its manifest action, listens to the platform
 * LocationManager. For each fix it copies the position, along with the city and area codes from
 * the Location's extras, into the static Utils.aMapLocation and sends one
 * "com.syvaro.LocationState" broadcast. After the service is destroyed, later fixes change
 * neither. Utils.aMapLocation is static and shared across the JVM, so the test clears it before
 * starting and again when done.
 */
package com.syvaro.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.syvaro.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	/**
	 * Builds a network-provider fix with a fixed longitude and the extras keys the service copies;
	 * the time is set to now so the fix is current.
	 */
	private static Location fix(double latitude, String city, String cityCode, String adCode) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(117.0);
		location.setTime(System.currentTimeMillis());
		Bundle extras = new Bundle();
		extras.putString("city", city);
		extras.putString("cityCode", cityCode);
		extras.putString("adCode", adCode);
		extras.putString("province", "山东省");
		extras.putString("district", "历下区");
		location.setExtras(extras);
		return location;
	}

	@Test
	public void startedAsWelcomeDoesItKeepsThePlatformFixUntilStopped() {
		Application app = RuntimeEnvironment.getApplication();
		// Cleared first so the null check below shows the service has no fix of its own before the
		// first simulated one.
		Utils.aMapLocation = null;
		final List<Intent> broadcasts = new ArrayList<Intent>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter("com.syvaro.LocationState"));

		// WelcomeActivity's intent reaches this service through the manifest.
		Intent intent = new Intent();
		intent.setAction("com.syvaro.service.LocationService");
		intent.setPackage("com.syvaro.activity");
		// Asserts that the manifest routes this action and package to LocationService, as
		// WelcomeActivity's intent needs.
		assertEquals(LocationService.class.getName(),
				app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, intent)
				.create().startCommand(0, 1);
		// Runs everything posted to the main looper; with no fix delivered yet there is still no
		// location and no broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Utils.aMapLocation);
		assertTrue(broadcasts.isEmpty());

		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).simulateLocation(fix(36.66, "济南市", "0531", "370102"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(36.66, Utils.aMapLocation.getLatitude(), 1e-9);
		assertEquals(117.0, Utils.aMapLocation.getLongitude(), 1e-9);
		assertEquals("济南市", Utils.aMapLocation.getCity());
		assertEquals("0531", Utils.aMapLocation.getCityCode());
		assertEquals("370102", Utils.aMapLocation.getAdCode());
		assertEquals("山东省", Utils.aMapLocation.getProvince());
		// One fix gives exactly one broadcast.
		assertEquals(1, broadcasts.size());

		// Stopped, as HomeFrameworkActivity stops it on exit: later fixes no longer arrive.
		service.destroy();
		Location later = fix(30.0, "杭州市", "0571", "330102");
		// Dated 120000 ms after the first fix, so it is newer and would otherwise replace it.
		later.setTime(System.currentTimeMillis() + 120000);
		shadowOf(locationManager).simulateLocation(later);
		shadowOf(Looper.getMainLooper()).idle();
		// The earlier city and a single broadcast remain, which shows the listener was removed on
		// destroy.
		assertEquals("济南市", Utils.aMapLocation.getCity());
		assertEquals(1, broadcasts.size());
		// Reset so later tests in the same JVM do not inherit this fix.
		Utils.aMapLocation = null;
	}
}
