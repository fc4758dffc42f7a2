// Stand-in for Amazon Appstore IAP: how a request went.
package com.amazon.device.iap.model;

public enum RequestStatus {
	SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED
}
