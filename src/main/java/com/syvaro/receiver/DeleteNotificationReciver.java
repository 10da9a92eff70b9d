/*
 * Broadcast receiver whose onReceive takes no action, so any intent delivered to it is ignored.
 */
package com.syvaro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvaro.utils.SharedPreferencesUtil;

public class DeleteNotificationReciver extends BroadcastReceiver {
	private SharedPreferencesUtil spUtil;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
