/*
 * Wraps one signaling message: a type string, a JSON payload, and sender, event id and timestamp
 * fields the constructor leaves unset. Every getter treats a key that holds JSON null as absent.
 */
package com.bellemex.im.signal;

import com.google.gson.JsonObject;

/**
 * Unified signaling message container.
 */
public class Signal {
    public final String type;          // e.g. "call_invite", "live_like", "msg_revoke"
    public final JsonObject data;      // type-specific payload
    public String eventId;
    public String fromUid;             // sender uid
    public long ts;

    public Signal(String type, JsonObject data) {
        this.type = type;
        this.data = data;
    }

    public String str(String key) {
        // A missing or null key gives null, but Gson's conversion still throws when the stored
        // value cannot be read as the requested type.
        return data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsString() : null;
    }

    public int integer(String key, int def) {
        return data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsInt() : def;
    }

    public long lng(String key, long def) {
        return data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsLong() : def;
    }

    public boolean bool(String key, boolean def) {
        return data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsBoolean() : def;
    }

    public boolean has(String key) {
        return data.has(key) && !data.get(key).isJsonNull();
    }
}
