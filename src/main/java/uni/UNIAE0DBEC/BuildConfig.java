package uni.UNIAE0DBEC;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNIAE0DBEC";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2518;
  public static final String VERSION_NAME = "2.5.18";
}
