/*
 * Resolves a uid to a display name from three sources in order: the installed Resolver, a
 * process-wide cache filled through put, and a short code derived from the uid. The resolver and
 * the cache are static and shared by all callers. The cache is a ConcurrentHashMap and the
 * resolver field is volatile. isKnown reports whether either of the first two sources has a real
 * name.
 */
package com.bellemex.im.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局 uid→显示名 解析：解析器给出的名字 ＞ 本地缓存 ＞ 降级短码。
 */
public final class ImNames {
    private ImNames() {}

    /** 已见过的 uid→名字 */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    public interface Resolver { String nameOf(String uid); }

    private static volatile Resolver resolver;

    public static void setResolver(Resolver r) { resolver = r; }

    /** 手动写入一条名字映射 */
    public static void put(String uid, String name) {
        // Null or empty values and names equal to the uid are ignored, so the cache never stores a
        // name that is just the uid.
        if (uid == null || uid.isEmpty() || name == null || name.isEmpty() || name.equals(uid)) return;
        CACHE.put(uid, name);
    }

    /** 取显示名：已知名字 → 缓存 → 长 uid 取 "#xxxxxx" 短码，否则 uid */
    public static String of(String uid) {
        if (uid == null || uid.isEmpty()) return "";
        // Reading the volatile field once keeps a concurrent setResolver from swapping resolvers
        // between the null check and the call.
        Resolver r = resolver;
        String known = r != null ? r.nameOf(uid) : null;
        if (known != null && !known.isEmpty()) return known;
        String cached = CACHE.get(uid);
        if (cached != null) return cached;
        // Uids longer than 8 characters show as # plus their last 6, so abcdefghij becomes
        // #efghij; shorter ones are returned unchanged.
        return uid.length() > 8 ? "#" + uid.substring(uid.length() - 6) : uid;
    }

    /** 是否已有真实名字 */
    public static boolean isKnown(String uid) {
        if (uid == null || uid.isEmpty()) return false;
        Resolver r = resolver;
        String known = r != null ? r.nameOf(uid) : null;
        // The short-code fallback does not count as known, so this is false for a uid that neither
        // the resolver nor the cache knows.
        return (known != null && !known.isEmpty()) || CACHE.containsKey(uid);
    }
}
