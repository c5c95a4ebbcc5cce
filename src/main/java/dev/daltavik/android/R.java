package dev.daltavik.android;

public final class R {

    private R() {}

    public static final class anim {

        private anim() {}

        public static int peanuts_drawer_in = 2130771968;

        public static int peanuts_drawer_out = 2130771969;

        public static int peanuts_fade_in = 2130771970;

        public static int peanuts_fade_out = 2130771971;

        public static int peanuts_hold = 2130771972;

        public static int peanuts_lift_out = 2130771973;

        public static int peanuts_lift_out_short = 2130771974;

        public static int peanuts_lift_stay = 2130771975;

        public static int peanuts_lift_stay_short = 2130771976;

        public static int peanuts_sheet_in = 2130771977;
    }

    public static final class array {

        private array() {}

        public static int render_gfx = 2130837504;

        public static int render_upscale = 2130837505;
    }

    public static final class attr {

        private attr() {}

        public static int pnAccent = 2130903040;

        public static int pnBanana = 2130903041;

        public static int pnBananaDeep = 2130903042;

        public static int pnBg = 2130903043;

        public static int pnCard = 2130903044;

        public static int pnCardStroke = 2130903045;

        public static int pnDanger = 2130903046;

        public static int pnDangerTint = 2130903047;

        public static int pnIconInk = 2130903048;

        public static int pnIconKernel = 2130903049;

        public static int pnLeaf = 2130903050;

        public static int pnOnBanana = 2130903051;

        public static int pnOnLeaf = 2130903052;

        public static int pnSolidAccent = 2130903053;

        public static int pnSolidBase = 2130903054;

        public static int pnText = 2130903055;

        public static int pnText2 = 2130903056;

        public static int pnTint = 2130903057;

        public static int pnWarnTint = 2130903058;
    }

    public static final class color {

        private color() {}

        public static int bn_accent = 2130968576;

        public static int bn_banana = 2130968577;

        public static int bn_banana_deep = 2130968578;

        public static int bn_bg = 2130968579;

        public static int bn_card = 2130968580;

        public static int bn_card_stroke = 2130968581;

        public static int bn_danger = 2130968582;

        public static int bn_danger_tint = 2130968583;

        public static int bn_leaf = 2130968584;

        public static int bn_on_banana = 2130968585;

        public static int bn_on_leaf = 2130968586;

        public static int bn_text = 2130968587;

        public static int bn_text_2 = 2130968588;

        public static int bn_tint = 2130968589;

        public static int bn_warn_tint = 2130968590;

        public static int ic_launcher_background = 2130968591;

        public static int pn_classic_accent = 2130968592;

        public static int pn_classic_banana = 2130968593;

        public static int pn_classic_banana_deep = 2130968594;

        public static int pn_classic_bg = 2130968595;

        public static int pn_classic_card = 2130968596;

        public static int pn_classic_card_stroke = 2130968597;

        public static int pn_classic_danger = 2130968598;

        public static int pn_classic_danger_tint = 2130968599;

        public static int pn_classic_leaf = 2130968600;

        public static int pn_classic_on_banana = 2130968601;

        public static int pn_classic_on_leaf = 2130968602;

        public static int pn_classic_text = 2130968603;

        public static int pn_classic_text_2 = 2130968604;

        public static int pn_classic_tint = 2130968605;

        public static int pn_classic_warn_tint = 2130968606;
    }

    public static final class drawable {

        private drawable() {}

        public static int bn_dialog_bg = 2131034132;

        public static int ic_add = 2131034133;

        public static int ic_back = 2131034134;

        public static int ic_banana = 2131034135;

        public static int ic_banana_happy = 2131034136;

        public static int ic_banana_happy_mono = 2131034137;

        public static int ic_banana_mono = 2131034138;

        public static int ic_build = 2131034139;

        public static int ic_chevron = 2131034140;

        public static int ic_close = 2131034141;

        public static int ic_launcher = 2131034142;

        public static int ic_launcher_badge = 2131034143;

        public static int ic_launcher_badge_mono = 2131034144;

        public static int ic_launcher_foreground = 2131034145;

        public static int ic_launcher_legacy_bg = 2131034146;

        public static int ic_launcher_monochrome = 2131034147;

        public static int ic_more = 2131034148;

        public static int ic_play = 2131034149;

        public static int ic_screens_off = 2131034150;

        public static int ic_search = 2131034151;

        public static int ic_settings = 2131034152;

        public static int ic_sort = 2131034153;

        public static int ic_wiki = 2131034154;

        public static int pi_add = 2131034155;

        public static int pi_addons = 2131034156;

        public static int pi_aim = 2131034157;

        public static int pi_amiibo = 2131034158;

        public static int pi_aspect = 2131034159;

        public static int pi_audio = 2131034160;

        public static int pi_awake = 2131034161;

        public static int pi_battery = 2131034162;

        public static int pi_beside = 2131034163;

        public static int pi_build = 2131034164;

        public static int pi_buttons = 2131034165;

        public static int pi_cartridge = 2131034166;

        public static int pi_check = 2131034167;

        public static int pi_clarity = 2131034168;

        public static int pi_clock = 2131034169;

        public static int pi_close = 2131034170;

        public static int pi_companion = 2131034171;

        public static int pi_console = 2131034172;

        public static int pi_contrast = 2131034173;

        public static int pi_controller = 2131034174;

        public static int pi_copies = 2131034175;

        public static int pi_cores = 2131034176;

        public static int pi_cpu = 2131034177;

        public static int pi_crt = 2131034178;

        public static int pi_developer = 2131034179;

        public static int pi_display = 2131034180;

        public static int pi_dlc = 2131034181;

        public static int pi_docked = 2131034182;

        public static int pi_download = 2131034183;

        public static int pi_driver = 2131034184;

        public static int pi_dynamic = 2131034185;

        public static int pi_external = 2131034186;

        public static int pi_eye = 2131034187;

        public static int pi_eye_off = 2131034188;

        public static int pi_fast_forward = 2131034189;

        public static int pi_firmware = 2131034190;

        public static int pi_flask = 2131034191;

        public static int pi_flip = 2131034192;

        public static int pi_foldable = 2131034193;

        public static int pi_folder = 2131034194;

        public static int pi_folder_build = 2131034195;

        public static int pi_folder_games = 2131034196;

        public static int pi_frame = 2131034197;

        public static int pi_frame_gen = 2131034198;

        public static int pi_game = 2131034199;

        public static int pi_gauge = 2131034200;

        public static int pi_gpu = 2131034201;

        public static int pi_handheld = 2131034202;

        public static int pi_haptics = 2131034203;

        public static int pi_history = 2131034204;

        public static int pi_hourglass = 2131034205;

        public static int pi_info = 2131034206;

        public static int pi_key = 2131034207;

        public static int pi_kit = 2131034208;

        public static int pi_labels = 2131034209;

        public static int pi_language = 2131034210;

        public static int pi_layers = 2131034211;

        public static int pi_leaf = 2131034212;

        public static int pi_library = 2131034213;

        public static int pi_link = 2131034214;

        public static int pi_list = 2131034215;

        public static int pi_lock = 2131034216;

        public static int pi_log = 2131034217;

        public static int pi_log_build = 2131034218;

        public static int pi_log_run = 2131034219;

        public static int pi_memory = 2131034220;

        public static int pi_menu = 2131034221;

        public static int pi_mii = 2131034222;

        public static int pi_mods = 2131034223;

        public static int pi_motion = 2131034224;

        public static int pi_pack_in = 2131034225;

        public static int pi_pack_out = 2131034226;

        public static int pi_passes = 2131034227;

        public static int pi_pause = 2131034228;

        public static int pi_peanut = 2131034229;

        public static int pi_phone = 2131034230;

        public static int pi_picture = 2131034231;

        public static int pi_pie = 2131034232;

        public static int pi_pipeline = 2131034233;

        public static int pi_play = 2131034234;

        public static int pi_prism = 2131034235;

        public static int pi_quality = 2131034236;

        public static int pi_question = 2131034237;

        public static int pi_random = 2131034238;

        public static int pi_resolution = 2131034239;

        public static int pi_rumble = 2131034240;

        public static int pi_save_down = 2131034241;

        public static int pi_save_up = 2131034242;

        public static int pi_saves = 2131034243;

        public static int pi_scale = 2131034244;

        public static int pi_scene = 2131034245;

        public static int pi_screen_landscape = 2131034246;

        public static int pi_screen_rotate = 2131034247;

        public static int pi_screens_android = 2131034248;

        public static int pi_screens_cover = 2131034249;

        public static int pi_search = 2131034250;

        public static int pi_self_test = 2131034251;

        public static int pi_settings = 2131034252;

        public static int pi_share = 2131034253;

        public static int pi_shortcut = 2131034254;

        public static int pi_sleep = 2131034255;

        public static int pi_sound = 2131034256;

        public static int pi_stop = 2131034257;

        public static int pi_storage = 2131034258;

        public static int pi_sun = 2131034259;

        public static int pi_swap_off = 2131034260;

        public static int pi_swap_on = 2131034261;

        public static int pi_tablet = 2131034262;

        public static int pi_temp = 2131034263;

        public static int pi_terminal = 2131034264;

        public static int pi_timing = 2131034265;

        public static int pi_touch_controls = 2131034266;

        public static int pi_trash = 2131034267;

        public static int pi_tv = 2131034268;

        public static int pi_tv_companion = 2131034269;

        public static int pi_undo = 2131034270;

        public static int pi_update = 2131034271;

        public static int pi_upscale = 2131034272;

        public static int pi_usb = 2131034273;

        public static int pi_user = 2131034274;

        public static int pi_users = 2131034275;

        public static int pi_view_carousel = 2131034276;

        public static int pi_view_covers = 2131034277;

        public static int pi_view_row = 2131034278;

        public static int pi_warning = 2131034279;

        public static int pi_window = 2131034280;

        public static int pil_layout_bottom = 2131034281;

        public static int pil_layout_right = 2131034282;

        public static int pil_layout_two = 2131034283;

        public static int pis_amiibo = 2131034284;

        public static int pis_back = 2131034285;

        public static int pis_bolt = 2131034286;

        public static int pis_buttons = 2131034287;

        public static int pis_cheats = 2131034288;

        public static int pis_close = 2131034289;

        public static int pis_controller = 2131034290;

        public static int pis_display = 2131034291;

        public static int pis_game = 2131034292;

        public static int pis_gauge = 2131034293;

        public static int pis_log = 2131034294;

        public static int pis_mods = 2131034295;

        public static int pis_panel = 2131034296;

        public static int pis_pause = 2131034297;

        public static int pis_play = 2131034298;

        public static int pis_players = 2131034299;

        public static int pis_save_up = 2131034300;

        public static int pis_settings = 2131034301;

        public static int pis_stop = 2131034302;

        public static int pn_icon_aurora = 2131034303;

        public static int pn_icon_black = 2131034304;

        public static int pn_icon_contours = 2131034305;

        public static int pn_icon_custom = 2131034306;

        public static int pn_icon_frost = 2131034307;

        public static int pn_icon_gameart = 2131034308;

        public static int pn_icon_horizon = 2131034309;

        public static int pn_icon_iridescent = 2131034310;

        public static int pn_icon_mono = 2131034311;

        public static int pn_icon_paper = 2131034312;

        public static int pn_icon_winter = 2131034313;
    }

    public static final class interpolator {

        private interpolator() {}

        public static int peanuts_in = 2131099648;

        public static int peanuts_out = 2131099649;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131165184;

        public static int ic_launcher_round = 2131165185;
    }

    public static final class raw {

        private raw() {}

        public static int amiibo_db = 2131230720;

        public static int peanuts_games = 2131230721;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131296256;

        public static int cheats_caution = 2131296257;

        public static int cheats_export = 2131296258;

        public static int cheats_exported = 2131296259;

        public static int cheats_files_note = 2131296260;

        public static int cheats_files_title = 2131296261;

        public static int cheats_import_file = 2131296262;

        public static int cheats_import_zip = 2131296263;

        public static int cheats_imported = 2131296264;

        public static int cheats_off = 2131296265;

        public static int cheats_on = 2131296266;

        public static int cheats_refused = 2131296267;

        public static int cheats_remove = 2131296268;

        public static int cheats_shipped = 2131296269;

        public static int cheats_shipped_missing = 2131296270;

        public static int cheats_title = 2131296271;

        public static int cheats_zip_done = 2131296272;

        public static int not_supported_yet = 2131296273;

        public static int render_gfx_title = 2131296274;

        public static int render_heavy = 2131296275;

        public static int render_res_height = 2131296276;

        public static int render_res_original = 2131296277;

        public static int render_res_title = 2131296278;

        public static int render_restart_note = 2131296279;

        public static int render_upscale_title = 2131296280;
    }

    public static final class style {

        private style() {}

        public static int Banana_DialogButton = 2131361792;

        public static int PeanutsAccent_BlueDark = 2131361793;

        public static int PeanutsAccent_BlueLight = 2131361794;

        public static int PeanutsAccent_CoralDark = 2131361795;

        public static int PeanutsAccent_CoralLight = 2131361796;

        public static int PeanutsAccent_CyanDark = 2131361797;

        public static int PeanutsAccent_CyanLight = 2131361798;

        public static int PeanutsAccent_GreenDark = 2131361799;

        public static int PeanutsAccent_GreenLight = 2131361800;

        public static int PeanutsAccent_LimeDark = 2131361801;

        public static int PeanutsAccent_LimeLight = 2131361802;

        public static int PeanutsAccent_OrangeDark = 2131361803;

        public static int PeanutsAccent_OrangeLight = 2131361804;

        public static int PeanutsAccent_PinkDark = 2131361805;

        public static int PeanutsAccent_PinkLight = 2131361806;

        public static int PeanutsAccent_SilverDark = 2131361807;

        public static int PeanutsAccent_SilverLight = 2131361808;

        public static int PeanutsAccent_VioletDark = 2131361809;

        public static int PeanutsAccent_VioletLight = 2131361810;

        public static int PeanutsAccent_YellowDark = 2131361811;

        public static int PeanutsAccent_YellowLight = 2131361812;

        public static int PeanutsBars_Dark = 2131361813;

        public static int PeanutsBars_Light = 2131361814;

        public static int PeanutsColors_Aurora = 2131361815;

        public static int PeanutsColors_Black = 2131361816;

        public static int PeanutsColors_Classic = 2131361817;

        public static int PeanutsColors_Contours = 2131361818;

        public static int PeanutsColors_Frost = 2131361819;

        public static int PeanutsColors_GameArt = 2131361820;

        public static int PeanutsColors_Horizon = 2131361821;

        public static int PeanutsColors_Iridescent = 2131361822;

        public static int PeanutsColors_Monochrome = 2131361823;

        public static int PeanutsColors_Paper = 2131361824;

        public static int PeanutsColors_Winter = 2131361825;

        public static int PeanutsDrawer = 2131361826;

        public static int PeanutsDrawerReduced = 2131361827;

        public static int PeanutsGround_Charcoal = 2131361828;

        public static int PeanutsGround_Forest = 2131361829;

        public static int PeanutsGround_Light = 2131361830;

        public static int PeanutsGround_Midnight = 2131361831;

        public static int PeanutsIcon = 2131361832;

        public static int PeanutsIconMenu = 2131361833;

        public static int PeanutsIconOnBanana = 2131361834;

        public static int PeanutsIconQuiet = 2131361835;

        public static int PeanutsSheet = 2131361836;

        public static int PeanutsSheetReduced = 2131361837;

        public static int PeanutsSolidMenu = 2131361838;

        public static int PeanutsSolidRest = 2131361839;

        public static int PeanutsSolidSelected = 2131361840;

        public static int Theme_Banana = 2131361841;

        public static int Theme_Banana_Dialog = 2131361842;
    }

    public static final class xml {

        private xml() {}

        public static int data_extraction_rules = 2131427328;
    }
}
