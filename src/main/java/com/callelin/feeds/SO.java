package com.callelin.feeds;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.os.StatFs;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.callelin.getfeed.Utils;
import com.callelin.widget.G;
import com.callelin.widget.MoboHttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SyncFailedException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.xml.sax.Attributes;

/**
 * Singleton owning the feed database and the three side-database helpers; the private constructor
 * is reached only through getInstance.
 */
public class SO {
	/**
	 * Shared instance; resetDb sets it to null so the next getInstance builds and checks
	 * everything again.
	 */
	private static SO ref;
	/**
	 * The same value appears as the literal threshold in migrateMistakes' "source_id >=1000000"
	 * update.
	 */
	public static final int CUSTOM_ID_START = 1000000;
	/**
	 * Path of the feed database file. It comes from preferences or the app's database path, and
	 * moveDb replaces it when the file lived on external storage.
	 */
	private String dbFilePath;
	/**
	 * Open handle, null until getDb or copyDb opens it; moveDb sets it back to null so the next
	 * getDb reopens at the new path.
	 */
	private SQLiteDatabase db;
	/**
	 * Preference flag that lets migrateMistakes run its row rewrite once; copyDb sets it for a
	 * freshly downloaded database.
	 */
	private static final String KEY_MISTAKES_MIGRATED = "KEY_MISTAKES_MIGRATED";
	/**
	 * Serialises writers (execute, bulkUpdate) with moveDb. Readers go through getDb without
	 * taking it.
	 */
	private ReentrantLock dbLock = new ReentrantLock();

	private static final String DATABASE_NAME = "feeds";
	private static final String KEY_DB_FILE_PATH = "dbFilePath";
	/**
	 * Results of getStatus; the constructor downloads on DB_NOT_EXIST, splits on DB_V1_EXISTS and
	 * does neither on DB_V2_EXISTS.
	 */
	public static final int DB_NOT_EXIST = 0, DB_V1_EXISTS = 1, DB_V2_EXISTS = 2;
	/**
	 * Directory holding celeb.db, sources.db and feedsource.db; each helper builds its own path
	 * from this value when constructed.
	 */
	private static final String DB_DIRECTORY_KEY = "dbDirectory";
	/**
	 * Set to true by copyDb and to false by resetDb; getStatus reports DB_NOT_EXIST while it is
	 * false, whatever files exist.
	 */
	private static final String PREF_DB_EXISTS = "dbExists";
	/**
	 * Set by getDb when the feed table has a datetime column; nothing here sets it back to false.
	 */
	public boolean datetimeExists = false;
	public DbCelebs dbCelebs;
	public DbSources dbSources;
	public DbFeedsource dbFeedsource;
	/**
	 * Bytes per megabyte, used by moveDb to compare free space with the database size.
	 */
	public static final int ONE_MB = 1024 * 1024;

	/**
	 * Raised by downloadFile when the downloaded file cannot be synced to disk.
	 */
	public static final class WriteFailedException extends Exception {
		public WriteFailedException(String string) {
			super(string);
		}
	}

	/**
	 * Builds the instance in a fixed order: fix paths in preferences, build the helpers from those
	 * paths, bring the files to the current layout, then move them off external storage.
	 */
	private SO(Context context, ProgressDialog pd) throws WriteFailedException, IOException {
		// First run: no path stored yet, so the app's own database path is chosen and both it and
		// its directory are recorded before anything reads them.
		SharedPreferences sp = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
		dbFilePath = sp.getString(KEY_DB_FILE_PATH, null);
		if (dbFilePath == null) {
			dbFilePath = context.getDatabasePath(DATABASE_NAME).getPath();
			File dbDirectory = new File(dbFilePath).getParentFile();
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(KEY_DB_FILE_PATH, dbFilePath);
			editor.putString(DB_DIRECTORY_KEY, dbDirectory.getAbsolutePath());
			editor.commit();
		}
		// A database made by the single-file layout has no directory key yet. Recording it here,
		// before the side helpers are built, gives them a real directory.
		if (sp.getBoolean(PREF_DB_EXISTS, false) && (new File(dbFilePath).exists())) {
			String dbDirectoryPath = sp.getString(DB_DIRECTORY_KEY, null);
			if (dbDirectoryPath == null) {
				File dbDirectory = new File(dbFilePath).getParentFile();
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(DB_DIRECTORY_KEY, dbDirectory.getAbsolutePath());
				editor.commit();
			}
		}
		// The helpers read DB_DIRECTORY_KEY now; with directory /d the celeb path becomes
		// /d/celeb.db, so these calls must follow the preference writes above.
		dbCelebs = new DbCelebs(sp);
		dbSources = new DbSources(sp);
		dbFeedsource = new DbFeedsource(sp);

		// A V1 layout is split into side files; if that fails with an SQLiteException, copyDb
		// downloads fresh side files and recreates the feed table empty.
		int dbStatus = getStatus(context);
		if (dbStatus == DB_NOT_EXIST) {
			copyDb(context, pd);
		} else if (dbStatus == DB_V1_EXISTS) {
			try {
				upgrade(context, pd);
			} catch (SQLiteException e) {
				copyDb(context, pd);
			}
		}
		// Runs on every construction but does work only when the feed file lies under external
		// storage.
		moveDb(context, pd);
	}

	/**
	 * Same as the two-argument form with no progress dialog.
	 */
	public static SO getInstance(Context context) throws WriteFailedException,
			IOException {
		return getInstance(context, (ProgressDialog) null);
	}
	/**
	 * Synchronized so concurrent first calls construct only one instance; once it exists, context
	 * and pd are ignored.
	 */
	public synchronized static SO getInstance(Context context, ProgressDialog pd) throws WriteFailedException,
			IOException {
		// Construction can throw; ref then stays null and the next call tries again from the
		// start.
		if (ref == null)
			ref = new SO(context, pd);

		return ref;
	}

	/**
	 * Reads the layout from preferences and the disk without opening any database.
	 */
	public static int getStatus(Context context) {
		SharedPreferences sp = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
		String celebDbFilePath = sp.getString(KEY_DB_FILE_PATH, null);

		// Any of a missing path, a false exists flag or a missing feed file means a fresh download
		// is needed.
		if ((celebDbFilePath == null) || !sp.getBoolean(PREF_DB_EXISTS, false) || !(new File(celebDbFilePath)).exists())
			return DB_NOT_EXIST;

		// Example: path stored, flag true and feed file present, but no directory key, which means
		// the single-file layout, so V1.
		String dbDirectoryPath = sp.getString(DB_DIRECTORY_KEY, null);
		if (dbDirectoryPath == null)
			return DB_V1_EXISTS;
		// All three side files must be present for V2; if even one is missing the result is V1, so
		// upgrade rebuilds only the missing ones.
		if ((new File(dbDirectoryPath + "/celeb.db")).exists() && (new File(dbDirectoryPath + "/sources.db")).exists()
				&& (new File(dbDirectoryPath + "/feedsource.db")).exists()) {
			return DB_V2_EXISTS;
		}

		return DB_V1_EXISTS;
	}

	/**
	 * Rewrites feed rows once. The flag is stored only after both updates succeed, so a failure
	 * leaves it false and the rewrite is tried again on the next call.
	 */
	public void  migrateMistakes(SharedPreferences sp) {
		if (sp.getBoolean(KEY_MISTAKES_MIGRATED, false) == false){
			SQLiteDatabase db = getDb();
            try {
                // For rows with source_id 2 and feedurl_id not 2, the old feedurl_id value moves
                // into celeb_ids before feedurl_id is set to 2.
                db.execSQL("update feed set celeb_ids=feedurl_id, feedurl_id=2, display_type=13 where source_id=2 and feedurl_id !=2");
                db.execSQL("update feed set display_type=12 where source_id >=1000000");
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(KEY_MISTAKES_MIGRATED, true);
                editor.commit();
            } catch (Exception e) {
            }
		}
	}
	
	/**
	 * Forces a rebuild: clearing the singleton and the exists flag makes the next getInstance see
	 * DB_NOT_EXIST and download again.
	 */
	public static void resetDb(Context context) {
		ref = null;
		SharedPreferences.Editor editor = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE).edit();
		editor.putBoolean(PREF_DB_EXISTS, false);
		editor.commit();
	}

	/**
	 * Fetches the three gzip side files into the feed file's directory, then creates the feed
	 * database with an empty feed table, its index table and its full-text table.
	 */
	private void copyDb(Context context, ProgressDialog pd) throws WriteFailedException, IOException {
		// The side files go next to the feed file, which is also where getStatus and the helpers
		// look for them.
		String dbDirectoryPath = new File(dbFilePath).getParent();
		new File(dbFilePath).getParentFile().mkdirs();
		MoboHttp http = new MoboHttp(context);
		// Progress targets climb 40, 60, 80 so the dialog advances with each file.
		downloadFile(http.getData("dbs/celeb.db.gz"), new File(dbDirectoryPath + "/celeb.db"), pd, 40);
		downloadFile(http.getData("dbs/feedsource.db.gz"), new File(dbDirectoryPath + "/feedsource.db"), pd, 60);
		downloadFile(http.getData("dbs/sources.db.gz"), new File(dbDirectoryPath + "/sources.db"), pd, 80);
		// After a failed upgrade, db may already be open from upgrade's getDb call and is reused;
		// otherwise the file is created if needed.
		if (this.db == null) {
			db = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.CREATE_IF_NECESSARY
					| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			db.setLockingEnabled(false);
			db.execSQL("PRAGMA ignore_check_constraints=ON");
			db.rawQuery("PRAGMA journal_mode=OFF", null).close();
			db.execSQL("PRAGMA read_uncommitted=ON");
			db.execSQL("PRAGMA synchronous=OFF;");
		}
		// Dropping before creating means the feed table is always empty after copyDb, even when an
		// older table existed.
		db.execSQL("DROP TABLE IF EXISTS feed");
		db.execSQL("CREATE TABLE IF NOT EXISTS feed (text TEXT NOT NULL,pub_date INTEGER NOT NULL,links TEXT,"
				+ "display_type INTEGER NOT NULL DEFAULT (1),title TEXT,feedurl_id INTEGER NOT NULL,"
				+ "imgwidth INTEGER NOT NULL DEFAULT (-1),imgheight INTEGER NOT NULL DEFAULT (-1),source_id INTEGER NOT NULL,"
				+ "synopsis TEXT,celeb_ids TEXT,fb_message TEXT,fb_comments TEXT)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_feed_source_date on feed (source_id, pub_date)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_pub_date on feed (pub_date DESC)");
		// One row per pair of celeb id and feed row, copying pub_date so the index can serve
		// date-ordered lookups per celeb.
		db.execSQL("CREATE TABLE IF NOT EXISTS feed_celebs(celeb_id INTEGER,"
				+ "pub_date INTEGER,feed_id INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_feed_celebs on feed_celebs (celeb_id, pub_date, feed_id)");
		// This statement has no IF NOT EXISTS, so the "already exists" error is recognised by its
		// message and any other SQLiteException is rethrown.
		try{			
		db.execSQL("CREATE VIRTUAL TABLE ft_feed_text USING fts3(text TEXT, title TEXT)");
		} catch (SQLiteException e) {
			if (e.getMessage().contains("table ft_feed_text already exists")){
				// ignore: the table is already there
			} else 
				throw e;
		}
		
		// Marks the database as present. The mistakes flag is set too because a new feed table has
		// no old rows to rewrite.
		SharedPreferences sp = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(PREF_DB_EXISTS, true);
		editor.putBoolean(KEY_MISTAKES_MIGRATED, true);
		editor.commit();
	}

	/**
	 * Unzips the entity into dbFile with a 5 KB buffer and moves the dialog only 30% of the way
	 * from its current value toward pdEnd.
	 */
	private void downloadFile(HttpEntity entity, File dbFile, ProgressDialog pd, int pdEnd) throws IOException,
			WriteFailedException {
		// A null entity means the download failed; the exception names the target file.
		if (entity == null)
			throw new IOException("Could not download file: " + dbFile.getName());

		// The entity's reported length is the divisor for progress while readTillNow counts
		// unzipped bytes.
		long fileSize = entity.getContentLength();
		GZIPInputStream gz = new GZIPInputStream(entity.getContent());
		int readTillNow = 0;
		File parent = dbFile.getParentFile();
		if (parent != null)
			parent.mkdirs();
		FileOutputStream fos = new FileOutputStream(dbFile);

		int pdStart = 0;
		float factor = 0;
		if (pd != null) {
			pdStart = pd.getProgress();
			// Example: progress at 0 and pdEnd 40 give factor 12, so the bar moves from 0 to at
			// most 12 across this file.
			factor = (float) ((pdEnd - pdStart) * 0.3);
		}
		int read = 0;
		byte[] bytes = new byte[5 * 1024];
		while ((read = gz.read(bytes)) != -1) {
			fos.write(bytes, 0, read);
			if (pd != null) {
				readTillNow += read;
				pd.setProgress(pdStart + Math.round((((float) readTillNow) / fileSize) * factor));
			}
		}
		// The data is flushed and synced so it is on disk before SQLite opens it; a sync failure
		// becomes WriteFailedException, and the finally block closes both streams.
		fos.flush();
		try {
			fos.getFD().sync();
		} catch (SyncFailedException e) {
			throw new WriteFailedException("Could not write Database -- SyncFailedException");
		} finally {
			fos.close();
			gz.close();
		}

	}

	/**
	 * Frees space by deleting the plain files directly inside the app's cache directory;
	 * subdirectories and their contents are kept.
	 */
	private void emptyCache(Context context) {
		File dir = new File(context.getCacheDir().getAbsolutePath() + "/");
		if (dir.exists()) {
			String[] info = dir.list();
			for (int i = 0; i < info.length; i++) {
				File n = new File(dir + File.separator + info[i]);
				if ((n.isFile()))
					n.delete();
			}
		}
		return;
	}

	/**
	 * Copies the feed and side databases from external storage into the app's database directory
	 * and points preferences and handles at the copies.
	 */
	private void moveDb(Context context, ProgressDialog pd) throws IOException {
		// The location test is a substring match of the external storage path against the stored
		// file path.
		if (dbFilePath.contains(Environment.getExternalStorageDirectory().getPath())) {
			try {
				// Vacuum shrinks the file before it is copied; it runs through getDb, so the
				// schema fixes are applied to the old file first. Any SQLiteException here is
				// reported as corruption.
				execute("vacuum");
			} catch (SQLiteException e) {
				throw new SQLiteDatabaseCorruptException();
			}

			File curDbFile = new File(dbFilePath);

			// Free space is measured on the data partition, where the copies will go.
			StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
			double availableSpace = ((double) statFs.getAvailableBlocks() * (double) statFs.getBlockSize()) / ONE_MB;
			// Example: 20 MB free and a 17 MB file leave 3, which is below 5, so the cache is
			// emptied. The file size uses whole-megabyte integer division, so 17.9 MB counts as
			// 17.
			if ((availableSpace - curDbFile.length() / (ONE_MB)) < 5) {
				emptyCache(context);
			}
			// Held across all copies so no execute or bulkUpdate writes to the old file while it
			// is being copied.
			dbLock.lock();
			try {
				// Progress targets run 70 for the feed file, 80 for celeb, 90 for feedsource and
				// 99 for sources.
				String newFilePath = context.getDatabasePath(DATABASE_NAME).getPath();
				makeCopyOfOldDb(dbFilePath, newFilePath, context, 70, pd);

				String newDbDirectoryPath = new File(newFilePath).getParent();
				dbCelebs.moveDb(newDbDirectoryPath, context, pd);
				dbFeedsource.moveDb(newDbDirectoryPath, context, pd);
				dbSources.moveDb(newDbDirectoryPath, context, pd);

				// Paths change only after all four copies succeed; if a copy throws, preferences
				// still point at the old location.
				dbFilePath = newFilePath;
				SharedPreferences sp = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(KEY_DB_FILE_PATH, dbFilePath);
				editor.putString(DB_DIRECTORY_KEY, newDbDirectoryPath);
				editor.commit();
				// Dropping the handle makes the next getDb open the copy. The files at the old
				// location are left in place.
				this.db = null;
			} finally {
				dbLock.unlock();
			}
		}
	}

	/**
	 * Opens the feed database on first use or after it was closed or moved, and brings its schema
	 * up to date on each such open.
	 */
	private synchronized SQLiteDatabase getDb() {
		if (this.db == null || !db.isOpen()) {
			db = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READWRITE
					| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			db.setLockingEnabled(false);
			db.execSQL("PRAGMA ignore_check_constraints=ON");
			db.rawQuery("PRAGMA journal_mode=OFF", null).close();
			db.execSQL("PRAGMA read_uncommitted=ON");
			db.execSQL("PRAGMA synchronous=OFF");
			// These tables belong to the side files; a feed file copied from the single-file
			// layout still holds them, so they are dropped here.
			db.execSQL("drop table if exists celeb");
			db.execSQL("drop table if exists celeb_follow");
			db.execSQL("drop table if exists feedsource");
			db.execSQL("drop table if exists ft_celeb");
			db.execSQL("drop table if exists ft_sources");
			db.execSQL("drop table if exists source_follow");
			db.execSQL("drop table if exists sources");
			// The index is recreated if missing and the idx_source index is removed.
			db.execSQL("CREATE INDEX if not exists idx_feed_source_date on feed (source_id, pub_date)");
			db.execSQL("DROP INDEX if exists idx_source");

			boolean synopsisExists = false;
			boolean fbFieldsExists = false;
			Cursor c = db.rawQuery("PRAGMA table_info(feed)", null);
			while (c.moveToNext()) {
				if (c.getString(c.getColumnIndex("name")).equalsIgnoreCase("synopsis")) {
					synopsisExists = true;
				}
				if (c.getString(c.getColumnIndex("name")).equalsIgnoreCase("datetime")) {
					datetimeExists = true;
				}
				if (c.getString(c.getColumnIndex("name")).equalsIgnoreCase("fb_message")) {
					fbFieldsExists = true;
				}
			}
			c.close();
			// A missing synopsis column is added and filled from ft_feed_text by matching rowid.
			if (synopsisExists == false) {
				db.execSQL("ALTER TABLE feed ADD COLUMN synopsis TEXT");
				db.execSQL("update feed set synopsis=(select text from ft_feed_text where feed.rowid=ft_feed_text.rowid)");
			}
			// The two fb columns are added together; finding fb_message is taken to mean both
			// exist.
			if (fbFieldsExists == false) {
				db.execSQL("ALTER TABLE feed ADD COLUMN fb_message TEXT");
				db.execSQL("ALTER TABLE feed ADD COLUMN fb_comments TEXT");
			}

			// feed_celebs is built only when sqlite_master has no table by that name.
			c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' " + "AND name='feed_celebs'", null);
			if (c.moveToNext() == false) {
				db.execSQL("CREATE TABLE IF NOT EXISTS feed_celebs(celeb_id INTEGER,"
						+ "pub_date INTEGER,feed_id INTEGER)");
				db.execSQL("CREATE INDEX IF NOT EXISTS idx_feed_celebs on feed_celebs (celeb_id, pub_date, feed_id)");
				db.execSQL("DROP TABLE IF EXISTS ft_feed_celebs");
				// Example: a feed row with rowid 40, celeb_ids "5,12" and pub_date P gives two
				// rows, (40, 5, P) and (40, 12, P).
				Cursor feedCelebs = db.rawQuery("select rowid rowid, celeb_ids, pub_date from feed", null);
				// A single compiled statement is rebound and run for every pair.
				SQLiteStatement ins = db
						.compileStatement("insert into feed_celebs (feed_id, celeb_id, pub_date) values (?,?,?)");
				// All inserts go into one transaction, so the table fills in one commit.
				db.beginTransaction();
				try {
					while (feedCelebs.moveToNext()) {
						// A row without celeb ids has no entries.
						if (feedCelebs.isNull(feedCelebs.getColumnIndex("celeb_ids")))
							continue;
						// A part that is not a number makes parseLong throw; the catch below skips
						// that part and keeps going.
						String[] arrCelebs = feedCelebs.getString(feedCelebs.getColumnIndex("celeb_ids")).split(",");
						for (int i = 0; i < arrCelebs.length; i++) {
							try {
								ins.bindLong(1, feedCelebs.getLong(feedCelebs.getColumnIndex("rowid")));
								ins.bindLong(2, Long.parseLong(arrCelebs[i]));
								ins.bindLong(3, feedCelebs.getLong(feedCelebs.getColumnIndex("pub_date")));
								ins.execute();
							} catch (Exception e) {
							}
						}
					}
					// Commits even if some pairs were skipped.
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					feedCelebs.close();
				}
			}
			c.close();
		}
		return db;
	}

	/**
	 * Runs a caller-built SQL string and turns each row into an item class chosen by its
	 * display_type; rows with any other type are left out of the list.
	 */
	public ArrayList<Object> getFeedItems(String query, Pattern wordPattern, Context context) {
		ArrayList<Object> retVal = new ArrayList<Object>();
		SQLiteDatabase db = getDb();
		Cursor cursor = db.rawQuery(query, null);
		try {
			while (cursor.moveToNext()) {
				// The query must return a display_type column, or getColumnIndexOrThrow throws
				// before any row is read.
				switch (cursor.getInt(cursor.getColumnIndexOrThrow("display_type"))) {
				case FeedItem.DISPLAY_TYPE_MOBO_STATUS:
					retVal.add(new StatusItem.MoboStatusItem(cursor, context, wordPattern));
					break;
				case FeedItem.DISPLAY_TYPE_TW_CELEB_STATUS:
					retVal.add(new StatusItem.TwCelebStatusItem(cursor, context, wordPattern));
					break;
				case FeedItem.DISPLAY_TYPE_FB_CELEB_STATUS:
					retVal.add(new StatusItem.FbCelebStatusItem(cursor, context, wordPattern));
					break;
				case FeedItem.DISPLAY_TYPE_MOBO_RSS:
					retVal.add(new RssItem.MoboRssItem(cursor, context, wordPattern));
					break;
				case FeedItem.DISPLAY_TYPE_CUSTOM_RSS:
					retVal.add(new RssItem.CustomRssItem(cursor, context, wordPattern));
					break;
				case FeedItem.DISPLAY_TYPE_FB_FRIEND_LINK_RSS:
					retVal.add(new RssItem.FbFriendLinkRssItem(cursor, context, wordPattern));
					break;
				}
			}
		} finally {
			// Errors while closing the cursor are ignored so they cannot replace the list being
			// returned.
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return retVal;
	}

	/***
	 * returns true if more items are present in the query.
	 */
	public boolean isMoreInRow(String query) {
		// Reads at most one row: true when the query yields any row, false on an empty result.
		boolean retVal = false;
		SQLiteDatabase db = getDb();
		Cursor cursor = db.rawQuery(query, null);
		try {
			if (cursor.moveToNext()) {
				retVal = true;
			}
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return retVal;
	}
	
	/***
	 * returns an integer values from a given query
	 */
	public int getInt(int columnIndex,String query){
		// Returns the given column of the first row; no lock is taken.
		SQLiteDatabase db=getDb();
		Cursor cursor=db.rawQuery(query, null);
		int retVal=0;
		try{
			// With no rows, moveToFirst returns false and the following getInt throws, so the
			// query needs to always yield a row, as an aggregate does.
			cursor.moveToFirst();
			retVal=cursor.getInt(columnIndex);
		}
		finally{
			cursor.close();
		}
		return retVal;
	}

	/**
	 * Builds one item per row from the first column read as a long; context is not used.
	 */
	public ArrayList<WidgetItems.AwpItem> getAwpItems(String query, Context context) {
		ArrayList<WidgetItems.AwpItem> retVal = new ArrayList<WidgetItems.AwpItem>();
		SQLiteDatabase db = getDb();
		Cursor cursor = db.rawQuery(query, null);
		try {
			while (cursor.moveToNext()) {
				// Column 0 is read by position, so the query's first column must hold the value.
				retVal.add(new WidgetItems.AwpItem(cursor.getLong(0)));
			}
		} finally {
			cursor.close();
		}
		return retVal;
	}

	/**
	 * Loads one feed row by rowid and builds the matching item with no word pattern. Returns null
	 * when no row matches or its display_type is not one of the six cases.
	 */
	public FeedItem getFeedItem(long rowId, Context context) {
		FeedItem retVal = null;
		SQLiteDatabase db = getDb();
		// The rowid is selected under the name rowid because the item constructors can read that
		// column.
		String query = "select rowid rowid, * from feed where rowid=" + rowId;
		Cursor cursor = db.rawQuery(query, null);
		try {
			while (cursor.moveToNext()) {
				switch (cursor.getInt(cursor.getColumnIndexOrThrow("display_type"))) {
				case FeedItem.DISPLAY_TYPE_MOBO_STATUS:
					retVal = new StatusItem.MoboStatusItem(cursor, context, null);
					break;
				case FeedItem.DISPLAY_TYPE_TW_CELEB_STATUS:
					retVal = new StatusItem.TwCelebStatusItem(cursor, context, null);
					break;
				case FeedItem.DISPLAY_TYPE_FB_CELEB_STATUS:
					retVal = new StatusItem.FbCelebStatusItem(cursor, context, null);
					break;
				case FeedItem.DISPLAY_TYPE_MOBO_RSS:
					retVal = new RssItem.MoboRssItem(cursor, context, null);
					break;
				case FeedItem.DISPLAY_TYPE_CUSTOM_RSS:
					retVal = new RssItem.CustomRssItem(cursor, context, null);
					break;
				case FeedItem.DISPLAY_TYPE_FB_FRIEND_LINK_RSS:
					retVal = new RssItem.FbFriendLinkRssItem(cursor, context, null);
					break;
				}
				// Leaves the loop after the first row, so at most one item is built.
				break;
			}
		} finally {
			cursor.close();
		}
		return retVal;
	}

	/**
	 * Returns the first column of the query's first row, with the values bound as parameters.
	 */
	public long getLong(String query, String... args) {
		// Reads through getDb without taking dbLock; DatabaseUtils.longForQuery throws when the
		// query returns no rows.
		return DatabaseUtils.longForQuery(getDb(), query, args);
	}

	/**
	 * Like execute, with the values bound as parameters.
	 */
	public void execute(String query, String... args) {
		// The lock covers compiling and running the statement, so moveDb cannot switch files in
		// between.
		dbLock.lock();
		try {
			SQLiteStatement stmt = getDb().compileStatement(query);
			// Every argument is bound as text.
			stmt.bindAllArgsAsStrings(args);
			stmt.execute();
		} finally {
			dbLock.unlock();
		}
	}

	/**
	 * Runs one statement with no arguments under the lock; moveDb uses it for vacuum before taking
	 * the lock itself.
	 */
	public void execute(String query) {
		dbLock.lock();
		try {
			SQLiteDatabase db = getDb();
			SQLiteStatement stmt = db.compileStatement(query);
			stmt.execute();
		} finally {
			dbLock.unlock();
		}
	}

	/**
	 * Applies every command in one transaction: if any command throws, setTransactionSuccessful is
	 * skipped and endTransaction rolls all of them back.
	 */
	public void bulkUpdate(final Context context, final ArrayList<UpdCmd> cmdLst) {
		dbLock.lock();
		try {
			try {
				SQLiteDatabase db = getDb();
				db.beginTransaction();
				try {
					for (UpdCmd cmd : cmdLst) {
						// Dispatch uses the UpdCmd type codes; any other code is skipped.
						switch (cmd.type) {
						case UpdCmd.TYPE_UPDATE:
							db.update(cmd.table, cmd.cv, "rowid=" + cmd.rowid, null);
							break;
						case UpdCmd.TYPE_UPD_OR_INS:
							// Example: for rowid 77 with no row, update returns 0, so rowid 77 is
							// added to the values and the row is inserted with that rowid.
							if (0 == db.update(cmd.table, cmd.cv, "rowid=" + cmd.rowid, null)) {
	                            cmd.cv.put("rowid", cmd.rowid);
	                            db.insert(cmd.table, null, cmd.cv);
							}
	                        break;
						case UpdCmd.TYPE_INSERT:
							// A rowid of -1 lets SQLite pick the rowid; any other value is
							// inserted as given.
							if (cmd.rowid != -1) {
								cmd.cv.put("rowid", Long.valueOf(cmd.rowid));
							}
							db.insert(cmd.table, null, cmd.cv);
							break;
						case UpdCmd.TYPE_DELETE:
							db.delete(cmd.table, "rowid=" + cmd.rowid, null);
							break;
						}
					}
					// Reached only if every command ran without throwing.
					db.setTransactionSuccessful();
				} finally {
					// A failure while ending the transaction is ignored so the lock below is still
					// released.
					try {
						db.endTransaction();
					} catch (Exception e) {
					}
				}
			} finally {
				dbLock.unlock();
			}
		} catch (SQLiteDatabaseCorruptException e) {
			// Corruption clears the singleton and the exists flag so the next getInstance
			// downloads a new database; the exception is rethrown to the caller.
			resetDb(context);
			throw e;
		}
	}

	/**
	 * One row change for a bulkUpdate call: which table, which rowid, and the column values the
	 * caller puts into cv.
	 */
	public static class UpdCmd {
		static final int TYPE_UPDATE = 1;
		/**
		 * Type codes are INSERT 0, UPDATE 1, DELETE 2 and update-or-insert 3 (1 + 2); each must
		 * stay distinct for the switch in bulkUpdate.
		 */
		static final int TYPE_UPD_OR_INS = TYPE_UPDATE + 2;
		static final int TYPE_INSERT = 0;
		static final int TYPE_DELETE = 2;
		/**
		 * Fields are package-private, so cv is filled by code in this package after construction.
		 */
		int type;
		String table;
		long rowid;
		ContentValues cv;

		/**
		 * cv starts empty; for inserts, bulkUpdate may add a rowid entry to it.
		 */
		UpdCmd(int type, String table, long rowid) {
			this.type = type;
			this.table = table;
			this.rowid = rowid;
			cv = new ContentValues();
		}
	}

	/**
	 * Splits the single-file layout: each missing side file starts as a full copy of the feed
	 * file, and the helper's open then drops the tables that do not belong to it.
	 */
	private void upgrade(Context context, ProgressDialog pd) throws IOException {
		// A side file that already exists is kept, so an interrupted upgrade resumes with the ones
		// still missing.
		if (!new File(dbCelebs.dbFilePath).exists()) {
			makeCopyOfOldDb(dbFilePath, dbCelebs.dbFilePath, context, 30, pd);
			dbCelebs.upgrade(context);
		}
		if (!new File(dbSources.dbFilePath).exists()) {
			makeCopyOfOldDb(dbFilePath, dbSources.dbFilePath, context, 60, pd);
			dbSources.upgrade(context);
		}
		if (!new File(dbFeedsource.dbFilePath).exists()) {
			makeCopyOfOldDb(dbFilePath, dbFeedsource.dbFilePath, context, 90, pd);
			dbFeedsource.upgrade();
		}
		// Opening the feed file through getDb drops the side tables from it, and VACUUM then gives
		// their space back.
		this.db = getDb();
		db.execSQL("VACUUM");
	}

	/**
	 * Copies a file byte for byte in 4 KB blocks, moving the dialog across the whole gap from its
	 * current value to pdEnd.
	 */
	public static void makeCopyOfOldDb(String oldFilePath, String newFilePath, Context context, int pdEnd, ProgressDialog pd)
			throws IOException {
		int pdStart = 0;
		if (pd != null)
			pdStart = pd.getProgress();
		File inputFile = new File(oldFilePath);
		// The input length sets the progress scale.
		long fileSize = inputFile.length();
		int readTillNow = 0;

		FileInputStream fInput = new FileInputStream(inputFile);
		FileOutputStream fOutput = new FileOutputStream(newFilePath);
		int read = 0;
		byte[] bytes = new byte[4 * 1024];
		try {
			while ((read = fInput.read(bytes)) != -1) {
				fOutput.write(bytes, 0, read);
				if (pd != null) {
					readTillNow += read;
					// Example: progress at 30, pdEnd 60 and a 10 MB file with 5 MB copied give 30
					// + 15 = 45.
					pd.setProgress(pdStart + Math.round((((float) readTillNow) / fileSize) * (pdEnd - pdStart)));
				}
			}
		} finally {
			// The output is flushed and synced before closing, so the copy is on disk before
			// SQLite opens it.
			fInput.close();
			fOutput.flush();
			fOutput.getFD().sync();
			fOutput.close();
		}
	}
	/**
	 * Owns celeb.db: opens and upgrades it, caches celeb rows, applies bulk changes and loads
	 * weights from XML into it.
	 */
	public static class DbCelebs {
		private static final String DB_NAME = "/celeb.db";
		/**
		 * Cache by rowid. Soft references let the garbage collector drop entries; a dropped entry
		 * is loaded again from the database.
		 */
		private HashMap<Long, SoftReference<Pivot.Celeb>> celebs = new HashMap<Long, SoftReference<Pivot.Celeb>>();
		private SQLiteDatabase db;
		public String dbFilePath;
		/**
		 * Static, so shared by every instance; -1 means not yet computed, and setMinMaxWeight
		 * replaces it.
		 */
		public static float maxWeight = -1, minWeight = -1;
		/**
		 * Serialises bulkUpdate, moveDb and the weight thread on this file.
		 */
		private ReentrantLock dbLock = new ReentrantLock();

		/**
		 * Opening without a context never starts a weight download.
		 */
		private SQLiteDatabase getDb() {
			return getDb(null);
		}
		private synchronized SQLiteDatabase getDb(Context context) {
			if (this.db == null || !db.isOpen()) {
				UpdWeightThread t = null;
				db = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READWRITE
						| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				db.setLockingEnabled(false);
				db.execSQL("PRAGMA ignore_check_constraints=ON");
				db.rawQuery("PRAGMA journal_mode=OFF", null).close();
				db.execSQL("PRAGMA read_uncommitted=ON");
				db.execSQL("PRAGMA synchronous=OFF;");
				// Tables copied in from the single-file layout that are not part of celeb.db are
				// dropped on each open.
				db.execSQL("drop table if exists celeb_follow");
				db.execSQL("drop table if exists feed");
				db.execSQL("drop table if exists feedsource");
				db.execSQL("drop table if exists ft_feed_celebs");
				db.execSQL("drop table if exists ft_feed_text");
				db.execSQL("drop table if exists ft_sources");
				db.execSQL("drop table if exists source_follow");
				db.execSQL("drop table if exists sources");
				db.execSQL("DROP INDEX if exists idx_celeb_followers");
				db.execSQL("DROP INDEX IF EXISTS idx_celeb_product_followers");
				// Both columns are looked for in one pass over table_info.
				boolean weightExists = false;
				boolean langCol = false;
				Cursor c = db.rawQuery("PRAGMA table_info(celeb)", null);
				while (c.moveToNext()) {
					if (c.getString(c.getColumnIndex("name")).equalsIgnoreCase("weight")) {
						weightExists = true;
					}
					if (c.getString(c.getColumnIndex("name")).equalsIgnoreCase("language")) {
						langCol = true;
					}
				}
				c.close();
				// A new weight column starts at 0 for every row, so with a context a thread is
				// made to download real weights.
				if (!weightExists) {
					db.execSQL("ALTER TABLE celeb ADD COLUMN weight REAL NOT NULL DEFAULT (0)");
					if (context != null) {
						t = new UpdWeightThread(context);
					}
				}
				db.execSQL("CREATE INDEX IF NOT EXISTS idx_celeb_weight on celeb (weight DESC)");
				if (!langCol) {
					db.execSQL("ALTER TABLE celeb ADD COLUMN language TEXT");
				}
				// The thread starts only after the schema work is done; its own getDb call waits
				// on this method's monitor and then finds db already open.
				if (t != null){
					db.execSQL("VACUUM");
					t.start();
				}
				// The range is computed once per process, on the first open, and again after each
				// weight load.
				if ((maxWeight == -1) || (minWeight == -1)) {
					setMinMaxWeight(db);
				}
			}
			return db;
		}

		/**
		 * Reads the weight range from celeb. A maximum of 0 or less becomes 1 and a minimum below
		 * 0 becomes 0; a failed query gives 1 and 0.
		 */
		private static void setMinMaxWeight(SQLiteDatabase db) {
			try{
				Cursor cursor = db.rawQuery("select max(weight) max_weight from celeb", null);
				try {
					if (cursor.moveToFirst()) {
						maxWeight = cursor.getFloat(cursor.getColumnIndex("max_weight"));
					}
					if (maxWeight <= 0) {
						maxWeight = 1;
					}
				} finally {
					cursor.close();
				}
			}catch(Exception e){
				maxWeight=1;
			}
			try{
				Cursor cursor = db.rawQuery("select min(weight) min_weight from celeb", null);
				try {
					if (cursor.moveToFirst()) {
						minWeight = cursor.getFloat(cursor.getColumnIndex("min_weight"));
					}
					if (minWeight < 0) {
						minWeight = 0;
					}
				} finally {
					cursor.close();
				}
			}catch(Exception e){
				minWeight=0;
			}
		}

		/**
		 * The path is the preference directory plus "/celeb.db"; if the key is absent the result
		 * begins with "null".
		 */
		private DbCelebs(SharedPreferences sp) {
			dbFilePath = sp.getString(DB_DIRECTORY_KEY, null) + DB_NAME;
		}

		/**
		 * Opens with a context so a missing weight column also starts the weight download.
		 */
		private void upgrade(Context context) {
			this.db = getDb(context);
		}

		/**
		 * Copies celeb.db into the new directory, moving progress toward 80, then switches the
		 * path and drops the handle so the next getDb opens the copy.
		 */
		private void moveDb(String dbDirectoryPath, Context context, ProgressDialog pd) throws IOException {
			dbLock.lock();
			try{
			makeCopyOfOldDb(dbFilePath, dbDirectoryPath + DB_NAME, context, 80, pd);
			dbFilePath = dbDirectoryPath + DB_NAME;
			this.db = null;
			}finally{
				dbLock.unlock();
			}
		}

		/**
		 * Returns the cached celeb for the rowid, or loads it; null when no row matches.
		 */
		public Pivot.Celeb getCeleb(long id) {
			Pivot.Celeb retVal = null;
			SoftReference<Pivot.Celeb> softCeleb = celebs.get(id);
			if (softCeleb != null) {
				retVal = softCeleb.get();
			}
			// Either the id was never cached or its soft reference was cleared.
			if (retVal == null) {
				String query = "select rowid rowid, * from celeb where rowid=" + id;
				SQLiteDatabase db = getDb();
				Cursor cursor = db.rawQuery(query, null);
				try {
					if (cursor.moveToFirst()) {
						retVal = new Pivot.MoboCeleb(cursor);
					}
				} finally {
					cursor.close();
				}
				// A miss with no row stores a reference to null, so the same id is queried again
				// next time.
				celebs.put(id, new SoftReference<Pivot.Celeb>(retVal));
			}

			return retVal;
		}
		/**
		 * Runs the query with bound arguments and builds one MoboCeleb per row.
		 */
		public ArrayList<Pivot> getPivots(String query, String... args) {
			ArrayList<Pivot> retVal = new ArrayList<Pivot>();
			SQLiteDatabase db = getDb();
			Cursor cursor = db.rawQuery(query, args);
			try {
				while (cursor.moveToNext()) {
					retVal.add(new Pivot.MoboCeleb(cursor));
				}
			} finally {
				cursor.close();
			}

			return retVal;
		}

		/**
		 * Same command handling as the outer bulkUpdate, except that a constraint error on one
		 * insert is skipped and the rest of the batch continues.
		 */
		public void bulkUpdate(final ArrayList<UpdCmd> cmdLst) {
			dbLock.lock();
			try {
				SQLiteDatabase db = getDb();
				db.beginTransaction();
				try {
					for (UpdCmd cmd : cmdLst) {
						switch (cmd.type) {
						case UpdCmd.TYPE_UPDATE:
							db.update(cmd.table, cmd.cv, "rowid=" + cmd.rowid, null);
							break;
						case UpdCmd.TYPE_UPD_OR_INS:
							if (0 == db.update(cmd.table, cmd.cv, "rowid=" + cmd.rowid, null)) {
								cmd.cv.put("rowid", cmd.rowid);
								db.insert(cmd.table, null, cmd.cv);
							}
							break;
						case UpdCmd.TYPE_INSERT:
							try {
								if (cmd.rowid != -1) {
									cmd.cv.put("rowid", Long.valueOf(cmd.rowid));
								}
								db.insert(cmd.table, null, cmd.cv);
							} catch (SQLiteConstraintException e) {
							}
							break;
						case UpdCmd.TYPE_DELETE:
							db.delete(cmd.table, "rowid=" + cmd.rowid, null);
							break;
						}
					}
					db.setTransactionSuccessful();
				} finally {
					try {
						db.endTransaction();
					} catch (Exception e) {
					}
				}
			} finally {
				dbLock.unlock();
			}
		}

		/**
		 * Loads weights from a local file instead of the network; the thread deletes the file when
		 * it ends.
		 */
		public void UpdWeight(File tempFile, Context context) {
			new UpdWeightThread(tempFile, context).start();
		}

		/**
		 * Low-priority thread that reads weights from XML and writes them into celeb, then
		 * refreshes the weight range.
		 */
		final class UpdWeightThread extends Thread {
			private File tempFile;
			private Context context;

			public UpdWeightThread(Context context) {
				this.context = context;
				setPriority(Thread.MIN_PRIORITY);
			}

			public UpdWeightThread(File tempFile, Context context) {
				this.context = context;
				this.tempFile = tempFile;
				setPriority(Thread.MIN_PRIORITY);
			}

			/**
			 * Each r element under the feeds root updates one row: w holds the weight and i the
			 * rowid, so r w="0.5" i="42" sets row 42's weight to 0.5.
			 */
			public void run() {
				try {
					InputStream is;
					if (tempFile == null) {
						// With no file given, weights are fetched with pivotType=0; a null
						// response ends the thread with nothing changed.
						HttpEntity entity = (new MoboHttp(context)).getData("geo/pivot_weight.php?pivotType=0");
						if (entity == null) {
							return;
						}
						is = entity.getContent();
					} else {
						is = new FileInputStream(tempFile);
					}
					RootElement root = new RootElement("feeds");
					Element row = root.getChild("r");
					// The lock is held for the whole parse, so bulkUpdate and moveDb wait until
					// all weights are written.
					dbLock.lock();
					try {
						SQLiteDatabase db = getDb();
						final SQLiteStatement stmt = db.compileStatement("update celeb set weight=? where rowid=?");
						row.setStartElementListener(new StartElementListener() {
							public void start(Attributes attributes) {
								try {
									// A missing or non-numeric attribute makes the parse throw;
									// the catch skips that element.
									stmt.bindDouble(1, Float.parseFloat(attributes.getValue("w")));
									stmt.bindLong(2, Long.parseLong(attributes.getValue("i")));
									stmt.execute();
								} catch (Exception e) {
								}
							}
						});
						// All updates share one transaction and are committed only if the whole
						// document parses.
						db.beginTransaction();
						try {
							Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
					} finally {
						dbLock.unlock();
					}
					// Here db is the enclosing DbCelebs field, since the local db above is out of
					// scope; getDb set it.
					setMinMaxWeight(db);
				} catch (Exception e) {
					// Failures are reported through ExceptionHandler.PostTrace and the thread
					// ends; the finally block still deletes the file.
					ExceptionHandler.PostTrace(e, ExceptionHandler.LOG_HANDLED, G.get(context));
				} catch (AssertionError e) {
				}
				finally {
					if (tempFile != null) {
						tempFile.delete();
					}
				}
			}
		}
	}

	/**
	 * Owns sources.db in the same way DbCelebs owns celeb.db, with weights in the sources table
	 * and no language column.
	 */
	public static class DbSources {
		private static final String DB_NAME = "/sources.db";
		/**
		 * Soft-reference cache by rowid, filled by getSource.
		 */
		private HashMap<Long, SoftReference<Pivot.Source>> sources = new HashMap<Long, SoftReference<Pivot.Source>>();
		private SQLiteDatabase db;
		public String dbFilePath;
		/**
		 * Static range shared by every instance; -1 means not yet computed.
		 */
		public static float maxWeight = -1, minWeight = -1;
		private ReentrantLock dbLock = new ReentrantLock();

		private SQLiteDatabase getDb() {
			return getDb(null);
		}
		private synchronized SQLiteDatabase getDb(Context context) {
			if (this.db == null || !db.isOpen()) {
				UpdWeightThread t = null;
				db = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READWRITE
						| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				db.setLockingEnabled(false);
				db.execSQL("PRAGMA ignore_check_constraints=ON");
				db.rawQuery("PRAGMA journal_mode=OFF", null).close();
				db.execSQL("PRAGMA read_uncommitted=ON");
				db.execSQL("PRAGMA synchronous=OFF;");
				db.execSQL("drop table if exists celeb");
				db.execSQL("drop table if exists celeb_follow");
				db.execSQL("drop table if exists feed");
				db.execSQL("drop table if exists feedsource");
				db.execSQL("drop table if exists ft_celeb");
				db.execSQL("drop table if exists ft_feed_celebs");
				db.execSQL("drop table if exists ft_feed_text");
				db.execSQL("drop table if exists source_follow");
				db.execSQL("DROP INDEX if exists idx_sources_followers");
				db.execSQL("DROP INDEX IF EXISTS idx_sources_product_followers");
				boolean weightExists = false;
				// The scan stops at the first weight column found.
				Cursor c = db.rawQuery("PRAGMA table_info(sources)", null);
				while (c.moveToNext()) {
					if (c.getString(c.getColumnIndex("name")).equalsIgnoreCase("weight")) {
						weightExists = true;
						break;
					}
				}
				c.close();
				// New weights start at 0, so with a context a thread is made to fetch real ones.
				if (!weightExists) {
					db.execSQL("ALTER TABLE sources ADD COLUMN weight REAL NOT NULL DEFAULT (0)");
					if (context != null) {
						t = new UpdWeightThread(context);
					}
				}
				db.execSQL("CREATE INDEX IF NOT EXISTS idx_source_weight on sources (weight DESC)");
				if (t != null){
					db.execSQL("VACUUM");
					t.start();
				}
				if ((maxWeight == -1) || (minWeight == -1)) {
					setMinMaxWeight(db);
				}
			}
			return db;
		}

		/**
		 * Reads the weight range from sources, keeping the maximum above 0 and the minimum at 0 or
		 * more.
		 */
		private static void setMinMaxWeight(SQLiteDatabase db) {
			Cursor cursor = db.rawQuery("select max(weight) max_weight from sources", null);
			try {
				if (cursor.moveToFirst()) {
					maxWeight = cursor.getFloat(cursor.getColumnIndex("max_weight"));
				}
				if (maxWeight <= 0) {
					maxWeight = 1;
				}
			}catch(Exception e){
				maxWeight=1;
			} finally {
				cursor.close();
			}
			try{
			cursor = db.rawQuery("select min(weight) min_weight from sources", null);
			try {
				if (cursor.moveToFirst()) {
					minWeight = cursor.getFloat(cursor.getColumnIndex("min_weight"));
				}
				if (minWeight < 0) {
					minWeight = 0;
				}
			} finally {
				cursor.close();
			}
			}catch(Exception e){
				minWeight=0;
			}
		}

		/**
		 * The path is the preference directory plus "/sources.db".
		 */
		private DbSources(SharedPreferences sp) {
			dbFilePath = sp.getString(DB_DIRECTORY_KEY, null) + DB_NAME;
		}

		private void upgrade(Context context) {
			this.db = getDb(context);
		}

		private void moveDb(String dbDirectoryPath, Context context, ProgressDialog pd) throws IOException {
			dbLock.lock();
			try{
			// Copies sources.db, moving progress toward 99, the last step of moveDb, then switches
			// the path and drops the handle.
			makeCopyOfOldDb(dbFilePath, dbDirectoryPath + DB_NAME, context, 99, pd);
			dbFilePath = dbDirectoryPath + DB_NAME;
			this.db = null;
			}finally{
				dbLock.unlock();
			}
		}

		/**
		 * Cached or loaded source for the rowid; null when no row matches, and that null result is
		 * also stored.
		 */
		public Pivot.Source getSource(long id) {
			Pivot.Source retVal = null;
			SoftReference<Pivot.Source> softSource = sources.get(id);
			if (softSource != null) {
				retVal = softSource.get();
			}
			if (retVal == null) {
				String query = "select rowid rowid, * from sources where rowid=" + id;
				SQLiteDatabase db = getDb();
				Cursor cursor = db.rawQuery(query, null);
				try {
					if (cursor.moveToFirst()) {
						retVal = new Pivot.MoboSource(cursor);
					}
				} finally {
					cursor.close();
				}
				sources.put(id, new SoftReference<Pivot.Source>(retVal));
			}

			return retVal;
		}

		/**
		 * Runs the query with bound arguments and builds one MoboSource per row.
		 */
		public ArrayList<Pivot> getPivots(String query, String... args) {
			ArrayList<Pivot> retVal = new ArrayList<Pivot>();
			SQLiteDatabase db = getDb();
			Cursor cursor = db.rawQuery(query, args);
			try {
				while (cursor.moveToNext()) {
					retVal.add(new Pivot.MoboSource(cursor));
				}
			} finally {
				cursor.close();
			}

			return retVal;
		}

		/**
		 * Same batch handling as DbCelebs.bulkUpdate, applied to sources.db.
		 */
		public void bulkUpdate(final ArrayList<UpdCmd> cmdLst) {
			dbLock.lock();
			try {
				SQLiteDatabase db = getDb();
				db.beginTransaction();
				try {
					for (UpdCmd cmd : cmdLst) {
						switch (cmd.type) {
						case UpdCmd.TYPE_UPDATE:
							db.update(cmd.table, cmd.cv, "rowid=" + cmd.rowid, null);
							break;
						case UpdCmd.TYPE_UPD_OR_INS:
							if (0 == db.update(cmd.table, cmd.cv, "rowid=" + cmd.rowid, null)) {
								cmd.cv.put("rowid", cmd.rowid);
								db.insert(cmd.table, null, cmd.cv);
							}
							break;
						case UpdCmd.TYPE_INSERT:
							try {
								if (cmd.rowid != -1) {
									cmd.cv.put("rowid", Long.valueOf(cmd.rowid));
								}
								db.insert(cmd.table, null, cmd.cv);
							} catch (SQLiteConstraintException e) {
							}
							break;
						case UpdCmd.TYPE_DELETE:
							db.delete(cmd.table, "rowid=" + cmd.rowid, null);
							break;
						}
					}
					db.setTransactionSuccessful();
				} finally {
					try {
						db.endTransaction();
					} catch (Exception e) {
					}
				}
			} finally {
				dbLock.unlock();
			}
		}

		/**
		 * Loads source weights from a local file; the thread deletes it when done.
		 */
		public void UpdWeight(File tempFile, Context context) {
			new UpdWeightThread(tempFile, context).start();
		}

		/**
		 * Weight loader for sources.db: same XML format as the celeb loader, written into the
		 * sources table.
		 */
		final class UpdWeightThread extends Thread {
			private File tempFile;
			private Context context;

			public UpdWeightThread(Context context) {
				this.context = context;
				setPriority(Thread.MIN_PRIORITY);
			}

			public UpdWeightThread(File tempFile, Context context) {
				this.context = context;
				this.tempFile = tempFile;
				setPriority(Thread.MIN_PRIORITY);
			}

			public void run() {
				try {
					InputStream is;
					if (tempFile == null) {
						// The network request uses pivotType=2.
						HttpEntity entity = (new MoboHttp(context)).getData("geo/pivot_weight.php?pivotType=2");
						if (entity == null) {
							return;
						}
						is = entity.getContent();
					} else {
						is = new FileInputStream(tempFile);
					}
					RootElement root = new RootElement("feeds");
					Element row = root.getChild("r");
					dbLock.lock();
					try {
						// An SQLiteException whose message contains "not an error" is ignored; any
						// other is rethrown to the outer catch and reported.
						try {
							SQLiteDatabase db = getDb();
							final SQLiteStatement stmt = db.compileStatement("update sources set weight=? where rowid=?");
							row.setStartElementListener(new StartElementListener() {
								public void start(Attributes attributes) {
									try {
										stmt.bindDouble(1, Float.parseFloat(attributes.getValue("w")));
										stmt.bindLong(2, Long.parseLong(attributes.getValue("i")));
										stmt.execute();
									} catch (Exception e) {
									}
								}
							});
							db.beginTransaction();
							try {
								Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
								db.setTransactionSuccessful();
							} finally {
								db.endTransaction();
							}
						} catch (SQLiteException e) {
							if (!(e.getMessage().contains("not an error"))) {
								throw (e);
							}
						}
					} finally {
						dbLock.unlock();
					}
					// db is the enclosing DbSources field, not the local inside the try above.
					setMinMaxWeight(db);
				} catch (Exception e) {
					ExceptionHandler.PostTrace(e, ExceptionHandler.LOG_HANDLED, G.get(context));
				} catch (AssertionError e) {
				}
				finally {
					if (tempFile != null) {
						tempFile.delete();
					}
				}
			}
		}
	}

	/**
	 * Owns feedsource.db: opens and upgrades it, caches feedsource rows and applies bulk changes;
	 * it keeps no weights.
	 */
	public static class DbFeedsource {
		private static final String DB_NAME = "/feedsource.db";
		private HashMap<Long, SoftReference<MoboFeedsource>> feedsources = new HashMap<Long, SoftReference<MoboFeedsource>>();
		private SQLiteDatabase db;
		public String dbFilePath;
		private ReentrantLock dbLock = new ReentrantLock();

		private SQLiteDatabase getDb() {
			if (this.db == null || !db.isOpen()) {
				db = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READWRITE
						| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				db.setLockingEnabled(false);
				db.execSQL("PRAGMA ignore_check_constraints=ON");
				db.rawQuery("PRAGMA journal_mode=OFF", null).close();
				db.execSQL("PRAGMA read_uncommitted=ON");
				db.execSQL("PRAGMA synchronous=OFF;");
				db.execSQL("drop table if exists celeb");
				db.execSQL("drop table if exists celeb_follow");
				db.execSQL("drop table if exists feed");
				db.execSQL("drop table if exists ft_celeb");
				db.execSQL("drop table if exists ft_feed_celebs");
				db.execSQL("drop table if exists ft_feed_text");
				db.execSQL("drop table if exists ft_sources");
				db.execSQL("drop table if exists source_follow");
				db.execSQL("drop table if exists sources");
				// A missing language column is added on open.
				boolean langCol = false;
				Cursor c = db.rawQuery("PRAGMA table_info(feedsource)", null);
				while (c.moveToNext()) {
					if (c.getString(c.getColumnIndex("name")).equalsIgnoreCase("language")) {
						langCol = true;
						break;
					}
				}
				c.close();
				if (!langCol) {
					db.execSQL("ALTER TABLE feedsource ADD COLUMN language TEXT");
				}

			}
			return db;
		}

		/**
		 * The path is the preference directory plus "/feedsource.db".
		 */
		private DbFeedsource(SharedPreferences sp) {
			dbFilePath = sp.getString(DB_DIRECTORY_KEY, null) + DB_NAME;
		}

		/**
		 * Opening applies the schema fixes, and VACUUM then reclaims the space of the dropped
		 * tables.
		 */
		private void upgrade() {
			this.db = getDb();
			db.execSQL("VACUUM");
		}

		/**
		 * Copies feedsource.db, moving progress toward 90, then switches the path and drops the
		 * handle.
		 */
		private void moveDb(String dbDirectoryPath, Context context, ProgressDialog pd) throws IOException {
			dbLock.lock();
			try{
			makeCopyOfOldDb(dbFilePath, dbDirectoryPath + DB_NAME, context, 90, pd);
			dbFilePath = dbDirectoryPath + DB_NAME;
			this.db = null;
			}finally{
				dbLock.unlock();
			}
		}

		/**
		 * Cached or loaded feedsource for the rowid, or null when none is found.
		 */
		public MoboFeedsource getFeedsource(long id) {
			MoboFeedsource retVal = null;
			SoftReference<MoboFeedsource> softSource = feedsources.get(id);
			if (softSource != null) {
				retVal = softSource.get();
			}
			if (retVal == null) {
				String query = "select rowid rowid, * from feedsource where rowid=" + id;
				SQLiteDatabase db;
				// Any failure while opening or reading returns null without caching, so the next
				// call tries again.
				try {
					db = getDb();
					Cursor cursor = db.rawQuery(query, null);
					try {
						if (cursor.moveToFirst()) {
							retVal = new MoboFeedsource(cursor);
						}
					} finally {
						cursor.close();
					}
					// Stored even when no row matched, so the same id is queried again next time.
					feedsources.put(id, new SoftReference<MoboFeedsource>(retVal));
				} catch (Exception e) {
				}
			}

			return retVal;
		}

		/**
		 * Same batch handling as the other helpers, applied to feedsource.db.
		 */
		public void bulkUpdate(final ArrayList<UpdCmd> cmdLst) {
			dbLock.lock();
			try {
				SQLiteDatabase db = getDb();
				db.beginTransaction();
				try {
					for (UpdCmd cmd : cmdLst) {
						switch (cmd.type) {
						case UpdCmd.TYPE_UPDATE:
							db.update(cmd.table, cmd.cv, "rowid=" + cmd.rowid, null);
							break;
						case UpdCmd.TYPE_UPD_OR_INS:
							if (0 == db.update(cmd.table, cmd.cv, "rowid=" + cmd.rowid, null)) {
								cmd.cv.put("rowid", cmd.rowid);
								db.insert(cmd.table, null, cmd.cv);
							}
							break;
						case UpdCmd.TYPE_INSERT:
							try {
								if (cmd.rowid != -1) {
									cmd.cv.put("rowid", Long.valueOf(cmd.rowid));
								}
								db.insert(cmd.table, null, cmd.cv);
							} catch (SQLiteConstraintException e) {
							}
							break;
						case UpdCmd.TYPE_DELETE:
							db.delete(cmd.table, "rowid=" + cmd.rowid, null);
							break;
						}
					}
					db.setTransactionSuccessful();
				} finally {
					try {
						db.endTransaction();
					} catch (Exception e) {
					}
				}
			} finally {
				dbLock.unlock();
			}
		}

		/**
		 * Cuts a language string to a two-letter code: "en" stays "en", "en_US" (5 characters)
		 * becomes "en", and lengths 0, 1, 3 or 4, such as "eng", give null.
		 */
		public static String getLanguage(String lang) {
			if (lang == null) {
				return null;
			} else if (lang.length() == 2) {
				return lang;
			} else if (lang.length() > 4) {
				return lang.substring(0, 2);
			} else {
				return null;
			}
		}

		/**
		 * A feedsource row held in memory: id, name, icon and language are real values, while the
		 * other interface methods return fixed values and the setters do nothing.
		 */
		public static class MoboFeedsource implements Utils.Feedsource {
			private String lang;
			public long id;
			public String name;
			protected String icon;
			/**
			 * The cursor needs rowid, name, icon_url and language columns; the name is trimmed and
			 * the language cut down by getLanguage.
			 */
			public MoboFeedsource(Cursor cursor) {
				id = cursor.getLong(cursor.getColumnIndex("rowid"));
				name = cursor.getString(cursor.getColumnIndex("name")).trim();
				icon = cursor.getString(cursor.getColumnIndex("icon_url"));
				lang = DbFeedsource.getLanguage(cursor.getString(cursor.getColumnIndex("language")));
			}
			/**
			 * Here the language is stored as given, without passing through getLanguage.
			 */
			public MoboFeedsource(long id, String name, String icon, String lang) {
				this.id = id;
				this.name = name.trim();
				this.icon = icon;
				this.lang = lang;
			}
			@Override
			public void setLastError(String e) {
			}

			@Override
			public void setLastError(File file) {
			}

			@Override
			public long getId() {
				return id;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getUrl() {
				return null;
			}

			@Override
			public boolean isLangSet() {
				return false;
			}

			@Override
			public int getMaxScrapeDistance() {
				return 0;
			}

			@Override
			public boolean getDivImg() {
				return false;
			}

			@Override
			public boolean getPreferGuid() {
				return false;
			}

			@Override
			public void setPreferGuid(boolean preferGuid) {
			}

			@Override
			public String getIcon() {
				return icon;
			}

			@Override
			public String getLang() {
				return lang;
			}

			@Override
			public String[] getImgDomains() {
				return null;
			}

			@Override
			public void setLanguage(String languagePredicted) {
			}

			@Override
			public String getTempDirectory() {
				return null;
			}
		}
	}
}
