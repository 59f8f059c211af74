/*
 * Animates a double-tap zoom back out on its own thread. Every 16 ms it shrinks the scale from 1.0
 * by a tenth of its distance to the ratio of scaledDisplaySize(1,1) to the current viewport size.
 * The task holds the listener's animating flag until the end, then resets the viewport outright.
 */
package com.ixlavio.qas;

class ZoomOutTask implements Runnable {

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

    public ZoomOutTask(TouchScaleListener owner) {
        this.owner = owner;
        startSize = this.owner.playbackView.renderer.getViewportSize();
        targetSize = this.owner.playbackView.renderer.scaledDisplaySize(1.0f, 1.0f);
        targetScaleX = (float) targetSize[0] / startSize[0];
        targetScaleY = (float) targetSize[1] / startSize[1];
        // Math.abs keeps every step shrinking the scale; for example, a 2160 viewport with a 1080
        // target gives targetScaleX 0.5 and stepX 0.05, while a target at or above 1.0 ends on the
        // first frame.
        stepX = Math.abs(targetScaleX - 1.0f) / 10.0f;
        stepY = Math.abs(targetScaleY - 1.0f) / 10.0f;
        scaleX = 1.0f;
        scaleY = 1.0f;
        frameDelayMs = 16;
    }

    @Override
    public void run() {
        TouchScaleListener.setAnimating(owner,true);
        while (TouchScaleListener.isAnimating(owner)) {
            scaleX -= stepX;
            scaleY -= stepY;
            owner.playbackView.renderer.popState();
            owner.playbackView.renderer.pushState();

            owner.playbackView.renderer.zoomViewport(scaleX, scaleY);
            owner.playbackView.renderer.applyZoomCrop(scaleX, scaleY);
            // Unlike the zoom in, no limitZoom is applied during these frames.
            owner.playbackView.renderer.clampViewport();
            if (scaleX <= targetScaleX && scaleY <= targetScaleY) {
                TouchScaleListener.setAnimating(owner,false);
                // The final frame resets the viewport rather than applying the target scale;
                // scale_event is then called from this worker thread.
                owner.playbackView.renderer.clearStates();
                owner.playbackView.renderer.resetViewport();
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
