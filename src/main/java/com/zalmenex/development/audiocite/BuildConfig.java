package com.zalmenex.development.audiocite;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalmenex.development.audiocite";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.6.4";
  public static final int VERSION_CODE = 43;
}
