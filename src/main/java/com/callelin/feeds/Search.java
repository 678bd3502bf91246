/*
 * Builds a search screen from a view group: typing in the search field sends the current text to a
 * SearchAdapter, and the feed list shows that adapter's rows. Tapping a FeedItem row opens it
 * through the activity's ScreenFlipper, and tapping a Pivot row switches to the celeb tab and
 * scrolls to or adds that pivot. The click handler uses etSearch, which is assigned at the end of
 * the constructor.
 */
package com.callelin.feeds;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

public final class Search {
	public ListView lvFeed;
	public EditText etSearch;
	
	public Search( ViewGroup viewGroup, ImgLdr imgLdr, final Mth activity ) {
		MoboTextUtils.getInstance(activity).setTextSize( viewGroup );

		final SearchAdapter adapter = new SearchAdapter( activity, R.layout.list_feed_item, this );

		final AdapterView.OnItemClickListener netSearchClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v,	int position, long id) {
				final Object selectedItem = adapter.getItem( position );
				if( selectedItem instanceof FeedItem ) {
					adapter.position = position;
					// Origin and relative size of the clicked row, passed on to show()
					final int x = 0;
					float w = 1.0f;
					int y = v.getTop();
					final View listView = (View)adapterView.getParent();
					float h;
					if( listView != null ) {
						final View parent = (View)listView.getParent();
						if( parent != null ) {
							// Row height as a fraction of the list's container, e.g. a 60px row in
							// a 600px container gives 0.1; 0.15 is the fallback when no container
							// is found.
							h = ((float)v.getHeight()) / ((float)parent.getHeight());
						} else {
							h = 0.15f;
						}
					} else {
						// With no list parent the top offset cannot be placed, so y falls back to
						// 0.
						y = 0;
						h = 0.15f;
					}
					Drawable oldBitmap = null;
					// The row's current image, if it is a SearchView row, is handed on to show().
					if( v.getTag() != null && v.getTag() instanceof SearchAdapter.SearchView ) {
						oldBitmap = ((SearchAdapter.SearchView)v.getTag()).ivRssPic.getDrawable();
					}
					// Subtracting firstFeedItem turns the list row into an index among feed items,
					// e.g. row 5 with firstFeedItem 2 gives 3.
					activity.sf.show( x, y, w, h, etSearch, position - adapter.firstFeedItem, adapter, oldBitmap, false );
				} else if( selectedItem instanceof Pivot ) {
					final Pivot pivot = (Pivot)selectedItem;
					activity.sf.changeTab( ScreenFlipper.IDX_CELEB_TAB, etSearch );
					// The cast assumes that after switching to the celeb tab, the feed-by object is a
					// FeedByCeleb.
					final FeedBy.FeedByCeleb feedByCeleb = (FeedBy.FeedByCeleb)activity.sf.getFeedBy();
					if( feedByCeleb != null ) {
						final int feedByCelebPosition = feedByCeleb.getPositionById( pivot.id );
						// -1 means the pivot is not yet listed; only Celeb pivots are then added,
						// and any exception from AddPivot is ignored.
						if( feedByCelebPosition == -1 ) {
							if( pivot instanceof Pivot.Celeb ) {
								try {
									final Pivot.Celeb celeb = (Pivot.Celeb)pivot;
									feedByCeleb.AddPivot( celeb );
								} catch( Exception ex ) {
								}
							}
						} else {
							feedByCeleb.lvFeed.setSelection( feedByCelebPosition );
						}
					}
				}
			}
		};

		lvFeed = (ListView)viewGroup.findViewById( R.id.lvFeed );
		lvFeed.setOnItemClickListener( netSearchClick );
		lvFeed.setAdapter( adapter );

		final TextWatcher searchTextWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				adapter.setSearch( s );
			}
		};

		etSearch = (EditText)viewGroup.findViewById( R.id.etListFeedSearch );
		etSearch.addTextChangedListener( searchTextWatcher );
		// Setting the text runs the watcher, so the adapter starts with an empty query.
		etSearch.setText( "" );
	}
}
