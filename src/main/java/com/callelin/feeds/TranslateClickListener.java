/*
 * Turns a feed item into a local HTML page prepared for in-page translation and opens it in the
 * app's browser view. On click, once the connection check allows downloading, a background thread
 * does the work. It picks the story language, points image tags at cached files and fills the
 * placeholders of a page template. It writes the page to translate-temp.html in the cache
 * directory, then asks mth.sf on the UI thread to browse it from the clicked view's centre. Every
 * click overwrites the same file.
 */
package com.callelin.feeds;

import android.text.TextUtils;
import android.view.View;

import com.callelin.getfeed.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslateClickListener implements View.OnClickListener {
    private FeedItem fi;
    private Mth mth;

    public TranslateClickListener(FeedItem fi, Mth mth) {
	this.fi = fi;
	this.mth = mth;
    }

    private Pattern imgPattern = Pattern.compile( "<[\\s]*?img[\\s].*?src[\\s]*?=[\\s]*?[\"|'](.*?)[\"|'].*?>", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    @Override
    public void onClick(final View v) {
	if (mth.con.canDl(mth, Con.ALERT_WARN)) {
	    new Thread(){
		public void run(){
		    try{
			final Utils.Feedsource fs = fi.getFs();
			if (fs!=null) {
			    String curLang;
			    // The language comes from the feed source, then from the first celebrity of a
			    // status item, and otherwise defaults to "en".
			    if (fs.getLang()!=null)
				curLang = fs.getLang();
			    else if (fi instanceof StatusItem && fi.getCelebs().length>0
				    && fi.getCelebs()[0].getLang()!=null)
				curLang = fi.getCelebs()[0].getLang();
			    else curLang = "en";
			    
			    File file = new File(mth.getCacheDir()+"/translate-temp.html");
			    
			    String title = (fi.title!=null)?TextUtils.htmlEncode(fi.title):"";
			    String mainImage = "";
			    boolean mainImageExists = false;
			    // mainImageExists is set whenever the item has an image URL, even when its cached
			    // file is missing, so body tags with that URL are still dropped below.
			    if (fi.getImage()!=null && fi.getImage().url!=null) {
				File imgFile = Cache.getInstance(mth).getFile(fi.getImage().url.trim(), ImgLdr.SIZE_STORY_IMAGE);
				if (imgFile.exists()) {
				    mainImage = "<img src=\"file://"+imgFile.getAbsolutePath()+"\" /><p/>";
				}
				mainImageExists = true;
			    }
			    // The screen width converted to density-independent units, minus 20, becomes the
			    // image max-width. For example, 1080 px at density 3 gives 360 - 20 = 340.
			    int width = Math.round(mth.getWindowManager().getDefaultDisplay().getWidth()/mth.getResources().getDisplayMetrics().density) - 20;
			    
			    Matcher m;
			    // Images are taken from the text when it is non-blank, otherwise from the
			    // synopsis.
			    if ( fi.text!=null && !fi.text.trim().equals("")) {
				m = imgPattern.matcher(fi.text);
			    } else {
				m = imgPattern.matcher(fi.synopsis);
			    }
			    StringBuffer sb = new StringBuffer();
			    // Each img tag becomes a tag pointing at its cached file. It is removed when no
			    // cached file exists or when its src equals the main image URL. All other markup
			    // is copied unchanged.
			    while (m.find()) { 
				String replacementText;
				if (mainImageExists && m.group(1).trim().equalsIgnoreCase(fi.getImage().url.trim()))
				    replacementText = "";
				else {
				    File imgFile = Cache.getInstance(mth).getFile(m.group(1).trim(), ImgLdr.SIZE_STORY_IMAGE);
				    if (imgFile.exists()) {
					replacementText = "<img src=\"file://"+imgFile.getAbsolutePath()+"\" />";
				    } else replacementText = "";
				}
				// quoteReplacement keeps any $ or backslash in the file path from being read as a
				// group reference.
				m.appendReplacement(sb, Matcher.quoteReplacement(replacementText));
			    }
			    m.appendTail(sb); 

			    String iconUrl = "";
			    if (fs.getIcon()!=null) {
				File imgFile = Cache.getInstance(mth).getIconFile(fs);
				if (imgFile.exists()) {
				    iconUrl = "<img src=\"file://"+imgFile.getAbsolutePath()+"\" />";
				} else iconUrl = "";
			    } else iconUrl = "";

			    try (FileWriter fw = new FileWriter(file)) {
				    // Each placeholder name is replaced at its first occurrence only. Values taken
				    // from the item pass through quoteReplacement so that $ and backslash in them
				    // stay literal.
				    fw.append(TRANSLATE_PAGE
					    .replaceFirst(MAX_WIDTH, Integer.toString(width))
					    .replaceFirst(STORY_LANG_CODE, curLang)
					    .replaceFirst(STORY_HEADLINE, Matcher.quoteReplacement(title))
					    .replaceFirst(STORY_MAIN_IMAGE, Matcher.quoteReplacement(mainImage))
					    .replaceFirst(STORY_BODY, Matcher.quoteReplacement(sb.toString()))
					    .replaceFirst(STORY_FS_ICON, Matcher.quoteReplacement(iconUrl))
					    .replaceFirst(STORY_BYLINE, Matcher.quoteReplacement(TextUtils.htmlEncode(fs.getName()+"  ---  "+fi.getAge(mth)))));
			    }

			    final String url = "file://"+file.getAbsolutePath();
			    // The vertical centre adds the parent's top to the view's own offset, while the
			    // horizontal centre uses only the view's left. Both values go to browse as the tap
			    // point.
			    final float top = ((View)v.getParent()).getTop() + v.getTop() + v.getHeight()/2;
			    final float left = v.getLeft() + v.getWidth()/2;
			    mth.runOnUiThread(new Runnable() { public void run() {
				mth.sf.browse(url, left, top);
			    }});
			}
		    }catch(IOException e){}
		}
	    }.start();
	}
    }

    private static final String STORY_HEADLINE = "STORY_HEADLINE";
    private static final String STORY_BYLINE = "STORY_BYLINE";
    private static final String STORY_MAIN_IMAGE = "STORY_MAIN_IMAGE";
    private static final String STORY_BODY = "STORY_BODY";
    private static final String MAX_WIDTH = "MAX_WIDTH";
    private static final String STORY_LANG_CODE = "STORY_LANG_CODE";
    private static final String STORY_FS_ICON = "STORY_FS_ICON";

    /**
     * Page template whose placeholder names onClick fills in. The page loads the Google Translate
     * element script and passes it the story language as pageLanguage.
     */
    private static final String TRANSLATE_PAGE = 
	"<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>"
	+"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
	+"<style type=\"text/css\">"
	+"h2 {color:gray;}"
	+"byline {color:blue;font-style:italic;}"
	+"img {max-width:MAX_WIDTH"+"px;}"
	+"</style><script>"
	+"function googleTranslateElementInit() {"
	+"new google.translate.TranslateElement({pageLanguage: '"+STORY_LANG_CODE+"'"
	+"});}</script><script src=\"http://translate.google.com/translate_a/element.js?cb=googleTranslateElementInit\"></script>"
	+"</head><body><h2>"+STORY_HEADLINE+"</h2><p/>"+STORY_MAIN_IMAGE+"<div>"+STORY_BODY+"</div>"
	+"<byline>"+STORY_FS_ICON+STORY_BYLINE+"</byline></body></html>";

}
