// Stand-in for the SupersonicAds SDK: hands out its one advertiser and one publisher.
package com.supersonicads.sdk;

import android.app.Activity;

public class SSAFactory {
	private static final SSAAdvertiser ADVERTISER = new SSAAdvertiser();
	private static final SSAPublisher PUBLISHER = new SSAPublisher();

	public static SSAAdvertiser getAdvertiserInstance() {
		return ADVERTISER;
	}

	public static SSAPublisher getPublisherInstance(Activity activity) {
		return PUBLISHER;
	}
}
