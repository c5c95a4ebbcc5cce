/*
 * Tests the verdict given when a room's announced record is weighed against the local game, and
 * how the local build and display version are read from pack and game listing lines. Each record
 * is encoded, has its version overridden and is decoded from bytes, the same path a record
 * received from the network takes.
 */
package dev.peanuts.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RoomCompatTest {
    private static final String MAIN = "0123456789abcdef0123456789abcdef00000000000000000000000000000000";

    /**
     * The v override lets a case present a record version other than the one the encoder writes.
     */
    private static RoomTxt room(String title, String build, String mods, int version) {
        Map<String, String> txt = RoomTxt.encode(title, build, null, mods, "Ann", RoomState.NONE);
        txt.put("v", String.valueOf(version));
        return RoomTxt.decode(RoomTxtTest.bytes(txt));
    }

    @Test
    public void verdictsComeInOrder() {
        // here holds MAIN with its last flag true; unbuilt has no build or display and its last
        // flag false.
        RoomCompat.Local here = new RoomCompat.Local("0100000000010000", MAIN, "1.0", "00000000000000aa", 1, true);
        RoomCompat.Local unbuilt = new RoomCompat.Local("0100000000010000", null, null, "0000000000000000", 0, false);
        // Every field differs: the record version wins, then the game, then the build state.
        assertEquals(RoomCompat.OTHER_PROTOCOL, RoomCompat.of(room("0100000000020000", "X", "1", 2), unbuilt));
        assertEquals(RoomCompat.OTHER_GAME, RoomCompat.of(room("0100000000020000", "X", "1", 1), unbuilt));
        assertEquals(RoomCompat.NOT_BUILT, RoomCompat.of(room("0100000000010000", "X", "1", 1), unbuilt));
        // Same game and built locally, but the record's build X is not MAIN, so the verdict is
        // OTHER_VERSION.
        assertEquals(RoomCompat.OTHER_VERSION, RoomCompat.of(room("0100000000010000", "X", "1", 1), here));
        // An uppercased MAIN passes the build check, so builds are compared without case, and the
        // differing mods decide.
        assertEquals(RoomCompat.OTHER_MODS, RoomCompat.of(room("0100000000010000", MAIN.toUpperCase(), "1", 1), here));
        // The mods differ only in case here, and still give OK.
        assertEquals(RoomCompat.OK, RoomCompat.of(room("0100000000010000", MAIN, "00000000000000AA", 1),
                new RoomCompat.Local("0100000000010000".toLowerCase(), MAIN, null, "00000000000000aa", 1, true)));
    }

    @Test
    public void localBuildAndDisplayFromThePackFiles() {
        List<String> pack = Arrays.asList("format\t1", "build\trtld=ffff", "build\tmain=" + MAIN, "modules\tmain");
        List<String> game = Arrays.asList("package\tgame",
                "build\tgame-100\t1.0.0\tmain=ffffffffffffffffffffffffffffffff",
                "build\tgame-120\t1.2.0\trtld=aa\tmain=" + MAIN.substring(0, 32).toUpperCase());
        // mainBuild takes the build line holding main=; display picks the game entry whose main
        // hash matches it, here the first 32 characters of MAIN in uppercase, so game-100 is
        // skipped and 1.2.0 is returned.
        assertEquals(MAIN, RoomCompat.Local.mainBuild(pack));
        assertEquals("1.2.0", RoomCompat.Local.display(pack, game));
        // A main= line without the build prefix gives no build, and no matching game entry gives
        // no display.
        assertNull(RoomCompat.Local.mainBuild(Arrays.asList("build\trtld=ffff", "main=" + MAIN)));
        assertNull(RoomCompat.Local.display(pack, Arrays.asList("build\tgame-100\t1.0.0\tmain=" + "1".repeat(32))));
    }
}
