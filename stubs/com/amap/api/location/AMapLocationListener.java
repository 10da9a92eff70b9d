/*
 * Stand-in for the AMap location SDK's AMapLocationListener (the AMap SDK can't be had): a
 * platform LocationListener that is also handed the fix as an AMapLocation.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
