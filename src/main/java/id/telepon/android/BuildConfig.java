package id.telepon.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "id.telepon.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "aV5";
    public static final int VERSION_CODE = 187;
    public static final String VERSION_NAME = "0.1.87";
}
