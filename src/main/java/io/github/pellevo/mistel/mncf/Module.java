/*
 * Describes one loaded module by id and base address, with an optional byte image and a table of
 * named sections, each stored as a start and end pair. It is built through Builder, whose settings
 * are read once by the private constructor; after that the section table cannot change. When no
 * sections are given but a size is known, a single code section covering the whole module is
 * added, so searchRanges and the section lookups still have a range to use.
 */
package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A module handle: module id, base and optional image plus named sections.
 */
public final class Module {
    private final String id;
    private final long base;
    private final byte[] image;
    private final Long size;
    private final Map<String, long[]> sections; // name -> {start, end}

    private Module(Builder b) {
        this.id = b.id;
        this.base = b.base;
        this.image = b.image;
        // An explicit size wins; otherwise the image length is used, and with neither the size
        // stays null. Example: a 4096-byte image with no size set gives a size of 4096.
        this.size = b.size != null ? b.size : (image != null ? (long) image.length : null);
        Map<String, long[]> s = new LinkedHashMap<>(b.sections);
        // With that example and no sections given, the table becomes code -> {0, 4096}. With no
        // size and no sections, the table stays empty.
        if (s.isEmpty() && size != null) {
            s.put("code", new long[] {0L, size});
        }
        this.sections = Collections.unmodifiableMap(s);
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public String id() {
        return id;
    }

    public long base() {
        return base;
    }

    /** Whether an image is attached. */
    public boolean hasImage() {
        return image != null;
    }

    public Long size() {
        return size;
    }

    public List<String> sectionNames() {
        return Collections.unmodifiableList(new ArrayList<>(sections.keySet()));
    }

    public boolean hasSection(String name) {
        return sections.containsKey(name);
    }

    public long sectionStart(String name) {
        return range(name)[0];
    }

    public long sectionEnd(String name) {
        return range(name)[1];
    }

    /**
     * Shared by sectionStart and sectionEnd, so an unknown name throws IllegalArgumentException
     * instead of returning null or zero.
     */
    private long[] range(String name) {
        long[] r = sections.get(name);
        if (r == null) {
            throw new IllegalArgumentException("the module has no section " + name);
        }
        return r;
    }

    byte[] image() {
        return image;
    }

    /** Search ranges: the given section, else code and rodata, where present. */
    List<long[]> searchRanges(String allSections) {
        // A non-null argument restricts the search to that one section, while null means code and
        // then rodata, in that order. Names absent from the table are skipped, so the result may
        // be empty.
        List<long[]> r = new ArrayList<>();
        String[] names =
                allSections != null ? new String[] {allSections} : new String[] {"code", "rodata"};
        for (String n : names) {
            if (sections.containsKey(n)) {
                r.add(sections.get(n));
            }
        }
        return r;
    }

    /** Builder for {@link Module}. */
    public static final class Builder {
        private final String id;
        private long base;
        private byte[] image;
        private Long size;
        private final Map<String, long[]> sections = new LinkedHashMap<>();

        private Builder(String id) {
            this.id = id;
        }

        public Builder base(long base) {
            this.base = base;
            return this;
        }

        public Builder image(byte[] image) {
            this.image = image;
            return this;
        }

        public Builder size(long size) {
            this.size = size;
            return this;
        }

        public Builder section(String name, long start, long end) {
            // Adding the same name twice replaces the earlier range. Insertion order is kept, and
            // sectionNames reports sections in that order.
            sections.put(name, new long[] {start, end});
            return this;
        }

        public Module build() {
            return new Module(this);
        }
    }
}
