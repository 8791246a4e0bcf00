/*
 * Stand-in for the MSAP store SDK's UnexpectedServerException, which the SDK hands a Callback when
 * the store server answers in a way it does not expect.
 */
package com.mobilestreams.msap.iap.v1.android.common;

public class UnexpectedServerException extends Exception {

	public UnexpectedServerException(String message) {
		super(message);
	}
}
