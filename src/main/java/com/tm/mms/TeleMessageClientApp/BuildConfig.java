package com.tm.mms.TeleMessageClientApp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tm.mms.TeleMessageClientApp.clalit";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "clalit";
  public static final int VERSION_CODE = 34514;
  public static final String VERSION_NAME = "3.45.14";
}
