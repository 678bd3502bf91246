package com.callelin.feeds;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;

import com.callelin.widget.G;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps a list of up to 100 feed row ids, a saved cursor into it, and the previous, current and
 * next FeedItem already loaded, so the widget can step either way without waiting on the database.
 * The lock guards the list, the cursor and the three loaded items across the refresh, fetch and
 * move threads.
 */
public final class WidgetItems implements Show.FeedList {
  /**
   * Row ids, newest first, in the same order as the lines of the cache file.
   */
  public ArrayList<AwpItem> items;
  public Cache cache;  
  public Marker marker;
  /**
   * setImgStatus moves an item from UNKNOWN to one of the other values, and an item that has left
   * UNKNOWN is never checked again.
   */
  public static final int IMG_STATUS_UNKNOWN = 0, IMG_STATUS_AVAILABLE = 1, IMG_STATUS_DOWNLOADING = 2,
      IMG_STATUS_FAILED = 3, IMG_STATUS_NO_CONNECT = 4;

  private static WidgetItems instance;
  /**
   * Held weakly, so move and getFeedItem skip database work once the Context has been collected.
   */
  private WeakReference<Context> weakContext;

  /**
   * A sliding window around the marker: move shifts these one step, and a FetchNextFeedItem thread
   * fills the slot it cleared.
   */
  private FeedItem curItem, prevItem, nextItem;
  
  private ReentrantLock lock = new ReentrantLock();
  
  private String itemsFileName;
  private final static String ITEMS_FILE_NAME = "WIDGET_ITEMS";
  
  private Con con;

  /**
   * Synchronized so only one instance is built; the context passed on later calls is ignored.
   */
  public static synchronized WidgetItems getInstance(Context context) throws IOException {
    if (instance == null)
      instance = new WidgetItems(context);
    return instance;
  }

  private WidgetItems(Context context) throws IOException {
    weakContext = new WeakReference<Context>(context);
    cache = Cache.getInstance(context);
    marker = new Marker(context);
    itemsFileName = context.getCacheDir().getAbsolutePath()+"/"+ITEMS_FILE_NAME;

    // Read awpitems file
    try (BufferedReader bI = new BufferedReader(new FileReader(itemsFileName))) {
      items = new ArrayList<WidgetItems.AwpItem>();
      String line;
      while ((line = bI.readLine()) != null)
        items.add(new AwpItem(line));
    } catch (Exception e) {
      items = null;
    }
    
    // An empty file gives an empty list, not null, so it goes straight to get3Items.
    if (items == null)
      RefreshDataset(context);
    else
      get3Items(context);
  } // Initialization

  /**
   * Loads the three window items with one IN query and sorts the rows back into slots by their
   * feedId. For example, with 5 ids and the marker at 0, the query uses the ids at positions 4, 0
   * and 1. A row that matches neither the previous id nor the current id goes to nextItem.
   */
  private void get3Items(Context context) { // from awp file, previous, current and next
    
    
    lock.lock();
    try {
      String where = items.get(marker.getPrevPosition(items)).id + ","
          + items.get(marker.getPos(items)).id + ","
          + items.get(marker.getNextPosition(items)).id;
      where = "select rowid rowid, * from feed where rowid in (" + where + ")";
            ArrayList<Object> itemArray = SO.getInstance(context).getFeedItems(where, null, context);
            for (Object object : itemArray) {
              FeedItem fi = (FeedItem)object;
                if (fi.feedId == items.get(marker.getPrevPosition(items)).id)
                  prevItem = fi;
                else if (fi.feedId == items.get(marker.getPos(items)).id)
                  curItem = fi;
                else
                  nextItem  = fi;
              }
    }catch (SQLiteDatabaseCorruptException e){
      SO.resetDb(context);
    } catch (SQLiteException e) {
      // Only these two messages reset the database; any other SQLiteException is dropped.
      if (e.getMessage().contains("no such table") || e.getMessage().contains("file is encrypted or is not a database"))
      {
        SO.resetDb(context);
      
      }
    }catch (Exception ex){
      // The flag is set once and never cleared here, so only the first handled failure is posted.
      if (!Awp.stopLogging){
        Awp.stopLogging = true;
        ExceptionHandler.PostTrace(ex, ExceptionHandler.LOG_HANDLED, G.get(context));
      }
    }
      
    finally{
      lock.unlock();
    }
  } // get3Items

  /**
   * With no live instance, deleting the cache file makes the next constructor fail to read it and
   * rebuild the list from the database.
   */
  public static final void FeedRefreshed(Context context) {
    if (instance != null)
      instance.Refresh(context);
    else {
      File file = new File(context.getCacheDir().getAbsolutePath() + "/" + WidgetItems.ITEMS_FILE_NAME);
      if (file.exists())
        file.delete();
    }
  }

  // Refresh in a new thread
  private void Refresh(Context context) {
    (new RefreshThread(context)).start();
  } // Refresh

  
  /**
   * Rebuilds the list from the database and keeps the marker on the same story if that story is
   * still in the new list.
   */
  private void RefreshDataset(Context context) throws IOException {
    lock.lock();
    // Refresh
    Long curItemId = null;
    // Fails when the list is null or empty, leaving curItemId null, so the marker resets to 0.
    try {
      curItemId = items.get(marker.getPos(items)).id;
    } catch (Exception ex) {
    }

    try {
      // Keeps only feeds whose image is larger than 72 dp in both directions, in pixels. For
      // example, density 2.0 gives 144 px.
      int dimensions = Math.round(72 * context.getResources().getDisplayMetrics().density);
      SO db = SO.getInstance(context);
      items = db.getAwpItems("select rowid from feed where imgwidth>" + dimensions + " and imgheight>"
          + dimensions + " order by pub_date desc limit 0, 100", context);
      // Writes one id per line, which is the format the constructor reads back.
      try (BufferedWriter bO = new BufferedWriter(new FileWriter(itemsFileName))) {
        for (Iterator<AwpItem> iterator = items.iterator(); iterator.hasNext();) {
          WidgetItems.AwpItem item = iterator.next();
          bO.write(item.id + "\n");
        }
      }

      // Marker
      if (curItemId == null)
        marker.setPosition(0);
      else {
        boolean found = false;
        for (int i = 0; i < items.size(); i++) {
          // curItemId unboxes, so this is a numeric comparison.
          if (items.get(i).id == curItemId) {
            marker.setPosition(i);
            found = true;
            break;
          }
        }
        if (!found)
          marker.setPosition(0);
      }
      // Items
      get3Items(context);

      // Images
      new Thread() {
        @Override
        public void run() {

          try {
            setImgStatus(items.get(marker.getPos(items)), curItem, context);
            setImgStatus(items.get(marker.getNextPosition(items)), nextItem, context);
            setImgStatus(items.get(marker.getPrevPosition(items)), prevItem, context);
          } catch (Exception e) {
          }

        }
      }.start();
    }
    catch (SQLiteDatabaseCorruptException e){
      SO.resetDb(context);
    }
    catch(SQLiteDiskIOException e){
      SO.resetDb(context);
    }catch (SQLiteException e) {
      // A locked database is also handled by a reset; other SQLite errors are only logged.
      if (e.getMessage().contains("database is locked")){
        SO.resetDb(context);
      }else{
        if (!Awp.stopLogging){
          Awp.stopLogging = true;
          ExceptionHandler.PostTrace(e, ExceptionHandler.LOG_INFO, G.get(context));
        }
      }
    }
    catch (Exception ex){
      if (!Awp.stopLogging){
        Awp.stopLogging = true;
        ExceptionHandler.PostTrace(ex, ExceptionHandler.LOG_INFO, G.get(context));
      }
    }
    finally{
      lock.unlock();
    }

  } // RefreshDataset

  /**
   * Returns the item preloaded into the new current slot, which is null if its fetch has not
   * finished yet.
   */
  public FeedItem getNxt(boolean forward) {
    move(forward);
    return getItem();
  } // getNxt

  public final static class AwpItem {
    long id;
    /**
     * Not stored in the file, so statuses start at UNKNOWN again after each reload.
     */
    int imageStatus = IMG_STATUS_UNKNOWN;

    public AwpItem(long mId) {
      id = mId;
    }

    public AwpItem(String sId) {
      id = Long.parseLong(sId);
    }
  } // AwpItem

  /**
   * Loads the single item that slid into the window after a move. It fills prevItem when that slot
   * is null and nextItem otherwise, matching the slot move just cleared.
   */
  private final class FetchNextFeedItem extends Thread {
    private AwpItem item;
    private Context context;

    public FetchNextFeedItem(Context c, AwpItem ai) {
      item = ai;
      context = c;
    }

    @Override
    public void run() {
      // Locate Item in the database
      lock.lock();
      try {
        SO db = SO.getInstance(context);
        FeedItem fi = db.getFeedItem(item.id, context);
        // No status is set for a missing row; finally still releases the lock.
        if (fi == null)
          return;
        if (prevItem == null)
          prevItem = fi;
        else
          nextItem = fi;
        setImgStatus(item, fi, context);
      } catch (SO.WriteFailedException e) {
      } catch (IOException e) {
      }finally{
        lock.unlock();
      }
    } // run

  } // FetchNextFeedItem

  public int getImgStatus() {
    return items.get(marker.getPos(items)).imageStatus;
  }

  @Override
  public void move(boolean forward) {
    // The marker moves first, so the neighbour positions read below are those of the new position.
    // A fetch thread started here waits for this lock until move returns.
    lock.lock();
    try{
      marker.move(forward, items);
          AwpItem backItem;
          if (forward) {
            prevItem = curItem;
            curItem = nextItem;
            // Cleared so that a stale item is never shown in the slot that FetchNextFeedItem will
            // fill.
            nextItem = null;
            backItem = items.get(marker.getNextPosition(items));
          } else {
            nextItem = curItem;
            curItem = prevItem;
            prevItem = null;
            backItem = items.get(marker.getPrevPosition(items));
          }
          Context context = weakContext.get();
          if (context != null)
            (new FetchNextFeedItem(context, backItem)).start();
    }finally{
      lock.unlock();
    }
  }

  /**
   * Checks each item only once, in this order: no image URL gives FAILED, an image already cached
   * gives AVAILABLE, no download allowed gives NO_CONNECT. Otherwise the status is DOWNLOADING
   * while a blocking download runs, then AVAILABLE or FAILED. The shown callers run it on
   * background threads.
   */
  private final void setImgStatus(AwpItem ai, FeedItem fi, Context context) { // Check and download the image

    if (ai.imageStatus != IMG_STATUS_UNKNOWN)
      return;
    if (fi.getImage() == null || fi.getImage().url == null) {
      ai.imageStatus = IMG_STATUS_FAILED;
      return;
    } else
      try {
        if (cache.isImageCached(fi)) {
          ai.imageStatus = IMG_STATUS_AVAILABLE;
          return;
        }
      } catch (FileNotFoundException e) {
        ai.imageStatus = IMG_STATUS_FAILED;
        return;
      }
    
    if (con == null)
      con = Con.getInstance(context);
    
    if (!con.canDl(context)){
      ai.imageStatus = IMG_STATUS_NO_CONNECT;
      return;
    }else{
      ai.imageStatus = IMG_STATUS_DOWNLOADING;
    }

    try {
      Bitmap bmp = cache.getScaledBmp(fi.getImage().url, ImgLdr.SIZE_WIDGET, context);
      if (bmp != null)
        ai.imageStatus = IMG_STATUS_AVAILABLE;
      else
        ai.imageStatus = IMG_STATUS_FAILED;
    } catch (Exception e) {
      ai.imageStatus = IMG_STATUS_FAILED;
    }

    // The feed icon is downloaded only when its file is missing, and a failure here does not
    // change the status.
    try {
      if (fi.getFs() != null && fi.getFs().getIcon() != null) {
        File iconFile = cache.getIconFile(fi.getFs());
        if (!iconFile.exists())
          cache.getScaledBmp(fi.getFs().getIcon(), ImgLdr.SIZE_ICON, context);
      }
    } catch (Exception e) {
    }
  } // setImgStatus

  @Override
  public FeedItem getItem() { // current item
    return curItem;
  }

  @Override
  public int getFeedCount() {
    return items.size();
  }

  @Override
  public FeedItem getFeedItem(int index) {
    // Valid indexes run from 0 to size-1. The row is read straight from the database without the
    // lock, and the result is null if the Context is gone or the read fails.
    if (index < 0 || index > items.size() - 1)
      return null;
    AwpItem ai = items.get(index);
    FeedItem item = null;
    Context context = weakContext.get();
    if (context != null)
      try {
        item = SO.getInstance(context).getFeedItem(ai.id, context);
      } catch (SO.WriteFailedException e) {
      } catch (IOException e) {
      }
    return item;
  } // getFeedItem

  private final class RefreshThread extends Thread {
    private Context context;

    public RefreshThread(Context c) {
      // Keeps the application context, so a short-lived caller Context is not retained by the
      // thread.
      context = c.getApplicationContext();
      setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    public void run() {
      try {
        RefreshDataset(context);
      } catch (Exception ex) {
      }
    } // run
  } // RefreshThread

  /**
   * The cursor is saved in the preferences file under WIDGET_POSITION, so it survives restarts.
   * Moving past either end of the list wraps around to the other end.
   */
  public static final class Marker {
    private SharedPreferences sp;
    private int pos;
    public boolean paused;
    private final static String WIDGET_PAUSED = "WIDGET_PAUSED", WIDGET_POSITION = "WIDGET_POSITION";

    public Marker(Context context) {
      sp = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
      paused = sp.getBoolean(WIDGET_PAUSED, false);
      // -1 means nothing has been saved yet, which starts the cursor at 0.
      pos = sp.getInt(WIDGET_POSITION, -1);
      if (pos < 0)
        setPosition(0);
    }

    public void setPosition(int val) {
      pos = val;
      SharedPreferences.Editor et = sp.edit();
      et.putInt(WIDGET_POSITION, val);
      // commit writes synchronously before returning.
      et.commit();
    } // setPosition

    /**
     * Clamps an out-of-range position to 0 and saves that. For example, a position of 120 after
     * the list shrinks to 100 becomes 0.
     */
    public int getPos(ArrayList<AwpItem> awpItems) {
      if (pos < 0 || pos >= awpItems.size())
        setPosition(0);
      return pos;
    }

    /**
     * Wraps backwards: with 100 ids, position 0 gives 99. Unlike getPos, it does not range-check
     * pos.
     */
    public int getPrevPosition(ArrayList<AwpItem> awpItems) {
      return pos == 0 ? awpItems.size() - 1 : pos - 1;
    }

    /**
     * Wraps forwards: with 100 ids, position 99 gives 0, because 99 > 98.
     */
    public int getNextPosition(ArrayList<AwpItem> awpItems) {
      return pos > awpItems.size() - 2 ? 0 : pos + 1;
    }

    /**
     * With 100 ids, forward from 99 gives 0 and back from 0 gives 99. Back from a position past
     * the end also lands on 99.
     */
    public void move(boolean forward, ArrayList<AwpItem> awpItems) {
      if (forward) {
        if (pos < awpItems.size() - 1 && pos > -2)
          setPosition(pos + 1);
        else
          setPosition(0);
      } else { // backward
        if (pos > 0 && pos <= awpItems.size())
          setPosition(pos - 1);
        else
          setPosition(awpItems.size() - 1);
      }
    }

    /**
     * Saves the flag in the same preferences file, where the constructor reads it back.
     */
    public void setPaused(boolean paused, Context context) {
      this.paused = paused;
      SharedPreferences sp = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
      SharedPreferences.Editor sE = sp.edit();
      sE.putBoolean(WIDGET_PAUSED, paused);
      sE.commit();
    }

  } // marker

} // WidgetItems
