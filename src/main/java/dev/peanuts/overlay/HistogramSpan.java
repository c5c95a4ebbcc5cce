package dev.peanuts.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.style.ReplacementSpan;

import dev.peanuts.Bridge;

/** A bar graph drawn in place of text: each character encodes one
 *  column's level and height. The graph is as wide as a fixed number
 *  of monospace digits. On a software canvas its device rect, column
 *  count and plain flag are passed to the native bridge. */
final class HistogramSpan extends ReplacementSpan {
    private final int chars;
    private final boolean plain;

    HistogramSpan(int chars) {
        this(chars, false);
    }

    HistogramSpan(int chars, boolean plain) {
        this.chars = chars;
        this.plain = plain;
    }

    /** Green, amber and red for levels 0 to 2. */
    private static final int[] COLORS = {
        0xFF4CAF50, 0xFFFFC107, 0xFFF44336 };

    private static final int PLAIN = 0xFFBDBDBD;

    private float width(Paint paint) {
        Paint mono = new Paint(paint);
        mono.setTypeface(Typeface.MONOSPACE);
        // The width depends only on chars, not on how many columns are encoded, so the graph fills
        // the space of that many digits.
        return mono.measureText("0") * chars;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        // The metrics are copied unchanged, so the graph does not alter the line height.
        if (fm != null) {
            Paint.FontMetricsInt real = paint.getFontMetricsInt();
            fm.ascent = real.ascent;
            fm.descent = real.descent;
            fm.top = real.top;
            fm.bottom = real.bottom;
        }
        return Math.round(width(paint));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        int n = end - start;
        if (n <= 0) return;
        float w = width(paint);
        // Columns share the width evenly. A width of 60 with 30 columns gives a step of 2, so no
        // gap.
        float step = w / n;
        // A one-pixel gap between columns, none when columns are
        // three pixels or narrower.
        float gap = step > 3f ? 1f : 0f;
        // The bar area is the text height minus 2 px, and its base sits 1 px above the descent
        // line.
        float h = paint.descent() - paint.ascent() - 2f;
        float base = y + paint.descent() - 1f;
        // Only a software canvas reports the graph's device rect.
        if (!canvas.isHardwareAccelerated())
            report(canvas, x, base - h, x + w, base, n, plain);
        Paint p = new Paint(paint);
        // No text shadow on the bars.
        p.clearShadowLayer();
        for (int i = 0; i < n; i++) {
            char ch = text.charAt(start + i);
            int level = FrameStats.levelOf(ch);
            // Plain mode: grey for ok, orange for caution; warnings
            // keep their red.
            p.setColor(plain && level < 2 ? level == 0 ? PLAIN : 0xFFFF9670
                : COLORS[level]);
            // Bucket b fills (b + 1)/8 of h, so bucket 0 still shows a stub and bucket 7 fills the
            // full height.
            float bh = (FrameStats.bucketOf(ch) + 1) * h / FrameStats.BUCKETS;
            canvas.drawRect(x + i * step, base - bh,
                x + (i + 1) * step - gap, base, p);
        }
    }

    private static void report(Canvas canvas, float l, float t,
                               float r, float b, int steps, boolean plain) {
        float[] pts = { l, t, r, b };
        // Map to device coordinates. min/max keeps left ≤ right and top ≤ bottom even if the
        // transform flips an axis.
        canvas.getMatrix().mapPoints(pts);
        int left = Math.round(Math.min(pts[0], pts[2]));
        int top = Math.round(Math.min(pts[1], pts[3]));
        int right = Math.round(Math.max(pts[0], pts[2]));
        int bottom = Math.round(Math.max(pts[1], pts[3]));
        // Each bridge call is guarded on its own, so an unlinked native method skips only that
        // call.
        try {
            Bridge.graphRect(left, top, right - left, bottom - top);
        } catch (UnsatisfiedLinkError ignored) {}
        try {
            Bridge.graphBars(steps);
        } catch (UnsatisfiedLinkError ignored) {}
        try {
            Bridge.graphPlain(plain);
        } catch (UnsatisfiedLinkError ignored) {}
    }
}
