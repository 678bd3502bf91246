package com.facebook.android;

/**
 * Stand-in for the Facebook SDK (a sign-in service): an error answered by the Graph service.
 */
public class FacebookError extends RuntimeException {
	private int errorCode = 0;
	private String errorType;

	public FacebookError(String message) {
		super(message);
	}

	public FacebookError(String message, String type, int code) {
		super(message);
		errorType = type;
		errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorType() {
		return errorType;
	}
}
