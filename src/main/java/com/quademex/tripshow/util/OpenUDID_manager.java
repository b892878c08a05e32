/*
 * sync fills the static sOpenUDID once per process from the stored preference, else from
 * ANDROID_ID or a new random UUID, and stores what it picked; the getters only read it. All three
 * methods lock the class, so callers see a consistent value.
 */
package com.quademex.tripshow.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * A device id that stays the same across starts: the device's ANDROID_ID, or a random UUID when
 * there is none, kept in the "openudid" shared preferences once made.
 */
public class OpenUDID_manager {
	private static final String PREFS_NAME = "openudid";
	private static final String PREF_KEY = "openudid";

	private static String sOpenUDID;

	/**
	 * Reads or makes the id. Runs on the calling thread, so isInitialized() is true on return.
	 */
	public static synchronized void sync(Context context) {
		if (sOpenUDID != null) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY, null);
		if (id == null) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (id == null || id.length() == 0) {
				// A UUID without dashes is 32 hex characters.
				id = UUID.randomUUID().toString().replace("-", "");
			}
			// commit writes synchronously, so the id is stored before sync returns.
			prefs.edit().putString(PREF_KEY, id).commit();
		}
		sOpenUDID = id;
	}

	public static synchronized boolean isInitialized() {
		return sOpenUDID != null;
	}

	/**
	 * Null until sync() has run.
	 */
	public static synchronized String getOpenUDID() {
		return sOpenUDID;
	}
}
