/*
 * Dialog button handler that, whichever button is pressed, asks feedBy to remove the pivot found
 * in runnable.result; that result is read at click time.
 */
package com.callelin.feeds;

import android.content.DialogInterface;

class RemovePivotClickListener implements DialogInterface.OnClickListener {
	private final FeedBy feedBy;
	final RowLoader.OneRowLoader.ForegroundRunnable runnable;
	
	RemovePivotClickListener(final RowLoader.OneRowLoader.ForegroundRunnable runnable, FeedBy feedBy) {
		this.runnable = runnable;
		this.feedBy = feedBy;
	}
	
	@Override
	public void onClick(final DialogInterface dialog,
			final int which) {
		
		feedBy.RemovePivot(runnable.result.pivot);
		
	}
	
}
