/*
 * Defines the package-private syntax tree that op entries are parsed into. A Location describes
 * where in a module an op applies, and each Op subclass pairs that location with its own payload.
 * Fields are mutable and are set directly by package code. The class itself only serves as a
 * namespace, since its private constructor allows no instances.
 */
package io.github.pellevo.mistel.mncf;

import java.util.Map;

/**
 * Internal syntax tree model.
 */
final class Model {
    private Model() {}

    // location forms
    static final class Location {
        /**
         * A Location carries several address forms side by side: an address, a find pattern, a
         * path and per-name offsets. Which of these fields are set depends on the form used.
         */
        String module, kind, section, region;
        long address;
        int[] find;
        long[] path;
        Map<String, Long> offsets;
        long offset;

        /**
         * True only when path is non-null and holds at least one element, so an empty array counts
         * the same as no path.
         */
        boolean hasPath() {
            return path != null && path.length > 0;
        }
    }

    static final class ValueRef {
        final String name;

        ValueRef(String name) {
            this.name = name;
        }
    }

    static final class Place {
        final Location at;
        final String type;

        Place(Location a, String t) {
            at = a;
            type = t;
        }
    }

    static final class Between {
        final Object low, high;

        Between(Object l, Object h) {
            low = l;
            high = h;
        }
    }

    // op forms
    abstract static class Op {
        /**
         * kind() returns a fixed tag per subclass (patch, write, read, when, override), and
         * location() gives the Location that the op targets.
         */
        abstract String kind();

        abstract Location location();
    }

    static final class Raw {
        final String syntax, build, code;

        Raw(String s, String b, String c) {
            syntax = s;
            build = b;
            code = c;
        }
    }

    static final class Patch extends Op {
        Location at;
        Encoding encode;
        Map<String, Object> asm;
        byte[] bytes, expect;

        String kind() {
            return "patch";
        }

        Location location() {
            return at;
        }
    }

    static final class Encoding {
        String insn;
        int rd;
        Object value;
        int width;
    }

    static final class Write extends Op {
        Location at;
        String type;
        Object value, expect;

        String kind() {
            return "write";
        }

        Location location() {
            return at;
        }
    }

    static final class Read extends Op {
        String label;
        Location at;
        String type;

        String kind() {
            return "read";
        }

        Location location() {
            return at;
        }
    }

    static final class Condition extends Op {
        String op, type;
        Object value;
        Location at;

        String kind() {
            return "when";
        }

        Location location() {
            return at;
        }
    }

    static final class Override extends Op {
        String action;
        Object value;
        byte[] expect;
        Location function;

        String kind() {
            return "override";
        }

        /**
         * An override targets a function, so its function field serves as its location.
         */
        Location location() {
            return function;
        }
    }
}
