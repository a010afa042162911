package com.quabenex.app;

public final class R {
  private R() {}

  public static final class color {
    public static int colorAccent = 0x7f05002b;
    public static int colorPrimary = 0x7f05002c;
    public static int colorPrimaryDark = 0x7f05002d;
    public static int ic_launcher_bg_amber = 0x7f050038;
    public static int ic_launcher_bg_azure = 0x7f050039;
    public static int ic_launcher_bg_emerald = 0x7f05003a;
    public static int ic_launcher_bg_graphite = 0x7f05003b;
    public static int ic_launcher_bg_indigo = 0x7f05003c;
    public static int ic_launcher_bg_orchid = 0x7f05003d;
    public static int ic_launcher_bg_rose = 0x7f05003e;
    public static int ic_launcher_bg_teal = 0x7f05003f;
    public static int ic_launcher_bg_violet = 0x7f050040;
    public static int waveBg = 0x7f050066;
    public static int waveSplash = 0x7f050067;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_field_amber = 0x7f070068;
    public static int ic_launcher_field_azure = 0x7f070069;
    public static int ic_launcher_field_emerald = 0x7f07006a;
    public static int ic_launcher_field_graphite = 0x7f07006b;
    public static int ic_launcher_field_indigo = 0x7f07006c;
    public static int ic_launcher_field_orchid = 0x7f07006d;
    public static int ic_launcher_field_rose = 0x7f07006e;
    public static int ic_launcher_field_teal = 0x7f07006f;
    public static int ic_launcher_field_violet = 0x7f070070;
    public static int ic_launcher_foreground = 0x7f070071;
    public static int ic_launcher_monochrome = 0x7f070072;
    public static int ic_shortcut_favorites = 0x7f070073;
    public static int ic_shortcut_recent = 0x7f070074;
    public static int ic_shortcut_shuffle = 0x7f070075;
    public static int splash = 0x7f0700d0;
    public static int splash_disc = 0x7f0700d1;
    public static int splash_logo = 0x7f0700d2;

    private drawable() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_amber = 0x7f0c0001;
    public static int ic_launcher_amber_round = 0x7f0c0002;
    public static int ic_launcher_azure = 0x7f0c0003;
    public static int ic_launcher_azure_round = 0x7f0c0004;
    public static int ic_launcher_emerald = 0x7f0c0005;
    public static int ic_launcher_emerald_round = 0x7f0c0006;
    public static int ic_launcher_foreground = 0x7f0c0007;
    public static int ic_launcher_graphite = 0x7f0c0008;
    public static int ic_launcher_graphite_round = 0x7f0c0009;
    public static int ic_launcher_indigo = 0x7f0c000a;
    public static int ic_launcher_indigo_round = 0x7f0c000b;
    public static int ic_launcher_orchid = 0x7f0c000c;
    public static int ic_launcher_orchid_round = 0x7f0c000d;
    public static int ic_launcher_rose = 0x7f0c000e;
    public static int ic_launcher_rose_round = 0x7f0c000f;
    public static int ic_launcher_round = 0x7f0c0010;
    public static int ic_launcher_teal = 0x7f0c0011;
    public static int ic_launcher_teal_round = 0x7f0c0012;
    public static int ic_launcher_violet = 0x7f0c0013;
    public static int ic_launcher_violet_round = 0x7f0c0014;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;
    public static int custom_url_scheme = 0x7f0d0024;
    public static int package_name = 0x7f0d0047;
    public static int shortcut_favorites_long = 0x7f0d0049;
    public static int shortcut_favorites_short = 0x7f0d004a;
    public static int shortcut_recent_long = 0x7f0d004b;
    public static int shortcut_recent_short = 0x7f0d004c;
    public static int shortcut_shuffle_long = 0x7f0d004d;
    public static int shortcut_shuffle_short = 0x7f0d004e;
    public static int title_activity_main = 0x7f0d0050;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0e0005;
    public static int AppTheme_NoActionBar = 0x7f0e0006;
    public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f100000;
    public static int config = 0x7f100001;
    public static int data_extraction_rules = 0x7f100002;
    public static int file_paths = 0x7f100003;
    public static int network_security_config = 0x7f100004;
    public static int shortcuts = 0x7f100005;

    private xml() {}
  }
}
