/*
 * Backs one horizontal row of feed cards for a pivot. Index 0 holds a vertical label tab,
 * FeedItems follow it, and a Loader trails them while more rows may exist. Showing the Loader, or
 * reaching five from the end through getItem(), starts an IncGetter thread that reads the next
 * NUM_RECS rows from the local database. On the UI thread it then swaps the Loader for the new
 * items and rebinds the loading card on screen. The loading, incGetter, page and moreAvailable
 * fields are shared across those threads and let a new fetch start only when none is in flight.
 * The Show.FeedList methods walk the same list while skipping the tab.
 */
package com.callelin.feeds;

import android.content.Context;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callelin.widget.G;
import com.callelin.widget.VerticalLabelView;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public final class RowAdapter extends ArrayAdapter<Object> implements Show.FeedList {
	
	/**
	 * Marker for the first slot; it carries the pivot name shown on the vertical label.
	 */
	private static final class VerticalTabItem {
		public String name;
		public VerticalTabItem(String name) {
			this.name = name;
		}
	}
	
	/**
	 * Placeholder for the trailing loading card. type picks the status message string, and any
	 * other type leaves message at 0.
	 */
	public static final class Loader {
		public static final int TYPE_LOCAL = 0;
		public static final int TYPE_NET = 1;
		public int type, page, message;
		
		public Loader (int type, int page) {
			this.type = type;
			this.page = page;
			switch (type) {
			case TYPE_LOCAL:
				message = R.string.pivot_loading_local;
				break;
			case TYPE_NET:
				message = R.string.pivot_loading_net;
				break;
			default:
				break;
			}
			
		}
		
	}
	
	/**
	 * Inflates one rss_item card, applies the app's text size and caches its child views. It tags
	 * the root with itself so that getView can reuse a recycled card instead of inflating a new
	 * one.
	 */
	public static class FeedViewHolder {
		
		public ViewGroup root;
		VerticalLabelView vlv;
		public View rlPage;
		TextView headline;
		ImageView pic;
		TextView body;
		TextView byLine;
		public FeedItem feedItem;
		
		LinearLayout llCelebPics;
		/**
		 * Four fixed slots, which is why getView shows at most four celebrity icons.
		 */
		ImageView[] ivCelebPics = new ImageView[4];
		
		public FeedViewHolder(final Context context, final int vlvBgColor) {
			
			LayoutInflater inflater = LayoutInflater.from(context);
			
			root = (ViewGroup) inflater.inflate(R.layout.rss_item, null);
			
			MoboTextUtils.getInstance(context).setTextSize(root);
			
			vlv = (VerticalLabelView) root.findViewById(R.id.vlvRssItemPivotName);
			rlPage = (View)root.findViewById(R.id.rlRssItemPage);
			rlPage.setBackgroundColor(vlvBgColor);
			headline = (TextView)root.findViewById(R.id.tvRssItemHeadline);
			pic = (ImageView)root.findViewById(R.id.ivRssItemPic);
			body = (TextView)root.findViewById(R.id.tvRssItemBody);
			byLine = (TextView)root.findViewById(R.id.tvRssItemByLine);

			llCelebPics = (LinearLayout)root.findViewById(R.id.llRssItemCelebPics);
			ivCelebPics[0] = (ImageView) root.findViewById(R.id.ivRssItemCelebPic00);
			ivCelebPics[1] = (ImageView) root.findViewById(R.id.ivRssItemCelebPic01);
			ivCelebPics[2] = (ImageView) root.findViewById(R.id.ivRssItemCelebPic02);
			ivCelebPics[3] = (ImageView) root.findViewById(R.id.ivRssItemCelebPic03);
			
			root.setTag(this);
		}
		
	}
	
	/**
	 * Fetches one page on a background thread that runs one step below normal priority.
	 */
	private class IncGetter extends Thread {
		public IncGetter() {
			setPriority(Thread.NORM_PRIORITY - 1);
		}
		
		@Override
		public void run() {

			String sql;
			
			if (pivot instanceof Pivot.Source) {
				
				// The feed table is aliased fc here so that the shared order by fc.pub_date clause
				// below works for both queries.
				sql = "select rowid rowid, * from feed fc where source_id = " + pivot.id;
			
			}
			else {
				
				sql = "select f.rowid rowid, f.* from feed f,feed_celebs fc where fc.feed_id=f.rowid and fc.celeb_id=" + pivot.id;
			
			}
				
			// The offset is page times NUM_RECS, so page 2 gives limit 20,10 and reads rows 21 to
			// 30.
			sql = sql + " order by fc.pub_date desc limit " + page * NUM_RECS + "," + NUM_RECS;
			
			try {
				SO feedDatabase = SO.getInstance(getContext());
				
				ArrayList<Object> feedItems = feedDatabase.getFeedItems(sql, null, feedBy.mth);
				
				// A short page means the end was reached. A full page advances page and then
				// probes for one row at the next offset to decide whether a Loader is kept.
				if (feedItems.size() == NUM_RECS) {
					
					page++;
					
					if (pivot instanceof Pivot.Source) {
						
						sql = "select source_id from feed where source_id = " + pivot.id;
						
					}
					else {
						
						sql = "select celeb_id from feed_celebs where celeb_id=" + pivot.id;
					
					}
						
					sql = sql + " order by pub_date desc limit " + page * NUM_RECS + ",1";
					
					moreAvailable = feedDatabase.isMoreInRow(sql);
				} else moreAvailable = false;
				
				// The rows are changed on the UI thread, which reads them while it lays out the row.
				feedBy.mth.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The update goes ahead only when the last item is a Loader. Once that
						// Loader is removed, oldCount equals its old index, where the first new
						// item lands; for [tab, Loader], oldCount is 1.
						Loader loader = null;
						if (getCount() > 0) {
							Object obj = getItem(getCount() - 1);
							if (obj instanceof Loader) loader = (Loader)obj;
						}
						
						if (loader == null) return;
						remove(loader);
						
						final int oldCount = getCount();
						
						for (Object feedItem : feedItems) {
							add(feedItem);
						}
						
						if (moreAvailable) add(new Loader(Loader.TYPE_LOCAL, loader.page + 1));
						
						// Clearing these lets the next Loader shown, or getItem(), start another
						// fetch.
						incGetter = null;
						loading = false;
														
						//notify the Horizontal ListView of all the changes
						if (!rvh.hlv.getAdapter().equals(RowAdapter.this)) return;
						
						View loaderView = null;
						
						// The loading card still on screen is found by its headline text. It is
						// rebound to the first new item and measured again so the row shows that
						// item in place.
						for (int i = rvh.hlv.getChildCount() - 1; i >= 0; i--) {
						
							View child = rvh.hlv.getChildAt(i);
							
							if (child != null && child.getTag() != null && ((FeedViewHolder)child.getTag()).headline.getText().toString().equals(feedBy.mth.getString(R.string.dlg_loading))) {
								loaderView = child;
								break;
							}
						
						}
						
						if (loaderView != null) {
							
							getView(oldCount, loaderView, null);
							
							loaderView.measure(loaderView.getMeasuredWidth(), loaderView.getMeasuredHeight());
				            
							loaderView.forceLayout();
							
						}
						
						// The end snap point is reset because the row has changed length.
						rvh.hlv.resetEndSnapPoint();
						rvh.hlv.requestLayout();
					}
				});
			}
			catch (SQLiteDatabaseCorruptException e) {
				// A corrupt database, a missing table or an unreadable file resets the database.
				// Other SQLite errors are dropped, and any other exception is logged as handled.
				SearchAdapter.resetDb(feedBy.mth);
			}
			catch (SQLiteException e) {
				if (e.getMessage().contains("no such table") || e.getMessage().contains("file is encrypted or is not a database")) {
					SearchAdapter.resetDb(feedBy.mth);
				}
			}
			catch (Exception e) {
				ExceptionHandler.PostTrace(e, ExceptionHandler.LOG_HANDLED, G.get(feedBy.mth));
			}
		}
	};
	
	/**
	 * Rows fetched per page by IncGetter.
	 */
	public static final int NUM_RECS = 10;
	
	private Pivot pivot;
	/**
	 * Card color set by setColor; it stays 0 until setColor is called with 0, 1 or 2.
	 */
	private int vlvBgColor;
	private IncGetter incGetter;
	public boolean loading = false;
	private boolean moreAvailable = true;
	private int page = 0;
	public FeedBy feedBy;
	
	/**
	 * Adapter index of the current card for Show.FeedList; oldPosition keeps the value from before
	 * the last setPosition.
	 */
	private int position;
	private int oldPosition;
	public PivotAdapter.RowViewHolder rvh;
	public int colorIndex;
	
	public RowAdapter(final FeedBy feedBy, final Pivot pivot, final PivotAdapter.RowViewHolder rvh) {
		super(feedBy.mth, R.layout.rss_item, new ArrayList<Object>());
		
		// Stops add and remove from notifying the list on each change, so changes show only on
		// notifyDataSetChanged or a new layout pass.
		setNotifyOnChange(false);
		
		this.feedBy = feedBy;
		this.pivot = pivot;
		this.rvh = rvh;
		
		add(new VerticalTabItem(pivot.name));
		
		// A Facebook pivot gets a Loader only when its session is valid; without one the row holds
		// just the tab and never fetches.
		if ((!(pivot instanceof Pivot.FacebookSource) || feedBy.mth.myFacebook.isSessionValid(null))) {
			add (new Loader(Loader.TYPE_LOCAL, 0));
		}
		
	}
	
	public void setPosition(final int position) {
	
		oldPosition = this.position;
		this.position = position;
		
	}
	
	public int getPosition() {
		return position;
	}
	
	public int getOldPosition() {
		return oldPosition;
	}
	
	@Override
	public void notifyDataSetChanged() {
	
		super.notifyDataSetChanged();
		
		// ArrayAdapter turns automatic notification back on inside notifyDataSetChanged, so it is
		// switched off again here.
		setNotifyOnChange(false);
		
	}
	
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		
		FeedViewHolder feedViewHolder = null;
		View view = null;
		Object obj = null;
		
		if (convertView != null && convertView.getTag() != null) {
			feedViewHolder = (FeedViewHolder)convertView.getTag();
			view = convertView;
		}
		else {
			feedViewHolder = new FeedViewHolder(feedBy.mth, vlvBgColor);
			view = feedViewHolder.root;
		}
		
		// A position past the end returns the card without binding anything to it.
		try {
			obj = getItem(position);
		}
		catch (IndexOutOfBoundsException e) {
			
			return view;
			 
		}

		if (obj instanceof VerticalTabItem) {
			
			feedViewHolder.rlPage.setVisibility(View.GONE);
			
			feedViewHolder.vlv.setVisibility(View.VISIBLE);
			
			feedViewHolder.vlv.setText(((VerticalTabItem)obj).name);
			
			feedViewHolder.vlv.setBackgroundColor(vlvBgColor);
			
			feedViewHolder.feedItem = null;
		}
		else if (obj instanceof Loader) {
			
			feedViewHolder.rlPage.setVisibility(View.VISIBLE);
			
			feedViewHolder.vlv.setVisibility(View.GONE);
			
			feedViewHolder.body.setVisibility(View.GONE);
			feedViewHolder.byLine.setVisibility(View.GONE);
			
			feedViewHolder.headline.setVisibility(View.VISIBLE);
			feedViewHolder.headline.setText(R.string.dlg_loading);
			
			feedViewHolder.pic.setImageResource(android.R.drawable.ic_popup_sync);
			
			feedViewHolder.pic.startAnimation(AnimationUtils.loadAnimation(feedViewHolder.pic.getContext(), R.anim.rotate_indefinitely));
			
			// Showing the Loader starts the next fetch unless one is already running or the end
			// has been reached.
			if (incGetter == null && moreAvailable && !loading) {
				loading = true;
				incGetter = new IncGetter();
				incGetter.start();
			}
			
			feedViewHolder.feedItem = null;
		}
		else if (obj instanceof FeedItem) {
			feedViewHolder.rlPage.setVisibility(View.VISIBLE);
			feedViewHolder.rlPage.setBackgroundColor(vlvBgColor);
			feedViewHolder.vlv.setVisibility(View.GONE);
			
			feedViewHolder.pic.clearAnimation();
			
			FeedItem feedItem = (FeedItem)obj;
			
			feedViewHolder.feedItem = feedItem;
			feedViewHolder.byLine.setVisibility(View.VISIBLE);
			feedViewHolder.byLine.setText(feedItem.getAge(feedBy.mth));
			
			feedItem.setRaHeadline(feedViewHolder.headline);
			
			try {
				
				// A card with its own image shows only that image. Facebook cards fall back to the
				// first celebrity icon, and other cards show up to four celebrity icons.
				if (feedItem.getImage() != null) {
					feedBy.mth.imageLoader.DisplayImage(feedItem, feedViewHolder.pic, ImgLdr.SIZE_ROW_IMAGE);
					feedViewHolder.pic.setVisibility(View.VISIBLE);
					feedViewHolder.llCelebPics.setVisibility(View.GONE);
					feedViewHolder.body.setVisibility(View.GONE);
				}
				else if (pivot instanceof Pivot.FacebookSource) {
					if (feedItem.getCelebs().length > 0 && feedItem.getCelebs()[0] != null) {
						feedBy.mth.imageLoader.queuePhoto(feedItem.getCelebs()[0].getIcon(), feedViewHolder.pic, ImgLdr.SIZE_ROW_IMAGE);
						feedViewHolder.pic.setVisibility(View.VISIBLE);
						feedViewHolder.body.setVisibility(View.GONE);
					}
					else {
						feedViewHolder.pic.setVisibility(View.GONE);
						feedViewHolder.body.setVisibility(View.VISIBLE);
					}
					feedViewHolder.llCelebPics.setVisibility(View.GONE);
				}
				else {
					feedViewHolder.pic.setVisibility(View.GONE);
					feedViewHolder.llCelebPics.setVisibility(View.VISIBLE);
					int celebPicsToDisplay = 0;
					if (feedItem.getCelebs() != null) {
						celebPicsToDisplay = Math.min(4, feedItem.getCelebs().length);
						for (int i = 0; i < celebPicsToDisplay; i ++) {
							if (feedItem.getCelebs()[i] != null) {
								feedViewHolder.ivCelebPics[i].setVisibility(View.VISIBLE);
								feedBy.mth.imageLoader.DisplayIcon(feedItem.getCelebs()[i], feedViewHolder.ivCelebPics[i], R.drawable.stub_large);
							}
							else {
								feedViewHolder.ivCelebPics[i].setVisibility(View.GONE);
							}
						}
					}
					// Slots past the icon count are hidden so that a recycled card does not keep
					// icons from its earlier item.
					for (int i = celebPicsToDisplay; i < 4; i++) {
						feedViewHolder.ivCelebPics[i].setVisibility(View.GONE);
					}
					// The synopsis is shown when there are no icons or when setRaHeadline has left
					// the headline hidden.
					if (celebPicsToDisplay == 0 || feedViewHolder.headline.getVisibility() == View.GONE) {
						feedViewHolder.body.setVisibility(View.VISIBLE);
						feedViewHolder.body.setText(feedItem.synopsis);
					}
					else {
						feedViewHolder.body.setVisibility(View.GONE);
					}
				}
			} catch (FileNotFoundException e) {
			}
			
		}
		
		return view;
	}


	/**
	 * Maps index 0, 1 or 2 to a fixed color, while any other value keeps the previous color but
	 * still stores colorIndex. Call it before cards are built, because the holder and getView both
	 * read vlvBgColor.
	 */
	public void setColor(final int i) {
		
		colorIndex = i;
		
		switch (i) {
		case 0:
			vlvBgColor = Color.parseColor("#773030");
			break;
		case 1:
			vlvBgColor = Color.parseColor("#305030");
			break;
		case 2:
			vlvBgColor = Color.parseColor("#363650");
			break;

		default:
			break;
		}

	}

	/**
	 * Returns the FeedItem at position, or null when position is on the tab or the Loader. Landing
	 * exactly five from the end starts the next fetch; with a count of 12 (tab, ten items, Loader)
	 * that happens at position 7.
	 */
	@Override
	public FeedItem getItem() {
		FeedItem feedItem = null;
		if (position >= 0 && position <= getCount() - 1 && getItem(position) instanceof FeedItem) {
			
			if (position == getCount() - 5 && moreAvailable && !loading && incGetter == null) {
				loading = true;
				incGetter = new IncGetter();
				incGetter.start();
			}
			
			feedItem = (FeedItem)getItem(position);
		}
		
		return feedItem;
	}

	@Override
	public void move(final boolean forward) {
		// Moving forward stops at the last index, which may be the Loader. Moving back stops at 1,
		// so the tab at index 0 never becomes current.
		if (forward) {
			if (position < getCount() - 1) position++;
		}
		else {
			if (position > 1) position--;
		}
	}

	@Override
	public int getFeedCount() {
		// Subtracts the tab, and also the Loader when the last slot is not a FeedItem; a tab, ten
		// items and a Loader give a count of 12 and return 10.
		if (getItem(getCount() - 1) instanceof FeedItem) return getCount() - 1;
		return getCount() - 2;
	}

	@Override
	public FeedItem getFeedItem(final int pos) {
		FeedItem feedItem = null;
		if (pos >= 0 && pos <= getCount() - 1) {
			// Feed index pos maps to adapter index pos + 1, which skips the tab.
			Object obj = getItem(pos + 1);
			if (obj instanceof FeedItem) feedItem = (FeedItem)obj;
		}
		
		return feedItem;
	}

}
