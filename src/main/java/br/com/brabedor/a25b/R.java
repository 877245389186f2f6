package br.com.brabedor.a25b;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int fullscreenBackgroundColor = 2130969142;
        public static final int fullscreenTextColor = 2130969143;

        private attr() {
        }
    }

    public static final class color {
        public static final int black_overlay = 2131099681;
        public static final int colorAccent = 2131099696;
        public static final int colorPrimary = 2131099697;
        public static final int colorPrimaryDark = 2131099698;
        public static final int ic_launcher_background = 2131099754;
        public static final int white_overlay = 2131100437;

        private color() {
        }
    }

    public static final class drawable {
        public static final int bg_h = 2131230841;
        public static final int bg_v = 2131230842;
        public static final int html = 2131230937;
        public static final int ic_launcher_background = 2131230949;
        public static final int ic_launcher_foreground = 2131230950;
        public static final int interact = 2131230960;
        public static final int logo_b = 2131230961;
        public static final int logo_g = 2131230962;
        public static final int pdf = 2131231035;
        public static final int platform = 2131231042;
        public static final int player = 2131231043;

        private drawable() {
        }
    }

    public static final class id {
        public static final int activation_controls = 2131361862;
        public static final int autoplayContainer = 2131361883;
        public static final int btexit = 2131361895;
        public static final int btna = 2131361896;
        public static final int btnh = 2131361897;
        public static final int btni = 2131361898;
        public static final int btnp = 2131361899;
        public static final int btns = 2131361900;
        public static final int htmlPageContainer = 2131362082;
        public static final int img_messages = 2131362090;
        public static final int img_sub_messages = 2131362091;
        public static final int linearLayout = 2131362114;
        public static final int logoImageView = 2131362118;
        public static final int mainContainer = 2131362121;
        public static final int pdfMainContainer = 2131362238;
        public static final int pdfView = 2131362239;
        public static final int settings = 2131362293;
        public static final int slideImageView = 2131362304;
        public static final int slideMainLayout = 2131362305;
        public static final int slideRecyclerView = 2131362306;
        public static final int text_messages = 2131362365;
        public static final int text_sub_messages = 2131362366;
        public static final int video_content = 2131362400;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_autoplay = 2131558428;
        public static final int activity_fullscreen = 2131558429;
        public static final int activity_htmlpage = 2131558430;
        public static final int activity_interactive = 2131558431;
        public static final int activity_pdfpage = 2131558433;
        public static final int fragment_activation = 2131558461;
        public static final int settings_activity = 2131558554;
        public static final int slide_item = 2131558555;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131755008;
        public static final int ic_launcher_round = 2131755009;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int awsconfiguration = 2131886080;
        public static final int dtotens = 2131886081;
        public static final int htotens = 2131886082;
        public static final int page_offline = 2131886083;
        public static final int vtotens = 2131886084;

        private raw() {
        }
    }

    public static final class string {
        public static final int CREATE_ERRORS = 2131951616;
        public static final int CREATE_TICKETS = 2131951617;
        public static final int DROP_ERRORS = 2131951618;
        public static final int DROP_TICKETS = 2131951619;
        public static final int ERRORS = 2131951620;
        public static final int TICKETS = 2131951621;
        public static final int app_name = 2131951650;
        public static final int app_version = 2131951651;
        public static final int btnhtml = 2131951659;
        public static final int btninter = 2131951660;
        public static final int btnpdf = 2131951661;
        public static final int btnpexit = 2131951662;
        public static final int btnplayer = 2131951663;
        public static final int btnpsetup = 2131951664;
        public static final int empty_msg = 2131951684;
        public static final int html_header = 2131951749;
        public static final int mode_player_bgvideo = 2131951801;
        public static final int mode_player_bgvideo_off = 2131951802;
        public static final int mode_player_bgvideo_on = 2131951803;
        public static final int mode_player_img = 2131951804;
        public static final int mode_player_img_off = 2131951805;
        public static final int mode_player_img_on = 2131951806;
        public static final int mode_player_ticket = 2131951807;
        public static final int mode_player_ticket_off = 2131951808;
        public static final int mode_player_ticket_on = 2131951809;
        public static final int mode_player_transit = 2131951810;
        public static final int mode_player_vid = 2131951811;
        public static final int mode_player_vid_off = 2131951812;
        public static final int mode_player_vid_on = 2131951813;
        public static final int mode_player_volume = 2131951814;
        public static final int msg_0 = 2131951815;
        public static final int msg_1 = 2131951816;
        public static final int msg_2 = 2131951817;
        public static final int msg_3 = 2131951818;
        public static final int msg_4 = 2131951819;
        public static final int msg_5 = 2131951820;
        public static final int msg_6 = 2131951821;
        public static final int msg_7 = 2131951822;
        public static final int msg_8 = 2131951823;
        public static final int msg_9 = 2131951824;
        public static final int pdf_header = 2131951900;
        public static final int platform_api_endpoint = 2131951907;
        public static final int platform_app_endpoint = 2131951908;
        public static final int platform_header = 2131951909;
        public static final int platform_online = 2131951910;
        public static final int platform_online_off = 2131951911;
        public static final int platform_online_on = 2131951912;
        public static final int platform_telemetry = 2131951913;
        public static final int platform_telemetry_off = 2131951914;
        public static final int platform_telemetry_on = 2131951915;
        public static final int platform_use_ssl = 2131951916;
        public static final int platform_use_ssl_off = 2131951917;
        public static final int platform_use_ssl_on = 2131951918;
        public static final int player_device_id = 2131951919;
        public static final int player_dsp_bg = 2131951920;
        public static final int player_dsp_bg_off = 2131951921;
        public static final int player_dsp_bg_on = 2131951922;
        public static final int player_dsp_orient = 2131951923;
        public static final int player_dsp_orient_off = 2131951924;
        public static final int player_dsp_orient_on = 2131951925;
        public static final int player_firmware_version = 2131951926;
        public static final int player_header = 2131951927;
        public static final int player_mode = 2131951928;
        public static final int player_mode_off = 2131951929;
        public static final int player_mode_on = 2131951930;
        public static final int player_show_html = 2131951931;
        public static final int player_show_html_off = 2131951932;
        public static final int player_show_html_on = 2131951933;
        public static final int player_show_pdf = 2131951934;
        public static final int player_show_pdf_off = 2131951935;
        public static final int player_show_pdf_on = 2131951936;
        public static final int player_show_player = 2131951937;
        public static final int player_show_player_off = 2131951938;
        public static final int player_show_player_on = 2131951939;
        public static final int player_show_slide = 2131951940;
        public static final int player_show_slide_off = 2131951941;
        public static final int player_show_slide_on = 2131951942;
        public static final int player_version_title = 2131951943;
        public static final int settings_header = 2131951952;
        public static final int slide_header = 2131951956;

        private string() {
        }
    }

    public static final class style {
        public static final int FullscreenActionBarStyle = 2132017478;
        public static final int ThemeOverlay_PlayerBrabeDor_FullscreenContainer = 2132017972;
        public static final int Theme_PlayerBrabeDor = 2132017856;
        public static final int Theme_PlayerBrabeDor_Fullscreen = 2132017857;
        public static final int Widget_Theme_Tdspa25app_ActionBar_Fullscreen = 2132018357;
        public static final int Widget_Theme_Tdspa25app_ButtonBar_Fullscreen = 2132018358;

        private style() {
        }
    }

    public static final class styleable {
        public static final int FullscreenAttrs_fullscreenBackgroundColor = 0;
        public static final int FullscreenAttrs_fullscreenTextColor = 1;
        public static final int[] FullscreenAttrs = {2130969142, 2130969143};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2132148224;
        public static final int data_extraction_rules = 2132148225;
        public static final int html_preferences = 2132148226;
        public static final int interact_preferences = 2132148227;
        public static final int main_preferences = 2132148228;
        public static final int network_security_config = 2132148229;
        public static final int pdf_preferences = 2132148230;
        public static final int platform_preferences = 2132148231;
        public static final int player_preferences = 2132148232;

        private xml() {
        }
    }
}
