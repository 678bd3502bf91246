package com.callelin.feeds;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Tells the user of new stories after a background update, as the notification setting says.
 */
public class UserNotify {
	/**
	 * The notification setting: off, after a number of hours (timeBased), or after a number of
	 * new stories.
	 */
	public static class Config {
		private static final String SP_ENABLED = "notifyEnabled", SP_TIME_BASED = "notifyTimeBased", SP_VALUE = "notifyValue";
		public boolean enabled;
		public boolean timeBased;
		public int value;

		public Config(SharedPreferences sp) {
			enabled = sp.getBoolean(SP_ENABLED, false);
			timeBased = sp.getBoolean(SP_TIME_BASED, true);
			value = sp.getInt(SP_VALUE, 6);
		}

		public void save(Context context) {
			context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE).edit().putBoolean(SP_ENABLED, enabled)
					.putBoolean(SP_TIME_BASED, timeBased).putInt(SP_VALUE, value).commit();
		}
	}

	private static final String SP_NEW = "notifyNewStories", SP_SINCE = "notifySince";
	private static final int NOTIFICATION = 1;
	private static final long HOUR = 3600 * 1000;

	/**
	 * Adds the stories a background update brought to those not yet seen, and tells of them when
	 * the setting says: once they number value, or once the first has waited value hours.
	 */
	static void storiesArrived(Context context, int count) {
		// Config reads the same "CelebPref" file that Config.save writes.
		SharedPreferences sp = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
		// Stories not yet notified, carried over between updates and reset to 0 once notified or
		// seen.
		int unseen = sp.getInt(SP_NEW, 0) + count;
		long now = System.currentTimeMillis();
		// The waiting time starts with the first unseen story: a stored 0 means no start yet. It
		// stays 0 while nothing is unseen.
		long since = unseen > 0 && sp.getLong(SP_SINCE, 0) == 0 ? now : sp.getLong(SP_SINCE, 0);
		Config config = new Config(sp);
		// value * HOUR is computed as a long, so 6 hours gives 21,600,000 ms with no int overflow.
		// In count mode, value 6 notifies at the sixth unseen story.
		if (config.enabled && unseen > 0 && (config.timeBased ? now - since >= config.value * HOUR : unseen >= config.value)) {
			PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, Mth.class), 0);
			Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.app_icon)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(context.getString(R.string.usernotify_stories_arrived).replace("VALUE", Integer.toString(unseen)))
					.setContentIntent(open).setAutoCancel(true).build();
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION, notification);
			// After notifying, the count and the wait start again from nothing.
			unseen = 0;
			since = 0;
		}
		// Always written back, including the reset state after a notification.
		sp.edit().putInt(SP_NEW, unseen).putLong(SP_SINCE, since).commit();
	}

	/** The user is looking at the stories: the count starts again and the notification goes. */
	static void seen(Context context) {
		// Both keys go back to 0, so the next arrival starts a new wait.
		context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE).edit().putInt(SP_NEW, 0).putLong(SP_SINCE, 0).commit();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION);
	}
}
