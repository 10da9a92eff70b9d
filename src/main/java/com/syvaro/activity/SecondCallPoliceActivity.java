/*
 * Completes a police report begun elsewhere: the entity arrives as the callPoliceEntity extra, and
 * the loss place comes back from ThirdCallPoliceActivity. submit adds the place and the current
 * coordinates before posting the entity as JSON. A submit needs a chosen place, a network and a
 * location accepted by Utils.isLocationInfo, checked in that order. Only a reply of 1 sets result
 * 200 and finishes; -10 logs out, and any other reply keeps the page open with a failure toast.
 */
package com.syvaro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.custom.MyProgressDialog;
import com.syvaro.entity.CallPoliceEntity;
import com.syvaro.http.HttpXUtils;
import com.syvaro.http.XUtilsCallBack;
import com.syvaro.utils.Constants;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.Utils;
import com.umeng.analytics.MobclickAgent;

/**
 * 报警第二步: the loss place (picked in ThirdCallPoliceActivity) and the position of the fix
 * complete the CallPoliceEntity from step 1, which is then sent to the server. An accepted report
 * ends with result 200, so step 1 closes as well.
 */
public class SecondCallPoliceActivity extends BaseActivity implements View.OnClickListener {

	private EditText edt_loss_place;
	/**
	 * Deserialized from the intent extra; submit fills in the place and coordinates before posting
	 * it.
	 */
	private CallPoliceEntity callPoliceEntity;
	private MyProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_second_call_police);
		ExitApplication.getInstance().addActivity(this);
		callPoliceEntity = (CallPoliceEntity) getIntent().getSerializableExtra("callPoliceEntity");
		initWidget();
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SecondCallPoliceActivity");
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SecondCallPoliceActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is created in initWidget during onCreate, and it is closed here if a submit
		// is still running when the page goes away.
		if (dialog.isShowing()) dialog.dismiss();
	}

	private void initWidget() {
		ImageView imageView = (ImageView) findViewById(R.id.back_title_img);
		imageView.setOnClickListener(this);
		TextView textView = (TextView) findViewById(R.id.back_title_appname);
		textView.setText("报警");
		//丢失地点
		edt_loss_place = (EditText) findViewById(R.id.edt_loss_place);
		edt_loss_place.setOnClickListener(this);
		Button call_police_submit = (Button) findViewById(R.id.call_police_submit);
		call_police_submit.setOnClickListener(this);
		dialog = new MyProgressDialog(this, "", "正在提交报警信息");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_title_img://返回
			finish();
			break;
		case R.id.edt_loss_place://选择丢失地点
			Intent intent = new Intent(this, ThirdCallPoliceActivity.class);
			// The city code is empty when there is no location fix yet, and the current text is
			// passed so the picker can start from it.
			intent.putExtra("citycode", Utils.aMapLocation != null ? Utils.aMapLocation.getCityCode() : "");
			intent.putExtra("place", edt_loss_place.getText().toString());
			// Request code 0 is the only one used here, and a pick is recognised by result code
			// 200.
			startActivityForResult(intent, 0);
			break;
		case R.id.call_police_submit://提交报警
			if (edt_loss_place.getText().toString().trim().equals("")) {
				Utils.promptToast(this, "请选择丢失地点！");
			} else if (!Utils.checkNetwork(this)) {
				Utils.promptToast(this, getString(R.string.no_network));
			} else if (Utils.isLocationInfo(this, Utils.aMapLocation)) {
				submit();
			}
			break;
		}
	}

	/**
	 * 接到【ThirdCallPoliceActivity返回】 the chosen place
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as a cancel, keeps the place shown before.
		if (resultCode == 200 && data != null) {
			edt_loss_place.setText(data.getStringExtra("place"));
		}
	}

	/**
	 * 提交报警信息
	 */
	private void submit() {
		MyApplication application = MyApplication.getInstance();
		callPoliceEntity.setLostPlace(edt_loss_place.getText().toString().trim());
		// The coordinates sent come from the current location fix, not from the chosen place, and
		// are sent as strings.
		callPoliceEntity.setLongitude(String.valueOf(Utils.aMapLocation.getLongitude()));
		callPoliceEntity.setLatitude(String.valueOf(Utils.aMapLocation.getLatitude()));
		// User ID and authorization code go in the query string for this post.
		String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT, "/api/CaseInfo/PostCaseInfo?userID="
				+ application.getLoginInfo().getID() + "&authorizationCode=" + application.getLoginInfo().getAuthorizationCode());
		dialog.show();
		HttpXUtils.post(url, new Gson().toJson(callPoliceEntity), this, new XUtilsCallBack() {

			@Override
			public void success(String result) {
				dialog.dismiss();
				if ("1".equals(result)) {
					Utils.promptToast(SecondCallPoliceActivity.this, "报警成功！");
					// Result 200 is what lets the calling step close as well.
					setResult(200);
					finish();
				} else if ("-10".equals(result)) {
					// -10 hands off to ExitApplication.logout with the repeat-login message.
					ExitApplication.getInstance().logout(SecondCallPoliceActivity.this, MyApplication.getInstance(), getString(R.string.repeat_login));
				} else {
					Utils.promptToast(SecondCallPoliceActivity.this, getString(R.string.bicycle_record_failure));
				}
			}

			@Override
			public void loading() {
			}

			@Override
			public void fail(String result) {
				dialog.dismiss();
				Utils.promptToast(SecondCallPoliceActivity.this, getString(R.string.bicycle_record_failure));
			}
		});
	}
}
