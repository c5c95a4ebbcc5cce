/*
 * Turns a RoomState snapshot of a local-play room into the rows and user-facing texts of a players
 * list. The host comes first, then the other nodes, with flags for the local player and for who
 * may be removed. It also keeps a static record of when each node was first seen, updated by
 * seen() and read by joined(), both synchronized on the class. key() returns text that differs
 * whenever any room field or node listed in it differs, so two snapshots can be compared cheaply.
 */
package dev.peanuts.ingame;

import dev.peanuts.local.RoomState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlayersList {
    public static final String KEEP_ON = "Keep this screen on, or everyone leaves the room.";

    /**
     * One list entry; removable is true only when the local device hosts an open room and the node
     * is neither the host at index 0 nor the local player.
     */
    public static final class Row {
        public final RoomState.Node node;
        public final boolean self;
        public final boolean removable;

        Row(RoomState.Node node, boolean self, boolean removable) {
            this.node = node;
            this.self = self;
            this.removable = removable;
        }

        public String name() {
            return node.name.isEmpty() ? "No name" : node.name;
        }
    }

    /**
     * Reason codes matched by reason(); any other value, 0 included, gives "Local play ended."
     */
    static final int BY_USER = 1;
    static final int BY_SYSTEM = 2;
    static final int DESTROYED_BY_USER = 3;
    static final int DESTROYED_BY_SYSTEM = 4;
    static final int REJECTED = 5;
    static final int SIGNAL_LOST = 6;

    /**
     * First-seen time per node id, on whatever clock the caller passes to seen(); touched only
     * inside synchronized methods.
     */
    private static final Map<String, Long> SEEN = new HashMap<>();

    private PlayersList() {
    }

    /**
     * Returns an empty list when not in a room. Node index 0 is treated as the host and placed
     * first. The rest follow in state.nodes order, skipping index 0 so the host is not listed
     * twice.
     */
    public static List<Row> rows(RoomState state) {
        if (!state.inRoom()) return Collections.emptyList();
        List<Row> rows = new ArrayList<>();
        RoomState.Node host = state.node(0);
        if (host != null) rows.add(row(state, host));
        for (RoomState.Node node : state.nodes) {
            if (node.index != 0) rows.add(row(state, node));
        }
        return rows;
    }

    private static Row row(RoomState state, RoomState.Node node) {
        boolean self = node.index == state.self;
        return new Row(node, self, state.host && "open".equals(state.phase) && node.index != 0 && !self);
    }

    /**
     * Null while in a room, where the list itself is shown; after leaving, the reason text;
     * otherwise a hint to start local play.
     */
    public static String state(RoomState state) {
        if (state.inRoom()) return null;
        if ("left".equals(state.phase)) return reason(state.reason, state.host);
        return "Open the game's local play to see players here.";
    }

    static String reason(int reason, boolean host) {
        switch (reason) {
            case BY_USER:
                return "You left the room.";
            case BY_SYSTEM:
                return "The connection to the room ended.";
            case DESTROYED_BY_USER:
                return host ? "You closed the room." : "The host closed the room.";
            case DESTROYED_BY_SYSTEM:
                return "The room closed.";
            case REJECTED:
                return "Removed by the host.";
            case SIGNAL_LOST:
                return "Lost the connection to the room. Is the host's screen on and on the same Wi-Fi?";
            default:
                return "Local play ended.";
        }
    }

    public static String heading(RoomState state) {
        if (state.host) return "In your room";
        RoomState.Node host = state.node(0);
        // For a guest, the room is named after the host, as the host's name plus "'s room", when
        // node 0 exists and has a name.
        return host == null || host.name.isEmpty() ? "In the room" : host.name + "'s room";
    }

    public static String count(RoomState state) {
        // For example, 3 nodes with max 8 gives "3 of 8"; the result is null when no maximum is
        // known (max 0 or less).
        return state.max > 0 ? state.nodes.size() + " of " + state.max : null;
    }

    public static String note(RoomState state) {
        return state.host
                ? "Removing someone takes them out of the game's session, as if their connection dropped. They can join again."
                : "To leave, use the game's own menu. If the host's game stops, the room closes for everyone.";
    }

    public static String ask(Row row) {
        return "Remove " + (row.node.name.isEmpty() ? "this player" : row.node.name) + " from the room?";
    }

    public static String removed(Row row) {
        return (row.node.name.isEmpty() ? "The player" : row.node.name) + " was removed from the room.";
    }

    public static String gone(Row row) {
        return (row.node.name.isEmpty() ? "The player" : row.node.name) + " already left the room.";
    }

    public static String notRemoved(Row row) {
        return "Couldn't remove " + (row.node.name.isEmpty() ? "the player" : row.node.name)
                + ". They are still in the room. Try again.";
    }

    /**
     * False if either side is null; otherwise an equal index, address and name mean the same
     * player.
     */
    public static boolean same(RoomState.Node before, RoomState.Node now) {
        return before != null && now != null
                && before.index == now.index
                && before.address.equals(now.address)
                && before.name.equals(now.name);
    }

    // Records when each current node was first seen and forgets nodes that are gone.
    public static synchronized void seen(RoomState state, long now) {
        // Leaving the room forgets every entry.
        if (!state.inRoom()) {
            SEEN.clear();
            return;
        }
        Set<String> live = new HashSet<>();
        for (RoomState.Node node : state.nodes) {
            live.add(id(node));
            // putIfAbsent keeps the first time for a node already present, so repeated calls do
            // not reset it.
            SEEN.putIfAbsent(id(node), now);
        }
        // Drops nodes no longer present, so a node that leaves and returns gets a fresh time.
        SEEN.keySet().retainAll(live);
    }

    private static String id(RoomState.Node node) {
        // Index, address and name together form the id, so a rename or a new address counts as a
        // new node with a new first-seen time.
        return node.index + "\t" + node.address + "\t" + node.name;
    }

    public static synchronized String joined(RoomState state, Row row, long now) {
        // Only the host sees join times, and never for its own row; nodes not yet passed to seen()
        // give null.
        Long joined = state.host && !row.self ? SEEN.get(id(row.node)) : null;
        if (joined == null) return null;
        // Negative gaps clamp to zero. For example, 150,000 ms is 2 minutes and reads "Joined 2
        // min ago". Anything from 60 to 119 minutes reads "Joined 1 hour ago", and 185 minutes
        // reads "Joined 3 hours ago".
        long minutes = Math.max(0L, now - joined) / 60000L;
        if (minutes < 1L) return "Joined just now";
        if (minutes < 60L) return "Joined " + minutes + " min ago";
        return minutes < 120L ? "Joined 1 hour ago" : "Joined " + minutes / 60L + " hours ago";
    }

    public static String hosting(RoomState state, String code) {
        // Null unless hosting an active room with a known maximum; the room code is appended only
        // when one is given.
        if (!state.host || !state.inRoom() || state.max < 1) return null;
        return count(state) + " players." + (code == null ? "" : " Room code " + code);
    }

    /**
     * Room fields are joined by spaces, then each node adds a line of index, address and name
     * separated by tabs.
     */
    public static String key(RoomState state) {
        StringBuilder out = new StringBuilder();
        out.append(state.present).append(' ')
                .append(state.host).append(' ')
                .append(state.phase).append(' ')
                .append(state.reason).append(' ')
                .append(state.port).append(' ')
                .append(state.max).append(' ')
                .append(state.self);
        for (RoomState.Node node : state.nodes) {
            out.append('\n').append(node.index).append('\t').append(node.address).append('\t').append(node.name);
        }
        return out.toString();
    }
}
