/*
 * Gives GLSurfaceView EGL contexts that request OpenGL ES 3 and protected content, and destroys
 * them when asked.
 */
package telviro;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public final class EglContextFactory implements GLSurfaceView.EGLContextFactory {
    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        // Attributes are key/value pairs, and EGL_NONE must close the list.
        int[] attribList = new int[] {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                12992, 1, // EGL_PROTECTED_CONTENT_EXT, EGL_TRUE
                EGL14.EGL_NONE
        };

        // EGL_NO_CONTEXT here means nothing is shared with other contexts; if the attributes are
        // unsupported, this call returns EGL_NO_CONTEXT.
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribList);
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
    }
}
