/*
 * Merges two mods' changes to one file into a copy of a frame-rate variant's data, using the
 * original to tell which bytes each side changed. It checks the merged bytes and the note, and
 * checks that no copy is made without the original.
 */
package dev.peanuts.mods;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A frame-rate variant's game data takes the mods' changes: the first mod wins, the variant's own stay. */
public class VariantMergeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes bytes to dir/Data/a.bin under the temp root and returns dir, which serves as a romfs
     * root.
     */
    private File file(String dir, byte[] bytes) throws Exception {
        File f = new File(tmp.getRoot(), dir + "/Data/a.bin");
        Files.createDirectories(f.getParentFile().toPath());
        Files.write(f.toPath(), bytes);
        return new File(tmp.getRoot(), dir);
    }

    @Test
    public void theFirstModWinsAndTheVariantKeepsItsOwn() throws Exception {
        // The variant sets byte 12; First sets bytes 0 to 3 to 1 and byte 13 to 5; Second sets
        // bytes 0 to 3 to 2 and byte 6 to 7.
        byte[] original = new byte[16], variant = original.clone(), first = original.clone(), second = original.clone();
        variant[12] = 9;
        Arrays.fill(first, 0, 4, (byte) 1);
        first[13] = 5;                        // next to the variant's own change
        Arrays.fill(second, 0, 4, (byte) 2);
        second[6] = 7;
        File orig = file("v60/romfs-orig", original), ours = file("v60/romfs", variant);
        File out = new File(tmp.getRoot(), "merged");

        VariantMerge.Result r = VariantMerge.merge(ours, orig,
                Arrays.asList(file("First/romfs", first), file("Second/romfs", second)), out, "60 fps");
        assertEquals(out, r.root);
        // Expected: the variant's bytes, with 0 to 3 from First over Second and byte 6 from
        // Second; First's byte 13, next to the variant's change, stays as the variant has it.
        byte[] want = variant.clone();
        Arrays.fill(want, 0, 4, (byte) 1);
        want[6] = 7;
        assertArrayEquals(want, Files.readAllBytes(new File(out, "Data/a.bin").toPath()));
        assertEquals("[nxlaunch] mods: Data/a.bin (the 60 fps variant's game data): First: 1 value merged,"
                + " 1 kept as the variant has them (it changes them too); Second: 2 values merged", r.notes.get(0));

        // Without the original nothing can be told apart: no merged copy.
        r = VariantMerge.merge(ours, null, Arrays.asList(new File(tmp.getRoot(), "First/romfs")), out, "60 fps");
        // No merged root is returned, and the note says First's copy is hidden.
        assertEquals(null, r.root);
        assertTrue(r.notes.get(0), r.notes.get(0).contains("First's copy is hidden"));
    }
}
