/*
 * Tests the game page's Mods & Cheats area, with zips fed in through the file picker. page() takes
 * a built game, rewrites its pack.tsv with a fixed build, registers it and opens Mods & Cheats.
 * open() then writes a one-entry zip to the external Download folder, presses Add and "A file",
 * and answers the picker with a content URI that streams that zip. dialog(), toggle() and first()
 * read state back from the views. The tests cover cheat import and re-export as a zip, installing
 * a mod and switching it off and on along with its romfs overlay at game start, and the quick
 * menu's tabs when "Show in the game" is off.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.mods.CheatImportUi;
import dev.peanuts.mods.ModRuntime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The game page's Mods & Cheats, with zips picked from the phone's Download folder. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class ModsAreaTest {
    /**
     * Written as the pack's build in pack.tsv and used as the cheat file's name, so an imported
     * cheat file matches the game's build.
     */
    static final String BUILD = "0123456789ABCDEF";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Intent of the built game; later tests reuse it to read the dump path and to launch
     * GameActivity.
     */
    private Intent start;
    private MainActivity a;

    /** A built game with its Mods & Cheats open. */
    private void page() throws Exception {
        ShadowEnvironment.addExternalDir("storage");
        start = GameActivityTest.intent(tmp);
        File pack = new File(start.getStringExtra("pack"));
        // pack.tsv holds one tab-separated key and value per line; the build line carries BUILD.
        GameFiles.write(new File(pack, "pack.tsv"), ("format\t1\ntarget\tandroid\ntitle_id\t" + GameFiles.TITLE
                + "\nname\tTest Game\nversion\t0\nromfs\tbase/romfs\nmodules\tmain\nbuild\t" + BUILD + "\n")
                .getBytes(StandardCharsets.UTF_8));
        PeanutsPrefs.setupDone(RuntimeEnvironment.getApplication(), true);
        Game g = Game.put(RuntimeEnvironment.getApplication(), new Game(GameFiles.TITLE, "Test Game",
                start.getStringExtra("game"), pack.getPath()));
        a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        a.gameSettings(g);
        // Each step waits until the row or button it needs exists before clicking it.
        MainActivityTest.settle(() -> MainActivityTest.find(a.getWindow().getDecorView(), "Mods & Cheats") != null);
        MainActivityTest.find(a.getWindow().getDecorView(), "Mods & Cheats").performClick();
        MainActivityTest.settle(() -> MainActivityTest.shows(a, "Add"));
    }

    /** The page, and a zip of {@code entry} in Download picked from its Add. */
    private File open(String name, String entry, byte[] bytes) throws Exception {
        page();
        File zip = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        zip.getParentFile().mkdirs();
        // The zip holds exactly one entry and is closed before the picker's stream reads it.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(bytes);
        }
        // Add, a file, and the picker answers with the zip.
        SaveUiTest.click(a.getWindow().getDecorView(), "Add");
        SaveUiTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "A file");
        // "A file" must ask for a result with CheatImportUi.REQ_FILE, which is the code handed
        // back below.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CheatImportUi.REQ_FILE, asked.requestCode);
        // The URI is shaped like a document-provider URI for Download/name, and the registered
        // supplier opens a new stream on the zip for each read.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F" + name);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(zip);
            } catch (FileNotFoundException e) {
                // The supplier cannot throw checked exceptions, so a missing file is rethrown
                // unchecked.
                throw new UncheckedIOException(e);
            }
        });
        a.onActivityResult(asked.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
        return zip;
    }

    private static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives "" when no dialog is showing, so callers' contains checks simply fail until one
        // appears.
        return d != null && d.isShowing() ? MainActivityTest.texts(d.getWindow().getDecorView()) : "";
    }

    /** The switch in the row that names {@code name}. */
    private static Switch toggle(View v, String name) {
        // On a TextView whose text equals name, climbs through its ancestors and returns the first
        // Switch found under the nearest one that has any. This is the switch in the row that
        // holds the name. Otherwise it searches the children depth-first and returns null if
        // nothing matches.
        if (v instanceof TextView && name.contentEquals(((TextView) v).getText())) {
            for (View p = v; p.getParent() instanceof ViewGroup; p = (View) p.getParent()) {
                Switch s = first((ViewGroup) p.getParent());
                if (s != null) return s;
            }
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Switch s = toggle(((ViewGroup) v).getChildAt(i), name);
                if (s != null) return s;
            }
        return null;
    }

    /**
     * Searches depth-first in child order and returns the first Switch found, or null.
     */
    private static Switch first(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof Switch) return (Switch) c;
            Switch s = c instanceof ViewGroup ? first((ViewGroup) c) : null;
            if (s != null) return s;
        }
        return null;
    }

    /** J32: cheats from a zip are added as a zip's source, and the source is saved as a zip again. */
    @Test
    public void cheatsFromAZipAreAddedAndSavedAgain() throws Exception {
        // Builds atmosphere/contents/<title>/cheats/<BUILD>.txt, so the cheat file names this
        // pack's build.
        String path = "atmosphere/contents/" + GameFiles.TITLE + "/cheats/" + BUILD + ".txt";
        // The file holds one cheat, "[Inf HP]", with a single code line.
        open("Cheats.zip", path, "[Inf HP]\n04000000 00123456 00000063\n".getBytes(StandardCharsets.UTF_8));
        MainActivityTest.settle(() -> dialog().contains("Add 1 cheat"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivityTest.settle(() -> MainActivityTest.shows(a, "Inf HP"));
        assertTrue(MainActivityTest.texts(a), MainActivityTest.shows(a, "From your zip"));

        SaveUiTest.click(a.getWindow().getDecorView(), "Cheats");
        SaveUiTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Save as a ZIP");
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        File out = new File(tmp.getRoot(), "out.zip");
        // The output URI points into the temporary folder. The zip written there must hold the
        // same path with byte-identical text, which shows the import and export round trip.
        a.onActivityResult(asked.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        MainActivityTest.settle(() -> "Saved 1 file of Cheats.".equals(ShadowToast.getTextOfLatestToast()));
        try (ZipFile z = new ZipFile(out)) {
            assertEquals("[Inf HP]\n04000000 00123456 00000063\n",
                    new String(z.getInputStream(z.getEntry(path)).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** J34: a mod zip is installed, switched off and on, and overlaid at the game's start. */
    @Test
    public void aModZipIsInstalledSwitchedAndOverlaidAtTheStart() throws Exception {
        open("Faster.zip", "romfs/Data/a.bin", new byte[] {1, 2, 3});
        MainActivityTest.settle(() -> dialog().contains("Installed"));
        assertTrue(dialog(), dialog().contains("Installed Faster. It is on from the game's next start."));
        // Here the home is resolved with a null packs folder.
        File home = ModRuntime.home(a, GameFiles.TITLE, new File(start.getStringExtra("game")), null);
        File mod = new File(ModRuntime.modsRoot(home), "Faster");
        assertTrue(new File(mod, "romfs/Data/a.bin").isFile());

        // The install dialog is dismissed so the mod list underneath can be read.
        ShadowDialog.getLatestDialog().dismiss();
        MainActivityTest.settle(() -> MainActivityTest.shows(a, "Faster"));
        Switch on = toggle(a.getWindow().getDecorView(), "Faster");
        assertTrue(MainActivityTest.texts(a), on != null && on.isChecked());
        // Each change shows its own toast, and the test waits for it before the next change, so
        // the off and on steps are checked in order.
        on.setChecked(false);
        MainActivityTest.settle(() -> "Faster is off from the game's next start.".equals(ShadowToast.getTextOfLatestToast()));
        toggle(a.getWindow().getDecorView(), "Faster").setChecked(true);
        MainActivityTest.settle(() -> "Faster is on from the game's next start.".equals(ShadowToast.getTextOfLatestToast()));
        // After off and then on, the stored mod reports enabled.
        assertTrue(ModRuntime.mods(home, GameFiles.TITLE).get(0).enabled);

        // The game's start overlays the mod's files on the game's own.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, start).setup().get();
        File log = null;
        // Polls up to 100 times for the game's newest log, since the game starts in the
        // background.
        for (int i = 0; i < 100 && log == null; i++) {
            GameActivityTest.settle();
            log = GameActivityTest.newestLog(game);
        }
        assertNotNull("the game was not started", log);
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The start log must show DM_ROMFS_OVERLAY set to the mod's romfs folder.
        assertTrue(text, text.contains("[nxhost] env: DM_ROMFS_OVERLAY=" + new File(mod, "romfs") + "\n"));
    }

    /** J32: the page's Show in the game switch, off, takes the Cheats and Mods tabs off the quick menu. */
    @Test
    public void showInTheGameOffLeavesTheTabsOut() throws Exception {
        page();
        // A single click turns the page's switch off.
        SaveUiTest.click(a.getWindow().getDecorView(), "Show in the game");
        // A game screen brought back, so the host (it starts once a process) is left to the test above.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, start).setup(new android.os.Bundle()).get();
        GameActivityTest.settle();
        ((SidePanel) game.panelView()).open();
        // Only these five tabs remain, with no Cheats or Mods tab.
        assertEquals(Arrays.asList("General", "Controls", "Display", "Performance", "Players"),
                Arrays.asList(SidePanel.TAB_NAMES));
    }
}
