// Stand-in for RootEncoder's GL stream interface (the off-screen GL pipeline of a stream), which no
// registry serves: keeps the orientation and forced-render rate the caller sets; no GL runs here.
package com.pedro.library.view;

public class GlStreamInterface {
    private boolean portrait;
    private boolean forceRender;
    private int forceRenderFps;

    public void setIsPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    public void setForceRender(boolean enabled, int fps) {
        forceRender = enabled;
        forceRenderFps = fps;
    }
}
