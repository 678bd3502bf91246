/*
 * Groups small value holders, several helper methods, and the callback interfaces that other code
 * implements for storing stories, describing feed sources, logging, image sizing and story
 * creation. RegexEscape makes text usable as a literal inside a pattern, and SearchPattern turns a
 * name into prefix-search terms. getLinkXml serializes extracted links and an optional image into
 * one XML fragment.
 */
package com.callelin.getfeed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.client.CookieStore;

public class Utils {
	public static final class ImageDimension {
		public int width;
		public int height;
		public ImageDimension(int width, int height) {
			super();
			this.width = width;
			this.height = height;
		}
	}
	public static final class SearchPattern {
		public static String convert(String name) {
			// Splits on runs of non-word characters and suffixes each word with *, so "Jay-Z
			// Smith" becomes "Jay* Z* Smith* " with a trailing space; a leading non-word character
			// yields an empty first word and so a bare "* ".
			String searchWords [] = name.split("[\\W]+");
			StringBuilder sb = new StringBuilder();
			for (String string : searchWords) {
				sb.append(string + "* ");
			}
			return sb.toString();
		}

	}
	public static final class TitleNLinks {
		public String title;
		public String links;
		public String html;
		/**
		 * Both sizes stay at -1 until a caller assigns them.
		 */
		public int imgWidth = -1;
		public int imgHeight = -1;
	}
	public static final class Link {
		public String link;
		public int fp;
		public int lp;

		public Link(String link, int fp, int lp) {
			super();
			this.link = link;
			this.fp = fp;
			this.lp = lp;
		}
	}

	public static interface Updater {
		public int getInsertCount();
		public void reset();
		public void insertDb(Story si) throws Exception;
		public void updStory(Story si) throws Exception;
		public void updateSources(Story si) throws Exception;
	}
	public interface Feedsource {
		
		public int getMaxScrapeDistance();
		public String getIcon();
		public long getId();
		public String getName();
		public String getUrl();
		public String getTempDirectory();
	    public void setLastError(String s);
		public void setLastError(File s);
		public String getLang();
		public void setLanguage(String s);
		public boolean isLangSet();
		public String[] getImgDomains();
		public boolean getDivImg();
		public void setPreferGuid(boolean b);
		public boolean getPreferGuid();
	}
	public interface MyLogger {
	  public static final int EVT_RSSFEED_AFTER_STORY_FINISH = 1;
	  public static final int EVT_RSSFEED_AFTER_STORY_DEDUP = 3;

	  public abstract void open(Utils.Feedsource fs);
	  public abstract void writeException(Throwable t, long id, String link);
	  public abstract void log(Story si, String msg);
	  public abstract void log(int eventid, Story si);
	  public abstract void close();
	  public abstract void moveFileForDebug(File tmpFile);
	}
	
	public interface DimensionGetter {
		public ImageDimension getDimension(String url, CookieStore cookieStore, boolean useCache) throws IOException;
	}

	public interface StatusFactory {
		static final int MAX_OLD_POST = 30;
	  public boolean setStatus(Story si, long is);
	  public Story getNewStory(Feedsource fs, CookieStore cs, MyLogger log, CelebMatcher cmatch);
	}
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	public static final long ONE_DAY = 86400000;
	/**
	 * Static and mutable, so every user of the class shares one list; nothing in this class adds
	 * to it.
	 */
	public static final ArrayList<String> imageDomains = new ArrayList<String>();
	/**
	 * Backslash is escaped first, because escaping it later would double the backslashes inserted
	 * by the other steps. Each replacement goes through quoteReplacement so its own backslash is
	 * taken literally, e.g. a.b(c) becomes a\.b\(c\).
	 */
	public static String RegexEscape(String s)
	  {
	    String o = s.replaceAll("\\\\", Matcher.quoteReplacement("\\\\"));
	    o = o.replaceAll("\\.", Matcher.quoteReplacement("\\."));
	    o = o.replaceAll("\\^", Matcher.quoteReplacement("\\^"));
	    o = o.replaceAll("\\$", Matcher.quoteReplacement("\\$"));
	    o = o.replaceAll("\\*", Matcher.quoteReplacement("\\*"));
	    o = o.replaceAll("\\+", Matcher.quoteReplacement("\\+"));
	    o = o.replaceAll("\\?", Matcher.quoteReplacement("\\?"));
	    o = o.replaceAll("\\(", Matcher.quoteReplacement("\\("));
	    o = o.replaceAll("\\)", Matcher.quoteReplacement("\\)"));
	    o = o.replaceAll("\\[", Matcher.quoteReplacement("\\["));
	    o = o.replaceAll("\\{", Matcher.quoteReplacement("\\{"));
	    o = o.replaceAll("\\}", Matcher.quoteReplacement("\\}"));
	    o = o.replaceAll("\\|", Matcher.quoteReplacement("\\|"));
	    o = o.replaceAll("\\/", Matcher.quoteReplacement("\\/"));
	    return o;
	  }
	/**
	 * Writes one self-closing link element per entry in list order, with fp and lp as plain
	 * numbers and the url XML-escaped, and adds an image element when img is non-null; an empty
	 * list with a null img gives an empty links element.
	 */
	public static String getLinkXml(ArrayList<Link> links, Img img) {
		StringBuilder sb = new StringBuilder("<links>");
		for (Link link : links) {
			sb.append("<link fp=\"" + link.fp + "\" lp=\"" + link.lp );
			sb.append("\" url=\"");
			sb.append(StringEscapeUtils.escapeXml(link.link));
			sb.append("\"/>");
		}
		if (img != null) {
			sb.append("<image height=\"");
			sb.append(img.height);
			sb.append("\" width=\"");
			sb.append(img.width);
			sb.append("\" url=\"");
			sb.append(StringEscapeUtils.escapeXml(img.imgUrl));
			sb.append("\"/>");
		}
		sb.append("</links>");
		return sb.toString(); 
	}
}
