package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's session (a sign-in service): it signs in through a plain
 * confirmation dialog and sends Graph requests to the Graph stand-in of the local server in
 * stubs/, whose address is the system property facebook.graph.
 */
public class Facebook {
	static final String GRAPH = System.getProperty("facebook.graph", "http://127.0.0.1:18080/graph/");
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

	/**
	 * Asks the user to sign in with the given permissions; a confirmed sign-in gets a token from
	 * the Graph service, and the listener hears the outcome on the UI thread.
	 */
	public void authorize(final Activity activity, final String[] permissions, final DialogListener listener) {
		new AlertDialog.Builder(activity).setTitle("Facebook").setMessage("Sign in to Facebook?")
				.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new Thread() {
							@Override
							public void run() {
								try {
									Bundle params = new Bundle();
									params.putString("client_id", appId);
									params.putString("scope", String.join(",", permissions));
									JSONObject token = Util.parseJson(request("oauth/access_token", params, "POST"));
									accessToken = token.getString("access_token");
									accessExpires = System.currentTimeMillis() + 1000L * token.getLong("expires_in");
									final Bundle values = new Bundle();
									values.putString("access_token", accessToken);
									activity.runOnUiThread(() -> listener.onComplete(values));
								} catch (final FacebookError e) {
									activity.runOnUiThread(() -> listener.onFacebookError(e));
								} catch (IOException | JSONException e) {
									final DialogError error = new DialogError(e.getMessage());
									activity.runOnUiThread(() -> listener.onError(error));
								}
							}
						}.start();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				}).setCancelable(false).show();
	}

	/** Signing in happens in this process, so no other activity returns a result here. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath, Bundle parameters) throws FileNotFoundException, MalformedURLException, IOException {
		return request(graphPath, parameters, "GET");
	}

	/** A Graph request with the session's token; the answer's body is returned as it is. */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws FileNotFoundException, MalformedURLException,
			IOException {
		StringBuilder query = new StringBuilder();
		Bundle params = parameters == null ? new Bundle() : new Bundle(parameters);
		if (accessToken != null)
			params.putString("access_token", accessToken);
		for (String key : params.keySet())
			query.append(query.length() > 0 ? "&" : "").append(key).append('=').append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
		boolean get = httpMethod.equals("GET");
		HttpURLConnection connection = (HttpURLConnection) new URL(GRAPH + graphPath + (get ? "?" + query : "")).openConnection();
		connection.setRequestMethod(httpMethod);
		if (!get) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(query.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null)
			try (InputStream stream = in) {
				stream.transferTo(body);
			}
		return body.toString("UTF-8");
	}

	/** Extends a token that ends within a day; returns whether a request was started. */
	public boolean extendAccessTokenIfNeeded(Context context, final ServiceListener listener) {
		// The SDK extends a token once a day has passed since it was last set, through the
		// Facebook app's service. This stub extends when expiry is under a day away and posts to
		// the Graph address.
		if (!isSessionValid() || accessExpires - System.currentTimeMillis() > 24L * 3600 * 1000)
			return false;
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject token = Util.parseJson(request("oauth/extend", new Bundle(), "POST"));
					accessExpires = System.currentTimeMillis() + 1000L * token.getLong("expires_in");
					listener.onComplete(new Bundle());
				} catch (FacebookError e) {
					listener.onFacebookError(e);
				} catch (IOException | JSONException e) {
					listener.onError(new Error(e));
				}
			}
		}.start();
		return true;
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
