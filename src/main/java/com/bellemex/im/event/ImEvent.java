/*
 * Defines immutable, typed IM events for chat, calls, meetings, live rooms, friends, groups and
 * connection state, each a final subclass of one abstract base that holds an event id and a
 * timestamp. ImEventDecoder builds most of them, either from raw signals or from inbound chat
 * messages, and ImEvents fans them out to observers. Every field is public final and set once in a
 * constructor, so an event can be handed to any number of observers without copying.
 */
package com.bellemex.im.event;

import com.bellemex.im.core.ConnectionState;
import com.bellemex.im.model.ChatMessage;

/**
 * One IM event, fully decoded and typed.
 *
 * <p>Every event carries:
 * <ul>
 *   <li>{@link #eventId} — id of the originating signal, used for dedup (may be null)</li>
 *   <li>{@link #ts} — timestamp of the event</li>
 * </ul>
 */
public abstract class ImEvent {
    /**
     * Holds the signal's own eventId when built by decode, which has already checked it against
     * the recent-id cache before building the event; decodeChat passes null here, as do
     * UnreadChanged, ConnectionStateChanged and Kicked.
     */
    public final String eventId;
    /**
     * Copied from the signal's ts, or from the chat message's timestamp for chat and missed-call
     * events; the constructors that take no id pass 0 instead.
     */
    public final long ts;

    protected ImEvent(String eventId, long ts) {
        this.eventId = eventId;
        this.ts = ts;
    }

    // ── 聊天 ──────────────────────────────────────────────────────────────

    /**
     * 新消息事件。{@code conversationId} 是单聊对端 uid 或群聊 gid；
     * {@code group} 区分是哪一种。
     *
     * <p>Outgoing messages are not decoded into this event.
     */
    public static final class MessageReceived extends ImEvent {
        public final ChatMessage message;
        /**
         * Derived in decodeChat as the group id when it is non-empty, otherwise the sender uid, or
         * "" if that is null; for example groupId "g7" gives "g7" with group true, while groupId
         * "" and fromUid "u3" give "u3" with group false.
         */
        public final String conversationId;
        public final boolean group;
        public MessageReceived(String id, long ts, ChatMessage message, String conversationId, boolean group) {
            super(id, ts);
            this.message = message;
            this.conversationId = conversationId;
            this.group = group;
        }
    }

    public static final class MessageRevoked extends ImEvent {
        public final String clientMsgId;
        public final String peerUid;
        public final String groupId;
        public MessageRevoked(String id, long ts, String clientMsgId, String peerUid, String groupId) {
            super(id, ts);
            this.clientMsgId = clientMsgId; this.peerUid = peerUid; this.groupId = groupId;
        }
    }

    public static final class MessagesRead extends ImEvent {
        public final String fromUid;
        public final long uptoTs;
        public MessagesRead(String id, long ts, String fromUid, long uptoTs) {
            super(id, ts);
            this.fromUid = fromUid; this.uptoTs = uptoTs;
        }
    }

    /** 未读总数变化。 */
    public static final class UnreadChanged extends ImEvent {
        public final int totalUnread;
        public UnreadChanged(int totalUnread) {
            super(null, 0L);
            this.totalUnread = totalUnread;
        }
    }

    // ── 通话 ──────────────────────────────────────────────────────────────

    public static final class CallInvited extends ImEvent {
        /**
         * Read through the decoder's num helper, so it is always a string, and "0" when the
         * signal's sessionId reads as null.
         */
        public final String sessionId;
        public final String fromUid;
        /**
         * Falls back to fromUid when the signal has no fromName or an empty one; the same fallback
         * holds for the other fromName fields.
         */
        public final String fromName;
        /**
         * Taken from the signal's audioOnly flag, false when absent.
         */
        public final boolean audioOnly;
        public CallInvited(String id, long ts, String sessionId, String fromUid, String fromName, boolean audioOnly) {
            super(id, ts);
            this.sessionId = sessionId; this.fromUid = fromUid; this.fromName = fromName; this.audioOnly = audioOnly;
        }
    }

    /** 未接来电。 */
    public static final class CallMissed extends ImEvent {
        public final String peerUid;
        public final String peerName;
        /**
         * decodeChat fills both fields with the sender uid, and only for CALL_LOG messages whose
         * callStatus is exactly "missed"; other call logs yield no event.
         */
        public CallMissed(String id, long ts, String peerUid, String peerName) {
            super(id, ts);
            this.peerUid = peerUid; this.peerName = peerName;
        }
    }

    /** 通话结束。 */
    public static final class CallEnded extends ImEvent {
        /**
         * Each value matches one signal type: call_hangup, call_reject, call_timeout and
         * call_busy.
         */
        public enum Reason { HANGUP, REJECT, TIMEOUT, BUSY }
        public final String sessionId;
        public final Reason reason;
        public CallEnded(String id, long ts, String sessionId, Reason reason) {
            super(id, ts);
            this.sessionId = sessionId; this.reason = reason;
        }
    }

    // ── 会议 ──────────────────────────────────────────────────────────────

    public static final class MeetingInvited extends ImEvent {
        public final String meetingId;
        public final String fromUid;
        public final String fromName;
        public final String title;
        /**
         * Taken from the signal's groupCall flag, false when absent; title defaults to "".
         */
        public final boolean groupCall;
        public MeetingInvited(String id, long ts, String meetingId, String fromUid, String fromName,
                              String title, boolean groupCall) {
            super(id, ts);
            this.meetingId = meetingId; this.fromUid = fromUid; this.fromName = fromName;
            this.title = title; this.groupCall = groupCall;
        }
    }

    public static final class MeetingEnded extends ImEvent {
        public final String meetingId;
        /**
         * Defaults to "meeting_end" when the signal carries no non-empty reason.
         */
        public final String reason;
        public MeetingEnded(String id, long ts, String meetingId, String reason) {
            super(id, ts);
            this.meetingId = meetingId; this.reason = reason;
        }
    }

    // ── 直播 ──────────────────────────────────────────────────────────────

    public static final class LiveStarted extends ImEvent {
        public final String roomId;
        /**
         * Read from the signal's hostUid key rather than from the sender, "" when absent; hostName
         * falls back to this value, and title and cover default to "".
         */
        public final String hostUid;
        public final String hostName;
        public final String title;
        public final String cover;
        public LiveStarted(String id, long ts, String roomId, String hostUid, String hostName,
                           String title, String cover) {
            super(id, ts);
            this.roomId = roomId; this.hostUid = hostUid; this.hostName = hostName;
            this.title = title; this.cover = cover;
        }
    }

    public static final class LiveInvited extends ImEvent {
        public final String roomId;
        public final String fromUid;
        public final String fromName;
        public final String title;
        public LiveInvited(String id, long ts, String roomId, String fromUid, String fromName, String title) {
            super(id, ts);
            this.roomId = roomId; this.fromUid = fromUid; this.fromName = fromName; this.title = title;
        }
    }

    public static final class LiveEnded extends ImEvent {
        public final String roomId;
        /**
         * Defaults to "live_end" when the signal has no non-empty reason.
         */
        public final String reason;
        public LiveEnded(String id, long ts, String roomId, String reason) {
            super(id, ts);
            this.roomId = roomId; this.reason = reason;
        }
    }

    // ── 好友 / 群 ─────────────────────────────────────────────────────────

    public static final class FriendRequestReceived extends ImEvent {
        /**
         * Kept as a string and set to "0" when the signal's requestId reads as null; message
         * defaults to "".
         */
        public final String requestId;
        public final String fromUid;
        public final String fromName;
        public final String message;
        public FriendRequestReceived(String id, long ts, String requestId, String fromUid,
                                     String fromName, String message) {
            super(id, ts);
            this.requestId = requestId; this.fromUid = fromUid; this.fromName = fromName;
            this.message = message;
        }
    }

    public static final class FriendRequestAccepted extends ImEvent {
        public final String fromUid;
        public final String fromName;
        public FriendRequestAccepted(String id, long ts, String fromUid, String fromName) {
            super(id, ts);
            this.fromUid = fromUid; this.fromName = fromName;
        }
    }

    public static final class GroupInvited extends ImEvent {
        public final String groupId;
        /**
         * Read from the signal's name key, "" when absent.
         */
        public final String groupName;
        /**
         * byUid and byName both fall back to the sending uid when the signal omits them.
         */
        public final String byUid;
        public final String byName;
        public GroupInvited(String id, long ts, String groupId, String groupName, String byUid, String byName) {
            super(id, ts);
            this.groupId = groupId; this.groupName = groupName; this.byUid = byUid; this.byName = byName;
        }
    }

    public static final class GroupDismissed extends ImEvent {
        public final String groupId;
        public GroupDismissed(String id, long ts, String groupId) {
            super(id, ts); this.groupId = groupId;
        }
    }

    public static final class GroupMemberJoined extends ImEvent {
        /**
         * uid is "" when the signal has none; groupId is "0" when it reads as null.
         */
        public final String groupId; public final String uid;
        public GroupMemberJoined(String id, long ts, String groupId, String uid) {
            super(id, ts); this.groupId = groupId; this.uid = uid;
        }
    }

    public static final class GroupMemberLeft extends ImEvent {
        public final String groupId; public final String uid;
        public GroupMemberLeft(String id, long ts, String groupId, String uid) {
            super(id, ts); this.groupId = groupId; this.uid = uid;
        }
    }

    public static final class GroupUpdated extends ImEvent {
        /**
         * name and avatar are copied straight from the signal with no fallback, so either may be
         * null or empty, unlike the defaulted fields of the other events.
         */
        public final String groupId; public final String name; public final String avatar;
        public GroupUpdated(String id, long ts, String groupId, String name, String avatar) {
            super(id, ts); this.groupId = groupId; this.name = name; this.avatar = avatar;
        }
    }

    public static final class GroupOwnerTransferred extends ImEvent {
        /**
         * newOwner is "" when the signal has none.
         */
        public final String groupId; public final String newOwner;
        public GroupOwnerTransferred(String id, long ts, String groupId, String newOwner) {
            super(id, ts); this.groupId = groupId; this.newOwner = newOwner;
        }
    }

    // ── 连接态 ────────────────────────────────────────────────────────────

    public static final class ConnectionStateChanged extends ImEvent {
        /**
         * Carries no id and a zero timestamp.
         */
        public final ConnectionState state;
        public ConnectionStateChanged(ConnectionState state) {
            super(null, 0L);
            this.state = state;
        }
    }

    /** 被服务端踢出。 */
    public static final class Kicked extends ImEvent {
        public final String reason;
        /**
         * Carries no id and a zero timestamp, only the given reason.
         */
        public Kicked(String reason) { super(null, 0L); this.reason = reason; }
    }
}
