package com.lanvino.common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lanvino.common";
  public static final String BUILD_TYPE = "releaseUnsigned";
  public static final String FLAVOR = "branded";
  public static final String SVN_BRANCH = "brace_ce_v6_4_2";
  public static final int SVN_VERSION = 128860;
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String MODULE_NAME = "common";
}
