/*
 * Checks that a built game's code mods get a modded build, and that Play works when that build is
 * missing. The first test builds a plain pack, installs an enabled code mod with its own
 * exefs/main, and opens ModsSection in a MainActivity. Robolectric does not run started services
 * here, so the test passes each queued service start by hand to a ModBuildService or to a shared
 * PackService until ModBuildPipeline stops running. The second test leaves the modded build
 * unbuilt and checks that Play still starts the game on the plain pack.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.build.ModBuildPipeline;
import dev.peanuts.build.ModBuildService;
import dev.peanuts.mods.ModRuntime;
import dev.peanuts.settings.ModsSection;

import java.io.File;
import java.nio.charset.StandardCharsets;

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
import org.robolectric.shadows.ShadowToast;

/** J15: a built game with a code mod on is built again with it when its Mods section opens. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp", shadows = {GameBuildTest.Thermal.class, GameBuildTest.RealSleep.class})
public class ModBuildTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void buildWithModsMakesTheModdedPack() throws Exception {
        Profile p = GameFiles.profile();
        File dump = tmp.newFolder("Game");
        GameFiles.dump(dump, p);
        File pack = new File(tmp.newFolder("packs"), p.titleId);
        // The plain pack must reach "done" first, because the mod build is a second build on top
        // of it.
        assertEquals("done", PackServiceTest.build(app, tmp.getRoot(), dump, pack).state());
        // A code mod, installed and on, that brings its own main.
        File home = ModRuntime.home(app, p.titleId, dump, pack.getParentFile());
        File mod = new File(ModRuntime.modsRoot(home), "Faster");
        GameFiles.write(new File(mod, "mod.json"), ("{\"name\": \"Faster\", \"enabled\": true, \"kind\": \"code\"}")
                .getBytes(StandardCharsets.UTF_8));
        // The exefs/main entry, together with kind "code" in mod.json, gives the mod its own main
        // module.
        GameFiles.write(new File(mod, "exefs/main"), GameFiles.nso(0x20));
        // One packer takes every PackService start, so work started by the mod build reaches it.
        PackService packer = GameBuildTest.packer(app);

        ShadowEnvironment.addExternalDir("storage");
        System.setProperty("robolectric.createActivityContexts", "true");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout holder = new FrameLayout(a);
        a.setContentView(holder);
        // The section builds the mods it shows on its own, while the app is in front.
        holder.addView(ModsSection.view(a, p.titleId, p.name, dump.getPath(), pack.getPath()));
        // Android starts the build's service, and the packer it asks for.
        int id = 0;
        // The loop ends once a service has started (id is no longer 0) and no pipeline is running,
        // or after 600 passes of about 50 ms each (roughly 30 seconds). For example, if the build
        // service starts on pass 3, the loop runs until the first later pass on which running()
        // returns 0.
        for (int i = 0; i < 600 && (id == 0 || ModBuildPipeline.running() != 0); i++) {
            // Every queued start is drained on each pass, since one pass may queue both services.
            for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                // Starts without a component map to "" and match neither branch, so they are
                // skipped.
                String name = s.getComponent() == null ? "" : s.getComponent().getClassName();
                if (name.equals(ModBuildService.class.getName()))
                    Robolectric.buildService(ModBuildService.class, s).create().startCommand(0, ++id);
                else if (name.equals(PackService.class.getName())) packer.onStartCommand(s, 0, ++id);
            }
            // The main looper is idled so posted callbacks run, and the sleep gives background
            // threads time to advance.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        MainActivityTest.settle(() -> ShadowToast.getLatestToast() != null);
        assertEquals(p.name + " with mods is ready.", ShadowToast.getTextOfLatestToast());
        assertTrue(MainActivityTest.texts(holder), MainActivityTest.shows(holder, "Ready. Play starts the game with its code mods."));
    }

    @Test
    public void playStartsWithoutCodeModsWhoseBuildIsNotThere() throws Exception {
        // The intent comes from an already built game and supplies the dump and pack paths as
        // extras.
        Intent built = GameActivityTest.intent(tmp);
        File dump = new File(built.getStringExtra("game")), pack = new File(built.getStringExtra("pack"));
        File home = ModRuntime.home(app, GameFiles.TITLE, dump, pack.getParentFile());
        // The code mod is installed and on, but no modded build is made for it.
        GameFiles.write(new File(ModRuntime.modsRoot(home), "Faster/mod.json"),
                "{\"name\": \"Faster\", \"enabled\": true, \"kind\": \"code\"}".getBytes(StandardCharsets.UTF_8));
        GameFiles.write(new File(ModRuntime.modsRoot(home), "Faster/exefs/main"), GameFiles.nso(0x20));
        PeanutsPrefs.setupDone(app, true);
        Game g = Game.put(app, new Game(GameFiles.TITLE, "Test Game", dump.getPath(), pack.getPath()));
        MainActivity a = MainActivityTest.start().get();
        a.gameSettings(g);
        MainActivityTest.press(a.getWindow().getDecorView(), "Play");
        Intent game = shadowOf(a).getNextStartedActivity();
        assertTrue("Play started nothing", game != null);
        // Play must pass the plain pack's path, not a modded one.
        assertEquals(pack.getPath(), game.getStringExtra("pack"));
    }
}
