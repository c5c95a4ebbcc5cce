package dev.peanuts.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AnimationUtils;

import dev.peanuts.PeanutsPrefs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

/**
 * Draws the theme backgrounds that are more than a plain gradient: animated
 * skies, textures and procedural scenes, drawn in dp.
 */
public final class Backdrop {

    /* Views that have drawn a backdrop, so redraw() can reach them. Held weakly. */
    private static final Set<View> SHOWN = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * redraw() posts itself here when called off the main thread, since invalidate() must run on
     * the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Backdrop() { }

    /**
     * Least-recently-used cache of built shaders, bitmaps and paths, keyed by
     * recipe id and size. The least-recently-used entry is what goes.
     */
    private static final LinkedHashMap<String, Object> MADE =
            new LinkedHashMap<String, Object>(16, 0.75f, true) {
                // Checked after each put. With access order set in the constructor, the eldest
                // entry is the one least recently read or written, so the map never holds more
                // than 24 entries.
                @Override protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                    return size() > 24;
                }
            };

    /* Scales the measured fraction down to where the horizon line sits. */
    private static final float HORIZON_ON_TOP = 0.85f;

    /* Returns the cached object for this id and size, building it on first use. */
    @SuppressWarnings("unchecked")
    private static <T> T made(String id, float width, float height, float depth, Supplier<T> recipe) {
        // All three sizes enter the key as float text, e.g. "sky:411.0x300.0x0.0", so a size off
        // by a fraction of a dp builds new objects. Ids sized 0 are shared by every size, and ids
        // keyed on density alone are shared by every view on that display.
        String key = id + ":" + width + "x" + height + "x" + depth;
        // One cached object serves every view of that size, so callers that move a shader set its
        // local matrix again on every draw.
        T canvas = (T) MADE.get(key);
        // A recipe that returns null is rebuilt on every call.
        if (canvas == null) {
            canvas = recipe.get();
            MADE.put(key, canvas);
        }
        return canvas;
    }

    /**
     * Draws the active theme's backdrop into the view. Returns false for classic,
     * which keeps the theme's own background.
     */
    public static boolean draw(View view, Canvas canvas) {
        String theme = Themes.current(view.getContext());
        // Classic returns before watch(), so redraw() never reaches classic views.
        if ("classic".equals(theme)) return false;

        /* Watched before the empty-view early-return so a not-yet-laid-out view
         * still gets redrawn later. */
        watch(view);

        int bw = view.getWidth();
        int bh = view.getHeight();
        // An unlaid view reports true, as after painting, so the result depends only on the theme.
        if (bw == 0 || bh == 0) return true;

        DisplayMetrics full = view.getResources().getDisplayMetrics();
        float density = full.density;

        /* This view's place in a larger backdrop, or null to fill the view alone. */
        float[] place = BackgroundFlow.place(view);
        // The view size in dp; paint() applies the density to the canvas.
        float vw = bw / density;
        float vh = bh / density;
        /* Default horizon, used when the view isn't placed in a larger backdrop. */
        float horizon = vh * 0.56f;

        float left, top, sw, sh, fraction;
        // place holds { left, top, width, height, fraction }. The first four replace the view's
        // own rect, and the fifth times HORIZON_ON_TOP becomes the horizon, e.g. 400 gives 340.
        if (place != null) {
            left = place[0];
            top = place[1];
            sw = place[2];
            sh = place[3];
            fraction = place[4];
            horizon = fraction * HORIZON_ON_TOP;
        } else {
            left = 0;
            top = 0;
            sw = vw;
            sh = vh;
        }

        // Seconds on the animation clock; every drift and loop period below is in these seconds.
        double now = AnimationUtils.currentAnimationTimeMillis() / 1000.0;
        paint(canvas, view.getContext(), theme, left, top, sw, sh, horizon, vw, vh, density, now);
        return true;
    }

    /** Adds the view to the set that redraw() invalidates. */
    static void watch(View view) {
        SHOWN.add(view);
    }

    /** Invalidates every watched view, moving to the main thread first if needed. */
    static void redraw() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(Backdrop::redraw);
            return;
        }
        // Runs only on the main thread. Views that have been collected have already dropped out of
        // the weak set.
        for (View view : SHOWN) {
            view.invalidate();
        }
    }

    /** Paints one theme's scene; sizes are in dp and density is applied to the canvas. */
    static void paint(Canvas canvas, Context context, String theme, float left, float top,
                      float sw, float sh, float horizon, float vw, float vh, float density,
                      double now) {
        // Balanced by the restore() at the end, so the scale and shift never reach the caller's
        // later drawing.
        canvas.save();
        /* Work in dp, with the origin moved to this view's place in the backdrop. */
        canvas.scale(density, density);
        // After the shift, backdrop point (left, top) lands at the view's corner. Themes given sw
        // and sh draw the whole backdrop and only the part over the view shows; those given left,
        // top, vw and vh fill just the view's rect.
        canvas.translate(-left, -top);

        switch (theme) {
            case "black":
                FILL.setColor(0xFF000000);
                canvas.drawRect(left, top, left + vw, top + vh, FILL);
                break;
            case "aurora":
                aurora(canvas, sw, sh, now);
                break;
            case "horizon":
                horizon(canvas, sw, sh, horizon, now);
                break;
            case "contours":
                contours(canvas, sw, sh);
                break;
            case "paper":
                paper(canvas, left, top, vw, vh, density);
                break;
            case "mono":
                mono(canvas, left, top, sw, sh, vw, vh, density, now);
                break;
            case "frost":
                frost(canvas, left, top, sw, sh, vw, vh, density, now);
                break;
            case "iridescent":
                iridescent(canvas, left, top, sw, sh, vw, vh, density, now);
                break;
            case "winter":
                Winter.paint(canvas, left, top, sw, sh, horizon, vw, vh, now);
                break;
            case "gameart":
                GameArt.paint(canvas, context, left, top, vw, vh);
                break;
            case "custom":
                CustomTheme.paint(canvas, context, left, top, sw, sh, vw, vh);
                break;
            default:
                break;   // classic: the theme's own gradient, never calls here
        }

        canvas.restore();
    }

    /**
     * Whether this view's backdrop animates, so it needs to keep being redrawn.
     * Static themes return false.
     */
    public static boolean moves(View view) {
        Context context = view.getContext();
        String theme = Themes.current(context);
        /* Game art only moves while it crossfades. */
        if ("gameart".equals(theme)) return GameArt.fading();
        // Only these themes, classic among them, count as animated. Any other returns false
        // whatever the motion setting.
        if (!"classic".equals(theme) && !"aurora".equals(theme)
                && !"horizon".equals(theme) && !"mono".equals(theme)
                && !"frost".equals(theme) && !"iridescent".equals(theme)
                && !"winter".equals(theme)) {
            return false;
        }
        return !reduced(context);
    }

    /**
     * Handles a tap on the backdrop: the winter theme puffs at the tap point while
     * it is animating and animators are enabled. Returns true for classic.
     */
    public static boolean taps(View view, float x, float y) {
        String theme = Themes.current(view.getContext());
        // moves() already includes the reduced-motion check, so no puff is drawn while motion is
        // reduced.
        if ("winter".equals(theme) && moves(view) && ValueAnimator.areAnimatorsEnabled()) {
            Winter.puff(view, x, y);
        }
        // The result ignores the puff: it is true only for classic.
        return "classic".equals(theme);
    }

    /**
     * Whether motion should be reduced: by the user's preference, or while the
     * device reports strain. The strain reading is refreshed at most every
     * two seconds.
     */
    static boolean reduced(Context context) {
        // The preference short-circuits, so the strain reading is not refreshed while it is on.
        if (PeanutsPrefs.motionReduced(context)) return true;
        long now = SystemClock.uptimeMillis();
        // Between refreshes the last reading is reused, e.g. one taken at 10 000 ms serves until
        // past 12 000 ms.
        if (now - strainedAt > STRAINED_TTL) {
            strained = Haptics.strained(context);
            strainedAt = now;
        }
        return strained;
    }

    private static final long STRAINED_TTL = 2_000;
    private static long strainedAt;
    private static boolean strained;

    /**
     * Shared by every theme. Each painter sets the colour or shader it needs and clears the shader
     * afterwards, so the next one starts without one.
     */
    private static final Paint FILL = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint LINE = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint BITMAP = new Paint(Paint.FILTER_BITMAP_FLAG);

    static {
        LINE.setStyle(Paint.Style.STROKE);
        LINE.setStrokeCap(Paint.Cap.ROUND);
    }

    /* Fixed star field for the aurora sky. */
    private static final float[][] STARS = stars(30, 11, 0.62f);

    /** Scratch matrix for the aurora bands shader. */
    private static final Matrix BANDS_AT = new Matrix();

    private static void aurora(Canvas canvas, float w, float h, double now) {
        FILL.setShader(made("aurora-sky", w, h, 0, () -> new LinearGradient(0, 0, 0, h,
                new int[] { 0xFF0B1C27, 0xFF071219, 0xFF040B10 },
                new float[] { 0f, 0.5f, 1f }, Shader.TileMode.CLAMP)));
        canvas.drawRect(0, 0, w, h, FILL);
        FILL.setShader(null);

        /* The blurred bands are rendered once into a bitmap; each frame only
         * sways and scrolls it. */
        Bitmap bands = made("aurora-bands", w, h, 0,
                () -> auroraBands(w, h));
        BitmapShader source = made("aurora-tiles", w, h, 0,
                () -> new BitmapShader(bands, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
        // Vertical sway of ±6 dp on a 45 s cycle.
        float sway = (float) (Math.sin(now * 2 * Math.PI / 45.0) * 6);
        // The bitmap is half size, so this scales it back up by about 2.
        BANDS_AT.setScale(w / bands.getWidth(), h / bands.getHeight());
        // Scrolls left one full width every 60 s, e.g. now = 30 shifts it half a width. REPEAT
        // wraps it horizontally; CLAMP stops it repeating vertically.
        BANDS_AT.postTranslate(-(float) (now / 60.0 % 1.0) * w, sway);
        source.setLocalMatrix(BANDS_AT);
        BITMAP.setShader(source);
        canvas.drawRect(0, 0, w, h, BITMAP);
        BITMAP.setShader(null);

        FILL.setColor(0xFFD8ECFF);
        for (float[] star : STARS) {
            // Star alpha of 0.4 to 0.85 becomes 102 to 216.
            FILL.setAlpha((int) (star[3] * 255));
            canvas.drawCircle(star[0] * w, star[1] * h, star[2], FILL);
        }
        FILL.setAlpha(255);
    }

    /** Renders the blurred aurora bands at half resolution. */
    private static Bitmap auroraBands(float w, float h) {
        // Bands are laid out for an 822 dp tall backdrop and scaled by ky, e.g. h = 411 halves
        // every baseline, swing and stroke.
        final float ref = 822f;
        float ky = h / ref;
        // At least one pixel each way, since createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(w * 0.5f)),
                Math.max(1, Math.round(h * 0.5f)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawing stays in dp units while the bitmap holds a quarter of the pixels.
        canvas.scale(0.5f, 0.5f);

        Paint band = new Paint(Paint.ANTI_ALIAS_FLAG);
        band.setStyle(Paint.Style.STROKE);
        band.setStrokeCap(Paint.Cap.ROUND);
        band.setMaskFilter(new android.graphics.BlurMaskFilter(
                22f, android.graphics.BlurMaskFilter.Blur.NORMAL));
        band(canvas, band, w, 110 * ky, 34 * ky, 0.4, 0xFF7B5CE0, 0.36f, 44 * ky);
        band(canvas, band, w, 200 * ky, 46 * ky, 1.7, 0xFF2BD49A, 0.42f, 74 * ky);
        band(canvas, band, w, 305 * ky, 40 * ky, 3.1, 0xFF17AFC0, 0.28f, 52 * ky);
        band(canvas, band, w, 545 * ky, 36 * ky, 0.9, 0xFF2BD49A, 0.14f, 70 * ky);
        band(canvas, band, w, 690 * ky, 28 * ky, 2.4, 0xFF7B5CE0, 0.12f, 50 * ky);
        return bitmap;
    }

    private static void band(Canvas canvas, Paint paint, float w, float baseline, float amplitude,
                             double phase, int color, float alpha, float stroke) {
        Path path = new Path();
        int steps = 64;
        // Runs from x = -w to 2w so the line, its round caps and its blur reach past both edges.
        // Each width spans one full sine period, two of the doubled term, so the band meets itself
        // at x = 0 and x = w and the REPEAT tile has no seam.
        for (int i = -steps; i <= steps * 2; i++) {
            float x = i * w / steps;
            double t = i * 2 * Math.PI / steps;
            float y = baseline + (float) (Math.sin(t + phase) * amplitude
                    + Math.sin(t * 2 + phase * 1.7) * amplitude * 0.4);
            if (i == -steps) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        paint.setColor(color);
        // e.g. 0.36 gives 92.
        paint.setAlpha(Math.round(255 * alpha));
        paint.setStrokeWidth(stroke);
        canvas.drawPath(path, paint);
    }

    /* Topographic contour lines around an off-centre peak. */
    private static void contours(Canvas canvas, float w, float h) {
        Path[] rings = made("rings", w, h, 0, () -> rings(w, h));
        /* Every fifth ring is the index line, drawn brighter and thicker. */
        for (int i = 0; i < rings.length; i++) {
            // Rings 4, 9 and 14 are the index lines.
            boolean index = i % 5 == 4;
            LINE.setColor(index ? 0xFF35434B : 0xFF263037);
            LINE.setStrokeWidth(index ? 1.8f : 1.3f);
            canvas.drawPath(rings[i], LINE);
        }
    }

    /**
     * Eighteen copies of one closed loop, each scaled, turned and shifted a little
     * more than the last, sized to the view's diagonal.
     */
    private static Path[] rings(float w, float h) {
        // A rough circle of about 100 units around the origin, so scaling and turning act about
        // its own centre.
        Path loop = new Path();
        loop.moveTo(100, 0);
        loop.cubicTo(100, 48, 66, 98, 12, 102);
        loop.cubicTo(-44, 106, -98, 66, -104, 12);
        loop.cubicTo(-110, -46, -74, -96, -20, -104);
        loop.cubicTo(38, -112, 100, -58, 100, 0);
        loop.close();

        // The diagonal over 1100, e.g. 400 by 800 dp gives about 0.81.
        float update = (float) Math.hypot(w, h) / 1100f;
        float cx = w * 0.520f;
        float cy = h * 0.572f;

        Path[] rungs = new Path[18];
        Matrix place = new Matrix();
        for (int i = 0; i < rungs.length; i++) {
            place.reset();
            // Scale, then rotate, then translate, so each ring grows and turns about the loop's
            // centre before it moves to (cx, cy). Ring 0 is 0.30 times the loop and ring 17 is
            // 6.08 times, about 24 dp and 494 dp across the radius at 0.81.
            place.postScale((i * 0.34f + 0.30f) * update, (i * 0.34f + 0.30f) * update);
            place.postRotate(i * 6);
            // Each ring's centre steps 2 units further up and left, so the rings crowd on one
            // side.
            place.postTranslate(cx - i * 2 * update, cy - i * 2 * update);
            rungs[i] = new Path();
            loop.transform(place, rungs[i]);
        }
        return rungs;
    }

    /* Star field for the horizon sky; it drifts sideways with the clock. */
    private static final float[][] HSTARS = stars(40, 23, 0.72f);

    /** Hill colours, back to front. */
    private static final int[] HILLS = {0xFF3A2140, 0xFF2A1631, 0xFF1F1026, 0xFF170C1D};

    private static void horizon(Canvas canvas, float w, float h, float horizon, double now) {
        final float ref = 731f;
        // Horizontal sizes are laid out for a 731 dp width, e.g. w = 365.5 halves the glow and the
        // sun.
        float kx = w / ref;

        FILL.setShader(made("sky", w, horizon, 0, () -> new LinearGradient(0, 0, 0, horizon,
                new int[] { 0xFF140C26, 0xFF2C1740, 0xFF4B2247, 0xFF62304B },
                new float[] { 0f, 0.55f, 0.85f, 1f }, Shader.TileMode.CLAMP)));
        // Two dp past the horizon so no gap shows under the hills.
        canvas.drawRect(0, 0, w, horizon + 2, FILL);
        FILL.setShader(null);

        /* Warm glow around the sun on the horizon. */
        FILL.setShader(made("glow", w, horizon, 0, () -> new RadialGradient(
                w * 0.74f, horizon, 210f * kx, 0x4DFF9A5C, 0x00FF9A5C, Shader.TileMode.CLAMP)));
        // Covers the glow's radius above and below the horizon; past it the clamped gradient is
        // transparent.
        canvas.drawRect(0, horizon - 210 * kx, w, horizon + 210 * kx, FILL);
        FILL.setShader(null);

        /* Stars drift sideways and twinkle with the clock, wrapping at the edge. */
        FILL.setColor(0xFFF4E4F0);
        for (int i = 0; i < HSTARS.length; i++) {
            float[] star = HSTARS[i];
            // Drifts 2.2 dp a second and wraps at the right edge. now is non-negative, so the
            // remainder stays in 0 to w.
            float x = (float) ((star[0] * w + now * 2.2) % w);
            float y = star[1] * horizon;
            // Each star pulses between half and all of its alpha; adding i puts them out of step.
            FILL.setAlpha((int) (star[3] * 255 * (0.75 + 0.25 * Math.sin(now * 0.7 + i))));   // slow asynchronous pulse
            canvas.drawCircle(x, y, star[2] * 0.8f, FILL);
        }

        FILL.setAlpha(255);
        FILL.setColor(0xEBFFB36B);
        // Same x as the glow's centre.
        canvas.drawCircle(w * 0.74f, horizon + 1, 30 * kx, FILL);

        /* Four hill layers in front of the sky. */
        Path[] crests = made("hills", w, h, horizon, () -> hills(w, h, horizon));
        /* Ground below the hills, down to the bottom of the view. */
        FILL.setColor(0xFF150B1B);
        // Reaches the view's bottom, or 20 dp below the horizon when the view ends higher, so the
        // rect is never inverted.
        canvas.drawRect(0, horizon + 19 * kx, w, Math.max(h, horizon + 20), FILL);
        // Drawn back to front over the ground; HILLS lines up with the ridge rows.
        for (int i = 0; i < crests.length; i++) {
            FILL.setColor(HILLS[i]);
            canvas.drawPath(crests[i], FILL);
        }
    }

    private static Path[] hills(float w, float h, float horizon) {
        final float ref = 731f;
        float kx = w / ref;
        // The ridges were laid out with the horizon at 411 and the bottom at 900, so 489 design
        // units map to the real depth, e.g. a depth of 244.5 gives 0.5. The floor of 1 keeps rise
        // positive.
        float rise = Math.max(1, h - horizon) / (900f - 411f);

        /* Ridge lines as cubic control points, far to near; y is measured from a
         * horizon at 411. */
        float[][] ridge = {
                { -200, 432, 0, 418, 80, 404, 170, 412, 260, 420, 330, 428,
                        420, 414, 510, 400, 600, 397, 700, 408, 760, 414, 800, 420, 931, 416 },
                { -200, 500, 40, 470, 140, 462, 260, 486, 360, 503, 450, 520,
                        560, 492, 640, 472, 720, 458, 800, 470, 860, 474, 900, 476, 931, 476 },
                { -200, 610, 60, 580, 200, 600, 320, 590, 420, 575, 520, 560,
                        640, 590, 710, 605, 780, 620, 860, 610, 900, 604, 920, 601, 931, 600 },
                { -200, 722, 100, 700, 250, 730, 400, 712, 520, 701, 650, 690,
                        800, 703, 860, 708, 900, 712, 920, 714, 931, 715, 931, 715, 931, 715 },
        };
        Path[] crests = new Path[ridge.length];
        for (int layer = 0; layer < ridge.length; layer++) {
            float[] p = ridge[layer];
            Path path = new Path();
            path.moveTo(p[0] * kx, horizon + (p[1] - 411) * rise);
            // Each row is a start point and then four cubics of six numbers; 26 numbers give i =
            // 2, 8, 14 and 20.
            for (int i = 2; i + 5 < p.length; i += 6) {
                path.cubicTo(
                        p[i] * kx, horizon + (p[i + 1] - 411) * rise,
                        p[i + 2] * kx, horizon + (p[i + 3] - 411) * rise,
                        p[i + 4] * kx, horizon + (p[i + 5] - 411) * rise);
            }
            // 700 design units is about 1.4 times the real depth, so every fill runs past the bottom.
            // Likewise x runs from -200 to 931 units, past both sides of the 731-unit width.
            float bottom = horizon + 700f * rise;
            path.lineTo(931 * kx, bottom);
            path.lineTo(-200 * kx, bottom);
            path.close();
            crests[layer] = path;
        }
        return crests;
    }

    /**
     * A grid of small dots, one every 22dp. The tile is built in device pixels
     * per density and scaled back to dp.
     */
    private static void paper(Canvas canvas, float left, float top, float vw, float vh, float density) {
        // Keyed on density only, so one tile serves every view and size.
        FILL.setShader(made("dots", density, 0, 0, () -> {
            // The pitch rounds to whole pixels, e.g. density 2.625 gives 58 px, about 22.1 dp.
            int pitch = Math.max(1, Math.round(22 * density));
            Bitmap dot = Bitmap.createBitmap(pitch, pitch, Bitmap.Config.ARGB_8888);
            Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
            disc.setColor(0xFFCFC5B3);
            Canvas c = new Canvas(dot);
            float mid = pitch / 2f;
            c.drawCircle(mid, mid, 1.1f * density, disc);
            BitmapShader s = new BitmapShader(dot,
                    Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            Matrix m = new Matrix();
            m.setScale(1f / density, 1f / density);
            s.setLocalMatrix(m);
            return s;
        }));
        // The tile is anchored at the backdrop origin, so the grids in neighbouring views line up.
        canvas.drawRect(left, top, left + vw, top + vh, FILL);
        FILL.setShader(null);
    }

    /**
     * A slow drifting monochrome texture: blurred silk strokes that sway and turn
     * gently over a dark gradient, under a vignette and grain.
     */
    private static void mono(Canvas canvas, float ox, float oy, float sw, float sh,
                             float vw, float vh, float density, double now) {
        FILL.setShader(made("mono", sw, sh, 0, () -> new LinearGradient(
                0, 0, sw * 0.3f, sh, 0xFF1C1C1C, 0xFF0C0C0C, Shader.TileMode.CLAMP)));
        canvas.drawRect(ox, oy, ox + vw, oy + vh, FILL);
        FILL.setShader(null);

        /* The silk bitmap, oversized by a fifth and drifting on three slow cycles. */
        Bitmap cloth = made("silk", sw, sh, 0, () -> silk(sw, sh));
        double phase = 2 * Math.PI * now;
        // ±4% of the width on an 83 s cycle. The tenth of overhang exceeds this, so the drift
        // never shows the bitmap's edge.
        float dx = (float) (sw * 0.04 * Math.sin(phase / 83.0));
        // ±3% of the height on a 67 s cycle.
        float dy = (float) (sh * 0.03 * Math.cos(phase / 67.0));
        // The quarter-size silk is scaled to 1.2 times the backdrop, and the -0.1 shift centres it
        // so a tenth overhangs each edge.
        SILK_AT.setScale(sw * 1.2f / cloth.getWidth(), sh * 1.2f / cloth.getHeight());
        SILK_AT.postTranslate(-sw * 0.1f + dx, -sh * 0.1f + dy);
        // Turns up to ±1.5° about the backdrop centre on a 97 s cycle.
        SILK_AT.postRotate((float) (Math.sin(phase / 97.0) * 1.5), sw / 2f, sh / 2f);
        canvas.drawBitmap(cloth, SILK_AT, BITMAP);

        /* The vignette the grain sits in. */
        FILL.setShader(made("mono-vignette", sw, sh, 0, () -> new RadialGradient(
                sw * 0.5f, sh * 0.45f, (float) Math.hypot(sw, sh) * 0.62f,
                new int[] { 0x00000000, 0x00000000, 0x8C050505 },
                new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP)));
        canvas.drawRect(ox, oy, ox + vw, oy + vh, FILL);
        FILL.setShader(null);

        /* Film grain tiled as a shader. */
        FILL.setShader(made("mono-grain", density, 0, 0,
                () -> grain(density, 5, 0xFFFFFF, 16)));
        canvas.drawRect(ox, oy, ox + vw, oy + vh, FILL);
        FILL.setShader(null);
    }

    // Scratch matrix for the drifting silk bitmap.
    private static final Matrix SILK_AT = new Matrix();
    /**
     * Each row is { cx, cy, swayX, swayY, periodX, periodY, rx, ry }. Positions, sways and radii
     * are fractions of the backdrop, and periods are in seconds, e.g. the first centre swings
     * ±0.14 of the width once every 61 s.
     */
    private static final float[][] ICE = {
            { 0.22f, 0.20f, 0.14f, 0.10f, 61, 47, 0.55f, 0.38f },
            { 0.78f, 0.30f, 0.12f, 0.14f, 53, 71, 0.48f, 0.42f },
            { 0.45f, 0.56f, 0.18f, 0.10f, 67, 43, 0.60f, 0.34f },
            { 0.80f, 0.78f, 0.12f, 0.10f, 49, 59, 0.44f, 0.40f },
            { 0.20f, 0.86f, 0.14f, 0.08f, 73, 37, 0.50f, 0.30f },
    };
    /**
     * One colour per ICE row, matched by index.
     */
    private static final int[] ICE_COLOURS =
            { 0xE6FFFFFF, 0xCC9CC7EA, 0xB8C9BFF2, 0xB8A9E3D6, 0xD9FFFFFF };

    /** The iridescent theme's drifting colour fields, laid out like ICE. */
    private static final float[][] FILM_FIELDS = {
            { 0.20f, 0.22f, 0.12f, 0.10f, 59, 41, 0.62f, 0.40f },
            { 0.80f, 0.28f, 0.10f, 0.12f, 47, 67, 0.55f, 0.42f },
            { 0.50f, 0.52f, 0.16f, 0.12f, 71, 53, 0.66f, 0.36f },
            { 0.18f, 0.80f, 0.12f, 0.08f, 43, 61, 0.55f, 0.36f },
            { 0.82f, 0.82f, 0.10f, 0.10f, 65, 49, 0.58f, 0.38f },
    };

    private static final int[] FILM_COLOURS =
            { 0x3DF0A8E8, 0x38B9A4FF, 0x338FE3E0, 0x30C6F0A8, 0x30FFC9A0 };

    /** Scratch matrix shared by the ellipse fields and the frost shine. */
    private static final Matrix AT = new Matrix();

    /** Scratch matrix for the iridescent sheen. */
    private static final Matrix SHEEN_AT = new Matrix();

    /**
     * Drifting colour fields on a dark ground, with a sweeping sheen and grain.
     */
    private static void iridescent(Canvas canvas, float ox, float oy, float sw, float sh,
                                   float vw, float vh, float density, double now) {
        FILL.setColor(0xFF0E0B16);
        canvas.drawRect(ox, oy, ox + vw, oy + vh, FILL);

        ellipses(canvas, FILM_FIELDS, FILM_COLOURS, sw, sh, now, "film");

        /* A faint rainbow band that sweeps diagonally across on a 29 s loop. */
        LinearGradient sheen = made("film-shine", sw, sh, 0, () -> new LinearGradient(
                0, 0, sw * 0.5f, sh * 0.30f,
                new int[] { 0x00F0A8E8, 0x00F0A8E8, 0x2EF0A8E8, 0x2EB9A4FF,
                        0x2E8FE3E0, 0x2EC6F0A8, 0x00C6F0A8, 0x00C6F0A8 },
                new float[] { 0f, 0.4f, 0.45f, 0.48f, 0.52f, 0.55f, 0.60f, 1f }, Shader.TileMode.CLAMP));
        // t runs from 0 to 1 every 29 s, and sx from -1 to 2, so the band enters from off one side
        // and leaves past the other before it jumps back.
        double t = (now / 29.0) % 1.0;
        float sx = (float) (t * 3 - 1);
        SHEEN_AT.setTranslate(sw * sx, sx * sh * 0.600f);
        sheen.setLocalMatrix(SHEEN_AT);
        FILL.setShader(sheen);
        canvas.drawRect(ox, oy, ox + vw, oy + vh, FILL);
        FILL.setShader(null);

        FILL.setShader(made("film-grain", density, 0, 0,
                () -> grain(density, 9, 0xFFFFFF, 12)));
        canvas.drawRect(ox, oy, ox + vw, oy + vh, FILL);
        FILL.setShader(null);
    }

    /**
     * Soft coloured ellipses, each drifting on its own sine rhythm and spinning
     * slowly. {@code canvas} is scaled to dp; each runs from its colour at the
     * centre to transparent at its edge.
     */
    private static void ellipses(Canvas canvas, float[][] seeds, int[] color,
                                 float sw, float sh, double now, String key) {
        for (int i = 0; i < seeds.length; i++) {
            float[] s = seeds[i];
            double phase = 2 * Math.PI * now;
            // A period divides the phase, giving one cycle per that many seconds. Adding i, or
            // 1.3i, keeps the fields out of step.
            float cx = (s[0] + s[2] * (float) Math.sin(phase / s[4] + i)) * sw;
            float cy = (s[1] + s[3] * (float) Math.cos(phase / s[5] + i * 1.3)) * sh;
            float rx = s[6] * sw;
            float ry = s[7] * sh;
            // Each gradient runs from core, through core at half alpha at 45% (e.g. 0xE6 becomes
            // 0x73), to the same colour fully transparent. It is keyed by index alone, so its
            // colour is fixed at first build and shared by every size.
            int core = color[i];

            /* A unit radial at the origin, placed with a matrix, so one cached
             * gradient serves every frame. */
            RadialGradient field = made(key + i, 0, 0, 0, () -> new RadialGradient(
                    0, 0, 1f, new int[] { core, (core >>> 25) << 24 | (core & 0xFFFFFF),
                    core & 0xFFFFFF }, new float[] { 0f, 0.45f, 1f }, Shader.TileMode.CLAMP));
            // Scale to the radii, then turn 3° a second with an offset per field, then move to the
            // centre.
            AT.setScale(rx, ry);
            AT.postRotate((float) (now * 3 + i * 47), 0, 0);
            AT.postTranslate(cx, cy);
            field.setLocalMatrix(AT);
            FILL.setShader(field);
            float reach = Math.max(rx, ry);   // a square sized to the ellipse reaches every pixel it can hold
            canvas.drawRect(cx - reach, cy - reach, cx + reach, cy + reach, FILL);
        }
        FILL.setShader(null);
    }

    /**
     * The frost ground: a pale gradient, drifting ice fields, a sweeping shine and
     * film grain.
     */
    private static void frost(Canvas canvas, float ox, float oy, float sw, float sh,
                              float vw, float vh, float density, double now) {
        // Null positions space the three colours evenly.
        FILL.setShader(made("frost", sw, sh, 0, () -> new LinearGradient(0, 0, sw * 0.4f, sh,
                new int[] { 0xFFE9F1F8, 0xFFD5E3EE, 0xFFE0DDF0 }, null, Shader.TileMode.CLAMP)));
        canvas.drawRect(ox, oy, ox + vw, oy + vh, FILL);
        FILL.setShader(null);

        ellipses(canvas, ICE, ICE_COLOURS, sw, sh, now, "ice");

        LinearGradient shine = made("frost-shine", sw, sh, 0, () -> new LinearGradient(
                0, 0, sw * 0.5f, sh * 0.29f,
                new int[] { 0x00FFFFFF, 0x00FFFFFF, 0x59FFFFFF, 0x00FFFFFF, 0x00FFFFFF },
                new float[] { 0f, 0.42f, 0.5f, 0.58f, 1f }, Shader.TileMode.CLAMP));
        /* A band of light that sweeps diagonally across on a 23 s loop. */
        double t = (now / 23.0) % 1.0;
        // sx runs from -1 to 2 over a 23 s loop.
        float sx = (float) (t * 3 - 1);
        // AT was last set by ellipses(); setTranslate replaces all of it.
        AT.setTranslate(sw * sx, sx * sh * 0.58f);
        shine.setLocalMatrix(AT);
        FILL.setShader(shine);
        canvas.drawRect(ox, oy, ox + vw, oy + vh, FILL);
        FILL.setShader(null);

        FILL.setShader(made("frost-grain", density, 0, 0,
                () -> grain(density, 7, 0xFFFFFF, 40)));
        canvas.drawRect(ox, oy, ox + vw, oy + vh, FILL);
        FILL.setShader(null);
    }

    /**
     * A repeating tile of seeded noise in the given colour, each pixel's alpha
     * below {@code saturation}. Built in device pixels and scaled back to dp.
     */
    private static BitmapShader grain(float density, long seed, int rgb, int saturation) {
        // A 96 dp square tile in device pixels, at least one.
        int dot = Math.max(1, Math.round(96 * density));
        Bitmap grain = Bitmap.createBitmap(dot, dot, Bitmap.Config.ARGB_8888);
        // The fixed seed gives the same grain on every build.
        Random noise = new Random(seed);
        int[] grains = new int[dot * dot];
        for (int i = 0; i < grains.length; i++) {
            // Alpha runs from 0 to saturation - 1, e.g. 16 gives at most 15. saturation must be
            // positive for nextInt, and rgb must fit in the low 24 bits.
            grains[i] = (noise.nextInt(saturation) << 24) | rgb;
        }
        grain.setPixels(grains, 0, dot, 0, 0, dot, dot);
        BitmapShader tile = new BitmapShader(grain, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix scale = new Matrix();
        scale.setScale(1f / density, 1f / density);
        tile.setLocalMatrix(scale);
        return tile;
    }

    private static Bitmap silk(float sw, float sh) {
        // Built at a quarter of full size; the blur hides the lower resolution.
        final float s = 0.25f;
        final float ref = 822f;
        float ky = sh / ref;

        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(sw * s)),
                Math.max(1, Math.round(sh * s)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(s, s);   // the paths stay in full-size units

        Paint fold = new Paint(Paint.ANTI_ALIAS_FLAG);
        fold.setStyle(Paint.Style.STROKE);
        fold.setStrokeCap(Paint.Cap.ROUND);

        // { y, drop, bow, strokePx, alpha, blurPx }, y/drop/bow as fractions of the height.
        float[][] flaps = {
                { 0.10f, 0.26f, 0.18f, 150, 34, 60 },
                { 0.30f, 0.22f, -0.16f, 110, 46, 40 },
                { 0.47f, 0.30f, 0.14f, 170, 30, 70 },
                { 0.66f, 0.18f, -0.12f, 120, 40, 46 },
                { 0.84f, 0.20f, 0.16f, 140, 28, 60 },
        };
        for (float[] f : flaps) {
            Path p = new Path();
            float end = f[0] * sh;            // where the stroke leaves on the right
            float drop = f[1] * sh;           // how much lower it starts on the left
            float bow = f[2] * sh;
            float low = end + drop;
            p.moveTo(-sw * 0.10f, low);
            p.cubicTo(sw * 0.30f, low - bow, sw * 0.60f, end + bow, sw * 1.10f, end);
            // Blur and width scale with ky against an 822 dp design height.
            fold.setMaskFilter(new android.graphics.BlurMaskFilter(
                    f[5] * ky, android.graphics.BlurMaskFilter.Blur.NORMAL));
            fold.setStrokeWidth(f[3] * ky);
            fold.setColor(Color.argb((int) f[4], 200, 200, 200));
            canvas.drawPath(p, fold);
            // a thinner, brighter crease along the middle of the stroke
            fold.setMaskFilter(new android.graphics.BlurMaskFilter(
                    f[5] * ky * 0.35f, android.graphics.BlurMaskFilter.Blur.NORMAL));
            fold.setStrokeWidth(f[3] * ky * 0.18f);
            // 1.4 times the alpha, e.g. 46 gives 64; every row stays under 255.
            fold.setColor(Color.argb((int) (f[4] * 1.4f), 235, 235, 235));
            canvas.drawPath(p, fold);
        }
        return bitmap;
    }

    /* Seeded stars as { x, y, radius, alpha }, x and y as fractions; y stays above maxY. */
    private static float[][] stars(int count, long seed, float maxY) {
        Random random = new Random(seed);
        float[][] stars = new float[count][];
        for (int i = 0; i < count; i++) {
            // x in [0, 1), y in [0, maxY), radius 0.6 to 1.3 dp, alpha 0.4 to 0.85. A given seed
            // always gives the same field.
            stars[i] = new float[] { random.nextFloat(), random.nextFloat() * maxY,
                    random.nextFloat() * 0.7f + 0.6f, random.nextFloat() * 0.45f + 0.4f };
        }
        return stars;
    }
}
