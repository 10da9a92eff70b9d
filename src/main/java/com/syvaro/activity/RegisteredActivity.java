/*
 * Runs a phone-number sign-up screen. It first fetches per-day and lifetime registration limits
 * from the server and compares them with counters kept in shared preferences, disabling the form
 * when either limit is reached. Requesting an SMS code starts a two-minute countdown on the code
 * button, and submitting posts Base64-encoded credentials as JSON. Network callbacks never touch
 * views; they only post messages to the handler, which does all UI work. A successful registration
 * bumps both local counters, clears the form, then logs in with the saved phone and password,
 * syncs vehicle data if any, and finally finishes or offers device binding.
 */
package com.syvaro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.custom.MyProgressDialog;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.entity.RegistCountConfigEntity;
import com.syvaro.entity.UserInfoEntity;
import com.syvaro.utils.Constants;
import com.syvaro.utils.DataSync;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.MatchUtils;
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
import java.text.SimpleDateFormat;

import org.apache.http.entity.StringEntity;

/**
 * 注册界面
 */
public class RegisteredActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private Button registered_button, registered_obtaincode;
	private EditText registered_code;
	private EditText registered_phone, registered_password,
			registered_password_confirm;
	/**
	 * Handler message codes. The literals 3 and 4 are also used for the vehicle-sync results, so
	 * any new code must avoid those two values.
	 */
	private final int MESSAGE_CODE_STATUS = 1;
	private final int MESSAGE_CODE_SUCCESSFUL = 512;
	private final int REGISTRATION_STATUS = 2;
	private final int REGISTRATION_SUCCESSFUL = 5;
	private final int LOGIN_SUCCESSFUL = 6;
	private final int LOGIN_FAILED = 7;
	private final int GET_CONFIG_START = 8;
	private final int GET_CONFIG_END = 9;
	private CheckBox mChbAgree;
	/* 获取系统是否能注册次数的配置 */
	private MyProgressDialog getConfigDialog;
	/**
	 * These defaults stay in force when there is no network, the config request fails, or its body
	 * cannot be parsed. Otherwise the server values from getRegistrationMaxNumberConfig replace
	 * them.
	 */
	private int maxNumberRegisteredTodayConfig = 3;// 每天最大
	private int maxNumberRegisteredAccumulativeConfig = 6;// 历史累积最大

	private HttpUtils httpUtils;
	private CodeButtonStateThread codeButtonStateThread;
	private MyApplication application;
	private SharedPreferencesUtil spUtil;
	private AlertDialog alertDialog;
	private MyProgressDialog progressDialog, loginDialog;
	private TextView mTxtAgree;
	/**
	 * Only checkRegistrationNumber sets this, and nothing clears it. Once true, it keeps
	 * onCheckedChanged from re-enabling the submit button for the rest of this activity's life.
	 */
	private boolean registrationLimitReached;

	// 初始化Handler
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 获取验证码状态
			case MESSAGE_CODE_STATUS:
				// onClick disables the code button before sending. Failures and every non-success
				// SMS state land here, so this is the only place it comes back on, apart from the
				// countdown finishing.
				registered_obtaincode.setEnabled(true);
				Utils.promptToast(RegisteredActivity.this,
						String.valueOf(msg.obj));
				break;
			case MESSAGE_CODE_SUCCESSFUL:
				// The countdown starts only on the success states; onTick keeps the button
				// disabled until onFinish.
				codeButtonStateThread.start();
				Utils.promptToast(RegisteredActivity.this,
						String.valueOf(msg.obj));
				break;
			// 注册
			case REGISTRATION_STATUS:
				progressDialog.dismiss();
				Utils.promptToast(RegisteredActivity.this,
						String.valueOf(msg.obj));
				break;
			case REGISTRATION_SUCCESSFUL: {
				// The stale-day reset must run before RegisteredToday is read. For example, if the
				// last record is from an earlier day with a count of 3, the count becomes 0 and is
				// then written as 1, not 4.
				checkWhetherResetData();
				// 更新注册时间
				String nowTime = Utils.getNowTime().substring(0, 10);
				spUtil.putString("registeredRecordTime", nowTime);

				// 更新今日注册次数
				int RegisteredToday = spUtil.getInt("RegisteredToday", 0);
				spUtil.putInt("RegisteredToday", RegisteredToday + 1);

				// 更新累积注册次数
				int maxNumberRegisteredAccumulative = spUtil.getInt(
						"maxNumberRegisteredAccumulative", 0);
				spUtil.putInt("maxNumberRegisteredAccumulative",
						maxNumberRegisteredAccumulative + 1);

				// Clearing the edit texts does not affect the login. onLineLogin reads mUserName
				// and mPassword, which were copied in the registration callback before this point.
				clearValue();
				progressDialog.dismiss();
				onLineLogin();
				break;
			}
			// 车辆数据同步完成
			case 3:
				Utils.promptToast(RegisteredActivity.this, "车辆数据同步完成！");
				break;
			// 车辆数据同步失败
			case 4:
				Utils.promptToast(RegisteredActivity.this, "车辆数据同步失败！");
				break;
			// 登录
			case LOGIN_SUCCESSFUL:
				loginDialog.dismiss();
				// With no location, no city code, or the city code "0310", the screen just closes;
				// any other city code brings up the binding prompt.
				if (Utils.aMapLocation == null
						|| Utils.aMapLocation.getCityCode() == null
						|| Utils.aMapLocation.getCityCode().equals("0310")) {
					finish();
				} else
					bindingDialogMessage();
				break;
			case LOGIN_FAILED:
				loginDialog.dismiss();
				Utils.promptToast(RegisteredActivity.this, "登录失败！");
				// Registration has already succeeded at this point, so a failed login still closes
				// the screen.
				finish();
				break;
			// 开始获取配置
			case GET_CONFIG_START:
				getConfigDialog.show();
				break;
			// 结束获取配置
			case GET_CONFIG_END:
				// The limit check runs only after the config request ends, whether it succeeded or
				// not. If there is no network, GET_CONFIG_END is never sent, so this check never
				// runs.
				checkRegistrationNumber();
				getConfigDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registered_activity);
		ExitApplication.getInstance().addActivity(this);
		initWidget();// 初始化控件
		initData();
	}

	/**
	 * Must run after initWidget, because the config request's handler messages use getConfigDialog
	 * and both buttons.
	 */
	private void initData() {
		httpUtils = new HttpUtils();
		// A cache expiry of 0 keeps the GET requests for config and login from being answered from
		// the HTTP cache.
		httpUtils.configCurrentHttpCacheExpiry(0);
		spUtil = new SharedPreferencesUtil(this, "SyvaRo");
		application = (MyApplication) getApplication();
		// A single timer instance of 120000 ms with one-second ticks. clearValue and onDestroy
		// cancel it, and the SMS success path starts it again.
		codeButtonStateThread = new CodeButtonStateThread(2 * 60 * 1000, 1000);
		getRegistrationMaxNumberConfig();
	}

	private void initWidget() {
		progressDialog = new MyProgressDialog(RegisteredActivity.this, "",
				"正在提交数据...");
		loginDialog = new MyProgressDialog(RegisteredActivity.this, "",
				"正在登录...");
		getConfigDialog = new MyProgressDialog(RegisteredActivity.this, "",
				"正在获取数据");

		ImageView imageView = (ImageView) findViewById(R.id.back_title_img);
		imageView.setOnClickListener(this);
		TextView textView = (TextView) findViewById(R.id.back_title_appname);
		textView.setText("注册");
		registered_phone = (EditText) findViewById(R.id.registered_phone);
		registered_code = (EditText) findViewById(R.id.registered_code);
		registered_password = (EditText) findViewById(R.id.registered_password);
		registered_password_confirm = (EditText) findViewById(R.id.registered_password_confirm);
		registered_obtaincode = (Button) findViewById(R.id.registered_obtaincode);
		registered_obtaincode.setOnClickListener(this);
		registered_button = (Button) findViewById(R.id.registered_button);
		registered_button.setOnClickListener(this);
		mChbAgree = (CheckBox) findViewById(R.id.chb_agree);
		mChbAgree.setOnCheckedChangeListener(this);
		mTxtAgree = (TextView) findViewById(R.id.txt_agreement);
		mTxtAgree.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("RegisteredActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RegisteredActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops pending ticks from updating the code button after the activity is gone.
		codeButtonStateThread.cancel();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The submit button needs both the agreement box checked and the registration limit not
		// yet reached.
		registered_button.setEnabled(isChecked && !registrationLimitReached);
	}

	/**
	 * 获取短信验证码
	 */
	private void getNoteCode() {

		// The phone number is Base64-encoded and then URL-encoded, because Base64 output can
		// contain +, / and =, which would be altered inside a query string.
		String mobile = URLEncoder.encode(Utils
				.EncodeBase64ToString(registered_phone.getText().toString()));
		String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
				"/api/VerifyCode/SendVerifyCode?Mobile=" + mobile
						+ "&CodeType=1");
		RequestParams params = new RequestParams();
		params.setHeader("AuthHttp", "NoAuth");
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Message message = new Message();
						message.what = MESSAGE_CODE_STATUS;
						message.obj = getString(R.string.sms_service_exceptions);
						handler.sendMessage(message);
					}

					@Override
					public void onSuccess(ResponseInfo<String> result) {
						String results = result.result;
						int state = 0;
						Message msg = new Message();
						msg.what = MESSAGE_CODE_STATUS;
						msg.obj = getString(R.string.sms_service_exceptions);
						// Only a body that is a signed integer is interpreted. Anything else keeps
						// the default exception text with MESSAGE_CODE_STATUS, which re-enables
						// the button.
						if (results != null && !results.equals("null")
								&& !results.equals("") && results.matches("-?\\d+")) {
							state = Integer.parseInt(results);
							// States 1 and -5 start the countdown. States 0, -2 and any other
							// integer re-enable the button with a message; for example, "-2" shows
							// the over-quota text.
							if (state == 1) {// 发送成功
								msg.what = MESSAGE_CODE_SUCCESSFUL;
								msg.obj = getString(R.string.sms_send_succ);
							} else if (state == 0) {
								msg.obj = getString(R.string.sms_send_failure);//发送失败
							} else if (state == -2) {
								msg.obj = getString(R.string.sms_beyond_number);//超出可以发送的数量
							} else if (state == -5) {// 发送提醒
								msg.what = MESSAGE_CODE_SUCCESSFUL;
								msg.obj = getString(R.string.sms_send_remind);
							}
						}
						handler.sendMessage(msg);
					}
				});
	}

	/**
	 * 注册信息提交
	 */
	private void registeredDataSubmit() {
		try {
			String url = HttpClientUtil.combinatForUrl(Constants.IP,
					Constants.PORT, "/api/User/PostRegister");
			UserInfoEntity entity = new UserInfoEntity();
			entity.setUserName(Utils.EncodeBase64ToString(registered_phone
					.getText().toString()));// Base64编码
			entity.setPassword(Utils.EncodeBase64ToString(registered_password
					.getText().toString()));
			// The verification code is sent as typed, without Base64 encoding, unlike the user
			// name and password.
			entity.setVerifyCode(registered_code.getText().toString());
			String json = new Gson().toJson(entity);
			RequestParams params = new RequestParams();
			params.setHeader("AuthHttp", "NoAuth");
			params.setHeader("Content-type", "application/json");
			params.setBodyEntity(new StringEntity(json, "UTF-8"));
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException arg0, String arg1) {
							Message message = new Message();
							message.what = REGISTRATION_STATUS;
							message.obj = getString(R.string.registered_abnormal);
							handler.sendMessage(message);
						}

						@Override
						public void onSuccess(ResponseInfo<String> info) {
							String results = info.result;
							Message msg = new Message();
							msg.what = REGISTRATION_STATUS;
							msg.obj = getString(R.string.registered_failure);
							if (results != null && !results.equals("null")) {
								// The plain credentials are captured here because clearValue
								// empties the fields before onLineLogin needs them.
								if (results.equals("1")) {// 注册成功
									mUserName = registered_phone.getText()
											.toString();
									mPassword = registered_password.getText()
											.toString();
									msg.what = REGISTRATION_SUCCESSFUL;
									msg.obj = getString(R.string.registered_successful);
								} else if (results.equals("-1")) {
									msg.obj = getString(R.string.already_registered);// 用户已注册
								} else if (results.equals("-2")) {// 验证码错误
									msg.obj = getString(R.string.code_error);
								} else if (results.equals("-3")) {
									msg.obj = getString(R.string.code_error);
								}
							}
							handler.sendMessage(msg);
						}
					});
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * These hold the plain phone and password from a successful registration until onLineLogin
	 * encodes them.
	 */
	private String mUserName = "";
	private String mPassword = "";

	/**
	 * Logs in with a GET request that carries the encoded user name in the query and both encoded
	 * credentials as headers, plus the push client ID. Success requires status 200 and a body
	 * other than null or "null" that parses to an entity with user info. Every other outcome,
	 * including parse exceptions, sends LOGIN_FAILED.
	 */
	private void onLineLogin() {
		try {
			loginDialog.show();

			String clientID = PushManager.getInstance().getClientid(this);// 获取个推cid
			String username = URLEncoder.encode(Utils
					.EncodeBase64ToString(mUserName));
			String password = URLEncoder.encode(Utils
					.EncodeBase64ToString(mPassword));
			String url = HttpClientUtil.combinatForUrl(Constants.IP,
					Constants.PORT,
					"/api/User/GetUserLoginStatus?userName=" + username
							+ "&clientID=" + clientID
							+ "&sType=" + 0);
			RequestParams params = new RequestParams();
			params.setHeader("UserName", username);
			params.setHeader("PassWord", password);
			httpUtils.send(HttpRequest.HttpMethod.GET, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							handler.sendEmptyMessage(LOGIN_FAILED);
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							try {
								if (responseInfo.statusCode == 200) {
									if (result != null
											&& !result.equals("null")) {
										Gson gson = new Gson();
										DataSyncEntity dataSyncEntity = gson
												.fromJson(
														result,
														new TypeToken<DataSyncEntity>() {
														}.getType());

										if (dataSyncEntity != null
												&& dataSyncEntity.getUserInfo() != null) {
											// The user info is stored and the login flag set
											// before any sync starts. LOGIN_SUCCESSFUL is sent
											// right after the sync is started, so the sync-result
											// toasts may appear after the screen has closed.
											application
													.setUserInfoToXml(dataSyncEntity);
											application.setSuccessfulLogin(true);
											// Sync is skipped when the bicycle list is null or
											// empty.
											if (dataSyncEntity.getBicycleInfo() != null
													&& dataSyncEntity
															.getBicycleInfo()
															.size() > 0) {
												syncData(dataSyncEntity);
											}

											handler.sendEmptyMessage(LOGIN_SUCCESSFUL);
										} else {
											handler.sendEmptyMessage(LOGIN_FAILED);
										}
									} else {
										handler.sendEmptyMessage(LOGIN_FAILED);
									}
								} else {
									handler.sendEmptyMessage(LOGIN_FAILED);
								}
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(LOGIN_FAILED);
							}

						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the data-sync result is reported, through handler codes 3 and 4; the image-sync
	 * callback is ignored.
	 */
	private void syncData(DataSyncEntity syncEntity) {
		DataSync sync = new DataSync(syncEntity, this,
				new DataSync.Callback() {
					@Override
					public void dataSyncSuccessful(boolean result) {
						if (result) {
							handler.sendEmptyMessage(3);
						} else {
							handler.sendEmptyMessage(4);
						}
					}

					@Override
					public void iamgeSyncSuccessful(boolean result) {

					}
				});
		sync.sync();
	}

	/**
	 * Binding Dialog
	 */
	private void bindingDialogMessage() {
		// Both buttons close this screen; only the bind button also opens BindingActivity.
		alertDialog = new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("如果您已安装防盗系统，可进行绑定?")
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								alertDialog.dismiss();
								finish();
							}
						})
				.setPositiveButton("绑定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								alertDialog.dismiss();
								finish();
								Intent intent = new Intent(
										RegisteredActivity.this,
										BindingActivity.class);
								startActivity(intent);
							}
						}).create();
		alertDialog.show();
	}

	private void clearValue() {
		registered_phone.getText().clear();
		registered_code.getText().clear();
		registered_password.getText().clear();
		registered_password_confirm.getText().clear();
		// The timer is cancelled before the label is reset, so a pending tick cannot overwrite the
		// restored text or disable the button again.
		codeButtonStateThread.cancel(); // 停止倒计时
		registered_obtaincode.setText("获取验证码");
		registered_obtaincode.setEnabled(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_title_img:
			finish();

			break;
		case R.id.registered_obtaincode:// 获取验证码
			// The only phone check is a trimmed length of exactly 11. Disabling the button before
			// the request stops repeated sends while one is in flight.
			if (registered_phone.getText().toString().trim().length() == 11) {// 验证是否为手机号码
				if (Utils.checkNetwork(this)) {
					registered_obtaincode.setEnabled(false);
					getNoteCode();
				} else {
					Utils.promptToast(this,
							getResources().getString(R.string.registered_abnormal));
				}
			} else {
				Utils.promptToast(this, "请输入正确手机号！");
			}
			break;
		case R.id.txt_agreement:
			Intent intent = new Intent(RegisteredActivity.this,
					AgreeActivity.class);
			startActivity(intent);
			break;
		case R.id.registered_button:

			// Checks run in order: no empty field, matching passwords, the MatchUtils password
			// rule, then phone length. The first failure shows a toast and stops.
			if (!(registered_phone.getText().toString().trim().equals("")
					|| registered_code.getText().toString().trim().equals("")
					|| registered_password.getText().toString().trim()
							.equals("")
					|| registered_password_confirm.getText().toString().trim()
							.equals("") || registered_code.getText()
					.toString().trim().equals(""))) {// 验证输入项是否有空

				if (!registered_password
						.getText()
						.toString()
						.trim()
						.equals(registered_password_confirm.getText()
								.toString().trim())) {
					Utils.promptToast(this, "两次输入密码不一致！");
					return;
				}
				if (!MatchUtils.isPassword(registered_password.getText()
						.toString().trim())) {
					Utils.promptToast(this, "请输入大于6位的密码！");
					return;
				}
				if (registered_phone.getText().toString().trim().length() != 11) {
					Utils.promptToast(this, "请输入正确手机号！");
					return;
				}
				// The progress dialog shown here is dismissed by either REGISTRATION_STATUS or
				// REGISTRATION_SUCCESSFUL.
				progressDialog.show();
				registeredDataSubmit();
			} else {
				Utils.promptToast(this, "注册信息请填写完整！");
			}

			break;
		default:
			break;
		}
	}

	// 内部类
	class CodeButtonStateThread extends CountDownTimer {

		public CodeButtonStateThread(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the original label and makes a new code request possible once the full
			// countdown has elapsed.
			registered_obtaincode.setText("获取验证码");
			registered_obtaincode.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 65400 ms left shows "65秒后重新获取".
			registered_obtaincode.setText(new StringBuilder(String
					.valueOf(millisUntilFinished / 1000)).append("秒后重新获取")
					.toString());
			registered_obtaincode.setEnabled(false);
		}

	}

	/**
	 * This shared instance is used only by the config parser; the other methods create their own
	 * Gson.
	 */
	Gson gson = new Gson();

	/**
	 * 获取一天注册次数和累积注册次数最大配置
	 */
	private void getRegistrationMaxNumberConfig() {

		// Without a network, no message is sent, so the dialog never shows and no limit check
		// happens for this screen.
		if (Utils.checkNetwork(this)) {
			handler.sendEmptyMessage(GET_CONFIG_START);
			String url = HttpClientUtil.combinatForUrl(Constants.IP,
					Constants.PORT, "/api/User/GetRegistCount");
			RequestParams params = new RequestParams();
			params.setHeader("AuthHttp", "NoAuth");
			httpUtils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					handler.sendEmptyMessage(GET_CONFIG_END);
				}

				@Override
				public void onSuccess(ResponseInfo<String> info) {
					try {
						String result = info.result;
						// A body of "null" makes fromJson return null, so the getter throws and
						// the catch keeps the defaults. GET_CONFIG_END is still sent afterwards,
						// so the dialog is always dismissed.
						if (result != null && !result.equals("")) {
							RegistCountConfigEntity configEntity = gson
									.fromJson(result,
											RegistCountConfigEntity.class);
							maxNumberRegisteredTodayConfig = configEntity
									.getDayCount();
							maxNumberRegisteredAccumulativeConfig = configEntity
									.getAllCount();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(GET_CONFIG_END);
				}
			});
		}
	}

	/**
	 * 获取注册次数,检查是否超过最大值
	 */
	private void checkRegistrationNumber() {
		// 如果时间跨过一个自然日，则重置今日次数为0
		checkWhetherResetData();
		// With limits 3 and 6, a today count of 3 blocks registration, and so does a today count
		// of 1 with a lifetime count of 6. Either limit alone is enough.
		int maxNumberRegisteredAccumulative = spUtil.getInt(
				"maxNumberRegisteredAccumulative", 0);
		int maxNumberRegisteredToday = spUtil.getInt("RegisteredToday", 0);
		if ((maxNumberRegisteredToday >= maxNumberRegisteredTodayConfig)
				|| (maxNumberRegisteredAccumulative >= maxNumberRegisteredAccumulativeConfig)) {
			// Both buttons are disabled, and the flag stops the checkbox from turning submit back
			// on.
			registrationLimitReached = true;
			registered_obtaincode.setEnabled(false);
			registered_button.setEnabled(false);
			Utils.promptToast(this, "超过最大注册次数");
		}
	}

	/**
	 * 检查是否跨过一个自然日
	 */
	private void checkWhetherResetData() {
		// The value is null until the first successful registration, in which case the today count
		// is left as is.
		String registeredRecordTime = spUtil.getString("registeredRecordTime",
				null);
		// 如果注册时间不为null，则判断是不是今天
		if (registeredRecordTime != null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String nowTime = Utils.getNowTime().substring(0, 10);
				// Any difference between the parsed dates, earlier or later, resets today's count.
				// A parse failure is only logged and leaves the count unchanged.
				long recordTime = sdf.parse(registeredRecordTime).getTime();
				long nowTimeL = sdf.parse(nowTime).getTime();
				// 如果不相等则不是今天
				if (recordTime != nowTimeL) {
					// 重置注册次数为0
					spUtil.putInt("RegisteredToday", 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
