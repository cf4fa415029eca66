package com.lannera.point;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.std.fitness.point";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playFree";
  public static final int VERSION_CODE = 275;
  public static final String VERSION_NAME = "3.7.1";
}
