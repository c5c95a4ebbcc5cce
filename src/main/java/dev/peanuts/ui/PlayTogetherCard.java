package dev.peanuts.ui;

/**
 * The wording for the "Play with others" card, as pure functions of its
 * state.
 */
final class PlayTogetherCard {
    private PlayTogetherCard() {}

    /** The card's body line. */
    static String line(boolean sessionNamed) {
        return "With others on this Wi-Fi or a phone's hotspot. "
                + (sessionNamed ? "Tested with 2 players." : "Not tested yet.");
    }

    /**
     * How many rooms are nearby, naming the room when there is only one.
     * Null means no line at all.
     */
    static String nearby(int rooms, String firstName) {
        // Zero or negative counts give no line.
        if (rooms < 1) return null;
        return rooms == 1
                ? "1 room nearby: " + firstName + "'s room"
                : rooms + " rooms nearby";
    }
}
