/*
 * Tests GameList's entry matching, path comparison and collapsing on plain Game values, with no
 * activity or Android runtime involved.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GameListTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static Game game(String tid, String dir, long used) {
        // The name is always "G" and the pack folder is the game folder plus "-pack"; the last
        // argument is the entry's used value.
        return new Game(tid, "G", dir, dir + "-pack", used);
    }

    @Test
    public void entriesMatchByTitleAndPathOrKey() throws IOException {
        File a = tmp.newFolder("a");
        // Entry 0 is the same folder spelled through "/../a", entry 1 is another title at that
        // exact path, and entries 2 and 3 are copies elsewhere keyed K and L. The lowercased title
        // in the next check still matches entries 0 and 2.
        List<Game> games = List.of(
                game("0100000000010000", a.getPath() + "/../a", 0),
                game("0100000000020000", a.getPath(), 0),
                game("0100000000010000", "/elsewhere/copy", 0),
                game("0100000000010000", "/elsewhere/other", 0));
        Map<String, String> keys = Map.of("/elsewhere/copy", "K", "/elsewhere/other", "L");
        // The same file spelled another way, and a copy with the same key; not another title.
        assertEquals(List.of(0, 2), GameList.matches(games, "0100000000010000".toLowerCase(),
                a.getPath(), "K", g -> keys.get(g.gameDir)));
        // Without a key, only the path match is left, and the other title at the same path is
        // still excluded.
        assertEquals(List.of(0), GameList.matches(games, "0100000000010000", a.getPath(), null, g -> null));
        // A trailing slash does not make a different path.
        assertTrue(GameList.samePath(a.getPath() + "/", a.getPath()));
    }

    @Test
    public void collapseKeepsTheReadyEntryWhereItsGroupBegan() {
        // Old, ready and newer share a title; the key function puts newer apart as "other copy".
        // Ready replaces old at index 0, where their group began, and newer stays as its own entry
        // after other.
        Game old = game("0100000000010000", "/x/one", 5), ready = game("0100000000010000", "/y/two", 1),
                other = game("0100000000020000", "/z", 0), newer = game("0100000000010000", "/w/three", 9);
        List<Game> kept = GameList.collapse(List.of(old, other, ready, newer),
                g -> g.gameDir.equals("/w/three") ? "other copy" : "same", g -> g == ready);
        assertEquals(List.of(ready, other, newer), kept);
    }
}
