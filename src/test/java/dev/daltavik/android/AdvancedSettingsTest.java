/*
 * Tests AdvancedSettings with a toggle row taken from the real catalogue. A value stored for GAME
 * is kept apart from the value stored for every game, passed as a null game. A game value equal to
 * the default is left out, and a value the catalogue does not list never reaches lines. notes
 * tells where a value comes from and which env.txt line takes its place.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Advanced panel's values: a game's own over every game's, checked against the catalogue. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {
    private static final String GAME = "0100AAAABBBB0000";

    /**
     * Picks the first row that is editable, has type toggle and is valid with no game; both tests
     * need the catalogue to have one.
     */
    private static AdvancedTable.Row toggle(Application c) {
        for (AdvancedTable.Row r : AdvancedSettings.table(c))
            if (r.editable() && r.type.equals("toggle") && r.forGame(null)) return r;
        throw new AssertionError("the catalogue has no editable toggle");
    }

    @Test
    public void aGamesOwnValueWinsAndDefaultsAreLeftOut() {
        Application c = RuntimeEnvironment.getApplication();
        AdvancedTable.Row row = toggle(c);
        String on = null;
        // on is set to the last option value that differs from the default, so storing it is a
        // change.
        for (String[] o : row.options()) if (!o[1].equals(row.deflt)) on = o[1];

        AdvancedSettings.set(c, row, null, on);
        assertEquals(Collections.singletonList(row.name + "=" + on),
                AdvancedSettings.lines(c, GAME, GameActivity.PROTECTED));
        // count is zero here because the value was stored for every game, not for GAME itself.
        assertEquals(0, AdvancedSettings.count(c, GAME));

        AdvancedSettings.set(c, row, GAME, row.deflt);
        // storing the default removes the game's value, so every game's value stays
        assertEquals(0, AdvancedSettings.count(c, GAME));
        // Writing the default straight into the preferences goes around set, which would remove
        // it, so that active's own handling of a default value is what gets checked.
        Prefs.of(c).edit().putString(AdvancedSettings.key(row.name, GAME), row.deflt).commit();
        Map<String, String[]> active = AdvancedSettings.active(c, GAME, null);
        assertFalse(active.containsKey(row.name));
        // Another game id still sees the every-game value, marked 'global' in the second element
        // of its entry.
        assertEquals("global", AdvancedSettings.active(c, "0100CCCCDDDD0000", null).get(row.name)[1]);

        // a value the catalogue refuses is never handed on
        Prefs.of(c).edit().putString(AdvancedSettings.key(row.name, null), "maybe")
                .remove(AdvancedSettings.key(row.name, GAME)).commit();
        // Neither GameActivity.PROTECTED nor a set holding the row's own name brings back a line
        // for the refused 'maybe'.
        assertTrue(AdvancedSettings.lines(c, GAME, GameActivity.PROTECTED).isEmpty());
        assertTrue(AdvancedSettings.lines(c, GAME,
                new java.util.HashSet<>(Arrays.asList(row.name))).isEmpty());
    }

    @Test
    public void notesTellWhereAValueComesFromAndWhatReplacesIt() {
        Application c = RuntimeEnvironment.getApplication();
        AdvancedTable.Row row = toggle(c);
        String on = null;
        for (String[] o : row.options()) if (!o[1].equals(row.deflt)) on = o[1];
        AdvancedSettings.set(c, row, GAME, on);
        assertEquals(1, AdvancedSettings.count(c, GAME));
        // The supplied pair gives a line and the file it came from; the expected note shows that
        // line from env.txt taking the place of the row's stored value.
        List<String> notes = AdvancedSettings.notes(c, GAME, GameActivity.PROTECTED,
                Collections.singletonList(new String[]{row.name + "=" + row.deflt, "env.txt"}));
        assertTrue(notes.contains("[nxlaunch] Advanced: " + row.name + "=" + on + " (this game)"));
        assertTrue(notes.contains("[nxlaunch] " + row.name + " from env.txt replaces Advanced's value"));
    }
}
