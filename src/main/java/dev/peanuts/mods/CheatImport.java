package dev.peanuts.mods;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// bulk import of cheats .txt files from a folder or a zip, plus the
// path layout recognition that sorts them by title id, build id and
// set label.
public final class CheatImport {

    public static final int MAX_TXT = 64;
    /**
     * 256 << 10 = 262144 bytes, i.e. 256 KiB per file.
     */
    public static final int MAX_FILE = 256 << 10;
    public static final int MAX_PATHS = 20_000;

    // a title id is 16 hex digits; a build id file name is 16 hex
    // digits, optionally followed by 16 more, then .txt. only the
    // first 16 digits of the build id are captured
    private static final String TID = "([0-9A-Fa-f]{16})";
    private static final String BID = "([0-9A-Fa-f]{16})(?:[0-9A-Fa-f]{16})?\\.txt$";

    private static final Pattern RYUJINX = Pattern.compile(
            "(?i)(?:^|/)mods/contents/" + TID + "/([^/]+)/cheats/" + BID);
    private static final Pattern ATMOSPHERE = Pattern.compile(
            "(?i)(?:^|/)(?:atmosphere/)?(?:contents|titles)/" + TID + "/cheats/" + BID);
    private static final Pattern EDEN = Pattern.compile(
            "(?i)(?:^|/)(?:load/)?" + TID + "/([^/]+)/cheats/" + BID);
    // <dir>/cheats/<bid>.txt: a 16-hex dir is the title id, anything
    // else is a set label; BARE is a lone <bid>.txt
    private static final Pattern SET = Pattern.compile(
            "(?i)(?:^|/)([^/]+)/cheats/" + BID);
    private static final Pattern BARE = Pattern.compile("(?i)(?:^|/)" + BID);

    private static final Pattern HEX16 = Pattern.compile("(?i)[0-9a-f]{16}");

    // one parsed cheats .txt pulled out of a folder or a zip
    public static final class Hit {
        public final String path;
        public final String tid;        // title id from the layout, null when none
        public final String bid;        // build id the file is for
        public final String set;        // set label, null when none
        public final String text;
        public final CheatFile.Parsed parsed;

        Hit(String path, String tid, String bid, String set, String text, CheatFile.Parsed parsed) {
            this.path = path;
            this.tid = tid;
            this.bid = bid;
            this.set = set;
            this.text = text;
            this.parsed = parsed;
        }

        public int cheats() { return parsed.cheats.size(); }

        @Override public String toString() {
            return path + ":" + bid + (set != null ? "/" + set : "") + ":" + cheats();
        }
    }

    static String norm(String s) {
        String p = s.replace('\\', '/');
        // Repeated prefixes are all stripped, e.g. ".//./a.txt" becomes "a.txt". Backslashes are
        // turned into slashes first so Windows-style names match the patterns.
        while (p.startsWith("./") || p.startsWith("/"))
            p = p.startsWith("./") ? p.substring(2) : p.substring(1);
        return p;
    }

    // two codes are the same game when they match, or when both are
    // hex ids that differ only in the low twelve bits
    static boolean sameGame(String a, String b) {
        // Null never matches anything, not even another null.
        if (a == null || b == null) return false;
        if (HEX16.matcher(a).matches() && HEX16.matcher(b).matches())
            return (Long.parseUnsignedLong(a, 16) & ~0xFFFL)
                    == (Long.parseUnsignedLong(b, 16) & ~0xFFFL);
        return a.equalsIgnoreCase(b);
    }

    // {tid, bid, set} out of a cheats/ path; any slot it cannot prove
    // comes back null
    static String[] layout(String path) {
        String p = norm(path);
        Matcher m = RYUJINX.matcher(p);
        // Ryujinx and Eden capture the set before the build; the array reorders them to {tid, bid,
        // set}.
        if (m.find()) return new String[]{m.group(1), m.group(3), m.group(2)};
        m = ATMOSPHERE.matcher(p);
        if (m.find()) return new String[]{m.group(1), m.group(2), null};
        m = EDEN.matcher(p);
        if (m.find()) return new String[]{m.group(1), m.group(3), m.group(2)};
        // SET also matches every path the patterns above accept, so it must stay after them; tried
        // first on a Ryujinx path it would take the set dir as a label and lose the title id.
        m = SET.matcher(p);
        if (m.find()) {
            String dir = m.group(1);
            if (HEX16.matcher(dir).matches())
                return new String[]{dir, m.group(2), null};
            return new String[]{null, m.group(2), dir};
        }
        m = BARE.matcher(p);
        if (m.find())
            return new String[]{null, m.group(1), null};
        return new String[]{null, null, null};
    }

    // whether the path lies in a mod tree (romfs, exefs, exefs_patches)
    static boolean modPath(String path) {
        // Only whole path segments count, case-insensitively, so "romfs_old" does not mark a mod
        // tree.
        for (String part : norm(path).toLowerCase(Locale.ROOT).split("/"))
            if (part.equals("romfs") || part.equals("exefs") || part.equals("exefs_patches"))
                return true;
        return false;
    }

    // a label worth showing: the container name unless it is just a
    // hex id, else a website name found in the credits, else "Cheats"
    static String name(String container, List<Hit> hits) {
        String n = "";
        if (container != null)
            n = new File(norm(container))
                    .getName().replaceFirst("(?i)\\.(zip|txt)$", "").trim();
        // A container named only for a 16- or 32-digit hex id says nothing, so credits are
        // searched instead.
        if (!n.isEmpty() && !n.matches("(?i)[0-9a-f]{16}([0-9a-f]{16})?"))
            return n;
        for (Hit h : hits)
            for (String c : h.parsed.credits) {
                Matcher m = Pattern.compile(
                        "(?i)(?:www\\.)?([a-z0-9-]+)\\.(com|net|org|io|gg|de|fr|jp|co|me|xyz)\\b")
                        .matcher(c);
                if (m.find()) return m.group(1);
            }
        return "Cheats";
    }

    // one read source: its path and bytes
    public static final class In {
        public final String path;
        public final byte[] data;
        public In(String path, byte[] data) { this.path = path; this.data = data; }
    }

    // what one import found:
    //   forGame      -- for this game and a known build, duplicates dropped
    //   otherVersion -- a build not in the known set
    //   otherGame    -- a different game's title id
    //   noBuild      -- paths with no build id anywhere
    //   name         -- label per name()
    //   mod          -- some path lies in a mod tree
    public static final class Found {
        public final List<Hit> forGame = new ArrayList<>();
        public final List<Hit> otherVersion = new ArrayList<>();
        public final List<Hit> otherGame = new ArrayList<>();
        public final List<String> noBuild = new ArrayList<>();
        public String name;
        public boolean mod;

        public int cheats() {
            int n = 0;
            // Counts switchable cheats here, whereas otherCheats counts every cheat.
            for (Hit h : forGame) n += h.parsed.switchable();
            return n;
        }
        public int unsupported() {
            int n = 0;
            for (Hit h : forGame) n += h.parsed.unsupported();
            return n;
        }
        public int otherCheats() {
            int n = 0;
            for (Hit h : otherVersion) n += h.cheats();
            return n;
        }
        // whether any file for this game carries restore writes
        public boolean restores() {
            for (Hit h : forGame) if (!h.parsed.restores.isEmpty()) return true;
            return false;
        }
        public int groups() {
            int n = 0;
            for (Hit h : forGame) n += h.parsed.groups.size();
            return n;
        }

        // set label (or the import name) -> bid -> text, over forGame
        // and otherVersion. first copy of a bid wins
        public Map<String, Map<String, String>> sources() {
            Map<String, Map<String, String>> out = new LinkedHashMap<>();
            List<Hit> all = new ArrayList<>(forGame);
            all.addAll(otherVersion);
            // forGame is added before otherVersion, so a known build's text wins a shared set and
            // bid.
            for (Hit h : all)
                out.computeIfAbsent(h.set != null ? h.set : name,
                        k -> new LinkedHashMap<>()).putIfAbsent(h.bid, h.text);
            return out;
        }
    }

    // gather .txt entries from a zip stream. every entry name goes to
    // allPaths (up to MAX_PATHS); text is read only for .txt entries,
    // at most MAX_TXT of them, and entries over MAX_FILE are skipped
    public static List<In> fromZip(InputStream in, List<String> allPaths)
            throws IOException {
        List<In> ins = new ArrayList<>();
        try (ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                String name = ze.getName();
                // Once MAX_PATHS is reached the listing stops growing, but later entries are still
                // scanned for .txt files.
                if (allPaths.size() < MAX_PATHS) allPaths.add(name);
                if (ze.isDirectory()
                        || !name.toLowerCase(Locale.ROOT).endsWith(".txt")
                        || ins.size() >= MAX_TXT) continue;
                // Oversized entries come back null and are dropped; getNextEntry skips whatever is
                // left of them.
                byte[] data = readMax(zin, MAX_FILE);
                if (data != null) ins.add(new In(name, data));
            }
        } catch (IllegalArgumentException e) {
            // malformed zips can fail with a runtime error; report it as IO
            throw new IOException("the zip cannot be read", e);
        }
        return ins;
    }

    // reads the stream to its end, or null once it exceeds limit bytes
    private static byte[] readMax(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bo.write(buf, 0, n);
            // The check runs after each write, so exactly limit bytes is accepted and at most one
            // buffer past it is held.
            if (bo.size() > limit) return null;
        }
        return bo.toByteArray();
    }

    // walk a real folder the way the zip side walks entries; depth is
    // capped at 12 and mod trees are listed but not entered
    public static List<In> fromFolder(File root, List<String> allPaths)
            throws IOException {
        List<In> ins = new ArrayList<>();
        walk(root, root.getName(), 0, ins, allPaths);
        return ins;
    }

    private static void walk(File dir, String rel, int depth,
                             List<In> ins, List<String> allPaths) throws IOException {
        File[] kids = dir.listFiles();
        // listFiles gives null for a non-directory or an unreadable one. Depth 0 is the root, so a
        // directory at depth 13 is listed by its parent but not opened.
        if (kids == null || depth > 12) return;
        // A case-insensitive sort makes the order, and so which MAX_TXT files are read and which
        // duplicate wins, the same on every filesystem.
        Arrays.sort(kids, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File k : kids) {
            String childRel = rel + "/" + k.getName();
            // Hitting the cap returns here, and each enclosing loop hits the same check and
            // returns too.
            if (allPaths.size() >= MAX_PATHS) return;
            // Directories get a trailing slash, like zip directory entries.
            allPaths.add(k.isDirectory() ? childRel + "/" : childRel);
            if (k.isDirectory()) {
                if (!modPath(childRel))
                    walk(k, childRel, depth + 1, ins, allPaths);
            } else if (k.getName().toLowerCase(Locale.ROOT).endsWith(".txt")
                    && ins.size() < MAX_TXT && k.length() <= MAX_FILE) {
                ins.add(new In(childRel, Files.readAllBytes(k.toPath())));
            }
        }
    }

    // the whole read: parse every cheats file in the ins, sort it by
    // game and build, and drop duplicate texts among the forGame hits
    public static Found read(List<In> ins, List<String> allPaths,
                             String appCode, Set<String> builds, String containerName) {
        Found out = new Found();
        for (String p : allPaths)
            if (modPath(p)) { out.mod = true; break; }
        Set<String> seen = new java.util.HashSet<>();
        for (In in : ins) {
            // This repeats the read-side limit for ins built elsewhere or files that grew after
            // their length was checked.
            if (in.data.length > MAX_FILE) continue;
            String text = new String(in.data, StandardCharsets.UTF_8);
            if (text.indexOf('\0') >= 0) continue;    // not text
            CheatFile.Parsed parsed = CheatFile.parse(text, -1L);
            if (!parsed.any()) continue;
            String[] lay = layout(in.path);
            // the build id from the file name, else the one the text names
            String bid = lay[1] != null ? lay[1].substring(0, 16).toUpperCase(Locale.ROOT)
                    : parsed.build;
            // A bare <id>.txt named after the app code, with no title id in the path, is the
            // game's own id rather than a build, so the build falls back to the one the text
            // names.
            if (bid != null && appCode != null && bid.equalsIgnoreCase(appCode) && lay[0] == null)
                bid = parsed.build;     // this was the code, not a version
            if (bid == null) { out.noBuild.add(norm(in.path)); continue; }
            Hit h = new Hit(norm(in.path),
                    lay[0] != null ? lay[0].toUpperCase(Locale.ROOT) : null,
                    bid, lay[2], text, parsed);
            // With no title id in the path, or no app code, a hit never counts as another game and
            // is sorted by build alone.
            if (h.tid != null && appCode != null && !sameGame(h.tid, appCode))
                out.otherGame.add(h);
            else if (builds.contains(bid)) {
                // the same text at several paths counts once; line
                // endings and surrounding whitespace are ignored
                String key = text.replace("\r\n", "\n").trim();
                if (seen.contains(key)) continue;
                seen.add(key);
                out.forGame.add(h);
            } else
                out.otherVersion.add(h);
        }
        List<Hit> all = new ArrayList<>(out.forGame);
        all.addAll(out.otherVersion);
        // The label is drawn from forGame and otherVersion only; other games' credits are ignored.
        out.name = name(containerName, all);
        return out;
    }
}
