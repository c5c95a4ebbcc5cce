package dev.peanuts.local;

import java.util.Collections;
import java.util.List;

/**
 * A snapshot of the game's local-play session, as the game reports it: whether a room exists,
 * whether this device hosts it, its phase ("open" while it runs, "left" once it ended, with the
 * reason), the port and player cap, this device's node index and the nodes in the room.
 */
public final class RoomState {
    public static final RoomState NONE =
            new RoomState(false, false, "", 0, 0, 0, -1, Collections.emptyList());

    public final boolean present;
    public final boolean host;
    public final String phase;
    public final int reason;
    public final int port;
    public final int max;
    public final int self;
    public final List<Node> nodes;

    public RoomState(boolean present, boolean host, String phase, int reason, int port, int max,
                     int self, List<Node> nodes) {
        this.present = present;
        this.host = host;
        this.phase = phase == null ? "" : phase;
        this.reason = reason;
        this.port = port;
        this.max = max;
        this.self = self;
        this.nodes = nodes == null ? Collections.emptyList() : Collections.unmodifiableList(nodes);
    }

    /** True while a session exists and has not been left. */
    public boolean inRoom() {
        return present && !phase.isEmpty() && !"left".equals(phase);
    }

    /** The node with this index, or null. */
    public Node node(int index) {
        for (Node n : nodes) if (n.index == index) return n;
        return null;
    }

    public static final class Node {
        public final int index;
        public final String address;
        public final String name;

        public Node(int index, String address, String name) {
            this.index = index;
            this.address = address == null ? "" : address;
            this.name = name == null ? "" : name;
        }

        /** Node 0 is the one that hosts the room. */
        public boolean isHost() {
            return index == 0;
        }
    }
}
