// Stand-in for Amazon Appstore IAP: the answer to purchase.
package com.amazon.device.iap.model;

public final class PurchaseResponse extends Response {
	private final Receipt receipt;

	public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, Receipt receipt) {
		super(requestId, requestStatus, userData);
		this.receipt = receipt;
	}

	public Receipt getReceipt() { return receipt; }
}
