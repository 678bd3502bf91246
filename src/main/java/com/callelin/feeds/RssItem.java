/*
 * Defines feed items that come from RSS in three concrete kinds, which differ in where their feed
 * source and celebrity list come from. The first kind looks both up by id through the SO
 * singleton, the second uses one Facebook friend, and the third uses a custom source. Each kind
 * resolves these once in its constructor and hands them out through getFs and getCelebs. The
 * shared setSpanned renders the body, while the friend kind also draws its own headlines and
 * header.
 */
package com.callelin.feeds;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.callelin.getfeed.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class RssItem extends FeedItem {

	/**
	 * Passes the values on to FeedItem unchanged, reordered so that feedID comes first and
	 * feedurl_id third, as that constructor takes them.
	 */
	public RssItem(
		final int feedurl_id,
		final String celebIds,
		final long unixTime,
		final long feedID,
		final String title,
		final Pattern tagPattern,
		final Context context,
		final String synopsis,
		final String text)
	{
		super(
			feedID,
			celebIds,
			feedurl_id,
			unixTime,
			title,
			tagPattern,
			context,
			synopsis,
			text);
	}

    public RssItem(final Cursor c, final Context context, final Pattern tagPattern) {
        super(c, context, tagPattern);
    }

    /**
     * If getInstance or a lookup throws WriteFailedException or IOException, the error is dropped.
     * Fields assigned before the throw keep their values and the rest stay null, so getFs or
     * getCelebs can return null or an array with null slots.
     */
    public static final class MoboRssItem extends RssItem {
        private Utils.Feedsource feedsource;
        private Pivot.Celeb[] celebs;

        public MoboRssItem(
            final int feedurl_id,
            final String celebIds,
            final long unixTime,
            final long feedID,
            final String title,
            final Pattern tagPattern,
            final Context context,
            final String synopsis,
            final String text)
        {
            super(
                feedurl_id,
                celebIds,
                unixTime,
                feedID,
                title,
                tagPattern,
                context,
                synopsis,
                text);
            try {
                final SO so = SO.getInstance(context);
                feedsource = so.dbFeedsource.getFeedsource(feedurl_id);

                // celebIds is a comma-separated id list: "3,17" gives a two-slot array filled in
                // order by getCeleb. A null or blank string gives an empty array rather than null.
                // Each piece goes to Integer.parseInt as it is, so it must be a plain integer with
                // no spaces.
                if (celebIds != null && !celebIds.trim().equals("")) {
                    final String[] arrCelebIds = celebIds.split(",");
                    celebs = new Pivot.Celeb[arrCelebIds.length];
                    for (int i = 0; i < arrCelebIds.length; i++)
                        celebs[i] = so.dbCelebs.getCeleb(Integer.parseInt(arrCelebIds[i]));
                }
                else {
                    celebs = new Pivot.Celeb[0];
                }
            } catch (SO.WriteFailedException e) {
            } catch (IOException e) {}
        }

        public MoboRssItem(final Cursor c, final Context context, final Pattern tagPattern) {
            super(c, context, tagPattern);
            // Here the feed source id and the id list come from the row's feedurl_id and celeb_ids
            // columns, parsed by the same rules as the other constructor.
            final long feedurlId = c.getLong(c.getColumnIndex("feedurl_id"));
            try {
                final SO so = SO.getInstance(context);
                feedsource = so.dbFeedsource.getFeedsource(feedurlId);
                final String s = c.getString(c.getColumnIndex("celeb_ids"));
                if (s != null && !s.trim().equals("")) {
                    final String[] arrCelebIds = s.split(",");
                    celebs = new Pivot.Celeb[arrCelebIds.length];
                    for (int i = 0; i < arrCelebIds.length; i++)
                        celebs[i] = so.dbCelebs.getCeleb(Integer.parseInt(arrCelebIds[i]));
                }
                else
                    celebs = new Pivot.Celeb[0];
            } catch (SO.WriteFailedException e) {
            } catch (IOException e) {}
        }

        @Override
        public Utils.Feedsource getFs() { return feedsource; }

        @Override
        public Pivot.Celeb[] getCelebs() { return celebs; }
    }

    /**
     * Uses the fixed feedsource with id 2.
     */
    public static final class FbFriendLinkRssItem extends RssItem {
        /**
         * Always has exactly one slot, for the friend who shared the link. The rendering methods
         * below fall back when that slot is null.
         */
        private Pivot.Celeb[] celebs = new Pivot.Celeb[1];
        private SO.DbFeedsource.MoboFeedsource feedsource;

        public FbFriendLinkRssItem(final Cursor c, final Context context, final Pattern tagPattern) {
            super(c, context, tagPattern);
            // For this kind the celeb_ids column holds a single friend id, read as a long rather
            // than parsed as a list.
            this.celebs[0] = FacebookFriends.get(c.getLong(c.getColumnIndex("celeb_ids")), context);
            try {
                final SO so = SO.getInstance(context);
                // The row's feedurl_id is ignored here; on either caught exception feedsource
                // stays null.
                feedsource = so.dbFeedsource.getFeedsource(2L);
            } catch (SO.WriteFailedException e) {
            } catch (IOException e) {}
        }

        @Override
        public Utils.Feedsource getFs() { return feedsource; }

        @Override
        public Pivot.Celeb[] getCelebs() { return celebs; }

        @Override
        public void setShowHeadline(final TextView tv) {
            // Puts the title with the host of the first URL under it, coloring only the title. Any
            // exception, such as a missing or malformed first URL, drops back to the plain title,
            // and a null title hides the view.
            if (this.title != null) {
                try {
                    URL url = new URL(urls.get(0).url);
                    tv.setText(this.title + "\n" + url.getHost(),  TextView.BufferType.SPANNABLE);
                    final Spannable ss = (Spannable) tv.getText();
                    ss.setSpan(new ForegroundColorSpan(Show.FB_FRIEND_NAME_COLOR), 0, this.title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    tv.setText(this.title);
                }
            }
            else {
                tv.setVisibility(View.GONE);
            }
        }

        @Override
        public void setShowHead(final ShowPageAdapter.ShowViewHolder vh, final Mth mainActivity) {
            // Switches the holder to the friend header: the header and its separator are shown and
            // the bottom by-line is hidden.
            vh.llFbHead.setVisibility(View.VISIBLE);
            vh.ivFbHeadSeparator.setVisibility(View.VISIBLE);
            vh.llBottomByLine.setVisibility(View.GONE);

            vh.ivFriend.setImageResource(R.drawable.fb_friend);
            if (celebs[0] != null) {
                mainActivity.imageLoader.queuePhoto(celebs[0].getIcon(), vh.ivFriend, ImgLdr.SIZE_ROW_IMAGE);
                // Builds "name: message\nage", or "name\nage" when there is no message, then
                // styles three ranges.
                String tv = celebs[0].name;
                if (fbMessage != null)
                    tv += ": " + fbMessage;

                final String timeAgo = getAge(mainActivity);
                tv += "\n" + timeAgo;
                vh.tvFriendHeadline.setText(tv, TextView.BufferType.SPANNABLE);
                final Spannable ss = (Spannable) vh.tvFriendHeadline.getText();
                ss.setSpan(new ForegroundColorSpan(Show.FB_FRIEND_NAME_COLOR), 0, celebs[0].name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, celebs[0].name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Black runs from the end of the name to the start of the age, so the age keeps
                // its default color. For "Ann", "hi" and "2h", the text "Ann: hi\n2h" has length
                // 10 and the span covers 3 to 8, which is ": hi\n".
                ss.setSpan(new ForegroundColorSpan(Color.BLACK), celebs[0].name.length(), tv.length()-timeAgo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else
                vh.tvFriendHeadline.setText(fbMessage);
        }

        @Override
        public void setRaHeadline(final TextView tv) {
            // With no friend the view is left as it was, including its visibility.
            if (celebs[0] != null) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(celebs[0].name + ": " + this.title, TextView.BufferType.SPANNABLE);
                ((Spannable)tv.getText()).setSpan(new ForegroundColorSpan(Color.CYAN), 0, celebs[0].name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Item whose source is a custom source.
     */
    public static final class CustomRssItem extends RssItem {
        private Pivot.CustomSource customSource;

        public CustomRssItem(final Cursor c, final Context context, final Pattern tagPattern) {
            super(c, context, tagPattern);
            // The source is looked up through DbCustomSource by the row's feedurl_id.
            this.customSource = DbCustomSource.getInstance(context).getCustomSource(c.getLong(c.getColumnIndex("feedurl_id")), context);
        }

        @Override
        public Utils.Feedsource getFs() { return customSource; }

        /**
         * Each call returns a new empty array, never null.
         */
        @Override
        public Pivot.Celeb[] getCelebs() { return new Pivot.Celeb[0]; }
    }


    @Override
    public void setSpanned(final TextView tvText, final ImgLdr il, final ArrayList<WeakReference<ImgLdr.InlineImageTask>> inlineImageTasks, final ArrayList<WeakReference<LayerDrawable>> inlineDrawables) {
        // The synopsis prefix, set in bold italic and followed by a blank line, appears only when
        // the item is mobolized. Otherwise the prefix is empty and only the body follows.
        SpannableString mbrief;
        if (mobolized) {
            mbrief = new SpannableString(this.synopsis + "\n\n");
            mbrief.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, this.synopsis.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else {
            mbrief = new SpannableString("");
        }

        if (this.text != null) {
            // The image getter receives the TextView, the loader and both weak-reference lists, so
            // that inline images met while parsing can be loaded and tracked.
            final RssImageGetter ig = new RssImageGetter(tvText, il, inlineImageTasks, inlineDrawables);
            final Spanned spans = Html.fromHtml(this.text, ig, null);
            // TextUtils.concat keeps the spans of both parts, so the synopsis style and the HTML
            // styling survive in one text.
            tvText.setText((Spanned) TextUtils.concat(mbrief, spans));
        }
        else {
            tvText.setText(mbrief);
        }
    }
}
