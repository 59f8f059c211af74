package com.bellemex.im.session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JWT token 过期判断。
 *
 * <p>只解码 payload 取 {@code exp}（秒），不验签。
 * 过期判定加 60s 提前量，避免「即将过期却刚好能用」的边界问题。
 */
public final class ImTokenUtil {

    /** 距过期仍有这么多毫秒即视为过期，避免边界竞态。 */
    private static final long SKEW_MS = 60_000L;
    // 抽取 payload JSON 的 exp 字段；无需引入 JSON 库。
    private static final Pattern EXP = Pattern.compile("\"exp\"\\s*:\\s*(\\d+)");

    private ImTokenUtil() {}

    /** @return token 过期时间毫秒时间戳；解析失败返回 0。 */
    public static long expiresAtMillis(String token) {
        if (token == null) return 0;
        String[] parts = token.split("\\.");
        // Without a second dot-separated segment there is no payload, so exp is unknown.
        if (parts.length < 2) return 0;
        try {
            byte[] raw = Base64.getUrlDecoder().decode(stripPadding(parts[1]));
            String payload = new String(raw, StandardCharsets.UTF_8);
            Matcher m = EXP.matcher(payload);
            if (m.find()) {
                // exp is in seconds. For example, 1000 becomes 1,000,000 ms.
                return Long.parseLong(m.group(1)) * 1000L;
            }
        } catch (Throwable ignored) {
            // 非法 token → exp 未知
        }
        return 0;
    }

    /** @return token 是否已过期（含 60s 提前量）。无法解析出 exp 时视为未过期。 */
    public static boolean isExpired(String token) {
        long expMs = expiresAtMillis(token);
        // 0 means unknown and never counts as expired. With exp at 1,000,000 ms, the token counts
        // as expired from 940,000 ms on.
        return expMs > 0 && System.currentTimeMillis() + SKEW_MS >= expMs;
    }

    /** JWT base64url 段可能省略 padding，补齐以兼容 strict 解码。 */
    private static String stripPadding(String seg) {
        // Pads the length to a multiple of 4, so length 10 gets "==". A remainder of 1 gets "===",
        // which fails to decode, so exp reads as 0.
        int mod = seg.length() % 4;
        if (mod == 0) return seg;
        StringBuilder sb = new StringBuilder(seg);
        for (int i = mod; i < 4; i++) sb.append('=');
        return sb.toString();
    }
}
