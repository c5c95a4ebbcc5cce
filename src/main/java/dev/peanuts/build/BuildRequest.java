package dev.peanuts.build;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Everything a build needs from the user.
 */
public final class BuildRequest {
  public String titleId;
  public String name;
  public File base;
  public File update;
  public List<File> dlcs = new ArrayList<>();
  public File gameDir;
  /** The optional build folder. */
  public String buildDestination;
  public String companionPackage;
  public File replaceNup;

  /** The files that are decrypted. */
  public FileChoice take = FileChoice.ALL;

  /** Whether the files left behind by earlier builds are deleted before building. */
  public boolean deleteOldFirst;

  public BuildRequest() {
  }

  public BuildRequest(
    String titleId, String name, File base, File update, List<File> dlcs, File gameDir,
    String companionPackage
    ) {
    this.titleId = titleId;
    this.name = name;
    this.base = base;
    this.update = update;
    // The list is copied, so later changes to the caller's list do not reach this request. A null
    // list leaves the empty one.
    if (dlcs != null) this.dlcs = new ArrayList<>(dlcs);
    this.gameDir = gameDir;
    this.companionPackage = companionPackage;
  }

  /**
   * Whether the base is an NSP, XCI, NSZ or XCZ file that has to be imported.
   */
  public boolean needsImport() {
    if (base == null || base.isDirectory()) return false;
    // Locale.ROOT makes the lowercasing the same in every locale, so ".NSP" matches too.
    String name = base.getName().toLowerCase(Locale.ROOT);
    return name.endsWith(".nsp")
        || name.endsWith(".xci") || name.endsWith(".nsz") || name.endsWith(".xcz");
  }

  /**
   * The base, update and DLC inputs, without duplicates.
   */
  public List<File> inputs() {
    // LinkedHashSet keeps each file at its first place and drops later equal paths, so a base that
    // is also listed as a DLC appears once.
    LinkedHashSet<File> result = new LinkedHashSet<>();
    if (base != null) result.add(base);
    if (update != null) result.add(update);
    for (File dlc : dlcs) if (dlc != null) result.add(dlc);
    return new ArrayList<>(result);
  }

  /** Builds a safe file name from the saved game name or Title ID. */
  String fileName() {
    String source = name == null || name.trim().isEmpty() ? titleId : name.trim();
    // This drops \ / : * ? " < > | and control characters, then folds runs of whitespace into one
    // space. Example: "My: Game  / Two" gives "My Game Two".
    String clean = source.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "").replaceAll("\\s+", " ").trim();
    // When nothing is left, the Title ID is used as it is, without cleaning.
    if (clean.isEmpty()) clean = titleId;
    // The name is cut to at most 80 characters, then trimmed again so the cut leaves no trailing
    // space.
    return clean.length() > 80 ? clean.substring(0, 80).trim() : clean;
  }

  /** Whether a file exists and is an NSP, NSZ, XCI or XCZ file. */
  public static boolean isDlcFile(File file) {
    // Unlike needsImport, this needs the file to exist and to be a regular file.
    if (file == null || !file.isFile()) return false;
    String name = file.getName().toLowerCase(Locale.ROOT);
    return name.endsWith(".nsp") || name.endsWith(".nsz")
        || name.endsWith(".xci") || name.endsWith(".xcz");
  }

  /** The message for the first DLC that is not a valid file, or null. */
  String dlcInputError() {
    for (File dlc : dlcs) if (dlc != null && !isDlcFile(dlc)) {
      return "Invalid DLC file: "
          + dlc.getName() + ". Remove it from the added DLC list and choose an NSP, NSZ, XCI or XCZ file.";
    }
    return null;
  }
}
