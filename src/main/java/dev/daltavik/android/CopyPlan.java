package dev.daltavik.android;

import java.io.File;
import java.util.Locale;

/**
 * The rules of a private game copy: where copies live, which paths are one, the file names a
 * copy may take, where a file waits while it is written, and whether the space suffices.
 *
 * Nothing here reads the file system or a preference: every answer works on plain values.
 */
final class CopyPlan {
  /** Space a copy must leave free, for Prepare and the saves. */
  static final long RESERVE = 2L << 30;

  private CopyPlan() {}

  /** The root every private copy lives under. */
  static File games(File filesDir) {
    return new File(filesDir, "games");
  }

  /** Is this directory a private copy, a directory under the copies root? The root itself is
   *  not one. */
  static boolean isCopy(File filesDir, String path) {
    if (path == null) return false;
    // The trailing separator keeps a sibling such as "games2" from matching, and the length test
    // keeps the root itself out.
    String root = games(filesDir).getAbsolutePath() + File.separator;
    String p = new File(path).getAbsolutePath();
    return p.startsWith(root) && p.length() > root.length();
  }

  /** Inside the app's file tree at all, judged on the path prefix. */
  static boolean inApp(File filesDir, String path) {
    if (path == null) return false;
    String root = filesDir.getAbsolutePath() + File.separator;
    // Because a separator is appended, filesDir itself is not counted as inside.
    return new File(path).getAbsolutePath().startsWith(root);
  }

  /** The trimmed name when it is a plain file name, else null. */
  static String safeName(String name) {
    if (name == null) return null;
    name = name.trim();
    // Separators and NUL are refused so the name cannot reach another directory. "." and ".." are
    // refused because they are not file names.
    if (name.isEmpty() || name.equals(".") || name.equals("..")
        || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0)
      return null;
    return name;
  }

  /** Where a file lands while it is still being written. */
  static File partOf(File target) {
    // The .part file sits beside the target, in the same directory.
    return new File(target.getParentFile(), target.getName() + ".part");
  }

  /** The space check, in bytes: null while the copy leaves {@link #RESERVE} free, else the
   *  reason. */
  static String fits(long need, long avail) {
    // The boundary counts as fitting: need 10 GiB with 12 GiB free leaves exactly RESERVE, so null
    // is returned.
    if (need + RESERVE <= avail) return null;
    return "Not enough free space: the copy needs " + gib(need) + " GiB and "
        + gib(RESERVE) + " GiB stay free for Prepare and the saves; "
        + gib(avail) + " GiB are free.";
  }

  /** A byte count as GiB, one decimal. */
  static String gib(long bytes) {
    // 1073741824 is 2^30. 1610612736 bytes formats as "1.5", and Locale.ROOT keeps the decimal
    // point a dot.
    return String.format(Locale.ROOT, "%.1f", bytes / 1073741824.0);
  }
}
