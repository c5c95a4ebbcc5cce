/*
 * Sizes and draws a text span as a rounded chip whose padding scales with the paint's text size.
 * getSize reserves width for the chip plus a ring margin and stretches the line's metrics, and
 * draw fills the pill before painting the label in two runs.
 */
package dev.peanuts.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.style.ReplacementSpan;

/** A label drawn as a pill: a translucent fill in the label colour,
    the text up to the last space in full colour and the rest slightly
    faded. */
final class ChipSpan extends ReplacementSpan {
    private static final Typeface MEDIUM =
        Typeface.create("sans-serif-medium", Typeface.NORMAL);

    /**
     * Works on a copy so the caller's paint keeps its typeface; getSize and draw both measure with
     * this face.
     */
    private static Paint face(Paint p) {
        Paint q = new Paint(p);
        q.setTypeface(MEDIUM);
        return q;
    }

    /**
     * At text size 20, padX is 12, padY 5 and ring 4.
     */
    private static float padX(Paint p) { return p.getTextSize() * 0.6f; }

    private static float padY(Paint p) { return p.getTextSize() * 0.25f; }

    private static float ring(Paint p) { return p.getTextSize() * 0.2f; }

    private final int color;

    ChipSpan(int color) {
        this.color = color;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        Paint p = face(paint);
        if (fm != null) {
            Paint.FontMetricsInt orig = p.getFontMetricsInt();
            // Adds padding and ring above and below so the line is tall enough for the pill.
            int pad = Math.round(padY(paint) + ring(paint));
            fm.top = fm.ascent = orig.ascent - pad;
            fm.bottom = fm.descent = orig.descent + pad;
        }
        return Math.round(padX(paint) * 2 + ring(paint) * 2
            + p.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Paint p = face(paint);
        Paint.FontMetrics fm = p.getFontMetrics();
        float left = x + ring(paint);
        float w = padX(paint) * 2 + p.measureText(text, start, end) ;
        RectF r = new RectF(left, y + fm.ascent - padY(paint),
            left + w, y + fm.descent + padY(paint));
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Keeps the label's RGB and sets its alpha to 0x26.
        fill.setColor((color & 0x00FFFFFF) | 0x26000000);
        canvas.drawRoundRect(r, r.height() / 2f, r.height() / 2f, fill);

        String key = text.subSequence(start, end).toString();
        int space = key.lastIndexOf(' ');
        // For "CPU 42", split is 4, so "CPU " is drawn in full colour and "42" faded. With no
        // space, split is 0 and the whole label is faded.
        int split = space < 0 ? 0 : space + 1;
        p.setColor(color);
        canvas.drawText(key, 0, split, left + padX(paint), y, p);
        p.setAlpha(0xCC);
        canvas.drawText(key, split, key.length(),
            left + padX(paint) + p.measureText(key, 0, split), y, p);
    }
}
