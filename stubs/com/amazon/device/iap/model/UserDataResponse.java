// Stand-in for Amazon Appstore IAP: the answer to getUserData.
package com.amazon.device.iap.model;

public final class UserDataResponse extends Response {
	public UserDataResponse(RequestId requestId, RequestStatus requestStatus, UserData userData) {
		super(requestId, requestStatus, userData);
	}
}
