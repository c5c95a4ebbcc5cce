package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named set of cheats together with preset values.
 */
public final class Preset {
    private final String id;
    private final String name;
    private final List<String> cheats;
    private final Map<String, Object> values;

    /**
     * The cheats and values are copied and wrapped, so the caller's later changes do not show;
     * values keep their insertion order.
     */
    Preset(String id, String name, List<String> cheats, Map<String, Object> values) {
        this.id = id;
        this.name = name;
        this.cheats = Collections.unmodifiableList(new ArrayList<>(cheats));
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public String id() { return id; }
    public String name() { return name; }
    public List<String> cheats() { return cheats; }
    public Map<String, Object> values() { return values; }
}
