// Stand-in for the Facebook SDK: keeps the app id it is given.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
	private static String applicationId;

	public static void setApplicationId(String id) {
		applicationId = id;
	}

	public static void sdkInitialize(Context context) {
		Log.d("FacebookSdk", "initialized for app " + applicationId);
	}
}
