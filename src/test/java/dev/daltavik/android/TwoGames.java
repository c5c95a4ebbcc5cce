package dev.daltavik.android;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import dev.peanuts.build.Kits;
import dev.peanuts.ui.GameSheet;
import dev.peanuts.ui.Library;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test input for the prepare pipeline: the launcher started with two games in its library, the
 * kit index the phone fetched naming their shader inputs, and the packer stand-in. The first
 * game's files hold the two shaders its kit's table lists; the other's lack the one of its table.
 */
final class TwoGames {
    final Application app = RuntimeEnvironment.getApplication();
    final Profile game, other;
    final PackService packer;
    final ActivityController<MainActivity> launcher;
    final MainActivity a;

    TwoGames(TemporaryFolder tmp) throws Exception {
        Kits.attach(app);
        StringBuilder index = new StringBuilder("# build kit index\tformat 1\tapp 0.1.11\n");
        for (String row : BuildConfig.NX_PROFILES.split("\n")) {
            String[] f = row.split("\t", -1);
            f[3] = "nvn:v1";
            index.append(String.join("\t", f)).append('\n');
        }
        GameFiles.write(new File(app.getFilesDir(), "peanuts/kits/index.tsv"), index.toString().getBytes(StandardCharsets.UTF_8));
        game = GameFiles.profile();
        other = Profile.all().stream().filter(o -> o != game && !Pack.guestVulkan(o.titleId)).findFirst().get();
        File games = GameBuildTest.library(tmp, app, game);
        GameFiles.write(new File(games, "Game/base/romfs/Shader/a.bsh"), new byte[] {1, 2});
        GameFiles.kit(app, game.titleId, "build\t0\n", "s0.bin\tvs\t0\t0123456789abcdef\t/Shader/a.bsh#0",
                "s1.bin\tps\t1\t1123456789abcdef\t/Shader/a.bsh#1");
        GameFiles.dump(new File(games, "Other"), other);
        GameFiles.kit(app, other.titleId, "build\t0\n", "s0.bin\tvs\t0\t2123456789abcdef\t/Shader/b.bsh#0");
        packer = GameBuildTest.packer(app);
        launcher = MainActivityTest.start();
        a = launcher.get();
        MainActivityTest.settle(() -> Library.scannedGame(game.titleId) != null && Library.scannedGame(other.titleId) != null);
    }

    /**
     * Builds a game from the button of its page (Build, or Rebuild once built) and follows it on
     * the Builds page, calling {@code each} at every step of the main thread.
     */
    void build(Profile p, String button, Runnable each) throws Exception {
        GameSheet.open(a, p.titleId);
        ShadowLooper.idleMainLooper();
        android.widget.Button build = GameBuildTest.button(a.getWindow().getDecorView(), button);
        org.junit.Assert.assertNotNull(MainActivityTest.texts(a), build);
        build.performClick();
        launcher.newIntent(new Intent(app, MainActivity.class).putExtra("dev.peanuts.builds", "now"));
        GameBuildTest.services(packer, each);
    }

    /** What Home's Prepare card shows. */
    static String card() {
        try {
            java.lang.reflect.Field f = Ondevice.class.getDeclaredField("card");
            f.setAccessible(true);
            return Ondevice.panel == null ? "" : MainActivityTest.texts((View) f.get(Ondevice.panel));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
