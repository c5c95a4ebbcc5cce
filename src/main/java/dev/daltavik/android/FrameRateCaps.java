/*
 * Derives the frame-rate lists the options menu offers from a Profile's pacing fields and the
 * screen's top refresh rate, and translates saved values between the "limit" list of caps and the
 * "target" list. For caps, paceCaps picks a base list, onScreen drops entries the screen cannot
 * show, and paceOffered combines the two; targets come from targetCaps and are snapped with
 * targetCap. Which list a profile uses is decided by limited, and migrateSaved with migrate
 * carries a saved value over when that decision changes. Everything is static and keeps no state.
 */
package dev.daltavik.android;

import java.util.regex.Pattern;

/**
 * The frame-rate caps and targets the options menu offers for a profile, and how saved
 * values carry over between the limit list and the target list.
 */
final class FrameRateCaps {

    private FrameRateCaps() {
    }

    /** Sentinel value for "the game picks its own frame rate". */
    static final int GAME_OWNED = -2;

    /** Every setting the options menu can offer. */
    static int[] menu() {
        // The same list rates returns for a top of 120 or more.
        return new int[]{GAME_OWNED, 120, 90, 0, 45, 40, 30, 20};
    }

    static boolean contains(int[] caps, int value) {
        for (int cap : caps) {
            if (cap == value) {
                return true;
            }
        }
        return false;
    }

    /** The caps a pace with this top rate can offer, game-owned first. */
    static int[] rates(int top) {
        // A top of 100 gets the 90 list; anything below 90 gets no cap above 60.
        if (top >= 120) {
            return new int[]{GAME_OWNED, 120, 90, 0, 45, 40, 30, 20};
        }
        if (top >= 90) {
            return new int[]{GAME_OWNED, 90, 0, 45, 40, 30, 20};
        }
        return new int[]{GAME_OWNED, 0, 45, 40, 30, 20};
    }

    /** Like {@link #rates(int)}, without the positive caps below the game's own minimum. */
    static int[] rates(int top, int hardFloor) {
        int[] rates = rates(top);
        // The lowest positive cap is 20, so a floor of 20 or less removes nothing.
        if (hardFloor <= 20) {
            return rates;
        }
        // Counts first, then fills, to size the array exactly; game-owned and 0 always stay. With
        // top 120 and floor 40 the result is {-2, 120, 90, 0, 45, 40}.
        int kept = 0;
        for (int cap : rates) {
            if (cap <= 0 || cap >= hardFloor) {
                kept++;
            }
        }
        int[] fenced = new int[kept];
        int out = 0;
        for (int cap : rates) {
            if (cap <= 0 || cap >= hardFloor) {
                fenced[out++] = cap;
            }
        }
        return fenced;
    }

    /** The profile uses the frame-pace limiter. */
    static boolean limited(Profile profile) {
        return profile != null && (profile.decoupled || profile.fpsLimit > 0
                || profile.optInPresentRate() || profile.ownedByDefault);
    }

    /** The earlier test of "limit", used to read values saved without a marker. */
    static boolean legacyLimited(Profile profile) {
        // The presentOnly branch needs all of fpsLimit 0, fpsLimitMax above 60 and not decoupled,
        // since && binds tighter than ||.
        return profile != null && (profile.decoupled || profile.fpsLimit > 0
                || profile.presentOnly && profile.fpsLimit == 0 && profile.fpsLimitMax > 60
                        && !profile.decoupled);
    }

    /** The game steps its frame count itself, and its limiter plan relies on neither a time
     *  ratio nor the clock. */
    static boolean steps(Profile profile) {
        // The commas around each name match whole comma-separated entries only.
        return profile != null && profile.steps && !profile.elapsedFrameStep
                && !profile.fpsLocker.contains(",time_ratio_f32,")
                && !profile.fpsLockerPlan.contains(",clock,-,1");
    }

    /** The profile opted into the present rate, or is owned by default. */
    static boolean ownedBefore(Profile profile) {
        return profile != null
                && (profile.optInPresentRate() || profile.ownedByDefault);
    }

    /** The default cap: 0 when offered, else 30, else the game's own. */
    static int defaultLimit(Profile profile) {
        // For example {-2, 0, 30, 20} gives 0, and {-2, 45, 40} has neither 0 nor 30, so it gives
        // GAME_OWNED.
        int[] modes = paceCaps(profile);
        if (contains(modes, 0)) {
            return 0;
        }
        if (contains(modes, 30)) {
            return 30;
        }
        return GAME_OWNED;
    }

    /** The top rate a paced profile can run at; 60 when none is known. */
    static int paceMax(Profile profile) {
        // A decoupled profile, or one with neither a positive fpsLimit nor the opt-in, gets 60
        // even when fpsLimitMax is set.
        return profile != null && !profile.decoupled
                && (profile.fpsLimit > 0 || profile.optInPresentRate())
                ? profile.fpsLimitMax : 60;
    }

    /**
     * The caps a profile can be paced at: its own modes when it lists any, a short list for
     * games that step their frames or lock to vsync, else the rates its top allows above its
     * minimum.
     */
    static int[] paceCaps(Profile profile) {
        if (profile != null && !profile.fpsModes.isEmpty()) {
            return profile.fpsModeCaps();
        }
        // A null profile fails both tests and gets rates(60, 20), that is {-2, 0, 45, 40, 30, 20}.
        if (steps(profile) || profile != null && profile.fpsLocker.contains(",vsync_u32,")) {
            return new int[]{GAME_OWNED, 0, 30, 20};
        }
        return rates(paceMax(profile), profile != null ? profile.fpsLimitMin : 20);
    }

    /** The highest rate the screen can show, never below 60. */
    static int screenMax(int fixedModeTop) {
        // A reported top of 0 or 50 still counts as 60.
        return Math.max(60, fixedModeTop);
    }

    /** Caps the current screen cannot honor are hidden from the menu. */
    static int[] onScreen(int[] caps, int fixedModeTop) {
        int screen = screenMax(fixedModeTop);
        int kept = 0;
        for (int cap : caps) {
            // Caps of 60 or less, including -2 and 0, are always kept; with a 90 Hz screen the
            // list from rates(120) loses only 120.
            if (cap <= 60 || cap <= screen) {
                kept++;
            }
        }
        int[] out = new int[kept];
        int i = 0;
        for (int cap : caps) {
            if (cap <= 60 || cap <= screen) {
                out[i++] = cap;
            }
        }
        return out;
    }

    /** The caps the menu offers for a profile on this screen. */
    static int[] paceOffered(Profile profile, int fixedModeTop) {
        return FrameRateCaps.onScreen(paceCaps(profile), fixedModeTop);
    }

    /** Whether the menu had to drop settings this screen cannot show. */
    static boolean hidesAbove(int[] caps, int fixedModeTop) {
        for (int cap : caps) {
            if (cap > screenMax(fixedModeTop)) {
                return true;
            }
        }
        return false;
    }

    static boolean above60(int[] caps) {
        for (int cap : caps) {
            if (cap > 60) {
                return true;
            }
        }
        return false;
    }

    /** A cap above what the screen shows drops to the screen's top, or to 0 on a 60 Hz screen. */
    static int onScreen(int cap, int fixedModeTop) {
        // With a 90 Hz screen a cap of 120 becomes 90, with a 60 Hz screen it becomes 0, and caps
        // up to 60 pass unchanged.
        if (cap > 60 && cap > screenMax(fixedModeTop)) {
            if (screenMax(fixedModeTop) > 60) {
                return screenMax(fixedModeTop);
            }
            cap = 0;
        }
        return cap;
    }

    /** The rate a cap limits to on this screen; 60 when it sets none. */
    static int limitRate(int cap, int fixedModeTop) {
        int shown = onScreen(cap, fixedModeTop);
        // GAME_OWNED and 0 both give 60; a cap of 120 on a 90 Hz screen gives 90.
        return shown > 0 ? shown : 60;
    }

    /** Every target the target menu can offer. */
    static int[] targetMenu() {
        return new int[]{0, 120, 90, 60, 45, 40, 30, 20, 15};
    }

    /**
     * The targets offered for a profile. A non-negative rate mask picks the rates up to 60
     * by their {@link #rateBit(int)}; a negative one offers 60, 30, 20 and 15, and 40 or 45
     * when the profile lists them. A profile with its own modes keeps only those.
     */
    static int[] targetCaps(Profile profile, int rateMask) {
        int[] menu = targetMenu();
        boolean[] offered = new boolean[menu.length];
        int kept = 0;
        for (int i = 0; i < menu.length; i++) {
            int rate = menu[i];
            // Target 0 is always offered, and 120 and 90 never are; both short-circuit before
            // rateBit, so a -1 bit is never shifted. A mask of 0b100100 offers {0, 60, 30}.
            boolean offer = rate == 0 || rate <= 60 && (rateMask >= 0
                    ? ((1 << rateBit(rate)) & rateMask) != 0
                    : rate == 60 || rate == 30 || rate == 20 || rate == 15
                            || (rate == 40 || rate == 45) && profile != null
                                    && ("," + profile.fpsRates + ",").contains("," + rate + ","));
            // A profile's own modes narrow only the positive targets, so 0 survives.
            if (offer && rate > 0 && profile != null && !profile.fpsModes.isEmpty()) {
                offer = ("," + profile.fpsModes + ",").contains("," + rate + ",");
            }
            if (offer) {
                offered[i] = true;
                kept++;
            }
        }
        int[] targets = new int[kept];
        int out = 0;
        for (int i = 0; i < menu.length; i++) {
            if (offered[i]) {
                targets[out++] = menu[i];
            }
        }
        return targets;
    }

    /** The highest offered target not above the requested one, else the lowest offered. */
    static int targetCap(int target, int[] caps) {
        // With caps {0, 60, 45, 30}, target 50 gives 45 and target 10 gives 30, the lowest; a
        // target of 0 or below is returned unchanged.
        if (target > 0) {
            int below = 0;
            int lowest = 0;
            for (int cap : caps) {
                if (cap > 0 && cap <= target && cap > below) {
                    below = cap;
                }
                if (cap > 0 && (lowest == 0 || cap < lowest)) {
                    lowest = cap;
                }
            }
            if (below > 0) {
                return below;
            }
            if (lowest > 0) {
                return lowest;
            }
        }
        return target;
    }

    /** The saved target, else -1 when the profile has its own target, else 60. */
    static int targetDefault(Profile profile, Integer saved) {
        if (saved != null) {
            return saved;
        }
        if (profile != null && profile.fpsTarget > 0) {
            return -1;
        }
        return 60;
    }

    /** Carries a saved value from the limit list to the target list or back; null drops it. */
    static Integer migrate(int value, boolean wasLimited, boolean isLimited) {
        // Staying in the same list keeps the value as it is.
        if (wasLimited == isLimited) {
            return value;
        }
        // Into the limit list: negative targets are dropped, 0 becomes GAME_OWNED, 60 and above
        // become 0, and the rest round down to 45, 40 or 30, with anything lower becoming 20, so
        // 50 gives 45 and 15 gives 20.
        if (isLimited) {
            if (value < 0) {
                return null;
            }
            if (value == 0) {
                return GAME_OWNED;
            }
            if (value >= 60) {
                return 0;
            }
            if (value >= 45) {
                return 45;
            }
            if (value >= 40) {
                return 40;
            }
            if (value >= 30) {
                return 30;
            }
            return 20;
        }
        // Into the target list: GAME_OWNED becomes 0 and positive caps below 60 are kept; 0, other
        // negatives and 60 or more become 60, so 45 stays 45 and 120 gives 60.
        if (value == GAME_OWNED) {
            return 0;
        }
        if (value != 0 && value < 60 && value >= 0) {
            return value;
        }
        return 60;
    }

    /** Whether a shared-preferences XML holds this int value under the key. */
    static boolean savedIn(String xml, String key, int value) {
        // The key is escaped the way an XML attribute stores it and then quoted, so its characters
        // match literally; a negative value's minus sign is literal in the pattern too.
        String escaped = key.replace("&", "&amp;").replace("\"", "&quot;");
        return xml != null && Pattern.compile("<int\\s+name=\"" + Pattern.quote(escaped)
                + "\"\\s+value=\"" + value + "\"\\s*/>").matcher(xml).find();
    }

    /** The list a profile's saved value belongs to. */
    static String list(Profile profile) {
        if (limited(profile)) {
            return "limit";
        }
        return "target";
    }

    /** The saved value moved to the profile's current list, or null when nothing changes. */
    static Saved migrateSaved(Profile profile, String marker, Integer cap) {
        // Nothing to do without a profile, or when the saved value is already marked for the
        // current list.
        if (profile == null || list(profile).equals(marker)) {
            return null;
        }
        if (cap == null) {
            // With no saved value, a marked entry is re-marked for the new list with no value, and
            // an unmarked one stays as it is.
            return marker == null ? null : new Saved(list(profile), null);
        }
        return new Saved(list(profile), migrate(cap,
                marker != null ? marker.equals("limit") : legacyLimited(profile), limited(profile)));
    }

    /** Snaps a cap to one the menu offers for this top rate. */
    static int normalize(int cap, int top) {
        // With top 90, a cap of 120 gives 90; with top 60, a cap of 90 gives 0; 50 gives 45, 10
        // gives 20, and 60 gives 0.
        if (cap == GAME_OWNED) {
            return GAME_OWNED;
        }
        if (top >= 120 && cap >= 120) {
            return 120;
        }
        if (top >= 90 && cap >= 90) {
            return 90;
        }
        if (cap > 0 && cap < 60) {
            if (cap >= 45) {
                return 45;
            }
            if (cap >= 40) {
                return 40;
            }
            if (cap >= 30) {
                return 30;
            }
            return 20;
        }
        return 0;
    }

    /** The bit a rate has in a rate mask, or -1 for a rate without one. */
    static int rateBit(int rate) {
        // Bits 0 to 5 stand for 15, 20, 30, 40, 45 and 60; targetCaps tests 1 shifted by this.
        if (rate == 15) {
            return 0;
        }
        if (rate == 20) {
            return 1;
        }
        if (rate == 30) {
            return 2;
        }
        if (rate == 40) {
            return 3;
        }
        if (rate == 45) {
            return 4;
        }
        if (rate == 60) {
            return 5;
        }
        return -1;
    }

    /** A saved value with the list it belongs to. */
    static final class Saved {
        /**
         * "limit" or "target", as returned by list; cap is null when the value was dropped.
         */
        final String marker;
        final Integer cap;

        Saved(String marker, Integer cap) {
            this.marker = marker;
            this.cap = cap;
        }
    }
}
