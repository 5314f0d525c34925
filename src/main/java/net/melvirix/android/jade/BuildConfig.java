package net.melvirix.android.jade;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.melvirix.android.sanef.aventures";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "classicNoar";
  public static final int VERSION_CODE = 3096;
  public static final String VERSION_NAME = "0.3.96-classic-noar";
  public static final boolean DEMO = false;
  public static final boolean FILTER_LOCALE = true;
  public static final boolean REPORT_SESSION = true;
  public static final String FLAVOR_version = "classic";
  public static final String FLAVOR_augmented_reality = "noar";
}
