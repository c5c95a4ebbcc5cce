/*
 * Works out which game versions a dump holds and where their code and data sit, for three layouts:
 * a packed Nup file with its companion packages, a folder with a direct-NSP manifest, or a folder
 * tree with base/, updates/<number>/ and dlc/. versions() lists the versions that carry
 * exefs/main, and nearly every other method starts from it or from the same layout tests. path,
 * exists, hasRomfs and selector resolve a relative path for one version and fall back to the base
 * when an update lacks that part. find() runs the checks in a fixed order and fills a Found with
 * either the chosen version and build ids or a message and detail, while contents() turns the same
 * dump into Item rows for display. All methods are static and share no state beyond the files on
 * disk.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class DumpLayout {
    private DumpLayout() {}

    /**
     * Collects every version that has exefs/main, with the base as 0 and each update by its
     * number, and returns them in ascending order; any IOException or RuntimeException stops the
     * scan and returns what was gathered up to that point.
     */
    static List<Long> versions(File dir) {
        var found = new ArrayList<Long>();
        try {
            // In a Nup, the opened file and each of its companions are scanned together, so a
            // version may come from either.
            if (Nup.isNup(dir)) {
                var sources = new ArrayList<Nup>();
                sources.add(Nup.open(dir));
                sources.addAll(Nup.companions(dir));
                for (var nup : sources) {
                    for (var pkg : nup.packages) {
                        // Kind 0 counts as version 0 whatever its version field holds, so the base
                        // and the updates share one numbering.
                        var version = pkg.kind == 0 ? 0 : pkg.version;
                        if ((pkg.kind == 0 || pkg.kind == 1)
                                && isFile(nup, pkg, "exefs/main")
                                && !found.contains(version)) {
                            found.add(version);
                        }
                    }
                }
            } else {
                // root() also accepts base layouts where exefs sits under program/0 or
                // program/0/program.
                if (new File(root(new File(dir, "base")), "exefs/main").isFile()) {
                    found.add(0L);
                }
                var updates = new File(dir, "updates").listFiles(File::isDirectory);
                if (updates != null) {
                    for (var update : updates) {
                        // Only all-digit names count, so a folder like "v2" is skipped; a name too
                        // long for a long makes parseLong throw, and the catch below then returns
                        // the list built so far.
                        if (update.getName().matches("\\d+")
                                && new File(root(update), "exefs/main").isFile()) {
                            found.add(Long.parseLong(update.getName()));
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {}
        // Natural order puts the newest last, e.g. base plus updates 131072 and 65536 gives [0,
        // 65536, 131072], which newest() and the newest-first loops rely on.
        found.sort(null);
        return found;
    }

    /**
     * True only when the lookup finds a node and that node is not a directory; a missing path
     * gives false, while read errors propagate to the caller.
     */
    private static boolean isFile(Nup nup, Nup.Pkg pkg, String relative)
            throws IOException {
        var node = nup.lookup(pkg, relative);
        return node != null && !node.dir;
    }

    /**
     * Falls back to the decimal version when there is no profile or it has no display name for
     * that version.
     */
    static String versionLabel(Profile profile, long version) {
        var name = profile == null ? null : profile.display(version);
        return name != null ? name : String.valueOf(version);
    }

    /**
     * Builds one display row per base, update and DLC in the order the layout lists them; a read
     * error adds a single "problem" row after any rows already made, and a "No DLC" row is
     * appended whenever no dlc row exists.
     */
    static List<Item> contents(File dir, Profile profile) {
        var items = new ArrayList<Item>();
        // Without a profile the set is empty, so no row is marked as a supported build.
        var supported = profile == null ? Set.<Long>of() : profile.buildMap().keySet();
        try {
            if (Nup.isNup(dir)) {
                var sources = new ArrayList<Nup>();
                sources.add(Nup.open(dir));
                sources.addAll(Nup.companions(dir));
                for (var nup : sources) {
                    for (var pkg : nup.packages) {
                        var kind = pkg.kind;
                        if (kind == 0) {
                            // The all-ones exefsDir value is read here as the package having no
                            // exefs of its own.
                            var detail = pkg.exefsDir == 0xFFFFFFFFL ? "no game code of its own" : null;
                            items.add(new Item("base", "Base game", detail));
                        } else if (kind == 1) {
                            var detail = "version " + pkg.version
                                    + (supported.contains(pkg.version) ? ", a build this app supports" : "")
                                    + (pkg.flags != 0 ? ", a whole game (packed from an update dump)" : "");
                            items.add(new Item("update", "Update " + versionLabel(profile, pkg.version), detail));
                        } else if (kind == 2) {
                            // The DLC title comes from its meta block when that can be read; a
                            // failed read keeps the fallback title.
                            String title = null;
                            try {
                                var meta = nup.metaBlock(pkg);
                                if (meta != null) title = Nup.Meta.parse(meta).title;
                            } catch (IOException ignored) {}
                            // Zero-padded 16 upper-case hex digits, e.g. a titleId of 0x100
                            // becomes "0000000000000100".
                            var id = String.format(Locale.ROOT, "%016X", pkg.titleId);
                            items.add(new Item("dlc",
                                    title != null ? title : "DLC " + id,
                                    title != null ? id : "add-on " + (pkg.titleId & 0xFFF)));
                        }
                    }
                }
            } else if (Direct.is(dir)) {
                var manifest = Direct.read(dir);
                // The base is marked supported only when the manifest names no update (version 0)
                // and build 0 is in the profile.
                items.add(new Item("base", "Base game", manifest.base.getName() + " (direct)"
                        + (manifest.version == 0 && supported.contains(0L)
                                ? ", a build this app supports" : "")));
                if (manifest.version > 0) {
                    var detail = "version " + manifest.version
                            + (manifest.update != null ? ", " + manifest.update.getName() : "")
                            + (supported.contains(manifest.version) ? ", a build this app supports" : "");
                    items.add(new Item("update", "Update " + versionLabel(profile, manifest.version), detail));
                }
                // Rows follow the manifest order, because read() keeps aoc entries in a
                // LinkedHashMap keyed by index; a repeated index keeps its first position but
                // takes the last line's values.
                for (var aoc : manifest.aoc.values()) {
                    items.add(new Item("dlc", "DLC " + aoc.titleId,
                            aoc.file.getName() + " (add-on " + aoc.index + ")"));
                }
            } else {
                // In the folder layout only versions with exefs/main get a row, since the list
                // comes from versions().
                for (var version : versions(dir)) {
                    if (version == 0) {
                        var detail = supported.contains(0L) ? "a build this app supports" : null;
                        items.add(new Item("base", "Base game", detail));
                    } else {
                        var detail = "version " + version
                                + (supported.contains(version) ? ", a build this app supports" : "");
                        items.add(new Item("update", "Update " + versionLabel(profile, version), detail));
                    }
                }
                var dlcs = new File(dir, "dlc").listFiles(File::isDirectory);
                if (dlcs != null) {
                    // Sorting the listing makes the DLC rows appear in name order rather than in
                    // file system order.
                    Arrays.sort(dlcs);
                    for (var dlc : dlcs) {
                        var names = dlc.list();
                        // No entries or an unreadable folder gives "empty", one entry gives no
                        // detail, and more give a count, e.g. 3 entries give "3 versions".
                        var detail = names == null || names.length == 0 || names.length == 1
                                ? (names == null || names.length == 0 ? "empty" : null)
                                : names.length + " versions";
                        items.add(new Item("dlc", "DLC " + dlc.getName().toUpperCase(Locale.ROOT), detail));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            items.add(new Item("problem", "Cannot be read", e.getMessage()));
        }
        // Guarantees the list always shows at least one dlc row, even after a problem row.
        if (items.stream().noneMatch(item -> item.kind.equals("dlc"))) {
            items.add(new Item("dlc", "No DLC", null));
        }
        return items;
    }

    /**
     * Takes the last entry of the ascending list, or -1 when no version has game code.
     */
    static long newest(File dir) {
        var versions = versions(dir);
        return versions.isEmpty() ? -1 : versions.get(versions.size() - 1);
    }

    /**
     * An update maps to the root under updates/<number> without checking that it exists; for the
     * base, a folder with exefs/ at its top and no base/ is itself the base.
     */
    static File dir(File dir, long update) {
        if (update != 0) return root(new File(dir, "updates/" + update));
        var base = new File(dir, "base");
        return !base.isDirectory() && new File(dir, "exefs").isDirectory() ? dir : root(base);
    }

    /**
     * Tries the folder itself, then program/0, then program/0/program, and the first one holding
     * exefs or romfs wins; when none does, the folder is returned unchanged so callers still get a
     * path to test.
     */
    static File root(File dir) {
        for (var sub : new String[] {"", "program/0", "program/0/program"}) {
            var root = sub.isEmpty() ? dir : new File(dir, sub);
            if (new File(root, "exefs").isDirectory() || new File(root, "romfs").isDirectory()) {
                return root;
            }
        }
        return dir;
    }

    /**
     * Finds the folder for program index that has exefs/main.npdm, preferring the highest version;
     * it returns null for a Nup and when nothing matches.
     */
    static File programDir(File dir, int index) {
        if (Nup.isNup(dir)) return null;
        var roots = new ArrayList<Object[]>();
        // Updates are added in listing order; the best-version comparison below makes that order
        // matter only between equal versions.
        for (var update : numbered(new File(dir, "updates"))) {
            roots.add(new Object[] {Long.parseLong(update.getName()), update, false});
        }
        roots.add(new Object[] {0L, new File(dir, "base"), false});
        // The dump folder itself is tried after base/, both as version 0, so base/ wins whenever
        // both have the program.
        roots.add(new Object[] {0L, dir, false});
        // Only program index 1 also looks in the switch2 folders, which are used as program
        // folders directly.
        if (index == 1) {
            for (var update : numbered(new File(dir, "switch2/updates"))) {
                roots.add(new Object[] {Long.parseLong(update.getName()), update, true});
            }
            roots.add(new Object[] {0L, new File(dir, "switch2/base"), true});
        }

        long bestVersion = -1;
        File bestDir = null;
        for (var rootInfo : roots) {
            long version = (long) rootInfo[0];
            var root = (File) rootInfo[1];
            var candidates = new ArrayList<File>();
            // Roots flagged true are the switch2 folders and serve as the only candidate for their
            // version.
            if ((boolean) rootInfo[2]) {
                candidates.add(root);
            } else {
                candidates.add(new File(root, "program/" + index));
                candidates.add(new File(root, "program/" + index + "/program"));
                // Accepts program1 to program999 with optional leading zeros; substring(7) drops
                // "program", so "program01" gives 1 and matches index 1, while "program0" fails
                // the pattern.
                var programs = root.listFiles(candidate ->
                        candidate.isDirectory()
                                && candidate.getName().matches("program0*[1-9]\\d{0,2}")
                                && Integer.parseInt(candidate.getName().substring(7)) == index);
                if (programs != null) {
                    Arrays.sort(programs);
                    candidates.addAll(Arrays.asList(programs));
                }
            }
            for (var candidate : candidates) {
                // Only a strictly higher version replaces the best, so among roots with equal
                // versions the first one listed wins, and the break stops at the first matching
                // candidate of a root.
                if (version > bestVersion
                        && new File(candidate, "exefs/main.npdm").isFile()) {
                    bestVersion = version;
                    bestDir = candidate;
                    break;
                }
            }
        }
        return bestDir;
    }

    /**
     * Returns the first folder holding control.nacp, trying the newest update first, then base/,
     * then the dump folder itself; null for a Nup or when none has it.
     */
    static File controlDir(File dir) {
        if (Nup.isNup(dir)) return null;
        var found = new ArrayList<Object[]>();
        for (var update : numbered(new File(dir, "updates"))) {
            found.add(new Object[] {Long.parseLong(update.getName()), update});
        }
        // Sorting descending puts the newest update first; the two version-0 entries are appended
        // after sorting so they are always tried last.
        found.sort((left, right) -> Long.compare((long) right[0], (long) left[0]));
        found.add(new Object[] {0L, new File(dir, "base")});
        found.add(new Object[] {0L, dir});
        for (var entry : found) {
            var base = (File) entry[1];
            for (var candidate : new File[] {
                new File(root(base), "control"),
                new File(base, "program/0/control"),
                new File(base, "control")
            }) {
                if (new File(candidate, "control.nacp").isFile()) return candidate;
            }
        }
        return null;
    }

    /**
     * Limiting names to 18 digits keeps every name within the range of parseLong; an unreadable or
     * missing folder gives an empty list, and the order is whatever the listing returns.
     */
    private static List<File> numbered(File dir) {
        var result = new ArrayList<File>();
        var entries = dir.listFiles(file -> file.isDirectory() && file.getName().matches("\\d{1,18}"));
        if (entries != null) result.addAll(Arrays.asList(entries));
        return result;
    }

    /**
     * False for an empty folder and also when the folder is missing or cannot be listed.
     */
    private static boolean nonEmpty(File dir) {
        var names = dir.list();
        return names != null && names.length > 0;
    }

    /**
     * Returns a path string for one part of one version: a Nup spec for packed files, a
     * manifest-based spec for direct RomFS, or a real file path with a fallback to the base.
     */
    static String path(File dir, long update, String relative) {
        var romfs = relative.equals("romfs") || relative.startsWith("romfs/");
        if (Nup.isNup(dir)) {
            var selector = selector(dir, update, romfs);
            return Nup.spec(Nup.holder(dir, selector), selector, relative);
        }
        // RomFS of a direct NSP record is not a folder to scan: it is read out of the NSPs
        if (romfs && Direct.is(dir)) return Direct.pythonRomfsPath(dir) + (relative.length() > 5 ? relative.substring(5) : "");
        // For example, "exefs/main" for update 65536 becomes updates/65536/exefs/main, or the same
        // file under that update's program/0 when root() finds it there.
        var root = dir(dir, update);
        var baseRoot = dir(dir, 0);
        // Falls back only when the update folder exists, lacks the part and the base has it; a
        // missing update folder keeps the update path as it is.
        if (update != 0 && root.isDirectory() && !has(root, romfs, relative) && has(baseRoot, romfs, relative)) {
            return new File(baseRoot, relative).getPath();
        }
        return new File(root, relative).getPath();
    }

    /**
     * RomFS is judged by the whole romfs folder being non-empty, not by the file asked for, so a
     * file missing from a non-empty update RomFS is not redirected to the base.
     */
    private static boolean has(File root, boolean romfs, String relative) {
        return romfs ? nonEmpty(new File(root, "romfs")) : new File(root, relative).exists();
    }

    // An update package without the RomFS (or exefs) asked for falls back to the base
    // when the base has it.
    static String selector(File dir, long update, boolean romfs) {
        // Returns "base" only when the update package is found, lacks the part asked for, and the
        // base package has it; a missing update package or an IOException keeps the update's own
        // selector.
        var selector = Nup.versionSelector(update);
        if (update != 0) {
            try {
                var nup = Nup.open(Nup.holder(dir, selector));
                var pkg = nup.find(selector);
                var base = nup.base();
                var own = pkg != null && (romfs ? hasRomfs(nup, pkg) : pkg.exefsDir != 0xFFFFFFFFL);
                var other = base != null && (romfs ? hasRomfs(nup, base) : base.exefsDir != 0xFFFFFFFFL);
                if (!own && pkg != null && base != null && other) return "base";
            } catch (IOException ignored) {}
        }
        return selector;
    }

    /**
     * A RomFS counts only when its directory node exists and has at least one child.
     */
    private static boolean hasRomfs(Nup nup, Nup.Pkg pkg) throws IOException {
        var node = nup.dir(pkg.romfsDir);
        return node != null && node.childCount > 0;
    }

    /**
     * A Nup selects with romfs set so an update can fall back to the base's RomFS; a direct folder
     * only checks that its source files exist, and a plain folder relies on path() for the same
     * fallback.
     */
    static boolean hasRomfs(File dir, long update) {
        try {
            if (Nup.isNup(dir)) {
                var selector = selector(dir, update, true);
                var nup = Nup.open(Nup.holder(dir, selector));
                var pkg = nup.find(selector);
                return pkg != null && hasRomfs(nup, pkg);
            }
            return Direct.is(dir) ? Direct.filesExist(dir) : nonEmpty(new File(path(dir, update, "romfs")));
        } catch (IOException ignored) {
            return false;
        }
    }

    // The one truth for "can an automatic preparation convert this": some version has
    // both the main's NPDM and a RomFS with files.
    static boolean preparable(File dir) {
        // Stops at the first version that has both parts; a dump with no versions is never
        // preparable.
        for (var version : versions(dir)) {
            if (exists(dir, version, "exefs/main.npdm") && hasRomfs(dir, version)) return true;
        }
        return false;
    }

    /**
     * Outside a Nup this is a plain file test on the path from path(); inside one the selector
     * falls back to the base by the same rule, picked according to whether relative starts with
     * "romfs".
     */
    static boolean exists(File dir, long update, String relative) {
        if (!Nup.isNup(dir)) return new File(path(dir, update, relative)).isFile();
        try {
            var selector = selector(dir, update, relative.startsWith("romfs"));
            var nup = Nup.open(Nup.holder(dir, selector));
            var pkg = nup.find(selector);
            return pkg != null && isFile(nup, pkg, relative);
        } catch (IOException ignored) {
            return false;
        }
    }

    static String name(long version) {
        return version == 0 ? "the base" : "update " + version;
    }

    /**
     * Joins names with commas and " and " before the last, e.g. [0, 65536, 131072] gives "the
     * base, update 65536 and update 131072", and adds the first 16 digits of main's build when it
     * can be read.
     */
    static String describe(File dir) {
        var versions = versions(dir);
        if (versions.isEmpty()) {
            return "no game code (no exefs/main in the base or an update)";
        }
        var builder = new StringBuilder();
        for (int i = 0; i < versions.size(); i++) {
            var version = versions.get(i);
            builder.append(i == 0 ? "" : i == versions.size() - 1 ? " and " : ", ").append(name(version));
            var build = mainBuild(dir, version);
            if (build != null) builder.append(" (main ").append(build, 0, 16).append("…)");
        }
        return builder.toString();
    }

    /**
     * Runs the checks without the watching fallback, so a version with no tested build is reported
     * as an error.
     */
    static Found find(File dir) {
        return find(dir, false);
    }

    /**
     * A null error in the returned Found means the dump passed every check and found.version is
     * usable.
     */
    static Found find(File dir, boolean watching) {
        var found = new Found();
        found.error = find(found, dir, watching);
        return found;
    }

    /**
     * Checks run in a fixed order and the first failure returns a plain message while setting
     * found.detail: name case, readability, game code, title id, profile, build match, code and
     * RomFS presence, title match, and finally the RomFS contents.
     */
    private static String find(Found found, File dir, boolean watching) {
        var name = dir.getName();
        var nup = Nup.isNup(dir);
        if (Nup.wrongCase(dir)) {
            found.detail = dir.getPath();
            return "Rename " + name + " so that its name ends in .nup or .nsp in lower case. "
                    + "The app and the game read only those names.";
        }
        if (nup) {
            // A Nup that Nup.picked accepts skips the readable-file test, so only the open call
            // below decides for it.
            if (!Nup.picked(dir) && (!dir.isFile() || !dir.canRead())) {
                found.detail = dir + " is not a readable file.";
                return "The app cannot read " + name + ". Check that All files access is on for the app.";
            }
            try {
                Nup.open(dir);
            } catch (IOException e) {
                found.detail = name + ": " + e.getMessage();
                // A Refused exception carries its own message for the user, which is shown in
                // place of the generic one.
                if (e instanceof Nsp.Refused) return ((Nsp.Refused) e).plain;
                return "The app cannot open " + name + ". Pick it again, or copy it to the phone's "
                        + "storage and pick it there.";
            }
        } else if (!dir.isDirectory()) {
            found.detail = dir + " is not a readable folder.";
            return "The app cannot read the folder " + name + ". Check that All files access is on for the app.";
        }
        var versions = versions(dir);
        if (versions.isEmpty()) {
            // exefs/main.npdm at the top with no versions means a single version folder was picked
            // instead of its parent.
            if (!nup && new File(dir, "exefs/main.npdm").isFile()) {
                found.detail = dir + " has exefs/ at its top, and no base/ or updates/.";
                return "This folder holds one version's files. Pick the folder above it, the one that "
                        + "holds a folder named base.";
            }
            if (nup) {
                found.detail = name + ": no exefs/main in its base or an update package.";
                return "There is no game code in " + name + ". Make it again from the game and its update.";
            }
            found.detail = dir + ": no base/exefs/main and no updates/<version>/exefs/main.";
            return "The app cannot find a game in " + name + ". Pick the folder that holds a folder named "
                    + "base or updates.";
        }
        try {
            found.titleId = Pack.titleIdOf(dir);
        } catch (IOException e) {
            found.detail = e.getMessage();
            return "The app cannot tell which game these game files hold. Dump the game again.";
        }
        // decide by title before build: a game no profile covers must not sound like a malformed dump
        var profile = Profile.of(found.titleId);
        // With no profile, the message depends on whether the playable id equals the title id; a
        // failure to read the playable id keeps the title id, which leads to the "missing"
        // message.
        if (profile == null) {
            var play = found.titleId;
            try {
                play = Pack.playableIdOf(dir);
            } catch (IOException ignored) {}
            return play.equals(found.titleId)
                    ? Profile.missing(found.titleId, null)
                    : Profile.notIncluded(found.titleId, null);
        }
        // the newest version still carrying a supported build wins
        var builds = profile.buildMap();
        // Versions are tried newest first and builds in map order; the inner break and the
        // found.version check end both loops at the first version where some build's expected ids
        // all match.
        for (int i = versions.size() - 1; i >= 0 && found.version < 0; i--) {
            for (var build : builds.entrySet()) {
                var buildIds = ids(dir, versions.get(i), build.getValue());
                if (buildIds != null) {
                    found.version = versions.get(i);
                    found.build = build.getKey();
                    found.buildIds.putAll(buildIds);
                    break;
                }
            }
        }
        // only when asked for: the newest complete version is then taken on faith
        if (found.version < 0 && watching) {
            // Only the label set of the first build is used here, as the list of modules to read;
            // with no builds it is empty and nothing can be accepted.
            var known = builds.isEmpty() ? Map.<String, String>of() : builds.values().iterator().next();
            for (int i = versions.size() - 1; i >= 0 && found.version < 0; i--) {
                var version = versions.get(i);
                // A version lacking main.npdm or a RomFS with files is never taken on faith.
                if (!exists(dir, version, "exefs/main.npdm") || !hasRomfs(dir, version)) continue;
                var buildIds = new LinkedHashMap<String, String>();
                for (var label : known.keySet()) {
                    try {
                        var module = BuildCheck.mod(dir, String.valueOf(version), label);
                        if (!module.exists()) continue;
                        // A module that fails to read is left out, and its label is missing from
                        // buildIds.
                        buildIds.put(label, BuildCheck.nsoBuildId(module.head(96), module.label));
                    } catch (IOException ignored) {}
                }
                // only a readable main decides
                if (buildIds.containsKey("main")) {
                    found.version = version;
                    found.untested = true;
                    found.buildIds.putAll(buildIds);
                }
            }
        }
        // versions is known to be non-empty here, so the newest entry exists for shownVersion.
        if (found.version < 0) {
            found.otherBuild = true;
            var shown = shownVersion(dir, versions.get(versions.size() - 1));
            found.detail = "The game files hold " + describe(dir) + ".\n" + profile.supported();
            return "These game files hold " + (shown != null
                    ? profile.name + " " + shown + ", a version"
                    : "a version of " + profile.name)
                    + " this app has not been tested with. It is tested with "
                    + profile.supportedShort() + ". Dump that version, or use "
                    + "Try anyway, but the game may not start or may crash.";
        }
        var version = found.version;
        // Names the checked part for details: "file:selector" in a Nup, or "the base" or "update
        // N" otherwise.
        var bundle = nup ? name + ":" + selector(dir, version, false) : name(version);
        if (!exists(dir, version, "exefs/main.npdm")) {
            found.detail = bundle + " has no exefs/main.npdm.";
            return "Part of the game's code is missing from these game files. Dump the game again.";
        }
        if (!hasRomfs(dir, version)) {
            if (Direct.is(dir)) {
                var missing = Direct.missing(dir);
                found.detail = "Missing source file(s) referenced by "
                        + dir + "/" + Direct.MANIFEST + ": " + missing;
                return "One of the game's original NSP/XCI files is missing. Put it back where it "
                        + "was, or build the game again.";
            }
            found.detail = name(version) + " of " + name + " has no RomFS with files, neither its "
                    + "own nor the base's.";
            return "The game data is missing from these game files. Dump the game again.";
        }
        try {
            // Compares the program id from the version's main.npdm with the dump's title id as
            // strings, so even a case difference is reported as a mix of two games.
            var npdm = npdmTitle(dir, version);
            if (!npdm.equals(found.titleId)) {
                found.detail = bundle + " is of " + npdm + ", the game is " + found.titleId + ".";
                return "These game files mix parts of two different games. Keep only one game's "
                        + "files together, then try again.";
            }
            if (nup) {
                // Counts kind 2 packages in the main file and in every companion.
                found.dlc = Nup.open(dir).of(2).size();
                for (var companion : Nup.companions(dir)) found.dlc += companion.of(2).size();
            }
            else if (Direct.is(dir)) found.dlc = Direct.read(dir).aoc.size();
        } catch (IOException e) {
            found.detail = bundle + ": " + e.getMessage();
            return "The app cannot read part of these game files. Dump the game again.";
        }
        // In the folder layout each subfolder of dlc/ counts as one DLC.
        if (!nup && !Direct.is(dir)) {
            var dlcs = new File(dir, "dlc").listFiles(File::isDirectory);
            found.dlc = dlcs == null ? 0 : dlcs.length;
        }
        if (found.untested) {
            // no RomFS check for a version taken on faith
            return null;
        }
        // The check gets the resolved RomFS path and main's build id; a non-null result supplies
        // both the message and the detail.
        var bad = RomfsCheck.check(profile, path(dir, version, "romfs"), found.buildIds.get("main"), version);
        if (bad != null) {
            found.detail = bad.detail;
            return bad.text;
        }
        return null;
    }

    /**
     * Returns the version text shown to players, trimmed, or null when it is blank or cannot be
     * read; a Nup reads it from the package meta without the base fallback, a folder from
     * control.nacp.
     */
    static String shownVersion(File dir, long update) {
        try {
            String value;
            if (Nup.isNup(dir)) {
                var selector = Nup.versionSelector(update);
                var nup = Nup.open(Nup.holder(dir, selector));
                var pkg = nup.find(selector);
                var meta = pkg == null ? null : nup.metaBlock(pkg);
                value = meta == null ? null : Nup.Meta.parse(meta).version;
            } else {
                var root = update == 0 ? new File(dir, "base") : new File(dir, "updates/" + update);
                String screen = null;
                for (var control : new File[] {
                    new File(root(root), "control"),
                    new File(root, "program/0/control"),
                    new File(root, "control")
                }) {
                    var nacp = new File(control, "control.nacp");
                    // Files shorter than 12400 bytes are skipped, since the 16 bytes read at 12384
                    // end exactly there.
                    if (!nacp.isFile() || nacp.length() < 12400) continue;
                    try (var in = new RandomAccessFile(nacp, "r")) {
                        var buffer = new byte[16];
                        in.seek(12384);
                        in.readFully(buffer);
                        int end = 0;
                        while (end < buffer.length && buffer[end] != 0) end++;
                        screen = new String(buffer, 0, end, StandardCharsets.UTF_8);
                    }
                    // The first large-enough control.nacp decides, even if its text turns out
                    // empty.
                    break;
                }
                value = screen;
            }
            return value == null || value.isBlank() ? null : value.trim();
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    // the newest version whose modules match the given build ids, or -1
    static long versionWith(File dir, Map<String, String> buildIds) {
        // Null or empty expectations give -1 at once, without reading any module.
        if (buildIds == null || buildIds.isEmpty()) return -1;
        var versions = versions(dir);
        // Newest first, so the highest matching version is returned.
        for (int i = versions.size() - 1; i >= 0; i--) {
            if (ids(dir, versions.get(i), buildIds) != null) return versions.get(i);
        }
        return -1;
    }

    /**
     * Every expected module must exist and its build id must start with the expected prefix, e.g.
     * an expected "abcd" accepts "abcd0123…"; it returns the full ids that were read, or null at
     * the first miss or read error.
     */
    private static Map<String, String> ids(File dir, long version, Map<String, String> buildIds) {
        var found = new LinkedHashMap<String, String>();
        // never vouch for a game with nothing read: an empty expectation would "match" anything
        if (buildIds.isEmpty()) return null;
        for (var entry : buildIds.entrySet()) {
            try {
                var module = BuildCheck.mod(dir, String.valueOf(version), entry.getKey());
                if (!module.exists()) return null;
                var buildId = BuildCheck.nsoBuildId(module.head(96), module.label);
                if (!buildId.startsWith(entry.getValue())) return null;
                found.put(entry.getKey(), buildId);
            } catch (IOException ignored) {
                return null;
            }
        }
        return found;
    }

    /**
     * A folder reads main.npdm through path(), which can fall back to the base; a Nup reads the
     * whole node and passes a name for error messages, and throws when the file is absent or is a
     * directory.
     */
    static String npdmTitle(File dir, long version) throws IOException {
        if (!Nup.isNup(dir)) return Pack.programId(new File(path(dir, version, "exefs/main.npdm")));
        var selector = selector(dir, version, false);
        var nup = Nup.open(Nup.holder(dir, selector));
        var pkg = nup.find(selector);
        var node = pkg == null ? null : nup.lookup(pkg, "exefs/main.npdm");
        if (node == null || node.dir) throw new IOException("no exefs/main.npdm");
        return Pack.programId(nup.read(node, -1), dir.getName() + ":" + selector + "/exefs/main.npdm");
    }

    // The first 32 hex digits of main's build id, read from its header
    static String mainBuild(File dir, long version) {
        // An id shorter than 32 characters makes substring throw, which the catch turns into null.
        try {
            var module = BuildCheck.mod(dir, String.valueOf(version), "main");
            if (!module.exists()) return null;
            return BuildCheck.nsoBuildId(module.head(96), module.label).substring(0, 32).toLowerCase(Locale.ROOT);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A direct dump is a folder with a tab-separated manifest that points at NSP files kept
     * elsewhere, which are read in place.
     */
    static final class Direct {
        static final String MANIFEST = "nsp-direct.tsv";

        static boolean is(File dir) {
            return dir != null && dir.isDirectory() && new File(dir, MANIFEST).isFile();
        }

        /**
         * Recognises both spec forms made here: the "nsp:" form from romfsSpec and the
         * manifest-path form from pythonRomfsPath.
         */
        static boolean isSpec(String spec) {
            return spec != null && (spec.startsWith("nsp:") || spec.contains(MANIFEST + ":"));
        }

        /**
         * path() appends the rest of the RomFS path after ":romfs", e.g. "romfs/a.bin" becomes
         * "<manifest path>:romfs/a.bin".
         */
        static String pythonRomfsPath(File dir) {
            return new File(dir, MANIFEST).getPath() + ":romfs";
        }

        /**
         * Parses one key per line, skipping blank and '#' lines and lines without a tab; later
         * lines overwrite earlier ones, and "aoc" lines need four fields (index, title id, file).
         */
        static Manifest read(File dir) throws IOException {
            var manifest = new File(dir, MANIFEST);
            if (!manifest.isFile()) throw new IOException(manifest + " does not exist");
            var aoc = new LinkedHashMap<Integer, Aoc>();
            String format = null;
            long version = 0;
            File base = null;
            File update = null;
            for (var line : Files.readAllLines(manifest.toPath(), StandardCharsets.UTF_8)) {
                var trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
                // Splitting the untrimmed line with limit -1 keeps trailing empty fields and
                // spaces inside paths; the key must match exactly, so a key with leading spaces is
                // ignored.
                var field = line.split("\t", -1);
                if (field.length < 2) continue;
                if ("format".equals(field[0])) {
                    format = field[1].trim();
                } else if ("version".equals(field[0])) {
                    try { version = Long.parseLong(field[1].trim()); }
                    catch (NumberFormatException error) { throw new IOException(manifest + ": bad version " + field[1]); }
                } else if ("base".equals(field[0])) {
                    base = new File(field[1]);
                } else if ("update".equals(field[0])) {
                    update = new File(field[1]);
                } else if ("aoc".equals(field[0]) && field.length >= 4) {
                    int index;
                    try { index = Integer.parseInt(field[1].trim()); }
                    catch (NumberFormatException error) { throw new IOException(manifest + ": bad aoc index " + field[1]); }
                    aoc.put(index, new Aoc(index, field[2].trim().toUpperCase(Locale.ROOT), new File(field[3])));
                }
            }
            // The manifest is accepted only with format "1" and a base line; the version stays 0
            // when no version line is given.
            if (!"1".equals(format) || base == null) {
                throw new IOException(manifest + ": invalid direct NSP manifest");
            }
            return new Manifest(version, base, update, aoc);
        }

        /**
         * Any failure to read the manifest counts as files missing.
         */
        static boolean filesExist(File dir) {
            try { return read(dir).missing().isEmpty(); }
            catch (IOException | RuntimeException ignored) { return false; }
        }

        /**
         * When the manifest cannot be read, the manifest itself is reported as the missing file,
         * so messages still name something to fix.
         */
        static List<File> missing(File dir) {
            try { return read(dir).missing(); }
            catch (IOException | RuntimeException ignored) { return List.of(new File(dir, MANIFEST)); }
        }

        // Reads one RomFS file through the direct NSP reader, found by reflection
        static byte[] readFile(String spec, String relative, int size) throws IOException {
            // The reader class is looked up at each call; an IOException thrown inside it is
            // rethrown unchanged, other causes are wrapped, and a missing class or method becomes
            // an IOException.
            try {
                var reader = Class.forName("dev.peanuts.build.NspDirect");
                var method = reader.getMethod("readRomfsFile", String.class, String.class, int.class);
                return (byte[]) method.invoke(null, spec, relative, size);
            } catch (InvocationTargetException error) {
                var cause = error.getCause();
                if (cause instanceof IOException) throw (IOException) cause;
                throw new IOException(String.valueOf(cause), cause);
            } catch (ReflectiveOperationException error) {
                throw new IOException("direct NSP reader unavailable: " + error.getMessage(), error);
            }
        }

        /**
         * One add-on line of the manifest, with the title id upper-cased at parse time.
         */
        static final class Aoc {
            final int index;
            final String titleId;
            final File file;

            Aoc(int index, String titleId, File file) {
                this.index = index;
                this.titleId = titleId;
                this.file = file;
            }
        }

        /**
         * The parsed manifest; base is never null when built by read().
         */
        static final class Manifest {
            final long version;
            final File base;
            final File update;
            final Map<Integer, Aoc> aoc;

            Manifest(long version, File base, File update, Map<Integer, Aoc> aoc) {
                this.version = version;
                this.base = base;
                this.update = update;
                this.aoc = aoc;
            }

            /**
             * The update is joined only when its absolute path differs from the base's, e.g. base
             * x.nsp and update y.nsp give "nsp:<x path>|<y path>".
             */
            String romfsSpec() {
                var updateWins = update != null && !update.getAbsolutePath().equals(base.getAbsolutePath());
                return updateWins ? "nsp:" + base.getAbsolutePath() + "|" + update.getAbsolutePath()
                        : "nsp:" + base.getAbsolutePath();
            }

            /**
             * Lists the base when it is not a regular file, and the update only when it is set,
             * differs from the base by File.equals and is not a regular file.
             */
            List<File> missing() {
                var result = new ArrayList<File>();
                if (base == null || !base.isFile()) result.add(base);
                if (update != null && !update.equals(base) && !update.isFile()) result.add(update);
                return result;
            }
        }
    }

    /**
     * Result of find(); version and build stay -1 when no version was chosen.
     */
    static final class Found {
        long version = -1;
        long build = -1;
        // The build ids of the modules that were read, by label.
        final Map<String, String> buildIds = new LinkedHashMap<>();
        /**
         * Number of DLC found: packages in a Nup, manifest entries for a direct dump, or dlc/
         * subfolders.
         */
        int dlc;
        String detail = "";
        /**
         * Null when the dump passed; otherwise the plain message for the user, with specifics in
         * detail.
         */
        String error;
        String titleId;
        // A version of a supported game that this app has not been tested with.
        boolean otherBuild;
        // No tested build matched; the version was taken on faith after Try anyway.
        boolean untested;
    }

    /**
     * One display row from contents(); kind is "base", "update", "dlc" or "problem".
     */
    static final class Item {
        final String kind;
        final String title;
        final String detail;

        Item(String kind, String title, String detail) {
            this.kind = kind;
            this.title = title;
            this.detail = detail;
        }

        /**
         * Gives "kind: title — detail", leaving out the dash part when detail is null.
         */
        @Override public String toString() {
            return kind + ": " + title + (detail == null ? "" : " — " + detail);
        }
    }
}
