// Stand-in for Amazon Appstore IAP: the id of one request.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
	private final String id = UUID.randomUUID().toString();

	public String toString() {
		return id;
	}
}
