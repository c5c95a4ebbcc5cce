package dev.daltavik.android;

/** The screen's own proportions as a picture aspect ratio. */
final class ScreenShape {
    /** How far from 16:9 a shape still counts as 16:9. */
    static final double TOLERANCE = 0.02;

    private ScreenShape() {}

    /**
     * "W:H" in lowest terms, the long side first when the game is held in landscape; null for a
     * shape within TOLERANCE of 16:9 (nothing to pass) or an empty window.
     */
    static String ratio(int w, int h, boolean landscape) {
        if (w <= 0 || h <= 0) return null;
        if (landscape && h > w) {
            int t = w;
            w = h;
            h = t;
        }
        double r = (double) Math.max(w, h) / Math.min(w, h);
        if (Math.abs(r - 16.0 / 9.0) / (16.0 / 9.0) <= TOLERANCE) return null;
        int g = gcd(w, h);
        return w / g + ":" + h / g;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
