package com.solralix.mobileapp;

public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static int blue = 2131099682;
    public static int colorAccent = 2131099701;
    public static int colorPrimary = 2131099702;
    public static int colorPrimaryDark = 2131099703;
    public static int ic_launcher_background = 2131099765;

  }

  public static final class drawable {

    private drawable() {}

    public static int ic_arrow_left = 2131230887;
    public static int ic_launcher_background = 2131230899;
    public static int ic_launcher_foreground = 2131230900;
    public static int ic_push_icon = 2131230912;
    public static int ic_splash = 2131230914;
    public static int ic_splash_icon = 2131230915;
    public static int notify = 2131230990;
    public static int rounded_light_background = 2131230994;

  }

  public static final class layout {

    private layout() {}

    public static int activity_main = 2131492894;

  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 2131623937;
    public static int ic_launcher_foreground = 2131623938;
    public static int ic_launcher_round = 2131623939;

  }

  public static final class string {

    private string() {}

    public static int app_name = 2131820574;
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131820593;
    public static int custom_url_scheme = 2131820614;
    public static int default_web_client_id = 2131820616;
    public static int firebase_database_url = 2131820635;
    public static int gcm_defaultSenderId = 2131820636;
    public static int google_api_key = 2131820640;
    public static int google_app_id = 2131820641;
    public static int google_crash_reporting_api_key = 2131820642;
    public static int google_storage_bucket = 2131820643;
    public static int package_name = 2131820755;
    public static int project_id = 2131820761;
    public static int title_activity_main = 2131820771;

  }

  public static final class style {

    private style() {}

    public static int AppTheme = 2131886091;
    public static int Theme_App_Starting = 2131886686;

  }

  public static final class xml {

    private xml() {}

    public static int config = 2132017152;
    public static int file_paths = 2132017153;

  }
}
