/*
 * Immutable notification style options built through Builder: small icon, accent colour, launch
 * and incoming-call activities, an optional incoming-call intent factory, an optional provider
 * hook and per-category switches. resolveIncomingCallIntent picks the full-screen call intent in a
 * fixed fallback order. isEnabled answers whether a category may post.
 */
package com.bellemex.im.notify;

import android.content.Context;
import android.content.Intent;

import java.util.EnumMap;
import java.util.Map;

/**
 * 通知样式配置:跳转 Activity Class + 小图标 + accent + 每类开关 + 可选定制 provider。
 *
 * <p>构建:{@link #defaults()} 或 {@link Builder}。
 */
public final class ImNotificationConfig {

    /**
     * Icon resource id; Builder leaves it 0 unless smallIcon is called.
     */
    private final int smallIcon;
    private final int accentColor;
    private final Class<?> launchActivity;
    private final Class<?> incomingCallActivity;
    private final IncomingCallIntentFactory incomingCallIntentFactory;
    private final ImNotificationProvider provider;
    /**
     * Per-category switches; a category with no entry counts as enabled.
     */
    private final Map<ImCategory, Boolean> enabled;

    private ImNotificationConfig(Builder b) {
        this.smallIcon = b.smallIcon;
        this.accentColor = b.accentColor;
        this.launchActivity = b.launchActivity;
        this.incomingCallActivity = b.incomingCallActivity;
        this.incomingCallIntentFactory = b.incomingCallIntentFactory;
        this.provider = b.provider;
        this.enabled = b.enabled;
    }

    public int smallIcon() { return smallIcon; }
    public int accentColor() { return accentColor; }
    public Class<?> launchActivity() { return launchActivity; }
    public Class<?> incomingCallActivity() { return incomingCallActivity; }
    public ImNotificationProvider provider() { return provider; }

    /** 呼入全屏 intent(host 工厂优先 → host 类 → 包内注册 → null)。 */
    public Intent resolveIncomingCallIntent(Context ctx, String sid, String peerUid, String name, boolean audioOnly) {
        // A configured factory takes precedence; if it returns null, the fallback is the
        // registered ImIncomingCallUi default, not incomingCallActivity.
        if (incomingCallIntentFactory != null) {
            Intent i = incomingCallIntentFactory.create(ctx, sid, peerUid, name, audioOnly);
            return i != null ? i : ImIncomingCallUi.resolve(ctx, sid, peerUid, name, audioOnly);
        }
        if (incomingCallActivity != null) {
            // Extras are incoming=true, the sid as incomingSid, peerUid and the audioOnly flag.
            return new Intent(ctx, incomingCallActivity)
                    .putExtra("incoming", true).putExtra("incomingSid", sid)
                    .putExtra("peerUid", peerUid).putExtra("audioOnly", audioOnly);
        }
        // With neither a factory nor an activity set, the result is the registered default or
        // null.
        return ImIncomingCallUi.resolve(ctx, sid, peerUid, name, audioOnly);
    }

    /** 某类通知是否允许发出(未配置时默认开启)。 */
    public boolean isEnabled(ImCategory c) {
        // Example: defaults() has an empty map, so get returns null and every category is enabled;
        // after enable(CALL, false), CALL returns false.
        Boolean v = enabled.get(c);
        return v == null || v;
    }

    public static ImNotificationConfig defaults() { return new Builder().build(); }

    public static final class Builder {
        private int smallIcon = 0;
        /**
         * Opaque ARGB default accent, used unless accentColor is called.
         */
        private int accentColor = 0xFF2AC1BC;
        private Class<?> launchActivity;
        private Class<?> incomingCallActivity;
        private IncomingCallIntentFactory incomingCallIntentFactory;
        private ImNotificationProvider provider;
        /**
         * EnumMap keyed by ImCategory; a repeated enable call for the same category overwrites the
         * earlier value.
         */
        private final Map<ImCategory, Boolean> enabled = new EnumMap<>(ImCategory.class);

        public Builder smallIcon(int res) { this.smallIcon = res; return this; }
        public Builder accentColor(int argb) { this.accentColor = argb; return this; }
        public Builder launchActivity(Class<?> c) { this.launchActivity = c; return this; }
        public Builder incomingCallActivity(Class<?> c) { this.incomingCallActivity = c; return this; }
        public Builder incomingCallIntent(IncomingCallIntentFactory f) { this.incomingCallIntentFactory = f; return this; }
        public Builder provider(ImNotificationProvider p) { this.provider = p; return this; }
        public Builder enable(ImCategory c, boolean on) { this.enabled.put(c, on); return this; }

        public ImNotificationConfig build() { return new ImNotificationConfig(this); }
    }
}
