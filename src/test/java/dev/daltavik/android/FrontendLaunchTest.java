/*
 * Drives one game end to end through the app's own screens and services under Robolectric:
 * PackService packs a dump, Game.put lists it and GpuDriver gives it an installed driver. The game
 * is then pinned from its page and started twice, once through FrontendLaunch from the pinned
 * shortcut and once from a .nutshell file. It runs in GameActivity until its host log shows the
 * Mii and user-picture variables, then is stopped from the game menu. FrontendLaunch, the pack job
 * and the play records finish on other threads, so the test polls for their results and pumps the
 * main looper between checks.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;

import dev.peanuts.launch.FrontendEntry;
import dev.peanuts.launch.PlayLedger;
import dev.peanuts.launch.PlayTime;
import dev.peanuts.launch.RecentGames;
import dev.peanuts.mii.MiiStore;
import dev.peanuts.ui.GamePage;
import dev.peanuts.users.UserImages;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** J27: a game pinned from its page starts from the shortcut and from a .nutshell entry, and its play is kept. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class FrontendLaunchTest {
    /**
     * Holds the dump, the pack, the driver zip and the frontend entry, all under one root whose
     * space figures are registered below.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The activity FrontendLaunch starts once it has read the game on its own thread. */
    private static Intent started(Activity from) throws InterruptedException {
        // Polls up to 200 times with a 20 ms sleep, about four seconds in all, idling the main
        // looper first each time so work that FrontendLaunch's thread posts back can start the
        // activity; null means nothing was started in that time.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    /** Clicks the shown row or button whose text reads exactly {@code text}. */
    private static void click(View v, String text) {
        View row = shown(v, text);
        // Fails with the sought text as its message when no shown view matches; otherwise the loop
        // below climbs from the TextView to its first clickable ancestor, so a label inside a
        // clickable row clicks the row.
        assertNotNull(text, row);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
    }

    /**
     * Depth-first search for the first TextView that is shown, meaning it and every ancestor are
     * visible, and whose text equals text exactly; contentEquals compares characters, so styled
     * text matches as well.
     */
    private static View shown(View v, String text) {
        if (v instanceof android.widget.TextView && v.isShown()
                && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = shown(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void aPinnedGameStartsFromItsShortcutAndItsPlayTimeIsKept() throws Exception {
        // Gives the environment an external directory and, with the app op set below, all-files
        // access, so code that checks for external storage and its permission finds both.
        ShadowEnvironment.addExternalDir("storage");
        System.setProperty("robolectric.createActivityContexts", "true");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // A game built by the packer, played with a driver the player installed for it.
        Profile p = GameFiles.profile();
        File dump = tmp.newFolder("Game"), pack = new File(tmp.getRoot(), "pack");
        GameFiles.dump(dump, p);
        // Reports 1 << 20, that is 1,048,576, total, free and available blocks for the temporary
        // root, so a space check on the pack folder there sees it entirely free.
        ShadowStatFs.registerStats(tmp.getRoot(), 1 << 20, 1 << 20, 1 << 20);
        GameFiles.kit(app, p.titleId, "build\t0\n");
        // The job is saved to its file because PackService gets only that file's path in its "job"
        // extra and reads the job from there.
        Job job = Job.create(DumpCheck.check(dump, true), pack);
        job.save();
        PackEngine.ENV.put("DM_PACKER", "sh " + new File("stubs/nxpack.sh").getAbsolutePath());
        Robolectric.buildService(PackService.class, new Intent("dev.daltavik.android.pack.START")
                .putExtra("job", job.file.getPath())).create().startCommand(0, 1);
        // Rereads the job file every 100 ms, up to 300 times or about 30 seconds, since the
        // service records the state on its own thread; stopping at "failed" as well lets the
        // assert report a failure at once.
        for (int i = 0; i < 300 && !"done".equals(job.state()) && !"failed".equals(job.state()); i++) {
            Thread.sleep(100);
            job = Job.read(job.file);
        }
        assertEquals("done", job.state());
        Game g = Game.put(app, new Game(p.titleId, p.name, dump.getPath(), pack.getPath()));
        File zip = new File(tmp.getRoot(), "turnip.zip");
        // The driver zip holds a meta.json naming its library file and that file with four bytes
        // of content; choice then ties the installed driver's folder name to this title.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("meta.json"));
            out.write("{\"name\":\"Turnip\",\"libraryName\":\"libvulkan_freedreno.so\"}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("libvulkan_freedreno.so"));
            out.write(new byte[] {0x7f, 'E', 'L', 'F'});
        }
        GpuDriver.choice(app, g.titleId, GpuDriver.install(app, zip).dir.getName());

        // The game page's Files tab pins it to the home screen.
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Chosen before gameSettings so the page opens on its Files tab, where the pin row is
        // shown.
        GamePage.openAt("files");
        home.gameSettings(g);
        ShadowLooper.idleMainLooper();
        click(home.getWindow().getDecorView(), "Add to home screen");
        // Only one shortcut has been pinned, so index 0 is this game's, and its intent is kept for
        // the launch further down.
        Intent shortcut = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();

        // A frontend's .nutshell entry reaches the same game.
        File entry = new File(tmp.newFolder("frontend"), FrontendEntry.fileName("Renamed", g.titleId));
        // The display name in the file name differs from the listed game's name; the file's text
        // is built from the package name and the title id.
        Files.write(entry.toPath(), FrontendEntry.text(app.getPackageName(), g.titleId).getBytes(StandardCharsets.UTF_8));
        Intent viaEntry = started(Robolectric.buildActivity(FrontendLaunch.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(entry))).setup().get());
        assertNotNull("the .nutshell entry started nothing", viaEntry);
        assertEquals(GameActivity.class.getName(), viaEntry.getComponent().getClassName());

        // The users have pictures since the build: the game gets them and the Miis from its start.
        File pictures = UserImages.dir(app);
        // mkdirs returns true only if the folder did not exist yet, so this also shows the
        // pictures folder appears only after the build.
        assertTrue(pictures.mkdirs());
        Intent game = started(Robolectric.buildActivity(FrontendLaunch.class, shortcut).setup().get());
        assertNotNull("the shortcut started nothing", game);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(g.packDir, game.getStringExtra("pack"));
        GameActivity a = Robolectric.buildActivity(GameActivity.class, game).setup().get();
        // String.valueOf turns a missing log into "null", which does not end in ".log", so the
        // loop keeps settling up to 100 times until the host's log exists.
        for (int i = 0; i < 100 && !String.valueOf(GameActivityTest.newestLog(a)).endsWith(".log"); i++) GameActivityTest.settle();
        assertNotNull("the game was not started", GameActivityTest.newestLog(a));
        String env = GameActivityTest.hostLog(a);
        // Each expected line ends in a newline, so a value that merely begins with the expected
        // path does not match.
        assertTrue(env, env.contains("[nxhost] env: DM_MII_DB=" + MiiStore.database(app.getFilesDir()) + "\n")
                && env.contains("[nxhost] env: DM_USER_IMAGES=" + pictures + "\n"));

        // Twenty seconds of play, then Stop in the game menu.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // Back opens the game menu; its "Stop the game" row asks again, and "Stop" confirms.
        a.onBackPressed();
        GameActivityTest.settle();
        click(a.rootView(), "Stop the game");
        GameActivityTest.settle();
        click(a.rootView(), "Stop");
        assertTrue("back to the frontend", shadowOf(a).isTaskMovedToBack());
        PlayLedger.Entry played = null;
        // Polls until the play ledger has an entry whose lastRun is set, at most 100 times 20 ms.
        for (int i = 0; i < 100 && (played == null || played.lastRun == 0); i++) {
            Thread.sleep(20);
            played = PlayTime.of(app, g.titleId);
        }
        // Of the 20 seconds idled, at least 15,000 ms must be counted, and lastRun equals the
        // total because this is the title's only run.
        assertTrue(String.valueOf(played == null ? null : played.ms), played != null && played.ms >= 15000 && played.lastRun == played.ms);
        for (int i = 0; i < 100 && RecentGames.latest(app) == null; i++) Thread.sleep(20);
        assertEquals(g.titleId, RecentGames.latest(app));
    }
}
