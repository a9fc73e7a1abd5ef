package pro.daltatro.daltatro_avto_n_demo;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "pro.daltatro.daltatro_avto_n_demo";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "1.4.5";

  public static final int VERSION_CODE = 5;
}
