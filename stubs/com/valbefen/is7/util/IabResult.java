/*
 * Billing stand-in: the outcome of a call to IabHelper, a response code (0 is success) and a
 * message.
 */
package com.valbefen.is7.util;

public class IabResult {

	private final int mResponse;
	private final String mMessage;

	IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return mMessage + " [code " + mResponse + "]";
	}
}
