/*
 * Runs the app's main activity. onCreate applies the full-screen preference and builds the shared
 * helpers that other classes reach through its public fields. It then starts load, which opens the
 * catalogue and the follow lists on a worker thread before showStart fills the Sites tab and
 * queues first loads. The screen flipper handles back presses first. Activity results go to the
 * Facebook and Twitter sign-in callbacks, and the options menu routes adding, removing,
 * refreshing, recommending, posting and settings. The static myActivityOnTop flag is raised before
 * the app's own screens start and cleared again in onResume.
 */
package com.callelin.feeds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.callelin.widget.G;
import com.callelin.widget.GA;
import com.callelin.widget.IconContextMenu;
import com.callelin.widget.MyTwitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The main screen: the Sites, Celebs and Search tabs, the story view and the browser, all inside
 * one ViewSwitcher driven by ScreenFlipper.
 */
public class Mth extends Activity {
	/** Set before starting one of the app's own screens, so leaving for it is not leaving the app. */
	public static boolean myActivityOnTop = false;

	/**
	 * These public fields are set in onCreate before load runs, and other classes read them
	 * through this activity.
	 */
	public Con con;
	public ScreenFlipper sf;
	public ImgLdr imageLoader;
	public MyFacebook myFacebook;
	public GA ga;
	public String curLanguage;

	/**
	 * Type codes of the recommend menu's items, matched in its click switch.
	 */
	private static final int RECO_SMS = 0, RECO_EMAIL = 1, RECO_TWITTER = 2, RECO_FACEBOOK = 3, RECO_COPY = 4;
	/**
	 * Type codes of the post menu's items.
	 */
	private static final int POST_TWITTER = 0, POST_FACEBOOK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sp = getSharedPreferences("CelebPref", MODE_PRIVATE);
		if (sp.getBoolean(Preferences.PREFERENCE_FULL_SCREEN, false)) {
			// requestWindowFeature must come before setContentView, so the full-screen choice is
			// made first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.mth);
		ExceptionHandler.register(this);
		con = Con.getInstance(this);
		ga = new GA(this);
		ga.start(this);
		imageLoader = new ImgLdr(this);
		sf = new ScreenFlipper(this);
		myFacebook = MyFacebook.get(this);
		// The device language at creation; a later locale change is not picked up here.
		curLanguage = Locale.getDefault().getLanguage();
		con.setAlarms(this);
		load();
	}

	/**
	 * Builds the database and the follow lists off the UI thread. A first run downloads the
	 * catalogue behind a progress dialog.
	 */
	private void load() {
		final ProgressDialog pd;
		// The progress dialog is shown only when the catalogue is not yet present in this form.
		// Otherwise pd stays null and the worker and both result paths must check for that.
		if (SO.getStatus(this) != SO.DB_V2_EXISTS) {
			pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMax(100);
			// The dialog cannot be cancelled, because showStart needs the catalogue and the follow
			// lists.
			pd.setCancelable(false);
			pd.setMessage(getString(R.string.mth_downloading));
			pd.show();
		} else {
			pd = null;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					// The catalogue, the preference migration and the follow lists are loaded in
					// that order on this thread, and each takes the dialog, which may be null.
					SO so = SO.getInstance(Mth.this, pd);
					so.migrateMistakes(getSharedPreferences("CelebPref", MODE_PRIVATE));
					final Follow follow = Follow.getInstance(Mth.this, pd);
					// The dialog is dismissed on the UI thread before the tabs are shown.
					runOnUiThread(new Runnable() {
						public void run() {
							if (pd != null)
								pd.dismiss();
							showStart(follow);
						}
					});
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							if (pd != null)
								pd.dismiss();
							// A damaged catalogue is downloaded again, as the row and search adapters do.
							if (e instanceof SQLiteException)
								SearchAdapter.resetDb(Mth.this);
							else
								loadFailed(e);
						}
					});
				}
			}
		}.start();
	}

	private void loadFailed(Exception e) {
		// Exceptions other than I/O and write failures are also posted as handled traces.
		if (!(e instanceof IOException) && !(e instanceof SO.WriteFailedException))
			ExceptionHandler.PostTrace(e, ExceptionHandler.LOG_HANDLED, G.get(this));
		// A write failure gets its own message; any other failure shows the not-connected message.
		new AlertDialog.Builder(this).setTitle(R.string.dlg_error_title)
				.setMessage(e instanceof SO.WriteFailedException ? R.string.mth_write_failed : R.string.dlg_not_connected_msg)
				.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Retry runs load again, which shows a new dialog if the catalogue is
						// still not in place.
						load();
					}
				}).setNegativeButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).show();
	}

	/** Shows the Sites tab, loads the rows that came from a download, then any story the widget asked for. */
	private void showStart(Follow follow) {
		sf.changeTab(ScreenFlipper.IDX_SITE_TAB, null);
		// Sources and celebs are merged, so both kinds get the first-load pass.
		ArrayList<Pivot> pivots = new ArrayList<Pivot>(follow.sources);
		pivots.addAll(follow.celebs);
		for (Pivot pivot : pivots) {
			if (pivot.firstLoad)
				RowLoader.queueFeed(pivot, this);
		}
		// -1 means the start did not come from the widget.
		int widgetPosition = getIntent().getIntExtra("widgetPosition", -1);
		if (widgetPosition != -1) {
			try {
				WidgetItems wi = WidgetItems.getInstance(this);
				// The story index is the marker's position plus widgetPosition: a marker at 5 and
				// widgetPosition 2 open item 7. Nothing opens when the widget holds no feeds.
				if (wi.getFeedCount() > 0)
					sf.show(0, 0, 1, 1, null, wi.marker.getPos(wi.items) + widgetPosition, wi, null, false);
			} catch (IOException e) {
			}
		} else {
			Tips.ShowTip(this);
		}
	}

	public int getTranslatePref() {
		return Preferences.getTranslateButtonPref(getSharedPreferences("CelebPref", MODE_PRIVATE));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on every return here, so the flag stays set only while one of the app's own
		// screens is in front.
		myActivityOnTop = false;
		// True only between onResume and onPause.
		Awp.mthVisible = true;
		UserNotify.seen(this);
		myFacebook.extendAccessTokenIfNeeded(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Awp.mthVisible = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ga.stop();
		// Old images are removed on a worker thread, so onDestroy does not wait on the disk.
		new Thread() {
			@Override
			public void run() {
				Cache.getInstance(Mth.this).removeOldImages();
			}
		}.start();
	}

	@Override
	public void onBackPressed() {
		// The activity handles back itself only when backClick reports that it did not use the
		// press.
		if (!sf.backClick())
			super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to both sign-in helpers; this method does not branch on requestCode.
		myFacebook.authorizeCallback(requestCode, resultCode, data);
		MyTwitter.getInstance(this).authorizeCallback(requestCode, resultCode, data, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.celeb_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menuAdd || id == R.id.menuRemove) {
			FeedBy feedBy = sf.getFeedBy();
			// With no current FeedBy, add and remove do nothing.
			if (feedBy != null)
				sf.selPivot(id == R.id.menuRemove, null, feedBy);
		} else if (id == R.id.refreshfeed) {
			// A refresh starts only when canDl allows downloading, warning otherwise.
			if (con.canDl(this, Con.ALERT_WARN))
				RowLoader.refreshAll(this, this);
		} else if (id == R.id.menuRecommend) {
			IconContextMenu menu = new IconContextMenu(this);
			menu.menuAdapter.addItem(new IconContextMenu.IconContextMenuItem(R.string.mnu_app_sms, getResources().getDrawable(R.drawable.sms), RECO_SMS));
			menu.menuAdapter.addItem(new IconContextMenu.IconContextMenuItem(R.string.mnu_app_attachment, getResources().getDrawable(R.drawable.mail_attach), RECO_EMAIL));
			menu.menuAdapter.addItem(new IconContextMenu.IconContextMenuItem(R.string.mnu_twitter_post, getResources().getDrawable(R.drawable.twitter), RECO_TWITTER));
			menu.menuAdapter.addItem(new IconContextMenu.IconContextMenuItem(R.string.mnu_facebook_post, getResources().getDrawable(R.drawable.facebook), RECO_FACEBOOK));
			menu.menuAdapter.addItem(new IconContextMenu.IconContextMenuItem(R.string.mnu_app_copy, getResources().getDrawable(R.drawable.clipboard), RECO_COPY));
			menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				public void onClick(IconContextMenu.IconContextMenuItem menuItem) {
					// Built per click from the package name; the SMS text and the copy entry use
					// it.
					String marketLink = "https://market.android.com/details?id=" + getPackageName();
					switch (menuItem.type) {
					case RECO_SMS:
						// Both placeholders in the SMS body string are filled before sending.
						Recommend.Sms(Mth.this, getString(R.string.reco_sms_msg_body).replaceAll("APP_NAME", getString(R.string.app_name))
								.replaceAll("MARKET_WEB_LINK", marketLink));
						break;
					case RECO_EMAIL:
						Recommend.EmailWithAttachment(Mth.this);
						break;
					case RECO_TWITTER:
						Recommend.Twitter(Mth.this);
						break;
					case RECO_FACEBOOK:
						Recommend.Facebook(Mth.this);
						break;
					case RECO_COPY:
						Recommend.CopyToClipBoard(Mth.this, marketLink);
						break;
					}
				}
			});
			menu.createMenu(R.string.mnu_recommend_friends).show();
		} else if (id == R.id.socialPost) {
			IconContextMenu menu = new IconContextMenu(this);
			menu.menuAdapter.addItem(new IconContextMenu.IconContextMenuItem(R.string.mnu_twitter_post, getResources().getDrawable(R.drawable.twitter), POST_TWITTER));
			menu.menuAdapter.addItem(new IconContextMenu.IconContextMenuItem(R.string.mnu_facebook_post, getResources().getDrawable(R.drawable.facebook), POST_FACEBOOK));
			menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				public void onClick(IconContextMenu.IconContextMenuItem menuItem) {
					// No post screen opens unless downloading is allowed.
					if (!con.canDl(Mth.this, Con.ALERT_WARN))
						return;
					// Raised before startActivity, so the pause that follows is not taken as
					// leaving the app.
					myActivityOnTop = true;
					if (menuItem.type == POST_TWITTER)
						startActivity(new Intent(Mth.this, PostMsg.class));
					else
						startActivity(new Intent(Mth.this, FacebookPost.class).putExtra("type", FacebookPost.TYPE_STATUS_POST));
				}
			});
			menu.createMenu(R.string.mnu_post).show();
		} else if (id == R.id.settings) {
			myActivityOnTop = true;
			startActivity(new Intent(this, Preferences.class));
		} else {
			// Unknown items go to the superclass; every handled item returns true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
