/*
 * Keeps one random id per install. sync reads it from private preferences or, on first run,
 * creates 32 hex characters from a UUID without its dashes and commits them, so the same id
 * returns after a restart. isInitialized stays false until sync has run in this process.
 */
package com.syderio.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The device's open id, kept in the app's preferences. */
public class OpenUDID_manager {
	private static final String PREFS = "openudid_prefs";
	private static final String KEY = "openudid";
	private static String openUDID;

	public static boolean isInitialized() {
		return openUDID != null;
	}

	public static void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		openUDID = prefs.getString(KEY, null);
		if (openUDID == null) {
			openUDID = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY, openUDID).commit();
		}
	}
}
