/*
 * Covers Twitter from three entry points: PostMsg's post button, which leads to PIN sign-in and
 * then the status update; following a Twitter user from the celeb selector and reading their
 * tweets as row items; and a loaded tweet stored as a feed row with link markup. Sign-in goes
 * through Harness.twitterSignIn with a flag for a right or a wrong PIN. The backend calls it
 * causes are read back with Harness.calls. Retweet, reply, a refused PIN and a request signed with
 * a changed secret are checked through toasts, dialogs and started intents.
 */
package com.callelin.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.callelin.widget.MyTwitter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Twitter: PIN sign-in, posting, following a user and the rows of their tweets. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	@Test
	public void postingSignsInThroughThePinPageThenPostsTheTweet() throws Exception {
		Harness.freshProcess();
		// The msg extra fills the message; pressing post before any account is set leads to
		// sign-in.
		PostMsg post = Robolectric.buildActivity(PostMsg.class, new Intent().putExtra("msg", "Hello from the harbor")).setup().get();
		post.findViewById(R.id.btpost).performClick();

		Harness.twitterSignIn(post, true);

		// The activity finishing is taken as the sign that the post went through.
		Harness.waitFor("the tweet posted", () -> post.isFinishing());
		assertTrue(MyTwitter.getInstance(post).isAccountSet());
		// The status is sent form-encoded, with spaces as %20.
		assertTrue(Harness.calls("/twitter/statuses/update.json").contains("status=Hello%20from%20the%20harbor"));
	}

	@Test
	public void twitterUserIsFoundFollowedAndTheirTweetsFillTheRowAndCanBeRetweetedAndAnswered() throws Exception {
		Mth mth = Harness.startMth();
		mth.sf.changeTab(ScreenFlipper.IDX_CELEB_TAB, null);
		Harness.waitFor("the Celebs tab", () -> Harness.current(mth) instanceof FeedBy.FeedByCeleb);
		// Searches "orbit" in the selector; the first cell must be an AddCelebTwitter before it is
		// clicked.
		SelPivot selPivot = FollowPivotTest.openSelector(mth, R.id.menuAdd, "orbit");
		Harness.waitFor("the Twitter cell", () -> selPivot.gridview.getAdapter().getCount() > 0
				&& selPivot.gridview.getAdapter().getItem(0) instanceof SelPivot.AddCelebTwitter);
		shadowOf(selPivot.gridview).performItemClick(0);
		Harness.twitterSignIn(mth, true);
		FollowPivotTest.pick(mth, selPivot, "Orbit Watch");

		// The followed user is the first entry in Follow's celebs, with the screen name as
		// twitterId.
		Pivot.TwitterCeleb orbit = (Pivot.TwitterCeleb) Follow.getInstance(mth).celebs.get(0);
		assertEquals("orbitwatch", orbit.twitterId);
		// The row is keyed by the numeric user id.
		List<FeedItem> tweets = Harness.rowItems(mth, 1200000001L);
		assertEquals("Tonight the station passes overhead at 21:40, look west #skywatch", tweets.get(0).synopsis);
		assertTrue(tweets.get(0) instanceof StatusItem.TwCelebStatusItem);
		assertEquals("Orbit Watch", tweets.get(0).getCelebs()[0].name);
		// The backend is sent the followed user's id, name and screen name, with the space in the
		// name as +.
		Harness.waitFor("the user sent", () -> Harness.calls("/celeb/geo/upd_custom_tw_celebs.php").contains(
				"tw_id=1200000001&tw_name=Orbit+Watch&tw_screen_name=orbitwatch"));

		Show show = Harness.openStory(mth, 1200000001L, null);
		ShowPageAdapter.ShowViewHolder page = Harness.page(show, null);
		// Twitter statuses show Retweet, unlike the feed stories in ShowTest, where it is gone.
		assertEquals(View.VISIBLE, page.btRetweet.getVisibility());
		page.btRetweet.performClick();
		Harness.waitFor("the retweet", () -> mth.getString(R.string.post_retweet_successful).equals(ShadowToast.getTextOfLatestToast()));
		// The retweet path ends with the status id and .json.
		assertTrue(Harness.calls("/twitter/statuses/retweet/").contains("/twitter/statuses/retweet/" + page.fi.feedId + ".json"));
		page.btReplyTwitter.performClick();
		Intent reply = shadowOf(mth).getNextStartedActivity();
		// A reply starts PostMsg with "@screenname " and the status id as replyTo.
		assertEquals("@orbitwatch ", reply.getStringExtra("msg"));
		assertEquals(page.fi.feedId, reply.getLongExtra("replyTo", 0));
	}

	@Test
	public void aWrongPinIsRefusedAndARequestSignedWithAnotherSecretSignsTheAccountOut() throws Exception {
		Harness.freshProcess();
		PostMsg post = Robolectric.buildActivity(PostMsg.class, new Intent().putExtra("msg", "x")).setup().get();
		post.findViewById(R.id.btpost).performClick();
		// false gives a wrong PIN: the invalid-PIN toast appears and no account is stored.
		Harness.twitterSignIn(post, false);
		Harness.waitFor("the refusal", () -> post.getString(R.string.mytwitter_invalid_pin).equals(ShadowToast.getTextOfLatestToast()));
		MyTwitter twitter = MyTwitter.getInstance(post);
		assertFalse(twitter.isAccountSet());

		post.findViewById(R.id.btpost).performClick();
		Harness.twitterSignIn(post, true);
		Harness.waitFor("the tweet posted", () -> post.isFinishing());
		// Overwriting the stored secret makes the next post a request signed with another secret;
		// the app shows postmsg_auth_error and clears the account.
		post.getSharedPreferences("twitter", 0).edit().putString("secret", "not-the-secret").commit();
		PostMsg again = Robolectric.buildActivity(PostMsg.class, new Intent().putExtra("msg", "y")).setup().get();
		again.findViewById(R.id.btpost).performClick();
		Harness.waitFor("the auth error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& again.getString(R.string.postmsg_auth_error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(twitter.isAccountSet());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aTweetBecomesAStatusRowWithLinksForItsUrlTagsAndMentionsAndThePagesTitle() throws Exception {
		Mth mth = Harness.startMth();
		PostMsg post = Robolectric.buildActivity(PostMsg.class, new Intent().putExtra("msg", "z")).setup().get();
		post.findViewById(R.id.btpost).performClick();
		Harness.twitterSignIn(post, true);
		Harness.waitFor("signed in", () -> post.isFinishing());
		SO so = SO.getInstance(mth);
		// Builds a TwitterCeleb from user JSON with id, name and screen_name.
		Pivot.TwitterCeleb ferries = Pivot.TwitterCeleb.get("{\"id\":1200000002,\"name\":\"Harbor Ferries\",\"screen_name\":\"harborferries\"}");

		new RowLoader.OneRowLoader(ferries, mth, null).run();

		android.database.Cursor c = mth.openOrCreateDatabase("feeds", 0, null).rawQuery(
				"select display_type, title, synopsis, links, feedurl_id, celeb_ids, imgwidth from feed where rowid=1300000003", null);
		c.moveToFirst();
		assertEquals(FeedItem.DISPLAY_TYPE_TW_CELEB_STATUS, c.getInt(0));
		assertEquals("Ferry timetable changes for winter", c.getString(1));
		assertEquals("The winter timetable is out http://feeds.example:18080/article/ferry.html #ferry", c.getString(2));
		// fp and lp are start and end offsets in the synopsis: "The winter timetable is out " is
		// 28 characters, and the 45-character URL ends at 73. #ferry runs from 74 to 80 and links
		// to a search with # encoded as %23.
		assertEquals("<links><link fp=\"28\" lp=\"73\" url=\"http://feeds.example:18080/article/ferry.html\"/>"
				+ "<link fp=\"74\" lp=\"80\" url=\"http://twitter.com/search?q=%23ferry\"/><image height=\"300\" width=\"400\""
				+ " url=\"http://feeds.example:18080/img/ferry.png?w=400&amp;h=300\"/></links>", c.getString(3));
		// feedurl_id is 1 and celeb_ids holds the user id.
		assertEquals(1, c.getInt(4));
		assertEquals("1200000002", c.getString(5));
		assertEquals(400, c.getInt(6));
		c.close();
		// There is one feed_celebs row per stored tweet of this user, so two.
		assertEquals(2, so.getLong("select count(*) from feed_celebs where celeb_id=1200000002"));
	}
}
