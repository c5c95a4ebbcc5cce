/*
 * Collects the cheat ids to turn on and off, plus one value per cheat, through a Builder whose
 * build() copies everything into unmodifiable collections. Each value passes through number(), so
 * the stored values are only Long, Double or Boolean, or whatever Values.normalize or
 * Values.unsigned return. Ids are not checked against each other, so one id can appear in both
 * lists or appear twice.
 */
package io.github.pellevo.mistel.mncf;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cheats turned on or off and the values chosen for them. A value is a whole number, a float
 * or a Boolean.
 */
public final class Choices {
    /**
     * A single shared empty instance, which is possible because a built Choices cannot be changed.
     */
    private static final Choices NONE = new Builder().build();

    private final List<String> on;
    private final List<String> off;
    private final Map<String, Object> values;

    private Choices(Builder builder) {
        this.on = Collections.unmodifiableList(new ArrayList<>(builder.on));
        this.off = Collections.unmodifiableList(new ArrayList<>(builder.off));
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(builder.values));
    }

    /** Nothing turned on or off and no values. */
    public static Choices none() {
        return NONE;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Integer-like boxes widen to Long and Float or Double become Double, so Integer 5 gives 5L,
     * and Float 0.1f becomes the double 0.10000000149011612. Booleans pass through unchanged, and
     * any other type, including null, throws IllegalArgumentException.
     */
    static Object number(Object value) {
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof BigInteger) return Values.normalize((BigInteger) value);
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Boolean) return value;
        throw new IllegalArgumentException("a value is a whole number, a float or a Boolean, not " + value);
    }

    public List<String> on() {
        return on;
    }

    public List<String> off() {
        return off;
    }

    public Map<String, Object> values() {
        return values;
    }

    public static final class Builder {
        private final List<String> on = new ArrayList<>();
        private final List<String> off = new ArrayList<>();
        private final Map<String, Object> values = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder on(String... ids) {
            return on(Arrays.asList(ids));
        }

        public Builder on(Collection<String> ids) {
            // Appends the ids as given, keeping duplicates, and does not remove them from off.
            on.addAll(ids);
            return this;
        }

        public Builder off(String... ids) {
            return off(Arrays.asList(ids));
        }

        public Builder off(Collection<String> ids) {
            off.addAll(ids);
            return this;
        }

        /**
         * The value is normalized when it is stored, so a bad type fails here rather than in
         * build(), and a second value for the same cheat replaces the first.
         */
        public Builder value(String cheat, Object value) {
            values.put(cheat, Choices.number(value));
            return this;
        }

        /**
         * Skips number() and stores whatever Values.unsigned makes of the long.
         */
        public Builder unsignedValue(String cheat, long value) {
            values.put(cheat, Values.unsigned(value));
            return this;
        }

        /**
         * Each call copies the current lists and map, so a builder can be reused later without
         * changing Choices it has already built.
         */
        public Choices build() {
            return new Choices(this);
        }
    }
}
