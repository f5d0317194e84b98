package com.quabevan.ferro_flint;

public final class R {
  private R() {}

  public static final class drawable {
    public static int launch_background = 2131165285;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 2131558400;
    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131623964;
    private string() {}
  }

  public static final class style {
    public static int LaunchTheme = 2131689634;
    public static int NormalTheme = 2131689635;
    private style() {}
  }
}
