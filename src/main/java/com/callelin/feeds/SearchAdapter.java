/*
 * Backs a search results list whose rows are a tab header, matching Pivot.Celeb entries, FeedItem
 * results and Loader placeholder rows. setSearch resets the list to the tab row and one local
 * Loader row. getView draws each row, and drawing a Loader row starts a LocalLoader or NetLoader
 * thread when none is running. That thread fetches one page in the background, then on the UI
 * thread swaps the Loader for the results and may add a next-page or network Loader. firstFeedItem
 * and subtractFromEnd bound the feed rows, so the FeedList methods step only through feed items,
 * while sSearch lets late threads see that their query is stale and drop their results.
 */
package com.callelin.feeds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callelin.getfeed.Utils;
import com.callelin.widget.G;
import com.callelin.widget.MoboHttp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class SearchAdapter extends ArrayAdapter<Object> implements Show.FeedList {

	/**
	 * Page size: a page that returns at least this many items adds a Loader for the next page,
	 * though the SQL and URL spell out 20 themselves.
	 */
	public static final int NUM_FEED = 20;
	/**
	 * Trimmed current query; loader threads compare their own copy with it before and after each
	 * slow step.
	 */
	public String sSearch = "";
	private LayoutInflater inflater = null;
	/**
	 * firstFeedItem is the index of the first feed row, after the tab row and any celeb rows, so
	 * it is 1 with no celebs and 4 with three; subtractFromEnd is 1 while a Loader row trails the
	 * list and 0 otherwise.
	 */
	public int firstFeedItem = 1; public int subtractFromEnd = 1;
	private Mth mth;
	private Thread searchThread;
	private ArrayList<String> levNames = new ArrayList<String>();
	private Search search;
	/**
	 * Current row for the FeedList navigation methods, kept as an absolute adapter index.
	 */
	public int position;
	/**
	 * Set only by setSearch for a non-empty query, and used to highlight local and network
	 * results.
	 */
	private Pattern highlightPattern;
	
	public SearchAdapter(Mth mth, int textViewResourceId, Search search) {
		super(mth, textViewResourceId, new ArrayList<Object>());
		// Rows are added in batches, so automatic notification is off and each batch ends with an
		// explicit notifyDataSetChanged or a relayout.
		setNotifyOnChange(false);
		inflater = (LayoutInflater)mth.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mth = mth;
		this.search = search;
	}
	
	public void setSearch(CharSequence s) {
		
		// Interrupting the old thread makes its UI callback return early, and clearing the field
		// lets the new Loader row start a thread.
		if (searchThread != null) {
			searchThread.interrupt();
			searchThread = null;
		}
		// The list is rebuilt only when the trimmed query differs, ignoring case, or the list is
		// empty; "Foo " after "foo" keeps the current rows.
		if (!(s.toString().trim().equalsIgnoreCase(sSearch)) || getCount() <= 0) {
			sSearch = s.toString().trim();
			clear();
			// Row 0 is always the tab header and row 1 the first local Loader, which matches the
			// default firstFeedItem of 1.
			add(new PivotAdapter.RiTabs());
			add(new Loader(Loader.TYPE_LOCAL, 0, mth));
	        if (!sSearch.equals("")) {
	        	// Each word split off on non-word characters becomes a word-start alternative, so
	        	// "tom hanks" yields one pattern with an alternative for each word after
	        	// Utils.RegexEscape.
	        	String[] lstSearch = sSearch.split("[\\W]+");
	        	StringBuilder sb = new StringBuilder();
	        	for (int i=0; i < lstSearch.length; i++) {
	        		sb.append("\\b");
	        		sb.append(Utils.RegexEscape(lstSearch[i]));
	        		if (i < lstSearch.length-1) sb.append("|");
	        	}
	        	highlightPattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
	        }
	        
			notifyDataSetChanged();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// ArrayAdapter turns automatic notification back on inside notifyDataSetChanged, so it is
		// switched off again to keep batched adds silent.
		super.notifyDataSetChanged();
		setNotifyOnChange(false);
	}
	
	/**
	 * View holder for one list_feed_item row, kept as the row view's tag so recycled views skip
	 * the findViewById calls.
	 */
	public static final class SearchView
	{		
		LinearLayout llRoot;
		TextView tvHeadline, tvBody, tvTime;
		ImageView ivRssPic;
		LinearLayout llCelebPics;
		/**
		 * Up to four celeb icons are shown per row; unused slots are hidden.
		 */
		ImageView ivCelebPics[] = new ImageView[4];
		
		SearchView(LayoutInflater inflater) {
			llRoot = (LinearLayout)inflater.inflate(R.layout.list_feed_item, null);
			MoboTextUtils.getInstance(llRoot.getContext()).setTextSize(llRoot);		
			ivRssPic = (ImageView)llRoot.findViewById(R.id.ivListFeedItemRssPic);
			llCelebPics = (LinearLayout)llRoot.findViewById(R.id.llListFeedItemCelebPics);
			ivCelebPics[0] = (ImageView)llRoot.findViewById(R.id.ivListFeedItemCelebPic00);
			ivCelebPics[1] = (ImageView)llRoot.findViewById(R.id.ivListFeedItemCelebPic01);
			ivCelebPics[2] = (ImageView)llRoot.findViewById(R.id.ivListFeedItemCelebPic02);
			ivCelebPics[3] = (ImageView)llRoot.findViewById(R.id.ivListFeedItemCelebPic03);
			tvHeadline = (TextView)llRoot.findViewById(R.id.tvListFeedItemHeadline);
			tvBody = (TextView)llRoot.findViewById(R.id.tvListFeedItemBody);
			tvTime = (TextView)llRoot.findViewById(R.id.tvListFeedTime);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			SearchView sv;
			Object mli = getItem(position);
			// The tab header gets a new view on every call and returns before the recycling check,
			// so it never reuses convertView.
			if (mli instanceof PivotAdapter.RiTabs) {
				PivotAdapter.TabViewHolder riHolder = new PivotAdapter.TabViewHolder(mth, ScreenFlipper.IDX_SEARCH_TAB);
				return riHolder.llTab;
			}
	        // A view without a holder tag, such as the tab view, is not reused for a content row.
	        if (convertView == null || convertView.getTag() == null) {
	        	sv = new SearchView(inflater);
	        	convertView = sv.llRoot;
	        	convertView.setTag(sv);	        	
	        } else {
	        	sv = (SearchView)convertView.getTag();
	        }
			if (mli instanceof Pivot.Celeb) {
				Pivot.Celeb celeb = (Pivot.Celeb)mli;
				sv.tvHeadline.setText(celeb.name, TextView.BufferType.SPANNABLE);
				sv.tvBody.setVisibility(View.VISIBLE);
				sv.tvBody.setText(celeb.getDescription(), TextView.BufferType.SPANNABLE);
				if (highlightPattern != null) {
					Spannable str = (Spannable)sv.tvHeadline.getText();
					Matcher m = highlightPattern.matcher(celeb.name);
					// Only the first match in the headline and the first in the description are
					// highlighted.
					if (m.find()) {
						str.setSpan(new BackgroundColorSpan(Color.YELLOW), m.start(), m.end(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					if (celeb.getDescription() != null) {
						str = (Spannable)sv.tvBody.getText();
						m = highlightPattern.matcher(celeb.getDescription());
						if (m.find()) {
							str.setSpan(new BackgroundColorSpan(Color.YELLOW), m.start(), m.end(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}
				// A celeb row shows its own icon in the first slot and hides the other three, the
				// RSS image and the time.
				mth.imageLoader.DisplayIcon(celeb, sv.ivCelebPics[0], R.drawable.stub_large);
				sv.ivRssPic.setVisibility(View.GONE);
				sv.llCelebPics.setVisibility(View.VISIBLE);
				sv.tvTime.setVisibility(View.GONE);
				for (int i=1; i<sv.ivCelebPics.length; i++) sv.ivCelebPics[i].setVisibility(View.GONE);
				sv.ivRssPic.clearAnimation();
			}
			if (mli instanceof FeedItem) {
				FeedItem fi = (FeedItem)mli;
				// With a feed source the time line reads the source name, a space and the age;
				// otherwise only the age.
				if (fi.getFs() != null) 
					sv.tvTime.setText(new StringBuilder(String.valueOf(fi.getFs().getName())).append(" ").append(
							fi.getAge(mth)).toString()); 
				else
					sv.tvTime.setText(fi.getAge(mth));
				sv.tvBody.setVisibility(View.VISIBLE);
				sv.tvBody.setText(fi.searchText);
				sv.tvTime.setVisibility(View.VISIBLE);
				// Headline falls back to the first celeb's name when the item has no search title.
				CharSequence title = fi.searchTitle;
				if (title != null)
					sv.tvHeadline.setText(title);
				else if ((fi.getCelebs() != null) && ((fi.getCelebs().length > 0)) && (fi.getCelebs()[0] != null))
					sv.tvHeadline.setText(fi.getCelebs()[0].name);
				if (fi.getImage() != null) {
					mth.imageLoader.DisplayImage(fi, sv.ivRssPic, ImgLdr.SIZE_ROW_IMAGE);
					sv.ivRssPic.setVisibility(View.VISIBLE);
					sv.llCelebPics.setVisibility(View.GONE);
				} else {
					sv.ivRssPic.setVisibility(View.GONE);
					sv.llCelebPics.setVisibility(View.VISIBLE);
					if (fi.getCelebs() != null) {
						// Six celebs show slots 0 to 3; two celebs fill slots 0 and 1, and the
						// second loop hides slots 2 and 3.
						int noOfDisplays = Math.min(4, fi.getCelebs().length);
						int i=0;
						for (; i < noOfDisplays; i++) {
							if (fi.getCelebs()[i] != null) {
								sv.ivCelebPics[i].setVisibility(View.VISIBLE);
								mth.imageLoader.DisplayIcon(fi.getCelebs()[i], sv.ivCelebPics[i], R.drawable.stub_large);
							} else
								sv.ivCelebPics[i].setVisibility(View.GONE);
						}
						for (i = noOfDisplays; i < 4; i++) {
							sv.ivCelebPics[i].setVisibility(View.GONE);
						}
					} else {
						sv.llCelebPics.setVisibility(View.GONE);
					}
				}
				// Clears any spinner left on a recycled view that last showed a Loader row.
				sv.ivRssPic.clearAnimation();
			}
			if (mli instanceof Loader) {
				Loader loader = (Loader)mli;
				sv.ivRssPic.setVisibility(View.VISIBLE);
				sv.llCelebPics.setVisibility(View.GONE);
				sv.tvBody.setVisibility(View.GONE);
				sv.tvTime.setVisibility(View.GONE);
				sv.tvHeadline.setText(loader.message);
				sv.ivRssPic.setImageResource(android.R.drawable.ic_popup_sync);
				// Showing a Loader row is what starts loading the next page. Only one thread runs
				// at a time, and setSearch or the thread's own UI callback clears searchThread again,
				// which lets the next Loader row start a thread.
				if (searchThread == null) {
					// The thread captures the current query, so results that arrive after the
					// query changes are discarded.
					switch (loader.type) {
					case Loader.TYPE_LOCAL: searchThread = new LocalLoader(sSearch); break;
					case Loader.TYPE_NET: searchThread = new NetLoader(sSearch); break;
					}
					searchThread.start();
				}
				// The spinner runs until the row is rebound as another type, and each branch then
				// clears it.
				sv.ivRssPic.startAnimation(AnimationUtils.loadAnimation(mth, R.anim.rotate_indefinitely));
			}
		} catch (Exception e) {
			// Any failure while binding is reported, and the view is returned possibly half bound.
			ExceptionHandler.PostTrace(e, ExceptionHandler.LOG_HANDLED, G.get(getContext()));
		}
		return convertView;
	}

    /**
     * Returns up to 20 rows starting at page*20, so page 2 reads rows 40 to 59. Each query word
     * gets a trailing star for a full-text prefix match, so "tom hanks" matches "tom* hanks* ". An
     * empty query lists the newest feed rows by pub_date without highlighting. Returns null when
     * the query fails.
     */
    private ArrayList<Object> getLocalSearch(String search, int page) {

    	ArrayList<Object> objs = null;
        try {
            SO so = SO.getInstance(getContext());
            if (!search.equals("")) {
            	String lstSearch[] = search.split("[\\W]+");
            	String sqlSearch = "";
            	for(String word:lstSearch) sqlSearch += word + "* ";
        		objs = so.getFeedItems("select f.rowid rowid, f.* from ft_feed_text ft, feed f where " +
        				"ft.rowid=f.rowid and ft_feed_text Match '" +
                		sqlSearch + "' limit " + page*20 + ",20", highlightPattern, getContext()); 
            } else
    			objs = so.getFeedItems("select rowid rowid, * from feed order by pub_date desc limit " +
    					page*20 + ",20", null, getContext());
        } catch (SQLiteDatabaseCorruptException e) { 
            // A corrupt database is reset and the user is asked to restart; objs stays null, so
            // the page adds no rows.
            SearchAdapter.resetDb(getContext());
        } catch (SQLiteException e) {
            // Only a missing table or a file that is not a database triggers a reset; other SQLite
            // errors just return null.
            if (e.getMessage().contains("no such table") || 
            		e.getMessage().contains("file is encrypted or is not a database"))
            	SearchAdapter.resetDb(getContext());
        } catch (Exception e) {
        	ExceptionHandler.PostTrace(e, ExceptionHandler.LOG_HANDLED, G.get(getContext()));
        }
        return objs;

    }

    /**
     * Resets the store, then, if the context is an Activity, shows an error dialog on its UI
     * thread whose OK button restarts the activity with its own intent.
     */
    static void resetDb(final Context context) {
        SO.resetDb(context);
        if (context instanceof Activity) {
        	final Activity activity = (Activity)context;
        	activity.runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
            		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            		builder.setMessage(R.string.searchadapter_data_corrupt);
            		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int id) {
            				final Intent intent = activity.getIntent();
            				activity.finish();
            				activity.startActivity(intent);
            			}
            		});
            		AlertDialog alert = builder.create();
            		alert.setTitle(R.string.dlg_error_title);
            		// Showing the dialog throws BadTokenException when the activity window is
            		// gone, and that case is ignored.
            		try {
            			alert.show();
            		}
            	    catch (WindowManager.BadTokenException e) {}	}
        	});
        }
    }
	
	/**
	 * Placeholder row that stands for the next page to fetch; type picks the local database or the
	 * network, and page counts from 0.
	 */
	public static final class Loader {
		
		public static final int TYPE_LOCAL = 0;
		public static final int TYPE_NET = 1;
		public int type, page; public String message;
		/**
		 * When set, the loader callbacks rebind this view in place instead of notifying the whole
		 * list.
		 */
		public SearchView holder;
		
		public Loader(int type, int page, Context context) {
			this.type = type; this.page = page;
			switch (type) {
			case TYPE_LOCAL:
				message = context.getString(R.string.pivot_loading_local);
				break;
			case TYPE_NET:
				message = context.getString(R.string.pivot_loading_net);
				break;
			}
		}
	}
	
	/**
	 * Fetches one local page, plus celeb matches on the first local page of a non-empty query,
	 * then merges it into the list on the UI thread.
	 */
	private final class LocalLoader extends Thread {
		
		private String thisSearch;
		private Loader loader;
		private ArrayList<Pivot> celebs;
		private ArrayList<Object> feeds;
		
		public LocalLoader(String thisSearch) {
			this.thisSearch = thisSearch;
			setPriority(Thread.NORM_PRIORITY - 1);
			// The Loader that starts this thread is taken from the last row, on the UI thread that
			// owns the list. Without one, the thread does nothing.
			if (getCount() > 0) {
				Object item = getItem(getCount() - 1);
				if (item instanceof Loader) loader = (Loader)item;
			}
		}
		
		@Override
		public void run() {
			
			// The query is rechecked after each slow step, so an interrupted or outdated thread
			// stops without touching the list.
			if (loader != null && !isInterrupted() && thisSearch.equals(sSearch)) { 
				if (!thisSearch.equals("") && loader.type == Loader.TYPE_LOCAL && loader.page == 0)
					celebs = AddPivotAdapter.getCelebs(thisSearch, mth, false, loader.page, this, levNames, null);
				if (!isInterrupted() && thisSearch.equals(sSearch)) {
					feeds = getLocalSearch(thisSearch, loader.page);
					// Each item prepares its search text here, off the UI thread, before getView
					// reads searchTitle and searchText.
					if (feeds != null) for(Object mli:feeds) ((FeedItem)mli).setSearchText();
					if (!isInterrupted() && thisSearch.equals(sSearch)) {
						mth.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The field is cleared only if it still points at this thread,
									// so a newer thread started by setSearch is left alone.
									if (searchThread == LocalLoader.this)
										searchThread = null;
									if (LocalLoader.this.isInterrupted() || !LocalLoader.this.thisSearch.equals(sSearch))
										return;
									// After the Loader is removed, oldCount is the index of the
									// first new row.
									remove(LocalLoader.this.loader);
									int oldCount = getCount();
									if (LocalLoader.this.celebs != null) {
										for(Pivot pivot:LocalLoader.this.celebs) {
											add(pivot);
										}
										// The tab row is at 0 and celebs follow it, so three
										// celebs make the feed rows start at 4.
										firstFeedItem = LocalLoader.this.celebs.size()+1;
									} else if (LocalLoader.this.loader.page == 0)
										firstFeedItem = 1;
							        int numFeeds = 0;
									if (LocalLoader.this.feeds != null) {
										numFeeds = LocalLoader.this.feeds.size();
										for (Object mli:LocalLoader.this.feeds) add(mli);
									}
							        // A full page queues the next local page; a short one adds a
							        // network Loader when downloads are allowed and the query is
							        // longer than 3 characters, so "abcd" gets one and "abc" does
							        // not.
							        if (numFeeds >= NUM_FEED) {
							        	add(new Loader(LocalLoader.this.loader.type, LocalLoader.this.loader.page+1, mth));
							        	subtractFromEnd = 1;
							        }
							        else if (LocalLoader.this.loader.type == Loader.TYPE_LOCAL && mth.con.canDl(mth)) {
							        	if (LocalLoader.this.thisSearch.length() > 3) 
							        		add(new Loader(Loader.TYPE_NET, 0, mth));
							        	subtractFromEnd = LocalLoader.this.thisSearch.length() > 3 ? 1 : 0;
							        } else
							        	subtractFromEnd = 0;
									// The first new row is drawn into the Loader's own view, which
									// sits at oldCount, and only the list layout is redone.
									if (getCount() > oldCount && LocalLoader.this.loader.holder != null) {
										getView(oldCount, LocalLoader.this.loader.holder.llRoot, null);
										LocalLoader.this.loader.holder.llRoot.measure(LocalLoader.this.loader.holder.llRoot.getWidth(), LocalLoader.this.loader.holder.llRoot.getHeight());
										search.lvFeed.requestLayout();
									} else
										notifyDataSetChanged();
								}
							});
					}
				}
			}
		}
	}
	
	/**
	 * Fetches one page of results from the server, parses the XML reply and merges it into the
	 * list on the UI thread.
	 */
	private final class NetLoader extends Thread {
		
		private String thisSearch;
		private Loader loader;
		private ArrayList<Object> feeds;
		private boolean waitFirst;
		
		public NetLoader(String thisSearch) {
			this.thisSearch = thisSearch;
			setPriority(Thread.NORM_PRIORITY - 1);
			// The rows are read here, on the UI thread that owns the list.
			waitFirst = getCount() < 2 || !(getItem(getCount() - 2) instanceof FeedItem);
			if (getCount() > 0 && (getItem(getCount() - 1) instanceof Loader))
				loader = (Loader)getItem(getCount() - 1);
		}
		
		@Override
		public void run() {
			
			if (mth.con.canDl(mth)) {
				if (waitFirst) {
					// An interrupt during the wait ends the thread with no UI callback; setSearch
					// has already cleared searchThread.
					try { sleep(3000); } catch (InterruptedException e) { return; } 
				}
				if (loader != null && !isInterrupted() && thisSearch.equals(sSearch)) { 
					// Page 1 asks for first_rec=20&num_rec=20.
					String s = "feedsearch.php?first_rec=" + loader.page*20+"&num_rec=" + 20;
					if (!thisSearch.equals("")) s+= "&search=" + Uri.encode(Utils.SearchPattern.convert(thisSearch));
					HttpEntity httpEntity;
					try {
						httpEntity = new MoboHttp (mth).getData(s);
						if (httpEntity != null) {
							FeedListSAX sax = new FeedListSAX(httpEntity.getContent());
							feeds = sax.parse();
						}
					} catch (Exception e) {
						// A failed request or parse leaves feeds null, so the callback removes the
						// Loader, adds nothing and sets subtractFromEnd to 0.
						ExceptionHandler.PostTrace(e, ExceptionHandler.LOG_HANDLED, G.get(mth));
					} catch (AssertionError assertionError) {
					}
					if (!isInterrupted() && thisSearch.equals(sSearch)) {
						if (feeds != null) for(Object mli:feeds) ((FeedItem)mli).setSearchText();
						if (!isInterrupted() && thisSearch.equals(sSearch)) {
							mth.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (searchThread == NetLoader.this)
											searchThread = null;
										if (NetLoader.this.isInterrupted() || !NetLoader.this.thisSearch.equals(sSearch))
											return;
										remove(NetLoader.this.loader);
										int oldCount = getCount();
								        int numFeeds = 0;
										if (NetLoader.this.feeds != null) {
											numFeeds = NetLoader.this.feeds.size();
											for (Object mli:NetLoader.this.feeds) add(mli);
										}
										// A next-page Loader is added only for a full page while
										// downloads are still allowed.
										if (numFeeds >= NUM_FEED && mth.con.canDl(mth)) {
											add(new Loader(NetLoader.this.loader.type, NetLoader.this.loader.page+1, mth));
											subtractFromEnd = 1;
										}
										else
									        subtractFromEnd = 0;
										if (getCount() > oldCount && NetLoader.this.loader.holder != null) {
											getView(oldCount, NetLoader.this.loader.holder.llRoot, null);
											NetLoader.this.loader.holder.llRoot.measure(NetLoader.this.loader.holder.llRoot.getWidth(), NetLoader.this.loader.holder.llRoot.getHeight());
											search.lvFeed.requestLayout();
										} else
											notifyDataSetChanged();
									}
								});
						}
					}
				}
			} else {
				// Without downloads the Loader row is dropped, so it does not spin, and searchThread is
				// cleared, so a later Loader row can start a thread.
				mth.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (searchThread == NetLoader.this)
								searchThread = null;
							if (NetLoader.this.loader == null || !NetLoader.this.thisSearch.equals(sSearch))
								return;
							remove(NetLoader.this.loader);
							subtractFromEnd = 0;
							notifyDataSetChanged();
						}
					});
			}
		}
	}
	
	/**
	 * Parses a feeds document whose row elements each build one item, and whose image and link
	 * children attach to the item from the most recent row.
	 */
	private class FeedListSAX { 

		private InputStream is; private FeedItem fi;
		private ArrayList<Object> feedpage = new ArrayList<Object>();
		
		public FeedListSAX(InputStream is) { this.is = is; }
		
		public ArrayList<Object> parse() throws IOException, SAXException {
			RootElement root = new RootElement("feeds");
			Element row = root.getChild("row");
			Element link = row.getChild("link");
			Element image = row.getChild("image");
			image.setStartElementListener(new StartElementListener(){
				public void start(Attributes attributes) {
					// A missing or non-numeric width, height, fp or lp attribute throws and ends
					// the parse, so NetLoader keeps no feeds for that page.
					fi.setImage(attributes.getValue("url"), Integer.parseInt(attributes.getValue("width")), Integer.parseInt(attributes.getValue("height")));
				}
			});
			link.setStartElementListener(new StartElementListener(){
				public void start(Attributes attributes) {
					fi.addLink(attributes.getValue("url"), Integer.parseInt(attributes.getValue("fp")), Integer.parseInt(attributes.getValue("lp")));
				}
			});
			row.setStartElementListener(new StartElementListener(){
				public void start(Attributes attributes) {
					int source = Integer.parseInt(attributes.getValue("source"));
					// An RSS disptype builds an RSS item. Any other value builds a status item, and
					// the two constructors take feedid and source in a different order.
					if (Integer.parseInt(attributes.getValue("disptype")) == FeedItem.DISPLAY_TYPE_MOBO_RSS) {
						fi = new RssItem.MoboRssItem(source, attributes.getValue("celebIds"), 
								Long.parseLong(attributes.getValue("pub_date")), Long.parseLong(attributes.getValue("feedid")),
								attributes.getValue("title"), highlightPattern, mth, attributes.getValue("text"), 
								attributes.getValue("html"));
					} else {
						fi = new StatusItem.MoboStatusItem(Long.parseLong(attributes.getValue("feedid")), source, 
								Long.parseLong(attributes.getValue("pub_date")), attributes.getValue("celebIds"),
								attributes.getValue("title"), highlightPattern, mth, attributes.getValue("text"), 
								attributes.getValue("html")); 
					}
					// Items are kept in document order, which is the order they are added to the
					// list.
					feedpage.add(fi);
				}
			});
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
			return feedpage;
		}
	}
	
	@Override
	public FeedItem getItem() {
		// Returns the row at position only while it is in range and is a feed item, otherwise
		// null.
		return (position >= 0 && position <= getCount() - 1 && getItem(position) instanceof FeedItem ?
				(FeedItem)getItem(position) : null);
	}
	
	@Override
	public void move(boolean forward) {
		// Forward stops before any trailing Loader and backward stops at the first feed row; with
		// 25 rows and subtractFromEnd 1, position never passes 23.
		if (forward) { if (position < (getCount() - 1 - subtractFromEnd)) position++; }
		else if (position > firstFeedItem) position--;
	}
	
	@Override
	public int getFeedCount() {
		// Tab, three celebs, 20 feeds and a Loader make 25 rows, and 25 - 4 - 1 gives 20.
		return getCount() - firstFeedItem - subtractFromEnd;
	}

	@Override
	public FeedItem getFeedItem(int position) {
		
		FeedItem fi = null;
		// position counts from the first feed row, so 0 maps to adapter index firstFeedItem, and a
		// non-feed row there yields null.
		if (position >= 0 && position < (getCount() - firstFeedItem - subtractFromEnd)) {
			Object obj = getItem(firstFeedItem+position);
			if (obj instanceof FeedItem) fi = (FeedItem)obj;
		}
		return fi;
	}
}
