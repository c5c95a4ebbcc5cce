/*
 * Parses the amiibo list into lookup tables: amiibo by id, code-to-name tables for series, game
 * series, types and game names, a word table, and per-title uses. Title ids are stored and looked
 * up uppercased and amiibo ids lowercased, so queries ignore case on either side. Lookups for
 * unknown ids give empty lists, null or false, apart from get(), which makes up an entry.
 */
package dev.peanuts.amiibo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// The amiibo list, read line by line from tab-separated text. Each line's first
// field says what it holds; lines starting with '#' are comments.
public final class AmiiboDb {
  /**
   * The code getters cut fixed positions out of the id, so they expect the 16-digit id form:
   * characters 0 to 2, 6 to 7 and 12 to 13.
   */
  public static final class Amiibo {
    public final String id, name;
    public final boolean known; // named in the list, as opposed to made up for an unknown id
    Amiibo(String id, String name, boolean known) { this.id = id; this.name = name; this.known = known; }
    public String title() { return display(name); }
    // A short form of the name.
    public String nickname() { return nick(name); }
    public String typeCode() { return id.substring(6, 8); }
    public String seriesCode() { return id.substring(12, 14); }
    public String gameSeriesCode() { return id.substring(0, 3); }
    @Override public String toString() { return id + " " + name; }
  }

  // Turns "Name - Variant" into "Name (Variant)".
  public static String display(String full) {
    int i = full.indexOf(" - ");
    // Only the first " - " splits, so "A - B - C" becomes "A (B - C)".
    return i < 0 ? full : full.substring(0, i) + " (" + full.substring(i + 3) + ")";
  }

  // The name before any " - ", cut to at most ten code points.
  private static final int NICK_CAP = 10;
  public static String nick(String full) {
    String base = base(full).trim();
    // Counting code points keeps characters outside the BMP whole: "Super Long Name - X" has a 15
    // code point base, cut to "Super Long".
    return base.codePointCount(0, base.length()) <= NICK_CAP
        ? base : base.substring(0, base.offsetByCodePoints(0, NICK_CAP)).trim();
  }
  private static String base(String full) {
    int i = full.indexOf(" - ");
    return i < 0 ? full : full.substring(0, i);
  }

  /**
   * Insertion order follows the list; ids are stored as written, while get() looks up lowercased
   * ids, so only lowercase ids in the list are found.
   */
  private final Map<String, Amiibo> byId = new LinkedHashMap<>();
  private final Map<String, String> series = new HashMap<>(), gameSeries = new HashMap<>(),
      types = new HashMap<>(), games = new HashMap<>();
  // Words by index, which the use lines refer to.
  private final List<String> words = new ArrayList<>();
  // Per title id, each amiibo id's uses as {word index, keeps data}.
  private final Map<String, Map<String, List<int[]>>> uses = new HashMap<>();
  // Per amiibo id, the title ids that list it.
  private final Map<String, Set<String>> titlesOf = new HashMap<>();
  private String source = "";

  public static AmiiboDb parse(Reader in) throws IOException {
    AmiiboDb db = new AmiiboDb();
    BufferedReader br = new BufferedReader(in);
    String line;
    while ((line = br.readLine()) != null) {
      // The header is checked before comment lines are skipped, so source is set from it;
      // substring(2) drops the leading "# ".
      if (line.startsWith("# The amiibo of")) db.source = line.substring(2);
      if (line.isEmpty() || line.charAt(0) == '#') continue;
      // The limit of -1 keeps trailing empty fields, so a line with an empty last field still
      // passes the length checks.
      String[] f = line.split("\t", -1);
      // Unknown record letters and lines with too few fields are ignored, while a non-numeric
      // index on a W or U line throws NumberFormatException.
      switch (f[0]) {
        case "A": if (f.length >= 3) db.byId.put(f[1], new Amiibo(f[1], f[2], true)); break;
        case "S": if (f.length >= 3) db.series.put(f[1], f[2]); break;
        case "G": if (f.length >= 3) db.gameSeries.put(f[1], f[2]); break;
        case "T": if (f.length >= 3) db.types.put(f[1], f[2]); break;
        case "N": if (f.length >= 3) db.games.put(f[1], f[2]); break;
        case "W": if (f.length >= 3) {
          int i = Integer.parseInt(f[1]);
          while (db.words.size() <= i) db.words.add("");
          db.words.set(i, f[2]);
        } break;
        case "U": if (f.length >= 5) {
          // U fields are a title id, a word index, a keeps-data flag that counts only as "1", and
          // a comma-separated list of amiibo ids.
          int i = Integer.parseInt(f[2]);
          boolean d = "1".equals(f[3]);
          Map<String, List<int[]>> title = db.uses.computeIfAbsent(f[1].toUpperCase(Locale.ROOT),
              k -> new LinkedHashMap<>());
          for (String g : f[4].split(",")) {
            title.computeIfAbsent(g.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(new int[] { i, d ? 1 : 0 });
            db.titlesOf.computeIfAbsent(g.toLowerCase(Locale.ROOT), k -> new LinkedHashSet<>()).add(f[1].toUpperCase(Locale.ROOT));
          }
        } break;
      }
    }
    return db;
  }

  // The list's source line, taken from its header comment.
  public String source() { return source; }

  public int size() { return byId.size(); }

  /**
   * A sorted copy, so callers may change it without touching the table.
   */
  public List<Amiibo> all() {
    List<Amiibo> out = new ArrayList<>(byId.values());
    out.sort(BY_NAME);
    return out;
  }

  // Title first, the id to split entries with the same title.
  public static final Comparator<Amiibo> BY_NAME =
      Comparator.<Amiibo, String>comparing(a -> a.title().toLowerCase(Locale.ROOT))
          .thenComparing(a -> a.id);

  public Amiibo get(String id) {
    String n = id(id);
    String k = n != null ? n : id.trim().toLowerCase(Locale.ROOT);
    Amiibo a = byId.get(k);
    // An id the list doesn't name gets a name made from its hex; one that is no id, from itself.
    return a != null ? a : new Amiibo(k, n != null ? "amiibo " + k.substring(0, 8) + " " + k.substring(8)
        : "amiibo " + k, false);
  }

  // Whether the list says anything about a game at all.
  public boolean usedBy(String titleId) {
    return titleId != null && uses.containsKey(titleId.toUpperCase(Locale.ROOT));
  }

  public List<Amiibo> fitting(String titleId) {
    Map<String, List<int[]>> title = titleId == null ? null : uses.get(titleId.toUpperCase(Locale.ROOT));
    if (title == null) return Collections.emptyList();
    List<Amiibo> out = new ArrayList<>();
    // Entries come through get(), so ids the use lines mention but the A lines don't name still
    // show up, with a made-up name.
    for (String id : title.keySet()) out.add(get(id));
    out.sort(BY_NAME);
    return out;
  }

  // The words for each use of an amiibo in this game, without repeats.
  public List<String> usesIn(String titleId, String amiiboId) {
    Map<String, List<int[]>> title = titleId == null ? null : uses.get(titleId.toUpperCase(Locale.ROOT));
    List<int[]> names = title == null ? null : title.get(amiiboId.toLowerCase(Locale.ROOT));
    if (names == null) return Collections.emptyList();
    Set<String> out = new LinkedHashSet<>();
    // Word indices past the end of the table are skipped rather than failing.
    for (int[] n : names) if (n[0] < words.size()) out.add(words.get(n[0]));
    return new ArrayList<>(out);
  }

  // Whether any use of the amiibo in this game keeps data on it.
  public boolean keepsData(String titleId, String amiiboId) {
    Map<String, List<int[]>> title = titleId == null ? null : uses.get(titleId.toUpperCase(Locale.ROOT));
    List<int[]> names = title == null ? null : title.get(amiiboId.toLowerCase(Locale.ROOT));
    if (names == null) return false;
    for (int[] n : names) if (n[1] == 1) return true;
    return false;
  }

  // Every title id the list gives a use of this amiibo.
  public List<String> titles(String amiiboId) {
    Set<String> t = titlesOf.get(amiiboId.toLowerCase(Locale.ROOT));
    // Title ids come back uppercased, in the order they were first seen.
    return t == null ? Collections.<String>emptyList() : new ArrayList<>(t);
  }

  // The list's name for a title id, or null.
  public String gameName(String titleId) {
    return titleId == null ? null : games.get(titleId.toUpperCase(Locale.ROOT));
  }

  /**
   * These give null when the list has no name for the amiibo's code.
   */
  public String series(Amiibo a) { return series.get(a.seriesCode()); }
  public String type(Amiibo a) { return types.get(a.typeCode()); }
  public String gameSeries(Amiibo a) { return gameSeries.get(a.gameSeriesCode()); }

  // A 16-digit hex id, with or without "0x", lowercased; null if it isn't one.
  public static String id(String s) {
    if (s == null) return null;
    s = s.trim().toLowerCase(Locale.ROOT);
    if (s.startsWith("0x")) s = s.substring(2);
    // " 0x0123456789ABCDEF " becomes "0123456789abcdef", while 15 digits or a non-hex character
    // give null.
    return s.matches("[0-9a-f]{16}") ? s : null;
  }
}
