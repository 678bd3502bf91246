/*
 * Exercises the home-screen widget through Robolectric's AppWidgetManager shadow. Each test places
 * an Awp widget and reads its headline, byline and picture views. The widget is driven by firing
 * its WIDGET_UPDATE alarm, sending that broadcast by hand or clicking its buttons. WidgetItems
 * holds the story list and a marker for the current story, and the tests read both directly to
 * check positions. Ticks leave the story unchanged while Mth is visible, so the tests that expect
 * movement pause and stop Mth first.
 */
package com.callelin.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget, with Robolectric's AppWidgetManager as the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(context));
	/**
	 * The id returned by createWidget. text and view look inside the views last applied to this
	 * widget.
	 */
	private int widget;

	private String text(int id) {
		return ((TextView) home.getViewFor(widget).findViewById(id)).getText().toString();
	}

	private View view(int id) {
		return home.getViewFor(widget).findViewById(id);
	}

	/** Fires the widget's pending alarm, as AlarmManager would after 10 seconds. */
	private void tick() throws Exception {
		// The widget's alarm is picked by its action rather than by position. The one-element
		// array lets the lambda hand the match out.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm[] alarm = new ShadowAlarmManager.ScheduledAlarm[1];
		Harness.waitFor("the widget's alarm", () -> {
			for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
				if (shadowOf(a.operation).getSavedIntent().getAction().endsWith(".Awp.WIDGET_UPDATE"))
					alarm[0] = a;
			return alarm[0] != null;
		});
		// fireAlarm delivers the pending broadcast at once instead of after the alarm's delay.
		alarms.fireAlarm(alarm[0]);
		Harness.waitFor("the tick", () -> true);
	}

	/** Ticks until the current story's picture shows. */
	private void waitForPicture() throws Exception {
		WidgetItems items = WidgetItems.getInstance(context);
		// Runs at most 50 rounds, each a 100 ms sleep plus a tick. Both conditions are checked
		// because a visible picture may still belong to an earlier story than the one WidgetItems
		// now points at.
		for (int i = 0; i < 50 && (view(R.id.ivAppWidgetPic).getVisibility() != View.VISIBLE
				|| !text(R.id.tvAppWidgetHeadline).equals(items.getItem().title)); i++) {
			Thread.sleep(100);
			tick();
		}
		assertEquals(View.VISIBLE, view(R.id.ivAppWidgetPic).getVisibility());
	}

	@Test
	public void placedWidgetShowsTheNewestStoryStepsOnAndOpensTheApp() throws Exception {
		Mth mth = Harness.startMth();
		Harness.rowTitles(mth, 10);
		// While Mth is visible the widget does not advance, so Mth is paused and stopped before
		// the widget is placed.
		Harness.mthController.pause().stop();
		home.setAlwaysRecreateViewsDuringUpdate(true); // a full update replaces the views, as on a home screen
		widget = home.createWidget(Awp.class, R.layout.app_widget);

		// A new widget shows the newest story at once, before any tick.
		assertEquals("City council approves new bridge", text(R.id.tvAppWidgetHeadline));
		waitForPicture();
		// The local server dates the stories from its own start: 30 minutes before it, at its start.
		assertEquals(WidgetItems.getInstance(context).getItem().getAge(context), text(R.id.tvAppWidgetByLine));
		assertTrue(text(R.id.tvAppWidgetByLine).endsWith("minutes ago"));
		String first = text(R.id.tvAppWidgetHeadline);

		// The 10 s alarm advances; a tick that only redraws a story whose picture came in may come first.
		for (int i = 0; i < 20 && first.equals(text(R.id.tvAppWidgetHeadline)); i++)
			tick();
		waitForPicture();
		String second = text(R.id.tvAppWidgetHeadline);
		assertNotEquals(first, second);
		// Previous and next each move one story, so they land back on the first and then the
		// second headline.
		view(R.id.ivAppWidgetPrevious).performClick();
		Harness.waitFor("the previous story", () -> first.equals(text(R.id.tvAppWidgetHeadline)));
		view(R.id.ivAppWidgetNext).performClick();
		Harness.waitFor("the next story", () -> second.equals(text(R.id.tvAppWidgetHeadline)));
		// Stepping by hand paused the widget: no alarm is set, and a tick would leave the story.
		context.sendBroadcast(new Intent(context.getPackageName() + ".Awp.WIDGET_UPDATE"));
		Harness.waitFor("the tick", () -> true);
		assertEquals(second, text(R.id.tvAppWidgetHeadline));
		view(R.id.ivAppWidgetPlayPause).performClick(); // play again: on to the next story
		Harness.waitFor("the story after", () -> !second.equals(text(R.id.tvAppWidgetHeadline)));
		String third = text(R.id.tvAppWidgetHeadline);
		view(R.id.ivAppWidgetPlayPause).performClick(); // pause: the story stays on screen
		Harness.waitFor("the pause", () -> true);
		assertEquals(third, text(R.id.tvAppWidgetHeadline));

		view(R.id.ivAppWidgetPic).performClick();
		// Clicking the picture starts Mth. That intent is built into a real activity, which must
		// open the widget's current story in Show.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Mth.class.getName(), open.getComponent().getClassName());
		Mth opened = Robolectric.buildActivity(Mth.class, open).setup().get();
		Harness.waitFor("the story view", () -> Harness.current(opened) instanceof Show);
		assertEquals(third, WidgetItems.getInstance(context).getItem().title);
		Harness.page((Show) Harness.current(opened), third);
	}

	@Test
	public void aWidgetPlacedBeforeTheCatalogueShowsTheDownloadThenAStoryOnceTheAppHasRun() throws Exception {
		// A fresh process has no story database yet, so the new widget can only show the
		// downloading text.
		Harness.freshProcess();
		widget = home.createWidget(Awp.class, R.layout.app_widget);
		assertEquals(context.getString(R.string.mth_downloading), text(R.id.tvAppWidgetHeadline));
		// The catalogue download completes without the app being opened; DB_V2_EXISTS marks it
		// done.
		Harness.waitFor("the catalogue", () -> SO.getStatus(context) == SO.DB_V2_EXISTS);

		Mth mth = Harness.startMth();
		Harness.rowTitles(mth, 10);
		Harness.mthController.pause().stop();
		// Ticks are fired inside the wait until the headline leaves the downloading text. tick's
		// checked exception is wrapped because the condition cannot throw it.
		Harness.waitFor("a story", () -> {
			try {
				tick();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return !text(R.id.tvAppWidgetHeadline).equals(context.getString(R.string.mth_downloading));
		});
	}

	@Test
	public void whileTheAppShowsTheWidgetWaitsAndARefreshTickRedrawsTheSameStory() throws Exception {
		Mth mth = Harness.startMth();
		Harness.rowTitles(mth, 10);
		widget = home.createWidget(Awp.class, R.layout.app_widget);
		String shown = text(R.id.tvAppWidgetHeadline);
		tick(); // Mth is visible: nothing moves
		tick();
		assertEquals(shown, text(R.id.tvAppWidgetHeadline));

		Harness.mthController.pause().stop();
		WidgetItems items = WidgetItems.getInstance(context);
		// The refresh extra asks for a redraw of the same story rather than a step, so the
		// position and headline must not change.
		Intent refresh = new Intent(context.getPackageName() + ".Awp.WIDGET_UPDATE").putExtra("refresh", true);
		int position = items.marker.getPos(items.items);
		context.sendBroadcast(refresh);
		Harness.waitFor("the refresh", () -> true);
		assertEquals(position, items.marker.getPos(items.items));
		assertEquals(shown, text(R.id.tvAppWidgetHeadline));

		// Stepping wraps around both ends of the list.
		for (int i = 0; i < items.getFeedCount(); i++)
			items.move(true);
		assertEquals(position, items.marker.getPos(items.items));
		items.move(false);
		// Stepping back from position 0 must wrap to the end. With 5 stories the expected position
		// is (0 + 5 - 1) % 5 = 4.
		assertEquals((position + items.getFeedCount() - 1) % items.getFeedCount(), items.marker.getPos(items.items));
		// With one or two stories the wrap checks above could pass without any real wrapping, so
		// more than two are required.
		assertTrue(items.getFeedCount() > 2);
	}
}
