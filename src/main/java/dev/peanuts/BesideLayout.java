package dev.peanuts;

import java.util.Locale;

/**
 * The two-panel "beside" geometry, as pure integer math. A layout is an
 * int[8] {x0, y0, w0, h0, x1, y1, w1, h1}: panel 0 holds the 16:9 game,
 * panel 1 the companion page.
 */
final class BesideLayout {

    /** Smallest panel edge, as a fraction of the smaller screen edge. */
    static final double MIN = 0.2;
    /** Aspect (w/h) of the 16:9 game panel. */
    static final double GAME = 16.0 / 9.0;
    /** Aspect (w/h) the companion page prefers. */
    static final double PAGE = 1.1481481481481481;

    private BesideLayout() {}

    /** The better of the side-by-side and stacked layouts for the screen. */
    static int[] auto(int avail, int height) {
        // Ties go to the side-by-side layout, because side is scored first and the comparison is
        // >=.
        int[] side = side(avail, height);
        int[] stack = stack(avail, height);
        return score(side) >= score(stack) ? side : stack;
    }

    /** Game on the left, 16:9 and centered vertically; the page takes the
     *  rest of the width at full height. */
    static int[] side(int avail, int height) {
        // Pick the tallest h at which a 16:9 game plus a PAGE-shaped page both fit in avail:
        // h*(GAME+PAGE) <= avail. For example, avail 2000 gives floor(2000/2.9259) = 683, and a
        // height of 600 caps it at 600.
        int h = (int) Math.min(height, Math.floor(avail / (PAGE + GAME)));
        // Rounding can make frame one pixel over h*GAME. For example, h 683 gives frame 1214 and
        // leaves the page 786 wide.
        int frame = (int) Math.round(h * GAME);
        int top = (height - h) / 2;
        return new int[]{0, top, frame, h, frame, 0, avail - frame, height};
    }

    /** Game on top at full width, the page below it in the remaining height. */
    static int[] stack(int avail, int height) {
        int w = avail;
        // The game is only shortened when the screen is too short for full-width 16:9. The page
        // height can then be 0.
        int h = (int) Math.min(height, Math.round(w / GAME));
        return new int[]{0, 0, w, h, 0, h, w, height - h};
    }

    static double score(int[] r) {
        // Game area times the area of the largest PAGE-shaped box that fits
        // in the page panel.
        double w = Math.min(r[6], r[7] * PAGE);
        // Negative sizes count as zero area, so a degenerate panel cannot flip the product's sign.
        return Math.max(0.0, (double) r[2] * r[3]) * Math.max(0.0, w * (w / PAGE));
    }

    /** The largest centered 16:9 game rect inside the box {x, y, w, h}. */
    static int[] fitGame(int px, int py, int w, int h) {
        int gw = (int) Math.min(w, Math.round(h * GAME));
        int gh = (int) Math.min(h, Math.round(gw / GAME));
        return new int[]{px + (w - gw) / 2, py + (h - gh) / 2, gw, gh};
    }

    /** Exchanges the panels: the game fits itself, centered, into the page's
     *  old box, and the page takes the game's old box. */
    static int[] swap(int[] r) {
        // The page gets the game's old 16:9 box as it is, without refitting it to PAGE.
        int[] game = fitGame(r[4], r[5], r[6], r[7]);
        return new int[]{
                game[0], game[1], game[2], game[3],
                r[0], r[1], r[2], r[3]};
    }

    /** Translates the panel starting at index which (0 or 4) by (x, y),
     *  clamped inside the screen; the size stays. */
    static int[] moved(int[] r, int which, int x, int y, int width, int height) {
        int[] rect = r.clone();
        // The upper bound is the screen width minus the panel's own width at which+2. A panel
        // wider than the screen is pinned to 0 by clamp.
        rect[which] = clamp(r[which] + x, 0, width - r[which + 2]);
        rect[which + 1] = clamp(r[which + 1] + y, 0, height - r[which + 3]);
        return rect;
    }

    /** Drags the far corner of the panel starting at index which (0 or 4) to
     *  (x, y), keeping at least the minimum size and staying on screen. The
     *  game panel keeps its 16:9 aspect. */
    static int[] resized(int[] r, int which, int x, int y, int width, int height) {
        int[] rect = r.clone();
        int ox = r[which];
        int oy = r[which + 1];
        // Minimum edge in pixels. For example, a 1920x1080 screen gives round(216.0) = 216.
        int m = (int) Math.round(Math.min(width, height) * MIN);
        int mw = width - ox;
        int w = clamp(x - ox, which == 0 ? (int) Math.round(m * GAME) : m, mw);
        int h = clamp(y - oy, m, height - oy);
        // Game panel: fit 16:9 inside the dragged box, narrowing to the
        // screen edge if the fitted width overflows it.
        if (which == 0) {
            // Fit height to width first, then recompute width from that height. Rounding can push
            // w one pixel past mw, which the check below catches.
            h = (int) Math.min(h, Math.round(w / GAME));
            w = (int) Math.round(h * GAME);
            if (w > mw) {
                w = mw;
                h = (int) Math.round(w / GAME);
            }
        }
        rect[which + 2] = w;
        rect[which + 3] = h;
        return rect;
    }

    /** "x0,y0,w0,h0,x1,y1,w1,h1" as fractions of the screen width/height. */
    static String save(int[] r, int width, int height) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i > 0) b.append(',');
            b.append(String.format(Locale.ROOT, "%.4f",
                    r[i] / (double) (i % 2 == 0 ? width : height)));
        }
        return b.toString();
    }

    /** The reverse of save(): null on anything that is not eight fractions
     *  in [0, 1] giving panels of at least the minimum size on screen. */
    static int[] load(String stored, int width, int height) {
        if (stored == null || width <= 0 || height <= 0) return null;
        String[] parts = stored.split(",");
        if (parts.length != 8) return null;
        int[] out = new int[8];
        for (int i = 0; i < 8; i++) {
            try {
                double fr = Double.parseDouble(parts[i]);
                if (!(fr >= 0 && fr <= 1)) return null;
                out[i] = (int) Math.round(fr * (i % 2 == 0 ? width : height));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Allow a couple of pixels of rounding slack below the minimum size
        // and one pixel past the screen edge.
        int m = (int) Math.round(Math.min(width, height) * MIN) - 2;
        for (int i = 0; i < 8; i += 4) {
            if (out[i + 2] < m || out[i + 3] < m) return null;
            if (out[i] + out[i + 2] > width + 1 || out[i + 1] + out[i + 3] > height + 1) return null;
        }
        return out;
    }

    /** The panel size in 40 dp tiles, as "WxH". */
    static String shape(int pw, int ph, float density) {
        // A density of zero or less is treated as 1, which also avoids dividing by zero.
        float d = density > 0 ? density : 1.0f;
        return Math.round(pw / d / 40.0f) + "x" + Math.round(ph / d / 40.0f);
    }

    private static int clamp(int v, int lo, int hi) {
        // When hi < lo (a panel bigger than the screen), hi is raised to lo, so the result is lo
        // and never negative.
        return Math.max(lo, Math.min(Math.max(lo, hi), v));
    }
}
