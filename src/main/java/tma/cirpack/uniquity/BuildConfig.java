package tma.cirpack.uniquity;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ro.gts.uniquity";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 101102;
  public static final String VERSION_NAME = "1.0.110";
}
