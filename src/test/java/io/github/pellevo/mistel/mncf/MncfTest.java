/*
 * Exercises the mncf library through its public calls on a file with three cheats: a value write
 * to a heap region, a held patch on module main, and a raw code for build v1. The file is loaded
 * and checked, written back and reloaded, evaluated against a runtime built on a fake main module,
 * exported to Atmosphere text and converted back. Other tests feed broken files and broken
 * Atmosphere sources and check the error codes, and check the reasons an export gives when a cheat
 * yields no code.
 */
package io.github.pellevo.mistel.mncf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The mncf library's public calls: load and check, write back, evaluate for a build, convert. */
public class MncfTest {

    /**
     * A header with format first, the game id and one build v1 whose main module is
     * 0123456789ABCDEF; on its own it has no cheat, which load refuses.
     */
    static final String HEAD = "format = \"mncf/1\"\n"
            + "name = \"Test cheats\"\n"
            + "extensions = { optional = [\"raw/1\"] }\n"
            + "\n[game]\nplatform = \"switch\"\nid = \"0100ABCD00000000\"\n"
            + "\n[builds.v1]\nversion = \"1.0.0\"\nmodules = { main = \"0123456789ABCDEF\" }\n";

    /**
     * hp writes $hp as a u32 at heap offset 0x100, with max 999 and default 99; jump patches main
     * at 0x10 only where 11 22 33 44 is found and is held with A+B; old carries an atmosphere raw
     * code for v1.
     */
    static final String FILE = HEAD
            + "\n[[cheat]]\nid = \"hp\"\nname = \"Inf HP\"\n"
            + "\n  [cheat.values.hp]\n  type = \"u32\"\n  max = 999\n  default = 99\n"
            + "\n  [[cheat.write]]\n  at = { region = \"heap\", offset = 0x100 }\n  type = \"u32\"\n"
            + "  value = \"$hp\"\n"
            + "\n[[cheat]]\nid = \"jump\"\nname = \"Moon jump\"\nhold = \"A+B\"\n"
            + "\n  [[cheat.patch]]\n  at = { module = \"main\", offset = 0x10 }\n"
            + "  expect = \"11 22 33 44\"\n  bytes = \"1F 20 03 D5\"\n"
            + "\n[[cheat]]\nid = \"old\"\nname = \"Old code\"\n"
            + "\n  [[cheat.raw]]\n  syntax = \"atmosphere\"\n  build = \"v1\"\n"
            + "  code = \"\"\"\nC0000000 00000000\n\"\"\"\n";

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The image has 11 22 33 44 at 0x10, so jump's expected bytes and a find for that pattern both
     * match there; one code section spans the whole 0x1000 bytes, and the module id is the one
     * build v1 names for main.
     */
    static Module main() {
        byte[] image = new byte[0x1000];
        image[0x10] = 0x11;
        image[0x11] = 0x22;
        image[0x12] = 0x33;
        image[0x13] = 0x44;
        Map<String, long[]> sections = new LinkedHashMap<>();
        sections.put("code", new long[]{0, 0x1000});
        return new CodeModule(image, sections, "0123456789ABCDEF", 0x1000L, null).toModule(0x8000000L);
    }

    @Test
    public void loadsWritesEvaluatesAndConverts() throws Exception {
        MncfFile file = Mncf.load(bytes(FILE));
        assertEquals(3, file.cheats().size());
        // A null problem means the cheat was accepted; the cheat's id is the failure message.
        for (Cheat cheat : file.cheats()) assertNull(cheat.id(), cheat.problem());

        // Written back, it loads to the same document.
        MncfFile again = Mncf.load(bytes(Writer.write(file)));
        // doc() returns the parsed maps, so equality needs every key and value to survive the
        // round trip.
        assertEquals(file.doc(), again.doc());

        // The raw syntax "atmosphere" is allowed here so that old can run its raw code.
        Runtime runtime = Runtime.builder("switch").module("main", main())
                .region("heap", 0x10000000000L, 0x10000000000L)
                .capabilities(Mncf.CAPABILITIES).extensions(Mncf.KNOWN_EXTENSIONS)
                .rawSyntaxes("atmosphere").build();
        // The value is keyed by cheat id and value name, so hp.hp sets 500 in place of the default
        // 99.
        Choices choices = Choices.builder().value("hp.hp", 500L).build();
        Evaluation evaluation = Evaluator.evaluate(file, runtime, choices);
        // v1 is the file's only build, and its main module id equals the runtime's.
        assertEquals("v1", evaluation.build());
        assertEquals("core", evaluation.cheat("hp").uses());
        // 500 is 0x1F4, written as the u32's little-endian bytes F4 01 00 00.
        assertArrayEquals(new byte[]{(byte) 0xF4, 1, 0, 0}, evaluation.cheat("hp").ops().get(0).bytes());
        assertEquals("raw", evaluation.cheat("old").uses());

        Map<String, String> uses = new HashMap<>();
        uses.put("hp", "core");
        uses.put("jump", "core");
        Converter.Export export = Converter.toAtmosphere(file, "v1", null, "raw", choices, uses);
        // An empty reasons map means every cheat produced code.
        assertEquals(Collections.emptyMap(), export.reasons());
        // hp becomes one write of 0x1F4 at offset 0x100; jump's patch bytes 1F 20 03 D5 appear as
        // the word D503201F, wrapped in the 80000003 and 20000000 lines for its hold; old is
        // copied as written.
        assertEquals("[Inf HP]\n04100000 00000100 000001F4\n\n"
                + "[Moon jump]\n80000003\n04000000 00000010 D503201F\n20000000\n\n"
                + "[Old code]\nC0000000 00000000\n", export.text());

        // And back: the plain codes become core operations again, the other stays raw.
        Conversion back = Converter.fromAtmosphere(Collections.singletonList(
                Source.builder("0123456789ABCDEF", export.text()).build()),
                Converter.Options.forGame("0100ABCD00000000"));
        List<CheatReport> reports = back.report().cheats();
        // The two cheats built from plain codes come back as "build", while old stays "raw".
        assertEquals(Arrays.asList("build", "build", "raw"), Arrays.asList(reports.get(0).outcome(),
                reports.get(1).outcome(), reports.get(2).outcome()));
        MncfFile converted = Mncf.load(bytes(back.text()));
        // Index 1 is Moon jump, whose A+B hold is read back from the 80000003 line.
        assertEquals("A+B", converted.cheats().get(1).hold());
        // The converted file names its build by the module id and gives the cheats new ids, such
        // as moon-jump-2 for Moon jump.
        Converter.Export same = Converter.toAtmosphere(converted, "0123456789ABCDEF", null, "raw",
                Choices.none(), Collections.singletonMap("moon-jump-2", "core"));
        assertTrue(same.text(), same.text().contains(
                "[Moon jump]\n80000003\n04000000 00000010 D503201F\n20000000\n"));
    }

    /**
     * Load must throw an MncfException whose code equals code and whose message contains says; the
     * message also serves as the assertion text.
     */
    private static void refused(String text, String code, String says) {
        try {
            Mncf.load(bytes(text));
            fail("loaded");
        } catch (MncfException e) {
            assertEquals(e.getMessage(), code, e.code());
            assertTrue(e.getMessage(), e.getMessage().contains(says));
        }
    }

    @Test
    public void loadRefusesBrokenFiles() {
        // The cases are an unterminated string, a date value, CRLF line ends, format not first, a
        // short game id, a file with no cheat and a repeated cheat id.
        refused(FILE.replace("name = \"Test cheats\"", "name = \"Test"), "toml", "line 2, column 13");
        refused(FILE.replace("name = \"Test cheats\"", "name = 2024-01-02"), "toml", "date");
        refused(FILE.replace("\n", "\r\n"), "encoding", "CR");
        refused("name = \"x\"\n" + FILE.replace("name = \"Test cheats\"\n", ""), "format", "first");
        refused(FILE.replace("0100ABCD00000000", "0100"), "schema:game.id", "game ID");
        refused(HEAD, "schema:cheat", "[[cheat]]");
        refused(FILE.replace("id = \"jump\"", "id = \"hp\""), "duplicate-id:hp", "hp");
    }

    @Test
    public void fromAtmosphereKeepsMastersGroupsAndRefusals() throws Exception {
        // A master code, a section line, Gold under it, and Broken whose second word is not hex.
        String text = "{Master}\n580F0000 00001000\n\n[--Section--]\n[Gold]\n04100000 00000020 00000063\n"
                + "[Broken]\n04100000 zz 00000001\n";
        // The same codes in another build join the cheats they match.
        String other = "{Master}\n580F0000 00002000\n[Gold]\n04100000 00000020 00000063\n";
        // Two sources under different module ids give two builds; Gold, the same in both, becomes
        // one cheat.
        Conversion c = Converter.fromAtmosphere(Arrays.asList(
                Source.builder("0123456789ABCDEF", text).build(), Source.builder("FEDCBA9876543210", other).build()),
                Converter.Options.forGame("0100ABCD00000000"));
        MncfFile file = Mncf.load(bytes(c.text()));
        assertEquals(2, file.builds().size());
        assertEquals(2, file.cheats().size());
        // The master's 580F codes differ between the two builds, so it keeps one raw entry per
        // build.
        assertEquals(2, file.cheats().get(0).raw().size());
        Cheat master = file.cheats().get(0);
        Cheat gold = file.cheats().get(1);
        assertTrue(master.isMaster());
        // Gold requires the master and takes the section line as its group.
        assertEquals(Collections.singletonList(master.id()), gold.requires());
        assertEquals("--Section--", gold.group());
        assertEquals(Collections.singletonList("--Section--"), c.report().groups());
        // Broken is counted as unreadable instead of failing the conversion.
        assertEquals(1, c.report().count(CheatReport.UNREADABLE));
        assertEquals(1, c.report().unreadable().size());

        // An unclosed name bracket fails the whole conversion with code atmosphere; a source whose
        // only cheat is empty fails with code source.
        try {
            Converter.fromAtmosphere(Collections.singletonList(Source.builder("0123456789ABCDEF", "[Open\n").build()),
                    Converter.Options.forGame("0100ABCD00000000"));
            fail("converted");
        } catch (ConvertException e) {
            assertEquals("atmosphere", e.code());
        }
        try {
            Converter.fromAtmosphere(Collections.singletonList(Source.builder("0123456789ABCDEF", "[Empty]\n").build()),
                    Converter.Options.forGame("0100ABCD00000000"));
            fail("converted");
        } catch (ConvertException e) {
            assertEquals("source", e.code());
        }
    }

    @Test
    public void toAtmosphereSaysWhyACheatHasNoCode() throws Exception {
        // sdk writes to module sdk, which no build names; find locates its target by a byte
        // pattern; other holds raw code for v1 only.
        MncfFile file = Mncf.load(bytes(HEAD
                + "\n[[cheat]]\nid = \"sdk\"\nname = \"Sdk\"\n\n  [[cheat.write]]\n"
                + "  at = { module = \"sdk\", offset = 0x10 }\n  type = \"u8\"\n  value = 1\n"
                + "\n[[cheat]]\nid = \"find\"\nname = \"Find\"\n\n  [[cheat.write]]\n"
                + "  at = { module = \"main\", find = \"11 22 33 44\" }\n  type = \"u8\"\n  value = 1\n"
                + "\n[[cheat]]\nid = \"other\"\nname = \"Other\"\n\n  [[cheat.raw]]\n"
                + "  syntax = \"atmosphere\"\n  build = \"v1\"\n  code = \"C0000000 00000000\"\n"));
        Map<String, String> uses = new HashMap<>();
        uses.put("sdk", "core");
        uses.put("find", "core");
        // Exporting for v2, which the file does not list, with no runtime gives no code for any of
        // the three.
        Converter.Export export = Converter.toAtmosphere(file, "v2", null, "raw", Choices.none(), uses);
        assertEquals("", export.text());
        assertEquals("atmosphere:no-module", export.reasons().get("sdk"));
        assertEquals("atmosphere:find", export.reasons().get("find"));
        assertEquals("atmosphere:build-unknown", export.reasons().get("other"));
        // With the main module at hand, the pattern is looked up there.
        Runtime runtime = Runtime.builder("switch").module("main", main()).build();
        // With main in the runtime, the pattern is found at 0x10, so find's u8 write of 1 becomes
        // the single line below.
        export = Converter.toAtmosphere(file, "v2", runtime, "raw", Choices.none(), uses);
        // sdk and other still yield no code, so the text holds only Find.
        assertEquals("[Find]\n01000000 00000010 00000001\n", export.text());
        assertFalse(export.reasons().containsKey("find"));
    }
}
