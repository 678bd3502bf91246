package com.callelin.feeds;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Root of one story page; it knows the Show that holds it.
 */
public class MyScrollView extends ScrollView {
	/**
	 * Null until assigned.
	 */
	public Show show;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
