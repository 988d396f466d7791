/*
 * Pairs a response code with a message. Success means exactly code 0, so every other code, from
 * the service or the helper, is a failure, and toString gives log lines such as "IabResult:
 * Success (response 0)".
 */
package com.privator.primate.util;

/**
 * The outcome of an in-app billing operation: a response code (0 is success, the Play Store's
 * codes are positive, IabHelper's own are negative) and a message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
