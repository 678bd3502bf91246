/*
 * Supplies ViewPager pages, one per item in the feed list, each built from a freshly inflated
 * ShowViewHolder in instantiateItem and torn down in destroyItem. The holder is stored as the root
 * view's tag, which is how destroyItem finds it to recycle inline image bitmaps before removing
 * the page. instantiateItem chooses the action buttons, star pictures or story image, and
 * translate button from the item's type, its feed source id and the translate preference, and
 * starts a low-priority thread to load comments when the source id is 2. Taps on links in the body
 * text go to a touch listener that resolves relative links against the item's first URL.
 */
package com.callelin.feeds;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.text.ClipboardManager;
import android.text.Layout;
import android.text.SpannedString;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callelin.getfeed.Utils;
import com.callelin.widget.IconContextMenu;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

public class ShowPageAdapter extends PagerAdapter {
	private final Show show;
	private Show.FeedList feedList;
	public ShowPageAdapter(Show show, Show.FeedList feedList) {
		this.show = show;
		this.feedList = feedList;
	}

	/**
	 * The page count is read from the feed list on every call, so it follows the list's current
	 * size.
	 */
	public int getCount() {
		return feedList.getFeedCount();
	}

	/**
	 * A new holder and view tree is built for each position; nothing is reused between pages. The
	 * returned root is the page key checked by isViewFromObject.
	 */
	public Object instantiateItem(final ViewGroup pager, int position) {
		final FeedItem fi = feedList.getFeedItem(position);

		final ShowViewHolder holder = new ShowViewHolder( show, fi);
		

		// Empties the comment container before the comment thread may add to it.
		holder.llFbCommentRoot.removeAllViews();
		
		// cancel pending inline image loads; this is a no-op in case of
		// text only items
		holder.AbortInlineImageTasks();
		// The holder's task and drawable lists are handed over so pending inline loads can be
		// cancelled and their bitmaps recycled in destroyItem.
		fi.setSpanned(holder.text, show.mth.imageLoader, holder.inlineImageTasks, holder.inlineDrawables);

		// action buttons
		if (fi instanceof RssItem) {
			holder.btWeb.setVisibility(View.VISIBLE);
			holder.btShare.setVisibility(View.VISIBLE);
			holder.btRetweet.setVisibility(View.GONE);
			holder.btReplyTwitter.setVisibility(View.GONE);
			holder.btFacebookWall.setVisibility(View.GONE);
		} else {
			holder.btWeb.setVisibility(View.GONE);
			holder.btShare.setVisibility(View.GONE);
			// Among non-RSS items, source id 1 gets the retweet and reply buttons, and any other
			// id gets the wall button instead.
			if (fi.getFs().getId() == 1) {
				holder.btRetweet.setVisibility(View.VISIBLE);
				holder.btReplyTwitter.setVisibility(View.VISIBLE);
				holder.btFacebookWall.setVisibility(View.GONE);
			} else {
				holder.btRetweet.setVisibility(View.GONE);
				holder.btReplyTwitter.setVisibility(View.GONE);
				holder.btFacebookWall.setVisibility(View.VISIBLE);
			}
		}

		// stars
		if (fi.getImage() == null) {
			holder.pic.setVisibility(View.GONE);
			holder.llCelebPics.setVisibility(View.VISIBLE);

			int i = 0;
			// Capped at 16, the size of ivCelebPics. With 3 stars, slots 0 to 2 are loaded and the
			// loop below hides slots 3 to 15; stars past the sixteenth are not shown.
			int num = Math.min(16, fi.getCelebs().length);
			for (i = 0; i < num; i++) {
				try {
					holder.ivCelebPics[i].setVisibility(View.VISIBLE);
					show.mth.imageLoader.DisplayIcon(
							fi.getCelebs()[i],
							holder.ivCelebPics[i], R.drawable.stub_large);
				} catch (Exception ex) {
					// A slot whose icon fails to load is hidden rather than left as a stub.
					holder.ivCelebPics[i].setVisibility(View.GONE);
				}
			}
			for (i = num; i < 16; i++) {
				holder.ivCelebPics[i].setVisibility(View.GONE);
			}
		} else { // image
			// If DisplayImage throws, the two visibility calls after it are skipped and the
			// layout's own settings stay.
			try {
				show.mth.imageLoader.DisplayImage(show.iniDrawable, fi,
						holder.pic, ImgLdr.SIZE_STORY_IMAGE);
				holder.pic.setVisibility(View.VISIBLE);
				holder.llCelebPics.setVisibility(View.GONE);
			} catch (Exception ex) {
			}
		}
		
		fi.setShowHeadline(holder.headline);

		Utils.Feedsource fs = fi.getFs();

		if (fs != null) {
			// Any exception from here on is swallowed, leaving the head and translate button as
			// far as they had been set.
			try {
				if (fs.getId() == 2) {
					// Comments load off the UI thread at minimum priority into llFbCommentRoot.
					Thread t = new Thread() {
						public void run() {
							show.updateComments(holder.llFbCommentRoot, fi,
									show.mth);
						}
					};
					t.setPriority(Thread.MIN_PRIORITY);
					t.start();
				}

				fi.setShowHead(holder, show.mth);
				// The same SDK check guards attaching the translate listener in the holder, so the
				// button is hidden wherever it would have no listener.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 && !(fi instanceof RssItem.FbFriendLinkRssItem)) { 
					// 0: always, 1: only when the language differs, 2: never
					switch (show.mth.getTranslatePref()) {
					case 0:
						holder.btTranslate.setVisibility(View.VISIBLE);
						break;
					// Case 1 compares ignoring case: a source language "en" with current language
					// "EN" hides the button. When the source has no language, a StatusItem falls
					// back to its first star's language; a StatusItem with no stars, or any other
					// item type, shows the button.
					case 1:
						if (fs.getLang() != null) { 
							if (show.mth.curLanguage.equalsIgnoreCase(fs.getLang())) {
								holder.btTranslate.setVisibility(View.GONE);
							} else {
								holder.btTranslate.setVisibility(View.VISIBLE);
							}
						} else {
							if (fi instanceof StatusItem) {
								if (fi.getCelebs().length > 0 && fi.getCelebs()[0].getLang() != null && show.mth.curLanguage.equalsIgnoreCase(fi.getCelebs()[0].getLang())) {
									holder.btTranslate.setVisibility(View.GONE);
								} else {
									holder.btTranslate.setVisibility(View.VISIBLE);
								} 
							} else {
								holder.btTranslate.setVisibility(View.VISIBLE);
							}
						}
						break;
					case 2:
						holder.btTranslate.setVisibility(View.GONE);
						break;
					// Any other preference value leaves the button as inflated.
					default:
						break;
					}
				} else {
					holder.btTranslate.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
			}
		} else {
			// With no feed source, the by-line and source icon are cleared.
			holder.byLine.setText("");
			holder.sourceIcon.setImageDrawable(null);
		}

		// Inserted at index 0; the pager tracks pages by key, not by child order.
		pager.addView(holder.root, 0);
		return holder.root;
	}

	/**
	 * The tag check skips views not built by ShowViewHolder. Bitmaps are recycled before the view
	 * leaves the pager.
	 */
	public void destroyItem(ViewGroup pager, int position, Object view) {
		View v = (View) view;
		if (v.getTag() != null && v.getTag() instanceof ShowViewHolder) {
			ShowViewHolder holder = (ShowViewHolder) v.getTag();
			 holder.RecycleDrawables();
		}
		pager.removeView((View) view);
	}

	public boolean isViewFromObject(View view, Object object) {
		// The page key is the root view itself, so identity-based equality is enough.
		return view.equals(object);
	}

	/**
	 * Watches for taps on links in a string of formatted text and opens them
	 * in the browser. Relative links are resolved against the item's first URL.
	 */
	private static class HyperlinkTouchListener  implements View.OnTouchListener {
		private Show show;
		private FeedItem fi;

		public HyperlinkTouchListener( Show show, FeedItem fi) {
			this.show = show;
			this.fi = fi;
		}

		/**
		 * Returns true for any touch on a link, which consumes the whole gesture, but opens the
		 * browser only on ACTION_UP. Returns false when there is no URL link under the touch or
		 * resolving fails, so the TextView handles the event normally.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			TextView widget = (TextView) v;
			try {
				// Text that is not a SpannedString throws ClassCastException, caught below, and
				// the touch falls through.
				SpannedString buffer = (SpannedString) widget.getText();

				// Converts view coordinates to layout coordinates by removing the padding and
				// adding the current scroll.
				int x = (int) event.getX();
				int y = (int) event.getY();
				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();
				x += widget.getScrollX();
				y += widget.getScrollY();
				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				// Shifted by one so the zero-width span query at off picks up a span that covers
				// the touched character.
				int off = layout.getOffsetForHorizontal(line, x) + 1;
				ClickableSpan[] links = buffer.getSpans(off, off,
						ClickableSpan.class);

				if (links.length == 0 || !(links[0] instanceof URLSpan))
					return false;

				String url = ((URLSpan) links[0]).getURL().trim();
				// Anything not starting with "http", ignoring case, is treated as relative and
				// needs the item's first URL as its base; otherwise the touch is not handled.
				if (!url.toLowerCase().startsWith("http")) {
					if (fi != null && fi.urls != null && fi.urls.size() != 0
							&& fi.urls.get(0) != null) {

						URL myUrl = new URL(fi.urls.get(0).url);
						if (url.startsWith("/")) {
							URI uri = new URI(myUrl.getProtocol(),
									myUrl.getUserInfo(), myUrl.getHost(),
									myUrl.getPort(), null, null, null);
							url = uri.toString() + url;
						} else {
							URI uri = new URI(myUrl.getProtocol(),
									myUrl.getUserInfo(), myUrl.getHost(),
									myUrl.getPort(), myUrl.getPath().isEmpty() ? "/" : myUrl.getPath(), null,
									null);

							int i = uri.toString().lastIndexOf("/");
							if (i == -1) {
								return false;
							} else {
								url = uri.toString().substring(0, i + 1) + url;
							}

						}
					} else {
						return false;
					}
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The touch coordinates are passed along with the resolved URL.
					show.mth.sf.browse(url, x, y);
				}

				return true;
			} catch (ActivityNotFoundException e) {
			} catch (ClassCastException e) {
			} catch (URISyntaxException e) {
			} catch (MalformedURLException e) {
			}

			// Reached when starting the browser or parsing a URL fails.
			return false;
		}
	}


/**
 * Holds the inflated views of one page plus the listeners bound to its item; one is created per
 * instantiateItem and reached later through the root view's tag.
 */
public static class ShowViewHolder {

	/**
	 * Sixteen star slots, matching the cap in instantiateItem.
	 */
	ImageView[] ivCelebPics = new ImageView[16];
	Button btWeb;
	LinearLayout llBottomByLine;
	ImageView pic;
	LinearLayout llCelebPics;
	MyScrollView root;
	ImageView ivFbHeadSeparator;
	LinearLayout llFbHead;
	ImageView sourceIcon;
	TextView dateLine;
	TextView byLine;
	TextView tvFriendHeadline;
	TextView headline;
	ImageView ivFriend;
	Button btShare;
	Button btTranslate;
	Button btRetweet;
	Button btReplyTwitter;
	Button btFacebookWall;
	/**
	 * Weak references, so the holder keeps neither the inline drawables nor the image tasks alive;
	 * both lists are filled through setSpanned.
	 */
	private ArrayList<WeakReference<LayerDrawable>> inlineDrawables = new ArrayList<WeakReference<LayerDrawable>>();
	private ArrayList<WeakReference<ImgLdr.InlineImageTask>> inlineImageTasks = new ArrayList<WeakReference<ImgLdr.InlineImageTask>>();

	TextView text;
	LinearLayout llFbCommentRoot;
	FeedItem fi;

	public ShowViewHolder(final Show show, final FeedItem fi) {
		this.fi = fi;
		LayoutInflater inflater = (LayoutInflater) show.mth
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root =  (MyScrollView) inflater.inflate(R.layout.show_item,
				null);
		
		root.show = show;
		
		MoboTextUtils.getInstance(show.mth).setTextSize(root);

		root.setTag(this); // for recycling on container view

		llFbHead = (LinearLayout) root.findViewById(R.id.llRssShowItemFbHead);
		ivFbHeadSeparator = (ImageView) root
				.findViewById(R.id.ivRssShowItemFbHeadlineSeparator);
		ivFriend = (ImageView) root.findViewById(R.id.ivRssShowItemFriend);
		tvFriendHeadline = (TextView) root
				.findViewById(R.id.tvRssShowItemFriendHeadline);

		headline = (TextView) root.findViewById(R.id.tvRssShowItemHeadline);
		pic = (ImageView) root.findViewById(R.id.ivRssShowItemPic);
		text = (TextView) root
				.findViewById(R.id.tvRssShowItemText);
		text.setOnTouchListener(new HyperlinkTouchListener(show, fi));
		sourceIcon = (ImageView) root
				.findViewById(R.id.ivRssShowItemFeedSourceIcon);
		
		llBottomByLine = (LinearLayout)  root
				.findViewById(R.id.llRssShowItemBottomByLine);
		byLine = (TextView) root.findViewById(R.id.tvRssShowItemByLine);
		dateLine =  (TextView) root.findViewById(R.id.tvRssShowDate);
		llFbCommentRoot =  (LinearLayout) root.findViewById(R.id.llRssShowItemFbCommentRoot);
		llCelebPics =  (LinearLayout) root
				.findViewById(R.id.llRssShowItemCelebPics);

		// Layout ids map to slots out of numeric order, for example Pic02 fills slot 4 and Pic04
		// fills slot 2, so star i appears in the layout position this table assigns to slot i.
		ivCelebPics[0] =  (ImageView) root.findViewById(R.id.ivRssShowItemCelebPic00);
		ivCelebPics[1] =  (ImageView) root.findViewById(R.id.ivRssShowItemCelebPic01);
		ivCelebPics[4] =  (ImageView) root.findViewById(R.id.ivRssShowItemCelebPic02);
		ivCelebPics[9] =  (ImageView) root.findViewById(R.id.ivRssShowItemCelebPic03);
		ivCelebPics[2] =  (ImageView) root.findViewById(R.id.ivRssShowItemCelebPic04);
		ivCelebPics[3] =  (ImageView) root.findViewById(R.id.ivRssShowItemCelebPic05);
		ivCelebPics[5] =  (ImageView) root.findViewById(R.id.ivRssShowItemCelebPic06);
		ivCelebPics[10] = (ImageView) root.findViewById(R.id.ivRssShowItemCelebPic07);
		ivCelebPics[6] =  (ImageView) root.findViewById(R.id.ivRssShowItemCelebPic08);
		ivCelebPics[7] =  (ImageView) root.findViewById(R.id.ivRssShowItemCelebPic09);
		ivCelebPics[8] =  (ImageView) root.findViewById(R.id.ivRssShowItemCelebPic10);
		ivCelebPics[11] = (ImageView) root.findViewById(R.id.ivRssShowItemCelebPic11);
		ivCelebPics[12] = (ImageView) root.findViewById(R.id.ivRssShowItemCelebPic12);
		ivCelebPics[13] = (ImageView) root.findViewById(R.id.ivRssShowItemCelebPic13);
		ivCelebPics[14] = (ImageView) root.findViewById(R.id.ivRssShowItemCelebPic14);
		ivCelebPics[15] = (ImageView) root.findViewById(R.id.ivRssShowItemCelebPic15);

		btShare = (Button) root.findViewById(R.id.btShowShare);
		btShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				IconContextMenu iconMenu;
				iconMenu = new IconContextMenu(
						show.mth
				);

				// Add menu items
				iconMenu.menuAdapter.addItem(new IconContextMenu.IconContextMenuItem(
						R.string.mnu_app_link_mail, show.mth.getResources().getDrawable(R.drawable.mail), 0));
				iconMenu.menuAdapter.addItem(new IconContextMenu.IconContextMenuItem(
						R.string.mnu_story_email, show.mth.getResources().getDrawable(R.drawable.mail_attach), 1));
				iconMenu.menuAdapter.addItem(new IconContextMenu.IconContextMenuItem(
						R.string.mnu_twitter_post, show.mth.getResources().getDrawable(R.drawable.twitter), 4));
				iconMenu.menuAdapter.addItem(new IconContextMenu.IconContextMenuItem(
						R.string.mnu_facebook_post, show.mth.getResources().getDrawable(R.drawable.facebook), 5));
				iconMenu.menuAdapter.addItem(new IconContextMenu.IconContextMenuItem(
						R.string.mnu_app_sms, show.mth.getResources().getDrawable(R.drawable.sms), 2));
				iconMenu.menuAdapter.addItem(new IconContextMenu.IconContextMenuItem(
						R.string.mnu_app_copy, show.mth.getResources().getDrawable(R.drawable.clipboard), 3));
				
				// Set the behavior when an item is pressed
				iconMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
					public void onClick(IconContextMenu.IconContextMenuItem item) {
						// Menu choices act only for RSS items with at least one URL; every other
						// item ignores the tap.
						if (!(fi instanceof RssItem) || fi.urls == null || fi.urls.size() == 0)
							return;
						RssItem ri = (RssItem)fi;
						String body;
						// The switch value is the third argument given to each menu item: 0 mails
						// the link, 1 mails the link with the item text, 2 texts it, 3 copies it,
						// 4 and 5 go to Show.
						switch (item.type) {
						case 0:
							// STORY_TITLE and STORY_LINK in the message template are replaced by
							// the item's title and first URL.
							body =
							show.mth.getString(
									R.string.show_share_email_msg).replace(
									"STORY_TITLE", ri.title);
							body = body.replace("STORY_LINK",
									ri.urls.get(0).url);
							Recommend.Email(show.mth, ri.title, body);
							break;
						case 1:
							body = show.mth
									.getString(R.string.show_share_email_msg)
									.replace("STORY_TITLE", fi.title);
							body = body
									.replace("STORY_LINK", fi.urls.get(0).url);
							// Case 1 differs from case 0 only by appending the item text after a
							// paragraph break.
							body = body + "<p/>" + ri.text;
							Recommend.Email(
									show.mth, fi.title, body);
							break;
						case 2:
							// SMS
							if (show.mth.con.canDl(show.mth)) {
								ProgressDialog pd = new ProgressDialog(show.mth);
								pd.setCancelable(false);
								pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								pd.setMessage(show.mth
										.getString(R.string.postmsg_bitly));
								Show.BitlyThread bt = new Show.BitlyThread(pd, ri,
										show.mth, true);
								bt.start();
							} else {
								// Without canDl a raw URL is texted only when it is under 160
								// characters; longer ones call canDl(show.mth, Con.ALERT_WARN) and send
								// nothing.
								if (ri.urls.get(0).url.length() < 160) {
									Recommend.Sms(show.mth, ri.urls.get(0).url);
								} else {
									show.mth.con.canDl(show.mth, Con.ALERT_WARN);
									break;
								}
							}
							break;
						case 3:
							// Copy to Clipboard
							if (show.mth.con.canDl(show.mth)) {
								ProgressDialog pd = new ProgressDialog(show.mth);
								pd.setCancelable(false);
								pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								pd.setMessage(show.mth
										.getString(R.string.postmsg_bitly));
								Show.BitlyThread bt = new Show.BitlyThread(pd, ri,
										show.mth, false);
								bt.start();
							} else {
								ClipboardManager clipboard = (ClipboardManager) show.mth
										.getSystemService(Context.CLIPBOARD_SERVICE);
								// Without canDl the raw first URL is copied, whatever its length.
								clipboard.setText(ri.urls.get(0).url);
							}
							break;
						case 4:
							show.TwitterClick(fi);
							break;
						case 5: 
							show.FacebookClick(fi); 
							break;
						}
					}
				});

				iconMenu.createMenu(R.string.mnu_post_to).show();
			}
		});

		btTranslate = (Button) root.findViewById(R.id.btShowTranslate);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			btTranslate.setOnClickListener(new TranslateClickListener(fi, show.mth));
		}

		btWeb = (Button) root.findViewById(R.id.btShowWeb);
		btWeb.setOnClickListener(new Show.WebClickListener(fi, show.mth.sf));

		btRetweet = (Button) root.findViewById(R.id.btShowRetweet);
		btRetweet.setOnClickListener(new Show.RetweetClickListener(fi, show.mth));

		Show.ReplyClickListener replyClickListener = new Show.ReplyClickListener(fi,
				show.mth);
		btReplyTwitter = (Button) root.findViewById(R.id.btShowTwitterReply);
		btReplyTwitter.setOnClickListener(replyClickListener);
 		
		btFacebookWall = (Button) root.findViewById(R.id.btShowFacebookWall);
		btFacebookWall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// canDl with ALERT_WARN is checked first, and the tap does nothing when it returns
				// false.
				if (!show.mth.con.canDl(show.mth, Con.ALERT_WARN))
					return;
				// Needs a first star with a non-blank fbName, which forms the path of the page
				// opened below.
				if (fi == null || fi.getCelebs() == null || fi.getCelebs().length == 0 || fi.getCelebs()[0].fbName == null || fi.getCelebs()[0].fbName.trim().equals("")) {
					return;
				}
				show.mth.startActivity(	new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + fi.getCelebs()[0].fbName)));
			}
		});
	}

	/**
	 * Runs in destroyItem. Each entry is handled on its own, and an exception from one is
	 * swallowed so the rest are still processed.
	 */
	public void RecycleDrawables() {
		synchronized (inlineDrawables) {
			for (WeakReference<LayerDrawable> weakDrawable : inlineDrawables) {
				try {
					LayerDrawable layerDrawable = weakDrawable.get();
					if (layerDrawable != null && layerDrawable.getNumberOfLayers() != 0 && layerDrawable.getDrawable(0) instanceof BitmapDrawable) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable)  layerDrawable.getDrawable(0);
						// Layer id 0 is swapped for a transparent drawable before the bitmap is
						// recycled, so the layer no longer holds the recycled bitmap.
						layerDrawable.setDrawableByLayerId(0, root.getContext().getResources().getDrawable(R.drawable.transparent_1_1));
						
						// A bitmap already recycled is skipped.
						if (!bitmapDrawable.getBitmap().isRecycled()) {
							bitmapDrawable.getBitmap().recycle();
						}
					}
				} catch (Exception ex) {

				}
			}
			// Cleared so a later call does not revisit drawables already handled.
			inlineDrawables.clear();
		}

	}

	/**
	 * Each live task has tvText cleared and is then cancelled with interruption; tasks already
	 * collected are skipped.
	 */
	void AbortInlineImageTasks() {
		for (WeakReference<ImgLdr.InlineImageTask> weakTask : inlineImageTasks) {
			ImgLdr.InlineImageTask task = weakTask.get();
			if (task != null) {
				task.tvText = null;
				task.cancel(true);
			}
		}
		// Cleared so the same tasks are not cancelled again.
		inlineImageTasks.clear();
	}
}

	
}
