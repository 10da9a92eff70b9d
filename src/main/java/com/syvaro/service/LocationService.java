/*
 * Keeps the shared location fix current while the service runs. onCreate asks the AMap proxy for
 * updates with this service as the listener. Each good fix overwrites Utils.aMapLocation before
 * the broadcast goes out, so any receiver that reads the field sees the new fix. onDestroy removes
 * the listener first and then destroys the proxy.
 */
package com.syvaro.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.syvaro.utils.Utils;

/**
 * 定位服务: started by the action com.syvaro.service.LocationService. While it runs, each good
 * fix goes to Utils.aMapLocation and is announced by the broadcast "com.syvaro.LocationState";
 * stopping the service stops the updates.
 */
public class LocationService extends Service implements AMapLocationListener {

	private LocationManagerProxy locationManagerProxy;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means nothing can bind, so updates run only from onCreate to onDestroy.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationManagerProxy = LocationManagerProxy.getInstance(this);
		// Network positioning, at most once a minute or every 15 metres.
		locationManagerProxy.requestLocationData("lbs", 60 * 1000, 15, this);
	}

	@Override
	public void onDestroy() {
		// The listener is removed before the proxy is destroyed, so no further fix is delivered to
		// this listener once the proxy is gone.
		locationManagerProxy.removeUpdates(this);
		locationManagerProxy.destroy();
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Error code 0 marks a good fix; a failed one leaves the last fix in place.
		if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
			// The field is written before the broadcast is sent, so a receiver that reads it sees
			// this fix.
			Utils.aMapLocation = amapLocation;
			sendBroadcast(new Intent("com.syvaro.LocationState"));
		}
	}

	/**
	 * Platform Location callbacks are ignored; only the AMapLocation overload updates the shared
	 * fix.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
