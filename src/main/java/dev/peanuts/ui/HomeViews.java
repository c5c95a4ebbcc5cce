package dev.peanuts.ui;

import dev.peanuts.launch.PlayLedger;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The start view's layout rules and texts, as plain numbers and words. */

final class HomeViews {

    /**
     * KEYS, NAMES and ICONS are parallel arrays indexed by the style constants below, so their
     * order must follow GRID to COVERS and their length must equal COUNT.
     */
    static final String[] KEYS = {"grid", "row", "compact", "carousel", "covers"};
    static final String[] NAMES = {"Grid", "Row", "Compact", "Carousel", "Covers"};
    static final String[] ICONS = {"library", "view_row", "list", "view_carousel", "view_covers"};
    static final int GRID = 0, ROW = 1, COMPACT = 2, CAROUSEL = 3, COVERS = 4, COUNT = 5,
            ABOVE = 148;

    private HomeViews() {
    }

    /**
     * The key match is case-sensitive. A null or unknown key falls back to GRID.
     */
    static int of(String key) {
        if (key != null) {
            for (int i = 0; i < COUNT; i++) if (KEYS[i].equals(key)) return i;
        }
        return GRID;
    }

    /**
     * A style out of range is clamped to GRID first, so cycling from a bad value lands on ROW.
     * COVERS wraps to GRID.
     */
    static int next(int style) {
        return (clamp(style) + 1) % COUNT;
    }

    /**
     * Width breakpoints are 540 and 700. For example, w = 600 gives 3 columns for Grid, 5 for
     * Covers and 2 for Compact.
     */
    static int columns(int style, int w) {
        switch (clamp(style)) {
            case ROW: return 1;
            case CAROUSEL: return 1;
            case COMPACT: return w >= 540 ? 2 : 1;
            case COVERS:
                return w >= 700 ? 6 : w >= 540 ? 5 : 4;
            default:
                return w >= 700 ? 4 : w >= 540 ? 3 : 2;
        }
    }

    /** Whether the wide views get a split layout: only outside search and the wide mode, never
     *  for the shelf views, and only on large screens. */
    static boolean split(int style, boolean search, boolean wide, int w, int h) {
        return !search && !wide && !shelf(style) && w >= 840 && h >= 560;
    }

    static boolean zooms(int style) {
        return clamp(style) == GRID || clamp(style) == COVERS;
    }

    /** Grid and Covers intensity: 0 = that view's own widths; +-1 = one column. Clamped so a
     *  stored prefs value can never starve a view to zero columns or spread it past a screen. */
    static int columns(int style, int w, int dir) {
        int own = columns(style, w);
        if (!zooms(style)) return own;
        boolean covers = clamp(style) == COVERS;
        int floor = covers ? 3 : 2;
        // For example, Covers at w = 600 has its own 5 columns, a cap of 7 and a floor of 3, so
        // dir = +4 still gives 7. Grid at w = 400 with dir = -1 gives 1, which is raised to 2.
        int cap = covers ? (w >= 700 ? 10 : w < 540 ? 6 : 7) : (w >= 700 ? 7 : w >= 540 ? 5 : 4);
        return Math.max(floor, Math.min(cap, own + dir));
    }

    /** Size of the focused cover: a fixed share of the width when pinned, else limited by the
     *  height left below the chrome. */
    static int bigCover(int style, int width, int height, boolean compactPinned, int safeBottom) {
        // The style is compared without clamping, so only exactly CAROUSEL gets the larger share.
        if (compactPinned) return Math.round(width * (style == CAROUSEL ? 0.80f : 0.77f));
        // fit can be small or negative on short screens. The 96 floor wins even over fit. For
        // example, width 1000, height 400 and safeBottom 24 give fit 228 and share 310, so the
        // result is 228.
        int fit = height - ABOVE - safeBottom;
        return Math.max(96, Math.min(Math.round(width * (style == CAROUSEL ? 0.30f : 0.31f)), fit));
    }

    /**
     * panelLimited is a floor that wins even when it is larger than goodFrame.
     */
    static int stageCover(int planner, int goodFrame, int panelLimited) {
        return Math.max(panelLimited, Math.min(goodFrame, planner));
    }

    static int smallCover(int style, int width) {
        return Math.round(width * (style == CAROUSEL ? 0.69f : 0.67f));
    }

    /** Interpolates from the centre size to the neighbour size by distance from the centre. */
    static float size(float pos, float centre, float neighbour) {
        // Beyond one step from the centre the size stays at the neighbour size.
        float m = Math.min(1f, Math.abs(pos));
        return centre + (neighbour - centre) * m;
    }

    /** Horizontal offset of a carousel item: the first step spans half the centre and half a
     *  neighbour plus the gap, later steps a neighbour plus the gap. */
    static float carouselX(float pos, float uiH, float cover, float gap) {
        float d = Math.abs(pos);
        float centre = (uiH + cover) / 2f + gap;
        // For example, uiH 200, cover 120 and gap 10 give a first step of 170. Then pos 2 maps to
        // 170 + 130 = 300, and pos -0.5 maps to -85.
        if (d <= 1f) return pos * centre;
        return Math.signum(pos) * (centre + (d - 1f) * (cover + gap));
    }

    /** Index to settle on after a fling: projected by velocity, and a fast fling that would stay
     *  put moves one step in its direction. */
    static int settle(float pos, float velocity, int n) {
        if (n <= 0) return 0;
        int from = Math.round(pos);
        // Velocity projects 0.12 position units. For example, pos 3.2 with velocity 5 gives 3.8,
        // which settles on 4.
        int to = Math.round(pos + velocity * 0.12f);
        // For example, pos 3.0 with velocity 2 projects to 3.24, which rounds back to 3. It still
        // moves to 4 because 2 > 1.2.
        if (to == from && Math.abs(velocity) > 1.2f) to += velocity > 0 ? 1 : -1;
        return Math.max(0, Math.min(n - 1, to));
    }

    /** Case-insensitive index of a name; 0 when absent or unknown. */
    static int indexOf(List<String> names, String lastN) {
        // A list with no match, including an empty list, also answers 0.
        if (lastN == null) return 0;
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(lastN)) return i;
        }
        return 0;
    }

    /** The "last played" line in whole days, falling back to a date after a week. */
    static String played(long lastPlayedMs, long nowMs) {
        if (lastPlayedMs <= 0) return "Not played";
        Calendar played = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        played.setTimeInMillis(lastPlayedMs);
        now.setTimeInMillis(nowMs);
        int days = days(played, now);
        // A last-played time in the future counts as today.
        if (days <= 0) return "Played today";
        if (days == 1) return "Played yesterday";
        if (days < 7) return "Played " + days + " days ago";
        return "Played on "
                + java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
                        .format(new Date(lastPlayedMs));
    }

    /** Whole calendar days between two times, anchored at noon and rounded so that
     *  23h and 25h days still count as one day. */
    private static int days(Calendar a, Calendar b) {
        // Clones keep the caller's calendars unchanged. Both are moved to noon, so a
        // daylight-saving shift near midnight cannot push either time into a neighbouring day.
        Calendar x = (Calendar) a.clone(), y = (Calendar) b.clone();
        for (Calendar c : new Calendar[]{x, y}) {
            c.set(Calendar.HOUR_OF_DAY, 12);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        // For example, two noons spanning a 23-hour day give 0.958 days, which rounds to 1.
        return (int) Math.round((y.getTimeInMillis() - x.getTimeInMillis()) / 86_400_000d);
    }

    static String playShort(long ms) {
        return ms <= 0 ? "Not played" : PlayLedger.text(ms);
    }

    /** Cells of the play line: total played with its label, then last time with its label. */
    static String[] playLine(long games, long lastMs) {
        // There are always four cells, so callers can index them at fixed positions.
        if (games <= 0) return new String[]{"", "", "", ""};
        String last = lastMs > 0 ? PlayLedger.text(lastMs) : "";
        return new String[]{PlayLedger.text(games), " played",
                last, lastMs > 0 ? " last time" : ""};
    }

    /** Label text size from the small cover's width; tiny covers hide the label. */
    static float tapeText(float smallWidthMt) {
        if (smallWidthMt < 72f) return 0f;
        // Sizes clamp to between 9 and 12. Width 100 gives 7.5, raised to 9. Width 200 gives 15,
        // capped at 12. Widths below 72 hide the label.
        return Math.max(9f, Math.min(12f, smallWidthMt * 0.075f));
    }

    static int below(int style, boolean ledger) {
        if (ledger) return 62;
        // style is not clamped here, so an out-of-range value gets the non-carousel height.
        return style == CAROUSEL ? 88 : 54;
    }

    static int clamp(int style) {
        return style >= 0 && style < COUNT ? style : GRID;
    }

    /** Shows the dock only on narrow screens with more items than the rail holds. */
    static boolean dock(int rail, int n, int vw) {
        return vw < 600 && n > rail;
    }

    /** Row placement: the focused cover sits flush-left, following covers step by their
     *  own width plus the gap. */
    static float rowX(float pos, float cover, float ui, float gap) {
        // At pos 1 this branch and the next both give cover + gap, so the placement has no jump
        // there.
        if (pos >= 1f) return cover + gap + (pos - 1f) * (ui + gap);
        if (pos >= 0f) return pos * (cover + gap);
        return pos * (ui + gap);
    }

    static boolean shelf(int style) {
        return style == ROW || style == CAROUSEL;
    }
}
