package dev.daltavik.android;

import dev.peanuts.mods.CheatSources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A game's cheat files: the builds they are keyed on, the pack's own file, the set of cheats
 * that are on, the zip that carries them to another device, and what the host is told.
 */
public final class Cheats {

    /** Most bytes of one cheat file, and most cheat files a zip may bring. */
    static final int MAX_TEXT = 256 * 1024, MAX_FILES = 64;

    private static final Pattern HEX16 = Pattern.compile("[0-9A-Fa-f]{16,}");
    private static final Pattern BUILD_LINE =
            Pattern.compile("(?i)^\\s*build\\s+([0-9a-f]{16})[0-9a-f]*\\s*$");

    private Cheats() {
    }

    /** One cheat as the in-game panel lists it. */
    public static final class Entry {
        /** The merged name, which is also its key in the set of cheats that are on. */
        public final String name;
        /** The source it came from. */
        public final String source;
        public final boolean master;
        public final boolean on;

        Entry(String name, String source, boolean master, boolean on) {
            this.name = name;
            this.source = source;
            this.master = master;
            this.on = on;
        }
    }

    /** What a cheats zip holds: its files by name, the master switch and the cheats on. */
    public static final class ZipContent {
        /** Null when the zip says nothing about the master switch. */
        public final Boolean master;
        /** Null when the zip says nothing about the cheats that are on. */
        public final Set<String> on;
        final Map<String, String> files;

        ZipContent(Boolean master, Set<String> on, Map<String, String> files) {
            this.master = master;
            this.on = on;
            this.files = files;
        }
    }

    /** The 16-digit build ids in a space- or comma-separated builds string, upper case, in order. */
    static Set<String> builds16(String run) {
        Set<String> out = new LinkedHashSet<>();
        if (run == null) return out;
        for (String word : run.split("[\\s,]+")) {
            // A pack's and a profile's builds are "module=id".
            String id = word.substring(word.indexOf('=') + 1);
            if (HEX16.matcher(id).matches()) out.add(id.substring(0, 16).toUpperCase(Locale.ROOT));
        }
        return out;
    }

    /** The pack's own cheat file for the build, {@code <pack>/cheats/<BUILD>.txt}, or null. */
    static File packFile(File packDir, String build) {
        if (packDir == null || build == null) return null;
        File[] files = new File(packDir, "cheats").listFiles();
        if (files == null) return null;
        Arrays.sort(files);
        String want = build.toUpperCase(Locale.ROOT);
        for (File f : files) {
            String name = f.getName().toUpperCase(Locale.ROOT);
            if (f.isFile() && name.endsWith(".TXT") && name.startsWith(want)) return f;
        }
        return null;
    }

    static String zipName(String titleId, String stamp) {
        return "cheats-" + titleId + "-" + stamp + ".zip";
    }

    /** The keys of the cheats that are on, one a line; a mutable set. */
    static Set<String> decodeOn(String text) {
        Set<String> on = new LinkedHashSet<>();
        if (text == null) return on;
        for (String key : text.split("\n")) {
            if (!key.isEmpty()) on.add(key);
        }
        return on;
    }

    static String encodeOn(Set<String> on) {
        return String.join("\n", on);
    }

    /** The host's cheat lines: the folder it loads cheat files from, when cheats are on. */
    static List<String> env(boolean game, boolean on, File cheatDir) {
        if (!game || !on || cheatDir == null) return Collections.emptyList();
        return Collections.singletonList("DM_CHEATS=" + cheatDir.getPath());
    }

    /** The cheats the in-game panel offers: the switchable ones, when cheats are on. */
    static List<Entry> panel(boolean game, boolean on, List<Entry> installed) {
        List<Entry> out = new ArrayList<>();
        if (!game || !on || installed == null) return out;
        for (Entry entry : installed) {
            if (!entry.master) out.add(entry);
        }
        return out;
    }

    // ---- the zip that CheatSources.exportZip writes ----

    /**
     * Reads a cheats zip of this title: its {@code cheats/*.txt} files, each with a build line,
     * and {@code toggles.json}. Refuses a zip made for another title.
     */
    static ZipContent readZip(InputStream in, String titleId, Set<String> builds) throws IOException {
        Map<String, String> files = new LinkedHashMap<>();
        Boolean master = null;
        Set<String> on = null;
        boolean any = false;
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                any = true;
                String name = entry.getName().replace('\\', '/');
                if (entry.isDirectory()) continue;
                if (name.equals("toggles.json")) {
                    JSONObject toggles;
                    try {
                        toggles = new JSONObject(new String(bounded(zip), StandardCharsets.UTF_8));
                    } catch (JSONException e) {
                        throw new IOException("toggles.json cannot be read");
                    }
                    String from = toggles.optString("title_id", "");
                    if (!from.isEmpty() && titleId != null && !from.equalsIgnoreCase(titleId)) {
                        throw new IOException("the zip holds the cheats of " + from);
                    }
                    if (toggles.has("cheats")) master = toggles.optBoolean("cheats");
                    JSONArray list = toggles.optJSONArray("on");
                    if (list != null) {
                        on = new LinkedHashSet<>();
                        for (int i = 0; i < list.length(); i++) on.add(list.optString(i));
                    }
                } else if (name.startsWith("cheats/") && name.toLowerCase(Locale.ROOT).endsWith(".txt")
                        && name.indexOf('/', 7) < 0) {
                    if (files.size() >= MAX_FILES) throw new IOException("the zip has too many cheat files");
                    files.put(name.substring(7), new String(bounded(zip), StandardCharsets.UTF_8));
                }
            }
        }
        if (!any) throw new IOException("this is not a zip");
        if (files.isEmpty() && master == null && on == null) {
            throw new IOException("the zip holds no cheats");
        }
        return new ZipContent(master, on, files);
    }

    private static byte[] bounded(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            if (out.size() > MAX_TEXT) throw new IOException("a file in the zip is too large");
        }
        return out.toByteArray();
    }

    /**
     * Puts the zip's files of the game's builds into {@code <dir>/imported}, where
     * CheatSources.migrate turns them into sources. Returns how many were placed.
     */
    static int takeZip(File dir, ZipContent zip, Set<String> builds) throws IOException {
        int placed = 0;
        for (Map.Entry<String, String> file : zip.files.entrySet()) {
            String build = buildOf(file.getValue());
            if (build == null || (builds != null && !builds.isEmpty() && !builds.contains(build))) continue;
            place(dir, file.getKey(), file.getValue());
            placed++;
        }
        return placed;
    }

    /** The build a cheat file's first line names, upper case, or null. */
    private static String buildOf(String text) {
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty()) continue;
            Matcher m = BUILD_LINE.matcher(line);
            return m.matches() ? m.group(1).toUpperCase(Locale.ROOT) : null;
        }
        return null;
    }

    /** Writes a file into the imported folder under a free name. */
    private static File place(File dir, String name, String text) throws IOException {
        File imported = new File(dir, "imported");
        if (!imported.isDirectory() && !imported.mkdirs()) throw new IOException("cannot create " + imported);
        String base = name.replaceFirst("(?i)\\.txt$", "").replaceAll("[^A-Za-z0-9 ._-]", "_").trim();
        if (base.isEmpty() || base.startsWith(".")) base = "cheats" + base;
        File target = new File(imported, base + ".txt");
        for (int n = 2; target.exists(); n++) target = new File(imported, base + "-" + n + ".txt");
        Files.write(target.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return target;
    }

    // ---- the older files sheet (CheatsUi) ----

    static List<File> importedFiles(File dir) {
        File[] files = new File(dir, "imported").listFiles(
                (d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".txt"));
        if (files == null) return new ArrayList<>();
        Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return new ArrayList<>(Arrays.asList(files));
    }

    static boolean remove(File dir, String name) {
        if (name == null || name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\")) {
            return false;
        }
        return new File(new File(dir, "imported"), name).delete();
    }

    /**
     * Files a picked cheat text; one without a build line gets the game's first build. Refused
     * when it names no build and the game knows none, or names a build the game does not have.
     */
    static File importFile(File dir, byte[] data, String name, Set<String> builds) throws IOException {
        String text = new String(data, StandardCharsets.UTF_8).replace("\r\n", "\n");
        String build = buildOf(text);
        if (build == null) {
            if (builds == null || builds.isEmpty()) throw new IOException("the game's build is not known");
            text = "build " + builds.iterator().next() + "\n" + text;
        } else if (builds != null && !builds.isEmpty() && !builds.contains(build)) {
            throw new IOException("the file is for build " + build);
        }
        return place(dir, name == null ? "cheats" : name, text);
    }

    static int exportZip(OutputStream out, String titleId, String build, File dir, boolean master,
            Set<String> on) throws IOException {
        return CheatSources.exportZip(out, titleId, build, dir, master, on);
    }
}
