/*
 * Stand-in for the GeTui push SDK's PushManager (the GeTui push service can't be had). The client
 * id is one random id per install, made on first use and kept in the app's preferences. Pushes
 * are the broadcasts GeTui would send to the app's PushReceiver; nothing here receives them.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

	private static final String PREFS = "getui";
	private static final String CLIENT_ID = "clientid";

	private static PushManager instance = new PushManager();

	private PushManager() {
	}

	public static PushManager getInstance() {
		return instance;
	}

	/** Registers this install: it gets its client id. */
	public void initialize(Context context) {
		getClientid(context);
	}

	/**
	 * Never null, unlike GeTui's, which stays null until its servers have registered the install.
	 */
	public synchronized String getClientid(Context context) {
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		String clientId = sp.getString(CLIENT_ID, null);
		if (clientId == null) {
			clientId = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(CLIENT_ID, clientId).commit();
		}
		return clientId;
	}
}
