package dev.daltavik.android;

import dev.peanuts.mods.CheatFile;
import dev.peanuts.mods.CheatSources;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The cheats that mods bring, merged with the pack's own file and the sources the player added,
 * and the merged file the host loads at the start.
 */
public final class ModCheats {

    private ModCheats() {
    }

    /** A mod's cheat file for the build. */
    public static final class ModFile {
        /** The mod's folder name. */
        public final String name;
        public final File file;
        public final String text;

        ModFile(String name, File file, String text) {
            this.name = name;
            this.file = file;
            this.text = text;
        }
    }

    /**
     * The cheat files for the build in the mods' cheat folders ({@code <mod>/cheats/<BUILD>.txt}),
     * in the folders' order; {@code only}, when given, picks the folders.
     */
    static List<ModFile> of(List<File> modCheatDirs, String build, Predicate<File> only) {
        List<ModFile> out = new ArrayList<>();
        if (modCheatDirs == null || build == null) return out;
        String want = build.toUpperCase(Locale.ROOT);
        for (File dir : modCheatDirs) {
            if (only != null && !only.test(dir)) continue;
            File[] files = dir.listFiles();
            if (files == null) continue;
            Arrays.sort(files);
            for (File f : files) {
                String name = f.getName().toUpperCase(Locale.ROOT);
                if (!f.isFile() || !name.matches(want + "([0-9A-F]{16})?\\.TXT")
                        || f.length() > Cheats.MAX_TEXT) {
                    continue;
                }
                try {
                    File mod = dir.getParentFile();
                    out.add(new ModFile(mod != null ? mod.getName() : dir.getName(), f,
                            new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
                } catch (IOException ignored) {
                    // An unreadable file brings no cheats.
                }
                break;
            }
        }
        return out;
    }

    /** The app's and the sources' blocks for the build, then one block per mod file. */
    static List<CheatSources.Block> blocks(String appText, File folder, String build,
            List<ModFile> mods, long textEnd) {
        List<CheatSources.Block> blocks = CheatSources.blocks(folder, appText,
                !Boolean.FALSE.equals(CheatSources.appEnabled(folder)), build, textEnd);
        for (ModFile mod : mods) {
            blocks.add(new CheatSources.Block("mod:" + mod.name, mod.name, true,
                    CheatFile.parse(mod.text, textEnd)));
        }
        return blocks;
    }

    /**
     * Writes the merged cheats of the build as {@code <cheatDir>/<BUILD>.txt}, with the names of
     * those that are on in {@code <BUILD>.enabled}, for the host. Returns the merged cheats, or
     * null when neither the pack, a source nor a mod has any for the build.
     */
    static List<Cheats.Entry> install(File bundled, File cheatDir, String build, Set<String> defaults,
            List<File> cheatMods, List<String> notes) throws IOException {
        String appText = bundled == null ? ""
                : new String(Files.readAllBytes(bundled.toPath()), StandardCharsets.UTF_8);
        List<ModFile> mods = of(cheatMods, build, null);
        CheatSources.Merged merged = CheatSources.merge(blocks(appText, cheatDir, build, mods, -1));
        if (merged.cheats + merged.masters == 0) return null;
        String key = build.toUpperCase(Locale.ROOT);
        // A merge left by an earlier build would be loaded too.
        File[] old = cheatDir.listFiles((d, n) -> n.matches("(?i)[0-9a-f]{16}\\.(txt|enabled)")
                && !n.toUpperCase(Locale.ROOT).startsWith(key + "."));
        if (old != null) {
            for (File f : old) f.delete();
        }
        List<Cheats.Entry> entries = new ArrayList<>();
        StringBuilder enabled = new StringBuilder();
        List<String> keys = merged.keys();
        for (CheatSources.Row row : merged.rows) {
            if (!row.block.enabled || !(row.cheat.master || keys.contains(row.key))) continue;
            boolean on = row.cheat.master || defaults.contains(row.key);
            if (on && !row.cheat.master) enabled.append(row.key).append('\n');
            entries.add(new Cheats.Entry(row.key, row.block.name, row.cheat.master, on));
        }
        write(new File(cheatDir, key + ".txt"), merged.text);
        write(new File(cheatDir, key + ".enabled"), enabled.toString());
        if (!mods.isEmpty()) notes.add(mods.size() + " mod cheat file(s) merged");
        return entries;
    }

    private static void write(File target, String text) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        File tmp = new File(target.getPath() + ".tmp");
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(target) && (!target.delete() || !tmp.renameTo(target))) {
            tmp.delete();
            throw new IOException("cannot write " + target);
        }
    }
}
