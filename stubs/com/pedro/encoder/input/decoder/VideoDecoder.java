// Stand-in for RootEncoder's VideoDecoder (com.pedro.encoder.input.decoder), which no registry
// serves. Decoding a file's video track onto a GL surface is engine work this host cannot run;
// the stand-in keeps its position and whether rendering is paused.
package com.pedro.encoder.input.decoder;

public class VideoDecoder {
    private double time;
    private boolean running;
    private boolean renderPaused;

    public VideoDecoder(VideoDecoderInterface decoderInterface) {
    }

    public boolean isRunning() {
        return running;
    }

    public void moveTo(double seconds) {
        time = seconds;
    }

    public double getTime() {
        return time;
    }

    public void pauseRender() {
        renderPaused = true;
    }

    public void resumeRender() {
        renderPaused = false;
    }
}
