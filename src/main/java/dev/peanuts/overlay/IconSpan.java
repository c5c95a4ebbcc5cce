/*
 * Reserves a width that scales with the paint's text size and draws one of three icons in place of
 * the spanned text, using its own paint in a fixed colour. The icon sits on the text baseline and
 * is sized from the text size alone, so it follows whatever size the surrounding text is.
 */
package dev.peanuts.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/** A small drawn icon in place of its text: 0 a thermometer, 1 a battery, 2 a memory chip. */
final class IconSpan extends ReplacementSpan {
    private final int icon;
    private final int color;

    IconSpan(int icon, int color) {
        this.icon = icon;
        this.color = color;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Copies the paint's own font metrics into fm, so the line keeps the height of plain text.
        if (fm != null) paint.getFontMetricsInt(fm);
        // At a 20 px text size the battery takes 22 px and the others 16 px.
        return Math.round(paint.getTextSize() * (icon == 1 ? 1.1f : 0.8f));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        float s = paint.getTextSize();
        // A separate paint leaves the text paint's colour and style untouched.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStrokeWidth(Math.max(1f, s * 0.09f));
        // base is the baseline and h the icon height; at s = 20, h is 15 and mid is 8 px right of
        // x.
        float base = y, h = s * 0.75f, mid = x + s * 0.4f;
        if (icon == 0) {
            // A stem and a bulb.
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(new RectF(mid - s * 0.1f, base - h, mid + s * 0.1f, base - s * 0.2f),
                    s * 0.1f, s * 0.1f, p);
            p.setStyle(Paint.Style.FILL);
            canvas.drawCircle(mid, base - s * 0.12f, s * 0.17f, p);
        } else if (icon == 1) {
            // A body lying on its side with a cap at the right.
            p.setStyle(Paint.Style.STROKE);
            RectF body = new RectF(x + s * 0.05f, base - h * 0.8f, x + s * 0.9f, base - h * 0.1f);
            canvas.drawRoundRect(body, s * 0.08f, s * 0.08f, p);
            p.setStyle(Paint.Style.FILL);
            // The cap spans from 0.6h to 0.3h above the baseline, inside the body's 0.8h to 0.1h.
            canvas.drawRect(body.right, base - h * 0.6f, body.right + s * 0.12f, base - h * 0.3f, p);
        } else {
            // A square chip with a pin on each side.
            p.setStyle(Paint.Style.STROKE);
            RectF chip = new RectF(x + s * 0.15f, base - h * 0.9f, x + s * 0.65f, base - h * 0.1f);
            canvas.drawRect(chip, p);
            for (int i = 1; i <= 2; i++) {
                // Pins sit at one and two thirds of the chip's height.
                float py = chip.top + chip.height() * i / 3f;
                canvas.drawLine(chip.left - s * 0.1f, py, chip.left, py, p);
                canvas.drawLine(chip.right, py, chip.right + s * 0.1f, py, p);
            }
        }
    }
}
