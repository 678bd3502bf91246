/*
 * Keeps one process-wide account object that signs the user in with out-of-band OAuth 1.0a PINs
 * and makes token-signed calls to the service. Login fetches a request token on a worker thread,
 * stores the consumer, provider and callback on the UI thread, and opens TwitterAuthActivity. The
 * calling activity must pass its activity results to authorizeCallback, which trades the PIN for
 * an access token and saves token, secret, user id and screen name in the "twitter" preferences.
 * Each request builds a consumer from the saved token, and a 401 reply clears those preferences.
 */
package com.callelin.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.callelin.feeds.R;
import com.callelin.feeds.TwitterAuthActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's Twitter account: PIN sign-in (OAuth 1.0a, through TwitterAuthActivity) and the
 * signed requests the app makes. The service's address is the twitter_url setting.
 */
public class MyTwitter {
	/**
	 * The request code that authorizeCallback checks to tell the sign-in result apart from other
	 * activity results.
	 */
	public static final int REQUEST_AUTH = 0x7417;
	private static final String PREFS = "twitter";
	/**
	 * Created lazily under the class lock and bound to the application context, so it outlives any
	 * activity that asked for it.
	 */
	private static MyTwitter instance;

	private final Context context;
	private final String baseUrl;
	/**
	 * Hand-off between Login and authorizeCallback, written on the UI thread; pendingProvider
	 * being null means no sign-in is waiting.
	 */
	private OAuthConsumer pendingConsumer;
	private OAuthProvider pendingProvider;
	private Runnable pendingSuccess;

	public static synchronized MyTwitter getInstance(Context context) {
		if (instance == null)
			instance = new MyTwitter(context.getApplicationContext());
		return instance;
	}

	private MyTwitter(Context context) {
		this.context = context;
		baseUrl = context.getString(R.string.twitter_url);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Builds a new consumer on each call because a signpost consumer carries token state; request
	 * sets the saved token on its own copy.
	 */
	private OAuthConsumer consumer() {
		return new DefaultOAuthConsumer(context.getString(R.string.twitter_consumer_key), context.getString(R.string.twitter_consumer_secret));
	}

	/**
	 * A saved token is what counts as being signed in, so deletePassword or a 401 in request makes
	 * this false.
	 */
	public boolean isAccountSet() {
		return prefs().getString("token", null) != null;
	}

	/** The signed-in user's screen name, or null. */
	public String getScreenName() {
		return prefs().getString("screen_name", null);
	}

	/**
	 * Gets a request token, then shows Twitter's PIN page; authorizeCallback finishes the sign-in
	 * and runs onSuccess.
	 */
	public void Login(final Activity activity, final Runnable onSuccess) {
		new Thread() {
			@Override
			public void run() {
				final OAuthConsumer consumer = consumer();
				final OAuthProvider provider = new DefaultOAuthProvider(baseUrl + "oauth/request_token", baseUrl + "oauth/access_token",
						baseUrl + "oauth/authorize");
				try {
					// "oob" asks for the PIN flow, in which the service shows the user a code
					// instead of redirecting; this network call is why the work runs on a worker
					// thread.
					final String authUrl = provider.retrieveRequestToken(consumer, "oob");
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// Set on the UI thread right before the activity starts, so they are
							// in place when authorizeCallback later runs on that thread.
							pendingConsumer = consumer;
							pendingProvider = provider;
							pendingSuccess = onSuccess;
							activity.startActivityForResult(new Intent(activity, TwitterAuthActivity.class).putExtra("INTENT_KEY_AUTH_URL", authUrl),
									REQUEST_AUTH);
						}
					});
				} catch (OAuthException e) {
					toast(activity, R.string.postmsg_auth_error);
				}
			}
		}.start();
	}

	/** Trades the PIN that TwitterAuthActivity returned for the account's access token. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data, final Activity activity) {
		// Returns early for other request codes, a cancelled PIN page, missing data, or a callback
		// with no sign-in pending.
		if (requestCode != REQUEST_AUTH || resultCode != Activity.RESULT_OK || data == null || pendingProvider == null)
			return;
		final String pin = data.getStringExtra("INTENT_KEY_PIN");
		final OAuthConsumer consumer = pendingConsumer;
		final OAuthProvider provider = pendingProvider;
		final Runnable onSuccess = pendingSuccess;
		// Clearing the provider makes a repeated result return early instead of trading the same
		// PIN twice.
		pendingProvider = null;
		new Thread() {
			@Override
			public void run() {
				try {
					provider.retrieveAccessToken(consumer, pin);
					// The access-token reply also carries user_id and screen_name; getScreenName
					// reads the stored screen name later.
					prefs().edit().putString("token", consumer.getToken()).putString("secret", consumer.getTokenSecret())
							.putString("user_id", provider.getResponseParameters().getFirst("user_id"))
							.putString("screen_name", provider.getResponseParameters().getFirst("screen_name")).commit();
					if (onSuccess != null)
						activity.runOnUiThread(onSuccess);
				} catch (OAuthException e) {
					toast(activity, R.string.mytwitter_invalid_pin);
				}
			}
		}.start();
	}

	public void deletePassword(Context context) {
		prefs().edit().clear().commit();
	}

	private static void toast(final Activity activity, final int message) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * A request signed with the account's token; the parameters go in the query. A refused
	 * token (401) signs the account out.
	 */
	private String request(String method, String path, String... params) throws IOException {
		StringBuilder url = new StringBuilder(baseUrl + path);
		// Reads params as name and value pairs. For example, "q","a b","page","2" gives
		// ?q=a%20b&page=2, because URLEncoder turns the space into + and the + is then replaced by
		// %20.
		for (int i = 0; i < params.length; i += 2)
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8").replace("+", "%20"));
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		connection.setRequestMethod(method);
		OAuthConsumer consumer = consumer();
		consumer.setTokenWithSecret(prefs().getString("token", null), prefs().getString("secret", null));
		try {
			// Signing adds the OAuth header to the connection, so it has to happen before the
			// first getResponseCode call opens it.
			consumer.sign(connection);
		} catch (OAuthException e) {
			throw new IOException(e);
		}
		// A refused token wipes the stored account, so isAccountSet turns false; the caller still
		// gets an IOException from the next check.
		if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
			deletePassword(context);
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Posts a tweet, in reply to a tweet when replyTo is not 0. */
	public JSONObject update(String status, long replyTo) throws IOException, JSONException {
		if (replyTo != 0)
			return new JSONObject(request("POST", "statuses/update.json", "status", status, "in_reply_to_status_id", Long.toString(replyTo)));
		return new JSONObject(request("POST", "statuses/update.json", "status", status));
	}

	public JSONObject retweet(long id) throws IOException, JSONException {
		return new JSONObject(request("POST", "statuses/retweet/" + id + ".json"));
	}

	/** Users whose name or screen name matches q, 20 a page. */
	public JSONArray searchUsers(String q, int page) throws IOException, JSONException {
		// Callers pass a zero-based page while the query counts from 1, so page 0 is sent as
		// page=1.
		return new JSONArray(request("GET", "users/search.json", "q", q, "page", Integer.toString(page + 1)));
	}

	/** A user's latest tweets. */
	public JSONArray userTimeline(long userId) throws IOException, JSONException {
		return new JSONArray(request("GET", "statuses/user_timeline.json", "user_id", Long.toString(userId), "count", "20"));
	}
}
