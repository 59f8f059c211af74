/*
 * Animates a double-tap zoom in on its own thread. The target scale is the ratio of
 * scaledDisplaySize(2,2) to the current viewport size, reached in about ten steps with 16 ms
 * sleeps between them. The task holds the listener's animating flag for the whole run, so
 * TouchScaleListener ignores touches until the final frame.
 */
package com.ixlavio.qas;

class ZoomInTask implements Runnable {
    final TouchScaleListener owner;
    int[] startSize;
    int[] targetSize;
    float scaleX;
    float scaleY;
    float targetScaleX;
    float targetScaleY;
    float stepX;
    float stepY;
    private int frameDelayMs;

    public ZoomInTask(TouchScaleListener owner){
        this.owner = owner;
        startSize = owner.playbackView.renderer.getViewportSize();
        targetSize = owner.playbackView.renderer.scaledDisplaySize(2.0f, 2.0f);
        // For example, a viewport 1080 wide with a 2160 target gives targetScaleX 2.0 and stepX
        // 0.1; if the target is no larger than the start, the first frame already meets the end
        // test.
        targetScaleX = (float) targetSize[0] / startSize[0];
        targetScaleY = (float) targetSize[1] / startSize[1];
        stepX = (targetScaleX - 1.0f) / 10.0f;
        stepY = (targetScaleY - 1.0f) / 10.0f;
        scaleX = 1.0f;
        scaleY = 1.0f;
        frameDelayMs = 16;
    }

    @Override
    public void run() {
        TouchScaleListener.setAnimating(owner,true);
        while (TouchScaleListener.isAnimating(owner)) {
            scaleX += stepX;
            scaleY += stepY;
            // scaleX is a running total from 1.0, and popping then pushing before each zoom lets
            // every frame apply that total to the state saved before the animation instead of
            // compounding steps.
            owner.playbackView.renderer.popState();
            owner.playbackView.renderer.pushState();

            owner.playbackView.renderer.zoomViewport(scaleX, scaleY);
            owner.playbackView.renderer.applyZoomCrop(scaleX, scaleY);
            owner.playbackView.renderer.limitZoom(2.0f);

            owner.playbackView.renderer.clampViewport();
            if (scaleX >= targetScaleX && scaleY >= targetScaleY) {
                TouchScaleListener.setAnimating(owner,false);
                // The last frame applies the exact target in place of the last step value, then
                // discards saved states; scale_event is called from this worker thread, not the
                // main thread.
                owner.playbackView.renderer.popState();
                owner.playbackView.renderer.zoomViewport(targetScaleX, targetScaleY);
                owner.playbackView.renderer.applyZoomCrop(targetScaleX, targetScaleY);
                owner.playbackView.renderer.limitZoom(2.0f);
                owner.playbackView.renderer.clampViewport();
                owner.playbackView.renderer.clearStates();
                if (owner.playbackView.renderer.getZoomX() != 1.0f || owner.playbackView.renderer.getZoomY() != 1.0f) {
                    if (owner.playbackView.scale_event != null) {
                        owner.playbackView.scale_event.scale_change();
                    }
                } else {
                    if (owner.playbackView.scale_event != null) {
                        owner.playbackView.scale_event.not_scale();
                    }
                }
            }
            try {
                Thread.sleep(frameDelayMs);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }
}
