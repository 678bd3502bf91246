/*
 * Loads scaled bitmaps through Cache off the UI thread and shows them in ImageViews, dialog icons
 * and inline drawables inside text. For an ImageView, each request becomes a PhotoToLoad and the
 * view is tagged with its URL, or with its custom source when there is no URL. The request goes
 * into a shared queue guarded by its own lock, and a PhotoTask is started for it. Each PhotoTask
 * takes one queued entry, and after posting its result it starts another task while entries
 * remain. The view's tag is checked before loading, after loading and again on the UI thread, so a
 * view that was recycled for another image keeps the newer request.
 */
package com.callelin.feeds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import com.callelin.getfeed.Http;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.RejectedExecutionException;

/**
 * Loads icons and images asynchronously from the Cache into ImageViews and inline drawables.
 */
public final class ImgLdr 
{
	/**
	 * Example: on a 1080x1920 screen the limits are 1344 px high (70%) and 1026 px wide (95%).
	 */
	public int
			maxStoryImgHeight,
			maxStoryImgWidth;

	/**
	 * These size codes are passed to cache.getScaledBmp to choose the scale.
	 */
	public final static int
			SIZE_STORY_IMAGE = 0,
			SIZE_ROW_IMAGE = 1,
			SIZE_BUNDLE_LOGO = 2,
			SIZE_ICON = 3,
			SIZE_PIVOT = 5,
			SIZE_WIDGET = 6;
	
	private DisplayMetrics displayMetrics;
	
	private Cache cache;
	
	/** Wrapper class for the queue, holds which ImageView to load into. */
	private static class PhotoToLoad 
    {
        public int size;
		public String  picUrl;
		public WeakReference<ImageView> imageView;
        public WeakReference<Pivot.CustomSource> customSource;

		/** ctor for imgLdr.DisplayImage(fi...) */
        public PhotoToLoad(FeedItem fi, ImageView iv, int size) 
        		throws FileNotFoundException
        {
        	if (fi.getImage() == null)
        		throw new FileNotFoundException("picUrl is null");
        	picUrl = fi.getImage().url;
        	this.size = size;
        	// The tag records which image the view currently wants. A later request on the same
        	// view replaces it, which makes this request stale.
        	iv.setTag(new String(picUrl));
        	imageView = new WeakReference<>(iv);
        }
        
		/** ctor for imgLdr.DisplayIcon(pivot...) */
        public PhotoToLoad(Object pivot, ImageView iv, boolean getIcon) 
        		throws FileNotFoundException
        {
        	// MoboFeedsource is tested before Pivot. When getIcon is false and the pivot is not a
        	// Source, picUrl stays null.
        	if (getIcon) {
	        	if (pivot instanceof SO.DbFeedsource.MoboFeedsource)
	            { 
	        		picUrl = ((SO.DbFeedsource.MoboFeedsource)pivot).getIcon();
	        		size = SIZE_ICON;
	        	}
	        	else if (pivot instanceof Pivot) { 
	        		picUrl = ((Pivot)pivot).getIcon();
	        		size = SIZE_PIVOT;
	        	}
        	}
        	else if (pivot instanceof Pivot.Source) {
        		picUrl = ((Pivot.Source)pivot).getLogo();
        		size = SIZE_BUNDLE_LOGO;
        	}
           	// A missing URL is allowed only for a CustomSource. In that case the view is tagged
           	// with the WeakReference object itself, which PhotoTask compares by identity.
           	if (picUrl == null) {
           		if (pivot instanceof Pivot.CustomSource) {
            		customSource = new WeakReference<>((Pivot.CustomSource)pivot);
            		iv.setTag(customSource);
           		}
           		else
            		throw new FileNotFoundException("Pivot.getIcon is null");
           	}
       		else
               	iv.setTag(new String(picUrl));
           	imageView = new WeakReference<>(iv);
        }

        /** ctor for imgLdr.DisplayImage(url...) */
        public PhotoToLoad(String url, ImageView iv, int size)
        		throws FileNotFoundException
        {
        	picUrl = url;
        	this.size = size;
        	iv.setTag(new String(picUrl));
        	imageView = new WeakReference<>(iv);
        }
    }
    
	/** queue of pending loads, processed one at a time by PhotoTask */ 
    private LinkedList<PhotoToLoad> photosToLoad = new LinkedList<>();

	public ImgLdr(Context context) 
	{
		cache = Cache.getInstance(context);
		
		displayMetrics = context.getResources().getDisplayMetrics();
		maxStoryImgHeight = Math.round(displayMetrics.heightPixels * 0.7f);
		maxStoryImgWidth = Math.round(displayMetrics.widthPixels * 0.95f);
	}
	
	/**
	 * Holds the dialog only weakly, so a dismissed dialog can be collected while the icon is still
	 * loading.
	 */
	public final class DialogIconTask extends AsyncTask<Void, Void, Drawable>
	{
		private WeakReference<AlertDialog> weakDialog;
		private Pivot pivot;
		
		public DialogIconTask(AlertDialog dialog, Pivot pivot) {
			weakDialog = new WeakReference<>(dialog);
			this.pivot = pivot;
		}
		
		@Override
		protected Drawable doInBackground(Void... params)
		{
			String url = pivot.getIcon();
			AlertDialog dialog = weakDialog.get();
			Drawable bmpDrawable = null;
			if (url != null && dialog != null)
				try {
					Bitmap bmp = cache.getScaledBmp(url, SIZE_ICON, dialog.getContext());
					if (bmp != null) {
						// Setting the target density makes the icon scale against the screen's
						// density.
						bmpDrawable = new BitmapDrawable(bmp);
						((BitmapDrawable)bmpDrawable).setTargetDensity(displayMetrics);
				    }
				} catch (Exception e) {}
			return bmpDrawable;
		}
		
		@Override
		protected void onPostExecute(Drawable result)
		{
			if (result == null)
				return;
			AlertDialog dialog = weakDialog.get();
			if (dialog != null)
			{
				dialog.setIcon(result);
			}
		}
	}
	
	
	/*
	 * show dialog box first, then load icon (large icon) async
	 */
	public void setDialogIcon(AlertDialog dialog, Pivot pivot) 
	{
		try {
			// transparent placeholder until the real icon is loaded
			Drawable icon = dialog.getContext().getResources().getDrawable(R.drawable.transparent_1_1);
			dialog.setIcon(icon);
			new DialogIconTask(dialog, pivot).execute();
		}
		catch (RejectedExecutionException e) {} 
	}
	
	/**
	 * load icon (small icon) async
	 * @param src (SO.DbFeedsource.MoboFeedsource, Pivot (bundle)) 
	 * @param imageView
	 * @throws FileNotFoundException
	 */
	public void DisplayIcon(Object src, ImageView imageView, int defaultRes) 
			throws FileNotFoundException
	{
		DisplayIcon(src, imageView, true, defaultRes);
	}
	/**
	 * The default resource is shown at once and stays if nothing can be loaded. Passing small as
	 * true loads the icon, while false loads the bundle logo. A missing URL is caught here and
	 * never reaches the caller.
	 */
	public void DisplayIcon(Object src, ImageView imageView, boolean small, int defaultRes) 
			throws FileNotFoundException
	{
		imageView.setImageResource(defaultRes);
		if (src == null)
			return;
		try {
			synchronized (photosToLoad) {
				photosToLoad.offer(new PhotoToLoad(src, imageView, small));
			}
			// Each offer starts one task, and that task takes whatever entry is at the head of the
			// queue, which may not be this one.
			new PhotoTask().execute((URL)null);
		}
		catch (RejectedExecutionException e) {}
		catch (FileNotFoundException e) {}
	}
	
	public void DisplayImage(FeedItem fi, ImageView imageView, int size) 
			throws FileNotFoundException
	{
		queuePhoto(fi, imageView, size);
		// first display stub_large
		imageView.setImageResource(R.drawable.stub_large);
	}
	public void DisplayImage(Drawable foreground, FeedItem fi, ImageView imageView, int size) 
			throws FileNotFoundException
	{
		queuePhoto(fi, imageView, size);
		// first display stub_large
		if (foreground != null)
			imageView.setImageDrawable(foreground);
		else
			imageView.setImageResource(R.drawable.stub_large);
	}
	/**
	 * parent method for DisplayImage()
	 */
	private void queuePhoto(FeedItem fi, ImageView imageView, int size)
	{
		// An item without an image queues nothing, so the stub set by DisplayImage stays.
		if (fi.getImage() == null)
			return;
		try {
			synchronized (photosToLoad) {
				photosToLoad.offer(new PhotoToLoad(fi, imageView, size));
			}
			new PhotoTask().execute((URL)null);
		}
		catch (Exception e) {}
	}

	public void queuePhoto(String url, ImageView imageView, int size) 
	{
		// A null URL leaves the view's current image and tag unchanged.
		if (url == null)
			return;
		try {
			synchronized (photosToLoad) {
				photosToLoad.offer(new PhotoToLoad(url, imageView, size));
			}
			new PhotoTask().execute((URL)null);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Fills layer id 0 of a LayerDrawable that sits inside the TextView's spanned text.
	 */
	public final class InlineImageTask extends AsyncTask<Void, Void, Spanned>
	{
		private ArrayList<WeakReference<LayerDrawable>> inlineDrawables;
		private WeakReference<LayerDrawable> weakLayer;
		private Drawable loaded;
		public TextView tvText;
		private String url;
		
		public InlineImageTask(String url, LayerDrawable layer, TextView text, ArrayList<WeakReference<LayerDrawable>> inlineDrawables)
		{
			this.url = url;
			this.inlineDrawables = inlineDrawables;
			this.weakLayer = new WeakReference<>(layer);
			this.tvText = text;
		}

		@Override
		protected Spanned doInBackground(Void... params)
		{
			try {
				Bitmap mBitmap = cache.getScaledBmp(url, SIZE_STORY_IMAGE, tvText.getContext());
				// The caller can cancel through the weak list kept by startInlineImageTask. This
				// check drops the result once the slow load is done.
				if (isCancelled())
					return null;
				Drawable newDrawable;
				// A failed load falls back to a transparent placeholder. Only layers that got a
				// real bitmap are recorded in the shared list, and the list's own lock guards the
				// add.
				if (mBitmap == null)
					newDrawable = tvText.getContext().getResources().getDrawable(R.drawable.transparent_1_1);
				else {		
					newDrawable = new BitmapDrawable(tvText.getContext().getResources(), mBitmap);
					synchronized (inlineDrawables) {
						inlineDrawables.add(weakLayer);
					}
				}
				LayerDrawable ld = weakLayer.get();
				if (ld == null)
					return null;
				loaded = newDrawable;
				// The text must be a Spanned. Otherwise the cast fails, the exception is caught
				// and nothing is applied.
				return (Spanned) tvText.getText();
			} catch (Exception e) {}
			return null;
		}
		
		protected void onPostExecute(Spanned result) 
		{
			LayerDrawable ld = weakLayer.get();
			if (result == null || tvText == null || ld == null)
				return;
			// Layer id 0 is replaced on the UI thread, and the bounds are set to the bitmap size so
			// the text lays out around it. The same Spanned is then set again to trigger a new layout.
			ld.setDrawableByLayerId(0, loaded);
			ld.setBounds(0, 0, loaded.getIntrinsicWidth(), loaded.getIntrinsicHeight());
			tvText.setText(result);

	}
	}
	public void startInlineImageTask(String url, LayerDrawable layer, TextView text, ArrayList<WeakReference<InlineImageTask>> inlineImageTasks, ArrayList<WeakReference<LayerDrawable>> inlineDrawables)
	{
		InlineImageTask task = new InlineImageTask(url, layer, text, inlineDrawables);
		try {
			task.execute();
			// The task is recorded only after execute accepts it.
			inlineImageTasks.add(new WeakReference<>(task));
		}
		catch (RejectedExecutionException e) {}

	}
    
    private final class PhotoTask extends AsyncTask<URL, Void, TransitionDrawable>
    {  
    	private PhotoToLoad photoToLoad;
    	
        protected TransitionDrawable doInBackground(URL...urls) 
        {
        	synchronized (photosToLoad) {
        		try {
        			// poll returns null on an empty queue, which ends this task.
        			photoToLoad = photosToLoad.poll();
        		} catch (Exception e) {
        			return null;
        		}
        	}
            if (photoToLoad == null)
            	return null;
            ImageView imageView = photoToLoad.imageView.get();
            if (imageView == null || imageView.getTag() == null)
            	return null;
            // The first check requires a matching URL tag or a custom source. The second narrows
            // the custom-source case to a tag that is that same reference. Example: a view asked
            // for A and then B, so the task for A sees the tag "B" and stops.
            if (! ( imageView.getTag().equals(photoToLoad.picUrl) || photoToLoad.customSource != null))
            	return null;
            if (! ( imageView.getTag().equals(photoToLoad.picUrl) || imageView.getTag() == photoToLoad.customSource))
        		return null;

            // A custom source with no URL fetches its feed and copies the icon, logo and language
            // it finds into the source. Its logo then becomes the URL to load. A status other than
            // 200 or missing details stops the task.
            if (photoToLoad.picUrl == null) {
        		if (photoToLoad.customSource == null)
        			return null;
        		Pivot.CustomSource c = photoToLoad.customSource.get();
        		if (c == null)
        			return null;
        		try {
	            	Http.XmlResponse response = Http.getXmlResponse(c.feedUrl, true, null);
	        		if (response.statusLine.getStatusCode() != 200)
	    				return null;
	    			Pivot.CustomSource s = AddPivotAdapter.getRssAtomDetails(response, c.feedUrl, imageView.getContext());
	    			if (s == null)
	    				return null;
	    			c.iconUrl = s.iconUrl;
	    			c.logoUrl = s.logoUrl;
	    			c.lang = s.lang;
	    			
	    			photoToLoad.picUrl = c.getLogo();
            	} catch (Exception e) {
            		return null;
            	}
            }

            try {
            	Bitmap bmp = cache.getScaledBmp(photoToLoad.picUrl, photoToLoad.size, imageView.getContext());
            	if (bmp == null)
            		return null;
            	// The tag is checked again because the view may have been re-tagged during the
            	// load.
            	if (! (imageView.getTag().equals(photoToLoad.picUrl)))
            		 if (imageView.getTag() != photoToLoad.customSource)
            			 return null;

            	Resources rsrc = imageView.getContext().getResources();
            	// The image fades in from a transparent layer to the bitmap over 800 ms.
            	Drawable[] transParam = {rsrc.getDrawable(R.drawable.transparent_1_1), new BitmapDrawable(rsrc, bmp)};
            	return new TransitionDrawable(transParam);

            } catch (Exception e) {}
            return null;
        }

        @Override
        protected void onPostExecute(TransitionDrawable newDrawable)
        {
    		if (newDrawable != null && photoToLoad != null) {
    			ImageView imageView = photoToLoad.imageView.get();
    			if (imageView != null && imageView.getTag() != null && (imageView.getTag().equals(photoToLoad.picUrl) || imageView.getTag() == photoToLoad.customSource)) {
	        		imageView.setImageDrawable(newDrawable);
	        		newDrawable.startTransition(800);
    			}
    		}
    		// Starts the next task so the queue keeps draining after each result is posted.
    		if (photosToLoad.size() > 0)
    			try {
    				new PhotoTask().execute((URL)null);
    			} catch (RejectedExecutionException e) {}
        }
    }
}
