/*
 * Stand-in for the AMap location SDK's LocationManagerProxy (the AMap SDK and its servers can't be
 * had): it hands on to android's LocationManager.
 * - Location: requestLocationData listens to the platform provider of that name, where "lbs"
 *   (AMap's network positioning) is the platform's network provider, and hands each fix on as an
 *   AMapLocation (its city and codes come from the platform Location's extras). With
 *   setGpsEnable(true) the requests made after it listen to the gps provider too. A minTime
 *   below 0 asks for one fix only. A provider the platform hasn't got gives no fixes.
 * - Weather: requestWeatherUpdates(WEATHER_TYPE_FORECAST, ..) reads the day's weather from the
 *   extras of the platform's last fix: "weather", "dayTemp", "nightTemp" and "city". With no such
 *   fix, or no "weather" in it, the forecast carries error code 1.
 * Everything is reported on the main looper.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.core.AMapLocException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationManagerProxy {

	public static final int WEATHER_TYPE_FORECAST = 2;

	/** Error code of a forecast when the platform's last fix carries no weather. */
	private static final int ERROR_NO_WEATHER = 1;

	private LocationManager locationManager;
	private Handler handler = new Handler(Looper.getMainLooper());
	private List<Fixes> requests = new ArrayList<Fixes>();
	private boolean gpsEnable = false;

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/** A new request for the same listener replaces its earlier one. */
	public void requestLocationData(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		removeUpdates(listener);
		String platformProvider = "lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
		listen(platformProvider, minTime, minDistance, listener);
		if (gpsEnable && !LocationManager.GPS_PROVIDER.equals(platformProvider)) {
			listen(LocationManager.GPS_PROVIDER, minTime, minDistance, listener);
		}
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	public void removeUpdates(AMapLocationListener listener) {
		for (Fixes fixes : new ArrayList<Fixes>(requests)) {
			if (fixes.listener == listener) {
				locationManager.removeUpdates(fixes);
				requests.remove(fixes);
			}
		}
	}

	/** Ends every request of this proxy and drops the answers not yet delivered. */
	public void destroy() {
		for (Fixes fixes : requests) {
			locationManager.removeUpdates(fixes);
		}
		requests.clear();
		handler.removeCallbacksAndMessages(null);
	}

	public void requestWeatherUpdates(int type, final AMapLocalWeatherListener listener) {
		// The SDK answers live weather through onWeatherLiveSearched; here any type but the
		// forecast gets no answer at all.
		if (type != WEATHER_TYPE_FORECAST) {
			return;
		}
		Location last = lastFix();
		Bundle extras = last == null ? null : last.getExtras();
		final AMapLocalWeatherForecast forecast;
		if (extras == null || extras.getString("weather") == null) {
			forecast = new AMapLocalWeatherForecast(new AMapLocException(ERROR_NO_WEATHER), null);
		} else {
			// Only today's forecast is given, as a one-element list; the SDK's forecast also lists
			// the coming days.
			forecast = new AMapLocalWeatherForecast(new AMapLocException(),
					Collections.singletonList(new AMapLocalDayWeatherForecast(extras.getString("city"),
							extras.getString("weather"), extras.getString("dayTemp"),
							extras.getString("nightTemp"))));
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onWeatherForecaseSearched(forecast);
			}
		});
	}

	private void listen(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		if (!locationManager.getAllProviders().contains(provider)) {
			return;
		}
		Fixes fixes = new Fixes(listener, minTime < 0);
		requests.add(fixes);
		locationManager.requestLocationUpdates(provider, Math.max(minTime, 0), minDistance, fixes,
				Looper.getMainLooper());
	}

	/** The newest fix any platform provider has. */
	private Location lastFix() {
		Location last = null;
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (last == null || location.getTime() > last.getTime())) {
				last = location;
			}
		}
		return last;
	}

	/** Hands the fixes of one platform provider on to an AMapLocationListener. */
	private class Fixes implements LocationListener {

		final AMapLocationListener listener;
		final boolean once;

		Fixes(AMapLocationListener listener, boolean once) {
			this.listener = listener;
			this.once = once;
		}

		@Override
		public void onLocationChanged(Location location) {
			// A fix already on its way when the request ended is dropped.
			if (!requests.contains(this)) {
				return;
			}
			if (once) {
				removeUpdates(listener);
			}
			listener.onLocationChanged(new AMapLocation(location));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			listener.onStatusChanged(provider, status, extras);
		}

		@Override
		public void onProviderEnabled(String provider) {
			listener.onProviderEnabled(provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			listener.onProviderDisabled(provider);
		}
	}
}
