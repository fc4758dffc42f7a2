// Stand-in for Amazon Appstore IAP: what every answer carries.
package com.amazon.device.iap.model;

public class Response {
	private final RequestId requestId;
	private final RequestStatus requestStatus;
	private final UserData userData;

	Response(RequestId requestId, RequestStatus requestStatus, UserData userData) {
		this.requestId = requestId;
		this.requestStatus = requestStatus;
		this.userData = userData;
	}

	public RequestId getRequestId() { return requestId; }
	/**
	 * This stub returns one shared status enum, while the Amazon SDK gives each response type its
	 * own nested RequestStatus.
	 */
	public RequestStatus getRequestStatus() { return requestStatus; }
	public UserData getUserData() { return userData; }
}
