/*
 * Renders status-style feed items into a TextView, and through three final subclasses supplies
 * each item's feed source and celebrity. setSpanned builds a link-styled copy of the synopsis.
 * When the HTML body holds more than the synopsis, it adds that body below and hands its images to
 * an RssImageGetter along with the caller's task and drawable lists. Each subclass resolves its
 * feed source and celebrity once, in its constructor, through the SO and Follow singletons. A
 * constructor that completes always leaves a non-null celebrity array, empty when nothing was
 * found.
 */
package com.callelin.feeds;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.callelin.getfeed.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class StatusItem extends FeedItem {
    
    public StatusItem(long feedID, int source, long unixTime, String celebId,
		    String title, Pattern p, Context context, String synopsis, String text) {
	super(feedID, celebId, source, unixTime, title,
		p, context, synopsis, text);
    }

    public StatusItem(Cursor cursor, Context context, Pattern p) {
	super(cursor, context, p);
    }

    @Override
    public void setSpanned(TextView tvText, ImgLdr il,
	    ArrayList<WeakReference<ImgLdr.InlineImageTask>> inlineImageTasks, 
	    ArrayList<WeakReference<LayerDrawable>> inlineDrawables) {
	// Two trailing newlines separate the synopsis from the HTML body appended below it. The link
	// offsets fp and lp are applied to this string, which begins with the synopsis.
	SpannableString spannedText = new SpannableString(synopsis+'\n'+'\n');
	// a failing span stops the remaining links from being styled
	if (urls!=null) try {
	    // Each link gets three spans over the same range: an underline, a fixed foreground colour
	    // and a URLSpan carrying its target, so it looks like a link and opens like one.
	    for (int i=0,iSize=urls.size();i<iSize;i++) {
	    spannedText.setSpan(new UnderlineSpan(), urls.get(i).fp, urls.get(i).lp,
		    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    spannedText.setSpan(new ForegroundColorSpan(0xFF4F4FFF), urls.get(i).fp, urls.get(i).lp,
		    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    spannedText.setSpan(new URLSpan(urls.get(i).url), urls.get(i).fp, urls.get(i).lp,
		    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	} catch (Exception e){}
	Spanned spannedHtml;
	// The body is shown only when it is non-blank and longer than the synopsis. For example, a
	// 40-character text under a 40-character synopsis yields an empty second part.
	if (text==null || text.trim().equals("") || text.length()<=synopsis.length())
	    spannedHtml = new SpannableString("");
	else {
	    // The getter gets the TextView and the caller's lists so inline images can be loaded after
	    // setText and held through weak references.
	    Html.ImageGetter ig = new RssImageGetter(tvText, il, inlineImageTasks, inlineDrawables);
	    spannedHtml = Html.fromHtml(text, ig, null);
	}
	// concat keeps the spans of both parts, so the link styling survives into the displayed text.
	tvText.setText(	(Spanned)TextUtils.concat(spannedText, spannedHtml));
    }

    /**
     * Item whose feed source is looked up from the numeric source argument or the cursor's
     * feedurl_id column, and whose celebrity is looked up by a single numeric id from celeb_ids.
     */
    public static final class MoboStatusItem extends StatusItem {
	public MoboStatusItem(long feedID, int source, long unixTime, String celebId,
		String title, Pattern p, Context context, String synopsis, String text) {
	    super(feedID, source, unixTime, celebId,
		    title, p, context, synopsis, text);
	    try {SO so = SO.getInstance(context);
	    feedsource = so.dbFeedsource.getFeedsource(source);
	    // A blank id means no celebrity. A non-numeric id makes parseInt throw, and the catch then
	    // also leaves an empty array.
	    if (celebId==null || celebId.trim().equals(""))
		celeb = new Pivot.Celeb[0];
	    else {
		celeb = new Pivot.Celeb[1];
		celeb[0] = so.dbCelebs.getCeleb(Integer.parseInt(celebId));
	    }}catch(Exception e){ celeb = new Pivot.Celeb[0]; }
	}

	public MoboStatusItem(Cursor cursor, Context context, Pattern p) {
	    super(cursor, context, p);
	    try {SO so = SO.getInstance(context);
	    feedsource = so.dbFeedsource.getFeedsource(
		    cursor.getLong(cursor.getColumnIndex("feedurl_id")));
	    String celebId = cursor.getString(cursor.getColumnIndex("celeb_ids"));
	    if (celebId==null || celebId.trim().equals(""))
		celeb = new Pivot.Celeb[0];
	    else {
		celeb = new Pivot.Celeb[1];
		celeb[0] = so.dbCelebs.getCeleb(Integer.parseInt(celebId));
	    }}catch(Exception e){ celeb = new Pivot.Celeb[0]; }
	}

	/**
	 * Either empty or one element, and that element is whatever getCeleb returned.
	 */
	private Pivot.Celeb[] celeb;
	private SO.DbFeedsource.MoboFeedsource feedsource;

	@Override
	public Pivot.Celeb[] getCelebs() {
	    return celeb;
	}

	@Override
	public Utils.Feedsource getFs() {
	    return feedsource;
	}
    }

    /**
     * Item whose feed source is fixed at id 2 and whose celebrity is the followed FbCeleb whose id
     * is in the celeb_ids column.
     */
    public static final class FbCelebStatusItem extends StatusItem {
	public FbCelebStatusItem(Cursor cursor, Context context, Pattern p) {
	    super(cursor, context, p);
	    try {
		feedsource = SO.getInstance(context)
		.dbFeedsource.getFeedsource(2L);
		Follow follow = Follow.getInstance(context);
		long celebId = cursor.getLong(cursor.getColumnIndex("celeb_ids"));
		// Linear search through the followed celebrities; the first one matching both type and id
		// wins. No match leaves fbCeleb null until the fallback below.
		for (Pivot.Celeb c:follow.celebs)
		    if (c instanceof Pivot.FbCeleb && c.id==celebId) {
			fbCeleb = new Pivot.Celeb[1];
			fbCeleb[0] = c;
			break;}
	    } catch (SO.WriteFailedException e) {
	    } catch (IOException e) {
	    }
	    // Also reached after a caught WriteFailedException or IOException, so getCelebs returns an
	    // empty array rather than null.
	    if (fbCeleb==null) fbCeleb = new Pivot.Celeb[0];
	}
	private Pivot.Celeb[] fbCeleb;
	private SO.DbFeedsource.MoboFeedsource feedsource;

	@Override
	public Pivot.Celeb[] getCelebs() {
	    return fbCeleb;
	}

	@Override
	public Utils.Feedsource getFs() {
	    return feedsource;
	}
    }
    
    /**
     * Same pattern as FbCelebStatusItem, but with feed source id 1 and a TwitterCeleb match on
     * celeb_ids.
     */
    public static final class TwCelebStatusItem extends StatusItem {
	public TwCelebStatusItem(Cursor cursor, Context context, Pattern p) {
	    super(cursor, context, p);
	    try {
		feedsource = SO.getInstance(context)
		.dbFeedsource.getFeedsource(1L);
		Follow follow = Follow.getInstance(context);
		long celebId = cursor.getLong(cursor.getColumnIndex("celeb_ids"));
		for (Pivot.Celeb c:follow.celebs)
		    if (c instanceof Pivot.TwitterCeleb && c.id==celebId) {
			twCeleb = new Pivot.Celeb[1];
			twCeleb[0] = c;
			break;}
	    } catch (SO.WriteFailedException e) {
	    } catch (IOException e) {
	    }
	    if (twCeleb==null) twCeleb = new Pivot.Celeb[0];
	}
	private Pivot.Celeb[] twCeleb;
	private SO.DbFeedsource.MoboFeedsource feedsource;

	@Override
	public Pivot.Celeb[] getCelebs() {
	    return twCeleb;
	}

	@Override
	public Utils.Feedsource getFs() {
	    return feedsource;
	}
    }

}
