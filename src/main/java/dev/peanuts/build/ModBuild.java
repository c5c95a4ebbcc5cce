package dev.peanuts.build;

import dev.peanuts.mods.ModStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Works out what a build with mods needs, or why it cannot be built.
 */
public final class ModBuild {
    private ModBuild() {}

    /** The most modules the generic host can load. */
    public static final int MODULES_CAP = 8;

    /** The module names an exefs folder may hold. */
    private static final String[] KNOWN_MODULE_NAMES = {
        "main", "rtld", "sdk",
        "subsdk0", "subsdk1", "subsdk2", "subsdk3", "subsdk4",
        "subsdk5", "subsdk6", "subsdk7", "subsdk8", "subsdk9" };

    /** The order modules are placed in: rtld, main, the subsdks, and sdk last. */
    private static final String[] CONSOLE_ORDER = {
        "rtld", "main",
        "subsdk0", "subsdk1", "subsdk2", "subsdk3", "subsdk4",
        "subsdk5", "subsdk6", "subsdk7", "subsdk8", "subsdk9",
        "sdk" };

    public static boolean isKnownModuleName(String name) {
        for (String n : KNOWN_MODULE_NAMES) if (n.equals(name)) return true;
        return false;
    }

    /** The not-built outcome, with the notice the player sees. */
    private static Plan refuse(String text) {
        // A refusal has null modules and source, and empty patch sets and nros.
        return new Plan(null, null, new ArrayList<File>(), text);
    }

    /**
     * The modules, their sources, the patch sets and the nros a build with the given
     * mods needs, or a refusal. {@code requested} are the modules of the game's build;
     * {@code genericHost} tells whether that build was made with the generic host, the
     * only one that can take modules the game's build has no slot for.
     */
    public static Plan compose(List<String> requested, List<ModStore.Mod> mods,
            boolean genericHost) {
        List<String> effective = new ArrayList<>(requested);
        Map<String, ModStore.Mod> source = new LinkedHashMap<>();
        List<File> patchSets = new ArrayList<>();
        for (ModStore.Mod mod : mods) {
            // Each mod's patch folders, sorted by name so the same mods give the same order.
            File[] sub = mod.exefsPatches().listFiles(File::isDirectory);
            if (sub != null) { Arrays.sort(sub); Collections.addAll(patchSets, sub); }
            String[] names = mod.exefs().list();
            // A mod without an exefs listing still contributes its patch folders and, below, its
            // nros.
            if (names == null) continue;
            for (String n : names) {
                // The whole exefs folder is added once per mod, however many patch files it holds.
                if (isIpsName(n)) { patchSets.add(mod.exefs()); break; } // top-level *.ips is a patch too.
            }
            for (String n : names) {
                // The first mod that brings a module is its source.
                if (!isKnownModuleName(n)) continue;
                // The mod order decides: a module brought again by a later mod keeps its first
                // source.
                if (source.containsKey(n)) continue;
                // A module the game's build already lists only gets a source, and the module list
                // is unchanged.
                if (!effective.contains(n)) {
                    // A module the game's build has no slot for can be added only with
                    // the generic host.
                    if (!genericHost) {
                        // The first such module ends the composing, and later mods are not looked
                        // at.
                        return refuse(mod.name + " adds a part of the game's code that "
                            + "this app version cannot load for this game, so it cannot "
                            + "be built with that mod. Turn " + mod.name + " off, or "
                            + "remove " + n + " from its exefs folder.\nTechnical: " + n
                            + " has no module slot in this game's build, which was not "
                            + "made with the generic host.");
                    }
                    insertInConsoleOrder(effective, n);
                }
                source.put(n, mod);
            }
        }
        // For example, eight requested modules plus one added gives nine, which is refused.
        if (effective.size() > MODULES_CAP) {
            return refuse("The mods that are on add too many parts of the "
                + "game's code: " + effective.size() + ", and the app can load "
                + MODULES_CAP + ". Turn a mod off, then build again.\nTechnical: modules "
                + String.join(" ", effective) + ", the generic host's limit is "
                + "DM_PROFILE_MODULES_CAP in dm/peanuts/profile/profile_rt.h.");
        }
        Plan plan = new Plan(effective, source, patchSets, null);
        // Every mod's nros go into the build.
        for (ModStore.Mod mod : mods) plan.nros.addAll(mod.nros());
        return plan;
    }

    /** A patch file by name, case-insensitive. */
    static boolean isIpsName(String n) {
        String l = n.toLowerCase(Locale.ROOT);
        return l.endsWith(".ips") || l.endsWith(".ips32") || l.endsWith(".pchtxt");
    }

    private static int consoleRank(String name) {
        for (int i = 0; i < CONSOLE_ORDER.length; i++) if (CONSOLE_ORDER[i].equals(name)) return i;
        return CONSOLE_ORDER.length; // unknown sorts last.
    }

    /** Insert by console order, not by name: before the first module that ranks later. */
    static void insertInConsoleOrder(List<String> effective, String name) {
        int rank = consoleRank(name), at = effective.size();
        for (int i = 0; i < effective.size(); i++) {
            // A new module goes after any module of equal rank. For example, subsdk1 into [rtld,
            // main, sdk] gives [rtld, main, subsdk1, sdk].
            if (consoleRank(effective.get(i)) > rank) { at = i; break; }
        }
        effective.add(at, name);
    }

    /**
     * Null when the build of a mod's main is one of the game's known builds, compared
     * ignoring case; otherwise the refusal to show.
     */
    public static String checkMainBuildId(String build, List<String> builds) {
        // An empty list, or a null build, always gives the refusal.
        for (String known : builds) if (known.equalsIgnoreCase(build)) return null;
        return "The mod replaces the game's code with a version the app has not "
            + "tested, so the game may not run correctly with it. It was not built.\n"
            + "Technical: the mod's main is build " + build
            + ", the app's list for this game has " + String.join(", ", builds) + ".";
    }

    /** The composed plan, or a refusal. */
    public static final class Plan {
        /** Null on a refusal; check before using. */
        public final List<String> modules;
        /** module name to the mod whose module it is. Null on a refusal. */
        public final Map<String, ModStore.Mod> source;
        public final List<File> patchSets;
        /** The nros of every mod. */
        public final List<File> nros = new ArrayList<>();
        /** The build is not performed and this is the notice. */
        public final String refusal;

        private Plan(List<String> modules, Map<String, ModStore.Mod> source,
                List<File> patchSets, String refusal) {
            this.modules = modules;
            this.source = source;
            this.patchSets = patchSets;
            this.refusal = refusal;
        }
    }
}
