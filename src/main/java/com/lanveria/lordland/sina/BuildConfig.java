package com.lanveria.lordland.sina;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanveria.lordlandnew.uc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "uc";
  public static final int VERSION_CODE = 1817;
  public static final String VERSION_NAME = "8.1.7";
}
