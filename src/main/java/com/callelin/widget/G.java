/*
 * Gathers app and device details for crash reports: version and package name, OS release, phone
 * model and a writable directory path. get builds the single instance from the first context
 * passed and returns that same object afterwards, ignoring later contexts.
 */
package com.callelin.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class G {

	
	private G(Context context) {
		
		try {
			PackageInfo packageinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			
			APP_VERSION		= packageinfo.versionName;
			APP_PACKAGE 	= packageinfo.packageName;
			ANDROID_VERSION	= Build.VERSION.RELEASE;
			PHONE_MODEL		= Build.MODEL;
			
			// Falls back to the cache directory when no files directory is available; FILES_PATH
			// stays null if neither exists.
			if (context.getFilesDir() != null) {
				FILES_PATH = context.getFilesDir().getAbsolutePath();
			} else {
				if (context.getCacheDir() != null) {
					FILES_PATH = context.getCacheDir().getAbsolutePath();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup fails before any assignment, so all five fields stay null.
			e.printStackTrace();
		}
	}
	
	
	public  static final String URL = "http://crash-reports.example/celeb/stack_trace.php";
	
	public  String APP_VERSION;
	public  String APP_PACKAGE;
	public  String ANDROID_VERSION;
	public  String PHONE_MODEL;
	public  String FILES_PATH;
	
	private static G instance;

	public static G get(Context context) {

		if (G.instance == null) {
			G.instance = new G(context);
		}
		return G.instance;
	}

}
