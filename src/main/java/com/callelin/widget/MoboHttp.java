package com.callelin.widget;

import android.content.Context;

import com.callelin.feeds.R;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Client for the app's own backend. Paths are relative to the backend_url setting.
 */
public class MoboHttp {
	private final String baseUrl;

	public MoboHttp(Context context) {
		baseUrl = context.getString(R.string.backend_url);
	}

	/** Returns the response body, or null when the request fails or is not answered with 200. */
	public HttpEntity getData(String relUrl) {
		HttpParams params = new BasicHttpParams();
		// 15 s to connect, then up to 30 s of silence while reading.
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		try {
			// HttpGet throws IllegalArgumentException for a malformed address, which is then
			// treated like a failed request.
			HttpResponse response = new DefaultHttpClient(params).execute(new HttpGet(baseUrl + relUrl));
			if (response.getStatusLine().getStatusCode() == 200)
				return response.getEntity();
			// Reading out a non-200 body releases the connection.
			EntityUtils.consume(response.getEntity());
		} catch (IOException e) {
		} catch (IllegalArgumentException e) {
		}
		return null;
	}

	/** Sends a call whose answer is not needed. */
	public void setData(String relUrl) {
		try {
			// getData already returned null on failure, so only a real body is drained here.
			HttpEntity entity = getData(relUrl);
			if (entity != null)
				EntityUtils.consume(entity);
		} catch (IOException e) {
		}
	}
}
