package com.callelin.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.callelin.feeds.R;

/**
 * Helper for Google Analytics
 */
public class GA {
	public final static String GA_ADS 		= "Ads";
	public static final String GA_AUTOLOAD	= "Autoload";
	public static final String GA_CLICK		= "Click";
	public static final String GA_TOUCH		= "Touch";
	
	public static final String PAGE_SHOW	= "/Show";
	
	private GoogleAnalyticsTracker tracker;
	private boolean started = false;
	private String product;
	private String display;

	public GA(Context context) {
		try {
			product = context.getPackageName() + ": "
					+ context.getPackageManager().getPackageInfo(
							context.getPackageName(),
							PackageManager.GET_ACTIVITIES).versionName;	
			
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Shorter side first, so the string is the same in either orientation, e.g. "480x800,
			// high".
			if (dm.widthPixels < dm.heightPixels) {
				display = dm.widthPixels + "x" + dm.heightPixels + ", ";
			} else {
				display = dm.heightPixels + "x" + dm.widthPixels + ", ";				
			}
			
			// Only low, medium and high are named; any other density gives "unknown".
			switch (dm.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				display+="low";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				display+="medium";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				display+="high";
				break;
				default: display+="unknown";
			};
			
			// Any exception in the constructor is dropped, so tracker may stay null; later calls
			// then fail inside their own try blocks and are skipped silently.
			tracker = GoogleAnalyticsTracker.getInstance();
			
		} catch (Exception e) {	}
		
	}

	/**
	 * Stop the GA Tracker
	 * 
	 */
	public void stop() {
		try {
			tracker.stop();
			started = false;
		} catch (Exception e) { }
	}

	/**
	 * Start the GA Tracker
	 * 
	 */
	public void start(final Context context) {
		// started becomes true on the calling thread before the background start, so a second call
		// launches no other start thread, and a stop meanwhile clears it.
		if (!started) {
			final Thread t = new Thread() {
				public void run() {
					try {
						tracker.start(context.getString(R.string.ga_id), context); 
					} catch (Exception e) { }
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			started = true;
			t.start();
		}
	}

	/**
	 * Track G.A. Event in separate thread
	 * 
	 * @param category
	 * @param action
	 * @param label
	 * @param value
	 */
	public void trackEvent(final String category, final String action,
			final String label, final int value) {
		try {
			// Each event gets its own low-priority thread and is dispatched at once, so events
			// sent close together may arrive in any order.
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						tracker.trackEvent(category, action, label, value);
						tracker.dispatch();
					} catch (Exception e) { }
				}
			});
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		} catch (Exception e) { }
	}

	/**
	 * Track G.A. PageHit in separate thread
	 * 
	 * @param pageAddress
	 * @param pageTitle
	 */
	public void trackPageView(final String pageAddress,
			final String pageTitle) {
		try {
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						// G.A. custom variables in slots 1-4, set and sent as one page view at a time
						synchronized (tracker) {
							tracker.setCustomVar(1, "Title" ,pageTitle);
							tracker.setCustomVar(2, "Product", product);
							tracker.setCustomVar(3, "OS", Build.VERSION.RELEASE);
							tracker.setCustomVar(4, "Display", display);
							
							tracker.trackPageView(pageAddress);
							tracker.dispatch();
						}
					} catch (Exception e) { 
					}
				}
			});
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		} catch (Exception e) { }
	}

}
