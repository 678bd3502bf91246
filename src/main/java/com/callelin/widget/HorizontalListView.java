package com.callelin.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.callelin.feeds.ExceptionHandler;
import com.callelin.feeds.FeedItem;
import com.callelin.feeds.RowAdapter;

import java.util.LinkedList;

/**
 * Horizontal list view implementation customized for snapping animation
 */
public final class HorizontalListView extends AdapterView<Adapter> {

	/**
	 * Position and velocity tolerances passed to Dynamics.isAtRest to decide that the list has
	 * stopped.
	 */
	private static final float POSITION_TOLERANCE = 0.4f;

	private static final float VELOCITY_TOLERANCE = 10.5f;

	// Initial left position of the list
	private static final int ABSOLUTE_LIST_LEFT = 1;

	private final int TOUCH_SCROLL_THRESHOLD;

	private final int PIXELS_PER_SECOND;

	// Distance from the left side of the list to place the
	// the current dynamics position. Once an item is moved off screen to the
	// left or right, this value will be incremented/decremented by the width of
	// the view
	private int mListLeftOffset;

	// List left position at the start of a touch or of a dynamics step
	private int mListLeftStart;

	// The left-most position of the list view
	// Changes are relative to this one
	private int mListLeft = ABSOLUTE_LIST_LEFT;

	// No touch, just laying still
	private static final int TOUCH_STATE_RESTING = 0;

	// The user is currently dragging the horizontal list
	private static final int TOUCH_STATE_SCROLL = 2;

	// The user pressed down on the view; it is still may be a click or the
	// start
	// of a drag.
	private static final int TOUCH_STATE_CLICK = 1;

	// Index returned when no child contains a point
	private static final int INVALID_INDEX = -1;
	// Initial touch status
	private int mTouchState = TOUCH_STATE_RESTING;

	// Relevant positions on the screen of the touch start
	private int mTouchStartX;
	private int mTouchStartY;

	// Adapter positions of the first and last visible items
	private int mFirstItemPosition;
	private int mLastItemPosition;

	// Used to track movements across the screen
	private VelocityTracker mVelocityTracker;
	// Recycled item views, reused when new items are added
	private final LinkedList<View> mCachedItemViews = new LinkedList<View>();
	// A rectangle used to find touched views
	private Rect mRect;
	// Runnable used to delay the start of a long press action
	private Runnable mLongPressRunnable;
	// Runnable used to update the dynamics periodically
	private Runnable mDynamicsRunnable;
	// Whether the current layout pass is dealing with what is visible from
	// left-to-right or right-to-left
	private static final int LAYOUT_MODE_RIGHT = 0;
	private static final int LAYOUT_MODE_LEFT = 1;
	// Delay between animation frames in milliseconds
	public static final int FRAME_DELAY = 35;
	// User provided adapter for filling out the view with data
	private Adapter mAdapter;
	// Used to define how much space there is between items in this list
	private static final float ITEM_HORIZONTAL_SPACE = 1.0f;
	// Used to define how much of the list area each item takes as a percentage
	// based on the size horizontal list
	private static final float ITEM_HEIGHT = 1.0f;
	// The dynamics used to animate the list
	private Dynamics mDynamics;
	// the position of the last snap stop
	private int mLastSnapPos = Integer.MIN_VALUE;
	/**
	 * Last value returned by Dynamics.update; 3 means the snap finished and the animation loop
	 * stops.
	 */
	private int snapState = 0;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Scales with density, e.g. 15 dp at density 2.0 is 30 px.
		TOUCH_SCROLL_THRESHOLD = (int) (15 * context.getResources()
				.getDisplayMetrics().density);

		// Used as the units for computeCurrentVelocity, where 1000 means pixels per second; at
		// density 2.0 this is 2000, so the velocity is per 2 s.
		PIXELS_PER_SECOND = (int) (1000 * context.getResources()
				.getDisplayMetrics().density);
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstItemPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		return mLastItemPosition;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		// Stop any running animation before scrollToStart drops the children; the next layout
		// finds none and refills from position 0, at the start.
		removeCallbacks(mDynamicsRunnable);
		this.mAdapter = adapter;
		scrollToStart();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	public View getSelectedView() {
		// The leftmost visible child counts as the selection.
		if (getChildCount() > 0) {
			return getChildAt(0);
		} else {
			return null;
		}
	}

	/**
	 * 
	 * Assigns the specified dynamics object to this view
	 * 
	 * @param dynamics
	 *            The dynamics to assign
	 */
	public void setDynamics(Dynamics dynamics) {
		removeCallbacks(mDynamicsRunnable);
		mDynamics = dynamics;
		if (mDynamics != null) {
			// Keeps position and velocity but restamps the time with now.
			dynamics.setState(mDynamics.getPosition(), mDynamics.getVelocity(),
					AnimationUtils.currentAnimationTimeMillis());
			/* initial settings for dynamics */
			mDynamics.setMaxPosition(0);
			mDynamics.setSnapStopPoint(1);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true on a move past the threshold takes the gesture from the children; a tap
		// stays with them.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			return startScrollIfNeeded(ev);
		default:
			endTouch(0);
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no children the gesture is refused, so later events in it do not arrive here.
		if (getChildCount() == 0)
			return false;

		boolean handled = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			// A move can switch CLICK to SCROLL, and the next check then handles the same event.
			if (mTouchState == TOUCH_STATE_CLICK) {
				startScrollIfNeeded(event);
			}
			if (mTouchState == TOUCH_STATE_SCROLL) {
				// The tracker is null after endTouch has recycled it, so obtain a new one.
				if (mVelocityTracker == null) {
					mVelocityTracker = VelocityTracker.obtain();
				}
				mVelocityTracker.addMovement(event);
				// Distance is measured from the touch start, not from the last event; scrollList
				// adds it to mListLeftStart.
				scrollList((int) event.getX() - mTouchStartX);
			}
			break;
		case MotionEvent.ACTION_UP:
			float velocity = 0;
			if (mTouchState == TOUCH_STATE_CLICK) {

				if (mDynamics != null) {

					// Ignore the click if we were spinning the item already
					if (mDynamics.isAtRest(VELOCITY_TOLERANCE,
							POSITION_TOLERANCE)) {
						clickChildAt((int) event.getX(), (int) event.getY());
					}

					// velocity should be 0, already at rest
				} else {
					clickChildAt((int) event.getX(), (int) event.getY());
				}
			} else if (mTouchState == TOUCH_STATE_SCROLL) {
				if (mVelocityTracker == null) {
					mVelocityTracker = VelocityTracker.obtain();
				}
				mVelocityTracker.addMovement(event);
				mVelocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND);
				velocity = mVelocityTracker.getXVelocity();
			}
			endTouch(velocity);
			break;
		default:
			endTouch(0);
			break;
		}

		return handled;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int offset;
		if (mAdapter == null)
			return;

		if (getChildCount() == 0) {
			mLastItemPosition = -1;
			fillListRight(mListLeft, 0);
		} else {
			// How far the first child must move to reach its target, e.g. mListLeft -50, offset
			// 200, child left 160 gives -10.
			offset = mListLeft + mListLeftOffset - getChildLeft(getChildAt(0));
			// Trim first so filling starts from the visible edges; positionItems then applies the
			// new left.
			removeNonVisibleViews(offset);
			fillList(offset);
		}
		positionItems();
		invalidate();
	}

	/**
	 * Records the touch start and prepares for a click or a drag
	 * 
	 * @param ev
	 */
	private void startTouch(MotionEvent ev) {
		/* stop the animation */
		removeCallbacks(mDynamicsRunnable);

		mTouchStartX = (int) ev.getX();
		mTouchStartY = (int) ev.getY();

		if (getChildCount() == 0) {
			mListLeftStart = mListLeft - mListLeftOffset;
		} else {
			// Current list left taken from the first child, so that mListLeftStart plus a distance
			// gives the new mListLeft.
			mListLeftStart = getChildLeft(getChildAt(0)) - mListLeftOffset;
		}

		startLongPressCheck();

		mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);

		mTouchState = TOUCH_STATE_CLICK;
	}

	/**
	 * Resets the flags set by touching the list and calls the dynamics to
	 * finish the list w/ inertia
	 */
	private void endTouch(float velocity) {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}

		removeCallbacks(mLongPressRunnable);
		// Built once and reused. Each frame it recomputes mListLeftStart, so the scrollList call
		// sets mListLeft to the truncated dynamics position.
		if (mDynamicsRunnable == null) {
			mDynamicsRunnable = new Runnable() {

				@Override
				public void run() {
					if (mDynamics != null) {
						if (getChildCount() == 0) {
							mListLeftStart = mListLeft - mListLeftOffset;
						} else {
							mListLeftStart = getChildLeft(getChildAt(0))
									- mListLeftOffset;
						}
						snapState = mDynamics.update(
								AnimationUtils.currentAnimationTimeMillis(),
								snapState);
						// 3: the snap has finished
						if (3 == snapState) {
							snapState = 0;
							return;
						}
						// Set the position and redraw
						scrollList((int) mDynamics.getPosition()
								- mListLeftStart);

						// Allow other animations to be displayed on the view
						// while this runs
						if (!mDynamics.isAtRest(VELOCITY_TOLERANCE,
								POSITION_TOLERANCE)) {

							// Reposts every 35 ms, about 28 frames per second, until the dynamics
							// are at rest.
							postDelayed(this, FRAME_DELAY);
						}
					}
				}
			};
		}

		// Switch to the dynamics and update continuously until we hit the
		// minimum amount of motion consider the dynamics to be at rest.
		if (mDynamics != null) {
			// Start the animation from the current left with the release velocity; a click passes
			// 0.
			mDynamics.setState(mListLeft, velocity,
					AnimationUtils.currentAnimationTimeMillis());
			post(mDynamicsRunnable);
		} else {
			// With dynamics, mTouchState is left as it was until the next ACTION_DOWN.
			mTouchState = TOUCH_STATE_RESTING;
		}
	}

	private void scrollList(int scrolledDistance) {
		mListLeft = mListLeftStart + scrolledDistance;
		setSnapPoint();
		requestLayout();
	}

	/* center the given feedItem */
	public RowAdapter.FeedViewHolder scrollItemCenter(FeedItem feedItem) {
		if (feedItem != null) {
			RowAdapter.FeedViewHolder foundItem = null;
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i) == null) {
					return null;
				} else if ((getChildAt(i).getTag() != null)
						&& (getChildAt(i).getTag() instanceof RowAdapter.FeedViewHolder)) {
					RowAdapter.FeedViewHolder feedViewHolder = (RowAdapter.FeedViewHolder) getChildAt(
							i).getTag();

					if (feedViewHolder.feedItem == null) {
						continue;
					} else {
						if (feedViewHolder.feedItem.equals(feedItem)) {
							// Shift that centres the child, e.g. width 480, mListLeft -100, child
							// left 300, width 120 gives -220. Applied only when below
							// ABSOLUTE_LIST_LEFT, so the list never moves past its start.
							int left = mListLeft
									+ this.getWidth()
									/ 2
									- this.getChildAt(i).getLeft()
									- this.getChildAt(i).getWidth()
									/ 2;

							if (left < ABSOLUTE_LIST_LEFT) {
								mListLeft = left;
							}
							foundItem = feedViewHolder;

							// change background for highlighting selection
							feedViewHolder.root.setBackgroundColor(Color.BLUE);
						} else {
							// change background for highlighting selection
							feedViewHolder.root
									.setBackgroundColor(Color.WHITE);
						}
						// Bounds are set at once to the view's current size.
						feedViewHolder.root.getBackground().setBounds(0, 0,
								feedViewHolder.root.getWidth(),
								feedViewHolder.root.getHeight());

					}
				}
			}// for

			setSnapPoint();
			requestLayout();

			return foundItem;
		}

		return null;
	}

	/**
	 * To set the left to the start
	 */
	public void scrollToStart() {
		// Resets left, offset, first position and snap state, and drops the children, so the
		// next layout refills from position 0.
		this.mListLeft = ABSOLUTE_LIST_LEFT;
		this.mListLeftOffset = 0;
		mFirstItemPosition = 0;
		this.snapState = 0;
		removeAllViewsInLayout();

		requestLayout();
	}

	/**
	 * Records the end stop once, the first time the last adapter item is shown with its right edge
	 * inside the view. The current left becomes the dynamics minimum and holds until
	 * resetEndSnapPoint.
	 */
	private void setSnapPoint() {
		if (getChildCount() > 0) {
			if (mLastSnapPos == Integer.MIN_VALUE
					&& mLastItemPosition == (mAdapter.getCount() - 1)

					&& (getChildRight(getChildAt(getChildCount() - 1)) < getWidth())) {

				mLastSnapPos = mListLeft;
				if (mDynamics != null) {
					mDynamics.setMinPosition(mLastSnapPos);
				}
			}
		}
	}

	/* reset the snap point of the last view */
	public void resetEndSnapPoint() {
		if (mLastSnapPos != Integer.MIN_VALUE) /* there is snap point = end */
		{
			removeCallbacks(mDynamicsRunnable);
			// Integer.MIN_VALUE marks that no end stop is recorded and is also passed to the
			// dynamics.
			mLastSnapPos = Integer.MIN_VALUE; /* remove the snap point */
			if (mDynamics != null) {
				mDynamics.setMinPosition(mLastSnapPos);
			}
		}
	}

	/**
	 * Starts a Runnable to post a long click event if the user keeps his finger
	 * down within a certain amount of time.
	 */
	private void startLongPressCheck() {
		if (mLongPressRunnable == null) {
			mLongPressRunnable = new Runnable() {
				@Override
				public void run() {
					if (mTouchState == TOUCH_STATE_CLICK) {
						final int index = getContainingChildIndex(
								mTouchStartX, mTouchStartY);
						if (index != INVALID_INDEX) {
							longClickChild(index);
						}
					}
				}
			};
		} // mLongPressRunnable

		postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
	}

	/**
	 * Checks if the user has moved far enough for this to be a scroll and if so
	 * starts the dynamics.
	 * 
	 * @param ev
	 *            The move event passed in from on touch
	 * @return true if the dynamics was started with this event
	 */
	private boolean startScrollIfNeeded(MotionEvent ev) {

		final int xPos = (int) ev.getX();
		final int yPos = (int) ev.getY();

		boolean result = false;
		// Each axis is checked on its own, so vertical movement past the threshold also starts a
		// scroll.
		if (xPos < mTouchStartX - TOUCH_SCROLL_THRESHOLD
				|| xPos > mTouchStartX + TOUCH_SCROLL_THRESHOLD
				|| yPos < mTouchStartY - TOUCH_SCROLL_THRESHOLD
				|| yPos > mTouchStartY + TOUCH_SCROLL_THRESHOLD) {
			// Once scrolling, no long press may fire.
			removeCallbacks(mLongPressRunnable);
			mTouchState = TOUCH_STATE_SCROLL;
			result = true;
		}

		return result;
	}

	/**
	 * Returns the index of the child containing the x and y coordinates if one
	 * exists
	 * 
	 * @param x
	 *            The x coordinate of the point
	 * @param y
	 *            The y coordinate of the point
	 * @return The index of the child at x, y if one exists. Returns
	 *         {@link INVALID_INDEX} otherwise.
	 */
	private int getContainingChildIndex(int x, int y) {

		// set up
		if (mRect == null) {
			mRect = new Rect();
		}

		int index;
		for (index = 0; index < getChildCount(); index++) {
			// Hit rects are in this view's coordinates; the first child containing the point wins.
			getChildAt(index).getHitRect(mRect);
			if (mRect.contains(x, y)) {
				return index;
			}
		} // for

		return INVALID_INDEX;
	}

	/**
	 * Fires a click event if the x and y coordinates hit an item view
	 * 
	 * @param x
	 *            The x coordinate of the object being clicked
	 * @param y
	 *            The y coordinate of the object being clicked
	 */
	private void clickChildAt(int x, int y) {
		final int index = getContainingChildIndex(x, y);
		if (index == INVALID_INDEX)
			return;

		final View itemView = getChildAt(index);

		// Assumes child 0 holds adapter position mFirstItemPosition and later children follow in
		// order.
		final int position = mFirstItemPosition + index;
		final long id = mAdapter.getItemId(position);

		performItemClick(itemView, position, id);
	}

	/**
	 * Fires a long click event for the child view at the given index
	 * 
	 * @param index
	 *            The index of the child view being clicked
	 */
	private void longClickChild(int index) {
		final View itemView = getChildAt(index);
		final int position = mFirstItemPosition + index;
		final long id = mAdapter.getItemId(position);

		OnItemLongClickListener listener = getOnItemLongClickListener();
		if (listener != null) {
			listener.onItemLongClick(HorizontalListView.this, itemView,
					position, id);
		}
	}

	/**
	 * Forgets all child views which are no longer visible to the user
	 * 
	 * @param offset
	 *            How much the currently visible view's is offset from its
	 *            natural position
	 */
	private void removeNonVisibleViews(int offset) {
		int childCount = getChildCount();

		// Left children are removed only while the last adapter item is not shown, and one child
		// is always kept.
		if (mLastItemPosition != mAdapter.getCount() - 1 && childCount > 1) {
			View child = getChildAt(0);
			while (child != null && getChildRight(child) + offset < 0) {
				removeViewInLayout(child);
				childCount--;
				mCachedItemViews.addLast(child);
				mFirstItemPosition++;
				// Adding the removed width keeps the remaining children in place.
				mListLeftOffset += getChildWidth(child);
				if (childCount > 1) {
					child = getChildAt(0);
				} else {
					child = null;
				}
			}
		}

		if (mFirstItemPosition != 0 && childCount > 1) {
			View child = getChildAt(childCount - 1);
			while (child != null && getChildLeft(child) + offset > getWidth()) {
				removeViewInLayout(child);
				childCount--;
				// Removed views join the tail of the cache, and getCachedView takes from the head.
				mCachedItemViews.addLast(child);
				mLastItemPosition--;
				if (childCount > 1) {
					child = getChildAt(childCount - 1);
				} else {
					child = null;
				}
			}
		}
	}

	/**
	 * Fills the view in each direction until it reaches the boundaries of the
	 * list
	 * 
	 * @param offset
	 *            How much the currently visible view's is offset from its
	 *            natural position
	 */
	private void fillList(final int offset) {
		// Fill right first, then left, from the current outer edges.
		final int edge = getChildAt(getChildCount() - 1).getRight();
		fillListRight(edge, offset);

		final int edge_left = getChildAt(0).getLeft();
		fillListLeft(edge_left, offset);
	}

	/**
	 * Adds any views to the right of the current set that can fit within the
	 * list bounds
	 * 
	 * @param listRightEdge
	 *            The pixel position of the right-most view currently visible to
	 *            the user
	 * @param offset
	 *            How much the currently visible view's is offset from its
	 *            natural position
	 */
	private void fillListRight(int listRightEdge, final int offset) {

		while (listRightEdge + offset < getWidth()
				&& mLastItemPosition < mAdapter.getCount() - 1) {
			mLastItemPosition++;
			if (mAdapter == null)
				return;
			try {
				View cachedView = getCachedView();
				View newRightchild = mAdapter.getView(mLastItemPosition,
						cachedView, this); /* we have exception here */

				addAndMeasureChild(newRightchild, LAYOUT_MODE_RIGHT);
				listRightEdge += getChildWidth(newRightchild);
			} catch (IllegalStateException e) {
				// ignored
			} catch (IndexOutOfBoundsException e) {
				mLastItemPosition--; /* reset the value */
				ExceptionHandler.PostTrace(e, ExceptionHandler.LOG_HANDLED,
						G.get(getContext()));
				break; // the same item would fail again; the next layout tries once more

			}

		}// while
	}

	/**
	 * Adds any views to the left of the current set that can fit within the
	 * list bounds
	 * 
	 * @param childLeftEdge
	 *            The pixel position of the left-most view currently visible to
	 *            the user
	 * @param offset
	 *            How much the currently visible view's is offset from its
	 *            natural position
	 */
	private void fillListLeft(int childLeftEdge, final int offset) {
		// Lowering mListLeftOffset by each new width keeps existing children where they are.
		while (childLeftEdge + offset > 0 && mFirstItemPosition > 0) {
			mFirstItemPosition--;

			final View cachedView = getCachedView();
			final View newLeftCild = mAdapter.getView(mFirstItemPosition,
					cachedView, this);
			addAndMeasureChild(newLeftCild, LAYOUT_MODE_LEFT);

			final int childWidth = getChildWidth(newLeftCild);
			childLeftEdge -= childWidth;
			mListLeftOffset -= childWidth;
		}
	}

	/**
	 * Adds a new child to the view either at the beginning or end of the
	 * current list and measures it
	 * 
	 * @param child
	 *            The child being added to the list
	 * @param layoutMode
	 *            {@link LAYOUT_MODE_LEFT} to add to the start of the list and
	 *            {@link LAYOUT_MODE_RIGHT} to add to the end of the list
	 */
	private void addAndMeasureChild(final View child, final int layoutMode) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
		}

		// Index 0 prepends and -1 appends.
		final int index = layoutMode == LAYOUT_MODE_LEFT ? 0 : -1;
		child.setDrawingCacheEnabled(true);
		// The true flag stops this add from requesting another layout while inside onLayout.
		addViewInLayout(child, index, params, true);

		// Children get an exact height equal to the list height (both factors are 1.0) and choose
		// their own width.
		final int itemWidth = (int) (getHeight() * ITEM_HORIZONTAL_SPACE);
		final int childHeightSpec = MeasureSpec.makeMeasureSpec(
				(int) (itemWidth * ITEM_HEIGHT), MeasureSpec.EXACTLY);
		final int childWidthSpec = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Positions the children at the "correct" positions
	 */
	private void positionItems() {
		// Children are placed left to right from mListLeft + mListLeftOffset, each centred
		// vertically.
		int childLeft = mListLeft + mListLeftOffset;
		for (int i = 0, len = getChildCount(); i < len; i++) {
			final View child = getChildAt(i);
			final int childWidth = child.getMeasuredWidth();
			final int childHeight = child.getMeasuredHeight();
			final int childTop = (getHeight() - childHeight) / 2;
			final int margin = getChildMargin(child);

			childLeft += margin;
			child.layout(childLeft, childTop, childLeft + childWidth, childTop
					+ childHeight);
			childLeft += childWidth + margin;
		}
	}

	/**
	 * Gets the next view for use from the cache if one exists
	 */
	private View getCachedView() {
		return mCachedItemViews.size() != 0 ? mCachedItemViews.removeFirst()
				: null;
	}

	/* get the margin - space between items */
	private int getChildMargin(final View child) {
		// Zero while ITEM_HORIZONTAL_SPACE is 1.0; at 1.2 a 100 px child would get 10 px on each
		// side.
		return (int) (child.getMeasuredWidth() * (ITEM_HORIZONTAL_SPACE - 1) / 2);
	}

	/* get left boundary of the view */
	private int getChildLeft(final View child) {
		return child.getLeft() - getChildMargin(child);
	}

	/* get right boundary of the view */
	private int getChildRight(final View child) {
		return child.getRight() + getChildMargin(child);
	}

	/* get width of the child */
	private int getChildWidth(final View child) {
		// The width includes the margin on both sides.
		return child.getMeasuredWidth() + getChildMargin(child) * 2;
	}

}
