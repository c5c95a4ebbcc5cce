package io.github.pellevo.mistel.mncf.toml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.github.pellevo.mistel.mncf.Writer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TomlTest {

    private static Map<String, Object> table(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void readsBackWhatWriterWrites() throws TomlException {
        List<Object> cheats = new ArrayList<>();
        cheats.add(table("id", "inf-hp", "name", "Inf \"HP\"\t\u0001", "about", "two\nlines\\ \"\"\" \u007f end",
                "hold", "A+B",
                "values", table("hp", table("type", "u32", "min", 1L, "max", 70000L, "default", 99L)),
                "patch", Arrays.asList(table("at", table("module", "main", "find", "AA ?? BB", "offset", -4L),
                        "expect", "AA 00 BB", "bytes", "00 00 00")),
                "write", Arrays.asList(table("at", table("region", "heap", "offset", 0x10L,
                        "path", Arrays.asList(8L, 0L)), "type", "f32", "value", Double.NaN))));
        cheats.add(table("id", "b", "name", "B", "about", "ends\n",
                "when", Arrays.asList(table("at", table("module", "main", "offset", 0L), "type", "f64",
                        "op", "between", "value", Arrays.asList(Double.NEGATIVE_INFINITY, 1e16)))));
        Map<String, Object> doc = table("format", "mncf/1", "name", "N\u00e9",
                "origin", table("format", "atmosphere"), "extensions", table(),
                "game", table("platform", "switch", "id", "0100ABCD00000000"),
                "builds", table("1.0 (a)", table("version", "1.0", "modules", table("main", "0123"))),
                "cheat", cheats, "x-extra", table("deep", table("k", true)));
        String text = Writer.dumps(doc);
        Map<String, Object> back = Toml.parse(text);
        assertEquals(text, doc, back);
        // Document order, which the schema needs for `format`.
        assertEquals(new ArrayList<>(doc.keySet()).subList(0, 3),
                new ArrayList<>(back.keySet()).subList(0, 3));
    }

    @Test
    public void readsTheOtherForms() throws TomlException {
        Map<String, Object> doc = Toml.parse("# top\n"
                + "a.b = 'lit\\'\n"
                + "a.c = '''\nraw\\n'''\n"
                + "n = [0b101, 0o17, +1_000, -0, [1, 2.5e-3], ]\n"
                + "t = { x = { y = 1 } }\n"
                + "d = 1979-05-27 07:32:00Z\n"
                + "[[arr]]\n[arr.sub]\nk = \"\\U0001F600\"\n[[arr]]\n");
        assertEquals("lit\\", ((Map<?, ?>) doc.get("a")).get("b"));
        assertEquals("raw\\n", ((Map<?, ?>) doc.get("a")).get("c"));
        assertEquals(Arrays.asList(5L, 15L, 1000L, 0L, Arrays.asList(1L, 2.5e-3)), doc.get("n"));
        assertEquals(table("x", table("y", 1L)), doc.get("t"));
        assertTrue(doc.get("d") instanceof TomlDateTime);
        assertEquals(Arrays.asList(table("sub", table("k", "\uD83D\uDE00")), table()), doc.get("arr"));
    }

    private static void refused(String text, int line, int column) {
        try {
            Toml.parse(text);
            fail("accepted: " + text);
        } catch (TomlException e) {
            assertEquals(e.getReason(), line, e.getLine());
            assertEquals(e.getReason(), column, e.getColumn());
        }
    }

    @Test
    public void refusesWithLineAndColumn() {
        refused("a = 1\nb = 2\n  a = 3\n", 3, 3);          // duplicate key
        refused("[t]\nx = 1\n[t]\n", 3, 1);                  // table defined twice
        refused("[t]\nx.y = 1\n[t.x]\n", 3, 1);              // dotted table given again by a header
        refused("t = {a = 1}\n[t]\n", 2, 1);                 // an inline table is closed
        refused("a = [1]\n[[a]]\n", 2, 1);                   // a static array is not a table array
        refused("a = \"open\nb = 1\n", 1, 10);               // unterminated string
        refused("a = 9223372036854775808\n", 1, 5);          // past a signed 64-bit integer
        refused("a = 0x8000000000000000\n", 1, 5);
        refused("a = 1 b = 2\n", 1, 7);                      // two pairs on a line
        refused("a = 01\n", 1, 5);                           // leading zero
        refused("a = \"\\x\"\n", 1, 6);                      // unknown escape
    }
}
