package dev.peanuts.build;

import java.io.File;

/**
 * Which release of Peanuts Native a game's shaders were built with, read off the shader files already on disk.
 */
public final class BuiltWith {

    /** The first release whose games have their shaders made again once. */
    static final String REMAKE_FROM = "0.1.7";

    /**
     * {@code {final chain, merge base, release}}, oldest first.
     */
    static final String[][] RELEASES = {
         {"4b1886941d10", "9b2613d5216b", "0.1.0"},
         {"c3959e8b8f88", "9b2613d5216b", "0.1.1"},
         {"4d3a924dcd04", "9474b20069ad", "0.1.3"},
         {"c13dc8b37b0f", "20aaebbe3106", "0.1.4"},
         {"dfebef5d68a9", "a6bde736ed83", "0.1.5"},
         {"e084efc69b46", "cdcf140b1558", "0.1.6"},
         {"c679ddfbc5db", "cdcf140b1558", "0.1.7"},
         {"327c6383b614", "cdcf140b1558", "0.1.8"},
    };

    /**
     * Chains of the current cycle, as {@code {chain, merge base}}.
     */
    static final String[][] THIS_CYCLE = {
    };

    /**
     * Chain upgrades, as {@code {from, to}}.
     */
    static final String[][] HOPS = {
         {"c679ddfbc5db", "c9337a3f4e01"},
         {"c9337a3f4e01", "68162be2976c"},
         {"68162be2976c", "327c6383b614"},
    };

    private BuiltWith() {}

    /**
     * True if chain {@code e} leads to chain {@code v} through {@link #HOPS}, and merge base {@code fd} is {@code fd2}.
     */
    static boolean upgradable(String e, String fd, String v, String fd2) {
        // Both merge bases must be present and equal; otherwise even identical chains are not
        // upgradable.
        if(e == null || v == null || fd == null || !fd.equals(fd2))
            return false;
        // The walk takes at most HOPS.length + 1 steps. With the rows shown, c679ddfbc5db reaches
        // 327c6383b614 in three hops.
        for(int hop = 0; hop <= HOPS.length; hop++) {
            if(e.equals(v))
                return true;
            String next = null;
            // If several rows start at the same chain, the last one is followed.
            for(String[] h : HOPS)
                if(h[0].equals(e))
                    next = h[1];
            if(next == null)
                return false;
            e = next;
        }
        // The hop count is bounded, so a cycle in HOPS cannot loop forever.
        return e.equals(v);
    }

    /**
     * What a shader chain {@code chain} is worth, against the current chain {@code vk} and merge base {@code fd}.
     * Releases from {@link #REMAKE_FROM} on are {@link Kind#REMAKE}, older ones {@link Kind#OLD}, unless they upgrade to {@code vk}. The rank is the row's position in {@link #RELEASES}.
     */
    static Result of(String chain, String vk, String fd) {
        if(chain == null || chain.isEmpty())
            return UNKNOWN;
        // CURRENT outranks everything. With the eight rows shown, CURRENT is 9, a current-cycle
        // FAST is 8, and release rows are 0 to 7.
        if(chain.equals(vk))
            return new Result(Kind.CURRENT, null, RELEASES.length + 1);
        // While THIS_CYCLE is empty, this never matches.
        for(String[] h : THIS_CYCLE)
            if(h[0].equals(chain) && upgradable(h[0], h[1], vk, fd))
                return new Result(Kind.FAST, null, RELEASES.length);
        // If REMAKE_FROM is missing, remake stays past the end and no row is REMAKE. With the rows
        // shown it is 6, so 0.1.7 and 0.1.8 are REMAKE.
        int remake = RELEASES.length;
        for(int i = 0; i < RELEASES.length; i++)
            if(RELEASES[i][2].equals(REMAKE_FROM))
                remake = i;
        for(int i = 0; i < RELEASES.length; i++) {
            if(!RELEASES[i][0].equals(chain))
                continue;
            // FAST wins over REMAKE and OLD.
            Kind k = upgradable(RELEASES[i][0], RELEASES[i][1], vk, fd) ? Kind.FAST : i >= remake ? Kind.REMAKE : Kind.OLD;
            return new Result(k, RELEASES[i][2], i);
        }
        return UNKNOWN;
    }

    /** Anything whose release cannot be found. */
    static final Result UNKNOWN = new Result(Kind.UNKNOWN, null, -1);

    /**
     * What the shaders under {@code prefix} were built with, for the game {@code game}.
     * If the target file for {@code slot} exists, only it is read; otherwise every {@code shaders/v-<chain>} folder is, and the best result is returned.
     */
    public static Result of(File prefix, String game, String slot, String vkBase) {
        if(prefix == null || game == null || slot == null)
            return UNKNOWN;
        File ramp = ShaderUpgrade.target(prefix, slot);
        if(ramp.isFile()) {
            ShaderUpgrade.Header h = ShaderUpgrade.header(ramp);
            if(h == null || !slot.equals(h.vkChain) || !game.equalsIgnoreCase(h.game))
                return UNKNOWN;
            // Chain and vk are both slot, so any non-empty slot comes back CURRENT.
            return of(slot, slot, vkBase);
        }
        // Names must be exactly "v-" plus twelve lowercase hex digits. The result is null when
        // shaders is not a readable directory.
        File[] chains = new File(prefix, "shaders").listFiles(f -> f.getName().matches("v-[0-9a-f]{12}"));
        if(chains == null)
            return UNKNOWN;
        Result worst = UNKNOWN;
        boolean oneOfUnknown = false;
        for(File c : chains) {
            File lib = new File(c, "dmsh_vk.lib");
            if(!lib.isFile())
                continue;
            ShaderUpgrade.Header h = ShaderUpgrade.header(lib);
            // The folder name, without "v-", has to match the chain its header names.
            if(h == null || !game.equalsIgnoreCase(h.game) || !c.getName().substring(2).equals(h.vkChain))
                continue;
            // slot is passed as the current chain.
            Result r = of(h.vkChain, slot, vkBase);
            if(r.kind == Kind.UNKNOWN)
                oneOfUnknown = true;
            else if(r.rank > worst.rank)
                worst = r;
        }
        // An old release is not claimed when some chain could not be matched to a release.
        if(worst.kind == Kind.OLD && oneOfUnknown)
            return UNKNOWN;
        return worst;
    }

    /** What a UI may call this, or {@code null} if it should say nothing. */
    public static String label(Result r) {
        if(r == null || r.kind == Kind.UNKNOWN)
            return null;
        // A null release, as for CURRENT or a current-cycle FAST, is shown as "this app version".
        return "Built with " + (r.release != null ? r.release : "this app version");
    }

    /**
     * The user-facing line for a {@link Kind#OLD} result, or {@code null} for anything else.
     */
    public static String warning(Result r) {
        return r != null && r.kind == Kind.OLD
             ? "This game's graphics were prepared with Peanuts Native " + r.release + ". "
                + "It still plays, but it misses the graphics fixes since then. Rebuild it to get them."
             : null;
    }

    /**
     * The user-facing line for a {@link Kind#REMAKE} result, or {@code null} for anything else.
     */
    public static String note(Result r) {
        return r != null && r.kind == Kind.REMAKE
             ? "This app version makes shaders in a new way, so this game's shaders are made again once, with Rebuild or Update shaders. "
               + "It plays with the shaders it has until then."
             : null;
    }

    public enum Kind { CURRENT, FAST, REMAKE, OLD, UNKNOWN }

    public static final class Result {
        public final Kind kind;
        /** Null for {@link Kind#UNKNOWN}, {@link Kind#CURRENT}, and a chain of the current cycle. */
        public final String release;
        final int rank;
        Result(Kind kind, String release, int rank) {
            this.kind = kind;
            this.release = release;
            this.rank = rank;
        }
    }
}
