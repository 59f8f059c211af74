// Stand-in for RootEncoder's AudioDecoderInterface (com.pedro.encoder.input.decoder), which no
// registry serves: told when a file's audio has been decoded to its end.
package com.pedro.encoder.input.decoder;

public interface AudioDecoderInterface {
    void onAudioDecoderFinished();
}
