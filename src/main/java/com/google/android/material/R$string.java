/*
 * Maps names to the integer IDs of Android string resources, and code passes these IDs to resource
 * lookups such as getString to load the matching text. The class has no methods or state beyond
 * these constants, so callers only read fields and no call order applies.
 */
package com.google.android.material;

/**
 * Every field is a static final int set to a literal, so it is a compile-time constant that Java
 * inlines into the classes that read it; if an ID here changes, callers keep the old number until
 * they are recompiled.
 */
public final class R$string {
    /**
     * Each ID follows Android's 0xPPTTEEEE layout: 0x7f is the application package, 0x12 is the
     * resource type shared by every field here, and the low 16 bits are the entry, so this one is
     * entry 0x006d, that is 109.
     */
    public static final int abc_action_bar_home_description = 0x7f12006d;
    public static final int abc_action_bar_up_description = 0x7f12006e;
    public static final int abc_action_menu_overflow_description = 0x7f12006f;
    public static final int abc_action_mode_done = 0x7f120070;
    public static final int abc_activity_chooser_view_see_all = 0x7f120071;
    public static final int abc_activitychooserview_choose_application = 0x7f120072;
    public static final int abc_capital_off = 0x7f120073;
    public static final int abc_capital_on = 0x7f120074;
    public static final int abc_menu_alt_shortcut_label = 0x7f120075;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f120076;
    public static final int abc_menu_delete_shortcut_label = 0x7f120077;
    public static final int abc_menu_enter_shortcut_label = 0x7f120078;
    public static final int abc_menu_function_shortcut_label = 0x7f120079;
    public static final int abc_menu_meta_shortcut_label = 0x7f12007a;
    public static final int abc_menu_shift_shortcut_label = 0x7f12007b;
    public static final int abc_menu_space_shortcut_label = 0x7f12007c;
    public static final int abc_menu_sym_shortcut_label = 0x7f12007d;
    public static final int abc_prepend_shortcut_label = 0x7f12007e;
    public static final int abc_search_hint = 0x7f12007f;
    public static final int abc_searchview_description_clear = 0x7f120080;
    public static final int abc_searchview_description_query = 0x7f120081;
    public static final int abc_searchview_description_search = 0x7f120082;
    public static final int abc_searchview_description_submit = 0x7f120083;
    public static final int abc_searchview_description_voice = 0x7f120084;
    public static final int abc_shareactionprovider_share_with = 0x7f120085;
    public static final int abc_shareactionprovider_share_with_application = 0x7f120086;
    public static final int abc_toolbar_collapse_description = 0x7f120087;
    /**
     * The value jumps from 0x7f120087 to 0x7f1200a0 here, so IDs are not contiguous and one must
     * never be derived by adding an offset to another.
     */
    public static final int appbar_scrolling_view_behavior = 0x7f1200a0;
    public static final int bottom_sheet_behavior = 0x7f1200aa;
    public static final int character_counter_content_description = 0x7f1200ae;
    public static final int character_counter_overflowed_content_description = 0x7f1200af;
    public static final int character_counter_pattern = 0x7f1200b0;
    public static final int chip_text = 0x7f1200b1;
    public static final int clear_text_end_icon_content_description = 0x7f1200b2;
    public static final int fab_transformation_scrim_behavior = 0x7f1200d9;
    public static final int fab_transformation_sheet_behavior = 0x7f1200da;
    public static final int hide_bottom_view_on_scroll_behavior = 0x7f1200e8;
    public static final int icon_content_description = 0x7f1200e9;
    public static final int mtrl_chip_close_icon_content_description = 0x7f1200f5;
    public static final int password_toggle_content_description = 0x7f120103;
    public static final int path_password_eye = 0x7f120104;
    public static final int path_password_eye_mask_strike_through = 0x7f120105;
    public static final int path_password_eye_mask_visible = 0x7f120106;
    public static final int path_password_strike_through = 0x7f120107;
    public static final int search_menu_title = 0x7f120135;
    /**
     * As with every field above, this value is larger than the one before, so ordering by value
     * matches the alphabetical ordering of names in this class.
     */
    public static final int status_bar_notification_info_overflow = 0x7f12014c;
}
