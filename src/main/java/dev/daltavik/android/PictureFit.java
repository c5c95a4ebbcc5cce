package dev.daltavik.android;

/** The picture size in percent of the largest picture that fits the screen. */
final class PictureFit {
    static final int MIN = 50;
    static final int MAX = 100;

    private PictureFit() {}

    /** A size clamped to MIN..MAX; 100 draws the full picture. */
    static int size(int percent) {
        return Math.max(MIN, Math.min(MAX, percent));
    }
}
