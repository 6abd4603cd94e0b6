package com.sollario.reader_sdk;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.sollario.reader_sdk";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 10301;
  public static final String VERSION_NAME = "1.3.1";
  public static final String PDFTRON_LICENSE_KEY = "${PDFTRON_LICENSE_KEY}";
}
