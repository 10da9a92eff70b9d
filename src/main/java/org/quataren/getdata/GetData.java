/*
 * Answers the "getdata" action with every bicycle returned by BicycleDao.selectBicyle, serialized
 * by Gson into a JSON array, but only while MyApplication reports a successful login.
 */
package org.quataren.getdata;

import com.google.gson.Gson;
import com.syvaro.app.MyApplication;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.BicycleEntity;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GetData extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		boolean isSuccess = false;
		if (action.equals("getdata")) {
			// A logged-out caller and an unknown action both get the same empty error message, so
			// the JavaScript side cannot tell the two cases apart.
			if (MyApplication.getInstance().isSuccessfulLogin()) {
				BicycleDao bicycleDao = new BicycleDao(
						DBOpenHelper.sqLiteDatabase);
				List<BicycleEntity> list = bicycleDao.selectBicyle();
				Gson gson = new Gson();
				callbackContext.success(gson.toJson(list));
				isSuccess = true;
			} else {
				callbackContext.error("");
			}
		} else {
			callbackContext.error("");
		}

		return isSuccess;

	}

}
