package com.callelin.feeds;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int fast_fade_in=0x7f040000;
        public static final int fast_fade_out=0x7f040001;
        public static final int indexer_fade_out=0x7f040002;
        public static final int list_row_slide_down=0x7f040003;
        public static final int list_row_slide_up=0x7f040004;
        public static final int rotate_indefinitely=0x7f040005;
        public static final int slide_down_in=0x7f040006;
        public static final int slide_down_out=0x7f040007;
        public static final int slide_right_in=0x7f040008;
        public static final int slide_right_out=0x7f040009;
        public static final int slide_up_in=0x7f04000a;
        public static final int slide_up_out=0x7f04000b;
        public static final int tab_pullout_helper_slide_in=0x7f04000c;
        public static final int tab_pullout_helper_slide_out=0x7f04000d;
        public static final int tab_slide_in=0x7f04000e;
        public static final int tab_slide_out=0x7f04000f;
    }
    public static final class array {
        public static final int entryvalues_max_cache_size=0x7f060003;
        public static final int entryvalues_notify_on_update_preference=0x7f060001;
        public static final int entryvalues_storage_delete_story_after_preference=0x7f060002;
        public static final int entryvalues_text_size=0x7f060000;
        public static final int imgdomains=0x7f060004;
    }
    public static final class attr {
        public static final int text=0x7f010000;
        public static final int textColor=0x7f010001;
        public static final int textSize=0x7f010002;
    }
    public static final class drawable {
        public static final int add=0x7f020000;
        public static final int app_icon=0x7f020001;
        public static final int back=0x7f020002;
        public static final int beg=0x7f020003;
        public static final int browser=0x7f020004;
        public static final int btn_black=0x7f020005;
        public static final int btn_custom=0x7f020006;
        public static final int btn_orange=0x7f020007;
        public static final int btn_red=0x7f020008;
        public static final int cancel=0x7f020009;
        public static final int clipboard=0x7f02000a;
        public static final int close=0x7f02000b;
        public static final int down_arrow=0x7f02000c;
        public static final int downloading=0x7f02000d;
        public static final int facebook=0x7f02000e;
        public static final int facebook_comment=0x7f02000f;
        public static final int facebook_icon=0x7f020010;
        public static final int facebook_title_bar=0x7f020011;
        public static final int fb_friend=0x7f020012;
        public static final int fb_like=0x7f020013;
        public static final int fb_like_small=0x7f020014;
        public static final int fb_unlike=0x7f020015;
        public static final int following=0x7f020016;
        public static final int forward=0x7f020017;
        public static final int heart=0x7f020018;
        public static final int line_separator=0x7f020019;
        public static final int list=0x7f02001a;
        public static final int list_footer=0x7f02001b;
        public static final int list_footer_background=0x7f02001c;
        public static final int mail=0x7f02001d;
        public static final int mail_attach=0x7f02001e;
        public static final int pause=0x7f02001f;
        public static final int play=0x7f020020;
        public static final int refresh=0x7f020021;
        public static final int retweet=0x7f020022;
        public static final int retweet_msg=0x7f020023;
        public static final int rewind=0x7f020024;
        public static final int rss=0x7f020025;
        public static final int settings=0x7f020026;
        public static final int share=0x7f020027;
        public static final int slider_demo1=0x7f020028;
        public static final int slider_demo2=0x7f020029;
        public static final int sms=0x7f02002a;
        public static final int stub_large=0x7f02002b;
        public static final int tab_black=0x7f02002c;
        public static final int tab_bottom_line_orange=0x7f02002d;
        public static final int tab_bottom_orange=0x7f02002e;
        public static final int tab_orange=0x7f02002f;
        public static final int thumb_close=0x7f020030;
        public static final int thumb_open=0x7f020031;
        public static final int thumb_open_full=0x7f020032;
        public static final int translate=0x7f020033;
        public static final int transparent_1_1=0x7f020034;
        public static final int twitter=0x7f020035;
        public static final int twitter_facebook=0x7f020036;
        public static final int twitter_reply=0x7f020037;
        public static final int twitter_verified_icon=0x7f020038;
        public static final int up_arrow=0x7f020039;
        public static final int widget_border=0x7f02003a;
    }
    public static final class id {
        public static final int btFacebookPostPost=0x7f0a0014;
        public static final int btFbComment=0x7f0a0018;
        public static final int btShowFacebookWall=0x7f0a007c;
        public static final int btShowRetweet=0x7f0a007d;
        public static final int btShowShare=0x7f0a0079;
        public static final int btShowTranslate=0x7f0a0060;
        public static final int btShowTwitterReply=0x7f0a007b;
        public static final int btShowWeb=0x7f0a007a;
        public static final int btTabPullMoveDown=0x7f0a002e;
        public static final int btTabPullMoveUp=0x7f0a002c;
        public static final int btTabPullRemove=0x7f0a002d;
        public static final int btnHotRowFooterAddMore=0x7f0a0027;
        public static final int btpost=0x7f0a0044;
        public static final int etFacebookPostUserText=0x7f0a0013;
        public static final int etListFeedSearch=0x7f0a003e;
        public static final int etfbComment=0x7f0a0017;
        public static final int etpostmsg=0x7f0a0043;
        public static final int etsearch=0x7f0a0022;
        public static final int flHotRow=0x7f0a0024;
        public static final int gvFollow=0x7f0a0021;
        public static final int gvbottomtext=0x7f0a0054;
        public static final int gvicon=0x7f0a0053;
        public static final int hlvFBS=0x7f0a0028;
        public static final int ivAppWidgetFeedSourceIcon=0x7f0a0007;
        public static final int ivAppWidgetNext=0x7f0a000a;
        public static final int ivAppWidgetPic=0x7f0a0001;
        public static final int ivAppWidgetPlayPause=0x7f0a0008;
        public static final int ivAppWidgetPrevious=0x7f0a0006;
        public static final int ivAppWidgetStatus=0x7f0a0003;
        public static final int ivFacebookPostStory=0x7f0a000e;
        public static final int ivHotRowFeedSourceIcon=0x7f0a0030;
        public static final int ivHotRowThumbTab=0x7f0a002f;
        public static final int ivIndexerList=0x7f0a0031;
        public static final int ivListFeedItemCelebPic00=0x7f0a0036;
        public static final int ivListFeedItemCelebPic01=0x7f0a0037;
        public static final int ivListFeedItemCelebPic02=0x7f0a0038;
        public static final int ivListFeedItemCelebPic03=0x7f0a0039;
        public static final int ivListFeedItemRssPic=0x7f0a0034;
        public static final int ivRssItemCelebPic00=0x7f0a004c;
        public static final int ivRssItemCelebPic01=0x7f0a004d;
        public static final int ivRssItemCelebPic02=0x7f0a004e;
        public static final int ivRssItemCelebPic03=0x7f0a004f;
        public static final int ivRssItemPic=0x7f0a004a;
        public static final int ivRssShowItemCelebPic00=0x7f0a0063;
        public static final int ivRssShowItemCelebPic01=0x7f0a0064;
        public static final int ivRssShowItemCelebPic02=0x7f0a0065;
        public static final int ivRssShowItemCelebPic03=0x7f0a0066;
        public static final int ivRssShowItemCelebPic04=0x7f0a0067;
        public static final int ivRssShowItemCelebPic05=0x7f0a0068;
        public static final int ivRssShowItemCelebPic06=0x7f0a0069;
        public static final int ivRssShowItemCelebPic07=0x7f0a006a;
        public static final int ivRssShowItemCelebPic08=0x7f0a006b;
        public static final int ivRssShowItemCelebPic09=0x7f0a006c;
        public static final int ivRssShowItemCelebPic10=0x7f0a006d;
        public static final int ivRssShowItemCelebPic11=0x7f0a006e;
        public static final int ivRssShowItemCelebPic12=0x7f0a006f;
        public static final int ivRssShowItemCelebPic13=0x7f0a0070;
        public static final int ivRssShowItemCelebPic14=0x7f0a0071;
        public static final int ivRssShowItemCelebPic15=0x7f0a0072;
        public static final int ivRssShowItemFbHeadlineSeparator=0x7f0a005e;
        public static final int ivRssShowItemFeedSourceIcon=0x7f0a0075;
        public static final int ivRssShowItemFriend=0x7f0a005c;
        public static final int ivRssShowItemPic=0x7f0a0061;
        public static final int ivfbComment=0x7f0a0015;
        public static final int layout_root=0x7f0a0045;
        public static final int llAppWidgetDownloading=0x7f0a0002;
        public static final int llFacebookPostStoryBox=0x7f0a000d;
        public static final int llFacebookPostStoryTextBox=0x7f0a000f;
        public static final int llFeedByIndexSearch=0x7f0a001c;
        public static final int llFollowMainRoot=0x7f0a0020;
        public static final int llHotRowCelebTab=0x7f0a0087;
        public static final int llHotRowCelebTabBottom=0x7f0a0088;
        public static final int llHotRowFooter=0x7f0a0025;
        public static final int llHotRowInfoLayer=0x7f0a0029;
        public static final int llHotRowPullOutHelper=0x7f0a002a;
        public static final int llHotRowPullTab=0x7f0a002b;
        public static final int llHotRowSiteTab=0x7f0a0085;
        public static final int llHotRowSiteTabBottom=0x7f0a0086;
        public static final int llHotRowTab=0x7f0a0084;
        public static final int llListFeedItemCelebPics=0x7f0a0035;
        public static final int llListFeedRoot=0x7f0a003c;
        public static final int llMthRoot=0x7f0a003f;
        public static final int llPostMsgRoot=0x7f0a0042;
        public static final int llRssItemCelebPics=0x7f0a004b;
        public static final int llRssShowItemBottomByLine=0x7f0a0074;
        public static final int llRssShowItemCelebPics=0x7f0a0062;
        public static final int llRssShowItemFbCommentRoot=0x7f0a007e;
        public static final int llRssShowItemFbHead=0x7f0a005b;
        public static final int llSelPivotItemPopular=0x7f0a0055;
        public static final int llShowBottomButtons=0x7f0a0078;
        public static final int llTabSearch=0x7f0a0089;
        public static final int llTabSearchBottom=0x7f0a008a;
        public static final int lvFeed=0x7f0a003d;
        public static final int lvFeedByIndex=0x7f0a001e;
        public static final int lvFeedBySource=0x7f0a001b;
        public static final int menuAdd=0x7f0a008d;
        public static final int menuRecommend=0x7f0a008f;
        public static final int menuRemove=0x7f0a008e;
        public static final int mthAdView=0x7f0a0041;
        public static final int pbBrowser=0x7f0a000c;
        public static final int pbFbComment=0x7f0a0019;
        public static final int pbPostMsg=0x7f0a008c;
        public static final int rating_reminder_image=0x7f0a0046;
        public static final int rating_reminder_text=0x7f0a0047;
        public static final int rbSelPivotItemPopular=0x7f0a0056;
        public static final int refreshfeed=0x7f0a0090;
        public static final int rlAppWidgetMain=0x7f0a0000;
        public static final int rlFeedBy=0x7f0a001a;
        public static final int rlRssItemPage=0x7f0a0049;
        public static final int rlShowRoot=0x7f0a0059;
        public static final int settings=0x7f0a0092;
        public static final int slider_demo1_image=0x7f0a0080;
        public static final int slider_demo1_text=0x7f0a0081;
        public static final int slider_demo2_image=0x7f0a0082;
        public static final int slider_demo2_text=0x7f0a0083;
        public static final int slider_demo_root=0x7f0a007f;
        public static final int socialPost=0x7f0a0091;
        public static final int tvAppWidgetByLine=0x7f0a0009;
        public static final int tvAppWidgetHeadline=0x7f0a0005;
        public static final int tvAppWidgetStatus=0x7f0a0004;
        public static final int tvFacebookPostHeadline=0x7f0a0010;
        public static final int tvFacebookPostLink=0x7f0a0011;
        public static final int tvFacebookPostSynopsis=0x7f0a0012;
        public static final int tvFeedByIndex=0x7f0a001f;
        public static final int tvFeedByIndexCurDisplay=0x7f0a001d;
        public static final int tvFollowItemDescription=0x7f0a0058;
        public static final int tvHotRowFooter=0x7f0a0023;
        public static final int tvHotRowFooterText=0x7f0a0026;
        public static final int tvIndexerList=0x7f0a0032;
        public static final int tvListFeedItemBody=0x7f0a003a;
        public static final int tvListFeedItemHeadline=0x7f0a0033;
        public static final int tvListFeedTime=0x7f0a003b;
        public static final int tvRssItemBody=0x7f0a0051;
        public static final int tvRssItemByLine=0x7f0a0052;
        public static final int tvRssItemHeadline=0x7f0a0050;
        public static final int tvRssShowDate=0x7f0a0077;
        public static final int tvRssShowItemByLine=0x7f0a0076;
        public static final int tvRssShowItemFriendHeadline=0x7f0a005d;
        public static final int tvRssShowItemHeadline=0x7f0a005f;
        public static final int tvRssShowItemText=0x7f0a0073;
        public static final int tvSelPivotItemPopular=0x7f0a0057;
        public static final int tvfbComment=0x7f0a0016;
        public static final int vfMthMain=0x7f0a0040;
        public static final int vlvRssItemPivotName=0x7f0a0048;
        public static final int vpShow=0x7f0a005a;
        public static final int wvBrowser=0x7f0a000b;
        public static final int wvPostMsg=0x7f0a008b;
    }
    public static final class layout {
        public static final int app_widget=0x7f030000;
        public static final int browser=0x7f030001;
        public static final int facebook_post=0x7f030002;
        public static final int fb_comment=0x7f030003;
        public static final int feed_by=0x7f030004;
        public static final int follow_main=0x7f030005;
        public static final int footer=0x7f030006;
        public static final int hot_row=0x7f030007;
        public static final int indexer_list=0x7f030008;
        public static final int list_feed_item=0x7f030009;
        public static final int listfeed=0x7f03000a;
        public static final int mth=0x7f03000b;
        public static final int post_msg=0x7f03000c;
        public static final int rating_reminder=0x7f03000d;
        public static final int rss_item=0x7f03000e;
        public static final int sel_pivot_item=0x7f03000f;
        public static final int show=0x7f030010;
        public static final int show_item=0x7f030011;
        public static final int slider_demo=0x7f030012;
        public static final int tab=0x7f030013;
        public static final int twitter_auth=0x7f030014;
    }
    public static final class menu {
        public static final int celeb_menu=0x7f090000;
    }
    public static final class string {
        public static final int admob_id=0x7f0700a7;
        public static final int app_name=0x7f0700a5;
        public static final int awp_downloading_image=0x7f07009a;
        public static final int btn_comment=0x7f070084;
        public static final int btn_delete=0x7f070029;
        public static final int btn_dismiss=0x7f07002c;
        public static final int btn_exit=0x7f07002d;
        public static final int btn_keep=0x7f07002a;
        public static final int btn_move_down=0x7f07001a;
        public static final int btn_move_up=0x7f070019;
        public static final int btn_no=0x7f070027;
        public static final int btn_ok=0x7f070025;
        public static final int btn_rebuild=0x7f070024;
        public static final int btn_reply=0x7f070083;
        public static final int btn_restart=0x7f070023;
        public static final int btn_retry=0x7f070028;
        public static final int btn_retweet=0x7f070085;
        public static final int btn_share=0x7f07002b;
        public static final int btn_wall=0x7f07008a;
        public static final int btn_web=0x7f070082;
        public static final int btn_yes=0x7f070026;
        public static final int dlg_confirm_add=0x7f070032;
        public static final int dlg_confirm_remove=0x7f070033;
        public static final int dlg_confirmation=0x7f07002e;
        public static final int dlg_error_title=0x7f070035;
        public static final int dlg_loading=0x7f070031;
        public static final int dlg_not_connected_msg=0x7f07002f;
        public static final int dlg_not_connected_title=0x7f070030;
        public static final int dlg_notice=0x7f070034;
        public static final int et_hint_search=0x7f070011;
        public static final int et_hint_search_name_site_url=0x7f070012;
        public static final int exception_handler_internal_db_io_error=0x7f07001e;
        public static final int exception_handler_oom=0x7f070020;
        public static final int exception_handler_sqlitefull=0x7f07001f;
        public static final int exception_handler_unhandled=0x7f070022;
        public static final int exception_handler_webkit_error=0x7f070021;
        public static final int facebook_like=0x7f0700a3;
        public static final int facebook_people_like_this=0x7f0700a2;
        public static final int facebook_row_msg=0x7f0700a0;
        public static final int facebook_u_like_this=0x7f0700a1;
        public static final int facebookpost_confirm_cancel=0x7f070036;
        public static final int facebookpost_error=0x7f070039;
        public static final int facebookpost_on_your_mind=0x7f070037;
        public static final int facebookpost_post_link=0x7f07007f;
        public static final int facebookpost_say_about_link=0x7f070080;
        public static final int facebookpost_write_comment=0x7f070038;
        public static final int ga_id=0x7f0700a8;
        public static final int mnu_add=0x7f070013;
        public static final int mnu_app_attachment=0x7f070003;
        public static final int mnu_app_copy=0x7f070006;
        public static final int mnu_app_link_mail=0x7f070002;
        public static final int mnu_app_sms=0x7f070005;
        public static final int mnu_facebook_post=0x7f070001;
        public static final int mnu_post=0x7f070017;
        public static final int mnu_post_to=0x7f070007;
        public static final int mnu_recommend=0x7f070015;
        public static final int mnu_recommend_friends=0x7f070008;
        public static final int mnu_refresh=0x7f070016;
        public static final int mnu_remove=0x7f070014;
        public static final int mnu_settings=0x7f070018;
        public static final int mnu_story_email=0x7f070004;
        public static final int mnu_twitter_post=0x7f070000;
        public static final int mth_downloading=0x7f07003a;
        public static final int mth_refresh_background=0x7f07003c;
        public static final int mth_write_failed=0x7f07003b;
        public static final int mytwitter_invalid_pin=0x7f070066;
        public static final int mytwitter_posting=0x7f070069;
        public static final int mytwitter_retweet_refused=0x7f070068;
        public static final int mytwitter_retweeting=0x7f070067;
        public static final int pivot_loading_local=0x7f07003d;
        public static final int pivot_loading_net=0x7f07003e;
        public static final int post_retweet_successful=0x7f07009f;
        public static final int postmsg_auth_error=0x7f070043;
        public static final int postmsg_bitly=0x7f070040;
        public static final int postmsg_discard=0x7f07003f;
        public static final int postmsg_invalid_number=0x7f070042;
        public static final int postmsg_validating=0x7f070041;
        public static final int pref_appearance=0x7f070072;
        public static final int pref_background_updates=0x7f07006c;
        public static final int pref_cache_size=0x7f070047;
        public static final int pref_days=0x7f070044;
        public static final int pref_default=0x7f07004a;
        public static final int pref_delete_stories_after=0x7f07006a;
        public static final int pref_disable=0x7f070048;
        public static final int pref_enable=0x7f070049;
        public static final int pref_facebook_summary=0x7f07007e;
        public static final int pref_fullscreen_summary=0x7f070074;
        public static final int pref_fullscreen_title=0x7f070073;
        public static final int pref_internal_free=0x7f070046;
        public static final int pref_key_max_cache_size=0x7f0700a9;
        public static final int pref_max_cache_size=0x7f0700a4;
        public static final int pref_network_both=0x7f070051;
        public static final int pref_network_mobile=0x7f070053;
        public static final int pref_network_pref=0x7f07006e;
        public static final int pref_network_wifi=0x7f070052;
        public static final int pref_not_wakeup=0x7f070050;
        public static final int pref_notification_after_1_day=0x7f07005a;
        public static final int pref_notification_after_2_days=0x7f07005b;
        public static final int pref_notification_after_6_hours=0x7f070059;
        public static final int pref_notification_after_x_stories=0x7f07005c;
        public static final int pref_notification_disabled=0x7f070058;
        public static final int pref_notify_new_stories=0x7f07006d;
        public static final int pref_password=0x7f07007d;
        public static final int pref_rate_app=0x7f07007c;
        public static final int pref_restart_to_take_effect=0x7f070045;
        public static final int pref_roaming=0x7f070070;
        public static final int pref_roaming_disabled=0x7f07004e;
        public static final int pref_roaming_enabled=0x7f07004d;
        public static final int pref_storage=0x7f07006b;
        public static final int pref_text_size=0x7f070075;
        public static final int pref_text_size_large=0x7f070079;
        public static final int pref_text_size_larger=0x7f07007a;
        public static final int pref_text_size_largest=0x7f07007b;
        public static final int pref_text_size_normal=0x7f070078;
        public static final int pref_text_size_small=0x7f070077;
        public static final int pref_text_size_smallest=0x7f070076;
        public static final int pref_translate_always_show=0x7f07009c;
        public static final int pref_translate_never_show=0x7f07009e;
        public static final int pref_translate_only_foreign_lang=0x7f07009d;
        public static final int pref_update_1_hour=0x7f070054;
        public static final int pref_update_24_hour=0x7f070057;
        public static final int pref_update_2_hour=0x7f070055;
        public static final int pref_update_6_hour=0x7f070056;
        public static final int pref_update_frequency=0x7f07006f;
        public static final int pref_updates_disabled=0x7f07004c;
        public static final int pref_updates_enabled=0x7f07004b;
        public static final int pref_wakeup=0x7f070071;
        public static final int pref_will_wakeup=0x7f07004f;
        public static final int product_id=0x7f0700a6;
        public static final int rating_msg=0x7f070081;
        public static final int reco_email_attach_msg_body=0x7f07000a;
        public static final int reco_email_intent_chooser=0x7f07000f;
        public static final int reco_email_msg_body=0x7f070009;
        public static final int reco_email_subject=0x7f07000e;
        public static final int reco_facebook_msg_body=0x7f07000c;
        public static final int reco_link_copied=0x7f070010;
        public static final int reco_sms_intent_chooser=0x7f07000d;
        public static final int reco_sms_msg_body=0x7f07000b;
        public static final int row_add_more_btn=0x7f070098;
        public static final int row_add_more_msg=0x7f070099;
        public static final int rowloader_no_content=0x7f07005d;
        public static final int searchadapter_data_corrupt=0x7f07005e;
        public static final int show_add_msg=0x7f070060;
        public static final int show_addmsg_retweet=0x7f07005f;
        public static final int show_no_short_url=0x7f07008b;
        public static final int show_share_email_msg=0x7f070088;
        public static final int show_share_sms_msg=0x7f070089;
        public static final int sliderdemo_msg1=0x7f070086;
        public static final int sliderdemo_msg2=0x7f070087;
        public static final int tab_all_news=0x7f07001d;
        public static final int tab_following=0x7f07001c;
        public static final int tab_my_sites=0x7f07001b;
        public static final int time_day=0x7f070092;
        public static final int time_days=0x7f070093;
        public static final int time_hour=0x7f070090;
        public static final int time_hours=0x7f070091;
        public static final int time_minute=0x7f07008e;
        public static final int time_minutes=0x7f07008f;
        public static final int time_month=0x7f070094;
        public static final int time_months=0x7f070095;
        public static final int time_second=0x7f07008c;
        public static final int time_seconds=0x7f07008d;
        public static final int time_year=0x7f070096;
        public static final int time_years=0x7f070097;
        public static final int tips_later=0x7f070061;
        public static final int tips_no_thanks=0x7f070063;
        public static final int tips_please_rate=0x7f070064;
        public static final int tips_rate_now=0x7f070062;
        public static final int translate_button=0x7f07009b;
        public static final int usernotify_stories_arrived=0x7f070065;
    }
    public static final class style {
        public static final int Button=0x7f080000;
        public static final int CustomButton=0x7f080001;
    }
    public static final class styleable {
        /** Attributes that can be used with a GalleryTheme.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #GalleryTheme_android_galleryItemBackground com.callelin.feeds:android_galleryItemBackground}</code></td><td></td></tr>
           </table>
           @see #GalleryTheme_android_galleryItemBackground
         */
        public static final int[] GalleryTheme = {
            0x0101004c
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#galleryItemBackground}
          attribute's value can be found in the {@link #GalleryTheme} array.
          @attr name android:galleryItemBackground
        */
        public static final int GalleryTheme_android_galleryItemBackground = 0;
        /** Attributes that can be used with a VerticalLabelView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #VerticalLabelView_text com.callelin.feeds:text}</code></td><td></td></tr>
           <tr><td><code>{@link #VerticalLabelView_textColor com.callelin.feeds:textColor}</code></td><td></td></tr>
           <tr><td><code>{@link #VerticalLabelView_textSize com.callelin.feeds:textSize}</code></td><td></td></tr>
           </table>
           @see #VerticalLabelView_text
           @see #VerticalLabelView_textColor
           @see #VerticalLabelView_textSize
         */
        public static final int[] VerticalLabelView = {
            0x7f010000, 0x7f010001, 0x7f010002
        };
        /**
          <p>This symbol is the offset where the {@link com.callelin.feeds.R.attr#text}
          attribute's value can be found in the {@link #VerticalLabelView} array.
          @attr name com.callelin.feeds:text
        */
        public static final int VerticalLabelView_text = 0;
        /**
          <p>This symbol is the offset where the {@link com.callelin.feeds.R.attr#textColor}
          attribute's value can be found in the {@link #VerticalLabelView} array.
          @attr name com.callelin.feeds:textColor
        */
        public static final int VerticalLabelView_textColor = 1;
        /**
          <p>This symbol is the offset where the {@link com.callelin.feeds.R.attr#textSize}
          attribute's value can be found in the {@link #VerticalLabelView} array.
          @attr name com.callelin.feeds:textSize
        */
        public static final int VerticalLabelView_textSize = 2;
    };
    public static final class xml {
        public static final int appwidget_provider=0x7f050000;
        public static final int preferences=0x7f050001;
    }
}
