// Stand-in for Amazon Appstore IAP: the answer to a product data request.
package com.amazon.device.iap.model;

public final class ProductDataResponse extends Response {
	public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, UserData userData) {
		super(requestId, requestStatus, userData);
	}
}
