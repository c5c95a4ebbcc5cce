package dev.peanuts.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Small marks drawn in code in one colour, for controls laid over covers and the home dock. */
public final class CoverMarks {
    private CoverMarks() {}

    /** The mark by name ("close": a cross), 24dp, in {@code color}; null for an unknown name. */
    public static Drawable icon(Context c, String name, int color) {
        if (!"close".equals(name)) return null;
        Path cross = new Path();
        cross.moveTo(6, 6);
        cross.lineTo(18, 18);
        cross.moveTo(18, 6);
        cross.lineTo(6, 18);
        return new Mark(cross, color, PUi.dp(c, 24));
    }

    /** A path on a 24x24 grid, stroked round and scaled to the bounds. */
    private static final class Mark extends Drawable {
        private final Path path;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;

        Mark(Path path, int color, int size) {
            this.path = path;
            this.size = size;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(2.2f);
        }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            c.save();
            c.translate(b.left, b.top);
            c.scale(b.width() / 24f, b.height() / 24f);
            c.drawPath(path, paint);
            c.restore();
        }

        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public void setAlpha(int a) { paint.setAlpha(a); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
