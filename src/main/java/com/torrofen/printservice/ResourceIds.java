/*
 * Keeps a fixed table of named int constants in a final class that cannot be instantiated, so
 * other code can refer to each identifier as ResourceIds.name instead of writing the raw number;
 * the class has no state or behaviour beyond these fields.
 */
package com.torrofen.printservice;

/**
 * Each field is a static final int set from a literal, so Java treats it as a compile-time
 * constant: its value is copied into every class that reads it, and it can be used as a switch
 * case label. Changing a number here does not reach callers that were already compiled until they
 * are rebuilt.
 */
final public class ResourceIds {

    /**
     * Fields are listed in name order, and their values rise down the list from 2131558400 here to
     * 2131559523 at the end. Every value stays below Integer.MAX_VALUE (2147483647), so an int
     * holds each one without overflow.
     */
    public final static int abc_action_bar_home_description = 2131558400;
    public final static int abc_action_bar_up_description = 2131558401;
    public final static int abc_action_menu_overflow_description = 2131558402;
    public final static int abc_action_mode_done = 2131558403;
    public final static int abc_activity_chooser_view_see_all = 2131558404;
    public final static int abc_activitychooserview_choose_application = 2131558405;
    /**
     * The numbers are not contiguous: abc_activitychooserview_choose_application is 2131558405 and
     * abc_search_hint is 2131558430, so the 24 values between them have no field here. Any code
     * that maps a number back to a field must expect values that match nothing in this class.
     */
    public final static int abc_search_hint = 2131558430;
    public final static int abc_searchview_description_clear = 2131558431;
    public final static int abc_searchview_description_query = 2131558432;
    public final static int abc_searchview_description_search = 2131558433;
    public final static int abc_searchview_description_submit = 2131558434;
    public final static int abc_searchview_description_voice = 2131558435;
    public final static int abc_shareactionprovider_share_with = 2131558436;
    public final static int abc_shareactionprovider_share_with_application = 2131558437;
    public final static int abc_toolbar_collapse_description = 2131558438;
    /**
     * The advanced_category entries skip a number too: general is 2131558487 and scan is
     * 2131558489, so 2131558488 has no name. Do not assume that neighbouring categories differ by
     * exactly one.
     */
    public final static int advanced_category_driver = 2131558486;
    public final static int advanced_category_general = 2131558487;
    public final static int advanced_category_scan = 2131558489;
    public final static int advanced_category_transport = 2131558491;
    /**
     * The pair order here is the reverse of the pairs that follow: default_paper is 2131558492 and
     * default_paper_description is 2131558493, one above it, because the name without a suffix
     * sorts first.
     */
    public final static int advanced_parameter_default_paper = 2131558492;
    public final static int advanced_parameter_default_paper_description = 2131558493;
    /**
     * In each pair with a _description and a _title suffix, the _description value is exactly one
     * below the _title value. For example, delay_usb_description is 2131558494 and delay_usb_title
     * is 2131558495. Code that relies on this offset would break if a pair were renamed.
     */
    public final static int advanced_parameter_delay_usb_description = 2131558494;
    public final static int advanced_parameter_delay_usb_title = 2131558495;
    /**
     * The timeout pairs run without a gap from 2131558504 to 2131558535, sixteen pairs in all. The
     * eight values from 2131558496 to 2131558503, between delay_usb_title and this entry, are
     * unnamed.
     */
    public final static int advanced_parameter_timeout_bjnp_check_description = 2131558504;
    public final static int advanced_parameter_timeout_bjnp_check_title = 2131558505;
    public final static int advanced_parameter_timeout_bjnp_connect_description = 2131558506;
    public final static int advanced_parameter_timeout_bjnp_connect_title = 2131558507;
    public final static int advanced_parameter_timeout_bluetooth_discover_description = 2131558508;
    public final static int advanced_parameter_timeout_bluetooth_discover_title = 2131558509;
    public final static int advanced_parameter_timeout_business_description = 2131558510;
    public final static int advanced_parameter_timeout_business_title = 2131558511;
    public final static int advanced_parameter_timeout_cloud_description = 2131558512;
    public final static int advanced_parameter_timeout_cloud_title = 2131558513;
    public final static int advanced_parameter_timeout_init_bluetooth_discover_description = 2131558514;
    public final static int advanced_parameter_timeout_init_bluetooth_discover_title = 2131558515;
    public final static int advanced_parameter_timeout_init_discover_description = 2131558516;
    public final static int advanced_parameter_timeout_init_discover_title = 2131558517;
    public final static int advanced_parameter_timeout_init_wifidirect_discover_description = 2131558518;
    public final static int advanced_parameter_timeout_init_wifidirect_discover_title = 2131558519;
    public final static int advanced_parameter_timeout_ipp_description = 2131558520;
    public final static int advanced_parameter_timeout_ipp_title = 2131558521;
    public final static int advanced_parameter_timeout_lpd_description = 2131558522;
    public final static int advanced_parameter_timeout_lpd_title = 2131558523;
    public final static int advanced_parameter_timeout_phclient_description = 2131558524;
    public final static int advanced_parameter_timeout_phclient_title = 2131558525;
    public final static int advanced_parameter_timeout_raw_description = 2131558526;
    public final static int advanced_parameter_timeout_raw_title = 2131558527;
    public final static int advanced_parameter_timeout_tpl_description = 2131558528;
    public final static int advanced_parameter_timeout_tpl_title = 2131558529;
    public final static int advanced_parameter_timeout_wifi_discover_description = 2131558530;
    public final static int advanced_parameter_timeout_wifi_discover_title = 2131558531;
    public final static int advanced_parameter_timeout_wifidirect_discover_description = 2131558532;
    public final static int advanced_parameter_timeout_wifidirect_discover_title = 2131558533;
    public final static int advanced_parameter_timeout_wprt_description = 2131558534;
    public final static int advanced_parameter_timeout_wprt_title = 2131558535;
    public final static int auto_sheet_feeder = 2131558548;
    /**
     * The trailing underscore is part of this field's name, and callers must spell it exactly the
     * same way, because Java identifiers match character for character.
     */
    public final static int auto_sheet_feeder_thick_media_ = 2131558549;
    public final static int automatic = 2131558550;
    public final static int automatic_paper_source_switching = 2131558551;
    public final static int best = 2131558552;
    public final static int best_color = 2131558553;
    public final static int best_grayscale = 2131558554;
    public final static int best_quality = 2131558555;
    /**
     * cassette is 2131558648, while best_quality just above it is 2131558555, so the values in
     * between are unnamed.
     */
    public final static int cassette = 2131558648;
    public final static int cd_or_dvd_tray = 2131558649;
    public final static int cd_tray = 2131558650;
    public final static int continuous_autofeed = 2131558696;
    public final static int cut_sheet_autoselect = 2131558697;
    public final static int cut_sheet_bin_1 = 2131558698;
    public final static int cut_sheet_bin_2 = 2131558699;
    public final static int desktop_sheet_feeder = 2131558701;
    public final static int draft = 2131558741;
    public final static int draft_color = 2131558742;
    public final static int draft_economy = 2131558743;
    public final static int draft_grayscale = 2131558744;
    public final static int draft_grayscale_economy = 2131558745;
    /**
     * duplexmode_off and duplexmode_on are adjacent, 2131558748 and 2131558749. Compare against
     * the named fields rather than against off + 1, so the code does not depend on that ordering.
     */
    public final static int duplexmode_off = 2131558748;
    public final static int duplexmode_on = 2131558749;
    public final static int envelope_feeder = 2131558751;
    /**
     * The error_ fields are spread out (2131558753, 2131558760, 2131558765, 2131558767 and so on),
     * so they cannot be walked as a numeric range and each one must be referenced by name.
     */
    public final static int error_archive_end = 2131558753;
    public final static int error_cant_make_directory = 2131558760;
    public final static int error_data_transfer = 2131558765;
    public final static int error_device_not_found = 2131558767;
    public final static int error_oom = 2131558790;
    public final static int error_oos = 2131558791;
    public final static int error_server_unavailable = 2131558809;
    public final static int front_tray = 2131558831;
    public final static int google_drive = 2131558833;
    public final static int hand_feeding = 2131558835;
    public final static int high_quality = 2131558837;
    public final static int high_quality_grayscale = 2131558838;
    /**
     * large_capacity_tray at 2131559170 follows high_quality_grayscale at 2131558838. That leaves
     * 331 unnamed values, the widest jump between neighbouring fields in the table.
     */
    public final static int large_capacity_tray = 2131559170;
    public final static int long_edge = 2131559171;
    public final static int long_edge_standard = 2131559172;
    public final static int lower_tray = 2131559173;
    public final static int main_tray = 2131559174;
    public final static int manual = 2131559175;
    public final static int manual_feed_front = 2131559176;
    public final static int manual_feeder = 2131559177;
    public final static int manual_movable_guides = 2131559178;
    public final static int manual_selection = 2131559179;
    public final static int manual_sheet_guide = 2131559180;
    public final static int manual_without_pause = 2131559181;
    public final static int multi_purpose_tray = 2131559188;
    public final static int normal = 2131559191;
    public final static int normal_color = 2131559192;
    public final static int normal_grayscale = 2131559193;
    public final static int normal_quality = 2131559194;
    public final static int off = 2131559198;
    public final static int optional_source = 2131559199;
    /**
     * The paper_ fields run consecutively from 2131559200 to 2131559264. They are ordered by name
     * as strings, so paper_2x11 and paper_2x22 come before paper_2x3, and the numeric order does
     * not follow the sizes in the names.
     */
    public final static int paper_2x11 = 2131559200;
    public final static int paper_2x22 = 2131559201;
    public final static int paper_2x3 = 2131559202;
    public final static int paper_2x5 = 2131559203;
    public final static int paper_2x7 = 2131559204;
    public final static int paper_2x9 = 2131559205;
    public final static int paper_3inch = 2131559206;
    public final static int paper_3inch_x_11 = 2131559207;
    public final static int paper_3inch_x_24 = 2131559208;
    public final static int paper_3x10 = 2131559209;
    public final static int paper_3x11 = 2131559210;
    public final static int paper_3x12 = 2131559211;
    public final static int paper_3x3 = 2131559212;
    public final static int paper_3x4 = 2131559213;
    public final static int paper_3x5 = 2131559214;
    public final static int paper_3x6 = 2131559215;
    public final static int paper_3x7 = 2131559216;
    public final static int paper_3x9 = 2131559217;
    public final static int paper_4x12 = 2131559218;
    public final static int paper_4x6 = 2131559219;
    public final static int paper_4x9 = 2131559220;
    public final static int paper_58x60mm = 2131559221;
    public final static int paper_5x7 = 2131559222;
    public final static int paper_8x10 = 2131559223;
    public final static int paper_a3 = 2131559224;
    public final static int paper_a4 = 2131559225;
    public final static int paper_a4_cs = 2131559226;
    public final static int paper_a4_proll = 2131559227;
    public final static int paper_a4_roll = 2131559228;
    public final static int paper_a6 = 2131559229;
    public final static int paper_a7 = 2131559230;
    /**
     * paper_auto and paper_auto_prefix are separate constants, 2131559231 and 2131559232; neither
     * is derived from the other here.
     */
    public final static int paper_auto = 2131559231;
    public final static int paper_auto_prefix = 2131559232;
    public final static int paper_b4 = 2131559233;
    public final static int paper_l = 2131559234;
    public final static int paper_l23x23 = 2131559235;
    public final static int paper_l29x90 = 2131559236;
    public final static int paper_l38x90 = 2131559237;
    public final static int paper_l39x48 = 2131559238;
    public final static int paper_l52x29 = 2131559239;
    public final static int paper_l62x100 = 2131559240;
    public final static int paper_l62x178 = 2131559241;
    public final static int paper_l62x203 = 2131559242;
    public final static int paper_l62x29 = 2131559243;
    public final static int paper_ledger = 2131559244;
    public final static int paper_legal = 2131559245;
    public final static int paper_legal_cs = 2131559246;
    public final static int paper_legal_proll = 2131559247;
    public final static int paper_legal_roll = 2131559248;
    public final static int paper_letter = 2131559249;
    public final static int paper_letter_cs = 2131559250;
    public final static int paper_letter_proll = 2131559251;
    public final static int paper_letter_roll = 2131559252;
    public final static int paper_photo = 2131559253;
    public final static int paper_rd4x1 = 2131559254;
    public final static int paper_rd4x12 = 2131559255;
    public final static int paper_rd4x2 = 2131559256;
    public final static int paper_rd4x3 = 2131559257;
    public final static int paper_rd4x4 = 2131559258;
    public final static int paper_rd4x6 = 2131559259;
    public final static int paper_rd4x9 = 2131559260;
    public final static int paper_roll_custom = 2131559261;
    public final static int paper_roll_custom_2_inch = 2131559262;
    public final static int paper_roll_custom_3_inch = 2131559263;
    public final static int paper_roll_custom_4_inch = 2131559264;
    /**
     * paperallocation and the parameter_ fields continue the same run without a break, up to
     * 2131559272. The block from paper_2x11 to parameter_tray therefore covers 73 numbers with
     * none missing.
     */
    public final static int paperallocation = 2131559265;
    public final static int parameter_colormode = 2131559266;
    public final static int parameter_duplexmode = 2131559267;
    public final static int parameter_paper = 2131559268;
    public final static int parameter_papertype = 2131559269;
    public final static int parameter_path = 2131559270;
    public final static int parameter_printoutmode = 2131559271;
    public final static int parameter_tray = 2131559272;
    /**
     * photo through portable_sheet_feeder are consecutive, 2131559283 to 2131559287.
     * printer_default is 2131559289, which leaves 2131559288 unnamed.
     */
    public final static int photo = 2131559283;
    public final static int photo_board = 2131559284;
    public final static int photo_grayscale = 2131559285;
    public final static int photo_tray = 2131559286;
    public final static int portable_sheet_feeder = 2131559287;
    public final static int printer_default = 2131559289;
    /**
     * The ten printoutmode_ fields run without a gap from 2131559306 to 2131559315, in name order,
     * so printoutmode_default sits between color and draft rather than at the start.
     */
    public final static int printoutmode_color = 2131559306;
    public final static int printoutmode_default = 2131559307;
    public final static int printoutmode_draft = 2131559308;
    public final static int printoutmode_fast = 2131559309;
    public final static int printoutmode_fast_grayscale = 2131559310;
    public final static int printoutmode_grayscale = 2131559311;
    public final static int printoutmode_high = 2131559312;
    public final static int printoutmode_normal = 2131559313;
    public final static int printoutmode_normal_grayscale = 2131559314;
    public final static int printoutmode_photo = 2131559315;
    public final static int rear_tray = 2131559362;
    /**
     * roll_feed and its four variants (2131559404 to 2131559408) run straight into the sanestr_
     * fields (2131559409 to 2131559414), giving eleven unbroken values.
     */
    public final static int roll_feed = 2131559404;
    public final static int roll_feed_borderless_with_double_cut = 2131559405;
    public final static int roll_feed_borderless_with_single_cut = 2131559406;
    public final static int roll_feed_cut_each_page = 2131559407;
    public final static int roll_feed_do_not_cut = 2131559408;
    public final static int sanestr_bit_depth = 2131559409;
    public final static int sanestr_color = 2131559410;
    public final static int sanestr_gray = 2131559411;
    public final static int sanestr_lineart = 2131559412;
    public final static int sanestr_resolution = 2131559413;
    public final static int sanestr_scan_mode = 2131559414;
    public final static int selected_by_paper_select_key = 2131559418;
    /**
     * short_edge and short_edge_flip are adjacent (2131559453 and 2131559454), as are standard and
     * standard_grayscale just below them.
     */
    public final static int short_edge = 2131559453;
    public final static int short_edge_flip = 2131559454;
    public final static int standard = 2131559455;
    public final static int standard_grayscale = 2131559456;
    public final static int status_bar_notification_info_overflow = 2131559457;
    public final static int tray = 2131559493;
    /**
     * Each numbered tray is followed by its _movable_guides field at exactly one higher. For
     * example, tray_3 is 2131559498 and tray_3_movable_guides is 2131559499; tray_default at
     * 2131559502 closes the run.
     */
    public final static int tray_1 = 2131559494;
    public final static int tray_1_movable_guides = 2131559495;
    public final static int tray_2 = 2131559496;
    public final static int tray_2_movable_guides = 2131559497;
    public final static int tray_3 = 2131559498;
    public final static int tray_3_movable_guides = 2131559499;
    public final static int tray_4 = 2131559500;
    public final static int tray_4_movable_guides = 2131559501;
    public final static int tray_default = 2131559502;
    public final static int upper_tray = 2131559521;
    /**
     * very_high_quality_grayscale, at 2131559523, holds the largest value in the class.
     */
    public final static int very_high_quality = 2131559522;
    public final static int very_high_quality_grayscale = 2131559523;

    /**
     * The explicit private constructor stops other classes from creating an instance, and the
     * final modifier rules out subclasses, so the fields can only be used through static access.
     */
    private ResourceIds() {
    }
}
