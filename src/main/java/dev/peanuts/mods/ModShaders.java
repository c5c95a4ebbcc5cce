package dev.peanuts.mods;

/**
 * Where one mod's finished vulkan-shaderlib and its state marks sit, for
 * the dm/peanuts/mods/mod_shaders.py worker.
 *
 * <p>Each variant has its own directory.</p>
 */
public final class ModShaders {

  private ModShaders() {}

  /** The worker tool, the library it writes and the variable that lists them. */
  public static final String TOOL = "dm/peanuts/mods/mod_shaders.py";
  public static final String LIB = "dmsh_vk.lib";
  public static final String ENV = "DM_VK_SHLIB_MODS";

  /** The outcomes the worker reports. */
  public static final int DONE = 0;
  public static final int FAILED = 1;
  /** Exit 130: the worker was interrupted. */
  public static final int STOPPED = 130;
  /** Nothing ran. */
  public static final int BUSY = -2;

  public static final String KEY_MODS = "mods";
  public static final String KEY_LINE = "line";
  public static final String KEY_TITLE = "title";
  public static final String KEY_CODE = "code";
  public static final String KEY_PACK = "pack";
  /** Marker beside the library when there was nothing to build; counts as
   *  done. */
  public static final String NONE = "none";
  /** Marker of a failed build; such a mod is left out of todo(). */
  public static final String FAILED_MARK = "failed";
  /** Line grammar shared with the tool. */
  public static final String MOD_LINE = "== mod: ";

  public static java.io.File dir(java.io.File dataDir, String variant) {
    // Used with a game's or a mod's directory: for variant "x" this is that directory's
    // shaders/v-x.
    return new java.io.File(new java.io.File(dataDir, "shaders"), "v-" + variant);
  }

  public static java.io.File lib(java.io.File dataDir, String variant) {
    return new java.io.File(dir(dataDir, variant), LIB);
  }

  /**
   * Either the library or the none marker counts as done; the failed marker does not.
   */
  public static boolean done(java.io.File modDir, String variant) {
    return lib(modDir, variant).isFile()
        || new java.io.File(dir(modDir, variant), NONE).isFile();
  }

  /** The mods the worker has not finished for this variant. */
  public static java.util.List<ModStore.Mod> todo(
      java.util.List<ModStore.Mod> mods, String variant) {
    java.util.List<ModStore.Mod> out = new java.util.ArrayList<>();
    for (ModStore.Mod m : mods) {
      // A mod marked failed is not retried.
      if (m.enabled && m.hasRomfs() && !done(m.dir, variant)
          && !new java.io.File(dir(m.dir, variant), FAILED_MARK).isFile()) {
        out.add(m);
      }
    }
    return out;
  }

  /**
   * The vulkan-shaderlib list for one launch. Only mods whose library is on
   * disk count. Null when there is none.
   */
  public static String envLine(java.util.List<ModStore.Mod> mods, String variant) {
    StringBuilder libs = new StringBuilder();
    for (ModStore.Mod m : mods) {
      java.io.File l = lib(m.dir, variant);
      // The paths are joined by colons, in the order of the mods.
      if (m.enabled && m.hasRomfs() && l.isFile()) libs.append(libs.length() > 0 ? ":" : "")
          .append(l.getPath());
    }
    // Without any library, null is returned rather than an empty variable.
    if (libs.length() == 0) return null;
    return ENV + "=" + libs;
  }

  /**
   * The worker's log for one game.
   */
  public static java.io.File logFile(java.io.File dataDir, String slug) {
    // For slug "abc" this is mod_shaders/ABC.log; the ROOT locale keeps the case mapping
    // independent of the device.
    return new java.io.File(dataDir,
        "mod_shaders/" + slug.toUpperCase(java.util.Locale.ROOT) + ".log");
  }

  /** The worker's mod and progress lines. */
  private static final java.util.regex.Pattern LINE =
      java.util.regex.Pattern.compile("(?m)^(?:== mod: (.+)|progress: (\\d+)/(\\d+)|progress (\\d+) (\\d+)\\b.*)$");

  /**
   * One sentence for the waiting window, read from the worker's log.
   */
  public static String progressText(String log) {
    // A null log reads as empty, so it yields "Getting ready."
    java.util.regex.Matcher m = LINE.matcher(log == null ? "" : log);
    String mod = null;
    long done = -1, total = 0;
    boolean inProgress = false;
    // Only the last matching lines count: each mod line clears the counts, so a new mod never
    // shows the previous mod's progress.
    while (m.find()) {
      if (m.group(1) != null) { mod = m.group(1).trim(); done = -1; inProgress = false; }
      else if (m.group(2) != null) {
        // The colon form is the finding stage.
        done = Long.parseLong(m.group(2)); total = Long.parseLong(m.group(3));
        inProgress = false;
      } else if (m.group(4) != null) {
        // Only a last line of this form means the translating stage.
        done = Long.parseLong(m.group(4)); total = Long.parseLong(m.group(5));
        inProgress = true;
      }
    }
    if (mod == null) return "Getting ready.";
    // A total of zero falls through to the plain sentence, so there is never a division by zero.
    if (done >= 0 && total > 0) {
      // Whole percent, capped at 100: 3 of 8 gives 37.
      int pct = (int) Math.min(100, done * 100 / total);
      // %,d groups thousands: 12345 prints as 12,345.
      return inProgress
          ? String.format(java.util.Locale.ROOT,
              "%s: translating its new shaders, %,d of them, %d %%.", mod, total, pct)
          : String.format(java.util.Locale.ROOT,
              "%s: finding its shaders, %d %%.", mod, pct);
    }
    return mod + ": finding its shaders.";
  }

  /** The waiting window's explanation; {@code firstInstall} adds that the
   *  game starts afterwards. */
  public static String waitText(boolean firstInstall) {
    return firstInstall
        ? "Once for each mod: its new models draw only with them. This takes a minute or two for a large mod. Then the game starts."
        : "Once for each mod: its new models draw only with them. This takes a minute or two for a large mod.";
  }

}
