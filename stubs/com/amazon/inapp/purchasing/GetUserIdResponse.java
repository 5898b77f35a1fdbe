// Stands in for Amazon's in-app purchasing answer to a user id request (the SDK can't be had here).
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

	public enum GetUserIdRequestStatus { SUCCESSFUL }

	private final String userId;

	GetUserIdResponse(String userId) {
		this.userId = userId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		// This is always SUCCESSFUL here, where Amazon's can also be FAILED.
		return GetUserIdRequestStatus.SUCCESSFUL;
	}

	public String getUserId() {
		return userId;
	}
}
