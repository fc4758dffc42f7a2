// Stand-in for the SupersonicAds SDK's publisher: records each offer wall shown (app key and user id).
package com.supersonicads.sdk;

import android.app.Activity;

import com.supersonicads.sdk.listeners.OnOfferWallListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SSAPublisher {
	public final List<String> wallsShown = new ArrayList<String>();

	public void showOfferWall(String applicationKey, String userId, Map<String, String> extraParameters, OnOfferWallListener listener) {
		wallsShown.add(applicationKey + " " + userId);
		listener.onOWShowSuccess();
	}

	public void onResume(Activity activity) {}

	public void onPause(Activity activity) {}
}
