package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK (a sign-in service): reads Graph answers.
 */
public final class Util {
	/** Parses a Graph answer; an "error" object in it is thrown as a FacebookError. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// Unlike the SDK, a bare true or false answer is not turned into an object or an error
		// here, so new JSONObject throws on it.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.getString("message"), error.getString("type"), 0);
		}
		return json;
	}
}
