/*
 * Holds one release as an immutable value: its version, date, text and its added, fixed, removed
 * and renamed entries. The package-private constructor copies each list and the map into
 * unmodifiable collections, so later changes to the caller's collections do not show through. The
 * accessors can therefore return those views directly, and callers cannot modify them.
 */
package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One release with its added, fixed, removed and renamed entries.
 */
public final class Release {
    private final String version;
    private final String date;
    private final String text;
    private final List<String> added;
    private final List<String> fixed;
    private final List<String> removed;
    private final Map<String, String> renamed;

    Release(String version, String date, String text, List<String> added, List<String> fixed,
            List<String> removed, Map<String, String> renamed) {
        this.version = version;
        this.date = date;
        this.text = text;
        // Copying with new ArrayList fails with a NullPointerException on a null list, so every
        // entry collection must be passed, even if empty.
        this.added = Collections.unmodifiableList(new ArrayList<>(added));
        this.fixed = Collections.unmodifiableList(new ArrayList<>(fixed));
        this.removed = Collections.unmodifiableList(new ArrayList<>(removed));
        // A LinkedHashMap copy keeps the renamed pairs in the caller's iteration order rather than
        // sorting or hashing them.
        this.renamed = Collections.unmodifiableMap(new LinkedHashMap<>(renamed));
    }

    public String version() {
        return version;
    }

    public String date() {
        return date;
    }

    public String text() {
        return text;
    }

    public List<String> added() {
        return added;
    }

    public List<String> fixed() {
        return fixed;
    }

    public List<String> removed() {
        return removed;
    }

    public Map<String, String> renamed() {
        return renamed;
    }

    @Override
    public String toString() {
        // Only the version is printed, so two releases with the same version look identical in
        // logs.
        return version;
    }
}
