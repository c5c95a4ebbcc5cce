package dev.daltavik.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J24: Sample Game's Switch 2 Edition row, turned on, has Play start the edition (program 1 of its
 * dump) on the host stand-in. A class of its own: the stand-in starts one game a process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class SampleEditionTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theEditionsRowStoresItsChoiceAndPlayStartsTheEdition() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Game g = SampleGameTest.built(tmp, app);
        // The edition's own pack, beside the game's files where a build of program 1 leaves it.
        File pack = new File(tmp.getRoot(), SampleGameTest.EDITION + "-work/android-pack");
        GameFiles.write(new File(pack, "pack.tsv"), ("format\t1\ntarget\tandroid\ntitle_id\t"
                + SampleGameTest.EDITION + "\nname\tSample Game\nversion\t0\nromfs\tswitch2/base/romfs\n"
                + "program\t1\nmodules\tmain\n").getBytes(StandardCharsets.UTF_8));
        GameFiles.write(new File(pack, "main.patched.bin"), new byte[16]);
        MainActivity a = SampleGameTest.page(g, "options");
        SampleGameTest.toggle(a.getWindow().getDecorView(), "Switch 2 Edition").performClick();
        assertTrue(Edition.on(app, SampleGameTest.ID));

        String log = SampleGameTest.play(a, SampleGameTest.EDITION);
        assertTrue(log, log.contains("[nxhost] args: nxhost " + pack + "\n"));
        assertTrue(log, log.contains("[nxhost] env: DM_ROMFS=" + new File(g.gameDir, "switch2/base/romfs") + "\n"));
        assertTrue(log, log.contains(SampleGameTest.EDITION + ".profile.bin\n"));
    }
}
