/*
 * Shows the installed version name and routes the back, check-for-update and feedback buttons
 * through one onClick. The UpgradeApp made in onCreate lives as long as the page, so every check
 * reuses it. The analytics page start and end calls in onResume and onPause bracket each stretch
 * the page is visible.
 */
package com.syvaro.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaro.app.ExitApplication;
import com.syvaro.upgrade.UpgradeApp;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于: the installed version, a check for a newer one and the way to feedback.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private UpgradeApp mUpgradeApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// Puts the page on ExitApplication's page list, the same step the other pages here take
		// right after setContentView.
		ExitApplication.getInstance().addActivity(this);
		mUpgradeApp = new UpgradeApp(this);

		ImageView back = (ImageView) findViewById(R.id.back_title_img);
		back.setOnClickListener(this);
		((TextView) findViewById(R.id.back_title_appname)).setText("关于");
		TextView txt_now_code = (TextView) findViewById(R.id.txt_now_code);
		// If the package name cannot be found, the version label keeps its layout text and only
		// the stack trace is printed.
		try {
			txt_now_code.setText("当前版本：V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Button btn_check_new = (Button) findViewById(R.id.btn_check_new);
		btn_check_new.setOnClickListener(this);
		Button btn_feedback = (Button) findViewById(R.id.btn_feedback);
		btn_feedback.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name has to match the one given to onPageEnd in onPause so the two calls pair
		// up.
		MobclickAgent.onPageStart("AboutActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AboutActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_title_img:
			finish();
			break;
		case R.id.btn_check_new:// 检查新版本
			mUpgradeApp.checkUpdateInfo(true);
			break;
		case R.id.btn_feedback:// 意见反馈
			startActivity(new Intent(AboutActivity.this, FeedbackActivity.class));
			break;
		default:
			break;
		}
	}
}
