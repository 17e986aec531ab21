package com.ralronia.aegis;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String LIBRARY_PACKAGE_NAME = "com.ralronia.aegis";

  public static final String BUILD_TYPE = "release";

  public static final String VDO_VERSION_NAME = "1.28.9";

  public static final int VDO_VERSION_CODE = 130;

  public static final String BASE_URL_DEV = "https://dev.ralronia.com";

  public static final String BASE_URL_META = "https://meta.ralronia.com";

  public static final String MEDIA3_VERSION = "1.4.1";
}
