/*
 * Abstract base for list-row items, built either from explicit values or from a database cursor
 * row. It holds the title, synopsis, text, publication time in seconds, an optional main image and
 * link holders parsed from an XML links string. Callers run setSearchText before binding, which
 * stores trimmed excerpts of the synopsis and title, highlighted around the first match of p when
 * one is set. Subclasses supply getFs, getCelebs and setSpanned, and setSpanned can use
 * RssImageGetter, which starts inline image loads only while checkBitmapFitsInMemory allows.
 * Relative-time labels come from HowMuchTimeAgo and are cached in age.
 */
package com.callelin.feeds;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Debug;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;

import com.callelin.getfeed.Img;
import com.callelin.getfeed.Utils;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * inherit this class to make an item for rows in a list. each item has one headline field, which can be used in different ways, and a synopsis field that is used for search. searching 
 * may reqire to construct a spannable string. to save that computation the search object is run before the object is used in the adapter. 
 * inheritance will require specific implementation for each type of object in adapter.
 *
 */
public abstract class FeedItem {
    public static final int DISPLAY_TYPE_MOBO_STATUS = 1;
    public static final int DISPLAY_TYPE_FB_CELEB_STATUS = 3;
    public static final int DISPLAY_TYPE_TW_CELEB_STATUS = 4;
	public static final int DISPLAY_TYPE_MOBO_RSS = 11;
    public static final int DISPLAY_TYPE_CUSTOM_RSS = 12;
    public static final int DISPLAY_TYPE_FB_FRIEND_LINK_RSS = 13;
	public long feedId;
	public String title;
	public String synopsis;
	public String text;
	public String fbMessage;
	public String fbComments;
	/**
	 * Both stay null until setSearchText fills them.
	 */
	public CharSequence searchText;
	public CharSequence searchTitle;
	/**
	 * Seconds since the epoch: getDate multiplies it by 1000, and HowMuchTimeAgo compares it with
	 * milliseconds divided by 1000.
	 */
	private long unixTime;
	/**
	 * Cached relative-time label, computed once and never refreshed, so it reflects the moment it
	 * was first built.
	 */
	private String age;

	
	/**
	 * Null until the first link is added by ParseLinksNImages or addLink; RssImageGetter resolves
	 * relative image sources against entry 0.
	 */
	protected ArrayList<UrlHolder> urls = null;

	/**
	 * Text longer than these limits is cut, and the MID_WAY values are how many characters are
	 * kept on each side of a match.
	 */
	public static final int TITLE_CHAR_LIMIT = 54;
	public static final int CHAR_LIMIT = 220;
	/**
	 * Opaque yellow in ARGB.
	 */
	public static final int HIGHLIGHT_COLOR = 0xFFFFFF00;
	public static final int TITLE_MID_WAY = 25;
	public static final int MID_WAY = 110;
	/**
	 * Search pattern; when null, excerpts are only truncated and nothing is highlighted.
	 */
	protected Pattern p;
	protected boolean mobolized;
	
	public abstract void setSpanned(TextView headline, ImgLdr il,ArrayList<WeakReference<ImgLdr.InlineImageTask>> inlineImageTasks, ArrayList<WeakReference<LayerDrawable>> inlineDrawables);
	public abstract Utils.Feedsource getFs();
	
	/**
	 * age is computed here only when a context is given; otherwise getAge computes it later. text
	 * must not be null because endsWith is called on it.
	 */
	public FeedItem(long feedId, String feedTitle, int feedSourceId, long pubDate, String title, Pattern p, Context context, String synopsis,String text) {
		this.unixTime = pubDate;
		if (context != null) {
			age = HowMuchTimeAgo(pubDate, context);
		}
		this.feedId = feedId;
		this.title = title;
		this.p = p;

		this.synopsis = synopsis;
		this.text = text;
		mobolized = text.endsWith("<mobolizer/>");

	}

	/**
	 * Columns are looked up by name; fb_message and fb_comments are optional, so a cursor without
	 * them leaves those fields null.
	 */
	public FeedItem(Cursor cur, Context context, Pattern p) {
		title = cur.getString(cur.getColumnIndex("title"));
		unixTime = cur.getLong(cur.getColumnIndex("pub_date"));
		if (context != null) {
			age = HowMuchTimeAgo(unixTime, context);
		}
		feedId = cur.getLong(cur.getColumnIndex("rowid"));
		// Links are parsed before the text fields, so urls and image are already set when the
		// constructor returns.
		ParseLinksNImages(cur.getString(cur.getColumnIndex("links")));
		this.p = p;
		if (cur.getColumnIndex("fb_message")!=-1) {
			fbMessage = cur.getString(cur.getColumnIndex("fb_message"));
		}
		if (cur.getColumnIndex("fb_comments")!=-1) {
			fbComments = cur.getString(cur.getColumnIndex("fb_comments"));			
		}
		
		synopsis = cur.getString(cur.getColumnIndex("synopsis"));
		text = cur.getString(cur.getColumnIndex("text"));

		mobolized = text.endsWith("<mobolizer/>");

	}

	public abstract Pivot.Celeb[] getCelebs();

	/**
	 * Unlike setRaHeadline, a blank title is still shown, and visibility is never set back to
	 * VISIBLE.
	 */
	public void setShowHeadline(TextView tvRaHeadline) {
		if (title != null) {
			tvRaHeadline.setText(title);
		} else {
			tvRaHeadline.setVisibility(View.GONE);
		}
	}

	public void setShowHead(ShowPageAdapter.ShowViewHolder tag, Mth activity) {

		tag.llFbHead.setVisibility(View.GONE);
		tag.ivFbHeadSeparator.setVisibility(View.GONE);
		tag.llBottomByLine.setVisibility(View.VISIBLE);
		
	
		// getAge computes and caches the label with the activity as context if the constructor had
		// none.
		tag.dateLine.setText(getAge(activity));

		if (getFs() != null) {
			tag.byLine.setText(getFs().getName());
			// A FileNotFoundException from the icon load is ignored, so the byline text stays set.
			try {
				activity.imageLoader.DisplayIcon(getFs(), tag.sourceIcon, R.drawable.rss);
			} catch (FileNotFoundException e) {
			}

		}

	}

	public void setRaHeadline(TextView tvRaHeadline) {
		// Visibility is set both ways so a recycled row view is reset; a whitespace-only title
		// hides the view.
		if ((title != null) && !title.trim().equals("")) {
			tvRaHeadline.setVisibility(View.VISIBLE);
			tvRaHeadline.setText(title);
		} else {
			tvRaHeadline.setVisibility(View.GONE);
		}
	}

	/**
	 * Html.fromHtml calls getDrawable once per img tag and needs a drawable at once, so this
	 * returns a placeholder and loads the real image in the background.
	 */
	protected final class RssImageGetter implements Html.ImageGetter {

		private TextView tvText;
		private Img.FullPathGetter fpg;
		private ImgLdr il;
		private ArrayList<WeakReference<ImgLdr.InlineImageTask>> inlineImageTasks;
		private ArrayList<WeakReference<LayerDrawable>> inlineDrawables;
		/**
		 * Counts loads started by this getter, so each memory check reserves room for this image
		 * plus every earlier one.
		 */
		private int imagesScheduled = 0;

		public RssImageGetter(TextView tvText, ImgLdr il, ArrayList<WeakReference<ImgLdr.InlineImageTask>> inlineImageTasks, ArrayList<WeakReference<LayerDrawable>> inlineDrawables) {
			this.tvText = tvText;
			this.il = il;
			this.inlineDrawables = inlineDrawables;
			this.inlineImageTasks = inlineImageTasks;
			if (urls != null && urls.size() > 0) {
				// relative image sources are resolved against the first link
				fpg = new Img.FullPathGetter(urls.get(0).url);
			}
		}

		@Override
		public Drawable getDrawable(String url) {
			Drawable result;
			// A null source gets the transparent 1x1 placeholder.
			if (url == null) {
				result = tvText.getContext().getResources().getDrawable(R.drawable.transparent_1_1);
			} else {
				result = tvText.getContext().getResources().getDrawable(R.drawable.transparent_1_1);

				String urlpath = url;

				if ((fpg != null)) {
					// non absolute source - use fpg to get the absolute path
					urlpath = fpg.getFullPath(url);
				}
				// The item's main image, matched case-insensitively, is not repeated inline, and
				// once memory is short further images also keep the transparent placeholder.
				if ((getImage() != null && urlpath.equalsIgnoreCase(getImage().url))/* same as the item's main image */|| !checkBitmapFitsInMemory(il.maxStoryImgWidth, il.maxStoryImgHeight, 2, imagesScheduled)) {// can't fit more bitmap in memory
					result.setBounds(0, 0, result.getIntrinsicWidth(),
						result.getIntrinsicHeight());
					return result;
				}
				// The stub sits in a one-layer LayerDrawable whose layer 0 has id 0, so it can be
				// looked up by that id.
				Drawable[] lda = new Drawable[] { tvText.getContext().getResources().getDrawable(R.drawable.stub_large) };

				LayerDrawable ld = new LayerDrawable(lda);
				ld.setId(0, 0);
				result = ld;
				// The counter rises only after a load is started, so skipped images do not reserve
				// memory.
				il.startInlineImageTask(urlpath, ld, tvText, inlineImageTasks, inlineDrawables);
				imagesScheduled++;
			}

			// Bounds come from the drawable's intrinsic size, so the text is laid out around the
			// stub size.
			result.setBounds(0, 0, result.getIntrinsicWidth(),
					result.getIntrinsicHeight());
			return result;

		}
	}

	/**
	 * Example: a 1000x800 image at 2 bytes per pixel with 3 loads already scheduled needs
	 * 1000*800*2*4 = 6,400,000 bytes. With a 64 MiB maximum, the pad is max(4 MiB, 6.4 MiB) = 6.4
	 * MiB, and the image fits only if that total plus the allocated native heap stays below 64
	 * MiB.
	 */
	public static boolean checkBitmapFitsInMemory(long bmpwidth, long bmpheight, int bmpdensity, int imagesScheduled) {
		long reqsize = (long) (bmpwidth * bmpheight * bmpdensity * (imagesScheduled + 1));
		long allocNativeHeap = Debug.getNativeHeapAllocatedSize(); // allocated native heap
		// pad with 4mb or 10% heap max, whichever is greater
		long heapPad = (long) Math.max(4 * 1024 * 1024, Runtime.getRuntime()
				.maxMemory() * 0.1);

		return reqsize + allocNativeHeap + heapPad < Runtime.getRuntime()
				.maxMemory();
	}

	public void setImage(String url, int width, int height) {
		// A null or blank url, or a non-positive width or height, leaves the previous image in
		// place.
		if ((url != null) && !(url.trim().equals("")) && width > 0
				&& height > 0) {
			image = new Image(url, width, height);
		}		
	}

	public static final class Image {

		public String url;
		public int width;
		public int height;

		public Image(String url, int width, int height) {
			// Trimmed so the comparison in getDrawable is not spoiled by surrounding spaces.
			this.url = url.trim();
			this.width = width;
			this.height = height;
		}
	}

	public Image getImage() {
		return image;
	}

	private Image image;

	public void setSearchText() {
		searchText = getSearchText();
		searchTitle = getSearchTitle();
	}

	/**
	 * Returns null for a null synopsis. With no pattern or no match, text of 220 characters or
	 * more is cut to 220 characters plus "...".
	 */
	private CharSequence getSearchText() {
		if (synopsis == null) {
			return null;
		} else if (p == null) {
			return (synopsis.length() < CHAR_LIMIT) ? synopsis : synopsis.substring(0, CHAR_LIMIT) + "...";
		} else {
			Matcher m = p.matcher(synopsis);
			if (m.find()) {
				SpannableString result = null;
				// Example: synopsis of 500 characters with a match at 300 to 305. The start is
				// past 110, so 110 characters are kept before it with a "..." prefix; 195
				// characters remain after it, so 110 are kept with a "..." suffix. The excerpt is
				// characters 190 to 415, and the highlight falls at 113 to 118.
				if (synopsis.length() > CHAR_LIMIT) {
					int midpoint = MID_WAY;

					int charsfrontoffound = 0;
					int charsafteroffound = 0;

					String frontdots = "";
					String postdots = "";

					if (m.start() <= midpoint) {
						charsfrontoffound = m.start();
					} else {
						charsfrontoffound = midpoint;
						frontdots = "...";
					}
					if (synopsis.length() - m.end() < midpoint) {
						charsafteroffound = synopsis.length() - m.end();
						
					} else {
						charsafteroffound = midpoint;
						postdots = "...";
					}

					result = new SpannableString(frontdots
							+ synopsis.subSequence(
									m.start() - charsfrontoffound,
									m.end() + charsafteroffound) + postdots);
					// When the window starts at index 0, the match keeps its original offsets.
					if (charsfrontoffound == m.start()) {
						
						result.setSpan(new BackgroundColorSpan(HIGHLIGHT_COLOR), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						result.setSpan(new BackgroundColorSpan(HIGHLIGHT_COLOR), charsfrontoffound + frontdots.length(), m.end() - m.start() + charsfrontoffound + frontdots.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} else {
					// A synopsis of at most 220 characters is highlighted in place without
					// cutting.
					result = new SpannableString(synopsis);
					result.setSpan(new BackgroundColorSpan(HIGHLIGHT_COLOR), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				return result;
			} else {
				return (synopsis.length() < CHAR_LIMIT) ? synopsis : synopsis.substring(0, CHAR_LIMIT) + "...";
			}

		}

	}

	/**
	 * Same windowing as getSearchText, with 54 and 25 in place of 220 and 110; returns null for a
	 * null or blank title, and non-matching titles are still wrapped as SpannableString.
	 */
	private CharSequence getSearchTitle() {
		CharSequence result = null;
		if ((title != null) && !title.trim().equals("")) {
			if (p == null) {
				result = (title.length() < TITLE_CHAR_LIMIT) ? title : title.substring(0, TITLE_CHAR_LIMIT) + "...";
			} else {
				Matcher m = p.matcher(title);
				if (m.find()) {
					SpannableString sstitle = null;
					// Example: an 80-character title matched at 40 to 45 keeps characters 15 to
					// 70, adds "..." at both ends, and highlights 28 to 33.
					if (title.length() > TITLE_CHAR_LIMIT) {
						int midpoint = TITLE_MID_WAY;

						int charsfrontoffound = 0;
						int charsafteroffound = 0;

						String frontdots = "";
						String postdots = "";

						if (m.start() <= midpoint) {
							charsfrontoffound = m.start();
						} else {
							charsfrontoffound = midpoint;
							frontdots = "...";
						}
						if (title.length() - m.end() < midpoint) {
							charsafteroffound = title.length() - m.end();
						} else {
							charsafteroffound = midpoint;
							postdots = "...";
						}
						sstitle = new SpannableString(frontdots
								+ title.substring(m.start()- charsfrontoffound,
										m.end() + charsafteroffound) + postdots);
						if (charsfrontoffound == m.start()) {
							
							sstitle.setSpan(new BackgroundColorSpan(HIGHLIGHT_COLOR), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							sstitle.setSpan(new BackgroundColorSpan(HIGHLIGHT_COLOR), charsfrontoffound + frontdots.length(),
									m.end() - m.start() + charsfrontoffound + frontdots.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						result = sstitle;
					} else {
						sstitle = new SpannableString(title);
						result = sstitle;
						sstitle.setSpan(new BackgroundColorSpan(HIGHLIGHT_COLOR), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					}

				} else {
					result = (title.length() < TITLE_CHAR_LIMIT) ? new SpannableString(title) : new SpannableString(title.substring(0, TITLE_CHAR_LIMIT) + "...");

				}
			}
		}
		return result;
	}

	/**
	 * Expects a links root with link elements (url, fp, lp) appended to urls and image elements
	 * (url, width, height) passed to setImage. A SAXException is swallowed, so entries read before
	 * the error remain, and a non-numeric attribute throws NumberFormatException from parseInt,
	 * which is not caught here.
	 */
	public void ParseLinksNImages(String linksNImages) {
		if (linksNImages != null) {
			RootElement root = new RootElement("links");
			Element imagenode = root.getChild("image");
			Element link = root.getChild("link");

			link.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					if (urls == null) {
						urls = new ArrayList<FeedItem.UrlHolder>();
					}
					urls.add(new UrlHolder(attributes.getValue("url"), Integer
							.parseInt(attributes.getValue("fp")), Integer
							.parseInt(attributes.getValue("lp"))));
				}
			});

			imagenode.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					setImage(attributes.getValue("url"), Integer
							.parseInt(attributes.getValue("width")), Integer
							.parseInt(attributes.getValue("height")));
				}
			});
			try {
				Xml.parse(linksNImages, root.getContentHandler());
			} catch (SAXException e) {
			}
		}
	}

	public static class UrlHolder {
		public String url;
		public int fp;
		public int lp;

		public UrlHolder(String url, int fp, int lp) {
			this.url = url;
			this.fp = fp;
			this.lp = lp;
		}
	}

	/**
	 * Creates the list on first use, as the link listener does, and keeps duplicates.
	 */
	public void addLink(String url, int fp, int lp) {
		if (urls == null) {
			urls = new ArrayList<FeedItem.UrlHolder>();
		}
		urls.add(new UrlHolder(url, fp, lp));

	}

	/**
	 * Computed on first call and reused afterwards, even if a different context is passed later.
	 */
	public String getAge(Context context) {
		if (age == null) {
			age = HowMuchTimeAgo(unixTime, context);
		}
		return age;
	}

	public Date getDate() {
		return new Date(unixTime * 1000);
	}

	/**
	 * Counts whole units: months are 30 days and years are 12 such months. Example: 7200 seconds
	 * ago is 120 minutes, then 2 hours, which is under 24, so time_hours is used with VALUE
	 * replaced by 2. Future times give a negative count and fall into time_second.
	 */
	public static String HowMuchTimeAgo(long utcunixtime, Context context) {
		long now = System.currentTimeMillis();
		long agos = now / 1000 - utcunixtime;
		String result = null;
		if (agos < 60) {
			if (agos < 2) {
				result = context.getString(R.string.time_second);
			} else {
				result = context.getString(R.string.time_seconds);
			}
		} else {
			agos = agos / 60;
			if (agos < 60) {
				if (agos < 2) {
					result = context.getString(R.string.time_minute);
				} else {
					result = context.getString(R.string.time_minutes);
				}
			} else {
				agos = agos / 60;
				if (agos < 24) {
					if (agos < 2) {
						result = context.getString(R.string.time_hour);
					} else {
						result = context.getString(R.string.time_hours);
					}
				} else {
					agos = agos / 24;
					if (agos < 30) {
						if (agos < 2) {
							result = context.getString(R.string.time_day);
						} else {
							result = context.getString(R.string.time_days);
						}
					} else {
						agos = agos / 30;
						if (agos < 12) {
							if (agos < 2) {
								result = context.getString(R.string.time_month);
							} else {
								result = context.getString(R.string.time_months);
							}
						} else {
							agos = agos / 12;
							if (agos < 2) {
								result = context.getString(R.string.time_year);
							} else {
								result = context.getString(R.string.time_years);
							}
						}

					}
				}
			}
		}
		// Only plural strings get VALUE replaced; a count of 0 or 1 uses the singular string as it
		// stands.
		if (agos > 1) {
			result = result.replaceAll("VALUE", Long.toString(agos));
		}
		return result;
	}

}
