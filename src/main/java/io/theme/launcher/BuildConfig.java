package io.theme.launcher;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jala.cute.rabbit.launcher";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cuterabbit";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  public static final String AP = "202532680";
}
