package com.callelin.feeds;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.callelin.getfeed.Http;

import java.util.ArrayList;

/**
 * The pivot selector's grid: matching catalogue pivots, or the followed ones for removal, and the
 * cells that search Twitter and Facebook.
 */
public class AddPivotAdapter extends ArrayAdapter<Object> {
	private final SelPivot selPivot;

	public AddPivotAdapter(SelPivot selPivot, ArrayList<AddPivot> items) {
		super(selPivot.feedBy.mth, R.layout.sel_pivot_item, new ArrayList<Object>(items));
		this.selPivot = selPivot;
	}

	public void setSearch(CharSequence s) {
		// TODO([D])
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// TODO([D])
		return getLayoutInflater().inflate(R.layout.sel_pivot_item, null);
	}

	private android.view.LayoutInflater getLayoutInflater() {
		return (android.view.LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public static ArrayList<Pivot> getCelebs(String search, Mth mth, boolean b, int page, Thread caller, ArrayList<String> levNames, Object x) {
		// TODO([D])
		return new ArrayList<Pivot>();
	}

	public static Pivot.CustomSource getRssAtomDetails(Http.XmlResponse response, String feedUrl, Context ctx) {
		// TODO([D])
		return null;
	}
}
