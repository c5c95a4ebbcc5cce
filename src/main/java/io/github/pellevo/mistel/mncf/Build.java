/*
 * Holds a build's key, version and module map; the map is copied once in the constructor and
 * handed out only as an unmodifiable view.
 */
package io.github.pellevo.mistel.mncf;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A build: its key, its version and its modules. */
public final class Build {
    private final String key;
    private final String version;
    private final Map<String, String> modules;

    Build(String key, String version, Map<String, String> modules) {
        this.key = key;
        this.version = version;
        // The LinkedHashMap copy keeps the caller's iteration order and cuts this map off from
        // later changes to the caller's map.
        this.modules = Collections.unmodifiableMap(new LinkedHashMap<>(modules));
    }

    public String key() {
        return key;
    }

    public String version() {
        return version;
    }

    public Map<String, String> modules() {
        return modules;
    }
}
