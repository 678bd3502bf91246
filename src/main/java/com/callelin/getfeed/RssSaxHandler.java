/*
 * Turns a streamed RSS or Atom document into stored stories. startElement opens a Story from the
 * status factory for each item or entry and copies link, enclosure and img attributes into it.
 * characters routes text by the current tag and the tag stack, and endElement finishes the story
 * and decides whether it is inserted, updated or used to refresh sources. The feed source receives
 * the language, the prefer-guid flag and the last error. AllImages tallies image URLs as stories
 * finish, and store subtracts that tally from each story.
 */
package com.callelin.getfeed;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Stack;

import org.apache.http.client.CookieStore;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for RSS and Atom feeds: builds one Story per item or entry, finishes it, and stores
 * it. The first finished story is held back until a second finishes, so both are checked against
 * the shared image counts, or until the feed ends.
 */
public class RssSaxHandler extends DefaultHandler 
{
	private Utils.Feedsource fs;
	private Utils.MyLogger logger;
	private Utils.Updater updater;
	private Utils.StatusFactory sf;
	private CookieStore cookieStore;
	private Story story;
	private Story deferredStory;
	private CelebMatcher celebMatcher;
	private AllImages allImages = new AllImages();
	private int totalFinished = 0;
	/**
	 * Name of the most recently opened element; it is not reset on close, so text after a closing
	 * tag is still routed by the last opened tag.
	 */
	private String curTag = "";
	/**
	 * Non-null only between a language start tag and its end tag.
	 */
	private StringBuilder sbLang;
	private Stack<String> tagStack = new Stack<String>();
	/**
	 * Makes the guid comparison in preferGuid run at most once per parse.
	 */
	private boolean preferGuidChecked = false;

	public RssSaxHandler(Utils.MyLogger logger, Utils.Updater updater, Utils.StatusFactory sf, Utils.Feedsource fs, 
			CookieStore cookieStore, CelebMatcher celebMatcher) {
		this.logger = logger;
		this.updater = updater;
		this.sf = sf;
		this.fs = fs;
		this.cookieStore = cookieStore;
		this.celebMatcher = celebMatcher;
	}

	/**
	 * Only an error whose message contains both undeclared-entity phrases is swallowed; any other
	 * fatal error is rethrown and stops the parse.
	 */
	public void fatalError (SAXParseException e) throws SAXException {	
		if (!e.getMessage().contains("The entity") || !e.getMessage().contains("was referenced, but not declared"))
			throw e; // otherwise ignore
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
	{
		// Uses the qualified name when the parser supplies one, else the local name, so prefixed
		// tags such as dc:language compare as written.
		if (!qName.equals(""))
			curTag = qName;
		else
			curTag = localName;
		tagStack.push(curTag);
		// The first xml:lang seen sets the language; later ones are ignored once it is set.
		if (attributes.getValue("xml:lang") != null) {
			if (!fs.isLangSet())
				fs.setLanguage(attributes.getValue("xml:lang").trim());
		}
		if (curTag.equalsIgnoreCase("language") || curTag.equalsIgnoreCase("dc:language")) {
			sbLang = new StringBuilder();
		} else if (curTag.equals("item") || curTag.equals("entry")) {
			// Link, img and enclosure handling below all require a story, so those elements
			// outside an item or entry are skipped.
			story = sf.getNewStory(fs, cookieStore, logger, celebMatcher); 							// start new story
		} else if (curTag.equals("link") && attributes.getValue("href") != null && story != null) {	// Atom <link rel="alternate" href="...
			if (attributes.getValue("rel") == null ||
					attributes.getValue("rel").equalsIgnoreCase("alternate"))
				story.link.setAttribLink(attributes.getValue("href"));		
			else if (attributes.getValue("rel").equalsIgnoreCase("enclosure")) {
				story.mediaUrl = attributes.getValue("href");
				// A missing attribute makes parseInt throw, which resets both values. For example,
				// height="300" with no width gives -1 for both.
				try {
					story.mediaImgHeight = Integer.parseInt(attributes.getValue("height"));
					story.mediaImgWidth = Integer.parseInt(attributes.getValue("width"));
				} catch (Exception ee) {
					story.mediaImgHeight = -1;
					story.mediaImgWidth = -1;
				}
			}
		} else if (curTag.equalsIgnoreCase("img") && attributes.getValue("src") != null && story != null) {
			// Unlike enclosures, img width and height fall back to -1 independently.
			int width = -1;
			if (attributes.getValue("width") != null)
				try {
					width = Integer.parseInt(attributes.getValue("width"));
				} catch (NumberFormatException ee) {}
			int height = -1;
			if (attributes.getValue("height") != null)
				try {
					height = Integer.parseInt(attributes.getValue("height"));
				} catch (NumberFormatException ee) {}
			try {
				story.images.add(new Img(attributes.getValue("src"), width, height, fs.getUrl(), false, 0, null,
								fs.getImgDomains(), null));
			} catch (MalformedURLException e) {
				// invalid img src, skip it
			}
		} else if ((curTag.equalsIgnoreCase("enclosure") || curTag.equalsIgnoreCase("media:content")) && story != null) {
			story.mediaUrl = attributes.getValue("url");
			try {
				story.mediaImgHeight = Integer.parseInt(attributes.getValue("height"));
				story.mediaImgWidth = Integer.parseInt(attributes.getValue("width"));
			} catch (Exception ee) {
				story.mediaImgHeight = -1;
				story.mediaImgWidth = -1;
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) 
	{
		String tag;
		// Popped before anything else, so tagStack depth matches the open elements seen by
		// characters.
		tagStack.pop();
		if (!qName.equals(""))
			tag = qName;
		else
			tag = localName;
		if ((tag.equalsIgnoreCase("language") || tag.equalsIgnoreCase("dc:language")) && sbLang != null) {
			// Text from a language element overrides any language already set, including one set
			// from xml:lang.
			fs.setLanguage(sbLang.toString().trim());
			sbLang = null;	// clean up
		}
		if (story != null)
		{		
			if (tag.equals("item") || tag.equals("entry"))
			{
				try {
					// The first item seen becomes deferredStory. On the second item, preferGuid
					// compares the pair once, and the first story is then finished again with
					// preferGuid set; it is counted only if it had not finished before.
					if(deferredStory == null)
						deferredStory = story;
					else if(!preferGuidChecked && preferGuid(story, deferredStory))
					{
						fs.setPreferGuid(true);
						deferredStory.link.preferGuid = true;
						story.link.preferGuid = true;
						sf.setStatus(deferredStory, 0);
						// The counter only moves when no story had finished yet. If the first
						// story failed to finish but succeeds with preferGuid set, it becomes the
						// first finished story.
						if(deferredStory.status.needsFinishing(totalFinished) && deferredStory.finish() && totalFinished == 0){
							totalFinished++;
							for (int i = 0; i < deferredStory.images.count(); i++)
								allImages.add(deferredStory.images.getUrl(i));
						}
					}
					sf.setStatus(story, 0);
					// A story that needs no finishing, or whose finish returns false, only
					// triggers a source update when sourcesNeedUpdate is nonzero.
					if (story.status.needsFinishing(totalFinished) && story.finish()) {
						if (!fs.isLangSet()) {
							fs.setLanguage(story.isoLang);
						}
						totalFinished++;
						for (int i = 0; i < story.images.count(); i++)
							allImages.add(story.images.getUrl(i));
						logger.log(Utils.MyLogger.EVT_RSSFEED_AFTER_STORY_FINISH, story);
						// Trace: at the first finish the story is held and the method returns
						// early. At the second finish the held story is stored, then the current
						// one. From the third on, only the current story is stored.
						switch(totalFinished)
						{
						case 2:
							store(deferredStory);
							break;
						case 1:
							// first finished story is held back until the second one is done
							deferredStory = story;
							story = null;
							return;
						} 
						store(story);
					} else if (story.status.sourcesNeedUpdate() != 0)
						updater.updateSources(story);
				} catch (Exception e) {
					// The error is recorded and the story dropped, but parsing continues with the
					// next item.
					fs.setLastError(e.toString());
				}
				story = null;	// Clean up
			}
		}
	}
	
	@Override
	public void endDocument()
	{
		// A feed where only one story finished still stores the story held back.
		if (totalFinished == 1) {
			try {
				// With zero finished there is nothing to store, and with two or more the held
				// story was already stored at the second finish.
				store(deferredStory);
			} catch (Exception e) {
				fs.setLastError(e.toString());
			}
		}
	}

	/** Drops the images shared with other stories, then inserts a new story or updates a changed one. */
	private void store(Story s) throws Exception
	{
		s.images.eliminate(allImages);
		// Unconfirmed stories and duplicates that need no update are neither inserted nor updated.
		if (s.status.isDuplicate == StoryStatus.CONFIRMED_NON_DUPLICATE)
			updater.insertDb(s);				// insert story & images into DB
		else if (s.status.isDuplicate == StoryStatus.CONFIRMED_DUPLICATE && s.status.storyNeedsUpdate)
			updater.updStory(s);
	}

	public void characters(char[] ch, int start, int length) 
	{
		if ((curTag.equalsIgnoreCase("language") || curTag.equalsIgnoreCase("dc:language")) && sbLang != null) {
			// Appended because the parser may deliver one text node in several chunks.
			sbLang.append(ch, start, length);
		}
		if (story != null) {			
			if (curTag.equals("updated")) {	// only <updated> directly under the entry
				// Depth 3 matches feed, entry and updated, so an updated element nested deeper
				// inside the entry is ignored.
				if (tagStack.size() == 3)
					story.addChunk(ch, start, length, curTag);
			} else if (tagStack.size() > 1 && tagStack.get(tagStack.size() - 2).equals("image")) {
				if (curTag.equals("url"))
					story.imageUrl.append(ch, start, length);
			} else
				story.addChunk(ch, start, length, curTag);
		}
	}
	
	private boolean preferGuid(Story story1, Story story2) {
		boolean b = false;
		if (story1 == null || story2 == null)
			return false;
		// Set before the comparison, so a thrown URL exception still uses up the single check.
		preferGuidChecked = true;
		try {
			// True when both stories share the same old id but differ in their guid-derived ids,
			// meaning the old id cannot tell them apart.
			if (story1.link.getOldId() == story2.link.getOldId() && story1.link.getIdFromGuid() != story2.link.getIdFromGuid())
				b = true;
		} catch (MalformedURLException e) {
			// ignore
		} catch (URISyntaxException e) {
			// ignore
		}
		return b;
	}
	
    public static final class AllImages {
        private ArrayList<ImageWithCount> list = new ArrayList<ImageWithCount>();
        
        /**
         * URLs match case-insensitively by a linear scan. A repeat increments the existing entry
         * rather than adding a second one.
         */
        public void add(String imgUrl) {
        	boolean found = false;
        	for (ImageWithCount imgWithCount : list) {
        		if (imgWithCount.imgUrl.equalsIgnoreCase(imgUrl)) {
        			imgWithCount.count++;
        			found = true;
        			break;
        		}
        	}
        	if (!found)
            	list.add(new ImageWithCount(imgUrl));
        }
        
        public ImageWithCount get(int index) {
        	return list.get(index);
        }
        
        public int size() {
        	return list.size();
        }
        
        public void clear() {
        	list.clear();
        }
    }
	
    public static final class ImageWithCount {
    	String imgUrl;
    	/**
    	 * Starts at 1 because an entry is created at the first occurrence of its URL.
    	 */
    	int count = 1;
    	
    	ImageWithCount(String imgUrl) {
    		this.imgUrl = imgUrl;
    	}
    }
}
