package com.facebook.android;

/**
 * Stand-in for the Facebook SDK (a sign-in service): the sign-in dialog failed.
 */
public class DialogError extends Throwable {
	/**
	 * The SDK's constructor also takes an error code and a failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
