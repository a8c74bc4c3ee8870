package com.mivania.gcd;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean ENABLE_DEBUG = false;
  public static final String APPLICATION_ID = "com.mivania.gcd";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Baidu";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.0.3";
  public static final String ADInfo = "ewogICJncHNNb2RlIjogdHJ1ZSwKICAiYmFpZHUiOiB7CiAgICAiYXBwaWQiOiAiZTRhYzNiYTUiLAogICAgImJhbm5lcmlkIjogIjI4OTYwODUiLAogICAgImluc3RsaWQiOiAiMjg5NjA4NiIsCiAgICAic3BsYXNoaWQiOiAiMjg5NjA4OCIsCiAgICAiaW5jaGluYSI6IHRydWUKICB9Cn0K";
  public static final String ChannelID = "Baidu";
}
