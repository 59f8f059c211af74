/*
 * Persists the IM login token, uid and socket URL in one private preference file so they survive
 * restarts. save writes all three values, updateToken replaces only the token, load reads them
 * back, and clear wipes the file. isTokenExpired builds on load and leaves the expiry check to
 * ImTokenUtil.
 */
package com.bellemex.im.session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 持久化 IM 登录态（token/uid/wsUrl）。
 */
public final class ImSessionStore {

    /**
     * Changing this name orphans previously stored login data.
     */
    private static final String PREF = "im_session_v1";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_UID = "uid";
    private static final String KEY_WS_URL = "ws_url";

    private ImSessionStore() {}

    /** 保存登录态。 */
    public static void save(Context ctx, String token, String uid, String wsUrl) {
        prefs(ctx).edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_UID, uid)
                .putString(KEY_WS_URL, wsUrl)
                .apply();
    }

    /** 仅更新 token（刷新后场景）。 */
    public static void updateToken(Context ctx, String token) {
        prefs(ctx).edit().putString(KEY_TOKEN, token).apply();
    }

    /** @return {token, uid, wsUrl} 三元组；未登录则返回 null。 */
    public static String[] load(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String token = p.getString(KEY_TOKEN, null);
        String uid = p.getString(KEY_UID, null);
        // Token and uid are both required; the socket URL may be missing and then comes back null.
        if (token == null || uid == null) return null;
        return new String[]{token, uid, p.getString(KEY_WS_URL, null)};
    }

    /** token 是否已过期；未登录也视为过期。 */
    public static boolean isTokenExpired(Context ctx) {
        String[] s = load(ctx);
        // A missing login counts as expired, while a token with no readable exp is not expired
        // according to ImTokenUtil.isExpired.
        return s == null || ImTokenUtil.isExpired(s[0]);
    }

    public static void clear(Context ctx) {
        prefs(ctx).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        // Goes through the application context, so any Context passed in reaches the same
        // preference file.
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
