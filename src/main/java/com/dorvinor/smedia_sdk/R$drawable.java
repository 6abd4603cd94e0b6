/*
 * Maps each named drawable to a fixed int identifier that Android resource APIs accept in place of
 * the drawable itself. The holder is a final class with a private constructor, so it is never
 * instantiated and callers read its static fields directly. The identifiers rise strictly as the
 * names run alphabetically within each prefix group, so no two names share a value. The groups are
 * toolkit widget images (abc_, btn_, design_, mtrl_, notification_), general icons (ic_), and the
 * largest block (smedia_), which holds this library's own buttons, borders, backgrounds, splash
 * and help images.
 */
package com.dorvinor.smedia_sdk;

/**
 * Every field is a constant variable, a static final int with a literal initializer. Java copies
 * such values into each class that reads them at compile time. A changed value here only reaches a
 * reader once that reader is recompiled, and until then the reader keeps the old number. Because
 * they are compile-time constants, the fields can also serve as switch case labels.
 */
public final class R$drawable {
    /**
     * The abc_ block runs from 0x7f080007 to 0x7f08005c with no gaps. That is 85 steps across the
     * 86 fields from this line through abc_vector_test, so each field is exactly one above the
     * field before it.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080007;
    public static final int abc_action_bar_item_background_material = 0x7f080008;
    public static final int abc_btn_borderless_material = 0x7f080009;
    public static final int abc_btn_check_material = 0x7f08000a;
    public static final int abc_btn_check_material_anim = 0x7f08000b;
    /**
     * The _000 and _015 suffixes number frames of one check-mark transition. The two names are
     * separate drawables with separate identifiers, one apart, not a range to iterate over.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000c;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000d;
    public static final int abc_btn_colored_material = 0x7f08000e;
    public static final int abc_btn_default_mtrl_shape = 0x7f08000f;
    public static final int abc_btn_radio_material = 0x7f080010;
    public static final int abc_btn_radio_material_anim = 0x7f080011;
    /**
     * This radio pair is numbered like the check pair above, and each name again has its own
     * identifier.
     */
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080012;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080013;
    /**
     * The switch frames are suffixed _00001 and _00012, yet their identifiers differ by one. A
     * frame number in a name says nothing about the distance between identifiers.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080014;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080015;
    public static final int abc_cab_background_internal_bg = 0x7f080016;
    public static final int abc_cab_background_top_material = 0x7f080017;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f080018;
    public static final int abc_control_background_material = 0x7f080019;
    public static final int abc_dialog_material_background = 0x7f08001a;
    public static final int abc_edit_text_material = 0x7f08001b;
    public static final int abc_ic_ab_back_material = 0x7f08001c;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001d;
    public static final int abc_ic_clear_material = 0x7f08001e;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08001f;
    public static final int abc_ic_go_search_api_material = 0x7f080020;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080021;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080022;
    public static final int abc_ic_menu_overflow_material = 0x7f080023;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080024;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080025;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080026;
    public static final int abc_ic_search_api_material = 0x7f080027;
    public static final int abc_ic_star_black_16dp = 0x7f080028;
    public static final int abc_ic_star_black_36dp = 0x7f080029;
    public static final int abc_ic_star_black_48dp = 0x7f08002a;
    public static final int abc_ic_star_half_black_16dp = 0x7f08002b;
    public static final int abc_ic_star_half_black_36dp = 0x7f08002c;
    public static final int abc_ic_star_half_black_48dp = 0x7f08002d;
    public static final int abc_ic_voice_search_api_material = 0x7f08002e;
    /**
     * The holo_dark and holo_light pairs that follow are alternate images for dark and light
     * backgrounds. Each side of a pair is its own drawable, so a caller picks the variant by
     * choosing the field.
     */
    public static final int abc_item_background_holo_dark = 0x7f08002f;
    public static final int abc_item_background_holo_light = 0x7f080030;
    public static final int abc_list_divider_material = 0x7f080031;
    public static final int abc_list_divider_mtrl_alpha = 0x7f080032;
    public static final int abc_list_focused_holo = 0x7f080033;
    public static final int abc_list_longpressed_holo = 0x7f080034;
    public static final int abc_list_pressed_holo_dark = 0x7f080035;
    public static final int abc_list_pressed_holo_light = 0x7f080036;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f080037;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f080038;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f080039;
    public static final int abc_list_selector_disabled_holo_light = 0x7f08003a;
    public static final int abc_list_selector_holo_dark = 0x7f08003b;
    public static final int abc_list_selector_holo_light = 0x7f08003c;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08003d;
    public static final int abc_popup_background_mtrl_mult = 0x7f08003e;
    public static final int abc_ratingbar_indicator_material = 0x7f08003f;
    public static final int abc_ratingbar_material = 0x7f080040;
    public static final int abc_ratingbar_small_material = 0x7f080041;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080042;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080043;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080044;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080045;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080046;
    public static final int abc_seekbar_thumb_material = 0x7f080047;
    public static final int abc_seekbar_tick_mark_material = 0x7f080048;
    public static final int abc_seekbar_track_material = 0x7f080049;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f08004a;
    public static final int abc_spinner_textfield_background_material = 0x7f08004b;
    public static final int abc_switch_thumb_material = 0x7f08004c;
    public static final int abc_switch_track_mtrl_alpha = 0x7f08004d;
    public static final int abc_tab_indicator_material = 0x7f08004e;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004f;
    public static final int abc_text_cursor_material = 0x7f080050;
    public static final int abc_text_select_handle_left_mtrl_dark = 0x7f080051;
    public static final int abc_text_select_handle_left_mtrl_light = 0x7f080052;
    public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f080053;
    public static final int abc_text_select_handle_middle_mtrl_light = 0x7f080054;
    public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080055;
    public static final int abc_text_select_handle_right_mtrl_light = 0x7f080056;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080057;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f080058;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080059;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08005a;
    public static final int abc_textfield_search_material = 0x7f08005b;
    /**
     * abc_vector_test ends the contiguous abc_ run at 0x7f08005c.
     */
    public static final int abc_vector_test = 0x7f08005c;
    /**
     * age_logo jumps to 0x7f080060, skipping 0x5d, 0x5e and 0x5f. Identifiers are not contiguous
     * across this class, so a value must be read from its field and never worked out by adding an
     * offset to a neighbour.
     */
    public static final int age_logo = 0x7f080060;
    /**
     * app_icon sits at 0x7f0800b2, which is 82 above age_logo at 0x7f080060 (178 minus 96), with
     * no field in between.
     */
    public static final int app_icon = 0x7f0800b2;
    /**
     * The hide and show password drawables are adjacent values under separate names. Toggling
     * between them means switching between the two fields.
     */
    public static final int avd_hide_password = 0x7f0800be;
    public static final int avd_show_password = 0x7f0800bf;
    /**
     * The plain and _1 variants of each selector are distinct drawables with consecutive
     * identifiers.
     */
    public static final int bg_delete_selector = 0x7f0800cf;
    public static final int bg_delete_selector_1 = 0x7f0800d0;
    public static final int bg_selector = 0x7f0800d5;
    public static final int bg_selector_1 = 0x7f0800d6;
    /**
     * blue_tick_box and tick_box are separate fields that lie far apart, at 0x7f0800df and
     * 0x7f0805b5.
     */
    public static final int blue_tick_box = 0x7f0800df;
    /**
     * Checked and unchecked images, and the animations between them, each get their own
     * identifier.
     */
    public static final int btn_checkbox_checked_mtrl = 0x7f0800e9;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f0800ea;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f0800eb;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f0800ec;
    /**
     * The radio set follows the same pattern of two states and two transitions as the checkbox set
     * above it.
     */
    public static final int btn_radio_off_mtrl = 0x7f0800ed;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f0800ee;
    public static final int btn_radio_on_mtrl = 0x7f0800ef;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f0800f0;
    public static final int btn_select_selector_1 = 0x7f0800f1;
    public static final int clip_white = 0x7f08010a;
    public static final int cursor_color = 0x7f080157;
    /**
     * The design_ group holds snackbar, floating button, password-eye and bottom-navigation
     * drawables in six consecutive values.
     */
    public static final int design_bottom_navigation_item_background = 0x7f080160;
    public static final int design_fab_background = 0x7f080161;
    public static final int design_ic_visibility = 0x7f080162;
    public static final int design_ic_visibility_off = 0x7f080163;
    public static final int design_password_eye = 0x7f080164;
    public static final int design_snackbar_background = 0x7f080165;
    /**
     * The ic_ icons are scattered. ic_one_page is 0x7f08041b and ic_two_pages is 0x7f08046e, 83
     * apart, so related names do not imply nearby values.
     */
    public static final int ic_arrow_back = 0x7f08039f;
    public static final int ic_baseline_share_24px = 0x7f0803ae;
    public static final int ic_launcher_background = 0x7f0803fa;
    public static final int ic_launcher_foreground = 0x7f0803fb;
    /**
     * The ic_mtrl_ check and chip icons form a run of four consecutive identifiers.
     */
    public static final int ic_mtrl_checked_circle = 0x7f080410;
    public static final int ic_mtrl_chip_checked_black = 0x7f080411;
    public static final int ic_mtrl_chip_checked_circle = 0x7f080412;
    public static final int ic_mtrl_chip_close_circle = 0x7f080413;
    public static final int ic_one_page = 0x7f08041b;
    public static final int ic_two_pages = 0x7f08046e;
    public static final int icon_download = 0x7f08047e;
    public static final int icon_empty_state = 0x7f08047f;
    /**
     * mtrl_ covers dialog, dropdown, popup-menu and tab-indicator images. The dark popup
     * background is a separate field from the default one.
     */
    public static final int mtrl_dialog_background = 0x7f08049e;
    public static final int mtrl_dropdown_arrow = 0x7f08049f;
    public static final int mtrl_ic_arrow_drop_down = 0x7f0804a0;
    public static final int mtrl_ic_arrow_drop_up = 0x7f0804a1;
    public static final int mtrl_ic_cancel = 0x7f0804a2;
    public static final int mtrl_ic_error = 0x7f0804a3;
    public static final int mtrl_popupmenu_background = 0x7f0804a4;
    public static final int mtrl_popupmenu_background_dark = 0x7f0804a5;
    public static final int mtrl_tabs_default_indicator = 0x7f0804a6;
    /**
     * The notification block runs from 0x7f0804ac to 0x7f0804b8 and holds background variants for
     * the normal, low, pressed and template states.
     */
    public static final int navigation_empty_icon = 0x7f0804ac;
    public static final int notification_action_background = 0x7f0804ad;
    public static final int notification_bg = 0x7f0804ae;
    public static final int notification_bg_low = 0x7f0804af;
    public static final int notification_bg_low_normal = 0x7f0804b0;
    public static final int notification_bg_low_pressed = 0x7f0804b1;
    public static final int notification_bg_normal = 0x7f0804b2;
    public static final int notification_bg_normal_pressed = 0x7f0804b3;
    public static final int notification_icon_background = 0x7f0804b4;
    public static final int notification_template_icon_bg = 0x7f0804b5;
    public static final int notification_template_icon_low_bg = 0x7f0804b6;
    public static final int notification_tile_bg = 0x7f0804b7;
    public static final int notify_panel_notification_icon_bg = 0x7f0804b8;
    /**
     * progress_bar_states is a separate field from the library's own smedia_progress_horizontal
     * and smedia_horizontal_progress_bg below.
     */
    public static final int progress_bar_states = 0x7f0804dc;
    /**
     * The smedia_ block runs without gaps from 0x7f08054d to 0x7f08059f. That is 82 steps across
     * the 83 fields from this line through smedia_zoom_out.
     */
    public static final int smedia_add_clip = 0x7f08054d;
    public static final int smedia_angle_right = 0x7f08054e;
    public static final int smedia_back = 0x7f08054f;
    /**
     * The _1 suffix again marks a second drawable with the next identifier, not a copy of the
     * first.
     */
    public static final int smedia_badge_bg = 0x7f080550;
    public static final int smedia_badge_bg_1 = 0x7f080551;
    public static final int smedia_bg_gradiant_main = 0x7f080552;
    public static final int smedia_bg_linkbox_titlebar = 0x7f080553;
    public static final int smedia_bg_nav_bar = 0x7f080554;
    public static final int smedia_bg_nav_search_table = 0x7f080555;
    public static final int smedia_border = 0x7f080556;
    public static final int smedia_btn_collapse_list = 0x7f080557;
    public static final int smedia_btn_cut = 0x7f080558;
    public static final int smedia_btn_expand_list = 0x7f080559;
    public static final int smedia_btn_gallery_link = 0x7f08055a;
    public static final int smedia_btn_refresh_linkbox = 0x7f08055b;
    public static final int smedia_btn_thumbnail_mode = 0x7f08055c;
    public static final int smedia_busy = 0x7f08055d;
    /**
     * The border and selected drawables come in parallel sets for libs, news and settings. Some
     * sets also have a _latest variant, and each variant is a distinct field.
     */
    public static final int smedia_button_border = 0x7f08055e;
    public static final int smedia_button_border_libs = 0x7f08055f;
    public static final int smedia_button_border_libs_latest = 0x7f080560;
    public static final int smedia_button_border_news = 0x7f080561;
    public static final int smedia_button_border_settings = 0x7f080562;
    public static final int smedia_button_read_selected = 0x7f080563;
    public static final int smedia_button_selected = 0x7f080564;
    public static final int smedia_button_selected_libs = 0x7f080565;
    public static final int smedia_button_selected_libs_latest = 0x7f080566;
    public static final int smedia_button_selected_news = 0x7f080567;
    public static final int smedia_button_selected_news_latest = 0x7f080568;
    public static final int smedia_button_selected_settings_latest = 0x7f080569;
    public static final int smedia_button_selector = 0x7f08056a;
    /**
     * The crop height and crop width drawables are separate images with their own identifiers.
     */
    public static final int smedia_camera_crop_height = 0x7f08056b;
    public static final int smedia_camera_crop_width = 0x7f08056c;
    public static final int smedia_check_read = 0x7f08056d;
    public static final int smedia_circle_progress_bg = 0x7f08056e;
    public static final int smedia_clipping = 0x7f08056f;
    public static final int smedia_clipping_drawable_left = 0x7f080570;
    public static final int smedia_close = 0x7f080571;
    public static final int smedia_delete = 0x7f080572;
    public static final int smedia_delete_120 = 0x7f080573;
    public static final int smedia_download = 0x7f080574;
    public static final int smedia_drawable_search_icon = 0x7f080575;
    /**
     * The help and splash images each come as a landscape field and a portrait field. Choosing
     * between them by orientation is left to the caller.
     */
    public static final int smedia_help_landscape_page_1 = 0x7f080576;
    public static final int smedia_help_page_1 = 0x7f080577;
    public static final int smedia_horizontal_progress_bg = 0x7f080578;
    public static final int smedia_ic_close_black_36dp = 0x7f080579;
    public static final int smedia_ic_keyboard_backspace_black_36dp = 0x7f08057a;
    public static final int smedia_img_magnifier = 0x7f08057b;
    public static final int smedia_indicator_autocrop = 0x7f08057c;
    public static final int smedia_library = 0x7f08057d;
    public static final int smedia_main_gradient = 0x7f08057e;
    public static final int smedia_menu = 0x7f08057f;
    public static final int smedia_menu_selector = 0x7f080580;
    public static final int smedia_minus = 0x7f080581;
    public static final int smedia_mynews = 0x7f080582;
    public static final int smedia_newsstand = 0x7f080583;
    /**
     * One-page and two-page modes each have an active and an inactive image. A view that shows the
     * current mode swaps between the two fields of a pair.
     */
    public static final int smedia_one_page_active = 0x7f080584;
    public static final int smedia_one_page_inactive = 0x7f080585;
    public static final int smedia_pagethumbnail_drawable_left = 0x7f080586;
    public static final int smedia_plus = 0x7f080587;
    public static final int smedia_plus_read = 0x7f080588;
    public static final int smedia_preview_border = 0x7f080589;
    public static final int smedia_progress_horizontal = 0x7f08058a;
    public static final int smedia_read = 0x7f08058b;
    public static final int smedia_search = 0x7f08058c;
    public static final int smedia_search_border = 0x7f08058d;
    /**
     * smedia_search_border_paul is used as it stands. It is a distinct drawable next to
     * smedia_search_border.
     */
    public static final int smedia_search_border_paul = 0x7f08058e;
    public static final int smedia_search_close = 0x7f08058f;
    public static final int smedia_search_list_selector = 0x7f080590;
    public static final int smedia_section_drawable_left = 0x7f080591;
    public static final int smedia_sections_icon_1 = 0x7f080592;
    public static final int smedia_settings = 0x7f080593;
    public static final int smedia_share = 0x7f080594;
    /**
     * The landscape and portrait splash images are adjacent values, 0x7f080595 and 0x7f080596.
     */
    public static final int smedia_splash_landscape = 0x7f080595;
    public static final int smedia_splash_portrait = 0x7f080596;
    public static final int smedia_text_selector = 0x7f080597;
    public static final int smedia_thumblist_border = 0x7f080598;
    public static final int smedia_thumbnails = 0x7f080599;
    public static final int smedia_topright_round_bg = 0x7f08059a;
    public static final int smedia_trash = 0x7f08059b;
    public static final int smedia_two_page_active = 0x7f08059c;
    public static final int smedia_two_page_inactive = 0x7f08059d;
    /**
     * The zoom in and zoom out images close the smedia_ run.
     */
    public static final int smedia_zoom_in = 0x7f08059e;
    public static final int smedia_zoom_out = 0x7f08059f;
    /**
     * smh_logo sits just past the smedia_ block at 0x7f0805a0, which is one above smedia_zoom_out.
     */
    public static final int smh_logo = 0x7f0805a0;
    public static final int switch_color = 0x7f0805a4;
    /**
     * test_custom_background is an ordinary field like the others and can be referenced in the
     * same way.
     */
    public static final int test_custom_background = 0x7f0805a8;
    public static final int tick_box = 0x7f0805b5;
    /**
     * The tooltip frames come as a dark and a light pair and hold the highest values in the class,
     * 0x7f0805b8 and 0x7f0805b9.
     */
    public static final int tooltip_frame_dark = 0x7f0805b8;
    public static final int tooltip_frame_light = 0x7f0805b9;

    /**
     * The private constructor blocks instantiation, since the class holds only static constants
     * and an instance would carry no data.
     */
    private R$drawable() {
    }
}
