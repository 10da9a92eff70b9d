/*
 * Stand-in for the AMap search SDK's Inputtips (the AMap SDK and its servers can't be had): the
 * place names that android's Geocoder finds for a keyword, looked up on a worker thread and
 * reported on the main looper with rCode 0, or with a null list and rCode 1 when the
 * Geocoder fails. The platform Geocoder has no city filter, so the city is not used. (Under
 * Robolectric the Geocoder has no backend: the lookup fails after its timeout unless a test
 * shadows Geocoder.getFromLocationName(String, int).)
 */
package com.amap.api.services.help;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Inputtips {

	/** rCode of a lookup the Geocoder could not answer. */
	private static final int ERROR_GEOCODER = 1;

	private static final int MAX_TIPS = 10;

	public interface InputtipsListener {
		void onGetInputtips(List<Tip> tips, int rCode);
	}

	private Context context;
	private InputtipsListener listener;

	public Inputtips(Context context, InputtipsListener listener) {
		this.context = context.getApplicationContext();
		this.listener = listener;
	}

	/** An empty keyword is an invalid parameter, as in the AMap SDK. */
	public void requestInputtips(final String keyword, String city) throws AMapException {
		if (keyword == null || keyword.length() == 0) {
			throw new AMapException("无效的参数 - IllegalArgumentException");
		}
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Tip> found = null;
				int rCode;
				try {
					List<Address> addresses = new Geocoder(context).getFromLocationName(keyword, MAX_TIPS);
					found = new ArrayList<Tip>();
					if (addresses != null) {
						for (Address address : addresses) {
							String name = address.getFeatureName() != null ? address.getFeatureName()
									: address.getAddressLine(0);
							if (name != null) {
								found.add(new Tip(name));
							}
						}
					}
					rCode = 0;
				} catch (IOException e) {
					rCode = ERROR_GEOCODER;
				}
				final List<Tip> tips = found;
				final int code = rCode;
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onGetInputtips(tips, code);
					}
				});
			}
		}).start();
	}
}
