/*
 * A JSON writer and reader over plain Java values. The writer walks maps, iterables, booleans and
 * numbers recursively, writes anything else as a quoted string, and indents each element by its
 * depth. The reader parses recursively with one shared cursor that parse, skip, expect and text
 * all advance, and read then rejects anything but whitespace after the value. str, num and bool
 * pull typed fields out of a map the reader returned, giving null, 0 or false when the field is
 * missing or of another type.
 */
package dev.peanuts.ctl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON writer and reader: objects and arrays are written one
 * element per line, two spaces a level, and objects keep their key
 * order.
 */
public final class Json {

    private Json() {}

    // --- writer ----------------------------------------------------

    /** A value as JSON with a trailing newline. */
    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        // depth counts indentation levels; value recurses with depth + 1 for each nested map or
        // list, and the one trailing newline is added only here at the top.
        value(out, value, 0);
        return out.append('\n').toString();
    }

    @SuppressWarnings("unchecked")
    private static void value(StringBuilder out, Object v, int depth) {
        if (v == null) {
            out.append("null");
        } else if (v instanceof Map) {
            // Keys go through String.valueOf, so a non-text key is written as its text and a null
            // key as "null".
            Map<Object, Object> map = (Map<Object, Object>) v;
            // An empty map returns early as {} on one line; otherwise it would be written as an
            // opening brace, a newline and a closing brace.
            if (map.isEmpty()) {
                out.append("{}");
                return;
            }
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // The comma goes before the newline, so each element but the last ends its line
                // with a comma.
                if (!first) out.append(',');
                line(out, depth + 1);
                string(out, String.valueOf(e.getKey()));
                out.append(": ");
                value(out, e.getValue(), depth + 1);
                first = false;
            }
            // The closing brace sits on its own line at the parent's depth, e.g. a map of a to 1
            // at depth 0 gives {, then two spaces, "a": 1, then } on the next line.
            line(out, depth);
            out.append('}');
        } else if (v instanceof Iterable) {
            out.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) v) {
                if (!first) out.append(',');
                line(out, depth + 1);
                value(out, item, depth + 1);
                first = false;
            }
            // An empty iterable leaves first true, so no newline is written and it comes out as
            // [].
            if (!first) line(out, depth);
            out.append(']');
        } else if (v instanceof Boolean) {
            out.append(v.toString());
        } else if (v instanceof Double || v instanceof Float) {
            // Infinite and nan are not JSON; they are written as null
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d))
                out.append("null");
            else
                out.append(((Number) v).doubleValue());
        } else if (v instanceof Number) {
            // Other numbers, such as Integer, Long or BigDecimal, are written by their toString.
            out.append(v.toString());
        } else {
            // Any other object, an enum value for one, becomes a JSON string of its toString.
            string(out, v.toString());
        }
    }

    private static void line(StringBuilder out, int depth) {
        out.append('\n');
        for (int i = 0; i < depth; i++) out.append("  ");
    }

    private static void string(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    // Escape the controls and the two line separators
                    if (ch < 0x20 || ch == 0x2028 || ch == 0x2029)
                        out.append(String.format("\\u%04x", (int) ch));
                    else
                        out.append(ch);
            }
        }
        out.append('"');
    }

    // --- reader ----------------------------------------------------

    /** Read a document into maps (objects), lists and primitives. */
    public static Object read(String text) {
        // A one-element array lets the nested calls share and advance one cursor.
        int[] pos = new int[] {0};
        Object v = parse(text, pos);
        skip(text, pos);
        // Trailing whitespace is allowed; a second value or any other text after the first throws.
        if (pos[0] != text.length())
            throw new IllegalArgumentException("JSON: text after the value at " + pos[0]);
        return v;
    }

    private static void skip(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
    }

    @SuppressWarnings("unchecked")
    private static Object parse(String s, int[] pos) {
        skip(s, pos);
        // Empty or all-whitespace input throws here.
        if (pos[0] >= s.length())
            throw new IllegalArgumentException("JSON: no value at " + pos[0]);
        char c = s.charAt(pos[0]);
        if (c == '{') {
            Map<Object, Object> m = new LinkedHashMap<>();
            pos[0]++;
            skip(s, pos);
            if (pos[0] < s.length() && s.charAt(pos[0]) == '}') {
                pos[0]++;
                return m;
            }
            while (true) {
                skip(s, pos);
                // A trailing comma such as {"a":1,} fails here, because the next character is }
                // rather than a quote.
                if (pos[0] >= s.length() || s.charAt(pos[0]) != '"')
                    throw new IllegalArgumentException("JSON: no key at " + pos[0]);
                String key = text(s, pos);
                skip(s, pos);
                expect(s, pos, ':');
                // A repeated key replaces the earlier value and keeps the place where the key
                // first appeared.
                m.put(key, parse(s, pos));
                skip(s, pos);
                if (pos[0] < s.length() && s.charAt(pos[0]) == ',') { pos[0]++; continue; }
                expect(s, pos, '}');
                return m;
            }
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            pos[0]++;
            skip(s, pos);
            if (pos[0] < s.length() && s.charAt(pos[0]) == ']') {
                pos[0]++;
                return list;
            }
            while (true) {
                // A trailing comma in an array, as in [1,], reaches the number scan with an empty
                // run and throws "no value".
                list.add(parse(s, pos));
                skip(s, pos);
                if (pos[0] < s.length() && s.charAt(pos[0]) == ',') { pos[0]++; continue; }
                expect(s, pos, ']');
                return list;
            }
        }
        if (c == '"')
            return text(s, pos);
        // The literals are matched by prefix only, so trueX reads true and then fails at the
        // following expect or at read's trailing check.
        if (s.startsWith("true", pos[0])) { pos[0] += 4; return Boolean.TRUE; }
        if (s.startsWith("false", pos[0])) { pos[0] += 5; return Boolean.FALSE; }
        if (s.startsWith("null", pos[0])) { pos[0] += 4; return null; }
        int start = pos[0];
        // Any run of these characters is taken, so malformed text such as 1-2 gets this far and
        // then fails to parse; a character outside the set gives an empty run and the same error.
        while (pos[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos[0])) >= 0)
            pos[0]++;
        String number = s.substring(start, pos[0]);
        try {
            // Integers are ints where they fit, else longs; the rest
            // are doubles
            if (number.indexOf('.') < 0 && number.indexOf('e') < 0
                    && number.indexOf('E') < 0) {
                long v = Long.parseLong(number);
                // For example 42 reads as an Integer, 3000000000 as a Long because the int cast
                // changes it, and 1.5 as a Double; an integer beyond the long range throws and
                // becomes the "no value" error.
                return v == (int) v ? (Object) (int) v : (Object) v;
            }
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("JSON: no value at " + start);
        }
    }

    private static void expect(String s, int[] pos, char c) {
        if (pos[0] >= s.length() || s.charAt(pos[0]) != c)
            throw new IllegalArgumentException("JSON: '" + c + "' expected at " + pos[0]);
        pos[0]++;
    }

    private static String text(String s, int[] pos) {
        StringBuilder out = new StringBuilder();
        // Steps over the opening quote; the cursor ends just past the closing one.
        pos[0]++;
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]++);
            if (c == '"') return out.toString();
            // Raw newlines and control characters inside a string are kept as they are.
            if (c != '\\') { out.append(c); continue; }
            if (pos[0] >= s.length())
                throw new IllegalArgumentException("JSON: a string without its end");
            char e = s.charAt(pos[0]++);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'f': out.append('\f'); break;
                case 'b': out.append('\b'); break;
                case 'u':
                    if (pos[0] + 4 > s.length())
                        throw new IllegalArgumentException("JSON: a short \\u escape");
                    try {
                        out.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
                    } catch (NumberFormatException bad) {
                        throw new IllegalArgumentException("JSON: a bad \\u escape");
                    }
                    pos[0] += 4;
                    break;
                // Any other escaped character, such as a quote, a backslash or a slash, stands for
                // itself.
                default: out.append(e);
            }
        }
        // Reached when the text ends before a closing quote.
        throw new IllegalArgumentException("JSON: a string without its end");
    }

    // --- fields of a read object -------------------------------------

    /** The text under the key, or null when it is absent or not text. */
    public static String str(Map<?, ?> object, String key) {
        Object v = object.get(key);
        // A number under the key gives null, not its text.
        return v instanceof String ? (String) v : null;
    }

    /** The whole number under the key, or 0 when it is absent or not a number. */
    public static long num(Map<?, ?> object, String key) {
        Object v = object.get(key);
        // Doubles are cut toward zero, so 2.9 gives 2.
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    /** Whether the key holds true; anything else is false. */
    public static boolean bool(Map<?, ?> object, String key) {
        // Only Boolean true counts; the string "true" gives false.
        return Boolean.TRUE.equals(object.get(key));
    }

}
