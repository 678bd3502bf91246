/*
 * Saves a Facebook session's access token and expiry to this app's private preferences and puts
 * them back into a session on a later run; clear wipes both saved values.
 */
package com.callelin.feeds;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session (token and expiry) between runs.
 */
public class SessionStore {
	private static final String PREFS = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	public static boolean save(Facebook session, Context context) {
		// Returns what commit returns, so false means the preferences were not written.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(TOKEN, session.getAccessToken())
				.putLong(EXPIRES, session.getAccessExpires()).commit();
	}

	/** Returns whether the restored session is valid. */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// With nothing saved the session gets a null token and an expiry of 0, and the answer is
		// whatever isSessionValid makes of that.
		session.setAccessToken(sp.getString(TOKEN, null));
		session.setAccessExpires(sp.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
