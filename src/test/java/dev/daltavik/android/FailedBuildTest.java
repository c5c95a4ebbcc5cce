package dev.daltavik.android;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import dev.peanuts.build.BuildPipeline;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** J13: a build whose game files lack the shaders its table knows, or that the packer refuses, stops and says why. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp", shadows = {GameBuildTest.Thermal.class, GameBuildTest.RealSleep.class})
public class FailedBuildTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theBuildsPageAndThePrepareCardSayWhyTheBuildStopped() throws Exception {
        TwoGames t = new TwoGames(tmp);
        t.build(t.other, "Build", () -> { });
        String why = "The app found no shaders in the game files of " + t.other.name + ", so the game could not"
                + " draw and was not built.";
        t.launcher.newIntent(new Intent(t.app, MainActivity.class).putExtra("dev.peanuts.builds", "history"));
        MainActivityTest.settle(() -> MainActivityTest.shows(t.a, "Stopped"));
        MainActivityTest.press(t.a.getWindow().getDecorView(), t.other.name);
        ShadowLooper.idleMainLooper();
        assertTrue(MainActivityTest.texts(t.a), MainActivityTest.texts(t.a).contains(why));
        assertTrue(TwoGames.card(), TwoGames.card().contains(t.other.name + ": " + why));

        // A row of the kit's table without its source: the packer refuses it, and Retry is offered.
        GameFiles.kit(t.app, t.game.titleId, "build\t0\n", "s0.bin\tvs\t0\t0123456789abcdef\t");
        t.build(t.game, "Build", () -> { });
        String refused = "Finding the shaders stopped. Tap Retry. If it stops again, share the build log with a bug report.";
        t.launcher.newIntent(new Intent(t.app, MainActivity.class).putExtra("dev.peanuts.builds", "history"));
        MainActivityTest.settle(() -> MainActivityTest.shows(t.a, t.game.name));
        MainActivityTest.press(t.a.getWindow().getDecorView(), t.game.name);
        ShadowLooper.idleMainLooper();
        String page = MainActivityTest.texts(t.a);
        assertTrue(page, page.contains(refused) && page.contains("\nRetry\n"));
        assertTrue(TwoGames.card(), TwoGames.card().contains(t.game.name + ": " + refused));

        // The table whole again, Retry on Home's card builds it through the queue, and its history row follows.
        GameFiles.kit(t.app, t.game.titleId, "build\t0\n", "s0.bin\tvs\t0\t0123456789abcdef\t/Shader/a.bsh#0");
        t.a.onBackPressed();
        Ondevice.panel.go.performClick();
        GameBuildTest.services(t.packer);
        assertTrue(TwoGames.card(), TwoGames.card().contains(t.game.name + ": Ready to play."));
        t.launcher.newIntent(new Intent(t.app, MainActivity.class).putExtra("dev.peanuts.builds", "history"));
        MainActivityTest.settle(() -> MainActivityTest.shows(t.a, t.game.name + "\n\u2713\nReady"));
        assertTrue(MainActivityTest.texts(t.a), MainActivityTest.shows(t.a, t.game.name + "\n\u2713\nReady"));

        // Paused from the card while the packer is slow, Resume on the card goes on in the queue, whose status follows it.
        File slow = tmp.newFile("slow.sh");
        GameFiles.write(slow, ("sleep 1; exec sh " + new File("stubs/nxpack.sh").getAbsolutePath() + " \"$@\"").getBytes());
        PackEngine.ENV.put("DM_PACKER", "sh " + slow.getAbsolutePath());
        GameFiles.write(new File(tmp.getRoot(), "Games/Other/base/romfs/Shader/b.bsh"), new byte[] {1});
        t.build(t.other, "Build", () -> { if ("Pause".contentEquals(Ondevice.panel.go.getText())) Ondevice.panel.go.performClick(); });
        t.a.onBackPressed();
        MainActivityTest.settle(() -> "Resume".contentEquals(Ondevice.panel.go.getText()));
        Ondevice.panel.go.performClick();
        GameBuildTest.services(t.packer);
        assertTrue(TwoGames.card() + BuildPipeline.snapshot(), TwoGames.card().contains(t.other.name + ": Ready to play.")
                && Boolean.FALSE.equals(BuildPipeline.snapshot().get("failed")));
    }
}
