package dev.peanuts.local;

import dev.peanuts.mods.ModStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** A comparable fingerprint of the installed mods: overlaid romfs files, code mods,
    enabled cheats and the game version, reduced to sorted lines and hashed. */
public final class ModsFingerprint {
  private ModsFingerprint() {}

  /** File digests cached by path, size and timestamp. */
  public static final class Hashes {
    private final File file;
    private final Map<String, String> known = new HashMap<>();
    /** The entries looked up this session; only these are written back on save. */
    private final Map<String, String> used = new java.util.TreeMap<>();
    private boolean changed;

    public Hashes(File file) {
      this.file = file;
      if (file == null || !file.isFile()) return;
      try {
        for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")) {
          int tab = line.lastIndexOf('\t');
          // Keeps only lines whose text after the last tab is exactly 64 characters, the length of
          // a hex SHA-256. The key before that tab contains tabs of its own, so the split must use
          // the last one.
          if (tab > 0 && line.length() - tab - 1 == 64) known.put(line.substring(0, tab), line.substring(tab + 1));
        }
      } catch (IOException ignored) {}  // a missing cache is just a slower start
    }

    /** The file's digest, hashed once and remembered while its path, size, and timestamp
        hold. */
    public String sha256(File file) {
      // A change in size or timestamp misses the cache and forces a rehash, even when the path is
      // the same.
      String key = file.getAbsolutePath() + '\t' + file.length() + '\t' + file.lastModified();
      String digest = known.get(key);
      if (digest == null) {
        java.security.MessageDigest sha = digest();
        byte[] buf = new byte[65536];
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
          for (int n; (n = in.read(buf)) > 0; ) sha.update(buf, 0, n);
        } catch (IOException e) {
          // A failed read returns the marker without caching it or marking it used, so the next
          // call tries the file again.
          return UNREADABLE;
        }
        digest = hex(sha.digest());
        changed = true;
      }
      // Cached and fresh digests alike are recorded, so save writes back exactly the entries
      // looked up this session.
      used.put(key, digest);
      return digest;
    }

    /** Persist what changed this session. Best-effort: a cache that fails to write only
        costs a rehash. */
    public void save() {
      // Without a fresh digest, every used entry came from the cache, so equal sizes mean every
      // cached entry was used and the file would not change.
      if (file == null || !changed && used.size() == known.size()) return;
      StringBuilder text = new StringBuilder();
      for (Map.Entry<String, String> e : used.entrySet())
        text.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
      // Writing to a temporary file and renaming keeps a partial write from replacing the cache. A
      // failed rename keeps the old cache and drops the temporary file.
      java.io.File tmp = new java.io.File(file.getPath() + ".tmp");
      try {
        java.io.File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return;
        Files.write(tmp.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(file)) tmp.delete();
      } catch (IOException ignored) { tmp.delete(); }
    }
  }

  static final String UNREADABLE = "unreadable";

  /** Nothing installed. */
  public static final String NONE = "0000000000000000";

  /** The identity of one session's mods: an FNV-1a hash of the sorted lines, printed as
      16 zero-filled hex digits. */
  public static String value(List<String> lines) {
    // An empty list gives NONE, not the hash of no bytes.
    if (lines.isEmpty()) return NONE;
    List<String> sorted = new ArrayList<>(lines);
    // Sorting makes the value independent of the order the lines were collected in.
    Collections.sort(sorted);
    long h = 0xcbf29ce484222325L;
    for (String line : sorted) {
      // Each line ends in "\n", so ["ab","c"] and ["a","bc"] hash differently. Masking turns
      // negative bytes into 0..255.
      for (byte b : (line + "\n").getBytes(StandardCharsets.UTF_8))
        h = (h ^ (b & 0xffL)) * 1099511628211L;
    }
    // Zero-filled to 16 digits, so a hash of 0x1f prints as "000000000000001f".
    return String.format(java.util.Locale.ROOT, "%016x", h);
  }

  /** The mods lines: overlaid romfs and add-on romfs files, code mod files, enabled
      cheats and the version. */
  public static List<String> lines(List<ModStore.Mod> mods, File cheats, String version, Hashes hashes) {
    List<String> lines = new ArrayList<>();
    // Each tag keeps the same relative path in different sets apart: "r" for romfs, "a" plus the
    // key for add-ons, "x" plus the index for code mods.
    overlay("r", ModStore.enabledRomfsDirs(mods), hashes, lines);
    for (Map.Entry<Integer, List<File>> ao : ModStore.enabledAddOnRomfsDirs(mods).entrySet())
      overlay("a" + ao.getKey(), ao.getValue(), hashes, lines);
    List<ModStore.Mod> codes = ModStore.enabledCodeMods(mods);
    // The index is the position among enabled code mods, so reordering them changes the
    // fingerprint.
    for (int i = 0; i < codes.size(); i++) {
      for (File dir : new File[] { codes.get(i).exefs(), codes.get(i).exefsPatches() }) {
        Map<String, File> files = new TreeMap<>();
        // The directory's own name is the prefix, so exefs and patch files with the same relative
        // path stay distinct.
        walk(dir, dir.getName(), files);
        for (Map.Entry<String, File> f : files.entrySet())
          lines.add("x" + i + '\t' + f.getKey() + '\t' + hashes.sha256(f.getValue()));
      }
    }
    if (cheats != null) {
      cheats(cheats, lines);
    }
    // "-" fills the third field, so every line has three fields.
    if (version != null && !version.isEmpty()) lines.add("v\t" + version + "\t-");
    return lines;
  }

  /** One line per overlaid path, owned by the first root (in listing order) that
      carries it. */
  private static void overlay(String tag, List<File> roots, Hashes hashes, List<String> lines) {
    // putIfAbsent lets the earliest root win, and copies of a path in later roots are never
    // hashed.
    Map<String, File> owners = new TreeMap<>();
    for (File root : roots) {
      Map<String, File> files = new TreeMap<>();
      walk(root, "", files);
      for (Map.Entry<String, File> f : files.entrySet()) owners.putIfAbsent(f.getKey(), f.getValue());
    }
    for (Map.Entry<String, File> f : owners.entrySet())
      lines.add(tag + '\t' + f.getKey() + '\t' + hashes.sha256(f.getValue()));
  }

  private static void walk(File dir, String prefix, Map<String, File> out) {
    File[] children = dir.listFiles();
    // A missing or unlistable directory counts as empty.
    if (children == null) return;
    for (File child : children) {
      // Paths are relative to the root and always joined with '/'.
      String path = prefix.isEmpty() ? child.getName() : prefix + '/' + child.getName();
      if (child.isDirectory()) walk(child, path, out);
      else if (child.isFile()) out.put(path, child);
    }
  }

  /** One line per cheat section that is either a '{' section or listed in the title's
      .enabled file, keyed by the hash of the section's code body. */
  private static void cheats(File dir, List<String> lines) {
    File[] mods = dir.listFiles((d, n) -> n.toLowerCase(java.util.Locale.ROOT).endsWith(".txt"));
    if (mods == null) return;
    // Sorting keeps the order of titles the same across runs.
    java.util.Arrays.sort(mods);
    for (File mod : mods) {
      // Drops the four-character extension, in any case, to get the title id.
      String titleId = mod.getName().substring(0, mod.getName().length() - 4);
      Set<String> enabled = new HashSet<>();
      String body;
      try {
        body = new String(Files.readAllBytes(mod.toPath()), StandardCharsets.UTF_8);
        File toggle = new File(dir, titleId + ".enabled");
        if (toggle.isFile()) {
          for (String line : new String(Files.readAllBytes(toggle.toPath()), StandardCharsets.UTF_8).split("\n"))
            if (!line.trim().isEmpty()) enabled.add(line.replace("\r", "").toLowerCase(java.util.Locale.ROOT));
        }
      } catch (IOException e) {
        // An unreadable cheat file still adds a line, so it differs from an absent one.
        lines.add("k\t" + titleId + '\t' + UNREADABLE);
        continue;
      }
      for (String[] section : entries(body)) {
        // '{' sections always count, while '[' sections count only when their name is listed,
        // case-insensitively.
        if (!"{".equals(section[0])
            && !enabled.contains(section[1].toLowerCase(java.util.Locale.ROOT))) continue;
        // Keyed by the code body, not the name, so renaming a cheat leaves the fingerprint
        // unchanged but editing its code does not.
        lines.add("k\t" + titleId + '\t' + sha256(section[2]));
      }
    }
  }

  /** How many '[' cheat codes are enabled in the folder. Zero when the folder is
      absent. */
  public static int cheatsOn(File dir) {
    File[] mods = dir == null ? null
        : dir.listFiles((d, n) -> n.toLowerCase(java.util.Locale.ROOT).endsWith(".txt"));
    if (mods == null) return 0;
    int count = 0;
    for (File mod : mods) {
      String titleId = mod.getName().substring(0, mod.getName().length() - 4);
      try {
        File toggle = new File(dir, titleId + ".enabled");
        // Without a .enabled file, none of the title's cheats are counted.
        if (!toggle.isFile()) continue;
        Set<String> enabled = new HashSet<>();
        for (String n : new String(Files.readAllBytes(toggle.toPath()), StandardCharsets.UTF_8).split("\n"))
          if (!n.trim().isEmpty()) enabled.add(n.replace("\r", "").toLowerCase(java.util.Locale.ROOT));
        for (String[] s : entries(new String(Files.readAllBytes(mod.toPath()), StandardCharsets.UTF_8)))
          if (!"{".equals(s[0]) && enabled.contains(s[1].toLowerCase(java.util.Locale.ROOT))) count++;
      } catch (IOException unreadable) { /* counted as off */ }
    }
    return count;
  }

  /** The cheat entries: each section's header character, its name, and its code body.

      Both '[' and '{' headers are recognized. Code lines are recognized structurally (all
      hex in 8-digit words); other lines are dropped, so the body is the 8-digit words
      upper-cased and separated by spaces. Sections without code are left out. */
  static List<String[]> entries(String body) {
    List<String> headers = new ArrayList<>();
    List<String> names = new ArrayList<>();
    List<StringBuilder> bodies = new ArrayList<>();
    for (String raw : body.split("\n", -1)) {
      String line = raw.replaceFirst("^[ \t]+", "");
      if (!line.isEmpty() && (line.charAt(0) == '[' || line.charAt(0) == '{')) {
        int close = line.indexOf(line.charAt(0) == '[' ? ']' : '}');
        // Requiring close > 1 means the name is not empty. "[]" is not a header and is read as a
        // possible code line.
        if (close > 1) {
          String name = line.substring(1, close);
          headers.add(line.substring(0, 1));
          // Names are capped at 127 characters.
          names.add(name.length() > 127 ? name.substring(0, 127) : name);
          bodies.add(new StringBuilder());
          // Text after the closing bracket on a header line is parsed as code.
          raw = line.substring(close + 1);
        }
      }
      // Lines before the first header are dropped.
      if (bodies.isEmpty()) continue;
      String[] words = raw.trim().split("[ \t\r]+");
      // A blank line splits to [""] and is rejected here. "04000000 0011ABCD" is code, and so is
      // "0400000000112233", which yields two words.
      boolean hex = words.length > 0 && !words[0].isEmpty();
      for (String w : words) hex &= w.length() % 8 == 0 && w.matches("[0-9A-Fa-f]+");
      if (!hex) continue;
      StringBuilder out = bodies.get(bodies.size() - 1);
      for (String w : words)
        for (int i = 0; i < w.length(); i += 8)
          out.append(out.length() > 0 ? " " : "").append(w.substring(i, i + 8).toUpperCase(java.util.Locale.ROOT));
    }
    List<String[]> result = new ArrayList<>();
    // Duplicate names (and names that became identical once capped) are separated by
    // occurrence: the second and later get " #n" appended.
    Map<String, Integer> seen = new HashMap<>();
    for (int i = 0; i < names.size(); i++) {
      // Sections without code still count, so "A", an empty "A" and another "A" give "A" and "A
      // #3".
      int n = seen.merge(names.get(i), 1, Integer::sum);
      if (bodies.get(i).length() > 0) result.add(new String[] {
          headers.get(i), n == 1 ? names.get(i) : names.get(i) + " #" + n, bodies.get(i).toString() });
    }
    return result;
  }

  /** Hex SHA-256 of the text's UTF-8 bytes. */
  static String sha256(String content) {
    return hex(digest().digest(content.getBytes(StandardCharsets.UTF_8)));
  }

  private static java.security.MessageDigest digest() {
    try {
      return java.security.MessageDigest.getInstance("SHA-256");
    } catch (java.security.NoSuchAlgorithmException never) {
      // Every Java platform is required to provide SHA-256.
      throw new AssertionError(never);
    }
  }

  private static String hex(byte[] digest) {
    StringBuilder hex = new StringBuilder();
    for (byte b : digest) hex.append(String.format(java.util.Locale.ROOT, "%02x", b & 0xff));
    return hex.toString();
  }
}
