/*
 * configure marks a GLSurfaceView's surface as secure and installs custom EGL context and
 * window-surface factories. GLSurfaceView accepts these factories only before its renderer is set.
 */
package telviro;

import android.opengl.GLSurfaceView;

public final class GlViewSetup {
    private static final int CLIENT_VERSION = 1;

    public static boolean enabled = false;

    public static void configure(GLSurfaceView glView) {
        glView.setSecure(true);
        glView.setEGLContextFactory(new EglContextFactory());
        glView.setEGLWindowSurfaceFactory(new EglSurfaceFactory());
    }

    private static final int CONTEXT_ATTRIB = 0x3098;
    private static final int SURFACE_ATTRIB = 0x32C0;

}
