// Stand-in for the SupersonicAds SDK's advertiser: records each app start reported.
package com.supersonicads.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SSAAdvertiser {
	public final List<String> appsStarted = new ArrayList<String>();

	public void reportAppStarted(Context context) {
		appsStarted.add(context.getPackageName());
	}
}
