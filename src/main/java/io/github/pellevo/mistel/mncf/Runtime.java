/*
 * Holds a fixed description of a guest at run time: its platform, game id, architecture, named
 * modules and memory regions, name sets such as capabilities, a build string and the call sites a
 * loader rewrote in each module. Runtime.builder(platform) starts a Builder, its setters gather
 * values, and build() hands the Builder to the private constructor, which copies each collection
 * into an unmodifiable, insertion-ordered one. Callers then look up regions by name, test address
 * ranges with wasRewritten, and read byte windows from a GuestMemory or, when none was set, from
 * the module images.
 */
package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Runtime {

    private final String platform;
    private final String gameId;
    private final String arch;
    private final Map<String, Module> modules;
    /**
     * Each value is the {base, size} pair stored by Builder.region.
     */
    private final Map<String, long[]> regions;
    private final GuestMemory memory;
    private final Set<String> capabilities;
    private final Set<String> extensions;
    private final Set<String> rawSyntaxes;
    private final String build;
    private final Set<String> held;
    private final Set<String> unsupported;
    /**
     * Per module name, one {address, size} pair per Builder.rewritten call, duplicates kept.
     */
    private final Map<String, List<long[]>> rewritten;

    private Runtime(Builder b) {
        this.platform = b.platform;
        this.gameId = b.gameId;
        this.arch = b.arch;
        // The copies keep the builder's insertion order, later builder calls do not reach this
        // instance, and the sets drop repeated names.
        this.modules = Collections.unmodifiableMap(new LinkedHashMap<>(b.modules));
        this.regions = Collections.unmodifiableMap(new LinkedHashMap<>(b.regions));
        this.memory = b.memory;
        this.capabilities = Collections.unmodifiableSet(new LinkedHashSet<>(b.capabilities));
        this.extensions = Collections.unmodifiableSet(new LinkedHashSet<>(b.extensions));
        this.rawSyntaxes = Collections.unmodifiableSet(new LinkedHashSet<>(b.rawSyntaxes));
        this.build = b.build;
        this.held = Collections.unmodifiableSet(new LinkedHashSet<>(b.held));
        this.unsupported = Collections.unmodifiableSet(new LinkedHashSet<>(b.unsupported));
        // Each module's site list is copied and wrapped separately, so the inner lists are
        // read-only as well as the outer map.
        Map<String, List<long[]>> r = new LinkedHashMap<>();
        for (Map.Entry<String, List<long[]>> e : b.rewritten.entrySet()) {
            r.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
        }
        this.rewritten = Collections.unmodifiableMap(r);
    }

    public static Builder builder(String platform) {
        return new Builder(platform);
    }

    public String platform() {
        return platform;
    }

    public String gameId() {
        return gameId;
    }

    public String arch() {
        return arch;
    }

    public Map<String, Module> modules() {
        return modules;
    }

    public Set<String> regionNames() {
        return regions.keySet();
    }

    public long regionBase(String name) {
        return region(name)[0];
    }

    public long regionSize(String name) {
        return region(name)[1];
    }

    /**
     * Throws for a name never given to Builder.region; regionOrNull is the lookup that returns
     * null instead.
     */
    private long[] region(String name) {
        long[] r = regions.get(name);
        if (r == null) {
            throw new IllegalArgumentException("the runtime has no region " + name);
        }
        return r;
    }

    public GuestMemory memory() {
        return memory;
    }

    public Set<String> capabilities() {
        return capabilities;
    }

    public Set<String> extensions() {
        return extensions;
    }

    public Set<String> rawSyntaxes() {
        return rawSyntaxes;
    }

    public String build() {
        return build;
    }

    public Set<String> held() {
        return held;
    }

    public Set<String> unsupported() {
        return unsupported;
    }

    /**
     * Whether a call site the loader rewrote in this module overlaps the
     * range of `size` bytes at `address`.
     */
    public boolean wasRewritten(String module, long address, long size) {
        List<long[]> sites = rewritten.get(module);
        if (sites == null) {
            return false;
        }
        for (long[] site : sites) {
            // Two ranges overlap when each starts before the other ends. Example: a 4-byte site at
            // 0x100 and a 2-byte query at 0x102 overlap, since 0x100 < 0x104 and 0x102 < 0x104,
            // while a query at 0x104 does not, since 0x104 is not below 0x104.
            if (between(site[0], address, size) && between(address, site[0], site[1])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests only x < base + size in unsigned order, with no lower bound; wasRewritten gets the
     * lower bound from the reversed second call. When base + size wraps past 2^64, every x passes.
     */
    private static boolean between(long x, long base, long size) {
        long end = base + size;
        return Long.compareUnsigned(end, base) < 0
                || Long.compareUnsigned(x, end) < 0;
    }

    long[] regionOrNull(String name) {
        return regions.get(name);
    }

    /**
     * Read a window: through the memory if there is one, otherwise from the
     * module images. `null` where nothing covers the range.
     */
    byte[] read(long address, int size) {
        // With a GuestMemory set, its answer is returned directly and the images are not searched.
        if (memory != null) {
            return memory.read(address, size);
        }
        // Modules are tried in insertion order, and the first image that holds the whole window
        // wins; a window only partly inside an image gives null.
        for (Module m : modules.values()) {
            byte[] img = m.image();
            if (img == null || Long.compareUnsigned(address, m.base()) < 0) {
                continue;
            }
            long off = address - m.base();
            // off is compared with the image length first, unsigned, so the (int) cast below
            // cannot truncate. Example: a 0x200-byte image at 0x1000 and a 0x20-byte read at
            // 0x11F0 give off 0x1F0 with only 0x10 bytes left, so that module is skipped.
            if (Long.compareUnsigned(off, img.length) > 0
                    || img.length - off < size) {
                continue;
            }
            byte[] out = new byte[size];
            System.arraycopy(img, (int) off, out, 0, size);
            return out;
        }
        return null;
    }

    public static final class Builder {

        private final String platform;
        private String gameId;
        private String arch;
        private final Map<String, Module> modules = new LinkedHashMap<>();
        private final Map<String, long[]> regions = new LinkedHashMap<>();
        private GuestMemory memory;
        /**
         * Unless set, capabilities and extensions default to the Mncf constants, raw syntaxes to
         * atmosphere alone, and held and unsupported to empty.
         */
        private Collection<String> capabilities = Mncf.CAPABILITIES;
        private Collection<String> extensions = Mncf.KNOWN_EXTENSIONS;
        private Collection<String> rawSyntaxes = Collections.singletonList("atmosphere");
        private String build;
        private Collection<String> held = Collections.emptyList();
        private Collection<String> unsupported = Collections.emptyList();
        private final Map<String, List<long[]>> rewritten = new LinkedHashMap<>();

        private Builder(String platform) {
            this.platform = platform;
        }

        public Builder gameId(String gameId) {
            this.gameId = gameId;
            return this;
        }

        public Builder arch(String arch) {
            this.arch = arch;
            return this;
        }

        public Builder module(String name, Module module) {
            // A repeated name replaces the earlier module, as a repeated name does in region.
            this.modules.put(name, module);
            return this;
        }

        public Builder region(String name, long base, long size) {
            this.regions.put(name, new long[] {base, size});
            return this;
        }

        public Builder memory(GuestMemory memory) {
            this.memory = memory;
            return this;
        }

        public Builder capabilities(Collection<String> capabilities) {
            // Each collection setter copies its argument and replaces, rather than adds to, any
            // earlier value.
            this.capabilities = new ArrayList<>(capabilities);
            return this;
        }

        public Builder capabilities(String... capabilities) {
            return capabilities(Arrays.asList(capabilities));
        }

        public Builder extensions(Collection<String> extensions) {
            this.extensions = new ArrayList<>(extensions);
            return this;
        }

        public Builder extensions(String... extensions) {
            return extensions(Arrays.asList(extensions));
        }

        public Builder rawSyntaxes(Collection<String> syntaxes) {
            this.rawSyntaxes = new ArrayList<>(syntaxes);
            return this;
        }

        public Builder rawSyntaxes(String... syntaxes) {
            return rawSyntaxes(Arrays.asList(syntaxes));
        }

        public Builder build(String build) {
            this.build = build;
            return this;
        }

        public Builder held(Collection<String> held) {
            this.held = new ArrayList<>(held);
            return this;
        }

        public Builder held(String... held) {
            return held(Arrays.asList(held));
        }

        public Builder unsupported(Collection<String> unsupported) {
            this.unsupported = new ArrayList<>(unsupported);
            return this;
        }

        public Builder unsupported(String... unsupported) {
            return unsupported(Arrays.asList(unsupported));
        }

        /**
         * A call site the loader rewrote, as (module, address, size).
         */
        public Builder rewritten(String module, long address, long callSize) {
            // Repeated calls accumulate, unlike module and region: each one appends a pair to that
            // module's list.
            this.rewritten
                    .computeIfAbsent(module, m -> new ArrayList<>())
                    .add(new long[] {address, callSize});
            return this;
        }

        public Runtime build() {
            return new Runtime(this);
        }
    }
}
