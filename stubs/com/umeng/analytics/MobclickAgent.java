// Stand-in for Umeng analytics: logs the session events.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	public static void onResume(Context context) {
		Log.d("MobclickAgent", "session resumed");
	}

	public static void onPause(Context context) {
		Log.d("MobclickAgent", "session paused");
	}
}
