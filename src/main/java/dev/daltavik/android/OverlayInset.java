package dev.daltavik.android;

/**
 * How far a corner overlay sits from a rounded display corner and a cutout. A corner of radius r
 * keeps a square of r(1 - 1/√2) clear along each edge; a cutout's safe inset counts when larger.
 */
final class OverlayInset {
    private OverlayInset() {}

    /** {left, top} for the top-left corner. */
    static int[] topLeft(int radius, int left, int top) {
        int clear = clear(radius);
        return new int[] {Math.max(clear, left), Math.max(clear, top)};
    }

    /** {right, top} for the top-right corner. */
    static int[] topRight(int radius, int right, int top) {
        int clear = clear(radius);
        return new int[] {Math.max(clear, right), Math.max(clear, top)};
    }

    private static int clear(int radius) {
        return (int) Math.ceil(radius * (1 - Math.sqrt(0.5)));
    }
}
