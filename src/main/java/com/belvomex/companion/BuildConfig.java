package com.belvomex.companion;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belvomex.companion";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 304010011;
  public static final String VERSION_NAME = "3.4.1";
  public static final String APP_SDK_APPKEY = "YOUR_APP_SDK_APPKEY";
  public static final String DEVELOPER_ID = "YOUR_DEVELOPER_ID";
}
