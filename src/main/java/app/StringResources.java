/*
 * Gives 226 text entries fixed int ids as public constants that other code reads by name. The
 * class keeps no state and runs no code. Each value is a compile-time constant, so javac copies
 * the number into every class that uses it. If a number here changes, those classes keep the old
 * number until they are recompiled as well. The fields are listed in name order, and their values
 * rise by one from each field to the next, with a single skip.
 */
package app;

/**
 * Declared final so it cannot be subclassed, and all members are static, so callers never need an
 * instance to read an id.
 */
public final class StringResources {
    /**
     * The lowest value in the class is 2131820544. Counting up one per field from here gives every
     * id down to yes, apart from the one skip further on.
     */
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_menu_alt_shortcut_label = 2131820552;
    public static final int abc_menu_ctrl_shortcut_label = 2131820553;
    public static final int abc_menu_delete_shortcut_label = 2131820554;
    public static final int abc_menu_enter_shortcut_label = 2131820555;
    public static final int abc_menu_function_shortcut_label = 2131820556;
    public static final int abc_menu_meta_shortcut_label = 2131820557;
    public static final int abc_menu_shift_shortcut_label = 2131820558;
    public static final int abc_menu_space_shortcut_label = 2131820559;
    public static final int abc_menu_sym_shortcut_label = 2131820560;
    public static final int abc_prepend_shortcut_label = 2131820561;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;
    /**
     * Name order is plain character order, and the underscore sorts before lowercase letters. That
     * is why accessibility_ follows the abc_ block and appbar_ follows app_name, with the
     * numbering rising along the same order.
     */
    public static final int accessibility_fingerprint_dialog_help_area = 2131820571;
    /**
     * Stays an int like its neighbours rather than text. A caller must turn the id into the string
     * it names before it can show anything.
     */
    public static final int app_name = 2131820572;
    public static final int appbar_scrolling_view_behavior = 2131820573;
    public static final int append_credentials = 2131820574;
    public static final int auth_failed = 2131820575;
    /**
     * The biometric_challenge_ group holds two kinds of ids. Those ending in _title_format keep
     * the format suffix, which sets them apart from plain titles such as
     * biometric_not_configured_title.
     */
    public static final int biometric_challenge_app_lock_timeout_description = 2131820576;
    public static final int biometric_challenge_app_lock_timeout_negative_button = 2131820577;
    public static final int biometric_challenge_app_lock_timeout_title_format = 2131820578;
    public static final int biometric_challenge_authentication_negative_button = 2131820579;
    public static final int biometric_challenge_authentication_title_format = 2131820580;
    public static final int biometric_challenge_canceled_message = 2131820581;
    public static final int biometric_challenge_optin_prompt = 2131820582;
    public static final int biometric_not_configured_message = 2131820583;
    public static final int biometric_not_configured_negative_button = 2131820584;
    public static final int biometric_not_configured_positive_button = 2131820585;
    public static final int biometric_not_configured_title = 2131820586;
    /**
     * Because these are constant expressions, any of them can stand as a case label in a switch
     * over an int id. Two equal values would make such a switch fail to compile, so every value
     * here is kept distinct.
     */
    public static final int bottom_sheet_behavior = 2131820587;
    public static final int browser_back = 2131820588;
    public static final int browser_forward = 2131820589;
    public static final int btn_continue = 2131820590;
    public static final int camera_disabled_body = 2131820591;
    public static final int camera_intro = 2131820592;
    public static final int camera_perm = 2131820593;
    public static final int camera_perm_body = 2131820594;
    public static final int camera_title = 2131820595;
    public static final int cancel = 2131820596;
    public static final int channel_name = 2131820597;
    public static final int character_counter_content_description = 2131820598;
    public static final int character_counter_overflowed_content_description = 2131820599;
    public static final int character_counter_pattern = 2131820600;
    public static final int chip_text = 2131820601;
    public static final int clear_text_end_icon_content_description = 2131820602;
    public static final int close_drawer = 2131820603;
    public static final int close_menu = 2131820604;
    /**
     * The common_google_play_services_ run covers fifteen fields, 2131820605 through 2131820619. A
     * separate google_play_services_ group with four fields sits later, at 2131820674 through
     * 2131820677.
     */
    public static final int common_google_play_services_enable_button = 2131820605;
    public static final int common_google_play_services_enable_text = 2131820606;
    public static final int common_google_play_services_enable_title = 2131820607;
    public static final int common_google_play_services_install_button = 2131820608;
    public static final int common_google_play_services_install_text = 2131820609;
    public static final int common_google_play_services_install_title = 2131820610;
    public static final int common_google_play_services_notification_channel_name = 2131820611;
    public static final int common_google_play_services_notification_ticker = 2131820612;
    public static final int common_google_play_services_unknown_issue = 2131820613;
    public static final int common_google_play_services_unsupported_text = 2131820614;
    public static final int common_google_play_services_update_button = 2131820615;
    public static final int common_google_play_services_update_text = 2131820616;
    public static final int common_google_play_services_update_title = 2131820617;
    public static final int common_google_play_services_updating_text = 2131820618;
    public static final int common_google_play_services_wear_update_text = 2131820619;
    public static final int common_loading = 2131820620;
    public static final int common_open_on_phone = 2131820621;
    public static final int common_retry = 2131820622;
    public static final int common_settings = 2131820623;
    public static final int common_signin_button_text = 2131820624;
    public static final int common_signin_button_text_long = 2131820625;
    public static final int common_updating = 2131820626;
    /**
     * confirm_credential_msg sorts before confirm_device_credential_password because c comes
     * before d, so its value is one lower, 2131820627 against 2131820628.
     */
    public static final int confirm_credential_msg = 2131820627;
    public static final int confirm_device_credential_password = 2131820628;
    public static final int content_loading_indicator = 2131820629;
    public static final int content_refresh_button = 2131820630;
    public static final int credentials = 2131820631;
    public static final int default_error_msg = 2131820632;
    public static final int dialog_choose_application = 2131820633;
    /**
     * Several error ids come in pairs, a short one followed by one ending in _detail, and each
     * pair takes two consecutive numbers. For example error_bad_address is 2131820634 and
     * error_bad_address_detail is 2131820635.
     */
    public static final int error_bad_address = 2131820634;
    public static final int error_bad_address_detail = 2131820635;
    public static final int error_connection_not_established = 2131820636;
    public static final int error_connection_not_established_detail = 2131820637;
    public static final int error_icon_content_description = 2131820638;
    public static final int error_json_parse = 2131820639;
    public static final int error_json_parse_detail = 2131820640;
    /**
     * error_location_disabled has no _detail partner, while the very next pair,
     * error_location_timeout and its _detail, does.
     */
    public static final int error_location_disabled = 2131820641;
    public static final int error_location_timeout = 2131820642;
    public static final int error_location_timeout_detail = 2131820643;
    /**
     * error_no_app_to_handle_file_type stands alone with no companion entry, so the pairing cannot
     * be taken for granted across the error group.
     */
    public static final int error_no_app_to_handle_file_type = 2131820644;
    public static final int error_not_connected = 2131820645;
    public static final int error_not_connected_detail = 2131820646;
    public static final int error_server_not_kurogo = 2131820647;
    public static final int error_server_not_kurogo_detail = 2131820648;
    public static final int error_server_not_supported = 2131820649;
    public static final int error_server_not_supported_detail = 2131820650;
    /**
     * This entry's companion ends in _description rather than _detail, so code that builds a
     * partner name by adding _detail would not find it.
     */
    public static final int error_site_switch_failed = 2131820651;
    public static final int error_site_switch_failed_description = 2131820652;
    /**
     * error_too_many_redirects and error_webbridge have no companion entry.
     * error_unsupported_bridge, which sorts between them, has a _detail partner.
     */
    public static final int error_too_many_redirects = 2131820653;
    public static final int error_unsupported_bridge = 2131820654;
    public static final int error_unsupported_bridge_detail = 2131820655;
    public static final int error_webbridge = 2131820656;
    public static final int exposed_dropdown_menu_content_description = 2131820657;
    public static final int fab_transformation_scrim_behavior = 2131820658;
    public static final int fab_transformation_sheet_behavior = 2131820659;
    /**
     * The f entries begin at 2131820658 with fab_transformation_scrim_behavior. The fingerprint_
     * group starts a few ids later.
     */
    public static final int fcm_fallback_notification_channel_label = 2131820660;
    public static final int feature_disabled_body = 2131820661;
    public static final int file_chooser_upload_media = 2131820662;
    /**
     * The fingerprint_ group spans 2131820663 to 2131820669. Six of its entries start with
     * fingerprint_error_ or fingerprint_dialog_, and fingerprint_not_recognized follows them
     * because n sorts after e.
     */
    public static final int fingerprint_dialog_touch_sensor = 2131820663;
    public static final int fingerprint_error_hw_not_available = 2131820664;
    public static final int fingerprint_error_hw_not_present = 2131820665;
    public static final int fingerprint_error_lockout = 2131820666;
    public static final int fingerprint_error_no_fingerprints = 2131820667;
    public static final int fingerprint_error_user_canceled = 2131820668;
    public static final int fingerprint_not_recognized = 2131820669;
    public static final int generic_error_description = 2131820670;
    public static final int generic_error_page_title = 2131820671;
    public static final int generic_error_title = 2131820672;
    public static final int generic_error_user_canceled = 2131820673;
    /**
     * The last field before the skip is google_play_services_update_required at 2131820677.
     */
    public static final int google_play_services_button_ignore = 2131820674;
    public static final int google_play_services_disabled = 2131820675;
    public static final int google_play_services_missing = 2131820676;
    public static final int google_play_services_update_required = 2131820677;
    /**
     * The numbering jumps from 2131820677 to 2131820679 here, and no field in this class holds
     * 2131820678. As a result the 226 fields cover a span of 227 numbers, and the position of a
     * field in the list does not give its value from this point on.
     */
    public static final int hide_bottom_view_on_scroll_behavior = 2131820679;
    /**
     * The http_error_ ids follow straight on from the skip, at 2131820680 to 2131820682.
     */
    public static final int http_error_bad_request = 2131820680;
    public static final int http_error_internal_server_error = 2131820681;
    public static final int http_error_server_gone = 2131820682;
    public static final int icon_content_description = 2131820683;
    public static final int item_view_role_description = 2131820684;
    /**
     * Each location_ id is its own constant even where the names differ by one suffix.
     * location_perm_rqrd_body is 2131820686 and location_perm_rqrd_body_no_retry is 2131820687, so
     * a caller chooses between them by name.
     */
    public static final int location_perm_body = 2131820685;
    public static final int location_perm_rqrd_body = 2131820686;
    public static final int location_perm_rqrd_body_no_retry = 2131820687;
    public static final int location_services_rqrd_body = 2131820688;
    public static final int location_services_title = 2131820689;
    public static final int location_title = 2131820690;
    /**
     * material_slider_ sorts before mtrl_ because a comes before t, which puts both
     * material_slider_range entries just below the badge and picker ids.
     */
    public static final int material_slider_range_end = 2131820691;
    public static final int material_slider_range_start = 2131820692;
    /**
     * Three of the mtrl_ entries come before the picker block, at 2131820693 to 2131820696: two
     * for badges and one for a chip.
     */
    public static final int mtrl_badge_numberless_content_description = 2131820693;
    public static final int mtrl_chip_close_icon_content_description = 2131820694;
    public static final int mtrl_exceed_max_badge_number_content_description = 2131820695;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131820696;
    /**
     * The mtrl_picker_ block is the largest group with a shared prefix, 31 fields from 2131820697
     * to 2131820727. Inside it, names that share a prefix sort by the first character that
     * differs, so date_header_ comes before day_of_week_ because t is below y.
     */
    public static final int mtrl_picker_a11y_next_month = 2131820697;
    public static final int mtrl_picker_a11y_prev_month = 2131820698;
    public static final int mtrl_picker_announce_current_selection = 2131820699;
    public static final int mtrl_picker_cancel = 2131820700;
    public static final int mtrl_picker_confirm = 2131820701;
    public static final int mtrl_picker_date_header_selected = 2131820702;
    public static final int mtrl_picker_date_header_title = 2131820703;
    public static final int mtrl_picker_date_header_unselected = 2131820704;
    public static final int mtrl_picker_day_of_week_column_header = 2131820705;
    public static final int mtrl_picker_invalid_format = 2131820706;
    public static final int mtrl_picker_invalid_format_example = 2131820707;
    public static final int mtrl_picker_invalid_format_use = 2131820708;
    public static final int mtrl_picker_invalid_range = 2131820709;
    public static final int mtrl_picker_navigate_to_year_description = 2131820710;
    public static final int mtrl_picker_out_of_range = 2131820711;
    public static final int mtrl_picker_range_header_only_end_selected = 2131820712;
    public static final int mtrl_picker_range_header_only_start_selected = 2131820713;
    public static final int mtrl_picker_range_header_selected = 2131820714;
    public static final int mtrl_picker_range_header_title = 2131820715;
    public static final int mtrl_picker_range_header_unselected = 2131820716;
    public static final int mtrl_picker_save = 2131820717;
    public static final int mtrl_picker_text_input_date_hint = 2131820718;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131820719;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131820720;
    public static final int mtrl_picker_text_input_day_abbr = 2131820721;
    public static final int mtrl_picker_text_input_month_abbr = 2131820722;
    public static final int mtrl_picker_text_input_year_abbr = 2131820723;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131820724;
    public static final int mtrl_picker_toggle_to_day_selection = 2131820725;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131820726;
    public static final int mtrl_picker_toggle_to_year_selection = 2131820727;
    /**
     * After the picker block the numbering goes on without a gap, so new_message_from takes the
     * next number, 2131820728.
     */
    public static final int new_message_from = 2131820728;
    public static final int no = 2131820729;
    public static final int ok = 2131820730;
    public static final int open_drawer = 2131820731;
    public static final int open_external = 2131820732;
    public static final int open_menu = 2131820733;
    public static final int opt_body = 2131820734;
    public static final int opt_title = 2131820735;
    /**
     * password_hint and password_toggle_content_description come before the path_password_ entries
     * because pas sorts below pat.
     */
    public static final int password_hint = 2131820736;
    public static final int password_toggle_content_description = 2131820737;
    /**
     * The four path_password_ ids are one above another, 2131820738 to 2131820741. The shorter
     * name path_password_eye comes first because a name that is a prefix of another sorts ahead of
     * it.
     */
    public static final int path_password_eye = 2131820738;
    public static final int path_password_eye_mask_strike_through = 2131820739;
    public static final int path_password_eye_mask_visible = 2131820740;
    public static final int path_password_strike_through = 2131820741;
    public static final int profile_menu = 2131820742;
    public static final int pwd = 2131820743;
    public static final int refresh = 2131820744;
    public static final int reload = 2131820745;
    public static final int search_menu_title = 2131820746;
    public static final int search_no_results = 2131820747;
    public static final int search_try_again = 2131820748;
    /**
     * server_not_configured_title follows the three search_ entries, whose names share the prefix
     * search_.
     */
    public static final int server_not_configured_title = 2131820749;
    public static final int share_dialog_title = 2131820750;
    public static final int showing_offline_content = 2131820751;
    public static final int sign_out = 2131820752;
    /**
     * The two splashscreen_ ids differ only in their endings, location and logo_descriptor, and
     * take 2131820753 and 2131820754.
     */
    public static final int splashscreen_location = 2131820753;
    public static final int splashscreen_logo_descriptor = 2131820754;
    public static final int status_bar_notification_info_overflow = 2131820755;
    public static final int toast_starting_download = 2131820756;
    public static final int unsupported_scheme_error_description = 2131820757;
    /**
     * updateScreen is the only field with an uppercase letter, and it still sorts by plain
     * character order. unsupported comes before it since n is below p, and url_ comes after since
     * p is below r.
     */
    public static final int updateScreen = 2131820758;
    /**
     * The url_ group takes six consecutive numbers, 2131820759 to 2131820764, ordered browser,
     * cancel, copy, forward, open, refresh.
     */
    public static final int url_browser = 2131820759;
    public static final int url_cancel = 2131820760;
    public static final int url_copy = 2131820761;
    public static final int url_forward = 2131820762;
    public static final int url_open = 2131820763;
    public static final int url_refresh = 2131820764;
    /**
     * use_pin and use_print sort before username_hint because the underscore in use_ is below the
     * r in user.
     */
    public static final int use_pin = 2131820765;
    public static final int use_print = 2131820766;
    public static final int username_hint = 2131820767;
    /**
     * web_bridge_add_contact and write_perm are the only w entries. They are numbered 2131820768
     * and 2131820769.
     */
    public static final int web_bridge_add_contact = 2131820768;
    public static final int write_perm = 2131820769;
    /**
     * yes holds the highest value, 2131820770, which is 226 above the first field.
     */
    public static final int yes = 2131820770;
}
