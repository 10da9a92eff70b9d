/*
 * Settings page with a back button and a logout button. Logout runs in a fixed order: it clears
 * the stored login through MyApplication.Logout, sends the two broadcasts, then finishes this
 * page.
 */
package com.syvaro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置: 退出登录 clears the stored login and tells the home pages (syvaro-logout) and the frame
 * (com.syvaro.SettingActivity), which goes back to the home tab.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Kept from onCreate so onClick can call Logout directly.
	 */
	private MyApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		ExitApplication.getInstance().addActivity(this);
		application = (MyApplication) getApplication();

		ImageView back = (ImageView) findViewById(R.id.back_title_img);
		back.setOnClickListener(this);
		((TextView) findViewById(R.id.back_title_appname)).setText("设置");
		Button setting_logout = (Button) findViewById(R.id.setting_logout);
		setting_logout.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SettingActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SettingActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_title_img:
			finish();
			break;
		case R.id.setting_logout:// 退出登录
			// The login is cleared before the broadcasts go out, so their receivers already see
			// the logged-out state.
			application.Logout();
			sendBroadcast(new Intent("syvaro-logout"));
			sendBroadcast(new Intent("com.syvaro.SettingActivity"));
			finish();
			break;
		default:
			break;
		}
	}
}
