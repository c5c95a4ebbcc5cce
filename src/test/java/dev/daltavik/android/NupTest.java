/*
 * Tests the reader for .nup game files. game() writes a base package and an update into one file,
 * and a DLC package into a companion file beside it. The tests open or parse these through Nup and
 * the app's dump readers. They check which package is newest, the metadata, the RomFS fallback to
 * the base, companion files, spec parsing, and the refusal of a damaged or cut file.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NupTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parsed as unsigned hex so that a 16-digit title id fits a long even when its top bit is set;
     * the package ids below are derived from it by bit operations.
     */
    private static final long TID = Long.parseUnsignedLong(GameFiles.TITLE, 16);

    private File game() throws IOException {
        GameFiles.Pkg base = new GameFiles.Pkg(0, TID, 0)
                .file("exefs/main", GameFiles.nso(1))
                .file("exefs/main.npdm", GameFiles.npdm(TID))
                .file("romfs/data/a.txt", "base\n".getBytes(StandardCharsets.UTF_8));
        // The update has its own main, made with seed 7 against the base's 1, and no romfs, at
        // version 65536; its id is the title with bit 0x800 set.
        GameFiles.Pkg update = new GameFiles.Pkg(1, TID | 0x800, 65536)
                .file("exefs/main", GameFiles.nso(7))
                .file("exefs/main.npdm", GameFiles.npdm(TID));
        update.meta = GameFiles.meta("Test Game", "1.0.1", new byte[] {1, 2, 3});
        File dir = tmp.newFolder("games");
        GameFiles.nup(new File(dir, "Test Game.nup"), base, update);
        // The DLC goes into a second file whose name starts with the game's; its id flips bit
        // 0x1000 of the title and adds one.
        GameFiles.Pkg dlc = new GameFiles.Pkg(2, (TID ^ 0x1000) + 1, 0).file("romfs/extra.bin", new byte[] {9});
        GameFiles.nup(new File(dir, "Test Game DLC.nup"), dlc);
        return new File(dir, "Test Game.nup");
    }

    @Test
    public void readsTheGameThroughItsReaders() throws IOException {
        File file = game();
        Nup nup = Nup.open(file);
        assertEquals(2, nup.packages.size());
        assertEquals("update/65536", nup.newest().selector());
        assertEquals(GameFiles.TITLE, nup.programId());
        Nup.Meta meta = nup.gameMeta();
        assertEquals("Test Game", meta.title);
        assertEquals("1.0.1", meta.version);
        assertArrayEquals(new byte[] {1, 2, 3}, meta.icon);

        // The app's dump readers see both versions; the update has no RomFS, so it reads the base's.
        assertEquals(List.of(0L, 65536L), DumpLayout.versions(file));
        assertTrue(DumpLayout.hasRomfs(file, 65536));
        assertEquals("base", RomfsCheck.line(DumpLayout.path(file, 65536, "romfs"), "data/a.txt", 1));
        assertEquals("1.0.1", DumpLayout.shownVersion(file, 65536));
        // The expected build begins with 07, the update's seed rather than the base's 1, so the
        // module is read from the newest package.
        assertEquals(DumpLayout.mainBuild(file, 65536), "0708090a0b0c0d0e0f10111213141516");

        // The DLC in the companion beside it belongs to the game.
        assertEquals(1, Nup.companions(file).size());
        assertTrue(Pack.hasAddon(Nup.holder(file, String.format("dlc/%016X", (TID ^ 0x1000) + 1)), 1));
    }

    @Test
    public void anUpdateInACompanionIsReadAsTheGame() throws IOException {
        File dir = tmp.newFolder("split");
        File file = GameFiles.nup(new File(dir, "Test Game.nup"), new GameFiles.Pkg(0, TID, 0)
                .file("exefs/main", GameFiles.nso(1))
                .file("exefs/main.npdm", GameFiles.npdm(TID))
                .file("romfs/data/a.txt", "base\n".getBytes(StandardCharsets.UTF_8)));
        GameFiles.nup(new File(dir, "Test Game Update.nup"), new GameFiles.Pkg(1, TID | 0x800, 65536)
                .file("exefs/main", GameFiles.nso(7))
                .file("exefs/main.npdm", GameFiles.npdm(TID)));
        // Here the update sits only in a companion file, yet asking the game file for version
        // 65536 still finds its npdm.
        assertEquals(GameFiles.TITLE, DumpLayout.npdmTitle(file, 65536));
    }

    @Test
    public void specsParseAndRefuseMalformedOnes() {
        Nup.Ref ref = Nup.parse("/g/Test Game.nup:update/65536:romfs");
        assertEquals("/g/Test Game.nup", ref.path);
        assertEquals("update/65536", ref.selector);
        assertEquals("romfs", ref.sub);
        // A path alone parses with a null selector; a string with no .nup path gives null; a .nup
        // with an unknown selector kind throws.
        assertNull(Nup.parse("Test Game.nup").selector);
        assertNull(Nup.parse("updates/65536/romfs"));
        assertThrows(IllegalArgumentException.class, () -> Nup.parse("a.nup:patch/1"));
        // An upper-case extension is flagged as a wrong-case name but is not accepted as a nup
        // file.
        assertTrue(Nup.wrongCase(new File("a.NUP")));
        assertFalse(Nup.isNup(new File("a.NUP")));
    }

    @Test
    public void aDamagedFileIsRefused() throws IOException {
        File file = game();
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // Overwrites one byte at offset 84 (64 + 20); open must then call the file damaged,
            // and the dump readers must see no versions.
            f.seek(64 + 20);
            f.write(0x55);
        }
        IOException e = assertThrows(IOException.class, () -> Nup.open(file));
        assertTrue(e.getMessage(), e.getMessage().contains("damaged"));
        assertTrue(DumpLayout.versions(file).isEmpty());
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // Cutting the file to 40 bytes must also make open fail.
            f.setLength(40);
        }
        assertThrows(IOException.class, () -> Nup.open(file));
    }
}
