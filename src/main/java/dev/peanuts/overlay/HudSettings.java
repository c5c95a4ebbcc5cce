package dev.peanuts.overlay;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The overlay's presets: which items the pill shows under each one. */
public final class HudSettings {
    private HudSettings() {}

    private static final Set<String> NORMAL =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("fps", "graph", "low")));
    private static final Set<String> FULL = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("fps", "graph", "low", "soc", "battery", "memory")));

    /** The items a preset shows; null for any other name, which leaves the per-item toggles. */
    public static Set<String> pillItems(String preset) {
        if ("normal".equals(preset)) return NORMAL;
        if ("full".equals(preset)) return FULL;
        return null;
    }
}
