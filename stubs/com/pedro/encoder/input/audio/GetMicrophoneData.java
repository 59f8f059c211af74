// Stand-in for RootEncoder's GetMicrophoneData (com.pedro.encoder.input.audio), which no registry
// serves: where captured or decoded PCM frames are handed on.
package com.pedro.encoder.input.audio;

import com.pedro.encoder.Frame;

public interface GetMicrophoneData {
    void inputPCMData(Frame frame);
}
