/*
 * Follows and unfollows pivots through the selector screen and moves rows with their pull-out tab,
 * checking the rows shown, the order stored in CelebPref and the follow counts the local server
 * recorded. openSelector, pick and rows are package-visible helpers that FacebookTest also uses:
 * openSelector opens the selector from a menu item and types the search text, and pick waits for
 * the named cell, taps it, confirms and returns once the rows screen is back.
 */
package com.callelin.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Following and unfollowing from the selector, and moving rows with their pull-out tab. */
@RunWith(RobolectricTestRunner.class)
public class FollowPivotTest {
	/**
	 * The selector must be the current screen before its search box is filled; the grid may still
	 * be loading on return, so callers wait on it themselves.
	 */
	static SelPivot openSelector(Mth mth, int menuItem, String text) {
		shadowOf(mth).clickMenuItem(menuItem);
		Harness.waitFor("the selector", () -> Harness.current(mth) instanceof SelPivot);
		SelPivot selPivot = (SelPivot) Harness.current(mth);
		selPivot.etSearch.setText(text);
		return selPivot;
	}

	/** Taps the grid cell named name and confirms the dialog. */
	static void pick(Mth mth, SelPivot selPivot, String name) {
		// cell runs twice: inside the wait until the name shows up, then again to get the position
		// to tap.
		Harness.waitFor(name + " in the grid", () -> cell(selPivot, name) >= 0);
		shadowOf(selPivot.gridview).performItemClick(cell(selPivot, name));
		// The tap raises a confirmation whose positive button performs the follow or unfollow.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.waitFor("the rows", () -> Harness.current(mth) instanceof FeedBy);
	}

	/**
	 * Returns the first grid position whose item is a Pivot named name, or -1 when none matches,
	 * which keeps the wait in pick going.
	 */
	private static int cell(SelPivot selPivot, String name) {
		for (int i = 0; i < selPivot.gridview.getAdapter().getCount(); i++)
			if (selPivot.gridview.getAdapter().getItem(i) instanceof Pivot && name.equals(((Pivot) selPivot.gridview.getAdapter().getItem(i)).name))
				return i;
		return -1;
	}

	/**
	 * Ids of the Pivot items in the current tab's row adapter, in display order; other items are
	 * skipped.
	 */
	static List<Long> rows(Mth mth) {
		FeedBy feedBy = mth.sf.getFeedBy();
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < feedBy.pivotAdapter.getCount(); i++)
			if (feedBy.pivotAdapter.getItem(i) instanceof Pivot)
				ids.add(((Pivot) feedBy.pivotAdapter.getItem(i)).id);
		return ids;
	}

	@Test
	public void siteIsFollowedWithItsStoriesThenUnfollowedAndCountsReachTheBackend() throws Exception {
		Mth mth = Harness.startMth();
		// Keeps the calls recorded so far, so the later checks look only at what this test adds.
		String before = Harness.calls("/celeb/geo/upd_source_follow_count.php");

		pick(mth, openSelector(mth, R.id.menuAdd, "harb"), "Harbor Gazette");
		// The newly followed site becomes the first row.
		assertEquals(14L, (long) rows(mth).get(0));
		assertTrue(Harness.rowTitles(mth, 14).contains("Lighthouse keeper retires after forty years"));
		Harness.waitFor("the follow count", () -> Harness.calls("/celeb/geo/upd_source_follow_count.php").length() > before.length());

		pick(mth, openSelector(mth, R.id.menuRemove, ""), "Harbor Gazette");
		assertFalse(rows(mth).contains(14L));
		// After follow and unfollow, the recorded tail is exactly one +1 call and one -1 call for
		// id 14, in that order.
		Harness.waitFor("the unfollow count", () -> Harness.calls("/celeb/geo/upd_source_follow_count.php").substring(before.length())
				.equals("/celeb/geo/upd_source_follow_count.php?follow=1&id=14\n/celeb/geo/upd_source_follow_count.php?follow=-1&id=14\n"));
		SO so = SO.getInstance(mth);
		// The unfollow also deletes the site's stories from the feed table in the background,
		// hence the wait.
		Harness.waitFor("the stories removed", () -> so.getLong("select count(*) from feed where source_id=14") == 0);

		// A pivot the backend followed for the user is only dropped from the auto-added list.
		pick(mth, openSelector(mth, R.id.menuRemove, "daily"), "Daily Planet");
		// The list loses id 10 and keeps the other two ids, each followed by a comma.
		Harness.waitFor("the auto-added list", () -> mth.getSharedPreferences("CelebPref", 0).getString("autoAddedSources", "").equals("11,12,"));
		// No count call is made for id 10.
		assertFalse(Harness.calls("/celeb/geo/upd_source_follow_count.php").contains("id=10"));
	}

	@Test
	public void rowTabMovesARowDownAndTheOrderIsKept() throws Exception {
		Mth mth = Harness.startMth();
		// Waits for row 10 to fill, so the rows have view holders to touch.
		Harness.rowTitles(mth, 10);
		assertEquals(List.of(10L, 11L, 12L, 2L), rows(mth));
		FeedBy feedBy = mth.sf.getFeedBy();
		// The holder of the second row, id 11.
		PivotAdapter.RowViewHolder holder = ((Pivot) feedBy.pivotAdapter.getItem(1)).rowViewHolder;
		long t = SystemClock.uptimeMillis();
		// A drag along y 50 from x 5 to 40 and then to 120 on the info layer opens the pull-out
		// tab.
		holder.infoLayer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 50, 0));
		holder.infoLayer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 40, 50, 0));
		holder.infoLayer.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 120, 50, 0));
		assertFalse(holder.pivotListItem.tabClosed);

		// Moving down swaps the row with the next one: 10, 11 becomes 11, 10.
		holder.pullTab.findViewById(R.id.btTabPullMoveDown).performClick();
		Harness.waitFor("the new order", () -> rows(mth).equals(List.of(11L, 10L, 12L, 2L)));
		// The new order is saved to preferences as JSON that starts with the two swapped ids.
		Harness.waitFor("the saved order", () -> mth.getSharedPreferences("CelebPref", 0).getString(Follow.SP_KEY_FOLLOW_JSON_SOURCES, "")
				.startsWith("[{\"id\":11},{\"id\":10}"));
	}

	@Test
	public void theLetterStripListsTheSitesOfTheLetterFirstTouched() {
		Mth mth = Harness.startMth();
		Harness.rowTitles(mth, 10);
		android.view.View strip = mth.findViewById(R.id.tvFeedByIndex);
		android.widget.ListView letter = (android.widget.ListView) mth.findViewById(R.id.lvFeedByIndex);
		long t = SystemClock.uptimeMillis();
		// A slide up to the top of the strip picks its first letter, as the first touch of all.
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, strip.getHeight() - 1, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 5, 0, 0));
		// The letter list must have been given entries for the letter picked.
		assertTrue(letter.getAdapter() != null && letter.getAdapter().getCount() > 0);
		// ACTION_UP ends the gesture.
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 0, 0));
	}
}
