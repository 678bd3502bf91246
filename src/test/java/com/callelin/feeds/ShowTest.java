/*
 * Opens stories from a row of a started Mth and checks the Show screen. The checks cover page text
 * and byline, paging the ViewPager in step with the row, the Browser for the story link, back
 * navigation to the Sites tab, SMS sharing with a shortened or plain link, and which pages offer
 * Translate under each translate preference. Harness.openStory and Harness.page supply the Show
 * screen and the view holder of a page by its title. The asserts read that holder's views and the
 * intents Mth started.
 */
package com.callelin.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.callelin.widget.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Reading a story from a row, its web page, and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class ShowTest {
	@Test
	public void storyOpensFromRowSwipesWithItOpensItsPageAndGoesBack() {
		Mth mth = Harness.startMth();
		Show show = Harness.openStory(mth, 10, "Analytical Engine rebuilt at the museum");

		ShowPageAdapter.ShowViewHolder page = Harness.page(show, "Analytical Engine rebuilt at the museum");
		assertTrue(page.text.getText().toString().contains("Ada Lovelace published in her notes"));
		assertEquals("Daily Planet Front Page", page.byLine.getText().toString());
		RowAdapter row = (RowAdapter) ((HorizontalListView) show.root.findViewById(R.id.hlvFBS)).getAdapter();
		// Moving the pager one page on must move the row's position one on as well.
		int rowPosition = row.getPosition();
		ViewPager pager = (ViewPager) show.root.findViewById(R.id.vpShow);
		int opened = pager.getCurrentItem();
		pager.setCurrentItem(opened + 1);
		Harness.waitFor("the next story", () -> pager.getCurrentItem() == opened + 1);
		assertEquals(rowPosition + 1, row.getPosition());

		page.btWeb.performClick();
		Harness.waitFor("the browser", () -> Harness.current(mth) instanceof Browser);
		WebView web = (WebView) mth.findViewById(R.id.wvBrowser);
		// The browser loads the story's own link.
		assertEquals("http://127.0.0.1:18080/site/5002.html", shadowOf(web).getLastLoadedUrl());
		mth.onBackPressed();
		Harness.waitFor("the story again", () -> Harness.current(mth) == show);

		// The strip with id hlvFBS was found under the Show root; after going back it must again
		// be the first child of source 10's row.
		mth.onBackPressed();
		Harness.waitFor("the Sites tab", () -> Harness.current(mth) instanceof FeedBy.FeedBySource);
		FeedBy feedBy = (FeedBy) Harness.current(mth);
		View strip = null;
		for (int i = 0; i < feedBy.pivotAdapter.getCount(); i++)
			if (feedBy.pivotAdapter.getItem(i) instanceof Pivot && ((Pivot) feedBy.pivotAdapter.getItem(i)).id == 10)
				strip = ((Pivot) feedBy.pivotAdapter.getItem(i)).rowViewHolder.root.getChildAt(0);
		// strip stays null if no row has id 10, which fails here.
		assertEquals(R.id.hlvFBS, strip.getId());
	}

	@Test
	public void smsSharingSendsTheShortenedLinkOrThePlainOneWhenShorteningFails() {
		Mth mth = Harness.startMth();
		Show show = Harness.openStory(mth, 10, "City council approves new bridge");
		Harness.page(show, "City council approves new bridge").btShare.performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		// The share menu has six items, and index 4 is SMS.
		assertEquals(6, items.getCount());
		shadowOf(items).performItemClick(4); // SMS
		Intent sms = waitForStarted(mth);
		// The started intent carries the SMS intent in EXTRA_INTENT, which holds the body.
		String body = sms.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra("sms_body");
		// The body is the title, a space and the shortened link from the local server.
		assertTrue(body, body.matches("City council approves new bridge http://127\\.0\\.0\\.1:18080/s/\\w+"));
		// The shortener is called with the story link, URL-encoded.
		assertTrue(Harness.calls("/shorten").contains("longUrl=http%3A%2F%2F127.0.0.1%3A18080%2Fsite%2F5001.html"));

		// An item whose only link is relative; for it the share falls back to the plain link and
		// shows show_no_short_url.
		RssItem odd = new RssItem.MoboRssItem(3, "", 0, 1, "Odd link", null, mth, "s", "t");
		odd.addLink("site/relative.html", 0, 0);
		new Show.BitlyThread(new ProgressDialog(mth), odd, mth, true).start();
		sms = waitForStarted(mth);
		assertEquals("Odd link site/relative.html", sms.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra("sms_body"));
		assertEquals(mth.getString(R.string.show_no_short_url), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void translateIsOfferedAsSetAndOpensTheStoryPageInTheBrowser() throws Exception {
		Mth mth = Harness.startMth();
		Show show = Harness.openStory(mth, 10, "City council approves new bridge");
		SO so = SO.getInstance(mth);
		new RowLoader.OneRowLoader(so.dbCelebs.getCeleb(104), mth, null).run();
		FeedItem[] items = { so.getFeedItem(5006, mth), so.getFeedItem(5007, mth) }; // English, French
		// A two-item list over the English and French stories; getItem always returns the first,
		// and move does nothing.
		Show.FeedList list = new Show.FeedList() {
			public FeedItem getItem() {
				return items[0];
			}

			public void move(boolean forward) {
			}

			public int getFeedCount() {
				return 2;
			}

			public FeedItem getFeedItem(int index) {
				return items[index];
			}
		};
		String shown = "";
		ShowPageAdapter.ShowViewHolder french = null;
		// Preference values 0, 1 and 2 are tried in turn, each with a new adapter over both pages,
		// giving "TT", "-T" and "--".
		for (int pref = 0; pref < 3; pref++) {
			mth.getSharedPreferences("CelebPref", 0).edit().putInt(Preferences.PREFERENCE_TRANSLATE, pref).commit();
			ShowPageAdapter adapter = new ShowPageAdapter(show, list);
			for (int i = 0; i < 2; i++) {
				ShowPageAdapter.ShowViewHolder page = (ShowPageAdapter.ShowViewHolder) ((View) adapter.instantiateItem(
						new android.widget.FrameLayout(mth), i)).getTag();
				shown += page.btTranslate.getVisibility() == View.VISIBLE ? "T" : "-";
				assertEquals(View.VISIBLE, page.btShare.getVisibility());
				assertEquals(View.GONE, page.btRetweet.getVisibility());
				// french ends as the second page built under the last value, the French story.
				french = page;
			}
		}
		assertEquals("TT-T--", shown);

		french.btTranslate.performClick();
		Harness.waitFor("the translate page", () -> Harness.current(mth) instanceof Browser);
		String url = shadowOf((WebView) mth.findViewById(R.id.wvBrowser)).getLastLoadedUrl();
		// Translate writes translate-temp.html into the cache directory and opens it as a file
		// URL.
		assertEquals("file://" + mth.getCacheDir() + "/translate-temp.html", url);
		String html = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(url.substring(7))), "UTF-8");
		assertTrue(html.contains("pageLanguage: 'fr'"));
		assertTrue(html.contains("Les carnets de Marie Curie"));
	}

	/**
	 * The one-element array carries the intent out of the lambda, which can only capture
	 * effectively final locals; the wait polls until an activity has started.
	 */
	private static Intent waitForStarted(Mth mth) {
		Intent[] started = new Intent[1];
		Harness.waitFor("a started activity", () -> (started[0] = shadowOf(mth).getNextStartedActivity()) != null);
		return started[0];
	}
}
