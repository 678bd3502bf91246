/*
 * Collects the candidate links of one feed item and turns them into escaped URL strings and
 * numeric ids. The candidates are a guid, the text of a link element, a link attribute and a
 * separately set final link. Parser callbacks fill the guid and link buffers through addChunk, and
 * getRssLink picks one candidate by a fixed priority. The id methods normalize a link before
 * hashing it, so that variants of the same story map to the same number. Every conversion goes
 * through getURI, which reparses the string and rebuilds it as a URI.
 */
package com.callelin.getfeed;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class StoryUrl {
	private String finalLink;
	private StringBuilder cdataLink = new StringBuilder();
	private StringBuilder guid = new StringBuilder();
	/**
	 * When true, a non-empty guid outranks both the attribute link and the element link in
	 * getRssLink.
	 */
	public boolean preferGuid = false;
	private String attribLink;
	
	public StoryUrl() {
		
	}
	public StoryUrl(String url) {
		attribLink = url;
	}
	public StoryUrl(boolean preferGuid) {
		this.preferGuid = preferGuid;
	}
	
	public String getFinalLink() throws URISyntaxException, MalformedURLException {
		if(finalLink == null)
			throw new MalformedURLException("Final Link is null!");
		return UrlEscape(finalLink);
	}
	/**
	 * Priority is the guid when preferGuid is set and the guid is non-empty, then the attribute
	 * link, then the element text, then the guid as a last resort; MalformedURLException is thrown
	 * when all of them are empty.
	 */
	public String getRssLink() throws URISyntaxException, MalformedURLException {
		String link;
		if(preferGuid && !guid.toString().equals("")) {
			link = UrlEscape(guid.toString());
		}
		else if(attribLink != null) {
			link = UrlEscape(attribLink);
		}
		else if(!cdataLink.toString().equals("")) {
			link = UrlEscape(cdataLink.toString());
		}
		else {
			if(guid.toString().equals("")) {
				throw new MalformedURLException("Link not set!");
			}
			link = UrlEscape(guid.toString());
		}
		return link;
	}
	/**
	 * Ids are the String hashCode of the normalized URI, so they stay within int range even though
	 * they are returned as long.
	 */
	public long getIdFromGuid() throws MalformedURLException, URISyntaxException {
		return getURI(guid.toString(), true).toString().hashCode();
	}
	public long getFinalLinkId() throws URISyntaxException, MalformedURLException {
		return getURI(getFinalLink(), true).toString().hashCode();
	}
	public long getOldId() throws URISyntaxException, MalformedURLException {
		return getURI(getRssLink(), true).toString().hashCode();
	}
	public void setFinalLink(String url) {
		finalLink = url;
	}
	/**
	 * Appends rather than replaces, so text delivered in several pieces is rebuilt; tags other
	 * than guid and link are ignored.
	 */
	public void addChunk(String tag, char[] ch, int start, int length) {
		if(tag.equals("guid"))
			guid.append(ch, start, length);
		else if(tag.equals("link"))
			cdataLink.append(ch, start, length);
		
	}
	public void setAttribLink(String link) {
		attribLink = link.trim();
	}
	
	public static final String UrlEscape(String url) throws MalformedURLException, URISyntaxException  {
		return getURI(url).toString();		
	}
	public static final URI getURI(String url) throws URISyntaxException, MalformedURLException {
		return getURI(url, false);
	}
	private static final URI getURI(String url, boolean forId) throws URISyntaxException, MalformedURLException {
		String trimmed = url.trim().replaceAll("\n", "");
		URL parsed = new URL(trimmed);
		URI result;
		if(forId) {
			String host = parsed.getHost();
			host = StoryUrl.getSld(host);
			String path = parsed.getPath().toLowerCase(Locale.ENGLISH);
			if(path.endsWith(".html") || path.endsWith(".htm")) {
				result = new URI(parsed.getProtocol(), 
					parsed.getUserInfo(), 
					host, 
					parsed.getPort(), 
					parsed.getPath(), 
					null, 
					null);
			}
			else {
				result = new URI(parsed.getProtocol(), 
						parsed.getUserInfo(), 
						host, 
						parsed.getPort(), 
						parsed.getPath(), 
						parsed.getQuery(), 
						null);
			}
		}
		else {
			result = new URI(parsed.getProtocol(), 
				parsed.getUserInfo(), 
				parsed.getHost(), 
				parsed.getPort(), 
				parsed.getPath(), 
				parsed.getQuery(), 
				null);
		}
		// The multi-argument URI constructor always quotes %, so an input already holding %20
		// comes out as %2520; turning %25 back into % restores the original escapes.
		String escaped = result.toString().replaceAll("%25", "%");
		return new URI(escaped);
	}
	/**
	 * Reverses the host so the last labels can be found with indexOf from the front. For example,
	 * news.bbc.co.uk reverses to ku.oc.cbb.swen, where dots at 2 and 5 trigger the shift and the
	 * next dot is at 9, giving bbc.co.uk. A host with no dot throws.
	 */
	private static String getSld(String host) throws MalformedURLException {
		//fo.bar.org returns bar.org
		//fo.org returns fo.org
		//www.fo.bar.google.com will return google.com
		//www.fo.google.com will return google.com
		String reversed = StringUtils.reverse(host.toLowerCase()); 
		//now get sld from reversed
		
		int firstPosition = reversed.indexOf("."); 
		if(firstPosition == -1)
			throw new MalformedURLException();
		int secondPosition = reversed.indexOf(".", firstPosition + 1);
		//two-letter label under a two-letter TLD (e.g. co.uk): keep one more label
		if((firstPosition == 2) && (secondPosition == 5)) {
			firstPosition = secondPosition;
			secondPosition = reversed.indexOf(".", firstPosition + 1);
		}
		
		String reversedSld;
		if(secondPosition == -1) {
			reversedSld = reversed;
		}
		else {
			reversedSld = reversed.substring(0, secondPosition);
		}
		return StringUtils.reverse(reversedSld);
	}
}
