package dev.peanuts.mods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Cheats carried to another build: check data recorded for one build, lines made for another. */
public class MncfCarryTest {
    static final String TITLE = "0100ABCD00000000";
    static final String OLD = "0123456789ABCDEF", NEW = "FEDCBA9876543210";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A pack whose main has the same code, moved {@code shift} bytes on in the newer build. */
    File pack(String build, int shift) throws Exception {
        File dir = tmp.newFolder("pack-" + build);
        byte[] code = new byte[0xF00];
        new Random(7).nextBytes(code);
        byte[] image = new byte[0x3000];
        System.arraycopy(code, 0, image, shift, code.length);
        Files.write(new File(dir, "main.patched.bin").toPath(), image);
        Files.write(new File(dir, "main.fixups.tsv").toPath(), ("#TEXT_END 0x1000\n#RO_OFF 0x1000\n"
                + "#DATA_OFF 0x2000\n#BUILD_ID " + build + "0000000000000000\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "main.android.key").toPath(), build.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    @Test
    public void cheatsOfOneBuildRunOnAnother() throws Exception {
        File root = tmp.newFolder("cheats");
        CheatSources.add(root, "Found online", CheatSources.FROM_ZIP, Collections.singletonMap(OLD,
                "[Inf HP]\n04000000 00000100 52800020\n\n[Gold]\n04100000 00001000 000003E7\n\n"
                        + "[Sum]\n40000000 00000000 00000001\n"), 1);

        // Recorded for the build the file is for...
        CheatSources.prepare(root, TITLE, OLD, pack(OLD, 0));
        CheatSources.Source source = CheatSources.list(root).get(0);
        String check = new String(Files.readAllBytes(new File(source.dir, "check/" + OLD + ".mncf").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(check, check.startsWith("format = \"mncf/1\""));

        // ...and carried to a build whose code moved by 0x40.
        CheatSources.prepare(root, TITLE, NEW, pack(NEW, 0x40));
        List<CheatSources.Block> blocks = CheatSources.blocks(root, null, true, NEW, 0x1000);
        assertEquals(1, blocks.size());
        assertEquals(OLD, blocks.get(0).movedFrom);
        String merged = CheatSources.merge(blocks).text;
        assertTrue(merged, merged.contains("[Inf HP]\n04000000 00000140 52800020\n"));
        assertTrue(merged, merged.contains("[Gold]\n04100000 00001000 000003E7\n"));
        // Raw code of the old build cannot run on the new one.
        assertTrue(merged, !merged.contains("[Sum]"));
    }
}
