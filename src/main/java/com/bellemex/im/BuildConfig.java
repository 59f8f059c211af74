package com.bellemex.im;

/**
 * BuildConfig 用于定义构建时的变量和常量。
 * 注意：这是一个final类，不应该被继承或修改。
 */
public final class BuildConfig {
    // 定义默认的API基础URL。
    public static final String DEFAULT_API_BASE_URL = System.getProperty("im.api", "http://127.0.0.1:18090/api/v1/");

    // 定义默认的WebSocket URL。
    public static final String DEFAULT_WS_URL = System.getProperty("im.ws", "ws://127.0.0.1:5200");

    public static final String BUILD_TYPE = "release";

    public static final String LIBRARY_PACKAGE_NAME = "com.bellemex.im";

    /**
     * 是否处于调试模式。
     * 默认为false。
     */
    public static final boolean DEBUG = false;

    public static final String PRODUCT_ID = "egg-e3d";

    public static final String PRODUCT_NAME = "EGG-E3D";
}
