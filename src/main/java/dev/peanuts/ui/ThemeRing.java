/*
 * Gives the start-screen ring a theme-specific circular look and clips the tile to an oval. For
 * the classic theme nothing changes and StartView's own ring background stays. Otherwise a Ring
 * drawable is installed that redraws its strokes on each draw, according to the theme key captured
 * when it was made. Ring stores alpha itself because draw sets colours and shaders on its paint
 * and then reapplies that alpha.
 */
package dev.peanuts.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOutlineProvider;

import dev.daltavik.android.R;

final class ThemeRing {

    private ThemeRing() {
    }

    static void apply(View ring, View tile) {
        String key = Themes.current(ring.getContext());
        if ("classic".equals(key)) return;
        // Density converts the dp stroke widths and offsets in Ring to pixels.
        float d = ring.getResources().getDisplayMetrics().density;
        ring.setBackground(new Ring(key, d, ring.getContext().getColor(R.color.bn_accent)));
        tile.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                // The oval is rebuilt from the view's current size each time the outline is
                // requested, so it follows resizes.
                o.setOval(0, 0, v.getWidth(), v.getHeight());
            }
        });
        tile.setClipToOutline(true);
    }

    private static final class Ring extends Drawable {
        private final String key;
        private final float d;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int accent;
        private int alpha = 255;

        Ring(String key, float d, int accent) {
            this.key = key;
            this.d = d;
            this.accent = accent;
            p.setStyle(Paint.Style.STROKE);
        }

        @Override
        public void draw(Canvas c) {
            Rect b = getBounds();
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            // R is the radius of the largest circle that fits in the bounds.
            float R = Math.min(b.width(), b.height()) / 2f;
            // Clears a gradient left by the previous draw so solid-colour branches are not shaded.
            // setColor resets alpha, which is why each branch reapplies it afterwards.
            p.setShader(null);
            p.setAlpha(alpha);
            switch (key) {
                case "horizon" -> {
                    p.setShader(new LinearGradient(0, cy - R, 0, cy + R,
                            new int[]{0xFFFFE0AE, 0xFFFFB36B, 0xFF6A2E5C},
                            new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
                    stroke(c, cx, cy, R, 3.5f);
                }
                case "aurora" -> {
                    p.setShader(new SweepGradient(cx, cy, new int[]{
                            0xFF74E0AE, 0xFF19B5C2, 0xFFB9A4FF, 0xFF74E0AE}, null));
                    stroke(c, cx, cy, R, 3.5f);
                }
                case "iridescent" -> {
                    p.setShader(new SweepGradient(cx, cy, new int[]{
                            0xFFF0A8E8, 0xFFB9A4FF, 0xFF8FE3E0, 0xFFC6F0A8, 0xFFF0A8E8}, null));
                    stroke(c, cx, cy, R, 3.5f);
                }
                case "frost" -> {
                    p.setShader(new LinearGradient(0, cy - R, 0, cy + R,
                            0xFFFFFFFF, 0xFF2C6CAA, Shader.TileMode.CLAMP));
                    stroke(c, cx, cy, R, 3.5f);
                }
                case "mono" -> {
                    p.setColor(0xFFF2F2F2);
                    p.setAlpha(alpha);
                    stroke(c, cx, cy, R, 2f);
                    p.setColor(0xFF6A6A6A);
                    p.setAlpha(alpha);
                    // The second ring lies 6dp outside the bounds; StartView turns off child
                    // clipping on the ring's parent so such strokes can show.
                    stroke(c, cx, cy, R + 6 * d, 1f);
                }
                case "winter" -> Winter.ring(c, p, cx, cy, R, d, alpha);
                case "paper" -> {
                    p.setColor(0xFF1E2226);
                    // A faint copy, about 18% of the current alpha, is drawn offset 3dp right and
                    // down as a shadow under the main stroke.
                    p.setAlpha(alpha * 46 / 255);
                    c.save();
                    c.translate(3 * d, 3 * d);
                    stroke(c, cx, cy, R, 2.5f);
                    c.restore();
                    p.setColor(0xFF2D5BA8);
                    p.setAlpha(alpha);
                    stroke(c, cx, cy, R, 2.5f);
                }
                // Three rings step outward at full, half and quarter alpha.
                case "contours" -> {
                    p.setColor(0xFFFF9F5A);
                    p.setAlpha(alpha);
                    stroke(c, cx, cy, R, 3f);
                    p.setAlpha(alpha / 2);
                    stroke(c, cx, cy, R + 8 * d, 1.2f);
                    p.setAlpha(alpha / 4);
                    stroke(c, cx, cy, R + 15 * d, 1f);
                }
                case "custom" -> {
                    p.setColor(accent);
                    p.setAlpha(alpha);
                    stroke(c, cx, cy, R, 3f);
                }
                // Any key not listed, including a null-safe unknown theme, draws a 2dp yellow
                // ring.
                default -> {
                    p.setColor(0xFFFFD43B);
                    p.setAlpha(alpha);
                    stroke(c, cx, cy, R, 2f);
                }
            }
        }

        /**
         * The radius is inset by half the stroke width so the outer edge lands on r: r=100px and
         * 3.5dp at density 2 give width 7 and radius 96.5.
         */
        private void stroke(Canvas c, float cx, float cy, float r, float wDp) {
            p.setStrokeWidth(wDp * d);
            c.drawCircle(cx, cy, r - wDp * d / 2f, p);
        }

        @Override
        public void setAlpha(int a) {
            alpha = a;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter f) {
            p.setColorFilter(f);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
