package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import org.robolectric.shadows.ShadowPausedSystemClock;
import java.time.Duration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.build.BuildPipeline;
import dev.peanuts.build.BuildService;
import dev.peanuts.ui.Library;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Executor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * J13: a game of the library is built from its page's Build button, through the build queue's
 * service, the packer and back to the game list, and the Builds page tells of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp", shadows = {GameBuildTest.Thermal.class, GameBuildTest.RealSleep.class})
public class GameBuildTest {
    /** A phone's thermal listener by executor, which Robolectric's power manager lacks. */
    @Implements(PowerManager.class)
    public static class Thermal extends ShadowPowerManager {
        @Implementation
        protected void addThermalStatusListener(Executor e, PowerManager.OnThermalStatusChangedListener l) {
            addThermalStatusListener(l);
        }
    }

    /**
     * The build's watchdogs sleep on the app's clock, which Robolectric moves at once; here each
     * sleep also takes a twentieth of its time for real, so the packer's real run keeps up with it.
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(Math.max(1, millis / 20));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowPausedSystemClock.advanceBy(Duration.ofMillis(millis));
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    /** A library game folder, keys, firmware fonts and the game's kit, as the guide leaves them. */
    static File library(TemporaryFolder tmp, Context app, Profile p) throws Exception {
        File games = tmp.newFolder("Games");
        GameFiles.dump(new File(games, "Game"), p);
        PeanutsPrefs.gameDirs(app, Collections.singletonList(games.getPath()));
        tools(app, p);
        return games;
    }

    /** As {@link #library} without the game folder: what a build needs besides the game. */
    static void tools(Context app, Profile p) throws Exception {
        PeanutsPrefs.setupDone(app, true);
        GameFiles.write(PeanutsPrefs.keysFile(app), "header_key = 00\n".getBytes());
        GameFiles.write(new File(PeanutsPrefs.fontsDir(app), "standard.ttf"), new byte[] {0});
        GameFiles.kit(app, p.titleId, "build\t0\n");
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        PackEngine.ENV.put("DM_PACKER", "sh " + new File("stubs/nxpack.sh").getAbsolutePath());
    }

    /** Runs the services the app starts, as Android does, until no build runs. */
    static void services(PackService packer) throws InterruptedException {
        services(packer, () -> { });
    }

    /** As {@link #services(PackService)}, calling {@code each} after every task of the main thread. */
    static void services(PackService packer, Runnable each) throws InterruptedException {
        boolean started = false;
        int id = 0;
        for (int i = 0; i < 600 && (!started || BuildPipeline.snapshot() == null
                || Boolean.TRUE.equals(BuildPipeline.snapshot().get("running"))); i++) {
            for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                String name = s.getComponent() == null ? "" : s.getComponent().getClassName();
                if (name.equals(BuildService.class.getName()) && !started) {
                    Robolectric.buildService(BuildService.class, s).create().startCommand(0, ++id);
                    started = true;
                } else if (name.equals(PackService.class.getName())) packer.onStartCommand(s, 0, ++id);
            }
            for (ShadowLooper main = shadowOf(Looper.getMainLooper()); !main.isIdle(); each.run()) main.runOneTask();
            Thread.sleep(50);
        }
    }

    /** The packer, answering binds with its messenger as in its own process. */
    static PackService packer(Context app) {
        PackService packer = Robolectric.buildService(PackService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, PackService.class), packer.onBind(new Intent()));
        return packer;
    }

    @Test
    public void theBuildButtonMakesAPackAndTheBuildsPageTellsOfIt() throws Exception {
        Profile p = GameFiles.profile();
        library(tmp, app, p);
        PackService packer = packer(app);

        ShadowEnvironment.addExternalDir("storage");
        System.setProperty("robolectric.createActivityContexts", "true");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity a = c.get();
        MainActivityTest.settle(() -> Library.scannedGame(p.titleId) != null);
        // The kits ahead follow the library.
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "peanuts/kits/library.txt").toPath()),
                StandardCharsets.UTF_8).contains(p.titleId));
        // The game's page opens from its home tile, and Build there starts it.
        String tile = Library.scannedGame(p.titleId)[0] + ", ";
        MainActivityTest.settle(() -> MainActivityTest.find(a.getWindow().getDecorView(), tile) != null);
        MainActivityTest.find(a.getWindow().getDecorView(), tile).performClick();
        ShadowLooper.idleMainLooper();
        Button build = button(a.getWindow().getDecorView(), "Build");
        assertNotNull(MainActivityTest.texts(a), build);
        build.performClick();
        services(packer);

        MainActivityTest.settle(() -> Game.load(app).stream().anyMatch(g -> g.titleId.equals(p.titleId)));
        Game made = Game.load(app).stream().filter(g -> g.titleId.equals(p.titleId)).findFirst().orElse(null);
        assertNotNull(String.valueOf(BuildPipeline.snapshot()), made);
        assertEquals(p.titleId, Pack.read(new File(made.packDir)).titleId);
        // The page, still open, goes on with the listed game: built, with its pack, and Play starts it.
        MainActivityTest.settle(() -> MainActivityTest.shows(a, "Built"));
        assertTrue(MainActivityTest.texts(a), MainActivityTest.shows(a, "Built"));
        MainActivityTest.press(a.getWindow().getDecorView(), "Play");
        assertEquals(made.packDir, shadowOf(a).getNextStartedActivity().getStringExtra("pack"));
        // Its cheats are keyed on the pack's main build.
        MainActivityTest.settle(() -> !MainActivityTest.texts(a).contains("Build the game first"));
        assertFalse(MainActivityTest.texts(a), MainActivityTest.texts(a).contains("Build the game first"));
        MainActivityTest.press(a.getWindow().getDecorView(), "Help");
        MainActivityTest.press(a.getWindow().getDecorView(), "Details");
        assertTrue(MainActivityTest.texts(a), MainActivityTest.shows(a, "Pack: " + made.packDir));

        // The build's note opens the Builds page at its history.
        c.newIntent(new Intent(app, MainActivity.class).putExtra("dev.peanuts.builds", "history"));
        MainActivityTest.settle(() -> MainActivityTest.shows(a, "Ready, in"));
        assertTrue(MainActivityTest.texts(a), MainActivityTest.shows(a, "History")
                && MainActivityTest.shows(a, p.name) && MainActivityTest.shows(a, "Ready, in"));
    }

    static Button button(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }
}
