package com.teldato.zlivesignals;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.teldato.zlivesignals";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "noStripe";
    public static final int VERSION_CODE = 29;
    public static final String VERSION_NAME = "1.4";
}
