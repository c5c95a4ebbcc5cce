package dev.peanuts.setup;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The setup wizard's book-keeping, with no Android in it: which step comes next, which steps are done or
 * put off, and how far along the wizard is.
 */
public final class SetupSteps
{
    private SetupSteps () {}

    /** The wizard's pages, in the order they arrive. */
    public enum Step
    {
        /**
         * Declaration order is used through ordinal() in crack and further. It matches ORDER, so
         * reordering one means reordering the other.
         */
        WELCOME  ("welcome", "peanut"),
        ACCESS   ("access", "lock"),
        KEYS     ("keys", "key"),
        FIRMWARE ("firmware", "driver"),
        GAMES    ("games", "folder"),
        DONE     ("done", "peanut");

        /**
         * Looked up by of(); two steps sharing a key would make the later one unreachable.
         */
        public final String key;     // the step's stored name
        public final String icon;    // name of the step's icon
        Step (String key, String icon)
        {
            this.key  = key;
            this.icon = icon;
        }
    }

    /** Everything the decisions need. */
    public static final class State
    {
        public boolean access;
        public int     addonFolders;
        public boolean keys;
        public boolean keysLater;
        public boolean firmware;
        public boolean firmwareLater;
        public int     gameFolders;
        /**
         * New state counts as having reached only the first page.
         */
        public Step    furthest = Step.WELCOME;
    }

    /** The full set of steps, in order. */
    public static final List<Step> ORDER = Collections.unmodifiableList
        (Arrays.asList (Step.WELCOME, Step.ACCESS, Step.KEYS, Step.FIRMWARE, Step.GAMES, Step.DONE));

    /** The steps that earn a number, in the order they appear. */
    public static final List<Step> COUNTED = Collections.unmodifiableList
        (Arrays.asList (Step.ACCESS, Step.KEYS, Step.FIRMWARE, Step.GAMES));

    /** True once a step's job is done. */
    public static boolean done (Step step, State state)
    {
        switch (step)
        {
            case ACCESS:   return state.access;
            case KEYS:     return state.keys;
            case FIRMWARE: return state.firmware;
            case GAMES:    return state.gameFolders > 0;
            // WELCOME and DONE are never done.
            default:       return false;
        }
    }

    /** True if a step is not done and was put off for later. */
    public static boolean left (Step step, State state)
    {
        // A done step is never reported as put off, even if its later flag is still set.
        if (done (step, state))
            return false;
        switch (step)
        {
            // Only KEYS and FIRMWARE can be put off, the same two that optional() names.
            case KEYS:     return state.keysLater;
            case FIRMWARE: return state.firmwareLater;
            default:       return false;
        }
    }

    /** True for the steps that may be put off. */
    public static boolean optional (Step step)
    {
        return step == Step.KEYS || step == Step.FIRMWARE;
    }

    /** First counted step neither done nor put off, else DONE. */
    public static Step first (State state)
    {
        // ACCESS and GAMES can never be skipped this way, since left() is always false for them.
        for (Step step: COUNTED)
            if (! done (step, state) && ! left (step, state))
                return step;
        return Step.DONE;
    }

    public static Step next (Step step)
    {
        // Clamped at both ends: next(DONE) is DONE. A null step has index -1 and gives WELCOME.
        return ORDER.get (Math.min (ORDER.indexOf (step) + 1, ORDER.size () - 1));
    }

    public static Step previous (Step step)
    {
        // previous(WELCOME) is WELCOME.
        return ORDER.get (Math.max (ORDER.indexOf (step) - 1, 0));
    }

    /** A step's place among the counted steps, 1-based; 0 for one that is not counted. */
    public static int number (Step step)
    {
        // ACCESS is 1 and GAMES is 4.
        return COUNTED.indexOf (step) + 1;
    }

    /** True while no game folder is known, unless add-on folders exist and were put off for later. */
    public static boolean needed (int addonFolders, boolean addonsLater, int gameFolders)
    {
        // With no game folder and 2 add-on folders it gives true, or false if they were put off.
        // Any game folder gives false.
        return gameFolders == 0 && (addonFolders == 0 || ! addonsLater);
    }

    /** Setup may finish once a game folder is known. */
    public static boolean canFinish (State state)
    {
        return state.gameFolders > 0;
    }

    /** Whether the wizard may move on from a step. */
    public static boolean canGoOn (Step step, State state)
    {
        // KEYS and FIRMWARE never block, so putting them off needs no extra check here.
        if (step == Step.ACCESS)
            return state.access;
        if (step == Step.GAMES)
            return state.gameFolders > 0;
        return true;
    }

    /**
     * The share of counted steps, up to this step or the furthest one reached, that are done; 1 on DONE.
     */
    public static float crack (Step step, State state)
    {
        if (step == Step.DONE)
            return 1;
        // Counts done steps up to the later of this step and the furthest reached. At KEYS with
        // furthest GAMES, and access, keys and firmware done, that is 3 of 4, which is 0.75.
        int reached = step.ordinal ();
        // A null furthest is treated as WELCOME.
        int furthest = state.furthest == null ? 0 : state.furthest.ordinal ();
        int earned = 0;
        for (Step s: COUNTED)
            if (s.ordinal () <= Math.max (reached, furthest) && done (s, state))
                ++earned;
        return earned / (float) COUNTED.size ();
    }

    /** Whichever of two saved places reached further; WELCOME when neither is known. */
    public static Step further (Step a, Step b)
    {
        if (a == null)
            return b == null ? Step.WELCOME : b;
        // On a tie, a is returned.
        return b == null || a.ordinal () >= b.ordinal () ? a : b;
    }

    /** A step from its key, or null for a key no step has. */
    public static Step of (String key)
    {
        // A null key matches nothing and gives null.
        for (Step step: ORDER)
            if (step.key.equals (key))
                return step;
        return null;
    }
}
