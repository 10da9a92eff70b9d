/*
 * Replies to the "amaplocation" action with the location stored in Utils.aMapLocation, formatted
 * as "longitude,latitude"; any other action, or no stored location yet, gets the error reply.
 */
package org.quataren.amaplocation;

import com.syvaro.utils.Utils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AmapLocation extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		boolean isSuccess = false;
		if (action.equals("amaplocation") && Utils.aMapLocation != null) {
			// Longitude comes first, so 116.4 and 39.9 become "116.4,39.9".
			callbackContext.success(Utils.aMapLocation.getLongitude() + ","
					+ Utils.aMapLocation.getLatitude());
			isSuccess = true;
		} else {
			callbackContext.error("\u947e\u5cf0\u5f47\u7039\u6c2b\u7d85\u6fb6\u8fab\u89e6");
			isSuccess = false;
		}
		return isSuccess;
	}

}
