package com.taltalio;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int appBackground = 0x7f06001f;
    public static int fullScreenNotificationBackground = 0x7f06009d;
    public static int notificationColor = 0x7f060341;
  }

  public static final class drawable {
    private drawable() {}

    public static int call = 0x7f080084;
    public static int full_screen_notification_launch_screen = 0x7f0800a3;
    public static int ic_action_name = 0x7f0800a6;
    public static int ic_stat_name = 0x7f0800b3;
    public static int images_defaultimage = 0x7f0800b4;
    public static int images_hybridmap = 0x7f0800b5;
    public static int images_landing_comtabeebcollaboratehealth = 0x7f0800b6;
    public static int images_landing_comtabeebreact = 0x7f0800b7;
    public static int images_landing_comtalonview = 0x7f0800b8;
    public static int images_logo_comtabeebcollaboratehealth = 0x7f0800b9;
    public static int images_logo_comtabeebreact = 0x7f0800ba;
    public static int images_logo_comtalonview = 0x7f0800bb;
    public static int images_mapimage = 0x7f0800bc;
    public static int images_satellitemap = 0x7f0800bd;
    public static int images_standardmap = 0x7f0800be;
    public static int img_logo = 0x7f0800bf;
    public static int launch_screen = 0x7f0800c0;
    public static int node_modules_reactnativecalendars_src_calendar_img_next = 0x7f0800fd;
    public static int node_modules_reactnativecalendars_src_calendar_img_previous = 0x7f0800fe;
    public static int node_modules_reactnativecalendars_src_img_down = 0x7f0800ff;
    public static int node_modules_reactnativecalendars_src_img_up = 0x7f080100;
    public static int node_modules_reactnativeratings_dist_images_airbnbstar = 0x7f080101;
    public static int node_modules_reactnativeratings_dist_images_airbnbstarselected = 0x7f080102;
    public static int node_modules_reactnativeratings_dist_images_bell = 0x7f080103;
    public static int node_modules_reactnativeratings_dist_images_heart = 0x7f080104;
    public static int node_modules_reactnativeratings_dist_images_rocket = 0x7f080105;
    public static int node_modules_reactnativeratings_dist_images_star = 0x7f080106;
    public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 0x7f080107;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f080108;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f080109;
    public static int node_modules_storybook_addonondevicecontrols_dist_components_colorpicker_resources_colorcircle = 0x7f08010a;
    public static int node_modules_storybook_addonondevicecontrols_dist_components_colorpicker_resources_hsv_triangle_mask = 0x7f08010b;
    public static int rn_edit_text_material = 0x7f080119;
    public static int src_components_health_modules_healthauthorization_components_signinwithgoogle_signinwithgoogle = 0x7f08011a;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0044;
    public static int react_native_inspector_proxy_port = 0x7f0a0045;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_background = 0x7f0e0001;
    public static int ic_launcher_foreground = 0x7f0e0002;
    public static int ic_launcher_round = 0x7f0e0003;
    public static int ic_notification = 0x7f0e0004;
  }

  public static final class raw {
    private raw() {}

    public static int audio_notification = 0x7f100014;
    public static int call = 0x7f100015;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001d;
    public static int com_crashlytics_android_build_id = 0x7f110044;
    public static int default_notification_channel_id = 0x7f11005b;
    public static int firebase_database_url = 0x7f11006c;
    public static int gcm_defaultSenderId = 0x7f11006d;
    public static int google_api_key = 0x7f110071;
    public static int google_app_id = 0x7f110072;
    public static int google_crash_reporting_api_key = 0x7f110073;
    public static int google_storage_bucket = 0x7f110074;
    public static int project_id = 0x7f1100e8;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000b;
    public static int FullScreenNotificationTheme = 0x7f120123;
    public static int SplashTheme = 0x7f120198;
  }
}
