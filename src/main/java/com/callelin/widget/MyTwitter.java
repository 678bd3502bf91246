package com.callelin.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The user's Twitter account: PIN sign-in, and signed requests to Twitter.
 */
public class MyTwitter {
	private static MyTwitter instance;

	public static synchronized MyTwitter getInstance(Context context) {
		if (instance == null)
			instance = new MyTwitter();
		return instance;
	}

	public boolean isAccountSet() {
		// TODO([F])
		return false;
	}

	public void Login(Activity activity, Runnable onSuccess) {
		// TODO([F])
	}

	public void deletePassword(Context context) {
		// TODO([F])
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data, Activity activity) {
		// TODO([F])
	}
}
