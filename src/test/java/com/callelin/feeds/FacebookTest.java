/*
 * Drives the app's Facebook features end to end under Robolectric, starting Mth on a fresh install
 * through Harness, idling the main looper until each step lands and reading the calls the local
 * server recorded. signIn answers the confirmation dialog that each Facebook action here raises
 * before it goes on, and texts reads the comment rows of a story page. The first test keeps one
 * session through sign-in, commenting, liking, session extension and sign-out, so its steps rely
 * on that order. The last two tests check MyFacebook.validateResponse and SessionStore directly,
 * without the screens.
 */
package com.callelin.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Facebook: sign-in, friends' links, comments and likes, posting to the wall, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/** Confirms the stand-in's sign-in dialog. */
	static void signIn() {
		// Waits until the newest alert dialog carries exactly the sign-in message, so a different
		// dialog still held by ShadowAlertDialog does not end the wait.
		Harness.waitFor("the Facebook sign-in", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Sign in to Facebook?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The positive button accepts the sign-in; callers then wait for the work it lets through.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Returns the tvfbComment text of each child of root in child order; a child without that view
	 * would throw, so root must hold only comment-style rows.
	 */
	private static List<String> texts(LinearLayout root) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < root.getChildCount(); i++)
			out.add(((TextView) root.getChildAt(i).findViewById(R.id.tvfbComment)).getText().toString());
		return out;
	}

	@Test
	public void friendsLinksLoadAfterSignInAndTakeCommentsAndLikesUntilSignOut() throws Exception {
		Mth mth = Harness.startMth();
		FeedBy feedBy = mth.sf.getFeedBy();
		// Position 4 of the Sites tab adapter is taken as the Facebook pivot; the cast fails if
		// another kind of item sits there.
		Pivot facebook = (Pivot) feedBy.pivotAdapter.getItem(4);
		// Scrolling to the row makes the list bind a view holder for it, which the next wait
		// depends on.
		feedBy.lvFeed.setSelection(4);
		// Requiring the holder to point back to this pivot makes sure the footer read next belongs
		// to the Facebook row and not to another row's holder.
		Harness.waitFor("the Facebook row", () -> facebook.rowViewHolder != null && facebook.rowViewHolder.pivotListItem == facebook);
		// Before sign-in the row shows a footer whose button starts the sign-in.
		assertEquals(View.VISIBLE, facebook.rowViewHolder.footer.getVisibility());
		facebook.rowViewHolder.footerButton.performClick();
		signIn();

		// Pivot id 2 is the Facebook source row; rowItems waits until its adapter holds feed
		// items.
		List<FeedItem> links = Harness.rowItems(mth, 2);
		assertEquals("City council approves new bridge", links.get(0).title);
		assertEquals("At last, a second bridge", links.get(0).fbMessage);
		assertTrue(links.get(0) instanceof RssItem.FbFriendLinkRssItem);
		// The friend who shared the link must be stored in FacebookFriends, looked up with Mth as
		// the context.
		Harness.waitFor("the friend stored", () -> FacebookFriends.get(1400000001L, mth) != null);

		Show show = Harness.openStory(mth, 2, "City council approves new bridge");
		LinearLayout comments = Harness.page(show, "City council approves new bridge").llFbCommentRoot;
		// Three children: the existing comment, the like count, and the input row, whose text is
		// empty.
		Harness.waitFor("the comments", () -> comments.getChildCount() == 3);
		assertEquals(List.of("Lee Garden: Finally!", "1 people like this", ""), texts(comments));
		((EditText) comments.getChildAt(2).findViewById(R.id.etfbComment)).setText("Good news");
		// The input row is the third child; its button posts the text typed into etfbComment.
		comments.getChildAt(2).findViewById(R.id.btFbComment).performClick();
		// Posting adds one child, taking the count from 3 to 4, and the next check shows the new
		// comment placed second.
		Harness.waitFor("the new comment", () -> comments.getChildCount() == 4);
		assertEquals("Robin Reader: Good news", texts(comments).get(1));
		// The rows have shifted by one, and the button of child 2 is pressed again; the wait below
		// shows this registers the user's like.
		comments.getChildAt(2).findViewById(R.id.btFbComment).performClick();
		// Compares with the app's own string resource, so the check follows whatever that resource
		// says.
		Harness.waitFor("the like", () -> texts(comments).contains(mth.getString(R.string.facebook_u_like_this)));

		// A session that ends within a day is extended when Mth comes to the front.
		Facebook saved = new Facebook("app");
		// Loads the stored session into a separate Facebook object so that its expiry can be
		// shortened and written back.
		SessionStore.restore(saved, mth);
		// One hour ahead (3,600,000 ms) falls inside the one-day window.
		saved.setAccessExpires(System.currentTimeMillis() + 3600000);
		SessionStore.save(saved, mth);
		// startMth clears the singletons but not the stored preferences, so the shortened session
		// is what the new Mth finds.
		Mth again = Harness.startMth();
		// Extended means the restored expiry lies more than 30 days ahead: 30 × 24 × 3600 × 1000 =
		// 2,592,000,000 ms. The 30L literal keeps that product in long arithmetic, past the int
		// range.
		Harness.waitFor("the session extended", () -> SessionStore.restore(saved, again)
				&& saved.getAccessExpires() > System.currentTimeMillis() + 30L * 24 * 3600 * 1000);

		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		CheckBoxPreference box = (CheckBoxPreference) settings.findPreference("facebook_password_preference");
		// Checked and enabled shows the signed-in state; it is waited on because the box may be
		// updated after setup.
		Harness.waitFor("the Facebook box", () -> box.isEnabled() && box.isChecked());
		ListView list = settings.getListView();
		// Finds the box's position in the list adapter and clicks the list item there, the way a
		// tap on the setting is delivered.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == box)
				shadowOf(list).performItemClick(i);
		// Unchecking the box signs out, so the session held by the second Mth must then be
		// invalid.
		Harness.waitFor("signed out", () -> !box.isChecked());
		assertFalse(again.myFacebook.isSessionValid(null));
	}

	@Test
	public void aPageFoundOnFacebookIsFollowedAndItsPostsFillTheRow() {
		Mth mth = Harness.startMth();
		// The page search runs from the Celebs tab, so that tab must be showing before the
		// selector opens.
		mth.sf.changeTab(ScreenFlipper.IDX_CELEB_TAB, null);
		Harness.waitFor("the Celebs tab", () -> Harness.current(mth) instanceof FeedBy.FeedByCeleb);
		SelPivot selPivot = FollowPivotTest.openSelector(mth, R.id.menuAdd, "museum");
		// Two cells are expected for "museum", and the one at position 1 is tapped; the tap asks
		// for Facebook sign-in before pages are listed.
		Harness.waitFor("the Facebook cell", () -> selPivot.gridview.getAdapter().getCount() == 2);
		shadowOf(selPivot.gridview).performItemClick(1);
		signIn();
		FollowPivotTest.pick(mth, selPivot, "Metropolis Museum");

		List<FeedItem> posts = Harness.rowItems(mth, 1400000010L);
		assertEquals("The Analytical Engine gallery opens on Saturday at ten.", posts.get(0).synopsis);
		assertTrue(posts.get(0) instanceof StatusItem.FbCelebStatusItem);
		// The followed page keeps its Facebook username as the celeb's fbName.
		assertEquals("metromuseum", ((Pivot.FbCeleb) posts.get(0).getCelebs()[0]).fbName);
		// The backend receives the page's id, name and username form-encoded, with spaces as '+'.
		Harness.waitFor("the page sent", () -> Harness.calls("/celeb/geo/upd_custom_fb_celebs.php").contains(
				"fb_id=1400000010&fb_name=Metropolis+Museum&fb_username=metromuseum"));
	}

	@Test
	public void aStoryIsPostedToTheWallAfterSigningInWithThePublishPermission() {
		Harness.startMth();
		// Starts the post screen with the extras a story share carries.
		FacebookPost post = Robolectric.buildActivity(FacebookPost.class, new Intent().putExtra("type", FacebookPost.TYPE_SHARE_STORY)
				.putExtra("headline", "City council approves new bridge").putExtra("link", "http://127.0.0.1:18080/site/5001.html")
				.putExtra("synopsis", "A second bridge")).setup().get();
		((EditText) post.findViewById(R.id.etFacebookPostUserText)).setText("Look at this");
		// Posting requires sign-in with the publish permission, hence the signIn that follows.
		post.findViewById(R.id.btFacebookPostPost).performClick();
		signIn();
		// The activity finishes once the post has gone out.
		Harness.waitFor("the post", () -> post.isFinishing());
		assertTrue(Harness.calls("/graph/me/feed").contains("message=Look+at+this"));
	}

	@Test
	public void graphErrorsAreReadInTheirFourFormsAndAGoodAnswerPasses() throws Exception {
		// Each case pairs a Graph response body with the expected "message type code" text, for
		// example {"error_code":"5"} gives the message "request failed", an empty type and code 5.
		String[][] cases = { { "{\"error\":{\"message\":\"bad token\",\"type\":\"OAuthException\"}}", "bad token OAuthException 0" },
				{ "{\"error_code\":\"190\",\"error_msg\":\"expired\"}", "expired  190" }, { "{\"error_code\":\"5\"}", "request failed  5" },
				{ "{\"error_msg\":\"no\"}", "no null 0" }, { "{\"error_reason\":\"user_denied\"}", "user_denied null 0" } };
		for (String[] c : cases) {
			try {
				MyFacebook.validateResponse(c[0]);
				// Reached only if no FacebookError was thrown.
				fail(c[0]);
			} catch (FacebookError e) {
				// Joining with spaces prints a missing type as "null" and an empty type as
				// nothing, so "expired  190" has two spaces where "no null 0" shows null.
				assertEquals(c[1], e.getMessage() + " " + e.getErrorType() + " " + e.getErrorCode());
				// Only an OAuth error of code 0 is a dead token; one without a type is not.
				assertEquals(c[1].contains("OAuthException"), MyFacebook.get(RuntimeEnvironment.getApplication()).isAuthError(e, RuntimeEnvironment.getApplication()));
			}
		}
		// A body without error keys must return without throwing.
		MyFacebook.validateResponse("{\"id\":\"1_2\"}");
	}

	@Test
	public void aSavedSessionIsRestoredUntilItExpiresAndATokenTheServiceRefusesIsCleared() {
		Harness.freshProcess();
		android.content.Context context = RuntimeEnvironment.getApplication();
		Facebook session = new Facebook("app");
		session.setAccessToken("t0k3n");
		session.setAccessExpires(System.currentTimeMillis() + 60000);
		// Saved with an expiry one minute ahead, so restoring succeeds.
		SessionStore.save(session, context);
		Facebook restored = new Facebook("app");
		assertTrue(SessionStore.restore(restored, context));
		assertEquals("t0k3n", restored.getAccessToken());
		// An expiry 1 ms in the past is enough for restore to return false.
		session.setAccessExpires(System.currentTimeMillis() - 1);
		SessionStore.save(session, context);
		assertFalse(SessionStore.restore(new Facebook("app"), context));

		// The service does not know this token: loading the friends' links clears the session.
		session.setAccessExpires(System.currentTimeMillis() + 60000);
		SessionStore.save(session, context);
		MyFacebook facebook = MyFacebook.get(context);
		assertTrue(facebook.isSessionValid(null));
		// run() is called on this thread rather than scheduled, so its effect on the session is
		// visible on the next line.
		new RowLoader.OneRowLoader(new Pivot.FacebookSource(context), context, null).run();
		assertFalse(facebook.isSessionValid(null));
		// The session is cleared from storage as well, not only from the MyFacebook object.
		assertFalse(SessionStore.restore(new Facebook("app"), context));
	}
}
