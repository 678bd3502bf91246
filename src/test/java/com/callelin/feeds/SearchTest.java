/*
 * Drives the Search tab of a started Mth: text typed into etSearch fills a SearchAdapter with
 * celeb rows, stored stories and stories from the backend. The results helper is the shared path:
 * it sets the text, scrolls to the end until the last row is no Loader, and turns the rows into
 * strings. The tests then click rows, follow a celeb, and check the query strings of the backend
 * calls recorded by Harness.
 */
package com.callelin.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callelin.getfeed.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Search tab: stored stories, the backend's stories and celebs. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Switches to the Search tab and returns the screen once it is current.
	 */
	private static Search openSearch(Mth mth) {
		mth.sf.changeTab(ScreenFlipper.IDX_SEARCH_TAB, null);
		Harness.waitFor("the Search tab", () -> Harness.current(mth) instanceof Search);
		return (Search) Harness.current(mth);
	}

	/** The rows once the last loader is gone: celebs by name, stories by title. */
	private static List<String> results(Search search, String text) {
		search.etSearch.setText(text);
		SearchAdapter adapter = (SearchAdapter) search.lvFeed.getAdapter();
		// A loader row loads the next page once it is shown, so the list is scrolled to its end.
		Harness.waitFor("results for " + text, () -> {
			// This runs on every poll, so each newly appended loader row gets shown and fetches
			// its page.
			search.lvFeed.setSelection(adapter.getCount() - 1);
			// The wait ends only when the list has rows and the last one is not a Loader.
			return adapter.getCount() > 0 && !(adapter.getItem(adapter.getCount() - 1) instanceof SearchAdapter.Loader);
		});
		List<String> rows = new ArrayList<String>();
		int stories = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			Object o = adapter.getItem(i);
			// Items that are neither Pivot nor FeedItem add no string, so a list holding only such
			// rows gives an empty result.
			if (o instanceof Pivot)
				rows.add("celeb " + ((Pivot) o).name);
			else if (o instanceof FeedItem)
				rows.add(((FeedItem) o).title);
			// Counts FeedItems to check that getFeedCount matches the story rows.
			stories += o instanceof FeedItem ? 1 : 0;
		}
		assertEquals(stories, adapter.getFeedCount()); // the story view steps through each story
		return rows;
	}

	@Test
	public void searchListsStoredStoriesThenTheBackendsAndCelebsAndOpensOrFollowsThem() throws Exception {
		Mth mth = Harness.startMth();
		Harness.rowTitles(mth, 11);
		Search search = openSearch(mth);

		// "turing" gives the celeb row and then the same title twice.
		assertEquals(List.of("celeb Alan Turing", "Turing test contest draws record entries", "Turing test contest draws record entries"),
				results(search, "turing"));
		assertEquals(List.of("Lighthouse keeper retires after forty years"), results(search, "lighthouse keeper"));
		// Each word becomes a prefix term with a trailing space, encoded as %20; the first page
		// starts at record 0 and asks for 20.
		assertTrue(Harness.calls("/celeb/feedsearch.php").contains("first_rec=0&num_rec=20&search=lighthouse*%20keeper*%20"));

		// Adapter position 1 is clicked; the story view then reports the same title as its current
		// item.
		search.lvFeed.performItemClick(search.lvFeed.getChildAt(1), 1, 0);
		Harness.waitFor("the story view", () -> Harness.current(mth) instanceof Show);
		assertEquals(List.of("Lighthouse keeper retires after forty years"), List.of(((SearchAdapter) search.lvFeed.getAdapter()).getItem().title));
		mth.onBackPressed();
		Harness.waitFor("the Search tab", () -> Harness.current(mth) instanceof Search);

		assertTrue(results(search, "new").contains("City council approves new bridge")); // short: stored stories only
		assertEquals(List.of("celeb Grace Hopper", "Compiler pioneer honored with a new lab", "Compiler pioneer honored with a new lab"),
				results(search, "hopper"));
		search.lvFeed.performItemClick(search.lvFeed.getChildAt(1), 1, 0);
		Harness.waitFor("Grace Hopper followed", () -> Harness.current(mth) instanceof FeedBy.FeedByCeleb
				&& FollowPivotTest.rows(mth).get(0) == 103L);

		search = openSearch(mth);
		// A query with no match yields no rows, and going back empties the search field.
		assertEquals(List.of(), results(search, "nothing matches this"));
		mth.onBackPressed();
		assertEquals("", search.etSearch.getText().toString());
	}

	@Test
	public void searchWordsBecomePrefixTermsAndBackendPagesFollowEachOther() {
		// Each word gets a * and a trailing space; the hyphen splits Foo-Bar into two words.
		assertEquals("new* york* ", Utils.SearchPattern.convert("new york"));
		assertEquals("Foo* Bar* ", Utils.SearchPattern.convert("Foo-Bar"));

		Mth mth = Harness.startMth();
		Harness.rowTitles(mth, 10);
		Search search = openSearch(mth);
		List<String> rows = results(search, "briefing");
		// 18 stored briefings, then the backend's 24 in pages of 20.
		assertEquals(18 + 24, rows.size());
		// The second backend page starts at record 20.
		assertTrue(Harness.calls("/celeb/feedsearch.php").contains("first_rec=20&num_rec=20&search=briefing*%20"));
	}

	@Test
	public void aDamagedBackendPageAddsNothingAndLeavesTheListUsable() {
		// A damaged backend page for "garbled" adds no rows, and the next search still fills the
		// list.
		Mth mth = Harness.startMth();
		Search search = openSearch(mth);
		assertEquals(List.of(), results(search, "garbled"));
		assertEquals(List.of("Lighthouse keeper retires after forty years"), results(search, "lighthouse"));
	}
}
