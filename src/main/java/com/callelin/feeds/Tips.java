/*
 * Shows periodic tips at launch. Every call increments a run counter in the CelebPref preferences,
 * and that counter modulo 10 decides which dialog, if any, appears. Counts ending in 0 show the
 * slider demo unless SliderPulled has turned it off. Counts ending in 4 or 9 ask for a rating, but
 * only when the market installer installed the app and no rating response is stored. The static
 * showSliderTip flag links ShowTip to SliderPulled within one process.
 */
package com.callelin.feeds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Tips {

    private static final String TIMES_RUN = "timesRun";
    private static boolean showSliderTip = false;
    public static final String PREFERENCE_SLIDER_TIP = "preferenceSliderTip";

    public static void ShowTip(final Activity activity){
	// Retrieve an editor to modify the shared preferences
	SharedPreferences sp = activity.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = sp.edit();
	// The value read is the count before this run. So the first run sees 0 and gets the slider
	// tip, then counts 4, 9, 10 and 14 continue the cycle.
	int timesRun = sp.getInt(TIMES_RUN, 0);
	editor.putInt(TIMES_RUN, timesRun + 1);
	editor.commit();
	switch (timesRun % 10) {
	case 0:
	    showSliderTip = sp.getBoolean(PREFERENCE_SLIDER_TIP, true);
	    // The dialog is built inside runOnUiThread, so ShowTip itself may be called from any
	    // thread.
	    if (showSliderTip)		activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {

		    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    LayoutInflater inflater = activity.getLayoutInflater();
		    View layout = inflater.inflate(R.layout.slider_demo,
			    (ViewGroup) activity.findViewById(R.id.slider_demo_root));
		    builder.setView(layout);
		    // A null listener only dismisses the dialog. The tip returns every tenth run until
		    // SliderPulled stores false.
		    builder.setPositiveButton(R.string.btn_dismiss, null);
		    AlertDialog alert = builder.create();
		    alert.show();
		}
	    });
	    break;
	case 4:
	case 9:
	    if (InstalledFromMarket(activity)){
		// Either answer button stores a response other than NONE, which stops further requests.
		// The Later button stores nothing, so the request repeats at the next count ending in 4 or
		// 9.
		int ratingRequestResponse = sp.getInt(Preferences.PREFERENCE_RATING, Preferences.RATING_REQUEST_RESPONSE_NONE);

		if (ratingRequestResponse == Preferences.RATING_REQUEST_RESPONSE_NONE) {
		    activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			    LayoutInflater inflater = activity.getLayoutInflater();
			    View layout = inflater.inflate(R.layout.rating_reminder,
				    (ViewGroup) activity.findViewById(R.id.layout_root));
			    builder.setView(layout);
			    builder.setPositiveButton(R.string.tips_later, null);
			    builder.setNegativeButton(R.string.tips_rate_now,
				    new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				    Intent intent = new Intent(Intent.ACTION_VIEW);
				    // Opens this package's own listing through the market URI scheme, then records
				    // the OK response.
				    intent.setData(Uri.parse("market://details?id="
					    + activity.getPackageName()));
				    activity.startActivity(intent);
				    // Don't ask again
				    editor.putInt(Preferences.PREFERENCE_RATING, Preferences.RATING_REQUEST_RESPONSE_OK);
				    editor.commit();
				}
			    });
			    builder.setNeutralButton(R.string.tips_no_thanks,
				    new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				    // Don't ask again
				    editor.putInt(Preferences.PREFERENCE_RATING, Preferences.RATING_REQUEST_RESPONSE_FUCKOFF);
				    editor.commit();
				}
			    });
			    builder.setTitle(R.string.tips_please_rate);
			    AlertDialog alert = builder.create();
			    alert.show();
			}
		    });
		}
	    }
	    break;
	default: break;
	}
    }

    /**
     * Acts only when the slider tip was enabled in this process. It clears the flag and writes the
     * preference on a low-priority background thread, so the synchronous commit does not run on
     * the caller's thread.
     */
    public static void SliderPulled(final Context context){
	if (showSliderTip) {
	    Thread t = new Thread(){
		public void run(){
		    showSliderTip = false;
		    SharedPreferences sp = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = sp.edit();
		    editor.putBoolean(PREFERENCE_SLIDER_TIP, false); 
		    editor.commit();
		}
	    };
	    t.setPriority(Thread.MIN_PRIORITY);
	    t.start();
	}
    }
    /**
     * True only when the package manager names com.google.android.feedback as the installer; a
     * null installer gives false.
     */
    public static final boolean InstalledFromMarket(Context context) {
	String pname = context.getPackageName();
	PackageManager pm = context.getPackageManager();
	String installer = pm.getInstallerPackageName(pname);
	return installer != null
	&& installer.equals("com.google.android.feedback");
    }

}
