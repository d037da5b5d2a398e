package com.evvolin.fm;

public final class R {

  private R() {}

  public static final class array {

    public static int com_google_android_gms_fonts_certs=0x7f010000;

    public static int com_google_android_gms_fonts_certs_dev=0x7f010001;

    public static int com_google_android_gms_fonts_certs_prod=0x7f010002;

    private array() {}
  }

  public static final class drawable {

    public static int og=0x7f05001d;

    public static int wm=0x7f05001e;

    private drawable() {}
  }

  public static final class string {

    public static int app_name=0x7f090001;

    private string() {}
  }

  public static final class style {

    public static int Theme_MixerFM=0x7f0a000d;

    private style() {}
  }
}
