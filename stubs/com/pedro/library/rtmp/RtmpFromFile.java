// Stand-in for RootEncoder's RtmpFromFile (com.pedro.library.rtmp), which no registry serves: streams
// a video file and an audio file over RTMP. Decoding and re-encoding the files is an engine this host
// cannot run: prepareVideo/prepareAudio report failure, so callers take their error path and nothing
// is ever reported as streaming. The decoders and the encoder sit in the fields callers reach by
// reflection (audioDecoder, videoDecoder, audioEncoder).
package com.pedro.library.rtmp;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.audio.AudioEncoder;
import com.pedro.encoder.input.decoder.AudioDecoder;
import com.pedro.encoder.input.decoder.AudioDecoderInterface;
import com.pedro.encoder.input.decoder.VideoDecoder;
import com.pedro.encoder.input.decoder.VideoDecoderInterface;
import com.pedro.library.util.streamclient.StreamBaseClient;
import com.pedro.library.view.OpenGlView;

public class RtmpFromFile {
    private final ConnectChecker connectChecker;
    private final AudioEncoder audioEncoder = new AudioEncoder();
    private final AudioDecoder audioDecoder;
    private final VideoDecoder videoDecoder;
    private final StreamBaseClient streamClient = new StreamBaseClient();
    private boolean loopMode;

    public RtmpFromFile(OpenGlView openGlView, ConnectChecker connectChecker,
                        AudioDecoderInterface audioDecoderInterface,
                        VideoDecoderInterface videoDecoderInterface) {
        this.connectChecker = connectChecker;
        audioDecoder = new AudioDecoder(audioEncoder, audioDecoderInterface);
        videoDecoder = new VideoDecoder(videoDecoderInterface);
    }

    public boolean prepareVideo(String filePath) {
        return false;
    }

    public boolean prepareAudio(String filePath) {
        return false;
    }

    public void setLoopMode(boolean loopMode) {
        this.loopMode = loopMode;
    }

    public void startStream(String url) {
        connectChecker.onConnectionStarted(url);
        connectChecker.onConnectionFailed("no encoder on this host");
    }

    public void stopStream() {
    }

    public boolean isStreaming() {
        return false;
    }

    public void requestKeyFrame() {
    }

    public StreamBaseClient getStreamClient() {
        return streamClient;
    }

    public double getAudioTime() {
        return audioDecoder.getTime();
    }

    public double getVideoTime() {
        return videoDecoder.getTime();
    }

    public double getAudioDuration() {
        return 0;
    }

    public double getVideoDuration() {
        return 0;
    }
}
