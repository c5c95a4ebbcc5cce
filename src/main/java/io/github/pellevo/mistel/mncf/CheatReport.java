/*
 * Carries the outcome of one cheat: its id and name, a build, an outcome string and a reason,
 * three counts and a list of notes. All fields are set once in the constructor, and the notes list
 * is copied into an unmodifiable list.
 */
package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CheatReport {
    /**
     * Offered as outcome strings, but the constructor does not check outcome against them, so any
     * string can arrive.
     */
    public static final String BUILD = "build";
    public static final String PATTERN = "pattern";
    public static final String RAW = "raw";
    public static final String RESTORE = "restore";
    public static final String UNREADABLE = "unreadable";

    private final String id;
    private final String name;
    private final String build;
    private final String outcome;
    private final String why;
    private final int patterns;
    private final int fixed;
    private final int values;
    private final List<String> notes;

    CheatReport(String id, String name, String build, String outcome, String why, int patterns, int fixed, int values, List<String> notes) {
        this.id = id;
        this.name = name;
        this.build = build;
        this.outcome = outcome;
        this.why = why;
        this.patterns = patterns;
        this.fixed = fixed;
        this.values = values;
        // Copying the notes means later changes to the caller's list do not show in this report.
        this.notes = Collections.unmodifiableList(new ArrayList<>(notes));
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String build() {
        return build;
    }

    public String outcome() {
        return outcome;
    }

    public String why() {
        return why;
    }

    public int patterns() {
        return patterns;
    }

    public int fixed() {
        return fixed;
    }

    public int values() {
        return values;
    }

    public List<String> notes() {
        return notes;
    }
}
