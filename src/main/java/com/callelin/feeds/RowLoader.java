package com.callelin.feeds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.callelin.widget.G;
import com.callelin.widget.MoboHttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.xml.sax.Attributes;

/**
 * Downloads the stories of followed pivots into the feed, feed_celebs and ft_feed_text tables,
 * one pivot at a time, then lets the pivot's row show them.
 */
public class RowLoader {
	private static final ExecutorService queue = Executors.newSingleThreadExecutor();
	static final int NUM_REC = 20;

	/** Loads one pivot in the background; its row is refreshed on the UI thread afterwards. */
	public static void queueFeed(Pivot pivot, Mth mth) {
		queue.execute(new OneRowLoader(pivot, mth, mth));
	}

	/**
	 * Loads every followed pivot. mth is null for a background update.
	 */
	public static void refreshAll(final Context context, final Mth mth) {
		queue.execute(new Runnable() {
			public void run() {
				try {
					Follow follow = Follow.getInstance(context);
					ArrayList<Pivot> pivots = new ArrayList<Pivot>(follow.sources);
					pivots.addAll(follow.celebs);
					for (Pivot pivot : pivots)
						new OneRowLoader(pivot, context, mth).run();
					WidgetItems.FeedRefreshed(context);
				} catch (Exception e) {
					ExceptionHandler.PostTrace(e, ExceptionHandler.LOG_HANDLED, G.get(context));
				}
			}
		});
	}

	/** What one load did. */
	static final class Result {
		final Pivot pivot;
		/** Whether the pivot's service answered. */
		boolean loaded;
		int inserted;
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
				if (Con.getInstance(context).canDl(mth != null ? mth : context)) {
					ArrayList<SO.UpdCmd> cmds = new ArrayList<SO.UpdCmd>();
					if (pivot instanceof Pivot.FacebookSource || pivot instanceof Pivot.FbCeleb || pivot instanceof Pivot.TwitterCeleb)
						return; // TODO([F]) TODO([G])
					else if (pivot instanceof Pivot.CustomSource)
						return; // TODO([D])
					else
						loadMobo(so, cmds);
					so.bulkUpdate(context, cmds);
					result.loaded = true;
				}
				if (pivot instanceof Pivot.Source)
					result.total = so.getLong("select count(*) from feed where source_id=?", Long.toString(pivot.id));
				else
					result.total = so.getLong("select count(*) from feed_celebs where celeb_id=?", Long.toString(pivot.id));
			} catch (Exception e) {
				ExceptionHandler.PostTrace(e, ExceptionHandler.LOG_HANDLED, G.get(context));
			}
			if (mth != null)
				mth.runOnUiThread(new ForegroundRunnable(result));
		}

		/** Stories of a catalogue site (pivotType 2) or celeb (pivotType 0) from the backend. */
		private void loadMobo(final SO so, final ArrayList<SO.UpdCmd> cmds) throws Exception {
			int pivotType = pivot instanceof Pivot.Celeb ? Follow.PIVOT_TYPE_CELEB : Follow.PIVOT_TYPE_SOURCE;
			HttpEntity entity = new MoboHttp(context).getData("geo/pivot_feed.php?pivotType=" + pivotType + "&id=" + pivot.id
					+ "&num_rec=" + NUM_REC);
			if (entity == null)
				throw new IOException("No stories for pivot " + pivot.id);
			final Row[] row = new Row[1];
			RootElement root = new RootElement("feeds");
			Element rowElement = root.getChild("row");
			rowElement.setStartElementListener(new StartElementListener() {
				public void start(Attributes a) {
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
				boolean firstLoad = pivot.firstLoad;
				pivot.firstLoad = false;
				FeedBy feedBy = mth.sf.getFeedBy();
				if (feedBy != null && feedBy.sa.getPosition(pivot) < 0)
					feedBy = null;
				if (result.inserted > 0) {
					pivot.softAdapter = null;
					if (feedBy != null)
						feedBy.sa.notifyDataSetChanged();
				}
				if (firstLoad && result.loaded && result.total == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mth).setTitle(pivot.name)
							.setMessage(R.string.rowloader_no_content).setPositiveButton(R.string.btn_keep, null)
							.setNeutralButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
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

	/** One story on its way into the feed tables. */
	static final class Row {
		final long feedId, pubDate, feedsourceId, sourceId;
		final int displayType;
		final String title, synopsis, html, celebIds;
		private final StringBuilder links = new StringBuilder("<links>");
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
			links.append("<link fp=\"" + Integer.parseInt(fp) + "\" lp=\"" + Integer.parseInt(lp) + "\" url=\""
					+ StringEscapeUtils.escapeXml(url) + "\"/>");
		}

		void setImage(String url, int width, int height) {
			if (url == null || url.trim().equals("") || width <= 0 || height <= 0)
				return;
			imgWidth = width;
			imgHeight = height;
			links.append("<image height=\"" + height + "\" width=\"" + width + "\" url=\"" + StringEscapeUtils.escapeXml(url) + "\"/>");
		}

		/**
		 * Queues the story's rows unless it is stored already; each celeb id gets a feed_celebs
		 * row. Returns whether the story was new.
		 */
		boolean write(SO so, ArrayList<SO.UpdCmd> cmds) {
			if (so.getLong("select count(*) from feed where rowid=?", Long.toString(feedId)) > 0)
				return false;
			SO.UpdCmd feed = new SO.UpdCmd(SO.UpdCmd.TYPE_INSERT, "feed", feedId);
			feed.cv.put("text", html);
			feed.cv.put("pub_date", pubDate);
			feed.cv.put("links", links + "</links>");
			feed.cv.put("display_type", displayType);
			feed.cv.put("title", title);
			feed.cv.put("feedurl_id", feedsourceId);
			feed.cv.put("imgwidth", imgWidth);
			feed.cv.put("imgheight", imgHeight);
			feed.cv.put("source_id", sourceId);
			feed.cv.put("synopsis", synopsis);
			feed.cv.put("celeb_ids", celebIds);
			cmds.add(feed);
			SO.UpdCmd text = new SO.UpdCmd(SO.UpdCmd.TYPE_INSERT, "ft_feed_text", feedId);
			text.cv.put("text", synopsis);
			text.cv.put("title", title);
			cmds.add(text);
			if (celebIds != null && !celebIds.trim().equals("")) {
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
