package com.pribevel.wechatrestore.ui;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.wywl.zphf_wx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "zhuren10";
  public static final int VERSION_CODE = 7031;
  public static final String VERSION_NAME = "7031";
}
