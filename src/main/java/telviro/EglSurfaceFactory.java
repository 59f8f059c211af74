/*
 * Gives GLSurfaceView window surfaces created with the attribute pair below set to 1, and destroys
 * them with a plain eglDestroySurface call.
 */
package telviro;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class EglSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
    @Override
    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
            EGLConfig config, Object nativeWindow) {
        // 0x32C0 = EGL_PROTECTED_CONTENT_EXT
        int[] attribs = new int[] {
                0x32C0, 1,
                EGL10.EGL_NONE
        };
        egl.eglQueryString(display, EGL10.EGL_EXTENSIONS);
        // The attribute list is key/value pairs ended by EGL_NONE; if the display or config
        // rejects it, creation fails and EGL_NO_SURFACE is returned.
        return egl.eglCreateWindowSurface(display, config, nativeWindow, attribs);
    }

    @Override
    public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
        egl.eglDestroySurface(display, surface);
    }
}
