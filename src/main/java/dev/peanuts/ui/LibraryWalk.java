package dev.peanuts.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/// The shape of Switch storage: which directories are game dumps and which
/// are mods or loose files, and what a dump's subdirectories hold.
final class LibraryWalk {

    private LibraryWalk() {}

    /// What a directory walk reports.
    interface Sink {
        /// A dump directory.
        void dump(File dir);
        /// A loose file.
        void file(File loose);
    }

    /// Folders whose contents are mods, never games.
    private static final Set<String> MOD_FOLDERS = new HashSet<>(Arrays.asList(
            "mods", "load", "atmosphere"));

    /// Walks a folder in name order, skipping hidden and "-work" entries and
    /// mod folders. Dumps are reported whole; other directories are entered
    /// down to depth 2.
    static void walk(File dir, int depth, Sink sink) {
        File[] entries = dir.listFiles();
        // listFiles gives null for a folder that is missing or cannot be read; such a folder adds
        // nothing.
        if (entries == null) return;
        // Arrays.sort orders Files by path, so reports come in a fixed order.
        Arrays.sort(entries);
        for (File f : entries) {
            String name = f.getName();
            if (name.startsWith(".") || name.endsWith("-work")) continue;
            if (f.isDirectory()) {
                // Lowercasing with Locale.ROOT also matches Mods or ATMOSPHERE, whatever the
                // device locale.
                if (MOD_FOLDERS.contains(name.toLowerCase(Locale.ROOT))) continue;
                if (isDump(f)) {
                    sink.dump(f);
                } else if (depth < 2) {
                    walk(f, depth + 1, sink);
                }
            } else {
                sink.file(f);
            }
        }
    }

    /// A dump is a directory with a base tree holding exefs/main, a numbered
    /// update that holds one, or a whole program set at its top.
    static boolean isDump(File dir) {
        if (new File(root(new File(dir, "base")), "exefs/main").isFile()) return true;
        File[] updates = new File(dir, "updates").listFiles(f -> f.isDirectory());
        if (updates != null) {
            for (File u : updates) {
                // Only update folders named all in digits count.
                if (u.getName().matches("\\d+")
                        && new File(root(u), "exefs/main").isFile()) return true;
            }
        }
        return wholeCode(new File(dir, "exefs"));
    }

    /// An exefs folder with main, main.npdm and sdk all present.
    static boolean wholeCode(File exefs) {
        return new File(exefs, "main").isFile() && new File(exefs, "main.npdm").isFile()
                && new File(exefs, "sdk").isFile();
    }

    /// The directory under dir that holds exefs or romfs, checked at the top
    /// first, then under program/0 and program/0/program. Else dir itself.
    static File root(File dir) {
        // The top of dir wins over the program/0 paths when both hold exefs or romfs.
        for (String sub : new String[] {"", "program/0", "program/0/program"}) {
            File r = sub.isEmpty() ? dir : new File(dir, sub);
            if (new File(r, "exefs").isDirectory() || new File(r, "romfs").isDirectory()) return r;
        }
        return dir;
    }

    /// The Build ID of a dump's main executable as lowercase hex, or null
    /// when main cannot be read or is not an NSO.
    static String mainBuildId(File dir) {
        File main = new File(root(new File(dir, "base")), "exefs/main");
        // No base/ tree: exefs/ at the top of the dump.
        if (!main.isFile()) main = new File(dir, "exefs/main");
        try {
            // The NSO0 magic, and the 32 bytes of the Build ID at 0x40.
            byte[] h = new byte[0x60];
            try (FileInputStream f = new FileInputStream(main)) {
                int got = 0;
                // read may return fewer bytes than asked, so it loops until 0x60 (96) bytes or end
                // of file. A shorter file gives null.
                while (got < h.length) {
                    int n = f.read(h, got, h.length - got);
                    if (n <= 0) break;
                    got += n;
                }
                if (got < h.length || h[0] != 'N' || h[1] != 'S' || h[2] != 'O' || h[3] != '0') return null;
            }
            StringBuilder id = new StringBuilder();
            // & 0xFF turns a byte of -1 into "ff" rather than "ffffffff"; the 32 bytes give 64 hex
            // characters.
            for (int i = 0x40; i < 0x60; i++) id.append(String.format(Locale.ROOT, "%02x", h[i] & 0xFF));
            return id.toString();
        } catch (IOException e) {
            // A missing or unreadable main also ends here as null.
            return null;
        }
    }

    /// The version whose "main" Build ID the given one starts with, or -1
    /// when there is none or either argument is null.
    static long versionOf(String buildId, Map<Long, ? extends Map<String, String>> matrix) {
        if (buildId == null || matrix == null) return -1;
        for (Map.Entry<Long, ? extends Map<String, String>> v : matrix.entrySet()) {
            String main = v.getValue() == null ? null : v.getValue().get("main");
            // Stored IDs of 32 or more characters match as a lowercase prefix, so a 32-character
            // entry matches the first half of a 64-character ID. The first match in the map's
            // iteration order wins.
            if (main != null && main.length() >= 32 && buildId.startsWith(main.toLowerCase(Locale.ROOT)))
                return v.getKey();
        }
        return -1;
    }

}
