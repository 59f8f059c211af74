/*
 * Holds the request and response shapes for the app's REST API as static nested classes, with keys
 * set by Gson's @SerializedName annotations. Callers build request objects through their
 * constructors and Gson writes them to JSON. Gson fills response objects on parse, so a key that
 * is missing leaves the Java default (null, 0 or false) unless the field has an initializer. Group
 * requests take the group id as text and convert it to a long through gid. Alternate key names let
 * one field read either of two JSON spellings, and a few classes add small derived checks.
 */
package com.bellemex.im.rest;

import com.bellemex.im.model.Friend;
import com.bellemex.im.model.UserProfile;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ApiDtos {

    /**
     * Private constructor so the holder is never instantiated; only its nested classes are used.
     */
    private ApiDtos() {}

    /**
     * Trims and parses a group id, e.g. " 42 " gives 42. Null, blank or non-numeric text, and
     * numbers outside the long range, all give 0, so a bad id cannot be told apart from a literal
     * "0" once it is in a request.
     */
    private static long gid(String s) {
        try { return s == null ? 0L : Long.parseLong(s.trim()); } catch (Exception e) { return 0L; }
    }

    /**
     * Sends the application id under the snake_case key app_id, while credential keeps its field
     * name as the key.
     */
    public static class TokenReq {
        @SerializedName("app_id") public String appId;
        public String credential;
        public TokenReq(String a, String c) { appId = a; credential = c; }
    }

    /**
     * Token response: the IM number, token and socket URL arrive together with the user profile,
     * and each stays null if the server omits its key.
     */
    public static class TokenResp {
        public String uid;
        @SerializedName("imNo") public String imNo;
        @SerializedName("imToken") public String imToken;
        @SerializedName("wsUrl") public String wsUrl;
        @SerializedName("defaultAvatarUrl") public String defaultAvatarUrl;
        public com.bellemex.im.model.UserProfile user;
    }

    public static class UpdateProfileReq {
        public String nickname; public String avatar;
        public UpdateProfileReq(String n, String a) { nickname = n; avatar = a; }
    }

    public static class SearchResp {
        /**
         * Stays null, not empty, when the response has no users key.
         */
        public java.util.List<com.bellemex.im.model.UserProfile> users;
    }

    public static class ViewersResp {
        public int count;
        /**
         * Paging cursor for the next viewers request; count is a separate server total and need
         * not equal viewers.size().
         */
        @SerializedName("nextCursor") public String nextCursor;
        public List<UserProfile> viewers;
    }

    /**
     * The JSON key "url" fills the Java field signedUrl, so renaming the field is harmless, but
     * changing the annotation breaks parsing.
     */
    public static class UploadResp {
        public String filename;
        public String id;
        @SerializedName("url") public String signedUrl;
        public long size;
    }

    public static class QrcodeResp {
        /**
         * Reads either the "content" or the "qrcode" key into this field; when written out it uses
         * "content".
         */
        @SerializedName(value = "content", alternate = "qrcode") public String content;
        public String uid;
    }

    /**
     * The constructor keeps the caller's member list itself, so changes to that list before
     * serialization change what is sent.
     */
    public static class CreateGroupReq {
        public String name; public String avatar;
        @SerializedName("memberUids") public java.util.List<String> memberUids;
        public CreateGroupReq(String n, String a, java.util.List<String> m) { name = n; avatar = a; memberUids = m; }
    }

    public static class UpdateGroupReq {
        @SerializedName("groupId") public long groupId; public String name; public String avatar;
        /**
         * The wire type is a long built by gid, e.g. "1024" sends 1024 and "g-1" sends 0.
         */
        public UpdateGroupReq(String g, String n, String a) { groupId = gid(g); name = n; avatar = a; }
    }

    /**
     * Request that carries only a group id, parsed from text through gid like the other group
     * requests.
     */
    public static class GroupIdReq {
        @SerializedName("groupId") public long groupId;
        public GroupIdReq(String g) { groupId = gid(g); }
    }

    /**
     * Group id through gid plus the uid of the member to remove.
     */
    public static class KickGroupReq {
        @SerializedName("groupId") public long groupId; public String uid;
        public KickGroupReq(String g, String u) { groupId = gid(g); uid = u; }
    }

    /**
     * Group id through gid plus the receiving uid, sent as toUid.
     */
    public static class TransferGroupReq {
        @SerializedName("groupId") public long groupId; @SerializedName("toUid") public String toUid;
        public TransferGroupReq(String g, String t) { groupId = gid(g); toUid = t; }
    }

    /**
     * Group id through gid plus the list of uids; the list is stored as passed, not copied.
     */
    public static class InviteGroupReq {
        @SerializedName("groupId") public long groupId; public java.util.List<String> uids;
        public InviteGroupReq(String g, java.util.List<String> u) { groupId = gid(g); uids = u; }
    }

    public static class InviteGroupResp {
        /**
         * Comes back as a String, while the group requests above send the id as a long; added
         * lists the uids the response reports.
         */
        @SerializedName("groupId") public String groupId;
        public java.util.List<String> added;
    }

    public static class CreateMeetingReq {
        public String mode; public String title; public java.util.List<String> invitees;
        /**
         * groupId and video are null after the three-argument constructor, and Gson leaves null
         * fields out by default, so that form sends only mode, title and invitees. The boxed
         * Boolean is what allows video to be left out.
         */
        @SerializedName("groupId") public String groupId; public Boolean video;
        public CreateMeetingReq(String m, String t, java.util.List<String> i) { mode = m; title = t; invitees = i; }
        public CreateMeetingReq(String m, String t, java.util.List<String> i, String g, boolean v) {
            // Chains to the short constructor and then sets the group and video flag; the boolean
            // is boxed on assignment.
            this(m, t, i); groupId = g; video = v;
        }
    }

    public static class CreateMeetingResp {
        @SerializedName("meetingId") public String meetingId;
        @SerializedName("pushUrl") public String pushUrl;
        @SerializedName("whipUrl") public String whipUrl;
        public String code;
        @SerializedName("chatChannelId") public String chatChannelId;
        /**
         * Primitive int, so a response without this key reads as 0.
         */
        @SerializedName("chatChannelType") public int chatChannelType;
    }

    /**
     * A meeting is joined either by its id or by a join code; the two paths fill different fields.
     */
    public static class JoinMeetingReq {
        @SerializedName("meetingId") public String meetingId;
        public String mode;
        @SerializedName("code") public String code;
        public JoinMeetingReq(String meetingId, String mode) { this.meetingId = meetingId; this.mode = mode; }
        /**
         * Leaves meetingId null and sets only code, so with default null skipping the body holds
         * just code and mode.
         */
        public static JoinMeetingReq byCode(String code, String mode) {
            JoinMeetingReq r = new JoinMeetingReq(null, mode); r.code = code; return r;
        }
    }

    public static class JoinMeetingResp {
        @SerializedName("meetingId") public String meetingId;
        @SerializedName("pushUrl") public String pushUrl;
        @SerializedName("whipUrl") public String whipUrl;
        public String code;
        /** 成员列表：字段名 peers，也接受 participants。 */
        @SerializedName(value = "peers", alternate = "participants")
        public java.util.List<com.bellemex.im.model.MeetingParticipant> participants;
        /** 成员群聊频道。 */
        @SerializedName("chatChannelId") public String chatChannelId;
        /**
         * Same default as in the create response: 0 when the key is absent.
         */
        @SerializedName("chatChannelType") public int chatChannelType;
    }

    public static class GuestAuthReq {
        @SerializedName("displayName") public String displayName;
        @SerializedName("key") public String key;
        /**
         * Leaves key null, so only displayName is sent under default null skipping.
         */
        public GuestAuthReq(String n) { displayName = n; }
        public GuestAuthReq(String n, String k) { displayName = n; key = k; }
    }

    /**
     * Guest meeting creation sends the display name with the meeting mode and title.
     */
    public static class GuestCreateReq {
        @SerializedName("displayName") public String displayName;
        public String mode;
        public String title;
        public GuestCreateReq(String displayName, String mode, String title) {
            this.displayName = displayName; this.mode = mode; this.title = title;
        }
    }

    /**
     * Guest join identifies the meeting by code only.
     */
    public static class GuestJoinReq {
        @SerializedName("code") public String code;
        @SerializedName("displayName") public String displayName;
        public GuestJoinReq(String code, String displayName) {
            this.code = code; this.displayName = displayName;
        }
    }

    /**
     * One response carries both the guest's session (uid, nickname, imToken, wsUrl) and the
     * meeting's push and chat details, so a guest needs no separate token call.
     */
    public static class GuestMeetingResp {
        public String uid;
        public String nickname;
        @SerializedName("imToken") public String imToken;
        @SerializedName("wsUrl") public String wsUrl;
        @SerializedName("meetingId") public String meetingId;
        @SerializedName("pushUrl") public String pushUrl;
        @SerializedName("whipUrl") public String whipUrl;
        public String code;
        @SerializedName("chatChannelId") public String chatChannelId;
        @SerializedName("chatChannelType") public int chatChannelType;
    }

    /**
     * messageSeq and timestamp are primitive longs and read as 0 when absent; content is kept as
     * raw text.
     */
    public static class MessageDto {
        @SerializedName("messageSeq") public long messageSeq;
        @SerializedName("timestamp") public long timestamp;
        @SerializedName("fromUid") public String fromUid;
        @SerializedName("channelId") public String channelId;
        @SerializedName("channelType") public int channelType;
        public String content;
    }

    public static class MessagesResp {
        public java.util.List<MessageDto> messages;
    }

    public static class MeetingControlReq {
        @SerializedName("targetUid") public String targetUid;
        public String action;
        /**
         * The action is a free-form string passed through unchecked.
         */
        public MeetingControlReq(String targetUid, String action) {
            this.targetUid = targetUid; this.action = action;
        }
    }

    /**
     * Report on a user; reason and detail are sent as given, nulls included only if null skipping
     * is off.
     */
    public static class ReportReq {
        @SerializedName("targetUid") public String targetUid;
        @SerializedName("reason") public String reason;
        @SerializedName("detail") public String detail;
        public ReportReq(String targetUid, String reason, String detail) {
            this.targetUid = targetUid; this.reason = reason; this.detail = detail;
        }
    }

    /**
     * Sets a remark on the friend identified by friendUid.
     */
    public static class RemarkReq {
        @SerializedName("friendUid") public String friendUid;
        public String remark;
        public RemarkReq(String friendUid, String remark) {
            this.friendUid = friendUid; this.remark = remark;
        }
    }

    /**
     * Carries roomId as a String, while LiveRoomBrief below parses roomId as a long.
     */
    public static class RoomIdReq {
        @SerializedName("roomId") public String roomId;
        public RoomIdReq(String roomId) { this.roomId = roomId; }
    }

    public static class FriendRequestReq {
        @SerializedName("toUid") public String toUid;
        public String message;
        public FriendRequestReq(String toUid, String message) {
            this.toUid = toUid; this.message = message;
        }
    }

    public static class HandleFriendReq {
        @SerializedName("requestId") public long requestId;
        @SerializedName("action") public String action;
        public HandleFriendReq(long requestId, boolean accept) {
            // Maps the boolean to the action text, e.g. (7, true) sends
            // {"requestId":7,"action":"accept"} and (7, false) sends "reject".
            this.requestId = requestId; this.action = accept ? "accept" : "reject";
        }
    }

    public static class FriendsResp {
        public List<Friend> friends;
    }

    public static class FriendRequestsResp {
        public java.util.List<com.bellemex.im.model.FriendRequest> requests;
    }

    public static class LiveInviteReq {
        @SerializedName("toUid") public String toUid;
        public LiveInviteReq(String toUid) { this.toUid = toUid; }
    }

    public static class LiveCommentsPage {
        @SerializedName("comments") public java.util.List<LiveCommentItem> comments;
        @SerializedName("nextCursor") public String nextCursor;
        /**
         * Primitive boolean, so a page without hasMore reads as false; nextCursor is what the
         * following request passes back.
         */
        @SerializedName("hasMore") public boolean hasMore;
    }

    public static class LiveCommentSendResp {
        @SerializedName("comment") public LiveCommentItem comment;
        /**
         * total is the room's comment count returned with the newly stored comment.
         */
        @SerializedName("total") public int total;
    }

    public static class LiveCommentReq {
        @SerializedName("text") public String text;
        /**
         * parentId and replyToCommentId are primitive longs, so they are always serialized; the
         * one-argument constructor sends 0 for both. Responses return these ids as Strings in
         * LiveCommentItem.
         */
        @SerializedName("parentId") public long parentId;
        @SerializedName("replyToCommentId") public long replyToCommentId;
        @SerializedName("mentions") public java.util.List<String> mentions;

        /**
         * Plain comment: text only, mentions left null and therefore omitted by default.
         */
        public LiveCommentReq(String text) {
            this.text = text;
        }

        /**
         * Reply form: sets the parent, the comment replied to and the mentioned uids together.
         */
        public LiveCommentReq(String text, long parentId, long replyToCommentId,
                              java.util.List<String> mentions) {
            this.text = text;
            this.parentId = parentId;
            this.replyToCommentId = replyToCommentId;
            this.mentions = mentions;
        }
    }

    public static class LiveCommentReportReq {
        @SerializedName("reason") public String reason;
        @SerializedName("detail") public String detail;
        /**
         * Comment report body; the comment itself is not in the body.
         */
        public LiveCommentReportReq(String reason, String detail) {
            this.reason = reason; this.detail = detail;
        }
    }

    public static class LiveCommentPinReq {
        @SerializedName("pinned") public boolean pinned;
        /**
         * Sends the target pin state, so the same request both pins and unpins.
         */
        public LiveCommentPinReq(boolean pinned) { this.pinned = pinned; }
    }

    public static class LiveCommentLikeResp {
        @SerializedName("commentId") public String commentId;
        /**
         * Server's like state and count after a like or unlike, keyed by a String commentId.
         */
        @SerializedName("liked") public boolean liked;
        @SerializedName("likeCount") public int likeCount;
    }

    public static class LiveCommentLikeReq {
        /**
         * Sends the desired like state rather than a toggle.
         */
        @SerializedName("liked") public boolean liked;
        public LiveCommentLikeReq(boolean liked) { this.liked = liked; }
    }

    /**
     * Display model of a live comment. Ids arrive as Strings, and the permission and like flags
     * are primitives that read as false or 0 when absent.
     */
    public static class LiveCommentItem {
        @SerializedName("commentId") public String commentId;
        @SerializedName("roomId") public String roomId;
        @SerializedName("fromUid") public String fromUid;
        @SerializedName("fromName") public String fromName;
        @SerializedName("avatar") public String avatar;
        @SerializedName("text") public String text;
        @SerializedName("createdAt") public long createdAt;
        @SerializedName("pinned") public boolean pinned;
        @SerializedName("canDelete") public boolean canDelete;
        @SerializedName("canPin") public boolean canPin;
        /**
         * parentId and replyToCommentId are Strings here, although LiveCommentReq sends them as
         * longs.
         */
        @SerializedName("parentId") public String parentId;
        @SerializedName("replyToCommentId") public String replyToCommentId;
        @SerializedName("likeCount") public int likeCount;
        @SerializedName("likedByMe") public boolean likedByMe;
        @SerializedName("replyCount") public int replyCount;
        @SerializedName("replyToUid") public String replyToUid;
        @SerializedName("replyToName") public String replyToName;
        @SerializedName("mentions") public java.util.List<String> mentions;
    }

    /**
     * Change event for a comment, where action names what happened; only some of the other fields
     * apply to a given action.
     */
    public static class LiveCommentChange {
        @SerializedName("commentId") public String commentId;
        @SerializedName("action") public String action;
        @SerializedName("parentId") public String parentId;
        @SerializedName("actorUid") public String actorUid;
        @SerializedName("pinned") public boolean pinned;
        /** 房间评论数；服务端未下发时为 -1。 */
        @SerializedName("total") public int total = -1;
        @SerializedName("deletedCount") public int deletedCount;
        @SerializedName("liked") public boolean liked;
        @SerializedName("likeCount") public int likeCount;
    }

    public static class GiftItem {
        /**
         * Accepts giftId or id, and below, coinPrice or coin_price and animationAsset or
         * animation_asset, so both camelCase and snake_case payloads parse.
         */
        @SerializedName(value = "giftId", alternate = "id") public String giftId;
        public String name;
        public String icon;
        @SerializedName(value = "coinPrice", alternate = "coin_price") public int coinPrice;
        @SerializedName(value = "animationAsset", alternate = "animation_asset") public String animationAsset;
    }

    public static class SendGiftReq {
        @SerializedName("giftId") public String giftId;
        public int count;
        @SerializedName("comboId") public String comboId;
        @SerializedName("idempotencyKey") public String idempotencyKey;
        /**
         * Short form leaves comboId and idempotencyKey null, so neither is sent under default null
         * skipping.
         */
        public SendGiftReq(String giftId, int count) { this.giftId = giftId; this.count = count; }
        /**
         * Full form adds the combo id and an idempotency key passed in by the caller.
         */
        public SendGiftReq(String giftId, int count, String comboId, String key) {
            this.giftId = giftId; this.count = count; this.comboId = comboId; this.idempotencyKey = key;
        }
    }

    public static class GiftSendResp {
        /**
         * coinTotal and balance are ints that read as 0 when absent; comboId is returned for later
         * sends in the same combo.
         */
        @SerializedName("coinTotal") public int coinTotal;
        @SerializedName("balance") public int balance;
        @SerializedName("comboId") public String comboId;
    }

    /** 直播间内礼物广播事件。 */
    public static class GiftEvent {
        /**
         * No annotations, so each JSON key is the field name itself, e.g. "fromUid" and
         * "giftName".
         */
        public String fromUid; public String fromName; public String avatar;
        public String giftId; public String giftName; public int count;
        public int coinTotal;
        /** 连送标识。 */
        public String comboId;
    }

    // ---- 直播带货 ----

    public static class ProductItem {
        /**
         * Accepts productId or id; price is kept as text, not a number.
         */
        @SerializedName(value = "productId", alternate = "id") public String productId;
        public String title; public String image; public String price; public String url;
    }

    /** 商品卡事件。 */
    public static class ProductEvent {
        /**
         * Broadcast product card; keys match field names, and the id has no "id" alternate unlike
         * ProductItem.
         */
        public String productId; public String title; public String image;
        public String price; public String url;
    }

    public static class MountProductReq {
        @SerializedName("productId") public String productId;
        public String title; public String image; public String price; public String url;
        public int sort;
        /**
         * No-arg form lets callers fill fields one by one; sort is a primitive int and is always
         * sent, 0 if unset.
         */
        public MountProductReq() { }
        /**
         * Id-only form; title, image, price and url stay null and are omitted by default.
         */
        public MountProductReq(String productId) { this.productId = productId; }
    }

    public static class ProductClickResp {
        /**
         * Link returned for a product click.
         */
        public String url;
    }

    // ---- 双主播 PK ----

    public static class PkInviteReq {
        /**
         * PK invitation names the other host by uid.
         */
        @SerializedName("toHostUid") public String toHostUid;
        public PkInviteReq(String toHostUid) { this.toHostUid = toHostUid; }
    }

    public static class PkIdReq {
        /**
         * Identifies the PK session in accept, reject or end style calls.
         */
        @SerializedName("pkId") public String pkId;
        public PkIdReq(String pkId) { this.pkId = pkId; }
    }

    public static class PkInfo {
        @SerializedName("pkId") public String pkId;
        @SerializedName("peerHostUid") public String peerHostUid;
        @SerializedName("peerPullUrl") public String peerPullUrl;
        /**
         * End time as a long; 0 if the server omits it.
         */
        @SerializedName("endsAt") public long endsAt;
    }

    public static class ModerateReq {
        @SerializedName("targetUid") public String targetUid;
        public String action;
        /**
         * Primitive int, so 0 is sent when the caller passes 0; action is free-form text.
         */
        @SerializedName("durationSec") public int durationSec;
        public ModerateReq(String targetUid, String action, int durationSec) {
            this.targetUid = targetUid; this.action = action; this.durationSec = durationSec;
        }
    }

    public static class JoinLiveReq {
        /**
         * Join request carrying the room id as text and a mode string.
         */
        @SerializedName("roomId") public String roomId; public String mode;
        public JoinLiveReq(String roomId, String mode) { this.roomId = roomId; this.mode = mode; }
    }

    public static class JoinLiveResp {
        @SerializedName("pullUrl") public String pullUrl;
        @SerializedName("hostUid") public String hostUid;
        @SerializedName("roomId") public String roomId;
        public String title; public String mode;
        /**
         * Counts are primitive ints that read as 0 when absent; sourceFormat describes the stream
         * that pullUrl serves.
         */
        @SerializedName("viewerCount") public int viewerCount;
        @SerializedName("likeCount") public int likeCount;
        @SerializedName("commentCount") public int commentCount;
        @SerializedName("sourceFormat") public String sourceFormat;
    }

    public static class LiveRoomBrief {
        /**
         * Parsed as a long here, unlike the String roomId in JoinLiveResp and StartLiveResp.
         */
        @SerializedName("roomId") public long roomId;
        public String title; public String cover; public String mode;
        @SerializedName("viewerCount") public int viewerCount;
        @SerializedName("hostUid") public String hostUid;
        @SerializedName("hostNickname") public String hostNickname;
        @SerializedName("hostAvatar") public String hostAvatar;
        public String visibility;
        @SerializedName("sourceFormat") public String sourceFormat;
        /** 直播间展示名：优先昵称，无昵称退 uid */
        public String displayName() {
            // Falls back to hostUid only when the nickname is null or empty, e.g. nickname "" with
            // uid "u9" gives "u9"; a nickname of spaces is kept as is, and the result is null if
            // both are missing.
            return (hostNickname != null && !hostNickname.isEmpty()) ? hostNickname : hostUid;
        }
    }

    public static class LiveStatusResp {
        /**
         * publishing and endedAt are boxed, so an absent key reads as null rather than false or 0.
         */
        public long roomId; public String status; public Boolean publishing;
        @SerializedName("endedAt") public Long endedAt;
        /**
         * The constant comes first, so a null status returns false; the match is case-sensitive,
         * e.g. "Ended" returns false.
         */
        public boolean ended() { return STATUS_ENDED.equals(status); }
        public static final String STATUS_ENDED = "ended";
        public static final String STATUS_LIVE = "live";
    }

    public static class StartLiveReq {
        public String mode;
        public String visibility;
        public String title;
        @SerializedName("sourceFormat") public String sourceFormat;
        /**
         * All four values are sent as given; sourceFormat is echoed back in StartLiveResp.
         */
        public StartLiveReq(String mode, String visibility, String title, String sourceFormat) {
            this.mode = mode; this.visibility = visibility; this.title = title;
            this.sourceFormat = sourceFormat;
        }
    }

    public static class StartLiveResp {
        @SerializedName("roomId") public String roomId;
        @SerializedName("pushUrl") public String pushUrl;
        /**
         * degradation is a server string kept as text, and is null when the key is absent.
         */
        public String degradation;
        @SerializedName("sourceFormat") public String sourceFormat;
    }

    /**
     * One question-and-answer pair, linked to the comment asked and to the reply comment by their
     * String ids.
     */
    public static class SmartLiveQAItem {
        @SerializedName("id") public String id;
        @SerializedName("question") public String question;
        @SerializedName("answer") public String answer;
        @SerializedName("commentId") public String commentId;
        @SerializedName("replyCommentId") public String replyCommentId;
        @SerializedName("createdAt") public long createdAt;
    }

    public static class SmartLiveQATimeline {
        @SerializedName("roomId") public String roomId;
        /**
         * Items for a room, with an optional text summary.
         */
        @SerializedName("items") public java.util.List<SmartLiveQAItem> items;
        @SerializedName("summary") public String summary;
    }

    /**
     * Screen-share start returns separate push, WHIP and pull URLs for the share stream.
     */
    public static class ShareStartResp {
        @SerializedName("screenStreamId") public String screenStreamId;
        @SerializedName("pushUrl") public String pushUrl;
        @SerializedName("whipUrl") public String whipUrl;
        @SerializedName("pullUrl") public String pullUrl;
        @SerializedName("meetingId") public String meetingId;
    }

    public static class ShareStopResp {
        /**
         * stopped and sharer report the share state after the stop call.
         */
        public boolean stopped;
        public String sharer;
        @SerializedName("meetingId") public String meetingId;
    }

    public static class MicStartResp {
        /**
         * Returned ids for the co-host mic session; status is kept as text.
         */
        @SerializedName("micId") public String micId;
        @SerializedName("streamId") public String streamId;
        @SerializedName("pushUrl") public String pushUrl;
        public String status;
    }

    public static class MicStopReq {
        @SerializedName("uid") public String uid;
        /**
         * Stops the mic of the given uid.
         */
        public MicStopReq(String uid) { this.uid = uid; }
    }

    public static class MicHandleReq {
        @SerializedName("uid") public String uid;
        @SerializedName("accept") public boolean accept;
        /**
         * Accepts or rejects the mic request from the given uid.
         */
        public MicHandleReq(String uid, boolean a) { this.uid = uid; this.accept = a; }
    }

    public static class MeetingIdReq {
        /**
         * Request that carries only a meeting id.
         */
        @SerializedName("meetingId") public String meetingId;
        public MeetingIdReq(String m) { this.meetingId = m; }
    }

    public static class ParticipantsResp {
        public java.util.List<com.bellemex.im.model.MeetingParticipant> participants;
        /**
         * Screen-share fields sit beside the participant list, with separate pull and WHEP URLs
         * for the shared screen.
         */
        @SerializedName("screenSharer") public String screenSharer;
        @SerializedName("screenPullUrl") public String screenPullUrl;
        @SerializedName("screenWhepUrl") public String screenWhepUrl;
    }

    /**
     * Follows the WebRTC ICE server shape: a list of URLs plus optional username and credential.
     */
    public static class IceServer {
        public java.util.List<String> urls;
        public String username; public String credential;
    }

    public static class CallInviteReq {
        /**
         * Call invitation naming the callee and a call mode.
         */
        @SerializedName("calleeUid") public String calleeUid; public String mode;
        public CallInviteReq(String c, String m) { calleeUid = c; mode = m; }
    }

    public static class CallSessionReq {
        @SerializedName("sessionId") public String sessionId;
        /**
         * Body for calls that only need the session id.
         */
        public CallSessionReq(String s) { sessionId = s; }
    }

    public static class CallSdpReq {
        /**
         * Session id plus the SDP text, passed through as is.
         */
        @SerializedName("sessionId") public String sessionId; public String sdp;
        public CallSdpReq(String s, String d) { sessionId = s; sdp = d; }
    }

    public static class CallIceReq {
        @SerializedName("sessionId") public String sessionId; public String candidate;
        /**
         * Mirrors a WebRTC ICE candidate; sdpMLineIndex is a primitive int and is always sent.
         */
        @SerializedName("sdpMid") public String sdpMid; @SerializedName("sdpMLineIndex") public int sdpMLineIndex;
        public CallIceReq(String s, String c, String m, int i) {
            sessionId = s; candidate = c; sdpMid = m; sdpMLineIndex = i;
        }
    }

    /**
     * The caller gets a push URL, while the accept response below gives the callee both pull and
     * push; rtcMode is text.
     */
    public static class CallInviteResp {
        @SerializedName("sessionId") public String sessionId;
        @SerializedName("iceServers") public java.util.List<IceServer> iceServers;
        @SerializedName("pushUrl") public String pushUrl;
        @SerializedName("rtcMode") public String rtcMode;
    }

    public static class CallAcceptResp {
        @SerializedName("iceServers") public java.util.List<IceServer> iceServers;
        @SerializedName("pullUrl") public String pullUrl;
        @SerializedName("pushUrl") public String pushUrl;
        @SerializedName("rtcMode") public String rtcMode;
    }

    // ---- 直播贡献榜 ----

    public static class ContributionResp {
        @SerializedName("roomId") public String roomId;
        /**
         * Contribution list for a room; order and rank come from the server.
         */
        @SerializedName("contribution") public java.util.List<ContribItem> contribution;
    }

    public static class ContribItem {
        public String uid; public String nickname; public String avatar;
        /**
         * coinTotal and rank read as 0 when absent.
         */
        @SerializedName("coinTotal") public int coinTotal; public int rank;
    }

    public static class ConversationsResp {
        /**
         * Conversation list; null when the key is absent.
         */
        public java.util.List<com.bellemex.im.model.Conversation> conversations;
    }

    // ---- 数字人：3D 形象预设 ----

    public static class DigitalHumanPresetListResp {
        /**
         * One page of presets; total may exceed list.size().
         */
        public java.util.List<DigitalHumanPreset> list;
        public int total;
    }

    /**
     * No annotations, so keys equal field names. hasAnimation and liveReady appear both here and
     * in capabilities, and canDrive3DLive reads the top-level liveReady but mobileReady from
     * capabilities.
     */
    public static class DigitalHumanPreset {
        public long id;
        public String appId;
        public String name;
        public String description;
        public String coverUrl;
        public String previewVideoUrl;
        public String modelUrl;
        public String modelVersion;
        public String modelFormat;
        public String avatarType;
        public String generationEngine;
        public String assetSchema;
        public boolean hasAnimation;
        public boolean liveReady;
        public java.util.List<String> tags;
        public DigitalHumanCapabilities capabilities;

        /** 仅 3D、liveReady 且移动端可用的形象才能驱动直播。 */
        public boolean canDrive3DLive() {
            // "3d" comes first and the comparison ignores case, so a null avatarType gives false
            // and "3D" passes. E.g. "3D", liveReady true and capabilities.mobileReady true gives
            // true; null capabilities gives false, and capabilities.liveReady is not consulted.
            return "3d".equalsIgnoreCase(avatarType)
                && liveReady
                && capabilities != null
                && capabilities.mobileReady;
        }
    }

    /**
     * Asset metrics and flags for a model. Counts read as 0 and flags as false when absent, and
     * the two SHA-256 fields are kept as text.
     */
    public static class DigitalHumanCapabilities {
        @SerializedName("hasSkeleton") public boolean hasSkeleton;
        @SerializedName("hasAnimation") public boolean hasAnimation;
        @SerializedName("idleDurationMs") public long idleDurationMs;
        @SerializedName("animations") public java.util.List<String> animations;
        @SerializedName("mobileReady") public boolean mobileReady;
        @SerializedName("jointCount") public int jointCount;
        @SerializedName("triangleCount") public int triangleCount;
        @SerializedName("morphTargetCount") public int morphTargetCount;
        @SerializedName("blendShapes") public java.util.List<String> blendShapes;
        @SerializedName("lipSyncReady") public boolean lipSyncReady;
        @SerializedName("experimental") public boolean experimental;
        @SerializedName("liveReady") public boolean liveReady;
        @SerializedName("warnings") public java.util.List<String> warnings;
        @SerializedName("assetSchema") public String assetSchema;
        @SerializedName("assetSha256") public String assetSha256;
        @SerializedName("sourceSha256") public String sourceSha256;
    }
}
