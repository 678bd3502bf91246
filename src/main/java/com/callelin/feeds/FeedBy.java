/*
 * Shows a list of followed pivots, either sources or celebs, with an A to Z strip beside it for
 * jumping through the list by first letter. The subclasses decide which pivot types count as
 * followed, how the follow list is saved as JSON in the "CelebPref" preferences, and how it is
 * turned into a comma-separated id string. AddPivot and RemovePivot change the adapter at once,
 * then use a background thread to rebuild the letter index and call Follow, which saves through
 * setFollow and then sends the matching update request. MakePivotIndex fills masterPivotIndex,
 * which IndexerOnTouch reads while the user drags on the strip. A vertical drag over the strip
 * picks a letter, a drag to the strip's left edge picks an entry within that letter, and lifting
 * the finger scrolls lvFeed to the picked entry.
 */
package com.callelin.feeds;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.callelin.feeds.Pivot.Celeb;
import com.callelin.feeds.Pivot.CustomSource;
import com.callelin.feeds.Pivot.FacebookSource;
import com.callelin.feeds.Pivot.FbCeleb;
import com.callelin.feeds.Pivot.MoboCeleb;
import com.callelin.feeds.Pivot.Source;
import com.callelin.feeds.Pivot.TwitterCeleb;
import com.callelin.feeds.PivotAdapter.RiFooter;
import com.callelin.feeds.PivotAdapter.RiTabs;
import com.callelin.feeds.SO.WriteFailedException;
import com.callelin.widget.MoboHttp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FeedBy {
    
    /**
     * Owning activity. Its resources, shared preferences, image loader, connection check and UI
     * thread are all used below.
     */
    public Mth mth;
    public String cacheFolder;

    protected ListView lvFeed;
    /**
     * Backs lvFeed. The constructor puts a RiTabs row at position 0 and a RiFooter row at the end,
     * so the follow loops below run from 1 to getCount() - 2 to skip those two rows.
     */
    protected PivotAdapter pivotAdapter;
    
    private TextView tvIndex;
    private TextView tvIndexerCurDisplay;
    /**
     * Panel that is made visible once a drag is recognised as an index drag and hidden again when
     * the finger lifts.
     */
    private LinearLayout llIndex;
    /**
     * Holds one entry per letter that has at least one named pivot, in A to Z order.
     * MakePivotIndex replaces its contents on the UI thread, and onTouch reads it there.
     */
    private ArrayList<MasterPivotIndexItem> masterPivotIndex = new ArrayList<MasterPivotIndexItem>();
    /**
     * Played on tvIndex when the finger lifts. Its listener darkens the strip at the start and
     * returns it to its translucent look at the end.
     */
    private Animation indexerFadeOut;

    /**
     * Bucket of the pivots whose upper-cased name starts with one letter, kept in adapter order.
     */
    private static final class MasterPivotIndexItem {
        ArrayList<PivotIndex> pivotIndex = new ArrayList<PivotIndex>();
        char alphabet;
        
        MasterPivotIndexItem(char alphabet) {
            this.alphabet = alphabet;
        }
    }
    
    /**
     * Pairs a pivot with its adapter position at the time the index was built. That position is
     * what lvFeed scrolls to, so it holds only until the adapter changes again and MakePivotIndex
     * runs.
     */
    private static final class PivotIndex {
        public int index;
        public Pivot pivot;
        
        public PivotIndex(int index, Pivot pivot) {
            this.index = index;
            this.pivot = pivot;
        }
    }
    
    /**
     * Per-gesture state machine for the letter strip. Each ACTION_DOWN resets it, the first real
     * movement decides whether the gesture is an index drag, and ACTION_UP acts on the entry
     * chosen in between.
     */
    private static final class IndexerOnTouch implements OnTouchListener {

        /**
         * A gesture stays in this state until it moves past either threshold.
         */
        private static final int STATE_WAITING = 0;
        /**
         * The gesture is an index drag. Moves pick letters and rows, and the lift scrolls the
         * feed.
         */
        private static final int STATE_POSITIVE = 1;
        /**
         * The gesture turned sideways first. The rest of its moves are ignored.
         */
        private static final int STATE_NEGATIVE = -1;

        /**
         * When the index list has been collected, the reference is empty and onTouch returns false
         * without doing anything.
         */
        private WeakReference<ListView> weakLvIndex;
        private FeedBy feedBy;

        /**
         * The thresholds are in pixels, scaled from dp by the screen density. At density 2.0 they
         * come to 30 px of vertical travel and 20 px of sideways travel.
         */
        private final int SWIPE_MIN_VERTICAL_DISTANCE;
        private final int SWIPE_MAX_OFF_PATH;

        private float startX;
        private float startY;

        /**
         * Position in masterPivotIndex, not a letter offset. It starts at -1 and carries over
         * between gestures.
         */
        private int charIndex = -1;
        /**
         * Row within the current letter's list that is highlighted now.
         */
        private int subIndex = -1;
        /**
         * Adapter position in lvFeed to jump to on lift, or -1 when nothing is picked.
         */
        private int indexSearchPos = -1;
        /**
         * Last letter whose list was loaded. ACTION_DOWN sets it to -1 so the first letter of each
         * gesture reloads the list.
         */
        private int lastCharIndex;

        private int curState = STATE_WAITING;

        public IndexerOnTouch(FeedBy feedBy, ListView lvIndex) {
            this.feedBy = feedBy;

            this.weakLvIndex = new WeakReference<ListView>(lvIndex);

            DisplayMetrics metrics = this.feedBy.mth.getResources().getDisplayMetrics();
            this.SWIPE_MIN_VERTICAL_DISTANCE = (int) (15.0F * metrics.density);
            this.SWIPE_MAX_OFF_PATH = (int) (10.0F * metrics.density);
        }

        /**
         * Consumes every event it handles and returns true. The only exceptions are a cleared list
         * reference and the single move that marks a gesture as sideways.
         */
        public boolean onTouch(View v, MotionEvent event) {
            ListView lvIndex = weakLvIndex.get();
            if (lvIndex == null) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Highlights the strip as soon as it is pressed, before the gesture type is
                    // known.
                    v.setBackgroundColor(Color.parseColor("#000000"));
                    ((TextView)v).setTextColor(Color.parseColor("#FFFFFF"));
                    this.curState = STATE_WAITING;
                    lastCharIndex = -1;
                    startX = event.getX();
                    startY = event.getY();
                    break;
                case MotionEvent.ACTION_UP: {
                    // Jumps only for a recognised index drag that picked an entry, then clears the
                    // target so a later tap cannot reuse it.
                    if (curState == STATE_POSITIVE && indexSearchPos != -1) {
                        this.feedBy.lvFeed.setSelection(indexSearchPos);
                        indexSearchPos = -1;
                    }
                    this.feedBy.llIndex.setVisibility(View.GONE);
                    v.startAnimation(this.feedBy.indexerFadeOut);
                }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // If the finger stays within both thresholds, the gesture keeps waiting. If it
                    // moves sideways past the off-path limit while moving vertically less than the
                    // minimum, it turns negative. Any other move turns it positive. For example,
                    // at density 2.0 a move of 8 px across and 40 px down becomes positive, and 25
                    // px across with 4 px down becomes negative.
                    if (curState == STATE_WAITING) {
                        if (Math.abs(startX - event.getX()) < this.SWIPE_MAX_OFF_PATH
                                && Math.abs(startY - event.getY()) < this.SWIPE_MIN_VERTICAL_DISTANCE) {
                            break;
                        } else if (Math.abs(startX - event.getX()) > this.SWIPE_MAX_OFF_PATH
                                && Math.abs(startY - event.getY()) < this.SWIPE_MIN_VERTICAL_DISTANCE) {
                            curState = IndexerOnTouch.STATE_NEGATIVE;
                            // Returns false so this event goes on to the view's own touch
                            // handling. Later moves see the negative state and fall through to
                            // return true.
                            return false;
                        } else {
                            curState = IndexerOnTouch.STATE_POSITIVE;
                        }
                    }

                    if (curState == STATE_POSITIVE) {
                        // With no indexed pivots there is nothing to show, so the panel stays
                        // hidden.
                        if (this.feedBy.masterPivotIndex.size() <= 0) {
                            break;
                        }
                        this.feedBy.llIndex.setVisibility(View.VISIBLE);

                        // While the finger is over the strip (x > 0), its height picks a letter.
                        // Once it slides to or past the left edge, its height picks a row within
                        // the current letter instead.
                        if (event.getX() > 0) {
                            // Scales the touch height to the number of non-empty letters. With 5
                            // letters and a touch at half height, 0.5 × 5 = 2.5 rounds to 3, which
                            // is the fourth letter.
                            charIndex = Math.round((event.getY() / v.getHeight())
                                    * this.feedBy.masterPivotIndex.size());

                            // A touch above the top or below the bottom of the strip gives values
                            // out of range, so the value is clamped to the first or last letter.
                            if (charIndex >= this.feedBy.masterPivotIndex.size()) {
                                charIndex = this.feedBy.masterPivotIndex.size() - 1;
                            } else if (charIndex < 0) {
                                charIndex = 0;
                            }

                            // The adapter is rebuilt only when the letter changes. lastCharIndex
                            // is reset at each ACTION_DOWN, so a gesture's first letter always
                            // fills the list.
                            if (lastCharIndex != charIndex) {
                                lastCharIndex = charIndex;
                                this.feedBy.tvIndexerCurDisplay.setText(""
                                        + this.feedBy.masterPivotIndex.get(charIndex).alphabet);

                                // Builds a new adapter over the chosen letter's bucket. The index
                                // list then shows only that letter's pivots, with their icons
                                // loaded through the activity's image loader.
                                IndexerAdapter ia = new IndexerAdapter(this.feedBy.mth,
                                        R.layout.indexer_list,
                                        this.feedBy.masterPivotIndex.get(charIndex).pivotIndex,
                                        this.feedBy.mth.imageLoader);

                                lvIndex.setAdapter(ia);
                                // Selects the first row, which also records its adapter position
                                // as the jump target, and keeps subIndex in step.
                                SetSelected(0);
                                subIndex = 0;
                            }
                        } else {
                            // Clamps again because charIndex may still be -1 from its start value.
                            // It may also be left over from an earlier gesture after
                            // masterPivotIndex has shrunk.
                            if (charIndex >= this.feedBy.masterPivotIndex.size()) {
                                charIndex = this.feedBy.masterPivotIndex.size() - 1;
                            } else if (charIndex < 0) {
                                charIndex = 0;
                            }

                            // Picking a row by height applies only when the letter holds two or
                            // more entries.
                            if (this.feedBy.masterPivotIndex.get(charIndex).pivotIndex.size() > 1) {
                                float f = event.getY() / v.getHeight();

                                // Truncates rather than rounds. With 4 entries and a touch at 0.6
                                // of the height, 4 × 0.6 = 2.4 becomes 2, the third row.
                                int itemIndex = (int) (this.feedBy.masterPivotIndex.get(charIndex).pivotIndex
                                        .size() * f);

                                if (itemIndex >= this.feedBy.masterPivotIndex.get(charIndex).pivotIndex
                                        .size()) {
                                    itemIndex = this.feedBy.masterPivotIndex.get(charIndex).pivotIndex
                                            .size() - 1;
                                } else if (itemIndex < 0) {
                                    itemIndex = 0;
                                }

                                // Restyles the rows only when the picked row changes, not on every
                                // move.
                                if (subIndex != itemIndex) {
                                    subIndex = itemIndex;
                                    SetSelected(itemIndex);
                                }
                            }
                        }
                    }
                }
                    break;
            }

            return true;
        }

        /**
         * Records the adapter position of the picked row as the jump target, scrolls the index
         * list to that row, then dims every visible row except the picked one.
         */
        private void SetSelected(int itemIndex) {
            ListView lvIndex = weakLvIndex.get();
            if (lvIndex != null) {
                indexSearchPos = this.feedBy.masterPivotIndex.get(this.charIndex).pivotIndex
                        .get(itemIndex).index;
                lvIndex.setSelection(itemIndex);

                // Only the visible rows exist as child views. Child i stands for adapter position
                // getFirstVisiblePosition() + i, which is why that sum is compared with itemIndex.
                int totalVisible = (lvIndex.getLastVisiblePosition() - lvIndex
                                .getFirstVisiblePosition()) + 1;

                View root = null;
                for (int i = 0; i < totalVisible; i++) {
                    root = lvIndex.getChildAt(i);
                    if (root != null) {
                        ImageView iv = ((ImageView) root.findViewById(R.id.ivIndexerList));
                        TextView tv = ((TextView) root.findViewById(R.id.tvIndexerList));

                        if (lvIndex.getFirstVisiblePosition() + i != itemIndex) {
                            // Rows that are not picked get a faint icon and faint text. The picked
                            // row is set back to full opacity.
                            iv.setAlpha(30);
                            tv.setTextColor(Color.parseColor("#30FFFFFF"));
                        } else {
                            iv.setAlpha(255);
                            tv.setTextColor(Color.parseColor("#FFFFFF"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists the pivots of one letter, each with its name and icon, inside the index panel.
     */
    private static class IndexerAdapter extends ArrayAdapter<PivotIndex> {

        Context context;
        ArrayList<PivotIndex> items;
        ImgLdr imageLoader;

        public IndexerAdapter(Context context, int textViewResourceId, ArrayList<PivotIndex> items,
                ImgLdr imageLoader) {
            super(context, textViewResourceId, items);

            this.context = context;
            this.items = items;
            this.imageLoader = imageLoader;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                LayoutInflater vi = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A fresh row is inflated on every call instead of reusing convertView, so each
                // row starts in the layout's own styling until SetSelected dims it.
                convertView = vi.inflate(R.layout.indexer_list, null);

                ImageView iv = ((ImageView) convertView.findViewById(R.id.ivIndexerList));
                TextView tv = (TextView) convertView.findViewById(R.id.tvIndexerList);

                Pivot pivot = this.items.get(position).pivot;

                tv.setText(pivot.name);
                // Shows the stub_large drawable as the placeholder while the pivot's icon is
                // loaded.
                this.imageLoader.DisplayIcon(pivot, iv, R.drawable.stub_large);
            } catch (Exception e) {
            }

            return convertView;
        }

    }

    /**
     * Follow list made of Source rows, stored under SP_KEY_FOLLOW_JSON_SOURCES and mirrored in
     * Follow.sources.
     */
    public static final class FeedBySource extends FeedBy {

        public FeedBySource(Mth activity, ViewGroup rlFeedBy) {
            super(activity, rlFeedBy);
        }

        @Override
        public String getFollow() {
            // Joins the ids of the Source rows in list order. For example, rows with ids 12, 7 and
            // 30 give "12,7,30", and no Source rows give an empty string.
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < this.pivotAdapter.getCount() - 1; i++) {
                if (this.pivotAdapter.getItem(i) instanceof Source) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }

                    sb.append(((Source)this.pivotAdapter.getItem(i)).id);
                }
            }

            return sb.toString();
        }

        @Override
        public void setFollow() throws WriteFailedException, IOException {
            // Returns without writing when the adapter holds no pivot row (a count under 3 means
            // only the tabs and footer) or when row 1 is not a Source.
            if (this.pivotAdapter.getCount() < 3 || !(this.pivotAdapter.getItem(1) instanceof Source)) {
                return;
            }
            
            Follow follow = Follow.getInstance(this.mth);
            // Follow's in-memory list is rebuilt to match the adapter's order, in the same pass
            // that builds the JSON.
            follow.sources.clear();

            // Each entry is an object with an "id". Custom sources also carry a "type".
            JSONArray moboSourceFollow = new JSONArray();

            for (int i = 1; i < this.pivotAdapter.getCount() - 1; i++) {
                if (this.pivotAdapter.getItem(i) instanceof Source) {
                    try {
                        Source source = (Source)this.pivotAdapter.getItem(i);
                        JSONObject entry = new JSONObject();
                        entry.put("id", source.id);

                        if (source instanceof CustomSource) {
                            // Custom sources are tagged with their type so a reader of the stored
                            // JSON can tell them from built-in sources, which carry only an id.
                            entry.put("type", Follow.SOURCE_TYPE_CUSTOM);
                        }

                        moboSourceFollow.put(entry);

                        follow.sources.add(source);
                    } catch (JSONException e) {
                        
                    }
                }
            }

            // The same "CelebPref" file also holds the celeb list and the
            // auto-added id lists used in Follow.
            SharedPreferences sp = this.mth.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sp.edit();
            // commit() writes synchronously. This runs on the background thread that Follow
            // starts, so it does not block the UI.
            editor.putString(Follow.SP_KEY_FOLLOW_JSON_SOURCES, moboSourceFollow.toString());
            editor.commit();
        }

        @Override
        public ArrayList<Object> LoadFollow() {
            ArrayList<Object> items = new ArrayList<Object>();

            try {
                Follow follow = Follow.getInstance(this.mth);
                for (Source source : follow.sources) {
                    items.add(source);
                }
            } catch (WriteFailedException e) {
                
            } catch (IOException e) {
                
            }

            return items;
        }

    }

    /**
     * Follow list made of Celeb rows, stored under SP_KEY_FOLLOW_JSON_CELEBS and mirrored in
     * Follow.celebs.
     */
    public static final class FeedByCeleb extends FeedBy {

        public FeedByCeleb(Mth activity, ViewGroup rlFeedBy) {
            super(activity, rlFeedBy);
        }

        @Override
        public String getFollow() {
            // Only MoboCeleb ids are joined here. FbCeleb and TwitterCeleb rows are left out of
            // the string.
            StringBuilder sb = new StringBuilder();

            for (int i = 1; i < this.pivotAdapter.getCount() - 1; i++) {
                if (this.pivotAdapter.getItem(i) instanceof MoboCeleb) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }

                    sb.append(((MoboCeleb)this.pivotAdapter.getItem(i)).id);
                }
            }

            return sb.toString();
        }

        @Override
        public void setFollow() throws WriteFailedException, IOException {
            // Returns without writing when the adapter holds no pivot row or when row 1 is not a
            // Celeb.
            if (this.pivotAdapter.getCount() < 3 || !(this.pivotAdapter.getItem(1) instanceof Celeb)) {
                return;
            }
            
            Follow follow = Follow.getInstance(this.mth);
            follow.celebs.clear();

            JSONArray celebFollow = new JSONArray();

            for (int i = 1; i < this.pivotAdapter.getCount() - 1; i++) {
                
                try {

                    // A MoboCeleb is stored as its id only. A FbCeleb is stored as its own entry
                    // object with a type added. A TwitterCeleb is stored as a copy of its raw JSON
                    // with a type added. Rows of any other type are skipped.
                    if (this.pivotAdapter.getItem(i) instanceof MoboCeleb) {
                        MoboCeleb moboCeleb = (MoboCeleb)this.pivotAdapter.getItem(i);
                        JSONObject entry = new JSONObject();
                        entry.put("id", moboCeleb.id);
                        celebFollow.put(entry);

                        follow.celebs.add(moboCeleb);
                    } else if (this.pivotAdapter.getItem(i) instanceof FbCeleb) {
                        FbCeleb fbCeleb = (FbCeleb)this.pivotAdapter.getItem(i);
                        // entry is the FbCeleb's own object, not a copy, so the put on the next
                        // line also adds "type" to the celeb's stored entry.
                        JSONObject entry = fbCeleb.entry;
                        entry.put("type", Follow.CELEB_TYPE_FACEBOOK);
                        celebFollow.put(entry);

                        follow.celebs.add(fbCeleb);
                    } else if (this.pivotAdapter.getItem(i) instanceof TwitterCeleb) {
                        TwitterCeleb twCeleb = (TwitterCeleb)this.pivotAdapter.getItem(i);
                        // Twitter celebs are stored as a copy of their raw JSON plus their type; a
                        // parse failure drops only this row, because the catch is inside the loop.
                        JSONObject entry = new JSONObject(twCeleb.getRawJSON());
                        entry.put("type", Follow.CELEB_TYPE_TWITTER);
                        celebFollow.put(entry);

                        follow.celebs.add(twCeleb);
                    }
                } catch (JSONException e) {
                    
                }
            }

            SharedPreferences sp = this.mth.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sp.edit();
            editor.putString(Follow.SP_KEY_FOLLOW_JSON_CELEBS, celebFollow.toString());
            editor.commit();
        }

        @Override
        public ArrayList<Object> LoadFollow() {
            ArrayList<Object> items = new ArrayList<Object>();

            try {
                Follow follow = Follow.getInstance(this.mth);

                for (Celeb celeb : follow.celebs) {
                    items.add(celeb);
                }
            } catch (WriteFailedException e) {

            } catch (IOException e) {

            }

            return items;
        }

        /**
         * Scans every row, including the tabs and footer, and skips rows that are not a Pivot.
         * Returns the position of the first pivot with the given id, or -1 if none matches.
         */
        public final int getPositionById(long id){
            for (int i = 0; i < this.pivotAdapter.getCount(); i++) {
                if (this.pivotAdapter.getItem(i) instanceof Pivot
                        && ((Pivot)pivotAdapter.getItem(i)).id == id) {
                    return i;
                }
            }

            return -1;
        }
    }

    public FeedBy(Mth activity, ViewGroup root) {
        this.mth = activity;

        // The adapter starts empty. The two lines after the text sizing give it the order [RiTabs,
        // RiFooter], with the footer added first and the tabs inserted in front of it.
        this.pivotAdapter = new PivotAdapter(this);
        
        MoboTextUtils.getInstance(this.mth).setTextSize(root);

        this.pivotAdapter.add(new RiFooter());
        this.pivotAdapter.insert(new RiTabs(), 0);

        this.lvFeed = (ListView) root.findViewById(R.id.lvFeedBySource);
        this.lvFeed.setAdapter(pivotAdapter);

        this.indexerFadeOut = AnimationUtils.loadAnimation(this.mth, R.anim.indexer_fade_out);
        // At the start of the animation the strip shows in solid black with white text. At the end
        // it returns to translucent black with dimmer text, which is its resting look.
        this.indexerFadeOut.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                tvIndex.setBackgroundColor(Color.parseColor("#30000000"));
                tvIndex.setTextColor(Color.parseColor("#80FFFFFF"));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                tvIndex.setBackgroundColor(Color.parseColor("#000000"));
                tvIndex.setTextColor(Color.parseColor("#FFFFFF"));
            }
        });

        this.llIndex = (LinearLayout) root.findViewById(R.id.llFeedByIndexSearch);
        this.tvIndexerCurDisplay = (TextView) root.findViewById(R.id.tvFeedByIndexCurDisplay);

        this.tvIndex = (TextView) root.findViewById(R.id.tvFeedByIndex);
        // The strip shows one letter per line. onTouch maps the touch height onto
        // masterPivotIndex, and tvIndexerCurDisplay shows the letter that was actually picked.
        this.tvIndex.setText("A\nB\nC\nD\nE\nF\nG\nH\nI\nJ\nK\nL\nM\nN\nO\nP\nQ\nR\nS\nT\nU\nV\nW\nX\nY\nZ");

        // The listener holds this FeedBy and the index list, and it reads lvFeed, llIndex,
        // masterPivotIndex and indexerFadeOut from here.
        IndexerOnTouch indexerOnTouch =
                new IndexerOnTouch(this, (ListView) root.findViewById(R.id.lvFeedByIndex));
        this.tvIndex.setOnTouchListener(indexerOnTouch);
        this.tvIndex.setAnimation(this.indexerFadeOut);

        MakePivotIndex();
        
        this.pivotAdapter.notifyDataSetChanged();
        
        this.mth.ga.trackPageView("/FeedBy", this.getClass().getSimpleName());
    }

    /**
     * Returns the followed pivots that Follow holds, for filling the list.
     */
    public abstract ArrayList<Object> LoadFollow();

    /**
     * Saves the pivot rows now in the adapter as the follow list. Follow calls it from a
     * background thread.
     */
    public abstract void setFollow() throws WriteFailedException, IOException;

    /**
     * Returns the followed ids as one comma-separated string.
     */
    public abstract String getFollow();

    /**
     * Groups pivots by the first character of their upper-cased name into 26 slots. For example,
     * "apple" goes to slot 0 and "Zed" to slot 25. Names that are null, empty, or start outside A
     * to Z (digits or accented letters, for instance) are left out.
     */
    public void MakePivotIndex() {
        MasterPivotIndexItem[] arrMaster = new MasterPivotIndexItem[26];

        for (int i = 0; i < this.pivotAdapter.getCount(); i++) {
            if (this.pivotAdapter.getItem(i) instanceof Pivot) {
                Pivot pivot = (Pivot) this.pivotAdapter.getItem(i);
                if (pivot.name != null && pivot.name.length() > 0) {
                    char firstChar = pivot.name.toUpperCase().charAt(0);
                    // For example "Zed" gives 'Z' minus 'A', which is 25, the last bucket.
                    int index = firstChar - 'A';

                    if (index >= 0 && index < arrMaster.length) {
                        if (arrMaster[index] == null) {
                            arrMaster[index] = new MasterPivotIndexItem(firstChar);
                        }
                        // Records the pivot's adapter position at this moment, which is the
                        // position the strip later jumps to.
                        arrMaster[index].pivotIndex.add(new PivotIndex(i, pivot));
                    }
                }
            }
        }

        // The list is cleared and refilled in letter order with empty letters skipped, so a
        // charIndex counts non-empty letters and is not a letter offset. This may run on worker
        // threads, so the list that onTouch reads is refilled on the UI thread.
        this.mth.runOnUiThread(new Runnable() {
            public void run() {
                masterPivotIndex.clear();

                // Walks the slots in order, so masterPivotIndex stays in A to Z order with the
                // empty letters dropped.
                for (int i = 0; i < arrMaster.length; i++) {
                    if (arrMaster[i] != null)
                    masterPivotIndex.add(arrMaster[i]);
                }
            }
        });
    }
    
    /**
     * Runs only when pivot is non-null and mth.con.canDl(mth, Con.ALERT_WARN) returns true.
     * Otherwise nothing changes.
     */
    protected void AddPivot(Pivot pivot) {
        if (this.mth.con.canDl(this.mth, Con.ALERT_WARN) && pivot != null) {
            if (pivot instanceof CustomSource) {
                // A custom source takes the id returned by its database insert before it is shown
                // or followed; later code treats ids from SO.CUSTOM_ID_START on as custom.
                long id = DbCustomSource.getInstance(this.mth).addCustomSource((CustomSource) pivot, this.mth);
                pivot.id = id;
            }
            // Inserts at position 1, just below the tabs, so the newest pivot shows first. Then it
            // marks the pivot, queues it for loading, and scrolls to the top.
            this.pivotAdapter.insert(pivot, 1);
            pivot.firstLoad = true;
            RowLoader.queueFeed(pivot, mth);
            this.pivotAdapter.notifyDataSetChanged();
            this.lvFeed.setSelection(0);

            // Rebuilding the index and saving the follow list run off the UI thread at
            // below-normal priority. MakePivotIndex posts its list update back to the UI thread.
            Thread t = new Thread() {
                @Override
                public void run() {
                    MakePivotIndex();
                    Follow(true, pivot);
                }
            };

            t.setPriority(Thread.NORM_PRIORITY - 1);
            t.start();
        }
    }
    
    /**
     * Matches by id among the pivot rows and removes only the first match. A background thread
     * then rebuilds the index, deletes the stored feed rows for that id, and updates the follow
     * list.
     */
    public void RemovePivot(final Pivot pivot) {
        for (int i = 1; i < this.pivotAdapter.getCount() - 1; i++) {
            if (this.pivotAdapter.getItem(i) instanceof Pivot) {
                final Pivot thisPivot = (Pivot) this.pivotAdapter.getItem(i);
                if (thisPivot.id == pivot.id) {
                    // Removes the adapter's own object, which may be a different instance from the
                    // argument with the same id.
                    this.pivotAdapter.remove(this.pivotAdapter.getItem(i));
                    this.pivotAdapter.notifyDataSetChanged();

                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            MakePivotIndex();

                            try {
                                SO so = SO.getInstance(mth);
                                // The two statements that select from feed run before the rows of
                                // feed are deleted. Deleting feed first would leave their
                                // subqueries empty.
                                so.execute("delete from feed_celebs where feed_id in (select rowid from feed where source_id=" + thisPivot.id + ")");
                                so.execute("delete from ft_feed_text where rowid in (select rowid from feed where source_id=" + thisPivot.id + ")");
                                so.execute("delete from feed where source_id=" + thisPivot.id);
                            } catch (WriteFailedException e) {

                            } catch (IOException e) {

                            }

                            // Passes the adapter's instance, so the type checks in Follow see the
                            // pivot as it was listed.
                            Follow(false, thisPivot);
                        }
                    };
                    t.setPriority(Thread.NORM_PRIORITY - 1);
                    t.start();
                    break;
                }
            }
        }
    }
    
    /**
     * Saves the current adapter rows through setFollow first, ignoring its failures. Then it
     * handles the pivot by type: a FacebookSource, a FbCeleb, a TwitterCeleb, a built-in id below
     * SO.CUSTOM_ID_START, or a custom source.
     */
    private void Follow(boolean add, Pivot pivot) {
        try {
            setFollow();
        } catch (WriteFailedException e) {

        } catch (IOException e) {

        }

        if (pivot instanceof FacebookSource) {
            MyFacebook myFacebook = MyFacebook.get(this.mth);
            // For a FacebookSource this is the only step after saving. It passes true on removal
            // and false on add.
            myFacebook.FeedRemoved(!add, this.mth);
        } else {

            // Ids from SO.CUSTOM_ID_START on are local custom sources, so their database row is deleted
            // on removal even when no download is possible.
            if (pivot.id >= SO.CUSTOM_ID_START && !add) {
                DbCustomSource.getInstance(mth).delCustomSource(pivot.id, mth);
            }

            // Everything below runs only when Con reports that a download is possible. If not, no
            // request is sent and the auto-added lists are left unchanged.
            if (Con.getInstance(this.mth).canDl(this.mth)) {

                if (pivot instanceof FbCeleb) {              // ----- Fb Celeb

                    // FbCeleb and TwitterCeleb send a request only when added. Their removal sends
                    // nothing.
                    if (add) {
                        try {
                            FbCeleb fbCeleb = (FbCeleb) pivot;
                            // Every value is URL-encoded as UTF-8. The optional username and icon
                            // are appended only when they are non-null.
                            String url =
                                    "geo/upd_custom_fb_celebs.php?fb_id=" + fbCeleb.id
                                            + "&fb_name="
                                            + URLEncoder.encode(fbCeleb.name, "UTF-8");
                            if (fbCeleb.fbName != null) {
                                url += "&fb_username="
                                        + URLEncoder.encode(fbCeleb.fbName, "UTF-8");
                            }
                            if (fbCeleb.getIcon() != null) {
                                url += "&fb_icon=" + URLEncoder.encode(fbCeleb.getIcon(), "UTF-8");
                            }
                            MoboHttp mobohttp = new MoboHttp(this.mth);
                            mobohttp.setData(url);
                        } catch (UnsupportedEncodingException e1) {
                            
                        }
                    }
                } else if (pivot instanceof TwitterCeleb) {          // ----- Tw celeb
                    if (add) {
                        try {
                            TwitterCeleb twCeleb = (TwitterCeleb) pivot;
                            String url =
                                    "geo/upd_custom_tw_celebs.php?tw_id=" + pivot.id + "&tw_name="
                                            + URLEncoder.encode(twCeleb.name, "UTF-8");
                            if (twCeleb.twitterId != null) {
                                url += "&tw_screen_name="
                                        + URLEncoder.encode(twCeleb.twitterId, "UTF-8");
                            }

                            if (twCeleb.getIcon() != null) {
                                url += "&tw_icon=" + URLEncoder.encode(twCeleb.getIcon(), "UTF-8");
                            }

                            MoboHttp mobohttp = new MoboHttp(this.mth);
                            mobohttp.setData(url);
                        } catch (UnsupportedEncodingException e) {
                            
                        }
                    }

                } else if (pivot.id < SO.CUSTOM_ID_START) {            // ----- Celeb/source
                    // On removal, if the id appears in the auto-added list for its kind, it is
                    // taken out of that list and the method returns without sending a count
                    // change.
                    if (!add) {
                        SharedPreferences sp = this.mth.getSharedPreferences("CelebPref", Context.MODE_PRIVATE);
                        String autoAddedKey;
                        if (pivot instanceof Celeb) {
                            autoAddedKey = "autoAddedCelebs";
                        } else {
                            autoAddedKey = "autoAddedSources";
                        }
                        // Splitting drops a trailing empty piece, so "3,8,15," gives
                        // ["3","8","15"]. An empty stored value gives [""], which fails to parse
                        // and is skipped.
                        String[] autoAdded =
                                sp.getString(autoAddedKey, "").split(",");

                        int found = -1;
                        for (int i = 0; i < autoAdded.length; i++) {
                            try {
                                if (pivot.id == Integer.parseInt(autoAdded[i])) {
                                    found = i;
                                    break;
                                }
                            } catch (Exception e) {

                            }
                        }

                        if (found != -1) {
                            StringBuilder newValue = new StringBuilder();
                            // Rebuilds the list without the matched piece, keeping the trailing
                            // commas. Removing 8 from "3,8,15," gives "3,15,".
                            for (int i = 0; i < autoAdded.length; i++) {
                                if (i != found) {
                                    newValue.append(autoAdded[i]);
                                    newValue.append(",");
                                }
                            }

                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString(autoAddedKey, newValue.toString());
                            editor.commit();
                            return;
                        }
                    }

                    String followurl;
                    if (pivot instanceof Celeb) {
                        followurl = "geo/upd_celeb_follow_count.php?";
                    } else {
                        followurl = "geo/upd_source_follow_count.php?";
                    }

                    // A follow passes 1 and an unfollow passes -1. For example, adding a celeb
                    // with id 42 appends "follow=1&id=42".
                    if (add) {
                        followurl += "follow=1";
                    } else {
                        followurl += "follow=-1";
                    }
                    followurl += "&id=" + pivot.id;

                    MoboHttp mobohttp = new MoboHttp(this.mth);
                    mobohttp.setData(followurl);
                } else {             // ----- Custom source
                    // A custom id sends a request only on add, and only when the pivot is a
                    // CustomSource. The feed URL and name are always included, and the icon and
                    // logo URLs only when they are non-null.
                    if (add) {
                        if (pivot instanceof CustomSource) {
                            try {
                                CustomSource cs = (CustomSource) pivot;

                                String url =
                                        "geo/upd_custom_sources.php?rssUrl="
                                                + URLEncoder.encode(cs.feedUrl, "UTF-8")
                                                + "&name=" + URLEncoder.encode(cs.name, "UTF-8");

                                if (cs.iconUrl != null) {
                                    url += "&iconUrl="
                                            + URLEncoder.encode(cs.iconUrl, "UTF-8");
                                }

                                if (cs.logoUrl != null) {
                                    url += "&logoUrl="
                                            + URLEncoder.encode(cs.logoUrl, "UTF-8");
                                }

                                MoboHttp mobohttp = new MoboHttp(this.mth);
                                mobohttp.setData(url);
                            } catch (UnsupportedEncodingException e) {

                            }
                        }
                    }
                }
            }
        }
    }
}
