/*
 * Runs a password-reset screen in which the user enters a phone number, requests an SMS
 * verification code, and then submits a new password typed twice. Both server calls are POST
 * requests sent through xUtils HttpUtils. Their callbacks never touch views; they post a Message
 * whose what code picks the handler branch that updates the UI. A successful code request starts a
 * 120-second countdown that keeps the code button disabled. The reset request does not check
 * whether a code was requested; it only needs all four fields filled and valid.
 */
package com.syvaro.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.custom.MyProgressDialog;
import com.syvaro.entity.UserInfoEntity;
import com.syvaro.utils.Constants;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.MatchUtils;
import com.syvaro.utils.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;

import org.apache.http.entity.StringEntity;

public class FindPwdActivity extends BaseActivity implements OnClickListener {

	/**
	 * Handler message codes. Only their distinctness matters, since handleMessage switches on
	 * them.
	 */
	private final int RESET_PASSWORD_STATUS = 1;
	private final int MESSAGE_CODE_STATUS = 2;
	private final int MESSAGE_CODE_SUCCESSFUL = 512;
	private final int RESET_PASSWORD_SUCC = 3;

	/**
	 * Shown when a reset request starts and dismissed by both reset branches of the handler.
	 */
	private MyProgressDialog dialog;

	private EditText mEdtPhone;
	private EditText mEdtCode;
	private EditText mEdtNewPwd;
	private EditText mEdtConfirmPwd;
	private Button mBtnGetCode;
	private Button mBtnFinish;

	private HttpUtils httpUtils;
	private MyApplication application;
	private AlertDialog.Builder alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pwd);
		ExitApplication.getInstance().addActivity(this);
		application = (MyApplication) getApplication();
		httpUtils = new HttpUtils();
		// A zero expiry keeps HttpUtils from answering a repeated request from its cache, so every
		// tap reaches the server.
		httpUtils.configCurrentHttpCacheExpiry(0);
		initViews();

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FindPwdActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FindPwdActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops pending onTick and onFinish calls from writing to the button after the
		// screen is gone.
		codeButtonStateThread.cancel();
	}

	private void initViews() {

		dialog = new MyProgressDialog(this, "", "找回密码中...");
		ImageView imageView = (ImageView) findViewById(R.id.back_title_img);
		imageView.setOnClickListener(this);
		TextView textView = (TextView) findViewById(R.id.back_title_appname);
		textView.setText("密码找回");
		mBtnGetCode = (Button) findViewById(R.id.btn_get_code);
		mBtnGetCode.setOnClickListener(this);
		mBtnFinish = (Button) findViewById(R.id.btn_change_finish);
		mBtnFinish.setOnClickListener(this);
		mEdtPhone = (EditText) findViewById(R.id.edt_phone);
		mEdtCode = (EditText) findViewById(R.id.edt_code);
		mEdtNewPwd = (EditText) findViewById(R.id.edt_new_pwd);
		mEdtConfirmPwd = (EditText) findViewById(R.id.edt_confirm_pwd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_get_code:
			if (Utils.checkNetwork(this)) {
				getCode();
			} else {
				Utils.promptToast(this, getResources().getString(R.string.registered_abnormal));
			}
			break;
		case R.id.btn_change_finish:
			// Checks run in order: all fields non-empty, the two passwords equal,
			// MatchUtils.isPassword, then the network. The first failure shows a toast and no
			// request is sent.
			if (!mEdtPhone.getText().toString().equals("") && !mEdtCode.getText().toString().equals("") && !mEdtNewPwd.getText().toString().equals("")
					&& !mEdtConfirmPwd.getText().toString().equals("")) {
				if (mEdtNewPwd.getText().toString().equals(mEdtConfirmPwd.getText().toString())) {
					if (!MatchUtils.isPassword(mEdtNewPwd.getText().toString())) {
						Utils.promptToast(FindPwdActivity.this, "请输入大于6位的密码！");
						return;
					}
					if (Utils.checkNetwork(FindPwdActivity.this)) {
						resetPassword();
					} else {
						Utils.promptToast(FindPwdActivity.this, "请确保网络通畅！");
					}
				} else {
					Utils.promptToast(this, "两次输入密码不一致！");
				}
			} else {
				Utils.promptToast(this, "注册信息请填写完整！");
			}
			break;
		case R.id.back_title_img:
			finish();
			break;
		}

	}

	// 获取验证码
	private void getCode() {
		// Only the trimmed length is checked, so any 11-character entry passes and moves on to the
		// request.
		if (mEdtPhone.getText().toString() == null || !(mEdtPhone.getText().toString().trim().length() == 11)) {
			Utils.promptToast(this, "请输入有效的手机号码！");
		} else {
			// Disabling before the request stops repeated taps from sending duplicate SMS
			// requests. The handler re-enables the button on a failure status; on success it stays
			// disabled until the timer finishes.
			mBtnGetCode.setEnabled(false);
			getNoteCode();
		}
	}

	/**
	 * 120000 ms in total with a tick every 1000 ms, so the label counts down once per second for
	 * two minutes.
	 */
	private CodeButtonStateThread codeButtonStateThread = new CodeButtonStateThread(120000, 1000);

	class CodeButtonStateThread extends CountDownTimer {
		public CodeButtonStateThread(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			mBtnGetCode.setText("获取验证码");
			mBtnGetCode.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// For example, 45300 ms remaining gives 45300 / 1000 = 45 in the label.
			mBtnGetCode.setText(millisUntilFinished / 1000 + "秒后重新获取");
			mBtnGetCode.setEnabled(false);
		}
	}

	private void getNoteCode() {
		// The number is Base64-encoded and then URL-encoded, so characters such as + / = in Base64
		// output survive in the query string.
		String mobile = URLEncoder.encode(Utils.EncodeBase64ToString(mEdtPhone.getText().toString()));
		String Url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT, "/api/VerifyCode/SendVerifyCode?Mobile=" + mobile + "&CodeType=2");
		RequestParams rp = new RequestParams();
		rp.setHeader("AuthHttp", "NoAuth");
		httpUtils.send(HttpMethod.POST, Url, rp, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String errorMessage) {
				Message msg = new Message();
				msg.what = MESSAGE_CODE_STATUS;
				msg.obj = getString(R.string.sms_service_exceptions);
				handler.sendMessage(msg);
			}

			@Override
			public void onSuccess(ResponseInfo<String> result) {
				// The message starts as a failure status with the service-exception text. Only a
				// body that is an optional minus sign followed by digits can replace it. For
				// example, "1" and "-5" both become MESSAGE_CODE_SUCCESSFUL and start the
				// countdown. "3" is numeric but matches no branch, so it keeps the default
				// failure.
				int state;
				String results = result.result;
				Message msg = new Message();
				msg.what = MESSAGE_CODE_STATUS;
				msg.obj = getString(R.string.sms_service_exceptions);
				if (results != null && !results.equals("null") && !results.equals("") && results.matches("-?\\d+")) {
					state = Integer.parseInt(results);
					if (state == 1) {
						msg.what = MESSAGE_CODE_SUCCESSFUL;
						msg.obj = getString(R.string.sms_send_succ);
					} else if (state == 0) {
						msg.obj = getString(R.string.sms_send_failure);
					} else if (state == -1) {// 重置密码时，请求发送验证码信息，未有此用户
						msg.obj = getString(R.string.user_not_exist);
					} else if (state == -2) {
						msg.obj = getString(R.string.sms_beyond_number);
					} else if (state == -5) {
						msg.what = MESSAGE_CODE_SUCCESSFUL;
						msg.obj = getString(R.string.sms_send_remind);
					}
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 重置密码
	private void resetPassword() {
		try {
			dialog.show();
			String Url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT, "/api/User/PostFindPassword");
			UserInfoEntity entity = new UserInfoEntity();
			// The phone and password are trimmed and Base64-encoded. The verification code is only
			// trimmed.
			entity.setUserName(Utils.EncodeBase64ToString(mEdtPhone.getText().toString().trim()));
			entity.setPassword(Utils.EncodeBase64ToString(mEdtNewPwd.getText().toString().trim()));
			entity.setVerifyCode(mEdtCode.getText().toString().trim());
			RequestParams rp = new RequestParams();
			rp.setHeader("AuthHttp", "NoAuth");
			// Gson serialises the entity, and the JSON is sent as a UTF-8 body with a JSON content
			// type.
			rp.setHeader("Content-type", "application/json");
			Gson gson = new Gson();
			String jsonStr = gson.toJson(entity);
			StringEntity stringEntity = new StringEntity(jsonStr, "UTF-8");
			rp.setBodyEntity(stringEntity);
			// Building the entity and sending the request sit inside the try. An exception thrown
			// there is only printed, and no message reaches the handler.
			httpUtils.send(HttpMethod.POST, Url, rp,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String errorMessage) {
							Message msg = new Message();
							msg.what = RESET_PASSWORD_STATUS;
							msg.obj = getString(R.string.reset_password_failure);
							handler.sendMessage(msg);
						}
						@Override
						public void onSuccess(ResponseInfo<String> info) {
							String result = info.result;
							Message msg = new Message();
							msg.what = RESET_PASSWORD_STATUS;
							msg.obj = getString(R.string.registered_failure);
							// Exact string comparison: "1" is success, "-1" means no such user,
							// and "-2" and "-3" both show the code-error text. Any other body
							// keeps RESET_PASSWORD_STATUS with the registered_failure text, which
							// closes the dialog and leaves the form as it is.
							if (result != null && !result.equals("null")) {
								if (result.equals("1")) {
									msg.what = RESET_PASSWORD_SUCC;
									msg.obj = getString(R.string.reset_password_successful);
								} else if (result.equals("-1")) {
									msg.obj = getString(R.string.user_not_exist);
								} else if (result.equals("-2")) {
									msg.obj = getString(R.string.code_error);
								} else if (result.equals("-3")) {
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
	 * The Handler is built during field initialisation, on the thread that creates the activity,
	 * so handleMessage runs there and may update views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RESET_PASSWORD_STATUS:
				dialog.dismiss();
				Utils.promptToast(FindPwdActivity.this, String.valueOf(msg.obj));
				break;
			// The countdown starts only here, after the server has accepted the code request.
			case MESSAGE_CODE_SUCCESSFUL:
				codeButtonStateThread.start();
				Utils.promptToast(FindPwdActivity.this, String.valueOf(msg.obj));
				break;
			// A failed code request re-enables the button at once so the user can retry.
			case MESSAGE_CODE_STATUS:
				mBtnGetCode.setEnabled(true);
				Utils.promptToast(FindPwdActivity.this, String.valueOf(msg.obj));
				break;
			// On success the form is cleared, the result is shown, and the screen closes.
			case RESET_PASSWORD_SUCC:
				dialog.dismiss();
				cleanControlsValue();
				Utils.promptToast(FindPwdActivity.this, String.valueOf(msg.obj));
				finish();
				break;
			}
		}
	};

	/**
	 * Resets the form and the code button. Cancelling the timer stops a later tick from
	 * overwriting the restored label.
	 */
	private void cleanControlsValue() {
		mEdtPhone.getText().clear();
		mEdtCode.getText().clear();
		mEdtNewPwd.getText().clear();
		mEdtConfirmPwd.getText().clear();
		mBtnGetCode.setText("获取验证码");
		mBtnGetCode.setEnabled(true);
		codeButtonStateThread.cancel();
	}

}
