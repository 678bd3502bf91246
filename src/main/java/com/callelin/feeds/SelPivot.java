/*
 * Builds a search-and-pick screen for pivots: text typed into the search field is passed to the
 * adapter's setSearch on each change, and tapping a grid item acts on whatever object the adapter
 * holds at that position. A Pivot item opens a yes/no dialog; on yes, the FeedBy either removes or
 * adds it according to `have`, then sf.selPivot is called with the search field and the grid
 * adapter is told its data changed. An AddCelebFrom item receives the current search text instead;
 * its Twitter and Facebook subclasses check the text and connection, ensure a login, then swap
 * themselves for a loading entry.
 */
package com.callelin.feeds;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.callelin.widget.MyTwitter;

import java.util.ArrayList;

public final class SelPivot
{
	public FeedBy feedBy;
	public boolean have;
	public GridView gridview;
	public EditText etSearch;

	private AddPivotAdapter pivotAdapter;

	public SelPivot(final FeedBy feedBy, ViewGroup parent, boolean have)
	{
		this.feedBy = feedBy;
		this.have = have;

		MoboTextUtils.getInstance(feedBy.mth).setTextSize(parent);

		pivotAdapter = new AddPivotAdapter(this, new ArrayList<AddPivot>());
		etSearch = (EditText)parent.findViewById(R.id.etsearch);
		gridview = (GridView)parent.findViewById(R.id.gvFollow);

		// Source feeds get a name/site/URL hint and two columns; every other FeedBy gets the
		// generic hint and three columns.
		if(feedBy instanceof FeedBy.FeedBySource)
		{
			etSearch.setHint(R.string.et_hint_search_name_site_url);
			gridview.setNumColumns(2);
		} else
		{
			etSearch.setHint(R.string.et_hint_search);
			gridview.setNumColumns(3);
		}

		AdapterView.OnItemClickListener followClick = new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// Items of any type other than Pivot or AddCelebFrom are ignored on tap.
				Object object = pivotAdapter.getItem(position);
				if(object instanceof Pivot)
					addPivot((Pivot)object);
				else if(object instanceof AddCelebFrom)
					((AddCelebFrom)object).OnClick(feedBy.mth, etSearch.getText().toString());
			}
		};

		TextWatcher tw = new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				pivotAdapter.setSearch(s);
			}
		};

		// The watcher is registered before the field is cleared, so the clearing text change
		// reaches setSearch.
		etSearch.addTextChangedListener(tw);
		etSearch.setText("");
		gridview.setAdapter(pivotAdapter);
		gridview.setOnItemClickListener(followClick);
	}

	private void addPivot(final Pivot pivot)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(feedBy.mth);
		// The same dialog serves both directions; the PIVOT_NAME placeholder in the chosen string
		// is replaced by the pivot's name.
		if(have)
			builder.setMessage(feedBy.mth.getString(R.string.dlg_confirm_remove).replace("PIVOT_NAME", pivot.name));
		else
			builder.setMessage(feedBy.mth.getString(R.string.dlg_confirm_add).replace("PIVOT_NAME", pivot.name));

		builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				try
				{
					if(have)
						feedBy.RemovePivot(pivot);
					else
						feedBy.AddPivot(pivot);
					// The FeedBy change happens first, so selPivot and the adapter refresh see the
					// updated pivot set.
					feedBy.mth.sf.selPivot(true, etSearch, feedBy);
					pivotAdapter.notifyDataSetChanged();
				} catch(Exception e)
				{
				}
			}
		});
		// A null listener still lets the No button dismiss the dialog without acting.
		builder.setNegativeButton(R.string.btn_no, null);
		AlertDialog alert = builder.create();
		alert.setTitle(pivot.name);
		// The title and icon are set on the built dialog before it is shown.
		feedBy.mth.imageLoader.setDialogIcon(alert, pivot);
		alert.show();
	}

	public static abstract class AddCelebFrom
	{
		public int icon;
		public String msg;
		public String desc;
		protected AddPivotAdapter pivotAdapter;
		/**
		 * Both display strings are built once here from the adapter's context, each prefixing a
		 * fixed label to the desc resource.
		 */
		public AddCelebFrom(AddPivotAdapter pivotAdapter, int icon, int desc)
		{
			this.pivotAdapter = pivotAdapter;
			this.icon = icon;
			msg = pivotAdapter.getContext().getString(R.string.et_hint_search) + ": " + pivotAdapter.getContext().getString(desc);
			this.desc = pivotAdapter.getContext().getString(R.string.pref_password) + ": " + pivotAdapter.getContext().getString(desc);
		}

		public abstract void OnClick(Mth activity, String search);
	}

	public static final class AddCelebTwitter extends AddCelebFrom
	{
		public AddCelebTwitter(AddPivotAdapter pivotAdapter)
		{
			super(pivotAdapter, R.drawable.twitter, R.string.mnu_twitter_post);
		}
		public void OnClick(final Mth activity, String search)
		{
			// A null or whitespace-only search does nothing; the connection check comes only after
			// the text passes.
			if(search == null || search.trim().equals(""))
				return;

			if(!activity.con.canDl(activity, Con.ALERT_WARN))
				return;

			// Runs immediately when an account is already set, otherwise it is handed to the Login
			// call.
			final Runnable runnable = new Runnable()
			{
				public void run()
				{
					// The entry removes itself and adds a loading pivot, so it can't be tapped
					// again while that entry stays in the list.
					pivotAdapter.remove(AddCelebTwitter.this);
					pivotAdapter.add(new Pivot.LoadingTwitterCelebs(0));
					pivotAdapter.notifyDataSetChanged();
				}
			};

			MyTwitter myTwitter = MyTwitter.getInstance(activity);
			if(myTwitter.isAccountSet())
				runnable.run();
			else
				myTwitter.Login(activity, runnable);
		}
	}

	public static final class AddCelebFb extends AddCelebFrom
	{
		public AddCelebFb(AddPivotAdapter pivotAdapter)
		{
			super(pivotAdapter, R.drawable.facebook, R.string.mnu_facebook_post);
		}
		public void OnClick(final Mth activity, String search)
		{
			if(search == null || search.trim().equals(""))
				return;

			if(!activity.con.canDl(activity, Con.ALERT_WARN))
				return;

			final Runnable runnable = new Runnable()
			{
				public void run()
				{
					pivotAdapter.remove(AddCelebFb.this);
					pivotAdapter.add(new Pivot.LoadingFbCelebs(0));
					pivotAdapter.notifyDataSetChanged();
				}
			};

			// Same flow as the Twitter entry, with the Facebook session check deciding between
			// running now and logging in first.
			if(activity.myFacebook.isSessionValid(null))
				runnable.run();
			else
				activity.myFacebook.login(null, activity, runnable);
		}
	}
}
