// Stand-in for Amazon Appstore IAP: the kinds of item.
package com.amazon.device.iap.model;

public enum ProductType {
	CONSUMABLE, ENTITLED, SUBSCRIPTION
}
