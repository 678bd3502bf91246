/*
 * Holds the download and scheduling preferences from the "CelebPref" SharedPreferences and decides
 * whether a download may start now. A single shared instance loads the values once. Setters change
 * the fields at once and commit them on a minimum-priority thread. canDownload requires a
 * connected active network. Foreground requests need nothing more, while background requests must
 * also pass the background, roaming and network-type settings. Activity callers may get a dialog
 * when refused. setAlarms schedules the repeating FEED_UPDATE broadcast from the same settings.
 */
package com.callelin.feeds;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Calendar;

public class Con {

	private static Con instance;

	/**
	 * 3,600,000 ms.
	 */
	private final static int ONE_HOUR = 1000 * 60 * 60;

	public ConnectivityManager connectivityManager;
	
	/**
	 * Keys in the same "CelebPref" file that Cache reads its size limit from.
	 */
	private final static String SP_BACKGROUND_DOWNLOAD = "backgroundDownload";
	private final static String SP_ROAMING_DOWNLOAD = "roamingDownload";
	private final static String SP_NETWORK_TYPE = "networkType";
	private final static String SP_FEED_UPDATE_INTERVAL = "feedUpdateInterval";
	private final static String SP_WAKE_UP_ALARM = "wakeUpAlarm";

	/**
	 * Stored int codes for backgroundDownload; TRUE is the default.
	 */
	private final static int BACKGROUND_DOWNLOAD_TRUE = 0;
	private final static int BACKGROUND_DOWNLOAD_FALSE = 1;
	private final static int BACKGROUND_DOWNLOAD_SYSTEM = 2;

	/**
	 * Stored int codes for networkType; BOTH is the default.
	 */
	private final static int NETWORK_BOTH = 0;
	private final static int NETWORK_WIFI_ONLY = 1;
	private final static int NETWORK_MOBILE_ONLY = 2;
	
	/**
	 * Any level other than ALERT_SILENT lets canDownload show a dialog.
	 */
	private final static int ALERT_SILENT = 0;
	public final static int ALERT_WARN = 1;
	
	public int backgroundDownload;
	private boolean roamingDownload;
	private int networkType;
	private int feedUpdateInterval;
	private boolean wakeUpAlarm;
	
	public static Con getInstance(Context context) {
		if (instance == null)
			instance = new Con(context);
		return instance;
	}

	/**
	 * Defaults: background on, roaming allowed, any network, 6-hour interval, no wake-up alarm.
	 */
	private Con(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		SharedPreferences sp = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
		backgroundDownload = sp.getInt(SP_BACKGROUND_DOWNLOAD, BACKGROUND_DOWNLOAD_TRUE);
		roamingDownload = sp.getBoolean(SP_ROAMING_DOWNLOAD, true);
		networkType = sp.getInt(SP_NETWORK_TYPE, NETWORK_BOTH);
		feedUpdateInterval = sp.getInt(SP_FEED_UPDATE_INTERVAL, 6);
		wakeUpAlarm = sp.getBoolean(SP_WAKE_UP_ALARM, false);
	}

	/**
	 * Any non-Activity context, such as a service, counts as background, and no dialog is shown.
	 */
	public boolean canDl(Context context) {
		return canDownload(!(context instanceof Activity), null, ALERT_SILENT);
	}
		
	/**
	 * Treated as a foreground request, so only connectivity matters; shows a dialog when refused
	 * unless alertLevel is ALERT_SILENT.
	 */
	public boolean canDl(Activity context, int alertLevel) {
		return canDownload(false, context, alertLevel);
	}
		
	private boolean canDownload(boolean background, Activity context, int alertLevel) {
		boolean can;
		NetworkInfo active = connectivityManager.getActiveNetworkInfo();
		// With no active network, or one not connected, the answer is false whatever the settings.
		if (active != null && active.isConnected()) {
			if (background) {
				boolean backgroundAllowed = true;
				boolean roamingAllowed = true;  // unless inside switches changed
				boolean networkTypeAllowed = true;

				// An unrecognised stored value keeps the initial true.
				switch (backgroundDownload) {
				case BACKGROUND_DOWNLOAD_TRUE:
					backgroundAllowed = true;
					break;
				case BACKGROUND_DOWNLOAD_FALSE:
					backgroundAllowed = false;
					break;
				case BACKGROUND_DOWNLOAD_SYSTEM:
					backgroundAllowed = connectivityManager.getBackgroundDataSetting();
					break;
				}
				
				// The roaming preference is only consulted while the active network is roaming.
				if (active.isRoaming()) {
					roamingAllowed = roamingDownload;
				}

				switch (networkType) {
				case NETWORK_BOTH:
					networkTypeAllowed = true;
					break;
				case NETWORK_WIFI_ONLY:
					// For example, WIFI_ONLY on a mobile connection refuses the download.
					if (active.getType() == ConnectivityManager.TYPE_WIFI)
						networkTypeAllowed = true;
					else
						networkTypeAllowed = false;
					break;
				case NETWORK_MOBILE_ONLY:
					if (active.getType() == ConnectivityManager.TYPE_MOBILE)
						networkTypeAllowed = true;
					else
						networkTypeAllowed = false;
					break;
				}

				can = (backgroundAllowed && roamingAllowed && networkTypeAllowed);
			} else {
				can = true;
			}
		} else {
			can = false;
		}
		
		// The dialog only tells the user; the method returns without waiting for it.
		if (!can && context != null && alertLevel != ALERT_SILENT) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(R.string.dlg_not_connected_title);
			dialog.setMessage(R.string.dlg_not_connected_msg);
			dialog.setNegativeButton(R.string.btn_ok, null);
			dialog.show();
		}
		
		return can;
	}

	public boolean getBackgroundDownload() {
		boolean result;
		
		// Unlike canDownload, any value other than 0 or 1 uses the system background data setting.
		switch (backgroundDownload) {
		case BACKGROUND_DOWNLOAD_TRUE:
			result = true;
			break;
		case BACKGROUND_DOWNLOAD_FALSE:
			result = false;
			break;
		default:
			result = connectivityManager.getBackgroundDataSetting();
		}
		
		return result;
	}

	public void setBackgroundDownload(int backgroundDownload, final Context context) {
		// Values outside 0 to 2 are ignored and nothing is written.
		if (backgroundDownload >= BACKGROUND_DOWNLOAD_TRUE && backgroundDownload <= BACKGROUND_DOWNLOAD_SYSTEM) {
			this.backgroundDownload = backgroundDownload;

			Thread thread = new Thread() {
				@Override
				public void run() {
					SharedPreferences sp = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
					SharedPreferences.Editor e = sp.edit();
					// Reads the field when the thread runs, so if the setter is called again
					// first, the latest value is the one written.
					e.putInt(SP_BACKGROUND_DOWNLOAD, Con.this.backgroundDownload);
					e.commit();
				}
			};
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	public boolean getRoamingDownload() {
		return roamingDownload;
	}
	
	public void toggleRoamingDownload(final Context context) {
		// Flips the in-memory value first; the thread then persists whatever the field holds when
		// it runs.
		roamingDownload = !roamingDownload;

		Thread thread = new Thread() {
			@Override
			public void run() {
				SharedPreferences sp = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
				SharedPreferences.Editor e = sp.edit();
				e.putBoolean(SP_ROAMING_DOWNLOAD, roamingDownload);
				e.commit();
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	public int getNetworkType() {
		return networkType;
	}

	/**
	 * Returns a string resource id; any value other than BOTH or WIFI_ONLY gets the mobile label.
	 */
	public int getNetworkTypeSummary() {
		int result;
		
		switch (networkType) {
		case NETWORK_BOTH:
			result = R.string.pref_network_both;
			break;
		case NETWORK_WIFI_ONLY:
			result = R.string.pref_network_wifi;
			break;
		default:
			result = R.string.pref_network_mobile;
			break;
		}
		
		return result;
	}

	public void setNetworkType(int networkType, final Context context) {
		// No range check here; canDownload treats an unknown value as allowing any network type.
		this.networkType = networkType;

		Thread thread = new Thread() {
			@Override
			public void run() {
				SharedPreferences sp = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
				SharedPreferences.Editor e = sp.edit();
				e.putInt(SP_NETWORK_TYPE, Con.this.networkType);
				e.commit();
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	public int getFeedUpdateInterval() {
		return feedUpdateInterval;
	}
	
	public void setFeedUpdateInterval(int feedUpdateInterval, final Context context) {
		this.feedUpdateInterval = feedUpdateInterval;

		Thread thread = new Thread() {
			@Override
			public void run() {
				SharedPreferences sp = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
				SharedPreferences.Editor e = sp.edit();
				e.putInt(SP_FEED_UPDATE_INTERVAL, Con.this.feedUpdateInterval);
				e.commit();
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	public boolean getWakeUpAlarm() {
		return wakeUpAlarm;
	}
	
	public void toggleWakeUpAlarm(final Context context) {
		wakeUpAlarm = !wakeUpAlarm;

		Thread thread = new Thread() {
			@Override
			public void run() {
				SharedPreferences sp = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
				SharedPreferences.Editor e = sp.edit();
				e.putBoolean(SP_WAKE_UP_ALARM, wakeUpAlarm);
				e.commit();
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	public void setAlarms(Context context) {
		// The same action and request code 0 on every call yield a matching PendingIntent, so with
		// FLAG_UPDATE_CURRENT each call replaces the previous alarm instead of adding another.
		Intent nextIntent = new Intent(context.getPackageName()+".FEED_UPDATE"); 
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();

		// set new alarms
		if (getBackgroundDownload()) {
			// With the default 6 hours the first broadcast is 6 hours from now, repeating every
			// 21,600,000 ms.
			calendar.add(Calendar.HOUR, feedUpdateInterval);
			// RTC_WAKEUP wakes the device to deliver; RTC waits until the device is next awake.
			if (wakeUpAlarm) {
				am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), ONE_HOUR*feedUpdateInterval, pendingIntent);
			} else {
				am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), ONE_HOUR*feedUpdateInterval, pendingIntent);
			}
		} else {
			// With background download off, a non-waking daily alarm is still scheduled, 24 hours
			// out.
			calendar.add(Calendar.HOUR, 24);
			am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), ONE_HOUR*24L, pendingIntent);
		}
	}
}
