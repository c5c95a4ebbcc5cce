package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;

import dev.peanuts.ui.Library;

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

/**
 * J17: a game folder or game file picked from the phone's storage is copied into the app, is built
 * from its page and joins the list; the storage manager then removes an earlier copy that no listed
 * game uses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp", shadows = {GameBuildTest.Thermal.class, GameBuildTest.RealSleep.class})
public class GameCopyTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aPickedFolderIsCopiedIntoTheAppAndBuiltFromItsPage() throws Exception {
        File phone = tmp.newFolder("phone");
        Profile p = GameFiles.profile();
        File dump = new File(phone, "Test Game");
        GameFiles.dump(dump, p);
        GameBuildTest.tools(app, p);
        PackService packer = GameBuildTest.packer(app);
        PhoneStorage.serve(phone);
        ShadowEnvironment.addExternalDir("storage");
        System.setProperty("robolectric.createActivityContexts", "true");
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

        // Add a game › Copy a game into the app › the folder picker.
        a.addGame();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(
                "content://" + PhoneStorage.AUTHORITY + "/tree/primary%3ATest%20Game")));
        File copy = new File(CopyPlan.games(AppStorage.root(a)), "Test Game");
        MainActivityTest.settle(() -> GameBuildTest.button(a.getWindow().getDecorView(), "Build") != null);
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(dump, "base/exefs/main").toPath()),
                Files.readAllBytes(new File(copy, "base/exefs/main").toPath())));
        // The copied game's page is open: with no pack yet it is not listed, and its page offers Build.
        assertTrue(Game.load(app).isEmpty());
        GameBuildTest.button(a.getWindow().getDecorView(), "Build").performClick();
        GameBuildTest.services(packer);
        // Built, the copy is listed with its pack, and Play on its page starts that pack.
        MainActivityTest.settle(() -> MainActivityTest.shows(a, "Built"));
        Game g = Game.load(app).get(0);
        assertEquals(copy.getPath(), g.gameDir);
        assertEquals(p.titleId, Pack.read(new File(g.packDir)).titleId);
        MainActivityTest.press(a.getWindow().getDecorView(), "Play");
        assertEquals(g.packDir, shadowOf(a).getNextStartedActivity().getStringExtra("pack"));

        // Settings › Storage offers an earlier copy no listed game uses, and removes it alone.
        File old = GameFiles.dump(new File(copy.getParentFile(), "Old Game"));
        StorageUi.dialog(a);
        MainActivityTest.settle(() -> box(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Old Game") != null);
        AlertDialog storage = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox leftover = box(storage.getWindow().getDecorView(), "Old Game");
        assertNotNull(MainActivityTest.texts(storage.getWindow().getDecorView()), leftover);
        leftover.setChecked(true);
        storage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivityTest.settle(() -> ShadowDialog.getLatestDialog() != storage);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivityTest.settle(() -> !old.exists());
        assertTrue(!old.exists() && new File(copy, "base/exefs/main").isFile());
    }

    @Test
    public void aGameFileIsCopiedFromAddAGameAndAFolderThatIsNoGameIsNotKept() throws Exception {
        File phone = tmp.newFolder("phone");
        long tid = Long.parseUnsignedLong(GameFiles.TITLE, 16);
        GameFiles.nup(new File(phone, "Test Game.nup"), new GameFiles.Pkg(0, tid, 0)
                .file("exefs/main", GameFiles.nso(1)).file("exefs/main.npdm", GameFiles.npdm(tid)));
        GameFiles.write(new File(phone, "Notes/a.txt"), new byte[] {1});
        PhoneStorage.serve(phone);
        MainActivity a = MainActivityTest.start().get();
        File games = CopyPlan.games(AppStorage.root(a));

        // Add a game › Copy a game file › the file picker.
        a.addGame();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(
                "content://" + PhoneStorage.AUTHORITY + "/document/primary%3ATest%20Game.nup")));
        // Not built, it is not listed: the scan finds it in the copies' folder.
        String nup = new File(games, "Test Game.nup").getPath();
        MainActivityTest.settle(() -> Library.scannedGame(GameFiles.TITLE) != null
                && nup.equals(Library.scannedGame(GameFiles.TITLE)[1]));
        assertTrue(Game.load(app).isEmpty() && nup.equals(Library.scannedGame(GameFiles.TITLE)[1]));

        // A folder with no game in it: the copy is removed again.
        a.addGame();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(
                "content://" + PhoneStorage.AUTHORITY + "/tree/primary%3ANotes")));
        MainActivityTest.settle(() -> MainActivityTest.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "The copy was removed"));
        assertTrue(MainActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()),
                !new File(games, "Notes").exists());
        // A folder outside the app's storage stays, and the message says so.
        a.copied(new File(phone, "Notes"));
        assertTrue(MainActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()),
                MainActivityTest.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "was not removed")
                && new File(phone, "Notes/a.txt").isFile());
    }

    private static CheckBox box(View v, String text) {
        if (v instanceof CheckBox && ((CheckBox) v).getText().toString().contains(text)) return (CheckBox) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CheckBox b = box(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }
}
