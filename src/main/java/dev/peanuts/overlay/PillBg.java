/*
 * Fills its bounds with a capsule whose corner radius is half its height. Alpha and colour filter
 * go to the one paint.
 */
package dev.peanuts.overlay;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** The pill style's background: a translucent dark capsule with fully rounded ends. */
final class PillBg extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    PillBg() {
        // The alpha byte 0xB3 is 179 of 255, about 70% opaque.
        paint.setColor(0xB3101113);
    }

    @Override
    public void draw(Canvas canvas) {
        // The box is reused and refreshed from the bounds on each draw.
        box.set(getBounds());
        float r = box.height() / 2f;
        canvas.drawRoundRect(box, r, r, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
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
