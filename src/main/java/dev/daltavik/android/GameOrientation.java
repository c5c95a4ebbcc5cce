package dev.daltavik.android;

/** Whether the game is held in landscape on this screen. */
final class GameOrientation {
    /** From this smallest width on, a screen is a tablet's and turns freely. */
    static final int TABLET_DP = 600;

    private GameOrientation() {}

    /** A phone-sized screen is fixed to landscape unless the user lets the game rotate. */
    static boolean fixedLandscape(int widthPx, int heightPx, float density, boolean auto) {
        if (auto) return false;
        float d = density > 0 ? density : 1f;
        return Math.min(widthPx, heightPx) / d < TABLET_DP;
    }
}
