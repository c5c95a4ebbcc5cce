package dev.peanuts.mods;

import android.content.Context;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.build.NspDirect;

/**
 * The bridges between a game's mods and the things that run it.
 */
public final class ModRuntime {

  /**
   * Not meant to be instantiated; every member is static.
   */
  private ModRuntime() {}

  /** Where one game's mods live. */
  public static java.io.File modsRoot(java.io.File dataDir) {
    return new java.io.File(dataDir, "mods");
  }

  /** The game's build home: the Build menu's store, or the one a game starts at. */
  public static java.io.File home(
      Context ctx, String slug, java.io.File dataDir, java.io.File bundledAt) {
    // An existing data directory always wins; otherwise the stored build directory is used, and
    // failing that bundledAt, which may itself be null.
    if (dataDir != null && dataDir.exists()) return NspDirect.gameHome(dataDir);
    java.io.File built = PeanutsPrefs.buildGameDir(ctx, slug);
    return built != null ? built : bundledAt;
  }

  /** The mods, settled, without those whose install is still pending. */
  public static java.util.List<ModStore.Mod> mods(java.io.File dataDir, String slug) {
    // Without a game there are no mods; the empty list returned is new on each call.
    if (dataDir == null) return new java.util.ArrayList<>();
    java.util.List<ModStore.Mod> found = ModStore.list(modsRoot(dataDir), slug);
    boolean woke = false;
    // |= does not short-circuit, so every mod is settled even after one has reported a change.
    for (ModStore.Mod m : found) woke |= PortInstall.settle(m.dir);
    // Settling can change what is on disk, so the list is read again rather than reused.
    if (woke) found = ModStore.list(modsRoot(dataDir), slug);
    // Pending is checked after settling, so a mod that settle() just finished is kept.
    found.removeIf(m -> PortInstall.pending(m.dir));
    return found;
  }

  /**
   * The romfs overlay for one launch as an environment line. Null when the
   * launch needs none.
   */
  public static String romfsOverlayEnv(
      Context ctx, java.io.File dataDir, String slug, java.io.File bundled) {
    return romfsOverlayEnv(ctx, dataDir, slug, bundled, null);
  }

  /** The mods one launch will actually run. */
  static java.util.List<ModStore.Mod> forStart(
      java.io.File dataDir, String slug, java.io.File active) {
    java.util.List<ModStore.Mod> all = mods(dataDir, slug);
    // Which mods contribute depends on what playsVariant answers for the enabled code mods and
    // active.
    return ModStore.contributing(all, ModStore.playsVariant(
        slug, ModStore.enabledCodeMods(all), active));
  }

  /** The directories one launch overlays, in order. */
  public static java.util.List<java.io.File> romfsDirs(
      java.io.File dataDir, String slug, java.io.File active) {
    return ModStore.enabledRomfsDirs(forStart(dataDir, slug, active));
  }

  /** As above; {@code bundled} goes last, after the mods' directories. */
  public static String romfsOverlayEnv(
    Context ctx, java.io.File dataDir, String slug,
    java.io.File bundled, java.io.File active) {
    java.util.List<java.io.File> dirs = romfsDirs(dataDir, slug, active);
    // A bundled directory alone still yields a line; null comes only when there is nothing at all
    // to overlay.
    if (dirs.isEmpty() && bundled == null) return null;
    StringBuilder combined = new StringBuilder();
    for (java.io.File d : dirs) {
      // Colon-separated, with the mods first in their order: dirs a and b with bundled c give
      // DM_ROMFS_OVERLAY=a:b:c.
      if (combined.length() > 0) combined.append(':');
      combined.append(d.getPath());
    }
    if (bundled != null) {
      if (combined.length() > 0) combined.append(':');
      combined.append(bundled.getPath());
    }
    return "DM_ROMFS_OVERLAY=" + combined;
  }

  /**
   * The mods this launch still has to build shaders for.
   */
  public static java.util.List<ModStore.Mod> shadersTodo(
      java.io.File dataDir, String slug, java.io.File active, String variant) {
    return ModShaders.todo(forStart(dataDir, slug, active), variant);
  }

  /**
   * The vulkan-shaderlib list for one launch: only mods with a finished
   * library for this variant, whatever the worker did about the rest.
   */
  public static String shadersEnv(
      java.io.File dataDir, String slug, java.io.File active, String variant) {
    return ModShaders.envLine(forStart(dataDir, slug, active), variant);
  }

  /**
   * The add-on overlays for one launch as environment lines, one per add-on
   * slot that the enabled mods fill.
   */
  public static java.util.List<String> addOnOverlayEnv(
      java.io.File dataDir, String slug, java.io.File active) {
    java.util.List<String> lines = new java.util.ArrayList<>();
    // One line for each key; the key's string form becomes the variable's suffix.
    for (java.util.Map.Entry<?, java.util.List<java.io.File>> e
        : ModStore.enabledAddOnRomfsDirs(forStart(dataDir, slug, active)).entrySet()) {
      StringBuilder dirs = new StringBuilder();
      for (java.io.File d : e.getValue()) {
        if (dirs.length() > 0) dirs.append(':');
        dirs.append(d.getPath());
      }
      lines.add("DM_AOC_OVERLAY_" + e.getKey() + "=" + dirs);
    }
    return lines;
  }

  /**
   * The storage lines for one launch: the game's own sdcard and, if any,
   * the SD-card directories of the enabled mods overlaid on it.
   */
  public static java.util.List<String> sdcardEnv(
      java.io.File dataDir, String slug, java.io.File active) {
    java.util.List<String> lines = new java.util.ArrayList<>();
    if (dataDir == null) return lines; // no game is resolved: nothing to speak of
    lines.add("DM_SDCARD=" + new java.io.File(dataDir, "sdcard").getPath());
    StringBuilder dirs = new StringBuilder();
    for (java.io.File d : ModStore.enabledSdcardDirs(forStart(dataDir, slug, active))) {
      if (dirs.length() > 0) dirs.append(':');
      dirs.append(d.getPath());
    }
    // The overlay line is added only when some mod has an SD-card directory; DM_SDCARD is added
    // whenever a game is resolved.
    if (dirs.length() > 0) lines.add("DM_SDCARD_OVERLAY=" + dirs);
    return lines;
  }

  /**
   * The cheats directory for one launch as an environment line, merged from
   * the enabled mods. Null when there is none or copying fails.
   */
  public static String cheatsEnv(Context ctx, java.io.File dataDir, String slug) {
    return cheatsEnv(ctx, dataDir, slug, null);
  }

  /** The cheats sources one launch will serve; the first source wins. */
  public static java.util.List<java.io.File> cheatsDirs(
      java.io.File dataDir, String slug, java.io.File active) {
    return ModStore.enabledCheatsDirs(forStart(dataDir, slug, active));
  }

  /**
   * Copies the enabled mods' cheat files into one folder per game and returns the variable that
   * points at it; null when no mod brings cheats or a copy fails.
   */
  public static String cheatsEnv(
    Context ctx, java.io.File dataDir, String slug, java.io.File active) {
    java.util.List<java.io.File> sources = cheatsDirs(dataDir, slug, active);
    if (sources.isEmpty()) return null;
    // Merge into the one folder the variable points at: a file already
    // copied is kept, so the earlier source wins ties. Rebuilt per launch.
    java.io.File merged = new java.io.File(
        new java.io.File(ctx.getFilesDir(), "mods_stage"),
        slug.toUpperCase(java.util.Locale.ROOT) + "/cheats");
    try {
      // Clearing first drops the files of mods that are no longer enabled.
      ModImporter.deleteTree(merged);
      merged.mkdirs();
      for (java.io.File src : sources) {
        java.io.File[] files = src.listFiles();
        // A source that cannot be listed as a directory is skipped.
        if (files == null) continue;
        for (java.io.File f : files) {
          // Only top-level files are merged; subdirectories are not copied.
          if (!f.isFile()) continue;
          java.io.File copy = new java.io.File(merged, f.getName());
          if (!copy.exists()) {
            java.nio.file.Files.copy(f.toPath(), copy.toPath(),
                java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
          }
        }
      }
    } catch (java.io.IOException e) {
      // Any failed copy drops the whole line; the partly merged folder stays until the next launch
      // clears it.
      return null;
    }
    return "DM_CHEATS=" + merged.getPath();
  }
}
