/*
 * Shows an abnormal-lock alert for one bicycle, whose number arrives in the launching intent's
 * "BicycleNO" extra, and lets the user either unlock it remotely or open the police-report screen.
 * On creation it clears the custom notification. When the shared preference says the app was not
 * already open, it restores the stored login and starts an automatic login in the background. The
 * unlock path reads the lock status cached in the local database, posts an unlock request, and on
 * a zero reply updates the cache, tells the desktop widget and closes. A handler shows and
 * dismisses a progress dialog around the request via SUBMIT_START and SUBMIT_END.
 */
package com.syvaro.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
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
import com.syvaro.http.HttpXUtils;
import com.syvaro.http.XUtilsCallBack;
import com.syvaro.utils.Constants;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.SharedPreferencesUtil;
import com.syvaro.utils.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/*
 * 异常提醒界面
 */
@SuppressLint("HandlerLeak")
public class AbnormalRemind extends BaseActivity implements View.OnClickListener {

	/**
	 * Status is read once from the local lock-status table in init, so a change made after the
	 * screen opens is not seen by the unlock button.
	 */
	private String Status, BicycleID;

	private Button unLock, callPolice;

	private ImageView back;

	/**
	 * True when the app was already open; when false, init logs in automatically, and every path
	 * that closes this screen after unlocking also starts HomeFrameworkActivity.
	 */
	private boolean isRunning = false;

	private Bundle bundle;

	private MyApplication application;
	private MyProgressDialog progressDialog;

	/**
	 * Message codes for handler: SUBMIT_START shows the progress dialog and SUBMIT_END dismisses
	 * it.
	 */
	public static final int SUBMIT_START = 1;
	public static final int SUBMIT_END = 2;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abnormal_remind);
		ExitApplication.getInstance().addActivity(this);
		// 发送自定义通知消息删除自定义通知消息
		sendBroadcast(new Intent("com.syvaro.deleteNotification"));
		init();
	}

	/*
	 * 继承友盟统计接口方法
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("AbnormalRemind"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AbnormalRemind");
		MobclickAgent.onPause(this);
	}

	private void init() {

		application = (MyApplication) getApplication();

		SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(
				this, "SyvaRo");
		isRunning = sharedPreferencesUtil.getBoolean("isOpenApp", false);
		if (isRunning == false) {

			// Loads the stored login before isLogin is checked; the auto-login reply later sets
			// isSuccessfulLogin, and until it arrives both buttons see no successful login.
			application.initLoginInfo();
			if (Utils.checkNetwork(this)) {
				if (application.isLogin() == true) {
					automaticLogin();
				}
			} else {
				Utils.promptToast(this, getString(
						R.string.abnormal_remind_network_failure));
			}
		}
		progressDialog = new MyProgressDialog(AbnormalRemind.this, "",
				getString(R.string.abnormal_remind_submit));

		unLock = (Button) findViewById(R.id.abnormal_remind_unlock);
		unLock.setOnClickListener(this);

		// getExtras is used without a null check, so the launching intent must carry extras with
		// "BicycleNO".
		bundle = getIntent().getExtras();
		BicycleID = bundle.getString("BicycleNO");

		// Null here means no cached status for this bicycle, which the unlock branch reports as no
		// bicycle.
		Status = new BicycleLockStatusDao(DBOpenHelper.sqLiteDatabase)
				.selectBicyleStatus(BicycleID);

		back = (ImageView) findViewById(R.id.back_title_img);
		back.setVisibility(View.INVISIBLE);

		callPolice = (Button) findViewById(R.id.abnormal_remind_callpolice);
		callPolice.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.abnormal_remind_unlock:

			if(Utils.checkNetwork(this)){
			
			// Shows the dialog at once; every branch except the remote request falls through to
			// the SUBMIT_END at the end of this case.
			handler.sendEmptyMessage(SUBMIT_START);
			if (application.isSuccessfulLogin()) {
				// 检测车锁状态
				if (Status != null && Integer.parseInt(Status) == 1) {

					// Only status 1 sends a request; any other non-null cached value is treated as
					// already unlocked and just closes the screen, and a non-numeric value makes
					// parseInt throw.
					final BicycleLockStatusDao bicycleLockStatusDao = new BicycleLockStatusDao(
							DBOpenHelper.sqLiteDatabase);
					final BicycleDao bicycleDao = new BicycleDao(
							DBOpenHelper.sqLiteDatabase);
					
					// The area code comes from the bicycle table and is trimmed before it goes
					// into the query.
					String AreaCode = bicycleDao.selectBicyleAreaCode(BicycleID)
							.trim();
					String UserID = application.getLoginInfo().getID();
					String AuthorizationCode = application.getLoginInfo()
							.getAuthorizationCode();
					// Read before the request so the callback can decide whether to notify the
					// widget.
					final boolean isDefault=bicycleDao.isDefaultByID(BicycleID);
					
					// The request asks for Status=0 and carries the login's ID and authorization
					// code as query parameters.
					String url = "/api/BicycleLockStatus/PostLockBicycle?BicycleID="
							+ BicycleID
							+ "&Status=0&AreaCode="
							+ AreaCode
							+ "&AuthorizationCode="
							+ AuthorizationCode
							+ "&UserID="
							+ UserID;
					String baseUrl = HttpClientUtil.combinatForUrl(Constants.IP,
							Constants.PORT, url);
					HttpXUtils.post(baseUrl, null, this, new XUtilsCallBack() {

						@Override
						public void success(String result) {
							handler.sendEmptyMessage(SUBMIT_END);
							LogUtils.e(result);
							// The server answers with a bare number; 0 means the unlock succeeded,
							// anything else shows the failure toast and keeps the screen open.
							if (Integer.parseInt(result) == 0) {
								//云同步发送广播给桌面控件
				           	 	if(isDefault==true){
				           	 	// Only the default bicycle is mirrored on the desktop widget, so
				           	 	// only then is the widget told the lock is now open.
				           	 	Intent intentBroad = new Intent("com.syvaro.clickwidget");
				    			    boolean isLocked = false;// isLock=false是已经解锁
				    			    intentBroad.putExtra("isLocked", isLocked);
				    			    sendBroadcast(intentBroad);
				           	 	}
								// Keeps the local cache in step: inserts a row with status "0"
								// when none exists, otherwise updates the existing row through
								// updateToUnlock.
								if (bicycleLockStatusDao
										.selectBicyleStatus(BicycleID) == null) {
									List<BicycleLockStatusEntity> bicycleLockStatusList = new ArrayList<BicycleLockStatusEntity>();
									BicycleLockStatusEntity bicycleLockStatusEntity2 = new BicycleLockStatusEntity(
											BicycleID, "", "0", "");
									bicycleLockStatusList
											.add(bicycleLockStatusEntity2);
									bicycleLockStatusDao
											.addBicycleLockStatus(bicycleLockStatusList);
								} else {
									bicycleLockStatusDao.updateToUnlock(
											BicycleID, "-2");
								}
								Toast.makeText(
										AbnormalRemind.this,
										getString(R.string.abnormal_remind_unlock_success),
										Toast.LENGTH_LONG).show();
								// Disabled before finishing so a second tap cannot send another
								// request while the activity closes.
								unLock.setClickable(false);
								finish();
								// When the app was not already open, the home screen is started so
								// closing this one leaves the user somewhere.
								if (isRunning == false) {
									Intent intent2 = new Intent(
											AbnormalRemind.this,
											HomeFrameworkActivity.class);
									startActivity(intent2);
								}
							} else {
								Utils.promptToast(AbnormalRemind.this,
										getString(R.string.abnormal_remind_operation_failure));
							}
						}

						@Override
						public void loading() {
							
						}

						@Override
						public void fail(String result) {
							// Failure dismisses the dialog too, since the break after the request
							// skipped the dismissal at the end of the case.
							handler.sendEmptyMessage(SUBMIT_END);
							Utils.promptToast(AbnormalRemind.this, getString(
											R.string.abnormal_remind_operation_failure));
						}
					});
					// The dialog stays up until the request answers.
					break;
				} else if (Status != null) {
					Toast.makeText(AbnormalRemind.this,
							getString(R.string.abnormal_remind_is_unlock),
							Toast.LENGTH_LONG).show();
					unLock.setClickable(false);
					finish();
					if (isRunning == false) {
						Intent intent2 = new Intent(AbnormalRemind.this,
								HomeFrameworkActivity.class);
						startActivity(intent2);
					}
				} else {
					Toast.makeText(AbnormalRemind.this,
							getString(R.string.abnormal_remind_no_bicycle),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(AbnormalRemind.this,
						getString(R.string.abnormal_remind_no_login),
						Toast.LENGTH_LONG).show();
			}
			// Dismisses the dialog for every branch that did not start a request.
			handler.sendEmptyMessage(SUBMIT_END);
			} else {
				Toast.makeText(AbnormalRemind.this,
						getString(R.string.abnormal_remind_check_network),
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.abnormal_remind_callpolice:
			// The police screen gets the same extras this activity received; without a successful
			// login the user is sent to the home screen instead.
			if(application.isSuccessfulLogin()){
				BicycleDao bicycleDao = new BicycleDao(DBOpenHelper.sqLiteDatabase);
				BicycleEntity bicycleEntity = bicycleDao.selectBicyleByID(BicycleID);
				if(bicycleEntity != null){
					Intent intent1 = new Intent(AbnormalRemind.this,
							CallPoliceActivity.class);
					intent1.putExtras(bundle);
					startActivity(intent1);
					finish();
				}else{
					Toast.makeText(AbnormalRemind.this,
							getString(R.string.abnormal_remind_no_bicycle),
							Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(AbnormalRemind.this,
						getString(R.string.abnormal_remind_no_login),
						Toast.LENGTH_LONG).show();
				Intent intent2 = new Intent(this, HomeFrameworkActivity.class);
				startActivity(intent2);
				finish();
			}
			
			break;
		}
	}

	/**
	 * 自动登录功能
	 */
	private void automaticLogin() {

		UserInfoEntity userInfoEntity = application.getLoginInfo();
		// Runs only when a login is marked and both user name and password are non-empty; both are
		// URL-encoded and sent as request headers, and the name also goes into the query with the
		// push client ID.
		if (application.isLogin() && !userInfoEntity.getUserName().equals("")
				&& !userInfoEntity.getPassword().equals("")) {
			try {
				String ClientID = PushManager.getInstance().getClientid(this);

				String userName = URLEncoder.encode(userInfoEntity
						.getUserName());
				String pwd = URLEncoder.encode(userInfoEntity.getPassword());
				String url = HttpClientUtil.combinatForUrl(Constants.IP,
						Constants.PORT,
						"/api/User/GetUserLoginStatus?userName=" + userName
								+ "&clientID=" + ClientID
								+ "&sType=0");
				HttpUtils httpUtils = new HttpUtils();
				// Cache expiry 0 makes each login check go to the server instead of reusing a
				// cached reply.
				httpUtils.configCurrentHttpCacheExpiry(0);
				RequestParams requestParams = new RequestParams();
				requestParams.setHeader("UserName", userName);
				requestParams.setHeader("PassWord", pwd);
				httpUtils.send(HttpRequest.HttpMethod.GET, url, requestParams,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException error,
									String msg) {
								// A network failure keeps the stored login but marks it
								// unsuccessful, so unlock and report show the not-logged-in
								// message.
								application.setSuccessfulLogin(false);
							}

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								String result = response.result;
								try {
									int statusCode = response.statusCode;
									// Only a 200 reply whose body is not the literal "null" is
									// parsed; any other reply logs the user out.
									if (statusCode == 200 && result != null
											&& !result.equals("null")) {

										DataSyncEntity dataSyncEntity;
										Gson gson = new Gson();
										dataSyncEntity = gson.fromJson(result,
												new TypeToken<DataSyncEntity>() {
												}.getType());
										// Only a reply carrying user info is saved and marks the
										// login successful; otherwise the login is left as it was
										// and a failure toast is shown.
										if (dataSyncEntity != null
												&& dataSyncEntity.getUserInfo() != null) {
											application
													.setUserInfoToXml(dataSyncEntity);
											application
													.setSuccessfulLogin(true);
										} else {
											Toast.makeText(
													AbnormalRemind.this,
													getString(R.string.abnormal_remind_autologin_failure),
													Toast.LENGTH_LONG).show();
										}

									} else {
										application.Logout();
										Toast.makeText(
												AbnormalRemind.this,
												getString(R.string.abnormal_remind_autologin_failure),
												Toast.LENGTH_LONG).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(
											AbnormalRemind.this,
											getString(R.string.abnormal_remind_autologin_failure),
											Toast.LENGTH_LONG).show();
								}
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created with the activity, so this no-argument Handler binds to the main thread's looper and
	 * the dialog is always shown and dismissed on the UI thread.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case SUBMIT_START:
				progressDialog.show();
				break;

			case SUBMIT_END:
				progressDialog.dismiss();
				break;
			}
		};
	};
}
