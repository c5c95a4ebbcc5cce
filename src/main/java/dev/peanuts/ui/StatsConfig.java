/*
 * Names the items of a stats display and the burn-in guard options, and converts between sets of
 * chosen items and comma-separated strings. ITEMS pairs with NAMES by index and GUARDS with
 * GUARD_NAMES. ITEMS order fixes the order of formatted strings, and TILES order fixes tile order.
 * Presets are fixed sets that match recognises by content. tiles, rows and pairs turn a selection
 * into laid-out groups.
 */
package dev.peanuts.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class StatsConfig {

    public static final String PILLS = "pills";
    public static final String PACE = "pace";
    public static final String GRAPH = "graph";
    public static final String FRAME = "frame";
    public static final String LOW = "low";
    public static final String GPU = "gpu";
    public static final String CPU = "cpu";
    public static final String SOC = "soc";
    public static final String BAT = "bat";
    public static final String RAM = "ram";
    public static final String RUN = "run";

    /**
     * Order here is the output order of format.
     */
    public static final String[] ITEMS = {
            PILLS, PACE, GRAPH, FRAME, LOW, GPU, CPU, SOC, BAT, RAM, RUN
    };

    public static final String[] TILES = {FRAME, LOW, GPU, CPU, SOC, BAT, RAM, RUN};

    public static final String[] NAMES = {
            "Header pills", "On pace", "Graph",
            "Frame", "1% low", "GPU", "CPU", "Temp", "Battery",
            "Game RAM", "This run"
    };

    public static final String SIMPLE = "simple";
    public static final String NORMAL = "normal";
    public static final String FULL = "full";
    public static final String CUSTOM = "custom";

    public static final String[] PRESETS = {SIMPLE, NORMAL, FULL};

    private StatsConfig() {
    }

    /**
     * Returns a fresh set on each call, so callers may change it. Null or an unknown name gives
     * null.
     */
    public static Set<String> preset(String name) {
        switch (name == null ? "" : name) {
            case SIMPLE:
                return of(SOC, BAT, RAM, RUN);
            case NORMAL:
                return of(PILLS, PACE, GRAPH, FRAME, LOW, SOC, BAT, RAM, RUN);
            case FULL:
                return of(ITEMS);
            default:
                return null;
        }
    }

    /**
     * Set equality ignores order, so any selection with the same members as a preset matches it;
     * anything else is CUSTOM.
     */
    public static String match(Set<String> selection) {
        for (String name : PRESETS) {
            if (preset(name).equals(selection)) return name;
        }
        return CUSTOM;
    }

    /**
     * Members are written in ITEMS order whatever the set's own order, and keys not in ITEMS are
     * dropped.
     */
    public static String format(Set<String> selection) {
        StringBuilder out = new StringBuilder();
        for (String item : ITEMS) {
            if (selection.contains(item)) out.append(out.length() > 0 ? "," : "").append(item);
        }
        return out.toString();
    }

    /**
     * Only null falls back to the full preset. An empty string splits to a single empty token and
     * yields an empty set, and " gpu, bat,x" yields {gpu, bat}. Duplicates collapse.
     */
    public static Set<String> parse(String raw) {
        if (raw == null) return preset(FULL);
        Set<String> out = new LinkedHashSet<>();
        List<String> known = Arrays.asList(ITEMS);
        for (String item : raw.split(",")) {
            if (known.contains(item.trim())) out.add(item.trim());
        }
        return out;
    }

    /**
     * GPU and CPU tiles are dropped when their source is unavailable even if selected.
     */
    public static List<String> tiles(Set<String> selection, boolean gpuAvailable, boolean cpuAvailable) {
        List<String> out = new ArrayList<>();
        for (String tile : TILES) {
            if (!selection.contains(tile)) continue;
            if (tile.equals(GPU) && !gpuAvailable) continue;
            if (tile.equals(CPU) && !cpuAvailable) continue;
            out.add(tile);
        }
        return out;
    }

    /**
     * A legacy list that fits inside the simple preset becomes the whole simple preset, and
     * anything else becomes full: "bat,ram" gives "soc,bat,ram,run", and "gpu" gives all items. An
     * empty legacy list counts as simple.
     */
    public static String migrateShown(String legacy) {
        if (legacy == null) return null;
        Set<String> fromLegacy = parse(legacy);
        String preset = preset(SIMPLE).containsAll(fromLegacy) ? SIMPLE : FULL;
        return format(preset(preset));
    }

    public static List<List<String>> rows(List<String> tiles) {
        List<List<String>> out = new ArrayList<>();
        int n = tiles.size();
        if (n == 0) return out;
        // Balances tiles into rows of at most four. Five tiles give rows=2 and per=3, so 3 then 2;
        // seven give per=4, so 4 then 3; nine give 3, 3, 3.
        int rows = (n + 3) / 4;
        int per = (n + rows - 1) / rows;
        for (int i = 0; i < n; i += per) {
            out.add(new ArrayList<>(tiles.subList(i, Math.min(n, i + per))));
        }
        return out;
    }

    /**
     * An odd count leaves a single tile in the last group.
     */
    public static List<List<String>> pairs(List<String> tiles) {
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < tiles.size(); i += 2) {
            out.add(new ArrayList<>(tiles.subList(i, Math.min(tiles.size(), i + 2))));
        }
        return out;
    }

    private static Set<String> of(String... items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }

    public static final String BLACK = "black";
    public static final String SHIFT = "shift";
    public static final String DIM_LABELS = "dim_labels";
    public static final String AUTO_DIM = "auto_dim";
    public static final String AUTO_OFF = "auto_off";

    public static final String[] GUARDS = {BLACK, SHIFT, DIM_LABELS, AUTO_DIM, AUTO_OFF};

    public static final String[] GUARD_NAMES = {
            "Black background", "Pixel shifter", "Dim fixed labels",
            "Dim after 10 min", "Black after 30 min"
    };
}
