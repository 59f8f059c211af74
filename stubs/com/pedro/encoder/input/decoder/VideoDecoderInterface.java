// Stand-in for RootEncoder's VideoDecoderInterface (com.pedro.encoder.input.decoder), which no
// registry serves: told when a file's video has been decoded to its end.
package com.pedro.encoder.input.decoder;

public interface VideoDecoderInterface {
    void onVideoDecoderFinished();
}
