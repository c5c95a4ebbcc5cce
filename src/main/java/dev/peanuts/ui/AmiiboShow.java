package dev.peanuts.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import dev.peanuts.ingame.Look;

/**
 * A full-screen overlay that plays an amiibo reveal: the view dims, a capsule drops onto a stand
 * and cracks open, the figure's picture (or a stand-in icon) rises onto the stand, and its name is
 * shown beneath. A tap skips to the fade-out; the overlay removes itself when done.
 */
public final class AmiiboShow extends View {

    // Stage marks on the piece's own clock, in ms.
    static final long DROP_AT = 250L;
    static final long LAND_AT = 500L;
    static final long OPEN_END = 900L;
    static final long END = 2300L;
    static final long OUT_MS = 560L;
    // The capsule cracks a beat after it lands.
    static final long CRACK_AT = LAND_AT + 150L;
    // The figure has finished rising onto the stand.
    static final long RISE_END = 1150L;
    // How long the backdrop takes to dim in.
    static final long DIM_IN = 380L;
    // Fade-out length after a skip.
    static final long SKIP_OUT_MS = 280L;
    // Peak alpha of the backdrop dim, 0..255.
    static final int DIM = 140;

    private final PeanutArt art = new PeanutArt();
    private final Bitmap picture; // null: the stand icon is drawn instead
    private final float baseX, baseY; // where the figure's feet sit, as fractions of the picture
    private final String name;
    private Runnable atCrack;
    private Runnable done;
    private final Drawable stand; // drawn when there is no picture

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ValueAnimator anim;
    private float t, gone; // play clock; fade to nothing at the end
    private float dimHeld = -1; // dim captured on a skip, so the fade does not start from full
    private boolean ticked, cracked, ending;

    private AmiiboShow(Context context, Bitmap picture, String name, Runnable atCrack, Runnable done) {
        super(context);
        this.picture = picture != null && picture.getConfig() == Bitmap.Config.HARDWARE
                ? picture.copy(Bitmap.Config.ARGB_8888, false) : picture;
        float[] feet = base(this.picture);
        this.baseX = feet[0];
        this.baseY = feet[1];
        this.name = name;
        this.atCrack = atCrack;
        this.done = done;
        stand = Look.icon(context, "amiibo", Look.Ink.SELECTED);
        // Software layer: a Bitmap.Config.HARDWARE picture cannot be drawn into it, so such a
        // picture is copied to ARGB_8888 above before it is drawn or measured by base().
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // Clickable, so the overlay takes the touch stream instead of the views under it.
        setClickable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        text.setTextAlign(Paint.Align.CENTER);
    }

    /** Plays the reveal over {@code host} and returns the overlay. {@code atCrack} runs when the
     *  capsule opens, {@code done} once the overlay is gone. With motion off or animators disabled,
     *  both run at once and nothing is shown. */
    public static AmiiboShow play(ViewGroup host, Bitmap picture, String name, Runnable atCrack, Runnable done) {
        Context context = host.getContext();
        // No overlay is added here. The callbacks run at once, atCrack before done, and callers
        // get null back.
        if (!Motion.on() || !ValueAnimator.areAnimatorsEnabled()) {
            atCrack.run();
            done.run();
            return null;
        }
        AmiiboShow show = new AmiiboShow(context, picture, name, atCrack, done);
        host.addView(show, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        show.start();
        return show;
    }

    private void start() {
        // The clock runs from 0 to END over END ms with a linear curve, so t is elapsed
        // milliseconds and the stage marks compare directly against it.
        anim = ValueAnimator.ofFloat(0f, END);
        anim.setDuration(END);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener((ValueAnimator a) -> {
            t = (Float) a.getAnimatedValue();
            beats();
            invalidate();
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // This fires only on a full play-through, because skip() removes this listener
                // before cancelling. The ending check keeps the fade from starting twice.
                if (!ending) out(OUT_MS); // played through
            }
        });
        anim.start();
    }

    /** Fires the landing haptic and the crack as the clock passes them. */
    private void beats() {
        // The flags make each beat fire once, even when one frame jumps past several marks.
        if (!ticked && t >= LAND_AT) {
            ticked = true;
            if (MenuFeel.haptics(getContext())) Haptics.play(this, Haptics.Word.HEAVY);
        }
        // With LAND_AT 500 ms, CRACK_AT is 650 ms.
        if (!cracked && t >= CRACK_AT) crack();
    }

    /** Runs the crack callback, exactly once. */
    private void crack() {
        // The flag is set and the callback cleared before it runs, so a skip or detach from inside
        // the callback cannot run it again.
        cracked = true;
        Runnable f = atCrack;
        atCrack = null;
        if (f != null) f.run();
    }

    /** Jumps to the end and fades out quickly; the crack callback still runs if it has not yet. */
    public void skip() {
        if (ending) return;
        if (!cracked) crack();
        if (anim != null) {
            // Listeners go first because cancel() fires onAnimationEnd. That would start the 560
            // ms fade before the 280 ms one could.
            anim.removeAllListeners();
            anim.cancel();
        }
        // Once t jumps to END, onDraw would treat the dim as complete. For example, a skip at
        // t=190 captures smooth(0.5)=0.5, so the fade starts from half dim.
        if (t < DIM_IN) dimHeld = smooth(t / (float) DIM_IN); // fade from where the dim got to
        // At END every stage is final: the capsule has faded (gone by 1120 ms), the figure has
        // risen and the caption is showing.
        t = END;
        invalidate();
        out(SKIP_OUT_MS);
    }

    private void out(long ms) {
        // Both a natural end and a skip go through here, so only one fade ever runs.
        if (ending) return;
        ending = true;
        ValueAnimator o = ValueAnimator.ofFloat(0f, 1f);
        o.setDuration(ms);
        o.setInterpolator(new LinearInterpolator());
        o.addUpdateListener((ValueAnimator a) -> {
            gone = (Float) a.getAnimatedValue();
            invalidate();
        });
        o.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // The view is removed before done runs. done is cleared first so it runs only
                // once.
                if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(AmiiboShow.this);
                Runnable d = done;
                done = null;
                if (d != null) d.run();
            }
        });
        o.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release skips; down and move events are swallowed without effect.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) skip();
        return true; // consumes every touch while shown
    }

    @Override
    protected void onDetachedFromWindow() {
        if (anim != null) anim.cancel();
        if (!cracked) crack(); // a view torn down mid-play still delivers its crack
        super.onDetachedFromWindow();
    }

    /**
     * Where the figure's feet are, as fractions of the bitmap: horizontally the middle of the
     * opaque pixels (alpha above 100) in the lowest rows that have any, bounded to h/16 rows;
     * vertically just below the lowest opaque row. Falls back to bottom-centre when the bitmap
     * cannot be read.
     */
    static float[] base(Bitmap bitmap) {
        float[] fallback = {0.5f, 1f};
        // Without alpha every pixel counts as opaque, so there are no feet to find. getPixels
        // cannot read a HARDWARE bitmap.
        if (bitmap == null || !bitmap.hasAlpha() || bitmap.getConfig() == Bitmap.Config.HARDWARE) return fallback;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (w < 4 || h < 4) return fallback;
        try {
            int[] row = new int[w];
            int bottom = -1;
            // Scans upward from the last row and stops at the first row holding any pixel with
            // alpha above 100.
            for (int y = h - 1; y >= 0 && bottom < 0; y--) {
                bitmap.getPixels(row, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) {
                    // The unsigned shift yields alpha as 0..255. A signed shift would make opaque
                    // pixels negative.
                    if (row[x] >>> 24 > 100) {
                        bottom = y;
                        break;
                    }
                }
            }
            if (bottom < 0) return fallback;
            int lo = w, hi = -1;
            // Rows sampled for the footprint: h=320 gives 20 rows, and very short images still get
            // 2.
            int span = Math.max(2, h / 16);
            for (int y = bottom; y > bottom - span && y >= 0; y--) {
                bitmap.getPixels(row, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) {
                    if (row[x] >>> 24 > 100) {
                        if (x < lo) lo = x;
                        if (x > hi) hi = x;
                    }
                }
            }
            if (hi < lo) return fallback;
            // The +1 makes hi inclusive, and y lands just below the lowest opaque row. For w=200,
            // lo=80, hi=119 this gives x=100/200=0.5. For bottom=299, h=300 it gives y=1.0.
            return new float[]{(lo + hi + 1) / 2f / w, (bottom + 1f) / h};
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    // --- the motion curves -------------------------------------------------------------

    private static float smooth(float x) {
        float c = x < 0 ? 0 : x > 1 ? 1 : x;
        // Smoothstep: flat at both ends. 0.25 maps to 0.156, 0.5 to 0.5 and 0.75 to 0.844.
        return c * c * (3 - 2 * c);
    }

    private static float out3(float x) {
        x = x < 0 ? 0 : x > 1 ? 1 : x;
        float nx = 1 - x;
        // Cubic ease-out: fast start, slow finish. 0.5 maps to 0.875.
        return 1 - nx * nx * nx;
    }

    private static float in2(float x) {
        x = x < 0 ? 0 : x > 1 ? 1 : x;
        return x * x;
    }

    private static float clamp(float x) {
        return x < 0 ? 0 : x > 1 ? 1 : x;
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    // --- drawing -----------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Content is gone once the fade reaches 0.7, while the dim uses the full fade. On a 560 ms
        // fade the drawing vanishes by about 392 ms and the backdrop lingers to the end.
        float fade = 1f - smooth(gone / 0.7f); // everything fades out as the piece ends
        float full = fade * 255f;

        // dimHeld is set only by a skip during the first DIM_IN ms.
        float dim = (dimHeld >= 0f ? dimHeld : smooth(t / (float) DIM_IN)) * (1f - smooth(gone));
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(Math.round(DIM * dim), 0, 0, 0));
        canvas.drawRect(0, 0, w, h, paint);

        // The stand: a disc seen edge-on, centred two thirds down the view.
        float cx = w / 2f;
        float by = h * 0.66f;
        float disc = dp(80f);
        float lipH = disc * 0.28f;
        // The stand fades in over t = 60..290 ms.
        float present = smooth((t - 60f) / 230f); // the stand fades in as the dim takes hold
        int body = Math.round(present * full);

        // Contact shadow below the stand.
        paint.setColor(Color.argb(Math.round(0.85f * body), 11, 11, 12));
        canvas.drawOval(new RectF(cx - disc, by - lipH + dp(8f), cx + disc, by + lipH + dp(8f)), paint);

        // The stand's top, a faint gold centre and a gold rim.
        paint.setColor(Color.argb(body, 0x20, 0x21, 0x24));
        canvas.drawOval(new RectF(cx - disc, by - lipH, cx + disc, by + lipH), paint);
        paint.setColor(Color.argb(Math.round(body * 0.12f), 0xff, 0xd5, 0x4f));
        canvas.drawOval(new RectF(cx - disc * 0.62f, by - lipH * 0.62f, cx + disc * 0.62f, by + lipH * 0.62f), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(3.5f));
        paint.setColor(Color.argb(body, 0xff, 0xd5, 0x4f));
        canvas.drawOval(new RectF(cx - disc + dp(3f), by - lipH + dp(1.5f),
                cx + disc - dp(3f), by + lipH - dp(1.5f)), paint);

        // A single ring that grows out of the rim and fades.
        float bounce = clamp((t - 60f) / 520f);
        if (bounce > 0 && bounce < 1) {
            float grow = 1f + 0.35f * out3(bounce);
            paint.setStrokeWidth(dp(2.5f));
            paint.setColor(Color.argb(Math.round(204f * fade * (1f - bounce)), 0xff, 0xd5, 0x4f));
            canvas.drawOval(new RectF(cx - disc * grow, by - lipH * grow,
                    cx + disc * grow, by + lipH * grow), paint);
        }
        paint.setStyle(Paint.Style.FILL);

        // The capsule: PeanutArt scaled up, falling from above the view and opening on the stand.
        float size = dp(124f);
        // One art unit is s pixels. The offsets 54, 56, 90 and 34 below are in those units, and 54
        // left of cx centres a 108-unit span.
        float s = size / 108f;
        float landY = by - lipH * 0.1f; // where the capsule comes to rest
        if (t >= DROP_AT) {
            float fall = in2((t - DROP_AT) / (float) (LAND_AT - DROP_AT));
            // At fall=0 the top sits size above the view. At fall=1, art row 90 rests on landY.
            // in2 accelerates like a drop.
            float capY = -size + (landY - 90f * s - (-size)) * fall; // capsule top, falling from above the view
            // Opening runs 500..650 ms and completes exactly as the crack begins.
            float open = clamp((t - LAND_AT) / 150f);
            // Before the crack the argument is negative and out3 clamps it to 0, so no glow is
            // drawn.
            float flash = out3((t - CRACK_AT) / 250f);
            float rollPx = flash * 24.5f;
            // The capsule fades out over 900..1120 ms.
            float alpha = 1f - clamp((t - OPEN_END) / 220f);
            int a = Math.round(full * alpha);
            if (a > 0) {
                if (flash > 0) {
                    // A radial glow from the capsule's mouth as it cracks.
                    float fy = capY + 56f * s;
                    float r = dp(30f + 36f * flash);
                    paint.setShader(new RadialGradient(cx, fy, r,
                            new int[]{Color.argb(Math.round(230f * flash * fade * alpha), 255, 243, 196),
                                    Color.argb(Math.round(110f * flash * fade * alpha), 255, 213, 79),
                                    Color.argb(0, 0xff, 0xd5, 0x4f)},
                            new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
                    canvas.drawCircle(cx, fy, r, paint);
                    paint.setShader(null);
                }
                canvas.save();
                canvas.translate(cx - 54f * s, capY);
                canvas.scale(s, s);
                art.draw(canvas, open, flash, rollPx, a);
                canvas.restore();
            }
        }

        // The figure: rises from inside the capsule onto the stand, growing to full size.
        if (t >= CRACK_AT) {
            // The rise runs 650..1150 ms.
            float rec = out3((t - CRACK_AT) / (float) (RISE_END - CRACK_AT));
            float imgH = dp(190f), imgW = dp(150f);
            float baseStand = landY - 34f * s; // starting point inside the capsule
            // The figure grows from 28% to full size as it rises.
            float grow = 0.28f + 0.72f * rec;
            float drawY = baseStand + (by - baseStand) * rec;
            // The figure is fully opaque by rec ≈ 0.45 (1/2.2), well before it stops rising.
            int recAlpha = Math.round(clamp(rec * 2.2f) * full);
            if (picture != null) {
                // Fits the picture inside a 150×190 dp box, keeping its aspect ratio.
                float scale = Math.min(imgH / picture.getHeight(), imgW / picture.getWidth()) * grow;
                float dw = picture.getWidth() * scale, dh = picture.getHeight() * scale;
                // The figure's feet, not the bitmap's bottom-centre, land on the stand's centre.
                float dx = cx - baseX * dw, dy = drawY - baseY * dh;
                paint.setAlpha(recAlpha);
                canvas.drawBitmap(picture, null, new RectF(dx, dy, dx + dw, dy + dh), paint);
                paint.setAlpha(255);
            } else if (stand != null) {
                int side = Math.round(dp(96f) * grow);
                stand.setBounds(Math.round(cx - side / 2f), Math.round(drawY - side - dp(8f)),
                        Math.round(cx + side / 2f), Math.round(drawY - dp(8f)));
                stand.setAlpha(recAlpha);
                stand.draw(canvas);
            }
        }

        // The caption below the stand, fading in once the capsule has opened.
        float ta = clamp((t - OPEN_END) / 200f);
        if (ta > 0f) {
            text.setTypeface(android.graphics.Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            text.setTextSize(dp(11f));
            text.setLetterSpacing(0.14f);
            text.setColor(Color.argb(Math.round(full * ta), 205, 180, 140));
            canvas.drawText("ON THE STAND", cx, by + lipH + dp(34f), text);
            text.setLetterSpacing(0f);
            text.setTextSize(dp(18f));
            text.setColor(Color.argb(Math.round(full * ta), 232, 234, 237));
            if (name != null) canvas.drawText(name, cx, by + lipH + dp(58f), text);
        }
    }
}
