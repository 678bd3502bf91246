package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's session object (a sign-in service).
 */
public class Facebook {
	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		// TODO([G])
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// TODO([G])
	}

	public String request(String graphPath, Bundle parameters) {
		// TODO([G])
		throw new FacebookError("not signed in", "OAuthException", 0);
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) {
		// TODO([G])
		throw new FacebookError("not signed in", "OAuthException", 0);
	}

	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		// TODO([G])
		return false;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public interface ServiceListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(Error e);
	}
}
