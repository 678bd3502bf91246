/*
 * Drives the main ViewSwitcher, which holds at most two child views. The feed tabs, the pivot
 * selector, an item's Show and the Browser take turns in those two slots. The kind of screen is
 * read from the current view's tag, so getIndex steers every transition. Each transition prepares
 * the hidden view, reusing it when its tag already has the wanted type and otherwise inflating,
 * tagging and swapping in a new one. It then sets the in and out animations and calls showNext,
 * and backClick undoes these steps and reports whether the press was consumed.
 */
package com.callelin.feeds;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.callelin.widget.HorizontalListView;

public class ScreenFlipper {
    /**
     * Supplies the view lookup, the layout inflater, the image loader and the input method
     * service.
     */
    private Mth mainActivity;

    /**
     * These are the values getIndex returns; getFeedBy relies on the site and celeb tabs being
     * numbered below IDX_SEARCH_TAB.
     */
    public static final int IDX_SITE_TAB = 0;
    public static final int IDX_CELEB_TAB = 1;
    public static final int IDX_SEARCH_TAB = 2;

    private static final int IDX_SELPIVOT = 3;
    public static final int IDX_SHOW = 4;
    public static final int IDX_BROWSER = 5;

    private ViewSwitcher viewSwitcher;

    public ScreenFlipper(final Mth mainActivity) {
        this.mainActivity = mainActivity;
        this.viewSwitcher = (ViewSwitcher) this.mainActivity.findViewById(R.id.vfMthMain);
    }

    public FeedBy getFeedBy() {
        // Only the site and celeb tabs can yield a FeedBy; any other screen, or a tab tagged with
        // another type, gives null.
        if (getIndex() < IDX_SEARCH_TAB) {
            final View curView = this.viewSwitcher.getCurrentView();
            if (curView != null) {
                if (curView.getTag() != null && curView.getTag() instanceof FeedBy)
                    return (FeedBy)curView.getTag();
            }
        }

        return null;
    }

    public void changeTab(final int tabId, final EditText etSearch) {
        // Only the hidden slot is prepared. If its tag already has the type the tab needs, it is
        // shown as it is, without inflating anything.
        final View nextView = this.viewSwitcher.getNextView();

        ViewGroup newView = null;
        Object o = null;

        // An id outside the three tab constants builds nothing, and the switcher still flips to
        // whatever the hidden view holds.
        switch (tabId) {
        case ScreenFlipper.IDX_SITE_TAB :
            if (nextView == null || nextView.getTag() == null || !(nextView.getTag() instanceof FeedBy.FeedBySource )) {
                newView = (ViewGroup) this.mainActivity.getLayoutInflater().inflate(R.layout.feed_by, null);
                o = new FeedBy.FeedBySource(this.mainActivity, newView);
            }
            break;
        case ScreenFlipper.IDX_CELEB_TAB :
            if (nextView == null || nextView.getTag() == null || !(nextView.getTag() instanceof FeedBy.FeedByCeleb  )) {
                newView = (ViewGroup) this.mainActivity.getLayoutInflater().inflate(R.layout.feed_by, null);
                o = new FeedBy.FeedByCeleb(this.mainActivity, newView);
            }
            break;
        case ScreenFlipper.IDX_SEARCH_TAB :
            if (nextView == null || nextView.getTag() == null || !(nextView.getTag() instanceof Search   )) {
                newView = (ViewGroup) this.mainActivity.getLayoutInflater().inflate(R.layout.listfeed, null);
                o = new Search(newView, mainActivity.imageLoader, mainActivity);
            }
            break;
        }

        if (newView != null) {
            // The switcher takes no third child, so the hidden one goes before the new one is
            // added. The tag is what lets getIndex recognise the new screen.
            this.viewSwitcher.removeView(nextView);
            this.viewSwitcher.addView(newView);
            newView.setTag(o);
        }

        this.viewSwitcher.setInAnimation(AnimationUtils.loadAnimation(this.mainActivity, R.anim.fast_fade_in));
        this.viewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this.mainActivity, R.anim.fast_fade_out));
        this.viewSwitcher.showNext();

        // The search tab keeps the keyboard; other tabs hide it, and a failure such as a null
        // etSearch is ignored.
        if (tabId != ScreenFlipper.IDX_SEARCH_TAB) {
            final InputMethodManager imm = (InputMethodManager)this.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            } catch (Throwable t) {}
        }
    }

    public void selPivot(final boolean have, final EditText et, final FeedBy feedBy) {
        // Toggles the pivot selector: from a feed tab it slides up over the tab, and from the
        // selector it slides down to the tab still held in the other slot.
        switch (getIndex()) {
            case ScreenFlipper.IDX_SITE_TAB :
            case ScreenFlipper.IDX_CELEB_TAB :
                this.viewSwitcher.setInAnimation(AnimationUtils.loadAnimation(this.mainActivity, R.anim.slide_up_in));
                this.viewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this.mainActivity, R.anim.slide_up_out));

                final View nextView = this.viewSwitcher.getNextView();
                // A reused selector gets the new have flag and an empty search box; otherwise a
                // new one is built for feedBy.
                if (nextView == null || nextView.getTag() == null || !(nextView.getTag() instanceof SelPivot)) {

                    this.viewSwitcher.removeView(nextView);

                    final LinearLayout vSelPivot = (LinearLayout)this.mainActivity.getLayoutInflater().inflate(R.layout.follow_main, null);
                    final SelPivot selPivot = new SelPivot(feedBy, vSelPivot, have);
                    vSelPivot.setTag(selPivot);
                    this.viewSwitcher.addView(vSelPivot);
                }
                else {
                    final SelPivot selPivot = (SelPivot)nextView.getTag();
                    selPivot.have = have;
                    selPivot.etSearch.setText("");
                }
                break;

            case ScreenFlipper.IDX_SELPIVOT :
                this.viewSwitcher.setInAnimation(AnimationUtils.loadAnimation(this.mainActivity, R.anim.slide_down_in));
                this.viewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this.mainActivity, R.anim.slide_down_out));
                break;
        }

        // From any other screen it flips with whatever animations were set last.
        this.viewSwitcher.showNext();

        // backClick passes null here, which leaves the keyboard alone.
        if (et != null) {
            final InputMethodManager imm = (InputMethodManager)this.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            } catch (Throwable t) {}
        }
    }

    /**
     * Opens a Show from a list tab, or gives an open Show a new list or closes it. left and top
     * are the clicked item's position, and width and height are scale factors; a width of 0.25
     * starts the Show at a quarter of its width. All four values are also stored on the Show.
     */
    public void show(final float left, final float top, final float width, final float height, final EditText etSearch, final int position, final Show.FeedList feedList, final Drawable bkd, final boolean backClick) {
        // Cleared only when an open Show just takes a new list, so the screen stays put.
        boolean switchView = true;

        final ScaleAnimation noAnim = new ScaleAnimation(1, 1, 1, 1);
        final AnimationSet anim = new AnimationSet(true);
        // Nothing to prepare here; the block after the switch handles both tabs.
        switch (getIndex()) {
        case ScreenFlipper.IDX_SITE_TAB :
        case ScreenFlipper.IDX_CELEB_TAB :
            break;

        case ScreenFlipper.IDX_SEARCH_TAB :
            final InputMethodManager imm = (InputMethodManager)this.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            } catch (Throwable t) {}
            break;

        case ScreenFlipper.IDX_SHOW :
            final View v = this.viewSwitcher.getCurrentView();
            if (v != null) {
                final Object obj = v.getTag();
                // Only a RowAdapter list is moved back or updated in place; in any other case the
                // Show simply flips away.
                if (obj != null && obj instanceof Show && feedList != null && feedList instanceof RowAdapter) {
                    final Show show = (Show)obj;
                    final RowAdapter rowAdapter = (RowAdapter)feedList;
                    if (backClick) {
                        final HorizontalListView hlv = (HorizontalListView)show.root.findViewById(R.id.hlvFBS);
                        if (hlv != null) {
                            // Reset each item's background before the list goes back to its row.
                            for (int i=0; i < hlv.getChildCount(); i++) {
                                // A missing child ends the whole call at once, so no view moves
                                // and nothing flips.
                                if (hlv.getChildAt(i) == null) {
                                    return;
                                }
                                if (hlv.getChildAt(i).getTag() != null && hlv.getChildAt(i).getTag() instanceof RowAdapter.FeedViewHolder) {
                                    final RowAdapter.FeedViewHolder holder = (RowAdapter.FeedViewHolder)hlv.getChildAt(i).getTag();
                                    holder.root.setBackgroundColor(Color.WHITE);
                                    // The background's bounds are reset to the view's current size
                                    // along with the white color.
                                    holder.root.getBackground().setBounds(0, 0, holder.root.getWidth(), holder.root.getHeight());
                                }
                            }

                            hlv.requestLayout();
                            show.root.removeView(hlv);
                            // Index 0 puts the list first in the row's root again.
                            rowAdapter.rvh.root.addView(hlv, 0);
                            hlv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        switchView = false;
                        show.setList(feedList, position, bkd);
                    }
                }
            }

            // The incoming view appears under a 20 ms no-op while the Show shrinks over 500 ms.
            // Its scale goes from 1 to width and height and its offset from 0 to left and top, the
            // reverse of the opening animation.
            noAnim.setDuration(20);
            this.viewSwitcher.setInAnimation(noAnim);

            anim.addAnimation(new ScaleAnimation(1f, width, 1f, height));
            anim.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, left, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, top));
            this.viewSwitcher.setOutAnimation(anim);
            anim.setDuration(500);
            break;

        default:
            break;
        }

        // From a list tab the Show grows in from the clicked item.
        if (getIndex() == ScreenFlipper.IDX_SITE_TAB  ||
            getIndex() == ScreenFlipper.IDX_CELEB_TAB ||
            getIndex() == ScreenFlipper.IDX_SEARCH_TAB)
        {
            // anim is still empty here, since the switch adds to it only on the Show screen. The
            // Show grows from width and height to full size and from left and top to 0 over 500
            // ms, while the list holds still for the same time.
            anim.addAnimation(new ScaleAnimation(width, 1, height, 1));
            anim.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, left, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, top, Animation.ABSOLUTE, 0));
            this.viewSwitcher.setInAnimation(anim);

            noAnim.setDuration(500);
            this.viewSwitcher.setOutAnimation(noAnim);

            anim.setDuration(500);

            Show show;
            // The hidden slot is reused when it already holds a Show. Otherwise any other view is
            // removed and a new Show layout is inflated, tagged and added.
            final View nextView = this.viewSwitcher.getNextView();
            if (nextView != null) {
                final Object obj = nextView.getTag();
                if (obj != null && obj instanceof Show)
                    show = (Show)obj;
                else {
                    // Replace the next view with a new Show
                    this.viewSwitcher.removeView(nextView);
                    final RelativeLayout vShow = (RelativeLayout)this.mainActivity.getLayoutInflater().inflate(R.layout.show, null);
                    show = new Show(vShow, this.mainActivity);
                    vShow.setTag(show);
                    this.viewSwitcher.addView(vShow);
                }
            }
            else {
                final RelativeLayout vShow = (RelativeLayout)this.mainActivity.getLayoutInflater().inflate(R.layout.show, null);
                show = new Show(vShow, this.mainActivity);
                vShow.setTag(show);
                this.viewSwitcher.addView(vShow);
            }

            if (feedList instanceof RowAdapter) {
                // Move the row's list to the bottom of the Show.
                final RowAdapter rowAdapter = (RowAdapter)feedList;
                ((ViewGroup)rowAdapter.rvh.hlv.getParent()).removeView(rowAdapter.rvh.hlv);
                // The copied layout params gain ALIGN_PARENT_BOTTOM so the moved list sits along
                // the Show's bottom edge.
                final RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(rowAdapter.rvh.hlv.getLayoutParams());
                lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                show.root.addView(rowAdapter.rvh.hlv, lparams);
            }

            show.setList(feedList, position, bkd);
            show.clickedItemLeft = (int)left;
            show.clickedItemTop = (int)top;
            show.clickedItemScaleWidth = width;
            show.clickedItemScaleHeight = height;
        }

        // Every case except an in-place list change ends in a flip.
        if (switchView)
            this.viewSwitcher.showNext();
    }


    public void browse(final String url, final float clickedItemLeft, final float clickedItemTop) {
        // A Browser already showing just loads the new url, with no flip and no animation.
        final View curView = this.viewSwitcher.getCurrentView();
        if (curView != null && curView.getTag() != null && curView.getTag() instanceof Browser)
            ((Browser)curView.getTag()).browse(url, clickedItemLeft, clickedItemTop);
        else {
            Browser browser = null;
            // A hidden Browser is reused. Any other hidden view is removed from the switcher and
            // handed to the new Browser's constructor, and backClick later restores a Browser's
            // cachedView.
            final View nextView = this.viewSwitcher.getNextView();
            if (nextView != null) {
                if (nextView.getTag() != null && nextView.getTag() instanceof Browser)
                    browser = (Browser)nextView.getTag();
                else {
                    this.viewSwitcher.removeView(nextView);
                }
            }

            if (browser == null) {
                final FrameLayout vBrowser = (FrameLayout)this.mainActivity.getLayoutInflater().inflate(R.layout.browser, null);
                browser = new Browser(vBrowser, this.mainActivity, nextView);
                vBrowser.setTag(browser);
                this.viewSwitcher.addView(vBrowser);
            }

            browser.browse(url, clickedItemLeft, clickedItemTop);

            // The page grows from a tenth of its size at the clicked point to full screen over 500
            // ms while the old view holds still.
            final AnimationSet anim = new AnimationSet(true);
            anim.addAnimation(new ScaleAnimation(.1f, 1, .1f, 1));
            anim.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, clickedItemLeft, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, clickedItemTop, Animation.ABSOLUTE, 0));
            anim.setDuration(500);
            final ScaleAnimation noAnim = new ScaleAnimation(1, 1, 1, 1);
            noAnim.setDuration(500);
            this.viewSwitcher.setOutAnimation(noAnim);
            this.viewSwitcher.setInAnimation(anim);
            this.viewSwitcher.showNext();
        }
    }

    /**
     * Returns true when the press was used here, false to let the caller handle it.
     */
    public boolean backClick() {
        switch (this.getIndex()) {
            case ScreenFlipper.IDX_SITE_TAB :
                // On a feed tab back first scrolls a scrolled list to the top. A list already at
                // the top, or a missing tag, is not consumed.
                final FeedBy.FeedBySource feedBySource = (FeedBy.FeedBySource)this.viewSwitcher.getCurrentView().getTag();
                if (feedBySource == null)
                    return false;
                if (feedBySource.lvFeed.getFirstVisiblePosition() > 0) {
                    feedBySource.lvFeed.setSelection(0);
                    return true;
                }
            break;

            case ScreenFlipper.IDX_CELEB_TAB :
                final FeedBy.FeedByCeleb feedByCeleb = (FeedBy.FeedByCeleb)this.viewSwitcher.getCurrentView().getTag();
                if (feedByCeleb == null)
                    return false;
                if (feedByCeleb.lvFeed.getFirstVisiblePosition() > 0) {
                    feedByCeleb.lvFeed.setSelection(0);
                    return true;
                }
            break;

            // Search clears a non-empty query first, then scrolls to the top, and only after both
            // lets back through.
            case ScreenFlipper.IDX_SEARCH_TAB :
                final Search search = (Search)this.viewSwitcher.getCurrentView().getTag();
                if (!search.etSearch.getText().toString().equals("")) {
                    search.etSearch.setText("");
                    return true;
                }
                if (search.lvFeed.getFirstVisiblePosition() > 0) {
                    search.lvFeed.setSelection(0);
                    return true;
                }
            break;

            // A non-blank search box is emptied; a blank one closes the selector through selPivot,
            // whose slide-down branch applies because this is the current screen. Either way the
            // press is consumed.
            case ScreenFlipper.IDX_SELPIVOT :
                final SelPivot selPivot = (SelPivot)this.viewSwitcher.getCurrentView().getTag();
                if (selPivot.etSearch.getText().toString().trim().equals(""))
                    this.selPivot(false, null, null);
                else
                    selPivot.etSearch.setText("");
                return true;

            case ScreenFlipper.IDX_SHOW :
                View nextView = this.viewSwitcher.getNextView();
                // Put back the view the Browser replaced.
                if (nextView != null && nextView.getTag() != null && nextView.getTag() instanceof Browser) {
                    // Swapping the cached view back in means the hidden slot holds that view again
                    // instead of the Browser.
                    View cachedView = ((Browser)nextView.getTag()).cachedView;
                    if (cachedView != null) {
                        viewSwitcher.removeView(nextView);
                        viewSwitcher.addView(cachedView);
                    }
                }
                ((Show)viewSwitcher.getCurrentView().getTag()).backClick();
                return true;

            case ScreenFlipper.IDX_BROWSER :
                // The Browser shrinks to a tenth of its size over 500 ms while the view beneath
                // holds still; the translate goes from 0 to 0, so nothing moves.
                final AnimationSet anim = new AnimationSet(true);
                anim.addAnimation(new ScaleAnimation(1, .1f, 1, .1f));
                anim.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0));
                anim.setDuration(500);
                final ScaleAnimation noAnim = new ScaleAnimation(1, 1, 1, 1);
                noAnim.setDuration(500);
                this.viewSwitcher.setInAnimation(noAnim);
                this.viewSwitcher.setOutAnimation(anim);
                this.viewSwitcher.showNext();
                return true;

            default :
                // Should never get here.
        }
        return false;
    }

    public int getIndex() {
        // With no current view the result is the site tab.
        int i = ScreenFlipper.IDX_SITE_TAB;
        final View view = this.viewSwitcher.getCurrentView();
        if (view != null) {
            final Object obj = view.getTag();
            // A view without a tag counts as the pivot selector.
            if (obj == null) {
                i = ScreenFlipper.IDX_SELPIVOT;
            }
            else if (obj instanceof FeedBy.FeedBySource)
                i = ScreenFlipper.IDX_SITE_TAB;
            else if (obj instanceof FeedBy.FeedByCeleb)
                i = ScreenFlipper.IDX_CELEB_TAB;
            else if (obj instanceof Search          )
                i = ScreenFlipper.IDX_SEARCH_TAB;
            else if (obj instanceof Show            )
                i = ScreenFlipper.IDX_SHOW;
            else if (obj instanceof Browser         )
                i = ScreenFlipper.IDX_BROWSER;
            else
                i = ScreenFlipper.IDX_SELPIVOT;
        }

        return i;
    }
}
