package com.jalberix.wiatag;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.tracker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wiatag_wialonHosting_whiteLabel_comExampleTracker";
  public static final int VERSION_CODE = 1389;
  public static final String VERSION_NAME = "3.0.19.1389";
  public static final String AUTH_URL = "http://app.tracker.example";
  public static final String CUSTOM_SDK_URL = "https://hst-api.wialon.com";
  public static final String PUSH_SENDER_ID = "YOUR_PUSH_SENDER_ID";
  public static final String HELP_URL = "http://www.tracker.example";
  public static final String CONTACT_EMAIL = "support@tracker.example";
  public static final String ASSOCIATED_DOMAIN = "https://links.tracker.example";
  public static final String SEND_LOGS_EMAIL = "support@tracker.example";
  public static final String CUSTOM_HOST = "203.0.113.10";
  public static final String CUSTOM_PORT = "20963";
  public static final boolean IS_WHITELABEL = true;
}
