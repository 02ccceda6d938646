package sg.ixrolor.singabus;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "sg.ixrolor.singabus";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.17";
  public static final int VERSION_CODE = 37;
}
