/*
 * Login screen: checks the phone and password fields, sends both Base64-encoded to the
 * GetUserLoginStatus endpoint, and on a usable reply stores the returned user data in
 * MyApplication and closes. Network callbacks never touch views directly. They post codes to the
 * handler, which dismisses the progress dialog and shows toasts. When the reply lists bicycles,
 * syncData starts DataSync before the success code is posted, and DataSync's outcome arrives later
 * as codes 3 and 4.
 */
package com.syvaro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.custom.MyProgressDialog;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.service.PollService;
import com.syvaro.utils.Constants;
import com.syvaro.utils.DataSync;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.SharedPreferencesUtil;
import com.syvaro.utils.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;

/**
 * 登录
 *
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private MyApplication application;// 全局变量
	private EditText login_phonenumber_edt;// 手机号
	private EditText login_password_edt;// 密码
	private Button login_button;// 登录 button
	private TextView login_registered_button;// 注册
	private TextView mTxtFindPwd;
	private LinearLayout login_guide_layout;
	private SharedPreferencesUtil spUtil;

	private HttpUtils httpUtils;

	private MyProgressDialog progressDialog;

	private final int LOGIN_SUCCESSFUL = 1;
	private final int LOGIN_FAILED = 2;
	/**
	 * Single funnel for results from the HTTP callback and from DataSync, so dialog and toast work
	 * always runs here. Codes 1 and 2 end a login attempt, and 3 and 4 report how the vehicle-data
	 * sync ended.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOGIN_SUCCESSFUL:
				LoginActivity.this.progressDialog.dismiss();
				finish();

				break;
			case LOGIN_FAILED:
				progressDialog.dismiss();
				Utils.promptToast(LoginActivity.this, "用户名或密码错误");
				break;

			case 3:// 数据同步完成
				sendBroadcast(new Intent("syvaro-login"));

				break;
			case 4:// 数据同步失败
				Utils.promptToast(LoginActivity.this, "车辆数据同步失败！");
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		ExitApplication.getInstance().addActivity(this);
		application = (MyApplication) getApplication();
		httpUtils = new HttpUtils();
		httpUtils.configCurrentHttpCacheExpiry(0L);
		progressDialog = new MyProgressDialog(LoginActivity.this, "", "正在登录中...");
		ImageView login_back_img = (ImageView) findViewById(R.id.back_title_img);
		login_back_img.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.back_title_appname);
		title.setText("登录");
		login_phonenumber_edt = (EditText) findViewById(R.id.login_phonenumber_edt);
		login_password_edt = (EditText) findViewById(R.id.login_password_edt);
		// 设置用户名
		try {
			// Prefill runs only when a login is recorded and both stored values are non-blank
			// after trim. Any exception from the stored info, for example a null user name
			// reaching trim, is caught, so the screen still opens with empty fields.
			if (application.isLogin()
					&& !application.getLoginInfo().getUserName().trim().equals("")
					&& !application.getLoginInfo().getPassword().trim().equals("")) {
				login_phonenumber_edt.setText(Utils.DcodeBase64ToString(application
						.getLoginInfo().getUserName()));
				login_password_edt.setText(Utils.DcodeBase64ToString(application
						.getLoginInfo().getPassword()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		login_registered_button = (TextView) findViewById(R.id.login_registered_button);
		login_registered_button.setOnClickListener(this);
		mTxtFindPwd = (TextView) findViewById(R.id.login_password_retrieve_button);
		mTxtFindPwd.setOnClickListener(this);
		login_button = (Button) findViewById(R.id.login_button);
		login_button.setOnClickListener(this);
		login_guide_layout = (LinearLayout) findViewById(R.id.login_guide_layout);
		login_guide_layout.setOnClickListener(this);
		// The guide overlay is shown while "isLoginFunctionShow" is unset or true. Tapping the
		// overlay stores false, so onCreate never makes it visible again.
		spUtil = new SharedPreferencesUtil(this, "SyvaRo");
		if (spUtil.getBoolean("isLoginFunctionShow", true)) {
			login_guide_layout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("LoginActivity");
		MobclickAgent.onResume(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LoginActivity");
		MobclickAgent.onPause(this);

	}

	/**
	 * 线上登录接口
	 */
	private void onLineLogin() {

		// The dialog is dismissed only through the handler's LOGIN_SUCCESSFUL or LOGIN_FAILED
		// branch.
		progressDialog.show();

		try {

			String clientID = PushManager.getInstance().getClientid(this);
			// Both values are passed through Utils.EncodeBase64ToString and then URL-encoded, so
			// '+', '/' and '=' from the Base64 output become percent escapes in the query.
			String userName = URLEncoder.encode(Utils
					.EncodeBase64ToString(login_phonenumber_edt.getText().toString()));
			String password = URLEncoder.encode(Utils
					.EncodeBase64ToString(login_password_edt.getText().toString()));
			String Url = "";

			// With a location fix, the city and district codes come from Utils.aMapLocation.
			// Without one, the same URL is built with both codes empty, ending in
			// "&sType=1&cityCode=&CountyCode=".
			if (Utils.aMapLocation != null) {

				Url = HttpClientUtil.combinatForUrl(
						Constants.IP,
						Constants.PORT,
						"/api/User/GetUserLoginStatus?userName="
								+ userName
								+ "&clientID="
								+ clientID
								+ "&sType=1&cityCode="
								+ Utils.aMapLocation.getCityCode()
								+ "&CountyCode="
								+ Utils.aMapLocation.getAdCode());
			} else {

				Url = HttpClientUtil.combinatForUrl(
						Constants.IP,
						Constants.PORT,
						"/api/User/GetUserLoginStatus?userName="
								+ userName
								+ "&clientID="
								+ clientID
								+ "&sType=1&cityCode="
								+ ""
								+ "&CountyCode=");
			}

			// The user name travels both in the query and in the UserName header, while the
			// password travels only in the PassWord header.
			RequestParams params = new RequestParams();
			params.setHeader("UserName", userName);
			params.setHeader("PassWord", password);

			httpUtils.send(HttpRequest.HttpMethod.GET, Url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException e,
                                              String arg1) {

							// Transport errors map to LOGIN_FAILED just like a rejected login, so
							// the user sees the same toast.
							Message msg = new Message();
							msg.what = LOGIN_FAILED;
							msg.obj = "状态：" + e.getExceptionCode() + " - " + e.getMessage();
							handler.sendMessage(msg);

						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String json = responseInfo.result;
							// The failure message is built up front so that every rejected path
							// below sends the same LOGIN_FAILED: a non-200 status, an empty or
							// "null" body, missing user info, or a parse exception.
							Message msg = new Message();
							msg.what = LOGIN_FAILED;
							msg.obj = "状态：" + responseInfo.statusCode;
							try {
								// A body of the literal text "null" is treated like no body, since
								// Gson would parse it to a null entity.
								if( responseInfo.statusCode == 200 && json != null && !json.equals("null"))
								{
									DataSyncEntity dataSyncEntity = new Gson().fromJson(json, new TypeToken<DataSyncEntity>() {
									}.getType());
									if( dataSyncEntity != null && dataSyncEntity.getUserInfo() != null ) {
										Utils.IsShowPlateNO = dataSyncEntity.getUserInfo().getIsShowPlateNO();
										// User info is stored and the login flag set first.
										// Utils.deleteLocalData then runs on every successful
										// login, even when there are no bicycles to sync.
										application.setUserInfoToXml(dataSyncEntity);
										application.setSuccessfulLogin(true);
										Utils.deleteLocalData(LoginActivity.this);

										// Sync is skipped for a null or empty bicycle list. In
										// that case codes 3 and 4 are never posted and PollService
										// is not started from here.
										if(dataSyncEntity.getBicycleInfo() != null && dataSyncEntity.getBicycleInfo().size() > 0)
										{
											syncData(dataSyncEntity);
										}

										LoginActivity.this.handler
												.sendEmptyMessage(LOGIN_SUCCESSFUL);
									}
									else
									{
										handler.sendMessage(msg);
									}
								}
								else
								{
									handler.sendMessage(msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendMessage(msg);
							}
						}
					});
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * 初始化数据，同步数据
	 */
	private void syncData(DataSyncEntity entity) {
		// Only dataSyncSuccessful drives the outcome: on success it starts PollService and posts
		// 3, and on failure it posts 4.
		DataSync dataSync = new DataSync(entity, this, new DataSync.Callback() {
			@Override
			public void iamgeSyncSuccessful(boolean isSuccessful) {

			}

			@Override
			public void dataSyncSuccessful(boolean isSuccessful) {
				if (isSuccessful) {
					LoginActivity.this.startService(new Intent(LoginActivity.this, PollService.class));
					LoginActivity.this.handler
							.sendEmptyMessage(3);
				} else {
					LoginActivity.this.handler
							.sendEmptyMessage(4);
				}
			}
		});
		dataSync.sync();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_title_img:// 返回
				finish();
				break;
			case R.id.login_button:// 登录
				// The network check comes first, so with no connection the user gets the network
				// toast even if the fields are empty. Otherwise an empty phone number is reported
				// before an empty password. Fields are tested after trim, but onLineLogin sends
				// the untrimmed text.
				if (Utils.checkNetwork(LoginActivity.this)) {
					if (!login_phonenumber_edt.getText().toString().trim().equals("")
							&& !login_password_edt.getText().toString().trim().equals("")) {
						onLineLogin();

					} else if (login_phonenumber_edt.getText().toString().trim()
							.equals("")) {
						Utils.promptToast(LoginActivity.this, "请您输入手机号后再登录！");
					} else if (login_password_edt.getText().toString().trim()
							.equals("")) {
						Utils.promptToast(LoginActivity.this, "请您输入密码后再登录！");
					}

				} else {
					Utils.promptToast(LoginActivity.this, "请确保网络通畅！");
				}
				break;
			case R.id.login_registered_button:// 注册
				// This activity is finished before RegisteredActivity starts, so going back from
				// registration does not return here. The find-password path keeps it on the stack.
				finish();
				Intent intent = new Intent(LoginActivity.this,
						RegisteredActivity.class);
				startActivity(intent);
				break;
			case R.id.login_password_retrieve_button:
				Intent intent1 = new Intent(LoginActivity.this,
						FindPwdActivity.class);
				startActivity(intent1);
				break;
			case R.id.login_guide_layout:
				login_guide_layout.setVisibility(View.GONE);
				spUtil.putBoolean("isLoginFunctionShow", false);
				break;
			default:
				break;
		}
	}
}
