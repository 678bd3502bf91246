/*
 * Exercises SO's on-disk state: getStatus reading the CelebPref flags and the files, the split of
 * an old single-file database into separate files, and recovery from a main file that is not a
 * database. Each test writes its preferences and files before the first SO.getInstance call,
 * because the split and the fresh download are only seen as effects of that call. Assertions then
 * go through SO's accessors and through direct reads of the split files.
 */
package com.callelin.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SO's database status, the split of an old single-file database, and a corrupt file. */
@RunWith(RobolectricTestRunner.class)
public class SOTest {
	private Context context;
	private SharedPreferences sp;
	/**
	 * main is the "feeds" database path; dir is its parent, where the side files celeb.db,
	 * sources.db and feedsource.db live.
	 */
	private File dir, main;

	@Before
	public void setUp() {
		Harness.freshProcess();
		context = RuntimeEnvironment.getApplication();
		sp = context.getSharedPreferences("CelebPref", 0);
		main = context.getDatabasePath("feeds");
		dir = main.getParentFile();
		// createNewFile and openOrCreateDatabase fail when the parent directory is missing, so it
		// is made first.
		dir.mkdirs();
	}

	/**
	 * Records a layout with path, directory and exists flag all pointing at main and dir.
	 */
	private void oldLayout() {
		sp.edit().putString("dbFilePath", main.getPath()).putString("dbDirectory", dir.getPath()).putBoolean("dbExists", true).commit();
	}

	@Test
	public void statusNeedsPathFlagFileDirectoryAndAllThreeSideFiles() throws Exception {
		// With nothing stored the status is DB_NOT_EXIST. A file plus a path still gives
		// DB_NOT_EXIST until the exists flag is set, which gives DB_V1_EXISTS.
		assertEquals(SO.DB_NOT_EXIST, SO.getStatus(context));
		main.createNewFile();
		sp.edit().putString("dbFilePath", main.getPath()).commit();
		assertEquals(SO.DB_NOT_EXIST, SO.getStatus(context));
		sp.edit().putBoolean("dbExists", true).commit();
		assertEquals(SO.DB_V1_EXISTS, SO.getStatus(context));
		// A directory with only two of the three side files stays DB_V1_EXISTS; the third file
		// makes it DB_V2_EXISTS.
		sp.edit().putString("dbDirectory", dir.getPath()).commit();
		new File(dir, "celeb.db").createNewFile();
		new File(dir, "sources.db").createNewFile();
		assertEquals(SO.DB_V1_EXISTS, SO.getStatus(context));
		new File(dir, "feedsource.db").createNewFile();
		assertEquals(SO.DB_V2_EXISTS, SO.getStatus(context));
		// Removing the main file drops back to DB_NOT_EXIST even though all side files remain.
		main.delete();
		assertEquals(SO.DB_NOT_EXIST, SO.getStatus(context));
	}

	@Test
	public void oldSingleFileIsSplitKeepingStoriesAndTheirCelebLinks() throws Exception {
		// Builds the single-file layout by hand: celeb, sources, feedsource, feed and an fts3 text
		// table, all in main.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(main, null);
		old.execSQL("CREATE TABLE celeb(_id INTEGER PRIMARY KEY, name TEXT, FB_pic_url TEXT)");
		old.execSQL("INSERT INTO celeb(rowid, name) VALUES (101, 'Ada Lovelace')");
		old.execSQL("CREATE TABLE sources(_id INTEGER PRIMARY KEY, name TEXT)");
		old.execSQL("INSERT INTO sources(rowid, name) VALUES (10, 'Daily Planet')");
		old.execSQL("CREATE TABLE feedsource(_id INTEGER PRIMARY KEY, name TEXT, icon_url TEXT)");
		old.execSQL("INSERT INTO feedsource(rowid, name) VALUES (3, 'Front Page')");
		old.execSQL("CREATE TABLE feed(text TEXT NOT NULL, pub_date INTEGER NOT NULL, links TEXT, display_type INTEGER NOT NULL DEFAULT 1,"
				+ " title TEXT, feedurl_id INTEGER NOT NULL, imgwidth INTEGER, imgheight INTEGER, source_id INTEGER NOT NULL, celeb_ids TEXT)");
		// Story 7 names celebs 101 and 102, and only 101 has a celeb row; story 8 has NULL
		// celeb_ids.
		old.execSQL("INSERT INTO feed(rowid, text, pub_date, title, feedurl_id, source_id, celeb_ids) VALUES (7, 'x', 100, 'Old story', 3, 10, '101,102')");
		old.execSQL("INSERT INTO feed(rowid, text, pub_date, title, feedurl_id, source_id, celeb_ids) VALUES (8, 'y', 90, 'No celebs', 3, 10, NULL)");
		old.execSQL("CREATE VIRTUAL TABLE ft_feed_text USING fts3(text TEXT, title TEXT)");
		old.execSQL("INSERT INTO ft_feed_text(rowid, text, title) VALUES (7, 'the synopsis', 'Old story')");
		old.close();
		// The oldest layout stored no directory.
		sp.edit().putString("dbFilePath", main.getPath()).putBoolean("dbExists", true).commit();

		SO so = SO.getInstance(context);

		assertEquals(SO.DB_V2_EXISTS, SO.getStatus(context));
		assertEquals("Ada Lovelace", so.dbCelebs.getCeleb(101).name);
		assertEquals("Daily Planet", so.dbSources.getSource(10).name);
		assertEquals("Front Page", so.dbFeedsource.getFeedsource(3).name);
		FeedItem story = so.getFeedItem(7, context);
		// The synopsis comes from the text column of the fts3 row with the same rowid, 7.
		assertEquals("the synopsis", story.synopsis);
		// Both ids in '101,102' become link rows, including 102, which has no celeb row.
		assertEquals(2, so.getLong("select count(*) from feed_celebs where feed_id=7"));
		SQLiteDatabase celebs = SQLiteDatabase.openDatabase(new File(dir, "celeb.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// After the split, celeb.db must not carry the feed table.
		assertEquals(0, celebs.rawQuery("select * from sqlite_master where name='feed'", null).getCount());
		celebs.close();
		// The split celeb file had no weights; they are fetched from the backend.
		Harness.waitFor("celeb weights", () -> SO.DbCelebs.maxWeight > 0.9f);
	}

	@Test
	public void corruptSingleFileIsDownloadedAgain() throws Exception {
		// The file exists but its bytes are not a SQLite database.
		try (FileOutputStream out = new FileOutputStream(main)) {
			out.write("this is not a database, just some bytes that are long enough to look like a header".getBytes());
		}
		oldLayout();

		SO so = SO.getInstance(context);

		// After getInstance the status is DB_V2_EXISTS, celeb 105 is known and the feed table is
		// empty.
		assertEquals(SO.DB_V2_EXISTS, SO.getStatus(context));
		assertEquals("Katherine Johnson", so.dbCelebs.getCeleb(105).name);
		assertEquals(0, so.getLong("select count(*) from feed"));
		// After resetDb the status is no longer V2, and getInstance returns a new object.
		SO.resetDb(context);
		assertFalse(SO.getStatus(context) == SO.DB_V2_EXISTS);
		assertTrue(SO.getInstance(context) != so);
	}
}
