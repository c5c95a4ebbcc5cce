package dev.peanuts.launch;

/** Pure layout and colour helpers for {@code GameShortcuts}' art. */
final class ShortcutArt {
    private ShortcutArt() {}

    /** Artwork spans two-thirds of the foreground canvas. */
    static int shown(int size) {
        // Integer math: 432 gives 288, and 100 gives 66.
        return size * 2 / 3;
    }

    /** Centered art rectangle keeping the source's aspect; its longer side spans {@link #shown}. */
    static int[] fit(int sourceWidth, int sourceHeight, int size) {
        int span = shown(size);
        // Unknown dimensions give a centred square. At 432 px that is (72, 72)-(360, 360).
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            int edge = (size - span) / 2;
            int far = (size + span) / 2;
            return new int[] {edge, edge, far, far};
        }
        int w = sourceWidth >= sourceHeight
                ? span
                : Math.max(1, (int) Math.round(span * (double) sourceWidth / sourceHeight));
        int h = sourceHeight >= sourceWidth
                ? span
                : Math.max(1, (int) Math.round(span * (double) sourceHeight / sourceWidth));
        int x = (size - w) / 2;
        int y = (size - h) / 2;
        return new int[] {x, y, x + w, y + h};
    }

    /** Alpha-weighted opaque RGB average of ARGB pixels; dark grey when nothing is covered. */
    static int average(int[] argb) {
        long r = 0;
        long g = 0;
        long b = 0;
        long weight = 0;
        if (argb != null) {
            for (int color : argb) {
                // >>> gives the alpha as 0..255. Weighting by it stops transparent pixels from
                // pulling the average toward black.
                long coverage = color >>> 24;
                r += ((color >> 16) & 0xff) * coverage;
                g += ((color >> 8) & 0xff) * coverage;
                b += (color & 0xff) * coverage;
                weight += coverage;
            }
        }
        // A null array or a fully transparent image gives opaque dark grey.
        if (weight == 0) return 0xff202020;
        // Each average is at most 255, so it fits its byte, and the alpha is forced to opaque.
        return 0xff000000
                | (((int) (r / weight)) << 16)
                | (((int) (g / weight)) << 8)
                | (int) (b / weight);
    }
}
