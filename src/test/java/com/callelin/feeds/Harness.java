package com.callelin.feeds;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callelin.widget.G;
import com.callelin.widget.MyTwitter;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.robolectric.Robolectric;

/** Runs the app as a user would: a fresh install against the local server in stubs/. */
final class Harness {
	static {
		// The local server starts once per JVM, when Harness is first used.
		try {
			LocalServer.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Forgets the process-wide singletons, as a new process would, once no thread is left running
	 * the app's code for an earlier test (it would bring back that test's database).
	 */
	static void freshProcess() {
		// This waits up to 30 s for other threads to leave the app's code, then resets anyway.
		long end = System.currentTimeMillis() + 30000;
		for (boolean busy = true; busy && System.currentTimeMillis() < end;) {
			busy = false;
			for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
				if (thread.getKey() != Thread.currentThread())
					for (StackTraceElement frame : thread.getValue())
						busy |= frame.getClassName().startsWith("com.callelin.");
			try {
				Thread.sleep(busy ? 50 : 0);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		set(SO.class, "ref", null);
		set(SO.DbCelebs.class, "maxWeight", -1f);
		set(SO.DbCelebs.class, "minWeight", -1f);
		set(SO.DbSources.class, "maxWeight", -1f);
		set(SO.DbSources.class, "minWeight", -1f);
		set(Follow.class, "ref", null);
		set(Con.class, "instance", null);
		set(Cache.class, "instance", null);
		set(MyFacebook.class, "ref", null);
		set(DbCustomSource.class, "ref", null);
		set(FacebookFriends.class, "db", null);
		set(WidgetItems.class, "instance", null);
		set(G.class, "instance", null);
		set(MoboTextUtils.class, "instance", null);
		set(MyTwitter.class, "instance", null);
		set(ExceptionHandler.class, "stackTraceFileList", null);
		// Clears any default handler left from an earlier test, so this process starts with none.
		Thread.setDefaultUncaughtExceptionHandler(null);
		Awp.mthVisible = false;
		Awp.stopLogging = false;
		Mth.myActivityOnTop = false;
	}

	/**
	 * Sets a static field by reflection, private ones included. A field that is not found throws,
	 * so a renamed field fails the test at once.
	 */
	private static void set(Class<?> c, String field, Object value) {
		try {
			Field f = c.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the UI thread and lets background work go on until cond holds, for up to 30 s. */
	static void waitFor(String what, BooleanSupplier cond) {
		// Each pass runs 40 ms of main-looper time, then sleeps 20 ms of real time so background
		// threads can progress.
		long end = System.currentTimeMillis() + 30000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A last idle runs whatever the main looper still has queued, so callers see the UI
		// settled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last Mth that startMth started. */
	static org.robolectric.android.controller.ActivityController<Mth> mthController;

	/** Starts Mth on a fresh install and waits for the Sites tab. */
	static Mth startMth() {
		freshProcess();
		return openMth(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Mth.class));
	}

	/** Starts Mth with intent in the current process and waits for the Sites tab. */
	static Mth openMth(Intent intent) {
		mthController = Robolectric.buildActivity(Mth.class, intent).setup();
		Mth mth = mthController.get();
		// Mth counts as ready once its rows are the sources kind.
		waitFor("the Sites tab", () -> mth.sf.getFeedBy() instanceof FeedBy.FeedBySource);
		return mth;
	}

	/** The titles of the stories that a pivot's row holds, once it holds some. */
	static List<String> rowTitles(Mth mth, long pivotId) {
		List<String> titles = new ArrayList<String>();
		for (FeedItem item : rowItems(mth, pivotId))
			titles.add(item.title);
		return titles;
	}

	/** The stories that a pivot's row on the current tab holds, once it holds some. */
	static List<FeedItem> rowItems(Mth mth, long pivotId) {
		List<FeedItem> items = new ArrayList<FeedItem>();
		// The list is rebuilt on every poll. Rows with no adapter yet add nothing until a later
		// poll.
		waitFor("stories in row " + pivotId, () -> {
			items.clear();
			FeedBy feedBy = mth.sf.getFeedBy();
			for (int i = 0; i < feedBy.pivotAdapter.getCount(); i++) {
				Object o = feedBy.pivotAdapter.getItem(i);
				if (o instanceof Pivot && ((Pivot) o).id == pivotId && ((Pivot) o).softAdapter != null
						&& ((Pivot) o).softAdapter.get() != null) {
					RowAdapter ra = ((Pivot) o).softAdapter.get();
					for (int j = 0; j < ra.getCount(); j++)
						if (ra.getItem(j) instanceof FeedItem)
							items.add((FeedItem) ra.getItem(j));
				}
			}
			return !items.isEmpty();
		});
		return items;
	}

	/** Taps the story with the given title in a pivot's row and waits for the story view. */
	static Show openStory(Mth mth, long pivotId, String title) {
		// Waits until the row holds stories, so its views are laid out.
		rowTitles(mth, pivotId);
		Pivot pivot = null;
		for (int i = 0; i < mth.sf.getFeedBy().pivotAdapter.getCount(); i++)
			if (mth.sf.getFeedBy().pivotAdapter.getItem(i) instanceof Pivot && ((Pivot) mth.sf.getFeedBy().pivotAdapter.getItem(i)).id == pivotId)
				pivot = (Pivot) mth.sf.getFeedBy().pivotAdapter.getItem(i);
		com.callelin.widget.HorizontalListView hlv = pivot.rowViewHolder.hlv;
		for (int i = 0; i < hlv.getChildCount(); i++) {
			Object tag = hlv.getChildAt(i).getTag();
			if (tag instanceof RowAdapter.FeedViewHolder && ((RowAdapter.FeedViewHolder) tag).feedItem != null
					&& java.util.Objects.equals(title, ((RowAdapter.FeedViewHolder) tag).feedItem.title)) {
				// Children are only the laid-out views, so the adapter position is
				// firstVisiblePosition plus the child index.
				hlv.performItemClick(hlv.getChildAt(i), hlv.getFirstVisiblePosition() + i, 0);
				waitFor("the story view", () -> mth.sf.getIndex() == ScreenFlipper.IDX_SHOW);
				return (Show) current(mth);
			}
		}
		// Only stories laid out in the row can be found.
		throw new AssertionError("no story " + title + " in row " + pivotId);
	}

	/** The object behind the screen Mth shows: a FeedBy, Search, SelPivot, Show or Browser. */
	static Object current(Mth mth) {
		return ((android.widget.ViewSwitcher) mth.findViewById(R.id.vfMthMain)).getCurrentView().getTag();
	}

	/** The page of the story view that shows the given story. */
	static ShowPageAdapter.ShowViewHolder page(Show show, String title) {
		ViewGroup pager = (ViewGroup) show.root.findViewById(R.id.vpShow);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ShowPageAdapter.ShowViewHolder holder = (ShowPageAdapter.ShowViewHolder) pager.getChildAt(i).getTag();
			if (java.util.Objects.equals(title, holder.fi.title))
				return holder;
		}
		throw new AssertionError("no page for " + title);
	}

	/**
	 * Goes through Twitter's PIN page that caller opened, with the page's PIN or a wrong one:
	 * Robolectric's WebView runs no script, so the page's call to HTMLOUT.showHTML is made here,
	 * on a thread of its own as the bridge does.
	 */
	static void twitterSignIn(android.app.Activity caller, boolean rightPin) throws Exception {
		org.robolectric.shadows.ShadowActivity.IntentForResult[] request = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
		// The one-slot array carries the request out of the lambda.
		waitFor("the PIN page", () -> (request[0] = shadowOf(caller).getNextStartedActivityForResult()) != null);
		TwitterAuthActivity auth = Robolectric.buildActivity(TwitterAuthActivity.class, request[0].intent).setup().get();
		android.webkit.WebView web = (android.webkit.WebView) auth.findViewById(R.id.wvPostMsg);
		String page;
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Takes the digits inside the page's oauth_pin code element.
		String pin = page.replaceAll("(?s).*<code id=\"oauth_pin\">([0-9]+)</code>.*", "$1");
		Object bridge = shadowOf(web).getJavascriptInterface("HTMLOUT");
		java.lang.reflect.Method showHTML = bridge.getClass().getDeclaredMethod("showHTML", String.class);
		showHTML.setAccessible(true);
		Thread bridgeThread = new Thread(() -> { // the page calls the bridge on a thread of its own
			try {
				// A '1' in front gives a wrong PIN that never equals the right one.
				showHTML.invoke(bridge, rightPin ? pin : "1" + pin);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		bridgeThread.start();
		// The join makes sure the bridge call has finished before the wait for the page to close.
		bridgeThread.join();
		waitFor("the PIN page to close", () -> auth.isFinishing());
		// Hands the page's result back to caller, as the system would.
		shadowOf(caller).receiveResult(request[0].intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
	}

	/** The texts of the visible TextViews under root. */
	static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		// Hidden views and everything under them are skipped. Empty TextViews add nothing.
		if (root.getVisibility() != View.VISIBLE)
			return out;
		if (root instanceof TextView && ((TextView) root).getText().length() > 0)
			out.add(((TextView) root).getText().toString());
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) root).getChildAt(i)));
		return out;
	}

	/** The calls the local server recorded whose path starts with prefix. */
	static String calls(String prefix) {
		// The answer has one call per line, in order, and builds up over the run; callers compare
		// it with an earlier snapshot.
		try (InputStream in = new URL(LocalServer.BASE + "stub/calls?prefix=" + prefix).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
