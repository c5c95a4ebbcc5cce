/*
 * Builds horizontal ProgressBars with a rounded track and a fill colour. The determinate progress
 * layer is a clipped rounded fill, or Winter.cane when the current theme is winter. The
 * indeterminate drawable is Sweep, a soft gradient band that glides across the track. Sweep
 * implements Animatable, so ProgressBar can start and stop its ValueAnimator while the bar is
 * indeterminate.
 */
package dev.peanuts.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import dev.daltavik.android.R;

public final class Strip {

    private Strip() {
    }

    public static ProgressBar card(Context context) {
        return of(context, PUi.col(context, R.color.bn_card_stroke), false);
    }

    public static ProgressBar of(Context context, int track, boolean indeterminate) {
        ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(indeterminate);

        GradientDrawable progress = PUi.round(
                PUi.col(context, R.color.bn_banana_deep), PUi.dp(context, 3), 0, 0);
        // The theme key is read once here, so a bar built before a theme change keeps its old
        // look.
        boolean winter = "winter".equals(Themes.current(context));
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{
                PUi.round(track, PUi.dp(context, 3), 0, 0),
                winter ? Winter.cane(context) : new ClipDrawable(progress, Gravity.START, ClipDrawable.HORIZONTAL)});
        // These ids let ProgressBar find the track and the progress layer, whose level it sets to
        // clip the fill to the current progress.
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        bar.setProgressDrawable(drawable);

        bar.setIndeterminateDrawable(new Sweep(track,
                winter ? 0xFFFFF4E6 : PUi.col(context, R.color.bn_banana_deep), PUi.dp(context, 6)));
        // Equal min and max fix the bar at 6dp tall.
        bar.setMinHeight(PUi.dp(context, 6));
        bar.setMaxHeight(PUi.dp(context, 6));
        return bar;
    }

    static final class Sweep extends Drawable implements android.graphics.drawable.Animatable {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint lit = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final android.graphics.Path clip = new android.graphics.Path();
        private final android.graphics.Matrix shift = new android.graphics.Matrix();
        private final int fillColor;
        private final int height;
        private android.graphics.LinearGradient gradient;
        private float gradientBand;
        private ValueAnimator anim;
        private float t = 0.5f;

        Sweep(int track, int fillColor, int height) {
            this.track.setColor(track);
            // The track gets a 30% tint of the fill colour beneath the moving band.
            this.lit.setColor(alpha(fillColor, 0.3f));
            this.fillColor = fillColor;
            this.height = height;
        }

        /**
         * Replaces the alpha channel with the colour's own alpha scaled by a: opaque with a=0.3
         * becomes round(255*0.3) = 77.
         */
        private static int alpha(int color, float a) {
            return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * a) << 24);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The bar is at most height tall and is centred vertically within taller bounds.
            float h = Math.min(height, b.height());
            float top = b.centerY() - h / 2f;
            float band = b.width() * 0.45f;
            // At t=0 the band sits entirely left of the bar, and at t=1 it has just passed the
            // right end. For width 200 the band is 90, so x runs from -90 to 200.
            float x = b.left - band + t * (b.width() + band);
            r.set(b.left, top, b.right, top + h);
            canvas.drawRoundRect(r, h / 2f, h / 2f, track);
            canvas.drawRoundRect(r, h / 2f, h / 2f, lit);
            // The gradient is rebuilt only when the band width changes with the bounds; otherwise
            // only its local matrix moves. Transparent ends with CLAMP leave nothing lit outside
            // the band.
            if (gradient == null || gradientBand != band) {
                gradient = new android.graphics.LinearGradient(0, 0, band, 0,
                        new int[]{alpha(fillColor, 0f), fillColor, alpha(fillColor, 0f)},
                        null, android.graphics.Shader.TileMode.CLAMP);
                gradientBand = band;
                light.setShader(gradient);
            }
            shift.setTranslate(x, 0);
            gradient.setLocalMatrix(shift);
            canvas.save();
            // Clipping to the rounded rect keeps the band's edges inside the pill's round ends.
            clip.reset();
            clip.addRoundRect(r, h / 2f, h / 2f, android.graphics.Path.Direction.CW);
            canvas.clipPath(clip);
            canvas.drawRect(r, light);
            canvas.restore();
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public void setAlpha(int a) {
            track.setAlpha(a);
            // lit is rebuilt from fillColor because its alpha already carries the 0.3 factor,
            // which Paint.setAlpha would overwrite.
            lit.setColor(alpha(fillColor, 0.3f * a / 255f));
            light.setAlpha(a);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter f) {
            track.setColorFilter(f);
            lit.setColorFilter(f);
            light.setColorFilter(f);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void start() {
            if (isRunning()) return;
            // With system animations disabled, the band is parked at the centre and no animator is
            // made, so isRunning stays false.
            if (!ValueAnimator.areAnimatorsEnabled()) {
                t = 0.5f;
                invalidateSelf();
                return;
            }
            // One linear 1500ms pass per cycle, restarting from the left without reversing.
            anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(1500);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(a -> {
                t = (float) a.getAnimatedValue();
                invalidateSelf();
            });
            anim.start();
        }

        @Override
        public void stop() {
            // Dropping the animator makes isRunning false, so the next start builds a new one.
            if (anim != null) {
                anim.cancel();
                anim = null;
            }
        }

        @Override
        public boolean isRunning() {
            return anim != null && anim.isRunning();
        }
    }
}
