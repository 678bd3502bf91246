/*
 * Binds a list whose rows are feed sources (Pivot), an optional add-more footer (RiFooter), and
 * anything else, which is drawn as a tab header. For Pivot and RiFooter rows, getView reuses or
 * builds a RowViewHolder, and each Pivot row's horizontal strip gets a RowAdapter cached on the
 * Pivot through a SoftReference. Touches on the info layer (tabPull) and drags on the strip
 * (slideListener) open and close a pull-out helper and a pull tab, and the tab carries remove,
 * move-up and move-down buttons. The open or closed state lives in Pivot.tabClosed and in the
 * visibility of llPullOutHelper and pullTab. Automatic change notification is off, so list edits
 * show only after an explicit notifyDataSetChanged.
 */
package com.callelin.feeds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callelin.widget.G;
import com.callelin.widget.HorizontalListView;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.regex.Matcher;

public class PivotAdapter extends ArrayAdapter<Object> {
	public static final class RiFooter {
	}

	public static final class RiTabs {
		// done as a tab
	}

	/**
	 * Tag carried by the move-up and move-down buttons: which pivot to move, the direction, and
	 * the holder whose root plays the slide animation.
	 */
	static class UpDownSignal {
		Pivot pivotListItem;
		boolean up;
		RowViewHolder holder;
	}

	public static class RowViewHolder {

		Pivot pivotListItem;
		FrameLayout root;
		LinearLayout footer;
		Button footerButton;
		TextView footerText;

		LinearLayout infoLayer;
		LinearLayout llPullOutHelper;
		LinearLayout pullTab;
		ImageView ivThumbTab;
		ImageView icon;
		HorizontalListView hlv;

		/**
		 * Inflates one hot_row layout that serves both Pivot rows and the footer row; getView
		 * decides which parts are visible.
		 */
		RowViewHolder(Context context, View.OnTouchListener tabPull,
				AdapterView.OnItemClickListener hlvClickListener,
				View.OnTouchListener slideListener) {
			LayoutInflater li = LayoutInflater.from(context);
			MoboTextUtils moboTextUtils = MoboTextUtils.getInstance(context);

			// footer
			root = (FrameLayout) li.inflate(
					R.layout.hot_row, null);
			moboTextUtils.setTextSize(root);
			footer = (LinearLayout) root
					.findViewById(R.id.llHotRowFooter);
			footerButton = (Button) root
					.findViewById(R.id.btnHotRowFooterAddMore);
			footerText = (TextView) root
					.findViewById(R.id.tvHotRowFooterText);

			// Information Layer
			infoLayer = (LinearLayout) root
					.findViewById(R.id.llHotRowInfoLayer);
			// The info layer and the strip are tagged with this holder because tabPull and
			// slideListener get their holder only from the touched view's tag.
			infoLayer.setTag(this);
			llPullOutHelper = (LinearLayout) root
					.findViewById(R.id.llHotRowPullOutHelper);
			pullTab = (LinearLayout) root
					.findViewById(R.id.llHotRowPullTab);
			ivThumbTab = (ImageView) root
					.findViewById(R.id.ivHotRowThumbTab);
			icon = (ImageView) root
					.findViewById(R.id.ivHotRowFeedSourceIcon);

			hlv = (HorizontalListView) root
					.findViewById(R.id.hlvFBS);

			// events
			root.setTag(this);
			infoLayer.setOnTouchListener(tabPull);
			hlv.setTag(this);
			hlv.setOnItemClickListener(hlvClickListener);
			hlv.setDynamics(new SimpleDynamics(0.9f, 0.6f));
			hlv.setOnTouchListener(slideListener);

		}

	}

	public static final class TabViewHolder {
		/**
		 * Highlights the tab given by type and gives each of the other two a click listener that
		 * switches to it; the highlighted tab gets no listener, so tapping it does nothing.
		 */
		TabViewHolder(final Mth mth, int type) {

			llTab = (LinearLayout) mth.getLayoutInflater().inflate(
					R.layout.tab, null);
			LinearLayout llCelebTab = (LinearLayout) llTab
					.findViewById(R.id.llHotRowCelebTab);
			LinearLayout llCelebTabBottom = (LinearLayout) llTab
					.findViewById(R.id.llHotRowCelebTabBottom);
			LinearLayout llSiteTab = (LinearLayout) llTab
					.findViewById(R.id.llHotRowSiteTab);
			LinearLayout llSiteTabBottom = (LinearLayout) llTab
					.findViewById(R.id.llHotRowSiteTabBottom);
			LinearLayout llSearchTab = (LinearLayout) llTab
					.findViewById(R.id.llTabSearch);
			LinearLayout llSearchTabBottom = (LinearLayout) llTab
					.findViewById(R.id.llTabSearchBottom);
			switch (type) {
			case ScreenFlipper.IDX_SITE_TAB:
				llCelebTab
						.setBackgroundResource(R.drawable.tab_black);
				llCelebTab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mth.sf
								.changeTab(ScreenFlipper.IDX_CELEB_TAB, null);
					}
				});
				llCelebTabBottom
						.setBackgroundResource(R.drawable.tab_bottom_line_orange);

				llSearchTab
						.setBackgroundResource(R.drawable.tab_black);
				llSearchTab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mth.sf
								.changeTab(ScreenFlipper.IDX_SEARCH_TAB, null);
					}
				});
				llSearchTabBottom
						.setBackgroundResource(R.drawable.tab_bottom_line_orange);

				llSiteTab
						.setBackgroundResource(R.drawable.tab_orange);
				llSiteTabBottom
						.setBackgroundResource(R.drawable.tab_bottom_orange);

				break;
			case ScreenFlipper.IDX_CELEB_TAB:
				llCelebTab
						.setBackgroundResource(R.drawable.tab_orange);
				llCelebTabBottom
						.setBackgroundResource(R.drawable.tab_bottom_orange);
				llSiteTab
						.setBackgroundResource(R.drawable.tab_black);
				llSiteTab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mth.sf
								.changeTab(ScreenFlipper.IDX_SITE_TAB, null);
					}
				});
				llSiteTabBottom
						.setBackgroundResource(R.drawable.tab_bottom_line_orange);

				llSearchTab
						.setBackgroundResource(R.drawable.tab_black);
				llSearchTab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mth.sf
								.changeTab(ScreenFlipper.IDX_SEARCH_TAB, null);
					}
				});
				llSearchTabBottom
						.setBackgroundResource(R.drawable.tab_bottom_line_orange);

				break;
			case ScreenFlipper.IDX_SEARCH_TAB:
				llCelebTab
						.setBackgroundResource(R.drawable.tab_black);
				llCelebTab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mth.sf
								.changeTab(ScreenFlipper.IDX_CELEB_TAB, null);
					}
				});
				llCelebTabBottom
						.setBackgroundResource(R.drawable.tab_bottom_line_orange);

				llSiteTab
						.setBackgroundResource(R.drawable.tab_black);
				llSiteTab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mth.sf
								.changeTab(ScreenFlipper.IDX_SITE_TAB, null);
					}
				});
				llSiteTabBottom
						.setBackgroundResource(R.drawable.tab_bottom_line_orange);

				llSearchTab
						.setBackgroundResource(R.drawable.tab_orange);
				llSearchTabBottom
						.setBackgroundResource(R.drawable.tab_bottom_orange);
				break;

			}

		}

		LinearLayout llTab;
	}

	private final class FacebookLoginListener implements
			View.OnClickListener {

		private Pivot.FacebookSource fbSource;

		public FacebookLoginListener(Pivot.FacebookSource fbSource) {
			this.fbSource = fbSource;

		}

		@Override
		public void onClick(View v) {
			// Only acts if canDl allows a download, with ALERT_WARN passed as the alert level.
			if (feedBy.mth.con.canDl(feedBy.mth, Con.ALERT_WARN)) {
				// Marks the source for a first load, queues it, and adds a Loader placeholder to
				// its row adapter if that adapter has not been garbage collected, then refreshes
				// this list.
				Runnable myRun = new Runnable() {

					@Override
					public void run() {
						fbSource.firstLoad = true;
						RowLoader.queueFeed(fbSource, feedBy.mth);
						if (fbSource.softAdapter != null) {
							RowAdapter rowAdapter = fbSource.softAdapter.get();
							if (rowAdapter != null) {
								rowAdapter.add(new RowAdapter.Loader(0, 0));
							}
						}
						notifyDataSetChanged();
					}
				};

				// Without a valid session, the runnable is handed to login; with one, it runs at
				// once.
				if (!feedBy.mth.myFacebook.isSessionValid(null)) {
					feedBy.mth.myFacebook.login(null, feedBy.mth,
							myRun);
				} else {
					myRun.run();
				}
			}

		}
	}

	private final class FooterClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The add-more footer button opens pivot selection for this feedBy.
			feedBy.mth.sf.selPivot(false, null,
					feedBy);
		}
	}

	private final class ShowClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			HorizontalListView hlv = null;
			RowAdapter ra = null;
			try {
				hlv = (HorizontalListView) parent;
				ra = (RowAdapter) hlv.getAdapter();
				// Positions at or past the row adapter's count are ignored.
				if (ra.getCount() <= position) {
					return;
				}
				Object o = ra.getItem(position);
				if (o instanceof FeedItem) {
					ra.setPosition(position);
					// Passes the tapped item's geometry as fractions: advx is item width over
					// strip width, so a 120-pixel item in a 480-pixel strip gives 0.25. advy is
					// item height over the grandparent's height, and stays at 0.3 when there is no
					// grandparent.
					int left = v.getLeft();
					float advx = v.getWidth();
					float spacex = parent.getWidth();
					advx = advx / spacex;
					int top = 0;
					float advy = 0.3f;
					View p1 = (View) parent.getParent();
					if (p1 != null) {
						top = p1.getTop();
						View p2 = (View) p1.getParent();
						if (p2 != null) {
							advy = v.getHeight();
							spacex = p2.getHeight();
							advy = advy / spacex;
						}
					}
					Drawable thumb = null;
					// A missing holder or picture only leaves thumb null; the show call still goes
					// ahead.
					try {
						RowAdapter.FeedViewHolder feedViewHolder = (RowAdapter.FeedViewHolder) v
								.getTag();
						thumb = feedViewHolder.pic.getDrawable();
					} catch (Exception ex) {
						// no thumbnail available
					}
					// The adapter position is passed as position - 1.
					feedBy.mth.sf
							.show(left, top, advx, advy, null, position - 1,
									ra, thumb, false);

					// Reattaches slideListener to the strip after showing the item.
					hlv.setOnTouchListener(slideListener);
				}
			} catch (Exception e) {
				ExceptionHandler.PostTrace(e,
						ExceptionHandler.LOG_HANDLED,
						G.get(feedBy.mth));
			}

		}

	}

	private FeedBy feedBy;
	private GestureListener gestureListener;
	private GestureDetector gdt;
	private Animation animTabSlideOut;
	private View.OnTouchListener tabPull;

	public PivotAdapter(FeedBy feedBy) {
		// The list items come from feedBy.LoadFollow(), and automatic notification is turned off
		// right away.
		super(feedBy.mth, R.layout.feed_by, feedBy.LoadFollow());
		setNotifyOnChange(false);
		this.feedBy = feedBy;
		hlvClickListener = new ShowClickListener();
		gestureListener = new GestureListener(feedBy.mth);
		gdt = new GestureDetector(gestureListener);

		animTabSlideOut = AnimationUtils.loadAnimation(feedBy.mth,
				R.anim.tab_slide_out);
		// Consumes every touch on the info layer, and first feeds it to the gesture detector so
		// the leftToRight and rightToLeft flags are current before they are read.
		tabPull = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				RowViewHolder holder = (RowViewHolder) v.getTag();

				gdt.onTouchEvent(event);
				// With the tab closed, a press shows the helper and a release, cancel or outside
				// event hides it. A move that the gesture listener reports as a left-to-right
				// fling opens the tab. With the tab open, only a right-to-left fling closes it.
				if (holder.pivotListItem.tabClosed) {
					// look for down action
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// show immediately
						OpenHelperSettings(holder);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL
							|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						CloseHelperSettings(holder);
					} else {
						// if a left-to-right slide occurs, open the settings
						if (gestureListener.leftToRight) {
							openTabSettings(holder, getPosition(holder.pivotListItem), true);
						}
					}
				} else {
					// a right-to-left slide closes the open tab
					if (gestureListener.rightToLeft) {
						CloseTabSettings(holder);
					}
				}
				return true;
			}

		};

	}

	@Override
	public void notifyDataSetChanged() {
		// ArrayAdapter.notifyDataSetChanged turns automatic notification back on, so it is
		// switched off again here. That lets the remove and insert in onMoveUpDown wait for the
		// animation's end before redrawing.
		super.notifyDataSetChanged();
		setNotifyOnChange(false);
	}

	private AdapterView.OnItemClickListener hlvClickListener;

	/**
	 * Shows the helper strip and slides the info layer to reveal it; the helper is hidden again
	 * only by CloseHelperSettings.
	 */
	private void OpenHelperSettings(RowViewHolder holder) {
		holder.llPullOutHelper
				.setVisibility(View.VISIBLE);
		Animation slideOut = AnimationUtils.loadAnimation(feedBy.mth,
				R.anim.tab_pullout_helper_slide_out);
		holder.infoLayer.startAnimation(slideOut);
	}

	/**
	 * The helper is set GONE only when the slide-in ends, so it stays visible while the animation
	 * runs.
	 */
	private void CloseHelperSettings(final RowViewHolder holder) {
		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				holder.llPullOutHelper
						.setVisibility(View.GONE);
			}
		};

		Animation slideIn = AnimationUtils.loadAnimation(feedBy.mth,
				R.anim.tab_pullout_helper_slide_in);
		slideIn.setAnimationListener(listener);
		holder.infoLayer.startAnimation(slideIn);
	}

	/**
	 * Opens the pull tab and wires its buttons for the item at position. Gestures pass animate =
	 * true, which plays the slide-out and records a tip. getView passes false to restore an
	 * already open tab on a recycled row without animating.
	 */
	private void openTabSettings(final RowViewHolder holder, int position, boolean animate) {
		holder.pivotListItem.tabClosed = false;
		holder.ivThumbTab.setImageResource(R.drawable.thumb_close);
		holder.llPullOutHelper
				.setVisibility(View.GONE);
		holder.infoLayer.clearAnimation();
		holder.pullTab.setVisibility(View.VISIBLE);
		if (animate) {
			holder.infoLayer.startAnimation(animTabSlideOut);
			Tips.SliderPulled(getContext());
		}
		Button btRemove = (Button) holder.pullTab
				.findViewById(R.id.btTabPullRemove);

		btRemove.setTag(holder.pivotListItem);
		btRemove.setOnClickListener(onRemovePivot);
		Button btMoveUp = (Button) holder.pullTab
				.findViewById(R.id.btTabPullMoveUp);

		// Move up is enabled only when the previous item is also a Pivot, so a pivot never moves
		// above a non-Pivot item such as a tab header.
		if (position > 0 && getItem(position - 1) instanceof Pivot) {
			btMoveUp.setEnabled(true);
			UpDownSignal uds = new UpDownSignal();
			uds.pivotListItem = holder.pivotListItem;
			uds.up = true;
			uds.holder = holder;
			btMoveUp.setTag(uds);
			btMoveUp.setOnClickListener(onMoveUpDown);
		} else {
			btMoveUp.setEnabled(false);
		}

		Button btMoveDown = (Button) holder.pullTab
				.findViewById(R.id.btTabPullMoveDown);

		// Move down needs a Pivot below it. With [header, P1, P2, footer], P2 at position 2 gets a
		// disabled move-down button because position 3 holds the RiFooter.
		if (position < getCount() - 1 && getItem(position + 1) instanceof Pivot) {
			btMoveDown.setEnabled(true);
			UpDownSignal uds = new UpDownSignal();
			uds.pivotListItem = holder.pivotListItem;
			uds.up = false;
			uds.holder = holder;
			btMoveDown.setTag(uds);
			btMoveDown.setOnClickListener(onMoveUpDown);
		} else {
			btMoveDown.setEnabled(false);
		}
	}

	/**
	 * tabClosed turns true only when the slide-in ends, so until then tabPull still treats the tab
	 * as open.
	 */
	private void CloseTabSettings(final RowViewHolder holder) {
		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				holder.pullTab.setVisibility(View.GONE);
				holder.ivThumbTab.setImageResource(R.drawable.thumb_open);
				holder.pivotListItem.tabClosed = true;
			}
		};
		Animation slideIn = AnimationUtils.loadAnimation(feedBy.mth,
				R.anim.tab_slide_in);
		slideIn.setAnimationListener(listener);
		holder.infoLayer.startAnimation(slideIn);
	}

	/**
	 * Always returns false, so the strip still scrolls normally while this listener watches where
	 * its first child is.
	 */
	private View.OnTouchListener slideListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!(v instanceof HorizontalListView)) {
				return false;
			}
			if (v.getTag() == null) {
				return false;
			}
			if (!(v.getTag() instanceof RowViewHolder)) {
				return false;
			}
			RowViewHolder rvh = (RowViewHolder) v.getTag();
			HorizontalListView hlv = (HorizontalListView) v;
			// Rows whose strip has no children yet are skipped, because getChildAt(0) is read
			// below.
			if (hlv.getChildCount() < 1) {
				return false;
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:

				// Dragging the strip's start more than 10 pixels right, while nothing is showing,
				// reveals the helper.
				if (hlv.getFirstVisiblePosition() == 0
						&& hlv.getChildAt(0).getLeft() > 10
						&& rvh.llPullOutHelper.getVisibility() == View.GONE
						&& rvh.pullTab.getVisibility() == View.GONE) {
					OpenHelperSettings(rvh);
				} else if (rvh.llPullOutHelper.getVisibility() == View.VISIBLE
						&& rvh.pullTab.getVisibility() == View.GONE) {
					// With the helper shown, dragging the first child past the info layer's width
					// opens the tab. If the layer is 200 wide, a left of 201 opens it, and a
					// negative left hides the helper instead.
					if (hlv.getFirstVisiblePosition() == 0
							&& hlv.getChildAt(0).getLeft() > rvh.infoLayer
									.getWidth()) {
						openTabSettings(rvh, getPosition(rvh.pivotListItem),true);
					} else if (hlv.getChildAt(0).getLeft() < 0) {
						// slid back past the start: hide the helper again
						CloseHelperSettings(rvh);
					}
				} else if (rvh.pullTab.getVisibility() == View.VISIBLE
						&& hlv.getChildAt(0).getLeft() < 0) {
					// slid back past the start: close the open tab
					CloseTabSettings(rvh);
				}

				break;
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// any time you let up,if the settings are showing,we should
				// hide.
				if (rvh.llPullOutHelper.getVisibility() == View.VISIBLE
						&& rvh.pullTab.getVisibility() == View.GONE) {
					CloseHelperSettings(rvh);
				}

			default:
				break;
			}
			return false;
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object sli = getItem(position);
		RowViewHolder holder = null;
		// Pivot and RiFooter share the row holder; other items skip this and get a tab header
		// below.
		if (sli instanceof Pivot || sli instanceof RiFooter) {
			if (convertView == null || convertView.getTag() == null) {
				holder = new RowViewHolder(feedBy.mth, tabPull,
						hlvClickListener, slideListener);
				convertView = holder.root;
			} else {
				holder = (RowViewHolder) convertView.getTag();
			}
		}
		if (sli instanceof Pivot) {
			try {

				final Pivot pivot = (Pivot) sli;
				// A Facebook source with no valid session shows a login footer in place of its
				// strip.
				if (pivot instanceof Pivot.FacebookSource
						&& !feedBy.mth.myFacebook
								.isSessionValid(null)) {
					holder.footer.setVisibility(View.VISIBLE);
					holder.footerButton
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.facebook, 0, 0, 0);
					holder.footerButton.setText(getContext().getString(
							R.string.pref_password)
							+ ": "
							+ getContext().getString(
									R.string.mnu_facebook_post));

					holder.footerButton
							.setOnClickListener(new FacebookLoginListener(
									(Pivot.FacebookSource) pivot));
					holder.footerText.setText(R.string.facebook_row_msg);
					holder.hlv.setVisibility(View.GONE);
				} else {
					holder.footer.setVisibility(View.GONE);
					holder.hlv.setVisibility(View.VISIBLE);
				}
				holder.infoLayer.setVisibility(View.VISIBLE);
				// Links holder and pivot both ways, so the pivot can reach its current row and the
				// row's listeners can reach the pivot.
				holder.pivotListItem = pivot;

				pivot.rowViewHolder = holder;

				RowAdapter rowAdapter = null;
				// The row adapter is rebuilt only when the soft reference was never set or has
				// been cleared. Otherwise the cached one is pointed at the holder now showing it.
				if (pivot.softAdapter != null) {
					rowAdapter = pivot.softAdapter.get();
				}
				if (rowAdapter == null) {

					rowAdapter = new RowAdapter(feedBy, pivot, holder);
					pivot.softAdapter = new SoftReference<RowAdapter>(
							rowAdapter);
				} else {
					rowAdapter.rvh = holder;

				}

				holder.hlv.setAdapter(rowAdapter);
				// Recycled holders may have been scrolled, so the strip goes back to its start.
				holder.hlv.scrollToStart();
				// position % 3 cycles three color schemes down the list: position 5 gives index 2,
				// and position 6 starts again at 0.
				final int colorIndex = position % 3;
				rowAdapter.setColor(colorIndex);
				switch (colorIndex) {
				case 0:
					holder.infoLayer.setBackgroundColor(Color
							.parseColor("#20F10000"));
					holder.root.setBackgroundColor(Color.parseColor("#fff2ef"));
					break;
				case 1:
					holder.infoLayer.setBackgroundColor(Color
							.parseColor("#20006C00"));
					holder.root.setBackgroundColor(Color.parseColor("#eafce8"));
					break;
				case 2:
					holder.infoLayer.setBackgroundColor(Color
							.parseColor("#200000c3"));
					holder.root.setBackgroundColor(Color.parseColor("#eff3ff"));
					break;
				}
				// Restores the pivot's saved tab state on this possibly recycled row, without
				// animation.
				if (!pivot.tabClosed) {
					openTabSettings(holder, position, false);
				}else {
					holder.pullTab.setVisibility(View.GONE);

				}
				
				feedBy.mth.imageLoader.DisplayIcon(pivot,
						holder.icon, R.drawable.rss);

			} catch (Exception e) {
				ExceptionHandler.PostTrace(e,
						ExceptionHandler.LOG_HANDLED,
						G.get(getContext()));
			}
		} else if (sli instanceof RiFooter) {
			// The footer row shows only the add-more button and message, with the strip and info
			// layer hidden.
			holder.footer.setVisibility(View.VISIBLE);
			holder.footerButton.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.add, 0, 0, 0);
			holder.footerButton.setOnClickListener(new FooterClickListener());
			holder.footerButton
					.setText(R.string.row_add_more_btn);
			holder.footerText
					.setText(R.string.row_add_more_msg);
			holder.hlv.setVisibility(View.GONE);
			holder.infoLayer.setVisibility(View.GONE);
		} else {
			// A new tab view is inflated on every call here, with no reuse of convertView.
			if (feedBy instanceof FeedBy.FeedByCeleb) {
				TabViewHolder tabViewHolder = new TabViewHolder(
						feedBy.mth, ScreenFlipper.IDX_CELEB_TAB);
				convertView = tabViewHolder.llTab;
			} else {
				TabViewHolder tabViewHolder = new TabViewHolder(
						feedBy.mth, ScreenFlipper.IDX_SITE_TAB);
				convertView = tabViewHolder.llTab;
			}

		}
		return convertView;

	}

	private View.OnClickListener onRemovePivot = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The pivot comes from the button's tag, set in openTabSettings. Any exception
				// while building or showing the dialog is caught and dropped.
				final Pivot pivot = (Pivot) v.getTag();
				AlertDialog.Builder builder = new AlertDialog.Builder(
						feedBy.mth);
				// PIVOT_NAME is replaced as a regex, with the pivot name quoted so that a $ or \ in
				// it stays plain text.
				builder.setMessage(
						feedBy.mth
								.getString(R.string.dlg_confirm_remove)
								.replaceAll("PIVOT_NAME",
										Matcher.quoteReplacement(pivot.name)))
						.setPositiveButton(
								feedBy.mth
										.getString(R.string.btn_yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int id) {
										// Only the Yes button removes the pivot; No just closes
										// the dialog.
										feedBy.RemovePivot(pivot);
									}
								}).setNegativeButton(
								feedBy.mth
										.getString(R.string.btn_no),
								null);

				AlertDialog alert = builder.create();
				alert.setTitle(pivot.name);
				feedBy.mth.imageLoader.setDialogIcon(
						alert, pivot);
				alert.show();

			} catch (Exception e) {
			}

		}
	};

	/**
	 * Updates order
	 */

	private View.OnClickListener onMoveUpDown = new View.OnClickListener() {
		@Override
		public void onClick(View oview) {
			// The pressed button is disabled at once. After the refresh at animation end, getView
			// calls openTabSettings again, which sets its enabled state afresh.
			oview.setEnabled(false);
			UpDownSignal uds = (UpDownSignal) oview.getTag();
			int position = getPosition(uds.pivotListItem);
			Animation.AnimationListener listener = new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					feedBy.pivotAdapter.notifyDataSetChanged();
				}
			};

			Animation animationdown = AnimationUtils.loadAnimation(
					feedBy.mth, R.anim.list_row_slide_down);
			Animation animationup = AnimationUtils.loadAnimation(
					feedBy.mth, R.anim.list_row_slide_up);

			// The pivot and its neighbour swap places by moving the neighbour rather than the
			// pivot. Moving B up in [A, B, C] removes A, giving [B, C], then inserts A at 1,
			// giving [B, A, C].
			if (uds.up) {
				if (position > 0) {
					final Object sli = getItem(position - 1);
					if (sli instanceof Pivot) {								
						animationup.setAnimationListener(listener);
						// The neighbour's view is found by child index in lvFeed; if it and its
						// holder are found, it animates the opposite way.
						View viewDown = feedBy.lvFeed.getChildAt(position - 1);
						if (viewDown != null) {
							RowViewHolder holderDown = (RowViewHolder) viewDown.getTag();
							if (holderDown != null) {
								holderDown.root.startAnimation(animationdown);
							}
						}
						uds.holder.root.startAnimation(animationup);
	
						// Notification is off, so this remove and insert do not redraw; the redraw
						// waits for the animation listener.
						remove(sli);
						insert(sli, position);
						// Saves the new order with setFollow on a background thread at one step
						// below normal priority. Write and IO failures are caught and dropped.
						Thread thread = new Thread() {
							@Override
							public void run() {
								try {
									feedBy.setFollow();
								} catch (SO.WriteFailedException e) {
								} catch (IOException e) {
								}

							}
						};
						thread.setPriority(Thread.NORM_PRIORITY - 1);
						thread.start();
					}
				}
			} else {
				// Moving B down in [A, B, C] removes C, giving [A, B], then inserts it at B's old
				// index 1, giving [A, C, B].
				if (position < getCount() - 1) {
					final Object sli = getItem(position + 1);
					if (sli instanceof Pivot) {

						animationdown.setAnimationListener(listener);
						View viewUp = feedBy.lvFeed.getChildAt(position + 1);
						if (viewUp != null) {
							RowViewHolder holderUp = (RowViewHolder) viewUp.getTag();
							if (holderUp != null) {
								holderUp.root.startAnimation(animationup);
							}
						}

						uds.holder.root.startAnimation(animationdown);

						remove(sli);
						insert(sli, position);


						Thread thread = new Thread() {
							@Override
							public void run() {
								try {
									feedBy.setFollow();
								} catch (SO.WriteFailedException e) {
								} catch (IOException e) {
								}
							}
						};
						thread.setPriority(Thread.NORM_PRIORITY - 1);
						thread.start();
					}
				}
			}
			// Runs after every tap, even when no swap took place.
			feedBy.MakePivotIndex();
		}
	};

}
