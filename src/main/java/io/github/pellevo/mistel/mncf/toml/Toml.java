/*
 * Reads TOML text into nested maps and lists with one cursor, pos, that the private readers
 * advance over src. document() goes line by line: a header picks the table that later key/value
 * lines fill, and keyValue walks dotted keys, making tables as needed. Four identity sets, shared
 * for the whole parse, record how each table or array came to be. header, descend and keyValue
 * check them to refuse redefining a table, adding to an inline value, or reopening a dotted-key
 * table with a header. Each failure becomes a TomlException with a 1-based line and column
 * computed from an offset.
 */
package io.github.pellevo.mistel.mncf.toml;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A TOML 1.0 reader. Tables come back as {@link LinkedHashMap} in document order, arrays as
 * {@link List}, integers as {@link Long}, floats as {@link Double} (nan and inf included),
 * booleans, strings, and dates and times as {@link TomlDateTime}.
 */
public final class Toml {
  /**
   * Decimal integers allow an optional sign and no leading zero except a lone 0, and each
   * underscore must sit between two digits; '007' and '1__0' match no pattern and end in an error.
   */
  private static final Pattern DEC = Pattern.compile("[+-]?(0|[1-9](_?[0-9])*)");
  /**
   * Prefixed integers take no sign, and scalar reads the radix from the second character, so the
   * prefixes must be lowercase to match.
   */
  private static final Pattern HEX = Pattern.compile("0x[0-9A-Fa-f](_?[0-9A-Fa-f])*");
  private static final Pattern OCT = Pattern.compile("0o[0-7](_?[0-7])*");
  private static final Pattern BIN = Pattern.compile("0b[01](_?[01])*");
  /**
   * A float needs a fraction, an exponent or both after an integer part shaped like DEC, so '1e5'
   * and '3.14_15' match while '1.' and '.5' do not.
   */
  private static final Pattern FLOAT = Pattern.compile(
      "[+-]?(0|[1-9](_?[0-9])*)((\\.[0-9](_?[0-9])*)([eE][+-]?[0-9](_?[0-9])*)?"
      + "|[eE][+-]?[0-9](_?[0-9])*)");
  private static final Pattern SPECIAL = Pattern.compile("[+-]?(inf|nan)");
  /**
   * TIME and DATE are plain strings so that DATE_TIME can splice them; a seconds field of 60 is
   * accepted.
   */
  private static final String TIME = "([01][0-9]|2[0-3]):[0-5][0-9]:([0-5][0-9]|60)(\\.[0-9]+)?";
  private static final String DATE = "[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[12][0-9]|3[01])";
  /**
   * Matches a date with an optional time and offset, or a time alone; a time with no date may not
   * carry an offset.
   */
  private static final Pattern DATE_TIME = Pattern.compile(
      DATE + "([Tt ]" + TIME + "([Zz]|[+-]([01][0-9]|2[0-3]):[0-5][0-9])?)?|" + TIME);

  /**
   * src is read by index, and between calls pos points at the next unread character.
   */
  private final String src;
  private int pos;
  /** Tables given by a [header], or by dotted keys; neither may be given again by a header. */
  private final Set<Object> defined = Collections.newSetFromMap(new IdentityHashMap<>());
  /** Tables made by dotted keys, which later dotted keys may add to. */
  private final Set<Object> dotted = Collections.newSetFromMap(new IdentityHashMap<>());
  /** Inline tables and arrays written as values: closed to headers and dotted keys. */
  private final Set<Object> closed = Collections.newSetFromMap(new IdentityHashMap<>());
  /** Arrays made by [[header]]s, the only arrays that headers may add to. */
  private final Set<Object> tableArrays = Collections.newSetFromMap(new IdentityHashMap<>());

  private Toml(final String src) {
    this.src = src;
  }

  /** Parses a whole document. */
  public static Map<String, Object> parse(final String text) throws TomlException {
    return new Toml(text).document();
  }

  /**
   * Key/value lines go into current, which starts as the root and is replaced by the table each
   * header returns, so '[a]' then 'x = 1' puts x under a.
   */
  private Map<String, Object> document() throws TomlException {
    Map<String, Object> root = new LinkedHashMap<>();
    Map<String, Object> current = root;
    while (true) {
      skipBlank();
      if (pos >= src.length()) {
        return root;
      }
      char c = src.charAt(pos);
      if (c == '\n' || c == '\r') {
        newline();
      } else if (c == '#') {
        comment();
      } else if (c == '[') {
        current = header(root);
        endOfLine();
      } else {
        keyValue(current, false);
        endOfLine();
      }
    }
  }

  /**
   * Returns the table that the following key/value lines fill. Tables made on the path are not put
   * in defined, so '[a.b]' then '[a]' is accepted once, while a second '[a]' fails. For '[[x]]'
   * each header appends a new map to the list and returns that map.
   */
  private Map<String, Object> header(final Map<String, Object> root) throws TomlException {
    // start is kept so that errors found after the key still point at the opening bracket.
    int start = pos;
    boolean array = src.startsWith("[[", pos);
    pos += array ? 2 : 1;
    skipBlank();
    List<String> keys = key();
    skipBlank();
    if (!src.startsWith(array ? "]]" : "]", pos)) {
      throw error(array ? "expected ']]' to close the table header" : "expected ']'");
    }
    pos += array ? 2 : 1;
    Map<String, Object> table = root;
    // Every key but the last is a path step; descend lets a step pass through an array of tables
    // or an open table and refuses any other value.
    for (int i = 0; i < keys.size() - 1; i++) {
      Object next = table.get(keys.get(i));
      if (next == null) {
        Map<String, Object> made = new LinkedHashMap<>();
        table.put(keys.get(i), made);
        table = made;
      } else {
        table = descend(next, start);
      }
    }
    String last = keys.get(keys.size() - 1);
    Object there = table.get(last);
    if (array) {
      List<Object> list;
      if (there == null) {
        list = new ArrayList<>();
        tableArrays.add(list);
        table.put(last, list);
      } else if (tableArrays.contains(there)) {
        list = cast(there);
      } else {
        throw errorAt(start, "key '" + last + "' is already defined and is not an array of tables");
      }
      Map<String, Object> element = new LinkedHashMap<>();
      list.add(element);
      return element;
    }
    if (there == null) {
      Map<String, Object> made = new LinkedHashMap<>();
      table.put(last, made);
      defined.add(made);
      return made;
    }
    // A header can claim an existing table only if an earlier header's path made it. Dotted-key
    // tables are in defined and inline tables are in closed, so both are refused.
    if (!(there instanceof Map) || defined.contains(there) || closed.contains(there)) {
      throw errorAt(start, "table '" + last + "' is defined twice");
    }
    defined.add(there);
    return cast(there);
  }

  /** Steps into a table on a header's path: the last element of an array of tables. */
  private Map<String, Object> descend(final Object next, final int at) throws TomlException {
    // For '[[fruit]]' then '[fruit.variety]', the step lands on the list, and the header goes into
    // its last element, the one the latest '[[fruit]]' appended. The list is never empty, because
    // header adds an element as soon as it makes the list.
    if (tableArrays.contains(next)) {
      List<Object> list = cast(next);
      return cast(list.get(list.size() - 1));
    }
    if (next instanceof Map && !closed.contains(next)) {
      return cast(next);
    }
    throw errorAt(at, "a key on the header's path is already defined as a value");
  }

  /**
   * The value is read before the dotted path is walked, so a nested inline table or array is
   * already closed when it is stored. With inline set, path tables also go into closed, yet later
   * dotted keys in the same inline table may still extend them; outside one, a closed table stops
   * the walk. Example: 'a.b = 1' then 'a.c = 2' share table a, but 'a = 1' then 'a.b = 2' fails at
   * the path step.
   */
  private void keyValue(final Map<String, Object> into, final boolean inline) throws TomlException {
    int start = pos;
    List<String> keys = key();
    skipBlank();
    if (pos >= src.length() || src.charAt(pos) != '=') {
      throw error("expected '=' after the key");
    }
    pos++;
    skipBlank();
    Object value = value(inline);
    Map<String, Object> table = into;
    for (int i = 0; i < keys.size() - 1; i++) {
      Object next = table.get(keys.get(i));
      if (next == null) {
        Map<String, Object> made = new LinkedHashMap<>();
        table.put(keys.get(i), made);
        // Being in dotted lets later dotted keys reuse this table, and being in defined stops a
        // later header from reopening it.
        dotted.add(made);
        defined.add(made);
        if (inline) {
          closed.add(made);
        }
        table = made;
      } else if (next instanceof Map && dotted.contains(next) && (inline || !closed.contains(next))) {
        table = cast(next);
      } else {
        throw errorAt(start, "key '" + keys.get(i) + "' is already defined");
      }
    }
    String last = keys.get(keys.size() - 1);
    // Any existing entry under the last key, value or table, counts as a duplicate.
    if (table.containsKey(last)) {
      throw errorAt(start, "duplicate key '" + last + "'");
    }
    table.put(last, value);
  }

  /**
   * Reads key parts joined by dots, with blanks allowed around each dot, so 'a . "b c" . d' gives
   * a, b c and d. Quoted parts use the single-line string readers, so escapes work in keys; an
   * empty bare part, as in 'a..b', fails with 'expected a key'.
   */
  private List<String> key() throws TomlException {
    List<String> keys = new ArrayList<>();
    while (true) {
      skipBlank();
      if (pos >= src.length()) {
        throw error("expected a key");
      }
      char c = src.charAt(pos);
      if (c == '"') {
        keys.add(basicString());
      } else if (c == '\'') {
        keys.add(literalString());
      } else {
        int start = pos;
        while (pos < src.length() && bare(src.charAt(pos))) {
          pos++;
        }
        if (start == pos) {
          throw error("expected a key");
        }
        keys.add(src.substring(start, pos));
      }
      skipBlank();
      if (pos < src.length() && src.charAt(pos) == '.') {
        pos++;
      } else {
        return keys;
      }
    }
  }

  private static boolean bare(final char c) {
    return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_'
        || c == '-';
  }

  /**
   * true and false count only when no bare-key character follows, so 'trueish' is left to scalar,
   * which refuses it.
   */
  private Object value(final boolean inline) throws TomlException {
    if (pos >= src.length()) {
      throw error("expected a value");
    }
    char c = src.charAt(pos);
    if (c == '"') {
      return src.startsWith("\"\"\"", pos) ? multilineBasic() : basicString();
    }
    if (c == '\'') {
      return src.startsWith("'''", pos) ? multilineLiteral() : literalString();
    }
    if (c == '[') {
      return array();
    }
    if (c == '{') {
      return inlineTable();
    }
    if (src.startsWith("true", pos) && !bareAt(pos + 4)) {
      pos += 4;
      return Boolean.TRUE;
    }
    if (src.startsWith("false", pos) && !bareAt(pos + 5)) {
      pos += 5;
      return Boolean.FALSE;
    }
    return scalar();
  }

  private boolean bareAt(final int at) {
    return at < src.length() && bare(src.charAt(at));
  }

  /** A number, date or time: the run of characters up to a separator. */
  private Object scalar() throws TomlException {
    // The word ends at a blank, newline, '#', ',', ']' or '}', so the same reader works at the top
    // level, in arrays and in inline tables.
    int start = pos;
    while (pos < src.length() && "\t\n\r #,]}".indexOf(src.charAt(pos)) < 0) {
      pos++;
    }
    // A date and a time may be split by one space.
    if (pos + 2 < src.length() && src.charAt(pos) == ' '
        && Pattern.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}", src.substring(start, pos))
        && Character.isDigit(src.charAt(pos + 1)) && Character.isDigit(src.charAt(pos + 2))) {
      // Only a word shaped like a full date, followed by a space and two digits, is joined with
      // what comes next. So '1979-05-27 07:32:00' is one word, while a date followed by ' # note'
      // stops at the space.
      pos++;
      while (pos < src.length() && "\t\n\r #,]}".indexOf(src.charAt(pos)) < 0) {
        pos++;
      }
    }
    String word = src.substring(start, pos);
    if (word.isEmpty()) {
      throw errorAt(start, "expected a value");
    }
    // Underscores are dropped only for conversion; the patterns check the word as written, so a
    // misplaced underscore still fails.
    String digits = word.replace("_", "");
    try {
      // A leading '+' is removed before Long.parseLong; a decimal past the long range throws
      // NumberFormatException, which is caught below and reported as out of range.
      if (DEC.matcher(word).matches()) {
        return Long.parseLong(digits.startsWith("+") ? digits.substring(1) : digits);
      }
      if (HEX.matcher(word).matches() || OCT.matcher(word).matches() || BIN.matcher(word).matches()) {
        int radix = word.charAt(1) == 'x' ? 16 : word.charAt(1) == 'o' ? 8 : 2;
        // The prefix is skipped and the rest read in the radix. A bitLength above 63 means the
        // value is over Long.MAX_VALUE, so '0x7FFFFFFFFFFFFFFF' is accepted and
        // '0x8000000000000000' is refused.
        BigInteger n = new BigInteger(digits.substring(2), radix);
        if (n.bitLength() > 63) {
          throw errorAt(start, "integer '" + word + "' is out of range");
        }
        return n.longValue();
      }
    } catch (NumberFormatException e) {
      throw errorAt(start, "integer '" + word + "' is out of range");
    }
    if (FLOAT.matcher(word).matches()) {
      return Double.parseDouble(digits);
    }
    if (SPECIAL.matcher(word).matches()) {
      // '-nan' gives a negated NaN, which is still NaN; '-inf' gives negative infinity.
      double v = word.endsWith("nan") ? Double.NaN : Double.POSITIVE_INFINITY;
      return word.startsWith("-") ? -v : v;
    }
    if (DATE_TIME.matcher(word).matches()) {
      // The space form is stored with 'T', so '1979-05-27 07:32:00' and '1979-05-27T07:32:00' give
      // equal TomlDateTime values; a lowercase 't' is kept as written.
      return new TomlDateTime(word.replace(' ', 'T'));
    }
    throw errorAt(start, "invalid value '" + word + "'");
  }

  /**
   * Newlines and comments may stand between elements. A comma just before ']' is accepted, because
   * the loop then meets ']' at its top, and '[]' gives an empty list. The list is closed before
   * its elements are read, so no header or dotted key can add to it.
   */
  private List<Object> array() throws TomlException {
    pos++;
    List<Object> list = new ArrayList<>();
    closed.add(list);
    while (true) {
      skipSpaceAndComments();
      if (pos >= src.length()) {
        throw error("unterminated array");
      }
      if (src.charAt(pos) == ']') {
        pos++;
        return list;
      }
      list.add(value(false));
      skipSpaceAndComments();
      if (pos < src.length() && src.charAt(pos) == ',') {
        pos++;
      } else if (pos < src.length() && src.charAt(pos) == ']') {
        pos++;
        return list;
      } else {
        throw error("expected ',' or ']' in the array");
      }
    }
  }

  /**
   * Unlike arrays, only spaces and tabs are skipped here, so outside its values an inline table
   * stays on one line. A comma must be followed by a key, so '{a = 1,}' fails in key().
   */
  private Map<String, Object> inlineTable() throws TomlException {
    pos++;
    Map<String, Object> table = new LinkedHashMap<>();
    closed.add(table);
    skipBlank();
    // An empty '{}' is handled before the loop, because the loop demands a key first.
    if (pos < src.length() && src.charAt(pos) == '}') {
      pos++;
      return table;
    }
    while (true) {
      skipBlank();
      keyValue(table, true);
      skipBlank();
      if (pos >= src.length()) {
        throw error("unterminated inline table");
      }
      char c = src.charAt(pos);
      if (c == '}') {
        pos++;
        return table;
      }
      if (c != ',') {
        throw error("expected ',' or '}' in the inline table");
      }
      pos++;
    }
  }

  /**
   * A newline or the end of input before the closing quote fails. A carriage return reaches
   * control and is refused, so a CRLF inside the string fails as a control character.
   */
  private String basicString() throws TomlException {
    pos++;
    StringBuilder out = new StringBuilder();
    while (true) {
      if (pos >= src.length() || src.charAt(pos) == '\n') {
        throw error("unterminated string");
      }
      char c = src.charAt(pos);
      if (c == '"') {
        pos++;
        return out.toString();
      }
      if (c == '\\') {
        escape(out);
      } else {
        control(c);
        out.append(c);
        pos++;
      }
    }
  }

  private String multilineBasic() throws TomlException {
    pos += 3;
    skipFirstNewline();
    StringBuilder out = new StringBuilder();
    while (true) {
      if (pos >= src.length()) {
        throw error("unterminated multi-line string");
      }
      char c = src.charAt(pos);
      if (src.startsWith("\"\"\"", pos)) {
        // Up to two quotes may stand right before the closing delimiter.
        int extra = 0;
        // For 'x' followed by five quotes, extra reaches 2: the string ends as x plus two quotes,
        // and pos moves past all five.
        while (extra < 2 && src.startsWith("\"\"\"", pos + extra + 1)) {
          extra++;
        }
        out.append("\"\"", 0, extra);
        pos += 3 + extra;
        return out.toString();
      }
      if (c == '\\') {
        // Blanks after the backslash are looked past; only if a newline comes next is this a
        // line-ending backslash. Otherwise escape handles it and refuses a backslash followed by a
        // space.
        int look = pos + 1;
        while (look < src.length() && (src.charAt(look) == ' ' || src.charAt(look) == '\t')) {
          look++;
        }
        if (look < src.length() && (src.charAt(look) == '\n' || src.startsWith("\r\n", look))) {
          // A line-ending backslash drops the newline and all blank space after it.
          pos = look;
          while (pos < src.length() && " \t\r\n".indexOf(src.charAt(pos)) >= 0) {
            pos++;
          }
        } else {
          escape(out);
        }
      } else if (c == '\n') {
        out.append('\n');
        pos++;
      } else if (src.startsWith("\r\n", pos)) {
        out.append('\n');
        pos += 2;
      } else {
        // DEL stands unescaped in the multi-line strings that Writer wrote in earlier files.
        if (c != 0x7F) {
          control(c);
        }
        out.append(c);
        pos++;
      }
    }
  }

  /**
   * No escapes are read: the text between the quotes is returned as is, each character still
   * checked by control.
   */
  private String literalString() throws TomlException {
    pos++;
    int start = pos;
    while (true) {
      if (pos >= src.length() || src.charAt(pos) == '\n') {
        throw error("unterminated string");
      }
      char c = src.charAt(pos);
      if (c == '\'') {
        pos++;
        return src.substring(start, pos - 1);
      }
      control(c);
      pos++;
    }
  }

  /**
   * The closing delimiter takes up to two extra quotes, as in multilineBasic, and CRLF becomes
   * '\n'; a bare '\n' passes unchecked while every other character goes through control.
   */
  private String multilineLiteral() throws TomlException {
    pos += 3;
    skipFirstNewline();
    StringBuilder out = new StringBuilder();
    while (true) {
      if (pos >= src.length()) {
        throw error("unterminated multi-line string");
      }
      if (src.startsWith("'''", pos)) {
        int extra = 0;
        while (extra < 2 && src.startsWith("'''", pos + extra + 1)) {
          extra++;
        }
        out.append("''", 0, extra);
        pos += 3 + extra;
        return out.toString();
      }
      char c = src.charAt(pos);
      if (src.startsWith("\r\n", pos)) {
        out.append('\n');
        pos += 2;
        continue;
      }
      if (c != '\n') {
        control(c);
      }
      out.append(c);
      pos++;
    }
  }

  /**
   * Called right after an opening triple quote; only the newline directly there is dropped, so
   * blank lines after it are kept.
   */
  private void skipFirstNewline() {
    if (src.startsWith("\n", pos)) {
      pos++;
    } else if (src.startsWith("\r\n", pos)) {
      pos += 2;
    }
  }

  /**
   * Called with pos on the backslash; on success pos moves past the whole escape, either 2
   * characters or 2 plus the hex digits.
   */
  private void escape(final StringBuilder out) throws TomlException {
    if (pos + 1 >= src.length()) {
      throw error("unterminated escape");
    }
    char e = src.charAt(pos + 1);
    int len = 2;
    switch (e) {
      case 'b': out.append('\b'); break;
      case 't': out.append('\t'); break;
      case 'n': out.append('\n'); break;
      case 'f': out.append('\f'); break;
      case 'r': out.append('\r'); break;
      case '"': out.append('"'); break;
      case '\\': out.append('\\'); break;
      case 'u':
      case 'U': {
        int n = e == 'u' ? 4 : 8;
        if (pos + 2 + n > src.length()
            || !src.substring(pos + 2, pos + 2 + n).matches("[0-9A-Fa-f]+")) {
          throw error("invalid unicode escape");
        }
        // Eight hex digits can exceed int: '\UFFFFFFFF' parses to 4294967295, which the cast turns
        // into -1, and the code < 0 test catches it. Surrogate halves are refused too.
        int code = (int) Long.parseLong(src.substring(pos + 2, pos + 2 + n), 16);
        if (code < 0 || code > 0x10FFFF || (code >= 0xD800 && code <= 0xDFFF)) {
          throw error("escape is not a unicode scalar value");
        }
        out.appendCodePoint(code);
        len += n;
        break;
      }
      default:
        throw error("invalid escape '\\" + e + "'");
    }
    pos += len;
  }

  /**
   * Tab is the only character below 0x20 allowed; 0x7F is refused as well.
   */
  private void control(final char c) throws TomlException {
    if ((c < 0x20 && c != '\t') || c == 0x7F) {
      throw error("control character in a string");
    }
  }

  private void skipBlank() {
    while (pos < src.length() && (src.charAt(pos) == ' ' || src.charAt(pos) == '\t')) {
      pos++;
    }
  }

  /**
   * Used inside arrays, where newlines and comments may stand between elements; skipBlank, by
   * contrast, stops at a newline.
   */
  private void skipSpaceAndComments() throws TomlException {
    while (pos < src.length()) {
      char c = src.charAt(pos);
      if (c == ' ' || c == '\t') {
        pos++;
      } else if (c == '\n' || c == '\r') {
        newline();
      } else if (c == '#') {
        comment();
      } else {
        return;
      }
    }
  }

  /**
   * Leaves pos on the line ending, so the caller's newline() or endOfLine consumes it.
   */
  private void comment() throws TomlException {
    while (pos < src.length() && src.charAt(pos) != '\n' && !src.startsWith("\r\n", pos)) {
      char c = src.charAt(pos);
      if ((c < 0x20 && c != '\t') || c == 0x7F) {
        throw error("control character in a comment");
      }
      pos++;
    }
  }

  /**
   * Callers reach this only with '\n' or '\r' at pos; a '\r' not followed by '\n' is refused.
   */
  private void newline() throws TomlException {
    if (src.charAt(pos) == '\n') {
      pos++;
    } else if (src.startsWith("\r\n", pos)) {
      pos += 2;
    } else {
      throw error("bare carriage return");
    }
  }

  /**
   * After a header or key/value pair, only blanks and a comment may remain on the line. End of
   * input also ends the line, so the last line needs no newline.
   */
  private void endOfLine() throws TomlException {
    skipBlank();
    if (pos < src.length() && src.charAt(pos) == '#') {
      comment();
    }
    if (pos < src.length()) {
      if (src.charAt(pos) != '\n' && src.charAt(pos) != '\r') {
        throw error("expected the end of the line");
      }
      newline();
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T cast(final Object o) {
    return (T) o;
  }

  private TomlException error(final String reason) {
    return errorAt(pos, reason);
  }

  private TomlException errorAt(final int at, final String reason) {
    int line = 1;
    int lineStart = 0;
    int end = Math.min(at, src.length());
    for (int i = 0; i < end; i++) {
      if (src.charAt(i) == '\n') {
        line++;
        lineStart = i + 1;
      }
    }
    return new TomlException(reason, line, end - lineStart + 1);
  }
}
