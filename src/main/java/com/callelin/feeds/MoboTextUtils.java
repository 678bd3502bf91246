/*
 * Keeps one process-wide text-size factor read from preferences. applied is fixed when the single
 * instance is built and is what scales views. stored follows each setSizeMagnifier call and is
 * written to preferences at once, so getSizeMagnifier shows a change immediately while setTextSize
 * keeps the old factor.
 */
package com.callelin.feeds;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * App-wide text-size magnifier. A new size is saved at once but applied from the next start.
 */
public class MoboTextUtils {
	private static final String SP_TEXT_SIZE = "textSizeMagnifier";
	private static MoboTextUtils instance;
	/**
	 * Fixed for the instance's life, so every screen is scaled by the same factor.
	 */
	private final float applied;
	private float stored;

	private MoboTextUtils(Context context) {
		applied = stored = context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE).getFloat(SP_TEXT_SIZE, 1f);
	}

	public static synchronized MoboTextUtils getInstance(Context context) {
		// The application context is used, so the singleton does not hold the caller's activity.
		if (instance == null)
			instance = new MoboTextUtils(context.getApplicationContext());
		return instance;
	}

	/** Scales every TextView under root by the magnifier this process started with. */
	public void setTextSize(ViewGroup root) {
		// A factor of 1 leaves sizes unchanged, so the walk is skipped.
		if (applied == 1f)
			return;
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof TextView) {
				TextView tv = (TextView) root.getChildAt(i);
				// This multiplies the current pixel size. Calling it twice on the same views
				// scales them twice: 12px at 1.5 becomes 18px, then 27px.
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * applied);
			} else if (root.getChildAt(i) instanceof ViewGroup) {
				setTextSize((ViewGroup) root.getChildAt(i));
			}
		}
	}

	public float getSizeMagnifier() {
		return stored;
	}

	public void setSizeMagnifier(float magnifier, Context context) {
		stored = magnifier;
		// commit writes to preferences before returning.
		context.getSharedPreferences("CelebPref", Context.MODE_PRIVATE).edit().putFloat(SP_TEXT_SIZE, magnifier).commit();
	}
}
