// Stand-in for the Facebook SDK's app events: logs the app's activation.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {
	public static void activateApp(Application application) {
		Log.d("AppEventsLogger", "activated " + application.getPackageName());
	}
}
