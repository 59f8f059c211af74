// Stand-in for RootEncoder's RtmpStream (com.pedro.library.rtmp), which no registry serves: an RTMP
// stream from any video and audio source (see StreamBase for what this host can't do).
package com.pedro.library.rtmp;

import android.content.Context;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.audio.AudioSource;
import com.pedro.encoder.input.sources.video.VideoSource;
import com.pedro.library.base.StreamBase;

public class RtmpStream extends StreamBase {
    public RtmpStream(Context context, ConnectChecker connectChecker, VideoSource videoSource,
                      AudioSource audioSource) {
        super(context, connectChecker, videoSource, audioSource);
    }
}
