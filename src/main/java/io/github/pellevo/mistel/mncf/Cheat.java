/*
 * Turns a mutable Cheat.Draft into an immutable cheat: code in the package sets the draft's
 * fields, and the constructor then copies them once. Lists and maps are copied into unmodifiable
 * collections, while the table map and the duration are kept as the same references. The ops are
 * held twice, once in full and once as coreOps, which is the same order with every Model.Condition
 * removed. The public getters expose only the copied state, and ops(), coreOps() and raw() stay
 * package-private.
 */
package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One cheat of a table. */
public final class Cheat {
    private final int index;
    private final String id;
    private final Map<String, Object> table;
    private final String problem;
    private final String name;
    private final String about;
    private final String group;
    private final List<String> tags;
    private final boolean defaultOn;
    private final boolean master;
    private final String run;
    private final Number duration;
    private final String hold;
    private final String toggle;
    private final String press;
    private final List<String> requires;
    private final List<String> excludes;
    private final String radio;
    private final String match;
    private final String trigger;
    private final long interval;
    private final Map<String, ValueSpec> values;
    private final List<Model.Op> ops;
    private final List<Model.Op> coreOps;
    private final List<Model.Raw> raw;

    /**
     * Read the draft only after all its fields are set, because changes made to the draft's lists
     * or value map afterwards do not reach this cheat, whereas changes to the shared table map do.
     */
    Cheat(Draft draft) {
        this.index = draft.index;
        this.id = draft.id;
        this.table = draft.table;
        this.problem = draft.problem;
        this.name = draft.name;
        this.about = draft.about;
        this.group = draft.group;
        this.tags = Collections.unmodifiableList(new ArrayList<>(draft.tags));
        this.defaultOn = draft.defaultOn;
        this.master = draft.master;
        this.run = draft.run;
        this.duration = draft.duration;
        this.hold = draft.hold;
        this.toggle = draft.toggle;
        this.press = draft.press;
        this.requires = Collections.unmodifiableList(new ArrayList<>(draft.requires));
        this.excludes = Collections.unmodifiableList(new ArrayList<>(draft.excludes));
        this.radio = draft.radio;
        this.match = draft.match;
        this.trigger = draft.trigger;
        this.interval = draft.interval;
        // A LinkedHashMap keeps the values in the order the draft inserted them.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(draft.values));
        this.ops = Collections.unmodifiableList(new ArrayList<>(draft.ops));
        // coreOps is filtered from draft.ops in one pass that keeps the original order, so ops [A,
        // C, B] with C a Model.Condition give coreOps [A, B].
        List<Model.Op> core = new ArrayList<>();
        for (Model.Op op : draft.ops) {
            if (!(op instanceof Model.Condition)) core.add(op);
        }
        this.coreOps = Collections.unmodifiableList(core);
        this.raw = Collections.unmodifiableList(new ArrayList<>(draft.raw));
    }

    public int index() {
        return index;
    }

    public String id() {
        return id;
    }

    public Map<String, Object> table() {
        return table;
    }

    public String problem() {
        return problem;
    }

    public String name() {
        return name;
    }

    public String about() {
        return about;
    }

    public String group() {
        return group;
    }

    public List<String> tags() {
        return tags;
    }

    /**
     * Reads the draft's defaultOn flag, which is false unless the draft set it.
     */
    public boolean isDefault() {
        return defaultOn;
    }

    public boolean isMaster() {
        return master;
    }

    public String run() {
        return run;
    }

    public Number duration() {
        return duration;
    }

    public String hold() {
        return hold;
    }

    public String toggle() {
        return toggle;
    }

    public String press() {
        return press;
    }

    public List<String> requires() {
        return requires;
    }

    public List<String> excludes() {
        return excludes;
    }

    public String radio() {
        return radio;
    }

    public String match() {
        return match;
    }

    public String trigger() {
        return trigger;
    }

    /**
     * Defaults to 1 when the draft never set it.
     */
    public long interval() {
        return interval;
    }

    public Map<String, ValueSpec> values() {
        return values;
    }

    /** Every op of the cheat, conditions included. */
    List<Model.Op> ops() {
        return ops;
    }

    /** The ops of the cheat that are not conditions. */
    List<Model.Op> coreOps() {
        return coreOps;
    }

    List<Model.Raw> raw() {
        return raw;
    }

    /**
     * A mutable scratch record with no checks, filled field by field before it is passed to the
     * Cheat constructor. Its lists and maps start out empty rather than null, so the constructor's
     * copies never see null unless a caller sets one explicitly.
     */
    static final class Draft {
        int index;
        String id;
        Map<String, Object> table;
        String problem;
        String name;
        String about;
        String group;
        List<String> tags = new ArrayList<>();
        boolean defaultOn;
        boolean master;
        /**
         * An untouched draft yields run "on", match "all", trigger "while" and interval 1, while
         * every other string stays null and both flags stay false.
         */
        String run = "on";
        Number duration;
        String hold, toggle, press;
        List<String> requires = new ArrayList<>();
        List<String> excludes = new ArrayList<>();
        String radio;
        String match = "all";
        String trigger = "while";
        long interval = 1;
        Map<String, ValueSpec> values = new LinkedHashMap<>();
        List<Model.Op> ops = new ArrayList<>();
        List<Model.Raw> raw = new ArrayList<>();
    }
}
