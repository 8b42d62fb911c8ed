package com.garravan.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int garravan_alarm_bg = 2131034173;
    public static int garravan_alarm_dismiss_bg = 2131034174;
    public static int garravan_alarm_dismiss_text = 2131034175;
    public static int garravan_alarm_muted = 2131034176;
    public static int garravan_alarm_snooze_bg = 2131034177;
    public static int garravan_alarm_text = 2131034178;
    public static int garravan_notification = 2131034179;
    public static int ic_launcher_background = 2131034190;
  }

  public static final class drawable {
    private drawable() {}

    public static int bell = 2131165264;
    public static int clock = 2131165273;
    public static int hourglass = 2131165297;
    public static int ic_garravan_status = 2131165304;
    public static int ic_launcher_background = 2131165305;
    public static int ic_launcher_foreground = 2131165306;
    public static int parchment = 2131165322;
    public static int pot = 2131165323;
    public static int splash = 2131165324;
    public static int widget_bg = 2131165328;
    public static int widget_pill_off = 2131165329;
    public static int widget_pill_on = 2131165330;
    public static int widget_rail_amber = 2131165331;
    public static int widget_rail_blue = 2131165332;
    public static int widget_rail_lav = 2131165333;
  }

  public static final class id {
    private id() {}

    public static int alarmClock = 2131230781;
    public static int alarmDateLine = 2131230782;
    public static int alarmLabel = 2131230783;
    public static int btnDismiss = 2131230798;
    public static int btnSnooze = 2131230799;
    public static int cal_day = 2131230801;
    public static int cal_week = 2131230802;
    public static int card_0 = 2131230803;
    public static int card_1 = 2131230804;
    public static int card_10 = 2131230805;
    public static int card_11 = 2131230806;
    public static int card_12 = 2131230807;
    public static int card_13 = 2131230808;
    public static int card_2 = 2131230809;
    public static int card_3 = 2131230810;
    public static int card_4 = 2131230811;
    public static int card_5 = 2131230812;
    public static int card_6 = 2131230813;
    public static int card_7 = 2131230814;
    public static int card_8 = 2131230815;
    public static int card_9 = 2131230816;
    public static int media_buttons = 2131230867;
    public static int media_ff = 2131230868;
    public static int media_next = 2131230869;
    public static int media_pp = 2131230870;
    public static int media_prev = 2131230871;
    public static int media_rew = 2131230872;
    public static int media_row = 2131230873;
    public static int media_title = 2131230874;
    public static int row_0 = 2131230895;
    public static int row_1 = 2131230896;
    public static int row_10 = 2131230897;
    public static int row_11 = 2131230898;
    public static int row_12 = 2131230899;
    public static int row_13 = 2131230900;
    public static int row_2 = 2131230901;
    public static int row_3 = 2131230902;
    public static int row_4 = 2131230903;
    public static int row_5 = 2131230904;
    public static int row_6 = 2131230905;
    public static int row_7 = 2131230906;
    public static int row_8 = 2131230907;
    public static int row_9 = 2131230908;
    public static int weather_col = 2131230976;
    public static int widget_clock = 2131230979;
    public static int widget_count = 2131230980;
    public static int widget_date = 2131230981;
    public static int widget_footer = 2131230982;
    public static int widget_header = 2131230983;
    public static int widget_icon = 2131230984;
    public static int widget_rail = 2131230985;
    public static int widget_root = 2131230986;
    public static int widget_title = 2131230987;
    public static int widget_weather_fc = 2131230988;
    public static int widget_weather_now = 2131230989;
  }

  public static final class layout {
    private layout() {}

    public static int activity_alarm = 2131427356;
    public static int activity_main = 2131427357;
    public static int widget_calendar = 2131427377;
    public static int widget_cards = 2131427378;
    public static int widget_datetime = 2131427379;
    public static int widget_list = 2131427380;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_round = 2131492866;
  }

  public static final class raw {
    private raw() {}

    public static int arpeggio = 2131558400;
    public static int beep = 2131558401;
    public static int chime = 2131558402;
    public static int classic = 2131558403;
    public static int cuckoo = 2131558404;
    public static int marimba = 2131558406;
    public static int mellow = 2131558407;
    public static int morning = 2131558408;
    public static int radar = 2131558409;
    public static int siren = 2131558410;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623964;
    public static int custom_url_scheme = 2131623993;
    public static int gcm_defaultSenderId = 2131624001;
    public static int google_api_key = 2131624002;
    public static int google_app_id = 2131624003;
    public static int google_crash_reporting_api_key = 2131624004;
    public static int google_storage_bucket = 2131624005;
    public static int package_name = 2131624070;
    public static int project_id = 2131624071;
    public static int title_activity_main = 2131624080;
    public static int widget_calendar_desc = 2131624083;
    public static int widget_calendar_label = 2131624084;
    public static int widget_datetime_desc = 2131624085;
    public static int widget_datetime_label = 2131624086;
    public static int widget_empty = 2131624087;
    public static int widget_media_grant = 2131624088;
    public static int widget_projects_desc = 2131624089;
    public static int widget_projects_label = 2131624090;
    public static int widget_tap_refresh = 2131624091;
    public static int widget_tasks_desc = 2131624092;
    public static int widget_tasks_label = 2131624093;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131689477;
    public static int AppTheme_NoActionBar = 2131689478;
    public static int AppTheme_NoActionBarLaunch = 2131689479;
    public static int DcWidgetCard = 2131689643;
    public static int DcWidgetRow = 2131689644;
    public static int Theme_Garravan_Alarm = 2131689754;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2131820544;
    public static int file_paths = 2131820545;
    public static int widget_calendar_info = 2131820547;
    public static int widget_datetime_info = 2131820548;
    public static int widget_projects_info = 2131820549;
    public static int widget_tasks_info = 2131820550;
  }
}
