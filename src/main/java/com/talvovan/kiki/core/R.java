package com.talvovan.kiki.core;

/**
 * Resource ids that res/values/public.xml pins in the app's resource table.
 */
public final class R {
    /**
     * Integer handles for string resources, one per name, passed to lookups such as getString instead
     * of the text itself. Each field is static final with a constant value, so the Java compiler
     * copies the number into every class that reads it. Changing a value here without rebuilding those
     * readers leaves them holding the old number. Fields are sorted by the byte order of their names,
     * so every capitalized name comes before the lowercase ones, and the numbers rise in that same
     * order.
     */
    public static final class string {
        /**
         * Worked split: 2131886080 is 0x7F120000. The top byte, 0x7F, is the package. The next byte,
         * 0x12, is the type, which every field in this class shares. The low 16 bits are the entry
         * index, 0 here. So Cancel, at 2131886084, is entry 4, and yes, at 2131886434, is entry 354.
         */
        public static final int AutoDisconnect = 2131886080;
        public static final int BackToLogin = 2131886081;
        public static final int BuyTip = 2131886082;
        public static final int BuyTipTitle = 2131886083;
        public static final int Cancel = 2131886084;
        public static final int CenterConnecting = 2131886085;
        public static final int CheckNodeFailed = 2131886086;
        public static final int Click = 2131886087;
        public static final int CommitSucc = 2131886088;
        public static final int Confirm = 2131886089;
        public static final int Connect = 2131886090;
        public static final int ConnectError = 2131886091;
        public static final int Connected = 2131886092;
        public static final int Connecting = 2131886093;
        public static final int Cooldown = 2131886094;
        public static final int CopyLinkFailed = 2131886095;
        public static final int CopyLinkFormat = 2131886096;
        public static final int CopyLinkTips = 2131886097;
        public static final int CopyShare = 2131886098;
        public static final int DisconnectNow = 2131886099;
        public static final int Disconnecting = 2131886100;
        public static final int Done = 2131886101;
        public static final int Downloaded = 2131886102;
        public static final int Downloading = 2131886103;
        public static final int EmptyConfirm = 2131886104;
        public static final int EmptyEmail = 2131886105;
        public static final int EmptyFeedback = 2131886106;
        public static final int EmptyPasswd = 2131886107;
        public static final int Error = 2131886108;
        public static final int ErrorEmail = 2131886109;
        public static final int ErrorPasswd = 2131886110;
        public static final int ExpireTime = 2131886111;
        public static final int Faq = 2131886112;
        public static final int Feedback = 2131886113;
        public static final int FeedbackCommit = 2131886114;
        public static final int ForgotAccount = 2131886115;
        public static final int ForgotPasswd = 2131886116;
        public static final int FreeLineBusy = 2131886117;
        public static final int GetInfoFailed = 2131886118;
        public static final int GetLinesFailed = 2131886119;
        public static final int GetNodeFailed = 2131886120;
        public static final int GetVersionFailed = 2131886121;
        public static final int GrantError = 2131886122;
        public static final int Install = 2131886123;
        public static final int LineTip = 2131886124;
        public static final int Login = 2131886125;
        public static final int LoginBtn = 2131886126;
        public static final int LoginFailed = 2131886127;
        public static final int Logout = 2131886128;
        public static final int MoreFreeTime = 2131886129;
        public static final int NeedDisconnect = 2131886130;
        public static final int NeedLogin = 2131886131;
        public static final int NewVersion = 2131886132;
        public static final int Notice = 2131886133;
        public static final int PasswordConfirmFail = 2131886134;
        public static final int PayBackTips = 2131886135;
        public static final int PayCancel = 2131886136;
        public static final int PayDone = 2131886137;
        public static final int PayFailed = 2131886138;
        public static final int PayOrder = 2131886139;
        public static final int PlaceHolderConfirm = 2131886140;
        public static final int PlaceHolderEmail = 2131886141;
        public static final int PlaceHolderFeedback = 2131886142;
        public static final int PlaceHolderPasswd = 2131886143;
        public static final int Price = 2131886144;
        public static final int RegisAndLogin = 2131886145;
        public static final int RegisterBtn = 2131886146;
        public static final int RegisterConfirm = 2131886147;
        public static final int RegisterFailed = 2131886148;
        public static final int Regsiter = 2131886149;
        public static final int ResetPassword = 2131886150;
        public static final int ResetTip = 2131886151;
        public static final int Retry = 2131886152;
        public static final int SendMail = 2131886153;
        public static final int ServerBusy = 2131886154;
        public static final int Settings = 2131886155;
        public static final int Share = 2131886156;
        public static final int ShareCode = 2131886157;
        public static final int ShareFailed = 2131886158;
        public static final int ShareStar = 2131886159;
        public static final int ShareSucc = 2131886160;
        public static final int ShareTo = 2131886161;
        public static final int ShareWith = 2131886162;
        public static final int SmartLine = 2131886163;
        public static final int StartDownload = 2131886164;
        public static final int SwitchLine = 2131886165;
        public static final int SystemShare = 2131886166;
        public static final int TimeFly = 2131886167;
        public static final int Tips = 2131886168;
        public static final int UnLogin = 2131886169;
        public static final int UnhandlePurchase = 2131886170;
        public static final int Unlimit = 2131886171;
        public static final int Unlock = 2131886172;
        public static final int Upgrade = 2131886173;
        public static final int UpgradeVipTip = 2131886174;
        public static final int VipPackage = 2131886175;
        public static final int VipTip1 = 2131886176;
        public static final int VipTip2 = 2131886177;
        public static final int Wait = 2131886178;
        /**
         * The numbering jumps from 2131886178 to 2131886189 here, and it jumps again further down, for
         * example from 2131886237 to 2131886239. The entries therefore do not form a dense run. Never
         * derive one ID from another by adding an offset, and never walk a numeric range expecting
         * each value to match a field here. Names starting with abc_, mtrl_ and
         * common_google_play_services_ follow the naming of the AppCompat, Material Components and
         * Google Play services libraries. They share the same type byte and numbering as the app's own
         * strings.
         */
        public static final int abc_action_bar_home_description = 2131886189;
        public static final int abc_action_bar_up_description = 2131886190;
        public static final int abc_action_menu_overflow_description = 2131886191;
        public static final int abc_action_mode_done = 2131886192;
        public static final int abc_activity_chooser_view_see_all = 2131886193;
        public static final int abc_activitychooserview_choose_application = 2131886194;
        public static final int abc_capital_off = 2131886195;
        public static final int abc_capital_on = 2131886196;
        public static final int abc_menu_alt_shortcut_label = 2131886197;
        public static final int abc_menu_ctrl_shortcut_label = 2131886198;
        public static final int abc_menu_delete_shortcut_label = 2131886199;
        public static final int abc_menu_enter_shortcut_label = 2131886200;
        public static final int abc_menu_function_shortcut_label = 2131886201;
        public static final int abc_menu_meta_shortcut_label = 2131886202;
        public static final int abc_menu_shift_shortcut_label = 2131886203;
        public static final int abc_menu_space_shortcut_label = 2131886204;
        public static final int abc_menu_sym_shortcut_label = 2131886205;
        public static final int abc_prepend_shortcut_label = 2131886206;
        public static final int abc_search_hint = 2131886207;
        public static final int abc_searchview_description_clear = 2131886208;
        public static final int abc_searchview_description_query = 2131886209;
        public static final int abc_searchview_description_search = 2131886210;
        public static final int abc_searchview_description_submit = 2131886211;
        public static final int abc_searchview_description_voice = 2131886212;
        public static final int abc_shareactionprovider_share_with = 2131886213;
        public static final int abc_shareactionprovider_share_with_application = 2131886214;
        public static final int abc_toolbar_collapse_description = 2131886215;
        public static final int about = 2131886216;
        public static final int about_title = 2131886217;
        public static final int acl_rule_online_config = 2131886218;
        public static final int acl_rule_templates_domain = 2131886219;
        public static final int acl_rule_templates_generic = 2131886220;
        public static final int action_add_rule = 2131886221;
        public static final int action_apply_all = 2131886222;
        public static final int action_export = 2131886223;
        public static final int action_export_err = 2131886224;
        public static final int action_export_file = 2131886225;
        public static final int action_export_more = 2131886226;
        public static final int action_export_msg = 2131886227;
        public static final int action_import = 2131886228;
        public static final int action_import_err = 2131886229;
        public static final int action_import_file = 2131886230;
        public static final int action_import_msg = 2131886231;
        public static final int action_replace_file = 2131886232;
        public static final int add_profile = 2131886233;
        public static final int add_profile_dialog = 2131886234;
        public static final int add_profile_methods_manual_settings = 2131886235;
        public static final int add_profile_methods_scan_qr_code = 2131886236;
        public static final int add_profile_scanner_permission_required = 2131886237;
        public static final int app_name = 2131886239;
        public static final int appbar_scrolling_view_behavior = 2131886240;
        public static final int apply = 2131886241;
        public static final int auto_connect = 2131886242;
        public static final int auto_connect_summary = 2131886243;
        public static final int auto_connect_summary_v24 = 2131886244;
        public static final int bottom_sheet_behavior = 2131886250;
        public static final int bypass_apps = 2131886252;
        public static final int bypass_apps_summary = 2131886253;
        public static final int character_counter_content_description = 2131886254;
        public static final int character_counter_overflowed_content_description = 2131886255;
        public static final int character_counter_pattern = 2131886256;
        public static final int chip_text = 2131886257;
        public static final int clear_text_end_icon_content_description = 2131886258;
        public static final int cleartext_http_warning = 2131886259;
        public static final int common_google_play_services_unknown_issue = 2131886269;
        /**
         * Java names are case-sensitive, so connect and Connect are two separate resources with
         * separate numbers and texts. The same holds for Connecting and connecting, Faq and faq,
         * Settings and settings, and Share and share. Picking the wrong case still compiles and loads
         * the other string without any error.
         */
        public static final int connect = 2131886279;
        public static final int connecting = 2131886280;
        public static final int connection_test_available = 2131886281;
        public static final int connection_test_error = 2131886282;
        public static final int connection_test_error_status_code = 2131886283;
        public static final int connection_test_fail = 2131886284;
        public static final int connection_test_pending = 2131886285;
        public static final int connection_test_testing = 2131886286;
        public static final int custom_rules = 2131886287;
        public static final int delete = 2131886289;
        public static final int delete_confirm_prompt = 2131886290;
        public static final int direct_boot_aware = 2131886291;
        public static final int direct_boot_aware_summary = 2131886292;
        public static final int edit = 2131886293;
        public static final int edit_rule = 2131886294;
        public static final int enc_method = 2131886295;
        public static final int expand_button_title = 2131886296;
        public static final int fab_transformation_scrim_behavior = 2131886297;
        public static final int fab_transformation_sheet_behavior = 2131886298;
        public static final int faq = 2131886299;
        public static final int faq_url = 2131886300;
        public static final int feature_cat = 2131886301;
        public static final int file_manager_missing = 2131886302;
        public static final int forward_success = 2131886304;
        public static final int hide_bottom_view_on_scroll_behavior = 2131886312;
        public static final int icon_content_description = 2131886313;
        public static final int invalid_server = 2131886314;
        public static final int ipv6 = 2131886315;
        public static final int ipv6_summary = 2131886316;
        public static final int mtrl_chip_close_icon_content_description = 2131886325;
        public static final int no = 2131886331;
        public static final int not_connected = 2131886335;
        public static final int off = 2131886336;
        public static final int on = 2131886338;
        public static final int password_toggle_content_description = 2131886339;
        public static final int path_password_eye = 2131886340;
        public static final int path_password_eye_mask_strike_through = 2131886341;
        public static final int path_password_eye_mask_visible = 2131886342;
        public static final int path_password_strike_through = 2131886343;
        public static final int plugin = 2131886346;
        public static final int plugin_configure = 2131886347;
        public static final int plugin_disabled = 2131886348;
        public static final int plugin_unknown = 2131886349;
        public static final int plugin_untrusted = 2131886350;
        public static final int port_local_dns = 2131886351;
        public static final int port_proxy = 2131886352;
        public static final int port_transproxy = 2131886353;
        public static final int profile_config = 2131886354;
        public static final int profile_default = 2131886355;
        public static final int profile_empty = 2131886356;
        public static final int profile_invalid_input = 2131886357;
        public static final int profile_name = 2131886358;
        public static final int profile_plugin = 2131886359;
        public static final int profiles = 2131886360;
        public static final int proxied_apps = 2131886362;
        public static final int proxied_apps_mode = 2131886363;
        public static final int proxied_apps_summary = 2131886364;
        public static final int proxy = 2131886365;
        public static final int proxy_cat = 2131886366;
        public static final int proxy_empty = 2131886367;
        public static final int quick_toggle = 2131886369;
        public static final int reboot_required = 2131886371;
        public static final int remote_dns = 2131886373;
        public static final int remote_port = 2131886374;
        public static final int route_entry_all = 2131886375;
        public static final int route_entry_bypass_chn = 2131886376;
        public static final int route_entry_bypass_lan = 2131886377;
        public static final int route_entry_bypass_lan_chn = 2131886378;
        public static final int route_entry_chinalist = 2131886379;
        public static final int route_entry_gfwlist = 2131886380;
        public static final int route_list = 2131886381;
        public static final int search_menu_title = 2131886389;
        public static final int send_email = 2131886391;
        public static final int service_failed = 2131886393;
        public static final int service_mode = 2131886394;
        public static final int service_mode_proxy = 2131886395;
        public static final int service_mode_transproxy = 2131886396;
        public static final int service_mode_vpn = 2131886397;
        public static final int service_proxy = 2131886398;
        public static final int service_transproxy = 2131886399;
        public static final int service_vpn = 2131886400;
        public static final int settings = 2131886402;
        public static final int share = 2131886403;
        public static final int share_over_lan = 2131886404;
        public static final int share_qr_nfc = 2131886405;
        public static final int share_to = 2131886406;
        public static final int sitekey = 2131886407;
        public static final int speed = 2131886408;
        public static final int start_service = 2131886409;
        public static final int start_service_default = 2131886410;
        public static final int stat_summary = 2131886411;
        public static final int status_bar_notification_info_overflow = 2131886412;
        public static final int stop = 2131886413;
        public static final int stop_service = 2131886414;
        public static final int stopping = 2131886415;
        public static final int summary_collapsed_preference_list = 2131886416;
        public static final int tcp_fastopen_failure = 2131886417;
        public static final int tcp_fastopen_summary = 2131886418;
        public static final int tcp_fastopen_summary_unsupported = 2131886419;
        public static final int toggle_service_state = 2131886421;
        public static final int traffic = 2131886422;
        public static final int udp_dns = 2131886423;
        public static final int udp_dns_summary = 2131886424;
        public static final int udp_fallback = 2131886425;
        public static final int undo = 2131886426;
        public static final int unsaved_changes_prompt = 2131886427;
        public static final int v7_preference_off = 2131886429;
        public static final int v7_preference_on = 2131886430;
        public static final int vpn_connected = 2131886431;
        public static final int vpn_error = 2131886432;
        public static final int vpn_permission_denied = 2131886433;
        /**
         * This is the highest entry in the class. A string added later may be numbered into one of the
         * gaps rather than after this one. Adding or removing resources can also renumber existing
         * entries, so do not store these ints across builds in preferences, files or saved state.
         * Store the resource name and resolve it at run time instead.
         */
        public static final int yes = 2131886434;
    }

    /**
     * Handles for XML resources. Each value is 0x7F15 followed by an entry index, running from 0 to 2.
     */
    public static final class xml {
        public static final int backup_descriptor = 2132082688;
        public static final int default_configs = 2132082689;
        public static final int network_security_config = 2132082690;
    }
}
