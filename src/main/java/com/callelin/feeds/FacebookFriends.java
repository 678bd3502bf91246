/*
 * Keeps Facebook friends in a local SQLite database named "fbFriends" so they can be shown like
 * celebs, with a soft-reference cache keyed by Facebook id. All database access goes through
 * acquireDb, which takes dbLock and lazily opens the shared connection; each caller must release
 * dbLock afterwards. get reads from the cache or the table, insIfNeeded stores unknown friends on
 * a low-priority thread, and each FbFriend without a picture URL fetches one from the Graph API in
 * the background and writes it back.
 */
package com.callelin.feeds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.android.FacebookError;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores Facebook friends in a local database and treats them like celebs.
 */
public class FacebookFriends {
    /**
     * getImgUrl replaces UID with the friend id, so id 42 yields relative_url
     * "42/picture?type=large".
     */
    private static final String PIC_REQUEST = 
			"[{ \"method\": \"GET\", \"relative_url\": \"UID/picture?type=large\"," +
			"}]";
	
	private static SQLiteDatabase db;
	
	/**
	 * Soft refs for quick access to recently viewed friends.
	 */
	private static final Map<Long, SoftReference<FbFriend>> friends = Collections.synchronizedMap(new HashMap<Long, SoftReference<FbFriend>>());
	
	/**
	 * Held by the caller from acquireDb until the caller's own unlock in a finally block.
	 */
	static ReentrantLock dbLock = new ReentrantLock(); // call acquireDb to lock

	/**
	 * Returns with dbLock held; the connection is opened only on the first call and then shared by
	 * all callers.
	 */
	static SQLiteDatabase acquireDb(Context context) {
		dbLock.lock();
		if (null == db) {
			db = (new FbFriendsOpenHelper(context)).getWritableDatabase();
	        db.setLockingEnabled(false);
		}
		return db;
	}
	
	/**
	 * Returns the friend from the cache or the database, or null if it is not stored.
	 */
	public final static FbFriend get(long id, Context context) {
		FbFriend result = null;
		SoftReference<FbFriend> softFriend = friends.get(id);
		if (softFriend != null) {
			result = softFriend.get();
		}
		if (result == null) {
			SQLiteDatabase db = acquireDb(context);
			try {
				// icon_url is returned under the column name FB_pic_url, and the Facebook id is
				// the table's rowid.
				Cursor cursor = db.rawQuery("select rowid, name, icon_url as FB_pic_url, language from fbFriends" +
						" where rowid=" + id, null);
				if (cursor.moveToFirst()) {
					result = new FbFriend(cursor, context);
					// Only found friends are cached, so a missing id is queried again on each
					// call.
					friends.put(id, new SoftReference<FbFriend>(result));
				}
				cursor.close();
			} finally {
				dbLock.unlock();
			}
		}
		return result;
	}
	
	/**
	 * Stores the friend on a background thread if it is not stored yet.
	 */
	public final static void insIfNeeded(final JSONObject friend, final Context context, MyFacebook myFacebook) {
		Thread thread = new Thread() {
			public void run() {
				try {
					// The existence check and the insert take dbLock separately.
					FbFriend curEntry = get(friend.getLong("id"), context);
					if (curEntry == null) {
						ContentValues cv = new ContentValues();
						// The Facebook id becomes the rowid, so it doubles as the primary key.
						cv.put("rowid", friend.getLong("id"));
						cv.put("name", friend.getString("name"));
						SQLiteDatabase db = acquireDb(context);
						try {
							db.insert("fbFriends", null, cv);
						} finally {
							dbLock.unlock();
						}
					}
				} catch (JSONException e) {
				}
			}				
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	public static String getImgUrl(final Context context, final long id) {
		MyFacebook myFacebook = MyFacebook.get(context);
		String imgUrl = null;
		// No request is made without a valid session or when Con reports that downloads are not
		// possible; the result is then null.
		if (myFacebook.isSessionValid(null) && Con.getInstance(context).canDl(context)) {
			Bundle params = new Bundle();
			params.putString("batch", PIC_REQUEST.replaceAll("UID", Long.toString(id)));
			
			try {
				JSONArray resp = myFacebook.getData("", params, "POST", context);
				if (resp != null && resp.length() != 0) {
					// Only the first batch response is read; its Location header holds the picture
					// address, and the loop stops at the first match.
					JSONArray headers = resp.getJSONObject(0).getJSONArray("headers");
					for (int i = 0; i < headers.length(); i++) {
						JSONObject header = headers.getJSONObject(i);
						if (header.getString("name").equals("Location")) {
							imgUrl = header.getString("value");
							break;
						}
					}
				} // else fall through to return null
			} catch (JSONException e) {
			} catch (IOException e) {
			} catch (FacebookError e) {
			}
		}
		return imgUrl;
	}
	
    public final static class FbFriend extends Pivot.Celeb {
    	public FbFriend(Cursor cursor, final Context context) {
    		super(cursor);
    		// A friend stored without a picture URL starts a low-priority thread that fetches one
    		// and saves it, so later loads from the table already have it.
    		if (this.fbPicUrl == null) {
    			Thread picThread = new Thread() {
    				public void run() {
						// The field is set from the background thread, so a reader on another
						// thread may still see null.
						FbFriend.this.fbPicUrl = getImgUrl(context, FbFriend.this.id);
						if (FbFriend.this.fbPicUrl != null) {
							ContentValues cv = new ContentValues();
							cv.put("icon_url", FbFriend.this.fbPicUrl);
							SQLiteDatabase db = acquireDb(context);
							try {
								db.update("fbFriends", cv, "rowid=" + FbFriend.this.id, null);
							} finally {
								dbLock.unlock();
							}
						}
    				}
    			};
    			picThread.setPriority(Thread.MIN_PRIORITY);
    			picThread.start();
	    		
    		}
		}
    	@Override
    	public String getDescription() {
    		return null;
    	}
		@Override
		public void setPopularityDisplay(RatingBar rating, TextView popularity) {
			// do nothing
		}
    }

    private final static class FbFriendsOpenHelper extends SQLiteOpenHelper {

		public FbFriendsOpenHelper(Context context) {
			// The schema is at version 1.
			super(context, "fbFriends", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE fbFriends(name TEXT NOT NULL, icon_url TEXT, language TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Nothing, we are only at version 1
		}
    	
    }
    
}
