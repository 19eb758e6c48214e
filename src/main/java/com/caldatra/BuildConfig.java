package com.caldatra;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.caldatra";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 55;
    public static final String VERSION_NAME = "3.2.220511";
}
