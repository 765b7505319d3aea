package ru.cynozo.mobile;

/**
 * Resource identifiers for the application.
 */
public final class R {
    private R() {}

    public static final class anim {
        private anim() {}
        public static int widget_fade_in = 2130772012;
        public static int widget_fade_out = 2130772013;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099758;
        public static int notification_accent = 2131100584;
        public static int sr_widget_accent = 2131100601;
        public static int sr_widget_bg = 2131100602;
        public static int sr_widget_line = 2131100603;
        public static int sr_widget_muted = 2131100604;
        public static int sr_widget_text = 2131100605;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131230892;
        public static int ic_launcher_foreground = 2131230893;
        public static int ic_stat_cynozo = 2131230903;
        public static int splash = 2131230979;
        public static int sport_widget_background = 2131230980;
        public static int sport_widget_dark = 2131230981;
        public static int sport_widget_light = 2131230982;
        public static int widget_ambient_a = 2131230986;
        public static int widget_ambient_b = 2131230987;
        public static int widget_panel_dark = 2131230988;
        public static int widget_panel_light = 2131230989;
        public static int widget_preview_compact = 2131230990;
        public static int widget_preview_full = 2131230991;
        public static int widget_settings_gear = 2131230992;
    }

    public static final class id {
        private id() {}
        public static int widget_empty_background = 2131296772;
        public static int widget_footer = 2131296773;
        public static int widget_heading = 2131296774;
        public static int widget_hidden = 2131296775;
        public static int widget_last_date = 2131296776;
        public static int widget_last_date_badge = 2131296777;
        public static int widget_last_label = 2131296778;
        public static int widget_last_panel = 2131296779;
        public static int widget_last_score = 2131296780;
        public static int widget_last_time = 2131296781;
        public static int widget_last_title = 2131296782;
        public static int widget_logo = 2131296783;
        public static int widget_next_date = 2131296784;
        public static int widget_next_date_badge = 2131296785;
        public static int widget_next_label = 2131296786;
        public static int widget_next_panel = 2131296787;
        public static int widget_next_time = 2131296788;
        public static int widget_next_title = 2131296789;
        public static int widget_refresh = 2131296790;
        public static int widget_root = 2131296791;
        public static int widget_settings = 2131296792;
        public static int widget_stream = 2131296793;
        public static int widget_team = 2131296794;
        public static int widget_updated = 2131296795;
        public static int widget_venue = 2131296796;
        public static int widget_venue_background = 2131296797;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492893;
        public static int sport_compact_widget = 2131492979;
        public static int sport_hidden_widget = 2131492980;
        public static int sport_team_widget = 2131492981;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class raw {
        private raw() {}
        public static int cynozo_mobile_signal = 2131755009;
        public static int cynozo_signal = 2131755010;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131820572;
        public static int custom_url_scheme = 2131820609;
        public static int gcm_defaultSenderId = 2131820624;
        public static int google_api_key = 2131820628;
        public static int google_app_id = 2131820629;
        public static int google_crash_reporting_api_key = 2131820630;
        public static int google_storage_bucket = 2131820631;
        public static int package_name = 2131820743;
        public static int project_id = 2131820749;
        public static int title_activity_main = 2131820758;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131886091;
        public static int AppTheme_NoActionBar = 2131886093;
        public static int AppTheme_NoActionBarLaunch = 2131886094;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2132017152;
        public static int file_paths = 2132017153;
        public static int sport_compact_widget_info = 2132017158;
        public static int sport_legacy_widget_info = 2132017159;
        public static int sport_team_widget_info = 2132017160;
    }
}
