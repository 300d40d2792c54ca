package com.evralia.recipes;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evralia.recipes";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.8";
  public static final int VERSION_CODE = 17;
}
