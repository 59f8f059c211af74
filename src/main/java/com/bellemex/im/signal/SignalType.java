/*
 * Names the values carried in Signal.type, grouped by feature: calls, live rooms, PK battles,
 * co-host mic, moderation, friends, groups, meetings and messaging. Each wire value is its
 * constant's name in lowercase, and the class holds nothing but these strings.
 */
package com.bellemex.im.signal;

/**
 * Signal type constants.
 */
public final class SignalType {

    /**
     * The private constructor keeps the class from being instantiated, so callers use the
     * constants directly.
     */
    private SignalType() {}

    // Calls
    public static final String CALL_INVITE = "call_invite";
    public static final String CALL_ACCEPT = "call_accept";
    public static final String CALL_REJECT = "call_reject";
    public static final String CALL_BUSY = "call_busy";
    public static final String CALL_TIMEOUT = "call_timeout";
    public static final String CALL_HANGUP = "call_hangup";
    /**
     * These three name the session-description offer, the answer, and single ICE candidates that
     * negotiate the media connection.
     */
    public static final String CALL_OFFER_SDP = "call_offer_sdp";
    public static final String CALL_ANSWER_SDP = "call_answer_sdp";
    public static final String CALL_ICE_CANDIDATE = "call_ice_candidate";

    // Live interactions (11)
    public static final String LIVE_LIKE = "live_like";
    public static final String LIVE_COMMENT = "live_comment";
    public static final String LIVE_COMMENT_CHANGED = "live_comment_changed";
    public static final String LIVE_GIFT = "live_gift";
    public static final String LIVE_JOIN = "live_join";
    public static final String LIVE_LEAVE = "live_leave";
    public static final String LIVE_MUTED = "live_muted";
    public static final String LIVE_KICKED = "live_kicked";
    public static final String LIVE_END = "live_end";
    public static final String LIVE_INVITE = "live_invite";
    public static final String LIVE_START = "live_start";

    /**
     * Product push and the two screen-share types follow the live block but are not among its
     * eleven counted entries.
     */
    public static final String LIVE_PRODUCT_PUSH = "live_product_push";

    public static final String SCREEN_STARTED = "screen_started";
    public static final String SCREEN_STOPPED = "screen_stopped";

    // PK battle
    public static final String LIVE_PK_START = "live_pk_start";
    public static final String LIVE_PK_END = "live_pk_end";
    public static final String LIVE_PK_SCORE = "live_pk_score";
    /**
     * A PK invite has its own type, separate from LIVE_INVITE.
     */
    public static final String LIVE_PK_INVITE = "live_pk_invite";

    // Co-host mic
    public static final String LIVE_MIC_REQUEST = "live_mic_request";
    public static final String LIVE_MIC_STARTED = "live_mic_started";
    public static final String LIVE_MIC_STOPPED = "live_mic_stopped";

    // Live moderation
    public static final String LIVE_MODERATION = "live_moderation";

    // Friends
    public static final String FRIEND_ACCEPTED = "friend_accepted";
    // Group management
    public static final String GROUP_INVITED = "group_invited";
    public static final String GROUP_MEMBER_JOINED = "group_member_joined";
    public static final String GROUP_MEMBER_LEFT = "group_member_left";
    public static final String GROUP_DISMISSED = "group_dismissed";
    public static final String GROUP_UPDATED = "group_updated";
    public static final String GROUP_OWNER_TRANSFERRED = "group_owner_transferred";
    /**
     * KICKED sits with group management but has no group_ prefix, unlike LIVE_KICKED.
     */
    public static final String KICKED = "kicked";

    // Meeting
    public static final String MEETING_INVITE = "meeting_invite";
    public static final String MEETING_END = "meeting_end";
    public static final String MEETING_CONTROL = "meeting_control";
    /**
     * Participant join and leave sit in the meeting block but have no meeting_ prefix.
     */
    public static final String PARTICIPANT_JOINED = "participant_joined";
    public static final String PARTICIPANT_LEFT = "participant_left";

    // Messaging
    public static final String MSG_REVOKE = "msg_revoke";
    public static final String MSG_READ = "msg_read";

    /**
     * FRIEND_REQUEST is declared apart from FRIEND_ACCEPTED, after the messaging block.
     */
    public static final String FRIEND_REQUEST = "friend_request";
}
