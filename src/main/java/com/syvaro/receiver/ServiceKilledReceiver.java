package com.syvaro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.syvaro.service.PollService;

/**
 * Restarts PollService each time this broadcast arrives.
 */
public class ServiceKilledReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// 重新启动PollService
        Intent intentService = new Intent(context, PollService.class);    
        // setFlags replaces all flags on the intent; the flag exists from API 12 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
        	intentService.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
        context.startService(intentService);
	}

}
