/*
 * Opens Preferences from Mth's settings menu, changes each preference through the list UI, and
 * then checks each value in three places: the objects that apply it (Con, Cache, MoboTextUtils and
 * the AlarmManager schedule), the CelebPref shared preferences, and a second Preferences instance.
 * A final restarted Mth checks that full screen and the text-size magnifier take effect at start.
 * The helpers click rows by finding the Preference object in the ListView adapter, then pick list
 * values in the latest alert dialog.
 */
package com.callelin.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Settings screen: each preference is stored, shown again, and read where it takes effect. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The enabled Facebook password preference is taken as the sign that the stored settings have
	 * loaded.
	 */
	private static Preferences open(Intent intent) {
		Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		Harness.waitFor("the stored settings", () -> settings.findPreference("facebook_password_preference").isEnabled());
		return settings;
	}

	private static void click(Preferences settings, String key) {
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		// Rows are matched by identity with the Preference object; a key not in the list gets no
		// click.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference)
				shadowOf(list).performItemClick(i);
		Harness.waitFor("the change of " + key, () -> true);
	}

	private static void choose(Preferences settings, String key, String value) {
		click(settings, key);
		ListPreference list = (ListPreference) settings.findPreference(key);
		// The dialog item is chosen by the value's index in getEntryValues(); a value missing from
		// them gives index -1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(list.getEntryValues()).indexOf(value));
		Harness.waitFor(key + " set to " + value, () -> value.equals(list.getValue()));
	}

	@Test
	public void everySettingIsStoredTakesEffectAndShowsAgain() throws Exception {
		Mth mth = Harness.startMth();
		shadowOf(mth).clickMenuItem(R.id.settings);
		Preferences settings = open(shadowOf(mth).getNextStartedActivity());
		Context c = settings;

		choose(settings, c.getString(R.string.pref_key_max_cache_size), "250");
		choose(settings, "storage_delete_story_after_days_preference", "7");
		// The stored string "-100" is read back by UserNotify.Config as enabled, not time-based,
		// with value 100.
		choose(settings, "notify_on_updates_preference", "-100");
		choose(settings, "network_preference", c.getString(R.string.pref_network_wifi));
		choose(settings, "feed_update_interval_preference", c.getString(R.string.pref_update_2_hour));
		click(settings, "roaming_preference");
		click(settings, "wake_up_alarm_preference");
		choose(settings, "text_size_preference", "1.25");
		click(settings, "full_screen_preference");
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		choose(settings, "translate_preference", c.getString(R.string.pref_translate_never_show));

		Con con = Con.getInstance(c);
		assertEquals(250, Cache.getInstance(c).getMaxSize());
		// Wi-Fi maps to network type 1 and the 2-hour choice to interval 2.
		assertEquals(1, con.getNetworkType());
		assertEquals(2, con.getFeedUpdateInterval());
		assertFalse(con.getRoamingDownload());
		assertTrue(con.getWakeUpAlarm());
		// 2 hours is 7,200,000 ms between alarms.
		assertEquals(2 * 3600 * 1000L, shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getIntervalMs());
		assertEquals(1.25f, MoboTextUtils.getInstance(c).getSizeMagnifier(), 0);
		// The check is polled, so the shared-preference writes may land after the last dialog
		// closes.
		Harness.waitFor("the stored values", () -> {
			android.content.SharedPreferences sp = c.getSharedPreferences("CelebPref", 0);
			UserNotify.Config config = new UserNotify.Config(sp);
			return sp.getInt(Cache.CACHE_MAX_SIZE, 0) == 250 && "7".equals(sp.getString(Preferences.PREFERENCE_DELETE_STORIES_AFTER, ""))
					&& config.enabled && !config.timeBased && config.value == 100 && sp.getBoolean(Preferences.PREFERENCE_FULL_SCREEN, false)
					&& sp.getInt(Preferences.PREFERENCE_TRANSLATE, -1) == Preferences.TRANSLATE_SHOW_NEVER;
		});
		// Disabling background update turns background download off and moves the next alarm to 24
		// hours, 86,400,000 ms, although the 2-hour interval is still set.
		choose(settings, "background_update_enable_preference", c.getString(R.string.pref_disable));
		assertFalse(con.getBackgroundDownload());
		assertEquals(24 * 3600 * 1000L, shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getIntervalMs());

		// A new Preferences instance must show every stored value again.
		Preferences again = open(new Intent(c, Preferences.class));
		assertEquals("250", ((ListPreference) again.findPreference(c.getString(R.string.pref_key_max_cache_size))).getValue());
		assertEquals("7", ((ListPreference) again.findPreference("storage_delete_story_after_days_preference")).getValue());
		assertEquals("-100", ((ListPreference) again.findPreference("notify_on_updates_preference")).getValue());
		assertEquals(c.getString(R.string.pref_network_wifi), ((ListPreference) again.findPreference("network_preference")).getValue());
		assertEquals(c.getString(R.string.pref_update_2_hour), ((ListPreference) again.findPreference("feed_update_interval_preference")).getValue());
		assertEquals(c.getString(R.string.pref_disable), ((ListPreference) again.findPreference("background_update_enable_preference")).getValue());
		assertFalse(((CheckBoxPreference) again.findPreference("roaming_preference")).isChecked());
		assertTrue(((CheckBoxPreference) again.findPreference("wake_up_alarm_preference")).isChecked());
		assertEquals("1.25", ((ListPreference) again.findPreference("text_size_preference")).getValue());
		assertTrue(((CheckBoxPreference) again.findPreference("full_screen_preference")).isChecked());
		assertEquals(c.getString(R.string.pref_translate_never_show), ((ListPreference) again.findPreference("translate_preference")).getValue());

		// A new process applies the text size and full screen.
		Mth restarted = Harness.startMth();
		// FLAG_FULLSCREEN is tested as a bit within the window flags.
		assertTrue((restarted.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		Harness.rowTitles(restarted, 10);
		// Item 1 of the pivot adapter is cast to a Pivot, and the headline of the second story in
		// its row is read.
		Pivot planet = (Pivot) restarted.sf.getFeedBy().pivotAdapter.getItem(1);
		TextView headline = ((RowAdapter.FeedViewHolder) planet.rowViewHolder.hlv.getChildAt(1).getTag()).headline;
		// 13 sp is converted to pixels with the display metrics; multiplied by the 1.25 magnifier,
		// it must match the headline size within 0.01.
		float normal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, c.getResources().getDisplayMetrics());
		assertEquals(normal * 1.25f, headline.getTextSize(), 0.01);
	}
}
