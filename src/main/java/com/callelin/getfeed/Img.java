/*
 * Represents an image candidate scraped from a page and ranks it against others by weight. Both
 * constructors resolve the image URL against the referer through FullPathGetter and decide
 * isSubDomain once. That check rejects ad-like URLs, tests any hyperlink's domain, matches known
 * and caller-supplied image-hosting domains, compares second-level domains from getSld, and as a
 * last step reads DNS A records. Dimensions come either from the caller or later from validate,
 * which asks a DimensionGetter at most once. getWeight then combines width, height, the hyperlink
 * and isSubDomain flags and scrapeDistance into an integer score.
 */
package com.callelin.getfeed;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.CookieStore;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;

public class Img {
	/**
	 * Multipliers applied by getWeight; a hyperlinked image on a foreign domain keeps 0.25 × 0.5 =
	 * 0.125 of its pixel area.
	 */
	public static final float alienDomainImageWeight = 0.5f;
	public static final float hyperlinkedImageWeight = 0.25f;
	public String imgUrl;
	public int width;
	public int height;
	private String referer;
	private boolean validated;
	/**
	 * Subtracted once from the weighted area in getWeight, so among equal-sized images the one
	 * with the smaller value ranks higher.
	 */
	int scrapeDistance;
	String hyperlink;
	/**
	 * Computed once at construction by isSubDomain; true means the image counts as being on the
	 * page's own domain or a known image-hosting domain.
	 */
	boolean isSubDomain; 
	
	// ctor #1: use to add image to validated list w/o accessing image host
	public Img(String imgUrl, int width, int height, String referer,
			boolean validated, int scrapeDistance, String finalLink, String[] fsImageDomains, String hyperlink) throws MalformedURLException {
		// Null is rejected here because getFullPath would otherwise fail when it calls toLowerCase
		// on it.
		if (imgUrl == null) throw new MalformedURLException();
		// convert relative paths to fully qualified
		this.imgUrl = new Img.FullPathGetter(referer).getFullPath(imgUrl);
		this.width = width;
		this.height = height;
		this.referer = referer;
		this.validated = validated;
		this.scrapeDistance = scrapeDistance;
		this.hyperlink = hyperlink;
		this.isSubDomain = isSubDomain(finalLink, fsImageDomains);
	}
	
	// ctor #2: use to add new image to validated list (have just validated image on host)
	public Img(String imgUrl, String referer, int scrapeDistance, String finalLink, String[] fsImageDomains, String hyperlink, CookieStore cookieStore, Utils.ImageDimension imgDim) {
		// convert relative paths to fully qualified
		this.imgUrl = new Img.FullPathGetter(referer).getFullPath(imgUrl);
		width = imgDim.width;
		height = imgDim.height;
		this.referer = referer;
		this.scrapeDistance = scrapeDistance;
		this.hyperlink = hyperlink;
		this.isSubDomain = isSubDomain(finalLink, fsImageDomains);
		// The dimensions came from the caller, so validate will not fetch them again.
		this.validated = true;
	}
	
	public void validate(CookieStore cookieStore, boolean followRedirect, Utils.DimensionGetter dimGetter) {
		// Already-validated images keep their dimensions. Either way the flag ends up true, so a
		// failed fetch is not retried.
		if (!validated) {
			try {
				Utils.ImageDimension imgDim = dimGetter.getDimension(imgUrl, cookieStore, followRedirect);
				this.width = imgDim.width;
				this.height = imgDim.height;
			} catch (Exception ex) {
				this.height=-2;	// <>-1 so that we can differentiate between bad and unprocessed
				// A zero width makes getWeight's area term zero, so a failed image weighs minus
				// its scrapeDistance.
				this.width=0;
			}
		}
		this.validated = true;
	}
	
	public int getWeight() {
		float hlw;
		float adw;
		if (this.hyperlink == null) {
			hlw = 1.0f;
		} else {
			hlw = Img.hyperlinkedImageWeight;
		}
		if (this.isSubDomain) {
			adw = 1.0f;
		} else {
			adw = Img.alienDomainImageWeight;
		}
		
		// Example: a 200×100 image that is hyperlinked and off-domain, with scrapeDistance 10,
		// gives 20000 × 0.25 × 0.5 − 10 = 2490.
		return Math.round((this.width * this.height * hlw * adw)-this.scrapeDistance);
	}
	
	// if no domains list, don't check...
	private boolean isSubDomain(String finalLink, String[] fsImageDomains) {
		try {
			// first, don't allow anything that *looks like* an ad
			Pattern p = Pattern.compile("([^\\w]|^)ad[sx]?([^\\w]|$)", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(this.imgUrl);
			if (m.find()) {
				return false;
			}				
			
			// next check hyperlink (if exists)
			URL uStemUrl = new URL(this.referer);
			URL uImgUrl = new URL(this.imgUrl);
			URL uLinkUrl = null;
			String stemSld = getSld(uStemUrl);
			String imgSld = getSld(uImgUrl);
			String linkSld = null;
			if (finalLink != null) {
				uLinkUrl = new URL(finalLink);
				linkSld = getSld(uLinkUrl);
			}
			if (this.hyperlink != null) {
				URL uHyperlink = new URL(this.hyperlink);
				String hyperlinkSld = getSld(uHyperlink);
				// A linked image counts only if the link's second-level domain equals the
				// referer's or the final link's. With no final link, linkSld is null and only the
				// referer comparison can pass.
				if (!hyperlinkSld.equalsIgnoreCase(stemSld) && !hyperlinkSld.equalsIgnoreCase(linkSld)) return false;
			}
			
			// next check against list of image hosting domains
			for (String imgDomain : Utils.imageDomains) {
				if (this.imgUrl.toLowerCase().contains(imgDomain)) return true;
			}
			if (fsImageDomains != null) {
				for (String fsDomain : fsImageDomains) { 
					if (this.imgUrl.toLowerCase().contains(fsDomain)) return true;
				}
			}
			
			// finally check sld of image vs. anchor
			if (uImgUrl.getHost().toLowerCase().contains(stemSld) ||
					uStemUrl.getHost().toLowerCase().contains(imgSld)) {
				return true;
			} else if (linkSld != null && (uImgUrl.getHost().toLowerCase().contains(linkSld) || uLinkUrl.getHost().toLowerCase().contains(imgSld))) {
				return true;
			} else {
				// else last-ditch check against results of Dns lookup
				Record[] records = new Lookup(uImgUrl.getHost()).run();
				if (records != null) {
					for (Record r : records) {
						if (r instanceof ARecord) {
							ARecord arec = (ARecord) r;
							if (arec.getName().toString().contains(stemSld)) return true;
							if (finalLink != null) {
								// check match with final url
								if (arec.getName().toString().contains(linkSld)) return true;
							}
							// check whether image hosted on fs image domain
							if (fsImageDomains != null) {
								for (String fsDomain : fsImageDomains) { 
									if (arec.getName().toString().toLowerCase().contains(fsDomain)) return true;
								}
							}
							for (String imgDomain : Utils.imageDomains) {
								// check whether image hosted on image domain
								if (arec.getName().toString().toLowerCase().contains(imgDomain)) return true;
							}
						}
					}
				}
				return false;
			}
		} catch (MalformedURLException mue) {
		} catch (TextParseException pe) {
			
		}
		return false;
	}
	
	private String getSld(URL url) throws MalformedURLException {
		String reversed = StringUtils.reverse(url.getHost().toLowerCase());
		int firstPosition = reversed.indexOf(".");
		if (firstPosition == -1) throw new MalformedURLException();	// at least one dot required
		int secondPosition = reversed.indexOf(".", firstPosition+1); 
		
		// check for .co.uk, .co.jp, etc
		if (firstPosition == 2 && secondPosition == 5) {
			firstPosition = secondPosition;
			secondPosition = reversed.indexOf(".", firstPosition+1);
		}
		if (secondPosition == -1) {
			reversed = reversed.substring(firstPosition+1);
		} else {
			reversed = reversed.substring(firstPosition+1, secondPosition);
		}
		return StringUtils.reverse(reversed);
	}
	
	public boolean isValidated() {
		return this.validated;
	}
	
	public static final class FullPathGetter {
		private String baseWithPath;
		private String baseWithHost;
		public FullPathGetter(String referer) {
			try {
				// The referer is URL-decoded and rebuilt without query or fragment. getPort gives
				// -1 when no port is present, and URI then leaves it out.
				URL url = new URL(URLDecoder.decode(referer, "UTF-8"));
				URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath().isEmpty() ? "/" : url.getPath(), null, null);
				this.baseWithPath = uri.toString();
				uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), null, null, null);
				this.baseWithHost = uri.toString();
				if (!this.baseWithPath.endsWith("/")) {
					// assume end part of path is a filename and remove it
					int lastPos = this.baseWithPath.lastIndexOf("/");
					if (lastPos > 0 && lastPos < this.baseWithPath.length()) {
						this.baseWithPath = this.baseWithPath.substring(0,lastPos+1);
					}
				}
			} catch (MalformedURLException mue) {
				// On any failure both bases are empty, so getFullPath returns relative paths
				// unchanged.
				this.baseWithPath = "";
				this.baseWithHost = "";
			} catch (URISyntaxException e) {
				this.baseWithPath = "";
				this.baseWithHost = "";
			} catch (UnsupportedEncodingException e) {
				this.baseWithPath = "";
				this.baseWithHost = "";
			}
		}
		
		public String getFullPath(String path) {
			if (!path.toLowerCase().trim().startsWith("http")) {
				if (path.startsWith("/")) {
					path = this.baseWithHost + path;
				} else {
					path = this.baseWithPath + path;
				}
			}
			return path;
		}
	}
}
