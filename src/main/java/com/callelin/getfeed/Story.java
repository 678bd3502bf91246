package com.callelin.getfeed;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;

/**
 * One feed item. The parser feeds header text in through addChunk, and finish() then fetches the
 * linked page and collects images and celebrity ids.
 */
public class Story {
	protected StringBuilder title = new StringBuilder();
	public int imgWidth = -1;
	public int imgHeight = -1;
	/** Status on last scrape attempt */
	public int scrapeStatusCode;
	/** Status reason on last scrape attempt */
	public String scrapeStatusReason;

	private StringBuilder pubDate = new StringBuilder();
	private StringBuilder updated = new StringBuilder();
	private String celebIds = "";
	protected Date storyDate;

	public String isoLang;
	protected StringBuilder imageUrl = new StringBuilder();
	protected StringBuilder htmlSummary = new StringBuilder();
	protected StringBuilder htmlContent = new StringBuilder();
	protected StringBuilder htmlDescription = new StringBuilder();
	public String mediaUrl;
	public int mediaImgHeight;
	public int mediaImgWidth;

	/**
	 * The defaults make the scrape window cover the whole page, so every image gets scrapeDistance
	 * 0 unless scrape() narrows the window.
	 */
	protected int scrapeStartPos = Integer.MIN_VALUE;
	protected int scrapeEndPos = Integer.MAX_VALUE;
	private static final int MAX_TITLE_LENGTH = 1000;
	protected static final int MAX_TEXT_LENGTH = 1990;
	/** Full text scrape of story html. */
	protected String scrapedText = "";

	private Utils.Feedsource fs;
	private Utils.MyLogger logger;
	protected StoryStatus status;
	/** Cookies to apply to code that fetches the story html. */
	protected CookieStore cookieStore;
	private Utils.DimensionGetter dimGetter;

	protected String description;
	private CelebMatcher celebMatcher;
	protected String scrapedHtml;

	public ArrayList<Integer> celebsFound;

	protected String pageHtml;

	public StoryUrl link;
	public ImageList images;

	public StoryStatus getStatus() {
		return status;
	}
	public long getFsId() {
		return fs.getId();
	}

	public Story(Utils.Feedsource fs, CookieStore cookieStore, Utils.MyLogger logger, StoryStatus status, Utils.DimensionGetter dimGetter, CelebMatcher celebMatcher) {
		this.fs = fs;
		this.logger = logger;
		this.status = status;
		this.cookieStore = cookieStore;
		this.dimGetter = dimGetter;
		this.celebMatcher = celebMatcher;
		link = new StoryUrl(fs.getPreferGuid());
		images = new ImageList(dimGetter);
	}

	/**
	 * Parser character callbacks can split one text node into several chunks, so each chunk is
	 * appended, never assigned. Only "content" is matched ignoring case, and any other field name
	 * goes to the link. A null field throws.
	 */
	public void addChunk(char[] ch, int start, int length, String field) {
		if (field.equals("pubDate"))
			pubDate.append(ch, start, length);
		else if (field.equals("updated") || field.equals("dc:date"))
			updated.append(ch, start, length);
		else if (field.equals("image"))
			imageUrl.append(ch, start, length);
		else if (field.equals("description"))
			htmlDescription.append(ch, start, length);
		else if (field.equals("summary"))
			htmlSummary.append(ch, start, length);
		else if (field.equalsIgnoreCase("content") || field.equals("content:encoded"))
			htmlContent.append(ch, start, length);
		else if (field.equals("title"))
			title.append(ch, start, length);
		else //Probably a link tag
			link.addChunk(field, ch, start, length);
	}

	public String getTitle() {
		return title.toString();
	}

	public String getCelebIds() {
		return celebIds;
	}

	/**
	 * If story date is null, create it from header fields.
	 */
	public Date getDate() {
		// The date is computed once and cached. If both header dates are blank, the current time
		// is used.
		if (storyDate == null) {
			if (pubDate.toString().trim().equals("") && updated.toString().trim().equals(""))
				storyDate = new Date();
			else {
				String rawDate;
				// Lengths are compared before trimming, and a tie picks updated. For example, a
				// 31-char pubDate and an empty updated picks pubDate.
				if (pubDate.length() > updated.length()) {
					rawDate = pubDate.toString().trim();
				} else {
					rawDate = updated.toString().trim();
				}
				storyDate = DateUtils.getDate(rawDate, fs, logger);
			}
		}
		return storyDate;
	}

	/**
	 * @param html items like: src="path-or-url.."
	 * @param stemUrl protocol and authority and possibly one or more path nodes
	 * @param scrapeStartPos start count for measuring scrapeDistance.
	 * @param scrapeEndPos end count for measuring scrapeDistance.
	 */
	public static void getImagesFromHTML(String html, String stemUrl, int scrapeStartPos, int scrapeEndPos, String finalLink, String[] imgDomains, ImageList images) {
		Pattern img = Pattern.compile("<[\\s]*img[^>]+", Pattern.CASE_INSENSITIVE);
		Matcher mImg = img.matcher(html);
		while (mImg.find()) {
			int scrapeDistance;
			// Distance is the number of chars outside the window. With start 1000 and a tag at
			// 800, it is 200. With end 5000 and a tag ending at 5300, it is 300.
			if (mImg.start() < scrapeStartPos) {
				scrapeDistance = scrapeStartPos - mImg.start();
			} else if (mImg.end() > scrapeEndPos) {
				scrapeDistance = mImg.end() - scrapeEndPos;
			} else {
				scrapeDistance = 0;
			}
			Img image = extractImage(mImg.group(), stemUrl, scrapeDistance, null, finalLink, imgDomains, images);
			if (image != null) {
				images.add(image);
			}
		}
	}

	//Get images from hyperlinks that wrap an img tag; the hyperlink target is tried as an image too.
	public static void getImagesAHref(String html, String stemUrl, String finalLink, String[] imgDomains, int scrapeStartPos, int scrapeEndPos, CookieStore cookieStore, ImageList images, Utils.DimensionGetter dimGetter) {
		// An anchor counts only if its own span holds both an href and an img tag. Only
		// double-quoted href values are found.
		Pattern a = Pattern.compile("<[\\s]*a[\\s](.)*?<[\\s]*/a[\\s]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL); //matches up to the first closing a tag
		Pattern value = Pattern.compile("(\".*?\")|('.*?')", Pattern.CASE_INSENSITIVE);
		Pattern href = Pattern.compile("[\\s]href[\\s]*=[\\s]*\"(.)*?\"", Pattern.CASE_INSENSITIVE);
		Pattern img = Pattern.compile("<[\\s]*img[^>]+", Pattern.CASE_INSENSITIVE);
		Matcher mA = a.matcher(html);
		while (mA.find()){
			Matcher mHref = href.matcher(mA.group());
			Matcher mImg = img.matcher(mA.group());
			if (mHref.find() && mImg.find()) {
				Matcher mValue = value.matcher(mHref.group());
				if (mValue.find()) {
					//Get scrape distance for this image area.
					int scrapeDistance;
					// The distance is measured on the whole anchor, not on the inner img tag.
					if (mA.start() < scrapeStartPos) {
						scrapeDistance = scrapeStartPos - mA.start();
					} else if (mA.end() > scrapeEndPos) {
						scrapeDistance = mA.end() - scrapeEndPos;
					}else {
						scrapeDistance = 0;
					}

					try {
						//extract hyper link and make absolute
						String hrefUrl = getAbsoluteUrl(mValue.group(), stemUrl);
						Img hrefImg = null;
						try {
							// The href target is probed as an image. An IOException means it is
							// not one, and the href is then kept as the hyperlink of the inner
							// img.
							Utils.ImageDimension imgDim = dimGetter.getDimension(hrefUrl, cookieStore, false);
							hrefImg = new Img(
									hrefUrl, stemUrl, scrapeDistance, finalLink, imgDomains, 
									null, cookieStore, imgDim);
						} catch (IOException ioe) {
							//hyperlink target isn't a valid image, keep it as the img hyperlink.
						}
						Img imgObj;
						// If the href target is an image, it is added before the inner img, and
						// the inner img gets no hyperlink.
						if (hrefImg != null) {
							images.add(hrefImg);
							imgObj = extractImage(
									mImg.group(), stemUrl, scrapeDistance, null, finalLink, imgDomains, images);
						} else
							imgObj = extractImage(
									mImg.group(), stemUrl, scrapeDistance, hrefUrl, finalLink, imgDomains, images);
						if (imgObj != null) {
							images.add(imgObj);
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Create img from best available img tag.
	 * @param frag html fragment that contains a single img tag.
	 * @param stemUrl protocol and authority and possibly one or more path nodes
	 * @param hyperlink absolute url, e.g. the url from &lt;a href="url"&lt;img src="url-for-smaller-image"&gt;&lt;/a&gt;.
	 * @return best available image or null.
	 */
	private static Img extractImage(String frag, String stemUrl, int scrapeDistance, String hyperlink, String finalLink, String[] imgDomains, ImageList images){
		// Only quoted src values are found, so unquoted src yields no image.
		Pattern src = Pattern.compile("(src[\\s]*=[\\s]*\".*?\")|(src[\\s]*=[\\s]*'.*?')", Pattern.CASE_INSENSITIVE);
		Img img = null;
		Matcher mSrc = src.matcher(frag);
		if (mSrc.find()){
			Pattern value = Pattern.compile("(\".*?\")|('.*?')", Pattern.CASE_INSENSITIVE);

			Matcher mUrl = value.matcher(mSrc.group());
			if (mUrl.find()) {
				try {
					Pattern height = Pattern.compile("(height[\\s]*=[\\s]*\".*?\")|(height[\\s]*=[\\s]*'.*?')", Pattern.CASE_INSENSITIVE);
					Pattern width = Pattern.compile("(width[\\s]*=[\\s]*\".*?\")|(width[\\s]*=[\\s]*'.*?')", Pattern.CASE_INSENSITIVE);
					
					String url = getAbsoluteUrl(mUrl.group(), stemUrl);

					Matcher mHeight = height.matcher(frag);
					Matcher mWidth = width.matcher(frag);
					// Both attributes must be present, or the image gets -1 for each. If parsing
					// fails partway, the value read so far is kept. For example, height="100"
					// width="auto" gives h=100 and w=-1.
					if (mHeight.find() && mWidth.find()) {
						int h = -1;
						int w = -1;
						Matcher mHeightValue = value.matcher(mHeight.group());
						Matcher mWidthValue = value.matcher(mWidth.group());
						if (mHeightValue.find() && mWidthValue.find()) {
							//remove quotes.
							try {
								h = Integer.parseInt(mHeightValue.group().substring(1, mHeightValue.group().length()-1));
								w = Integer.parseInt(mWidthValue.group().substring(1, mWidthValue.group().length()-1));
							}catch(Exception e) {
								//corrupt height or width values.
							}
						}
						//Add image 
						img = new Img(url, w, h, stemUrl, false, scrapeDistance, finalLink, imgDomains, hyperlink);
					} else {
						img = new Img(url, -1, -1, stemUrl, false, scrapeDistance, finalLink, imgDomains, hyperlink);
					}
					images.add(img);
				} catch (Exception e) {
				}
			}
		}
		return img;
	}

	/**
	 * @param url quoted link from html, can be relative or absolute.
	 * @param stemUrl address of the page or feed that holds the link
	 * @return escaped absolute url
	 * @throws MalformedURLException
	 * @throws URISyntaxException 
	 */
	public static String getAbsoluteUrl(String url, String stemUrl) throws MalformedURLException, URISyntaxException {
		// The stem is parsed first, so a malformed stemUrl throws even when url is absolute.
		URL stem = new URL(stemUrl);
		url = url.trim();
		//remove surrounding quotes.
		url = url.substring(1,  url.length() - 1);
		if (url.startsWith("/") || !url.contains("://")) {
			//Starts with path marker for root, with "//" for a host on the stem's protocol, or
			//is relative to the folder of the stem url: resolve it against the stem.
			url = new URL(stem, url).toString();
		}
		return StoryUrl.UrlEscape(url);
	}

	/**
	 * Remove (strip away) unusual whitespace and tags. Transforms &lt;br&gt; to newlines.
	 * @param aHtmlText
	 * @return plain text
	 */
	public static String stripHtml(String aHtmlText){
		Pattern p = Pattern.compile("\\p{Cntrl}"); //Matches unicode control characters.
		String s;
		int oldLength;
		int newLength;
		// Here control chars become spaces, while getHtml deletes them.
		s = p.matcher(aHtmlText).replaceAll(" ");
		do {
			oldLength = s.length();
			// oldLength and newLength bracket only the unescape step. With "&amp;lt;b&amp;gt;",
			// pass 1 gives "&lt;b&gt;" and pass 2 gives "<b>", which is then stripped. Pass 3
			// changes nothing and stops. Each extra pass needs a strictly shorter text, so the
			// loop ends.
			s = StringEscapeUtils.unescapeHtml(s).replaceAll("&apos;", "'");
			newLength = s.length();
			// Line-break tags become newlines before the generic tag removal below would drop
			// them.
			s = s.replaceAll("<br>|<br[\\s]*/>", "\n").replaceAll("<p>", "\n").replaceAll("<li>", "\n").replaceAll("<[\\s]*span[\\s][\\w|\\W]*?>", "\n");
			s = s.replaceAll("(?i)<[\\s]*script[\\s][\\w|\\W]*?<[\\s]*/script[\\s]*>", "");
			s = s.replaceAll("(\\<!--[\\w|\\W]*?-->)|(<[\\w|\\W]*?>)", "");
		} while (oldLength > newLength); //Repeat while unescaping still shortens the text, as escaped tags may surface.
		return s.trim();
	}

	public static void openGraphImage(String html, String finalLink, String[] imgDomains, ImageList images){
		Pattern meta = Pattern.compile("<[\\s]*?meta[\\s](.)*?((/>)|(</meta>))", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		// Only the first meta tag with og:image is used. The loop stops there even if its content
		// value is unusable.
		Pattern property = Pattern.compile("[\\s]property[\\s]*?=[\\s]*?\"og:image\"", Pattern.CASE_INSENSITIVE);
		Pattern content = Pattern.compile("[\\s]content[\\s]*?=[\\s]*?\"(.)*?\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher mMeta = meta.matcher(html);
		while (mMeta.find()) {
			Matcher mProperty = property.matcher(mMeta.group());
			Matcher mContent = content.matcher(mMeta.group());
			if (mProperty.find() && mContent.find()) {
				Pattern value = Pattern.compile("\"(.)*\"");
				Matcher mValue = value.matcher(mContent.group());
				if (mValue.find()) {
					String url = mValue.group().substring(1, mValue.group().length()-1).trim();
					try {
						// The og:image URL is resolved against the final link and gets distance 0.
						images.add(new Img(url, -1, -1, finalLink, false, 0, finalLink, imgDomains, null));
					} catch (MalformedURLException e) {
						//continue
					}
				}
				break;
			}
		}
	}

	/**
	 * Override this method for custom scraping.
	 */
	protected void scrape() {
	}

	/** Scrape html and collect images for the story. */
	public boolean finish(){
		// The title is stripped and capped. A 1500-char title becomes its first 1000 chars plus
		// "...", 1003 chars in all.
		title = new StringBuilder(Story.stripHtml(title.toString()).trim());
		if (title.length() > MAX_TITLE_LENGTH)
			title = new StringBuilder(title.toString().substring(0, MAX_TITLE_LENGTH) + "...");
		try {
			Http.HtmlResponse response = Http.getHtmlResponse(link, cookieStore);
			scrapeStatusCode = response.statusLine.getStatusCode();
			scrapeStatusReason = response.statusLine.getReasonPhrase();
			// Only a 200 response whose content type contains "text" is scraped. Anything else is
			// recorded as a download failure.
			if (scrapeStatusCode == 200 && response.getContentType().toLowerCase().contains("text")) {
				pageHtml = response.getString();
				// The language from the page is used only when the feed source does not set one.
				if (!fs.isLangSet())
					isoLang = response.getLangFromHtml();
				// scrape() runs before the image search so that overrides can set the scrape
				// window, scrapedText and scrapedHtml first.
				scrape();
				// For a non-duplicate, a false from setStatus ends finish with false. That skips
				// all image and celebrity steps. Duplicates never make this call.
				if ((status.isDuplicate == StoryStatus.CONFIRMED_NON_DUPLICATE) && !status.sf.setStatus(this, link.getFinalLinkId())) {
					return false;
				}
				// The div-background search replaces the og, anchor and img searches. The
				// feed-html image search below is skipped too.
				if (fs.getDivImg()) {
					//Look for div style background img.
					divImg(pageHtml, link.getFinalLink());
				} else {
					//Do the normal from html image fetch.
					//Search for open graph image to set images list.
					openGraphImage(pageHtml, link.getFinalLink(), fs.getImgDomains(), images);
					// Images are added in order: og:image, then anchor images, then bare img tags.
					getImagesAHref(pageHtml, link.getFinalLink(), link.getFinalLink(), fs.getImgDomains(), scrapeStartPos, scrapeEndPos, cookieStore, images, dimGetter);
					getImagesFromHTML(pageHtml, link.getFinalLink(), scrapeStartPos, scrapeEndPos, link.getFinalLink(), fs.getImgDomains(), images);
				}
			} else {
				getStatus().setDownloadFail(response.statusLine.getStatusCode()+": "+", ContentType: "+response.getContentType()+", "+response.statusLine.getReasonPhrase()+", Url: "+link.getFinalLink());
			}
		} catch (ClientProtocolException e) {
			if (e.getCause() != null)
				getStatus().setDownloadFail(e.toString()+", Cause: "+e.getCause().getMessage());
			else
				getStatus().setDownloadFail(e.toString());
		} catch (IOException e) {
			getStatus().setDownloadFail(e.toString());
		} catch (URISyntaxException e) {
			getStatus().setDownloadFail(e.toString());
		}

		//Find the images from enclosures, meme:content or media:content
		if (mediaUrl != null) {
			try {
				images.add(new Img(mediaUrl, mediaImgWidth, mediaImgHeight, fs.getUrl(), false, 0, link.getFinalLink(), fs.getImgDomains(), null));
			} catch (MalformedURLException e) {
				fs.setLastError("mediaUrl: "+e.toString());
			} catch (URISyntaxException e) {/* Ignore this error.*/}
		}
		if (imageUrl.length() > 0){
			try {
				images.add(new Img(imageUrl.toString(), -1, -1, fs.getUrl(), false, 0, link.getFinalLink(), fs.getImgDomains(), null));
			} catch (MalformedURLException e) {
				fs.setLastError("imageUrl: "+e.toString());
			} catch (URISyntaxException e) {/* Ignore this error.*/}
		}
		if (!fs.getDivImg()) {
			//Get images from the feeder html fields.
			//Put these images after the images found from page scrape.
			try {
				// Feed html is not part of the page, so its window is unbounded and all its images
				// get distance 0. A failure in getting the final link skips the remaining fields.
				getImagesAHref(htmlDescription.toString(), fs.getUrl(), link.getFinalLink(), fs.getImgDomains(), Integer.MIN_VALUE, Integer.MAX_VALUE, cookieStore, images, dimGetter);
				getImagesFromHTML(htmlDescription.toString(), fs.getUrl(), Integer.MIN_VALUE, Integer.MAX_VALUE, link.getFinalLink(), fs.getImgDomains(), images);
				getImagesAHref(htmlSummary.toString(), fs.getUrl(), link.getFinalLink(), fs.getImgDomains(), Integer.MIN_VALUE, Integer.MAX_VALUE, cookieStore, images, dimGetter);
				getImagesFromHTML(htmlSummary.toString(), fs.getUrl(), Integer.MIN_VALUE, Integer.MAX_VALUE, link.getFinalLink(), fs.getImgDomains(), images);
				getImagesAHref(htmlContent.toString(), fs.getUrl(), link.getFinalLink(), fs.getImgDomains(), Integer.MIN_VALUE, Integer.MAX_VALUE, cookieStore, images, dimGetter);
				getImagesFromHTML(htmlContent.toString(), fs.getUrl(), Integer.MIN_VALUE, Integer.MAX_VALUE, link.getFinalLink(), fs.getImgDomains(), images);
			} catch (MalformedURLException e) {
			} catch (URISyntaxException e) {
			}
		}

		//Search for any avatar names or tags in story text.
		if (celebMatcher != null) {
			celebsFound = celebMatcher.Match(title.toString(), getDescription());
			// Ids are joined with commas, for example [3, 7] gives "3,7", and appended to any
			// existing value.
			for (int k=0; k<celebsFound.size(); k++) {
				celebIds += celebsFound.get(k);
				if (k<celebsFound.size()-1)
					celebIds += ",";
			}
		}
		return true;
	}

	private void divImg(String html, String stemUrl) throws IOException {
		Pattern div = Pattern.compile("<(\\s)*div(\\s)(.)*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		int lastFind = 0;

		// Only double-quoted style attributes are read. The background declaration must follow a
		// quote or a ';' and end with ';'. For example, style="color:red; background: url(a.png)
		// no-repeat;" gives a.png.
		Pattern style = Pattern.compile("(\\s)style(\\s)*=(\\s)*\"(.)*?\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern background = Pattern.compile("[\";](\\s)*background(\\s)*:(.)*?;", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern url = Pattern.compile("[: ]url(\\s)*\\((.)*?\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern value = Pattern.compile("\\((.)*\\)", Pattern.DOTALL);
		Matcher mDiv = div.matcher(html);
		while (mDiv.find(lastFind)){
			lastFind = mDiv.end();
			Matcher mStyle = style.matcher(mDiv.group());
			if (mStyle.find()){
				Matcher mBackground = background.matcher(mStyle.group());
				if (mBackground.find()){
					Matcher mUrl = url.matcher(mBackground.group());
					if (mUrl.find()){
						//we have url
						Matcher mValue = value.matcher(mUrl.group());
						if (mValue.find()) {
							String valueText = mValue.group();
							valueText = valueText.substring(1, valueText.length()-1).trim(); //remove parenthesis
							try {
								Img img = new Img(valueText, -1, -1, stemUrl, false, 0, link.getFinalLink(), fs.getImgDomains(), null);
								images.add(img);
							} catch (Exception e) {
								//invalid image and existing image are ignored.
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Pick the longest of the description fields from the feeder, or the scraped text if longer.
	 * @return plain text description
	 */
	public String getDescription() {
		// The result is cached on the first call, so scrapedText must be set before then. Each
		// field must be strictly longer to win, so ties fall through to content. The cap gives at
		// most 1990 + 3 chars.
		if (description == null) {
			String strippedDescription = stripHtml(htmlDescription.toString());
			String strippedSummary = stripHtml(htmlSummary.toString());
			String strippedContent = stripHtml(htmlContent.toString());
			if (strippedDescription.length() > strippedSummary.length() && strippedDescription.length() > strippedContent.length()) {
				if (strippedDescription.length() > MAX_TEXT_LENGTH)
					description = strippedDescription.substring(0,MAX_TEXT_LENGTH)+"...";
				else
					description = strippedDescription;
			} else if (strippedSummary.length() > strippedContent.length()) {
				if (strippedSummary.length() > MAX_TEXT_LENGTH)
					description = strippedSummary.substring(0,MAX_TEXT_LENGTH)+"...";
				else
					description = strippedSummary;
			} else {
				if (strippedContent.length() > MAX_TEXT_LENGTH)
					description = strippedContent.substring(0,MAX_TEXT_LENGTH)+"...";
				else
					description = strippedContent;
			}
			// Overwrite with scrapedText if it is bigger.
			if (scrapedText.length() >= description.length())
				description = scrapedText; 
			description = description.trim();
		}
		return description;
	}

	public String getHtml() {
		/** Get the full story html */
		String result;
		if (scrapedHtml != null) {
			result = scrapedHtml;
		} else {
			// This uses the same strict-length tie rules as getDescription, but on raw html
			// length.
			if (htmlDescription.length() > htmlSummary.length() && htmlDescription.length() > htmlContent.length()) {
				result = htmlDescription.toString();
			} else if (htmlSummary.length() > htmlContent.length()){
				result = htmlSummary.toString();
			} else {
				result = htmlContent.toString();
			}
			// Try Mobolizer if little text found; the text found stays if it gives nothing.
			if (stripHtml(result).length() < 300){
				try {
					String mobolized = Mobolizer.getHtml(link.getFinalLink());
					if (mobolized != null)
						result = mobolized;
				} catch (URISyntaxException | IOException e) {
				}
			}
		}
		Pattern p = Pattern.compile("\\p{Cntrl}"); //Matches unicode control characters.
		// Strip script, style and object tags including the content, and comments.
		result = StringEscapeUtils.unescapeHtml(p.matcher(result).replaceAll("").replaceAll("(?i)<[\\s]*script[\\s][\\w|\\W]*?<[\\s]*/script[\\s]*>", "").replaceAll("(?i)<[\\s]*style[\\s][\\w|\\W]*?<[\\s]*/style[\\s]*>", "").replaceAll("(\\<!--[\\w|\\W]*?-->)", "").replaceAll("(?i)<[\\s]*object[\\w|\\W]*?<[\\s]*/object[\\s]*>", ""));
		return result.replaceAll("&apos;", "'");
	}

	/**
	 * Get the story link and the best image in xml form.
	 * @throws MalformedURLException 
	 * @throws URISyntaxException 
	 */
	public String getLinkXml() throws URISyntaxException, MalformedURLException {
		StringBuilder sb = new StringBuilder();
		sb.append("<links><link fp=\"0\" lp=\"0\" url=\"");
		try {
			sb.append(StringEscapeUtils.escapeXml(link.getFinalLink()));
		} catch (MalformedURLException e) {
			// A malformed final link falls back to the feed's own link.
			sb.append(StringEscapeUtils.escapeXml(link.getRssLink()));
		}
		sb.append("\"/>");

		// Save only the one best image.
		Img img = images.getBestImage(cookieStore, fs.getMaxScrapeDistance(), false);
		if (img != null) {
			imgWidth = img.width;
			imgHeight = img.height;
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
