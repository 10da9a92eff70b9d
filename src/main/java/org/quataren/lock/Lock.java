/*
 * Toggles a bicycle's lock through the server: execute reads the locally stored status, requests
 * the opposite state, and turns the server's integer reply into a local table update, a widget
 * broadcast, or an error. A reply of -3 starts loadSyncDataload, which refetches the user's
 * bicycles on a background thread and passes them to syncData for DataSync.
 */
package org.quataren.lock;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvaro.activity.R;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.BicycleLockStatusDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.BicycleLockStatusEntity;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.service.PollService;
import com.syvaro.utils.Constants;
import com.syvaro.utils.DataSync;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 自行车加解锁
 */

public class Lock extends CordovaPlugin {
	/**
	 * Both DAOs read DBOpenHelper.sqLiteDatabase once, when the plugin instance is created.
	 */
	private BicycleLockStatusDao bicycleLockStatusDao = new BicycleLockStatusDao(
			DBOpenHelper.sqLiteDatabase);
	private MyApplication application;
	private BicycleDao bicycleDao = new BicycleDao(DBOpenHelper.sqLiteDatabase);

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		boolean isSuccess = false;

		if (action.equals("lock")) {
			if (Utils.checkNetwork(cordova.getActivity())) {
				String bicycleID = data.getString(0);
				String status = bicycleLockStatusDao
						.selectBicyleStatus(bicycleID);
				// A bicycle with no local status row counts as unlocked ("0"), so the first
				// request for it asks to lock.
				if (status == null) {
					status = "0";
				}

				boolean isDefault = bicycleDao.isDefaultByID(bicycleID);
				String AreaCode = bicycleDao.selectBicyleAreaCode(bicycleID);

				application = (MyApplication) cordova.getActivity()
						.getApplication();

				String userID = application.getLoginInfo().getID();// 用户id
				String authorizationCode = application.getLoginInfo()
						.getAuthorizationCode();
				int temp = 0;

				// 请求与当前状态相反的锁状态
				temp = Integer.parseInt(status) ^ 1;

				// Status is the stored status XOR 1, so a stored "0" sends Status=1 and a stored
				// "1" sends Status=0. All parameters go in the query string, and the POST body is
				// empty.
				String url = HttpClientUtil.combinatForUrl(Constants.IP,
						Constants.PORT,
						"/api/BicycleLockStatus/PostLockBicycle?BicycleID="
								+ bicycleID.trim() + "&Status="
								+ temp + "&AreaCode=" + AreaCode.trim()
								+ "&AuthorizationCode=" + authorizationCode.trim()
								+ "&UserID=" + userID.trim());
				HttpResponse response = HttpClientUtil.httpPostData(url, "");
				if (response != null) {

					// Only 200 and 201 count as success; any other status ends the call before the
					// body is read.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK
							&& response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
						callbackContext.error("操作失败！");
						isSuccess = false;
						return isSuccess;
					}
					String strResult;
					try {
						// The body is read as a bare integer code; if reading fails, local state
						// is left untouched.
						strResult = EntityUtils.toString(response.getEntity());
					} catch (Exception e) {
						callbackContext.error("操作失败！");
						return false;
					}

					// Reply 0 means unlocked: the default bicycle's widget gets isLocked=false,
					// and the local row is either created with status "0" or switched with
					// updateToUnlock and "-2".
					if (Integer.parseInt(strResult) == 0) {
						if (isDefault) {
							Intent intentBroad = new Intent(
									"com.syvaro.clickwidget");
							intentBroad.putExtra("isLocked", false);
							cordova.getActivity().sendBroadcast(intentBroad);
						}
						// A fresh lookup decides between insert and update, because the status
						// read earlier may have been defaulted from null.
						if (bicycleLockStatusDao.selectBicyleStatus(bicycleID) == null) {
							List<BicycleLockStatusEntity> list = new ArrayList<BicycleLockStatusEntity>();
							BicycleLockStatusEntity bicycleLockStatusEntity = new BicycleLockStatusEntity(
									bicycleID, "", "0", null);
							list.add(bicycleLockStatusEntity);
							bicycleLockStatusDao.addBicycleLockStatus(list);

						} else {
							bicycleLockStatusDao.updateToUnlock(bicycleID, "-2");
						}
						callbackContext.success("解锁成功");
						MobclickAgent.onEvent(application, "isLocked");
						isSuccess = true;
					} else if (Integer.parseInt(strResult) == 1) {
						if (isDefault) {
							Intent intentBroad = new Intent(
									"com.syvaro.clickwidget");
							intentBroad.putExtra("isLocked", true);
							cordova.getActivity().sendBroadcast(intentBroad);
						}
						if (bicycleLockStatusDao.selectBicyleStatus(bicycleID) == null) {
							List<BicycleLockStatusEntity> list = new ArrayList<BicycleLockStatusEntity>();
							BicycleLockStatusEntity bicycleLockStatusEntity = new BicycleLockStatusEntity(
									bicycleID, "", "1", "-1");
							list.add(bicycleLockStatusEntity);
							bicycleLockStatusDao.addBicycleLockStatus(list);
						} else {
							bicycleLockStatusDao.updateToLock(bicycleID, true,
									0);// 本地加状态
						}

						callbackContext.success("加锁成功");
						MobclickAgent.onEvent(application, "Locked");
						isSuccess = true;
					} else if (Integer.parseInt(strResult) == -1) {
						// Reply -1 means the daily lock limit was reached, and local state stays
						// as it was.
						callbackContext.error("您已超过单日最大加锁次数！");
						isSuccess = false;
					} else if (Integer.parseInt(strResult) == -3) {// 当车不存在时，从新拉取数据
						loadSyncDataload();
						callbackContext.error(cordova.getActivity().getString(
								R.string.bicycle_not_exists));
						isSuccess = false;
					} else if (Integer.parseInt(strResult) == -10) {
						ExitApplication.getInstance().logout(
								cordova.getActivity(),
								MyApplication.getInstance(), "您的账户已在其他设备登录，请确保用户名和密码安全！");
						callbackContext.error("");
						isSuccess = false;
					} else {
						// Any other code, for example -2, gets the generic failure message.
						callbackContext.error("操作失败！");
						isSuccess = false;
					}
				} else {
					callbackContext.error("操作失败！");
					isSuccess = false;
				}
			} else {
				callbackContext.error("请确保网络通畅！");
				isSuccess = false;
			}

		} else {
			callbackContext.error("操作失败！");
			isSuccess = false;
		}

		return isSuccess;

	}

	/**
	 * 重新加载数据
	 */
	private void loadSyncDataload() {
		// Builds the per-user bicycle query from the current login, then runs it on a new thread
		// so execute returns at once. Exceptions on that thread are caught and dropped.
		application = MyApplication.getInstance();
		try {
			final String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
					"/api/Bicycle/GetBicyclesByUserID?userID="
							+ application.getLoginInfo().getID()
							+ "&authorizationCode="
							+ application.getLoginInfo()
									.getAuthorizationCode());
			new Thread(new Runnable() {

				@Override
				public void run() {
					HttpGet httpGet = new HttpGet(url);
					// Credentials are sent both in the query string and as UserID and
					// AuthorizationCode headers.
					httpGet.setHeader("UserID", application.getLoginInfo()
							.getID());
					httpGet.setHeader("AuthorizationCode", application
							.getLoginInfo().getAuthorizationCode());
					httpGet.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
					try {
						HttpResponse httpResponse = new DefaultHttpClient()
								.execute(httpGet);
						if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK
								&& httpResponse.getStatusLine()
										.getStatusCode() != HttpStatus.SC_CREATED) {
							return;
						}
						String strResult = EntityUtils.toString(httpResponse
								.getEntity());
						// The string replies "-1" and "-10" are control codes, not data: "-1"
						// wipes local data, "-10" logs the user out with the repeat-login message,
						// and "null" simply stops.
						if (strResult == null || strResult.equals("null")
								|| strResult.equals("-10")
								|| strResult.equals("-1")) {
							if (strResult.equals("-1")) {
								Utils.deleteLocalData(cordova.getActivity());
							} else if (strResult.equals("-10")) {
								ExitApplication
										.getInstance()
										.logout(cordova.getActivity(),
												application,
												cordova.getActivity()
														.getString(
																R.string.repeat_login));
							}
							return;
						}
						Gson gson = new Gson();
						// Any other reply is parsed as a DataSyncEntity. A non-empty bicycle list
						// is synced, while an empty or missing one clears local data.
						DataSyncEntity dataSyncEntity = gson.fromJson(
								strResult,
								new TypeToken<DataSyncEntity>() {
								}.getType());
						if (dataSyncEntity.getBicycleInfo() != null
								&& dataSyncEntity.getBicycleInfo().size() > 0) {
							syncData(dataSyncEntity);
						} else {
							Utils.deleteLocalData(cordova.getActivity());
						}

					} catch (Exception e) {
					}
				}
			}).start();
		} catch (Exception e) {
		}
	}

	/**
	 * 同步数据
	 * 
	 * @param dataSyncEntity
	 */
	private void syncData(DataSyncEntity dataSyncEntity) {
		// Only a successful data sync starts PollService and broadcasts "com.synchronous"; the
		// image-sync result is ignored.
		DataSync dataSync = new DataSync(dataSyncEntity,
				cordova.getActivity(), new DataSync.Callback() {

					@Override
					public void iamgeSyncSuccessful(boolean result) {

					}

					@Override
					public void dataSyncSuccessful(boolean result) {
						if (result) {
							Intent intent = new Intent(
									cordova.getActivity(), PollService.class);
							cordova.getActivity().startService(intent);
							cordova.getActivity().sendBroadcast(
									new Intent("com.synchronous"));
						}
					}

				});
		dataSync.sync();

	}

}
