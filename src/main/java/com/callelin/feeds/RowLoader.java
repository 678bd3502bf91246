package com.callelin.feeds;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import com.callelin.getfeed.CelebMatcher;
import com.callelin.getfeed.Http;
import com.callelin.getfeed.Img;
import com.callelin.getfeed.LinkMaker;
import com.callelin.getfeed.RssSaxHandler;
import com.callelin.getfeed.Story;
import com.callelin.getfeed.StoryStatus;
import com.callelin.getfeed.Utils;
import com.callelin.widget.G;
import com.callelin.widget.MoboHttp;
import com.callelin.widget.MyTwitter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

/**
 * Downloads the stories of followed pivots into the feed, feed_celebs and ft_feed_text tables,
 * one pivot at a time, then lets the pivot's row show them.
 */
public class RowLoader {
	/**
	 * A single thread runs every load in the order queued, so loads never overlap and each one's
	 * stored() checks see the stories the earlier loads wrote.
	 */
	private static final ExecutorService queue = Executors.newSingleThreadExecutor();
	/**
	 * How many stories are asked for per pivot from the backend and from Facebook.
	 */
	static final int NUM_REC = 20;

	/**
	 * Loads one pivot in the background; its row is refreshed on the UI thread afterwards, and
	 * the widget's stories when new ones came.
	 */
	public static void queueFeed(Pivot pivot, final Mth mth) {
		// mth is passed both as the Context and as the activity whose row is refreshed afterwards.
		final OneRowLoader loader = new OneRowLoader(pivot, mth, mth);
		queue.execute(() -> {
			loader.run();
			// run() always sets result first, so it is never null here.
			if (loader.result.inserted > 0)
				WidgetItems.FeedRefreshed(mth);
		});
	}

	/**
	 * Loads every followed pivot, then drops the stories older than the days the user keeps them.
	 * mth is null for a background update, whose new stories may be notified.
	 */
	public static void refreshAll(final Context context, final Mth mth) {
		queue.execute(new Runnable() {
			public void run() {
				try {
					Follow follow = Follow.getInstance(context);
					// The loop goes over a copy holding the sources first, then the celebs.
					ArrayList<Pivot> pivots = new ArrayList<Pivot>(follow.sources);
					pivots.addAll(follow.celebs);
					int inserted = 0;
					for (Pivot pivot : pivots) {
						OneRowLoader loader = new OneRowLoader(pivot, context, mth);
						loader.run();
						inserted += loader.result.inserted;
					}
					// The setting is stored as a string, and a value that is not a number throws
					// in parseLong, which skips the cleanup, the widget refresh and the
					// notification.
					String days = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE).getString(Preferences.PREFERENCE_DELETE_STORIES_AFTER, "90");
					// pub_date is in seconds; with the default of 90 days the cutoff is now minus
					// 90 * 24 * 3600 = 7,776,000 seconds.
					String before = Long.toString(System.currentTimeMillis() / 1000 - Long.parseLong(days) * 24 * 3600);
					SO so = SO.getInstance(context);
					// feed_celebs and ft_feed_text are deleted before feed because both find their
					// rows through feed's rowids; deleting feed first would leave them behind.
					so.execute("delete from feed_celebs where feed_id in (select rowid from feed where pub_date < ?)", before);
					so.execute("delete from ft_feed_text where rowid in (select rowid from feed where pub_date < ?)", before);
					so.execute("delete from feed where pub_date < ?", before);
					WidgetItems.FeedRefreshed(context);
					if (mth == null)
						UserNotify.storiesArrived(context, inserted);
				} catch (Exception e) {
					// Each pivot's load catches its own errors, so this only covers reading the
					// follows and the cleanup.
					ExceptionHandler.PostTrace(e, ExceptionHandler.LOG_HANDLED, G.get(context));
				}
			}
		});
	}

	/** Receives the FEED_UPDATE alarm that Con sets, and updates in the background when Con allows it. */
	public static class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The application context outlives this call; the work runs later on the queue.
			if (Con.getInstance(context).canDl(context.getApplicationContext()))
				refreshAll(context.getApplicationContext(), null);
		}
	}

	/** What one load did. */
	static final class Result {
		final Pivot pivot;
		/** Whether the pivot's service answered. */
		boolean loaded;
		int inserted;
		/**
		 * Stories stored for the pivot after the load, counted even when nothing was downloaded.
		 */
		long total;

		Result(Pivot pivot) {
			this.pivot = pivot;
		}
	}

	static final class OneRowLoader implements Runnable {
		private final Pivot pivot;
		private final Context context;
		private final Mth mth;
		Result result;

		OneRowLoader(Pivot pivot, Context context, Mth mth) {
			this.pivot = pivot;
			this.context = context;
			this.mth = mth;
		}

		public void run() {
			result = new Result(pivot);
			try {
				SO so = SO.getInstance(context);
				// Uses the activity when there is one, otherwise the plain context.
				if (Con.getInstance(context).canDl(mth != null ? mth : context)) {
					ArrayList<SO.UpdCmd> cmds = new ArrayList<SO.UpdCmd>();
					boolean loaded = true;
					// loadCustom and loadMobo report failure only by throwing, which leaves
					// result.loaded false.
					if (pivot instanceof Pivot.FacebookSource || pivot instanceof Pivot.FbCeleb)
						loaded = loadFacebook(so, cmds);
					else if (pivot instanceof Pivot.TwitterCeleb)
						loaded = loadTweets(so, cmds);
					else if (pivot instanceof Pivot.CustomSource)
						loadCustom(so, cmds);
					else
						loadMobo(so, cmds);
					// All of a load's writes go in this one bulk update, and an exception before
					// it writes none of them.
					so.bulkUpdate(context, cmds);
					// Set only after the writes succeed.
					result.loaded = loaded;
				}
				// A source's stories are counted by source_id in feed, and a celeb's through
				// feed_celebs.
				if (pivot instanceof Pivot.Source)
					result.total = so.getLong("select count(*) from feed where source_id=?", Long.toString(pivot.id));
				else
					result.total = so.getLong("select count(*) from feed_celebs where celeb_id=?", Long.toString(pivot.id));
			} catch (Exception e) {
				ExceptionHandler.PostTrace(e, ExceptionHandler.LOG_HANDLED, G.get(context));
			}
			// New stories drop the row's cached adapter, so the row shows them the next time it is drawn.
			if (result.inserted > 0)
				pivot.softAdapter = null;
			// Background loads have no activity, so they get no row refresh or dialog.
			if (mth != null)
				mth.runOnUiThread(new ForegroundRunnable(result));
		}

		/** Stories of a catalogue site (pivotType 2) or celeb (pivotType 0) from the backend. */
		private void loadMobo(final SO so, final ArrayList<SO.UpdCmd> cmds) throws Exception {
			int pivotType = pivot instanceof Pivot.Celeb ? Follow.PIVOT_TYPE_CELEB : Follow.PIVOT_TYPE_SOURCE;
			HttpEntity entity = new MoboHttp(context).getData("geo/pivot_feed.php?pivotType=" + pivotType + "&id=" + pivot.id
					+ "&num_rec=" + NUM_REC);
			// A null entity counts as a failed load, so result.loaded stays false.
			if (entity == null)
				throw new IOException("No stories for pivot " + pivot.id);
			// A one-element array lets the listeners swap the current row: each row start makes a
			// new Row, link and image elements attach to it, and the row end writes it.
			final Row[] row = new Row[1];
			RootElement root = new RootElement("feeds");
			Element rowElement = root.getChild("row");
			rowElement.setStartElementListener(new StartElementListener() {
				public void start(Attributes a) {
					// A missing or non-numeric attribute throws and ends the whole parse.
					row[0] = new Row(Long.parseLong(a.getValue("feedid")), Integer.parseInt(a.getValue("disptype")),
							Long.parseLong(a.getValue("pub_date")), a.getValue("title"), a.getValue("text"), a.getValue("html"),
							Long.parseLong(a.getValue("source")), Long.parseLong(a.getValue("sourceId")), a.getValue("celebIds"));
				}
			});
			rowElement.setEndElementListener(() -> {
				if (row[0].write(so, cmds))
					result.inserted++;
			});
			rowElement.getChild("link").setStartElementListener(a -> row[0].addLink(a.getValue("url"), a.getValue("fp"), a.getValue("lp")));
			rowElement.getChild("image").setStartElementListener(
					a -> row[0].setImage(a.getValue("url"), Integer.parseInt(a.getValue("width")), Integer.parseInt(a.getValue("height"))));
			Xml.parse(entity.getContent(), Xml.Encoding.UTF_8, root.getContentHandler());
		}

		/**
		 * The links the user's friends share (FacebookSource, display type 13), or a followed
		 * page's posts (FbCeleb, display type 3). Nothing is loaded without a Facebook session.
		 */
		private boolean loadFacebook(SO so, ArrayList<SO.UpdCmd> cmds) throws Exception {
			MyFacebook facebook = MyFacebook.get(context);
			// Without a session the load is not counted as answered, so no first-load dialog can
			// follow.
			if (!facebook.isSessionValid(null))
				return false;
			boolean links = pivot instanceof Pivot.FacebookSource;
			Bundle params = new Bundle();
			params.putString("limit", Integer.toString(NUM_REC));
			if (links)
				params.putString("type", "link");
			// Friend links come from me/home filtered to type link, and a page's posts from its
			// own posts edge.
			JSONArray posts = facebook.request(links ? "me/home" : pivot.id + "/posts", params, context).getJSONArray("data");
			// Z takes an offset written as +0000.
			SimpleDateFormat graphDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			for (int i = 0; i < posts.length(); i++) {
				JSONObject post = posts.getJSONObject(i);
				JSONObject from = post.getJSONObject("from");
				String message = post.optString("message", null);
				// The description falls back to the message, and both may be null.
				String description = post.optString("description", message);
				// Friend links get feedsource and source 2, while page posts get feedsource 2 and
				// the page's id as source; the poster's id goes in as the celeb ids.
				Row row = new Row(post.getLong("id"), links ? FeedItem.DISPLAY_TYPE_FB_FRIEND_LINK_RSS : FeedItem.DISPLAY_TYPE_FB_CELEB_STATUS,
						graphDate.parse(post.getString("created_time")).getTime() / 1000, post.optString("name", null), description,
						description == null ? "" : links ? "<p>" + TextUtils.htmlEncode(description) + "</p>" : description, 2, links ? 2 : pivot.id,
						from.getString("id"));
				if (post.has("link"))
					row.addLink(post.getString("link"), "0", "0");
				if (post.has("picture"))
					row.setImage(post.getString("picture"), post.optInt("picture_width", 130), post.optInt("picture_height", 130));
				row.fbMessage = links ? message : null;
				row.fbComments = post.has("comments") ? post.getJSONObject("comments").toString() : null;
				// Runs for every friend link, whether or not the story is new.
				if (links)
					FacebookFriends.insIfNeeded(from, context, facebook);
				if (row.write(so, cmds))
					result.inserted++;
			}
			return true;
		}

		/**
		 * A followed Twitter user's tweets (display type 4); the links in a tweet get the title
		 * and picture of their page. Nothing is loaded without a Twitter account.
		 */
		private boolean loadTweets(SO so, ArrayList<SO.UpdCmd> cmds) throws Exception {
			MyTwitter twitter = MyTwitter.getInstance(context);
			if (!twitter.isAccountSet())
				return false;
			JSONArray tweets = twitter.userTimeline(pivot.id);
			CustomFeed helper = new CustomFeed(so, cmds, context);
			LinkMaker linkMaker = new LinkMaker(helper, helper, new BasicCookieStore()) {
				@Override
				public void storeImage(Img bestImg) {
					// The picture stays where the page keeps it.
				}
			};
			// The format of Twitter's created_at, such as "Mon Jan 09 10:00:00 +0000 ..." with the
			// year last.
			SimpleDateFormat twitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
			for (int i = 0; i < tweets.length(); i++) {
				JSONObject tweet = tweets.getJSONObject(i);
				String text = tweet.getString("text");
				Utils.TitleNLinks links = linkMaker.makeLinks(text, twitter.getScreenName());
				Row row = new Row(tweet.getLong("id"), FeedItem.DISPLAY_TYPE_TW_CELEB_STATUS, twitterDate.parse(tweet.getString("created_at"))
						.getTime() / 1000, links.title, text, links.html != null ? links.html : text, 1, pivot.id, Long.toString(pivot.id));
				// The links XML comes whole, so addLink and setImage are not used.
				row.linksXml = links.links;
				row.imgWidth = links.imgWidth;
				row.imgHeight = links.imgHeight;
				if (row.write(so, cmds))
					result.inserted++;
			}
			return true;
		}

		/**
		 * A custom source's feed, fetched and parsed on the device; its stories get display type
		 * 12. A language the feed states is kept for the source.
		 */
		private void loadCustom(SO so, ArrayList<SO.UpdCmd> cmds) throws Exception {
			Pivot.CustomSource cs = (Pivot.CustomSource) pivot;
			// The language is taken before parsing because the handler may set cs.lang from the
			// feed.
			String lang = cs.lang;
			CookieStore cookies = new BasicCookieStore();
			Http.XmlResponse response = Http.getXmlResponse(cs.feedUrl, true, cookies);
			// Any status but 200 fails the load.
			if (response.statusLine.getStatusCode() != 200)
				throw new IOException(cs.feedUrl + ": " + response.statusLine);
			CustomFeed feed = new CustomFeed(so, cmds, context);
			// Not namespace aware: the parser matches qualified names such as content:encoded.
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// Every custom load reads the whole celeb table for matching.
			RssSaxHandler handler = new RssSaxHandler(feed, feed, feed, cs, cookies, new CelebMatcher(new Celebs(so)));
			reader.setContentHandler(handler);
			reader.setErrorHandler(handler);
			reader.parse(response.getInputSource());
			result.inserted += feed.getInsertCount();
			// Saved only when the feed gave a language other than the one stored.
			if (cs.lang != null && !cs.lang.equals(lang))
				DbCustomSource.getInstance(context).updateCustomSourceLanguage(context, cs.lang, cs.id);
		}

		/**
		 * Refreshes the pivot's row when stories arrived. A first load that leaves the row empty
		 * asks whether to keep, delete or retry the pivot.
		 */
		final class ForegroundRunnable implements Runnable {
			final Result result;

			ForegroundRunnable(Result result) {
				this.result = result;
			}

			public void run() {
				Pivot pivot = result.pivot;
				// firstLoad is cleared before anything else, so the dialog appears at most once
				// per load.
				boolean firstLoad = pivot.firstLoad;
				pivot.firstLoad = false;
				FeedBy feedBy = mth.sf.getFeedBy();
				// A pivot no longer in the strip gets no refresh and no delete button.
				if (feedBy != null && feedBy.pivotAdapter.getPosition(pivot) < 0)
					feedBy = null;
				if (result.inserted > 0 && feedBy != null)
					feedBy.pivotAdapter.notifyDataSetChanged();
				// Only when the service answered and the pivot still has no stories.
				if (firstLoad && result.loaded && result.total == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mth).setTitle(pivot.name)
							.setMessage(R.string.rowloader_no_content).setPositiveButton(R.string.btn_keep, null)
							.setNeutralButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Retry sets firstLoad again so an empty retry can ask once
									// more.
									result.pivot.firstLoad = true;
									queueFeed(result.pivot, mth);
								}
							});
					if (feedBy != null)
						builder.setNegativeButton(R.string.btn_delete, new RemovePivotClickListener(this, feedBy));
					builder.show();
				}
			}
		}
	}

	/**
	 * What the getfeed parser needs from the app for one custom feed: new stories and their
	 * duplicate status (a story is known by the id of its link), the writes, image sizes and a
	 * log that reports failures.
	 */
	static final class CustomFeed implements Utils.Updater, Utils.StatusFactory, Utils.MyLogger, Utils.DimensionGetter {
		private final SO so;
		private final ArrayList<SO.UpdCmd> cmds;
		private final Context context;
		/**
		 * Ids inserted from this feed whose writes are still waiting for the bulk update, where
		 * stored() cannot see them yet.
		 */
		private final HashSet<Long> queued = new HashSet<Long>();
		private int inserted;

		CustomFeed(SO so, ArrayList<SO.UpdCmd> cmds, Context context) {
			this.so = so;
			this.cmds = cmds;
			this.context = context;
		}

		private boolean known(long id) {
			return queued.contains(id) || Row.stored(so, id);
		}

		public Story getNewStory(Utils.Feedsource fs, CookieStore cs, Utils.MyLogger log, CelebMatcher cmatch) {
			return new Story(fs, cs, log, new StoryStatus(this), this, cmatch);
		}

		/** With 0 it sets the status from the feed's link; with the final link's id it says whether that is new. */
		public boolean setStatus(Story si, long is) {
			try {
				// A failure deciding the status counts the story as a duplicate, so it is skipped.
				boolean known = known(is == 0 ? si.link.getOldId() : is);
				// With a final-link id, only a known story changes the status; a new one keeps
				// what the feed's link set.
				if (is == 0 || known)
					si.getStatus().isDuplicate = known ? StoryStatus.CONFIRMED_DUPLICATE : StoryStatus.CONFIRMED_NON_DUPLICATE;
				return !known;
			} catch (Exception e) {
				si.getStatus().isDuplicate = StoryStatus.CONFIRMED_DUPLICATE;
				return false;
			}
		}

		public void insertDb(Story si) throws Exception {
			long id = si.link.getFinalLinkId();
			String links = si.getLinkXml();
			Row row = new Row(id, FeedItem.DISPLAY_TYPE_CUSTOM_RSS, si.getDate().getTime() / 1000, si.getTitle(), si.getDescription(),
					si.getHtml(), si.getFsId(), si.getFsId(), si.getCelebIds());
			row.linksXml = links;
			row.imgWidth = si.imgWidth;
			row.imgHeight = si.imgHeight;
			if (row.write(so, cmds)) {
				// Added only when the insert was queued, so a story already stored is not counted.
				queued.add(id);
				inserted++;
			}
		}

		public void updStory(Story si) throws Exception {
			// The update is keyed by the final link's id, the feed row's rowid.
			SO.UpdCmd cmd = new SO.UpdCmd(SO.UpdCmd.TYPE_UPDATE, "feed", si.link.getFinalLinkId());
			cmd.cv.put("title", si.getTitle());
			cmd.cv.put("synopsis", si.getDescription());
			cmd.cv.put("text", si.getHtml());
			cmds.add(cmd);
		}

		public void updateSources(Story si) {
		}

		public int getInsertCount() {
			return inserted;
		}

		public void reset() {
			inserted = 0;
		}

		public void open(Utils.Feedsource fs) {
		}

		public void writeException(Throwable t, long id, String link) {
			if (t != null)
				ExceptionHandler.PostTrace(t, ExceptionHandler.LOG_HANDLED, G.get(context));
			else
				ExceptionHandler.PostMessage("Feed " + id + ": " + link, ExceptionHandler.LOG_INFO, G.get(context));
		}

		public void log(Story si, String msg) {
		}

		public void log(int eventid, Story si) {
		}

		public void close() {
		}

		public void moveFileForDebug(File tmpFile) {
			tmpFile.delete();
		}

		/** The size of the image at url, read from its header. */
		public Utils.ImageDimension getDimension(String url, CookieStore cookieStore, boolean followRedirect) throws IOException {
			HttpResponse response = Http.getImageResponse(url, followRedirect, cookieStore);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the header is read: the sizes are filled in and no bitmap is made.
			options.inJustDecodeBounds = true;
			try (InputStream in = response.getEntity().getContent()) {
				// A status other than 200 leaves the sizes unset, so the check below throws.
				if (response.getStatusLine().getStatusCode() == 200)
					BitmapFactory.decodeStream(in, null, options);
			}
			if (options.outWidth <= 0 || options.outHeight <= 0)
				throw new IOException("No image at " + url);
			return new Utils.ImageDimension(options.outWidth, options.outHeight);
		}
	}

	/** The catalogue's celebs and their aliases, for finding them in stories. */
	static final class Celebs implements CelebMatcher.CelebList {
		private final ArrayList<Pivot> celebs;
		/**
		 * Starts before the first celeb; the getters are valid only after next() returned true.
		 */
		private int i = -1;

		Celebs(SO so) {
			celebs = so.dbCelebs.getPivots("select rowid rowid, * from celeb");
		}

		public boolean next() {
			return ++i < celebs.size();
		}

		public void close() {
		}

		public int getCelebId() {
			// The id is narrowed to int.
			return (int) celebs.get(i).id;
		}

		public String getCelebName() {
			return celebs.get(i).name;
		}

		public String getAlias() {
			// Throws ClassCastException for a celeb that is not a MoboCeleb.
			return ((Pivot.MoboCeleb) celebs.get(i)).alias;
		}
	}

	/** One story on its way into the feed tables. */
	static final class Row {
		final long feedId, pubDate, feedsourceId, sourceId;
		final int displayType;
		final String title, synopsis, html, celebIds;
		/**
		 * Opened here and closed in write(), unless linksXml replaces it.
		 */
		private final StringBuilder links = new StringBuilder("<links>");
		/** The links XML when it comes whole; otherwise it is built from addLink and setImage. */
		String linksXml;
		String fbMessage, fbComments;
		int imgWidth = -1, imgHeight = -1;

		Row(long feedId, int displayType, long pubDate, String title, String synopsis, String html, long feedsourceId,
				long sourceId, String celebIds) {
			this.feedId = feedId;
			this.displayType = displayType;
			this.pubDate = pubDate;
			this.title = title;
			this.synopsis = synopsis;
			this.html = html;
			this.feedsourceId = feedsourceId;
			this.sourceId = sourceId;
			this.celebIds = celebIds;
		}

		void addLink(String url, String fp, String lp) {
			// fp and lp must parse as integers; the url is XML-escaped, so url "a?b&c" with fp "0"
			// and lp "5" gives <link fp="0" lp="5" url="a?b&amp;c"/>.
			links.append("<link fp=\"" + Integer.parseInt(fp) + "\" lp=\"" + Integer.parseInt(lp) + "\" url=\""
					+ StringEscapeUtils.escapeXml(url) + "\"/>");
		}

		void setImage(String url, int width, int height) {
			// An image without a url or with a size of zero or less is dropped, and the sizes stay
			// -1.
			if (url == null || url.trim().equals("") || width <= 0 || height <= 0)
				return;
			imgWidth = width;
			imgHeight = height;
			links.append("<image height=\"" + height + "\" width=\"" + width + "\" url=\"" + StringEscapeUtils.escapeXml(url) + "\"/>");
		}

		/** Whether the feed table holds the story with this id. */
		static boolean stored(SO so, long feedId) {
			return so.getLong("select count(*) from feed where rowid=?", Long.toString(feedId)) > 0;
		}

		/**
		 * Queues the story's rows unless it is stored already; each celeb id gets a feed_celebs
		 * row. Returns whether the story was new.
		 */
		boolean write(SO so, ArrayList<SO.UpdCmd> cmds) {
			// A story already stored queues nothing and does not count as inserted.
			if (stored(so, feedId))
				return false;
			// The feed row and its ft_feed_text row share feedId as rowid, which the cleanup in
			// refreshAll relies on.
			SO.UpdCmd feed = new SO.UpdCmd(SO.UpdCmd.TYPE_INSERT, "feed", feedId);
			feed.cv.put("text", html);
			feed.cv.put("pub_date", pubDate);
			feed.cv.put("links", linksXml != null ? linksXml : links + "</links>");
			feed.cv.put("display_type", displayType);
			feed.cv.put("title", title);
			feed.cv.put("feedurl_id", feedsourceId);
			feed.cv.put("imgwidth", imgWidth);
			feed.cv.put("imgheight", imgHeight);
			feed.cv.put("source_id", sourceId);
			feed.cv.put("synopsis", synopsis);
			feed.cv.put("celeb_ids", celebIds);
			feed.cv.put("fb_message", fbMessage);
			feed.cv.put("fb_comments", fbComments);
			cmds.add(feed);
			SO.UpdCmd text = new SO.UpdCmd(SO.UpdCmd.TYPE_INSERT, "ft_feed_text", feedId);
			text.cv.put("text", synopsis);
			text.cv.put("title", title);
			cmds.add(text);
			if (celebIds != null && !celebIds.trim().equals("")) {
				// Comma-separated ids such as "12, 40" give one feed_celebs row each; an empty
				// piece like in "12,,40" throws in parseLong.
				for (String celebId : celebIds.split(",")) {
					SO.UpdCmd celeb = new SO.UpdCmd(SO.UpdCmd.TYPE_INSERT, "feed_celebs", -1);
					celeb.cv.put("celeb_id", Long.parseLong(celebId.trim()));
					celeb.cv.put("pub_date", pubDate);
					celeb.cv.put("feed_id", feedId);
					cmds.add(celeb);
				}
			}
			return true;
		}
	}
}
