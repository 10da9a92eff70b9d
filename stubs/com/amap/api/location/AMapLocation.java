/*
 * Stand-in for the AMap location SDK's AMapLocation (the AMap SDK and its servers can't be had).
 * A fix as the platform reports it: the position is the platform Location's, and the place
 * names and codes come from its extras ("city", "cityCode", "adCode", "province", "district").
 */
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {

	/**
	 * Always error code 0, so every fix reads as a success; the SDK gives a failed fix a nonzero
	 * code.
	 */
	private AMapLocException exception = new AMapLocException();

	public AMapLocation(Location location) {
		super(location);
	}

	public AMapLocation(String provider) {
		super(provider);
	}

	private String extra(String key) {
		Bundle extras = getExtras();
		return extras == null ? null : extras.getString(key);
	}

	public String getCity() {
		return extra("city");
	}

	public String getCityCode() {
		return extra("cityCode");
	}

	public String getAdCode() {
		return extra("adCode");
	}

	public String getProvince() {
		return extra("province");
	}

	public String getDistrict() {
		return extra("district");
	}

	public AMapLocException getAMapException() {
		return exception;
	}
}
