/*
 * Tests HorizontalListView on a strip sized by hand to 480 by 100 pixels. Its items are 100-pixel
 * TextViews, so about five of the 30 fit at once. A scroll is a down event and a move event fed
 * straight to onTouchEvent, followed by another layout pass. After that the first visible position
 * must be past zero, and the tests check that scrollToStart or a new adapter brings it back to
 * zero.
 */
package com.callelin.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The strip of stories in a row: scrolled, sent back to its start, given new stories. */
@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final HorizontalListView strip = new HorizontalListView(context, null);

	private ArrayAdapter<String> stories(String prefix) {
		// Each view is built new with a fixed width, so the number of visible children does not
		// depend on the text.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = new TextView(context);
				view.setText(getItem(position));
				view.setWidth(100);
				return view;
			}
		};
		for (int i = 0; i < 30; i++)
			adapter.add(prefix + i);
		return adapter;
	}

	private void layout() {
		// The strip is not attached to a window, so measure and layout are called by hand with
		// EXACTLY specs.
		strip.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		strip.layout(0, 0, 480, 100);
	}

	private String first() {
		return ((TextView) strip.getChildAt(0)).getText().toString();
	}

	private void scrollAlong() {
		long t = SystemClock.uptimeMillis();
		// The move goes from x 400 to x 0, a leftward drag of four item widths.
		strip.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 50, 0));
		strip.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 0, 50, 0));
		layout();
		assertTrue(strip.getFirstVisiblePosition() > 0);
	}

	@Test
	public void aScrolledStripStartsAgainAtItsFirstStory() {
		strip.setAdapter(stories("a"));
		layout();
		scrollAlong();
		strip.scrollToStart();
		layout();
		assertEquals(0, strip.getFirstVisiblePosition());
		assertEquals("a0", first());

		scrollAlong();
		// A new adapter must also start from its first item, even right after a scroll.
		strip.setAdapter(stories("b"));
		layout();
		assertEquals(0, strip.getFirstVisiblePosition());
		assertEquals("b0", first());
	}

	@Test
	public void aStoryThatFailsToDrawIsNotTriedAgainAndAgain() {
		int[] tries = new int[1];
		ArrayAdapter<String> failing = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (position == 2 && tries[0]++ < 20) // gives up after 20 so that a failing run ends
					throw new IndexOutOfBoundsException("story 2 is gone");
				TextView view = new TextView(context);
				view.setWidth(100);
				return view;
			}
		};
		for (int i = 0; i < 30; i++)
			failing.add("c" + i);
		strip.setAdapter(failing);
		layout();
		// Exactly one try: the strip must not ask again during layout for the item that threw.
		assertEquals(1, tries[0]);
	}
}
