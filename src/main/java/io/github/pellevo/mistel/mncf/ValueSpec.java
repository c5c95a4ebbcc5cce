/*
 * Immutable description of one declared value: its id, type, default, numeric bounds and step,
 * unit, display hint, and optional number-to-label maps for choices and flags. Instances are built
 * only inside the package, and all state is set once in the constructor. Public accessors expose
 * that state without any further checking.
 */
package io.github.pellevo.mistel.mncf;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** One declared value. */
public final class ValueSpec {

    private final String id;
    private final String type;
    private final Object defaultValue;
    private final Number min;
    private final Number max;
    private final Number step;
    private final String unit;
    private final String display;
    private final Map<Number, String> choices;
    private final Map<Number, String> flags;

    ValueSpec(String id, String type, Object defaultValue, Number min, Number max, Number step,
            String unit, String display, Map<Number, String> choices, Map<Number, String> flags) {
        this.id = id;
        this.type = type;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.step = step;
        this.unit = unit;
        this.display = display;
        // The maps are copied into insertion-ordered maps and wrapped as unmodifiable. Later
        // changes to the caller's maps do not show here, and callers of choices() or flags()
        // cannot modify them. A null map stays null rather than becoming empty.
        this.choices = choices == null ? null
                : Collections.unmodifiableMap(new LinkedHashMap<>(choices));
        this.flags = flags == null ? null
                : Collections.unmodifiableMap(new LinkedHashMap<>(flags));
    }

    public String id() {
        return id;
    }

    public String type() {
        return type;
    }

    public Object defaultValue() {
        return defaultValue;
    }

    public Number min() {
        return min;
    }

    public Number max() {
        return max;
    }

    public Number step() {
        return step;
    }

    public String unit() {
        return unit;
    }

    public String display() {
        return display;
    }

    public Map<Number, String> choices() {
        return choices;
    }

    public Map<Number, String> flags() {
        return flags;
    }
}
