/*
 * Maps the client's REST calls onto HTTP endpoints as a Retrofit interface, and Retrofit builds
 * the implementation from these annotations. The calls cover auth, users, friends, groups,
 * messages, meetings, one-to-one calls, live rooms, Smart Live generation and a digital-human
 * catalog. Each method returns an unexecuted Call that the caller runs once with execute or
 * enqueue, and the relative paths resolve against the base URL the Retrofit instance was built
 * with. Every method except the streaming speech call decodes into the ApiResp envelope, so
 * callers check ok() before reading data; ApiResp<Void> endpoints carry only code and message. The
 * interface holds no state and imposes no call order of its own.
 */
package com.bellemex.im.rest;

import com.bellemex.im.model.Friend;
import com.bellemex.im.model.FriendRequest;
import com.bellemex.im.model.Group;
import com.bellemex.im.model.UserProfile;
import com.bellemex.im.smartlive.SmartLiveAnswerRequest;
import com.bellemex.im.smartlive.SmartLiveAnswerResult;
import com.bellemex.im.smartlive.SmartLiveAsset;
import com.bellemex.im.smartlive.SmartLiveAvatarCreateRequest;
import com.bellemex.im.smartlive.SmartLiveAvatarJob;
import com.bellemex.im.smartlive.SmartLiveAvatarJobPage;
import com.bellemex.im.smartlive.SmartLiveInterjectRequest;
import com.bellemex.im.smartlive.SmartLiveInterjection;
import com.bellemex.im.smartlive.SmartLiveProfile;
import com.bellemex.im.smartlive.SmartLiveProfileDraft;
import com.bellemex.im.smartlive.SmartLiveProfilePage;
import com.bellemex.im.smartlive.SmartLiveScriptAudio;
import com.bellemex.im.smartlive.SmartLiveScriptAudioRequest;
import com.bellemex.im.smartlive.SmartLiveScriptRequest;
import com.bellemex.im.smartlive.SmartLiveScriptResult;
import com.bellemex.im.smartlive.SmartLiveScriptVideo;
import com.bellemex.im.smartlive.SmartLiveScriptVideoRequest;
import com.bellemex.im.smartlive.SmartLiveSourceRequest;
import com.bellemex.im.smartlive.SmartLiveSpeech;
import com.bellemex.im.smartlive.SmartLiveSpeechRequest;
import com.bellemex.im.smartlive.SmartLiveSpokenRequest;
import com.bellemex.im.smartlive.SmartLiveTextPortrait;
import com.bellemex.im.smartlive.SmartLiveTextPortraitPage;
import com.bellemex.im.smartlive.SmartLiveTextPortraitRequest;
import com.bellemex.im.smartlive.SmartLiveVoiceCloneRequest;
import com.bellemex.im.smartlive.SmartLiveVoiceCloneResult;
import com.bellemex.im.smartlive.SmartLiveVoicePage;
import com.bellemex.im.smartlive.SmartLiveVoicePreview;
import com.bellemex.im.smartlive.SmartLiveVoicePreviewRequest;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/** Retrofit definition of the IM REST surface. */
public interface ImApiService {

    // ---- Auth ----------------------------------------------------------------
    @POST("auth/token")
    Call<ApiResp<ApiDtos.TokenResp>> authToken(@Body ApiDtos.TokenReq body);

    /**
     * Takes no parameters, so this is a POST with no body; nothing in this declaration supplies
     * the credential being refreshed.
     */
    @POST("auth/refresh")
    Call<ApiResp<ApiDtos.TokenResp>> authRefresh();

    // ---- User / file ----------------------------------------------------------
    @GET("user/me")
    Call<ApiResp<UserProfile>> userMe();

    /**
     * PATCH on the same path that userMe reads, and it returns the updated profile so the caller
     * can replace its copy without a second GET.
     */
    @PATCH("user/me")
    Call<ApiResp<UserProfile>> updateProfile(@Body ApiDtos.UpdateProfileReq body);

    /**
     * Retrofit URL-encodes the keyword into the query string as q, and a null keyword drops the
     * parameter from the URL entirely.
     */
    @GET("user/search")
    Call<ApiResp<List<UserProfile>>> searchUser(@Query("q") String keyword);

    @Multipart
    @POST("file/upload")
    Call<ApiResp<ApiDtos.UploadResp>> uploadFile(@Part MultipartBody.Part file);

    // ---- Relations ------------------------------------------------------------
    @GET("friends")
    Call<ApiResp<List<Friend>>> friends();

    /**
     * Lists pending requests; handleFriendRequest is the separate call that acts on one of them.
     */
    @GET("friend/requests")
    Call<ApiResp<List<FriendRequest>>> friendRequests();

    /**
     * Success returns no data, so the caller learns the outcome only from code and message.
     */
    @POST("friend/request")
    Call<ApiResp<Void>> sendFriendRequest(@Body ApiDtos.FriendRequestReq body);

    @POST("friend/handle")
    Call<ApiResp<Void>> handleFriendRequest(@Body ApiDtos.HandleFriendReq body);

    /**
     * The friend id travels as a query parameter on DELETE friend rather than as a path segment.
     */
    @DELETE("friend")
    Call<ApiResp<Void>> deleteFriend(@Query("friendUid") String friendUid);

    @POST("friend/remark")
    Call<ApiResp<Void>> remarkFriend(@Body ApiDtos.RemarkReq body);

    /** Submits scanned friend QR content. */
    @POST("friend/scan")
    Call<ApiResp<Void>> scanFriend(@Query("content") String content);

    /**
     * Returns the current user's QR payload in a DTO; scanFriend is the endpoint that takes
     * scanned QR content as a query parameter.
     */
    @GET("user/qrcode")
    Call<ApiResp<ApiDtos.QrcodeResp>> myQrcode();

    /**
     * Retrofit URL-encodes the uid into the path, so a value containing a slash or space stays
     * inside one segment.
     */
    @GET("users/{uid}")
    Call<ApiResp<UserProfile>> userProfile(@Path("uid") String uid);

    @GET("groups")
    Call<ApiResp<List<Group>>> groups();

    /**
     * Returns a wrapper DTO rather than a bare list, unlike friends and groups.
     */
    @GET("conversations")
    Call<ApiResp<ApiDtos.ConversationsResp>> conversations();

    /**
     * All four query parameters are primitives, so every one is always sent and the caller must
     * supply some before_seq even for the first page. For example, channel "g1", type 2, limit 20
     * and before_seq 500 produce ?channel_id=g1&channel_type=2&limit=20&before_seq=500.
     */
    @GET("messages")
    Call<ApiResp<ApiDtos.MessagesResp>> messages(
            @Query("channel_id") String channelId,
            @Query("channel_type") int channelType,
            @Query("limit") int limit,
            @Query("before_seq") long beforeSeq);

    // ---- Group ----------------------------------------------------------------
    @POST("group/create")
    Call<ApiResp<Group>> groupCreate(@Body ApiDtos.CreateGroupReq body);

    /**
     * Reads a group by a string id in the path, while every group change below takes the id inside
     * a JSON body.
     */
    @GET("group/{id}")
    Call<ApiResp<Group>> groupInfo(@Path("id") String groupId);

    /**
     * Only invite returns data among the group changes; leave, transfer, kick and update yield
     * ApiResp<Void>.
     */
    @POST("group/invite")
    Call<ApiResp<ApiDtos.InviteGroupResp>> groupInvite(@Body ApiDtos.InviteGroupReq body);

    @POST("group/leave")
    Call<ApiResp<Void>> groupLeave(@Body ApiDtos.GroupIdReq body);

    @POST("group/transfer")
    Call<ApiResp<Void>> groupTransfer(@Body ApiDtos.TransferGroupReq body);

    @POST("group/kick")
    Call<ApiResp<Void>> groupKick(@Body ApiDtos.KickGroupReq body);

    @POST("group/update")
    Call<ApiResp<Void>> groupUpdate(@Body ApiDtos.UpdateGroupReq body);

    // ---- Meeting --------------------------------------------------------------
    @POST("meeting/create")
    Call<ApiResp<ApiDtos.CreateMeetingResp>> meetingCreate(@Body ApiDtos.CreateMeetingReq body);

    /**
     * End and leave send the same MeetingIdReq body, so the server path alone tells the two
     * actions apart.
     */
    @POST("meeting/end")
    Call<ApiResp<Void>> meetingEnd(@Body ApiDtos.MeetingIdReq body);

    /**
     * Joining is a separate call from create and returns its own JoinMeetingResp shape.
     */
    @POST("meeting/join")
    Call<ApiResp<ApiDtos.JoinMeetingResp>> meetingJoin(@Body ApiDtos.JoinMeetingReq body);

    @POST("meeting/leave")
    Call<ApiResp<Void>> meetingLeave(@Body ApiDtos.MeetingIdReq body);

    @GET("meeting/{id}/participants")
    Call<ApiResp<ApiDtos.ParticipantsResp>> meetingParticipants(@Path("id") String meetingId);

    /**
     * Share start and stop are paired POSTs with no body, each keyed only by the meeting id in the
     * path.
     */
    @POST("meeting/{id}/share/start")
    Call<ApiResp<ApiDtos.ShareStartResp>> meetingShareStart(@Path("id") String meetingId);

    @POST("meeting/{id}/share/stop")
    Call<ApiResp<ApiDtos.ShareStopResp>> meetingShareStop(@Path("id") String meetingId);

    // ---- Meeting control ------------------------------------------------------
    @POST("meeting/{id}/control")
    Call<ApiResp<Void>> meetingControl(@Path("id") String meetingId,
                                       @Body ApiDtos.MeetingControlReq body);

    // ---- Call (1:1) -------------------------------------------------------------
    @POST("call/invite")
    Call<ApiResp<ApiDtos.CallInviteResp>> callInvite(@Body ApiDtos.CallInviteReq body);

    /**
     * Accept, reject and hangup share CallSessionReq, but only accept returns a payload.
     */
    @POST("call/accept")
    Call<ApiResp<ApiDtos.CallAcceptResp>> callAccept(@Body ApiDtos.CallSessionReq body);

    @POST("call/reject")
    Call<ApiResp<Void>> callReject(@Body ApiDtos.CallSessionReq body);

    @POST("call/hangup")
    Call<ApiResp<Void>> callHangup(@Body ApiDtos.CallSessionReq body);

    /**
     * Offer and answer share the CallSdpReq body and differ only by path, so a caller must pick
     * the path that matches its role in the exchange.
     */
    @POST("call/offer")
    Call<ApiResp<Void>> callOffer(@Body ApiDtos.CallSdpReq body);

    @POST("call/answer")
    Call<ApiResp<Void>> callAnswer(@Body ApiDtos.CallSdpReq body);

    /**
     * Sends ICE candidates one request at a time, after the session calls above.
     */
    @POST("call/ice")
    Call<ApiResp<Void>> callIce(@Body ApiDtos.CallIceReq body);

    // ---- Live -------------------------------------------------------------------
    @GET("live/list")
    Call<ApiResp<List<ApiDtos.LiveRoomBrief>>> liveList();

    /**
     * Start and join return different DTOs, because broadcaster and viewer receive different join
     * data.
     */
    @POST("live/start")
    Call<ApiResp<ApiDtos.StartLiveResp>> liveStart(@Body ApiDtos.StartLiveReq body);

    @POST("live/join")
    Call<ApiResp<ApiDtos.JoinLiveResp>> liveJoin(@Body ApiDtos.JoinLiveReq body);

    /**
     * Stop and leave share RoomIdReq, so the room id goes in the body here but in the path for
     * most other live calls.
     */
    @POST("live/stop")
    Call<ApiResp<Void>> liveStop(@Body ApiDtos.RoomIdReq body);

    @POST("live/leave")
    Call<ApiResp<Void>> liveLeave(@Body ApiDtos.RoomIdReq body);

    /**
     * Cursor-paged: limit is always sent, while a null cursor is left out of the URL, which is how
     * a first-page request is expressed.
     */
    @GET("live/{id}/viewers")
    Call<ApiResp<ApiDtos.ViewersResp>> liveViewers(
            @Path("id") String liveId, @Query("limit") int limit, @Query("cursor") String cursor);

    /**
     * The gift catalog takes no live id, unlike liveSendGift, which posts to a specific room.
     */
    @GET("live/gifts")
    Call<ApiResp<List<ApiDtos.GiftItem>>> liveGifts();

    @POST("live/{id}/gift")
    Call<ApiResp<ApiDtos.GiftSendResp>> liveSendGift(@Path("id") String liveId,
                                                     @Body ApiDtos.SendGiftReq body);

    @POST("live/{id}/comment")
    Call<ApiResp<ApiDtos.LiveCommentSendResp>> liveComment(@Path("id") String liveId,
                                                           @Body ApiDtos.LiveCommentReq body);

    /**
     * Top-level comments and liveCommentReplies decode into the same LiveCommentsPage type and use
     * the same limit and cursor rules.
     */
    @GET("live/{id}/comments")
    Call<ApiResp<ApiDtos.LiveCommentsPage>> liveComments(
            @Path("id") String liveId, @Query("limit") int limit, @Query("cursor") String cursor);

    /** Reply thread of a comment. */
    @GET("live/{id}/comments/{cid}/replies")
    Call<ApiResp<ApiDtos.LiveCommentsPage>> liveCommentReplies(
            @Path("id") String liveId, @Path("cid") String commentId,
            @Query("limit") int limit, @Query("cursor") String cursor);

    /**
     * Liking a comment returns a LiveCommentLikeResp payload, unlike pin and report, which return
     * nothing.
     */
    @POST("live/{id}/comments/{cid}/like")
    Call<ApiResp<ApiDtos.LiveCommentLikeResp>> liveCommentLike(
            @Path("id") String liveId, @Path("cid") String commentId,
            @Body ApiDtos.LiveCommentLikeReq body);

    @POST("live/{id}/comments/{cid}/pin")
    Call<ApiResp<Void>> liveCommentPin(
            @Path("id") String liveId, @Path("cid") String commentId,
            @Body ApiDtos.LiveCommentPinReq body);

    /**
     * Delete returns a LiveCommentChange payload instead of Void.
     */
    @DELETE("live/{id}/comments/{cid}")
    Call<ApiResp<ApiDtos.LiveCommentChange>> liveCommentDelete(
            @Path("id") String liveId, @Path("cid") String commentId);

    /**
     * Reports one comment; liveReport reports the whole room with its own ReportReq body.
     */
    @POST("live/{id}/comments/{cid}/report")
    Call<ApiResp<Void>> liveCommentReport(
            @Path("id") String liveId, @Path("cid") String commentId,
            @Body ApiDtos.LiveCommentReportReq body);

    @POST("live/{id}/moderate")
    Call<ApiResp<Void>> liveModerate(@Path("id") String liveId, @Body ApiDtos.ModerateReq body);

    /** In-live PK. */
    @POST("live/pk/invite")
    Call<ApiResp<Void>> livePkInvite(@Body ApiDtos.PkInviteReq body);

    /**
     * Accept and end share PkIdReq, while invite takes a PkInviteReq and returns no data.
     */
    @POST("live/pk/accept")
    Call<ApiResp<Void>> livePkAccept(@Body ApiDtos.PkIdReq body);

    @POST("live/pk/end")
    Call<ApiResp<Void>> livePkEnd(@Body ApiDtos.PkIdReq body);

    @POST("live/{id}/report")
    Call<ApiResp<Void>> liveReport(@Path("id") String liveId, @Body ApiDtos.ReportReq body);

    /**
     * A like is a body-less POST keyed only by the live id.
     */
    @POST("live/{id}/like")
    Call<ApiResp<Void>> liveLike(@Path("id") String liveId);

    /**
     * The limit is an int, so it is always sent, and no cursor is offered for this list.
     */
    @GET("live/{id}/contribution")
    Call<ApiResp<ApiDtos.ContributionResp>> liveContribution(
            @Path("id") String liveId, @Query("limit") int limit);

    @GET("live/{id}/status")
    Call<ApiResp<ApiDtos.LiveStatusResp>> liveStatus(@Path("id") String liveId);

    // ---- Live shopping ----------------------------------------------------------
    @GET("live/{id}/products")
    Call<ApiResp<List<ApiDtos.ProductItem>>> liveProducts(@Path("id") String liveId);

    /**
     * Push posts with no body, and both ids sit in the path.
     */
    @POST("live/{id}/products/{pid}/push")
    Call<ApiResp<Void>> livePushProduct(@Path("id") String liveId, @Path("pid") String productId);

    /**
     * Click returns a ProductClickResp payload, while push returns nothing.
     */
    @POST("live/{id}/products/{pid}/click")
    Call<ApiResp<ApiDtos.ProductClickResp>> liveClickProduct(
            @Path("id") String liveId, @Path("pid") String productId);

    /** Anchor mounts a catalog product onto the live. */
    @POST("live/{id}/products")
    Call<ApiResp<Void>> liveMountProduct(@Path("id") String liveId,
                                         @Body ApiDtos.MountProductReq body);

    /** Anchor unmounts a product from the live. */
    @DELETE("live/{id}/products/{pid}")
    Call<ApiResp<Void>> liveUnmountProduct(@Path("id") String liveId,
                                           @Path("pid") String productId);

    // ---- Invitations ------------------------------------------------------------
    @POST("live/{id}/invite")
    Call<ApiResp<Void>> liveInvite(@Path("id") String liveId, @Body ApiDtos.LiveInviteReq body);

    /**
     * Guest create, guest join and guestAuth all decode into GuestMeetingResp, so one handler can
     * serve all three.
     */
    @POST("meeting/guest/create")
    Call<ApiResp<ApiDtos.GuestMeetingResp>> guestMeetingCreate(
            @Body ApiDtos.GuestCreateReq body);

    @POST("meeting/guest/join")
    Call<ApiResp<ApiDtos.GuestMeetingResp>> guestMeetingJoin(@Body ApiDtos.GuestJoinReq body);

    // ---- Guest co-host mic ------------------------------------------------------
    @POST("live/{id}/mic/request")
    Call<ApiResp<ApiDtos.MicStartResp>> liveMicRequest(@Path("id") String liveId);

    /**
     * Status decodes into the same MicStartResp as liveMicRequest, so polling and requesting yield
     * the same shape.
     */
    @GET("live/{id}/mic/status")
    Call<ApiResp<ApiDtos.MicStartResp>> liveMicStatus(@Path("id") String liveId);

    /**
     * The anchor's decision goes in MicHandleReq; liveMicStop takes its own MicStopReq body.
     */
    @POST("live/{id}/mic/handle")
    Call<ApiResp<Void>> liveMicHandle(
            @Path("id") String liveId, @Body ApiDtos.MicHandleReq body);

    @POST("live/{id}/mic/stop")
    Call<ApiResp<Void>> liveMicStop(@Path("id") String liveId, @Body ApiDtos.MicStopReq body);

    // ---- Guest meeting auth -----------------------------------------------------
    @POST("meeting/guest/auth")
    Call<ApiResp<ApiDtos.GuestMeetingResp>> guestAuth(@Body ApiDtos.GuestAuthReq body);

    // ---- Smart Live -------------------------------------------------------------
    @GET("smart-live/profiles")
    Call<ApiResp<SmartLiveProfilePage>> smartLiveProfiles();

    /**
     * Looks a profile up by a source key in the query string; smartLiveProfileEnsure sends its
     * source in a JSON body instead.
     */
    @GET("smart-live/profiles/by-source")
    Call<ApiResp<SmartLiveProfile>> smartLiveProfileBySource(@Query("sourceKey") String sourceKey);

    /**
     * Smart Live ids are long path values, whereas live-room ids in this interface are strings.
     */
    @GET("smart-live/profiles/{id}")
    Call<ApiResp<SmartLiveProfile>> smartLiveProfile(@Path("id") long id);

    /**
     * Create and update send the same SmartLiveProfileDraft; create POSTs to the collection and
     * update PUTs to the id.
     */
    @POST("smart-live/profiles")
    Call<ApiResp<SmartLiveProfile>> smartLiveProfileCreate(
            @Body SmartLiveProfileDraft body);

    @PUT("smart-live/profiles/{id}")
    Call<ApiResp<SmartLiveProfile>> smartLiveProfileUpdate(
            @Path("id") long id, @Body SmartLiveProfileDraft body);

    @DELETE("smart-live/profiles/{id}")
    Call<ApiResp<Void>> smartLiveProfileDelete(@Path("id") long id);

    /**
     * A POST that returns a SmartLiveProfile for the given source request.
     */
    @POST("smart-live/profiles/ensure")
    Call<ApiResp<SmartLiveProfile>> smartLiveProfileEnsure(
            @Body SmartLiveSourceRequest body);

    /**
     * Script audio and script video are separate endpoints with their own request and result
     * types.
     */
    @POST("smart-live/speech/script")
    Call<ApiResp<SmartLiveScriptAudio>> smartLiveScriptAudio(
            @Body SmartLiveScriptAudioRequest body);

    @POST("smart-live/video/script")
    Call<ApiResp<SmartLiveScriptVideo>> smartLiveScriptVideo(
            @Body SmartLiveScriptVideoRequest body);

    @POST("smart-live/script/generate")
    Call<ApiResp<SmartLiveScriptResult>> smartLiveGenerateScript(
            @Body SmartLiveScriptRequest body);

    /**
     * The buffered counterpart of smartLiveSpeechStream: same request type, but the reply is
     * parsed through the envelope into a SmartLiveSpeech.
     */
    @POST("smart-live/speech")
    Call<ApiResp<SmartLiveSpeech>> smartLiveSpeech(
            @Body SmartLiveSpeechRequest body);

    /**
     * Streaming TTS — the server's raw response body (NOT the JSON envelope).
     * {@code @Streaming} keeps Retrofit from buffering the whole body in memory.
     */
    @Streaming
    @POST("smart-live/speech/stream")
    Call<ResponseBody> smartLiveSpeechStream(
            @Body SmartLiveSpeechRequest body);

    /**
     * Posts to the same file/upload path as uploadFile, but the envelope's data is decoded as a
     * SmartLiveAsset.
     */
    @Multipart
    @POST("file/upload")
    Call<ApiResp<SmartLiveAsset>> uploadSmartLiveAsset(
            @Part MultipartBody.Part file);

    @Multipart
    @POST("smart-live/portraits")
    Call<ApiResp<SmartLiveAsset>> uploadSmartLivePortrait(
            @Part MultipartBody.Part file);

    /**
     * Same path as uploadSmartLivePortrait, plus a part named framing; the caller chooses the
     * RequestBody's media type, which controls how that part is sent.
     */
    @Multipart
    @POST("smart-live/portraits")
    Call<ApiResp<SmartLiveAsset>> uploadSmartLivePortraitFramed(
            @Part MultipartBody.Part file,
            @Part("framing") RequestBody framing);

    /**
     * Avatar jobs are read as a page or by long id, created from a request, and then confirmed,
     * retried or cancelled by id.
     */
    @GET("smart-live/avatar-jobs")
    Call<ApiResp<SmartLiveAvatarJobPage>> smartLiveAvatarJobs();

    @GET("smart-live/avatar-jobs/{id}")
    Call<ApiResp<SmartLiveAvatarJob>> smartLiveAvatarJob(@Path("id") long id);

    @POST("smart-live/avatar-jobs")
    Call<ApiResp<SmartLiveAvatarJob>> smartLiveAvatarCreate(
            @Body SmartLiveAvatarCreateRequest body);

    /**
     * Confirm and retry are body-less POSTs that each return the job as it stands after the
     * action.
     */
    @POST("smart-live/avatar-jobs/{id}/confirm")
    Call<ApiResp<SmartLiveAvatarJob>> smartLiveAvatarConfirm(@Path("id") long id);

    @POST("smart-live/avatar-jobs/{id}/retry")
    Call<ApiResp<SmartLiveAvatarJob>> smartLiveAvatarRetry(@Path("id") long id);

    /**
     * Cancel uses DELETE on the job path and returns no data.
     */
    @DELETE("smart-live/avatar-jobs/{id}")
    Call<ApiResp<Void>> smartLiveAvatarCancel(@Path("id") long id);

    /**
     * Text portraits follow the same list, read and create pattern as avatar jobs, but without
     * confirm, retry or cancel.
     */
    @GET("smart-live/text-portraits")
    Call<ApiResp<SmartLiveTextPortraitPage>> smartLiveTextPortraits();

    @GET("smart-live/text-portraits/{id}")
    Call<ApiResp<SmartLiveTextPortrait>> smartLiveTextPortrait(@Path("id") long id);

    @POST("smart-live/text-portraits")
    Call<ApiResp<SmartLiveTextPortrait>> smartLiveTextPortraitCreate(
            @Body SmartLiveTextPortraitRequest body);

    @GET("smart-live/voices")
    Call<ApiResp<SmartLiveVoicePage>> smartLiveVoices();

    /**
     * Creating a voice clone returns a result type distinct from the voice list page.
     */
    @POST("smart-live/voice-clones")
    Call<ApiResp<SmartLiveVoiceCloneResult>> smartLiveVoiceCloneCreate(
            @Body SmartLiveVoiceCloneRequest body);

    /**
     * Previewing a voice sends a SmartLiveVoicePreviewRequest and returns a SmartLiveVoicePreview.
     */
    @POST("smart-live/voices/preview")
    Call<ApiResp<SmartLiveVoicePreview>> smartLiveVoicePreview(
            @Body SmartLiveVoicePreviewRequest body);

    @POST("smart-live/speech/interject")
    Call<ApiResp<SmartLiveInterjection>> smartLiveInterject(
            @Body SmartLiveInterjectRequest body);

    /**
     * Reports spoken Smart Live content against a live room and returns no data.
     */
    @POST("live/{id}/smart-spoken")
    Call<ApiResp<Void>> smartLiveSpoken(@Path("id") String liveId,
                                        @Body SmartLiveSpokenRequest body);

    /**
     * Asks for an answer within a live room; smartLiveAnswers reads back the resulting timeline.
     */
    @POST("live/{id}/smart-answer")
    Call<ApiResp<SmartLiveAnswerResult>> smartLiveAnswer(
            @Path("id") String liveId, @Body SmartLiveAnswerRequest body);

    /** Smart-Live Q&A timeline. */
    @GET("live/{id}/smart-answers")
    Call<ApiResp<ApiDtos.SmartLiveQATimeline>> smartLiveAnswers(
            @Path("id") String liveId, @Query("limit") int limit);

    // ---- Digital-human preset catalog ------------------------------------------
    @GET("digital-humans")
    Call<ApiResp<ApiDtos.DigitalHumanPresetListResp>> digitalHumans(
            @Query("avatarType") String avatarType,
            @Query("liveReady") Boolean liveReady,
            @Query("pageSize") int pageSize);

    /**
     * Fetches one preset by long id; the list call can filter by avatarType and liveReady, each
     * omitted from the URL when null, but pageSize is always sent.
     */
    @GET("digital-humans/{id}")
    Call<ApiResp<ApiDtos.DigitalHumanPreset>> digitalHuman(@Path("id") long id);
}
