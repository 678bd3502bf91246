/*
 * Builds an AlertDialog from a list of icon-and-title entries. Callers add entries through
 * menuAdapter.addItem, set a listener, then call createMenu. A tap passes the tapped entry object
 * to the listener.
 */
package com.callelin.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * A dialog listing entries that each have an icon and a title.
 */
public class IconContextMenu {
	/**
	 * Public so callers can fill the list before createMenu; the click handler maps the tapped
	 * position back to an entry through this same adapter.
	 */
	public final IconMenuAdapter menuAdapter;
	private final Activity activity;
	private IconContextMenuOnClickListener listener;

	public IconContextMenu(Activity activity) {
		this.activity = activity;
		menuAdapter = new IconMenuAdapter(activity);
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		this.listener = listener;
	}

	public AlertDialog createMenu(int titleResId) {
		// The listener is read when a row is tapped, not when the dialog is built, so
		// setOnClickListener may come later; with none set, a tap only closes the dialog.
		return new AlertDialog.Builder(activity).setTitle(titleResId).setAdapter(menuAdapter, (dialog, which) -> {
			if (listener != null)
				listener.onClick(menuAdapter.getItem(which));
		}).create();
	}

	public interface IconContextMenuOnClickListener {
		void onClick(IconContextMenuItem item);
	}

	public static class IconContextMenuItem {
		public final int titleResId;
		public final Drawable icon;
		/**
		 * Kept so the listener can tell entries apart; the adapter itself never reads it.
		 */
		public final int type;

		public IconContextMenuItem(int titleResId, Drawable icon, int type) {
			this.titleResId = titleResId;
			this.icon = icon;
			this.type = type;
		}
	}

	public static class IconMenuAdapter extends ArrayAdapter<IconContextMenuItem> {
		IconMenuAdapter(Context context) {
			super(context, 0);
		}

		public void addItem(IconContextMenuItem item) {
			add(item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IconContextMenuItem item = getItem(position);
			// A recycled row is reused only when it is a TextView, since each row is a bare
			// TextView with its icon drawn at the left.
			TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
			// 12 dp in pixels, for example 24 at density 2.0, used both as padding and as the gap
			// between icon and text.
			int pad = Math.round(12 * getContext().getResources().getDisplayMetrics().density);
			tv.setPadding(pad, pad, pad, pad);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tv.setCompoundDrawablePadding(pad);
			tv.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			tv.setText(item.titleResId);
			return tv;
		}
	}
}
