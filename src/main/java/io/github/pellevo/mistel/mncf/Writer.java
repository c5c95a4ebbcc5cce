/*
 * Turns a nested map document into TOML text with a fixed layout. dumps first writes top-level
 * keys that take a single value line, in TOP order, and then the known tables in a fixed sequence
 * through plain, cheat and section. Any other tables or arrays of tables come last. Within a
 * table, ordered decides the key order: preferred keys come first, then the rest in map iteration
 * order. valueLine and scalar render each value. The class holds no mutable state; the order maps
 * are built once in the static block.
 */
package io.github.pellevo.mistel.mncf;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Serializes a .mncf document map to canonical TOML text. */
public final class Writer {
  /**
   * Prefix for the sub-table headers and lines written inside a cheat entry.
   */
  private static final String INDENT = "  ";
  /**
   * Preferred order of top-level single-line keys; keys not listed follow in map iteration order.
   */
  private static final java.util.List<String> TOP = Values.list("format", "name", "id", "authors",
      "about", "file_version", "language", "origin", "extensions", "signers");
  /**
   * Keys with dedicated layouts in dumps; when a value has the wrong shape for its key, it is
   * written inline in the first pass instead.
   */
  private static final java.util.List<String> TABLES = Values.list("update", "changes", "game",
      "builds", "choices", "cheat", "preset", "i18n");
  private static final java.util.List<String> UPDATE = Values.list("url");
  private static final java.util.List<String> CHANGES = Values.list("version", "date", "text",
      "added", "fixed", "removed", "renamed");
  private static final java.util.List<String> GAME = Values.list("platform", "id", "name");
  private static final java.util.List<String> BUILD = Values.list("version", "modules");
  private static final java.util.List<String> CHEAT = Values.list("id", "name", "about", "group",
      "tags", "default", "master", "run", "duration", "hold", "toggle", "press", "requires",
      "excludes", "radio", "match", "trigger", "interval");
  /**
   * Key order inside each cheat.values sub-table.
   */
  private static final java.util.List<String> VALUE = Values.list("type", "min", "max", "step",
      "default", "unit", "display", "choices", "flags");
  private static final java.util.List<String> PRESET = Values.list("id", "name", "cheats", "values");
  /**
   * Per operation-array name inside a cheat (patch, write and so on), the key order for each
   * element; filled in the static block.
   */
  private static final Map<String, java.util.List<String>> OPS;
  /**
   * Key order for inline tables, looked up by the parent key; at top level, a map under one of
   * these keys is also written inline rather than as a section.
   */
  private static final Map<String, java.util.List<String>> INLINE;
  /**
   * Integers under these keys, and inside lists or inline tables under them, are written in hex.
   */
  private static final java.util.List<String> HEX_KEYS = Values.list("offset", "address", "path",
      "offsets");
  /**
   * Only these keys may use triple-quoted strings, and only when the text contains a newline.
   */
  private static final java.util.List<String> MULTILINE = Values.list("code", "about");
  /**
   * Keys matching this are written bare; any other key is quoted by string.
   */
  private static final Pattern BARE = Pattern.compile("[A-Za-z0-9_-]+");
  /**
   * Integers above this are written as a quoted hex string rather than a TOML integer.
   */
  private static final java.math.BigInteger LONG_MAX = java.math.BigInteger.valueOf(Long.MAX_VALUE);

  private Writer() {
  }

  /**
   * Writes a blank line, the header, then one line per key; nested values end up as inline tables
   * or arrays.
   */
  private static void plain(java.util.List<String> lines, String header, Map<String, Object> item,
      java.util.List<String> order) {
    lines.add("");
    lines.add(header);
    for (String key : ordered(item, order)) {
      lines.add(valueLine(key, item.get(key), ""));
    }
  }

  /**
   * Writes one cheat entry, with its own values before any sub-table, because in TOML a line after
   * a sub-table header belongs to that sub-table.
   */
  private static void cheat(java.util.List<String> lines, Map<String, Object> item) {
    lines.add("");
    lines.add("[[cheat]]");
    java.util.List<String> deferred = new java.util.ArrayList<>();
    for (String key : ordered(item, CHEAT)) {
      Object value = item.get(key);
      // values is deferred when every entry is a table, and any non-empty list of maps is deferred
      // as an array of sub-tables.
      if ((key.equals("values") && isTableOfTables(value)) || isTableArray(value)) {
        deferred.add(key);
      } else {
        lines.add(valueLine(key, value, ""));
      }
    }
    for (String key : deferred) {
      Object value = item.get(key);
      // A values map goes to per-entry [cheat.values.NAME] tables; a values list of maps takes the
      // operation-array path below.
      if (key.equals("values") && !isTableArray(value)) {
        for (Map.Entry<String, Object> entry : map(value).entrySet()) {
          lines.add("");
          lines.add(INDENT + "[cheat.values." + key(entry.getKey()) + "]");
          Map<String, Object> sub = map(entry.getValue());
          for (String subKey : ordered(sub, VALUE)) {
            lines.add(valueLine(subKey, sub.get(subKey), INDENT));
          }
        }
        continue;
      }
      // Array names not in OPS keep their elements' map iteration order.
      java.util.List<String> order = OPS.containsKey(key) ? OPS.get(key)
          : Collections.<String>emptyList();
      for (Object element : (java.util.List<?>) value) {
        Map<String, Object> op = map(element);
        lines.add("");
        lines.add(INDENT + "[[cheat." + key(key) + "]]");
        for (String opKey : ordered(op, order)) {
          lines.add(valueLine(opKey, op.get(opKey), INDENT));
        }
      }
    }
  }

  /**
   * Recursive writer for i18n and any unknown tables. The header is written when there are
   * scalars, when there is nothing nested (so an empty table still appears), or for an array
   * element, which needs its own header. For example, {a: {b: 1}} under prefix x gives no [x]
   * header, only [x.a] followed by b = 1.
   */
  private static void section(java.util.List<String> lines, String prefix, Map<String, Object> obj,
      boolean array) {
    java.util.List<String> scalars = new java.util.ArrayList<>();
    java.util.List<String> nested = new java.util.ArrayList<>();
    for (Map.Entry<String, Object> entry : obj.entrySet()) {
      Object value = entry.getValue();
      if ((value instanceof Map<?, ?>) || isTableArray(value)) {
        nested.add(entry.getKey());
      } else {
        scalars.add(entry.getKey());
      }
    }
    if (!scalars.isEmpty() || nested.isEmpty() || array) {
      lines.add("");
      lines.add(array ? "[[" + prefix + "]]" : "[" + prefix + "]");
      for (String key : scalars) {
        lines.add(valueLine(key, obj.get(key), ""));
      }
    }
    for (String key : nested) {
      Object value = obj.get(key);
      if (value instanceof Map<?, ?>) {
        section(lines, prefix + "." + key(key), map(value), false);
      } else {
        for (Object element : (java.util.List<?>) value) {
          section(lines, prefix + "." + key(key), map(element), true);
        }
      }
    }
  }

  /**
   * True only for a non-empty map whose values are all maps.
   */
  private static boolean isTableOfTables(Object value) {
    if ((value instanceof Map<?, ?>)) {
      Map<?, ?> m = (Map<?, ?>) value;
      if (m.isEmpty()) {
        return false;
      }
      for (Object v : m.values()) {
        if (!(v instanceof Map<?, ?>)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * All other values go through scalar with hex off; HEX_KEYS still applies there via the key.
   */
  private static String valueLine(String key, Object value, String indent) {
    if (MULTILINE.contains(key) && (value instanceof String)) {
      String text = (String) value;
      if (text.indexOf('\n') >= 0) {
        return indent + key(key) + " = " + multiline(text);
      }
    }
    return indent + key(key) + " = " + scalar(value, key, false);
  }

  /**
   * Returns listed keys present in obj, in list order, then the remaining keys in obj's iteration
   * order.
   */
  private static java.util.List<String> ordered(Map<String, Object> obj,
      java.util.List<String> order) {
    java.util.List<String> ordered = new java.util.ArrayList<>();
    for (String key : order) {
      if (obj.containsKey(key)) {
        ordered.add(key);
      }
    }
    for (String key : obj.keySet()) {
      if (!order.contains(key)) {
        ordered.add(key);
      }
    }
    return ordered;
  }

  /**
   * An empty list is not a table array, so an empty list is written inline as key = [].
   */
  private static boolean isTableArray(Object value) {
    if ((value instanceof java.util.List<?>)) {
      java.util.List<?> list = (java.util.List<?>) value;
      if (list.isEmpty()) {
        return false;
      }
      for (Object element : list) {
        if (!(element instanceof Map<?, ?>)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * cheat, preset and changes need a non-empty list of maps, and builds and choices need a
   * non-empty map of maps; any other key only needs a map.
   */
  private static boolean shaped(String key, Object value) {
    if (key.equals("cheat") || key.equals("preset") || key.equals("changes")) {
      return isTableArray(value);
    }
    if (key.equals("builds") || key.equals("choices")) {
      if (!(value instanceof Map<?, ?>) || ((Map<?, ?>) value).isEmpty()) {
        return false;
      }
      for (Object v : ((Map<?, ?>) value).values()) {
        if (!(v instanceof Map<?, ?>)) {
          return false;
        }
      }
      return true;
    }
    return (value instanceof Map<?, ?>);
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> map(Object value) {
    return (Map<String, Object>) value;
  }

  /**
   * For example, my key has a space and becomes "my key" in quotes.
   */
  static String key(String key) {
    return Py.matches(BARE, key) ? key : string(key);
  }

  static String string(String text) {
    StringBuilder out = new StringBuilder("\"");
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '"' || c == '\\') {
        out.append('\\').append(c);
      } else if (c == '\n') {
        out.append("\\n");
      } else if (c == '\t') {
        out.append("\\t");
      } else if (c < 0x20 || c == 0x7F) {
        out.append(String.format("\\u%04X", (int) c));
      } else {
        out.append(c);
      }
    }
    return out.append('"').toString();
  }

  /*
   * A multi-line basic string ("""…""") with backslashes and triple quotes escaped. When the
   * text holds control characters other than newline and tab it falls back to the escaped
   * inline form.
   */
  static String multiline(String text) {
    // Backslashes are doubled first so the backslash inserted to break a triple quote is not
    // doubled too; """ becomes ""\". The control-character check then scans the escaped body.
    String body = text.replace("\\", "\\\\").replace("\"\"\"", "\"\"\\\"");
    for (int i = 0; i < body.length(); i++) {
      char c = body.charAt(i);
      if ((c < 0x20 && c != '\n' && c != '\t') || c == 0x7F) {
        return string(text);
      }
    }
    // TOML drops the newline right after the opening quotes. For text without a trailing newline,
    // a line-ending backslash before the closing quotes stops an extra newline being added, so
    // a\nb is written with a\ and b on separate lines, then a backslash line, then the closing
    // quotes.
    return text.endsWith("\n") ? "\"\"\"\n" + body + "\"\"\"" : "\"\"\"\n" + body + "\\\n\"\"\"";
  }

  /**
   * Values above Long range become a quoted "0x…" string. Non-negative values with the hex flag,
   * or above 0xFFFF, use uppercase 0x form. Negatives stay decimal, so 65535 stays 65535, 65536
   * becomes 0x10000, and 255 under offset becomes 0xFF.
   */
  private static String integer(Object value, boolean hex) {
    java.math.BigInteger n = Values.big(value);
    if (n.compareTo(LONG_MAX) > 0) {
      return "\"0x" + n.toString(16).toUpperCase(Locale.ROOT) + "\"";
    }
    if (n.signum() >= 0 && (hex || n.compareTo(java.math.BigInteger.valueOf(0xFFFFL)) > 0)) {
      return "0x" + n.toString(16).toUpperCase(Locale.ROOT);
    }
    return n.toString();
  }

  /**
   * NaN and the infinities use TOML's nan, inf and -inf spellings.
   */
  private static String number(double value) {
    if (Double.isNaN(value)) {
      return "nan";
    }
    if (Double.isInfinite(value)) {
      return value > 0 ? "inf" : "-inf";
    }
    String text = Py.floatRepr(value);
    // A text such as 3 becomes 3.0 so it reads back as a float; texts holding '.', 'e' or 'n' are
    // left as they are.
    if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('n') < 0) {
      text += ".0";
    }
    return text;
  }

  /**
   * Dispatches on the runtime type. Integer, Short and Byte are widened to long, while Double and
   * Float fall through to number at the end. Null or any other type throws
   * IllegalArgumentException.
   */
  static String scalar(Object value, String key, boolean hex) {
    if ((value instanceof Boolean)) {
      return ((Boolean) value) ? "true" : "false";
    }
    if ((value instanceof Long) || (value instanceof java.math.BigInteger) || (value instanceof Integer)
        || (value instanceof Short)
        || (value instanceof Byte)) {
      return integer((value instanceof java.math.BigInteger) ? value : ((Number) value).longValue(),
          hex || HEX_KEYS.contains(key));
    }
    if (!(value instanceof Double) && !(value instanceof Float)) {
      if ((value instanceof String)) {
        return string((String) value);
      }
      if ((value instanceof java.util.List<?>)) {
        java.util.List<String> items = new java.util.ArrayList<>();
        for (Object item : (java.util.List<?>) value) {
          // The hex flag carries into the elements, so every integer in an offsets list is written
          // in hex.
          items.add(scalar(item, key, hex || HEX_KEYS.contains(key)));
        }
        return "[" + String.join(", ", items) + "]";
      }
      if ((value instanceof Map<?, ?>)) {
        Map<String, Object> obj = map(value);
        java.util.List<String> order = INLINE.containsKey(key) ? INLINE.get(key)
            : Collections.<String>emptyList();
        // Every integer inside an inline table under a hex key is written in hex; a child's own
        // key can also trigger it in the recursive call.
        boolean child = HEX_KEYS.contains(key);
        java.util.List<String> items = new java.util.ArrayList<>();
        for (String subKey : ordered(obj, order)) {
          items.add(key(subKey) + " = " + scalar(obj.get(subKey), subKey, child));
        }
        // An inline table with no keys is written as {}.
        return items.isEmpty() ? "{}" : "{ " + String.join(", ", items) + " }";
      }
      throw new IllegalArgumentException(
          "no TOML form for " + (value == null ? "null" : value.getClass().getSimpleName()));
    }
    return number(((Number) value).doubleValue());
  }

  static {
    Map<String, java.util.List<String>> ops = new HashMap<>();
    ops.put("patch", Values.list("at", "expect", "bytes", "encode", "asm"));
    ops.put("write", Values.list("at", "type", "value", "expect"));
    ops.put("override", Values.list("function", "action", "value", "expect"));
    ops.put("read", Values.list("at", "type", "label"));
    ops.put("when", Values.list("at", "type", "op", "value"));
    ops.put("raw", Values.list("syntax", "build", "code"));
    OPS = ops;
    Map<String, java.util.List<String>> inline = new HashMap<>();
    // Shared key order for at and function targets.
    java.util.List<String> target = Values.list("module", "region", "address", "find", "offset",
        "offsets", "section", "path");
    inline.put("at", target);
    inline.put("function", target);
    inline.put("value", Values.list("at", "type"));
    inline.put("encode", Values.list("insn", "width", "rd", "value"));
    inline.put("asm", Values.list("expect", "bytes"));
    inline.put("origin", Values.list("format", "name", "site"));
    inline.put("extensions", Values.list("required", "optional"));
    // An empty order keeps the map's iteration order.
    inline.put("modules", Collections.<String>emptyList());
    inline.put("renamed", Collections.<String>emptyList());
    INLINE = inline;
  }

  public static String write(MncfFile file) {
    return dumps(file.doc());
  }

  /**
   * Renders the document; the result always ends with a single newline.
   */
  public static String dumps(Map<String, Object> doc) {
    java.util.List<String> lines = new java.util.ArrayList<>();
    for (String key : ordered(doc, TOP)) {
      Object value = doc.get(key);
      // Skipped here and written later: shaped TABLES keys, other maps not listed in INLINE, and
      // table arrays. Everything else becomes one line, so a misshaped cheat: [] is written as
      // cheat = [].
      if (TABLES.contains(key) ? shaped(key, value)
          : (((value instanceof Map<?, ?>) && !INLINE.containsKey(key)) || isTableArray(value))) {
        continue;
      }
      lines.add(valueLine(key, value, ""));
    }
    // Build table-array sections and the structured tables
    Map<String, Object> tables = new HashMap<>();
    // The output order is fixed by the if blocks below, not by this loop.
    for (String key : TABLES) {
      if (doc.containsKey(key) && shaped(key, doc.get(key))) {
        tables.put(key, doc.get(key));
      }
    }
    if (tables.containsKey("update")) {
      plain(lines, "[update]", map(tables.get("update")), UPDATE);
    }
    if (tables.containsKey("changes")) {
      for (Object o : (java.util.List<?>) tables.get("changes")) {
        plain(lines, "[[changes]]", map(o), CHANGES);
      }
    }
    if (tables.containsKey("game")) {
      Map<String, Object> game = map(tables.get("game"));
      lines.add("");
      lines.add("[game]");
      for (String key : ordered(game, GAME)) {
        lines.add(valueLine(key, game.get(key), ""));
      }
    }
    if (tables.containsKey("builds")) {
      for (Map.Entry<String, Object> entry : map(tables.get("builds")).entrySet()) {
        lines.add("");
        lines.add("[builds." + key(entry.getKey()) + "]");
        Map<String, Object> build = map(entry.getValue());
        for (String key : ordered(build, BUILD)) {
          lines.add(valueLine(key, build.get(key), ""));
        }
      }
    }
    if (tables.containsKey("choices")) {
      for (Map.Entry<String, Object> entry : map(tables.get("choices")).entrySet()) {
        lines.add("");
        lines.add("[choices." + key(entry.getKey()) + "]");
        // Choice entries keep their map iteration order; no preferred order applies.
        for (Map.Entry<String, Object> choice : map(entry.getValue()).entrySet()) {
          lines.add(valueLine(choice.getKey(), choice.getValue(), ""));
        }
      }
    }
    if (tables.containsKey("cheat")) {
      for (Object o : (java.util.List<?>) tables.get("cheat")) {
        cheat(lines, map(o));
      }
    }
    if (tables.containsKey("preset")) {
      for (Object o : (java.util.List<?>) tables.get("preset")) {
        Map<String, Object> preset = map(o);
        lines.add("");
        lines.add("[[preset]]");
        for (String key : ordered(preset, PRESET)) {
          lines.add(valueLine(key, preset.get(key), ""));
        }
      }
    }
    if (tables.containsKey("i18n")) {
      section(lines, "i18n", map(tables.get("i18n")), false);
    }
    // Remaining top-level tables and arrays of tables
    for (Map.Entry<String, Object> entry : doc.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      if (TABLES.contains(key)) {
        continue;
      }
      if ((value instanceof Map<?, ?>) && !INLINE.containsKey(key)) {
        section(lines, key(key), map(value), false);
      } else if (isTableArray(value)) {
        for (Object o : (java.util.List<?>) value) {
          section(lines, key(key), map(o), true);
        }
      }
    }
    // Every section starts with a blank line, so a document without top-level lines would
    // otherwise begin with one; an empty document yields just a newline.
    while (!lines.isEmpty() && lines.get(0).isEmpty()) {
      lines.remove(0);
    }
    return String.join("\n", lines) + "\n";
  }
}
