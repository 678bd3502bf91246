/*
 * Builds one shared object that holds the user's followed sources and celebrities as Pivot
 * objects. Each list is read as a JSON array from the "CelebPref" preferences. If no array is
 * stored, an older comma-separated value is migrated, or a default list is downloaded from the
 * server instead. The constructor loads sources first, then celebs, and turns each JSON entry into
 * a Pivot through the SO tables, DbCustomSource or the Facebook and Twitter celeb classes. An
 * optional ProgressDialog is moved to 92 and then 98.
 */
package com.callelin.feeds;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.callelin.widget.MoboHttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Follow
{
	/**
	 * LoadSources or LoadCelebs set this to true when their list took the download branch. It is
	 * copied onto every pivot built from that list.
	 */
	private boolean firstLoad = false;
	
	/**
	 * Celeb entries with no "type" key count as this type, which covers every migrated or
	 * downloaded celeb.
	 */
	private static final int CELEB_TYPE_MOBO = 2000;
	public static final int CELEB_TYPE_FACEBOOK = 2001;
	public static final int CELEB_TYPE_TWITTER = 2002;
	
	/**
	 * These values are written into the stored source JSON, but the constructor picks a source
	 * class by id alone and never reads the type.
	 */
	public static final int SOURCE_TYPE_MOBO = 1000;
	public static final int SOURCE_TYPE_CUSTOM = 1001;
	public static final int SOURCE_TYPE_FB_FRIEND_LINKS = 1002;
	
	/**
	 * These keys hold JSON array strings. The two private keys below hold the older
	 * comma-separated id lists, which are read only when no JSON array is stored.
	 */
	public static final String SP_KEY_FOLLOW_JSON_CELEBS = "SP_KEY_FOLLOW_JSON_CELEBS";
	public static final String SP_KEY_FOLLOW_JSON_SOURCES = "SP_KEY_FOLLOW_JSON_SOURCES";
	private static final String KEY_CELEB_FOLLOW = "celebFollow";
	private static final String KEY_SOURCE_FOLLOW = "sourceFollow";
	
	
	public static final int PIVOT_TYPE_CELEB = 0;
	public static final int PIVOT_TYPE_SOURCE = 2;
	
	/**
	 * Created by the first getInstance call and then reused. A ProgressDialog passed to any later
	 * call is ignored.
	 */
	private static Follow ref = null;
	public ArrayList<Pivot.Celeb> celebs;
	public ArrayList<Pivot.Source> sources;
	
	private Follow(Context context, ProgressDialog pd)
			throws SO.WriteFailedException, IOException
	{
		SO feeddb = SO.getInstance(context);
		
		JSONArray sourcefollow = LoadSources(context);
		sources = new ArrayList<Pivot.Source>();
		for (int i = 0; i < sourcefollow.length(); i++) {
			try {
				Pivot.Source s = null;
				// Id 2 becomes a FacebookSource. Ids below SO.CUSTOM_ID_START come from dbSources,
				// and all other ids come from the custom source store.
				long pivotId = sourcefollow.getJSONObject(i).getLong("id");
				if (pivotId == 2)
					s = new Pivot.FacebookSource(context);
				else if (pivotId < SO.CUSTOM_ID_START)
					s = feeddb.dbSources.getSource(pivotId);
				else
					s = DbCustomSource.getInstance(context).getCustomSource(pivotId, context);
				// A lookup that returns null, or an entry without "id" (which raises a
				// JSONException), is dropped without notice.
				if (s != null) {	
					s.firstLoad = firstLoad;
					sources.add(s);
				}
			}
			catch (JSONException je) {}
		}
		// Resetting here means celebs get firstLoad = true only if LoadCelebs itself takes its
		// download branch.
		firstLoad = false;
		if (pd != null)
			pd.setProgress(92);
		
		JSONArray celebFollow = LoadCelebs(context);
		celebs = new ArrayList<Pivot.Celeb>();
		for (int i = 0; i < celebFollow.length(); i++) {
			try {
				Pivot.Celeb c = null;
				JSONObject jo = celebFollow.getJSONObject(i);
				// Any type other than the three constants leaves c null, so the entry is skipped.
				switch (jo.optInt("type", CELEB_TYPE_MOBO)) {
					case CELEB_TYPE_MOBO:
					c = feeddb.dbCelebs.getCeleb(celebFollow.getJSONObject(i).getLong("id")); break;
					case CELEB_TYPE_FACEBOOK:
					c = new Pivot.FbCeleb(jo); break;
					case CELEB_TYPE_TWITTER:
					c = Pivot.TwitterCeleb.get(jo.toString()); break;
				}
				if (c != null) {
					c.firstLoad = firstLoad;
					celebs.add(c);
				}
			}
			catch (JSONException je) {}
		}
		
		if (pd != null) {
			pd.setProgress(98);
		}
	}
	
	/**
	 * Both overloads return the same single instance.
	 */
	public static Follow getInstance(Context context)
		throws SO.WriteFailedException, IOException
	{
		if (ref == null)
			ref = new Follow(context, null);
		return ref;
	}
	
	public static Follow getInstance(Context context, ProgressDialog pd)
			throws SO.WriteFailedException, IOException
	{
		if (ref == null)
			ref = new Follow(context, pd);
		return ref;
	}

	/**
	 * The list comes from the first of these that applies: the stored JSON array, then a migration
	 * of the older key, then a download. A stored string that fails to parse is treated as absent.
	 */
	private JSONArray LoadSources(Context context)
	{
		JSONArray jArray = null;
		SharedPreferences follow = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
		String jsonSource = follow.getString(SP_KEY_FOLLOW_JSON_SOURCES, null);
		if (jsonSource != null) {
			try {
				jArray = new JSONArray(new JSONTokener(jsonSource));
			} catch (JSONException je) {}
		}
		boolean downloadFailed = false;
		if (jArray == null)
		{
			String sourceFollow = follow.getString(KEY_SOURCE_FOLLOW, null);
			if (sourceFollow != null)
				jArray = migrateSources(sourceFollow, context);
			else {
				jArray = downloadSources(context, follow);
				// This is measured before the Facebook entry is appended. An empty download
				// therefore still returns a one-entry list, but that list is not saved.
				downloadFailed = jArray.length() == 0;
				// On a fresh download the Facebook friend-links entry is added unless the Facebook
				// feed was removed.
				if (! MyFacebook.get(context).feedRemoved) {
					try {
						JSONObject jo = new JSONObject();
						jo.put("id", 2);
						jo.put("type", SOURCE_TYPE_FB_FRIEND_LINKS);
						jArray.put(jo);
					}
					catch (Exception e) {}
				}
				// This is set on every download, including one that failed.
				firstLoad = true;
			}
			// A migrated or downloaded list is saved as JSON, so later loads take the first branch
			// and the older key is no longer read. A failed download saves nothing, so the next
			// load downloads again.
			if (jArray.length() > 0 && !downloadFailed) {
				SharedPreferences.Editor editor = follow.edit();
				editor.putString(SP_KEY_FOLLOW_JSON_SOURCES, jArray.toString());
				editor.commit();
			}
		}
		return jArray;
	}

	/**
	 * Example with "5,2,x", where 5 is below SO.CUSTOM_ID_START: the result is
	 * [{id:5},{id:2,type:SOURCE_TYPE_FB_FRIEND_LINKS}]. The "x" is skipped by the parse exception,
	 * and because 2 is already present no second Facebook entry is added.
	 */
	private static JSONArray migrateSources(String sourceFollow, Context context)
	{
		String[] follow = sourceFollow.split(",");
		JSONArray jArray = new JSONArray();
		boolean addFbFollow = true;
		for (String f : follow) {
			try {
				long pivotId = Long.parseLong(f);
				JSONObject jo = new JSONObject();
				jo.put("id", pivotId);
				if (pivotId >= SO.CUSTOM_ID_START)
					jo.put("type", SOURCE_TYPE_CUSTOM);
				else if (pivotId == 2) {
					jo.put("type", SOURCE_TYPE_FB_FRIEND_LINKS);
					addFbFollow = false;
				}
				jArray.put(jo);
			}
			catch (Exception e) {}
		}
		// The Facebook entry is appended only when the old list lacked id 2 and the feed has not
		// been removed.
		if (addFbFollow && (! MyFacebook.get(context).feedRemoved)) {
			try {
				JSONObject jo = new JSONObject();
				jo.put("id", 2);
				jo.put("type", SOURCE_TYPE_FB_FRIEND_LINKS);
				jArray.put(jo);
			}
			catch (Exception e) {}
		}
		return jArray;
	}
	
	/**
	 * Saves the response to a cache file and fills jArray from the "follow" attribute of the root
	 * "feeds" element. The same file is then handed to dbSources.UpdWeight. Any of the caught
	 * exceptions returns whatever was parsed so far, which may be an empty array.
	 */
	private static JSONArray downloadSources(Context context,
			final SharedPreferences follow)
	{
		final JSONArray jArray = new JSONArray();
		RootElement root = new RootElement("feeds");
    	root.setStartElementListener(new StartElementListener(){
			@Override
			public void start(Attributes attributes)
			{
				// The attribute is split on commas. Without it, no id is followed.
				if (attributes.getValue("follow") == null)
					return;
				String[] followIds = attributes.getValue("follow").split(",");
				for (String f : followIds) {
					try {
						long pivotId = Long.parseLong(f);
						JSONObject jo = new JSONObject();
						jo.put("id", pivotId);
						jArray.put(jo);
					}
					catch (Exception e) {}
				}
				// The raw attribute string is saved, including any parts that failed to parse as
				// ids.
				SharedPreferences.Editor editor = follow.edit();
				editor.putString("autoAddedSources", attributes.getValue("follow"));
				editor.commit();
			}});
    	// The same file name is used on every call, so each download overwrites the previous one.
    	File tmpFile = new File(context.getCacheDir().getAbsolutePath() + "/mobosourcefollow.tmp");
    	MoboHttp mh = new MoboHttp(context);
		try {
			FileOutputStream fos = new FileOutputStream(tmpFile);
			HttpEntity httpEntity = mh.getData("geo/pivot_weight.php?pivotType=2&needFollow=1");

			if (httpEntity != null) {
				byte[] buffer = new byte[1024];
				int len;
				InputStream is = httpEntity.getContent();
				while ((len = is.read(buffer)) != -1) { // Read bytes into buffer
		        	fos.write(buffer, 0, len); // Write data from buffer
		        }
				fos.close();
				
				try (FileInputStream fis = new FileInputStream(tmpFile)) {
					// Parsing from the saved file, rather than from the network stream, leaves the
					// same bytes available for UpdWeight afterwards.
					Xml.parse(fis, Xml.Encoding.UTF_8, root.getContentHandler());
				}
				SO.getInstance(context).dbSources.UpdWeight(tmpFile, context);
			}
		}
		catch (IllegalStateException e) {}
		catch (IOException e) {}
		catch (SAXException e) {}
		catch (SO.WriteFailedException e) {}
		
		return jArray;
	}

	/**
	 * Uses the same fallback order as LoadSources. It adds no Facebook entry, and it saves any
	 * non-empty result, including one that was just downloaded.
	 */
	private JSONArray LoadCelebs(Context context)
	{
		JSONArray jArray = null;
		SharedPreferences follow = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
		String jsonCeleb = follow.getString(SP_KEY_FOLLOW_JSON_CELEBS, null);
		if (jsonCeleb != null) {
			try {
				jArray = new JSONArray(new JSONTokener(jsonCeleb));
			} catch (JSONException je) {}
		}
		if (jArray == null) {
			String celebFollow = follow.getString(KEY_CELEB_FOLLOW, null);
			if (celebFollow != null) {
				jArray = migrateCelebs(celebFollow);
			}
			else {
				jArray = downloadCelebs(context, follow);
				firstLoad = true;
			}
			if (jArray.length() > 0) {
				SharedPreferences.Editor editor = follow.edit();
				editor.putString(SP_KEY_FOLLOW_JSON_CELEBS, jArray.toString());
				editor.commit();
			}
		}
		return jArray;
	}

	/**
	 * Example: "10,x,11" gives [{id:10},{id:11}]. The entries carry no type, so the constructor
	 * looks them up as CELEB_TYPE_MOBO.
	 */
	private static JSONArray migrateCelebs(String celebFollow)
	{
		String[] follow = celebFollow.split(",");
		JSONArray jArray = new JSONArray();
		for (String f : follow) {
			try {
				long pivotId = Long.parseLong(f);
				JSONObject jo = new JSONObject();
				jo.put("id", pivotId);
				jArray.put(jo);
			}
			catch (Exception e) {}
		}
		return jArray;
	}

	/**
	 * Works the same way as downloadSources, but with its own cache file and request, the
	 * "autoAddedCelebs" key, and dbCelebs.UpdWeight.
	 */
	private static JSONArray downloadCelebs(Context context,
			final SharedPreferences follow)
	{
		final JSONArray jArray = new JSONArray();
		RootElement root = new RootElement("feeds");
    	root.setStartElementListener(new StartElementListener(){
			@Override
			public void start(Attributes attributes)
			{
				if (attributes.getValue("follow") == null)
					return;
				String[] followIds = attributes.getValue("follow").split(",");
				for (String f : followIds) {
					try {
						long pivotId = Long.parseLong(f);
						JSONObject jo = new JSONObject();
						jo.put("id", pivotId);
						jArray.put(jo);
					}
					catch (Exception e) {}
				}
				SharedPreferences.Editor editor = follow.edit();
				// Saved under the celebs' own key, which FeedBy reads when a celeb is removed.
				editor.putString("autoAddedCelebs", attributes.getValue("follow"));
				editor.commit();
			}});
    	File tmpFile = new File(context.getCacheDir().getAbsolutePath() + "/celebfollow.tmp");
    	MoboHttp mh = new MoboHttp(context);
		try {
			FileOutputStream fos = new FileOutputStream(tmpFile);
			HttpEntity httpEntity = mh.getData("geo/pivot_weight.php?pivotType=0");

			if (httpEntity != null) {
				byte[] buffer = new byte[1024];
				int len;
				InputStream is = httpEntity.getContent();
				while ((len = is.read(buffer)) != -1) { // Read bytes into buffer
		        	fos.write(buffer, 0, len); // Write data from buffer
		        }
				fos.close();
				
				try (FileInputStream fis = new FileInputStream(tmpFile)) {
					Xml.parse(fis, Xml.Encoding.UTF_8, root.getContentHandler());
				}
				SO.getInstance(context).dbCelebs.UpdWeight(tmpFile, context);
			}
		}
		catch (IllegalStateException e) {}
		catch (IOException e) {}
		catch (SAXException e) {}
		catch (SO.WriteFailedException e) {}
		
		return jArray;
	}
}
