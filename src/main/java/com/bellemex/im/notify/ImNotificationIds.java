/*
 * Builds string aggregation keys for each notification kind, each a fixed prefix plus an id, and
 * hashes a key into a stable positive notification id.
 */
package com.bellemex.im.notify;

/** 通知聚合 key + id 哈希。 */
public final class ImNotificationIds {
    private ImNotificationIds() {}

    private static final String P_MSG = "msg:";
    private static final String P_CALL = "call:";
    private static final String P_MISSED = "missed:";
    private static final String P_LIVE = "live:";
    private static final String P_MEET = "meet:";
    private static final String P_FRIEND = "friend:";

    public static String msgKey(String groupId, String peerUid) {
        // A null or empty groupId means a one-to-one chat; the g and p markers keep group and peer
        // keys with the same id apart.
        boolean isGroup = groupId != null && !groupId.isEmpty();
        return P_MSG + (isGroup ? "g" + groupId : "p" + peerUid);
    }
    public static String callKey(String sid) { return P_CALL + sid; }
    public static String missedKey(String sid) { return P_MISSED + sid; }

    public static String liveKey(String roomId) { return P_LIVE + roomId; }
    public static String meetKey(String meetingId) { return P_MEET + meetingId; }
    public static String friendKey(String fromUid) { return P_FRIEND + fromUid; }

    /** 确定性 notif id:hashCode&0x7fffffff,0 改写为 1。 */
    public static int idOf(String key) {
        // Masking clears the sign bit, so a hash of -1 becomes 2147483647; a masked 0 becomes 1,
        // so results lie in 1..2147483647.
        int h = key.hashCode() & 0x7fffffff;
        return h == 0 ? 1 : h;
    }
}
