/*
 * Drives the launcher's per-game settings page in Robolectric and checks that an Upscaler pick
 * lands as that game's own value. The test builds MainActivity and registers a game whose dump
 * sits in a temporary folder. It opens the page at its graphics section, clicks the Upscaler row
 * and picks FSR from the dialog's list. The pick is then read back through GameUpscaler, both as
 * the game's stored mode and as a start-environment line. The static row helper reaches views by
 * walking the tree from the decor view. The main looper is idled after each click, so the dialog
 * and the stored value exist before the next step reads them.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import dev.peanuts.ui.GamePage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J24: a row of the game page's settings writes the game's own value, and its start reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class GameSettingsTest {
    /**
     * Gives each run fresh Games and pack folders, deleted afterwards, so no earlier run's files
     * reach this one.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The clickable row holding a text that reads exactly {@code text}. */
    private static View row(View v, String text) {
        // A hidden or gone subtree is skipped whole, so a row that exists but is not on screen
        // counts as absent.
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the whole text, so a label that merely begins with the wanted
        // text does not match.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            // Climbs from the label through its parents and returns the first clickable one, since
            // the click is taken by the row around the label. If no ancestor is clickable, the
            // walk goes on with later siblings.
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
                if (p.isClickable()) return p;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Depth-first in child order, so the first match in layout order wins.
                View f = row(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void theUpscalerRowWritesTheGamesPickAndTheStartReadsIt() throws Exception {
        Application c = RuntimeEnvironment.getApplication();
        // a phone has its shared storage volume, which the launcher asks about
        ShadowEnvironment.addExternalDir("storage");
        // the Upscaler row shows also beside resolution presets
        Prefs.testerRows(c, true);
        // no second screen here: the launcher's bottom-screen panel stays off
        dev.peanuts.PeanutsPrefs.bottomScreen(c, false);
        // setup() takes the activity through create, start and resume, so its window exists for
        // the search below.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        File dump = GameFiles.dump(new File(tmp.newFolder("Games"), "Test Game"));
        Game g = Game.put(c, new Game(GameFiles.TITLE, "Test Game", dump.getPath(),
                new File(tmp.newFolder("pack"), "p").getPath()));
        // Called before gameSettings so the page opens at the section that holds the Upscaler row.
        GamePage.openAt("graphics");
        a.gameSettings(g);
        // Runs the work posted while the page was built; without it the row search may see an
        // unfinished page.
        ShadowLooper.idleMainLooper();

        View upscaler = row(a.getWindow().getDecorView(), "Upscaler");
        assertNotNull("the game page shows no Upscaler row", upscaler);
        upscaler.performClick();
        ShadowLooper.idleMainLooper();
        // The click opens a choice dialog; the cast fails the test if the latest dialog is not an
        // AlertDialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = d.getListView();
        // item 0 is Default; the picks follow in GameUpscaler.MODES' order
        int fsr = 1 + GameUpscaler.FSR;
        // Taking the item view from the adapter and calling performItemClick fires the list's item
        // listener as a tap would; position and id are both the computed index.
        list.performItemClick(list.getAdapter().getView(fsr, null, list), fsr, fsr);
        ShadowLooper.idleMainLooper();

        // ownMode shows the pick was stored for this title, not as the global default.
        assertTrue(GameUpscaler.ownMode(c, GameFiles.TITLE));
        assertEquals(GameUpscaler.FSR, GameUpscaler.mode(c, GameFiles.TITLE));
        List<String> env = new ArrayList<>();
        // env appends the lines the game's start receives, which is where the stored mode takes
        // effect.
        GameUpscaler.env(c, GameFiles.TITLE, env);
        assertTrue(env.toString(), env.contains("DM_VK_FSR=1"));
    }
}
