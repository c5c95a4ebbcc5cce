/*
 * Holds every user-facing string of the local play screens, as constants and as small builders
 * that fill in a host name, a count, a version or a game's own wiring. The wiring arrays given to
 * hostNow, hostSteps, joinNow and joinSteps are read by position. Index 0 names the place in the
 * game, index 1 the local play mode, and index 2, read only by joinSteps, where the player's name
 * is set. A null array falls back to generic wording. why turns a RoomCompat verdict plus room
 * details into a Why that carries a title, a text and a retry flag, or into null when the room can
 * be joined. Room titles go through room(host), so they all share one form.
 */
package dev.peanuts.local;

/**
 * The texts of Peanuts Local, each in one place.
 */
public final class LocalText {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private LocalText() {
    }

    /** The tile's label. */
    public static final String TILE = "Peanuts Local";

    /** The sentence under the tile's label. */
    public static final String TILE_LINE = "Play together on this Wi-Fi";

    /** Whose room this is. */
    public static String room(String host) {
        // The host text is appended as given, so room("X") yields "X's room"; unreachable, why and
        // notBuilt all build their titles on this.
        return host + "'s room";
    }

    /** Where whose room is. */
    public static String where(String host) {
        return host + ", on this Wi-Fi";
    }

    /** The title when a host's room could not be reached. */
    public static String unreachable(String host) {
        // Reuses room, so a host "X" gives "Couldn't reach X's room".
        return "Couldn't reach " + room(host);
    }

    /** An address line. */
    public static String address(String address) {
        return "Address " + address;
    }

    /** How many rooms are nearby; null for none. */
    public static String nearby(int rooms) {
        // Zero and negative counts both return null, which tells the caller there is no line to
        // show.
        if (rooms <= 0) {
            return null;
        }
        // Only exactly one takes the singular: 1 gives "1 room nearby", 3 gives "3 rooms nearby".
        return rooms == 1 ? "1 room nearby" : rooms + " rooms nearby";
    }

    public static final String LOOKING = "Looking for more rooms";

    /** How many mods are on; "None on" for none. */
    public static String modsOn(int on) {
        // Negative counts read as none, the same as zero; 2 gives "2 on".
        return on <= 0 ? "None on" : on + " on";
    }

    // ---- Choices ----

    public static final String PLAY_TOGETHER = "Play together";
    public static final String HOST = "Host a room";
    public static final String JOIN = "Join a room";
    public static final String JOIN_SUB = "Rooms on this Wi-Fi";

    public static final String START_AND_JOIN = "Start game and join";
    public static final String CODE_BUTTON = "Join with code or address";
    public static final String CODE_FIELD = "Room code or address";
    public static final String CODE_HINT =
            "The host sees the code under Host a room and in the game's side panel.";

    // ---- Hosting ----

    public static final String HOST_LINE = "Others on your Wi-Fi join you";
    public static final String READY = "Ready";
    public static final String READY_NOTE =
            "Every device needs the game ready and its own save. Playing over the internet comes later.";

    public static final String GAME_VERSION = "Game version";

    public static final String READY_TO_HOST = "Ready to host";
    public static final String RENAME = "Rename";
    public static final String PLAYERS = "Players";
    public static final String UP_TO = "Up to 8";
    public static final String KEEP_ON =
            "Keep the screens on while others play. The room ends for everyone when this game stops.";

    public static final String MODS = "Mods";

    /** The code line of a host room. */
    public static final String CODE_LINE = "Others pick your room under Join a room, or type this code. "
            + "Same Wi-Fi only.";

    /** The code line without the Wi-Fi note. */
    public static final String CODE_LINE_WIDE =
            "Others pick your room under Join a room, or type this code.";

    public static final String LINK_PLAY = "Link Play stays off for a game started from here.";

    // ---- Mods ----

    public static final String SAME_MODS = "Same mods";
    public static final String SAME_VERSION = "Same version";
    public static final String SAME_GAME = "Same game";
    public static final String START = "Start game";
    public static final String CHANGE = "Change";
    public static final String OTHER_GAMES = "Other games";

    public static final String YOUR_NAME = "Your name";
    public static final String BACK = "Back";

    public static final String CLOSE = "Close";

    // ---- Offers and requirements ----

    public static final String HERE = "Start the game here.";
    public static final String NOT_OPEN = "Room not open yet";
    public static final String FULL = "The room is full (8 players).";
    public static final String SAME_NEEDED = "Others need the same game version and the same mods.";
    public static final String TRY_AGAIN = "Try again";
    public static final String REMOVED = "Removed by the host.";

    // ---- The small print ----

    /** The Wi-Fi note, with a hotspot as the workaround. */
    public static final String REACH = "Both devices need to be on the same Wi-Fi. Some Wi-Fi networks "
            + "keep devices apart, often guest ones. A phone's hotspot works.";

    /** The version mismatch, with both versions when they are known and differ. */
    public static String otherVersion(String theirs, String yours) {
        // Both versions are shown only when both are known and they differ; a null on either side,
        // or equal strings, gives the bare "Other version".
        if (theirs != null && yours != null && !theirs.equals(yours)) {
            return "Other version: " + theirs + ". Yours: " + yours;
        }
        return "Other version";
    }

    /** The note on networks that keep devices apart. */
    public static final String HOTSPOT = "Some Wi-Fi networks keep devices apart, often guest and public "
            + "ones. A phone's hotspot works: one player turns it on and everyone else connects to it.";

    // ---- Playing without Wi-Fi ----

    public static final String NO_WIFI_TITLE = "Play without Wi-Fi";
    public static final String NO_WIFI_INTRO = "On the train or at a friend's place: one phone makes a hotspot, "
            + "the others connect to it. No internet is used.";
    public static final String NO_WIFI_NOTE = "The hotspot uses more battery. If the host's phone is also "
            + "the hotspot, plug it in for long sessions.";
    /** Each step as a title and its text. */
    public static final String[][] NO_WIFI_STEPS = {
            {"One player turns on the hotspot",
                    "Android settings, Network, Hotspot. Mobile data can stay off."},
            {"Everyone else connects to it", "Like any Wi-Fi, with its name and password."},
            {"Anyone hosts a room",
                    "The hotspot phone or any other. If the room doesn't show up, type its code."}};

    /** The host's instruction, with the game's own name for its local play when known. */
    public static String hostNow(String[] wiring) {
        // The mode comes from mode(wiring), so a null wiring reads "open its local play and make a
        // room".
        return "After the game starts, open " + mode(wiring)
                + " and make a room. Players see it in Peanuts as soon as the game runs.";
    }

    /** The host's steps, with the game's own way to its local play when known. */
    public static String hostSteps(String[] wiring) {
        // The middle sentence uses wiring[0] and wiring[1] and is left out entirely when wiring is
        // null.
        return "After the game starts, open its local play."
                + (wiring == null ? "" : " In " + wiring[0] + ": " + wiring[1] + ".")
                + " The room stays open while the game runs. If this screen turns off, everyone leaves the room.";
    }

    /** The joiner's instruction. */
    public static String joinNow(String[] wiring, String host) {
        // A null host reads as "pick the host's session".
        return "After the game starts, open " + mode(wiring)
                + " and pick " + (host == null ? "the host" : host) + "'s session.";
    }

    /**
     * Shared by hostNow and joinNow: wiring[1] when wiring is known, otherwise the generic "its
     * local play".
     */
    private static String mode(String[] wiring) {
        return wiring == null ? "its local play" : wiring[1];
    }

    public static final String UNREACHABLE =
            "Couldn't reach the room. Both devices need to be on the same Wi-Fi. Some Wi-Fi "
            + "networks keep devices apart, often guest ones. A phone's hotspot works.";

    /** Why a room can't be joined, or null when it can. */
    public static Why why(RoomCompat compat, String host, String game, boolean local,
            boolean built, String build, String yours, int players, int capacity,
            boolean newer) {
        // The room title and the game title are worked out once for all cases; a null game becomes
        // "this game".
        String room = room(host);
        String title = game != null ? game : "this game";
        switch (compat) {
            case OTHER_PROTOCOL:
                // newer picks which side has to update: true tells this device to update Peanuts,
                // and false tells the host to.
                if (newer) {
                    return new Why(room + " needs a newer Peanuts", "Update Peanuts on this device, then join.", false);
                }
                return new Why(room + " runs an older Peanuts", "The host needs to update Peanuts first.", false);
            case OTHER_GAME:
                // OTHER_GAME is split three ways. local false means the game is absent here. built
                // false means it is present but not built, which shares notBuilt's text. Otherwise
                // the game is ready, and the text points to that game's own Play together.
                if (!local) {
                    return new Why(game != null ? game + " is not in your games" : room + " plays a game you don't have",
                            "Everyone in a room needs the game. Add it to your games and build it, then join.", false);
                }
                if (!built) {
                    return notBuilt(room, title);
                }
                return new Why(room + " plays " + title,
                        "Open " + title + "'s Play together to join this room.", false);
            case NOT_BUILT:
                return notBuilt(room, title);
            case OTHER_VERSION:
                // The numbers are shown only when both are known and differ. For example, build
                // "1.2" against yours "1.1" gives the headline "X's room plays version 1.2" and a
                // text that starts "Yours is 1.1. ".
                boolean differBuilds = build != null && yours != null && !build.equals(yours);
                String headline = differBuilds ? room + " plays version " + build : room + " plays another version";
                return new Why(headline, (differBuilds ? "Yours is " + yours + ". " : "")
                        + "Everyone in a room needs the same version of the game. "
                        + "Import the same update on both devices, then build again.", false);
            case OTHER_MODS:
                return new Why(room + " has other mods on",
                        "Everyone in a room needs the same mods and cheats. "
                                + "Turn on the same ones as the host, or turn them off on both devices.", false);
            // Every other verdict lands here, and only the player count can still block. A
            // capacity of zero or less skips the check. For example, 8 players with capacity 8
            // gives a full room, while 7 of 8 returns null.
            default:
                if (capacity > 0 && players >= capacity) {
                    return new Why(room + " is full", players + " of " + capacity + " players. "
                            + "When someone leaves, the room shows up as open again.", false);
                }
                return null;
        }
    }

    private static Why notBuilt(String room, String game) {
        return new Why("Build " + game + " first", room + " plays " + game
                + ". Build it on its game page, then join.", false);
    }

    /** A room that could not be reached; trying again may help. */
    public static Why unreached(String host) {
        // Every Why built in this class passes again as false except this one, so only an
        // unreachable room offers a retry. A null host falls back to the generic title.
        return new Why(host == null ? "Couldn't reach the room" : unreachable(host), REACH, true);
    }

    /** A room known only by its code. */
    public static String codeRoom(String code) {
        return "Room " + code;
    }

    /** The steps to join a room in the game. */
    public static String[] joinSteps(String[] wiring, String host, String player) {
        // wiring[2] names where the player's name is set; without wiring the text says "in the
        // game".
        String settings = wiring == null ? "game" : wiring[2];
        // Always three steps, in order: start the game here, open the local play and look for
        // rooms, then pick the host's session with the player's name.
        return new String[] {
                HERE,
                (wiring == null ? "In the game, open its local play" : "In " + wiring[0] + ", open " + wiring[1])
                        + " and look for rooms.",
                "Pick " + (host == null ? "the host" : host) + "'s session. Your name in the "
                        + settings + " is " + player + ".",
        };
    }

    public static final String TILE_TEXT = "Play this game with others on the same Wi-Fi: host a room, "
            + "or join one nearby. Every device plays its own copy with its own save.";

    public static final String IN_GAME = "In the game, open its local play. "
            + "Everyone else joins from Peanuts on their device.";

    /** Why a room can't be joined: a title, a text, and whether trying again may help. */
    public static final class Why {
        public final String title;
        public final String text;
        /* True when trying again may help. */
        public final boolean again;
        /**
         * Package-private, so only code in this package creates these verdicts.
         */
        Why(String title, String text, boolean again) {
            this.title = title;
            this.text = text;
            this.again = again;
        }
    }

    public static final String NO_ROOMS = "No rooms on this Wi-Fi yet";
    public static final String CHECKED_AT_JOIN = "The game checks the version and the mods when you join.";
    public static final String ROOM_CODE = "Room code";
    public static String empty(String name) {
        return "When someone hosts " + name + " on this Wi-Fi, their room shows up here.";
    }
    public static final String CODE_SHORT = "Code";

    public static final String JUST_NOW = "Just now";
    public static String players(int now, int max) {
        // A max of zero or less means the room has not opened yet and shows NOT_OPEN; otherwise 3
        // and 8 give "3 of 8 players".
        if (max <= 0) {
            return NOT_OPEN;
        }
        return now + " of " + max + " players";
    }

    public static final String REACHED = "Room reached";

    public static final String JOIN_BUTTON = "Join";
}
