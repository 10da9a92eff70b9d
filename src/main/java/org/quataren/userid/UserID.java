/*
 * Gives the logged-in user's ID to the JavaScript side for the "userid" action; any other action,
 * a missing login record or a null ID falls through to the single error reply.
 */
package org.quataren.userid;

import com.syvaro.app.MyApplication;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UserID extends CordovaPlugin {
	private MyApplication application;

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		if (action.equals("userid")) {
			application = (MyApplication) cordova.getActivity()
					.getApplication();
			// Checking getLoginInfo first keeps a missing login record from being dereferenced.
			String userid = application.getLoginInfo() == null ? null : application.getLoginInfo().getID();
			if (userid != null) {
				callbackContext.success(userid);
				return true;
			}

		}

		callbackContext.error("获取失败！");
		return false;
	}
}
