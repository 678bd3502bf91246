/*
 * Static helpers that hand a recommendation of the app to other apps or to the app's own posting
 * screens. SMS and plain email take text from the caller and open a system chooser. The attachment
 * email copies the installed package file into the cache directory on a worker thread while a
 * spinner shows, then attaches that copy. Twitter and Facebook build their text from string
 * resources by swapping the APP_NAME and MARKET_WEB_LINK placeholders, and they launch only when
 * feedActivity.con.canDl allows it.
 */
package com.callelin.feeds;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.Html;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;

public class Recommend {

	
	/**
	 * Opens an SMS composer prefilled with sharingData, through a chooser titled from resources;
	 * messaging apps read the draft text from the sms_body extra that goes with this MMS/SMS type.
	 */
	public static final void Sms(final Context context, final String sharingData) {
		

			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
			smsIntent.setType("vnd.android-dir/mms-sms");
			smsIntent.putExtra("sms_body", sharingData);
			context.startActivity(Intent.createChooser(smsIntent, context.getString(R.string.reco_sms_intent_chooser)));
			
	}


	public static final void Email(final Context context, final String title, final String sharingData) {
		
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		emailIntent.setType("plain/html");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		// sharingData is parsed as HTML, so its markup becomes styled text in the mail body and
		// any literal angle brackets must already be escaped by the caller.
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sharingData));

		context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.reco_email_intent_chooser)));

	}


	/**
	 * The file copy and the chooser launch run on a new thread so the copy does not block the
	 * caller. The spinner is shown first and dismissed in the finally block whether the copy
	 * succeeds or fails.
	 */
	public static final void EmailWithAttachment(final Context context) {
		
		ProgressDialog loading = new ProgressDialog(context);
		loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		loading.setMessage(context.getString(R.string.dlg_loading));
		loading.show();

		final Thread t = new Thread() {
			public void run() {
				
				Intent emailIntent = new Intent(Intent.ACTION_SEND);

				emailIntent.setType("plain/html");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.reco_email_subject));
				
				// The app name is HTML-escaped because the body is later parsed by Html.fromHtml.
				// replaceAll treats its first argument as a regular expression, which these plain
				// placeholder words match literally.
				String emailBody = context.getString(R.string.reco_email_attach_msg_body).replaceAll("APP_NAME", StringEscapeUtils.escapeHtml(context.getString(R.string.app_name)));
				emailBody = emailBody.replaceAll("MARKET_WEB_LINK", "https://market.android.com/details?id="+context.getPackageName());
				emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));

				// sourceDir is the full path of the installed package file, and the attachment
				// keeps its file name; a path ending in /x/app.apk yields app.apk.
				String fullPath = context.getApplicationInfo().sourceDir;
				int slashOffset = fullPath.lastIndexOf("/");
				String fileName = fullPath.substring(slashOffset+1);
				
				try {
					FileInputStream fis = new FileInputStream(fullPath);

					String outputFile = context.getCacheDir().getAbsolutePath()+"/"+fileName;

					FileOutputStream fos = new FileOutputStream(outputFile);

					byte[] buf = new byte[1024*4];
					try {
						int i = 0;
						while ((i = fis.read(buf)) != -1) {
							fos.write(buf, 0, i);
						}
					} finally {
						// The output is flushed and synced so that the copy is on storage before
						// it is closed and attached, and the mail app does not read a partial
						// file.
						fis.close();
						fos.flush();
						fos.getFD().sync();
						fos.close();
					}

					// The mail app reads the copy, so it is made readable to other apps.
					new File(outputFile).setReadable(true, false);
					emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(outputFile)));

					context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.reco_email_intent_chooser)));
				}
				catch (IOException e) {
				}
				finally {
					loading.dismiss();
				}
				
			}
		};
		t.start();

	}


	public static final void CopyToClipBoard(final Context context, final String link) {
		ClipboardManager cpb = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);

		cpb.setText(link);

		Toast.makeText(context, context.getString(R.string.reco_link_copied), Toast.LENGTH_LONG).show();
	}

	
	/**
	 * Starts the in-app PostMsg screen with the filled-in message in the msg extra, but only when
	 * canDl with a warning alert returns true.
	 */
	public static final void Twitter(final Mth feedActivity) {
		
		if (feedActivity.con.canDl(feedActivity, Con.ALERT_WARN)) {
		
			Intent intent = new Intent(feedActivity, PostMsg.class);
			
			String msg = feedActivity.getString(R.string.reco_sms_msg_body).replaceAll("APP_NAME", feedActivity.getString(R.string.app_name));
			msg = msg.replaceAll("MARKET_WEB_LINK", "https://market.android.com/details?id="+feedActivity.getPackageName()); 
			
			intent.putExtra("msg", msg);
			// Sets the shared static flag just before the app starts its own activity; Facebook
			// does the same.
			Mth.myActivityOnTop = true;
			
			
			feedActivity.startActivity(intent);
		
		}
	
	}

	
	public static final void Facebook(final Mth feedActivity) {
		
		// Returns early when nothing can be downloaded, as in Twitter.
		if (!feedActivity.con.canDl(feedActivity, Con.ALERT_WARN)) {
			return;
		}
		
		final Intent intent = new Intent(feedActivity, FacebookPost.class);
					
		intent.putExtra("type", FacebookPost.TYPE_SHARE_STORY);
		// The image extra is an icon address made from the product_id string resource followed by
		// .png.
		intent.putExtra("image", "http://icons.example/images/appicons/"+feedActivity.getString(R.string.product_id)+".png");
		intent.putExtra("headline", feedActivity.getString(R.string.reco_email_subject));
		intent.putExtra("link", "https://market.android.com/details?id="+feedActivity.getPackageName());
		
		// Only APP_NAME is replaced here, because the store page address travels separately in the
		// link extra.
		String synopsisText = feedActivity.getString(R.string.reco_facebook_msg_body).replaceAll("APP_NAME", feedActivity.getString(R.string.app_name));
		intent.putExtra("synopsis", synopsisText);
		
		Mth.myActivityOnTop = true;
		
		feedActivity.startActivity(intent);

		
	}
	
	
}
