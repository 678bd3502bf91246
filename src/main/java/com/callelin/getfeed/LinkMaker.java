/*
 * Turns a short text into a list of links, plus a page title, image dimensions and page HTML taken
 * from the URLs in it. makeLinks finds URLs, @mentions and #hashtags with linkPattern, drops
 * duplicates and any mention of ownTwitterId, and rewrites mentions and hashtags to twitter.com
 * addresses. Each URL is fetched twice: once through Mobolizer for HTML, and once directly to get
 * the title and the image candidates that ImageList ranks. The best image goes to the subclass's
 * storeImage, and Utils.getLinkXml builds the final markup from all links and that image.
 */
package com.callelin.getfeed;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public abstract class LinkMaker {
	
	/**
	 * Final links containing any of these substrings are not parsed for a title or images; the
	 * link itself is still kept.
	 */
	private static final String[] dontFollowDomains = new String[] {
		"tweetdeck", "twitvid", "youtube"
	};
	
	private Pattern linkPattern = Pattern.compile("(https?:(//)+[\\w\\d:@%/;$()~_?\\+\\-=.&]*)|(@[A-Za-z0-9_]+)|(#[A-Za-z0-9_]+)", Pattern.CASE_INSENSITIVE);
	private Pattern pTitle = Pattern.compile("<title.*?>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private Utils.DimensionGetter dimGetter;
	private Utils.MyLogger logger;
	private CookieStore cookieStore;
	
	public LinkMaker(Utils.DimensionGetter dimGetter, Utils.MyLogger logger, CookieStore cookieStore) {
		this.dimGetter = dimGetter;
		this.logger = logger;
		this.cookieStore = cookieStore;
	}
	
	public Utils.TitleNLinks makeLinks(String input, String ownTwitterId) {
		// take the string, and parse to add links to urls, mentions, and hashtags
		Utils.TitleNLinks titleNLinks = new Utils.TitleNLinks();
		Matcher m = linkPattern.matcher(input);
		ArrayList<Utils.Link> links = new ArrayList<Utils.Link>();
		while (m.find()) {
			boolean duplicate = false;
			// Duplicates are compared case-insensitively on the matched text, so @Bob after @bob
			// is dropped and the first position is kept.
			for (int i = 0; i < links.size(); i++) {
				if (links.get(i).link.equalsIgnoreCase(m.group())) {duplicate = true;}
			}
			if (!duplicate) {
				if (ownTwitterId == null || !m.group().equalsIgnoreCase("@" + ownTwitterId)) {
					// only add if not a mention of own stream-owner
					links.add(new Utils.Link(m.group(), m.start(), m.end()));
				}
			}
		}
		if (links.size() > 0) {
			Img bestImg = null;
			for (int i = 0; i < links.size(); i++) {
				// Build title and url links for any url links
				if (links.get(i).link.startsWith("#")) {
					// Hashtags become a search URL with %23 standing in for the #, and mentions
					// become a profile URL; neither is fetched.
					links.get(i).link = "http://twitter.com/search?q=%23"+links.get(i).link.substring(1);
				} else if (links.get(i).link.startsWith("@")) {
					links.get(i).link = "http://twitter.com/"+links.get(i).link.substring(1);
				} else {
					try {
						// html and title are overwritten for each URL link, so with several URLs
						// the last one processed decides them. A null from getHtml also
						// overwrites.
						titleNLinks.html = Mobolizer.getHtml(links.get(i).link);
						StoryUrl storyUrl = new StoryUrl();
						storyUrl.setAttribLink(links.get(i).link);
						Http.HtmlResponse response = Http.getHtmlResponse(storyUrl, this.cookieStore);
						boolean follow = true;
						for (String fullDomain : dontFollowDomains) {
							if (storyUrl.getFinalLink().toLowerCase().contains(fullDomain)) {
								follow = false;
								break;
							}
						}
						// Only a 200 response whose content type contains text is parsed. All
						// three Story calls add candidates to the same ImageList, from which one
						// best image is chosen.
						if (follow && response.statusLine.getStatusCode() == 200 && response.getContentType().toLowerCase().contains("text")) {
							String html = response.getString();
							titleNLinks.title = getTitle(html);
							ImageList iList = new ImageList(dimGetter);
							Story.openGraphImage(html, storyUrl.getFinalLink(), null, iList);
							Story.getImagesAHref(html, storyUrl.getFinalLink(), storyUrl.getFinalLink(), null, Integer.MIN_VALUE, Integer.MAX_VALUE, this.cookieStore, iList, this.dimGetter);
							Story.getImagesFromHTML(html, storyUrl.getFinalLink(), Integer.MIN_VALUE, Integer.MAX_VALUE, storyUrl.getFinalLink(), null, iList);
							Img img = iList.getBestImage(this.cookieStore, Integer.MAX_VALUE, true);
							if (img != null) {
								bestImg = img; // a later link without a picture keeps the one found
								try {
									// storeImage is supplied by subclasses. The dimensions are
									// copied only if it does not throw, but bestImg stays set for
									// the link markup either way.
									storeImage(bestImg);
									titleNLinks.imgWidth = bestImg.width;
									titleNLinks.imgHeight = bestImg.height;
								} catch (Exception erx) {  // file not found exception, unknown host exception, etc
									this.logger.writeException(erx, 0, null);
								} 
							}
						}
					} catch(IllegalStateException ex) {
						// The specific network exceptions come before IOException because Java
						// rejects a catch for a subclass after its superclass. All of them except
						// this one and the two conditional cases below are dropped silently.
						this.logger.writeException(ex, 0, "Url: " + links.get(i).link);
					} catch(HttpHostConnectException hhce) {
						// don't report
					} catch(SocketTimeoutException ste) {
						// don't report
					} catch(ConnectTimeoutException cte) {
						// don't report
					} catch (UnknownHostException uhe) {
						// don't report
					} catch (ZipException ze) {
						// don't report
					} catch (SSLPeerUnverifiedException uve) {
						// don't report
					} catch (SocketException se) {
						// don't report
					} catch (ClientProtocolException cpe) {
						// report unless it is a known protocol error
						Throwable cause = cpe.getCause();
						// Only two ProtocolException messages are silenced; any other cause, or no
						// cause at all, is logged.
						if (cause == null || !(cause instanceof ProtocolException) || (!cause.getMessage().contains("The server failed to respond with a valid HTTP response") && !cause.getMessage().contains("Received invalid redirect: http://%%url%%"))) {
							this.logger.writeException(cpe, 0, "Url: " + links.get(i).link);
						}
					} catch (IOException ioe) {
						// don't report
					} catch (URISyntaxException urie) {
						// don't report
					} catch (IllegalArgumentException iae) {
						// don't report URISyntaxException
						if (iae.getCause() == null || !(iae.getCause() instanceof URISyntaxException)) {
							this.logger.writeException(iae, 0, "Url: " + links.get(i).link);
						}
					}
				}
			}
			// Runs only when at least one link was found; otherwise links keeps whatever value
			// TitleNLinks gave it.
			titleNLinks.links = Utils.getLinkXml(links, bestImg);
		}
		return titleNLinks;
	}
	
	public abstract void storeImage(Img bestImg) throws IOException;

	private String getTitle(String html) {
		Matcher m = pTitle.matcher(html);
		String title = null;
		if (m.find()) {
			// The pattern has one group, so this holds whenever a title element matched. Only the
			// first title in the page is used.
			if (m.groupCount()>0) {
				title = StringEscapeUtils.unescapeHtml(m.group(1));
				// Any &apos; still present after unescaping becomes a plain apostrophe.
				Pattern systemQuot = Pattern.compile("&apos;");
				Matcher mQuot = systemQuot.matcher(title);
				title = mQuot.replaceAll("'");
			}
		}
		return title;
	}
}
