package com.mivania.saudio;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final boolean ENABLE_DEBUG = false;
  public static final String APPLICATION_ID = "com.mivania.saudio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "most";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.1";
}
