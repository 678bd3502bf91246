package com.callelin.feeds;

import android.content.Context;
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
	// TODO([H])
}
