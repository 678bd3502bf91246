package com.callelin.feeds;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.callelin.getfeed.Utils;

import java.io.File;
import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A followable row: a celeb (person) or a source (site). An id of 2 is the Facebook friend-links
 * source, ids below 1000000 come from the catalogue, and larger ids are custom sources.
 */
public abstract class Pivot {
	public long id;
	public String name;
	public boolean firstLoad;
	/** The row's pull-out tab starts closed. */
	public boolean tabClosed = true;
	public SoftReference<RowAdapter> softAdapter;
	public PivotAdapter.RowViewHolder rowViewHolder;
	protected String description;
	/** Catalogue weight; negative when the pivot has none. */
	protected float weight = -1;

	public abstract String getIcon();

	public String getDescription() {
		return description;
	}

	/**
	 * Shows the weight as stars and a percentage between the catalogue's smallest and largest
	 * weight; pivots without a weight hide both.
	 */
	public void setPopularityDisplay(RatingBar rating, TextView popularity) {
		float max = this instanceof Celeb ? SO.DbCelebs.maxWeight : SO.DbSources.maxWeight;
		float min = this instanceof Celeb ? SO.DbCelebs.minWeight : SO.DbSources.minWeight;
		// Without max above min the share would divide by zero or go negative.
		if (weight < 0 || max <= min) {
			rating.setVisibility(View.GONE);
			popularity.setVisibility(View.GONE);
			return;
		}
		// Clamped to 0..1. With min 10, max 50 and weight 30, the share is 0.5: 2.5 of 5 stars and
		// "50%".
		float share = Math.max(0, Math.min(1, (weight - min) / (max - min)));
		rating.setVisibility(View.VISIBLE);
		popularity.setVisibility(View.VISIBLE);
		rating.setRating(share * rating.getNumStars());
		popularity.setText(Math.round(share * 100) + "%");
	}

	static String getString(Cursor cursor, String column) {
		int i = cursor.getColumnIndex(column);
		// A missing column gives null, so queries may select fewer columns.
		return i == -1 ? null : cursor.getString(i);
	}

	static float getWeight(Cursor cursor) {
		int i = cursor.getColumnIndex("weight");
		// -1 marks "no weight", which hides the popularity display.
		return i == -1 ? -1 : cursor.getFloat(i);
	}

	/** A person; its stories are joined through feed_celebs. */
	public static class Celeb extends Pivot {
		public String fbPicUrl;
		public String fbName;
		protected String lang;

		protected Celeb() {
		}

		/** Reads rowid, name, FB_pic_url and language; other columns are optional. */
		public Celeb(Cursor cursor) {
			// rowid and name must be selected. The queries alias "rowid rowid" so the column is
			// found by that name.
			id = cursor.getLong(cursor.getColumnIndex("rowid"));
			name = cursor.getString(cursor.getColumnIndex("name"));
			fbPicUrl = getString(cursor, "FB_pic_url");
			// Normalized by getLanguage, as the other pivot types are.
			lang = SO.DbFeedsource.getLanguage(getString(cursor, "language"));
			description = getString(cursor, "description");
			weight = getWeight(cursor);
		}

		@Override
		public String getIcon() {
			return fbPicUrl;
		}

		public String getLang() {
			return lang;
		}
	}

	/** A celeb from the catalogue's celeb table. */
	public static class MoboCeleb extends Celeb {
		/** Other names, comma separated, that stories may use. */
		public String alias;

		public MoboCeleb(Cursor cursor) {
			super(cursor);
			alias = getString(cursor, "alias");
		}
	}

	/** A Facebook page or person; entry is the saved follow JSON and changes in place. */
	public static class FbCeleb extends Celeb {
		public JSONObject entry;

		public FbCeleb(JSONObject entry) throws JSONException {
			this.entry = entry;
			// The Facebook id becomes the pivot id, which isFollowed compares.
			id = entry.getLong("id");
			name = entry.getString("name");
			// A missing key stays null rather than becoming "".
			fbName = entry.optString("username", null);
			fbPicUrl = entry.optString("picture", null);
			description = entry.optString("category", null);
		}
	}

	/** A Twitter user, kept as the raw user JSON. */
	public static class TwitterCeleb extends Celeb {
		public String twitterId;
		private String rawJSON;

		/**
		 * Private; get is the only way in.
		 */
		private TwitterCeleb(String json) throws JSONException {
			JSONObject jo = new JSONObject(json);
			// The text is kept exactly as received, for getRawJSON.
			rawJSON = json;
			id = jo.getLong("id");
			name = jo.getString("name");
			twitterId = jo.getString("screen_name");
			fbPicUrl = jo.optString("profile_image_url", null);
			description = jo.optString("description", null);
			lang = SO.DbFeedsource.getLanguage(jo.optString("lang", null));
		}

		public static TwitterCeleb get(String json) throws JSONException {
			return new TwitterCeleb(json);
		}

		public String getRawJSON() {
			return rawJSON;
		}
	}

	/** A site; its stories are the feed rows with its source_id. */
	public static abstract class Source extends Pivot {
		public abstract String getLogo();
	}

	/** A site from the catalogue's sources table. */
	public static class MoboSource extends Source {
		private String icon, logo;

		public MoboSource(Cursor cursor) {
			id = cursor.getLong(cursor.getColumnIndex("rowid"));
			name = cursor.getString(cursor.getColumnIndex("name"));
			icon = getString(cursor, "icon_url");
			logo = getString(cursor, "logo_url");
			description = getString(cursor, "description");
			weight = getWeight(cursor);
		}

		@Override
		public String getIcon() {
			return icon;
		}

		@Override
		public String getLogo() {
			return logo;
		}
	}

	/** A user-added RSS or Atom feed, read on the device by the getfeed parser. */
	public static class CustomSource extends Source implements Utils.Feedsource {
		public String feedUrl;
		public String iconUrl;
		public String logoUrl;
		public String lang;
		private String tempDirectory;
		private boolean preferGuid;

		public CustomSource(Context context, Cursor cursor) {
			id = cursor.getLong(cursor.getColumnIndex("rowid"));
			name = cursor.getString(cursor.getColumnIndex("name"));
			feedUrl = cursor.getString(cursor.getColumnIndex("feedurl"));
			iconUrl = getString(cursor, "icon_url");
			logoUrl = getString(cursor, "logo_url");
			lang = getString(cursor, "language");
			tempDirectory = context.getCacheDir().getAbsolutePath();
			// The grid shows the feed URL as the description.
			description = feedUrl;
		}

		/** A feed read from its URL, not yet stored (its id is given when it is added). */
		public CustomSource(Context context, String name, String feedUrl, String iconUrl, String logoUrl, String lang) {
			// id keeps its default of 0 here.
			this.name = name;
			this.feedUrl = feedUrl;
			this.iconUrl = iconUrl;
			this.logoUrl = logoUrl;
			this.lang = lang;
			tempDirectory = context.getCacheDir().getAbsolutePath();
			description = feedUrl;
		}

		@Override
		public String getIcon() {
			return iconUrl;
		}

		/** Falls back to the icon when the feed has no logo. */
		@Override
		public String getLogo() {
			// Falls back to the icon, which may also be null.
			return logoUrl != null ? logoUrl : iconUrl;
		}

		@Override
		public int getMaxScrapeDistance() {
			// Scraping has no distance limit.
			return Integer.MAX_VALUE;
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
			return feedUrl;
		}

		@Override
		public String getTempDirectory() {
			return tempDirectory;
		}

		@Override
		public void setLastError(String s) {
		}

		@Override
		public void setLastError(File s) {
		}

		@Override
		public String getLang() {
			return lang;
		}

		@Override
		public void setLanguage(String s) {
			// Normalized like the language read from the cursor.
			lang = SO.DbFeedsource.getLanguage(s);
		}

		@Override
		public boolean isLangSet() {
			// While lang is null, the parser may still set it through setLanguage.
			return lang != null;
		}

		@Override
		public String[] getImgDomains() {
			return null;
		}

		@Override
		public boolean getDivImg() {
			return false;
		}

		@Override
		public void setPreferGuid(boolean b) {
			preferGuid = b;
		}

		@Override
		public boolean getPreferGuid() {
			return preferGuid;
		}
	}

	/** The links that the user's Facebook friends share (source id 2). */
	public static class FacebookSource extends Source {
		public FacebookSource(Context context) {
			// Fixed id 2, as the class comment gives.
			id = 2;
			name = context.getString(R.string.mnu_facebook_post);
		}

		@Override
		public String getIcon() {
			return null;
		}

		@Override
		public String getLogo() {
			return null;
		}
	}

	/** Grid cell shown while Twitter users matching the search are fetched. */
	public static class LoadingTwitterCelebs {
		public int page;

		public LoadingTwitterCelebs(int page) {
			this.page = page;
		}
	}

	/** Grid cell shown while Facebook pages matching the search are fetched. */
	public static class LoadingFbCelebs {
		public int page;

		public LoadingFbCelebs(int page) {
			this.page = page;
		}
	}
}
