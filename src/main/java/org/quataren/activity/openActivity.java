/*
 * Lets the Cordova web page open native screens by action name. Each known action chooses a target
 * activity after checking the login state, whether Utils.aMapLocation holds a location fix, or
 * both. A user who is not logged in is sent straight to LoginActivity, and intent is then cleared
 * so that the call reports an error. A non-null intent at the end gets FLAG_ACTIVITY_NEW_TASK, is
 * started, and success is reported; otherwise, including for an unknown action, the error callback
 * is called and false is returned.
 */
package org.quataren.activity;

import android.content.Intent;

import com.syvaro.activity.BicycleRegisterActivity;
import com.syvaro.activity.BicycleSelectActiviity;
import com.syvaro.activity.LoginActivity;
import com.syvaro.activity.R;
import com.syvaro.activity.SecurityApplicationActivity;
import com.syvaro.app.MyApplication;
import com.syvaro.utils.Utils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class openActivity extends CordovaPlugin {
	private MyApplication application;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// The cast requires the app's Application class to be MyApplication.
		application = (MyApplication) cordova.getActivity().getApplication();
		boolean result = false;
		Intent intent = null;
		if (action.equals("OperationRecords")) {
	        if (application.isSuccessfulLogin()) {
		        intent = new Intent(cordova.getActivity(), BicycleSelectActiviity.class);
		        // OperationRecords and CallPolice open the same activity and differ only in this
		        // type extra, 4 here and 3 there.
		        intent.putExtra("type", 4);
		      } else {
		        intent = new Intent(cordova.getActivity(), LoginActivity.class);
		        cordova.getActivity().startActivity(intent);
		        // LoginActivity is opened at once without the new-task flag, and intent is cleared
		        // so the block at the end does not start it again.
		        intent = null;
		      }
	    } 
		else if (action.equals("SecurityApplication")) {
	        // SecurityApplication needs no login, only a location fix.
	        if (Utils.aMapLocation != null) {
		        intent = new Intent(cordova.getActivity(), SecurityApplicationActivity.class);
	        } else {
	          Utils.promptToast(cordova.getActivity(), cordova.getActivity().getString(R.string.locate_failure));
	        }
	    }
		else if (action.equals("BicycleRegister")) {
	        if (application.isSuccessfulLogin()) {
		        // Login is checked first, so a user who is logged out sees the login screen even
		        // when no location fix exists.
		        if (Utils.aMapLocation != null) {
			        intent = new Intent(cordova.getActivity(), BicycleRegisterActivity.class);
		        } else {
		          Utils.promptToast(cordova.getActivity(), cordova.getActivity().getString(R.string.locate_failure));
		        }
	        } else {
		        intent = new Intent(cordova.getActivity(), LoginActivity.class);
		        cordova.getActivity().startActivity(intent);
		        intent = null;
	        }
	    }
		else if (action.equals("CallPolice")) {
			if (application.isSuccessfulLogin()) {
				intent = new Intent(cordova.getActivity(), BicycleSelectActiviity.class);
				intent.putExtra("type", 3);
		      } else {
		        intent = new Intent(cordova.getActivity(), LoginActivity.class);
		        cordova.getActivity().startActivity(intent);
		        intent = null;
		      }
		}
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			cordova.getActivity().startActivity(intent);
			callbackContext.success("\u93b4\u612c\u59db");
			result = true;
		}else {
			callbackContext.error("\u6fb6\u8fab\u89e6");
		}
		// Returns true only when a screen was opened; Cordova treats false as an action the plugin
		// did not handle.
		return result;
	}
}
