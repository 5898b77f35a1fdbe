package com.allalin.kiosk.IAP.util;

/**
 * The outcome of a call to the billing service: its response code (0 is success; the helper's own
 * failures are negative) and a message that carries the code.
 */
public class IabResult {

	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// The code is appended here once, so getMessage already carries it: ("Failed", 3) reads
		// "Failed (response: 3)".
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		// Only the OK code counts as success; every other code, negative or positive, is a
		// failure.
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
