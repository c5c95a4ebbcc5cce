/*
 * Backs up a game's save through the launcher's Saves area, then restores it. A save file holding
 * "first" is placed, the game page is opened, and Back up must leave exactly one backup folder
 * with main/a.bin. The save is then overwritten with "second", the first backup in the Restore
 * list is confirmed, and the test waits for the file to read "first" again. `click` and `view`
 * find a row by its exact text and press the nearest clickable ancestor; `dialogSays` checks the
 * latest shown dialog.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.peanuts.PeanutsPrefs;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/** J28: a save is backed up from the game page's Saves area, then restored from that backup. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class SaveUiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aSaveIsBackedUpAndRestored() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Gives Robolectric's environment an external storage directory named "storage" before the
        // launcher starts.
        ShadowEnvironment.addExternalDir("storage");
        // Set before the activity is built; as a JVM property it stays set for the rest of the
        // process.
        System.setProperty("robolectric.createActivityContexts", "true");
        File dump = new File(MainActivityTest.gameFolder(tmp), "Test Game");
        // The pack path names "p" inside a fresh folder; nothing is written there in this test.
        Game g = Game.put(app, new Game(GameFiles.TITLE, "Test Game", dump.getPath(),
                new File(tmp.newFolder("pack"), "p").getPath()));
        // The save is written where `Folders.save` places this game's saves, which is what the
        // backup copies.
        File save = new File(Folders.save(app, g), "a.bin");
        GameFiles.write(save, "first".getBytes(StandardCharsets.UTF_8));

        MainActivity a = MainActivityTest.start().get();
        a.gameSettings(g);
        // The Saves row is looked up only after the wait says it exists, so the click below cannot
        // hit a null view.
        MainActivityTest.settle(() -> MainActivityTest.find(a.getWindow().getDecorView(), "Saves") != null);
        MainActivityTest.find(a.getWindow().getDecorView(), "Saves").performClick();
        MainActivityTest.settle(() -> MainActivityTest.shows(a, "Back up saves"));
        // With all files access the backup goes beside the games, checked file by file.
        click(a.getWindow().getDecorView(), "Back up saves");
        MainActivityTest.settle(() -> dialogSays("Saves backed up"));
        // The filter keeps folders only. `listFiles` gives null when the backups folder is
        // missing, which the next assert reports with the screen's texts.
        File[] backups = SaveUi.backups(g).listFiles(File::isDirectory);
        assertNotNull(MainActivityTest.texts(a), backups);
        assertEquals(1, backups.length);
        assertEquals("first", read(new File(backups[0], "main/a.bin")));

        // The save is overwritten so that a restore shows up as a change back to "first".
        GameFiles.write(save, "second".getBytes(StandardCharsets.UTF_8));
        click(a.getWindow().getDecorView(), "Restore saves");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the list's first entry, the only backup made above.
        shadowOf(list.getListView()).performItemClick(0);
        MainActivityTest.settle(() -> dialogSays("Restore"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the restore is no longer busy and the file already holds the backed-up text.
        MainActivityTest.settle(() -> !SaveUi.busy(g.titleId) && "first".equals(read(save)));
        assertEquals("first", read(save));
    }

    /**
     * Returns null on any read error instead of throwing, so it can sit inside a wait condition
     * while the file is missing or being rewritten.
     */
    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * False when no dialog has been shown yet or the latest one is already closed.
     */
    private static boolean dialogSays(String text) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && MainActivityTest.shows(d.getWindow().getDecorView(), text);
    }

    /** Clicks the row whose line reads {@code text}. */
    static void click(View root, String text) {
        // Takes the first TextView found depth-first, children in order, whose text equals `text`
        // exactly.
        View v = view(root, text);
        assertNotNull(MainActivityTest.texts(root), v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        MainActivityTest.settle(() -> true);
    }

    private static View view(View v, String text) {
        // `contentEquals` compares characters, so styled or spanned text matches as well as a
        // plain String.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = view(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }
}
