/*
 * Drives MainActivity through exporting a built game's pack to a folder picked from shared
 * storage, then importing it back from the zip. Each picker's answer is faked with Robolectric's
 * receiveResult. The pack is first built through PackServiceTest.build, and each step waits for
 * its result dialog through settle and shows. The test ends by cancelling the save folder's pick.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.function.BooleanSupplier;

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

/** J16: a game's pack is exported to a picked folder from its page, and imported back from the zip. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class PackUiTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void anExportedPackComesBackByImport() throws Exception {
        Profile p = GameFiles.profile();
        File dump = tmp.newFolder("Game");
        GameFiles.dump(dump, p);
        File built = new File(tmp.getRoot(), "pack");
        assertEquals("done", PackServiceTest.build(app, tmp.getRoot(), dump, built).state());
        Game g = Game.put(app, new Game(p.titleId, p.name, dump.getPath(), built.getPath()));
        ShadowEnvironment.addExternalDir("storage");
        // All files access on, as the player gives it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Set before the activity is built, so that Robolectric creates activity contexts for it.
        System.setProperty("robolectric.createActivityContexts", "true");
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

        // Export pack…: the picked folder of the phone's storage gets the zip.
        File exports = new File(Environment.getExternalStorageDirectory(), "Exports");
        assertTrue(exports.mkdirs());
        // exportPick starts a folder picker for a result; the reply is a tree URI for Exports on
        // primary storage, with the colon encoded as %3A.
        PackUi.exportPick(a, g);
        ShadowActivity.IntentForResult tree = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(tree.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(
                "content://com.android.externalstorage.documents/tree/primary%3AExports")));
        // The export finishes after the result arrives; settle waits for its dialog, and the
        // folder must then hold exactly one zip.
        settle(() -> shows("Pack exported"));
        File[] zips = exports.listFiles((d, n) -> n.endsWith(".zip"));
        assertEquals(1, zips.length);

        // Import pack… › A .zip file: the pack goes into the app's pack folder and the game uses it.
        PackUi.importPick(a, g);
        // Item 0 of the import choice is the .zip file option, which opens a document picker.
        Dialog choice = ShadowDialog.getLatestDialog();
        shadowOf((android.app.AlertDialog) choice).clickOnItem(0);
        ShadowActivity.IntentForResult doc = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, doc.intent.getAction());
        // The document URI joins primary:Exports/ and the zip's name, encoded as the document
        // provider spells it.
        shadowOf(a).receiveResult(doc.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(
                "content://com.android.externalstorage.documents/document/primary%3AExports%2F"
                        + Uri.encode(zips[0].getName()))));
        settle(() -> shows("Pack imported"));
        // The imported pack lands in the app's own pack folder for the title, and packFor now
        // resolves to that folder.
        File imported = AppStorage.pack(app, p.titleId);
        assertNull(PackCheck.blocking(app, Pack.read(imported), dump));
        assertEquals(imported.getPath(), Folders.packFor(app, dump, p.titleId).getPath());

        // Folders › the save folder's Pick…, left without a pick: the save stays where it was.
        File save = Folders.save(app, g);
        Folders.dialog(a, g);
        // The picker returns RESULT_CANCELED with no data, and the save folder must stay as it
        // was.
        a.pickFolder(Folders.PICK_SAVE, null);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(save, Folders.save(app, g));
    }

    /**
     * True only when the latest dialog exists, is showing and holds the text somewhere in its
     * views.
     */
    private static boolean shows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && MainActivityTest.shows(d.getWindow().getDecorView(), text);
    }

    /**
     * Waits for done and then asserts it, with the dialog's texts as the failure message so that a
     * missing result shows what was on screen.
     */
    private static void settle(BooleanSupplier done) {
        MainActivityTest.settle(done);
        assertTrue(MainActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()),
                done.getAsBoolean());
    }
}
