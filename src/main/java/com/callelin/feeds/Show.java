/*
 * Runs the story view: setList installs a FeedList and a start position, a ShowPageAdapter builds
 * the pages, and every page change walks the list's cursor one step at a time until getItem
 * matches the page shown. The pager listener reads feedList and position, so setList has to run
 * before the user can page. When the list is a RowAdapter, the row's horizontal strip is kept
 * centred on the current story. The rest are per-story actions: fetching, listing and posting
 * Facebook comments and likes, sharing to Twitter or Facebook screens, shortening a link for SMS
 * or the clipboard, opening the in-app browser, retweeting and replying.
 */
package com.callelin.feeds;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callelin.widget.GA;
import com.callelin.widget.HorizontalListView;
import com.callelin.widget.MyTwitter;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The story view: one page per story of a row, a search result list or the widget's list, with
 * the row's strip at the bottom when it came from a row.
 */
public class Show {
	public static final int FB_FRIEND_NAME_COLOR = 0xFF3B5998;

	/** A list of stories with a current position that the story view moves with. */
	public interface FeedList {
		FeedItem getItem();

		/**
		 * Shifts the cursor by exactly one story; onPageSelected calls it once for each page
		 * passed.
		 */
		void move(boolean forward);

		int getFeedCount();

		FeedItem getFeedItem(int index);
	}

	public final Mth mth;
	public final RelativeLayout root;
	public Drawable iniDrawable;
	public int clickedItemLeft, clickedItemTop;
	public float clickedItemScaleWidth, clickedItemScaleHeight;
	private final ViewPager pager;
	private FeedList feedList;
	/**
	 * Mirrors both the pager's current page and the list's cursor; setList and onPageSelected keep
	 * the two equal.
	 */
	private int position;

	public Show(RelativeLayout vShow, Mth mth) {
		this.root = vShow;
		this.mth = mth;
		pager = (ViewPager) vShow.findViewById(R.id.vpShow);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				// Only the opened story shows the tapped thumbnail while its picture loads.
				iniDrawable = null;
				// Walks the cursor to the new page: from position 2 to page 5 this makes three
				// move(true) calls and leaves position at 5.
				for (; position < page; position++)
					feedList.move(true);
				for (; position > page; position--)
					feedList.move(false);
				// Runs after the loops so the strip centres on the story that is now current.
				centerStrip();
			}
		});
	}

	/** Shows the list's story at position (counted over its stories), with bkd as its first picture. */
	public void setList(FeedList feedList, int position, Drawable bkd) {
		// feedList and position are set before the adapter and current item, so if the pager
		// reports the page as selected, position already equals it and the loops make no moves.
		this.feedList = feedList;
		this.position = position;
		iniDrawable = bkd;
		pager.setAdapter(new ShowPageAdapter(this, feedList));
		pager.setCurrentItem(position, false);
		centerStrip();
		mth.ga.trackPageView(GA.PAGE_SHOW, GA.PAGE_SHOW);
	}

	/** The row's strip follows the story shown. */
	private void centerStrip() {
		HorizontalListView hlv = (HorizontalListView) root.findViewById(R.id.hlvFBS);
		// The strip is not in every layout; search results and the widget's list are not
		// RowAdapters and leave it alone.
		if (hlv != null && feedList instanceof RowAdapter)
			hlv.scrollItemCenter(feedList.getItem());
	}

	/** Shrinks back into the item that was tapped. */
	public void backClick() {
		// Passes the current position and list, which differ from what setList got once the user
		// has paged, together with the tapped item's rectangle and scale saved by the caller.
		mth.sf.show(clickedItemLeft, clickedItemTop, clickedItemScaleWidth, clickedItemScaleHeight, null, position, feedList, null, true);
	}

	/**
	 * Shows a friend's link's comments and likes in llFbCommentRoot, with a row to comment and a
	 * button to like it; runs on a background thread.
	 */
	public void updateComments(final LinearLayout llFbCommentRoot, final FeedItem fi, final Mth mth) {
		// Without a Facebook session nothing is fetched and the views are left untouched.
		if (!mth.myFacebook.isSessionValid(null))
			return;
		final JSONArray comments, likes;
		// Both requests block the calling thread; a failure of either one returns before any view
		// is changed.
		try {
			comments = mth.myFacebook.request(fi.feedId + "/comments", new Bundle(), mth).getJSONArray("data");
			likes = mth.myFacebook.request(fi.feedId + "/likes", new Bundle(), mth).getJSONArray("data");
		} catch (Exception e) {
			return;
		}
		// Views are touched only on the UI thread.
		mth.runOnUiThread(new Runnable() {
			public void run() {
				// Clears the old rows first, because this method runs again after every post and
				// would otherwise stack a second copy.
				llFbCommentRoot.removeAllViews();
				try {
					for (int i = 0; i < comments.length(); i++) {
						JSONObject comment = comments.getJSONObject(i);
						commentRow(llFbCommentRoot, mth).setText(comment.getJSONObject("from").getString("name") + ": " + comment.getString("message"));
					}
					// With no profile loaded me stays null, equals never matches, and the like
					// button is always offered.
					String me = mth.myFacebook.me == null ? null : mth.myFacebook.me.jo.getString("id");
					boolean liked = false;
					for (int i = 0; i < likes.length(); i++)
						liked |= likes.getJSONObject(i).getString("id").equals(me);
					TextView likeText = commentRow(llFbCommentRoot, mth);
					// VALUE becomes the like count, for example 4 likes gives the text with 4 in
					// its place.
					likeText.setText(liked ? mth.getString(R.string.facebook_u_like_this)
							: mth.getString(R.string.facebook_people_like_this).replace("VALUE", Integer.toString(likes.length())));
					// The like button goes on the likes row itself, reached through the text
					// view's parent.
					if (!liked)
						postButton(llFbCommentRoot, fi, mth, (View) likeText.getParent(), "/likes", R.string.facebook_like, null);
					// A third, empty row serves as the comment input: its EditText is revealed and
					// gets the comment button.
					View input = (View) commentRow(llFbCommentRoot, mth).getParent();
					EditText et = (EditText) input.findViewById(R.id.etfbComment);
					et.setVisibility(View.VISIBLE);
					postButton(llFbCommentRoot, fi, mth, input, "/comments", R.string.btn_comment, et);
				} catch (JSONException e) {
				}
			}
		});
	}

	private static TextView commentRow(LinearLayout root, Mth mth) {
		// Each call inflates and appends one row and returns its text view; callers reach the
		// row's button, spinner and input through that view's parent.
		View row = mth.getLayoutInflater().inflate(R.layout.fb_comment, null);
		((ImageView) row.findViewById(R.id.ivfbComment)).setImageResource(R.drawable.fb_friend);
		root.addView(row);
		return (TextView) row.findViewById(R.id.tvfbComment);
	}

	/** A button of row that posts to the story's edge (a comment with et's text, or a like), then shows the comments again. */
	private void postButton(final LinearLayout root, final FeedItem fi, final Mth mth, final View row, final String edge, int label,
			final EditText et) {
		Button button = (Button) row.findViewById(R.id.btFbComment);
		button.setText(label);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle params = new Bundle();
				if (et != null) {
					// A blank or whitespace-only comment posts nothing and leaves the button
					// enabled.
					if (et.getText().toString().trim().equals(""))
						return;
					params.putString("message", et.getText().toString());
				}
				// The spinner and disabled button stay until updateComments rebuilds the list,
				// whose removeAllViews drops this row.
				row.findViewById(R.id.pbFbComment).setVisibility(View.VISIBLE);
				v.setEnabled(false);
				// Every outcome refreshes the list, so the result of the post shows up either way.
				mth.myFacebook.runAsync(fi.feedId + edge, params, "POST", new AsyncFacebookRunner.RequestListener() {
					public void onComplete(String response, Object state) {
						updateComments(root, fi, mth);
					}

					public void onIOException(IOException e, Object state) {
						updateComments(root, fi, mth);
					}

					public void onFileNotFoundException(FileNotFoundException e, Object state) {
						updateComments(root, fi, mth);
					}

					public void onMalformedURLException(MalformedURLException e, Object state) {
						updateComments(root, fi, mth);
					}

					public void onFacebookError(FacebookError e, Object state) {
						// isAuthError also gets the error before the refresh.
						mth.myFacebook.isAuthError(e, mth);
						updateComments(root, fi, mth);
					}
				});
			}
		});
	}

	public void TwitterClick(FeedItem fi) {
		if (!mth.con.canDl(mth, Con.ALERT_WARN))
			return;
		// The message is the title, then a space and the first link: a null title with one link
		// gives a space followed by the link.
		String msg = fi.title == null ? "" : fi.title;
		if (fi.urls != null && fi.urls.size() > 0)
			msg += " " + fi.urls.get(0).url;
		Mth.myActivityOnTop = true;
		mth.startActivity(new Intent(mth, PostMsg.class).putExtra("msg", msg));
	}

	public void FacebookClick(FeedItem fi) {
		if (!mth.con.canDl(mth, Con.ALERT_WARN))
			return;
		Intent intent = new Intent(mth, FacebookPost.class);
		intent.putExtra("type", FacebookPost.TYPE_SHARE_STORY);
		// The image and link extras are only added when the story has them.
		if (fi.getImage() != null)
			intent.putExtra("image", fi.getImage().url);
		intent.putExtra("headline", fi.title);
		if (fi.urls != null && fi.urls.size() > 0)
			intent.putExtra("link", fi.urls.get(0).url);
		intent.putExtra("synopsis", fi.synopsis);
		Mth.myActivityOnTop = true;
		mth.startActivity(intent);
	}

	/** Shortens the story's link, then texts it or copies it; the plain link is used when shortening fails. */
	public static class BitlyThread extends Thread {
		private final ProgressDialog pd;
		private final RssItem ri;
		private final Mth mth;
		private final boolean sms;

		public BitlyThread(ProgressDialog pd, RssItem ri, Mth mth, boolean sms) {
			this.pd = pd;
			this.ri = ri;
			this.mth = mth;
			this.sms = sms;
			// Shows the dialog when the thread is built, so the constructor belongs on the UI
			// thread; run dismisses it there again.
			pd.show();
		}

		@Override
		public void run() {
			String link = ri.urls.get(0).url;
			boolean shortened = false;
			try {
				// The encoded link is appended to the shortener address from resources; URLEncoder
				// turns a space into "+".
				HttpResponse response = new DefaultHttpClient().execute(new HttpGet(mth.getString(R.string.shortener_url)
						+ URLEncoder.encode(link, "UTF-8")));
				String answer = EntityUtils.toString(response.getEntity()).trim();
				// Only a 200 answer whose body starts with "http" replaces the link; any other
				// answer or an IOException keeps the plain link and shows the toast.
				if (response.getStatusLine().getStatusCode() == 200 && answer.startsWith("http")) {
					link = answer;
					shortened = true;
				}
			} catch (IOException e) {
			}
			final String shortLink = link;
			final boolean failed = !shortened;
			mth.runOnUiThread(new Runnable() {
				public void run() {
					pd.dismiss();
					if (failed)
						Toast.makeText(mth, R.string.show_no_short_url, Toast.LENGTH_SHORT).show();
					// STORY_TITLE and STORY_LINK are replaced in the SMS template; a null title
					// becomes empty.
					if (sms)
						Recommend.Sms(mth, mth.getString(R.string.show_share_sms_msg).replace("STORY_TITLE", ri.title == null ? "" : ri.title)
								.replace("STORY_LINK", shortLink));
					else
						Recommend.CopyToClipBoard(mth, shortLink);
				}
			});
		}
	}

	/** Opens the story's link in the in-app browser. */
	public static class WebClickListener implements View.OnClickListener {
		private final FeedItem fi;
		private final ScreenFlipper sf;

		public WebClickListener(FeedItem fi, ScreenFlipper sf) {
			this.fi = fi;
			this.sf = sf;
		}

		public void onClick(View v) {
			// With no link the click does nothing; browse gets the view's centre, for example left
			// 10 and width 40 give x 30.
			if (fi.urls != null && fi.urls.size() > 0)
				sf.browse(fi.urls.get(0).url, v.getLeft() + v.getWidth() / 2, v.getTop() + v.getHeight() / 2);
		}
	}

	public static class RetweetClickListener implements View.OnClickListener {
		private final FeedItem fi;
		private final Mth mth;

		public RetweetClickListener(FeedItem fi, Mth mth) {
			this.fi = fi;
			this.mth = mth;
		}

		public void onClick(final View v) {
			if (!mth.con.canDl(mth, Con.ALERT_WARN))
				return;
			final MyTwitter twitter = MyTwitter.getInstance(mth);
			if (!twitter.isAccountSet()) {
				// Without an account this logs in and, through the callback, calls onClick again
				// with the same view, which repeats the download check.
				twitter.Login(mth, new Runnable() {
					public void run() {
						onClick(v);
					}
				});
				return;
			}
			// Indeterminate and not cancelable, so it stays until the worker thread dismisses it.
			final ProgressDialog pd = ProgressDialog.show(mth, "", mth.getString(R.string.mytwitter_retweeting), true, false);
			new Thread() {
				@Override
				public void run() {
					boolean retweeted;
					try {
						// Any exception from retweet is reported as a refusal.
						twitter.retweet(fi.feedId);
						retweeted = true;
					} catch (Exception e) {
						retweeted = false;
					}
					final int message = retweeted ? R.string.post_retweet_successful : R.string.mytwitter_retweet_refused;
					mth.runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							Toast.makeText(mth, message, Toast.LENGTH_LONG).show();
						}
					});
				}
			}.start();
		}
	}

	public static class ReplyClickListener implements View.OnClickListener {
		private final FeedItem fi;
		private final Mth mth;

		public ReplyClickListener(FeedItem fi, Mth mth) {
			this.fi = fi;
			this.mth = mth;
		}

		/** Opens PostMsg as a reply to the tweet, addressed to its author. */
		public void onClick(View v) {
			if (!mth.con.canDl(mth, Con.ALERT_WARN))
				return;
			// The reply is addressed as "@id " only when the first celeb is a TwitterCeleb;
			// otherwise PostMsg opens with an empty message, and replyTo still carries the story's
			// id.
			String to = fi.getCelebs().length > 0 && fi.getCelebs()[0] instanceof Pivot.TwitterCeleb
					? "@" + ((Pivot.TwitterCeleb) fi.getCelebs()[0]).twitterId + " " : "";
			Mth.myActivityOnTop = true;
			mth.startActivity(new Intent(mth, PostMsg.class).putExtra("msg", to).putExtra("replyTo", fi.feedId));
		}
	}
}
