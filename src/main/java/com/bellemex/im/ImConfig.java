/*
 * Immutable IM connection settings, created only through Builder, which copies its values into
 * final fields at build(). host() derives both the HTTPS API base and the WSS socket URL from one
 * host name, while apiBaseUrl() and defaultWsUrl() override them one at a time. build() rejects an
 * API base that is null or lacks a trailing slash.
 */
package com.bellemex.im;

import com.bellemex.im.notify.ImNotificationConfig;
import com.bellemex.im.push.ImPushChannel;

public final class ImConfig {
    private final String apiBaseUrl;
    private final String defaultWsUrl;
    private final String appId;
    private final boolean enableLocalNotification;
    private final boolean debugLogging;
    private final ImNotificationConfig notification;
    private final ImPushChannel pushChannel;
    private final ImTokenProvider tokenProvider;

    private ImConfig(Builder builder) {
        apiBaseUrl = builder.apiBaseUrl;
        defaultWsUrl = builder.defaultWsUrl;
        appId = builder.appId;
        enableLocalNotification = builder.enableLocalNotification;
        debugLogging = builder.debugLogging;
        notification = builder.notification;
        pushChannel = builder.pushChannel;
        tokenProvider = builder.tokenProvider;
    }

    public String apiBaseUrl() {
        return apiBaseUrl;
    }

    public String defaultWsUrl() {
        return defaultWsUrl;
    }

    public String appId() {
        return appId;
    }

    public boolean enableLocalNotification() {
        return enableLocalNotification;
    }

    public boolean debugLogging() {
        return debugLogging;
    }

    public ImNotificationConfig notification() {
        return notification;
    }

    public ImPushChannel pushChannel() {
        return pushChannel;
    }

    public ImTokenProvider tokenProvider() {
        return tokenProvider;
    }

    public static final class Builder {
        private String apiBaseUrl = BuildConfig.DEFAULT_API_BASE_URL;
        private String defaultWsUrl = BuildConfig.DEFAULT_WS_URL;
        private String appId;
        private boolean enableLocalNotification = true;
        /**
         * Defaults come from BuildConfig, which reads the two URLs from system properties.
         */
        private boolean debugLogging = BuildConfig.DEBUG;
        private ImNotificationConfig notification;
        private ImPushChannel pushChannel;
        private ImTokenProvider tokenProvider;
        /**
         * Set when a non-null WebSocket URL was given explicitly, so host() leaves that URL alone;
         * passing null clears it and lets host() derive the URL again.
         */
        private boolean explicitWsUrl;

        /**
         * 服务器地址，自动构建所有 URL。
         * 例如 host("im.example.com")
         * → API:    https://im.example.com/api/v1/
         * → WS:     wss://im.example.com/ws
         */
        public Builder host(String host) {
            String h = host.replaceAll("^https?://", "").replaceAll("/+$", "");
            // host() always overwrites the API base, so apiBaseUrl() must be called after host()
            // to take effect.
            apiBaseUrl = "https://" + h + "/api/v1/";
            if (!explicitWsUrl) defaultWsUrl = "wss://" + h + "/ws";
            return this;
        }

        /** 单独设置 API 地址。必须以 / 结尾，例如：http://host/api/v1/ */
        public Builder apiBaseUrl(String url) { this.apiBaseUrl = url; return this; }

        /** 单独设置 WebSocket 地址 */
        public Builder defaultWsUrl(String url) {
            this.defaultWsUrl = url;
            this.explicitWsUrl = url != null;
            return this;
        }

        /** 设置应用 ID */
        public Builder appId(String appId) { this.appId = appId; return this; }

        public Builder enableLocalNotification(boolean value) { this.enableLocalNotification = value; return this; }
        public Builder debugLogging(boolean value) { this.debugLogging = value; return this; }
        public Builder notification(ImNotificationConfig config) { this.notification = config; return this; }
        public Builder pushChannel(ImPushChannel pushChannel) { this.pushChannel = pushChannel; return this; }
        public Builder tokenProvider(ImTokenProvider tokenProvider) { this.tokenProvider = tokenProvider; return this; }

        public ImConfig build() {
            // Only the API base is validated; appId, notification, pushChannel, tokenProvider and
            // the socket URL may still be null.
            if (apiBaseUrl == null || !apiBaseUrl.endsWith("/")) {
                throw new IllegalArgumentException(
                        "apiBaseUrl must end with '/' — use host() for automatic setup");
            }
            return new ImConfig(this);
        }
    }
}
