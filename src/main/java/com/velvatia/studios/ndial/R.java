package com.velvatia.studios.ndial;

/**
 * Resource identifiers for all resources in the project.
 */
public final class R {
    private R() {}

    /**
     * Anim resources
     */
    public static final class anim {
        private anim() {}

            public static int back_in = 2130771980;
            public static int bottom_to_top = 2130771981;
            public static int bottom_to_top_for_about_page = 2130771982;

            public static int button_click_animation = 2130771995;

            public static int custom_dialog_slide_in = 2130771996;
            public static int custom_dialog_slide_out = 2130771997;

            public static int fade_in = 2130772002;
            public static int fade_out = 2130772003;
            public static int from_bottom = 2130772005;

            public static int slide_in = 2130772021;
            public static int slide_in_to_right = 2130772022;
            public static int slide_left_to_right = 2130772023;
            public static int slide_out = 2130772024;
            public static int slide_out_from_right = 2130772025;
            public static int slide_right_to_left = 2130772026;
            public static int top_to_bottom = 2130772027;
            public static int top_to_bottom_for_about_page = 2130772028;
    }

    /**
     * Array resources
     */
    public static final class array {
        private array() {}

            public static int com_google_android_gms_fonts_certs = 2130903040;
            public static int com_google_android_gms_fonts_certs_dev = 2130903041;
            public static int com_google_android_gms_fonts_certs_prod = 2130903042;
            public static int preloaded_fonts = 2130903043;
    }

    /**
     * Color resources
     */
    public static final class color {
        private color() {}

            public static int another_background_color = 2131099677;
            public static int app_theme_color = 2131099678;
            public static int background_color = 2131099679;

            public static int black = 2131099684;

            public static int company_name_background = 2131099699;

            public static int contact_icon_two_background = 2131099700;

            public static int extra_fields_text_view = 2131099745;

            public static int green = 2131099748;
            public static int grey_text_color = 2131099749;

            public static int hint_color = 2131099752;
            public static int ic_launcher_background = 2131099753;

            public static int light_red = 2131099754;
            public static int light_theme_background_color = 2131099755;
            public static int light_theme_text_color = 2131099756;
            public static int light_theme_view_background_color = 2131099757;

            public static int orange = 2131100414;
            public static int overlay_color_for_ongoing_call_notification = 2131100415;

            public static int purple_200 = 2131100424;
            public static int purple_500 = 2131100425;
            public static int purple_700 = 2131100426;

            public static int red = 2131100427;

            public static int shade0 = 2131100434;
            public static int shade1 = 2131100435;
            public static int shade2 = 2131100436;

            public static int teal_200 = 2131100443;
            public static int teal_700 = 2131100444;
            public static int transparent_color = 2131100447;

            public static int white = 2131100450;
    }

    /**
     * Drawable resources
     */
    public static final class drawable {
        private drawable() {}

            public static int about_discord_icon = 2131230839;
            public static int about_email_icon = 2131230840;
            public static int about_icon = 2131230841;
            public static int add_contacts_call_icon = 2131230842;
            public static int add_contacts_custom_buttons_ripple = 2131230843;

            public static int add_icon = 2131230844;
            public static int add_icon_for_bottom_bar = 2131230845;
            public static int add_icon_for_ongoing_call = 2131230846;
            public static int add_update_contact_save_button_icon = 2131230847;

            public static int app_icon = 2131230848;
            public static int app_icon_about_ui = 2131230849;
            public static int apps = 2131230850;
            public static int apps_light_theme = 2131230851;
            public static int arrow_icon_for_settings_page = 2131230852;
            public static int arrow_icon_for_settings_page_patch_notes = 2131230853;
            public static int arrow_icon_for_settings_page_patch_notes_light_theme = 2131230854;

            public static int back_icon = 2131230857;
            public static int background_color_ripple = 2131230858;
            public static int backspace_icon = 2131230859;
            public static int bluetooth_icon = 2131230860;
            public static int bluetooth_icon_for_banners = 2131230861;
            public static int blur_effect = 2131230862;

            public static int bottom_bar_dialer_icon = 2131230863;
            public static int bottom_gradient_dark_theme = 2131230864;
            public static int bottom_gradient_dark_theme_for_recycler_views = 2131230865;
            public static int bottom_gradient_light_theme = 2131230866;

            public static int button_ripple_design = 2131230875;
            public static int button_ripple_white_design = 2131230876;

            public static int calc_icon = 2131230877;
            public static int call_controls_icon = 2131230878;
            public static int call_decline_icon = 2131230879;
            public static int call_decline_icon_for_ongoing_call_notifications = 2131230880;
            public static int call_icon = 2131230881;
            public static int call_icon_for_call_logs = 2131230882;
            public static int call_icon_for_favorite_contacts = 2131230883;
            public static int call_log_icon_from_add_update_contacts = 2131230884;
            public static int call_merge_icon = 2131230885;
            public static int call_picking_up_icon = 2131230886;
            public static int call_recorder_icon = 2131230887;
            public static int caps_keyboard_icon = 2131230888;
            public static int card_view_background = 2131230889;
            public static int circle_ripple_effect_design = 2131230890;
            public static int circle_ripple_effect_design_for_calc = 2131230891;
            public static int circle_white_ripple_effect_design = 2131230892;
            public static int circular_button_background = 2131230893;
            public static int company_name = 2131230894;
            public static int contact_icon_test101 = 2131230895;
            public static int contacts_call_logs_ripple = 2131230896;
            public static int custom_scrollbar = 2131230897;

            public static int dark_theme_custom_view_background = 2131230898;
            public static int dash_icon = 2131230899;
            public static int delete_icon = 2131230900;

            public static int dialer_icon_for_ongoing_call = 2131230906;
            public static int dialpad_backspace_arrow_icon = 2131230907;
            public static int dialpad_backspace_arrow_icon_for_ongoing_call = 2131230908;
            public static int dice_icon = 2131230909;
            public static int discord = 2131230910;
            public static int discord_light_theme = 2131230911;
            public static int down_arrow_icon = 2131230912;

            public static int ear_icon = 2131230913;
            public static int ear_icon_for_ongoing_call_notification = 2131230914;
            public static int edit_icon = 2131230915;
            public static int edit_text_background_design = 2131230916;
            public static int edit_text_cursor_color_red = 2131230917;
            public static int edit_text_custom_handler = 2131230918;
            public static int edit_text_middle_handler = 2131230919;

            public static int faq = 2131230920;
            public static int faq_light_theme = 2131230921;
            public static int frosted_glass_background = 2131230922;
            public static int frosted_glass_background_light_theme = 2131230923;

            public static int gender_icon = 2131230924;
            public static int gradient_contact_card = 2131230925;
            public static int gradient_incoming_call_screen = 2131230926;
            public static int green_call_icon = 2131230927;

            public static int handling_call_buttons_ripple = 2131230928;
            public static int handling_call_buttons_ripple_red = 2131230929;
            public static int heart_icon = 2131230930;
            public static int heart_icon_for_contact_listing = 2131230931;
            public static int hold_icon_for_ongoing_call = 2131230932;
            public static int hold_icon_ongoing_call_notification = 2131230933;

            public static int incoming_call_swipe_up_arrows_animation = 2131230952;

            public static int keyboard_icon = 2131230954;
            public static int kofi_icon = 2131230955;

            public static int light_theme_bottom_bar_button_custom_background = 2131230956;
            public static int light_theme_bottom_gradient = 2131230957;
            public static int light_theme_custom_view_background = 2131230958;
            public static int light_theme_dialpad_button_background = 2131230959;

            public static int message_icon_for_ongoing_call = 2131230981;
            public static int microphone_icon = 2131230982;
            public static int microphone_icon_for_ongoing_call = 2131230983;

            public static int mute_icon_for_ongoing_call_notifications = 2131231021;

            public static int new_dialpad_icon = 2131231023;
            public static int new_speaker_icon = 2131231024;
            public static int new_speaker_icon_ongoing_call_notifications = 2131231025;

            public static int on_going_call_dial_pad_buttons_ripple = 2131231039;
            public static int ongoing_call_profile_background = 2131231040;

            public static int plus_icon = 2131231041;
            public static int plus_icon_for_ongoing_call = 2131231042;
            public static int plus_icon_quick_messages = 2131231043;
            public static int preferences_icon = 2131231044;
            public static int profile_icon = 2131231045;
            public static int profile_icon_favorite_contacts = 2131231046;
            public static int profile_icon_for_conference_calls = 2131231047;
            public static int profile_icon_gradient = 2131231048;

            public static int quick_messages_box = 2131231049;

            public static int recent_icon_24 = 2131231050;
            public static int recents_ripple_button = 2131231051;
            public static int red_circle_ripple_effect_design = 2131231052;
            public static int red_color_button_ripple_design = 2131231053;
            public static int red_color_cursor = 2131231054;
            public static int ripple_for_buttons = 2131231055;
            public static int rotation_icon = 2131231056;
            public static int rounded_image_background = 2131231057;

            public static int search_icon = 2131231058;
            public static int selected_bluetooth_icon = 2131231059;
            public static int selected_ear_icon = 2131231060;
            public static int selected_new_speaker_icon = 2131231061;
            public static int semi_rounded_button_background = 2131231062;
            public static int settings_custom_background = 2131231063;
            public static int settings_custom_background_light_theme = 2131231064;

            public static int settings_page_gradient_effect = 2131231065;
            public static int settings_page_gradient_effect2 = 2131231066;

            public static int side_arrow_icon = 2131231067;
            public static int silent_icon_incoming_call_banner = 2131231068;
            public static int sim_one_icon = 2131231069;
            public static int sim_two_icon = 2131231070;

            public static int solid_ripple_effect_design = 2131231071;
            public static int speaker_icon = 2131231072;
            public static int speaker_icon_for_ongoing_call = 2131231073;
            public static int spekaer_icon = 2131231074;
            public static int star_icon = 2131231075;
            public static int star_icon_for_ongoing_call_dialpad = 2131231076;
            public static int support_us = 2131231077;
            public static int support_us_light_theme = 2131231078;

            public static int test_up_arrow_icon0 = 2131231080;
            public static int test_up_arrow_icon1 = 2131231081;
            public static int test_up_arrow_icon2 = 2131231082;

            public static int tick_icon = 2131231083;

            public static int top_cornered_dark_background = 2131231086;

            public static int twitter = 2131231087;
            public static int twitter_light_theme = 2131231088;

            public static int under_line_for_edit_texts = 2131231089;
            public static int under_line_for_edit_texts_light_theme = 2131231090;
            public static int up_arrow_icon = 2131231091;
            public static int updates = 2131231092;
            public static int updates_light_theme = 2131231093;
            public static int user_guide_icon = 2131231094;
            public static int web_icon = 2131231095;
    }

    /**
     * Font resources
     */
    public static final class font {
        private font() {}

            public static int nothing_font = 2131296256;
            public static int noto_sans = 2131296257;
            public static int noto_sans_semi_bold = 2131296258;
    }

    /**
     * ID resources
     */
    public static final class id {
        private id() {}

            public static int aboutDiscordButton = 2131361806;
            public static int aboutKofiButton = 2131361807;
            public static int aboutWebsiteButton = 2131361808;
            public static int aboutXButton = 2131361809;

            public static int addContactsAddFieldButton = 2131361867;
            public static int addContactsContactButton = 2131361868;
            public static int addContactsDialPadButton = 2131361869;
            public static int addContactsFavoriteButton = 2131361870;
            public static int addContactsFavoriteContactOrNotButton = 2131361871;
            public static int addContactsLinearLayout = 2131361872;
            public static int addContactsPersonAdditionalMobileEditText = 2131361873;
            public static int addContactsPersonAdditionalMobileHeaderTextView = 2131361874;
            public static int addContactsPersonAdditionalMobileUnderlineTextView = 2131361875;
            public static int addContactsPersonAddressEditText = 2131361876;
            public static int addContactsPersonAddressHeaderTextView = 2131361877;
            public static int addContactsPersonAddressUnderlineTextView = 2131361878;
            public static int addContactsPersonBirthdayEditText = 2131361879;
            public static int addContactsPersonBirthdayHeaderTextView = 2131361880;
            public static int addContactsPersonBirthdayUnderlineTextView = 2131361881;
            public static int addContactsPersonEmailEditText = 2131361882;
            public static int addContactsPersonEmailHeaderTextView = 2131361883;
            public static int addContactsPersonEmailUnderlineTextView = 2131361884;
            public static int addContactsPersonFirstNameEditText = 2131361885;
            public static int addContactsPersonFirstNameHeaderTextView = 2131361886;
            public static int addContactsPersonFirstNameUnderlineTextView = 2131361887;
            public static int addContactsPersonLastNameEditText = 2131361888;
            public static int addContactsPersonLastNameHeaderTextView = 2131361889;
            public static int addContactsPersonLastNameUnderlineTextView = 2131361890;
            public static int addContactsPersonMobileEditText = 2131361891;
            public static int addContactsPersonMobileHeaderTextView = 2131361892;
            public static int addContactsPersonMobileUnderlineTextView = 2131361893;
            public static int addContactsPersonNoteEditText = 2131361894;
            public static int addContactsPersonOccupationEditText = 2131361895;
            public static int addContactsPersonOccupationHeaderTextView = 2131361896;
            public static int addContactsPersonOccupationUnderlineTextView = 2131361897;
            public static int addContactsPersonPronounsHeaderTextView = 2131361898;
            public static int addContactsPersonPronounsUnderlineTextView = 2131361899;
            public static int addContactsPersonRelationshipEditText = 2131361900;
            public static int addContactsPersonRelationshipHeaderTextView = 2131361901;
            public static int addContactsPersonRelationshipUnderlineTextView = 2131361902;
            public static int addContactsProfileImageView = 2131361903;
            public static int addContactsSaveButton = 2131361904;
            public static int addContactsShareContactButton = 2131361905;
            public static int addContactsUploadPhotoButton = 2131361906;
            public static int addingBlockedContactsView = 2131361907;

            public static int anotherIncomingCallDurationTextView = 2131361916;
            public static int anotherOutgoingCallDurationTextView = 2131361917;

            public static int audioTypeIconImageButton = 2131361923;
            public static int audioTypeTextView = 2131361924;

            public static int blockedContactsAddContactsToBlockListButton = 2131361934;
            public static int blockedContactsBackButton = 2131361935;
            public static int blockedContactsOpenContactsToBlockButton = 2131361936;
            public static int blockedContactsPersonNameTextView = 2131361937;
            public static int blockedContactsRecyclerItemsLinearLayoutView = 2131361938;
            public static int blockedContactsRecyclerView = 2131361939;
            public static int blockedContactsSelectorCardView = 2131361940;
            public static int blockedContactsUnblockButton = 2131361941;

            public static int blocklistContactsButton = 2131361943;

            public static int callAudioTypeButton = 2131361951;
            public static int callForwardingBackspaceButton = 2131361952;
            public static int callForwardingDialNumberEightButton = 2131361953;
            public static int callForwardingDialNumberFiveButton = 2131361954;
            public static int callForwardingDialNumberFourButton = 2131361955;
            public static int callForwardingDialNumberHashButton = 2131361956;
            public static int callForwardingDialNumberNineButton = 2131361957;
            public static int callForwardingDialNumberOneButton = 2131361958;
            public static int callForwardingDialNumberSevenButton = 2131361959;
            public static int callForwardingDialNumberSixButton = 2131361960;
            public static int callForwardingDialNumberStarButton = 2131361961;
            public static int callForwardingDialNumberThreeButton = 2131361962;
            public static int callForwardingDialNumberTwoButton = 2131361963;
            public static int callForwardingDialNumberZeroAndPlusSignButton = 2131361964;
            public static int callForwardingDialedTextView = 2131361965;
            public static int callForwardingPredictiveContactsCardView = 2131361966;
            public static int callForwardingPredictiveContactsRecyclerView = 2131361967;

            public static int callLogDetailsFourButtonsHeight = 2131361968;
            public static int callLogDetailsSendTextButton = 2131361969;
            public static int callLogFavoriteContactButton = 2131361970;
            public static int callLogsArrowTowardsCallLogsDetailsButton = 2131361971;
            public static int callLogsCallButton = 2131361972;
            public static int callLogsCallFromPersonNameTextView = 2131361973;
            public static int callLogsCallFromWhichNumberTextView = 2131361974;
            public static int callLogsCallFromWhichSim = 2131361975;
            public static int callLogsCallIcon = 2131361976;
            public static int callLogsCallTypeAndTiming = 2131361977;
            public static int callLogsContactButton = 2131361978;
            public static int callLogsContactsRecyclerCardView = 2131361979;
            public static int callLogsContactsRecyclerView = 2131361980;
            public static int callLogsDetailsBlockButton = 2131361981;
            public static int callLogsDetailsCallButton = 2131361982;
            public static int callLogsDetailsContactButton = 2131361983;
            public static int callLogsDetailsDeleteHistoryButton = 2131361984;
            public static int callLogsDetailsDialPadButton = 2131361985;
            public static int callLogsDetailsEditContactButton = 2131361986;
            public static int callLogsDetailsFavoriteButton = 2131361987;
            public static int callLogsDetailsHeaderTextView = 2131361988;
            public static int callLogsDetailsLinearLayout = 2131361989;
            public static int callLogsDetailsPhoneNumberTextView = 2131361990;
            public static int callLogsDetailsProfileImageView = 2131361991;
            public static int callLogsDetailsQuickNotesEditText = 2131361992;
            public static int callLogsDetailsShareContactButton = 2131361993;
            public static int callLogsDialPadButton = 2131361994;
            public static int callLogsFavoriteButton = 2131361995;
            public static int callLogsHeaderTextView = 2131361996;
            public static int callLogsHeaderTextView12 = 2131361997;
            public static int callLogsOpenCallDetailsScreenButton = 2131361998;
            public static int callLogsRecyclerCardView = 2131361999;
            public static int callLogsRecyclerView = 2131362000;
            public static int callLogsSearchButton = 2131362001;

            public static int contactDeletingAlertCardView = 2131362028;
            public static int contactDeletingAlertNoButton = 2131362029;
            public static int contactDeletingAlertTitle = 2131362030;
            public static int contactDeletingAlertYesButton = 2131362031;
            public static int contactsActivityContactsButton = 2131362032;
            public static int contactsActivityDialpadButton = 2131362033;
            public static int contactsActivityFavoriteButton = 2131362034;
            public static int contactsAddContactButton = 2131362035;
            public static int contactsArrowButton = 2131362036;
            public static int contactsCallLogsRecyclerCardView = 2131362037;
            public static int contactsCallLogsRecyclerView = 2131362038;
            public static int contactsFavoriteOrNormalButton = 2131362039;
            public static int contactsFieldAdditionalMobileTextView = 2131362040;
            public static int contactsFieldAddressTextView = 2131362041;
            public static int contactsFieldBirthdayTextView = 2131362042;
            public static int contactsFieldEmailTextView = 2131362043;
            public static int contactsFieldNoteTextView = 2131362044;
            public static int contactsFieldRelationshipTextView = 2131362045;
            public static int contactsFieldWorkTextView = 2131362046;
            public static int contactsHeaderForItemsTextView = 2131362047;
            public static int contactsHeaderTextView = 2131362048;
            public static int contactsLinearLayout = 2131362049;
            public static int contactsNameTextView = 2131362050;
            public static int contactsNoMatchCallLogsHintTextView = 2131362051;
            public static int contactsNoMatchHintTextView = 2131362052;
            public static int contactsOpenContactsDetailsButton = 2131362053;
            public static int contactsRecentsButton = 2131362054;
            public static int contactsRecyclerScrollerAlphabetA = 2131362055;
            public static int contactsRecyclerScrollerAlphabetB = 2131362056;
            public static int contactsRecyclerScrollerAlphabetC = 2131362057;
            public static int contactsRecyclerScrollerAlphabetD = 2131362058;
            public static int contactsRecyclerScrollerAlphabetE = 2131362059;
            public static int contactsRecyclerScrollerAlphabetF = 2131362060;
            public static int contactsRecyclerScrollerAlphabetG = 2131362061;
            public static int contactsRecyclerScrollerAlphabetH = 2131362062;
            public static int contactsRecyclerScrollerAlphabetI = 2131362063;
            public static int contactsRecyclerScrollerAlphabetJ = 2131362064;
            public static int contactsRecyclerScrollerAlphabetK = 2131362065;
            public static int contactsRecyclerScrollerAlphabetL = 2131362066;
            public static int contactsRecyclerScrollerAlphabetM = 2131362067;
            public static int contactsRecyclerScrollerAlphabetN = 2131362068;
            public static int contactsRecyclerScrollerAlphabetO = 2131362069;
            public static int contactsRecyclerScrollerAlphabetP = 2131362070;
            public static int contactsRecyclerScrollerAlphabetQ = 2131362071;
            public static int contactsRecyclerScrollerAlphabetR = 2131362072;
            public static int contactsRecyclerScrollerAlphabetS = 2131362073;
            public static int contactsRecyclerScrollerAlphabetT = 2131362074;
            public static int contactsRecyclerScrollerAlphabetU = 2131362075;
            public static int contactsRecyclerScrollerAlphabetV = 2131362076;
            public static int contactsRecyclerScrollerAlphabetW = 2131362077;
            public static int contactsRecyclerScrollerAlphabetX = 2131362078;
            public static int contactsRecyclerScrollerAlphabetY = 2131362079;
            public static int contactsRecyclerScrollerAlphabetZ = 2131362080;
            public static int contactsRecyclerView = 2131362081;
            public static int contactsRecyclerViewLinearLayout = 2131362082;
            public static int contactsSearchEditText = 2131362083;
            public static int contactsTitleTextView = 2131362084;
            public static int copy = 2131362091;

            public static int dialPadPredictiveContactsCardView = 2131362111;
            public static int dialogAddContactButton = 2131362112;
            public static int dialogBackspaceButton = 2131362113;
            public static int dialogDialedNumbersTextView = 2131362114;
            public static int dialogNumberButton0AndPlus = 2131362115;
            public static int dialogNumberButton1 = 2131362116;
            public static int dialogNumberButton2 = 2131362117;
            public static int dialogNumberButton3 = 2131362118;
            public static int dialogNumberButton4 = 2131362119;
            public static int dialogNumberButton5 = 2131362120;
            public static int dialogNumberButton6 = 2131362121;
            public static int dialogNumberButton7 = 2131362122;
            public static int dialogNumberButton8 = 2131362123;
            public static int dialogNumberButton9 = 2131362124;
            public static int dialogNumberButtonHashtag = 2131362125;
            public static int dialogNumberStar = 2131362126;
            public static int dialogSimSelectionAlwaysAskSelector = 2131362127;
            public static int dialogSimSelectionSimOneSelector = 2131362128;
            public static int dialogSimSelectionSimTwoSelector = 2131362129;

            public static int dialpadLinearLayoutView = 2131362131;
            public static int dialpadPredictiveContactsLinearLayout = 2131362132;
            public static int dialpadPredictiveContactsPersonName = 2131362133;
            public static int dialpadPredictiveContactsPersonNumber = 2131362134;
            public static int dialpadPredictiveContactsRecyclerView = 2131362135;
            public static int dualNumberDialogFirstMobileButton = 2131362152;
            public static int dualNumberDialogFirstMobileTextView = 2131362153;
            public static int dualNumberDialogSecondMobileButton = 2131362154;
            public static int dualNumberDialogSecondMobileTextView = 2131362155;

            public static int favoriteContactsCallButton = 2131362174;
            public static int favoriteContactsContactButton = 2131362175;
            public static int favoriteContactsDialPadButton = 2131362176;
            public static int favoriteContactsGridView = 2131362177;
            public static int favoriteContactsGridViewItemButton = 2131362178;
            public static int favoriteContactsHeaderTextView = 2131362179;
            public static int favoriteContactsLinearLayout = 2131362180;
            public static int favoriteContactsNameTextView = 2131362181;
            public static int favoriteContactsNoMatchHintTextView = 2131362182;
            public static int favoriteContactsProfileImageView = 2131362183;
            public static int favoriteContactsRecentButton = 2131362184;
            public static int favoriteContactsSearchButton = 2131362185;
            public static int favoriteContactsSearchEditText = 2131362186;

            public static int incomingCallAnswerButton = 2131362227;
            public static int incomingCallArrowsAnimationImageView = 2131362228;
            public static int incomingCallLinearLayout = 2131362229;
            public static int incomingCallProfileImageView = 2131362230;
            public static int incomingCallQuickMessageButton = 2131362231;
            public static int incomingCallQuickMessagesRecyclerView = 2131362232;
            public static int incomingCallRejectButton = 2131362233;
            public static int incomingCallRejectWithMessageButton = 2131362234;
            public static int incomingCallerNameTextView = 2131362235;
            public static int incomingCallerNumberTextView = 2131362236;
            public static int incomingCallerProfileCardView = 2131362237;
            public static int incomingCallerProfileImageView = 2131362238;
            public static int incomingCallerStateTextView = 2131362239;
            public static int incomingConferenceCallerNameTextView = 2131362240;
            public static int incomingConferenceCallsEndCallButton = 2131362241;
            public static int incomingConferenceCallsLinearLayout = 2131362242;

            public static int main = 2131362264;
            public static int mainActivityContactButton = 2131362265;
            public static int mainActivityFavoriteButton = 2131362266;
            public static int mainActivityPlaceCallButton = 2131362267;

            public static int notificationCallerAnswerButton = 2131362342;
            public static int notificationCallerDeclineButton = 2131362343;
            public static int notificationCallerLinearLayout = 2131362344;
            public static int notificationCallerNameTextView = 2131362345;
            public static int notificationCallerNumberTextView = 2131362346;

            public static int ongoingAddCallContactsRecyclerView = 2131362353;
            public static int ongoingAddCallSearchContactsButton = 2131362354;
            public static int ongoingAddCallSearchContactsEditText = 2131362355;
            public static int ongoingCallAddCallButton = 2131362356;
            public static int ongoingCallAddCallLinearLayout = 2131362357;
            public static int ongoingCallAnotherIncomingCallAnswerButton = 2131362358;
            public static int ongoingCallAnotherIncomingCallCardView = 2131362359;
            public static int ongoingCallAnotherIncomingCallRejectButton = 2131362360;
            public static int ongoingCallAnotherIncomingCallerNameTextView = 2131362361;
            public static int ongoingCallAnotherOutgoingCallCardView = 2131362362;
            public static int ongoingCallAnotherOutgoingCallEndButton = 2131362363;
            public static int ongoingCallAnotherOutgoingCallerNameTextView = 2131362364;
            public static int ongoingCallCalcAdditionButton = 2131362365;
            public static int ongoingCallCalcAllClearButton = 2131362366;
            public static int ongoingCallCalcBackspaceButton = 2131362367;
            public static int ongoingCallCalcButton = 2131362368;
            public static int ongoingCallCalcDivideButton = 2131362369;
            public static int ongoingCallCalcEqualsToButton = 2131362370;
            public static int ongoingCallCalcInputEditText = 2131362371;
            public static int ongoingCallCalcLinearLayout = 2131362372;
            public static int ongoingCallCalcMultiplicationButton = 2131362373;
            public static int ongoingCallCalcNumberEightButton = 2131362374;
            public static int ongoingCallCalcNumberFiveButton = 2131362375;
            public static int ongoingCallCalcNumberFourButton = 2131362376;
            public static int ongoingCallCalcNumberNineButton = 2131362377;
            public static int ongoingCallCalcNumberOneButton = 2131362378;
            public static int ongoingCallCalcNumberSevenButton = 2131362379;
            public static int ongoingCallCalcNumberSixButton = 2131362380;
            public static int ongoingCallCalcNumberThreeButton = 2131362381;
            public static int ongoingCallCalcNumberTwoButton = 2131362382;
            public static int ongoingCallCalcOutputTextView = 2131362383;
            public static int ongoingCallCalcPercentageButton = 2131362384;
            public static int ongoingCallCalcSubtractionButton = 2131362385;
            public static int ongoingCallCalcZeroAndDecimalButton = 2131362386;
            public static int ongoingCallDialPadButton = 2131362387;
            public static int ongoingCallDialpadHashButton = 2131362388;
            public static int ongoingCallDialpadLinearLayout = 2131362389;
            public static int ongoingCallDialpadNumberEightButton = 2131362390;
            public static int ongoingCallDialpadNumberFiveButton = 2131362391;
            public static int ongoingCallDialpadNumberFourButton = 2131362392;
            public static int ongoingCallDialpadNumberNineButton = 2131362393;
            public static int ongoingCallDialpadNumberOneButton = 2131362394;
            public static int ongoingCallDialpadNumberSevenButton = 2131362395;
            public static int ongoingCallDialpadNumberSixButton = 2131362396;
            public static int ongoingCallDialpadNumberStarButton = 2131362397;
            public static int ongoingCallDialpadNumberThreeButton = 2131362398;
            public static int ongoingCallDialpadNumberTwoButton = 2131362399;
            public static int ongoingCallDialpadNumberZeroButton = 2131362400;
            public static int ongoingCallDialpadTextView = 2131362401;
            public static int ongoingCallDurationChronometer = 2131362402;
            public static int ongoingCallEndCallButton = 2131362403;
            public static int ongoingCallHoldCallButton = 2131362404;
            public static int ongoingCallMessageButton = 2131362405;
            public static int ongoingCallMessageCancelButton = 2131362406;
            public static int ongoingCallMessageEditText = 2131362407;
            public static int ongoingCallMessageLinearlayout = 2131362408;
            public static int ongoingCallMessagePersonContactNumberTextView = 2131362409;
            public static int ongoingCallMessagePersonNameTextView = 2131362410;
            public static int ongoingCallMessageSendButton = 2131362411;
            public static int ongoingCallMessageSimChangeButton = 2131362412;
            public static int ongoingCallMinimisedNotification = 2131362413;
            public static int ongoingCallMinimisedNotificationEndCallButton = 2131362414;
            public static int ongoingCallMinimisedNotificationPersonName = 2131362415;
            public static int ongoingCallMuteCallButton = 2131362416;
            public static int ongoingCallNotificationCallAudioTypeRecyclerView = 2131362417;
            public static int ongoingCallNotificationChronometer = 2131362418;
            public static int ongoingCallNotificationEndCallButton = 2131362419;
            public static int ongoingCallNotificationMuteButton = 2131362420;
            public static int ongoingCallNotificationMuteIconColor = 2131362421;
            public static int ongoingCallNotificationMuteTextColor = 2131362422;
            public static int ongoingCallNotificationOpenMinimisedViewButton = 2131362423;
            public static int ongoingCallNotificationOpenOngoingActivityButton = 2131362424;
            public static int ongoingCallNotificationPersonName = 2131362425;
            public static int ongoingCallNotificationProfileImage = 2131362426;
            public static int ongoingCallNotificationSpeakerButton = 2131362427;
            public static int ongoingCallNotificationSpeakerIconColor = 2131362428;
            public static int ongoingCallNotificationSpeakerTextColor = 2131362429;
            public static int ongoingCallQuickNotesEditText = 2131362430;
            public static int ongoingCallSpeakerButton = 2131362431;
            public static int ongoingCallerNameTextView = 2131362432;
            public static int ongoingCallerProfileImageView = 2131362433;
            public static int ongoingCallsBluetoothRecyclerView = 2131362434;
            public static int ongoingCallsBluetoothView = 2131362435;
            public static int ongoingCallsCallAudioTypeView = 2131362436;
            public static int ongoingConferenceCallsProfileImageView = 2131362437;
            public static int ongoingConferenceCallsRecyclerView = 2131362438;
            public static int ongoingMergeCallButton = 2131362439;

            public static int outGoingCallEndButton = 2131362454;
            public static int outGoingCallMuteButton = 2131362455;
            public static int outGoingCallSpeakerButton = 2131362456;
            public static int outGoingCallStateTextView = 2131362457;
            public static int outGoingCallerNameTextView = 2131362458;
            public static int outGoingCallerNumberTextView = 2131362459;

            public static int outgoingCallAudioTypeRecyclerView = 2131362460;
            public static int outgoingCallNotificationEndCallButton = 2131362461;
            public static int outgoingCallNotificationMuteButton = 2131362462;
            public static int outgoingCallNotificationMuteIconColor = 2131362463;
            public static int outgoingCallNotificationMuteTextColor = 2131362464;
            public static int outgoingCallNotificationOpenoutgoingActivityButton = 2131362465;
            public static int outgoingCallNotificationPersonName = 2131362466;
            public static int outgoingCallNotificationProfileImage = 2131362467;
            public static int outgoingCallNotificationSpeakerButton = 2131362468;
            public static int outgoingCallNotificationSpeakerIconColor = 2131362469;
            public static int outgoingCallNotificationSpeakerTextColor = 2131362470;
            public static int outgoingCallProfileImageView = 2131362471;
            public static int outgoingCallerProfileCardView = 2131362472;
            public static int outgoingCallerProfileImageView = 2131362473;
            public static int outgoingCallsCallAudioTypeRecyclerView = 2131362474;

            public static int particularCallLogDetailsTextView = 2131362484;
            public static int particularCallLogLinearLayout = 2131362485;
            public static int particularCallLogWhichDayTextView = 2131362486;
            public static int particularCallLogsHeaderTextView = 2131362487;
            public static int particularCallLogsRecyclerView = 2131362488;
            public static int particularCallLogsView = 2131362489;
            public static int paste = 2131362491;

            public static int profileCropperBackButton = 2131362501;
            public static int profileCropperCropFreeSizeButton = 2131362502;
            public static int profileCropperCropOneRatioOneSizeButton = 2131362503;
            public static int profileCropperCropSixteenRatioNineSizeButton = 2131362504;
            public static int profileCropperImageView = 2131362505;
            public static int profileCropperRotationButton = 2131362506;
            public static int profileCropperSaveButton = 2131362507;

            public static int quickMessagesEditButton = 2131362510;
            public static int quickMessagesIcon = 2131362511;
            public static int quickMessagesOptionsRecyclerView = 2131362512;
            public static int quickMessagesRecyclerView = 2131362513;
            public static int quickMessagesTextView = 2131362514;

            public static int quickNotesLinearLayout = 2131362515;

            public static int recentsLinearLayout = 2131362518;
            public static int recyclerCallLogsLinearLayout = 2131362520;
            public static int recyclerContactsLinearLayout = 2131362521;

            public static int searchCallLogsEditText = 2131362540;
            public static int searchContactsButton = 2131362541;

            public static int settingsAboutUIButton = 2131362555;
            public static int settingsCallBannerButton = 2131362556;
            public static int settingsCallBannerSelector = 2131362557;
            public static int settingsCallControlsArrow = 2131362558;
            public static int settingsCallControlsButton = 2131362559;
            public static int settingsCallControlsView = 2131362560;
            public static int settingsCallsBlockedContactsButton = 2131362561;
            public static int settingsCallsCallForwardingButton = 2131362562;
            public static int settingsCallsCallWaitingButton = 2131362563;
            public static int settingsCallsCallWaitingSelector = 2131362564;
            public static int settingsIncomingCallVibrationButton = 2131362565;
            public static int settingsIncomingCallVibrationSelector = 2131362566;
            public static int settingsNDialGuideButton = 2131362567;
            public static int settingsPageUIAboutLinearLayout = 2131362568;
            public static int settingsPreferencesArrow = 2131362569;
            public static int settingsPreferencesButton = 2131362570;
            public static int settingsPreferencesView = 2131362571;
            public static int settingsQuickMessagesButton = 2131362572;
            public static int settingsQuickNoteButtonEnableSelector = 2131362573;
            public static int settingsQuickNoteEnableButton = 2131362574;
            public static int settingsSetDefaultContactsButton = 2131362575;
            public static int settingsSetDefaultContactsSelector = 2131362576;
            public static int settingsSetDefaultDialpadButton = 2131362577;
            public static int settingsSetDefaultDialpadSelector = 2131362578;
            public static int settingsSetDefaultFavoritesButton = 2131362579;
            public static int settingsSetDefaultFavoritesSelector = 2131362580;
            public static int settingsSetDefaultRecentsButton = 2131362581;
            public static int settingsSetDefaultRecentsSelector = 2131362582;
            public static int settingsSetThemeDarkButton = 2131362583;
            public static int settingsSetThemeDarkSelector = 2131362584;
            public static int settingsSetThemeLightButton = 2131362585;
            public static int settingsSetThemeLightSelector = 2131362586;
            public static int settingsSetThemeSystemButton = 2131362587;
            public static int settingsSetThemeSystemSelector = 2131362588;
            public static int settingsSimSelectionAlwaysAskButton = 2131362589;
            public static int settingsSimSelectionAlwaysAskSelector = 2131362590;
            public static int settingsSimSelectionSimOneButton = 2131362591;
            public static int settingsSimSelectionSimOneSelector = 2131362592;
            public static int settingsSimSelectionSimTwoButton = 2131362593;
            public static int settingsSimSelectionSimTwoSelector = 2131362594;
            public static int settingsSortOrderFirstToLastButton = 2131362595;
            public static int settingsSortOrderFirstToLastSelector = 2131362596;
            public static int settingsSortOrderLastToFirstButton = 2131362597;
            public static int settingsSortOrderLastToFirstSelector = 2131362598;
            public static int simOneTextView = 2131362605;
            public static int simRememberChoiceButton = 2131362606;
            public static int simSelectionDialogCardView = 2131362607;
            public static int simSelectionIDOne = 2131362608;
            public static int simSelectionIDTwo = 2131362609;
            public static int simSelectionSettingsAlwaysAskButton = 2131362610;
            public static int simSelectionSettingsSimOneButton = 2131362611;
            public static int simSelectionSettingsSimTwoButton = 2131362612;
            public static int simTwoTextView = 2131362613;

            public static int toBeBlockedContactsRecyclerView = 2131362680;

            public static int tutorialBackButton = 2131362696;
            public static int tutorialCloseButton = 2131362697;

            public static int updateContactsAddFieldButton = 2131362702;
            public static int updateContactsCallButton = 2131362703;
            public static int updateContactsContactButton = 2131362704;
            public static int updateContactsDeleteButton = 2131362705;
            public static int updateContactsDialPadButton = 2131362706;
            public static int updateContactsFavoriteButton = 2131362707;
            public static int updateContactsFavoriteContactOrNotButton = 2131362708;
            public static int updateContactsHeaderTextView = 2131362709;
            public static int updateContactsLinearLayout = 2131362710;
            public static int updateContactsPersonAdditionalMobileEditText = 2131362711;
            public static int updateContactsPersonAdditionalMobileHeaderTextView = 2131362712;
            public static int updateContactsPersonAdditionalMobileUnderlineTextView = 2131362713;
            public static int updateContactsPersonAddressEditText = 2131362714;
            public static int updateContactsPersonAddressHeaderTextView = 2131362715;
            public static int updateContactsPersonAddressUnderlineTextView = 2131362716;
            public static int updateContactsPersonBirthdayEditText = 2131362717;
            public static int updateContactsPersonBirthdayHeaderTextView = 2131362718;
            public static int updateContactsPersonBirthdayUnderlineTextView = 2131362719;
            public static int updateContactsPersonEmailEditText = 2131362720;
            public static int updateContactsPersonEmailHeaderTextView = 2131362721;
            public static int updateContactsPersonEmailUnderlineTextView = 2131362722;
            public static int updateContactsPersonFirstNameEditText = 2131362723;
            public static int updateContactsPersonFirstNameHeaderTextView = 2131362724;
            public static int updateContactsPersonFirstNameUnderlineTextView = 2131362725;
            public static int updateContactsPersonLastNameEditText = 2131362726;
            public static int updateContactsPersonLastNameHeaderTextView = 2131362727;
            public static int updateContactsPersonLastNameUnderlineTextView = 2131362728;
            public static int updateContactsPersonMobileEditText = 2131362729;
            public static int updateContactsPersonMobileHeaderTextView = 2131362730;
            public static int updateContactsPersonMobileUnderlineTextView = 2131362731;
            public static int updateContactsPersonNoteEditText = 2131362732;
            public static int updateContactsPersonNoteHeaderTextView = 2131362733;
            public static int updateContactsPersonNoteUnderlineTextView = 2131362734;
            public static int updateContactsPersonOccupationEditText = 2131362735;
            public static int updateContactsPersonOccupationHeaderTextView = 2131362736;
            public static int updateContactsPersonOccupationUnderlineTextView = 2131362737;
            public static int updateContactsPersonRelationshipEditText = 2131362738;
            public static int updateContactsPersonRelationshipHeaderTextView = 2131362739;
            public static int updateContactsPersonRelationshipUnderlineTextView = 2131362740;
            public static int updateContactsProfileImageView = 2131362741;
            public static int updateContactsShareContactButton = 2131362742;
            public static int updateContactsUpdateButton = 2131362743;
            public static int updateContactsUploadPhotoButton = 2131362744;
    }

    /**
     * Layout resources
     */
    public static final class layout {
        private layout() {}

            public static int activity_add_contacts_dark_theme = 2131558428;
            public static int activity_add_contacts_light_theme = 2131558429;
            public static int activity_blocked_contacts_dark_theme = 2131558430;
            public static int activity_blocked_contacts_light_theme = 2131558431;
            public static int activity_call_forwarding_dark_theme = 2131558432;
            public static int activity_call_forwarding_light_theme = 2131558433;
            public static int activity_call_logs_dark_theme = 2131558434;
            public static int activity_call_logs_details_dark_theme = 2131558435;
            public static int activity_call_logs_details_light_theme = 2131558436;
            public static int activity_call_logs_light_theme = 2131558437;
            public static int activity_contacts_dark_theme = 2131558438;
            public static int activity_contacts_light_theme = 2131558439;
            public static int activity_dial_pad_dark_theme = 2131558440;
            public static int activity_dial_pad_light_theme = 2131558441;
            public static int activity_favorite_contacts_dark_theme = 2131558442;
            public static int activity_favorite_contacts_light_theme = 2131558443;
            public static int activity_incoming_call_dark_theme = 2131558444;
            public static int activity_incoming_call_light_theme = 2131558445;
            public static int activity_main = 2131558446;
            public static int activity_ndial_guide_dark_theme = 2131558447;
            public static int activity_ndial_guide_light_theme = 2131558448;
            public static int activity_ongoing_call_dark_theme = 2131558449;
            public static int activity_ongoing_call_light_theme = 2131558450;
            public static int activity_out_going_call_darl_theme = 2131558451;
            public static int activity_out_going_call_light_theme = 2131558452;
            public static int activity_profile_editor_dark_theme = 2131558453;
            public static int activity_profile_editor_light_theme = 2131558454;
            public static int activity_quick_messages = 2131558455;
            public static int activity_update_contacts_dark_theme = 2131558456;
            public static int activity_update_contacts_light_theme = 2131558457;
            public static int audio_type_layout = 2131558458;
            public static int call_log_recycler_items = 2131558459;
            public static int contacts_additional_fields = 2131558460;
            public static int custom_recycler_item_designs = 2131558462;
            public static int deleting_alert_dialog = 2131558463;
            public static int dual_numbers_call_layout = 2131558479;
            public static int dual_numbers_call_layout_light_theme = 2131558480;
            public static int dual_sim_dialog = 2131558481;
            public static int dual_sim_dialog_light_theme = 2131558482;
            public static int favorite_contacts_grid_view_items_layout = 2131558483;
            public static int incoming_call_quick_messages_recycler_items = 2131558486;
            public static int notification_caller_layout = 2131558540;
            public static int notification_caller_layout_light_theme = 2131558541;
            public static int ongoing_call_notification_dark_theme = 2131558546;
            public static int ongoing_call_notification_light_theme = 2131558547;
            public static int outgoing_call_notification_service_dark_theme = 2131558548;
            public static int outgoing_call_notification_service_light_theme = 2131558549;
            public static int particular_call_logs_recycler_view_layout = 2131558550;
            public static int quick_responses_recycler_item_view = 2131558551;
            public static int settings_about_ui_page_dark_theme = 2131558555;
            public static int settings_about_ui_page_light_theme = 2131558556;
            public static int settings_page_dark_theme = 2131558557;
            public static int settings_page_light_theme = 2131558558;
    }

    /**
     * Menu resources
     */
    public static final class menu {
        private menu() {}

            public static int clipboard = 2131689472;
    }

    /**
     * Mipmap resources
     */
    public static final class mipmap {
        private mipmap() {}

            public static int app_icon_dark_theme = 2131755008;
            public static int app_icon_light_theme = 2131755009;
            public static int ic_launcher = 2131755010;
            public static int ic_launcher_foreground = 2131755011;
            public static int ic_launcher_round = 2131755012;
            public static int img = 2131755013;
            public static int profile_icon = 2131755014;
    }

    /**
     * String resources
     */
    public static final class string {
        private string() {}

            public static int about_community_manager_names = 2131886107;
            public static int about_community_manager_title = 2131886108;
            public static int about_company_name = 2131886109;
            public static int about_designed_by_name = 2131886110;
            public static int about_designed_by_title = 2131886111;
            public static int about_developed_by_name = 2131886112;
            public static int about_developed_by_title = 2131886113;
            public static int about_discord_button_title = 2131886114;
            public static int about_help_button_title = 2131886115;
            public static int about_other_apps_button_title = 2131886116;
            public static int about_support_us_button_title = 2131886117;
            public static int about_team_title_text = 2131886118;
            public static int about_title = 2131886119;
            public static int about_updates_button_title = 2131886120;
            public static int about_x_button_title = 2131886121;

            public static int add_contact_additional_mobile_header_text = 2131886122;
            public static int add_contact_address_header_text = 2131886123;
            public static int add_contact_birthday_header_text = 2131886124;
            public static int add_contact_email_header_text = 2131886125;
            public static int add_contact_first_name_header_text = 2131886126;
            public static int add_contact_header_text = 2131886127;
            public static int add_contact_last_name_header_text = 2131886128;
            public static int add_contact_mobile_header_text = 2131886129;
            public static int add_contact_note_header_text = 2131886130;
            public static int add_contact_share_contact_button_text = 2131886131;
            public static int add_contact_social_media_header_text = 2131886132;
            public static int add_contact_upload_photo_button_text = 2131886133;
            public static int add_contact_work_header_text = 2131886134;
            public static int add_contacts_header = 2131886135;
            public static int all_clear_button_text = 2131886136;

            public static int app_name = 2131886138;
            public static int app_version = 2131886139;

            public static int backspace_symbol = 2131886141;
            public static int blocked_contacts_back_button_text = 2131886142;
            public static int blocked_contacts_header = 2131886143;
            public static int blocked_contacts_unblock_button_text = 2131886144;
            public static int brackets_symbol = 2131886151;

            public static int call_forwarding_header_text = 2131886152;
            public static int call_log_deleting_alert_title_text = 2131886153;
            public static int call_logs_details_add_to_favorites_text = 2131886154;
            public static int call_logs_details_block_text = 2131886155;
            public static int call_logs_details_header_text = 2131886156;
            public static int call_logs_details_no_profile_text = 2131886157;
            public static int call_logs_details_notes_header_text = 2131886158;
            public static int call_logs_details_notes_hint_text = 2131886159;
            public static int call_logs_details_save_text = 2131886160;
            public static int call_logs_details_share_contact_text = 2131886161;
            public static int call_logs_header = 2131886162;
            public static int call_logs_search_edit_text_hint = 2131886163;

            public static int contact_deleting_alert_no_title_text = 2131886177;
            public static int contact_deleting_alert_title_text = 2131886178;
            public static int contact_deleting_alert_yes_title_text = 2131886179;
            public static int contacts_header = 2131886180;

            public static int divide_symbol = 2131886183;
            public static int dot_symbol = 2131886184;

            public static int equals_to_symbol = 2131886186;

            public static int favorite_contacts_header = 2131886192;
            public static int first_time_fetch_contacts_allow_button_text = 2131886193;
            public static int first_time_fetch_contacts_do_not_allow_button_text = 2131886194;
            public static int first_time_fetch_contacts_header = 2131886195;
            public static int first_time_fetch_contacts_saved_to_database_text = 2131886196;
            public static int first_time_fetch_contacts_total_contacts_text = 2131886197;
            public static int handling_calls_alert_text = 2131886198;
            public static int handling_calls_alert_warning_text = 2131886199;
            public static int incoming_call_swipe_to_connect_text = 2131886203;

            public static int multiplication_symbol = 2131886362;

            public static int no_call_logs_found_hint = 2131886364;
            public static int no_contacts_found_hint = 2131886365;
            public static int no_favorites_found_hint = 2131886366;
            public static int number_eight = 2131886368;
            public static int number_five = 2131886369;
            public static int number_four = 2131886370;
            public static int number_hash = 2131886371;
            public static int number_nine = 2131886372;
            public static int number_one = 2131886373;
            public static int number_seven = 2131886374;
            public static int number_six = 2131886375;
            public static int number_three = 2131886376;
            public static int number_two = 2131886377;
            public static int number_zero_plus_sign = 2131886378;

            public static int ongoing_call_hold_button_text = 2131886381;
            public static int ongoing_call_message_edit_text_hint = 2131886382;
            public static int ongoing_call_quick_notes_hint_text = 2131886383;
            public static int ongoing_call_search_contacts_edit_text_hint = 2131886384;
            public static int ongoing_call_search_favorites_edit_text_hint = 2131886385;
            public static int ongoing_call_speaker_additional_bluetooth_text = 2131886386;
            public static int ongoing_call_speaker_additional_earpiece_text = 2131886387;
            public static int ongoing_call_speaker_additional_speaker_text = 2131886388;
            public static int ongoing_call_text_button_text = 2131886389;
            public static int ongoing_conference_calls_no_profile_text = 2131886390;
            public static int ongoing_conference_calls_person_name_header = 2131886391;

            public static int out_going_call_calling_mobile = 2131886392;

            public static int percentage_symbol = 2131886398;
            public static int plus_symbol = 2131886399;
            public static int profile_cropper_back_button_text = 2131886400;
            public static int profile_cropper_crop_free_text = 2131886401;
            public static int profile_cropper_crop_one_by_one_ratio_text = 2131886402;
            public static int profile_cropper_crop_sixteen_by_nine_ratio_text = 2131886403;
            public static int profile_cropper_save_button_text = 2131886404;

            public static int quick_messages_edit_done_title = 2131886405;
            public static int quick_messages_edit_title = 2131886406;
            public static int quick_messages_eight = 2131886407;
            public static int quick_messages_excuses_alphabet_E = 2131886408;
            public static int quick_messages_excuses_alphabet_c = 2131886409;
            public static int quick_messages_excuses_alphabet_e = 2131886410;
            public static int quick_messages_excuses_alphabet_s = 2131886411;
            public static int quick_messages_excuses_alphabet_u = 2131886412;
            public static int quick_messages_excuses_alphabet_x = 2131886413;
            public static int quick_messages_five = 2131886414;
            public static int quick_messages_four = 2131886415;
            public static int quick_messages_nine = 2131886416;
            public static int quick_messages_one = 2131886417;
            public static int quick_messages_options_title = 2131886418;
            public static int quick_messages_seven = 2131886419;
            public static int quick_messages_six = 2131886420;
            public static int quick_messages_ten = 2131886421;
            public static int quick_messages_three = 2131886422;
            public static int quick_messages_title = 2131886423;
            public static int quick_messages_two = 2131886424;

            public static int settings_calls_blocked_contacts = 2131886432;
            public static int settings_calls_call_forwarding = 2131886433;
            public static int settings_calls_call_waiting = 2131886434;
            public static int settings_calls_title = 2131886435;
            public static int settings_disable_call_banner_text = 2131886436;
            public static int settings_enable_call_banner_text = 2131886437;
            public static int settings_n_dial_guide_title_text = 2131886438;
            public static int settings_notification_caller_subtitle_text = 2131886439;
            public static int settings_notification_caller_title_text = 2131886440;
            public static int settings_save_button_title = 2131886441;
            public static int settings_set_default_contacts = 2131886442;
            public static int settings_set_default_dialpad = 2131886443;
            public static int settings_set_default_favorites = 2131886444;
            public static int settings_set_default_recents = 2131886445;
            public static int settings_set_default_title = 2131886446;
            public static int settings_set_theme_dark = 2131886447;
            public static int settings_set_theme_light = 2131886448;
            public static int settings_set_theme_title = 2131886449;
            public static int settings_sim_selection_always_ask = 2131886450;
            public static int settings_sim_selection_title = 2131886451;
            public static int settings_sort_order_first_last = 2131886452;
            public static int settings_sort_order_last_first = 2131886453;
            public static int settings_sort_order_title = 2131886454;
            public static int settings_title = 2131886455;

            public static int sim_selection_remember_text = 2131886458;
            public static int sim_selection_title = 2131886459;
            public static int subtraction_symbol = 2131886461;
            public static int sum_and_sub_symbol = 2131886462;
            public static int sum_symbol = 2131886463;

            public static int t9_dial_string_eight = 2131886465;
            public static int t9_dial_string_five = 2131886466;
            public static int t9_dial_string_four = 2131886467;
            public static int t9_dial_string_one = 2131886468;
            public static int t9_dial_string_seven = 2131886469;
            public static int t9_dial_string_six = 2131886470;
            public static int t9_dial_string_three = 2131886471;
            public static int t9_dial_string_two = 2131886472;
            public static int tutorial_call_recorder_details_text = 2131886477;
            public static int tutorial_call_recorder_title = 2131886478;
            public static int tutorial_contact_management_details_text = 2131886479;
            public static int tutorial_contact_management_title = 2131886480;
            public static int tutorial_gestures_and_settings_details_text = 2131886481;
            public static int tutorial_gestures_and_settings_title = 2131886482;
            public static int tutorial_header_text = 2131886483;
            public static int tutorial_set_as_default_details_text = 2131886484;
            public static int tutorial_set_as_default_title = 2131886485;

            public static int update_contact_additional_mobile_header_text = 2131886486;
            public static int update_contact_address_header_text = 2131886487;
            public static int update_contact_birthday_header_text = 2131886488;
            public static int update_contact_button_text = 2131886489;
            public static int update_contact_email_header_text = 2131886490;
            public static int update_contact_first_name_header_text = 2131886491;
            public static int update_contact_header_text = 2131886492;
            public static int update_contact_last_name_header_text = 2131886493;
            public static int update_contact_mobile_header_text = 2131886494;
            public static int update_contact_note_header_text = 2131886495;
            public static int update_contact_share_contact_button_text = 2131886496;
            public static int update_contact_social_media_header_text = 2131886497;
            public static int update_contact_upload_photo_button_text = 2131886498;
            public static int update_contact_work_header_text = 2131886499;

            public static int zero_symbol = 2131886500;
    }

    /**
     * Style resources
     */
    public static final class style {
        private style() {}

            public static int BottomDialogAnimation = 2131951903;
            public static int DialogFromBottomTop = 2131951907;
            public static int DialogFromRightToLeft = 2131951908;

            public static int SwipeDownDismissDialogTheme = 2131952025;
            public static int Theme_NothingDialer = 2131952251;
    }

    /**
     * Transition resources
     */
    public static final class transition {
        private transition() {}

            public static int add_contact_ios_animation = 2132082688;
    }

    /**
     * XML resources
     */
    public static final class xml {
        private xml() {}

            public static int backup_rules = 2132148224;
            public static int data_extraction_rules = 2132148225;
    }
}
