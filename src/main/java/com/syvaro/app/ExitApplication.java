/*
 * Keeps two lists of open activities in one shared instance and closes them on request. exit
 * finishes both lists. logout does its work in one task on the main looper: it clears the login,
 * shows the message, broadcasts the logout, finishes only the secondary list and starts the login
 * screen. Adding and finishing lock on the instance, so a list never changes in the middle of
 * another list operation.
 */
package com.syvaro.app;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.syvaro.activity.LoginActivity;
import com.syvaro.utils.Utils;

/**
 * 管理打开的界面: addActivity tracks the secondary screens, addBaseActivity every BaseActivity.
 * exit closes them all; logout ends the session and closes the secondary screens.
 */
public class ExitApplication {

	private static ExitApplication instance;
	private List<Activity> activities = new ArrayList<Activity>();
	private List<Activity> baseActivities = new ArrayList<Activity>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		// The contains check keeps an activity listed once, even if it registers again.
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public synchronized void addBaseActivity(Activity activity) {
		if (!baseActivities.contains(activity)) {
			baseActivities.add(activity);
		}
	}

	private synchronized void finish(List<Activity> list) {
		for (Activity activity : list) {
			// Activities that are already finishing are skipped; the list is cleared afterwards,
			// so a second call finds nothing to do.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		list.clear();
	}

	/** 退出程序 */
	public void exit() {
		finish(activities);
		finish(baseActivities);
	}

	/**
	 * 注销登录: clears the stored login, tells the home screens, closes the secondary screens and
	 * opens the login screen with the message. Safe from any thread.
	 */
	public void logout(final Context context, final MyApplication application, final String message) {
		// The posted task runs after the caller returns; baseActivities are left open.
		handler.post(new Runnable() {
			@Override
			public void run() {
				application.Logout();
				Utils.promptToast(context, message);
				application.sendBroadcast(new Intent("syvaro-logout"));
				application.sendBroadcast(new Intent("com.syvaro.SettingActivity"));
				finish(activities);
				Intent intent = new Intent(application, LoginActivity.class);
				// Needed because the login screen is started from the application context, not
				// from an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				application.startActivity(intent);
			}
		});
	}
}
