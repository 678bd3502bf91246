/*
 * Fills the pivot selector's grid from background threads. setSearch copies the typed text and the
 * followed pivots on the UI thread. A worker then either filters the followed list or queries the
 * local catalogue, adding a feed read from a typed URL when there is one, and posts the cells back
 * to the UI thread. When getView first draws a loading cell, searchOutside fetches Twitter users
 * or Facebook pages on another thread and swaps the placeholder for them. The search field is
 * written by setSearch and read by both kinds of thread, and a result is applied only while it
 * still matches the text it was computed for.
 */
package com.callelin.feeds;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.callelin.getfeed.Http;
import com.callelin.getfeed.Utils;
import com.callelin.widget.G;
import com.callelin.widget.MyTwitter;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The pivot selector's grid. For the typed text it lists the matching catalogue pivots that are
 * not followed yet (a feed typed by its URL on the Sites tab), with cells that search Twitter and
 * Facebook on the Celebs tab; with SelPivot.have it lists the followed pivots, for removal.
 */
public class AddPivotAdapter extends ArrayAdapter<Object> {
	/**
	 * Rows per page. It is the limit of every catalogue query here and the Facebook offset step,
	 * so page 2 starts at offset 40.
	 */
	private static final int PAGE = 20;
	private final SelPivot selPivot;
	private final Mth mth;
	/**
	 * The running catalogue search. It is interrupted when a newer text arrives, so its cells are
	 * not posted.
	 */
	private Thread searchThread;
	/**
	 * Loading cells whose outside search has started. getView redraws a cell many times, and this
	 * set keeps searchOutside to one run per cell object.
	 */
	private final HashSet<Object> searching = new HashSet<Object>();
	/**
	 * The latest trimmed text, written on the UI thread. Background results are applied only while
	 * their own text still equals it.
	 */
	private String search = "";

	public AddPivotAdapter(SelPivot selPivot, ArrayList<AddPivot> items) {
		// The items are copied into an Object list, so the grid can also hold pivots, action cells
		// and loading cells.
		super(selPivot.feedBy.mth, R.layout.sel_pivot_item, new ArrayList<Object>(items));
		// Automatic notifying is off. Each batch of clear, add or remove here ends with its own
		// notifyDataSetChanged, so the grid redraws once per batch.
		setNotifyOnChange(false);
		this.selPivot = selPivot;
		this.mth = selPivot.feedBy.mth;
	}

	/** Lists the cells for the text in the background; a newer text cancels an older search. */
	public void setSearch(CharSequence s) {
		search = s.toString().trim();
		// interrupt only marks the old thread. It still finishes its query, then returns without
		// posting, or the text check below drops what it posted.
		if (searchThread != null)
			searchThread.interrupt();
		final String text = search;
		// have and the followed pivots are copied here on the UI thread. The worker reads only
		// these copies, never the live adapters.
		final boolean have = selPivot.have;
		final ArrayList<Pivot> followed = new ArrayList<Pivot>();
		for (int i = 0; i < selPivot.feedBy.pivotAdapter.getCount(); i++)
			if (selPivot.feedBy.pivotAdapter.getItem(i) instanceof Pivot)
				followed.add((Pivot) selPivot.feedBy.pivotAdapter.getItem(i));
		searchThread = new Thread() {
			@Override
			public void run() {
				// With have, the result is the followed pivots whose names contain the text.
				// Otherwise it is catalogue pivots that are not followed.
				final ArrayList<Object> cells = have ? filter(followed, text) : find(text, followed, this);
				if (isInterrupted())
					return;
				mth.runOnUiThread(new Runnable() {
					public void run() {
						// A newer setSearch may have run after this worker's check. Only cells for
						// the current text replace the grid.
						if (!text.equals(search))
							return;
						clear();
						for (Object cell : cells)
							add(cell);
						notifyDataSetChanged();
					}
				});
			}
		};
		searchThread.start();
	}

	/**
	 * Case-insensitive substring match in the default locale. "an" keeps both "Ann" and "Dana",
	 * and an empty text keeps every followed pivot.
	 */
	private static ArrayList<Object> filter(ArrayList<Pivot> followed, String text) {
		ArrayList<Object> cells = new ArrayList<Object>();
		for (Pivot pivot : followed)
			if (pivot.name.toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault())))
				cells.add(pivot);
		return cells;
	}

	/**
	 * On a FeedBySource tab, a URL-like text first tries to read that feed; then up to PAGE
	 * sources come back by weight, the heaviest when the text is empty, else full-text matches.
	 * Other tabs get catalogue celebs. Followed pivots are left out. On any exception the error is
	 * logged and the cells gathered so far are returned.
	 */
	private ArrayList<Object> find(String text, ArrayList<Pivot> followed, Thread caller) {
		ArrayList<Object> cells = new ArrayList<Object>();
		try {
			ArrayList<Pivot> found;
			if (selPivot.feedBy instanceof FeedBy.FeedBySource) {
				if (isUrl(text)) {
					Pivot.CustomSource cs = getCustomSource(text.contains("://") ? text : "http://" + text);
					if (cs != null)
						cells.add(cs);
				}
				SO so = SO.getInstance(mth);
				if (text.equals(""))
					found = so.dbSources.getPivots("select rowid rowid, * from sources order by weight desc limit " + PAGE);
				else
					found = so.dbSources.getPivots("select rowid rowid, * from sources where rowid in"
							+ " (select rowid from ft_sources where ft_sources match ?) order by weight desc limit " + PAGE, Utils.SearchPattern.convert(text));
			} else {
				// This asks for page 0 and throws the collected names away. Passing caller lets an
				// interrupt cut the filtering short, and the followed check below runs again
				// against the snapshot.
				found = getCelebs(text, mth, true, 0, caller, new ArrayList<String>(), null);
			}
			for (Pivot pivot : found)
				if (!isFollowed(pivot, followed))
					cells.add(pivot);
			// The Twitter and Facebook cells are added only on the celeb tab and only for a
			// non-empty text.
			if (selPivot.feedBy instanceof FeedBy.FeedByCeleb && !text.equals("")) {
				cells.add(new SelPivot.AddCelebTwitter(this));
				cells.add(new SelPivot.AddCelebFb(this));
			}
		} catch (Exception e) {
			ExceptionHandler.PostTrace(e, ExceptionHandler.LOG_HANDLED, G.get(mth));
		}
		return cells;
	}

	private static boolean isUrl(String text) {
		// The text must have a scheme, or a dot, a slash and no space. So "a.b/c" counts, but
		// "a.b" and "a. b/c" do not.
		return text.contains("://") || (text.contains(".") && text.contains("/") && !text.contains(" "));
	}

	/**
	 * Compares ids only, scanning the whole list for each pivot.
	 */
	private static boolean isFollowed(Pivot pivot, List<? extends Pivot> followed) {
		for (Pivot f : followed)
			if (f.id == pivot.id)
				return true;
		return false;
	}

	/** Reads a feed typed by its URL; null when it is followed already or is not an RSS or Atom feed. */
	private Pivot.CustomSource getCustomSource(String url) {
		try {
			// A URL already stored as a custom source is not offered again.
			if (DbCustomSource.getInstance(mth).customSourceExists(url, mth))
				return null;
			Http.XmlResponse response = Http.getXmlResponse(url, true, null);
			// Only a 200 answer is parsed. Any exception, from the network or the parser, also
			// gives null.
			if (response.statusLine.getStatusCode() != 200)
				return null;
			return getRssAtomDetails(response, url, mth);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new cell is inflated on every call and convertView is not used, so setTextSize always
		// scales the layout's own sizes, never sizes it scaled before.
		View cell = LayoutInflater.from(mth).inflate(R.layout.sel_pivot_item, null);
		MoboTextUtils.getInstance(mth).setTextSize((ViewGroup) cell);
		ImageView icon = (ImageView) cell.findViewById(R.id.gvicon);
		TextView name = (TextView) cell.findViewById(R.id.gvbottomtext);
		TextView description = (TextView) cell.findViewById(R.id.tvFollowItemDescription);
		RatingBar rating = (RatingBar) cell.findViewById(R.id.rbSelPivotItemPopular);
		TextView popularity = (TextView) cell.findViewById(R.id.tvSelPivotItemPopular);
		Object item = getItem(position);
		if (item instanceof Pivot) {
			Pivot pivot = (Pivot) item;
			name.setText(pivot.name);
			description.setText(pivot.getDescription());
			// Shows the weight as stars and a percentage, or hides both.
			pivot.setPopularityDisplay(rating, popularity);
			try {
				// A FileNotFoundException from the loader is ignored and the cell is still
				// returned.
				mth.imageLoader.DisplayIcon(pivot, icon, R.drawable.stub_large);
			} catch (FileNotFoundException e) {
			}
		} else if (item instanceof SelPivot.AddCelebFrom) {
			SelPivot.AddCelebFrom from = (SelPivot.AddCelebFrom) item;
			icon.setImageResource(from.icon);
			name.setText(from.msg);
			description.setText(from.desc);
			rating.setVisibility(View.GONE);
			popularity.setVisibility(View.GONE);
		} else {
			// Any item that is neither a pivot nor an AddCelebFrom is treated as a loading cell: a
			// spinning sync icon whose first drawing starts its outside search.
			icon.setImageResource(android.R.drawable.ic_popup_sync);
			icon.startAnimation(AnimationUtils.loadAnimation(mth, R.anim.rotate_indefinitely));
			name.setText(R.string.dlg_loading);
			rating.setVisibility(View.GONE);
			popularity.setVisibility(View.GONE);
			searchOutside(item);
		}
		return cell;
	}

	/**
	 * Replaces a loading cell with the Twitter users (or Facebook pages) that match the text,
	 * leaving out the followed ones. Each cell searches once.
	 */
	private void searchOutside(final Object loading) {
		// add returns false for a cell already searched, so later redraws do not start it again.
		if (!searching.add(loading))
			return;
		// The text and the followed pivots are captured now. If setSearch runs before this
		// finishes, the results become stale.
		final String text = search;
		final ArrayList<Pivot> followed = new ArrayList<Pivot>();
		for (int i = 0; i < selPivot.feedBy.pivotAdapter.getCount(); i++)
			if (selPivot.feedBy.pivotAdapter.getItem(i) instanceof Pivot)
				followed.add((Pivot) selPivot.feedBy.pivotAdapter.getItem(i));
		new Thread() {
			@Override
			public void run() {
				final ArrayList<Pivot> found = new ArrayList<Pivot>();
				try {
					if (loading instanceof Pivot.LoadingTwitterCelebs) {
						JSONArray users = MyTwitter.getInstance(mth).searchUsers(text, ((Pivot.LoadingTwitterCelebs) loading).page);
						for (int i = 0; i < users.length(); i++)
							found.add(Pivot.TwitterCeleb.get(users.getJSONObject(i).toString()));
					} else {
						Bundle params = new Bundle();
						params.putString("q", text);
						params.putString("type", "page");
						// Facebook pages by offset: page 1 gives offset 20.
						params.putString("offset", Integer.toString(PAGE * ((Pivot.LoadingFbCelebs) loading).page));
						JSONArray pages = mth.myFacebook.request("search", params, mth).getJSONArray("data");
						for (int i = 0; i < pages.length(); i++)
							found.add(new Pivot.FbCeleb(pages.getJSONObject(i)));
					}
				} catch (Exception e) {
				}
				// A failure leaves found empty, so the loading cell is still removed and nothing
				// replaces it.
				mth.runOnUiThread(new Runnable() {
					public void run() {
						// The cell is removed even when the text changed, so it never spins on.
						// Results are added only for the current text and only if not followed.
						remove(loading);
						if (text.equals(search))
							for (Pivot pivot : found)
								if (!isFollowed(pivot, followed))
									add(pivot);
						notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	/**
	 * Catalogue celebs whose name or alias starts with the words of search, heaviest first, 20 a
	 * page. onlyUnfollowed leaves out the followed ones; levNames receives the names found. The
	 * search stops when caller is interrupted. x is not used.
	 */
	public static ArrayList<Pivot> getCelebs(String search, Mth mth, boolean onlyUnfollowed, int page, Thread caller,
			ArrayList<String> levNames, Object x) {
		ArrayList<Pivot> result = new ArrayList<Pivot>();
		try {
			SO so = SO.getInstance(mth);
			ArrayList<Pivot> found;
			// page 3 gives offset 60, skipping three pages of 20 rows.
			String offset = Integer.toString(page * PAGE);
			// A blank search lists the heaviest celebs; otherwise full-text matches are listed,
			// also by weight.
			if (search.trim().equals(""))
				found = so.dbCelebs.getPivots("select rowid rowid, * from celeb order by weight desc limit ?," + PAGE, offset);
			else
				found = so.dbCelebs.getPivots("select rowid rowid, * from celeb where rowid in (select rowid from ft_celeb where ft_celeb match ?)"
						+ " order by weight desc limit ?," + PAGE, Utils.SearchPattern.convert(search.trim()), offset);
			// When onlyUnfollowed is false the list is empty, so nothing is left out.
			ArrayList<Pivot.Celeb> followed = onlyUnfollowed ? Follow.getInstance(mth).celebs : new ArrayList<Pivot.Celeb>();
			for (Pivot pivot : found) {
				// The interrupt is checked once per pivot, and what was kept so far is returned.
				if (caller != null && caller.isInterrupted())
					break;
				if (!isFollowed(pivot, followed)) {
					result.add(pivot);
					levNames.add(pivot.name);
				}
			}
		} catch (Exception e) {
			// On a failed query the error is logged and an empty result is returned.
			ExceptionHandler.PostTrace(e, ExceptionHandler.LOG_HANDLED, G.get(mth));
		}
		return result;
	}

	/**
	 * Reads an RSS or Atom feed's name, icon, logo and language into a new custom source; null
	 * when the answer is not well-formed XML or not a feed with a title.
	 */
	public static Pivot.CustomSource getRssAtomDetails(Http.XmlResponse response, String feedUrl, Context ctx) throws Exception {
		final String[] found = new String[4]; // name, icon, logo, language
		final StringBuilder text = new StringBuilder();
		// One-element arrays let the anonymous handler store results that this method reads after
		// parsing.
		final boolean[] feed = new boolean[1];
		DefaultHandler handler = new DefaultHandler() {
			// Stack of open element names. The second from the top is the closing element's
			// parent.
			private final ArrayList<String> path = new ArrayList<String>();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				if (path.isEmpty()) {
					// The root element decides whether this is a feed: rss, Atom's feed, or RSS
					// 1.0's rdf:RDF.
					feed[0] = qName.equals("rss") || qName.equals("feed") || qName.equals("rdf:RDF");
					if (attributes.getValue("xml:lang") != null)
						found[3] = attributes.getValue("xml:lang");
				}
				path.add(qName);
				// text is reset at each start tag, so a parent closing after its children holds
				// only its trailing text. In practice only leaf elements yield values.
				text.setLength(0);
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				// The parent is read before the closing element is popped.
				String parent = path.size() > 1 ? path.get(path.size() - 2) : "";
				String value = text.toString().trim();
				path.remove(path.size() - 1);
				if (value.equals(""))
					return;
				// The first title under channel or feed wins; item and entry titles have other
				// parents. An RSS image url is also kept first-seen, while an Atom icon or logo
				// and any language element overwrite, so the last one stays.
				if (qName.equals("title") && (parent.equals("channel") || parent.equals("feed")) && found[0] == null)
					found[0] = value;
				else if (qName.equals("url") && parent.equals("image") && found[1] == null)
					found[1] = value;
				else if (qName.equals("icon") && parent.equals("feed"))
					found[1] = value;
				else if (qName.equals("logo") && parent.equals("feed"))
					found[2] = value;
				else if (qName.equals("language") || qName.equals("dc:language"))
					found[3] = value;
			}
		};
		// The factory is not namespace-aware by default, so qName keeps prefixes as written, such
		// as dc:language and rdf:RDF.
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		try {
			reader.parse(response.getInputSource());
		} catch (SAXException e) {
			// Malformed XML gives null. Other exceptions, such as I/O, reach the caller.
			return null;
		}
		// Both a feed root and a title are required.
		if (!feed[0] || found[0] == null)
			return null;
		// A language element or xml:lang attribute wins over the response's own language.
		String lang = SO.DbFeedsource.getLanguage(found[3] != null ? found[3] : response.lang);
		return new Pivot.CustomSource(ctx, found[0], feedUrl, found[1], found[2], lang);
	}
}
