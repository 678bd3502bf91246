/*
 * Keeps user-added feed sources in a separate SQLite database named "customSources" and caches
 * loaded sources by id through soft references. The single shared instance is created lazily with
 * the Context of the first getInstance call. Lookups check the cache first and fall back to the
 * custom_sources table, whose rowid serves as the source id. Inserts, updates and deletes hold
 * dbLock. Deleting a source also removes its stored feed entries and their related rows through
 * SO.
 */
package com.callelin.feeds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.callelin.feeds.Pivot.CustomSource;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stores the user's custom feed sources in their own database, with a soft-reference cache.
 */
public class DbCustomSource {
	/**
	 * Created by the first getInstance call and reused by every later call.
	 */
	private static DbCustomSource ref;

    private SQLiteDatabase db;
    
    private ReentrantLock dbLock = new ReentrantLock();

    /**
     * Opens or creates the database, then turns off SQLite journaling, synchronous writes and
     * CHECK constraint enforcement for this connection.
     */
    private DbCustomSource(Context context) {
        db = (new CustomSourceOpenHelper(context)).getWritableDatabase();
        db.setLockingEnabled(false);
        db.execSQL("PRAGMA ignore_check_constraints=ON");
        db.rawQuery("PRAGMA journal_mode=OFF", null).close();
        db.execSQL("PRAGMA read_uncommitted=ON");
        db.execSQL("PRAGMA synchronous=OFF;");
    }
    
	/**
	 * The Context passed on later calls is ignored once the instance exists.
	 */
	public synchronized static DbCustomSource getInstance(Context context) {
		if (null == ref) {
			ref = new DbCustomSource(context);
		}
		return ref;
    }

    /**
     * Keyed by rowid; the garbage collector may clear an entry's value, which only forces a reload
     * from the database.
     */
    private Map<Long, SoftReference<CustomSource>> customSources = Collections.synchronizedMap(new HashMap<Long, SoftReference<CustomSource>>());

    /**
     * Does *not* query network if the entry is not found in cache or db.
     */
    public CustomSource getCustomSource(long id, Context context) {
		CustomSource result = null;
    	// A cache entry may hold a cleared or null reference, and both fall through to the
    	// database query.
    	SoftReference<CustomSource> softCs = customSources.get(id);
    	if (softCs != null) {
    		result = softCs.get();
    	}
    	if (result == null) {
     	    Cursor cursor = db.rawQuery("select rowid rowid, * from custom_sources where rowid=" + id, null);
    	    try {
        	    if (cursor.moveToFirst()) {
        	    	result = new CustomSource(context, cursor);
        	    }
    	    } finally {
    	    	cursor.close();
    	    }
    	    // On a miss the reference wraps null, so the next call for the same id queries the
    	    // table again.
    	    customSources.put(id, new SoftReference<Pivot.CustomSource>(result));
    	}
    	return result;
    }

    public void updateCustomSourceLanguage(Context context, String isoLang, long id) {
        this.dbLock.lock();
        try {
            // The statement is compiled per call and closed after executing.
            SQLiteStatement ps = this.db.compileStatement("update custom_sources set language=? where rowid=?");
            ps.bindString(1, isoLang);
            ps.bindLong(2, id);
            ps.execute();
            ps.close();
        } finally {
            this.dbLock.unlock();
        }
    }
    
	/**
	 * The cached sources are compared ignoring case and with the url trimmed, while the database
	 * count uses the url exactly as given.
	 */
	public boolean customSourceExists(String url, Context context) {
    	// Iterating a synchronizedMap view needs the map's own monitor, or a concurrent put could
    	// break the iteration.
    	synchronized (this.customSources) {
    		Set<Map.Entry<Long,SoftReference<CustomSource>>> entrySet = this.customSources.entrySet();
    		for (Iterator<Map.Entry<Long, SoftReference<CustomSource>>> iterator = entrySet
					.iterator(); iterator.hasNext();) {
    			Map.Entry<Long, SoftReference<CustomSource>> next = iterator.next();
    			if (next.getValue() != null) {
    				CustomSource cs = next.getValue().get();
    				if (cs != null && cs.feedUrl.equalsIgnoreCase(url.trim())) {
    					return true;
    				}
    			}
    		}
    	}
		SQLiteStatement stmt = this.db.compileStatement("select count(*) from custom_sources where feedurl=?");
		stmt.bindString(1, url);
		boolean exists = stmt.simpleQueryForLong() > 0;
		stmt.close();
		return exists;
    }

	public ArrayList<CustomSource> getCustomSources(Context context) {
		ArrayList<CustomSource> result = new ArrayList<CustomSource>();
		// Selecting rowid under its own alias makes it readable as a named column, alongside all
		// stored columns.
		Cursor cursor = this.db.rawQuery("select rowid rowid, * from custom_sources", null);
		try {
			while (cursor.moveToNext()) {
				CustomSource cs = new CustomSource(context, cursor);
				result.add(cs);
				// The cache gets built up over time
				customSources.put(cs.id, new SoftReference<Pivot.CustomSource>(cs));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	// Returns ID
	public int addCustomSource(CustomSource cs, Context context) {
        // nextInt(2146483647) yields 0 to 2146483646, so ids lie in that range shifted up by
        // SO.CUSTOM_ID_START and are written explicitly as the rowid.
        int result = (new Random()).nextInt(2146483647) + SO.CUSTOM_ID_START;
        dbLock.lock();
        try {
			ContentValues cv = new ContentValues();
			cv.put("rowid", result);
			cv.put("name", cs.name);
			cv.put("feedurl", cs.feedUrl);
			cv.put("icon_url", cs.getIcon());
			cv.put("logo_url", cs.getLogo());
			// When no language is set, the column is left out and stays NULL.
			if (cs.lang != null) {
				cv.put("language", cs.lang.toString());
			}
			this.db.insert("custom_sources", null, cv);
        } finally {
            dbLock.unlock();
        }
		return result;
	}
	
	public void delCustomSource(long id, Context context) {
		// The source is dropped from the cache before the row is deleted.
		customSources.remove(id);
        dbLock.lock();
        try {
        this.db.execSQL("delete from custom_sources where rowid=" + id);
        } finally {
            dbLock.unlock();
        }
		try {
			// delete the rows that refer to the source's feed entries before the entries themselves
			SO so = SO.getInstance(context);
			so.execute("delete from feed_celebs where feed_id in (select rowid from feed where source_id=" + id + ")");
			so.execute("delete from ft_feed_text where rowid in (select rowid from feed where source_id=" + id + ")");
			so.execute("delete from feed where source_id=" + id);
		} catch (SO.WriteFailedException e) {
		} catch (IOException e) {
		}
	}
	
	/**
	 * Version 2 of the schema; onCreate builds the table with the language column already present.
	 */
	private class CustomSourceOpenHelper extends SQLiteOpenHelper {
        public CustomSourceOpenHelper(Context context) {
            super(context, "customSources", null, 2);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
        	db.execSQL("CREATE TABLE custom_sources(name TEXT,feedurl TEXT,icon_url TEXT,logo_url TEXT,language TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// Every upgrade only adds the language column, which is what separates version 1 from
        	// version 2.
        	db.execSQL("ALTER TABLE custom_sources ADD COLUMN language TEXT");
        }
	}
	
}
