/*
 * Runs a one-row loader for celeb 104, then reads the feeds database both directly and through SO
 * to check the stored story columns, its full-text entry and its celeb links. A second loader over
 * the same celeb must insert nothing and must leave the link count as it was. The last assertion
 * covers a status item whose celeb id is not numeric.
 */
package com.callelin.feeds;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a row load writes: the story, its search text and a link per celeb, once. */
@RunWith(RobolectricTestRunner.class)
public class RowLoaderTest {
	@Test
	public void storiesAreWrittenWithTheirCelebLinksAndNotTwice() throws Exception {
		Harness.freshProcess();
		Context context = RuntimeEnvironment.getApplication();
		SO so = SO.getInstance(context);
		Pivot curie = so.dbCelebs.getCeleb(104);

		// run() is called directly, so the load happens on the test thread and result is filled
		// before the asserts below read it.
		RowLoader.OneRowLoader loader = new RowLoader.OneRowLoader(curie, context, null);
		loader.run();

		// inserted counts rows newly written and total counts rows the load handled; on a fresh
		// database both are 2.
		assertEquals(2, loader.result.inserted);
		assertEquals(2, loader.result.total);
		// The raw columns are read with a separate read-only connection, apart from SO's
		// accessors.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("feeds").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select source_id, feedurl_id, display_type, title, synopsis, links, imgwidth, imgheight, celeb_ids"
				+ " from feed where rowid=5006", null);
		c.moveToFirst();
		assertEquals(12, c.getInt(0));
		assertEquals(5, c.getInt(1));
		assertEquals(11, c.getInt(2));
		assertEquals("Radium notebooks go on display", c.getString(3));
		// In the stored links markup the image URL keeps & escaped as &amp;, while getImage()
		// below returns it with a plain ampersand.
		assertEquals("<links><link fp=\"0\" lp=\"0\" url=\"http://127.0.0.1:18080/site/5006.html\"/><image height=\"200\" width=\"320\""
				+ " url=\"http://127.0.0.1:18080/img/radium.png?w=320&amp;h=200\"/></links>", c.getString(5));
		assertEquals(320, c.getInt(6));
		// celeb_ids is stored as text: a single id here.
		assertEquals("104", c.getString(8));
		c.close();
		assertEquals(1, so.getLong("select count(*) from ft_feed_text where ft_feed_text match 'radioactive'"));
		// There is one feed_celebs row per stored story of this celeb, so two.
		assertEquals(2, so.getLong("select count(*) from feed_celebs where celeb_id=104"));
		FeedItem item = so.getFeedItem(5006, context);
		assertEquals("http://127.0.0.1:18080/img/radium.png?w=320&h=200", item.getImage().url);
		assertEquals("Marie Curie", item.getCelebs()[0].name);

		// A new loader over the same celeb finds both stories already stored.
		loader = new RowLoader.OneRowLoader(curie, context, null);
		loader.run();
		assertEquals(0, loader.result.inserted);
		assertEquals(2, so.getLong("select count(*) from feed_celebs where celeb_id=104"));

		// A status whose celeb id is no number names no celeb, rather than an empty slot.
		assertEquals(0, new StatusItem.MoboStatusItem(1, 3, 0, "x104", "Status", null, context, "s", "t").getCelebs().length);
	}
}
