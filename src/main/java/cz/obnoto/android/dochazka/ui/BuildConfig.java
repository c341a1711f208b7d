package cz.obnoto.android.dochazka.ui;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cz.obnoto.android.dochazka.ui";
  public static final String BUILD_TYPE = "release";
  // Fields from default config.
  public static final int VERSION_CODE = 301969;
  public static final String VERSION_NAME = "3.1.96";
}
