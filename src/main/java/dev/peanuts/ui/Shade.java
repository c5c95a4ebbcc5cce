package dev.peanuts.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;

/**
 * Bitmap helpers for cover art: decoding at a reduced size, blurring, WCAG contrast and the
 * least blend toward a colour that keeps text readable.
 */
final class Shade {

    // Longest side the art is reduced to before its contrast is measured.
    private static final int SAMPLE = 48;

    // The contrast ratio text needs against the art.
    static final double QUIET = 4.6;

    private Shade() {}

    /** A file decoded with its long side reduced by powers of two toward {@code sample}, or null. */
    static Bitmap read(File file, int sample) {
        if (file == null || !file.isFile()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Halves until one more halving would drop under sample. A 1000 px side with sample 48
        // stops at 16, about 62 px, leaving the long side between sample and twice it.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= sample)
            options.inSampleSize *= 2;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /** The art scaled down to at most {@code limit} px on its long side. */
    static Bitmap fit(Bitmap art, int limit) {
        int w = art.getWidth(), h = art.getHeight();
        int side = Math.max(w, h);
        // Returns the same bitmap, not a copy, when it already fits.
        if (side <= limit) return art;
        float to = limit, from = side;
        return Bitmap.createScaledBitmap(art, Math.max(1, Math.round(w * to / from)), Math.max(1, Math.round(h * to / from)), true);
    }

    /** The art fitted to {@code size} px on its long side and box-blurred with {@code radius}. */
    static Bitmap blurred(Bitmap art, int size, int radius) {
        // The mutable ARGB_8888 copy lets setPixels write without touching the caller's bitmap.
        // The output alpha is always opaque.
        Bitmap small = fit(art, size).copy(Bitmap.Config.ARGB_8888, true);
        int w = small.getWidth(), h = small.getHeight();
        int[] a = new int[w * h], b = new int[w * h];
        small.getPixels(a, 0, w, 0, 0, w, h);
        // Three passes of a box blur approximate a gaussian.
        for (int pass = 0; pass < 3; pass++) {
            box(a, b, w, h, radius, true);
            box(b, a, w, h, radius, false);
        }
        small.setPixels(a, 0, w, 0, 0, w, h);
        return small;
    }

    private static void box(int[] from, int[] to, int w, int h, int r, boolean horizontal) {
        int major = horizontal ? h : w, minor = horizontal ? w : h;
        // A running sum over a 2r+1 window, with edge pixels repeated. r = 0 copies the pixels and
        // makes them opaque.
        int span = r * 2 + 1;
        for (int line = 0; line < major; line++) {
            int red = 0, green = 0, blue = 0;
            for (int k = -r; k <= r; k++) {
                int c = from[at(line, Math.min(minor - 1, Math.max(0, k)), w, horizontal)];
                red += c >> 16 & 0xFF;
                green += c >> 8 & 0xFF;
                blue += c & 0xFF;
            }
            for (int along = 0; along < minor; along++) {
                int at = at(line, along, w, horizontal);
                to[at] = 0xFF000000 | (red / span) << 16 | (green / span) << 8 | (blue / span);
                // Slides the window one step: the pixel entering at along+r+1 is added and the
                // pixel at along-r leaves.
                int plus = from[at(line, Math.min(minor - 1, along + r + 1), w, horizontal)];
                int minus = from[at(line, Math.max(0, along - r), w, horizontal)];
                red += (plus >> 16 & 0xFF) - (minus >> 16 & 0xFF);
                green += (plus >> 8 & 0xFF) - (minus >> 8 & 0xFF);
                blue += (plus & 0xFF) - (minus & 0xFF);
            }
        }
    }

    /**
     * The least share of {@code mine}, in steps of 0.01 from 0 to 0.95, that blended over every
     * pixel of the art gives at least {@link #QUIET} contrast against {@code ground}; 0.95 when
     * none does.
     */
    static float least(Bitmap art, int mine, int ground) {
        Bitmap small = fit(art, SAMPLE);
        int w = small.getWidth(), h = small.getHeight();
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int percent = 0;
        scan:
        while (percent <= 0x5F) {
            float as = percent / 100f;
            for (int c : pixels)
                if (contrast(blend(c, mine, as), ground) < QUIET) { percent++; continue scan; }
            return as;
        }
        return 0.95f;
    }

    /** The same as {@link #least(Bitmap, int, int)} for one flat colour instead of the art. */
    static float least(int mine, int accent, int ground) {
        for (int percent = 0; percent <= 0x5F; percent++) {
            float as = percent / 100f;
            if (contrast(blend(mine, accent, as), ground) >= QUIET) return as;
        }
        return 0.95f;
    }

    /** {@code from} moved {@code as} of the way to {@code to}, opaque. */
    static int blend(int from, int to, float as) {
        float inverse = 1 - as;
        // The alpha of both colours is ignored. Black halfway to white gives 128 in each channel.
        int r = Math.round((from >> 16 & 0xFF) * inverse + (to >> 16 & 0xFF) * as);
        int g = Math.round((from >> 8 & 0xFF) * inverse + (to >> 8 & 0xFF) * as);
        int b = Math.round((from & 0xFF) * inverse + (to & 0xFF) * as);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** WCAG contrast ratio, 1 to 21. */
    static double contrast(int a, int b) {
        double La = lum(a), lb = lum(b);
        // White against black gives (1 + 0.05) / (0 + 0.05) = 21.
        return (Math.max(La, lb) + 0.05) / (Math.min(La, lb) + 0.05);
    }

    private static double lum(int c) {
        return lin(c >> 16 & 0xFF) * 0.2126 + lin(c >> 8 & 0xFF) * 0.7152 + lin(c & 0xFF) * 0.0722;
    }

    private static double lin(int channel) {
        double c = channel / 255.0;
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /** {@code art} center-cropped to fill {@code box}. */
    static void cover(Canvas canvas, Bitmap art, RectF box, Paint paint) {
        float w = art.getWidth(), h = art.getHeight();
        // The larger scale makes the box fully covered. A 400×200 art in a 100×100 box keeps the
        // source rectangle (100, 0, 300, 200).
        float k = Math.max(box.width() / w, box.height() / h);
        float keepW = box.width() / k, keepH = box.height() / k;
        canvas.drawBitmap(art, new Rect(Math.round((w - keepW) / 2f), Math.round((h - keepH) / 2f),
                Math.round((w + keepW) / 2f), Math.round((h + keepH) / 2f)), box, paint);
    }

    private static int at(int major, int minor, int w, boolean horizontal) {
        return horizontal ? major * w + minor : minor * w + major;
    }
}
