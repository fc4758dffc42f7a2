// Stand-in for Amazon Appstore IAP: what the app did with a purchase.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
	FULFILLED, UNAVAILABLE
}
