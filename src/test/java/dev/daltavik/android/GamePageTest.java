/*
 * Drives a listed game's page under Robolectric. page() stores a game whose dump comes from
 * MainActivityTest.gameFolder, starts MainActivity, selects the area to open and then opens the
 * game's page, keeping the game in g for later calls such as launch. Each test then reads the
 * visible texts, presses controls by their labels, and checks toasts, shared intents and saved
 * preferences.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import dev.peanuts.build.BuildLogShare;
import dev.peanuts.launch.PlayLedger;
import dev.peanuts.ui.GamePage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J8: a listed game's page, its Help area (J18 logs, J27 play time) and its Controls and Advanced areas. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class GamePageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Set only by page(), so every test calls page() before it uses g.
     */
    private Game g;

    private MainActivity page(String area) throws Exception {
        File dump = new File(MainActivityTest.gameFolder(tmp), "Test Game");
        // The pack path is a file "p" in a new "pack" folder; newFolder fails if it is called
        // twice in one test, so page() runs once per test.
        g = Game.put(app, new Game(GameFiles.TITLE, "Test Game", dump.getPath(),
                new File(tmp.newFolder("pack"), "p").getPath()));
        MainActivity a = MainActivityTest.start().get();
        // The area has to be chosen before gameSettings opens the page; null opens the page's
        // default area.
        GamePage.openAt(area);
        a.gameSettings(g);
        MainActivityTest.settle(() -> true);
        return a;
    }

    private static Uri sent(MainActivity a) {
        // Sharing starts a chooser, so the send intent sits in its EXTRA_INTENT and the file's uri
        // in that intent's EXTRA_STREAM. Each call takes the next started activity, so a later
        // call sees only later shares.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing was shared", chooser);
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                .getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    @Test
    public void theHelpAreaShowsPlayTimeAndDetailsAndSharesEachLog() throws Exception {
        Map<String, PlayLedger.Entry> ledger = new HashMap<>();
        // 90 * 60_000 ms is 90 minutes, which the page must show as "1 h 30 min".
        PlayLedger.add(ledger, GameFiles.TITLE, 90 * 60_000L, System.currentTimeMillis());
        GameFiles.write(new File(app.getFilesDir(), "peanuts-playtime.tsv"),
                PlayLedger.format(ledger).getBytes(StandardCharsets.UTF_8));
        MainActivity a = page("help");
        assertTrue(MainActivityTest.texts(a), MainActivityTest.shows(a, "Played")
                && MainActivityTest.shows(a, "1 h 30 min") && MainActivityTest.shows(a, "Share build log"));
        MainActivityTest.press(a.getWindow().getDecorView(), "Details");
        assertTrue(MainActivityTest.texts(a), MainActivityTest.shows(a, "Title ID: " + GameFiles.TITLE));

        // No log yet: Share log says so.
        MainActivityTest.press(a.getWindow().getDecorView(), "Share log");
        assertEquals("No log of this game yet.", ShadowToast.getTextOfLatestToast());

        // A run log and a build log: Share log asks which, and sends the game's.
        File run = new File(LogProvider.dir(app), GameFiles.TITLE + "-20260101-120000.log");
        GameFiles.write(run, "started\n".getBytes(StandardCharsets.UTF_8));
        BuildLogShare.line(app, GameFiles.TITLE, "build of Test Game started");
        // Reopens the page for the title so that it sees both logs; with two logs, the label
        // becomes "Share log…" and a chooser dialog opens in which item 0 is the run log.
        a.gameSettingsAgainFor(GameFiles.TITLE);
        MainActivityTest.press(a.getWindow().getDecorView(), "Share log…");
        AlertDialog which = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(which).clickOnItem(0);
        assertEquals(LogProvider.uri(run), sent(a));

        // Share build log sends the build's bundle.
        MainActivityTest.press(a.getWindow().getDecorView(), "Share build log");
        // Waits until a dialog other than the log chooser is on top, then confirms it to send the
        // bundle.
        MainActivityTest.settle(() -> ShadowDialog.getLatestDialog() != which);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivityTest.settle(() -> true);
        assertTrue(sent(a).getPath().endsWith(".zip"));
    }

    @Test
    public void controlsFollowSettingsAndBackClosesTheAdvancedSwitches() throws Exception {
        MainActivity a = page(null);
        // A game with no button map of its own.
        assertTrue(MainActivityTest.texts(a), MainActivityTest.shows(a, "buttons as in Settings"));

        MainActivityTest.press(a.getWindow().getDecorView(), "Advanced");
        MainActivityTest.press(a.getWindow().getDecorView(), "Advanced switches");
        assertTrue(MainActivityTest.texts(a), MainActivityTest.shows(a, "Show developer and owned settings"));
        // The gamepad B key acts as back: it closes only the switches list and leaves the Advanced
        // area open.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        MainActivityTest.settle(() -> true);
        assertTrue(MainActivityTest.texts(a), !MainActivityTest.shows(a, "Show developer and owned settings")
                && MainActivityTest.shows(a, "Advanced switches"));
    }

    @Test
    public void aPickedSaveFolderThatIsGoneIsOfferedAWayOutBeforePlay() throws Exception {
        MainActivity a = page(null);
        // Points the save folder setting at a path in the app's storage that is never created.
        Prefs.folder(app, "save_" + GameFiles.TITLE, new File(AppStorage.root(app), "gone").getPath());
        a.launch(g);
        AlertDialog gone = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(MainActivityTest.texts(gone.getWindow().getDecorView()),
                MainActivityTest.shows(gone.getWindow().getDecorView(), "Save folder gone"));
        // Confirming the dialog clears the saved folder, so the setting reads back as null.
        gone.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivityTest.settle(() -> true);
        assertEquals(null, Prefs.folder(app, "save_" + GameFiles.TITLE));
    }
}
