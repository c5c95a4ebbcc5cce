package dev.peanuts.ui;

/**
 * The home filter strip's pure core — which chips exist and where arrow-key cycling lands.
 * The strip only shows when it has something to select: a game building, or at least two
 * other kinds of games present.
 */
final class HomeFilters {

    static final int ALL = 0, BUILDING = 1, READY = 2, BUILD = 3, NO_PROFILE = 4;

    private HomeFilters() { }

    /** Which chips render, indexed by the constants above. */
    static boolean[] chips(int building, int ready, int build, int noProfile) {
        boolean[] s = new boolean[5];
        // No chips when nothing is building and fewer than two other kinds have games; e.g.
        // (0,3,0,0) gives none, (1,0,0,0) gives ALL and BUILDING.
        if (building == 0 && (ready > 0 ? 1 : 0) + (build > 0 ? 1 : 0) + (noProfile > 0 ? 1 : 0) < 2) {
            return s;
        }
        s[ALL] = true;
        s[BUILDING] = building > 0;
        s[READY] = ready > 0;
        s[BUILD] = build > 0;
        s[NO_PROFILE] = noProfile > 0;
        return s;
    }

    /** A persisted selection whose chip no longer exists resets to ALL. */
    static int shown(int sel, boolean[] chips) {
        return sel < 0 || sel >= chips.length || !chips[sel] ? ALL : sel;
    }

    /** Arrow cycling: the next existing chip from [cur], stride [dir], with wrap; if no other
     * chip exists, [cur] stays. */
    static int step(int cur, boolean[] chips, int dir) {
        int n = chips.length;
        for (int k = 1; k < n; k++) {
            // The double modulo keeps negative strides in range: cur 0, dir -1, n 5 gives index 4;
            // k stops short of n, so cur itself is never the answer.
            int i = ((cur + dir * k) % n + n) % n;
            if (chips[i]) return i;
        }
        return cur;
    }
}
