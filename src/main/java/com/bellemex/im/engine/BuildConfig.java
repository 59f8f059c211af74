package com.bellemex.im.engine;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.bellemex.im.engine";
    public static final String BUILD_TYPE = "release";
    public static final String DEFAULT_API_BASE_URL = System.getProperty("im.api", "http://127.0.0.1:18090/api/v1/");
    public static final String DEFAULT_WS_URL = System.getProperty("im.ws", "ws://127.0.0.1:5200");
    public static final String PRODUCT_ID = "egg-e3d";
    public static final String PRODUCT_NAME = "EGG-E3D";

}
