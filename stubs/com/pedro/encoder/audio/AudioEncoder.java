// Stand-in for RootEncoder's AudioEncoder (com.pedro.encoder.audio), which no registry serves. The
// AAC encoder is an engine this host cannot run: frames handed to it are counted and dropped.
package com.pedro.encoder.audio;

import com.pedro.encoder.Frame;
import com.pedro.encoder.input.audio.GetMicrophoneData;

public class AudioEncoder implements GetMicrophoneData {
    private long inputFrames;

    @Override
    public void inputPCMData(Frame frame) {
        inputFrames++;
    }
}
