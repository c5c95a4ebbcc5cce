package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import dev.peanuts.build.ShaderUpgrade;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * J13: a game whose shaders an earlier app version made asks the packer to upgrade them at its
 * start and in its build, and the app goes by the answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp", shadows = {GameBuildTest.Thermal.class, GameBuildTest.RealSleep.class})
public class OlderShadersTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playAndRebuildRunTheShaderUpgradeOnThePackerAndGoByItsResult() throws Exception {
        TwoGames t = new TwoGames(tmp);
        t.build(t.game, "Build", () -> { });
        Game built = Game.load(t.app).stream().filter(g -> g.titleId.equals(t.game.titleId)).findFirst().get();
        // The library as an earlier app version left it: of its version, stamped for play.
        File older = ShaderUpgrade.target(new File(built.packDir), "0123456789ab");
        older.getParentFile().mkdirs();
        Files.move(ShaderUpgrade.target(new File(built.packDir), PackService.CHAIN).toPath(), older.toPath());
        try (RandomAccessFile f = new RandomAccessFile(older, "rw")) {
            f.seek(24);
            f.write("0123456789ab".getBytes(StandardCharsets.US_ASCII));
            f.seek(116);
            f.write("288a138fa7d1".getBytes(StandardCharsets.US_ASCII));
        }

        t.a.gameSettings(built);
        ShadowLooper.idleMainLooper();
        GameBuildTest.button(t.a.getWindow().getDecorView(), "Play").performClick();
        MainActivityTest.settle(() -> !t.a.getSharedPreferences("peanuts_shader_upgrade", 0)
                .getStringSet("refused", Set.of()).isEmpty());
        // The packer's script has no path from it: the app keeps that, and the game starts as it is.
        File log = ShaderUpgrade.logFile(t.app.getFilesDir(), t.game.titleId);
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("no upgrade path"));
        assertEquals(Set.of(ShaderUpgrade.refusedKey(older, PackService.CHAIN)),
                t.a.getSharedPreferences("peanuts_shader_upgrade", 0).getStringSet("refused", Set.of()));
        assertEquals(t.game.titleId, shadowOf(t.app).getNextStartedActivity().getStringExtra("title_id"));

        // Its build asks the packer for the upgrade as well, and without one makes the shaders again.
        t.build(t.game, "Rebuild", () -> { });
        assertEquals(2, Files.readAllLines(log.toPath()).stream().filter(l -> l.contains("no upgrade path")).count());
        assertTrue(ShaderUpgrade.target(new File(built.packDir), PackService.CHAIN).isFile());
    }
}
