/*
 * Lets a logged-in user change their password: the form is checked locally, a confirmation dialog
 * is shown, and then a POST request is sent. The server's reply string is turned into a message
 * code for the Handler. The Handler dismisses the progress dialog and then logs the user out,
 * shows an error toast, or reports a network problem. The old password goes Base64-encoded in the
 * query string. The new one is Base64-encoded into a JSON UserInfoEntity body together with the
 * user ID. Calls always run in this order: onClick, formInformationCheck, dialogMessage,
 * infomodifyThread, then the Handler.
 */
package com.syvaro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;

import org.apache.http.entity.StringEntity;

public class InfomodifyActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText infomodify_password_original, infomodify_password_new,
			infomodify_password_newpwd;
	private Button infomodify_button;
	private MyProgressDialog myProgressDialog;
	private AlertDialog alertDialog;
	private MyApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infomodify_activity);

		// Adds this activity to the ExitApplication instance, the same object whose logout method
		// the Handler calls after a successful change or a "-10" reply.
		ExitApplication.getInstance().addActivity(this);
		application = (MyApplication) getApplication();
		// Created once and reused. The confirmation dialog's positive button shows it, and every
		// Handler case dismisses it again.
		myProgressDialog = new MyProgressDialog(this, "", "正在提交...");
		ImageView imageView = (ImageView) findViewById(R.id.back_title_img);
		imageView.setOnClickListener(this);
		TextView appname = (TextView) findViewById(R.id.back_title_appname);
		appname.setText("密码修改");

		infomodify_password_original = (EditText) findViewById(R.id.infomodify_password_original);
		infomodify_password_new = (EditText) findViewById(R.id.infomodify_password_new);
		infomodify_password_newpwd = (EditText) findViewById(R.id.infomodify_password_newpwd);
		infomodify_button = (Button) findViewById(R.id.infomodify_button);
		infomodify_button.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("InfomodifyActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("InfomodifyActivity");
		MobclickAgent.onPause(this);
	}

	/**
	 * 表单信息判断
	 * 
	 * @return 若表单信息通过返回true，否则返回false
	 */
	private boolean formInformationCheck() {
		// flag stays false unless every check passes, and each failing branch shows exactly one
		// toast. The checks run in this order: all three fields are non-empty, both new entries
		// pass MatchUtils.isPassword, the new password differs from the original, and the two new
		// entries match. For example, original "abc1234" with new and confirmation both "abc1234"
		// passes the first two checks but stops at the third.
		boolean flag = false;
		String originalPassWord = infomodify_password_original.getText()
				.toString();
		String passWord = infomodify_password_new.getText().toString();
		String newPassWord = infomodify_password_newpwd.getText().toString();
		if (!originalPassWord.equals("") && !passWord.equals("")
				&& !newPassWord.equals("")) {
			if (MatchUtils.isPassword(passWord)
					&& MatchUtils.isPassword(newPassWord)) {
				if (passWord.equals(originalPassWord)) {
					Utils.promptToast(this, "新密码不能与旧密码相同！");
				} else if (!passWord.equals(newPassWord)) {
					Utils.promptToast(this, "两次输入密码不相同！");
				} else {
					flag = true;
				}
			} else {
				Utils.promptToast(this, "请输入大于6位的密码！");
			}
		} else {
			Utils.promptToast(this, "信息不完整！");
		}
		return flag;
	}

	/**
	 * 清除表单信息
	 */
	private void clearValue() {
		// Called only from the success case of the Handler, just before logout, so the typed
		// passwords are not left in the fields.
		infomodify_password_original.getText().clear();
		infomodify_password_new.getText().clear();
		infomodify_password_newpwd.getText().clear();
	}

	/**
	 * 密码修改
	 */
	private void infomodifyThread() {
		try {
			// The Base64 output is URL-encoded as well, because Base64 can contain '+', '/' and
			// '=', which have special meaning in a query string.
			String infomodifyUrl = HttpClientUtil.combinatForUrl(Constants.IP,
					Constants.PORT, "/api/User/PostChangeInfo"
							+ "?authorizationCode="
							+ application.getLoginInfo().getAuthorizationCode()
							+ "&oldPassword="
							+ URLEncoder.encode(Utils
									.EncodeBase64ToString(infomodify_password_original
											.getText().toString().trim())));
			// Only the ID and the encoded new password are set before Gson serializes the entity
			// into the request body.
			UserInfoEntity userEntity = new UserInfoEntity();
			userEntity.setID(application.getLoginInfo().getID());
			userEntity.setPassword(Utils
					.EncodeBase64ToString(infomodify_password_new.getText()
							.toString().trim()));

			RequestParams requestParams = new RequestParams();
			// The user ID and authorization code are sent again as headers. Content-type tells the
			// server that the body is JSON.
			requestParams.setHeader("UserID", application.getLoginInfo()
					.getID());
			requestParams.setHeader("AuthorizationCode", application
					.getLoginInfo().getAuthorizationCode());
			requestParams.setHeader("Content-type", "application/json");
			String json = new Gson().toJson(userEntity);
			requestParams.setBodyEntity(new StringEntity(json, "UTF-8"));

			HttpUtils httpUtils = new HttpUtils();
			// HttpUtils sends the request asynchronously. The callback never touches views itself
			// and only posts message codes to the Handler.
			httpUtils.send(HttpRequest.HttpMethod.POST, infomodifyUrl,
					requestParams, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException e, String s) {
							// A transport failure posts 3, the same code as an unexpected reply,
							// so both show the network toast.
							handler.sendEmptyMessage(3);
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// A reply with no body reads as "null".
							String result = String.valueOf(responseInfo.result);
							// Only the exact reply "1" passes this first test and posts 1
							// (success). "-1" posts 2 (wrong original password), "-10" posts 1365,
							// and anything else, including an empty body read as "null", posts 3.
							if (result != null && !result.equals("null")
									&& !result.equals("-1")
									&& !result.equals("10")
									&& result.equals("1")) {
								handler.sendEmptyMessage(1);
							} else if (result.equals("-1")) {
								handler.sendEmptyMessage(2);
							} else if (result.equals("-10")) {
								handler.sendEmptyMessage(1365);
							} else {
								handler.sendEmptyMessage(3);
							}
						}
					});
		} catch (Exception e) {
			// An exception while building the request is only printed, and no message is sent to
			// the Handler.
			e.printStackTrace();
		}
	}

	/**
	 * 弹出提示对话框
	 */
	private void dialogMessage() {
		// The password is sent only after the user confirms here. The negative button just closes
		// the dialog and leaves the form as it is.
		alertDialog = new AlertDialog.Builder(this).setTitle("提示:")
				.setMessage("是否修改密码？")
				.setPositiveButton("修改", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						myProgressDialog.show();
						// The network is checked after the progress dialog is shown, so the
						// offline branch has to dismiss it itself.
						if (Utils.checkNetwork(InfomodifyActivity.this)) {
							infomodifyThread();
						} else {
							Utils.promptToast(InfomodifyActivity.this, "请确保网络通畅！");
							myProgressDialog.dismiss();
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		alertDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_title_img:
			finish();
			break;
		case R.id.infomodify_button:
			// The confirmation dialog appears only when formInformationCheck returned true.
			// Otherwise its toast has already explained why.
			if (formInformationCheck()) {
				dialogMessage();
			}
			break;
		}
	}

	/**
	 * Built in a field initializer while the activity is constructed, so messages are handled on
	 * that thread and may update views. dispatchMessage is overridden, and super.dispatchMessage
	 * still runs before the switch.
	 */
	private Handler handler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 1:
				myProgressDialog.dismiss();
				clearValue();
				ExitApplication
						.getInstance()
						.logout(
								InfomodifyActivity.this,
								application,
								"修改完成，请重新登录！");
				break;
			case 2:
				myProgressDialog.dismiss();
				Utils.promptToast(InfomodifyActivity.this, "原始密码错误！");
				break;
			case 3:
				myProgressDialog.dismiss();
				Utils.promptToast(InfomodifyActivity.this, "请确保网络通畅！");
				break;
			// Code 1365 comes only from a "-10" reply and ends the session with the other-device
			// message.
			case 1365:
				myProgressDialog.dismiss();
				ExitApplication
						.getInstance()
						.logout(
								InfomodifyActivity.this,
								application,
								"已在其他设备登录，请重新登录！");
				break;
			}
		}

	};
}
