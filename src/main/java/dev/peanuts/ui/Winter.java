/*
 * Paints an animated winter night scene onto a canvas, and also supplies a wreath-shaped loading
 * ring and a candy-cane progress drawable. paint() fetches or builds a Scene that is cached by
 * surface size. It then draws, in order, the sky, moon and stars, three ridges with their forests
 * (the cabin goes in after the middle one), the dressed fir's lights and star, the glints, the
 * snow layers and the snowball puffs. The static paints, rect and matrix are shared by every
 * drawing helper: each helper sets colour, shader or alpha before use and restores alpha to 255
 * afterwards. puff() appends hit records to PUFFS under its lock, and puffs() reads and prunes
 * that list under the same lock during paint().
 */
package dev.peanuts.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * The whole winter kit, self-contained: the night-snow scene, falling snow, the snowball puffs, the
 * dressed fir, the wreath loader and the candy cane.
 */
final class Winter {
    /**
     * Shared fill paint: every use sets its own colour or shader first, and shader fills rely on
     * alpha having been put back to 255 by the step before.
     */
    private static final Paint FILL = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint LINE = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sprite paint for snow, smoke and puffs; alpha is set per sprite and reset to 255 after each
     * loop.
     */
    private static final Paint BITMAP = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reusable destination rect and transform, overwritten on every sprite draw rather than
     * allocated per flake.
     */
    private static final RectF R = new RectF();
    private static final Matrix M = new Matrix();
    private static final float PUFF_S = 1.4f;
    /** Blink-light palette of the dressed fir. */
    private static final int[] LIGHTS = {0xFFFFD46B, 0xFFFF5A64, 0xFF7CE39E, 0xFF8FCBFF};
    /** (x 0..1, y-in-field 0..1, size dp, fall dp/s, drift dp, drift period s, phase, alpha, spin dps). */
    private static final float[][] FAR = flakes(90, 2412, 0.9f, 1.6f, 9, 15, 5, 0.30f, 0.55f, false);
    /**
     * Mid layer: 55 round flakes, size 2 to 3.2, falling 17 to 26 per second with up to 11 of
     * sway.
     */
    private static final float[][] MID = flakes(55, 1224, 2f, 3.2f, 17, 26, 11, 0.55f, 0.85f, false);
    /**
     * Near layer: 14 spinning crystals, size 9 to 15, falling 26 to 38 per second, alpha 0.65 to
     * 0.90; the fixed seeds give the same pools on every start.
     */
    private static final float[][] NEAR = flakes(14, 2512, 9f, 15f, 26, 38, 18, 0.65f, 0.90f, true);
    /**
     * Sprite bitmaps created on first use by dot() and crystal() and reused from then on.
     */
    private static Bitmap dot, crystal;
    /**
     * Each entry is {x, y, start seconds}; puff() trims the list so it never holds more than 13.
     */
    private static final ArrayList<float[]> PUFFS = new ArrayList<>();
    /** Built scenes by size; past six, the least recently used one is dropped. */
    private static final LinkedHashMap<String, Scene> SCENES = new LinkedHashMap<String, Scene>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Scene> eldest) {
            return size() > 6;
        }
    };

    static {
        // LINE is only used for the ridge crest strokes, so its style and caps are set once here.
        LINE.setStyle(Paint.Style.STROKE);
        LINE.setStrokeCap(Paint.Cap.ROUND);
        LINE.setStrokeJoin(Paint.Join.ROUND);
    }

    private Winter() {
    }

    /** Draws the winter tier into {@code canvas}, whose origin sits at {@code (originX, originY)}. */
    static void paint(Canvas canvas, float originX, float originY, float width, float surfaceHeight,
            float sky, float paintWidth, float paintHeight, double seconds) {
        // Any change to width, surface height or sky line yields a different key and a freshly
        // built Scene.
        Scene scene = scene(width, surfaceHeight, sky);

        // the night sky, the full moon framed by a halo, and the stars
        FILL.setShader(scene.sky);
        // The sky rect stops 40 units below the horizon, just far enough for the far ridge (its
        // base sits 10 units above the horizon) to cover its lower edge. With unit 1 and sky 300
        // it ends at 340, or at the paint height if that is smaller.
        canvas.drawRect(originX, originY, originX + paintWidth, Math.min(originY + paintHeight, sky + scene.unit * 40), FILL);
        FILL.setShader(scene.halo);
        // The circle radius matches the halo gradient radius in Scene, so the glow has faded to
        // zero at the circle's edge.
        canvas.drawCircle(scene.moonX, scene.moonY, scene.unit * 110, FILL);
        FILL.setShader(null);
        FILL.setColor(0xFFF3F0E4);
        canvas.drawCircle(scene.moonX, scene.moonY, scene.unit * 15, FILL);
        // Three darker discs offset from the centre mark the moon's craters.
        FILL.setColor(0xFFE3DECD);
        canvas.drawCircle(scene.moonX - scene.unit * 4, scene.moonY - scene.unit * 3, scene.unit * 3.6f, FILL);
        canvas.drawCircle(scene.moonX + scene.unit * 5, scene.moonY + scene.unit * 4, scene.unit * 2.6f, FILL);
        canvas.drawCircle(scene.moonX + scene.unit * 1, scene.moonY + scene.unit * 8, scene.unit * 1.6f, FILL);
        FILL.setColor(0xFFDCE8FF);
        for (int i = 0; i < scene.stars.length; i++) {
            float[] s = scene.stars[i];
            // Alpha swings between 65% and 100% of the star's own base alpha, with the phase
            // offset by index. For example, base 0.5 gives about 38 at the sine's low and 127 at
            // its high.
            FILL.setAlpha((int) (255 * s[3] * (0.65 + 0.35 * Math.sin(seconds * 1.3 + i * 1.7))));
            canvas.drawCircle(s[0], s[1], s[2], FILL);
        }
        // Shader fills use the paint's alpha, so it must be opaque again before the ridges.
        FILL.setAlpha(255);

        // the three ridges, far to near, with a fir forest per layer (the warm cabin sits in the
        // middle layer, the dressed fir on the right slope)
        for (int i = 0; i < scene.ridges.length; i++) {
            // Ridges go far to near, so each nearer ridge covers the lower part of the ones behind
            // it and their trees.
            FILL.setShader(scene.ridgeFill[i]);
            canvas.drawPath(scene.ridges[i], FILL);
            FILL.setShader(null);
            LINE.setColor(0xFFB4CAE8);
            // The crest highlight is fainter on the far ridge, while the tree colours darken and
            // their snow grows more opaque toward the viewer.
            LINE.setAlpha(i == 0 ? 50 : 80);
            LINE.setStrokeWidth(scene.unit * 1.2f);
            canvas.drawPath(scene.crests[i], LINE);
            FILL.setColor(i == 0 ? 0xFF14243F : i == 1 ? 0xFF0F1D33 : 0xFF0C1729);
            canvas.drawPath(scene.trees[i], FILL);
            FILL.setColor(0xFFCFDDF0);
            FILL.setAlpha(i == 0 ? 90 : i == 1 ? 150 : 190);
            canvas.drawPath(scene.snowOnTrees[i], FILL);
            FILL.setAlpha(255);
            // The cabin is drawn right after the middle forest and before the near ridge, so the
            // near ridge can hide its foot.
            if (i == 1) {
                cabin(canvas, scene, seconds);
            }
        }
        // The dressed fir's body is already inside trees[2]; only its lights and star are drawn
        // here, on top of every ridge.
        dressedFir(canvas, scene, seconds);
        FILL.setColor(0xFFFFFFFF);
        for (int i = 0; i < scene.glints.length; i++) {
            float[] g = scene.glints[i];
            double twinkle = Math.sin(seconds * 2.1 + i * 2.3);
            // A glint shows only while its sine is above 0.6, about 30% of each cycle. Alpha ramps
            // from 0 there to 200 at the peak, so a twinkle of 0.8 gives 100.
            if (twinkle < 0.6) {
                continue;
            }
            FILL.setAlpha((int) (200 * ((twinkle - 0.6) / 0.4)));
            canvas.drawCircle(g[0], g[1], scene.unit * 0.9f, FILL);
        }
        FILL.setAlpha(255);

        // Snow and puffs are drawn last so they fall in front of the whole landscape.
        snow(canvas, scene, width, surfaceHeight, seconds);
        puffs(canvas, seconds);
    }

    /** The lit cabin on the middle ridge: warm windows, snow roof, window glow, chimney smoke. */
    private static void cabin(Canvas c, Scene s, double seconds) {
        float u = s.unit;
        // The walls are 26 by 15 units, and the bottom edge sits 2 units below cabinY so the cabin
        // sinks slightly into the ridge.
        float x = s.cabinX, y = s.cabinY, w = 26 * u, h = 15 * u;
        FILL.setShader(s.windowGlow); // window glow that also bleeds onto the ridge
        c.drawCircle(x + 6 * u, y - h * 0.45f, 34 * u, FILL);
        FILL.setShader(null);
        FILL.setColor(0xFF1A2236);
        c.drawRect(x - w / 2, y - h, x + w / 2, y + 2 * u, FILL);
        FILL.setColor(0xFF141B2B);
        // The chimney runs from 3 to 13 units above the wall top, which puts it 1 unit above the
        // roof peak.
        c.drawRect(x + 5 * u, y - h - 13 * u, x + 9 * u, y - h - 3 * u, FILL);
        FILL.setColor(0xFF121826);
        c.drawPath(s.roof, FILL);
        FILL.setColor(0xFFDCE7F5);
        c.drawPath(s.roofSnow, FILL);
        FILL.setColor(0xFFFFC76B); // two windows and their mullions
        // The right window gets a vertical and a horizontal mullion; the left one, in a paler
        // yellow, has none.
        c.drawRect(x + 2 * u, y - h * 0.72f, x + 9 * u, y - h * 0.25f, FILL);
        FILL.setColor(0xFFFFE2A6);
        c.drawRect(x - 9 * u, y - h * 0.72f, x - 3 * u, y - h * 0.25f, FILL);
        FILL.setColor(0xFF1A2236);
        c.drawRect(x + 5.2f * u, y - h * 0.72f, x + 5.8f * u, y - h * 0.25f, FILL);
        c.drawRect(x + 2 * u, y - h * 0.50f, x + 9 * u, y - h * 0.47f, FILL);
        for (int k = 0; k < 3; k++) { // smoke: soft puffs rising from the chimney
            // Each of the three puffs loops every 6 seconds, staggered by a third of a cycle. At
            // seconds 3, puff 0 is at phase 0.5, puff 1 at about 0.83 and puff 2 at about 0.17.
            double phase = (seconds / 6.0 + k / 3.0) % 1.0;
            float drift = (float) (6 * u * Math.sin(phase * 3.0 + seconds * 0.3) * phase);
            // Over one cycle a puff rises 42 units above the chimney and its half-size grows from
            // 5 to 17 units, while its sway widens with phase.
            float uy = y - h - 14 * u - (float) (42 * phase * u);
            float size = (5 + 12 * (float) phase) * u;
            // Alpha fades in over the first fifth of the cycle, then falls linearly. It peaks at
            // phase 0.2 with 1 × 90 × 0.8 = 72.
            BITMAP.setAlpha((int) (Math.min(1.0, phase * 5) * (90 * (1 - phase))));
            R.set(x + 7 * u + drift - size, uy - size, x + 7 * u + drift + size, uy + size);
            c.drawBitmap(dot(), null, R, BITMAP);
        }
        BITMAP.setAlpha(255);
    }

    /** The fir on the right slope, dressed with blinking lights and a gold star. */
    private static void dressedFir(Canvas c, Scene s, double seconds) {
        float u = s.unit;
        for (int i = 0; i < s.lights.length; i++) {
            float[] p = s.lights[i];
            // blink runs from 0.1 to 1.0. That gives a glow alpha of 7 to 70 and a core alpha of
            // 140 to 255.
            double blink = 0.55 + 0.45 * Math.sin(seconds * 1.6 + i * 1.9);
            // Colours repeat every four lights, so each of the 16 lights shares its colour with
            // three others.
            FILL.setColor(LIGHTS[i % LIGHTS.length]);
            FILL.setAlpha((int) (70 * blink)); // cheap glow + solid core
            c.drawCircle(p[0], p[1], 3.2f * u, FILL);
            FILL.setAlpha((int) (255 * (0.5 + 0.5 * blink)));
            c.drawCircle(p[0], p[1], 1.3f * u, FILL);
        }
        FILL.setAlpha(255);
        // A translucent gold disc behind the star gives it a halo.
        FILL.setColor(0x55FFD46B);
        c.drawCircle(s.starX, s.starY, 7 * u, FILL);
        FILL.setColor(0xFFFFD46B);
        c.drawPath(s.star, FILL);
    }

    /** {x, yFraction, size, fall, drift, driftPeriod, phase, alpha, spin}; spin 0 = round flake. */
    private static float[][] flakes(int count, long seed, float s0, float s1, float fall0, float fall1,
            float drift, float a0, float a1, boolean spin) {
        // The fixed seed makes the pool identical on every run. The order of the nextFloat calls
        // below decides which value lands in which slot, so reordering them changes the whole
        // pattern.
        Random r = new Random(seed);
        float[][] out = new float[count][];
        for (int i = 0; i < count; i++) {
            // Per flake, sway amplitude is 50 to 100% of drift, the sway period is 5 to 11 seconds
            // and the phase is 0 to about 2π. Spin is 8 to 26 degrees per second in a random
            // direction, or 0 when spin is off.
            out[i] = new float[]{r.nextFloat(), r.nextFloat(), s0 + r.nextFloat() * (s1 - s0),
                    fall0 + r.nextFloat() * (fall1 - fall0), (0.5f + 0.5f * r.nextFloat()) * drift,
                    5 + 6 * r.nextFloat(), r.nextFloat() * 6.28f,
                    a0 + r.nextFloat() * (a1 - a0), spin ? (r.nextBoolean() ? 1 : -1) * (8 + 18 * r.nextFloat()) : 0f};
        }
        return out;
    }

    /** Snow density follows the surface area. */
    private static void snow(Canvas c, Scene s, float width, float height, double seconds) {
        // All three layers scale with the scene's share; far and mid use the soft dot, near uses
        // the spinning crystal.
        layer(c, FAR, s.share, width, height, seconds, dot(), false);
        layer(c, MID, s.share, width, height, seconds, dot(), false);
        layer(c, NEAR, s.share, width, height, seconds, crystal(), true);
    }

    /**
     * Positions are pure functions of time and the pool, so no state carries between frames. count
     * is round(length × area), clamped to at least 4 and at most the pool size: MID (55) at share
     * 0.5 draws 28, and at 1.6 it is capped at 55.
     */
    private static void layer(Canvas c, float[][] pool, float area, float width, float height,
            double seconds, Bitmap bitmap, boolean spin) {
        int count = Math.min(pool.length, Math.max(4, Math.round(pool.length * area)));
        // The fall field extends 40 past the height and is shifted up 20, so flakes enter 20 above
        // the top and leave 20 below the bottom before wrapping. With height 600, y runs from −20
        // to 620.
        float field = height + 40;
        for (int i = 0; i < count; i++) {
            float[] f = pool[i];
            float y = (float) ((f[1] * field + f[3] * seconds) % field) - 20;
            // x is the base column plus a sway with the flake's own period and phase, plus a slow
            // 4-unit wander.
            float x = (float) (f[0] * width + f[4] * Math.sin(2 * Math.PI * seconds / f[5] + f[6])
                    + Math.sin(seconds * 0.05 + f[6]) * 4);
            // The double modulo also maps negative values: with width 400, x = −10 gives −10 % 400
            // = −10, then 390 after adding the width.
            x = ((x % width) + width) % width; // wrap around both edges
            BITMAP.setAlpha((int) (f[7] * 255));
            if (spin) {
                // Crystals are scaled to f[2] across their full bitmap width, whereas round dots
                // get a 2×f[2] square below.
                float scale = f[2] / bitmap.getWidth();
                // The sprite is centred on the origin first, so the rotation and scaling that
                // follow pivot on its middle before it is moved to (x, y); the post-order matters.
                M.setTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
                M.postRotate((float) (f[8] * seconds % 360));
                M.postScale(scale, scale);
                M.postTranslate(x, y);
                c.drawBitmap(bitmap, M, BITMAP);
            } else {
                R.set(x - f[2], y - f[2], x + f[2], y + f[2]);
                c.drawBitmap(bitmap, null, R, BITMAP);
            }
        }
        BITMAP.setAlpha(255);
    }

    private static Bitmap dot() {
        if (dot == null) {
            // A 32-pixel soft dot: opaque at the centre, 80% white at 45% of the radius,
            // transparent at the edge. It is stretched to each destination rect.
            dot = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setShader(new RadialGradient(16, 16, 16, new int[]{0xFFFFFFFF, 0xCCFFFFFF, 0x00FFFFFF},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            new Canvas(dot).drawCircle(16, 16, 16, p);
        }
        return dot;
    }

    private static Bitmap crystal() {
        if (crystal == null) { // cached six-arm star with tiny branches
            crystal = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(crystal);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(0xFFFFFFFF);
            p.setStrokeWidth(3.2f);
            p.setMaskFilter(new BlurMaskFilter(1.1f, BlurMaskFilter.Blur.NORMAL));
            c.translate(32, 32);
            // Each pass draws one 28-pixel arm with branch pairs at 12 and 20 pixels, then turns
            // 60 degrees; six passes make a full turn.
            for (int arm = 0; arm < 6; arm++) {
                c.drawLine(0, 0, 0, -28, p);
                c.drawLine(0, -12, -7, -18, p);
                c.drawLine(0, -12, 7, -18, p);
                c.drawLine(0, -20, -5, -25, p);
                c.drawLine(0, -20, 5, -25, p);
                c.rotate(60);
            }
            p.setStyle(Paint.Style.FILL);
            c.drawCircle(0, 0, 3.4f, p);
        }
        return crystal;
    }

    /**
     * A snowball hit on the winter scene: a handful of flecks spraying up from the touch point, then
     * falling and fading away.
     */
    static void puff(View view, float x, float y) {
        // The touch position is divided by density, then shifted by the offset
        // BackgroundFlow.place returns, or left unshifted when it returns null.
        float density = view.getResources().getDisplayMetrics().density;
        float[] place = BackgroundFlow.place(view);
        float wx = x / density + (place != null ? place[0] : 0);
        float wy = y / density + (place != null ? place[1] : 0);
        synchronized (PUFFS) {
            // With more than 12 entries the oldest is dropped before adding, so the list holds at
            // most 13.
            if (PUFFS.size() > 12) {
                PUFFS.remove(0);
            }
            // The timestamp is compared in puffs() with the seconds passed to paint(), so paint's
            // time must come from the same animation clock for the ages to mean anything.
            float seconds = (float) (AnimationUtils.currentAnimationTimeMillis() / 1000.0);
            PUFFS.add(new float[]{wx, wy, seconds});
        }
        // Invalidating asks for a redraw so the burst starts on the next frame.
        view.invalidate();
    }

    private static void puffs(Canvas c, double seconds) {
        synchronized (PUFFS) {
            if (PUFFS.isEmpty()) {
                return;
            }
            Bitmap b = dot();
            // The loop walks backwards, so removing index i never skips the entry after it.
            for (int i = PUFFS.size() - 1; i >= 0; i--) {
                float[] pf = PUFFS.get(i);
                float age = (float) (seconds - pf[2]);
                // Puffs older than 1.4 seconds expire. A start time more than 1 second ahead of
                // the draw clock is dropped too, while starts up to 1 second ahead are kept but
                // not drawn yet.
                if (age > 1.4f || age < -1) {
                    PUFFS.remove(i);
                    continue;
                }
                if (age < 0) {
                    continue; // scheduled ahead: not burst yet
                }
                // seeded by the hit point, so each puff keeps its shape from frame to frame
                Random r = new Random(
                        Float.floatToIntBits(pf[0]) * 31L + Float.floatToIntBits(pf[1]));
                // one scattered handful around the hit points up-screen, then gravity takes the
                // flakes, dissolving as they fall
                for (int k = 0; k < 16; k++) {
                    // Launch angles are straight up ±1.3 radians, speeds 35 to 90 per second, and
                    // fleck half-sizes 1.4 to 3.2; the fixed seed yields the same 16 draws each
                    // frame.
                    double a = -Math.PI / 2 + (r.nextFloat() - 0.5) * 2.6;
                    float reach = 35 + 55 * r.nextFloat();
                    float flake = 1.4f + 1.8f * r.nextFloat();
                    float tx = pf[0] + (float) (Math.cos(a) * reach * age);
                    // Downward gravity adds 60·age². A fleck shot straight up at 50 is 10.4 above
                    // the hit at 0.4 seconds and 10 below it at 1 second.
                    float ty = pf[1] + (float) (Math.sin(a) * reach * age) + 60 * age * age;
                    // Alpha falls linearly from 235 to 0 over 1.4 seconds, reaching about 117 at
                    // 0.7 seconds.
                    BITMAP.setAlpha((int) (235 * (1 - age / 1.4f)));
                    R.set(tx - flake, ty - flake, tx + flake, ty + flake);
                    c.drawBitmap(b, null, R, BITMAP);
                }
            }
            BITMAP.setAlpha(255);
        }
    }

    private static Scene scene(float width, float height, float sky) {
        // The key joins the three float values, so even a fractional size change builds a new
        // Scene; the map then keeps six.
        String key = width + "x" + height + "x" + sky;
        Scene scene = SCENES.get(key);
        if (scene == null) {
            scene = new Scene(width, height, sky);
            SCENES.put(key, scene);
        }
        return scene;
    }

    /**
     * The wreath loader, drawn centered at {@code (cx, cy)} with outer radius {@code outerR}: a dark
     * band crossed by needle strokes, berries and lights alternating around it, and a red bow at the
     * bottom.
     */
    static void ring(Canvas c, Paint p, float cx, float cy, float outerR, float u, int alpha) {
        // r is chosen so the band's outer edge sits one unit inside outerR. With outerR 40 and u
        // 1, bandW is 7 and r is 35.5.
        float bandW = 7 * u;
        float r = outerR - bandW / 2 - u;
        // p belongs to the caller, so its shader is cleared. Every setColor is followed by
        // setAlpha(alpha) because setColor replaces the alpha.
        p.setShader(null);
        // the band: a dark ring crossed by two offset sets of needle strokes
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(0xFF174A30);
        p.setAlpha(alpha);
        p.setStrokeWidth(bandW);
        c.drawCircle(cx, cy, r, p);
        p.setStrokeWidth(1.5f * u);
        int[] greens = {0xFF2F7D52, 0xFF3C9562, 0xFF24663F};
        // 160 needles, 2.25 degrees apart. Even ones run from −0.60 to +0.45 of the band and lean
        // +0.05 radians; odd ones run from −0.45 to +0.60 and lean −0.04 radians.
        int needles = 160;
        for (int n = 0; n < needles; n++) {
            double t = n * 2 * Math.PI / needles;
            int side = n % 2; // alternate strokes lean opposite ways
            double skew = side == 0 ? 0.05 : -0.04;
            float from = r - (side == 0 ? 0.60f : 0.45f) * bandW;
            float to = r + (side == 0 ? 0.45f : 0.60f) * bandW;
            p.setColor(greens[n % greens.length]);
            p.setAlpha(alpha);
            c.drawLine(cx + (float) Math.cos(t) * from, cy + (float) Math.sin(t) * from,
                    cx + (float) Math.cos(t + skew) * to, cy + (float) Math.sin(t + skew) * to, p);
        }
        p.setStyle(Paint.Style.FILL);
        // berries and lights alternate around the band; the spot behind the bow stays bare
        int drops = 16;
        for (int t = 0; t < drops; t++) {
            // The 16 slots are 22.5 degrees apart, offset by 0.2 radians. sin(a) near 1 is the
            // bottom of the ring with y pointing down. Slots 3 and 4 (sin about 0.98) fall within
            // 0.08 of 1 and are skipped, so 14 drops are drawn.
            double a = t * Math.PI * 2 / drops + 0.2;
            if (Math.abs(Math.sin(a) - 1) < 0.08) {
                continue;
            }
            // Even slots are berries pushed 1.5 units outward; odd slots are gold lights pulled
            // 1.5 units inward.
            boolean up = (t % 2 == 0);
            float bx = cx + (r + (up ? 1.5f : -1.5f) * u) * (float) Math.cos(a);
            float by = cy + (r + (up ? 1.5f : -1.5f) * u) * (float) Math.sin(a);
            if (up) { // red berry with a small highlight
                p.setColor(0xFFD7263D);
                p.setAlpha(alpha);
                c.drawCircle(bx, by, 2.2f * u, p);
                p.setColor(0xFFFF8A94);
                p.setAlpha(alpha);
                c.drawCircle(bx - 0.6f * u, by - 0.6f * u, 0.6f * u, p);
            } else { // gold light: wide faint glow, small solid core
                p.setColor(0xFFFFD46B);
                p.setAlpha(alpha / 3);
                c.drawCircle(bx, by, 3.6f * u, p);
                p.setAlpha(alpha);
                c.drawCircle(bx, by, 1.6f * u, p);
            }
        }
        // the bow at the bottom of the band: two loops, two tails and a knot
        float bowR = 11 * u;
        // The knot sits one bow radius above the ring's outer edge. With outerR 40 and u 1 it is
        // at cy + 29, above the band centre at cy + 35.5.
        float knotY = cy + outerR - bowR;
        Path bow = new Path();
        bow.moveTo(cx, knotY);
        // Each loop is a cubic curve that leaves the knot and returns to it, mirrored left and
        // right; the tails below are closed four-point shapes.
        bow.cubicTo(cx - 12 * u, knotY - bowR, cx - 15 * u, knotY + 4 * u, cx, knotY);
        bow.moveTo(cx, knotY);
        bow.cubicTo(cx + 12 * u, knotY - bowR, cx + 15 * u, knotY + 4 * u, cx, knotY);
        bow.moveTo(cx - u, knotY);
        bow.lineTo(cx - 6 * u, knotY + 8 * u);
        bow.lineTo(cx - 3.5f * u, knotY + bandW);
        bow.lineTo(cx - 2.5f * u, knotY + 9 * u);
        bow.close();
        bow.moveTo(cx + u, knotY);
        bow.lineTo(cx + 6 * u, knotY + 8 * u);
        bow.lineTo(cx + 3.5f * u, knotY + bandW);
        bow.lineTo(cx + 2.5f * u, knotY + 9 * u);
        bow.close();
        p.setColor(0xFFD7263D);
        p.setAlpha(alpha);
        c.drawPath(bow, p);
        p.setColor(0xFFB01A2E);
        p.setAlpha(alpha);
        c.drawCircle(cx, knotY, 2.6f * u, p);
        // On return p is left in stroke style, so a caller drawing fills afterwards must set the
        // style again.
        p.setStyle(Paint.Style.STROKE);
    }

    // ---- candy cane ----

    /**
     * A rounded candy-cane progress bar driven by the drawable level: diagonal stripes that march
     * forward (frozen when animations are off or reduced), a glossy shine, and a soft nub at the tip.
     */
    static Drawable cane(Context context) {
        // Whether the stripes move is decided once here; a later change to the animator setting or
        // to Backdrop.reduced does not reach an existing drawable.
        return new Cane(context.getResources().getDisplayMetrics().density,
                !Backdrop.reduced(context) && ValueAnimator.areAnimatorsEnabled());
    }

    /**
     * Animates itself: draw() schedules this Runnable 40 ms ahead, and run() invalidates, which
     * leads to the next draw. That gives about 25 frames a second while the bar is drawn and
     * moving.
     */
    private static final class Cane extends Drawable implements Runnable {
        private final float density;
        private final boolean moving;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tip = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        private final RectF rect = new RectF();
        private final Path clip = new Path();
        private final LinearGradient stripes;
        /**
         * −1 matches no real height, so the gloss gradient is built on the first draw.
         */
        private float shineH = -1;

        Cane(float density, boolean moving) {
            this.density = density;
            this.moving = moving;
            // The stripe period is 9 dp with a hard edge at the midpoint: 4.5 dp red, then 4.5 dp
            // cream, repeating.
            stripes = new LinearGradient(0, 0, 9 * density, 0, new int[]{0xFFD8323F, 0xFFD8323F,
                    0xFFFFF4E6, 0xFFFFF4E6}, new float[]{0, 0.5f, 0.5f, 1}, Shader.TileMode.REPEAT);
            paint.setShader(stripes);
            tip.setColor(0xFFFFFFFF);
        }

        @Override
        protected boolean onLevelChange(int level) {
            // Returning true tells the framework the drawable's look changed with the level.
            invalidateSelf();
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The bar is 6 dp thick, or the bounds height if that is smaller, centred vertically.
            float w = Math.min(6 * density, b.height());
            float cy = b.exactCenterY();
            float top = cy - w / 2;
            // Level runs from 0 to 10000 across the width: 300 px at level 2500 fills 75 px. At
            // zero nothing is drawn and no next frame is scheduled.
            float loaded = b.width() * getLevel() / 10000f;
            if (loaded <= 0) {
                return;
            }
            // The pill is at least as long as it is tall, so tiny progress still shows a full
            // rounded cap.
            rect.set(b.left, top, b.left + Math.max(loaded, w), top + w);
            // 8 dp per second; the modulo wraps the offset to one horizontal stripe period, which
            // keeps it small so the float offset stays precise.
            float march = moving ? (float) ((SystemClock.uptimeMillis() / 1000.0 * 8 * density)
                    % (9 * density / Math.cos(Math.toRadians(35)))) : 0;
            // Rotating the gradient −35 degrees slants the stripes, and the x offset then slides
            // them along the bar.
            matrix.setRotate(-35);
            matrix.postTranslate(march, 0);
            stripes.setLocalMatrix(matrix);
            canvas.save();
            clip.reset();
            clip.addRoundRect(rect, w / 2, w / 2, Path.Direction.CW);
            // The clip rounds the ends of the square stripe fill and the gloss into a pill.
            canvas.clipPath(clip);
            canvas.drawRect(rect, paint);
            if (shineH != w) { // gloss, rebuilt when the height changes: lit top half, a shadowed bottom sliver
                shine.setShader(new LinearGradient(0, 0, 0, w, new int[]{0x66FFFFFF, 0x00FFFFFF,
                        0x00000000, 0x33000000}, new float[]{0, 0.5f, 0.6f, 1}, Shader.TileMode.CLAMP));
                shineH = w;
            }
            // The gloss gradient spans y 0 to w in its own space, so the canvas is moved to the
            // bar's top first; restore() undoes both this and the clip.
            canvas.translate(0, top);
            canvas.drawRect(rect.left, 0, rect.right, w, shine);
            canvas.restore();
            // The nub appears only while the bar is not full. Its alpha follows the paint's: 110
            // at full alpha, 55 at alpha 128.
            if (loaded < b.width()) { // nub at the leading edge
                tip.setAlpha(110 * paint.getAlpha() / 255);
                canvas.drawCircle(rect.right - w / 2, top + w / 2, w / 2 * 1.3f, tip);
            }
            if (moving) {
                // Because only draw() re-arms the callback, the loop stops once draws stop or the
                // level drops to zero.
                scheduleSelf(this, SystemClock.uptimeMillis() + 40);
            }
        }

        @Override
        public void run() {
            invalidateSelf();
        }

        @Override
        public void setAlpha(int alpha) {
            // Stripes and gloss take the alpha directly; the tip reads it from paint during draw.
            paint.setAlpha(alpha);
            shine.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * All scene geometry for one surface size, computed once in the constructor and only read by
     * the drawing methods.
     */
    private static final class Scene {
        /**
         * width in pixels.
         */
        final float width;
        /**
         * Scale unit: the width against a 731-wide reference, clamped to 0.75..1.4.
         */
        final float unit;
        /**
         * Snow density relative to a reference surface area, clamped to 0.5..1.6.
         */
        final float share;
        final Shader sky;
        /**
         * moon (upper-right)
         */
        final float moonX, moonY;
        final Shader halo;
        /**
         * {x, y, radius, alpha}
         */
        final float[][] stars;
        final Shader[] ridgeFill = new Shader[3];
        final Path[] ridges = new Path[3];
        final Path[] crests = new Path[3];
        /**
         * 65 crest heights per ridge at evenly spaced x, read back by yOn().
         */
        private final float[][] ridgeY = new float[3][];

        final Path[] trees = new Path[3];
        final Path[] snowOnTrees = new Path[3];
        /**
         * warm cabin (middle layer) with a snow roof; the window glows onto the ridge behind it
         */
        final float cabinX, cabinY;
        final Shader windowGlow;
        /**
         * Roof and its snow cap are built in the constructor around the cabin position.
         */
        final Path roof = new Path(), roofSnow = new Path();
        /**
         * dress of the dressed fir
         */
        final float[][] lights;
        final float starX, starY;
        final Path star = new Path();
        /**
         * {x, y}: twinkle points on the nearest ridge
         */
        final float[][] glints;

        Scene(float width, float surfaceHeight, float sky) {
            this.width = width;
            // unit is width / 731, clamped: 731 gives 1, 400 gives 0.75 and 1200 gives 1.4.
            unit = Math.max(0.75f, Math.min(width / 731f, 1.4f));
            // 600882 equals 731 × 822, so a 731 × 822 surface gives share 1.
            share = Math.max(0.5f, Math.min(1.6f, width * surfaceHeight / 600882f));
            // The ground band is at least 40 tall even when the sky line is near or below the
            // surface bottom.
            float ground = Math.max(40, surfaceHeight - sky);

            this.sky = new LinearGradient(0, 0, 0, sky, new int[]{0xFF050B18, 0xFF0A1630, 0xFF15284A,
                    0xFF22385D}, new float[]{0, 0.45f, 0.82f, 1}, Shader.TileMode.CLAMP);
            moonX = width * 0.80f;
            // The moon sits at 24% of the sky height, but never closer to the top than 40 units.
            moonY = Math.max(unit * 40, sky * 0.24f);
            halo = new RadialGradient(moonX, moonY, unit * 110, new int[]{0x40D2E2FF, 0x14D2E2FF, 0x00D2E2FF},
                    new float[]{0, 0.35f, 1}, Shader.TileMode.CLAMP);
            // The fixed seed gives every size the same star pattern, scaled by width and confined
            // to the top 85% of the sky.
            Random r = new Random(1224);
            stars = new float[60][];
            for (int i = 0; i < stars.length; i++) {
                stars[i] = new float[]{r.nextFloat() * width, r.nextFloat() * sky * 0.85f,
                        0.5f + 0.8f * r.nextFloat(), 0.35f + 0.5f * r.nextFloat()};
            }

            // {base y, amplitude, phase}, far to near
            float[][] spec = {{sky - 10 * unit, 14 * unit, 0.9f}, {sky + 0.24f * ground, 20 * unit, 2.3f},
                    {sky + 0.56f * ground, 26 * unit, 4.1f}};
            int[][] fills = {{0xFF2A4166, 0xFF15233D}, {0xFF3A5884, 0xFF182A48}, {0xFF4D6D9A, 0xFF1A2C4A}};
            for (int i = 0; i < 3; i++) {
                float base = spec[i][0], amp = spec[i][1], factor = spec[i][2];
                ridgeY[i] = new float[65];
                Path crest = new Path();
                // 65 samples, with k from 0 to 64 inclusive, so the crest starts at x 0 and ends
                // exactly at the width.
                for (int k = 0; k <= 64; k++) {
                    float x = k * width / 64;
                    double a = k * 2 * Math.PI / 64;
                    // The sine weights 0.6, 0.3 and 0.1 sum to 1, so the crest stays within amp of
                    // its base.
                    float fy = base - (float) (amp * (0.6 * Math.sin(1.3 * a + factor) + 0.3 * Math.sin(2.9 * a + 1.7 * factor)
                            + 0.1 * Math.sin(7.1 * a + 0.3 * factor)));
                    ridgeY[i][k] = fy;
                    if (k == 0) {
                        crest.moveTo(x, fy);
                    } else {
                        crest.lineTo(x, fy);
                    }
                }
                crests[i] = crest;
                Path filled = new Path(crest);
                // The fill closes 40 below the surface, past the bottom edge, so no gap shows
                // under the ridge.
                filled.lineTo(width, surfaceHeight + 40);
                filled.lineTo(0, surfaceHeight + 40);
                filled.close();
                ridges[i] = filled;
                // The gradient runs from the highest possible crest down to halfway through the
                // ground band.
                ridgeFill[i] = new LinearGradient(0, base - amp, 0, base + ground * 0.5f, fills[i][0], fills[i][1],
                        Shader.TileMode.CLAMP);
                trees[i] = new Path();
                snowOnTrees[i] = new Path();
            }

            cabinX = width * 0.30f;
            // The cabin base sits 3 units below the middle crest at 30% of the width.
            cabinY = yOn(1, cabinX) + unit * 3;
            float dressedX = width * 0.68f;
            Random tr = new Random(2024);
            // Trees within 30 units of the cabin (middle layer) or 50 of the dressed fir (near
            // layer) are skipped, so those layers may hold fewer trees. A skipped tree has already
            // drawn its x from the random stream, so moving an exclusion zone shifts every later
            // tree.
            int[] counts = {22, 10, 4};
            float[][] sizes = {{9, 15}, {16, 26}, {34, 46}};
            for (int layer = 0; layer < 3; layer++) {
                for (int i = 0; i < counts[layer]; i++) {
                    float x = tr.nextFloat() * width;
                    if (layer == 1 && Math.abs(x - cabinX) < unit * 30) {
                        continue;
                    }
                    if (layer == 2 && Math.abs(x - dressedX) < unit * 50) {
                        continue;
                    }
                    // Each tree base sits 2 units below its layer's crest; many firs are appended
                    // to the same per-layer paths, which are drawn in one call each.
                    fir(trees[layer], snowOnTrees[layer], x, yOn(layer, x) + unit * 2,
                            (sizes[layer][0] + tr.nextFloat() * (sizes[layer][1] - sizes[layer][0])) * unit);
                }
            }
            float w = 26 * unit, h = 15 * unit;
            // The roof overhangs the walls by 4 units on each side and peaks 12 above them; the
            // snow cap is slightly larger, with a curved underside.
            roof.moveTo(cabinX - w / 2 - unit * 4, cabinY - h);
            roof.lineTo(cabinX, cabinY - h - unit * 12);
            roof.lineTo(cabinX + w / 2 + unit * 4, cabinY - h);
            roof.close();
            roofSnow.moveTo(cabinX - w / 2 - unit * 5, cabinY - h + unit * 0.5f);
            roofSnow.lineTo(cabinX, cabinY - h - unit * 13.5f);
            roofSnow.lineTo(cabinX + w / 2 + unit * 5, cabinY - h + unit * 0.5f);
            roofSnow.quadTo(cabinX + w / 4, cabinY - h - unit * 5, cabinX, cabinY - h - unit * 8);
            roofSnow.quadTo(cabinX - w / 4, cabinY - h - unit * 4, cabinX - w / 2 - unit * 5, cabinY - h + unit * 0.5f);
            roofSnow.close();
            windowGlow = new RadialGradient(cabinX + unit * 6, cabinY - h * 0.45f, unit * 34,
                    new int[]{0x55FFC76B, 0x00FFC76B}, null, Shader.TileMode.CLAMP);

            // the dressed fir: tiers and stem added to the near forest, lights and star placed here
            float dressedBase = yOn(2, dressedX) + unit * 3;
            float size = 58 * unit;
            fir(trees[2], snowOnTrees[2], dressedX, dressedBase, size);
            lights = new float[16][];
            for (int i = 0; i < lights.length; i++) {
                // t runs top to bottom, from 1/32 to 31/32. Lights range from 0.876 to 0.144 of
                // size above the base, and their sideways reach grows from 25% to 100% of 0.36 ×
                // size; sin(i × 2.4) scatters them left and right.
                float t = (i + 0.5f) / lights.length;
                lights[i] = new float[]{dressedX + 0.36f * size * (0.75f * t + 0.25f) * (float) Math.sin(i * 2.4),
                        dressedBase - size * 0.9f + t * size * 0.78f};
            }
            starX = dressedX;
            // The star centre sits 3 units above the tree top.
            starY = dressedBase - size - unit * 3;
            for (int i = 0; i < 10; i++) {
                // Ten points, 36 degrees apart starting straight up, alternate between radius 5.5
                // and 2.3 units to make a five-pointed star.
                double a = -Math.PI / 2 + i * Math.PI / 5;
                float radius = (i % 2 == 0 ? 5.5f : 2.3f) * unit;
                float x = starX + (float) (Math.cos(a) * radius);
                float fy = starY + (float) (Math.sin(a) * radius);
                if (i == 0) {
                    star.moveTo(x, fy);
                } else {
                    star.lineTo(x, fy);
                }
            }
            star.close();

            // glints on the nearest ridge
            glints = new float[26][];
            Random gr = new Random(1225);
            for (int i = 0; i < glints.length; i++) {
                float x = gr.nextFloat() * width;
                // Glints lie from 4 units below the near crest down to a further 35% of the ground
                // band.
                glints[i] = new float[]{x, yOn(2, x) + unit * 4 + gr.nextFloat() * ground * 0.35f};
            }
        }

        /**
         * ridge height at any x, interpolated between the sampled crest points.
         */
        float yOn(int layer, float x) {
            // t is clamped to 0..64, so x outside the width returns an end height, and k + 1 is
            // capped for x equal to the width. With width 640 and x 25, t is 2.5: halfway between
            // samples 2 and 3.
            float t = Math.max(0, Math.min(64, x / width * 64));
            int k = (int) t;
            float[] ys = ridgeY[layer];
            return ys[k] + (ys[Math.min(64, k + 1)] - ys[k]) * (t - k);
        }

        /**
         * one fir: three stacked triangles over a stem, with a snow cap on each tier.
         */
        private void fir(Path crown, Path snow, float x, float base, float size) {
            // The stem is 12% of size tall and 8% wide. Tier d spans from base − size +
            // 0.26·d·size to base − stem − (2 − d)·0.2·size, with half-widths of 0.18, 0.26 and
            // 0.34 of size.
            float stem = size * 0.12f;
            crown.addRect(x - size * 0.04f, base - stem, x + size * 0.04f, base, Path.Direction.CW);
            for (int d = 0; d < 3; d++) {
                float top = base - size + d * size * 0.26f;
                float bottom = base - stem - (2 - d) * size * 0.2f;
                float halfW = size * (0.18f + 0.08f * d);
                crown.moveTo(x, top);
                crown.lineTo(x + halfW, bottom);
                crown.lineTo(x - halfW, bottom);
                crown.close();
                float lit = (bottom - top) * 0.42f; // snow cap down to this depth
                float snowW = halfW * 0.55f;
                snow.moveTo(x, top);
                snow.lineTo(x + snowW, top + lit);
                snow.quadTo(x + 0.3f * snowW, top + lit * 0.7f, x, top + lit * 0.85f);
                snow.quadTo(x - 0.4f * snowW, top + lit * 0.75f, x - snowW, top + lit);
                snow.close();
            }
        }
    }
}
