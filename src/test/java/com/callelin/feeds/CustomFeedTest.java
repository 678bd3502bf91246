/*
 * Robolectric tests for feeds the user adds by URL, run against a test server at BASE. They cover
 * following a feed from the add menu and finding its stories in the row, and reading name, icon,
 * logo and language from RSS and Atom documents. They also check that reading a feed again inserts
 * nothing. Stories and custom sources are checked both in the database tables and through the
 * app's classes.
 */
package com.callelin.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.callelin.getfeed.Http;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Feeds added by their URL: read on the device, with their stories written once. */
@RunWith(RobolectricTestRunner.class)
public class CustomFeedTest {
	/**
	 * The test feed server; every feed and image URL below is built on it.
	 */
	private static final String BASE = "http://feeds.example:18080/";

	@Test
	public void feedTypedByUrlIsOfferedFollowedAndItsStoriesReachTheRow() throws Exception {
		Mth mth = Harness.startMth();
		SelPivot selPivot = FollowPivotTest.openSelector(mth, R.id.menuAdd, BASE + "feeds/harbor.rss");
		FollowPivotTest.pick(mth, selPivot, "Harbor Notes");

		long id = FollowPivotTest.rows(mth).get(0);
		// The new row's id must fall in the custom range, at or above SO.CUSTOM_ID_START.
		assertTrue(id >= SO.CUSTOM_ID_START);
		List<String> titles = Harness.rowTitles(mth, id);
		assertTrue(titles.toString(), titles.contains("Ferry timetable changes for winter") && titles.contains("Fish market moves to the old pier"));
		SO so = SO.getInstance(mth);
		// Both stories of harbor.rss are stored with display_type 12, and exactly one of them is
		// linked to celeb 103.
		assertEquals(2, so.getLong("select count(*) from feed where source_id=? and display_type=12", Long.toString(id)));
		assertEquals(1, so.getLong("select count(*) from feed_celebs fc, feed f where fc.feed_id=f.rowid and fc.celeb_id=103 and f.source_id=?",
				Long.toString(id)));
		Cursor c = mth.openOrCreateDatabase("feeds", 0, null).rawQuery("select links, imgwidth from feed where title='Ferry timetable changes for winter'", null);
		c.moveToFirst();
		// The stored links hold the image URL with & escaped as &amp;, and the stored width of 400
		// matches its w parameter.
		assertTrue(c.getString(0), c.getString(0).contains("url=\"" + BASE + "img/ferry.png?w=400&amp;h=300\""));
		assertEquals(400, c.getInt(1));
		c.close();
		Pivot.CustomSource cs = DbCustomSource.getInstance(mth).getCustomSource(id, mth);
		assertEquals(BASE + "feeds/harbor.rss", cs.feedUrl);
		assertEquals("en", cs.lang);
		// The new source is sent form-encoded, so the feed URL appears percent-encoded and the
		// space in the name as +.
		Harness.waitFor("the custom source sent", () -> Harness.calls("/celeb/geo/upd_custom_sources.php").contains(
				"rssUrl=http%3A%2F%2Ffeeds.example%3A18080%2Ffeeds%2Fharbor.rss&name=Harbor+Notes&iconUrl="));
	}

	@Test
	public void feedDetailsAreReadFromRssAndAtomAndOtherPagesAreRefused() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Pivot.CustomSource rss = AddPivotAdapter.getRssAtomDetails(Http.getXmlResponse(BASE + "feeds/harbor.rss", true, null), "r", context);
		// The RSS channel gives one image, used as both icon and logo, while the Atom feed below
		// has a separate icon and logo.
		assertEquals("Harbor Notes", rss.name);
		assertEquals(BASE + "img/harbor-notes.png?w=88&h=31", rss.getIcon());
		assertEquals(rss.getIcon(), rss.getLogo());
		assertEquals("en", rss.lang);
		Pivot.CustomSource atom = AddPivotAdapter.getRssAtomDetails(Http.getXmlResponse(BASE + "feeds/garden.atom", true, null), "a", context);
		assertEquals("Garden Journal", atom.name);
		assertEquals(BASE + "img/garden-icon.png?w=32&h=32", atom.getIcon());
		assertEquals(BASE + "img/garden-logo.png?w=200&h=60", atom.getLogo());
		assertEquals("en", atom.lang);
		// An HTML page is not a feed, so no details come back.
		assertNull(AddPivotAdapter.getRssAtomDetails(Http.getXmlResponse(BASE + "article/tulips.html", true, null), "p", context));
	}

	@Test
	public void aFeedReadTwiceKeepsOneCopyOfEachStory() throws Exception {
		Harness.freshProcess();
		Context context = RuntimeEnvironment.getApplication();
		SO so = SO.getInstance(context);
		Pivot.CustomSource garden = AddPivotAdapter.getRssAtomDetails(Http.getXmlResponse(BASE + "feeds/garden.atom", true, null),
				BASE + "feeds/garden.atom", context);
		garden.id = DbCustomSource.getInstance(context).addCustomSource(garden, context);

		// run is called directly on the test thread, and result.inserted counts only stories not
		// already stored.
		RowLoader.OneRowLoader loader = new RowLoader.OneRowLoader(garden, context, null);
		loader.run();
		assertEquals(2, loader.result.inserted);
		FeedItem story = so.getFeedItems("select rowid rowid, * from feed where source_id=" + garden.id + " order by pub_date desc", null, context)
				.stream().map(o -> (FeedItem) o).findFirst().get();
		assertEquals("Planting tulips before the frost", story.title);
		assertTrue(story.synopsis.startsWith("Tulip bulbs want a few weeks in cold soil"));
		// An identity check: the story refers to the same source object that DbCustomSource
		// returns.
		assertTrue(story.getFs() == DbCustomSource.getInstance(context).getCustomSource(garden.id, context));
		assertEquals(480, so.getLong("select imgwidth from feed where title='Pruning roses in late winter'")); // its enclosure link

		loader = new RowLoader.OneRowLoader(garden, context, null);
		loader.run();
		// The second pass finds both stories already stored, so nothing is inserted and the count
		// stays at 2.
		assertEquals(0, loader.result.inserted);
		assertEquals(2, so.getLong("select count(*) from feed where source_id=?", Long.toString(garden.id)));

		// A feed of a single story stores it too.
		Pivot.CustomSource pier = AddPivotAdapter.getRssAtomDetails(Http.getXmlResponse(BASE + "feeds/pier.rss", true, null),
				BASE + "feeds/pier.rss", context);
		pier.id = DbCustomSource.getInstance(context).addCustomSource(pier, context);
		loader = new RowLoader.OneRowLoader(pier, context, null);
		loader.run();
		// A feed with one entry inserts its one story.
		assertEquals(1, loader.result.inserted);
	}
}
