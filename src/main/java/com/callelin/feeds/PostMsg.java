package com.callelin.feeds;

import android.app.Activity;
import android.os.Bundle;

/**
 * Writes and posts a tweet; the "msg" extra is its starting text.
 */
public class PostMsg extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_msg);
		// TODO([F])
	}
}
