/*
 * Runs launcher jobs end to end in Robolectric. Each test builds MainActivity through start and
 * acts on the view tree by visible text or content description. It then checks the screen, the
 * stored preferences or what the activity receives. Library scans and similar work run on other
 * threads, so settle alternates idling the main looper with short sleeps until a condition holds.
 * Picker results go through answer, which takes the activity's next request for a result, checks
 * its request code and sends back a URI. The static helpers are shared with other tests in the
 * package.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.ui.CtlPort;
import dev.peanuts.ui.Library;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** The jobs that start from the launcher, run through MainActivity as the app runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class MainActivityTest {

    /**
     * Each test gets its own folder for games and picked files, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Other tests call this too and chain get() or recreate() on the returned controller.
     */
    static ActivityController<MainActivity> start() {
        // As on a device: the phone's shared storage, and activities that know their display.
        ShadowEnvironment.addExternalDir("storage");
        // A JVM system property, so it stays set for later tests run in the same process.
        System.setProperty("robolectric.createActivityContexts", "true");
        // setup() runs the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** A game folder holding one dump, set up so the guide is done. */
    static File gameFolder(TemporaryFolder tmp) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File games = tmp.newFolder("Games");
        GameFiles.dump(new File(games, "Test Game"));
        // Makes the Games folder the only game folder; with setup marked done, start opens the
        // home rather than the guide.
        PeanutsPrefs.gameDirs(app, Collections.singletonList(games.getPath()));
        PeanutsPrefs.setupDone(app, true);
        return games;
    }

    @Test
    public void freshStartShowsTheSetupGuide() {
        MainActivity a = start().get();
        // The guide shows after background work, so settle waits before the assertion checks
        // again.
        settle(() -> shows(a, "Set up"));
        assertTrue(texts(a), shows(a, "Set up"));
    }

    @Test
    public void aFirmwareZipTheGuideCannotCopyIsToldOnItsStep() throws Exception {
        // Keys already present and the stored step make the guide open straight on the firmware
        // step.
        GameFiles.write(PeanutsPrefs.keysFile(app), "header_key = 00112233\n".getBytes());
        PeanutsPrefs.setupStep(app, "firmware");
        MainActivity a = start().get();
        settle(() -> shows(a, "Add your firmware"));
        press(a.getWindow().getDecorView(), "A .zip file");
        // A zip of a provider with no path on the phone is copied first; this one gives no bytes.
        answer(a, 67, Uri.parse("content://cloud.example/document/7"));
        // answer fails the test unless the pending request used code 67.
        settle(() -> shows(a, "Not read"));
        assertTrue(texts(a), shows(a, "Not read"));
    }

    @Test
    public void homeListsTheGameOfAFolder() throws Exception {
        gameFolder(tmp);
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        // scannedGame is filled by the scan thread; index 0 of its entry is the name the home
        // shows.
        settle(() -> Library.scannedGame(GameFiles.TITLE) != null);
        String[] game = Library.scannedGame(GameFiles.TITLE);
        assertNotNull("the scan found no game", game);
        settle(() -> shows(a, game[0]));
        assertTrue(texts(a), shows(a, game[0]));
        // Turned, the launcher leaves its home and is made again with it.
        c.recreate();
        // recreate rebuilds the activity as a configuration change would, so c.get() now returns
        // the new instance.
        settle(() -> shows(c.get(), game[0]));
        assertTrue(texts(c.get()), shows(c.get(), game[0]));
    }

    @Test
    public void theFiltersAndFindNarrowTheHome() throws Exception {
        File games = gameFolder(tmp);
        // A game this app has no profile for.
        GameFiles.write(new File(games, "Other Game/base/exefs/main"), GameFiles.nso(2));
        GameFiles.write(new File(games, "Other Game/base/exefs/main.npdm"), GameFiles.npdm(0x0100ABCD00020000L));
        MainActivity a = start().get();
        settle(() -> Library.scannedGame("0100ABCD00020000") != null && shows(a, "Other Game"));
        String mine = Library.scannedGame(GameFiles.TITLE)[0];
        assertTrue(texts(a), shows(a, mine) && shows(a, "Other Game"));
        // CtlPort.view sets the home's filter and find text and returns the filter it applied.
        assertEquals("not_in_app", CtlPort.view(a, "not_in_app", ""));
        assertTrue(texts(a), shows(a, "Other Game") && !shows(a, mine));
        CtlPort.view(a, "all", "oth");
        assertTrue(texts(a), shows(a, "Other Game") && !shows(a, mine));
        // A filter whose chip is gone shows everything.
        assertEquals("all", CtlPort.view(a, "building", ""));
        // Asking for a filter with no chip returns "all", and both games show.
        assertTrue(texts(a), shows(a, mine) && shows(a, "Other Game"));
    }

    @Test
    public void settingsShowSectionsAndSearchFindsARow() throws Exception {
        gameFolder(tmp);
        MainActivity a = start().get();
        settle(() -> find(a.getWindow().getDecorView(), "Settings") != null);
        find(a.getWindow().getDecorView(), "Settings").performClick();
        settle(() -> shows(a, "Library"));
        assertTrue(texts(a), shows(a, "Library") && shows(a, "Rescan"));
        // A phone goes around the sections by the drawer.
        find(a.getWindow().getDecorView(), "Sections of Settings").performClick();
        // At this width the sections come from a drawer dialog, whose views are searched in the
        // dialog's own window.
        ShadowLooper.idleMainLooper();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Graphics").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("graphics", dev.peanuts.ui.SettingsPage.current());
        View search = find(a.getWindow().getDecorView(), "Search settings");
        assertNotNull(texts(a), search);
        search.performClick();
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // edit returns the first EditText found depth first, here the search sheet's field.
        EditText field = edit(sheet.getWindow().getDecorView());
        field.setText("Theme");
        ShadowLooper.idleMainLooper();
        assertTrue(texts(sheet.getWindow().getDecorView()), shows(sheet.getWindow().getDecorView(), "Theme"));
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void aWidePhoneOpensEverySectionOfSettingsFromTheSidebar() throws Exception {
        gameFolder(tmp);
        MainActivity a = start().get();
        View screen = a.getWindow().getDecorView();
        settle(() -> find(screen, "Settings") != null);
        find(screen, "Settings").performClick();
        ShadowLooper.idleMainLooper();
        // From the last section back to the first, so Settings opens on Library again after this.
        for (int i = dev.peanuts.ui.SettingsSections.ALL.size() - 1; i >= 0; i--) {
            dev.peanuts.ui.SettingsSections.Section s = dev.peanuts.ui.SettingsSections.ALL.get(i);
            View entry = find(screen, s.label);
            assertNotNull(texts(a), entry);
            entry.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(s.key, dev.peanuts.ui.SettingsPage.current());
            assertTrue(texts(a), shows(a, s.line));
        }
        // The sidebar goes with Settings.
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        // After Back no view described as Console remains, because the sidebar left with Settings.
        assertEquals(null, find(screen, "Console"));
    }

    @Test
    public void aThemePickedOnTheThemePageRestylesTheLauncher() throws Exception {
        gameFolder(tmp);
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        settle(() -> find(a.getWindow().getDecorView(), "Settings") != null);
        find(a.getWindow().getDecorView(), "Settings").performClick();
        ShadowLooper.idleMainLooper();
        dev.peanuts.ui.SettingsPage.go(a, "Look");
        ShadowLooper.idleMainLooper();
        // Theme starts ThemePage for a result; the request is taken from the shadow because the
        // page itself is built and driven here.
        press(a.getWindow().getDecorView(), "Theme");
        org.robolectric.shadows.ShadowActivity.IntentForResult asked =
                org.robolectric.Shadows.shadowOf(a).getNextStartedActivityForResult();
        // 87 is the request code the launcher must use for the theme page.
        assertEquals(87, asked.requestCode);
        Activity page = Robolectric.buildActivity(dev.peanuts.ui.ThemePage.class, asked.intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The limited winter theme stays locked: the page does not offer it.
        assertTrue(texts(page), find(page.getWindow().getDecorView(), "Paper") != null
                && find(page.getWindow().getDecorView(), "Winter") == null);
        find(page.getWindow().getDecorView(), "Paper").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("paper", PeanutsPrefs.theme(app));
        // The page answers through its new instance; the launcher is made again in the new theme.
        a.onActivityResult(asked.requestCode, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        // The result is handed to the old instance by hand. The controller then holds a new
        // instance, showing the launcher was rebuilt rather than restyled in place.
        assertNotSame("the launcher was not made again in the new theme", a, c.get());
    }

    @Test
    public void theGamePageOpens() throws Exception {
        File games = gameFolder(tmp);
        File dump = new File(games, "Test Game");
        // Game.put stores the game and returns it for gameSettings; the pack path sits in a fresh
        // empty folder.
        Game g = Game.put(app, new Game(GameFiles.TITLE, "Test Game", dump.getPath(),
                new File(tmp.newFolder("pack"), "p").getPath()));
        MainActivity a = start().get();
        a.gameSettings(g);
        ShadowLooper.idleMainLooper();
        // The hub of the game's areas.
        assertTrue(texts(a), shows(a, "Test Game") && shows(a, "Saves") && shows(a, "Files"));
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void aWideGamePageHasOneSidePanelThatGoesWithThePage() throws Exception {
        File dump = new File(gameFolder(tmp), "Test Game");
        Game g = Game.put(app, new Game(GameFiles.TITLE, "Test Game", dump.getPath(),
                new File(tmp.newFolder("pack"), "p").getPath()));
        MainActivity a = start().get();
        a.gameSettings(g);
        // Laying the page a second time for the same title checks that the side panel is not added
        // twice.
        a.gameSettingsAgainFor(GameFiles.TITLE);
        ShadowLooper.idleMainLooper();
        // The panel's Play, once however often the page is laid.
        String t = texts(a);
        // Texts are newline-separated, so "\nPlay\n" matches only a whole Play label; equal first
        // and last index means exactly one.
        assertTrue(t, t.contains("\nPlay\n") && t.indexOf("\nPlay\n") == t.lastIndexOf("\nPlay\n"));
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(texts(a), !shows(a, "Play"));
    }

    @Test
    public void aPickedGameFolderReachesTheFolderList() throws Exception {
        gameFolder(tmp);
        // The second folder sits under external storage so the tree URI below maps to a real path.
        File more = new File(Environment.getExternalStorageDirectory(), "MoreGames");
        GameFiles.write(new File(more, "Other Game/base/exefs/main"), GameFiles.nso(2));
        GameFiles.write(new File(more, "Other Game/base/exefs/main.npdm"), GameFiles.npdm(0x0100ABCD00020000L));
        MainActivity a = settingsAt("Folders");
        Intent picked = new Intent().setData(Uri.parse(
                "content://com.android.externalstorage.documents/tree/primary%3AMoreGames"));
        // 61 is the folder picker's request code; calling onActivityResult directly skips the
        // picker.
        a.onActivityResult(61, Activity.RESULT_OK, picked);
        ShadowLooper.idleMainLooper();
        // The new folder is appended after the one gameFolder set, giving two.
        assertEquals(more.getPath(), PeanutsPrefs.gameDirs(app).get(PeanutsPrefs.gameDirs(app).size() - 1));
        assertEquals(2, PeanutsPrefs.gameDirs(app).size());
        // Rescan, tapped on Settings over the home, counts the games the scan found.
        settle(() -> Library.scannedGame("0100ABCD00020000") != null);
        press(a.getWindow().getDecorView(), "Rescan");
        settle(() -> shows(a, "Done:"));
        // Two games: the dump from gameFolder and Other Game in the picked folder.
        assertTrue(texts(a), shows(a, "Done: 2 games"));
    }

    @Test
    public void keysInTheirFormAreAddedAndOthersRefused() throws Exception {
        gameFolder(tmp);
        MainActivity a = settingsAt("Keys and firmware");
        File keys = tmp.newFile("prod.keys");
        // The second line has no "key = value" form, so the whole file is refused and nothing is
        // copied.
        java.nio.file.Files.write(keys.toPath(), "header_key = 00112233\nnot a key\n".getBytes());
        pickKeys(a, keys);
        settle(() -> dialogSays("not a prod.keys"));
        assertTrue("the refusal was not shown", dialogSays("not a prod.keys"));
        assertTrue(!PeanutsPrefs.keysFile(app).exists());
        ShadowDialog.getLatestDialog().dismiss();
        // Now every line is a key, so the file is copied; equal lengths show it arrived whole.
        java.nio.file.Files.write(keys.toPath(), "header_key = 00112233\nkey_area_key_application_00 = aabb\n".getBytes());
        pickKeys(a, keys);
        settle(() -> shows(a, "prod.keys is in the app"));
        assertTrue(texts(a), shows(a, "prod.keys is in the app"));
        assertEquals(keys.length(), PeanutsPrefs.keysFile(app).length());
    }

    /**
     * Presses Keys, confirms the dialog with its positive button, then answers the file picker,
     * which must use request 60.
     */
    private static void pickKeys(MainActivity a, File keys) {
        press(a.getWindow().getDecorView(), "Keys");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        answer(a, 60, Uri.fromFile(keys));
    }

    @Test
    public void aFirmwareFolderReadsAsAddedOnceItHoldsNcaFiles() throws Exception {
        gameFolder(tmp);
        // Grants the all-files access app-op so the app can read the firmware folder by path.
        org.robolectric.Shadows.shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(
                android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        // The keys as the Keys row leaves them, and a firmware folder without its NCA files yet.
        GameFiles.write(PeanutsPrefs.keysFile(app), "header_key = 00112233\n".getBytes());
        MainActivity a = settingsAt("Keys and firmware");
        // The folder sits under external storage, matching the tree URI pickFirmware answers with.
        File firmware = new File(Environment.getExternalStorageDirectory(), "Firmware");
        firmware.mkdirs();
        pickFirmware(a);
        settle(() -> shows(a, "Firmware not added"));
        assertTrue(texts(a), shows(a, "holds no .nca files"));
        // One .nca file of zeros is enough for the folder to count as firmware.
        GameFiles.write(new File(firmware, "0123456789abcdef0123456789abcdef.nca"), new byte[64]);
        pickFirmware(a);
        settle(() -> shows(a, "Firmware added"));
        assertTrue(texts(a), shows(a, "Firmware added from " + firmware.getPath()));
        // Adding the firmware also leaves the fonts in place.
        assertTrue(PeanutsPrefs.hasFonts(app));
    }

    /**
     * Presses Firmware, chooses Folder in its dialog, and answers request 64 with the tree URI of
     * primary:Firmware.
     */
    private static void pickFirmware(MainActivity a) {
        press(a.getWindow().getDecorView(), "Firmware");
        press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Folder");
        answer(a, 64, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AFirmware"));
    }

    @Test
    public void theGameDefaultsRowsStoreTheirPick() throws Exception {
        gameFolder(tmp);
        MainActivity a = settingsAt("Speed");
        press(a.getWindow().getDecorView(), "Frame rate cap");
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 of the cap dialog is the 30 fps choice, as the stored 30 shows.
        org.robolectric.Shadows.shadowOf(d).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(30, Prefs.fpsCap(app));
        assertTrue(texts(a), shows(a, "30 fps"));
        press(a.getWindow().getDecorView(), "Frame generation");
        assertTrue("frame generation is on for every game", Lsfg.on(app));
        // Switched on without one, it asks for the user's Lossless.dll and keeps it.
        File picked = tmp.newFile("Lossless.dll");
        java.nio.file.Files.write(picked.toPath(), new byte[] {1, 2, 3});
        // Turning frame generation on with no library kept starts a file pick. The three-byte file
        // answered here is copied to Lsfg.DLL in the files folder.
        answer(a, Lsfg.PICK_DLL, Uri.fromFile(picked));
        assertEquals(3, new File(app.getFilesDir(), Lsfg.DLL).length());
        assertTrue(dev.peanuts.ui.SettingsPage.go(a, "Picture"));
        ShadowLooper.idleMainLooper();
        press(a.getWindow().getDecorView(), "FSR sharpness");
        // Item 4 of the sharpness dialog stores 1.0 as the global value, which a title with no
        // value of its own then reads.
        org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        ShadowLooper.idleMainLooper();
        assertEquals(1f, GameUpscaler.sharp(app, "0100000000010000"), 0f);
        assertTrue(dev.peanuts.ui.SettingsPage.go(a, "Touch"));
        ShadowLooper.idleMainLooper();
        press(a.getWindow().getDecorView(), "Show / hide button");
        // The tap toggles the button, so hideButton now reads false.
        assertTrue("the show / hide button is off", !TouchControls.hideButton(app));
    }

    /** Starts the app, opens Settings and goes to the group. */
    private MainActivity settingsAt(String group) {
        MainActivity a = start().get();
        settle(() -> find(a.getWindow().getDecorView(), "Settings") != null);
        find(a.getWindow().getDecorView(), "Settings").performClick();
        ShadowLooper.idleMainLooper();
        // go returns false when no group has that name, which fails the assert.
        assertTrue(dev.peanuts.ui.SettingsPage.go(a, group));
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Answers the activity the app started for a result, as a picker does. */
    private static void answer(Activity a, int request, Uri picked) {
        org.robolectric.shadows.ShadowActivity s = org.robolectric.Shadows.shadowOf(a);
        // Takes the next pending request and consumes it, so requests must be answered in the
        // order they were made.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = s.getNextStartedActivityForResult();
        assertNotNull("nothing was picked", asked);
        assertEquals(request, asked.requestCode);
        // receiveResult routes the result to the activity's onActivityResult under the request's
        // code.
        s.receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();
    }

    /**
     * False when no dialog has been shown or the latest one was dismissed.
     */
    private static boolean dialogSays(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && shows(d.getWindow().getDecorView(), text);
    }

    /** Taps the shown row whose title is {@code title}. */
    static void press(View v, String title) {
        // The failure message lists every visible text, so a missing row shows what the screen
        // held instead.
        View row = row(v, title);
        assertNotNull("no row " + title + " in\n" + texts(v), row);
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Visible views only, exact text, and the nearest clickable ancestor of the label; the walk is
     * depth first in child order.
     */
    private static View row(View v, String title) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && title.contentEquals(((TextView) v).getText())) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
                if (p.isClickable()) return p;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = row(((ViewGroup) v).getChildAt(i), title);
                if (f != null) return f;
            }
        return null;
    }

    // ---- helpers ----

    /** Runs the main loop until {@code done}, or about five seconds: scans run on a thread. */
    static void settle(BooleanSupplier done) {
        // The condition is checked before each round, so one that already holds costs no wait;
        // otherwise at most 100 rounds of about 50 ms each.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without failing; the caller's assertion
                // decides.
                return;
            }
        }
        // A final idle runs work that the background thread posted when it made the condition
        // true.
        ShadowLooper.idleMainLooper();
    }

    static boolean shows(Activity a, String text) {
        return shows(a.getWindow().getDecorView(), text);
    }

    static boolean shows(View v, String text) {
        // A substring test over all visible texts, so "Done:" also matches "Done: 2 games".
        return texts(v).contains(text);
    }

    static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Each visible TextView's text goes on its own line, in depth-first order.
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The shown view whose content description starts with {@code label}. */
    static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        CharSequence d = v.getContentDescription();
        // Only clickable views match, and the description need only begin with the label, so "Test
        // Game, " finds a tile whose description goes on past the name.
        if (d != null && d.toString().startsWith(label) && v.isClickable()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }

    static EditText edit(View v) {
        // Unlike the other walks, this one does not skip hidden views.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }
}
