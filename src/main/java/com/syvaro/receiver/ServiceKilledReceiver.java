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
        // setFlags replaces all flags on the intent, and 32 is applied only on API 12 and above.
        if (Build.VERSION.SDK_INT >= 12) {
        	intentService.setFlags(32);
		}
        context.startService(intentService);
	}

}
