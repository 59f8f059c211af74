/*
 * Pairs a category code with two texts: getMessage() returns a user-facing Chinese text chosen by
 * customerMessage, while technicalMessage() keeps the raw detail for logs. Callers pick a CODE_
 * constant; codes outside the list get a generic text.
 */
package com.bellemex.im.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

public class ImException extends Exception {
    public static final int CODE_NETWORK = 1;
    public static final int CODE_AUTH = 2;
    public static final int CODE_NOT_CONNECTED = 3;
    public static final int CODE_SERVER = 4;
    public static final int CODE_MEDIA = 5;
    public static final int CODE_DISABLED = 6;
    public static final int CODE_INVALID = 7;
    public static final int CODE_TIMEOUT = 8;
    public static final int CODE_CANCELLED = 9;
    public static final int CODE_IDENTITY_CHANGED = 10;
    public static final int CODE_UNKNOWN = 99;

    private final int code;
    private final String technicalMessage;

    public ImException(int code, @Nullable String message) {
        super(customerMessage(code, message));
        this.code = code;
        this.technicalMessage = message;
    }

    public ImException(int code, @Nullable String message, @Nullable Throwable cause) {
        super(customerMessage(code, message), cause);
        this.code = code;
        // A cause's own message takes priority: message "upload failed" with a cause whose message
        // is "timeout" keeps "timeout" as the technical text.
        this.technicalMessage = cause != null && cause.getMessage() != null ? cause.getMessage() : message;
    }

    public int code() { return code; }
    @Nullable public String technicalMessage() { return technicalMessage; }

    /**
     * Timeout, cancelled, identity changed, server, network, not connected and disabled always get
     * fixed texts; for other codes a short raw message that passes isCustomerSafe is shown as is,
     * else the code's fallback. Example: CODE_INVALID with "bad json" has no Chinese, so the fixed
     * invalid-input text is used.
     */
    private static String customerMessage(int code, @Nullable String message) {
        final String raw = message == null ? "" : message.trim();
        if (code == CODE_TIMEOUT) return "连接超时，请稍后重试";
        if (code == CODE_CANCELLED) return "操作已取消";
        if (code == CODE_IDENTITY_CHANGED) return "登录账号已变化，请重试";
        if (code == CODE_SERVER) return "服务暂时不可用，请稍后重试";
        if (code == CODE_NETWORK) {
            // Network errors whose raw text mentions a timeout get the request-timeout text
            // instead of the general one.
            if (raw.contains("超时")) return "请求超时，请稍后重试";
            return "网络连接失败，请检查网络后重试";
        }
        if (code == CODE_NOT_CONNECTED) return "连接已断开，请稍后重试";
        if (code == CODE_DISABLED) return "当前账号暂时无法使用，如有疑问请联系客服";
        if (isCustomerSafe(raw)) return raw;
        if (code == CODE_AUTH) return "当前账号无权执行此操作";
        if (code == CODE_INVALID) return "输入内容有误，请检查后重试";
        if (code == CODE_MEDIA) return "音视频功能暂时不可用，请稍后重试";
        return "操作未完成，请稍后重试";
    }

    /**
     * Accepts only text of 1 to 120 characters with at least one character in U+4E00–U+9FFF and
     * none of the blocked fragments, matched case-insensitively, such as URLs, exception words or
     * address prefixes.
     */
    private static boolean isCustomerSafe(@NonNull String raw) {
        if (raw.isEmpty() || raw.length() > 120) return false;
        String lower = raw.toLowerCase(Locale.US);
        String[] blocked = {"http://", "https://", "dial tcp", "connection refused", "exception",
                "stack", "sql", "localhost", "172.", "192.168.", "voiceegg", "doubao",
                "http ", "[502]", "[503]", "[504]"};
        for (String b : blocked) if (lower.contains(b)) return false;
        boolean hasChinese = false;
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (ch >= '\u4e00' && ch <= '\u9fff') {
                hasChinese = true;
                break;
            }
        }
        return hasChinese;
    }
}
