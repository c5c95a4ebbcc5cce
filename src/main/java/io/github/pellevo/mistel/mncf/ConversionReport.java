/*
 * Holds read-only snapshots of one conversion's outcome: a report per cheat plus string lists of
 * groups, credits, warnings, notes and unreadable entries. It can also count the cheats that ended
 * in a given outcome.
 */
package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the conversion carried over and what it dropped. */
public final class ConversionReport {

    private final List<CheatReport> cheats;
    private final List<String> groups;
    private final List<String> credits;
    private final List<String> warnings;
    private final List<String> notes;
    private final List<String> unreadable;

    ConversionReport(List<CheatReport> cheats, List<String> groups, List<String> credits, List<String> warnings,
                     List<String> notes, List<String> unreadable) {
        // Each list is copied before it is wrapped, so later changes to the caller's lists do not
        // show here. A null argument fails in the ArrayList constructor.
        this.cheats = Collections.unmodifiableList(new ArrayList<CheatReport>(cheats));
        this.groups = Collections.unmodifiableList(new ArrayList<String>(groups));
        this.credits = Collections.unmodifiableList(new ArrayList<String>(credits));
        this.warnings = Collections.unmodifiableList(new ArrayList<String>(warnings));
        this.notes = Collections.unmodifiableList(new ArrayList<String>(notes));
        this.unreadable = Collections.unmodifiableList(new ArrayList<String>(unreadable));
    }

    /**
     * The getters return the unmodifiable wrappers, so callers that try to change them get
     * UnsupportedOperationException.
     */
    public List<CheatReport> cheats() {
        return cheats;
    }

    public List<String> groups() {
        return groups;
    }

    public List<String> credits() {
        return credits;
    }

    public List<String> warnings() {
        return warnings;
    }

    public List<String> notes() {
        return notes;
    }

    public List<String> unreadable() {
        return unreadable;
    }

    /** How many cheats ended in the given outcome. */
    public int count(String outcome) {
        // This is a linear scan that compares each cheat's outcome with equals. For example, three
        // cheats with outcomes "kept", "dropped", "kept" give count("kept") == 2, and an outcome
        // no cheat has gives 0.
        int n = 0;
        for (CheatReport cheat : cheats) {
            n += cheat.outcome().equals(outcome) ? 1 : 0;
        }
        return n;
    }
}
