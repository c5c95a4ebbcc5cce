/*
 * Holds a named patch and its ordered records, each an offset and the bytes written there. The
 * records list is copied and unmodifiable, and each record clones its bytes on the way in and on
 * every data() call.
 */
package io.github.pellevo.mistel.mncf;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named patch: a name, an enabled flag and its records.
 */
public final class Patch {
    private final String name;
    private final boolean enabled;
    private final List<Record> records;

    Patch(String name, boolean enabled, List<Record> records) {
        this.name = name;
        this.enabled = enabled;
        this.records = Collections.unmodifiableList(new ArrayList<>(records));
    }

    public String name() {
        return name;
    }

    public boolean enabled() {
        return enabled;
    }

    public List<Record> records() {
        return records;
    }

    /** One record: an offset and its bytes. */
    public static final class Record {
        private final BigInteger offset;
        private final byte[] data;

        public Record(BigInteger offset, byte[] data) {
            this.offset = offset;
            this.data = data.clone();
        }

        public BigInteger offset() {
            return offset;
        }

        public byte[] data() {
            return data.clone();
        }

        /**
         * Returns the stored array without a copy, for package code that only reads it. Writing to
         * the result would change this record.
         */
        byte[] dataShared() {
            return data;
        }
    }
}
