/*
 * Drives a home-screen app widget that shows one feed item at a time and steps through items on an
 * alarm. The alarm's WIDGET_UPDATE action and the previous, next and pause/play button taps all
 * arrive in onReceive as broadcast actions prefixed with the package name. Each handler picks an
 * item from WidgetItems, renders it into RemoteViews through update, and re-arms a one-shot alarm
 * that sends WIDGET_UPDATE again ten seconds later. Until SO reports DB_V2_EXISTS, a background
 * DownloadDbThread does the first render instead. The static flags mthVisible and stopLogging are
 * shared by every call.
 */
package com.callelin.feeds;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import com.callelin.getfeed.Utils;
import com.callelin.widget.G;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class Awp extends AppWidgetProvider {

	/**
	 * Seconds between alarm-driven updates, added to the current time in setTimer.
	 */
	private static final int		REFRESH_INTERVAL	= 10;
	/**
	 * Intent extra set by setTimer. When true, the next WIDGET_UPDATE redraws the current item
	 * instead of advancing, which is used while that item's image is still loading.
	 */
	private static final String		REFRESH				= "refresh";

	/**
	 * While true, onReceive does no rendering and only re-arms a plain timer, so the widget stays
	 * on its item.
	 */
	public static boolean			mthVisible			= false;
	/**
	 * Reset in onEnabled. Once one exception trace has been posted it becomes true, so later
	 * failures in onReceive and update are not posted again.
	 */
	public static boolean stopLogging = false;

	@Override
	public void onEnabled(Context context){
		try {
			String pkgName = context.getPackageName();
			// These action strings are built from the package name and must match the ones rebuilt
			// in onReceive, setTimer and cancelTimer.
			final String NEXT = pkgName + ".Awp.NEXT";
			final String PREVIOUS = pkgName + ".Awp.PREVIOUS";
			final String PAUSE_PLAY = pkgName + ".Awp.PAUSE_PLAY";
			stopLogging = false;
			Intent newIntent = new Intent(context, Mth.class);
			newIntent.putExtra("widgetPosition", 0);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
			views.setOnClickPendingIntent(R.id.ivAppWidgetPic, PendingIntent.getActivity(context, 0, newIntent, 0));
			// All three broadcasts use request code 0 but have distinct actions, so each one gets
			// its own PendingIntent.
			views.setOnClickPendingIntent(R.id.ivAppWidgetPrevious, PendingIntent.getBroadcast(context, 0, new Intent(
					PREVIOUS), PendingIntent.FLAG_UPDATE_CURRENT));
			views.setOnClickPendingIntent(R.id.ivAppWidgetNext, PendingIntent.getBroadcast(context, 0, new Intent(NEXT),
					PendingIntent.FLAG_UPDATE_CURRENT));
			views.setOnClickPendingIntent(R.id.ivAppWidgetPlayPause, PendingIntent.getBroadcast(context, 0, new Intent(
					PAUSE_PLAY), PendingIntent.FLAG_UPDATE_CURRENT));
			switch (SO.getStatus(context)) {
				case SO.DB_V2_EXISTS:
					SO so = SO.getInstance(context);
					WidgetItems wi = WidgetItems.getInstance(context);
					// Enabling the widget always starts it in the playing state.
					if (wi.marker.paused)
						wi.marker.setPaused(false, context);
					int imgStatus = WidgetItems.IMG_STATUS_FAILED;
					FeedItem fi = wi.getItem();
					if (fi != null) {
						imgStatus = update(context, views, fi, so, wi);
					}
					// While the image is still loading, a refresh timer is armed so the same item
					// is drawn again once the image arrives. Otherwise the next tick advances to a
					// new item.
					if (imgStatus == WidgetItems.IMG_STATUS_DOWNLOADING || imgStatus == WidgetItems.IMG_STATUS_UNKNOWN) {
						setTimer(context, true);
					} else {
						setTimer(context, false);
					}
					break;
				// For any status other than DB_V2_EXISTS, a downloading placeholder is shown now
				// and DownloadDbThread renders the first item and arms the timer.
				default:
					views.setTextViewText(R.id.tvAppWidgetHeadline, context.getString(R.string.mth_downloading));
					views.setImageViewResource(R.id.ivAppWidgetStatus, R.drawable.downloading);
					new DownloadDbThread(context).start();
					break;
			}
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), Awp.class
					.getName());
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			for (int appWidgetId : appWidgetManager.getAppWidgetIds(thisAppWidget)) {
				// This is a full update because these views carry the click intents. Later partial
				// updates merge into them and keep those intents.
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
		catch (Exception e) {
			ExceptionHandler.PostTrace(e, ExceptionHandler.LOG_INFO, G.get(context));
		}
	}

	@Override
	public void onDisabled(Context context){
		cancelTimer(context);
	}

	@Override
	public void onReceive(Context context, Intent intent){
		// The base class dispatches the standard widget broadcasts to onEnabled, onDisabled and
		// the other callbacks. The package-prefixed actions are handled below.
		super.onReceive(context, intent);
		final String pkgName = context.getPackageName();
		final String NEXT = pkgName + ".Awp.NEXT";
		final String PREVIOUS = pkgName + ".Awp.PREVIOUS";
		final String PAUSE_PLAY = pkgName + ".Awp.PAUSE_PLAY";
		final String WIDGET_UPDATE = pkgName + ".Awp.WIDGET_UPDATE";
		if (intent.getAction().equals(WIDGET_UPDATE) || intent.getAction().equals(NEXT)
				|| intent.getAction().equals(PREVIOUS) || intent.getAction().equals(PAUSE_PLAY)) {
			if (mthVisible) {
				setTimer(context, false);
			} else {
				switch (SO.getStatus(context)) {
					case SO.DB_V2_EXISTS:
						try {
							WidgetItems wi = WidgetItems.getInstance(context);
							boolean refresh = intent.getBooleanExtra(REFRESH, false);
							// A paused widget ignores plain alarm ticks. This break leaves before
							// the inner finally block, so no new alarm is set and the chain stops
							// until a button is pressed.
							if (intent.getAction().equals(WIDGET_UPDATE) && wi.marker.paused && !refresh)
								break;
							int imgStatus = WidgetItems.IMG_STATUS_FAILED;
							try {
								RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
								FeedItem ri = null;
								if (intent.getAction().equals(WIDGET_UPDATE)) {
									// Example: a tick without REFRESH calls getNxt(true) to
									// advance. If the new item's image is DOWNLOADING, nothing is
									// drawn and the finally block arms a refresh timer. Ten
									// seconds later that tick calls getItem and redraws the same
									// item if its image is now AVAILABLE.
									if (refresh) {
										ri = wi.getItem();
									} else {
										ri = wi.getNxt(true);
									}
								} else if (intent.getAction().equals(NEXT)) {
									ri = wi.getNxt(true);
									// Manual navigation pauses auto-advance so the chosen item
									// stays on screen.
									if (!(wi.marker.paused))
										wi.marker.setPaused(true, context);
								} else if (intent.getAction().equals(PREVIOUS)) {
									ri = WidgetItems.getInstance(context).getNxt(false);
									if (!(wi.marker.paused))
										wi.marker.setPaused(true, context);
								} else {
									// must be the PAUSE_PLAY action
									wi.marker.setPaused(!wi.marker.paused, context);
									// Resuming advances at once. Pausing only swaps the button to
									// the play icon.
									if (!wi.marker.paused) {
										ri = WidgetItems.getInstance(context).getNxt(true);
									} else {
										views.setImageViewResource(R.id.ivAppWidgetPlayPause, R.drawable.play);
									}
								}
								imgStatus = wi.getImgStatus();
								// Alarm ticks and resume draw the item only when its image is
								// available. Next and previous draw it whatever its image status.
								if (ri != null
										&& (imgStatus == WidgetItems.IMG_STATUS_AVAILABLE || intent.getAction().equals(NEXT) || intent.getAction()
												.equals(PREVIOUS)))
									update(context, views, ri, SO.getInstance(context), wi);
								ComponentName thisAppWidget = new ComponentName(context.getPackageName(),
										Awp.class.getName());
								AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
								for (int appWidgetId : appWidgetManager.getAppWidgetIds(thisAppWidget)) {
									appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
								}
							}
							finally {
								// The pending alarm is cancelled first so that at most one stays
								// pending. Then a refresh tick is armed while the image downloads,
								// a plain tick while playing, and nothing while paused.
								cancelTimer(context);
								if (imgStatus == WidgetItems.IMG_STATUS_DOWNLOADING) {
									setTimer(context, true);
								} else if (!(wi.marker.paused))
									setTimer(context, false);
							}
						}
						catch (Exception e) {
							if (!stopLogging) {
								stopLogging = true;
								ExceptionHandler.PostTrace(e, ExceptionHandler.LOG_INFO, G.get(context));
							}
						}
						break;
					default:
						new DownloadDbThread(context).start();
						break;
				}
			}
		}
	}

	/**
	 * Fills views with the item's headline, age, feed icon, status line and picture, and returns
	 * WidgetItems.getImgStatus() so callers can choose the timer. It returns 0 on any exception.
	 * It only sets views; each caller pushes them to AppWidgetManager.
	 */
	private static int update(Context context, RemoteViews views, FeedItem fi, SO so, WidgetItems wi) {
		try {
			// set image
			if (wi.marker.paused) {
				views.setImageViewResource(R.id.ivAppWidgetPlayPause, R.drawable.play);
			} else {
				views.setImageViewResource(R.id.ivAppWidgetPlayPause, R.drawable.pause);
			}
			views.setTextViewText(R.id.tvAppWidgetHeadline, fi.title);
			views.setTextViewText(R.id.tvAppWidgetByLine, fi.getAge(context));
			Utils.Feedsource fs = fi.getFs();
			if (fs != null && fs.getIcon() != null) {
				File fIcon = wi.cache.getIconFile(fs);
				// If the icon file exists but cannot be decoded, the icon view keeps whatever it
				// showed before.
				if (fIcon.exists()) {
					Bitmap iconBmp = BitmapFactory.decodeFile(fIcon.getAbsolutePath());
					if (iconBmp != null) {
						views.setImageViewBitmap(R.id.ivAppWidgetFeedSourceIcon, iconBmp);
					}
				} else
					views.setImageViewResource(R.id.ivAppWidgetFeedSourceIcon, R.drawable.stub_large);
			} else {
				views.setImageViewResource(R.id.ivAppWidgetFeedSourceIcon, R.drawable.stub_large);
			}
			int imgStatus = wi.getImgStatus();
			switch (imgStatus) {
				case WidgetItems.IMG_STATUS_AVAILABLE:
					break;
				case WidgetItems.IMG_STATUS_DOWNLOADING:
				case WidgetItems.IMG_STATUS_UNKNOWN:
					views.setTextViewText(R.id.tvAppWidgetStatus, context.getString(R.string.awp_downloading_image));
					views.setImageViewResource(R.id.ivAppWidgetStatus, R.drawable.downloading);
					break;
				case WidgetItems.IMG_STATUS_FAILED:
					views.setTextViewText(R.id.tvAppWidgetStatus, "");
					views.setImageViewResource(R.id.ivAppWidgetStatus, R.drawable.stub_large);
					break;
				case WidgetItems.IMG_STATUS_NO_CONNECT:
					views.setTextViewText(R.id.tvAppWidgetStatus, context.getString(R.string.dlg_not_connected_msg));
					views.setImageViewResource(R.id.ivAppWidgetStatus, R.drawable.cancel);
					break;
			}
			Bitmap bmp = null;
			// The picture is fetched only for AVAILABLE. For every other status bmp stays null and
			// the downloading panel is shown in its place.
			if (imgStatus == WidgetItems.IMG_STATUS_AVAILABLE) {
				bmp = wi.cache.getScaledBmp(fi.getImage().url, ImgLdr.SIZE_WIDGET, context);
			}
			if (bmp != null) {
				views.setImageViewBitmap(R.id.ivAppWidgetPic, bmp);
				views.setViewVisibility(R.id.ivAppWidgetPic, View.VISIBLE);
				views.setViewVisibility(R.id.llAppWidgetDownloading, View.GONE);
			} else {
				views.setViewVisibility(R.id.ivAppWidgetPic, View.GONE);
				views.setViewVisibility(R.id.llAppWidgetDownloading, View.VISIBLE);
			}
			return imgStatus;
		}
		catch (Exception e) {
			if (!stopLogging) {
				stopLogging = true;
				ExceptionHandler.PostTrace(e, ExceptionHandler.LOG_INFO, G.get(context));
			}
			return 0;
		}
	}

	/**
	 * Schedules one WIDGET_UPDATE broadcast REFRESH_INTERVAL seconds from now. The alarm does not
	 * repeat, so every handler must call this again to keep the cycle going.
	 */
	private static void setTimer(Context context, boolean refresh) {
		String ACTION = context.getPackageName() + ".Awp.WIDGET_UPDATE";
		Intent intent = new Intent(ACTION);
		if (refresh)
			intent.putExtra(REFRESH, true);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
		// later call switches a pending tick between refresh and plain.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, REFRESH_INTERVAL);
		// RTC is not a wakeup alarm, so a tick that falls due while the device sleeps is delivered
		// when it wakes.
		alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
	}

	private void cancelTimer(Context context) {
		final String WIDGET_UPDATE = context.getPackageName() + ".Awp.WIDGET_UPDATE";
		// PendingIntent matching ignores extras, so this matches the alarm set by setTimer whether
		// or not that alarm carried REFRESH.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(WIDGET_UPDATE),
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Runs the steps of the DB_V2_EXISTS branch of onEnabled on a separate thread, using a partial
	 * update and arming the timer even when no item exists. A write or I/O failure ends the thread
	 * with no timer set.
	 */
	private static final class DownloadDbThread extends Thread {
		private Context	context;

		public DownloadDbThread(Context context){
			this.context = context;
		}

		@Override
		public void run(){
			try {
				SO so = SO.getInstance(context);

				WidgetItems wi = WidgetItems.getInstance(context);
				if (wi.marker.paused)
					wi.marker.setPaused(false, context);
				int imgStatus = WidgetItems.IMG_STATUS_FAILED;
				FeedItem fi = wi.getItem();
				if (fi != null) {
					RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
					imgStatus = update(context, views, fi, so, wi);
					ComponentName thisAppWidget = new ComponentName(context.getPackageName(),
							Awp.class.getName());
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					for (int appWidgetId : appWidgetManager.getAppWidgetIds(thisAppWidget)) {
						appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
					}
				}
				if (imgStatus == WidgetItems.IMG_STATUS_DOWNLOADING || imgStatus == WidgetItems.IMG_STATUS_UNKNOWN) {
					setTimer(context, true);
				} else {
					setTimer(context, false);
				}
			}
			catch (SO.WriteFailedException | IOException e) {}
		}
	}

}
