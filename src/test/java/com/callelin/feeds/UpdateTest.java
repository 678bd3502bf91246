/*
 * Drives the app's update paths end to end in Robolectric. Each test posts stories to a local test
 * server, and then either a FEED_UPDATE broadcast or the refresh menu item makes the app fetch
 * them. The results are read from the database, the CelebPref shared preferences and the shadowed
 * NotificationManager. The update helper sends the broadcast and then takes one of two paths. When
 * a fetch is expected it waits for the posted story's row. Otherwise it checks that the feed
 * endpoint's call count did not change.
 */
package com.callelin.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Refresh, the FEED_UPDATE background update, its notification and the removal of old stories. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/** Posts a story to the backend stand-in's Science Today (site 12); returns its id. */
	private static long postStory(String title) throws Exception {
		// The server answers with the new story's id as text. The title and text are URL-encoded
		// so that spaces and punctuation survive the query string.
		try (InputStream in = new URL("http://127.0.0.1:18080/stub/story?feedsource=5&title=" + URLEncoder.encode(title, "UTF-8")
				+ "&text=" + URLEncoder.encode("New today: " + title, "UTF-8")).openStream()) {
			// trim removes surrounding whitespace such as a trailing newline, which would make
			// parseLong throw NumberFormatException.
			return Long.parseLong(new String(in.readAllBytes()).trim());
		}
	}

	private static List<Notification> notifications(Context c) {
		// The shadow lists the notifications that are still posted, so the test cancels all of
		// them before each step that counts them.
		return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static void update(Mth mth, SO so, long storyId, boolean fetched) throws Exception {
		// The call count read before the broadcast lets the no-fetch case show that no feed
		// request was made.
		String before = Harness.calls("/celeb/geo/pivot_feed.php");
		mth.getApplicationContext().sendBroadcast(new Intent("com.callelin.feeds.FEED_UPDATE"));
		if (fetched) {
			// The fetch counts as done once the id returned by postStory appears as a feed rowid.
			Harness.waitFor("the story stored", () -> so.getLong("select count(*) from feed where rowid=?", Long.toString(storyId)) == 1);
		} else {
			// No row can mark the end of work that should not happen, so a fixed pause gives it
			// time to run. The call count must then equal the earlier one.
			Thread.sleep(1500);
			Harness.waitFor("the queue", () -> true);
			assertEquals(before, Harness.calls("/celeb/geo/pivot_feed.php"));
		}
	}

	@Test
	public void backgroundUpdateStoresNewStoriesAndNotifiesAsTheSettingSays() throws Exception {
		Mth mth = Harness.startMth();
		Harness.rowTitles(mth, 10);
		SO so = SO.getInstance(mth);
		SharedPreferences sp = mth.getSharedPreferences("CelebPref", 0);
		// With timeBased false, value is the number of unseen stories needed before a
		// notification, here 2.
		UserNotify.Config config = new UserNotify.Config(sp);
		config.enabled = true;
		config.timeBased = false;
		config.value = 2;
		config.save(mth);

		update(mth, so, postStory("Tram line reopens"), true);
		// The first story only raises the unseen counter to 1, below the threshold of 2.
		Harness.waitFor("one unseen story", () -> sp.getInt("notifyNewStories", 0) == 1);
		assertEquals(0, notifications(mth).size()); // one story, fewer than two
		update(mth, so, postStory("Museum night sells out"), true);
		// The second story brings the counter to 2, which meets the threshold, so one notification
		// counting both stories is posted.
		Harness.waitFor("the notification", () -> notifications(mth).size() == 1);
		assertEquals("2 new stories", shadowOf(notifications(mth).get(0)).getContentText());
		// The notification opens the rows, which show the new stories.
		Mth opened = Harness.openMth(shadowOf(notifications(mth).get(0).contentIntent).getSavedIntent());
		List<String> titles = Harness.rowTitles(opened, 12);
		assertTrue(titles.toString(), titles.containsAll(List.of("Tram line reopens", "Museum night sells out")));

		config.timeBased = true;
		config.value = 6;
		config.save(mth);
		((NotificationManager) mth.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		update(mth, so, postStory("Snow expected at the weekend"), true);
		// The counter reads 1 here, not 3, so it started again from zero after the earlier
		// notification.
		Harness.waitFor("one unseen story", () -> sp.getInt("notifyNewStories", 0) == 1);
		assertEquals(0, notifications(mth).size()); // the story waited less than six hours
		// notifySince set seven hours back puts the wait past the six hours configured. The next
		// story then posts a notification for both unseen stories.
		sp.edit().putLong("notifySince", System.currentTimeMillis() - 7 * 3600 * 1000L).commit();
		update(mth, so, postStory("Harbor lights switched on"), true);
		Harness.waitFor("the notification", () -> notifications(mth).size() == 1);
		assertEquals("2 new stories", shadowOf(notifications(mth).get(0)).getContentText());

		// With notifications disabled the counter still rises to 1, but nothing is posted.
		config.enabled = false;
		config.save(mth);
		((NotificationManager) mth.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		update(mth, so, postStory("Bakery wins a prize"), true);
		Harness.waitFor("one unseen story", () -> sp.getInt("notifyNewStories", 0) == 1);
		assertEquals(0, notifications(mth).size());

		// With this background-download setting the broadcast must not reach the feed endpoint at
		// all.
		Con.getInstance(mth).setBackgroundDownload(1, mth);
		update(mth, so, postStory("Nobody fetches this"), false);
	}

	@Test
	public void refreshFromTheMenuFillsRowsAndDropsStoriesOlderThanTheDaysKept() throws Exception {
		Mth mth = Harness.startMth();
		Harness.rowTitles(mth, 10);
		SO so = SO.getInstance(mth);
		// Ten days ago in Unix seconds, beyond the seven days kept that is set below.
		String old = Long.toString(System.currentTimeMillis() / 1000 - 10 * 24 * 3600);
		// Rowid 42 is written to all three story tables (feed, feed_celebs and the full-text
		// table), so the test can check that the removal clears each one.
		so.execute("insert into feed(rowid, text, pub_date, title, feedurl_id, source_id, display_type) values (42, 'x', ?, 'Old', 5, 12, 11)", old);
		so.execute("insert into feed_celebs(celeb_id, pub_date, feed_id) values (101, ?, 42)", old);
		so.execute("insert into ft_feed_text(rowid, text, title) values (42, 'x', 'Old')");
		mth.getSharedPreferences("CelebPref", 0).edit().putString(Preferences.PREFERENCE_DELETE_STORIES_AFTER, "7").commit();
		long id = postStory("Bridge design chosen");

		// This single menu action must both fetch new stories and remove those older than the days
		// kept.
		shadowOf(mth).clickMenuItem(R.id.refreshfeed);

		Harness.waitFor("the new story in its row", () -> Harness.rowTitles(mth, 12).contains("Bridge design chosen"));
		Harness.waitFor("the old story gone", () -> so.getLong("select count(*) from feed where rowid=42") == 0);
		assertEquals(0, so.getLong("select count(*) from feed_celebs where feed_id=42"));
		assertEquals(0, so.getLong("select count(*) from ft_feed_text where rowid=42"));
		assertTrue(so.getLong("select count(*) from feed where rowid=?", Long.toString(id)) == 1);
	}
}
