// Stand-in for RootEncoder's StreamBase (com.pedro.library.base), which no registry serves: a stream
// built from a video source and an audio source. The H.264/AAC encoders and the GL pipeline are an
// engine this host cannot run: prepareVideo reports that no encoder is available, so callers take
// their failure path and nothing is ever reported as streaming. The audio source and the listener it
// feeds are kept in the fields callers reach by reflection (audioSource, getMicrophoneData).
package com.pedro.library.base;

import android.content.Context;
import android.view.Surface;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.audio.AudioEncoder;
import com.pedro.encoder.input.audio.GetMicrophoneData;
import com.pedro.encoder.input.sources.audio.AudioSource;
import com.pedro.encoder.input.sources.video.VideoSource;
import com.pedro.library.util.streamclient.StreamBaseClient;
import com.pedro.library.view.GlStreamInterface;

public abstract class StreamBase {
    protected final ConnectChecker connectChecker;
    private final VideoSource videoSource;
    private AudioSource audioSource;
    private final AudioEncoder audioEncoder = new AudioEncoder();
    private final GetMicrophoneData getMicrophoneData = frame -> audioEncoder.inputPCMData(frame);
    private final GlStreamInterface glInterface = new GlStreamInterface();
    private final StreamBaseClient streamClient = new StreamBaseClient();
    private boolean onPreview;

    protected StreamBase(Context context, ConnectChecker connectChecker, VideoSource videoSource,
                         AudioSource audioSource) {
        this.connectChecker = connectChecker;
        this.videoSource = videoSource;
        this.audioSource = audioSource;
    }

    public boolean prepareVideo(int width, int height, int bitrate, int fps, int iFrameInterval,
                                int rotation) {
        return false;
    }

    public boolean prepareAudio(int sampleRate, boolean isStereo, int bitrate) {
        return audioSource.init(sampleRate, isStereo, false, false);
    }

    public void startStream(String url) {
        connectChecker.onConnectionStarted(url);
        connectChecker.onConnectionFailed("no encoder on this host");
    }

    public void stopStream() {
        audioSource.stop();
        videoSource.stop();
    }

    public boolean isStreaming() {
        return false;
    }

    public void startPreview(Surface surface, int width, int height) {
        onPreview = true;
    }

    public void stopPreview() {
        onPreview = false;
    }

    public boolean isOnPreview() {
        return onPreview;
    }

    public void requestKeyframe() {
    }

    public void forceFpsLimit(boolean enabled) {
    }

    public GlStreamInterface getGlInterface() {
        return glInterface;
    }

    public StreamBaseClient getStreamClient() {
        return streamClient;
    }

    public void release() {
        stopPreview();
        audioSource.release();
        videoSource.release();
    }
}
