/*
 * Shows one bicycle's lock button and toggles its lock state on the server when tapped. The
 * button's first look comes from the entity's status, but each tap requests the opposite of the
 * status stored in the lock-status table. A successful reply updates that table, the button
 * background, an analytics event and, for the default bicycle, the widget via broadcast. A reply
 * of -3 starts a resync: the user's bicycle list is downloaded on a worker thread, then either
 * passed to DataSync or the local data is deleted, with "com.synchronous" broadcast in both cases.
 * Both DAOs use DBOpenHelper.sqLiteDatabase, so that database must be open before construction.
 */
package com.syvaro.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvaro.activity.R;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.custom.MyProgressDialog;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.BicycleLockStatusDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.BicycleEntity;
import com.syvaro.entity.BicycleLockStatusEntity;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.entity.UserInfoEntity;
import com.syvaro.service.PollService;
import com.syvaro.utils.Constants;
import com.syvaro.utils.DataSync;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class LockViewPagerChildrenLayout extends LinearLayout {

	private Context mContext;
	// 加锁解锁按钮
	private Button lockButton;
	/**
	 * Supplies the bicycle ID and area code for requests, and the initial status for the button
	 * background.
	 */
	private BicycleEntity mBicycleEntity;
	// 用于交互的httpUtils
	private HttpUtils httpUtils;
	// 操作加锁解锁请求提交进度
	private MyProgressDialog progressDialog;
	private MyApplication application;
	/**
	 * Shown while a resync runs; every resync path closes it except the -10 logout branch.
	 */
	private MyProgressDialog syncDialog;

	public LockViewPagerChildrenLayout(Context context,
			BicycleEntity bicycleEntity) {
		super(context);
		this.mContext = context;
		this.mBicycleEntity = bicycleEntity;
		// 初始化数据
		httpUtils = new HttpUtils();
		// A cache expiry of 0 keeps lock requests from being answered from the HTTP cache.
		httpUtils.configCurrentHttpCacheExpiry(0);
		progressDialog = new MyProgressDialog(mContext, "", "正在提交...");
		syncDialog = new MyProgressDialog(mContext, "", "正在同步数据");
		// Final so the click listener and its callback can reuse the same DAO instances.
		final BicycleDao bicycleDao = new BicycleDao(
				DBOpenHelper.sqLiteDatabase);
		final BicycleLockStatusDao bicycleLockStatusDao = new BicycleLockStatusDao(
				DBOpenHelper.sqLiteDatabase);
		LayoutInflater.from(context).inflate(
				R.layout.lock_viewpager_children_layout, this, true);
		lockButton = (Button) findViewById(R.id.home_lock_button);
		// A missing status is treated as "0" so the equals check below cannot throw and the button
		// starts with the unlocked look.
		if (null == mBicycleEntity.getStatus()) {
			mBicycleEntity.setStatus("0");
		}

		// 设置加锁解锁按钮状态
		if (mBicycleEntity.getStatus().equals("1")) {
			lockButton.setBackgroundResource(R.drawable.lock_selector);
		} else {
			lockButton.setBackgroundResource(R.drawable.unlock_selector);
		}

		lockButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					if (!Utils.checkNetwork(mContext)) {
						Utils.promptToast(mContext, "请确保网络通畅！");
					} else {
						String bikeID = mBicycleEntity.get_ID();
						// The requested state comes from the lock-status table rather than from
						// mBicycleEntity, so the two can disagree; a missing row counts as
						// unlocked ("0").
						String status = bicycleLockStatusDao
								.selectBicyleStatus(bikeID);
						if (null == status) {
							status = "0";
						}
						// A null area code stays null so that the completeness check below rejects
						// the request.
						String areaCode = mBicycleEntity.get_AreaCode() == null ? null
								: mBicycleEntity.get_AreaCode().trim();
						final boolean isDefault = bicycleDao
								.isDefaultByID(bikeID);
						UserInfoEntity mUserInfoEntity = MyApplication
								.getInstance().getLoginInfo();
						String userID = mUserInfoEntity.getID();
						String authorizationCode = mUserInfoEntity
								.getAuthorizationCode();

						if (null != bikeID && null != status && null != areaCode
								&& null != authorizationCode && null != userID) {

							// 请求与当前相反的状态
							status = (Integer.parseInt(status) ^ 1) + "";
							final String url = HttpClientUtil
									.combinatForUrl(
											Constants.IP,
											Constants.PORT,
											"/api/BicycleLockStatus/PostLockBicycle?BicycleID="
													+ bikeID + "&Status="
													+ status + "&AreaCode="
													+ areaCode
													+ "&AuthorizationCode="
													+ authorizationCode
													+ "&UserID=" + userID);
							// The user ID and authorization code travel both in the query string
							// and as headers.
							RequestParams param = new RequestParams();
							param.setHeader("UserID", userID);
							param.setHeader("AuthorizationCode",
									authorizationCode);
							progressDialog.show();
							httpUtils.send(HttpRequest.HttpMethod.POST, url,
									param, new RequestCallBack<String>() {

										@Override
										public void onFailure(
												HttpException exception,
												String arg1) {
											// HTTP 401 is handled as the account being signed in
											// on another device, which logs the user out.
											if (exception.getExceptionCode() == 401) {
												ExitApplication
														.getInstance()
														.logout(mContext,
																MyApplication
																		.getInstance(),
																"您的账户已在其他设备登录，请确保用户名和密码安全！");
											} else {
												Utils.promptToast(mContext,
														"操作失败！");
											}
											progressDialog.dismiss();
										}

										@Override
										public void onSuccess(
												ResponseInfo<String> arg0) {
											String result = arg0.result;

												// The body is a numeric result code; "-10" is the
												// same signed-in-elsewhere case as a 401.
												if (result.equals("-10")) {
													ExitApplication.getInstance()
															.logout(mContext,
																	MyApplication
																	.getInstance(),
																	"您的账户已在其他设备登录，请确保用户名和密码安全！");
												} else {
													// 0 means the bicycle is now unlocked.
													if (Integer.parseInt(result) == 0) {
														// 如果是默认车辆,则发送通知解锁小部件
														if (isDefault) {
															Intent intentBroad = new Intent(
																	"com.syvaro.clickwidget");
															intentBroad.putExtra("isLocked",
																	false);
															mContext.sendBroadcast(intentBroad);
														}
														// With no lock-status row a new one is inserted with
														// status "0"; otherwise the existing row goes
														// through updateToUnlock with "-2".
														if (null == bicycleLockStatusDao
																.selectBicyleStatus(bikeID)) {
															List<BicycleLockStatusEntity> list = new ArrayList<BicycleLockStatusEntity>();
															BicycleLockStatusEntity bicycleLockStatusEntity = new BicycleLockStatusEntity(
																	bikeID,
																	"",
																	"0",
																	null);
															list.add(bicycleLockStatusEntity);
															bicycleLockStatusDao
																	.addBicycleLockStatus(list);
														} else {
															bicycleLockStatusDao
																	.updateToUnlock(
																			bikeID,
																			"-2");
														}
														// Analytics event names are fixed strings; this one
														// is sent on unlock.
														MobclickAgent
																.onEvent(
																		mContext,
																		"isLocked");
														lockButton
																.setBackgroundResource(R.drawable.unlock_selector);
														Utils.promptToast(mContext,
																"解锁成功！");
													} else if (Integer
															.parseInt(result) == 1) {
														// 如果是默认车辆,则发送通知加锁小部件
														if (isDefault) {
															Intent intentBroad = new Intent(
																	"com.syvaro.clickwidget");
															intentBroad.putExtra("isLocked",
																	true);
															mContext.sendBroadcast(intentBroad);
														}
														if (null == bicycleLockStatusDao
																.selectBicyleStatus(bikeID)) {
															List<BicycleLockStatusEntity> list = new ArrayList<BicycleLockStatusEntity>();
															BicycleLockStatusEntity bicycleLockStatusEntity = new BicycleLockStatusEntity(
																	bikeID,
																	"",
																	"1",
																	"-1");
															list.add(bicycleLockStatusEntity);
															bicycleLockStatusDao
																	.addBicycleLockStatus(list);
														} else {
															bicycleLockStatusDao
																	.updateToLock(
																	bikeID,
																	true,
																	0);
														}
														MobclickAgent.onEvent(
																mContext,
																"Locked");
														lockButton
																.setBackgroundResource(R.drawable.lock_selector);
														Utils.promptToast(mContext,
																"加锁成功！");
													} else if (Integer
															.parseInt(result) == -1) {
														Utils.promptToast(
																mContext,
																"您已超过单日最大加锁次数！");
													} else if (Integer
															.parseInt(result) == -3) {
														Utils.promptToast(mContext,
																mContext.getString(R.string.bicycle_not_exists));
														loadSyncDataload();
													} else {
														Utils.promptToast(mContext,
																"操作失败！");
													}
													progressDialog
															.dismiss();
												}
										}

									});
						} else {
							Utils.promptToast(mContext, "信息未获取完整");
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * 同步最新数据
	 */
	private void loadSyncDataload() {
		// The dialog is shown on the calling thread before the request moves to a worker thread.
		syncDialog.show();
		application = MyApplication.getInstance();
		try {
			final String url = HttpClientUtil.combinatForUrl(Constants.IP,
					Constants.PORT, "/api/Bicycle/GetBicyclesByUserID?userID="
							+ application.getLoginInfo().getID()
							+ "&authorizationCode="
							+ application.getLoginInfo()
									.getAuthorizationCode());
			// DefaultHttpClient.execute blocks, so the request runs on its own thread instead of
			// the UI thread.
			new Thread(new Runnable() {

				public void run() {
					HttpGet httpGet = new HttpGet(url);
					// 添加请求头UserID
					httpGet.setHeader("UserID", application.getLoginInfo()
							.getID());
					// 添加请求头AuthorizationCode
					httpGet.setHeader("AuthorizationCode", application
							.getLoginInfo().getAuthorizationCode());
					// Only the connection timeout is set (15000 ms); no socket read timeout is
					// set.
					httpGet.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
					HttpResponse httpResponse;
					try {
						httpResponse = new DefaultHttpClient().execute(httpGet);
						// 当响应码为200或201的时候返回数据
						if ((httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
								|| (httpResponse.getStatusLine()
										.getStatusCode() == HttpStatus.SC_CREATED)) {
							try {
								// 获取返回数据
								String strResult = EntityUtils
										.toString(httpResponse.getEntity());

								// "null", "-10" and "-1" are sentinel replies and are filtered out
								// before the JSON parse; a null body makes the "-1" comparison
								// below throw, and the inner catch then closes the dialog.
								if (null != strResult
										&& !strResult.equals("null")
										&& !strResult.equals("-10")
										&& !strResult.equals("-1")) {
									DataSyncEntity dataSyncEntity = new Gson()
											.fromJson(
													strResult,
													new TypeToken<DataSyncEntity>() {
													}.getType());

									// A non-empty bicycle list is merged by syncData; an empty
									// list is handled like "-1": local data is deleted and
									// listeners are told to reload.
									if (dataSyncEntity.getBicycleInfo() != null
											&& dataSyncEntity.getBicycleInfo()
													.size() > 0) {
										syncData(dataSyncEntity);
									} else {
										syncDialog.dismiss();
										Utils.deleteLocalData(mContext);
										Intent intentBroad = new Intent("com.synchronous");
										mContext.sendBroadcast(intentBroad);
									}
								} else if (strResult.equals("-1")) {
									syncDialog.dismiss();
									Utils.deleteLocalData(mContext);
									Intent intentBroad = new Intent("com.synchronous");
									mContext.sendBroadcast(intentBroad);
								} else if (strResult.equals("-10")) {
									// Logout here leaves syncDialog open.
									ExitApplication.getInstance().logout(
											mContext,
											application,
											mContext.getString(R.string.repeat_login));
								} else {
									syncDialog.dismiss();
								}
							} catch (Exception e) {
								syncDialog.dismiss();
							}
						} else {

							syncDialog.dismiss();
						}
					} catch (Exception e) {
						syncDialog.dismiss();
					}
				}
			}).start();

		} catch (Exception e1) {
			syncDialog.dismiss();
		}
	}

	/**
	 * DataSync calls back when its work ends; the dialog closes whether or not it succeeded.
	 */
	private void syncData(DataSyncEntity newDataSyncEntity) {
		DataSync dataSync = new DataSync(newDataSyncEntity, mContext,
				new DataSync.Callback() {

					@Override
					public void iamgeSyncSuccessful(boolean isSuccessful) {
						
					}

					@Override
					public void dataSyncSuccessful(boolean isSuccessful) {
						if (isSuccessful) {
							syncDialog.dismiss();
							// PollService is started and "com.synchronous" is broadcast only after
							// a successful data sync.
							Intent intent = new Intent(mContext,PollService.class);
							mContext.startService(intent);
							mContext.sendBroadcast(new Intent("com.synchronous"));
						}else{
							syncDialog.dismiss();
						}
					}
				});
		dataSync.sync();
	}
}
