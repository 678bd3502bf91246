/*
 * A settings screen that reads stored settings and sends each change to where it is kept: the
 * "CelebPref" shared preferences, the Con instance, the notification Config, the Cache, the
 * text-size helper, or the Twitter and Facebook login helpers. onCreate runs on the UI thread,
 * builds localized list entries and attaches listeners, then starts a LoadingThread. That thread
 * reads current values off the UI thread and posts three batches back with runOnUiThread, which
 * set values and enable controls. The controls that depend on background download are refreshed
 * together through setBackground, which reads con. Each write to shared preferences runs on its
 * own short-lived thread at minimum priority.
 */
package com.callelin.feeds;

import android.app.AlertDialog.Builder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;

import com.callelin.feeds.UserNotify.Config;
import com.callelin.widget.MyTwitter;

/**
 * Covers the PreferenceActivity calls used below, such as addPreferencesFromResource and
 * findPreference.
 */
@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity {

    /**
     * Values stored under PREFERENCE_RATING. This class only tests for RATING_REQUEST_RESPONSE_OK:
     * MktRateListener writes it and LoadingThread reads it to tick the rating box.
     */
    public static final int RATING_REQUEST_RESPONSE_NONE = 0;
    public static final int RATING_REQUEST_RESPONSE_FUCKOFF = 1;
    public static final int RATING_REQUEST_RESPONSE_OK = 2;

    /**
     * Key in "CelebPref" that holds the retention in days as a string. LoadingThread falls back to
     * "90" when the key is absent.
     */
    public static final String PREFERENCE_DELETE_STORIES_AFTER = "deleteStoriesAfter";
    private ListPreference maxCacheSize;
    private ListPreference deleteStoriesAfter;
    /**
     * Notification settings. LoadingThread builds them from "CelebPref" and the notification
     * listener rewrites and saves them.
     */
    private UserNotify.Config config;
    /**
     * Stays null until LoadingThread assigns it. Every setter below reads it without a null check.
     */
    private Con con;
    private CheckBoxPreference roaming;
    private ListPreference notifyOnUpdate;
    private CheckBoxPreference wakeUpAlarm;
    private ListPreference networkPreference;
    private ListPreference feedUpdateInterval;
    private ListPreference backgroundDownload;
    private CheckBoxPreference twLogin, fbLogin, marketRating, fullScreen;
    private ListPreference translate;
    /**
     * Assigned in LoadingThread. onActivityResult checks it for null because a result can arrive
     * before that assignment.
     */
    private MyFacebook myFacebook;

    public static final String PREFERENCE_RATING = "prefrenceRating";
    /**
     * Holds the list position of the translate choice. Positions 0, 1 and 2 match the
     * TRANSLATE_SHOW_* constants because the entry array in onCreate is built in that same order.
     */
    public static final String PREFERENCE_TRANSLATE = "preferenceTranslateButtonShow";
    public static final int TRANSLATE_SHOW_ALWAYS = 0;
    public static final int TRANSLATE_SHOW_FOREIGN = 1;
    public static final int TRANSLATE_SHOW_NEVER = 2;
    /**
     * Boolean key written by FullScreenListener and read by LoadingThread to set the check box,
     * defaulting to false.
     */
    public static final String PREFERENCE_FULL_SCREEN = "preferenceFullScreen";

    /**
     * If the key was never written, this returns TRANSLATE_SHOW_FOREIGN (1). Within this class it
     * is always called with the "CelebPref" preferences, where the translate listener writes the
     * key.
     */
    public static final int getTranslateButtonPref(SharedPreferences sp) {
        return sp.getInt(PREFERENCE_TRANSLATE, TRANSLATE_SHOW_FOREIGN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The same activity result goes to both login helpers. The Facebook helper gets it only
        // once LoadingThread has created it.
        if (myFacebook != null) {
            myFacebook.authorizeCallback(requestCode, resultCode, data);
        }
        // MyTwitter is fetched through getInstance on each result, so it needs no field and no
        // null check.
        MyTwitter.getInstance(this).authorizeCallback(requestCode, resultCode, data, this);
    }

    /**
     * Only listeners and static entries are set up here. Stored values are filled in by
     * LoadingThread. The listeners use con and config, which are assigned only on that thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findPreference call below casts by key, so each key must exist in this XML with
        // the matching preference type. A missing key gives null, and the next call on it fails.
        addPreferencesFromResource(R.xml.preferences);
        getListView().setBackgroundColor(Color.BLACK);
        // cache size
        maxCacheSize = (ListPreference) findPreference(getString(R.string.pref_key_max_cache_size));
        // The listener only refreshes the summary and the Cache limit. The current value and the
        // entries are filled in later by LoadingThread.
        maxCacheSize.setOnPreferenceChangeListener(new MaxCacheSizeListener());

        // delete articles after
        deleteStoriesAfter = (ListPreference) findPreference("storage_delete_story_after_days_preference");
        deleteStoriesAfter.setOnPreferenceChangeListener(new DeleteStoriesAfterListener());

        // roaming
        roaming = (CheckBoxPreference) findPreference("roaming_preference");
        roaming.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is ignored. The setting is toggled in con, so it stays in step with the
                // check box only because LoadingThread first sets the box from con.
                con.toggleRoamingDownload(Preferences.this);
                setRoaming();
                // Returning true lets the check box take and persist its new state.
                return true;
            }
        });
        // notification
        notifyOnUpdate = (ListPreference) findPreference("notify_on_updates_preference");
        // Only the labels are set here, and the entry values come from the XML. The order must
        // match those values, because the listener finds its label by the value's index and
        // LoadingThread picks indices 0 to 6. The same template gives three labels, with "VALUE"
        // replaced by 100, 250 and 500.
        String[] values = new String[] {
                getString(R.string.pref_notification_disabled),
                getString(R.string.pref_notification_after_6_hours),
                getString(R.string.pref_notification_after_1_day),
                getString(R.string.pref_notification_after_2_days),
                getString(R.string.pref_notification_after_x_stories).replaceAll("VALUE", "100"),
                getString(R.string.pref_notification_after_x_stories).replaceAll("VALUE", "250"),
                getString(R.string.pref_notification_after_x_stories).replaceAll("VALUE", "500") };
        notifyOnUpdate.setEntries(values);
        notifyOnUpdate.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,
                    final Object newValue) {
                // newValue must be one of the XML entry values. Otherwise findIndexOfValue returns
                // -1 and the array access throws.
                notifyOnUpdate.setSummary(notifyOnUpdate.getEntries()[notifyOnUpdate
                        .findIndexOfValue((String) newValue)]);
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // The sign of the entry value sets the mode: 0 disables, a positive value
                        // is time based, and a negative one is count based using its absolute
                        // value. For example, "-250" gives enabled, not time based, value 250.
                        // LoadingThread maps that back to index 5.
                        int value = Integer.parseInt((String) newValue);
                        config.enabled = value != 0;
                        config.timeBased = value > 0;
                        config.value = Math.abs(value);
                        // Saving runs on a background thread so that Config's persistence does not
                        // run on the UI thread.
                        config.save(Preferences.this);
                    }
                };
                // Minimum priority keeps these one-off writes from competing with the UI thread.
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
                return true;
            }
        });
        // wake up cell
        wakeUpAlarm = (CheckBoxPreference) findPreference("wake_up_alarm_preference");
        wakeUpAlarm.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // This toggles the same way as roaming, so it depends on LoadingThread having set
                // the box from con.getWakeUpAlarm.
                con.toggleWakeUpAlarm(Preferences.this);
                setWakeUpAlarm();
                return true;
            }
        });
        // network preference
        networkPreference = (ListPreference) findPreference("network_preference");
        // Entries and entry values are the same localized strings, so only the list position
        // matters. con receives that index: 0 both, 1 wifi, 2 mobile, in the order of this array.
        values = new String[] {
                getString(R.string.pref_network_both),
                getString(R.string.pref_network_wifi),
                getString(R.string.pref_network_mobile) };
        networkPreference.setEntries(values);
        networkPreference.setEntryValues(values);
        networkPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                con.setNetworkType(
                        networkPreference.findIndexOfValue((String) newValue),
                        Preferences.this);
                // Rewrites the summary from con.getNetworkTypeSummary, or shows the disabled text
                // when background download is off.
                setNetworkPreference();
                return true;
            }
        });
        // feed update interval
        feedUpdateInterval = (ListPreference) findPreference("feed_update_interval_preference");
        // Entries and values are the same labels, so only the list position counts. The switch
        // below turns positions 0 to 3 into 1, 2, 6 and 24.
        values = new String[] { getString(R.string.pref_update_1_hour),
                getString(R.string.pref_update_2_hour),
                getString(R.string.pref_update_6_hour),
                getString(R.string.pref_update_24_hour) };
        feedUpdateInterval.setEntries(values);
        feedUpdateInterval.setEntryValues(values);
        feedUpdateInterval
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                            Object newValue) {
                        // An index outside 0 to 3, such as the -1 for an unknown label, leaves the
                        // interval unchanged. The alarms are still rescheduled.
                        switch (feedUpdateInterval
                                .findIndexOfValue((String) newValue)) {
                            case 0:
                                con.setFeedUpdateInterval(1, Preferences.this);
                                break;
                            case 1:
                                con.setFeedUpdateInterval(2, Preferences.this);
                                break;
                            case 2:
                                con.setFeedUpdateInterval(6, Preferences.this);
                                break;
                            case 3:
                                con.setFeedUpdateInterval(24, Preferences.this);
                                break;
                        }
                        // Alarms are rescheduled after the interval changes, so that the new
                        // interval is used.
                        con.setAlarms(Preferences.this);
                        setFeedUpdateInterval();
                        return true;
                    }
                });
        // background download
        backgroundDownload = (ListPreference) findPreference("background_update_enable_preference");
        // The index goes to con. setBackground maps index 0 to the "enabled" text, 1 to "disabled",
        // and 2 to whatever the system background-data setting says.
        values = new String[] {
                getString(R.string.pref_enable),
                getString(R.string.pref_disable),
                getString(R.string.pref_default) };
        backgroundDownload.setEntries(values);
        backgroundDownload.setEntryValues(values);
        backgroundDownload
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                            Object newValue) {
                        con.setBackgroundDownload(
                                backgroundDownload
                                        .findIndexOfValue((String) newValue),
                                Preferences.this);
                        // The dependent controls are refreshed first, enabling them or greying
                        // them out, and then the alarms are rescheduled for the new setting.
                        setBackground();
                        con.setAlarms(Preferences.this);
                        return true;
                    }
                });

        // save twitter pwd
        twLogin = (CheckBoxPreference) findPreference("delete_twitter_password_preference");
        // This box is ticked when a Twitter account is set. SaveTwitterPwdListener either clears
        // the account or starts a login.
        twLogin.setOnPreferenceChangeListener(new SaveTwitterPwdListener());

        // save fb pwd
        fbLogin = (CheckBoxPreference) findPreference("facebook_password_preference");
        fbLogin.setOnPreferenceChangeListener(new SaveFbPwdListener());

        // market rating
        marketRating = (CheckBoxPreference) findPreference("market_rating_preference");
        // The box can be used only when Tips.InstalledFromMarket is true, and only then does it
        // get a listener. A disabled box therefore never opens the store.
        marketRating.setEnabled(Tips.InstalledFromMarket(this));
        if (marketRating.isEnabled()) {
            marketRating.setOnPreferenceChangeListener(new MktRateListener());
        }

        // full screen
        fullScreen = (CheckBoxPreference) findPreference("full_screen_preference");
        fullScreen.setOnPreferenceChangeListener(new FullScreenListener());

        // text size
        final ListPreference textSize = (ListPreference) findPreference("text_size_preference");
        // Entry values come from the XML and are parsed as floats by the listener, so their order
        // must match these six labels.
        values = new String[] {
                getString(R.string.pref_text_size_smallest) + " (75 percent)",
                getString(R.string.pref_text_size_small) + " (90 percent)",
                getString(R.string.pref_text_size_normal) + " (100 percent)",
                getString(R.string.pref_text_size_large) + " (110 percent)",
                getString(R.string.pref_text_size_larger) + " (125 percent)",
                getString(R.string.pref_text_size_largest) + " (150 percent)" };
        textSize.setEntries(values);

        final MoboTextUtils tu = MoboTextUtils.getInstance(getApplicationContext());
        // Picks the first option whose size is at least the stored magnifier. For example, 0.8
        // gives index 1 (90 percent), 1.05 gives index 3, and 1.3 gives index 5. setValueIndex
        // needs the XML to supply at least six entry values.
        if (tu.getSizeMagnifier() <= .75F) {
            textSize.setValueIndex(0);
        } else if (tu.getSizeMagnifier() <= .90F) {
            textSize.setValueIndex(1);
        } else if (tu.getSizeMagnifier() <= 1F) {
            textSize.setValueIndex(2);
        } else if (tu.getSizeMagnifier() <= 1.1F) {
            textSize.setValueIndex(3);
        } else if (tu.getSizeMagnifier() <= 1.25F) {
            textSize.setValueIndex(4);
        } else {
            textSize.setValueIndex(5);
        }
        textSize.setSummary(textSize.getEntry());
        textSize.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // The new magnifier is stored at once. The dialog below tells the user it takes
                // effect after a restart.
                tu.setSizeMagnifier(Float.parseFloat((String) newValue), Preferences.this);
                textSize.setSummary(textSize.getEntries()[textSize
                        .findIndexOfValue((String) newValue)]);

                Builder ad = new Builder(Preferences.this);
                ad.setTitle(Preferences.this.getString(R.string.dlg_notice));
                ad.setMessage(Preferences.this.getString(R.string.pref_restart_to_take_effect));
                ad.setPositiveButton(Preferences.this.getString(R.string.btn_ok), null);
                ad.show();

                return true;
            }
        });
        
        // translate
        translate = (ListPreference) findPreference("translate_preference");
        // Translate entries are set only on API levels above ECLAIR_MR1. On older levels the
        // control stays disabled, and LoadingThread repeats this check before choosing an index.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            values = new String[] {
                    getString(R.string.pref_translate_always_show),
                    getString(R.string.pref_translate_only_foreign_lang),
                    getString(R.string.pref_translate_never_show) };
            translate.setEntryValues(values);
            translate.setEntries(values);
            translate.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    // Entries equal values, so newValue is also the label to show.
                    translate.setSummary((String) newValue);
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            SharedPreferences sp = getSharedPreferences("CelebPref", MODE_PRIVATE);
                            Editor editor = sp.edit();
                            // The position is stored rather than the localized label.
                            // getTranslateButtonPref reads it back as a TRANSLATE_SHOW_* value.
                            editor.putInt(PREFERENCE_TRANSLATE,
                                    translate.findIndexOfValue((String) newValue));
                            editor.commit();
                        }
                    };
                    t.setPriority(Thread.MIN_PRIORITY);
                    t.start();
                    return true;
                }
            });
        } else {
            translate.setEnabled(false);
        }

        // load data asynchronously
        new LoadingThread().start();

    }

    /**
     * Reads stored and computed values off the UI thread. It posts them in three batches, and each
     * batch enables its controls once their values are in place.
     */
    private class LoadingThread extends Thread {
        @Override
        public void run() {
            SharedPreferences sp = getSharedPreferences("CelebPref", MODE_PRIVATE);

            // This is the same string that DeleteStoriesAfterListener writes, and it is also the
            // selected entry value.
            final String curValDeleteStoriesAfter = sp.getString(PREFERENCE_DELETE_STORIES_AFTER,
                    "90");
            // Only the labels get the "days" suffix, for example "30" becomes "30 " plus that
            // word. The XML entry values stay plain, so the listener still receives bare numbers.
            final String[] values = Preferences.this.getResources()
                    .getStringArray(R.array.entryvalues_storage_delete_story_after_preference);

            for (int j = 0; j < values.length; ++j) {
                values[j] += " " + getString(R.string.pref_days);
            }

            // The current cache limit becomes the selected value, so it must match one of the XML
            // entry values to appear selected. The summary shows it with an " MB" suffix.
            final String curValMaxCacheSize = Integer.toString(Cache.getInstance(
                    Preferences.this).getMaxSize());
            final String[] maxCacheSizeEntries = Preferences.this.getResources().getStringArray(
                    R.array.entryvalues_max_cache_size);

            for (int j = 0; j < maxCacheSizeEntries.length; ++j) {
                // As with the retention list, only the labels get " MB". The values stay as the
                // plain numbers that MaxCacheSizeListener parses.
                maxCacheSizeEntries[j] += " MB";
            }

            // This first batch uses only local values, so it is posted before con and config are
            // loaded.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    maxCacheSize.setValue(curValMaxCacheSize);
                    maxCacheSize.setSummary(curValMaxCacheSize + " MB\n" + getFreeSpace());
                    maxCacheSize.setEntries(maxCacheSizeEntries);
                    maxCacheSize.setEnabled(true);
                    deleteStoriesAfter.setValue(curValDeleteStoriesAfter);
                    deleteStoriesAfter.setSummary(curValDeleteStoriesAfter + " "
                            + getString(R.string.pref_days));
                    deleteStoriesAfter.setEntries(values);
                    deleteStoriesAfter.setEnabled(true);
                }
            });
            // con and config are written on this thread and read by the later UI batches and
            // listeners. They are assigned before the second batch is posted, which uses them.
            con = Con.getInstance(Preferences.this);

            config = new Config(sp);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The check boxes are set from con so that the toggle listeners start in step
                    // with con.
                    roaming.setChecked(con.getRoamingDownload());
                    wakeUpAlarm.setChecked(con.getWakeUpAlarm());
                    networkPreference.setValueIndex(con.getNetworkType());
                    networkPreference.setEnabled(true);

                    // Picks the first interval option at least as long as the stored value. For
                    // example, 3 gives index 2 (6 hours), and 12 gives index 3 (24 hours).
                    if (con.getFeedUpdateInterval() <= 1) {
                        feedUpdateInterval.setValueIndex(0);
                    } else if (con.getFeedUpdateInterval() <= 2) {
                        feedUpdateInterval.setValueIndex(1);
                    } else if (con.getFeedUpdateInterval() <= 6) {
                        feedUpdateInterval.setValueIndex(2);
                    } else {
                        feedUpdateInterval.setValueIndex(3);
                    }

                    // Reverses the listener's encoding with thresholds of 6 and 24 for time-based
                    // values and 100 and 250 for count-based ones. For example, time based 12
                    // gives index 2, and count based 300 gives index 6.
                    if (!config.enabled) {
                        notifyOnUpdate.setValueIndex(0);
                    } else if (config.timeBased) {
                        if (config.value <= 6) {
                            notifyOnUpdate.setValueIndex(1);
                        } else if (config.value <= 24) {
                            notifyOnUpdate.setValueIndex(2);
                        } else {
                            notifyOnUpdate.setValueIndex(3);
                        }
                    } else if (config.value <= 100) {
                        notifyOnUpdate.setValueIndex(4);
                    } else if (config.value <= 250) {
                        notifyOnUpdate.setValueIndex(5);
                    } else {
                        notifyOnUpdate.setValueIndex(6);
                    }
                    // setBackground also refreshes every control that depends on background
                    // download, so it must come after con is set.
                    backgroundDownload.setValueIndex(con.backgroundDownload);
                    setBackground();
                    backgroundDownload.setEnabled(true);
                }
            });
            // Values for the last batch are read here. myFacebook is assigned before that batch is
            // posted, because the batch and SaveFbPwdListener call it.
            final boolean twitterAccountSet = MyTwitter.getInstance(Preferences.this)
                    .isAccountSet();
            myFacebook = MyFacebook.get(Preferences.this);
            // The box is ticked only when the stored response is OK. A missing key counts as NONE.
            final boolean marketRated = sp.getInt(PREFERENCE_RATING, RATING_REQUEST_RESPONSE_NONE) == RATING_REQUEST_RESPONSE_OK;
            final int translateValueIndex = getTranslateButtonPref(sp);
            final boolean fullScreenChecked = sp.getBoolean(PREFERENCE_FULL_SCREEN, false);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    twLogin.setChecked(twitterAccountSet);
                    twLogin.setEnabled(true);
                    // A valid Facebook session ticks the box, and SaveFbPwdListener uses the same
                    // test to choose between logout and login.
                    fbLogin.setChecked(myFacebook.isSessionValid(null));
                    fbLogin.setEnabled(true);
                    marketRating.setChecked(marketRated);
                    // translateValueIndex is applied only where onCreate filled in the translate
                    // entries.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                        translate.setValueIndex(translateValueIndex);
                        translate.setSummary(translate.getEntry());
                        translate.setEnabled(true);
                    }
                    fullScreen.setChecked(fullScreenChecked);
                    fullScreen.setEnabled(true);
                }
            });
        }
    }

    /**
     * Both figures are shown in MB of 1024 * 1024 bytes. For example, 500000 free blocks
     * of 4096 bytes give 1953.125, which rounds to 1953 MB. The cache size uses integer division,
     * so 1.9 MB shows as 1.
     */
    private String getFreeSpace() {
        // The cache figure uses integer division and the free figure is rounded, so neither shows
        // a fraction.
        double freeSpace;
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Both factors are cast to double before they are multiplied. For example, 600000 blocks
        // of 4096 bytes is 2457600000, which is more than the largest int.
        freeSpace = ((double) statFs.getAvailableBlocks() * (double) statFs.getBlockSize())
                / SO.ONE_MB;

        return getString(R.string.pref_cache_size) + "\t\t\t: "
                + Cache.getInstance(this).size() / SO.ONE_MB + " MB\n"
                + getString(R.string.pref_internal_free) + "\t\t: " + Math.round(freeSpace)
                + " MB";
    }

    private void setBackground() {
        // The title names the action on offer, and the summary names the current state. For
        // example, choice 0 shows a title of "disable" with a summary of "updates enabled".
        switch (con.backgroundDownload) {
            case 0:
                backgroundDownload.setTitle(getString(R.string.pref_disable));
                backgroundDownload.setSummary(getString(R.string.pref_updates_enabled));
                break;
            case 1:
                backgroundDownload.setTitle(getString(R.string.pref_enable));
                backgroundDownload.setSummary(getString(R.string.pref_updates_disabled));
                break;
            case 2:
                // For choice 2, the label follows the system background-data setting from
                // ConnectivityManager.
                if (con.connectivityManager.getBackgroundDataSetting()) {
                    backgroundDownload.setTitle(getString(R.string.pref_disable));
                    backgroundDownload.setSummary(getString(R.string.pref_updates_enabled));
                } else {
                    backgroundDownload.setTitle(getString(R.string.pref_enable));
                    backgroundDownload.setSummary(getString(R.string.pref_updates_disabled));
                }
                break;
        }
        // Each of these setters checks con.getBackgroundDownload to either enable its control and
        // show its state, or disable it with the same "updates disabled" summary.
        setRoaming();
        setNotifyOnUpdates();
        setNetworkPreference();
        setFeedUpdateInterval();
        setWakeUpAlarm();
    }

    private void setNotifyOnUpdates() {
        if (con.getBackgroundDownload()) {
            notifyOnUpdate.setEnabled(true);
            // While enabled, the summary repeats the label of the selected notification entry.
            notifyOnUpdate.setSummary(notifyOnUpdate.getEntry());
        } else {
            notifyOnUpdate.setEnabled(false);
            notifyOnUpdate.setSummary(R.string.pref_updates_disabled);
        }
    }

    @SuppressWarnings("deprecation")
    private void setRoaming() {
        if (con.getBackgroundDownload()) {
            roaming.setEnabled(true);
            if (con.getRoamingDownload()) {
                roaming.setSummary(R.string.pref_roaming_enabled);
            } else {
                roaming.setSummary(R.string.pref_roaming_disabled);
            }
        } else {
            roaming.setEnabled(false);
            roaming.setSummary(R.string.pref_updates_disabled);
        }

    }

    private void setWakeUpAlarm() {
        if (con.getBackgroundDownload()) {
            wakeUpAlarm.setEnabled(true);
            if (con.getWakeUpAlarm()) {
                wakeUpAlarm.setSummary(R.string.pref_will_wakeup);
            } else {
                wakeUpAlarm.setSummary(R.string.pref_not_wakeup);
            }

        } else {
            wakeUpAlarm.setEnabled(false);
            wakeUpAlarm.setSummary(R.string.pref_updates_disabled);
        }

    }

    private void setNetworkPreference() {
        if (con.getBackgroundDownload()) {
            networkPreference.setEnabled(true);
            networkPreference.setSummary(con.getNetworkTypeSummary());
        } else {
            networkPreference.setEnabled(false);
            networkPreference.setSummary(R.string.pref_updates_disabled);
        }
    }

    private void setFeedUpdateInterval() {
        if (con.getBackgroundDownload()) {
            feedUpdateInterval.setEnabled(true);
            // Uses the same 1, 2 and 6 thresholds as LoadingThread, so the summary agrees with the
            // selected entry.
            if (con.getFeedUpdateInterval() <= 1) {
                feedUpdateInterval.setSummary(R.string.pref_update_1_hour);
            } else if (con.getFeedUpdateInterval() <= 2) {
                feedUpdateInterval.setSummary(R.string.pref_update_2_hour);
            } else if (con.getFeedUpdateInterval() <= 6) {
                feedUpdateInterval.setSummary(R.string.pref_update_6_hour);
            } else {
                feedUpdateInterval.setSummary(R.string.pref_update_24_hour);
            }
        } else {
            feedUpdateInterval.setEnabled(false);
            feedUpdateInterval.setSummary(R.string.pref_updates_disabled);
        }
    }

    /**
     * Updates the summary at once and persists the value in the background. The Preference itself
     * also keeps the value, because the listener returns true.
     */
    private class DeleteStoriesAfterListener implements OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final String newValDeleteStoriesAfter = (String) newValue;
            deleteStoriesAfter.setSummary(newValDeleteStoriesAfter + " "
                    + Preferences.this.getString(R.string.pref_days));
            Thread t = new Thread() {
                @Override
                public void run() {
                    SharedPreferences sp = Preferences.this.getSharedPreferences(
                            "CelebPref", MODE_PRIVATE);
                    Editor editor = sp.edit();
                    // Stored as a string so that LoadingThread can read it back with getString.
                    editor.putString(PREFERENCE_DELETE_STORIES_AFTER,
                            newValDeleteStoriesAfter);
                    editor.commit();
                }
            };
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            return true;
        }
    }

    private class MaxCacheSizeListener implements OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The value is an XML entry value without the " MB" suffix, so it parses as an int.
            // The new limit is passed to Cache along with the preferences where it is stored.
            int newValMaxCacheSize = Integer.parseInt((String) newValue);
            maxCacheSize.setSummary(newValMaxCacheSize + " MB\n" + getFreeSpace());
            Cache.getInstance(Preferences.this).setMaxSize(newValMaxCacheSize, Preferences.this.getSharedPreferences("CelebPref", MODE_PRIVATE));
            return true;
        }
    }

    private class SaveTwitterPwdListener implements OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            MyTwitter myTwitter = MyTwitter.getInstance(Preferences.this);
            // The return value decides whether the check box takes the new state.
            boolean enable = true;
            if (myTwitter.isAccountSet()) {
                // When an account is set, it is deleted and true is returned, so the box unchecks.
                myTwitter.deletePassword(Preferences.this);
            } else {
                // Login is started only when con has loaded and canDl allows it.
                if (con != null && con.canDl(Preferences.this, Con.ALERT_WARN)) {
                    myTwitter.Login(Preferences.this, 
                            new Runnable() {
                                @Override
                                public void run() {
                                    twLogin.setChecked(true);
                                }
                            });
                }
                // The box is not ticked by the tap. It is ticked only by the login callback, after
                // a login that completes.
                enable = false;
            }
            return enable;
        }
    }

    private class SaveFbPwdListener implements OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Both branches depend on con being loaded and canDl allowing it. Otherwise nothing
            // happens.
            if (con != null && con.canDl(Preferences.this, Con.ALERT_WARN)){
                if (myFacebook.isSessionValid(null)) {
                    // fbLogin is passed in, so the logout helper is what updates the box.
                    myFacebook.logout(Preferences.this, fbLogin);
                } else {
                    myFacebook.login(null, Preferences.this, new Runnable() {
                        @Override
                        public void run() {
                            fbLogin.setChecked(true);
                        }}
                    );
                }
            }
            // Always false, so the tap itself never changes the box. Only the logout helper or the
            // login callback change it.
            return false;
        }
    }

    private class MktRateListener implements OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the store page for this app's own package name.
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            startActivity(intent);
            // The box is ticked in code and the change is rejected by returning false. A later tap
            // on a ticked box opens the store again and leaves the box ticked.
            marketRating.setChecked(true);
            Thread t = new Thread() {
                @Override
                public void run() {
                    SharedPreferences sp = Preferences.this.getSharedPreferences(
                            "CelebPref", MODE_PRIVATE);
                    Editor editor = sp.edit();
                    // Recording OK lets LoadingThread tick the box on later visits.
                    editor.putInt(PREFERENCE_RATING, RATING_REQUEST_RESPONSE_OK);
                    editor.commit();
                }
            };
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            return false;
        }
    }

    private class FullScreenListener implements OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, final Object newValue) {
            // The setting takes effect only after a restart, so the user is told right away.
            Builder ad = new Builder(Preferences.this);
            ad.setTitle(R.string.dlg_notice);
            ad.setMessage(R.string.pref_restart_to_take_effect);
            ad.setPositiveButton(R.string.btn_ok, null);
            ad.show();
            Thread t = new Thread() {
                @Override
                public void run() {
                    SharedPreferences sp = Preferences.this.getSharedPreferences(
                            "CelebPref", MODE_PRIVATE);
                    Editor editor = sp.edit();
                    // CheckBoxPreference passes its new state as a Boolean, so this cast holds for
                    // this listener.
                    editor.putBoolean(PREFERENCE_FULL_SCREEN, (Boolean) newValue);
                    editor.commit();
                }
            };
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            // True lets the box keep and persist the new state alongside the copy stored under
            // PREFERENCE_FULL_SCREEN.
            return true;
        }
    }
}
