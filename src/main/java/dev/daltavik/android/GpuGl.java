/*
 * Reads the GPU's name by making a throwaway EGL display, an OpenGL ES 2 context and a 1x1 pbuffer
 * surface, then asking GL for its renderer string. It then tears all three down. The answer is
 * cached in static fields that only the synchronized method touches, so later calls return the
 * first answer, even a null one, without using EGL again.
 */
package dev.daltavik.android;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

/** The GPU's name as the system's OpenGL ES driver reports it, read once per process. */
final class GpuGl {
    private static boolean probed;
    private static String name;

    private GpuGl() {}

    /** The GL renderer string, or null when no GL context could be made. */
    static synchronized String name() {
        if (probed) return name;
        // Set before any EGL work, so a probe that fails or throws is not tried again.
        probed = true;
        EGLDisplay d = null;
        EGLContext ctx = null;
        EGLSurface s = null;
        try {
            d = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] v = new int[2];
            // eglInitialize writes the major and minor EGL versions into v[0] and v[1].
            if (d == null || !EGL14.eglInitialize(d, v, 0, v, 1)) return name = null;
            EGLConfig[] cfg = new EGLConfig[1];
            int[] n = new int[1];
            int[] want = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            if (!EGL14.eglChooseConfig(d, want, 0, cfg, 0, 1, n, 0) || n[0] < 1)
                return name = null;
            ctx = EGL14.eglCreateContext(d, cfg[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            s = EGL14.eglCreatePbufferSurface(d, cfg[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            // glGetString needs a current context, so nothing is read unless binding succeeds.
            if (ctx == null || s == null || !EGL14.eglMakeCurrent(d, s, s, ctx))
                return name = null;
            String r = GLES20.glGetString(GLES20.GL_RENDERER);
            // A blank renderer string counts as no name.
            name = r == null || r.trim().isEmpty() ? null : Readiness.gpuName(r);
        } catch (RuntimeException | LinkageError e) {
            name = null;
        } finally {
            try {
                // The finally block also runs after the early null returns. It unbinds the context
                // before destroying the surface and context, and terminates the display last.
                if (d != null) {
                    EGL14.eglMakeCurrent(d, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_CONTEXT);
                    if (s != null) EGL14.eglDestroySurface(d, s);
                    if (ctx != null) EGL14.eglDestroyContext(d, ctx);
                    EGL14.eglTerminate(d);
                }
            } catch (RuntimeException | LinkageError ignored) {
                // nothing to release
            }
        }
        return name;
    }
}
