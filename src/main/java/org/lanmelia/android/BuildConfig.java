package org.lanmelia.android;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "org.lanmelia.android";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
    public static final String BUILD_COMMIT = "943838d84568";
    public static final String BUILD_COMMIT_FULL = "943838d845686e2052ee254b327f972105192201";
}
