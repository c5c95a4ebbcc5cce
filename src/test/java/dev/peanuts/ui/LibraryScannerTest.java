/*
 * Covers LibraryScanner's rules: how a version is graded against the builds a title supports, how
 * update and DLC ids map back to their game id, and which update a title uses given what is stored
 * in prefs. It also checks that a scan of a games folder finds an unpacked dump but not a mods
 * folder. Small byte builders write just enough NSO and NPDM header for the scanner to take the
 * folder as a game.
 */
package dev.peanuts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import dev.peanuts.PeanutsPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LibraryScannerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each given version is added as a supported build with an empty note and the last is
     * recommended; title(0, 65536) recommends 65536, and title() has none and recommends -1.
     */
    private static LibraryScanner.Title title(long... supported) {
        LibraryScanner.Title t = new LibraryScanner.Title("0100000000010000");
        for (long v : supported) t.supportedBuilds.put(v, "");
        t.recommendedVersion = supported.length == 0 ? -1 : supported[supported.length - 1];
        return t;
    }

    @Test
    public void versionStateFollowsTheSupportedBuilds() {
        // With no supported builds, any version is UNKNOWN.
        assertEquals(LibraryScanner.VersionState.UNKNOWN, LibraryScanner.versionState(title(), 0));
        LibraryScanner.Title t = title(0, 65536);
        // 65536 is the recommended version, 0 is supported but not recommended, and 131072 is not
        // listed at all.
        assertEquals(LibraryScanner.VersionState.RECOMMENDED, LibraryScanner.versionState(t, 65536));
        assertEquals(LibraryScanner.VersionState.SUPPORTED_OTHER, LibraryScanner.versionState(t, 0));
        assertEquals(LibraryScanner.VersionState.UNSUPPORTED, LibraryScanner.versionState(t, 131072));
    }

    @Test
    public void updatesAndDlcBelongToTheirGame() {
        // The update id ending 800 and the DLC id ending 1001 both reduce to the base id ending
        // 000; lowercase input comes back in upper case, and text that is not an id gives an empty
        // string.
        assertEquals("0100ABCD00000000", LibraryScanner.appOf("0100ABCD00000800", 1));
        assertEquals("0100ABCD00000000", LibraryScanner.appOf("0100abcd00001001", 2));
        assertEquals("0100ABCD00000000", LibraryScanner.appOf("0100ABCD00000000", 0));
        assertEquals("", LibraryScanner.appOf("not an id", 0));
    }

    @Test
    public void theStoredUpdateChoiceNamesThePart() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // t supports only version 0, so the older update at 65536 is later graded UNSUPPORTED.
        LibraryScanner.Title t = title(0);
        LibraryScanner.Source older = new LibraryScanner.Source(new File("/g/u1.nsp"), 1,
                "0100000000010800", "0100000000010000", 65536, "", "");
        LibraryScanner.Source newer = new LibraryScanner.Source(new File("/g/u2.nsp"), 1,
                "0100000000010800", "0100000000010000", 131072, "", "");
        t.updates.add(newer);
        t.updates.add(older);
        // Nothing stored follows the newest.
        assertSame(newer, LibraryScanner.update(a, t));
        // Storing version 0, the base, means no update is used, so update returns null.
        PeanutsPrefs.takeUpdate(a, t.titleId, 0);
        assertNull(LibraryScanner.update(a, t));
        PeanutsPrefs.takeUpdate(a, t.titleId, 65536);
        assertSame(older, LibraryScanner.update(a, t));
        // This overload grades the chosen update's version, 65536, which t does not list.
        assertEquals(LibraryScanner.VersionState.UNSUPPORTED, LibraryScanner.versionState(a, t));
        // A picked file wins over the stored version.
        PeanutsPrefs.chosenUpdate(a, t.titleId, "/g/u2.nsp");
        // The file is matched by its path, so /g/u2.nsp selects newer even while the stored
        // version still names older.
        assertSame(newer, LibraryScanner.update(a, t));
    }

    @Test
    public void aDumpInAGameFolderIsAGameToBuild() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        File games = tmp.newFolder("Games");
        File dump = new File(games, "Some Game");
        // A dump lays out base/exefs/main and main.npdm under the game's own folder; the NPDM
        // carries the program id the scan reports as the title id.
        write(new File(dump, "base/exefs/main"), nso());
        write(new File(dump, "base/exefs/main.npdm"), npdm(0x0100000000010000L));
        // A folder of mods is never a game.
        write(new File(games, "mods/exefs/main"), nso());
        PeanutsPrefs.gameDirs(a, Collections.singletonList(games.getPath()));
        List<LibraryScanner.Title> titles = new LibraryScanner(a).scan();
        assertEquals(1, titles.size());
        LibraryScanner.Title t = titles.get(0);
        assertEquals("0100000000010000", t.titleId);
        assertTrue(t.base.isDump());
        assertTrue(!t.base.needsImport());
        // launch and home are both the dump folder itself, not its base subfolder.
        assertEquals(dump, t.launch);
        assertEquals(dump, t.home);
        // Only not READY is required, so any other status passes.
        assertTrue(t.status != LibraryScanner.Status.READY);
    }

    /**
     * 256 bytes that begin with the NSO0 magic and are zero after it.
     */
    private static byte[] nso() {
        byte[] b = new byte[256];
        b[0] = 'N'; b[1] = 'S'; b[2] = 'O'; b[3] = '0';
        return b;
    }

    /**
     * A 152-byte little-endian buffer: "META" at 0, 128 at offset 0x70, the offset where the
     * "ACI0" block is then placed, and the program id 16 bytes into that block at 144, so the id's
     * 8 bytes end the buffer. The putInt and putLong calls are absolute and leave the position
     * alone, which is why position(128) is set before the relative put of "ACI0".
     */
    private static byte[] npdm(long programId) {
        ByteBuffer b = ByteBuffer.allocate(152).order(ByteOrder.LITTLE_ENDIAN);
        b.put("META".getBytes(StandardCharsets.US_ASCII)).putInt(0x70, 128);
        b.position(128);
        b.put("ACI0".getBytes(StandardCharsets.US_ASCII)).putLong(128 + 16, programId);
        return b.array();
    }

    /**
     * Parent folders are made first so nested paths such as base/exefs can be written directly.
     */
    private static void write(File f, byte[] bytes) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }
}
