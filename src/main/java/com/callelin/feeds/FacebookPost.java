/*
 * Screen for composing a Facebook post, either a plain status or a shared story whose headline,
 * synopsis, link and thumbnail come from Intent extras. onCreate reads the "type" extra to choose
 * the mode, and the Post button passes this activity to mFacebook.post. Activity results are
 * forwarded to mFacebook.authorizeCallback. Pressing back with typed text asks for confirmation,
 * and the soft keyboard is hidden on pause.
 */
package com.callelin.feeds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class FacebookPost extends Activity {
	/**
	 * Set in onCreate through MyFacebook.get(this); the Post button and onActivityResult both
	 * depend on it.
	 */
	private MyFacebook mFacebook;
	/**
	 * Values for the "type" extra; any other value matches no case in onCreate, so neither the
	 * hint nor the story box is set.
	 */
	public static final int TYPE_STATUS_POST = 0;
	public static final int TYPE_SHARE_STORY = 1;
	/**
	 * Assigned in onCreate and read by onPause and onBackPressed.
	 */
	private EditText et;
	
	@Override
	public void onPause() {
	    super.onPause();
	    InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    try {
	        // Catching Throwable keeps pausing from failing, for example when et is still null.
	        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	    } catch (Throwable e) {}
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false turns off the search key on this screen.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		try {
			// Trimming makes whitespace-only text such as "  " count as empty, so back leaves at
			// once.
			if (et.getText().toString().trim().length() > 0) {
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle(R.string.dlg_confirmation);
				ad.setIcon(R.drawable.facebook_icon);
				ad.setMessage(R.string.facebookpost_confirm_cancel);
				ad.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}					
				});
				// A null listener on No just closes the dialog and keeps the draft.
				ad.setNegativeButton(R.string.btn_no, null);
				ad.show();
				// Returning here skips super.onBackPressed, so the activity only closes through
				// the Yes button.
				return;
			}
		}
		catch (Exception e) {}
		// Also reached if reading the text throws, giving normal back behaviour.
		super.onBackPressed();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_post);
        
		// Text sizing is applied only when the content root is a ViewGroup.
		if (findViewById (android.R.id.content) instanceof ViewGroup) {
			MoboTextUtils.getInstance(this).setTextSize((ViewGroup) findViewById (android.R.id.content ));
		}        
        
        mFacebook = MyFacebook.get(this);
        
        final Button btPost = (Button) findViewById(R.id.btFacebookPostPost);
        btPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFacebook.post(FacebookPost.this);
			}
        });
        
        Intent intent = getIntent();
        
        et = (EditText) findViewById(R.id.etFacebookPostUserText);
	    // A missing "type" extra defaults to a status post.
	    switch (intent.getIntExtra("type", TYPE_STATUS_POST)) {
	    	case TYPE_STATUS_POST:
	    		findViewById(R.id.llFacebookPostStoryBox).setVisibility(View.GONE);
	    		et.setHint(R.string.facebookpost_on_your_mind);
	    		break;
	    		
	    	case TYPE_SHARE_STORY:
	    		findViewById(R.id.llFacebookPostStoryBox).setVisibility(View.VISIBLE);
	    		et.setHint(R.string.facebookpost_say_about_link);
	    		
	    		ImageView ivThumb = (ImageView) findViewById(R.id.ivFacebookPostStory);
	    		TextView tvSynopsis = (TextView) findViewById(R.id.tvFacebookPostSynopsis);
	    		tvSynopsis.setText(intent.getStringExtra("synopsis"));
	    		// Any exception while filling the story views is swallowed, which can leave some
	    		// of them empty.
	    		try {
		    		if (intent.getIntExtra("type", TYPE_STATUS_POST) == TYPE_SHARE_STORY) {
			    		TextView tvHeadline = (TextView) findViewById(R.id.tvFacebookPostHeadline);
			    		tvHeadline.setText(intent.getStringExtra("headline"));
		
			    		TextView tvLink = (TextView) findViewById(R.id.tvFacebookPostLink);
			    		tvLink.setText(intent.getStringExtra("link"));
		
			    		ImgLdr il = new ImgLdr(this);
			    		// The stub image is set before the "image" URL is queued.
			    		ivThumb.setImageResource(R.drawable.stub_large);
			    		il.queuePhoto(intent.getStringExtra("image"), ivThumb, ImgLdr.SIZE_ROW_IMAGE);
		    		}
		    		else {
	    		    	if (intent.getIntExtra("celebId", -1) != -1) {
	    		    		Pivot.Celeb celeb = SO.getInstance(this).dbCelebs.getCeleb(intent.getIntExtra("celebId", -1));
	    		    		if (celeb == null)
	    		    			break;
	    		    		
                            ImgLdr il = new ImgLdr(this);
                            il.DisplayIcon(celeb, ivThumb, R.drawable.stub_large);
	    		    	}
		    		}
	    		}
	    		catch (Exception ex) {}
	    		break;
	    }
        
    }
}
