package com.bellemex.im.event;

import com.bellemex.im.model.ChatMessage;
import com.bellemex.im.model.MessageType;
import com.bellemex.im.signal.Signal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decoder + dedup cache. Takes a raw {@link Signal} and returns a typed
 * {@link ImEvent}, or {@code null} when the signal type is not handled here
 * or duplicates one already seen.
 *
 * <p>Dedup is best-effort: a bounded LRU of recent eventIds.
 */
public final class ImEventDecoder {

    private static final int DEDUP_CAPACITY = 256;

    /** LRU dedup map — access order, eldest entry evicted past capacity. */
    private final Map<String, Boolean> seen = new LinkedHashMap<String, Boolean>(
            32, 0.75f, /*accessOrder=*/true) {
        // With accessOrder true, eviction drops the least recently seen id. Once 256 other
        // distinct ids arrive, a repeat passes again.
        @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > DEDUP_CAPACITY;
        }
    };

    /**
     * @return {@code true} if the eventId was already seen (caller should drop).
     */
    private synchronized boolean alreadySeen(String eventId) {
        // Null or empty ids are never recorded, so every such signal is decoded.
        if (eventId == null || eventId.isEmpty()) return false;
        // put returns the previous value, so non-null means the id was already present; the put
        // also refreshes its recency. The method is synchronized because access order makes every
        // put modify the map.
        return seen.put(eventId, Boolean.TRUE) != null;
    }

    private static String str(Signal s, String key, String fallback) {
        // A missing key and an empty value both yield the fallback.
        if (!s.has(key)) return fallback;
        String v = s.str(key);
        return (v == null || v.isEmpty()) ? fallback : v;
    }

    /**
     * Example: a value of 42 becomes "42"; the 0L default becomes "0".
     */
    private static String num(Signal s, String key) {
        // Ids are passed downstream as strings, numeric or not.
        String v = s.str(key);
        return v != null ? v : "0";
    }

    /**
     * Decode a raw signal. Returns {@code null} if it's not an event-bus type
     * or if the signal duplicates one we've already seen.
     */
    public ImEvent decode(Signal s) {
        // Dedup runs before the type switch, so ids of unhandled types also take a slot and can
        // push out useful ones.
        if (alreadySeen(s.eventId)) return null;
        String id = s.eventId;
        long ts = s.ts;
        // Prefers the signal's own fromUid field over the payload key; the result is "" if neither
        // is set.
        String from = s.fromUid != null ? s.fromUid : str(s, "fromUid", "");
        switch (s.type) {
            // ── 通话 ──────────────────────────────────────────────────
            case "call_invite":
                return new ImEvent.CallInvited(id, ts, num(s, "sessionId"), from,
                        str(s, "fromName", from), s.bool("audioOnly", false));
            case "call_hangup":
                return new ImEvent.CallEnded(id, ts, num(s, "sessionId"), ImEvent.CallEnded.Reason.HANGUP);
            case "call_reject":
                return new ImEvent.CallEnded(id, ts, num(s, "sessionId"), ImEvent.CallEnded.Reason.REJECT);
            case "call_timeout":
                return new ImEvent.CallEnded(id, ts, num(s, "sessionId"), ImEvent.CallEnded.Reason.TIMEOUT);
            case "call_busy":
                return new ImEvent.CallEnded(id, ts, num(s, "sessionId"), ImEvent.CallEnded.Reason.BUSY);

            // ── 会议 ──────────────────────────────────────────────────
            case "meeting_invite":
                return new ImEvent.MeetingInvited(id, ts, num(s, "meetingId"), from,
                        str(s, "fromName", from), str(s, "title", ""), s.bool("groupCall", false));
            case "meeting_end":
                return new ImEvent.MeetingEnded(id, ts, num(s, "meetingId"),
                        str(s, "reason", "meeting_end"));

            // ── 直播 ──────────────────────────────────────────────────
            case "live_start": {
                String hostUid = str(s, "hostUid", "");
                return new ImEvent.LiveStarted(id, ts, num(s, "roomId"),
                        hostUid, str(s, "hostName", hostUid),
                        str(s, "title", ""), str(s, "cover", ""));
            }
            case "live_invite": {
                return new ImEvent.LiveInvited(id, ts, num(s, "roomId"),
                        from, str(s, "fromName", from), str(s, "title", ""));
            }
            case "live_end":
                return new ImEvent.LiveEnded(id, ts, num(s, "roomId"),
                        str(s, "reason", "live_end"));

            // ── 好友 / 群 ─────────────────────────────────────────────
            case "friend_request":
                return new ImEvent.FriendRequestReceived(id, ts, num(s, "requestId"),
                        from, str(s, "fromName", from), str(s, "message", ""));
            case "friend_accepted":
                return new ImEvent.FriendRequestAccepted(id, ts, from,
                        str(s, "fromName", from));
            case "group_invited":
                return new ImEvent.GroupInvited(id, ts, num(s, "groupId"),
                        str(s, "name", ""), str(s, "byUid", from), str(s, "byName", from));
            case "group_dismissed":
                return new ImEvent.GroupDismissed(id, ts, num(s, "groupId"));
            case "group_member_joined":
                return new ImEvent.GroupMemberJoined(id, ts, num(s, "groupId"),
                        str(s, "uid", ""));
            case "group_member_left":
                return new ImEvent.GroupMemberLeft(id, ts, num(s, "groupId"),
                        str(s, "uid", ""));
            case "group_updated":
                return new ImEvent.GroupUpdated(id, ts, num(s, "groupId"),
                        s.str("name"), s.str("avatar"));
            case "group_owner_transferred":
                return new ImEvent.GroupOwnerTransferred(id, ts, num(s, "groupId"),
                        str(s, "newOwner", ""));

            // Types not listed here return null; the caller cannot tell this from a duplicate.
            default:
                return null;
        }
    }

    /**
     * Decode an inbound chat message into the matching {@link ImEvent}
     * subtype based on the message's group id and type.
     *
     * <p>Outgoing ({@code m.outgoing == true}) messages return {@code null}.
     */
    public ImEvent decodeChat(ChatMessage m) {
        // Skip our own messages.
        if (m.outgoing) return null;
        String fromUid = m.fromUid != null ? m.fromUid : "";
        // Of CALL_LOG messages, only missed calls become events.
        if (m.type == MessageType.CALL_LOG) {
            // Null-safe comparison; any status other than "missed", including null, yields no
            // event.
            if (!"missed".equals(m.callStatus)) return null;
            return new ImEvent.CallMissed(null, m.timestamp, fromUid, fromUid);
        }
        boolean isGroup = (m.groupId != null && !m.groupId.isEmpty());
        String convId = isGroup ? m.groupId : fromUid;
        return new ImEvent.MessageReceived(null, m.timestamp, m, convId, isGroup);
    }

}
