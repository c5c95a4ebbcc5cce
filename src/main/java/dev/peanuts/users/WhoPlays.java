package dev.peanuts.users;

import java.util.List;

/**
 * The rules for picking a user to play as.
 *
 * <p>It knows nothing about Android.
 */
public final class WhoPlays {

    /** Asked once when a game starts. */
    public static final int ASK = 0;
    /** Never asked. */
    public static final int DONT_ASK = 1;

    /** The intent extra that carries the user. */
    public static final String EXTRA = "dev.peanuts.user";

    private WhoPlays() {}

    /**
     * What to do about a game about to start.
     *
     * @param uids the users on this device
     * @param defaultUid the one to use with one user, or if nobody is picked
     * @param whoMode {@link #ASK} or {@link #DONT_ASK}
     * @param always the user to use for this game regardless, or null
     * @param last the user who played this game last, or null
     * @param frontend the start comes from a frontend
     */
    public static Decision decide(List<String> uids, String defaultUid, int whoMode,
                                  String always, String last, boolean frontend) {
        // The default user counts only while it is on the device; otherwise the first user is
        // used. With no users at all, defaultUid is returned as given.
        String fallback = uids.contains(defaultUid) || uids.isEmpty() ? defaultUid : uids.get(0);

        // With zero or one user there is never a question.
        if (uids.size() < 2) return new Decision(false, fallback);

        // A per-game choice wins over the mode, for every start, but only while that user still
        // exists; a removed user falls through to the rules below.
        if (always != null && uids.contains(always)) return new Decision(false, always);

        // Only starts from a frontend are asked about.
        if (!frontend) return new Decision(false, fallback);
        if (whoMode == DONT_ASK) return new Decision(false, fallback);

        // Ask, with last time's user preselected.
        return new Decision(true, last != null && uids.contains(last) ? last : fallback);
    }

    /**
     * What to do when the app itself is opened: ask only with several users and the mode set to
     * {@link #ASK}.
     */
    public static Decision atAppStart(List<String> uids, String defaultUid, int whoMode) {
        String fallback = uids.contains(defaultUid) || uids.isEmpty() ? defaultUid : uids.get(0);
        return new Decision(uids.size() > 1 && whoMode == ASK, fallback);
    }

    /** The uid from an intent if it is well formed, else the fallback. */
    public static String uid(String fromIntent, String fallback) {
        // Exactly 32 lowercase hex characters; uppercase, other lengths or null give the fallback.
        return fromIntent != null && fromIntent.matches("[0-9a-f]{32}") ? fromIntent : fallback;
    }

    /**
     * A question to ask, or a user to start as, and the user to preselect.
     */
    public static final class Decision {
        /** Show the chooser instead of starting. */
        public final boolean ask;
        /** The user to use if not chosen, or whose card is preselected when asking. */
        public final String uid;

        Decision(boolean ask, String uid) {
            this.ask = ask;
            this.uid = uid;
        }
    }
}
