/*
 * Entry page for the convenience-service rows, where each row opens another page only after its
 * preconditions pass. The anti-theft tag row needs a location fix. The questionnaire row first
 * needs a login, sending the user to LoginActivity otherwise, and then a location fix. onKeyDown
 * never reaches the base class, so this page does no key handling of its own.
 */
package com.syvaro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.syvaro.app.MyApplication;
import com.syvaro.utils.Utils;
import com.umeng.analytics.MobclickAgent;

/**
 * 便民服务
 */
public class ServiceActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout service_security_label_layout;// 防盗标签安装申请

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_activity);
		service_security_label_layout = (LinearLayout) findViewById(R.id.service_security_label_layout);
		service_security_label_layout.setOnClickListener(this);
		findViewById(R.id.service_questionnaire_layout).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ServiceActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ServiceActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.service_security_label_layout:
			// A null Utils.aMapLocation means there is no location fix yet, and
			// SecurityApplicationActivity is not opened without one.
			if (Utils.aMapLocation != null) {
				Intent intentSecurity = new Intent(ServiceActivity.this, SecurityApplicationActivity.class);
				startActivity(intentSecurity);
			} else {
				Utils.promptToast(ServiceActivity.this, getString(R.string.locate_failure));// 定位失败
			}
			break;
		case R.id.service_questionnaire_layout:// 问卷调查
			// Login is checked before location, so a logged-out user with no fix is sent to login,
			// not shown the location toast.
			if (MyApplication.getInstance().isSuccessfulLogin()) {
				if (Utils.aMapLocation != null) {
					Intent intentQuestionnaire = new Intent(ServiceActivity.this, QuestionnaireActivity.class);
					startActivity(intentQuestionnaire);
				} else {
					Utils.promptToast(ServiceActivity.this, getString(R.string.locate_failure));// 定位失败
				}
			} else {
				startActivity(new Intent(ServiceActivity.this, LoginActivity.class));// 前去登录
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 按键时返回false，不退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super is not called, so Activity's own key handling, back included, is skipped and the
		// event is reported as unhandled.
		return false;
	}
}
