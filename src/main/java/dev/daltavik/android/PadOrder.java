package dev.daltavik.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Which connected gamepads play, and which of them is player 1. An external pad with sticks plays
 * as soon as it connects; any other pad joins when a press or a stick move wakes it. The pad the
 * user chose as player 1 (by its descriptor; empty is automatic) takes slot 0 whenever it is there.
 */
final class PadOrder {
    /** The host's side: add a pad, put one first, and tell the player a device plays as. */
    interface Host {
        int add(Pad pad);
        int first(Pad pad);
        int player(int id);
    }

    static final class Pad {
        final int id;
        final String descriptor;
        final String name;
        final boolean external;
        final boolean sticks;
        final int vendor;

        Pad(int id, String descriptor, String name, boolean external, boolean sticks, int vendor) {
            this.id = id;
            this.descriptor = descriptor == null ? "" : descriptor;
            this.name = name == null ? "" : name;
            this.external = external;
            this.sticks = sticks;
            this.vendor = vendor;
        }
    }

    /** How far a stick must move before it wakes a pad. */
    private static final float WAKE = 0.5f;

    private final Host host;
    private String chosen;
    private final Map<Integer, Pad> known = new LinkedHashMap<>();
    private final Map<Integer, Integer> slots = new LinkedHashMap<>();

    PadOrder(Host host, String firstDescriptor) {
        this.host = host;
        this.chosen = firstDescriptor == null ? "" : firstDescriptor;
    }

    /** The pads connected when the game starts. */
    void start(List<Pad> pads) {
        for (Pad pad : pads) connected(pad);
    }

    void connected(Pad pad) {
        known.put(pad.id, pad);
        if (isChosen(pad)) join(pad, true);
        else if (pad.external && pad.sticks) join(pad, false);
    }

    void removed(int id) {
        known.remove(id);
        slots.remove(id);
    }

    /** Whether the device's input reaches the game. */
    boolean plays(int id) {
        return slots.containsKey(id);
    }

    /** A press or stick move of a pad that doesn't play yet: it joins. Answers whether it plays. */
    boolean active(Pad pad) {
        if (plays(pad.id)) return true;
        known.put(pad.id, pad);
        return join(pad, isChosen(pad));
    }

    List<Pad> known() {
        return new ArrayList<>(known.values());
    }

    /** The pad playing as player 1, or null. */
    Pad first() {
        for (int id : slots.keySet())
            if (host.player(id) == 0) return known.get(id);
        return null;
    }

    /** Chooses player 1 by descriptor; an empty one goes back to automatic. */
    void choose(String descriptor) {
        chosen = descriptor == null ? "" : descriptor;
        for (Pad pad : known.values())
            if (isChosen(pad)) {
                join(pad, true);
                return;
            }
    }

    /** Whether any of the first n axis values is far enough from rest to wake a pad. */
    static boolean wakes(float[] values, int n) {
        for (int i = 0; i < n && i < values.length; i++)
            if (Math.abs(values[i]) > WAKE) return true;
        return false;
    }

    private boolean isChosen(Pad pad) {
        return !chosen.isEmpty() && chosen.equals(pad.descriptor);
    }

    private boolean join(Pad pad, boolean first) {
        int slot = first ? host.first(pad) : host.add(pad);
        if (slot < 0) return false;
        slots.put(pad.id, slot);
        return true;
    }
}
