package dev.peanuts.launch;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The file a frontend picks games from: its name, which carries the title id,
 * and its text, which names the app that wrote it and the title id again.
 */
public final class FrontendEntry {

  /**
   * Matched without regard to case by isEntry, so a name ending in ".NUTSHELL" is an entry too.
   */
  public static final String EXT = ".nutshell";

  // The text form of the entry: a header naming the app that wrote it, then the
  // title id. Bigger than this is not ours.
  static final String MARK = "Peanuts Native";
  static final int MAX_BYTES = 512;

  // Most bytes the shown name may take, before the id and the type are added.
  static final int NAME_BYTES = 200;

  /**
   * Sixteen hex digits in square brackets, the shape fileName puts just before the type.
   */
  private static final Pattern BRACKET = Pattern.compile("\\[([0-9A-Fa-f]{16})\\]");
  private static final Pattern TITLE_ID = Pattern.compile("[0-9A-Fa-f]{16}");
  /**
   * Path separators, the characters many filesystems refuse in a name, and control characters.
   * Each one becomes a space.
   */
  private static final Pattern REFUSED = Pattern.compile("[\\\\/:*?\"<>|\\x00-\\x1f\\x7f]");

  private FrontendEntry() {}

  /** Whether a file name is ours to read at all, before anything is opened. */
  public static boolean isEntry(String name) {
    return name != null && name.toLowerCase(Locale.ROOT).endsWith(EXT);
  }

  /**
   * The name a frontend shows next to a title, so a person can still tell the
   * games apart in a list. The trailing id lets two titles that share a name
   * keep separate entries.
   *
   * The name is cut to NAME_BYTES in UTF-8; the id and the type are always kept.
   */
  public static String fileName(String name, String titleId) {
    String id = titleId.toUpperCase(Locale.ROOT);
    String clean = name == null ? "" : REFUSED.matcher(name).replaceAll(" ");
    clean = clean.replaceAll("\\s+", " ").trim();
    // A trailing dot is stripped by the filesystem, and the name on disk
    // stops matching the one we claimed. Leading dots hide the file from a
    // listing, the entry has to show in one.
    while (clean.endsWith(".")) clean = clean.substring(0, clean.length() - 1).trim();
    while (clean.startsWith(".")) clean = clean.substring(1).trim();
    clean = cut(clean, NAME_BYTES).trim();
    if (clean.isEmpty()) clean = id; // a title with nothing to its name
    return clean + " [" + id + "]" + EXT;
  }

  // The longest prefix of s whose UTF-8 encoding fits in max bytes.
  private static String cut(String s, int max) {
    int bytes = 0;
    for (int i = 0; i < s.length(); ) {
      int cp = s.codePointAt(i);
      // UTF-8 length of one code point: "a" is 1 byte, "é" is 2, "€" is 3, and a character outside
      // the BMP is 4 bytes over two chars. The cut falls before the code point that overflows, so
      // a surrogate pair is never split.
      bytes += cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
      if (bytes > max) return s.substring(0, i);
      i += Character.charCount(cp);
    }
    return s;
  }

  /** The id a name carries, without opening anything; null when there is none. */
  public static String titleIdOfName(String name) {
    if (!isEntry(name)) return null;
    // isEntry has already matched the type, so its length can be dropped whatever its case.
    Matcher m = BRACKET.matcher(name.substring(0, name.length() - EXT.length()));
    String id = null;
    while (m.find()) id = m.group(1); // the last bracket holds the id, a name can carry others earlier
    return id == null ? null : id.toUpperCase(Locale.ROOT);
  }

  /**
   * What goes inside: the app that wrote it, and the title id.
   */
  public static String text(String packageName, String titleId) {
    return MARK + " " + packageName + "\n" + titleId.toUpperCase(Locale.ROOT) + "\n";
  }

  /**
   * The id a file says it points to, or null when the text is not in this
   * format. With a package given, the header has to name exactly that package.
   */
  public static String titleIdOfText(String text, String packageName) {
    if (text == null || text.length() > MAX_BYTES) return null;
    // CR is dropped so files saved with CRLF line ends still read. Split drops trailing empty
    // lines, so a file needs a header and an id line.
    String[] parts = text.replace("\r", "").split("\n");
    if (parts.length < 2) return null;
    String header = parts[0].trim();
    if (!header.startsWith(MARK + " ")) return null;
    // With no package given, any writer that uses the mark is accepted.
    if (packageName != null && !header.equals(MARK + " " + packageName)) return null;
    String id = parts[1].trim();
    return TITLE_ID.matcher(id).matches() ? id.toUpperCase(Locale.ROOT) : null;
  }
}
