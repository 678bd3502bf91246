/*
 * Fetches a page through a remote proxy address and returns usable HTML with SIGNATURE appended,
 * or null when the request fails with IOException or URISyntaxException. When the proxy answers
 * with a redirect notice, the target site is fetched directly and its href and img src values are
 * made absolute. Otherwise the proxy page is cropped between fixed markers and its relative proxy
 * links are made absolute.
 */
package com.callelin.getfeed;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mobolizer {
	public static final String SIGNATURE = "<mobolizer/>";	//signature is used to make sure this html was processed here

	private static final Pattern pStart = Pattern.compile(">Zoom out</a></div>");
	private static final Pattern pEnd = Pattern.compile("<div style='background-color:#eff3fa;padding:4px'>");
	private static final Pattern pHref = Pattern.compile("<a .*?href=\"(.+?)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern pImg = Pattern.compile("<img .*?src=\"(.+?)\"", Pattern.CASE_INSENSITIVE);
	
	public static final String getHtml(String absUrl) {
		String result = null;
		try {
			// The absolute URL is encoded as the u parameter of the proxy request.
			String url = "http://www.google.com/gwt/x?u="+URLEncoder.encode(absUrl, "UTF-8")+"&btnGo=Go&source=wax&ie=UTF-8&oe=UTF-8";
			Http.HtmlResponse response = Http.getHtmlResponse(url, true, null);
			String html = response.getString();
			String redirectUrl = getRedirectUrl(html);
			if (redirectUrl != null) {
				result = SiteHtml(redirectUrl);
			} else {
				result = GwtHtml(html);
			}
		} catch (IOException e) {
		} catch (URISyntaxException e) {
		}
		return result;
	}

	private static final String getRedirectUrl(String html) {
		String link = null;
		// A redirect is recognised only by this exact title, and the first plain anchor's href is
		// taken as the target.
		if (html.contains("<title>Redirect Notice</title>")) {
			Pattern p = Pattern.compile("<a href=\"(.+?)\"");
			Matcher m = p.matcher(html);
			if (m.find()) {
				link = m.group(1);
			}
		}
		return link;
	}

	private static final String GwtHtml(String gwtHtml) {
		String html;
		int posStart, posEnd;
		Matcher mStart = pStart.matcher(gwtHtml);
		Matcher mEnd = pEnd.matcher(gwtHtml);
		if (mStart.find()) {
			posStart = mStart.end();
		} else {
			posStart = 0;
		}
		posEnd = gwtHtml.length();
		// The loop keeps the last end marker, so the content runs from after the first start
		// marker to before the last end marker.
		while (mEnd.find()) {
			posEnd = mEnd.start();
		}
		if (posEnd > posStart) {
			html = gwtHtml.substring(posStart, posEnd);
		} else {
			// If the end marker comes at or before the start, everything after the start is kept.
			html = gwtHtml.substring(posStart, gwtHtml.length());
		}
		// Single-quoted relative proxy links are made absolute so they still resolve outside the
		// proxy page.
		html = html.replaceAll("='/gwt/x", "='http://www.google.com/gwt/x");
		return html + SIGNATURE;
	}
	
	private static final String SiteHtml(String redirectUrl) throws IOException, URISyntaxException {
		StoryUrl storyUrl = new StoryUrl(redirectUrl);
		Http.HtmlResponse response = Http.getHtmlResponse(storyUrl, null);
		Matcher m = pHref.matcher(response.getString());
		StringBuffer sb = new StringBuffer(response.getString().length());
		while (m.find()) {
			String url = Story.getAbsoluteUrl(m.group(1), storyUrl.getFinalLink());
			// Only the address is replaced; the tag around it stays.
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group().substring(0, m.start(1) - m.start()) + url + "\""));
		}
		m.appendTail(sb);
		String html = sb.toString();
		// A second pass over the already rewritten HTML does the same for img src values.
		m = pImg.matcher(html);
		sb = new StringBuffer(html.length());
		while (m.find()) {
			String url = Story.getAbsoluteUrl(m.group(1), storyUrl.getFinalLink());
			// Only the address is replaced; the tag around it stays.
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group().substring(0, m.start(1) - m.start()) + url + "\""));
		}
		m.appendTail(sb);
		return sb.toString() + SIGNATURE;
	}

}
