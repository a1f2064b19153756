package com.welnemex.application.chroma;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welnemex.inspire.measurecolor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "measureColor";
  public static final int VERSION_CODE = 70303;
  public static final String VERSION_NAME = "7.3.3";
  public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
  public static final String api_access_key = "YOUR_API_ACCESS_KEY";
  public static final String vas_app_id = "YOUR_VAS_APP_ID";
  public static final String vas_client_id = "YOUR_VAS_CLIENT_ID";
}
