package com.telravik.mobile.auth;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telravik.mobile.auth";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "6.1.0";
  public static final String CLIENT_TELEMETRY_SDK_VERSION = "6.1.0.19";
  public static final String AUTH_URL_FORMAT = "%1$sflow/%2$s.app?code_verifier=%3$s";
  public static final String GEOIP_SERVICE_URL_GLOBAL = "https://account.battle.net/geoip";
  public static final String GEOIP_SERVICE_URL_CN = "https://account.battlenet.com.cn/geoip";
}
