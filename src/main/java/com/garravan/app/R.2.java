package com.garravan.app;

public final class R {
    private R() {}

    public static final class color {
        public static int garravan_alarm_bg               = 2131034169;
        public static int garravan_alarm_dismiss_bg       = 2131034170;
        public static int garravan_alarm_dismiss_text     = 2131034171;
        public static int garravan_alarm_muted            = 2131034172;
        public static int garravan_alarm_snooze_bg        = 2131034173;
        public static int garravan_alarm_text             = 2131034174;
        public static int garravan_notification           = 2131034175;
        public static int ic_launcher_background         = 2131034186;
        private color() {}
    }

    public static final class drawable {
        public static int ic_garravan_status              = 2131165301;
        public static int ic_launcher_background         = 2131165302;
        public static int ic_launcher_foreground         = 2131165303;
        public static int splash                         = 2131165319;
        private drawable() {}
    }

    public static final class id {
        public static int alarmClock        = 2131230781;
        public static int alarmDateLine     = 2131230782;
        public static int alarmLabel        = 2131230783;
        public static int btnDismiss        = 2131230792;
        public static int btnSnooze         = 2131230793;
        private id() {}
    }

    public static final class layout {
        public static int activity_alarm    = 2131427356;
        public static int activity_main     = 2131427357;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher            = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round      = 2131492866;
        private mipmap() {}
    }

    public static final class raw {
        public static int arpeggio    = 2131558400;
        public static int beep        = 2131558401;
        public static int chime       = 2131558402;
        public static int classic     = 2131558403;
        public static int cuckoo      = 2131558404;
        public static int marimba     = 2131558406;
        public static int mellow      = 2131558407;
        public static int morning     = 2131558408;
        public static int radar       = 2131558409;
        public static int siren       = 2131558410;
        private raw() {}
    }

    public static final class string {
        public static int app_name                       = 2131623964;
        public static int custom_url_scheme              = 2131623990;
        public static int gcm_defaultSenderId            = 2131623992;
        public static int google_api_key                 = 2131623993;
        public static int google_app_id                  = 2131623994;
        public static int google_crash_reporting_api_key = 2131623995;
        public static int google_storage_bucket          = 2131623996;
        public static int package_name                   = 2131623999;
        public static int project_id                     = 2131624000;
        public static int title_activity_main            = 2131624003;
        private string() {}
    }

    public static final class style {
        public static int AppTheme                       = 2131689477;
        public static int AppTheme_NoActionBar           = 2131689478;
        public static int AppTheme_NoActionBarLaunch     = 2131689479;
        public static int Theme_Garravan_Alarm            = 2131689748;
        private style() {}
    }

    public static final class xml {
        public static int config        = 2131820544;
        public static int file_paths    = 2131820545;
        private xml() {}
    }
}
