/*
 * Renders 3D Mii heads with OpenGL ES 3 on one dedicated HandlerThread, either as square offscreen
 * bitmaps or as a live, turnable preview drawn into a SurfaceTexture. Each request captures its
 * Mii data on the caller's thread and posts work to the GL handler. That work lazily opens the
 * part files and the EGL context through ready(), then builds a Head of placed Pieces: part meshes
 * and part textures are cached per context, while composite textures are baked per head in small
 * 2D passes. drawHead draws the head, and picture results return through the main-thread handler.
 * The EGL handles, programs, shared quad and both caches are touched from posted GL-thread work;
 * failed() resets them, and a retry latch decides when initialisation may run again.
 */
package dev.peanuts.mii;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import dev.peanuts.PeanutsPrefs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

// Renders Mii heads with OpenGL ES 3.0 on a private thread: offscreen
// pictures and live previews on a SurfaceTexture. Part meshes and textures
// come from the installed model files.
public final class MiiGl {
    /**
     * Package-visible log tag used by every warning and info line in this class.
     */
    static final String TAG = "peanuts";

    // One thread owns the GL context; results go back to the main thread.
    private final Handler gl;
    /**
     * Bound to the main looper, so picture() hands its bitmap (or null) to the Consumer on the UI
     * thread.
     */
    private final Handler ui;

    /**
     * Process-wide singleton created on first get(); the synchronized accessor keeps two callers
     * from each starting a GL thread.
     */
    private static MiiGl instance;

    /**
     * The constructor receives the application context, not the one passed in by the caller.
     */
    public static synchronized MiiGl get(Context c) {
        if (instance == null) instance = new MiiGl(c.getApplicationContext());
        return instance;
    }

    // True when the model files are present.
    public static boolean available(Context c) {
        // Only checks the model directory through MiiParts.present; it opens no files and creates
        // no GL state.
        return MiiParts.present(PeanutsPrefs.miiModelDir(c));
    }

    /**
     * Model directory resolved once at construction; it is also what the retry latch is given on
     * each check and failure.
     */
    private final File dir;

    private MiiGl(Context c) {
        dir = PeanutsPrefs.miiModelDir(c);
        ui = new Handler(Looper.getMainLooper());
        // The looper thread that owns the EGL context for the singleton's lifetime; nothing in
        // this class quits it.
        HandlerThread t = new HandlerThread("mii-gl");
        t.start();
        gl = new Handler(t.getLooper());
    }

    // --- public api -----------------------------------------------------

    public void picture(MiiStore.Mii mii, int px, float page, Consumer<Bitmap> done) {
        // Overload with zoom 1, the default framing.
        picture(mii, px, page, 1f, done);
    }

    // The button picture: the head rendered straight-on, without pitch.
    public void picture(MiiStore.Mii mii, int px, float page, float zoom,
                        Consumer<Bitmap> done) {
        // The copy and the encoded char info are taken on the calling thread before posting, so
        // the GL lambda captures these values rather than reading the caller's object later.
        MiiStore.Mii own = mii.copy(mii.name);
        byte[] info = MiiStore.charInfo(own);
        // Posted in FIFO order, so it waits behind earlier pictures and preview releases, whereas
        // preview draws jump to the front of the queue.
        gl.post(() -> {
            Bitmap bmp = null;
            try {
                // The pbuffer is made current because a preview may have left its window surface
                // current, and the offscreen path renders only into its own framebuffers.
                if (ready() && EGL14.eglMakeCurrent(dpy, pbuf, pbuf, ctx)) {
                    Head head = head(info, own);
                    try {
                        // page becomes offscreen's yaw and pitch is fixed at 0, so the picture
                        // turns only about the vertical axis; zoom becomes drawHead's scale.
                        bmp = offscreen(head, px, page, 0f, zoom);
                    } finally {
                        // Frees the head's own baked textures and bust buffers right after
                        // read-back; cached part meshes and part textures stay in the shared maps.
                        head.release();
                    }
                }
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Mii picture", e);
            } catch (OutOfMemoryError oom) {
                // Never fatal: the caller gets no picture.
                Log.w(TAG, "Mii picture: out of memory (" + px + " px)");
            }
            // Effectively final copy for the UI lambda; it stays null after a caught failure, when
            // ready() is false, or when the pbuffer cannot be made current.
            Bitmap out = bmp;
            // The callback runs on the main thread whether or not a bitmap was produced, so
            // callers must handle null.
            ui.post(() -> done.accept(out));
        });
    }

    // A live preview drawn into a SurfaceTexture. Everything runs on the
    // renderer thread.
    public Preview preview(SurfaceTexture st, int w, int h) {
        // Only wraps the surface; no GL work happens until a show, turn or size call reaches the
        // GL thread.
        return new Preview(st, w, h);
    }

    /**
     * Per-surface preview state. Plain fields are read and written only inside posted GL-thread
     * work. yaw, pitch, want and wantMii are written by callers and read by posted tasks, so they
     * are volatile: when several requests pile up, each task uses the latest values.
     */
    public final class Preview {
        private final SurfaceTexture surfaceTexture;
        private int w, h;
        private Head head;
        private byte[] shown;              // char info currently drawn
        private EGLSurface surf = EGL14.EGL_NO_SURFACE;
        private int fbo, color, depth;     // renderbuffer target, reused
        private volatile float yaw;
        private volatile float pitch;
        private volatile byte[] want;      // latest requested head
        private volatile MiiStore.Mii wantMii;
        /**
         * Set by release(); after that, current() returns false and show() returns early, so tasks
         * that run after release draw nothing.
         */
        private boolean gone;

        Preview(SurfaceTexture st, int w, int h) {
            this.surfaceTexture = st;
            this.w = w;
            this.h = h;
        }

        /**
         * Runs at the front of the queue, ahead of pending pictures. The old multisampled target
         * is freed so that draw() rebuilds it at the new size.
         */
        public void size(int w, int h) {
            gl.postAtFrontOfQueue(() -> {
                this.w = w;
                this.h = h;
                freeTarget();
                draw();
            });
        }

        // Builds the requested head and swaps it in; the old one is released
        // after the new one is built.
        public void show(MiiStore.Mii mii) {
            // Each call overwrites want and wantMii, and each posted task reads whatever is
            // current when it runs. After a burst of calls, the first task builds the newest head
            // and sets shown; the remaining tasks match it with Arrays.equals and return.
            wantMii = mii.copy(mii.name);
            want = MiiStore.charInfo(mii);
            gl.postAtFrontOfQueue(() -> {
                byte[] info = want;
                MiiStore.Mii own = wantMii;
                // Returns without a redraw when the preview is released, when the char info is
                // already shown, or when the window surface cannot be made current.
                if (gone || info == null || Arrays.equals(info, shown)
                        || !current()) return;
                try {
                    // The new head is built before the old one is released, so a failed build
                    // leaves the previous head and shown untouched.
                    Head fresh = head(info, own);
                    if (head != null) head.release();
                    head = fresh;
                    shown = info;
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "Mii preview", e);
                } catch (OutOfMemoryError oom) {
                    // Keep the previous head on screen rather than a crash.
                    Log.w(TAG, "Mii preview: out of memory");
                }
                // Reached after success or a caught failure, so the frame reflects the current
                // size and angles either way.
                draw();
            });
        }

        /**
         * Angles are in degrees, as passed to Matrix.rotateM: yaw about the vertical axis, pitch
         * about the horizontal one. Each call queues a draw at the front, so dragging redraws
         * ahead of queued pictures.
         */
        public void turn(float yaw, float pitch) {
            this.yaw = yaw;
            this.pitch = pitch;
            gl.postAtFrontOfQueue(this::draw);
        }

        // Queued behind pending frame work on the GL thread.
        public void release() {
            // Uses post rather than postAtFrontOfQueue, so shows and draws already queued run
            // before the surface is torn down.
            gl.post(() -> {
                // The head and render target are objects of the shared context, so they are
                // deleted only while that context is current; the pbuffer is used because the
                // window surface is about to be destroyed.
                if (ctx != EGL14.EGL_NO_CONTEXT
                        && EGL14.eglMakeCurrent(dpy, pbuf, pbuf, ctx)) {
                    if (head != null) head.release();
                    freeTarget();
                }
                head = null;
                gone = true;
                if (surf != EGL14.EGL_NO_SURFACE) {
                    // Rebinding to the pbuffer unbinds the window surface before
                    // eglDestroySurface.
                    EGL14.eglMakeCurrent(dpy, pbuf, pbuf, ctx);
                    EGL14.eglDestroySurface(dpy, surf);
                    surf = EGL14.EGL_NO_SURFACE;
                }
                // The SurfaceTexture is released last, on the GL thread, after its EGL surface is
                // gone.
                surfaceTexture.release();
            });
        }

        /**
         * ready() is checked first because cfg and ctx come from it. The window surface is created
         * lazily and kept until release(); if creation fails, surf stays EGL_NO_SURFACE and the
         * next call tries again.
         */
        private boolean current() {
            if (gone || !ready()) return false;
            if (surf == EGL14.EGL_NO_SURFACE) {
                surf = EGL14.eglCreateWindowSurface(dpy, cfg, surfaceTexture,
                        new int[]{EGL14.EGL_NONE}, 0);
                if (surf == EGL14.EGL_NO_SURFACE) {
                    Log.w(TAG, "Mii preview: no window surface (" + EGL14.eglGetError() + ")");
                    return false;
                }
            }
            return EGL14.eglMakeCurrent(dpy, surf, surf, ctx);
        }

        /**
         * Deletes the framebuffer and both renderbuffers together; fbo == 0 marks that no target
         * exists, and draw() uses this to rebuild lazily.
         */
        private void freeTarget() {
            if (fbo != 0) {
                GLES30.glDeleteFramebuffers(1, new int[]{fbo}, 0);
                GLES30.glDeleteRenderbuffers(2, new int[]{color, depth}, 0);
                fbo = color = depth = 0;
            }
        }

        /**
         * Shared by show, turn and size. A width or height of zero or less skips drawing entirely,
         * so no zero-sized target is allocated.
         */
        private void draw() {
            if (!current() || w <= 0 || h <= 0) return;
            // msaaTarget returns {framebuffer, color, depth}, kept for reuse across frames until
            // size() or release() frees them.
            if (fbo == 0) {
                int[] t = msaaTarget(w, h);
                fbo = t[0];
                color = t[1];
                depth = t[2];
            }
            // Multisampled target, resolved into the window with a blit.
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo);
            GLES30.glViewport(0, 0, w, h);
            GLES30.glClearColor(0, 0, 0, 0);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
            if (head != null) drawHead(head, w, h, yaw, pitch, 1f, false);
            // The blit resolves the 4x samples into framebuffer 0, which is the window surface
            // here; source and destination sizes match, so NEAREST copies pixel for pixel.
            GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, fbo);
            GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, 0);
            GLES30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h,
                    GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_NEAREST);
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
            // Presents the resolved frame to the SurfaceTexture.
            EGL14.eglSwapBuffers(dpy, surf);
        }
    }

    // --- context --------------------------------------------------------

    private EGLDisplay dpy = EGL14.EGL_NO_DISPLAY;
    /**
     * EGL_NO_CONTEXT is also the not-initialised marker tested by ready() and Preview.release().
     */
    private EGLContext ctx = EGL14.EGL_NO_CONTEXT;
    /**
     * A 1x1 pbuffer made current for pictures, baking and cleanup whenever no window surface is
     * needed.
     */
    private EGLSurface pbuf = EGL14.EGL_NO_SURFACE;
    /**
     * Chosen with both the PBUFFER and WINDOW bits, so the same config serves the pbuffer and
     * every preview's window surface.
     */
    private EGLConfig cfg;

    /**
     * OR-ed onto RGB colours from MiiLook to force alpha 255 before they become uniforms.
     */
    private static final int OPAQUE = 0xFF000000;

    /**
     * Open part files; while null, ready() returns false even if a context exists.
     */
    private MiiParts parts;
    /**
     * Failure latch: after failed() reports to it, ready() returns false while waiting() says so,
     * and ok() is reported after a full successful initialisation.
     */
    private final MiiGlRetry retry = new MiiGlRetry();

    /**
     * Performs the whole initialisation lazily on the GL thread: parts, display, config, context,
     * pbuffer, shaders and the shared quad. Once a context exists, later calls return immediately.
     * Failing steps go through failed(), which undoes what was made, so the next allowed attempt
     * starts from scratch.
     */
    private boolean ready() {
        if (retry.waiting(System.currentTimeMillis(), dir)) return false;
        if (ctx != EGL14.EGL_NO_CONTEXT) return parts != null;

        try {
            parts = MiiParts.open(dir);
        } catch (IOException e) {
            Log.w(TAG, "Mii parts: " + e.getMessage());
            return failed();
        }
        // A null result without an exception returns false without calling failed(), so the latch
        // is not told and the next request tries to open again.
        if (parts == null) return false;

        dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] ver = new int[2];
        // eglInitialize writes the version into ver[0] and ver[1]; nothing reads them afterwards.
        if (dpy == EGL14.EGL_NO_DISPLAY
                || !EGL14.eglInitialize(dpy, ver, 0, ver, 1)) {
            Log.w(TAG, "Mii pictures: no EGL display (" + EGL14.eglGetError() + ")");
            return failed();
        }
        int[] attrs = {
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT | EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_NONE
        };
        EGLConfig[] cfgs = new EGLConfig[1];
        int[] n = new int[1];
        // At most one config is requested, and the first match is used.
        if (!EGL14.eglChooseConfig(dpy, attrs, 0, cfgs, 0, 1, n, 0) || n[0] < 1) {
            Log.w(TAG, "Mii pictures: no OpenGL ES 3 config");
            return failed();
        }
        cfg = cfgs[0];
        // Client version 3 matches the ES3 renderable bit requested above and the "#version 300
        // es" shaders.
        ctx = EGL14.eglCreateContext(dpy, cfg, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
        // A 1x1 size is enough because every draw here targets a framebuffer object or a window
        // surface, never the pbuffer itself.
        pbuf = EGL14.eglCreatePbufferSurface(dpy, cfg,
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        if (ctx == EGL14.EGL_NO_CONTEXT || pbuf == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(dpy, pbuf, pbuf, ctx)) {
            Log.w(TAG, "Mii pictures: no EGL context (" + EGL14.eglGetError() + ")");
            return failed();
        }

        // Format probe: logs one texture of each part type.
        try {
            // Diagnostics only: an IOException here is logged and initialisation continues.
            StringBuilder probe = new StringBuilder("Mii parts: ")
                    .append(parts.textureFile).append(", ").append(parts.shapeFile)
                    .append("; formats");
            // Each pair is {part type, index}; the loop appends format and width x height for
            // each, or "-" when that part has no texture.
            int[][] types = {
                    {1, 0}, {2, 0}, {8, 0}, {6, 1}, {5, 1},
                    {4, 1}, {7, 1}, {9, 1}, {10, 0}, {3, 0},
                    {0, 0}
            };
            for (int[] t : types) {
                MiiParts.Texture tex = parts.texture(t[0], t[1]);
                probe.append(' ').append(t[0]).append(':')
                        .append(tex == null ? "-"
                                : tex.format + "/" + tex.width + "x" + tex.height);
            }
            Log.i(TAG, probe.toString());
        } catch (IOException e) {
            Log.w(TAG, "Mii parts: " + e.getMessage());
        }

        // Compiled while the context is current; a 0 from either call means a compile or link
        // failure and tears everything down.
        prog2d = program(VS_2D, FS_2D);
        prog3d = program(VS_3D, FS_3D);
        if (prog2d == 0 || prog3d == 0) return failed();

        int[] vbos = new int[1];
        GLES30.glGenBuffers(1, vbos, 0);
        // Shared unit quad for every 2D pass: x runs 0..1 and y -0.5..0.5, so a transform places
        // it by its left edge and vertical centre.
        quad = vbos[0];
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, quad);
        // Four vertices of x, y, u, v: 16 floats of 4 bytes, giving 64 bytes and a 16-byte stride.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, 16 * 4,
                floats(new float[]{
                        // x, y, u, v
                        0, -.5f, 0, 0,
                        1, -.5f, 1, 0,
                        1, .5f, 1, 1,
                        0, .5f, 0, 1
                }), GLES30.GL_STATIC_DRAW);
        // The latch is cleared only after every step above has succeeded.
        retry.ok();
        return true;
    }

    // Tears the context down and lets the retry latch decide when to
    // initialise again.
    private boolean failed() {
        // Unbinds before destroying, so the thread is not left with a current context pointing at
        // deleted objects.
        if (dpy != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            if (pbuf != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, pbuf);
            if (ctx != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(dpy, ctx);
        }
        pbuf = EGL14.EGL_NO_SURFACE;
        ctx = EGL14.EGL_NO_CONTEXT;
        // Ids are only zeroed and the caches cleared without glDelete calls; the objects belonged
        // to the context destroyed above.
        quad = 0; prog3d = 0; prog2d = 0;
        textures.clear();
        meshes.clear();
        parts = null;
        // Passes the failure time and directory to the latch, which decides when ready() may try
        // again.
        retry.failed(System.currentTimeMillis(), dir);
        return false;
    }

    /**
     * Returns 0 if either shader fails to compile or the link fails; the link log is written
     * first.
     */
    private static int program(String vs, String fs) {
        int v = shader(GLES30.GL_VERTEX_SHADER, vs);
        int f = shader(GLES30.GL_FRAGMENT_SHADER, fs);
        if (v == 0 || f == 0) return 0;
        int p = GLES30.glCreateProgram();
        GLES30.glAttachShader(p, v);
        GLES30.glAttachShader(p, f);
        GLES30.glLinkProgram(p);
        int[] ok = new int[1];
        GLES30.glGetProgramiv(p, GLES30.GL_LINK_STATUS, ok, 0);
        if (ok[0] == 0) {
            Log.w(TAG, "Mii shader link: " + GLES30.glGetProgramInfoLog(p));
            return 0;
        }
        return p;
    }

    /**
     * Compiles one stage; on failure it logs the info log and returns 0.
     */
    private static int shader(int type, String src) {
        int s = GLES30.glCreateShader(type);
        GLES30.glShaderSource(s, src);
        GLES30.glCompileShader(s);
        int[] ok = new int[1];
        GLES30.glGetShaderiv(s, GLES30.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) {
            Log.w(TAG, "Mii shader: " + GLES30.glGetShaderInfoLog(s));
            return 0;
        }
        return s;
    }

    // --- gl resources ---------------------------------------------------

    private int prog2d, prog3d, quad;
    /**
     * Key is type * 1000 + index, so type 2 with index 15 gives 2015. A null value records a part
     * with no texture, so the lookup is not repeated.
     */
    private final Map<Integer, int[]> textures = new HashMap<>(); // key -> {tex, channels}
    /**
     * Key puts the type in the high 32 bits and the index in the low 32; a null value caches a
     * missing shape.
     */
    private final Map<Long, Mesh> meshes = new HashMap<>();        // key -> mesh

    // uMode: 0 solid color, 1 texture as is, 2 RGB channel mask,
    // 3 alpha from red, 4 red tint with alpha from green, else opaque red tint.
    private static final String VS_2D = "#version 300 es\n"
            + "uniform mat4 uM; layout(location=0) in vec2 aPos; layout(location=1) in vec2 aUv;"
            + " out vec2 vUv;\n"
            + "void main() { vUv = aUv; gl_Position = uM * vec4(aPos, 0.0, 1.0); }\n";

    /**
     * Output is premultiplied (rgb * a), which matches the ONE, ONE_MINUS_SRC_ALPHA blending used
     * when baking and for decals. draw2d forces uR.a to 1, so in mode 2 alpha comes from the
     * texture and in mode 4 from its green channel.
     */
    private static final String FS_2D = "#version 300 es\n"
            + "precision mediump float;\n"
            + "uniform sampler2D uTex; uniform int uMode; uniform vec4 uR, uG, uB;"
            + " in vec2 vUv; out vec4 o;\n"
            + "void main() {\n"
            + "  vec4 t = texture(uTex, vUv); vec4 c;\n"
            + "  if (uMode == 0) c = uR;\n"
            + "  else if (uMode == 1) c = t;\n"
            + "  else if (uMode == 2) c = vec4(t.r * uR.rgb + t.g * uG.rgb + t.b * uB.rgb, t.a * uR.a);\n"
            + "  else if (uMode == 3) c = vec4(uR.rgb, t.r);\n"
            + "  else if (uMode == 4) c = vec4(t.r * uR.rgb, t.g * uR.a);\n"
            + "  else c = vec4(t.r * uR.rgb, 1.0);\n"
            + "  o = vec4(c.rgb * c.a, c.a);\n"
            + "}\n";

    /**
     * Each piece is scaled and offset in model space, then rotated about uPivot (the head-bounds
     * centre) before the view-projection. Dividing the normal by the scale keeps it perpendicular
     * under non-uniform scale. An x scale of -1 for flipped hair therefore mirrors the normal's x
     * as well.
     */
    private static final String VS_3D = "#version 300 es\n"
            + "uniform mat4 uVP; uniform mat3 uRot; uniform vec3 uScale, uOffset, uPivot;\n"
            + "layout(location=0) in vec3 aPos; layout(location=1) in vec3 aNor; layout(location=2) in vec2 aUv;"
            + " out vec3 vN; out vec2 vUv;\n"
            + "void main() {\n"
            + "  vec3 p = aPos * uScale + uOffset;\n"
            + "  vN = uRot * normalize(aNor / uScale);\n" // inverse scale for normals
            + "  vUv = aUv;\n"
            + "  gl_Position = uVP * vec4(uRot * (p - uPivot) + uPivot, 1.0);\n"
            + "}\n";

    /**
     * The base colour is premultiplied and the texture is composited over it, so a piece whose
     * colour is 0 takes all of its colour and alpha from the texture. Fragments with alpha below
     * 0.004 are discarded and write no depth. Shading combines 0.62 ambient, 0.45 diffuse from a
     * fixed light, a rim term from the normal's z, and a specular term scaled by uShine.
     */
    private static final String FS_3D = "#version 300 es\n"
            + "precision mediump float;\n"
            + "uniform vec4 uColor; uniform sampler2D uTex; uniform int uUseTex; uniform float uShine;"
            + " in vec3 vN; in vec2 vUv; out vec4 o;\n"
            + "void main() {\n"
            + "  vec3 rgb = uColor.rgb * uColor.a; float a = uColor.a;\n"
            + "  if (uUseTex == 1) { vec4 t = texture(uTex, vUv); rgb = rgb * (1.0 - t.a) + t.rgb; a = a + t.a * (1.0 - a); }\n"
            + "  if (a < 0.004) discard;\n" // cutout decals
            + "  vec3 n = normalize(vN); vec3 l = normalize(vec3(-0.35, 0.5, 0.8));\n"
            + "  float d = max(dot(n, l), 0.0);\n"
            + "  float rim = pow(1.0 - clamp(n.z, 0.0, 1.0), 2.5);\n"  // rim light
            + "  float s = pow(max(dot(n, normalize(l + vec3(0.0, 0.0, 1.0))), 0.0), 28.0) * uShine;\n"
            + "  o = vec4(rgb * (0.62 + 0.45 * d) + rgb * rim * 0.16 + vec3(s) * a, a);\n"
            + "}\n";

    /**
     * Uploads a part texture once per context and caches {texture id, channel count}. When
     * MiiPixels reports 0 channels, the data is uploaded compressed as-is and recorded as 4
     * channels; otherwise it is decoded and stored as R8, RG8 or RGBA8. Needs the context current
     * and parts open.
     */
    private int[] partTexture(int type, int index) throws IOException {
        int key = type * 1000 + index;
        if (textures.containsKey(key)) return textures.get(key);
        int[] info = null;
        MiiParts.Texture t = parts.texture(type, index);
        if (t != null) {
            int[] tex = new int[1];
            GLES30.glGenTextures(1, tex, 0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex[0]);
            // Rows of 1- or 2-byte texels need not be 4-byte aligned, so unpack alignment is set
            // to 1.
            GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
            int lum = MiiPixels.channels(t.format);
            if (lum == 0) {
                GLES30.glCompressedTexImage2D(GLES30.GL_TEXTURE_2D, 0,
                        0x93B0 /* COMPRESSED_RGBA_ASTC_4x4 */, t.width, t.height, 0,
                        t.data.length, direct(t.data));
            } else {
                int fmt = lum == 1 ? GLES30.GL_RED
                        : lum == 2 ? GLES30.GL_RG : GLES30.GL_RGBA;
                GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0,
                        lum == 1 ? GLES30.GL_R8 : lum == 2 ? GLES30.GL_RG8 : GLES30.GL_RGBA8,
                        t.width, t.height, 0, fmt, GLES30.GL_UNSIGNED_BYTE,
                        direct(MiiPixels.decode(t)));
            }
            sampler(GLES30.GL_CLAMP_TO_EDGE);
            info = new int[]{tex[0], lum == 0 ? 4 : lum};
        }
        textures.put(key, info);
        return info;
    }

    /**
     * Linear filtering without mipmaps, so no mip levels are needed; it applies to whichever
     * texture is bound.
     */
    private static void sampler(int wrap) {
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, wrap);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, wrap);
    }

    /**
     * For example, type 7 and index 3 give the key 0x0000000700000003.
     */
    private Mesh partMesh(int type, int index) throws IOException {
        long key = (long) type << 32 | index;
        if (meshes.containsKey(key)) return meshes.get(key);
        MiiParts.Shape s = parts.shape(type, index);
        Mesh m = s == null ? null : mesh(s.position, s.normal, s.uv, s.index);
        meshes.put(key, m);
        return m;
    }

    /**
     * GL buffer ids plus the untransformed bounding box, which grow() and body() use to frame the
     * head and size the bust.
     */
    static final class Mesh {
        int vbo, ibo, count;
        final float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        final float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
    }

    /**
     * Interleaves position, normal and uv as 8 floats (32 bytes) per vertex, matching drawPiece's
     * attribute pointers; uv stays 0 when null, as for lathe meshes. The bounds start at the
     * opposite extremes, so the first vertex sets them. Indices are 16-bit.
     */
    static Mesh mesh(float[] pos, float[] nor, float[] uv, short[] idx) {
        int n = pos.length / 3;
        float[] v = new float[n * 8];
        Mesh m = new Mesh();
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 3; k++) {
                v[i * 8 + k] = pos[i * 3 + k];
                v[i * 8 + 3 + k] = nor[i * 3 + k];
                m.min[k] = Math.min(m.min[k], pos[i * 3 + k]);
                m.max[k] = Math.max(m.max[k], pos[i * 3 + k]);
            }
            if (uv != null) {
                v[i * 8 + 6] = uv[i * 2];
                v[i * 8 + 7] = uv[i * 2 + 1];
            }
        }
        int[] vbo = new int[2];
        GLES30.glGenBuffers(2, vbo, 0);
        m.vbo = vbo[0];
        m.ibo = vbo[1];
        m.count = idx.length;
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, m.vbo);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, v.length * 4, floats(v), GLES30.GL_STATIC_DRAW);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, m.ibo);
        ShortBuffer ib = ByteBuffer.allocateDirect(idx.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        // Rewinds to 0 so glBufferData reads from the start of the buffer.
        ib.put(idx).position(0);
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, idx.length * 2, ib, GLES30.GL_STATIC_DRAW);
        return m;
    }

    /**
     * The GLES bindings take buffer data as a Buffer; this one is direct, in native byte order,
     * and rewound to position 0.
     */
    private static ByteBuffer direct(byte[] data) {
        ByteBuffer b = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
        b.put(data).position(0);
        return b;
    }

    /**
     * Same as direct() but for floats: 4 bytes each, viewed as a FloatBuffer.
     */
    private static FloatBuffer floats(float[] data) {
        FloatBuffer b = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(data).position(0);
        return b;
    }

    // --- head assembly ---------------------------------------------------

    static final class Piece {
        Mesh mesh;
        /**
         * Applied per axis in the vertex shader as aPos * scale + offset; the defaults leave the
         * mesh unchanged.
         */
        float[] scale = {1, 1, 1};
        float[] offset = {0, 0, 0};
        int color;     // 0 = transparent base (texture-only pieces)
        int tex;       // 0 = untextured
        /**
         * Specular strength; 0 disables the highlight.
         */
        float shine;
        boolean decal; // drawn by the depth-offset pass, after all opaque
    }

    /**
     * Owns its baked textures and bust meshes only; the part meshes and part textures referenced
     * by its pieces belong to the shared caches and are not freed by release().
     */
    final class Head {
        final List<Piece> pieces = new ArrayList<>();
        final List<Integer> own = new ArrayList<>(); // textures this head created
        Mesh[] body;       // bust and neck; null without a face mesh
        int bodyColor, skin; // bust colors: shirt = favorite, neck = skin
        /**
         * Model-space bounds of the pieces added before the facemask; drawHead frames the camera
         * and pivots the rotation around them.
         */
        final float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        final float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};

        /**
         * Clears own and body afterwards, so a second call deletes nothing.
         */
        void release() {
            if (!own.isEmpty()) {
                int[] t = new int[own.size()];
                for (int i = 0; i < t.length; i++) t[i] = own.get(i);
                GLES30.glDeleteTextures(t.length, t, 0);
            }
            if (body != null) for (Mesh m : body) {
                GLES30.glDeleteBuffers(2, new int[]{m.vbo, m.ibo}, 0);
            }
            own.clear();
            body = null;
        }

        /**
         * Returns null without adding anything when the part has no mesh, which is why every
         * caller checks the result.
         */
        Piece add(Mesh mesh, int color) {
            if (mesh == null) return null;
            Piece p = new Piece();
            p.mesh = mesh;
            p.color = color;
            pieces.add(p);
            return p;
        }
    }

    /**
     * If the build fails, the textures and bust already created are released before the exception
     * is rethrown.
     */
    private Head head(byte[] info, MiiStore.Mii mii) throws IOException {
        Head h = new Head();
        try {
            build(h, mii);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            h.release();
            throw e;
        }
        return h;
    }

    /**
     * Order matters. body() sizes the bust from the first piece added, which is the face skin when
     * its mesh exists. grow() runs before the facemask, nose line and glasses are added, so those
     * decals do not widen the framing bounds.
     */
    private void build(Head h, MiiStore.Mii mii) throws IOException {
        int faceline = mii.get("faceline_type");
        int ft = mii.get("hair_type");
        // Split into three 3-vectors: skull anchors the hair shells, brow anchors the nose and
        // glasses, and chin anchors the beard.
        float[] fx = parts.facelineTransform(faceline);
        float[] skull = {fx[0], fx[1], fx[2]};
        float[] brow = {fx[3], fx[4], fx[5]};
        float[] chin = {fx[6], fx[7], fx[8]};
        // -1 mirrors the hair shells on x through their scale; grow() handles the swapped bounds.
        float side = mii.get("hair_flip") != 0 ? -1 : 1;
        int skin = MiiLook.skin(mii.get("faceline_color")) | OPAQUE;

        // Face skin.
        Piece skinPiece = h.add(partMesh(1, faceline), skin);
        // Baked before use so the skin piece can carry it; it is 0 when there are no wrinkles,
        // makeup or beard texture, and the skin then stays plain colour.
        int faceTex = facelineTexture(mii);
        if (faceTex != 0) h.own.add(faceTex);
        if (skinPiece != null && faceTex != 0) {
            skinPiece.tex = faceTex;
        }

        // Shells on the faceline's hair anchor, mirrored when the hair is
        // flipped: skin-colored part, hair, and the hat with its decal.
        Piece part = h.add(partMesh(5, ft), skin);
        if (part != null) {{
            part.offset = skull;
            part.scale = new float[]{side, 1, 1};
        }}
        Piece shine = h.add(partMesh(7, ft), MiiLook.common(mii.get("hair_color")) | OPAQUE);
        if (shine != null) {{
            shine.offset = skull;
            shine.scale = new float[]{side, 1, 1};
            shine.shine = 0.25f;
        }}
        Piece bang = h.add(partMesh(3, ft), MiiLook.favorite(mii.get("favorite_color")) | OPAQUE);
        if (bang != null) {{
            bang.offset = skull;
            bang.scale = new float[]{side, 1, 1};
            // Hat decal baked at 128x32 from part type 0 at the hair index, tinted by MiiLook.hat.
            int tex = decalTexture(0, ft, MiiLook.hat(mii), 128, 32);
            if (tex != 0) {{ bang.tex = tex; h.own.add(tex); }}
        }}

        // Nose, scaled and moved along the faceline's nose anchor.
        float nsc = MiiLook.noseScale(mii);
        // Nose anchor: the brow point moved vertically by MiiLook.noseDy.
        float[] nose = {brow[0], brow[1] + MiiLook.noseDy(mii), brow[2]};
        Piece nosePiece = h.add(partMesh(10, mii.get("nose_type")), skin);
        if (nosePiece != null) {{
            nosePiece.offset = nose;
            nosePiece.scale = new float[]{nsc, nsc, nsc};
        }}

        // Beard shell, only for beard styles that have one.
        if (MiiLook.beardShape(mii)) {{
            Piece beard = h.add(partMesh(0, mii.get("beard_type")),
                    MiiLook.common(mii.get("beard_color")) | OPAQUE);
            if (beard != null) {{
                beard.offset = chin;
                beard.shine = 0.15f;
            }}
        }}

        // Head bounds from the opaque pieces placed so far.
        for (Piece p : h.pieces) grow(h, p);

        // The facemask with eyes, brows, mouth, mustache and mole baked
        // into one transparent map.
        int mask = maskTexture(mii);
        if (mask != 0) h.own.add(mask);
        // Colour 0 gives no base colour, so only the baked map shows. Without a mask texture the
        // piece is not flagged as a decal; it is drawn in the opaque pass with alpha 0, and every
        // fragment is discarded.
        Piece maskPiece = h.add(partMesh(2, faceline), 0);
        if (maskPiece != null && mask != 0) {{
            maskPiece.tex = mask;
            maskPiece.decal = true;
        }}

        // Nose line decal over the nose.
        Piece line = h.add(partMesh(11, mii.get("nose_type")), 0);
        if (line != null) {{
            line.offset = nose;
            line.scale = new float[]{nsc, nsc, nsc};
            line.decal = true;
            int tex = decalTexture(10, mii.get("nose_type"), MiiLook.noseline(), 256, 256);
            if (tex != 0) {{ line.tex = tex; h.own.add(tex); }}
        }}

        // Glasses decal on the glasses mesh.
        if (mii.get("glass_type") != 0) {
            Piece glass = h.add(partMesh(9, 0), 0);
            if (glass != null) {{
                float gsc = MiiLook.glassScale(mii);
                // Moved by glassDy from the brow anchor, pushed 2 units forward in z, and scaled
                // uniformly.
                glass.offset = new float[]{brow[0], brow[1] + MiiLook.glassDy(mii), brow[2] + 2f};
                glass.scale = new float[]{gsc, gsc, gsc};
                glass.decal = true;
                int tex = decalTexture(6, mii.get("glass_type"), MiiLook.glass(mii), 512, 512);
                if (tex != 0) {{ glass.tex = tex; h.own.add(tex); }}
            }}
        }

        // Bust below the head: shirt in the favorite color, neck in skin.
        h.body = body(h, mii);
        h.bodyColor = MiiLook.favorite(mii.get("favorite_color")) | OPAQUE;
        h.skin = skin;
    }

    /**
     * Transforms the mesh box per axis. Taking the min and max of lo and hi covers negative
     * scales: a mesh x range of -2..3 with scale -1 and offset 1 gives lo 3 and hi -2, so the box
     * spans -2..3.
     */
    private static void grow(Head h, Piece p) {
        for (int k = 0; k < 3; k++) {
            float lo = p.mesh.min[k] * p.scale[k] + p.offset[k];
            float hi = p.mesh.max[k] * p.scale[k] + p.offset[k];
            h.min[k] = Math.min(h.min[k], Math.min(lo, hi));
            h.max[k] = Math.max(h.max[k], Math.max(lo, hi));
        }
    }

    // Ring-lofted bust sized from the face mesh; the build value widens the
    // shoulders. Upper rings: x = neck + (shoulder - neck)*sin(theta)^(2/3),
    // y drops with cos(theta)^(2/3); lower rings widen slightly downward.
    private Mesh[] body(Head h, MiiStore.Mii mii) {
        // The bust is measured from the first piece's untransformed mesh box: its width, height,
        // depth and centre.
        Piece head = h.pieces.isEmpty() ? null : h.pieces.get(0);
        if (head == null) return null;
        float fw = head.mesh.max[0] - head.mesh.min[0];
        float fh = head.mesh.max[1] - head.mesh.min[1];
        float fz = head.mesh.max[2] - head.mesh.min[2];
        float hcx = (head.mesh.min[0] + head.mesh.max[0]) / 2f;
        // Torso centre shifted back by a fraction of the face depth.
        float hcz = (head.mesh.min[2] + head.mesh.max[2]) / 2f - fz * 0.08f;
        float feet = head.mesh.min[1];
        // Shoulder half-width: build 0 gives 0.70 * 0.88 = 0.616 face widths, and build 127 gives
        // 0.70 * 1.16 = 0.812.
        float shX = 0.70f * fw * (mii.get("build") * 0.28f / 127f + 0.88f);
        float neX = fw * 0.19f;
        float neY = feet - fh * 0.03f;
        float torsoH = 1.3f * fh;
        float dz = 0.56f;                    // depth squash
        float dip = 0.27f * torsoH;

        // 96 segments around and 36 ring steps down; rings 0..14 form the neck-to-shoulder curve
        // and rings 15..36 the torso. That is 37 x 97 = 3589 vertices, within 16-bit indices.
        int seg = 96, ringsT = 36;
        float[] shell = new float[(ringsT + 1) * (seg + 1) * 3];
        for (int j = 0; j <= ringsT; j++) {
            float sx, y, arm;
            if (j <= 14) {          // neck to shoulder curve
                double k = j * (Math.PI / 2) / 14;
                sx = neX + (shX - neX) * (float) Math.pow(Math.sin(k), 2.0 / 3);
                y = neY - (1 - (float) Math.pow(Math.cos(k), 2.0 / 3)) * dip;
                // Ramps from 0 at k = 0.9 to 1 at k = pi/2, since 0.6707963... equals pi/2 - 0.9;
                // this fades in the arm dent near the shoulder.
                arm = (float) Math.max(0, (k - 0.9) / 0.6707963267948965);
            } else {                // torso, widening slightly downward
                // k runs from 1/22 at ring 15 to 1 at ring 36; at the bottom the half-width is
                // 1.07 * shX and y reaches neY - torsoH.
                float k = (j - 14f) / (ringsT - 14f);
                sx = shX * (1 + 0.07f * k);
                y = neY - dip - k * (torsoH - dip);
                arm = 1;
            }
            for (int i = 0; i <= seg; i++) {
                double th = i * 2 * Math.PI / seg;
                float cx = (float) Math.cos(th);
                // Slight dent where the arms meet the torso.
                float z = Math.abs(cx);
                // lobe is 0 where |cos| is 0.74, and exp(-lobe^2) fades within a few 0.06 steps of
                // that, so the radius shrinks by up to 3% around four angles on the ring.
                float lobe = (z - 0.74f) / 0.06f;
                float a = (1 - arm * 0.03f * (float) Math.exp(-lobe * lobe)) * sx;
                int o = (j * (seg + 1) + i) * 3;
                shell[o] = hcx + a * cx;
                shell[o + 1] = y;
                // Depth is squashed to 0.56 of the width and centred on hcz.
                shell[o + 2] = a * dz * (float) Math.sin(th) + hcz;
            }
        }
        Mesh skin = lathe(shell, seg, ringsT);

        // Neck tube between the face and the top of the bust.
        int sc = 96;
        // Two rings only: one 30% of the face height above its lowest point and one 10% of the
        // torso height below the neck line, so the tube runs from inside the face down into the
        // bust. The radius is r0 on x and 0.9 * r0 on z.
        float r0 = neX, r1 = 0.9f * neX, yLow = neY - 0.1f * torsoH;
        float[] coll = new float[(1 + 1) * (sc + 1) * 3];
        for (int j = 0; j <= 1; j++) {
            float y = j == 0 ? feet + 0.30f * fh : yLow;
            for (int i = 0; i <= sc; i++) {
                double th = i * 2 * Math.PI / sc;
                int o = (j * (sc + 1) + i) * 3;
                coll[o] = hcx + (float) Math.cos(th) * r0;
                coll[o + 1] = y;
                coll[o + 2] = r1 * (float) Math.sin(th) + hcz;
            }
        }
        return new Mesh[]{skin, lathe(coll, sc, 1)};
    }

    // Triangulates a (seg + 1) x (ringsT + 1) vertex grid and gives it
    // area-weighted face normals, flipped to point away from the grid's
    // centre axis.
    private static Mesh lathe(float[] vert, int seg, int ringsT) {
        // Each quad between rings j and j + 1 becomes two triangles. With rows of seg + 1 vertices
        // and b = a + seg, b + 1 is the vertex below a and b + 2 the one below a + 1. The extra
        // column repeats the first in position, so the seam has duplicate vertices whose normals
        // are summed separately.
        short[] ix = new short[seg * ringsT * 6];
        int t = 0;
        for (int j = 0; j < ringsT; j++) for (int i = 0; i < seg; i++) {
            int a = j * (seg + 1) + i, b = a + seg;
            ix[t++] = (short) a;
            ix[t++] = (short) (b + 1);
            ix[t++] = (short) (a + 1);
            ix[t++] = (short) (a + 1);
            ix[t++] = (short) (b + 1);
            ix[t++] = (short) (b + 2);
        }
        float[] nor = new float[vert.length];
        // Cross products are summed unnormalised, so larger triangles weigh more in each vertex
        // normal.
        for (int k = 0; k < ix.length; k += 3) {
            int a = ix[k] * 3, b = ix[k + 1] * 3, c = ix[k + 2] * 3;
            float ux = vert[b] - vert[a], uy = vert[b + 1] - vert[a + 1], uz = vert[b + 2] - vert[a + 2];
            float vx = vert[c] - vert[a], vy = vert[c + 1] - vert[a + 1], vz = vert[c + 2] - vert[a + 2];
            float nx = uy * vz - uz * vy, ny = uz * vx - vz * ux, nz = ux * vy - uy * vx;
            for (int idx : new int[]{a, b, c}) {
                nor[idx] += nx;
                nor[idx + 1] += ny;
                nor[idx + 2] += nz;
            }
        }
        // The mean x and z of all vertices, used only to orient the normals.
        float cx = 0, cz = 0;
        for (int i = 0; i < vert.length; i += 3) {
            cx += vert[i];
            cz += vert[i + 2];
        }
        cx /= vert.length / 3f;
        cz /= vert.length / 3f;
        for (int i = 0; i < nor.length; i += 3) {
            float len = (float) Math.sqrt(nor[i] * nor[i] + nor[i + 1] * nor[i + 1] + nor[i + 2] * nor[i + 2]);
            // A near-zero normal becomes +z instead of being divided by zero.
            if (len < 1e-6f) {
                nor[i + 2] = 1;
                continue;
            }
            // Flips the normal when it points toward the centre in the xz plane; y is ignored in
            // this test.
            float sign = ((vert[i] - cx) * nor[i] + nor[i + 2] * (vert[i + 2] - cz)) < 0 ? -1 : 1;
            nor[i] = nor[i] * sign / len;
            nor[i + 1] = nor[i + 1] * sign / len;
            nor[i + 2] = sign * nor[i + 2] / len;
        }
        return mesh(vert, nor, null, ix);
    }

    // Renders quads into a new RGBA texture of the given size.
    private int drawTexture(int px, int h, float[] clear, Runnable quads) {
        // Allocates an RGBA8 texture, attaches it to a temporary framebuffer, clears it, then lets
        // quads draw with prog2d and premultiplied blending. The framebuffer is deleted
        // afterwards, but the texture is returned and owned by the caller. On return the default
        // framebuffer is bound and blending is off.
        int[] tex = new int[1];
        GLES30.glGenTextures(1, tex, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex[0]);
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, px, h,
                0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
        // Baked maps use mirrored-repeat wrapping, while part textures are clamped to the edge.
        sampler(GLES30.GL_MIRRORED_REPEAT);
        int[] fbo = new int[1];
        GLES30.glGenFramebuffers(1, fbo, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo[0]);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_2D, tex[0], 0);
        GLES30.glViewport(0, 0, px, h);
        GLES30.glClearColor(clear[0], clear[1], clear[2], clear[3]);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        // The framebuffer has no depth attachment, so depth testing is turned off for the 2D
        // passes.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        GLES30.glUseProgram(prog2d);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, quad);
        GLES30.glEnableVertexAttribArray(0);
        GLES30.glEnableVertexAttribArray(1);
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 16, 0);
        GLES30.glVertexAttribPointer(1, 2, GLES30.GL_FLOAT, false, 16, 8);
        quads.run();
        GLES30.glDisableVertexAttribArray(0);
        GLES30.glDisableVertexAttribArray(1);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        GLES30.glDeleteFramebuffers(1, fbo, 0);
        GLES30.glDisable(GLES30.GL_BLEND);
        return tex[0];
    }

    // Draws a part texture as a quad placed, rotated and anchored within a
    // px-sized square.
    private void quad(int[] tex, MiiLook.Tint mode, float px, float cx, float cy,
                      float size, float height, float rhs, int flip) {
        // Skips missing textures and empty sizes. The quad is placed at (cx, cy), rotated by rhs
        // degrees about z, and scaled by fixed factors times size and height. The flip value picks
        // the anchor: 0 centres the quad on x, 2 puts its right edge at the point, and any other
        // value mirrors the texture and extends it to the right.
        if (tex == null || size <= 0 || height <= 0) return;
        float[] proj = new float[16], world = new float[16], mvp = new float[16];
        // Coordinates live in a px x px space whatever the target's pixel size: the mask passes
        // 256 while drawing into a 512 texture, so each unit covers two pixels.
        Matrix.orthoM(proj, 0, 0, px, 0, px, -1, 1);
        Matrix.setIdentityM(world, 0);
        Matrix.translateM(world, 0, cx, cy, 0);
        Matrix.rotateM(world, 0, rhs, 0, 0, 1);
        Matrix.scaleM(world, 0, 0.88961464f * size, 0.9276675f * height, 1);
        if (flip == 0) Matrix.translateM(world, 0, -0.5f, 0, 0);
        else if (flip == 2) Matrix.translateM(world, 0, -1f, 0, 0);
        else {
            Matrix.translateM(world, 0, 1f, 0, 0);
            Matrix.scaleM(world, 0, -1, 1, 1);
        }
        Matrix.multiplyMM(mvp, 0, proj, 0, world, 0);
        draw2d(tex[0], mode, mvp);
    }

    /**
     * Sets every prog2d uniform on each call and draws the quad as a 4-vertex fan. The caller must
     * have prog2d in use and the quad attributes enabled, as drawTexture does.
     */
    private void draw2d(int tex, MiiLook.Tint mode, float[] mvp) {
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(prog2d, "uM"), 1, false, mvp, 0);
        GLES30.glUniform1i(GLES30.glGetUniformLocation(prog2d, "uMode"), mode.mode);
        color(prog2d, "uR", mode.r | OPAQUE);
        color(prog2d, "uG", mode.g | OPAQUE);
        color(prog2d, "uB", mode.b | OPAQUE);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex);
        GLES30.glUniform1i(GLES30.glGetUniformLocation(prog2d, "uTex"), 0);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
    }

    /**
     * Splits an ARGB int into a 0..1 vec4; the unsigned shift keeps alpha positive. For example,
     * 0xFF336699 gives (0.2, 0.4, 0.6, 1.0).
     */
    private static void color(int prog, String name, int argb) {
        GLES30.glUniform4f(GLES30.glGetUniformLocation(prog, name),
                ((argb >> 16) & 255) / 255f, ((argb >> 8) & 255) / 255f,
                (argb & 255) / 255f, (argb >>> 24) / 255f);
    }

    /**
     * Part textures are loaded first because a Runnable cannot throw the checked IOException from
     * partTexture. The mole texture uses index 1 whenever any mole is set. Eyes, brows and
     * mustache are drawn twice, at the left and right places from MiiLook.mask.
     */
    private int maskTexture(MiiStore.Mii mii) throws IOException {
        int size = 256;
        MiiLook.Mask m = MiiLook.mask(mii, size);
        int[] eye = partTexture(1, mii.get("eye_type"));
        int[] brow = partTexture(2, mii.get("eyebrow_type"));
        int[] mouth = partTexture(8, mii.get("mouth_type"));
        int[] stache = partTexture(9, mii.get("mustache_type"));
        int[] mole = partTexture(7, mii.get("mole_type") == 0 ? 0 : 1);
        return drawTexture(2 * size, 2 * size, new float[]{0, 0, 0, 0}, () -> {
            place(eye, MiiLook.eye(mii), size, m.eyeL);
            place(eye, MiiLook.eye(mii), size, m.eyeR);
            place(brow, MiiLook.eyebrow(mii), size, m.browL);
            place(brow, MiiLook.eyebrow(mii), size, m.browR);
            place(mouth, MiiLook.mouth(mii), size, m.mouth);
            place(stache, MiiLook.mustache(mii), size, m.mustacheL);
            place(stache, MiiLook.mustache(mii), size, m.mustacheR);
            if (mii.get("mole_type") != 0)
                place(mole, MiiLook.mole(), size, m.mole);
        });
    }

    /**
     * Passes the place's origin through as quad's flip selector.
     */
    private void place(int[] tex, MiiLook.Tint mode, float px, MiiLook.Place p) {
        quad(tex, mode, px, p.x, p.y, p.w, p.h, p.deg, p.origin);
    }

    // Face tone plus optional wrinkles, makeup and beard texture, flattened
    // into one map; 0 when there is nothing to draw.
    private int facelineTexture(MiiStore.Mii mii) throws IOException {
        // A 512x512 map cleared to the opaque skin colour. The ortho range 0..1 by -0.5..0.5
        // matches the unit quad, so each layer covers the whole square.
        int size = 512;
        int[] wrinkle = mii.get("faceline_wrinkle") == 0 ? null
                : partTexture(4, mii.get("faceline_wrinkle"));
        int[] make = mii.get("faceline_make") == 0 ? null
                : partTexture(5, mii.get("faceline_make"));
        int beard = mii.get("beard_type");
        // Beard types 4 and above have a texture at index beard - 4; type 5, for example, uses
        // index 1.
        int[] beardTex = beard >= 4 ? partTexture(3, beard - 4) : null;
        // Returns 0 without allocating anything when no layer applies.
        if (wrinkle == null && make == null && beardTex == null) return 0;
        int tint = MiiLook.skin(mii.get("faceline_color"));
        float[] mvp = new float[16];
        Matrix.orthoM(mvp, 0, 0, 1, -0.5f, 0.5f, -1, 1);
        return drawTexture(size, size,
                new float[]{((tint >> 16) & 255) / 255f, ((tint >> 8) & 255) / 255f,
                        (tint & 255) / 255f, 1},
                () -> {
            if (wrinkle != null) draw2d(wrinkle[0], MiiLook.wrinkle(mii), mvp);
            if (make != null) draw2d(make[0], MiiLook.makeup(), mvp);
            if (beardTex != null) draw2d(beardTex[0], MiiLook.beardTexture(mii), mvp);
        });
    }

    // Bakes a tinted part texture into a decal of the given size for a 3D
    // part (hat, nose line, glasses); 0 when the part has no texture.
    private int decalTexture(int type, int index, MiiLook.Tint mode,
                             int w, int h) throws IOException {
        // Uses the same full-square projection over a transparent clear, so the result is the
        // tinted part texture at w x h; missing textures give 0.
        int[] tex = partTexture(type, index);
        if (tex == null) return 0;
        float[] mvp = new float[16];
        Matrix.orthoM(mvp, 0, 0, 1, -0.5f, 0.5f, -1, 1);
        return drawTexture(w, h, new float[]{0, 0, 0, 0},
                () -> draw2d(tex[0], mode, mvp));
    }

    // 4x multisampled color and depth target: {framebuffer, color, depth}.
    private static int[] msaaTarget(int width, int height) {
        // Leaves the new framebuffer bound to GL_FRAMEBUFFER; offscreen() relies on this for its
        // clear and first draw.
        int[] fbo = new int[1], buf = new int[2];
        GLES30.glGenFramebuffers(1, fbo, 0);
        GLES30.glGenRenderbuffers(2, buf, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo[0]);
        GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, buf[0]);
        GLES30.glRenderbufferStorageMultisample(GLES30.GL_RENDERBUFFER, 4,
                GLES30.GL_RGBA8, width, height);
        GLES30.glFramebufferRenderbuffer(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_RENDERBUFFER, buf[0]);
        GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, buf[1]);
        GLES30.glRenderbufferStorageMultisample(GLES30.GL_RENDERBUFFER, 4,
                GLES30.GL_DEPTH_COMPONENT24, width, height);
        GLES30.glFramebufferRenderbuffer(GLES30.GL_FRAMEBUFFER, GLES30.GL_DEPTH_ATTACHMENT,
                GLES30.GL_RENDERBUFFER, buf[1]);
        return new int[]{fbo[0], buf[0], buf[1]};
    }

    // Frames the head bounds with a 22 degree perspective camera; narrow
    // views move the camera further back.
    private void drawHead(Head h, int width, int height,
                          float yaw, float pitch, float scale, boolean wink) {
        // The bounds centre is both the rotation pivot and the camera target on x and z.
        float cx = (h.min[0] + h.max[0]) / 2;
        float cy = (h.min[1] + h.max[1]) / 2;
        float cz = (h.min[2] + h.max[2]) / 2;
        float full = Math.max(h.max[0] - h.min[0], h.max[1] - h.min[1]);
        float aspect = width / (float) height;
        // need is the visible height: 1.5 times the larger extent for pictures (wink true) or 1.75
        // for previews, divided by the zoom. Below an aspect of 0.8, a width of 1.25 * full is
        // converted to height by dividing by the aspect.
        float need = (wink ? 1.5f : 1.75f) * full / scale;
        if (aspect < 0.8f) need = Math.max(need, 1.25f * full / scale / aspect);
        // The distance at which need fills the 22 degree field: half of need over tan(11 degrees).
        // For example, need 10 gives about 25.7.
        float dist = (float) (need / 2 / Math.tan(Math.toRadians(11)));

        // Aiming 12% of the extent below the centre moves the head up in the frame.
        float aimY = cy - full * 0.12f / scale;
        float[] proj = new float[16], view = new float[16], vp = new float[16];
        // Near and far planes sit at 0.2 and 4 times the camera distance.
        Matrix.perspectiveM(proj, 0, 22, aspect, dist * 0.2f, dist * 4);
        Matrix.setLookAtM(view, 0, cx, aimY, cz + dist, cx, aimY, cz,
                0, 1, 0);
        Matrix.multiplyMM(vp, 0, proj, 0, view, 0);

        float[] w = new float[16], rsub = new float[9];
        Matrix.setIdentityM(w, 0);
        // Yaw is applied first, then pitch. Only the upper-left 3x3 goes to the shader, which
        // rotates about uPivot itself.
        Matrix.rotateM(w, 0, yaw, 0, 1, 0);
        Matrix.rotateM(w, 0, pitch, 1, 0, 0);
        rsub[0] = w[0]; rsub[1] = w[1]; rsub[2] = w[2];          // column 0
        rsub[3] = w[4]; rsub[4] = w[5]; rsub[5] = w[6];          // column 1
        rsub[6] = w[8]; rsub[7] = w[9]; rsub[8] = w[10];         // column 2

        GLES30.glUseProgram(prog3d);
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(prog3d, "uVP"), 1, false, vp, 0);
        GLES30.glUniformMatrix3fv(GLES30.glGetUniformLocation(prog3d, "uRot"), 1, false, rsub, 0);
        GLES30.glUniform3f(GLES30.glGetUniformLocation(prog3d, "uPivot"), cx, cy, cz);
        // Every textured piece is bound on unit 0, which drawPiece activates.
        GLES30.glUniform1i(GLES30.glGetUniformLocation(prog3d, "uTex"), 0);
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);
        GLES30.glDepthFunc(GLES30.GL_LEQUAL);
        GLES30.glDisable(GLES30.GL_CULL_FACE); // thin/open shells visible from behind
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glDepthMask(true);
        // The bust goes first, with depth writes on, so the head pieces depth-test against it.
        if (h.body != null) {
            // Bust: the shirt in the favorite color, the neck in the skin tone.
            Piece bust = new Piece();
            bust.mesh = h.body[0];
            bust.color = h.bodyColor;
            bust.shine = 0.08f;
            drawPiece(bust);
            Piece neck = new Piece();
            neck.mesh = h.body[1];
            neck.color = h.skin;
            drawPiece(neck);
        }
        for (Piece p : h.pieces) {
            // The opaque pass writes depth for every non-decal piece, including untextured mask or
            // line pieces whose fragments are all discarded.
            if (!p.decal) drawPiece(p);
        }
        // Decals last, blended, without depth writes and with a small
        // negative polygon offset so they sit on their surfaces.
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        GLES30.glDepthMask(false);
        GLES30.glEnable(GLES30.GL_POLYGON_OFFSET_FILL);
        GLES30.glPolygonOffset(-1f, -2f);
        for (Piece p : h.pieces) {
            // Decals without a texture are skipped; pieces without the decal flag were already
            // drawn above.
            if (p.decal && p.tex != 0) drawPiece(p);
        }
        GLES30.glDisable(GLES30.GL_POLYGON_OFFSET_FILL);
        GLES30.glDepthMask(true);
        GLES30.glDisable(GLES30.GL_BLEND);
    }

    /**
     * Assumes prog3d is in use. When p.tex is 0, texture 0 is bound but the shader does not sample
     * it, because uUseTex is 0.
     */
    private void drawPiece(Piece p) {
        GLES30.glUniform3f(GLES30.glGetUniformLocation(prog3d, "uScale"), p.scale[0], p.scale[1], p.scale[2]);
        GLES30.glUniform3f(GLES30.glGetUniformLocation(prog3d, "uOffset"), p.offset[0], p.offset[1], p.offset[2]);
        color(prog3d, "uColor", p.color);
        GLES30.glUniform1f(GLES30.glGetUniformLocation(prog3d, "uShine"), p.shine);
        GLES30.glUniform1i(GLES30.glGetUniformLocation(prog3d, "uUseTex"), p.tex != 0 ? 1 : 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, p.tex);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, p.mesh.vbo);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, p.mesh.ibo);
        GLES30.glEnableVertexAttribArray(0);
        GLES30.glEnableVertexAttribArray(1);
        GLES30.glEnableVertexAttribArray(2);
        // A 32-byte stride with position at 0, normal at 12 and uv at 24, matching mesh().
        GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 32, 0);
        GLES30.glVertexAttribPointer(1, 3, GLES30.GL_FLOAT, false, 32, 12);
        GLES30.glVertexAttribPointer(2, 2, GLES30.GL_FLOAT, false, 32, 24);
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, p.mesh.count, GLES30.GL_UNSIGNED_SHORT, 0);
        GLES30.glDisableVertexAttribArray(0);
        GLES30.glDisableVertexAttribArray(1);
        GLES30.glDisableVertexAttribArray(2);
    }

    /**
     * Relies on msaaTarget leaving its framebuffer bound, so the clear and drawHead go into the
     * multisampled target. A blit resolves it into a temporary texture, whose framebuffer is then
     * read with glReadPixels. Every temporary object is deleted before the bitmap is built.
     */
    private Bitmap offscreen(Head h, int px, float yaw, float pitch, float scale) {
        // Drawn into a 4x MSAA target, resolved by blit into a texture and
        // read back.
        int[] fbo = new int[2], buf = new int[2];
        int[] msaa = msaaTarget(px, px);
        GLES30.glViewport(0, 0, px, px);
        GLES30.glClearColor(0, 0, 0, 0);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
        drawHead(h, px, px, yaw, pitch, scale, true);

        int[] tex = new int[1];
        GLES30.glGenTextures(1, tex, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex[0]);
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, px, px, 0,
                GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
        GLES30.glGenFramebuffers(1, fbo, 0);
        GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, fbo[0]);
        GLES30.glFramebufferTexture2D(GLES30.GL_DRAW_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_2D, tex[0], 0);
        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, msaa[0]);
        GLES30.glBlitFramebuffer(0, 0, px, px, 0, 0, px, px,
                GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_NEAREST);
        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, fbo[0]);

        // px * px * 4 bytes; a large px can raise OutOfMemoryError here, which picture() catches.
        ByteBuffer pix = ByteBuffer.allocateDirect(px * px * 4).order(ByteOrder.nativeOrder());
        GLES30.glReadPixels(0, 0, px, px, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pix);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        // Reuses fbo[1] so the resolve framebuffer and the MSAA framebuffer are deleted in one
        // call.
        fbo[1] = msaa[0];
        GLES30.glDeleteFramebuffers(2, fbo, 0);
        buf[0] = msaa[1];
        buf[1] = msaa[2];
        GLES30.glDeleteRenderbuffers(2, buf, 0);
        GLES30.glDeleteTextures(1, tex, 0);

        // GL rows are bottom-up; Bitmap expects top-down.
        byte[] raw = new byte[px * px * 4], flip = new byte[raw.length];
        pix.get(raw);
        for (int y = 0; y < px; y++) {
            // Bitmap row y takes GL row px - 1 - y; with px 4, bitmap row 0 comes from GL row 3.
            System.arraycopy(raw, (px - 1 - y) * px * 4, flip, y * px * 4, px * 4);
        }
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        // RGBA bytes in memory are the layout ARGB_8888 bitmaps use with copyPixelsFromBuffer.
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(flip));
        return bmp;
    }
}
