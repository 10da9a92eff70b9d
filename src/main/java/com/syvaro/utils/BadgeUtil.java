/*
 * Sends the launcher badge broadcast. It names the app's package and the class of its launch
 * activity, which is looked up through the package manager on every call.
 */
package com.syvaro.utils;

import android.content.Context;
import android.content.Intent;

/**
 * 桌面图标角标: the unread count on the launcher icon, sent with the badge broadcast that
 * launchers supporting badges listen for; other launchers ignore it.
 */
public class BadgeUtil {

	public static void setBadgeCount(Context context, int count) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Without a launch activity there is no class to name, so nothing is sent.
		if (launch == null || launch.getComponent() == null) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		// A negative count is sent as 0; for example, -3 becomes 0.
		intent.putExtra("badge_count", Math.max(count, 0));
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
		context.sendBroadcast(intent);
	}
}
