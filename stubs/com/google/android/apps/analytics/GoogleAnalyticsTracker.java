package com.google.android.apps.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics tracker (an outside analytics service that is not rebuilt
 * here): it takes the calls the app makes and sends nothing.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void start(String accountId, Context context) {
	}

	public void stop() {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void trackPageView(String page) {
	}

	public boolean setCustomVar(int index, String name, String value) {
		return true;
	}

	public boolean dispatch() {
		return true;
	}
}
