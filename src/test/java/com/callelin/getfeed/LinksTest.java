/*
 * Checks how addresses found in a story are resolved against the page they came from, and how a
 * tweet's mentions and tags become links.
 */
package com.callelin.getfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How links in a story or a tweet become addresses: relative pictures, mentions and tags. */
public class LinksTest {
	@Test
	public void relativeAddressesResolveAgainstThePageTheyAreIn() throws Exception {
		String page = "http://news.example/world/story.html";
		// The address is passed still wrapped in double quotes. A plain path replaces the page's
		// last segment, a leading slash starts from the host, and a leading double slash keeps the
		// page's scheme.
		assertEquals("http://news.example/world/img/a.png", Story.getAbsoluteUrl("\"img/a.png\"", page));
		assertEquals("http://news.example/img/a.png", Story.getAbsoluteUrl("\"/img/a.png\"", page));
		assertEquals("http://cdn.example/a.png", Story.getAbsoluteUrl("\"//cdn.example/a.png\"", page));
		// A page given by its host alone.
		assertEquals("http://news.example/a.png", new Img.FullPathGetter("http://news.example").getFullPath("a.png"));
	}

	@Test
	public void aTweetReadWithoutAnOwnAccountStillLinksItsMentionsAndTags() {
		// All three constructor arguments are null and storeImage does nothing, so makeLinks runs
		// with no account and stores no image.
		LinkMaker maker = new LinkMaker(null, null, null) {
			@Override
			public void storeImage(Img bestImg) {
			}
		};
		String links = maker.makeLinks("Lunch with @ann #harbor", null).links;
		// The # of the tag appears URL-encoded as %23 in the search address.
		assertTrue(links, links.contains("http://twitter.com/ann") && links.contains("http://twitter.com/search?q=%23harbor"));
	}
}
