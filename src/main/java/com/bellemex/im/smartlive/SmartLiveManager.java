/*
 * Asynchronous client for the smart-live REST endpoints, built on the one shared ImRestClient.
 * Each public method takes its endpoint call from rest.api() and hands it to rest.enqueue, so the
 * result or error arrives on the caller's callback rather than being returned. delete and
 * cancelAvatar swap a null callback for a no-op ImCallback.Adapter. Upload methods wrap the file
 * in a multipart part first, reporting progress only when an ImProgress is given. streamSpeech
 * goes through enqueuePcmStream instead, and the package-private recordSpoken sends a request
 * whose result is discarded.
 */
package com.bellemex.im.smartlive;

import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImProgress;
import com.bellemex.im.rest.ImRestClient;
import com.bellemex.im.rest.ProgressRequestBody;

import java.io.File;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/** Smart-live APIs: digital human profiles, voices, speech synthesis, avatars and answers. */
public final class SmartLiveManager {
    /**
     * The only state; all requests share this client, so its configuration applies to every call
     * here.
     */
    private final ImRestClient rest;

    public SmartLiveManager(ImRestClient rest) {
        this.rest = rest;
    }

    public void profiles(ImCallback<SmartLiveProfilePage> callback) {
        rest.enqueue(rest.api().smartLiveProfiles(), callback);
    }

    public void profile(long profileId, ImCallback<SmartLiveProfile> callback) {
        rest.enqueue(rest.api().smartLiveProfile(profileId), callback);
    }

    /** Find the profile that owns a room source. */
    public void profileBySource(String sourceKey, ImCallback<SmartLiveProfile> callback) {
        rest.enqueue(rest.api().smartLiveProfileBySource(sourceKey), callback);
    }

    /** Ensure a profile exists for one source. */
    public void ensureProfile(SmartLiveSourceRequest request, ImCallback<SmartLiveProfile> callback) {
        rest.enqueue(rest.api().smartLiveProfileEnsure(request), callback);
    }

    public void create(SmartLiveProfileDraft draft, ImCallback<SmartLiveProfile> callback) {
        rest.enqueue(rest.api().smartLiveProfileCreate(draft), callback);
    }

    public void update(long profileId, SmartLiveProfileDraft draft,
                       ImCallback<SmartLiveProfile> callback) {
        rest.enqueue(rest.api().smartLiveProfileUpdate(profileId, draft), callback);
    }

    /**
     * A null callback becomes a no-op Adapter, so callers can delete without listening for the
     * result; other methods pass their callback through as given.
     */
    public void delete(long profileId, ImCallback<Void> callback) {
        rest.enqueue(rest.api().smartLiveProfileDelete(profileId),
                callback != null ? callback : new ImCallback.Adapter<>());
    }

    public void voices(ImCallback<SmartLiveVoicePage> callback) {
        rest.enqueue(rest.api().smartLiveVoices(), callback);
    }

    /**
     * The voice type goes inside a request object built here, so callers never construct
     * SmartLiveVoicePreviewRequest themselves.
     */
    public void previewVoice(String voiceType, ImCallback<SmartLiveVoicePreview> callback) {
        rest.enqueue(rest.api().smartLiveVoicePreview(
                new SmartLiveVoicePreviewRequest(voiceType)), callback);
    }

    /**
     * Same request shape as streamSpeech, but the reply arrives as one decoded SmartLiveSpeech
     * object instead of a raw audio stream.
     */
    public void synthesize(long profileId, String text, ImCallback<SmartLiveSpeech> callback) {
        rest.enqueue(rest.api().smartLiveSpeech(
                new SmartLiveSpeechRequest(profileId, text)), callback);
    }

    /** Create a script interjection; the script resumes at resumeMs after it. */
    public void interject(long profileId, String topic, long resumeMs,
                          ImCallback<SmartLiveInterjection> callback) {
        rest.enqueue(rest.api().smartLiveInterject(
                new SmartLiveInterjectRequest(profileId, topic, resumeMs)), callback);
    }

    /** Generate the host-voice audio for the profile's script. */
    public void scriptAudio(long profileId, ImCallback<SmartLiveScriptAudio> callback) {
        rest.enqueue(rest.api().smartLiveScriptAudio(
                new SmartLiveScriptAudioRequest(profileId)), callback);
    }

    /** Create the avatar video for the profile's script. */
    public void scriptVideo(long profileId, boolean usePortrait,
                            ImCallback<SmartLiveScriptVideo> callback) {
        rest.enqueue(rest.api().smartLiveScriptVideo(
                new SmartLiveScriptVideoRequest(profileId, usePortrait)), callback);
    }

    /**
     * The SmartLivePcmStream delivered to the callback owns the HTTP response body, so the
     * receiver must close it, even if playback stops early, to release the connection.
     */
    public void streamSpeech(long profileId, String text, ImCallback<SmartLivePcmStream> callback) {
        rest.enqueuePcmStream(rest.api().smartLiveSpeechStream(
                new SmartLiveSpeechRequest(profileId, text)), callback);
    }

    public void uploadAsset(File file, String mimeType, ImProgress progress,
                            ImCallback<SmartLiveAsset> callback) {
        // With a progress listener, ProgressRequestBody wraps the file so upload progress can be
        // reported; without one, a plain OkHttp file body is used.
        RequestBody body = progress != null
                ? new ProgressRequestBody(file, mimeType, progress)
                : RequestBody.create(file, MediaType.parse(mimeType));
        // The file is sent under the form field "file" with its own name as the filename; the
        // portrait uploads below use the field "image" instead.
        MultipartBody.Part part =
                MultipartBody.Part.createFormData("file", file.getName(), body);
        rest.enqueue(rest.api().uploadSmartLiveAsset(part), callback);
    }

    /** Upload a portrait image. */
    public void uploadPortrait(File image, String mimeType, ImProgress progress,
                               ImCallback<SmartLiveAsset> callback) {
        RequestBody body = progress != null
                ? new ProgressRequestBody(image, mimeType, progress)
                : RequestBody.create(image, MediaType.parse(mimeType));
        MultipartBody.Part part = MultipartBody.Part.createFormData(
                "image", image.getName(), body);
        rest.enqueue(rest.api().uploadSmartLivePortrait(part), callback);
    }

    /** Upload a portrait image framed as full body. */
    public void uploadFullBodyPortrait(File image, String mimeType, ImProgress progress,
                                       ImCallback<SmartLiveAsset> callback) {
        RequestBody body = progress != null
                ? new ProgressRequestBody(image, mimeType, progress)
                : RequestBody.create(image, MediaType.parse(mimeType));
        MultipartBody.Part part = MultipartBody.Part.createFormData("image", image.getName(), body);
        // The framing marker travels as a separate text/plain part next to the image, which sets
        // this call apart from uploadPortrait.
        RequestBody framing = RequestBody.create("full_body", MediaType.parse("text/plain"));
        rest.enqueue(rest.api().uploadSmartLivePortraitFramed(part, framing), callback);
    }

    public void createTextPortrait(SmartLiveTextPortraitRequest request,
                                   ImCallback<SmartLiveTextPortrait> callback) {
        rest.enqueue(rest.api().smartLiveTextPortraitCreate(request), callback);
    }

    public void textPortrait(long id, ImCallback<SmartLiveTextPortrait> callback) {
        rest.enqueue(rest.api().smartLiveTextPortrait(id), callback);
    }

    public void textPortraits(ImCallback<SmartLiveTextPortraitPage> callback) {
        rest.enqueue(rest.api().smartLiveTextPortraits(), callback);
    }

    public void avatarJobs(ImCallback<SmartLiveAvatarJobPage> callback) {
        rest.enqueue(rest.api().smartLiveAvatarJobs(), callback);
    }

    public void avatarJob(long jobId, ImCallback<SmartLiveAvatarJob> callback) {
        rest.enqueue(rest.api().smartLiveAvatarJob(jobId), callback);
    }

    public void createAvatar(SmartLiveAvatarCreateRequest request,
                             ImCallback<SmartLiveAvatarJob> callback) {
        rest.enqueue(rest.api().smartLiveAvatarCreate(request), callback);
    }

    public void confirmAvatar(long jobId, ImCallback<SmartLiveAvatarJob> callback) {
        rest.enqueue(rest.api().smartLiveAvatarConfirm(jobId), callback);
    }

    public void retryAvatar(long jobId, ImCallback<SmartLiveAvatarJob> callback) {
        rest.enqueue(rest.api().smartLiveAvatarRetry(jobId), callback);
    }

    /**
     * Same null-callback substitution as delete, so a cancel can be fire-and-forget.
     */
    public void cancelAvatar(long jobId, ImCallback<Void> callback) {
        rest.enqueue(rest.api().smartLiveAvatarCancel(jobId),
                callback != null ? callback : new ImCallback.Adapter<>());
    }

    public void createVoiceClone(SmartLiveVoiceCloneRequest request,
                                 ImCallback<SmartLiveVoiceCloneResult> callback) {
        rest.enqueue(rest.api().smartLiveVoiceCloneCreate(request), callback);
    }

    public void generateScript(SmartLiveScriptRequest request,
                               ImCallback<SmartLiveScriptResult> callback) {
        rest.enqueue(rest.api().smartLiveGenerateScript(request), callback);
    }

    /**
     * SmartLiveQuestionQueue calls this for each accepted viewer question, building the request
     * from the profile id, the numeric comment id and the comment text.
     */
    public void answer(String roomId, SmartLiveAnswerRequest request,
                       ImCallback<SmartLiveAnswerResult> callback) {
        rest.enqueue(rest.api().smartLiveAnswer(roomId, request), callback);
    }

    /**
     * The enum name is lowercased with Locale.US, so Kind.ANSWER is always sent as "answer"
     * whatever the device locale. The reply goes to a no-op Adapter and is dropped, and a null
     * utterance would throw here.
     */
    void recordSpoken(String roomId, long profileId, SmartLiveUtterance utterance) {
        rest.enqueue(rest.api().smartLiveSpoken(roomId, new SmartLiveSpokenRequest(
                profileId, utterance.kind.name().toLowerCase(Locale.US),
                utterance.text)), new ImCallback.Adapter<>());
    }
}
