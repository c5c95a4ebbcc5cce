package dev.peanuts.build;

import dev.peanuts.mods.ModStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for builds with mods: their dirs, variant packs, texts and build arguments.
 */
public final class ModdedBuild {
  /** Values of autoBuild. */
  public static final String AUTO_NONE = "none";
  public static final String AUTO_START = "start";
  public static final String AUTO_WAIT = "wait";
  /** variantProblem's answer for a pack without pack.tsv. */
  public static final String NOT_BUILT = "not built";

  private ModdedBuild() {}

  /** The title's work dir inside the given dir. */
  public static File workDir(File modsDir, String titleId) {
    // sweepVariants strips this -work suffix to get back the variant id.
    return new File(modsDir, titleId + "-work");
  }

  /** The shaders dir inside the given dir. */
  public static File normalShadersDir(File modsDir) {
    return new File(modsDir, "shaders");
  }

  /**
   * A pack's module list, read from the "modules" line of its pack.tsv; null when the file or
   * the line is missing or cannot be read.
   */
  public static java.util.List<String> normalModules(File packDir) {
    java.io.File tsv = new java.io.File(packDir, "pack.tsv");
    // Null means no file, no modules line or a read failure; variantProblem treats it the same as
    // an empty list.
    if (!tsv.isFile()) return null;
    try {
      for (String ln : java.nio.file.Files.readAllLines(tsv.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
        int tab = ln.indexOf('\t');
        if (tab < 0 || !ln.substring(0, tab).equals("modules")) continue;
        String r = ln.substring(tab + 1).trim();
        java.util.List<String> mods = new java.util.ArrayList<>();
        // Runs of spaces leave empty pieces, which are dropped: "a  b" gives [a, b].
        for (String s : r.split(" ")) if (!s.isEmpty()) mods.add(s);
        // Only the first modules line counts. One that is present but empty gives an empty list,
        // not null.
        return mods;
      }
    } catch (java.io.IOException ignored) {}
    return null;
  }

  /**
   * A pack's build ids (pack.tsv "build\t<name>=<id>" lines), keyed by name; empty when the
   * file cannot be read.
   */
  public static Map<String, String> buildIds(File packDir) {
    Map<String, String> r = new LinkedHashMap<>();
    try {
      for (String line :
          Files.readAllLines(new File(packDir, "pack.tsv").toPath(), StandardCharsets.UTF_8)) {
        String[] c = line.split("\t");
        // eq > 0 needs a non-empty name. Only the first '=' splits, so "a=b=c" maps a to "b=c". A
        // repeated name keeps its first position with the last value. Only the second tab field is
        // read.
        int eq = c.length < 2 ? -1 : c[1].indexOf('=');
        if (c[0].equals("build") && eq > 0) {
          r.put(c[1].substring(0, eq).trim(), c[1].substring(eq + 1).trim());
        }
      }
    } catch (java.io.IOException ignored) {}
    return r;
  }

  /** Marker written into a build dir, recording which variant (tag) is inside. */
  public static final String VARIANT_MARK = ".variant";

  /** Records a built dir's variant tag; a write failure is ignored. */
  public static void markVariant(File packDir, String tag) {
    try {
      java.nio.file.Files.write(
          new File(packDir, VARIANT_MARK).toPath(),
          (tag + "\n").getBytes(StandardCharsets.UTF_8));
    } catch (java.io.IOException | RuntimeException ignored) {
    }
  }

  /** An in-app variant dir (<titleId>-mod-<tag>) and a build folder (mod-<tag>). */
  private static final Pattern IN_APP = Pattern.compile("([0-9A-Fa-f]{16})-mod-[0-9a-f]{6,}");
  private static final Pattern IN_BUILD_FOLDER = Pattern.compile("mod-[0-9a-f]{6,}");

  /**
   * Whether a dir is a variant pack rather than the normal pack: it has a .variant marker, is
   * named <titleId>-mod-<tag>, or is the pack dir inside a mod-<tag> build folder.
   */
  public static boolean isVariantPack(File pack) {
    if (pack == null) {
      return false;
    }
    // A dir with only the marker counts as a variant here, though normalPackBeside cannot name its
    // normal pack.
    if (new File(pack, VARIANT_MARK).isFile() || IN_APP.matcher(pack.getName()).matches()) {
      return true;
    }
    File parent = pack.getParentFile();
    return pack.getName().equals("pack")
        && parent != null
        && IN_BUILD_FOLDER.matcher(parent.getName()).matches();
  }

  /**
   * The normal pack beside a variant pack: <titleId> next to <titleId>-mod-<tag>, or pack next
   * to the mod-<tag> build folder of mod-<tag>/pack. Null for any other layout.
   */
  public static File normalPackBeside(File pack) {
    if (pack == null) {
      return null;
    }
    Matcher m = IN_APP.matcher(pack.getName());
    if (m.matches()) {
      // With no parent, as for a bare relative name, the result is the title id alone, relative to
      // the current dir.
      return new File(pack.getParentFile(), m.group(1)); // the in-app normal pack, fixed name
    }
    File parent = pack.getParentFile();
    if (pack.getName().equals("pack")
        && parent != null
        && IN_BUILD_FOLDER.matcher(parent.getName()).matches()
        && parent.getParentFile() != null) {
      // root/mod-abcdef/pack gives root/pack.
      return new File(parent.getParentFile(), "pack");
    }
    return null; // a .variant marker alone does not name the normal pack
  }

  /**
   * The modded-build auto action: none unless mods are on and no build is busy, queued or
   * consuming; else wait when ipcHere is set, start otherwise.
   */
  public static String autoBuild(
      boolean modsOn, boolean busy, boolean queued, boolean consuming, boolean ipcHere) {
    // A build that is busy, queued or consuming blocks the auto action, whatever ipcHere says.
    if (!modsOn || busy || queued || consuming) return AUTO_NONE;
    return ipcHere ? AUTO_WAIT : AUTO_START;
  }

  /**
   * The text shown while a target waits for its build with mods: whether the build is stale or
   * not ready, its progress, a queued or failed build, and the warning to play only when it is
   * ready.
   */
  public static String waitText(
      String target,
      boolean stale,
      int phase,
      long elapsedMs,
      boolean queued,
      String error) {
    StringBuilder mods = new StringBuilder(target);
    mods.append(
        stale
            ? " has code mods on, and their build with mods was made for another version of the app or the game. It has to be made again. "
            : " has code mods on, and their build with mods is not ready yet. ");
    // A phase of 0 or more is the running build's percent.
    if (phase >= 0) {
      mods.append("It is being made now: " + phase + " %");
      String eta = eta(elapsedMs, phase);
      if (eta != null) {
        mods.append(", ready in " + eta);
      }
      mods.append(". ");
    } else if (queued) {
      mods.append("It starts by itself when the build that is running now finishes. ");
    } else if (error != null) {
      // The message is trimmed and gets a period unless it already ends in one.
      mods.append("The last try failed: " + error.trim() + (error.trim().endsWith(".") ? " " : ". ") + "The game's Mods & Cheats area can start it again. ");
    } else if (stale) {
      mods.append("Tap Rebuild with mods in the game's Mods & Cheats area to make it again. ");
    } else {
      mods.append("The game's Mods & Cheats area makes it. ");
    }
    mods.append(
        "Play when it is ready: without its mods the game can write over the save you made with them, even before its first picture shows.");
    return mods.toString();
  }

  /**
   * The build's time left from the elapsed time and percent ((100-pct)/pct * elapsed), rounded
   * up to whole minutes; null below 5 %, from 100 % on, or without elapsed time.
   */
  public static String eta(long elapsedMs, int phase) {
    // Together with phase >= 5, this keeps the division below from being by zero.
    if (phase < 5 || phase >= 100 || elapsedMs <= 0) return null;
    // This is milliseconds left, despite the name. 10 min elapsed at 25 % gives 600000 * 75 / 25 =
    // 1800000 ms, which rounds up to 30 min.
    long min = elapsedMs * (100 - phase) / phase;
    long ceilMin = (min + 59_999) / 60_000;
    // Anything up to a whole minute, even under a second left, reads as about a minute.
    return ceilMin <= 1 ? "about a minute" : "about " + ceilMin + " min";
  }

  /** The warning shown before a target starts without its code mods. */
  public static String withoutModsWarning(String target) {
    return target
        + " starts without its code mods. The game may change or replace the save you made"
        + " with the mods, even before its first picture shows, and that cannot be undone in"
        + " the game. The app backs up the save first when it changed since the last backup,"
        + " and Restore saves on the game's Saves tab brings it back. If that backup fails,"
        + " the game does not start.";
  }

  /**
   * Why a variant pack is not playable, or null when it is: no pack.tsv, no module list, or a
   * module without its patched binary or key.
   */
  public static String variantProblem(File pack) {
    // Callers compare against NOT_BUILT to tell an unbuilt pack from an unfinished one.
    if (!new File(pack, "pack.tsv").isFile()) return NOT_BUILT;
    List<String> modules = normalModules(pack);
    if (modules == null || modules.isEmpty()) return "its build is not complete";
    for (String mod : modules) {
      // Each module needs both its patched binary and its key. The first module missing either is
      // named.
      if (!new File(pack, mod + ".patched.bin").isFile()
          || !new File(pack, mod + ".android.key").isFile()) {
        return "its build did not finish: " + mod;
      }
    }
    return null;
  }

  /**
   * Deletes this title's variant dirs that are not in keep: <titleId>-mod-<tag> dirs in keyRoot,
   * their <titleId>-mod-<tag>-work dirs in workRoot, and mod-<tag> build folders in packRoot
   * that hold a pack or are empty. Returns the number of variants removed.
   */
  public static int sweepVariants(String titleId, Set<String> keep, File keyRoot, File packRoot, File workRoot) {
    if (keep == null || titleId == null) return 0;
    // Variant ids carry the title id in upper case. Dirs whose title id part is lower case never
    // match and are kept.
    String prefix = titleId.toUpperCase(Locale.ROOT) + "-mod-";
    // Counted once per variant id, whichever roots held it.
    Set<String> pruned = new TreeSet<>();
    for (File root : new File[] {keyRoot, workRoot}) {
      File[] dirs = root == null ? null : root.listFiles(File::isDirectory);
      if (dirs == null) continue;
      for (File d : dirs) {
        // In the work root the variant id is the dir name without "-work".
        String key = d.getName();
        // A work dir not ending in -work gets an empty key, which isVariantId rejects.
        if (root == workRoot) key = key.endsWith("-work") ? key.substring(0, key.length() - 5) : "";
        if (!isVariantId(key, prefix)) continue;
        // keep holds full variant ids, <TITLEID>-mod-<tag>, not bare tags.
        if (keep.contains(key)) continue;
        ModStore.deleteQuietly(d);
        pruned.add(key);
      }
    }
    File[] packs = packRoot == null ? null : packRoot.listFiles(File::isDirectory);
    if (packs != null) {
      for (File d : packs) {
        // A build folder mod-<tag> belongs to the variant <titleId>-mod-<tag>.
        String key = d.getName().startsWith("mod-") ? prefix + d.getName().substring(4) : "";
        if (!isVariantId(key, prefix) || keep.contains(key)) continue;
        // A mod-<tag> folder is removed when it holds a pack dir or lists as empty. One with other
        // contents and no pack dir is kept.
        if (!new File(d, "pack").isDirectory() && d.list() != null && d.list().length != 0) continue;
        ModStore.deleteQuietly(d);
        pruned.add(key);
      }
    }
    return pruned.size();
  }

  /** Whether a name is one of this title's variant ids (<titleId>-mod-<hex6+>). */
  private static boolean isVariantId(String name, String prefix) {
    // The tag must be lower-case hex of at least 6 digits.
    return name.startsWith(prefix) && name.substring(prefix.length()).matches("[0-9a-f]{6,}");
  }

  /**
   * The plan's rewrite as command-line arguments: modules, exefs replacements, patch sets and
   * NROs. Empty without a plan, on a refusal, or with nothing to add.
   */
  public static java.util.List<String> rewriteArgv(ModBuild.Plan p) {
    java.util.List<String> out = new java.util.ArrayList<>();
    if (p == null || p.refusal != null || p.source == null) {
      return out;
    }
    if (p.source.isEmpty() && p.patchSets.isEmpty() && p.nros.isEmpty()) {
      return out;
    }
    out.add("--modules");
    // All plan modules are listed, including ones with no exefs replacement.
    out.add(String.join(",", p.modules));
    for (String n : p.modules) {
      ModStore.Mod src = p.source.get(n);
      File logical = src == null ? null : new File(src.exefs(), n);
      // Only added when the mod's exefs holds a file named after the module.
      if (logical != null && logical.isFile()) {
        out.add("--mod-exefs");
        out.add(n + "=" + logical.getPath());
      }
      // Every patch set goes with every module: 2 modules and 3 sets give 6 --mod-patches pairs.
      for (File set : p.patchSets) {
        out.add("--mod-patches");
        out.add(n + "=" + set.getPath());
      }
    }
    for (File nro : p.nros) {
      out.add("--mod-nro");
      out.add(nro.getPath());
    }
    return out;
  }

  public static String rewriteArgvJoined(ModBuild.Plan p) {
    // One argument per line, in rewriteArgv's order.
    return String.join("\n", rewriteArgv(p));
  }

  /**
   * Warnings for the plan's modules that look like exlaunch-style hook modules, one per module,
   * or null when there are none.
   */
  public static String exlaunchWarning(java.util.List<String> goodModules, ModBuild.Plan p) {
    if (p == null || p.refusal != null || p.source == null) return null;
    java.util.List<String> hits = new java.util.ArrayList<>();
    for (java.util.Map.Entry<String, ModStore.Mod> e : p.source.entrySet()) {
      String n = e.getKey();
      ModStore.Mod src = e.getValue();
      // main is never flagged.
      if (n.equals("main") || src == null) continue;
      // subsdk9 counts unless goodModules lists it; any module counts when it holds an
      // exlaunch marker.
      boolean sdk = n.equals("subsdk9");
      // A null goodModules means subsdk9 always counts.
      if ((sdk && (goodModules == null || !goodModules.contains(n)))
          || containsExlaunchMarker(new File(src.exefs(), n))) {
        hits.add(n + " (from " + src.name + ")"
            + " looks like an exlaunch-style hook module. It changes the game's code while the"
            + " game runs. A change to a part of the code this app converts differently does"
            + " not take effect, and the game's log names it. The log (Share log) shows whether"
            + " it ran: a \"hooks:\" line for each change; with none, the game started without"
            + " this module."
            + "\nTechnical: the host gives the module real writable views of the code"
            + " (svcMapProcessMemory over memfd-backed modules); a hook on a word main.changed.tsv"
            + " lists is a [RED] hooks line, and a far hook over such a word is written back"
            + " (dm/host/hle_hooks.c).");
      }
    }
    if (hits.isEmpty()) return null;
    return String.join("\n\n", hits);
  }

  /** Results of containsExlaunchMarker, keyed by path, size and modification time. */
  private static final java.util.Map<String, Boolean> EXLAUNCH = new java.util.concurrent.ConcurrentHashMap<>();

  /** Whether a module file contains "exlaunch" or "exl::", in any case. */
  private static boolean containsExlaunchMarker(File f) {
    if (f == null || !f.isFile()) return false;
    // Size and modification time in the key make a changed file be scanned again; old entries stay
    // in the map.
    String key = f.getPath() + "|" + f.length() + "|" + f.lastModified();
    Boolean cached = EXLAUNCH.get(key);
    if (cached != null) return cached;
    try {
      byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
      // ISO-8859-1 turns each byte into one char, so any file decodes and the ASCII markers are
      // found at any offset. Lower-casing makes the match ignore case.
      String s = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
      boolean hit = s.contains("exlaunch") || s.contains("exl::");
      EXLAUNCH.put(key, hit);
      return hit;
    } catch (java.io.IOException e) {
      return false;
    }
  }

}
