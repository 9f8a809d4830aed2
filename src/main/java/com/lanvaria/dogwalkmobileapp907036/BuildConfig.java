package com.lanvaria.dogwalkmobileapp907036;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.lanvaria.dogwalkmobileapp907036";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 380;

  public static final String VERSION_NAME = "4.4.8";
}
