/*
 * Keeps downloaded images as files in the app's cache directory, named from the URL's hash code
 * and a size code, and hands them out as bitmaps scaled to per-size pixel limits. getScaledBmp is
 * the entry point. It returns the cached target file if it decodes, else scales from a cached
 * larger original, else (when Con allows downloading) fetches the original through getBitmap and
 * writeCache and scales it. The pixel limits are computed once from display metrics in the
 * constructor. removeOldImages deletes files by age until the total size fits under maxSize
 * megabytes.
 */
package com.callelin.feeds;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.callelin.getfeed.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * One instance per process through getInstance; the limits are fixed at construction, so later
 * changes to the display metrics are not picked up.
 */
public final class Cache {
	
	public final static String CACHE_MAX_SIZE = "CACHE_MAX_SIZE";
	/**
	 * Raw pixels: getFile and scale use it unscaled for SIZE_PIVOT, while sizeWidget multiplies it
	 * by density.
	 */
	private static final int maxPivotImgHeightWidth = 240;

	private int sizeWidget;
	private int maxFeedSourceIconHeightWidth;		// icon
	private int maxRowImg;		// thumbnail for ItemView and Story Rows
	private int maxBundleLogoHeightWidth;		// source logo for ItemView
	private int maxStoryImgHeight;	// story image in ItemView
	private int maxStoryImgWidth;	// story image in ItemView
	
	/**
	 * 86,400,000 ms; the largest product used, 7 days, is 604,800,000 and still fits in an int.
	 */
	private static final int ONE_DAY = 1000 * 60 * 60 * 24;

	/**
	 * A field rather than a local because the anonymous FileFilter in removeOldImages reads it on
	 * each pass of the loop.
	 */
	private int curDays;
	private String cachePath;
	private static Cache instance;
	/**
	 * Compared with whole megabytes in removeOldImages; 500 when nothing is stored under
	 * CACHE_MAX_SIZE.
	 */
	private int maxSize; // in MB
	private Random random = new Random();
	
	/**
	 * With density 2.0 this gives icon 64, row 240, logo 192 and widget 480 pixels; the story
	 * limits come from the screen's pixel size instead.
	 */
	private Cache(Context context){
		cachePath = context.getCacheDir().getAbsolutePath() + "/";
		SharedPreferences sp = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
		maxSize = sp.getInt(CACHE_MAX_SIZE, 500);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		maxFeedSourceIconHeightWidth = Math.round(32 * dm.density);		// 32
		maxRowImg = Math.round(120 * dm.density);		// 120
		maxBundleLogoHeightWidth = Math.round(96 * dm.density);	// 96
		maxStoryImgHeight = Math.round(dm.heightPixels * .7f); // 70%
		maxStoryImgWidth = Math.round(dm.widthPixels * .95f); // 95%
		sizeWidget = Math.round(maxPivotImgHeightWidth * dm.density);		// 240
	}
	
	/**
	 * Created on the first call and never replaced, so the context and metrics of that first call
	 * serve for the rest of the process.
	 */
	public final static Cache getInstance(Context context) {
		if (instance == null)
			instance = new Cache(context);
		return instance;
	}

	/**
	 * Adds the lengths of the entries directly in the cache directory, without descending; if the
	 * directory cannot be listed the result is 0.
	 */
	public long size() {
		File dir = new File(cachePath);
		File[] files = dir.listFiles();
		if (files != null) {
			long res = 0;
			for (File file : files) {
				res += file.length();
			}
			return res;
		} else {
			return 0;
		}
	}

	/**
	 * Expects a four-character extension: "123.img" with 120 and 120 becomes "123_120_120.img".
	 */
	private String ScaledFileName(String oldFileName, int mx, int my){
		String fp = oldFileName.substring(0, oldFileName.length()-4);
		String rp = oldFileName.substring(oldFileName.length()-4, oldFileName.length());
		return fp+"_"+mx+"_"+my+rp;
	}
	
	/**
	 * Maps a URL and size code to "<hashCode>.<size>" in the cache directory without creating the
	 * file, so callers must check exists(). The same URL and size always give the same name.
	 */
	public File getFile(String url, int size)  throws FileNotFoundException{
		
		if (url == null){
			throw new FileNotFoundException("url is null");
		}

		int mx, my;
		// Any size other than these uses the density-scaled widget size.
		switch (size){
		case ImgLdr.SIZE_STORY_IMAGE: // full size
			mx = maxStoryImgWidth;
			my = maxStoryImgHeight;
			break;
		case ImgLdr.SIZE_ROW_IMAGE: // item._thumb and row._thumb
			mx = maxRowImg;
			my = maxRowImg;
			break;
		case ImgLdr.SIZE_BUNDLE_LOGO: // feedsource.logo
			mx = maxBundleLogoHeightWidth;
			my = maxBundleLogoHeightWidth;
			break;
		case ImgLdr.SIZE_ICON: // feedsource.icon
			mx = maxFeedSourceIconHeightWidth;
			my = maxFeedSourceIconHeightWidth;
			break;
		case ImgLdr.SIZE_PIVOT: // Pivot view
			mx = maxPivotImgHeightWidth;
			my = maxPivotImgHeightWidth;
			break;
		default:
			mx = sizeWidget;
			my = sizeWidget;
		}
		   
		// hashCode can be negative, giving names such as "-42.img", which are still valid file
		// names.
		int oldFileNameHashCode = url.hashCode();
		
		String cFile = cachePath + oldFileNameHashCode + ".img";
		String nFile = cachePath + oldFileNameHashCode + "." + size;

		String cFileScaled = ScaledFileName(cFile, mx, my);

		File oldFile = new File(cFileScaled);
		File newFile = new File(nFile);
		
		// migrate files cached under the old naming scheme
		if (oldFile.exists()){
			oldFile.renameTo(newFile);
		} 
		return newFile;
	}    

	public File getIconFile(Utils.Feedsource feedSource) throws FileNotFoundException {
		if (feedSource == null || feedSource.getIcon() == null) {
			throw new FileNotFoundException("url is null");
		}

		return getFile(feedSource.getIcon(), ImgLdr.SIZE_ICON);
	}

	public boolean isImageCached(FeedItem feedItem) throws FileNotFoundException {
		if (feedItem == null || feedItem.getImage() == null || feedItem.getImage().url == null) {
			throw new FileNotFoundException("url is null");
		}

		return getFile(feedItem.getImage().url, ImgLdr.SIZE_STORY_IMAGE).exists();
	}

	private void writeCache(File targetFile, HttpEntity entity)
			throws IOException {
		// The temporary sibling is the target path plus a number from 0 to 9999 and "-temp"; it is
		// synced before the rename, so the target name only receives complete bytes.
		File tempFile = new File(targetFile.getAbsolutePath()
				+ Integer.toString(random.nextInt(10000)) + "-temp");
		try (FileOutputStream out = new FileOutputStream(tempFile)) {
			entity.writeTo(out);
			out.flush();
			out.getFD().sync();
		}
		tempFile.renameTo(targetFile);
	}

	public int getMaxSize(){
		return maxSize;
	}
	
	/**
	 * The field changes at once; the preference is committed on a minimum-priority thread so the
	 * caller does not wait for the disk write.
	 */
	public void setMaxSize(int maxSize, final SharedPreferences sp){
		this.maxSize = maxSize;
		Thread thread = new Thread(){
			@Override
			public void run() {
				SharedPreferences.Editor e = sp.edit();
				e.putInt(CACHE_MAX_SIZE, maxSize);
				e.commit();
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Each pass first checks the size, then deletes files older than curDays days, from 7 down to
	 * 0. For example, at 600 MB with a 500 MB limit it deletes files older than 7 days and
	 * rechecks, then 6, and so on. The 0-day pass removes every file with any age.
	 */
	public void removeOldImages() {
		// Remove files older than 7 days, and if still over limit, delete 6, etc. down to 0 day keep
		curDays = 7;
		while (curDays >= 0) {
			// Integer division: 500.9 MB counts as 500, which is within a 500 MB limit.
			if (size() / (1024 * 1024) <= maxSize){
				return;
			}
			
			FileFilter filter = new FileFilter() {
				// Captured when each pass builds its filter, so every file in a pass is judged
				// against the same instant.
				long now = System.currentTimeMillis();

				@Override
				public boolean accept(File pathname) {
					return now - pathname.lastModified() > curDays * ONE_DAY;
				}
			};

			try {
				File dir = new File(cachePath);
				File[] files = dir.listFiles(filter);
				if (files != null) {
					for (File f : files) {
						f.delete();
					}
				}
			} catch (Throwable ignore) {
			}
			curDays--;
		}
	}

	/**
	 * Downloads the image for a size that is fetched directly, stores it at getFile's path, then
	 * rescales that file in place.
	 */
	private Bitmap getBitmap(String picUrl, int size) throws URISyntaxException, IOException  { 

		Bitmap bmp;
		URI uri;
		
		// Row thumbs, icons and widget pictures are only ever made by scaling a larger download,
		// never fetched directly.
		switch (size){
		case ImgLdr.SIZE_ROW_IMAGE:
		case ImgLdr.SIZE_ICON:
		case ImgLdr.SIZE_WIDGET:
			throw new IOException("Not the largest size"); 
		default:
			File file = getFile(picUrl, size);
			HttpGet httpget;
			// A '%' is taken to mean the URL is already percent-encoded; otherwise the
			// multi-argument URI constructor quotes illegal characters such as spaces.
			if (picUrl.contains("%")) {
				httpget = new HttpGet(picUrl);   // already encoded
			} else {
				URL myUrl = new URL(picUrl);
				uri = new URI(myUrl.getProtocol(), myUrl.getUserInfo(), myUrl.getHost(),myUrl.getPort(),myUrl.getPath(),myUrl.getQuery(),myUrl.getRef());           	
				httpget = new HttpGet(uri);
			}

			HttpParams httpParams = new BasicHttpParams();
			// 5 seconds to connect and 10 seconds between reads.
			HttpConnectionParams.setConnectionTimeout(httpParams,	5000); 
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			HttpProtocolParams.setUserAgent(httpParams, "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.3) Gecko/20100401 Firefox/3.6.3");
			   
			DefaultHttpClient http = new DefaultHttpClient(httpParams);
			HttpResponse response = http.execute(httpget);
			// Only exactly 200 is accepted; the status line becomes the exception message.
			if (response.getStatusLine().getStatusCode() != 200){
				throw new IOException(response.getStatusLine().toString());
			}
			writeCache(file, response.getEntity());
			// Scales to this size's limits; the result is null and the file deleted if the
			// download does not decode.
			bmp = scale(file, file, size);
		}
		return bmp;
	}
	
	/**
	 * Row images and widget pictures are derived from the story image, and icons from the pivot
	 * image. Bundle logos, pivot and story images are their own original, so targetFile and orFile
	 * are the same path.
	 */
	public Bitmap getScaledBmp(String urlOriginalFile, int pSize, Context context) throws URISyntaxException, IOException {
		
		if (urlOriginalFile == null)
			throw new FileNotFoundException("Url to LoadScaledBmpFromFile is null");

		Bitmap bmp;
		File targetFile;
		File orFile;
		int orSize = ImgLdr.SIZE_STORY_IMAGE;
		switch (pSize){
		case ImgLdr.SIZE_ROW_IMAGE: // thumbs on Story View and Item View
			orFile = getFile(urlOriginalFile, ImgLdr.SIZE_STORY_IMAGE);
			targetFile = getFile(urlOriginalFile, ImgLdr.SIZE_ROW_IMAGE);
			orSize = ImgLdr.SIZE_STORY_IMAGE;
			break;
		case ImgLdr.SIZE_BUNDLE_LOGO: // source logo on Item view top
			orFile = getFile(urlOriginalFile, ImgLdr.SIZE_BUNDLE_LOGO);
			targetFile = orFile;
			orSize = ImgLdr.SIZE_BUNDLE_LOGO;
			break;
		case ImgLdr.SIZE_ICON: // icon on source view (Explorer)
			orFile = getFile(urlOriginalFile, ImgLdr.SIZE_PIVOT);
			targetFile = getFile(urlOriginalFile, ImgLdr.SIZE_ICON);
			orSize = ImgLdr.SIZE_PIVOT;
			break; 
		case ImgLdr.SIZE_PIVOT: // Pivot view
			orFile = getFile(urlOriginalFile, ImgLdr.SIZE_PIVOT);
			targetFile = orFile;
		    orSize = ImgLdr.SIZE_PIVOT;	
			break; 
		case ImgLdr.SIZE_WIDGET: // thumbs on Photos view
			orFile = getFile(urlOriginalFile, ImgLdr.SIZE_STORY_IMAGE);
			targetFile = getFile(urlOriginalFile, ImgLdr.SIZE_WIDGET);
			orSize = ImgLdr.SIZE_STORY_IMAGE;
			break;
		case ImgLdr.SIZE_STORY_IMAGE: // previously cached full sized image
		default:
			orFile = getFile(urlOriginalFile, ImgLdr.SIZE_STORY_IMAGE);
			targetFile = orFile;
			orSize = ImgLdr.SIZE_STORY_IMAGE;
		}
			
		if (targetFile.exists()) {
			bmp = BitmapFactory.decodeFile(targetFile.getAbsolutePath());
			if (bmp != null) {
				// Touch the file so it does not get deleted from the cache
				targetFile.setLastModified(System.currentTimeMillis());
				return bmp;
			} else {
				// corrupted file
				targetFile.delete();
			}
		}

		// Check if original file exists - getScaledBmp
		if (!targetFile.equals(orFile) && orFile.exists()) {
			bmp = scale(orFile, targetFile, pSize);	
		}
		else if (!Con.getInstance(context).canDl(context)) {
			bmp = null;
		} 
		else if (targetFile.equals(orFile)) {
		   bmp = getBitmap(urlOriginalFile,orSize);
		}
		else {
			// The returned bitmap is discarded; scale reads the stored original back from disk.
			getBitmap(urlOriginalFile,orSize); // Download the original file
			bmp = scale(orFile, targetFile, pSize);
		}
		return bmp;
	}	
		
	
	// Scale Down
	private Bitmap scale (File orFile, File targetFile, int size) throws IOException{
		Bitmap bitmap;
		boolean isThumb = false;
		int mx, my;
		// The same limits per size code as getFile.
		switch (size){
		case ImgLdr.SIZE_STORY_IMAGE:
			mx = maxStoryImgWidth;
			my = maxStoryImgHeight;
			break;
		case ImgLdr.SIZE_ROW_IMAGE:
			mx = maxRowImg;
			my = maxRowImg;
			isThumb = true;
			break;
		case ImgLdr.SIZE_BUNDLE_LOGO:
			mx = maxBundleLogoHeightWidth;
			my = maxBundleLogoHeightWidth;
			break;
		case ImgLdr.SIZE_ICON:
			mx = maxFeedSourceIconHeightWidth;
			my = maxFeedSourceIconHeightWidth;
			break;
		case ImgLdr.SIZE_PIVOT: // Pivot view
			mx = maxPivotImgHeightWidth;
			my = maxPivotImgHeightWidth;
			break;
		default:
			mx = sizeWidget;
			my = sizeWidget;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(orFile.getAbsolutePath(),options);
        // For 1600x1200 into 120x120 this gives 13 and 10, so 13; the decoder may round it down to
        // a power of two, and 0 for small images decodes at full size.
        int widthSample = options.outWidth / mx;
        int heightSample = options.outHeight / my;
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(widthSample, heightSample);
        Bitmap origbmp = BitmapFactory.decodeFile(orFile.getAbsolutePath(),options);
        		
		if (origbmp == null){
			orFile.delete();
			bitmap = null;
		} else {
			int width = origbmp.getWidth();
			int height = origbmp.getHeight();
			
			// Thumbnails are always rescaled, possibly enlarged, to fill the square; other sizes
			// are only shrunk to fit inside the box.
			if (isThumb || height > my || width > mx) { // Adjust size
				float hs = (float) my / height;
				float ws = (float) mx / width;
				float s;
				if (isThumb) {
					// max makes the shorter side reach the limit so the square is fully covered
					// before cropping.
					s = Math.max(hs, ws);
				} else {
					s = Math.min(hs, ws);
				}
				bitmap = Bitmap.createScaledBitmap(origbmp, Math.round(width * s), Math.round(height * s), true);

				if (isThumb) {
					// crop pixels to form a square image
					int xPixelsToCrop = 0;
					int yPixelsToCrop = 0;
					if (hs > ws) {
						// For 400x300 into 120: hs 0.4, ws 0.3, s 0.4, scaled 160x120, crop 20
						// from each side to get 120x120.
						xPixelsToCrop = Math.round(((width - mx / s) * s) / 2);
					} else {
						// For 300x400: s 0.4, scaled 120x160, crop 40, taken only from the bottom
						// because the y offset is 0.
						yPixelsToCrop =  Math.round((height - my / s) * s);
					}
					bitmap = Bitmap.createBitmap(bitmap, xPixelsToCrop, 0, bitmap.getWidth() - 2 * xPixelsToCrop, bitmap.getHeight() - yPixelsToCrop, null, true);
				}
			}
			else { // scale does not need to be reduced - just save it since it is already small enough
				bitmap = origbmp;
			}
			try (FileOutputStream out = new FileOutputStream(targetFile)) {
				// PNG is lossless, so the quality hint is ignored; it keeps transparency.
				bitmap.compress(Bitmap.CompressFormat.PNG, 9, out); // picture and transparency allowed
			}
		}
		
		return bitmap;
	}
}
