/*
 * Checks the Recommend menu and the tips dialogs. recommend opens the menu's dialog, clicks one
 * entry by position and returns the next activity Mth starts. The tips test walks through the
 * slider tip shown on first run, then sets the run counter and the installer package to reach the
 * rating tip and pick "Rate now".
 */
package com.callelin.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Recommending the app from the menu, and the tips. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
	private static Intent recommend(Mth mth, int entry) {
		shadowOf(mth).clickMenuItem(R.id.menuRecommend);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call yields the intent
		// from its own click.
		Harness.waitFor("the recommendation", () -> (started[0] = shadowOf(mth).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void theAppIsRecommendedBySmsAndOnFacebookWithItsLink() {
		Mth mth = Harness.startMth();
		// Entry 0 starts an intent whose EXTRA_INTENT carries the SMS body with the app's market
		// link.
		Intent sms = recommend(mth, 0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("I read the news with Feeds: https://market.android.com/details?id=com.callelin.feeds", sms.getStringExtra("sms_body"));

		// Entry 3 opens FacebookPost as a story share with the app's link and text.
		Intent facebook = recommend(mth, 3);
		assertEquals(FacebookPost.class.getName(), facebook.getComponent().getClassName());
		assertEquals(FacebookPost.TYPE_SHARE_STORY, facebook.getIntExtra("type", -1));
		assertEquals("I read the news with Feeds.", facebook.getStringExtra("synopsis"));
		assertEquals("https://market.android.com/details?id=com.callelin.feeds", facebook.getStringExtra("link"));
	}

	@Test
	public void tipsShowTheSliderOnFirstRunAndAskMarketUsersForARatingOnTheFifth() {
		Mth mth = Harness.startMth();
		// On a first start the slider tip appears without any action.
		Harness.waitFor("the slider tip", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.slider_demo_root) != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A condition that already holds just idles the main looper once, letting the dismissal
		// run.
		Harness.waitFor("the dismissal", () -> true);
		// Recording that the slider was pulled turns PREFERENCE_SLIDER_TIP off.
		Tips.SliderPulled(mth);
		SharedPreferences sp = mth.getSharedPreferences("CelebPref", 0);
		Harness.waitFor("the slider learnt", () -> !sp.getBoolean(Tips.PREFERENCE_SLIDER_TIP, true));

		// The installer package set here marks a market install, the case in which the rating tip
		// is offered.
		mth.getPackageManager().setInstallerPackageName(mth.getPackageName(), "com.google.android.feedback");
		sp.edit().putInt("timesRun", 4).commit();
		// Clears the earlier dialog so that only a newly shown one ends the next wait.
		ShadowAlertDialog.reset();
		Tips.ShowTip(mth);
		Harness.waitFor("the rating tip", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rate.findViewById(R.id.layout_root) != null);
		rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Rate now"
		Harness.waitFor("the market", () -> true);
		// "Rate now" opens the app's market page and stores RATING_REQUEST_RESPONSE_OK as the
		// rating response.
		assertEquals("market://details?id=com.callelin.feeds", shadowOf(mth).getNextStartedActivity().getDataString());
		assertEquals(Preferences.RATING_REQUEST_RESPONSE_OK, sp.getInt(Preferences.PREFERENCE_RATING, 0));

		// At timesRun 10 ShowTip shows no dialog.
		sp.edit().putInt("timesRun", 10).commit();
		ShadowAlertDialog.reset();
		Tips.ShowTip(mth);
		Harness.waitFor("the tips", () -> true);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null); // the slider was pulled already
	}
}
