/*
 * Stand-in for the Kurio ADK's result class: the code (0 for success) and message with which the
 * ADK answers each request.
 */
package com.garsazo.billing.kurio;

public class Error {
	private final int code;
	private final String message;

	public Error(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
