/*
 * Lets the user write a tweet and post it. post checks the length and the connection, signs in
 * through MyTwitter when no account is set and then runs itself again, and sends the update on a
 * worker thread behind a progress dialog. Success closes the screen. A failure shows a message
 * chosen by whether the account is still set. Back asks before throwing away typed text.
 */
package com.callelin.feeds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.callelin.widget.MyTwitter;

/**
 * Writes and posts a tweet. The "msg" extra is its starting text; a "replyTo" extra (a tweet id)
 * makes it a reply. Without an account it signs in first.
 */
public class PostMsg extends Activity {
	/**
	 * Limit on the trimmed text. A text of 141 characters is rejected, and so is an empty one.
	 */
	private static final int MAX_LENGTH = 140;
	private EditText et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_msg);
		MoboTextUtils.getInstance(this).setTextSize((ViewGroup) findViewById(R.id.llPostMsgRoot));
		et = (EditText) findViewById(R.id.etpostmsg);
		if (getIntent().getStringExtra("msg") != null)
			et.setText(getIntent().getStringExtra("msg"));
		findViewById(R.id.btpost).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				post();
			}
		});
	}

	private void post() {
		final String text = et.getText().toString().trim();
		if (text.length() == 0 || text.length() > MAX_LENGTH) {
			new AlertDialog.Builder(this).setTitle(R.string.dlg_error_title).setMessage(R.string.postmsg_invalid_number)
					.setPositiveButton(R.string.btn_ok, null).show();
			return;
		}
		if (!Con.getInstance(this).canDl(this, Con.ALERT_WARN))
			return;
		final MyTwitter twitter = MyTwitter.getInstance(this);
		if (!twitter.isAccountSet()) {
			// Login calls post again afterwards, so every check repeats on the field's text as it
			// is at that moment.
			twitter.Login(this, new Runnable() {
				public void run() {
					post();
				}
			});
			return;
		}
		// The dialog is indeterminate and cannot be cancelled; it is dismissed on both success and
		// failure.
		final ProgressDialog pd = ProgressDialog.show(this, "", getString(R.string.mytwitter_posting), true, false);
		new Thread() {
			@Override
			public void run() {
				int error;
				try {
					// With no replyTo extra, 0 is passed.
					twitter.update(text, getIntent().getLongExtra("replyTo", 0));
					error = 0;
				} catch (Exception e) {
					// A refused token has signed the account out; anything else is the connection.
					error = twitter.isAccountSet() ? R.string.dlg_not_connected_msg : R.string.postmsg_auth_error;
				}
				// The result is copied into a final variable so the UI Runnable can read it; 0
				// means success.
				final int message = error;
				runOnUiThread(new Runnable() {
					public void run() {
						pd.dismiss();
						if (message == 0)
							finish();
						else
							new AlertDialog.Builder(PostMsg.this).setTitle(R.string.dlg_error_title).setMessage(message)
									.setPositiveButton(R.string.btn_ok, null).show();
					}
				});
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the sign-in result on to MyTwitter.
		MyTwitter.getInstance(this).authorizeCallback(requestCode, resultCode, data, this);
	}

	@Override
	public void onBackPressed() {
		// Text made only of whitespace counts as empty, so the screen closes without asking.
		if (et.getText().toString().trim().length() > 0) {
			new AlertDialog.Builder(this).setTitle(R.string.dlg_confirmation).setMessage(R.string.postmsg_discard)
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton(R.string.btn_no, null).show();
			return;
		}
		super.onBackPressed();
	}
}
