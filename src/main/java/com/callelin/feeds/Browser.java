/*
 * Shows web pages inside a WebView taken from the given root layout, with a progress bar that is
 * hidden once loading reaches 100. A load error opens a dialog showing the error description, and
 * its OK button calls mth.sf.backClick(). browse loads a URL only when mth.con.canDl allows it and
 * otherwise calls the same back action.
 */
package com.callelin.feeds;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class Browser {

	public View					cachedView;

	private Mth					mth;
	private final WebView		webView;

	public Browser(FrameLayout root, Mth mth, View cachedView){
		this.cachedView = cachedView;
		this.mth = mth;
		webView = (WebView) root.findViewById(R.id.wvBrowser);
		webView.getSettings().setJavaScriptEnabled(true);
		final ProgressBar pb = (ProgressBar) root.findViewById(R.id.pbBrowser);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress){
				// Progress runs from 0 to 100, and the bar reappears whenever a new load reports
				// less than 100.
				if (progress == 100) {
					pb.setVisibility(View.GONE);
				} else {
					pb.setVisibility(View.VISIBLE);
					pb.setProgress(progress);
				}
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
				AlertDialog.Builder ad = new AlertDialog.Builder(mth);
				ad.setTitle(R.string.dlg_error_title);
				ad.setMessage(description);
				ad.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){
						mth.sf.backClick();
					}
				});
				ad.show();
			}
		});
	}

	public void browse(String url, float left, float top){
		if (mth.con.canDl(mth, Con.ALERT_WARN)) {
			webView.loadUrl(url);
		} else {
			mth.sf.backClick();
		}
	}
}
