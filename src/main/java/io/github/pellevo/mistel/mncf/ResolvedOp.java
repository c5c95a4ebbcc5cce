/*
 * Carries one resolved memory operation as an immutable object made through the nested Builder.
 * The kind is fixed when a Builder is created, and place sets address, module and offset together.
 * Package code assigns the other Builder fields directly, then done copies them into a new
 * instance. Byte arrays are cloned on build and on every read. toMap turns the set fields into an
 * ordered map, formatting address and offset with Values.unsigned and byte arrays with
 * Values.hexBytes.
 */
package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One resolved memory operation.
 */
public final class ResolvedOp {
    private final String kind;
    private final Long address;
    private final String module;
    private final Long offset;
    private final String type;
    private final byte[] expect;
    private final byte[] bytes;
    private final String action;
    private final Object value;
    private final String op;
    private final String label;
    private final String syntax;
    private final String build;
    private final String code;

    private ResolvedOp(Builder builder) {
        this.kind = builder.kind;
        this.address = builder.address;
        this.module = builder.module;
        this.offset = builder.offset;
        this.type = builder.type;
        // Cloning here means later writes to the Builder's array after done do not change this
        // operation.
        this.expect = builder.expect == null ? null : builder.expect.clone();
        this.bytes = builder.bytes == null ? null : builder.bytes.clone();
        this.action = builder.action;
        this.value = builder.value;
        this.op = builder.op;
        this.label = builder.label;
        this.syntax = builder.syntax;
        this.build = builder.build;
        this.code = builder.code;
    }

    public String kind() {
        return kind;
    }

    public Long address() {
        return address;
    }

    public String module() {
        return module;
    }

    public Long offset() {
        return offset;
    }

    public String type() {
        return type;
    }

    public byte[] expect() {
        // A fresh copy is returned on each call, so callers may modify the result without
        // affecting the stored bytes.
        return expect == null ? null : expect.clone();
    }

    public byte[] bytes() {
        return bytes == null ? null : bytes.clone();
    }

    public String action() {
        return action;
    }

    public Object value() {
        return value;
    }

    public String op() {
        return op;
    }

    public String label() {
        return label;
    }

    public String syntax() {
        return syntax;
    }

    public String build() {
        return build;
    }

    public String code() {
        return code;
    }

    /** The set fields as an ordered, unmodifiable map; absent fields are left out. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Kind is put unconditionally, even when null, so it is always present and always the
        // first key; every other field is skipped when unset.
        map.put("kind", kind);
        putIfPresent(map, "address", address == null ? null : Values.unsigned(address));
        putIfPresent(map, "module", module);
        putIfPresent(map, "offset", offset == null ? null : Values.unsigned(offset));
        putIfPresent(map, "type", type);
        putIfPresent(map, "expect", expect == null ? null : Values.hexBytes(expect));
        putIfPresent(map, "bytes", bytes == null ? null : Values.hexBytes(bytes));
        putIfPresent(map, "action", action);
        // The value is stored as given, without the unsigned or hex formatting applied to the
        // numeric and byte fields.
        putIfPresent(map, "value", value);
        putIfPresent(map, "op", op);
        putIfPresent(map, "label", label);
        putIfPresent(map, "syntax", syntax);
        putIfPresent(map, "build", build);
        putIfPresent(map, "code", code);
        return Collections.unmodifiableMap(map);
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        // Null stands for an unset field, so absent fields are left out instead of being mapped to
        // null.
        if (value != null)
            map.put(key, value);
    }

    static List<Object> pair(Object left, Object right) {
        List<Object> list = new ArrayList<>();
        list.add(left);
        list.add(right);
        return Collections.unmodifiableList(list);
    }

    @Override
    public String toString() {
        // A new map is built on each call, so the output reflects the same ordering and formatting
        // as toMap.
        return toMap().toString();
    }

    static final class Builder {
        final String kind;
        Long address;
        String module;
        Long offset;
        String type;
        byte[] expect;
        byte[] bytes;
        String action;
        Object value;
        String op;
        String label;
        String syntax;
        String build;
        String code;

        Builder(String kind) {
            this.kind = kind;
        }

        /**
         * The address is a primitive long, so after place it is never null; module and offset may
         * still be null and are then omitted from toMap.
         */
        Builder place(long address, String module, Long offset) {
            this.address = address;
            this.module = module;
            this.offset = offset;
            return this;
        }

        /**
         * Each call builds an independent operation with its own array copies, so one Builder can
         * be reused for several operations.
         */
        ResolvedOp done() {
            return new ResolvedOp(this);
        }
    }
}
