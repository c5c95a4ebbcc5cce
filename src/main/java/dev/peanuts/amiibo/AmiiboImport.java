package dev.peanuts.amiibo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports amiibo dumps. Two shapes are understood: a .bin file as stored, and a .zip archive with
 * every .bin inside. A .bin that cannot be read as an amiibo is skipped.
 */
public final class AmiiboImport {

  /** At most this many archive entries are looked at. */
  static final int ZIP_ENTRIES = 4000;

  /** The tally of one import. */
  public static final class Result {
    public int added;
    public int known;
    public int skipped;
    /** The keys of the imported amiibo. */
    public final List<String> keys = new ArrayList<>();

    /**
     * For example added 2, known 1, skipped 0 gives "2 amiibo added. 1 was already there."
     */
    public String words() {
      List<String> parts = new ArrayList<>();
      if (added > 0) parts.add(added == 1 ? "1 amiibo added." : added + " amiibo added.");
      if (known > 0) {
        parts.add(known == 1 ? "1 was already there." : known + " were already there.");
      }
      if (skipped > 0) {
        parts.add(skipped == 1 ? "1 file is no amiibo." : skipped + " files are no amiibo.");
      }
      // Only when all three counts are zero.
      if (parts.isEmpty()) parts.add("No amiibo found there.");
      return String.join(" ", parts);
    }
  }

  private AmiiboImport() {}

  /** How deep into folders we go. */
  static final int DEPTH = 6;

  /**
   * Every amiibo under {@code root}: .bin files as stored, .zip archives with every .bin inside,
   * subfolders included. A .bin over 1 KB is skipped.
   */
  public static Result folder(File filesDir, File root) {
    Result result = new Result();
    walk(filesDir, root, 0, result);
    return result;
  }

  private static void walk(File filesDir, File dir, int depth, Result result) {
    // The root is depth 0, the same rule as AmiiboFiles.walk.
    if (depth > DEPTH) return;
    File[] kids = dir.listFiles();
    // Null when dir is not a directory or cannot be listed.
    if (kids == null) return;
    // Alphabetical, so the same folder imports the same way on every run.
    Arrays.sort(kids);
    for (File kid : kids) {
      if (kid.isDirectory()) {
        walk(filesDir, kid, depth + 1, result);
        continue;
      }
      String lower = kid.getName().toLowerCase(Locale.ROOT);
      try {
        if (lower.endsWith(".zip")) {
          try (InputStream in = new FileInputStream(kid)) {
            zip(filesDir, in, result);
          }
        } else if (lower.endsWith(".bin")) {
          // Anything bigger than 1 KB is skipped without being read in.
          if (kid.length() > 1024L) {
            result.skipped++;
          } else {
            bytes(filesDir, kid.getName(), Files.readAllBytes(kid.toPath()), result);
          }
        }
      } catch (IOException | RuntimeException e) {
        // A zip failing halfway costs one skip, and the amiibo already taken from it stay added.
        result.skipped++;
      }
    }
  }

  /**
   * Every .bin amiibo in {@code zip}. Entries in __MACOSX folders are left out.
   */
  public static void zip(File filesDir, InputStream raw, Result result) throws IOException {
    // Left unclosed: the stream underneath belongs to the caller, which closes it.
    ZipInputStream zip = new ZipInputStream(raw);
    ZipEntry entry;
    int seen = 0;
    while ((entry = zip.getNextEntry()) != null) {
      // Every entry counts, folders and skipped ones included, so at most 4000 entries are looked
      // at.
      if (seen++ >= ZIP_ENTRIES) break;
      if (entry.isDirectory()) continue;
      String name = entry.getName();
      String lower = name.toLowerCase(Locale.ROOT);
      // Lower-cased first, so __MACOSX matches in any case and at any depth.
      if (lower.contains("__macosx/") || !lower.endsWith(".bin")) continue;
      // Reads only the current entry. When it is too big, getNextEntry skips the rest of it.
      byte[] bytes = read(zip, 1024);
      if (bytes == null) {
        result.skipped++;
        continue;
      }
      // Archive folders are dropped from the name.
      bytes(filesDir, leaf(name), bytes, result);
    }
  }

  /** One .bin, however it arrived. Not an amiibo dump: skipped. */
  public static void bytes(File filesDir, String name, byte[] bytes, Result result) {
    AmiiboBin.Read read = AmiiboBin.read(bytes);
    // Null means the bytes are not an amiibo dump.
    if (read == null) {
      result.skipped++;
      return;
    }
    try {
      Map.Entry<AmiiboStore.Own, Boolean> added =
          AmiiboStore.add(filesDir, read.id, read.uid, "file", name);
      // True counts as added, false as already there. The key is recorded either way.
      if (added.getValue()) result.added++;
      else result.known++;
      result.keys.add(added.getKey().key);
    } catch (IOException e) {
      result.skipped++;
    }
  }

  /** Bytes from {@code in}, or null when there are more than {@code limit}. */
  static byte[] read(InputStream in, int limit) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    int n;
    // Ends at -1. With a non-empty chunk, read never returns 0.
    while ((n = in.read(chunk)) > 0) {
      buf.write(chunk, 0, n);
      // Exactly limit bytes are accepted, limit + 1 give null. Up to limit + 4096 bytes are
      // buffered before the check.
      if (buf.size() > limit) return null;
    }
    return buf.toByteArray();
  }

  /** The last path segment: archive folders do not belong in a card name. */
  static String leaf(String name) {
    int slash = name.lastIndexOf('/');
    // Only '/' splits, so "a/b/" gives "".
    return slash < 0 ? name : name.substring(slash + 1);
  }
}
