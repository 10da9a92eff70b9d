/*
 * Activities extending it are registered with ExitApplication when created and locked to portrait
 * orientation each time they resume.
 */
package com.syvaro.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.syvaro.app.ExitApplication;

/**
 * 初始化activity
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addBaseActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on every resume, not only once at creation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
