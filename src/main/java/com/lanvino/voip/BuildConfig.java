package com.lanvino.voip;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.genband.serviceprovider.voip";
  public static final String BUILD_TYPE = "releaseUnsigned";
  public static final String FLAVOR = "branded";
  public static final int VERSION_CODE = 906;
  public static final String VERSION_NAME = "6.4.2.2";
      public static final String MODULE_NAME = "sip_client";
      public static final String SVN_BRANCH = "brace_ce_v6_4_2";
      public static final int SVN_VERSION = 128860;
}
