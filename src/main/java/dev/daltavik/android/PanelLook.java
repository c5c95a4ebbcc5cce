package dev.daltavik.android;

/** The in-game panel's three sizes (small, normal, large) for its rows and its text. */
final class PanelLook {
    private static final float[] ROW_DP = {44f, 52f, 60f};
    private static final float[] TEXT_SCALE = {0.9f, 1f, 1.15f};

    private PanelLook() {}

    /** A stored size, kept within 0..2. */
    static int of(int size) {
        return Math.max(0, Math.min(2, size));
    }

    /** A row's height in pixels for the size. */
    static int rowPx(int size, float density) {
        return Math.round(ROW_DP[of(size)] * density);
    }

    static float textScale(int size) {
        return TEXT_SCALE[of(size)];
    }
}
