/*
 * Builds a full-screen cover for the wait while shaders are prepared. It holds an animated
 * backdrop, an optional rounded game cover with a peanut badge on its lower-right corner, the game
 * name, a progress strip, status lines, and Play anyway and Close buttons at the top right. The
 * caller reports progress through set, which moves the strip, rewrites the count text and passes
 * the fraction to Peanut. Peanut eases toward that fraction each animator frame and draws it
 * through PeanutArt. The skipped and closed flags make each button's callback run at most once,
 * and after a skip set stops changing the text.
 */
package dev.peanuts.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import dev.daltavik.android.BananaBackgroundView;
import dev.daltavik.android.R;

import java.io.File;
import java.util.Locale;

/** Screen shown while shaders are prepared for a graphics driver. */
public final class PrepareCover extends FrameLayout {

    /**
     * Started in the constructor and stopped in onDetachedFromWindow, so the backdrop animates
     * only while the cover is attached.
     */
    private final BananaBackgroundView back;
    private final Peanut peanut;
    private final TextView count;
    private final ProgressBar bar;
    /**
     * Set by the first tap on Play anyway; set() then drops progress so the finishing message
     * stays, and later taps do nothing.
     */
    private boolean skipped;
    private boolean closed;

    public PrepareCover(Activity host, String gameCard, String gameName, String driverName,
                        Runnable onSkip, Runnable onClose) {
        super(host);
        // Clickable so touches on empty parts of the cover are consumed here instead of reaching
        // views underneath.
        setClickable(true);
        setBackgroundColor(PUi.col(host, R.color.bn_bg));

        back = new BananaBackgroundView(host);
        addView(back, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        back.setRunning(true);

        LinearLayout col = new LinearLayout(host);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = PUi.dp(host, 24);
        col.setPadding(pad, pad, pad, pad);

        Bitmap cover = cover(host, gameCard);
        int cSize = PUi.dp(host, 176);
        // With a cover the peanut shrinks to a 104 dp badge over the cover's corner; without one
        // it is a 140 dp centred emblem.
        int nSize = PUi.dp(host, cover != null ? 104 : 140);
        // Margin kept to the right of and below the cover, so the peanut, placed END|BOTTOM in the
        // same stage, overlaps the cover's lower-right corner.
        int inset = PUi.dp(host, 44);

        FrameLayout stage = new FrameLayout(host);
        if (cover != null) {
            ImageView coverView = new ImageView(host);
            coverView.setImageBitmap(cover);
            coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            float radius = PUi.dp(host, 18);
            coverView.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            coverView.setClipToOutline(true);
            coverView.setElevation(PUi.dp(host, 6));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cSize, cSize);
            lp.rightMargin = inset;
            // Integer pixels: at density 2 the inset is 88 px, so the cover gets 88 px on the
            // right and 58 px below.
            lp.bottomMargin = inset * 2 / 3;
            stage.addView(coverView, lp);
        }
        peanut = new Peanut(host);
        peanut.setBackground(PUi.round(
                PUi.col(host, R.color.bn_card), nSize / 2.0f,
                PUi.col(host, R.color.bn_banana_deep), PUi.dp(host, 3)));
        peanut.setElevation(PUi.dp(host, 10));
        stage.addView(peanut, new FrameLayout.LayoutParams(nSize, nSize,
                cover != null ? Gravity.END | Gravity.BOTTOM : Gravity.CENTER));
        col.addView(stage, new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // The literal "null" is refused along with null and empty, so a stringified missing value
        // never shows as the title.
        if (gameName != null && !gameName.isEmpty() && !"null".equals(gameName)) {
            TextView name = PUi.text(host, gameName, 22, R.color.bn_text, 700);
            name.setGravity(Gravity.CENTER);
            name.setMaxLines(2);
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(PUi.dp(host, 420),
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            np.topMargin = PUi.dp(host, 18);
            col.addView(name, np);
        }

        bar = Strip.of(host, PUi.col(host, R.color.bn_card_stroke), false);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(PUi.dp(host, 340),
                FrameLayout.LayoutParams.WRAP_CONTENT);
        bp.topMargin = PUi.dp(host, 16);
        col.addView(bar, bp);

        // Placeholder until the first set() call with a positive total replaces it.
        count = PUi.text(host, "Preparing shaders", 15, R.color.bn_text, 500);
        count.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cp.topMargin = PUi.dp(host, 10);
        col.addView(count, cp);

        TextView why = PUi.text(host, driverName == null
                        ? "For the system's graphics driver"
                        : "For the graphics driver " + driverName,
                14, R.color.bn_text_2, 500);
        why.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        wp.topMargin = PUi.dp(host, 6);
        col.addView(why, wp);

        TextView note = PUi.small(host,
                "This happens once for each graphics driver."
                        + " After that the game starts right away.");
        note.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        op.topMargin = PUi.dp(host, 14);
        col.addView(note, op);

        addView(col, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout buttons = new LinearLayout(host);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Holder so the click handler can reach the button it belongs to
        View[] skip = new View[1];
        View finish;
        // skip[0] is filled by this same assignment, and the handler reads it only on a later
        // click, by which time it is set.
        buttons.addView(skip[0] = Library.headerAction(host, R.drawable.ic_play,
                "Play anyway", "Play anyway: start the game now and prepare the rest next time",
                null,
                v -> {
                    // Repeat taps stop here, so onSkip runs once and the button stays dimmed at
                    // 0.4 alpha.
                    if (skipped) return;
                    skipped = true;
                    skip[0].setAlpha(0.4f);
                    count.setText("Finishing the shader in progress, then the game starts");
                    onSkip.run();
                }), PUi.wrap());
        LinearLayout.LayoutParams gp = PUi.wrap();
        gp.leftMargin = PUi.dp(host, 14);
        buttons.addView(finish = Library.headerAction(host, R.drawable.ic_close,
                "Close", "Close: leave the game."
                        + " Shaders prepared up to the last half minute are kept", null,
                v -> {
                    // Guards onClose the same way, so double taps cannot run it twice.
                    if (closed) return;
                    closed = true;
                    onClose.run();
                }), gp);
        FrameLayout.LayoutParams top = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        top.topMargin = PUi.dp(host, 16);
        top.rightMargin = PUi.dp(host, 20);
        addView(buttons, top);
    }

    /** Shows how many of the shaders are prepared. */
    public void set(int done, int total) {
        // A total of zero or less is ignored, which also keeps the percentage below from dividing
        // by zero; after a skip every update is dropped.
        if (total <= 0 || skipped) return;
        if (done > total) done = total;
        bar.setMax(total);
        bar.setProgress(done);
        // For done 1234 and total 5000 the parts are "1,234 of 5,000" and 123400 / 5000 = 24, so
        // 24%; the 100L keeps done * 100 in long so large counts cannot overflow int.
        count.setText(PUi.joined("Preparing shaders",
                String.format(Locale.US, "%,d of %,d", done, total),
                (int) (done * 100L / total) + "%"));
        // Peanut clamps the fraction to 0..1 itself.
        peanut.open((float) done / total);
    }

    @Override protected void onDetachedFromWindow() {
        back.setRunning(false);
        super.onDetachedFromWindow();
    }

    /** Decodes the game's cover icon, downsampled but kept at least twice the cover's size. */
    private static Bitmap cover(Context c, String gameCard) {
        // The card id names a PNG under the app's files/icons folder; a missing id or file gives
        // null, which switches the layout to the centred peanut.
        if (gameCard == null || gameCard.isEmpty() || "null".equals(gameCard)) return null;
        File f = new File(c.getFilesDir(), "icons/" + gameCard + ".png");
        if (!f.isFile()) return null;
        // 352 dp in pixels, twice the 176 dp cover, so the picture stays sharp.
        int want = Math.round(352 * c.getResources().getDisplayMetrics().density);
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), probe);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = 1;
        // The sample size doubles while the next doubling still leaves both sides at least want,
        // capped at 16. At density 2, want is 704: a 2048 px icon gives 2048 / 2 = 1024 ≥ 704, so
        // 2, then 2048 / 4 = 512 < 704 stops it, and it decodes at 1024 px.
        while (o.inSampleSize < 16
                && probe.outWidth / (o.inSampleSize * 2) >= want
                && probe.outHeight / (o.inSampleSize * 2) >= want) o.inSampleSize *= 2;
        return BitmapFactory.decodeFile(f.getPath(), o);
    }

    // A peanut that opens as progress advances and rocks while animators run.
    private static final class Peanut extends View {
        private final PeanutArt art = new PeanutArt();
        private ValueAnimator anim;
        /**
         * rock is the animator phase in radians, 0 to 2π every 1.6 s; open is the latest target
         * fraction; shown is the fraction drawn, easing toward open.
         */
        private float rock, open, shown;

        Peanut(Context c) { super(c); setLayerType(LAYER_TYPE_SOFTWARE, null); }

        void open(float fraction) {
            open = Math.max(0, Math.min(1, fraction));
            // With no animator running nothing would move shown, so it jumps to the target and
            // redraws at once.
            if (anim == null) {
                shown = open; // the peanut at rest shows the truth, not an approach
                invalidate();
            }
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // With system animations off no animator is made, anim stays null, and open() sets
            // shown directly.
            if (!ValueAnimator.areAnimatorsEnabled()) return;
            anim = ValueAnimator.ofFloat(0f, (float) (Math.PI * 2));
            anim.setDuration(1600);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(x -> {
                rock = (float) x.getAnimatedValue();
                // Each frame closes 12% of the remaining gap: moving from 0 toward 1, shown is
                // 0.12 after one frame and about 0.23 after two.
                shown += (open - shown) * 0.12f;
                invalidate();
            });
            anim.start();
        }

        @Override protected void onDetachedFromWindow() {
            // Cancelled and cleared so the endless animator stops; a later attach builds a new
            // one.
            if (anim != null) { anim.cancel(); anim = null; }
            super.onDetachedFromWindow();
        }

        @Override protected void onDraw(Canvas canvas) {
            // The art fits a 108-unit box. s scales that box to the view's shorter side, 16%
            // larger, and the translate puts the box's point (54, 55) at the view's centre.
            float s = Math.min(getWidth(), getHeight()) / 108f * 1.16f;
            canvas.save();
            canvas.translate(getWidth() / 2f - 54 * s, getHeight() / 2f - 55 * s);
            canvas.scale(s, s);
            // Angle in degrees: sin(3·rock) wobbles three times per cycle, and max(0, sin rock)
            // limits it to the first half of each 1.6 s cycle, so the peanut rocks, then rests.
            // The swing stays under 3.5°, pivoting near the box's bottom.
            float sway = (float) (Math.sin(rock * 3) * Math.max(0, Math.sin(rock)) * 3.5);
            canvas.rotate(sway, 54, 90);
            // Progress splits at 0.4: closeK rises 0 to 1 while shown goes from 0 to 0.4, and
            // openK rises 0 to 1 from 0.4 to 1. pop is 30 times smoothstep(openK): at shown 0.7,
            // openK is 0.5 and pop is 15.
            float closeK = Math.min(1f, shown / 0.4f);
            float openK = Math.max(0f, (shown - 0.4f) / 0.6f);
            float pop = 30f * openK * openK * (3f - 2f * openK);
            art.draw(canvas, closeK, openK, pop, 255);
            canvas.restore();
        }
    }
}
