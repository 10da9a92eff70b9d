/*
 * Wraps one private preferences file. Each put commits synchronously, so the value is on disk when
 * the call returns. Each get returns the given default when the key is missing.
 */
package com.syvaro.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 操作类: a named preferences file, written through on every put.
 */
public class SharedPreferencesUtil {

	private SharedPreferences sp;

	public SharedPreferencesUtil(Context context, String name) {
		// MODE_PRIVATE keeps the file to this app. Instances created with the same name use the
		// same underlying preferences.
		sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public void putString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return sp.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}
}
