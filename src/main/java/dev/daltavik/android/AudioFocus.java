package dev.daltavik.android;

/** Tracks audio focus and tells which audio modes interrupt the game. */
final class AudioFocus
{
    /**
     * These match AudioManager's focus-change and mode values, so platform values can be passed
     * straight in.
     */
    static final int GAIN = 1;
    static final int LOSS = -1;
    static final int LOSS_TRANSIENT = -2;
    static final int LOSS_TRANSIENT_CAN_DUCK = -3;
    static final int MODE_NORMAL = 0;
    static final int MODE_RINGTONE = 1;
    static final int MODE_IN_CALL = 2;
    static final int MODE_IN_COMMUNICATION = 3;
    static final int MODE_CALL_SCREENING = 4;
    static final int MODE_CALL_REDIRECT = 5;
    static final int MODE_COMMUNICATION_REDIRECT = 6;

    private boolean dropped;

    /** True when the game must yield the sound now; a permanent loss
     *  also marks focus to be requested again. */
    boolean changed(int focusChange)
    {
        if( focusChange == GAIN )
        {
            dropped = false;
            return false;
        }
        // A duckable loss still counts as lost, so the game yields instead of playing quieter.
        boolean lost = focusChange == LOSS
            || focusChange == LOSS_TRANSIENT
            || focusChange == LOSS_TRANSIENT_CAN_DUCK;
        // Only a permanent loss needs a new request; transient losses end with GAIN. Unknown
        // values return false and leave the flag unchanged.
        if( focusChange == LOSS )
            dropped = true;
        return lost;
    }

    /** Records the result of a focus request. */
    void requested(boolean granted)
    {
        dropped = !granted;
    }

    /** True once focus was lost or denied and goes unrecovered. */
    boolean askAgain()
    {
        return dropped;
    }

    /** True when this mode must suspend the game. */
    static boolean interrupts(int mode)
    {
        switch( mode )
        {
            // MODE_IN_COMMUNICATION and MODE_COMMUNICATION_REDIRECT deliberately fall to the
            // default and do not interrupt.
            case MODE_RINGTONE:
            case MODE_IN_CALL:
            case MODE_CALL_SCREENING:
            case MODE_CALL_REDIRECT:
                return true;
            default:
                return false;
        }
    }
}
