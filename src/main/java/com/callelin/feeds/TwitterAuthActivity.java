/*
 * Shows an authorisation page in a WebView and returns the PIN that page displays. The URL comes
 * from the INTENT_KEY_AUTH_URL extra. After each page load, injected JavaScript passes the
 * innerHTML of the oauth_pin element to the HTMLOUT bridge. The bridge extracts the digits and
 * finishes with RESULT_OK, with INTENT_KEY_PIN put on the launching intent.
 */
package com.callelin.feeds;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterAuthActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.twitter_auth);
	final ProgressBar pb = (ProgressBar) findViewById(R.id.pbPostMsg);
	WebView webView = (WebView) findViewById(R.id.wvPostMsg);

	webView.setWebViewClient(new MyWebViewClient());
	WebSettings webSettings = webView.getSettings();
	webSettings.setJavaScriptEnabled(true);
	// Registered under the name HTMLOUT, which the script injected in onPageFinished calls.
	webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
	webView.setWebChromeClient(new WebChromeClient() {
	    public void onProgressChanged(WebView view, int progress)
	    {
		if (progress == 100) {
		    pb.setVisibility(View.GONE);
		} else {
		    pb.setVisibility(View.VISIBLE);
		    // The bar is shown with progress scaled by ten until loading reaches 100, when it is
		    // hidden.
		    pb.setProgress(progress * 10);
		}
	    }
	});
	webView.loadUrl(getIntent().getStringExtra(
		"INTENT_KEY_AUTH_URL"));
	webView.requestFocus(View.FOCUS_DOWN);
    }

    /**
     * Rather than display a search box for this Activity, we will disable
     * searching altogether.
     */
    @Override
    public boolean onSearchRequested() {
	return false;
    }

    /**
     * Receives the content of the page's PIN element from javascript and
     * returns the PIN found in it as the activity result.
     */
    private class MyJavaScriptInterface {
	/**
	 * JavaScript bridge calls arrive off the UI thread, hence the switch to it before showing the
	 * dialog.
	 */
	public void showHTML(final String pin) {
	    if (!isFinishing()) {
		runOnUiThread(new Runnable() {
		    public void run() {
			final ProgressDialog pd = ProgressDialog.show(
				TwitterAuthActivity.this, "",
				getString(R.string.postmsg_validating), true, false);
			SetAccount(pin, pd);
		    }
		});
	    }
	}

	private void SetAccount(String pin, ProgressDialog pd) {
	    // Takes the first run of three or more digits; for example, "<b>1234567</b>" yields
	    // 1234567.
	    Pattern p = Pattern.compile("[0-9][0-9][0-9]+", Pattern.CASE_INSENSITIVE);
	    Matcher m = p.matcher(pin);
	    if (m.find()) {
		setResult(RESULT_OK,
			getIntent().putExtra("INTENT_KEY_PIN", m.group()));
		pd.dismiss();
		finish();
	    }
	}
    }

    private static class MyWebViewClient extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    // Every link is loaded inside this WebView instead of being handed to another app.
	    view.loadUrl(url);
	    return true;
	}

	public void onPageFinished(WebView view, String url) {
	    // Runs after every page load, so the PIN is read as soon as a page containing an oauth_pin
	    // element finishes loading.
	    view.loadUrl("javascript:window.HTMLOUT.showHTML(document.getElementById('oauth_pin').innerHTML);");
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
		String description, String failingUrl) {
	    // Load errors are shown as a long toast with the WebView's description.
	    Toast.makeText(view.getContext(), description, Toast.LENGTH_LONG)
		    .show();
	}
    }

}
